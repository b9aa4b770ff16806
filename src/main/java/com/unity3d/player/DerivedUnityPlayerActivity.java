/*
 * Unity's host activity, which sets up the native helpers in onCreate and then announces each
 * lifecycle event by name to listeners registered with org.brisarex.lib.CommonUtils. Before
 * super.onCreate it initializes CommonUtils and CommonInterface, registers three listeners that
 * route activity results, new intents and configuration changes to CommonInterface, and runs the
 * other helper inits. Every override triggers "AppActivity-<event>" with the callback's arguments;
 * some trigger before calling super and some after, so listeners see the activity at different
 * points of each transition.
 */
package com.unity3d.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lorrelix.lib.CommonInterface;

import lib.dorbetia.adjust.AdjustUtils;
import lib.dorbetia.facebook.Facebook;
import lib.dorbetia.google.Google;
import lib.dorbetia.thinking.ThinkingHelper;

import org.brisarex.lib.CommonUtils;

public class DerivedUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CommonUtils here is org.brisarex.lib.CommonUtils, not the com.lorrelix.lib class of the same
        // name.
        CommonUtils.init(this);

        // Stores this activity for CommonInterface before any listener registered below can call
        // into it.
        CommonInterface.init(this);

        // The key string must match the one passed to triggerLogicAppCallbacks exactly, or the
        // listener is never called.
        CommonUtils.addLogicAppCallback("AppActivity-onActivityResult",
                (CommonUtils.P3Callback<Integer, Integer, Intent>) (requestCode, resultCode, data) -> {
            // Both are unboxed from Integer, so a null requestCode or resultCode would throw here.
            CommonInterface.onActivityResult(requestCode, resultCode, data);
        });
        CommonUtils.addLogicAppCallback("AppActivity-onNewIntent", (CommonUtils.P1Callback<Intent>) intent -> {
            CommonInterface.onNewIntent(intent);
        });
        CommonUtils.addLogicAppCallback("AppActivity-onConfigurationChanged",
                (CommonUtils.P1Callback<Configuration>) configuration -> {
            CommonInterface.onConfigurationChanged(configuration);
        });

        // These inits run before super.onCreate, so before the base activity's own setup.
        Google.init();
        Facebook.init();
        ThinkingHelper.init();
        AdjustUtils.init();
        super.onCreate(savedInstanceState);
        // Fired after super.onCreate so listeners get a fully created activity, passed as the
        // argument.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onCreate", this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onPause");
    }

    @Override
    protected void onDestroy() {
        // Fired before super.onDestroy, while the activity is still intact.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the request code, result code and intent, which the listener registered in
        // onCreate forwards to CommonInterface.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onActivityResult", requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The listener registered in onCreate hands this intent to CommonInterface, which keeps
        // its deep-link query.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onNewIntent", intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onRestart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onStop");
    }

    @Override
    public void onBackPressed() {
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onBackPressed");
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Fired before super, so the CommonInterface listener queues screen_change_event before
        // the base class handles the change.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onConfigurationChanged", configuration);
        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onRestoreInstanceState", savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onSaveInstanceState", outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // Fired before super.onStart, unlike onResume and onRestart, which fire after.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onStart");
        super.onStart();
    }

    @Override
    public void onLowMemory() {
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission answers, including those for the requests CommonInterface makes with
        // request code 1.
        CommonUtils.triggerLogicAppCallbacks("AppActivity-onRequestPermissionsResult", requestCode, permissions, grantResults);
    }

}
