/*
 * Walks once through the app's start and a few AndroidImpl calls and prints each outcome instead
 * of asserting it: it launches the activity from the package's launch intent, shows the loading
 * page, draws a text texture, answers a popup and reads the version. Each step reads back what
 * AndroidImpl left in the views or in its static fields.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric, as Android, creates App and launches UnityPlayerActivity; then this
 * does the Unity engine's part, calling AndroidImpl as the game's scripts do, and prints what
 * comes back. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // The launch intent comes from the package manager, as a home screen would get it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs onCreate, so App's context and UnityPlayer.currentActivity are set before
        // anything is printed.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
        System.out.println("Started " + App.getContext().getPackageName() + ": "
                + UnityPlayer.currentActivity.getClass().getSimpleName());

        AndroidImpl.ShowLoadingPage(0.42f, "Loading level 1");
        System.out.println("Loading page: \"" + ((TextView) activity.findViewById(R.id.loadingtext)).getText()
                + "\" at " + ((ProgressBar) activity.findViewById(R.id.progress)).getProgress() + "%");

        AndroidImpl.GetTextTexture("Hello", "MarkerFelt-Wide", 1, 1, 1);
        int drawn = 0;
        // A pixel counts as drawn when its alpha, the fourth byte, is non-zero.
        for (int i = 3; i < AndroidImpl.GenTexture.length; i += 4)
            if (AndroidImpl.GenTexture[i] != 0) drawn++;
        System.out.println("Text texture in MarkerFelt-Wide: " + AndroidImpl.GenTextureWidth + "x"
                + AndroidImpl.GenTextureHeight + ", " + AndroidImpl.GenTexture.length + " bytes, text "
                + AndroidImpl.GenTextureRWidth + "x" + AndroidImpl.GenTextureRHeight + ", " + drawn + " pixels drawn");

        // Only Yes and No are given, with no input field and no option button.
        AndroidImpl.SystemPopup(0, "Welcome", "Ready to play?", "Yes", "No", "", "", false, "", false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Popup shown: " + dialog.isShowing() + ", waiting: " + AndroidImpl.SystemPopupWaiting);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's posted callbacks set the result, 1 for the positive button, and
        // clear the waiting flag.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Popup answered: result " + AndroidImpl.SystemPopupResult + ", waiting: " + AndroidImpl.SystemPopupWaiting);

        System.out.println("Version: " + AndroidImpl.GetVersionDescription());
    }
}
