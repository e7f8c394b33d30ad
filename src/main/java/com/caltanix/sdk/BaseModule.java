/*
 * Common base of the SDK's modules: initialize reads the host's JSON config, and every lifecycle
 * hook does nothing unless a module overrides it.
 */
package com.caltanix.sdk;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of every SDK module: initialized from the host app's JSON config, then given the host
 * activity's lifecycle calls, which a module overrides where it needs them.
 */
public abstract class BaseModule {
    /**
     * Subclasses set it after reading their config, so it stays false when initialize throws.
     */
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject params) throws Exception;

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
