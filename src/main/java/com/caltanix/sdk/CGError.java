/*
 * Lists the failures passed to delegate callbacks; toString adds the optional extra, e.g.
 * "DynamicLinkBuildFail: java.lang.Exception: HTTP 500".
 */
package com.caltanix.sdk;

/**
 * Errors handed to the SDK's callbacks; an extra may tell the cause.
 */
public enum CGError {
    DynamicLinkBuildFail,
    DynamicLinkRequestPayloadFail,
    UserNotLoggedIn,
    AppNotInStalled;

    /**
     * Enum constants are single shared instances, so an extra set here stays on the constant until
     * it is set again.
     */
    private String extra;

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return extra == null ? name() : name() + ": " + extra;
    }
}
