/*
 * Groups three lists, hidden, skipped and failed, into one value that is compared and hashed list
 * by list in that order. The lists are held by reference, so later changes a caller makes to them
 * show up in equals, hashCode and toString.
 */
package app.kiosk;

import java.util.List;

/**
 * equals and hashCode throw if any of the lists is null.
 */
public final class HideResult {
    public final List failed;
    public final List hidden;
    public final List skipped;

    public HideResult(List hidden, List skipped, List failed) {
        this.hidden = hidden;
        this.skipped = skipped;
        this.failed = failed;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HideResult) {
                HideResult hideResult = (HideResult) other;
                if (this.hidden.equals(hideResult.hidden) && this.skipped.equals(hideResult.skipped) && this.failed.equals(hideResult.failed)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Same 31-based fold, in the order equals checks them: hidden, then skipped, then failed.
        return this.failed.hashCode() + ((this.skipped.hashCode() + (this.hidden.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "HideResult(hidden=" + this.hidden + ", skipped=" + this.skipped + ", failed=" + this.failed + ")";
    }
}
