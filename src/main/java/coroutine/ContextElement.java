package coroutine;

/**
 * Marker type of an element of a coroutine context; it adds no members.
 */
public interface ContextElement {
}
