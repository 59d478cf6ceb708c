/*
 * Robolectric tests that call AndroidImpl's static entry points the way the game's scripts do,
 * then check the result against shadowed system services, the log, or AndroidImpl's public static
 * fields. Each test first starts a fresh UnityPlayerActivity, so App's context and the activity
 * statics are set before any call. Calls that finish on other threads are polled through await,
 * which keeps running the main looper so that callbacks posted there also run. AndroidImpl's
 * static fields outlive a test, so the subscription test sets the fields it reads before calling.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingResult;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

/** The jobs that ask the device, its settings and Google's services. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private UnityPlayerActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, which sets
        // UnityPlayerActivity.Instance and UnityPlayer.currentActivity for the calls below.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for work that ends on other threads. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times with 50 ms sleeps, about 15 seconds, idling the main looper on
        // each pass so that work posted back to it can finish; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void timesConvertByTheCurrentOffsetInSeconds() {
        // The default zone is global to the JVM, so it is restored in finally to keep later tests
        // from running at GMT+2.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
            // At GMT+02:00 the offset is 7200 seconds: 100000 local becomes 92800 UTC, and 100000
            // UTC becomes 107200 local.
            assertEquals(100000 - 7200, AndroidImpl.ConvertToUTC(100000));
            assertEquals(100000 + 7200, AndroidImpl.ConvertToLocalTimezone(100000));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void countryComesFromTheNetworkElseTheLocale() {
        // With no network country set, the locale's region FR is used.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        assertEquals("FR", AndroidImpl.GetLocaleCountry());
        // Once the network reports "us", it wins over the locale and comes back upper-cased.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        assertEquals("US", AndroidImpl.GetLocaleCountry());
    }

    @Test
    public void testLogsTheRunningTasks() throws InterruptedException {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.unity3d.player", "com.unity3d.player.UnityPlayerActivity");
        task.baseActivity = task.topActivity;
        // The service is taken from App's context, the same context that AndroidImpl's static
        // calls reach.
        shadowOf(App.getContext().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        ShadowLog.clear();
        AndroidImpl.Test();
        // The logging happens on another thread, so the test waits for the first TOPACTIVITY
        // entry.
        await(() -> !ShadowLog.getLogsForTag("TOPACTIVITY").isEmpty());
        // The expected message joins three parts with " - ", and the middle part is the package
        // name.
        assertEquals("com.unity3d.player.UnityPlayerActivity - com.unity3d.player - com.unity3d.player.UnityPlayerActivity",
                ShadowLog.getLogsForTag("TOPACTIVITY").get(0).msg);
    }

    @Test
    public void versionDescriptionEndsWithTheLastVersionPart() {
        // The expected text puts the last part of 1.0.3, which is 3, in brackets after it.
        assertEquals("1.0.3(3)", AndroidImpl.GetVersionDescription());
    }

    @Test
    public void schemaUrlComesFromTheLaunchLinkAndIsKeptWithoutOne() {
        // The clipboard and the launch link are read separately, into ClipboardUrl and SchemaUrl.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "game://clip"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://invite/42"));
        // A second activity is launched with the link as its data, the way a tapped deep link
        // would open the app.
        Robolectric.buildActivity(UnityPlayerActivity.class, link).setup();
        AndroidImpl.GetSchemaUrl();
        assertEquals("game://invite/42", AndroidImpl.SchemaUrl);
        assertEquals("game://clip", AndroidImpl.ClipboardUrl);

        // Launched without data, the newest activity leaves the earlier SchemaUrl in place instead
        // of clearing it.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        AndroidImpl.GetSchemaUrl();
        assertEquals("game://invite/42", AndroidImpl.SchemaUrl);
    }

    @Test
    public void lowPowerModeFollowsTheSystem() {
        assertFalse(AndroidImpl.IsLowPowerMode());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertTrue(AndroidImpl.IsLowPowerMode());
    }

    @Test
    public void systemSecondsCountTheTimeSinceBoot() {
        long before = AndroidImpl.SystemSeconds();
        // Advancing the shadow clock by exactly 5 seconds adds exactly 5, so the value counts
        // whole seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(before + 5, AndroidImpl.SystemSeconds());
    }

    @Test
    public void subscriptionCheckEndsUnpaidWithoutABillingService() throws InterruptedException {
        AndroidImpl.bc = null;
        // Starting from CheckingSubscription false and SubscriptionResult true means the final
        // false can only come from this check having run.
        AndroidImpl.CheckingSubscription = false;
        AndroidImpl.SubscriptionResult = true;
        AndroidImpl.CheckSubscription("premium_monthly");
        // The check ends off the calling thread, and CheckingSubscription turning false marks its
        // end.
        await(() -> !AndroidImpl.CheckingSubscription);
        assertFalse(AndroidImpl.SubscriptionResult);

        // Purchase updates reach the listener and are not acted on.
        AndroidImpl.bl.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.emptyList());
        assertFalse(AndroidImpl.SubscriptionResult);
    }

    @Test
    public void notificationTokenFailureIsLoggedWithoutPlayServices() throws InterruptedException {
        ShadowLog.clear();
        AndroidImpl.GetNotificationToken();
        // The token request fails asynchronously, and the failure arrives as the first log entry
        // under the tag HotSlide.
        await(() -> !ShadowLog.getLogsForTag("HotSlide").isEmpty());
        assertEquals("getInstanceId failed", ShadowLog.getLogsForTag("HotSlide").get(0).msg);
        // A failed request leaves NotificationTokenDone false.
        assertFalse(AndroidImpl.NotificationTokenDone);
    }

    @Test
    public void receivedNotificationsAreReturnedOnce() {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // The manifest must route the messaging event action to MessagingService, or incoming
        // messages would never reach the queue.
        assertEquals(MessagingService.class.getName(),
                activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);

        Bundle message = new Bundle();
        // These bundle keys make RemoteMessage report a notification whose body is the text, so
        // onMessageReceived queues it.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Your lives are full");
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(message));
        assertArrayEquals(new String[] {"Your lives are full"}, AndroidImpl.GetNotificationsAndClear());
        // Reading drains the queue, so a second call returns an empty array, not null.
        assertEquals(0, AndroidImpl.GetNotificationsAndClear().length);
    }

    @Test
    public void notificationsEnabledFollowsTheSystem() {
        // The shadowed notification manager reports notifications as enabled until it is told
        // otherwise.
        assertTrue(AndroidImpl.AndroidNotificationsEnabled());
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(AndroidImpl.AndroidNotificationsEnabled());
    }

    @Test
    public void testKeysCountAsRooted() {
        // Build tags of test-keys are enough for JBDetected to report true.
        ShadowBuild.setTags("test-keys");
        assertTrue(AndroidImpl.JBDetected());
    }

    @Test
    public void backupMarksDataChangedAndCoversThePlayerPrefs() {
        AndroidImpl.AndroidBackup();
        // A BackupManager for the same package sees the data-changed request.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());

        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        // Reflection reads the helpers registered with the agent's dispatcher, keyed by the name
        // each was added under.
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] prefs = ReflectionHelpers.getField(helpers.get(MyBackupAgent.MY_PREFS_BACKUP_KEY), "mPrefGroups");
        // The shared-preferences helper must cover exactly this one preferences group.
        assertArrayEquals(new String[] {"com.unity3d.player.v2.playerprefs"}, prefs);
    }
}
