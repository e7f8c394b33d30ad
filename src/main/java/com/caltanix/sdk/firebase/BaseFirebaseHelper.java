package com.caltanix.sdk.firebase;

import com.caltanix.sdk.BaseModule;

/**
 * A helper that CGFirebase loads by name and forwards the lifecycle to.
 */
public abstract class BaseFirebaseHelper extends BaseModule {
}
