package com.unity3d.player;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the static calls that the game's scripts make.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
