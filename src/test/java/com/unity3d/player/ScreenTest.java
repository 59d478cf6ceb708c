/*
 * Robolectric tests for AndroidImpl calls that change the activity's views, open dialogs or start
 * other activities, checked through the views, ShadowDialog and the activity's record of started
 * intents. Each test clears the loading view that AndroidImpl keeps in a static field and then
 * builds a new activity, so the overlay is inflated into the current activity. Popups are read
 * back as the latest AlertDialog, and their results reach AndroidImpl's SystemPopup fields once
 * the main looper runs the dialog's callbacks. A nested shadow records haptic feedback for the one
 * test that installs it.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The jobs that show something on the activity's screen or start another activity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private UnityPlayerActivity activity;

    @Before
    public void start() {
        // The loading view is kept across calls; each test starts a new activity.
        ReflectionHelpers.setStaticField(AndroidImpl.class, "loadingView", null);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void startSetsTheActivityAndTheEnginesView() {
        // Creating the activity fills both statics: onCreate sets Instance, and the UnityPlayer
        // constructor sets currentActivity.
        assertSame(activity, UnityPlayerActivity.Instance);
        assertSame(activity, UnityPlayer.currentActivity);
        // The engine's view is the first child of the content frame, because onCreate passes it to
        // setContentView.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        // Robolectric creates the application class named in the manifest, so App.onCreate has
        // already stored its context.
        assertTrue(App.getContext() instanceof App);
    }

    @Test
    public void loadingPageShowsProgressAndMessageThenHides() {
        // Progress 0.42 shows as 42 on the progress bar.
        AndroidImpl.ShowLoadingPage(0.42f, "Loading level");
        View overlay = activity.findViewById(R.id.loadingoverlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Loading level", ((TextView) activity.findViewById(R.id.loadingtext)).getText().toString());
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());

        // Zero progress with an empty message hides the overlay rather than removing it.
        AndroidImpl.ShowLoadingPage(0, "");
        // The same overlay view is found again, so repeated calls reuse one inflated view.
        assertSame(overlay, activity.findViewById(R.id.loadingoverlay));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Shows a popup with a title, a message, the given button labels, a hint and empty starting
     * text, then returns the dialog that was just shown.
     */
    private static AlertDialog popup(String ok, String cancel, String option, boolean input, boolean multiLine) {
        AndroidImpl.SystemPopup(0, "Title", "Message", ok, cancel, "hint", "", input, option, multiLine);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void popupButtonsSetTheResultAndEveryCloseReleasesTheCaller() {
        // Each row pairs a button with the result it must leave: positive gives 1, the option
        // button (neutral) gives 2, and negative gives 0.
        int[][] buttonAndResult = {{AlertDialog.BUTTON_POSITIVE, 1}, {AlertDialog.BUTTON_NEUTRAL, 2}, {AlertDialog.BUTTON_NEGATIVE, 0}};
        for (int[] c : buttonAndResult) {
            AlertDialog dialog = popup("Ok", "Cancel", "More", false, false);
            // SystemPopupWaiting stays true while the dialog is open, so the caller can poll it.
            assertTrue(AndroidImpl.SystemPopupWaiting);
            dialog.getButton(c[0]).performClick();
            // Idling runs the click and dismiss callbacks posted to the main looper before the
            // fields are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AndroidImpl.SystemPopupWaiting);
            assertEquals(c[1], AndroidImpl.SystemPopupResult);
        }

        AlertDialog dialog = popup("Ok", "", "", false, false);
        // Cancelling, as the back key does, closes the dialog without any button; the result is
        // still 0 and the caller is released all the same.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AndroidImpl.SystemPopupWaiting);
        assertEquals(0, AndroidImpl.SystemPopupResult);
    }

    @Test
    public void popupInputIsCopiedWhenTyped() {
        AlertDialog dialog = popup("Ok", "", "", true, false);
        ((EditText) shadowOf(dialog).getView()).setText("Player One");
        // The typed text reaches SystemPopupInput at once, without any button being pressed.
        assertEquals("Player One", AndroidImpl.SystemPopupInput);
        // The next popup, confirmed untouched, gives its own text and not the last one typed.
        popup("Ok", "", "", true, false).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The helper always passes an empty starting text, hence the empty string expected here.
        assertEquals("", AndroidImpl.SystemPopupInput);
    }

    @Test
    public void negativeButtonMovesOneSlotLaterOnlyWithThreeButtons() {
        AlertDialog two = popup("Ok", "Cancel", "", false, false);
        ViewGroup bar = (ViewGroup) two.getButton(AlertDialog.BUTTON_NEGATIVE).getParent();
        // With two buttons, negative comes before positive in the button bar.
        assertTrue(bar.indexOfChild(two.getButton(AlertDialog.BUTTON_NEGATIVE)) < bar.indexOfChild(two.getButton(AlertDialog.BUTTON_POSITIVE)));

        AlertDialog three = popup("Ok", "Cancel", "More", false, false);
        bar = (ViewGroup) three.getButton(AlertDialog.BUTTON_NEGATIVE).getParent();
        // With three buttons, negative sits right after positive: if positive is at index 2,
        // negative is at 3.
        assertEquals(bar.indexOfChild(three.getButton(AlertDialog.BUTTON_POSITIVE)) + 1,
                bar.indexOfChild(three.getButton(AlertDialog.BUTTON_NEGATIVE)));
    }

    @Test
    public void multiLinePopupButtonsCarryTheLabelsAndMessageTheGame() {
        // The two labels set here become the extra buttons of the multi-line input popup.
        AndroidImpl.SetLocalizations("Read the FAQ", "Report a name");
        AlertDialog dialog = popup("Send", "", "", true, true);
        // The dialog's custom view holds the row of extra buttons as its first child.
        LinearLayout buttons = (LinearLayout) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        Button faq = (Button) buttons.getChildAt(0), report = (Button) buttons.getChildAt(1);
        assertEquals("Read the FAQ", faq.getText().toString());
        assertEquals("Report a name", report.getText().toString());

        ShadowLog.clear();
        faq.performClick();
        report.performClick();
        // UnityPlayer.UnitySendMessage logs each message under the tag Unity as
        // object.method(message), so the log shows what reached the game's scripts.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        // Each click sends exactly one message, in the order of the clicks.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).msg.startsWith("Game.FAQ("));
        assertTrue(sent.get(1).msg.startsWith("Game.ReportName("));
    }

    @Test
    public void sharesTextAndImageThroughChoosers() {
        AndroidImpl.ShareString("Share with", "Beat my score");
        // ShareString starts a chooser whose title is the first argument and whose wrapped intent
        // carries the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Beat my score", send.getStringExtra(Intent.EXTRA_TEXT));

        // The path is relative to external storage, and the wrapped intent sends it as a file URI
        // stream of type image/jpg.
        AndroidImpl.ShareImage("Pictures/shot.jpg");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpg", send.getType());
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Pictures/shot.jpg")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Registers an activity that accepts VIEW intents for the scheme, so that intents using the
     * scheme resolve.
     */
    private void handle(String scheme) {
        ComponentName handler = new ComponentName("com.example." + scheme, "Handler");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void reviewOpensTheStoreAppElseTheWebPage() {
        // checkActivities(true) makes startActivity fail for any intent that no activity resolves,
        // so only a registered scheme can be started.
        shadowOf(activity.getApplication()).checkActivities(true);
        handle("http");
        AndroidImpl.RequestReview();
        // With only http handled, the market link can't open, so the web page's URL is started
        // instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.unity3d.player",
                shadowOf(activity).getNextStartedActivity().getDataString());

        handle("market");
        AndroidImpl.RequestReview();
        // Once market links resolve, the store app's link is started.
        assertEquals("market://details?id=com.unity3d.player", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsOpenThisAppsDetails() {
        AndroidImpl.OpenSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is a package URI naming this app, so Settings opens this app's details page.
        assertEquals("package:com.unity3d.player", intent.getDataString());
    }

    /** Records the haptic feedback that a view hands to the system vibrator. */
    @Implements(className = "android.os.SystemVibrator")
    public static class ShadowHapticVibrator extends ShadowSystemVibrator {
        static int lastFeedback = -1;
        static boolean lastAlways;

        @Implementation
        protected void performHapticFeedback(int feedbackConstant, boolean always, String reason, boolean fromIme) {
            lastFeedback = feedbackConstant;
            lastAlways = always;
        }
    }

    @Test
    @Config(shadows = ShadowHapticVibrator.class)
    public void hapticFeedbackIgnoresTheGlobalSetting() {
        AndroidImpl.Haptic();
        // Haptic asks for VIRTUAL_KEY feedback, and always being true is what lets it pass over
        // the user's haptic setting.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, ShadowHapticVibrator.lastFeedback);
        assertTrue(ShadowHapticVibrator.lastAlways);
    }
}
