package dispatch;

import coroutine.ContextElement;

/**
 * Marker type of the context element that dispatches work; it adds no members.
 */
public interface Dispatcher extends ContextElement {
}
