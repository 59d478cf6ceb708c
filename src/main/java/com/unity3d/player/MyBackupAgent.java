package com.unity3d.player;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class MyBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "myprefs";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {

        // Backs up the shared preferences file named after the package plus ".v2.playerprefs"; it
        // must match the file the player writes.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
                this, App.getContext().getPackageName()+".v2.playerprefs");
        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
