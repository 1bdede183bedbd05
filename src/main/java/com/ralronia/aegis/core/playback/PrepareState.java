/*
 * Holds the mutable flags of one preparation plus its source URL. isBusy is true when pending or
 * forced is set and cancelled is not, so cancelling overrides both; isIdle is simply its negation.
 */
package com.ralronia.aegis.core.playback;

public class PrepareState {
    private boolean pending;
    private boolean forced;
    private boolean cancelled;
    private String sourceUrl;

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * Example: pending false, forced true and cancelled false gives busy; setting cancelled to
     * true makes it idle while forced stays true.
     */
    public boolean isBusy() {
        return (pending || forced) && !cancelled;
    }

    public boolean isIdle() {
        return !isBusy();
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isForced() {
        return forced;
    }
}
