// Stand-in for the Unity engine's UnityPlayerActivity: sets UnityPlayer.currentActivity, shows one plain view as the engine's surface and takes a new intent as its own.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // A blank View, where the real activity hosts the engine's rendering.
        setContentView(new View(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
