package ji.v1event;

/**
 * Creator of a BaseFrame; told when the frame closes whether the close also ends the program.
 */
public interface FrameListener {
    public void setActive(boolean exitOnClose);
}
