/*
 * Acts as the single Firebase module object: initialize reads the "adapters" list, loads one
 * helper singleton per name by reflection, initializes each one with its own settings object, and
 * keeps it in a map keyed by the lowercased name. The lifecycle callbacks (start, stop, pause,
 * resume and activity results) are then forwarded to every stored helper. A helper therefore
 * receives them only after initialize has added it. Forwarding order follows the HashMap's
 * iteration order, not the order of the adapters list.
 */
package com.caltanix.sdk.firebase;

import android.content.Intent;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CGFirebase extends BaseModule {
    private static final String LOG_TAG = CGFirebase.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format(Locale.getDefault(), "%s.%s", "5.8.3", 0);

    private static final CGFirebase instance;
    private static CGLogUtil mLogUtil;

    static {
        instance = new CGFirebase();
        mLogUtil = new CGLogUtil("firebase", LOG_TAG);
    }

    private CGFirebase() {
    }

    public static CGFirebase getInstance() {
        return instance;
    }


    /**
     * Filled only by initialize and read by every lifecycle forwarder.
     */
    private Map<String, BaseFirebaseHelper> firebaseHelpers = new HashMap<>();


    @Override
    public void initialize(JSONObject params) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(String.format(Locale.getDefault(),
                "Module:%s,Version:%s",
                LOG_TAG,
                SUB_MODULE_VERSION)
        ).build());


        // Each name is lowercased before both the settings lookup and the class loading, so the
        // settings key must be lowercase. For example, adapters ["DynamicLink"] reads
        // params.dynamiclink and loads the dynamiclink helper. A missing "adapters" array or
        // settings object throws a JSONException.
        try {
            JSONArray adapters = params.getJSONArray("adapters");
            for (int i = 0; i < adapters.length(); i++) {
                String helperName = adapters.getString(i).toLowerCase(Locale.ROOT);
                JSONObject helperParam = params.getJSONObject(helperName);
                BaseFirebaseHelper helper = getHelper(helperName);
                // Any exception from this loop leaves it at once. Helpers after the failing one
                // are skipped, helpers already put stay in the map, and moduleInitialized is not
                // set.
                helper.initialize(helperParam);
                // A repeated name initializes the same singleton again and overwrites its own
                // entry, so each helper is stored once.
                firebaseHelpers.put(helperName, helper);
            }
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("Enabled helpers: " + firebaseHelpers.keySet()).build());
            moduleInitialized = true;

        } catch (Exception e) {
            // The failure is printed and logged but not rethrown, so the caller of initialize sees
            // a normal return.
            e.printStackTrace();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("firebase Module initialize failed").build());

        }

    }


    /**
     * 通过反射调用所有平台的通用接口
     *
     * @param helperName :所要调用的反射类的名字
     * @return 调用对应方法
     */
    private BaseFirebaseHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The package segment is the lowercased name, and the class name uppercases its first
        // letter. For example, "dynamiclink" loads
        // com.caltanix.sdk.firebase.dynamiclink.CGDynamiclinkHelper. An empty name throws at
        // charAt(0).
        helperName = helperName.toLowerCase(Locale.ROOT);
        return (BaseFirebaseHelper) ReflectionUtils.invokeStaticMethod(String.format(Locale.getDefault(),
                "com.caltanix.sdk.firebase.%s.CG%c%sHelper",
                helperName,
                Character.toUpperCase(helperName.charAt(0)),
                helperName.substring(1)
        ), "getInstance", null);
    }


    @Override
    public void onStart() {
        // Forwarded to each stored helper. With no helpers stored this does nothing, and the same
        // holds for the other lifecycle methods below.
        for (String helperName : firebaseHelpers.keySet()) {
            firebaseHelpers.get(helperName).onStart();
        }
    }

    @Override
    public void onStop() {
        for (String helperName : firebaseHelpers.keySet()) {
            firebaseHelpers.get(helperName).onStop();
        }
    }

    @Override
    public void onPause() {
        for (String helperName : firebaseHelpers.keySet()) {
            firebaseHelpers.get(helperName).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String helperName : firebaseHelpers.keySet()) {
            firebaseHelpers.get(helperName).onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String helperName : firebaseHelpers.keySet()) {
            // The request and result codes are passed through unchanged, and each helper decides
            // whether the code is its own.
            firebaseHelpers.get(helperName).onActivityResult(requestCode, resultCode, data);
        }
    }
}
