package common;

/**
 * Base marker type of the state callbacks in contracts; it adds no members.
 */
public interface StateListener {
}
