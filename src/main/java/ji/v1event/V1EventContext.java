package ji.v1event;

/**
 * The event side of a filter's context (FilterContext2 extends it). Nothing is called through
 * it, so the interface declares no method.
 */
public interface V1EventContext {
}
