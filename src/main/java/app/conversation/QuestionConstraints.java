package app.conversation;

/**
 * this interface defines a question constraints component: the constraints that decide which
 * questions are asked.
 */
public interface QuestionConstraints {
}
