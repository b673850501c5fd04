/*
 * Declares no members of its own; a separate named subtype of StateListener.
 */
package contracts;

import common.StateListener;

public interface TaskStateListener extends StateListener {
}
