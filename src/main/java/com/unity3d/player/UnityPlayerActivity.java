/*
 * Launcher activity that stores itself in the static Instance and fills its whole content with the
 * engine's view, UnityPlayer.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity: holds the engine's view, UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {

    public static UnityPlayerActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        setContentView(new UnityPlayer(this));
    }
}
