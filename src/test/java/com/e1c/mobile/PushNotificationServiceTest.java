/*
 * Robolectric tests of PushNotificationService, read through the shadow NotificationManager and
 * AlarmManager. Local notifications set for later become alarms that post when fired. Anything due
 * while App is in the foreground goes to the platform instead of being posted, and a posted one
 * reaches the platform through App when tapped. Pushes are posted in a channel per kind with their
 * sound and vibration, and NativeCheckNotification is expected true once the platform was handed a
 * notification with that uid and base.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

    @After
    public void tearDown() {
        App.sActivity = null;
    }

    /** A data JSON with a fresh uid, so that what the platform stand-in remembered from other tests can't match. */
    private static String data(String key) {
        return "{\"" + key + "\":\"" + UUID.randomUUID() + "\"}";
    }

    private static String uid(String data) {
        // Takes the value after the first colon-quote and drops the closing quote and brace: for
        // {"id":"abc"}, 12 chars, indexOf gives 5, so substring(7, 10) is abc.
        return data.substring(data.indexOf(":\"") + 2, data.length() - 2);
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    private Notification posted(String text) {
        // Compares the text extra only and gives null when nothing matches, so a missing post
        // surfaces as a NullPointerException at the caller.
        for (Notification notification : posted())
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT)))
                return notification;
        return null;
    }

    private static Intent tapIntent(Notification notification) {
        // The shadow gives the Intent wrapped by the content PendingIntent, the one a tap would
        // deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static ActivityController<App> appInBackground() {
        // Paused after resume, so sActivity points at this App while its isForeground is false.
        return Robolectric.buildActivity(App.class).setup().pause();
    }

    private static Map<String, String> push(String text, String data) {
        // A push carries text, base, data and an asset sound; tests add or overwrite keys such as
        // localTitle, title, badge and sound.
        Map<String, String> push = new HashMap<>();
        push.put("text", text);
        push.put("base", "base1");
        push.put("data", data);
        push.put("sound", "ring.mp3");
        return push;
    }

    @Test
    public void laterNotificationSetsAlarmThatPostsItWhenDelivered() {
        long start = System.currentTimeMillis() + 60000;
        // Empty text here and an empty base on the next line are each expected to set no alarm.
        PushNotificationService.addLocalNotification(context, "", "Title", null, "base1", start, 0, null, 0);
        PushNotificationService.addLocalNotification(context, "Text", "Title", null, "", start, 0, null, 0);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        // A repeat of 60 is expected as a 60000 ms interval, so that argument counts seconds.
        PushNotificationService.addLocalNotification(context, "Every minute", "Title", null, "base1", start, 60, null, 0);
        assertEquals(60000, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());
        PushNotificationService.cancelLocalNotifications(context);

        PushNotificationService.addLocalNotification(context, "Meeting", "Calendar", data("id"), "base1", start, 0, null, 2);
        ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(start, alarm.getTriggerAtMs());
        assertEquals(0, alarm.getIntervalMs());
        assertTrue(posted().isEmpty());

        // Firing sends the alarm's broadcast; idling the main looper delivers it, and only then is
        // the notification posted.
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Calendar", posted("Meeting").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationNowGoesToPlatformInForegroundAndIsPostedInBackground() {
        long now = System.currentTimeMillis();
        App app = Robolectric.buildActivity(App.class).setup().get();
        String data = data("id");
        // Due now with App resumed: expected to go to the platform at once with nothing posted.
        PushNotificationService.addLocalNotification(app, "Now", "Title", data, "base1", now, 0, null, 0);
        assertTrue(PushNotificationService.NativeCheckNotification(uid(data), "base1"));
        assertTrue(posted().isEmpty());

        // A second App is created and paused; its onCreate made it sActivity, so the app now
        // counts as in the background.
        appInBackground();
        data = data("id");
        PushNotificationService.addLocalNotification(context, "Now", "Title", data, "base1", now, 0, "bell.mp3", 3);
        assertFalse(PushNotificationService.NativeCheckNotification(uid(data), "base1"));
        // Every field of the local notification travels as an extra of the tap intent aimed at
        // App.
        Intent tap = tapIntent(posted("Now"));
        assertEquals(App.class.getName(), tap.getComponent().getClassName());
        assertEquals("Now", tap.getStringExtra("text"));
        assertEquals("base1", tap.getStringExtra("base"));
        assertEquals(data, tap.getStringExtra("data"));
        assertEquals("Title", tap.getStringExtra("title"));
        assertEquals("bell.mp3", tap.getStringExtra("sound"));
        assertEquals(3, tap.getIntExtra("badge", 0));
    }

    @Test
    public void cancelLocalNotificationsCancelsEveryAlarm() {
        long start = System.currentTimeMillis() + 60000;
        // A one-shot and a repeating alarm, both expected to be canceled together.
        PushNotificationService.addLocalNotification(context, "One", null, null, "base1", start, 0, null, 0);
        PushNotificationService.addLocalNotification(context, "Two", null, null, "base1", start, 60, null, 0);
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        PushNotificationService.cancelLocalNotifications(context);

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void tappedNotificationReachesPlatformThroughApp() {
        String data = data("id");
        PushNotificationService.addLocalNotification(context, "Later", null, data, "base1", System.currentTimeMillis() + 60000, 0, null, 0);
        // No App exists, so the fired notification is posted and the platform has not seen its uid
        // yet.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushNotificationService.NativeCheckNotification(uid(data), "base1"));

        // App created from the tap intent stores it in onCreate, after which the platform knows
        // the uid.
        ActivityController<App> app = Robolectric.buildActivity(App.class, tapIntent(posted("Later"))).setup().pause();
        assertTrue(PushNotificationService.NativeCheckNotification(uid(data), "base1"));

        data = data("id");
        // App is only paused, so even a notification due now is posted; tapping it then arrives
        // through onNewIntent and processLocalIntent.
        PushNotificationService.addLocalNotification(context, "Now", null, data, "base1", System.currentTimeMillis(), 0, null, 0);
        app.newIntent(tapIntent(posted("Now")));
        assertTrue(PushNotificationService.NativeCheckNotification(uid(data), "base1"));
    }

    @Test
    public void pushIsPostedInItsKindsChannel() {
        // Empty data puts this push in the default channel; localTitle app_name is expected to
        // give the title Mobile App, and a badge that is no number leaves number 0.
        Map<String, String> push = push("Hello", "");
        push.put("localTitle", "app_name");
        push.put("badge", "many");
        PushNotificationService.handlePushNotification(context, push);
        PushNotificationService.handlePushNotification(context, push("Message", data("conversationId")));
        Map<String, String> call = push("Call", data("conferenceId"));
        // localText replaces the text with that resource's value, which is why this call is looked
        // up as Calls rather than Call.
        call.put("localText", "NOTIFICATION_CHANNEL_NAME_CALLS");
        call.put("title", "Caller");
        PushNotificationService.handlePushNotification(context, call);
        // Empty text is expected to post nothing, so four pushes give three posts.
        PushNotificationService.handlePushNotification(context, push("", ""));

        assertEquals(3, posted().size());
        assertEquals("1c_mobile_channel_default", posted("Hello").getChannelId());
        assertEquals("Mobile App", posted("Hello").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, posted("Hello").number);
        assertEquals("1c_mobile_channel_ecsmessages", posted("Message").getChannelId());
        assertEquals("1c_mobile_channel_ecscalls", posted("Calls").getChannelId());
        assertEquals("Caller", posted("Calls").extras.getString(Notification.EXTRA_TITLE));

        // Each channel is expected to exist after the posts, named from resources.
        assertEquals("Notifications", notificationManager.getNotificationChannel("1c_mobile_channel_default").getName());
        assertEquals("Messages", notificationManager.getNotificationChannel("1c_mobile_channel_ecsmessages").getName());
        NotificationChannel calls = notificationManager.getNotificationChannel("1c_mobile_channel_ecscalls");
        assertEquals("Calls", calls.getName());
        // Android reads the pattern as a delay, then alternating on and off times: after 500 ms,
        // five 1000 ms vibrations with 500 ms gaps, 7500 ms in all.
        assertArrayEquals(new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000}, calls.getVibrationPattern());
    }

    @Test
    public void pushGoesToPlatformWhenAppIsInForeground() {
        // Left resumed, so both the plain push and the call are expected to be handed over, not
        // posted.
        Robolectric.buildActivity(App.class).setup();
        String data = data("id");
        String call = data("conferenceId");

        PushNotificationService.handlePushNotification(context, push("Hello", data));
        PushNotificationService.handlePushNotification(context, push("Call", call));

        assertTrue(PushNotificationService.NativeCheckNotification(uid(data), "base1"));
        assertTrue(PushNotificationService.NativeCheckNotification(uid(call), "base1"));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void ecsSettingsTurnSoundAndVibrationOffForTheirKind() {
        appInBackground();
        // before channels (API 26) sound and vibration are set on each notification
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // With settings 0 and 1 off, the message is expected without sound or default
            // vibration while the call keeps both, so these two govern messages and 2 and 3 govern
            // calls.
            PushNotificationService.setECSSetting(0, false);
            PushNotificationService.setECSSetting(1, false);
            PushNotificationService.handlePushNotification(context, push("Message", data("conversationId")));
            PushNotificationService.handlePushNotification(context, push("Call", data("conferenceId")));
            PushNotificationService.setECSSetting(2, false);
            PushNotificationService.setECSSetting(3, false);
            PushNotificationService.handlePushNotification(context, push("Silent call", data("conferenceId")));
            Map<String, String> defaultSound = push("Default sound", data("id"));
            // A sound of default is expected to set the DEFAULT_SOUND flag instead of an asset
            // URI.
            defaultSound.put("sound", "default");
            PushNotificationService.handlePushNotification(context, defaultSound);
        } finally {
            // SDK_INT is a static field, so it is restored in finally even when a call fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }

        assertNull(posted("Message").sound);
        assertEquals(0, posted("Message").defaults & Notification.DEFAULT_VIBRATE);
        assertEquals("content://com.e1c.mobile.soundasset/ring.mp3", String.valueOf(posted("Call").sound));
        assertNotEquals(0, posted("Call").defaults & Notification.DEFAULT_VIBRATE);
        assertNull(posted("Silent call").sound);
        assertEquals(0, posted("Silent call").defaults & Notification.DEFAULT_VIBRATE);
        assertNotEquals(0, posted("Default sound").defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void cancelNotificationsCancelsOnlyThoseThatMatch() {
        String first = data("chat");
        PushNotificationService.handlePushNotification(context, push("First", first));
        PushNotificationService.handlePushNotification(context, push("Second", data("chat")));
        // Expected to remove only the post whose chat value equals the first uid.
        PushNotificationService.cancelNotifications(context, "chat", uid(first));
        assertEquals(1, posted().size());
        assertEquals("Second", posted().get(0).extras.getString(Notification.EXTRA_TEXT));

        appInBackground();
        PushNotificationService.handlePushNotification(context, push("Known", data("chat")));
        assertEquals(2, posted().size());
        // Expected to remove Known and keep Second, so not every notification with the chat key is
        // canceled.
        PushNotificationService.cancelNotificationsWithCheck(context, "chat");
        assertEquals(1, posted().size());
        assertEquals("Second", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void deviceIdComesFromFcmOrGcmAndFallsBackToStoredOne() {
        String fcmToken = PushNotificationService.getDeviceID(context, "FCM");
        assertFalse(fcmToken.isEmpty());
        assertTrue(PushNotificationService.isUseFCM());

        // Without Play services, another sender gives the last token, the FCM one, and isUseFCM
        // turns false.
        assertEquals(fcmToken, PushNotificationService.getDeviceID(context, "12345"));
        assertFalse(PushNotificationService.isUseFCM());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // With com.google.android.gms installed, the availability check reports 0, so a sender now
        // registers for a new GCM token.
        shadowOf(context.getPackageManager()).installPackage(playServices);
        String gcmToken = PushNotificationService.getDeviceID(context, "12345");
        assertFalse(gcmToken.isEmpty());
        assertNotEquals(fcmToken, gcmToken);
        // An empty sender gives the last token again, now the GCM one.
        assertEquals(gcmToken, PushNotificationService.getDeviceID(context, ""));
    }

    @Test
    public void existingChannelIsRecreatedOnceWhenStoredVersionIsOld() {
        String id = "1c_mobile_channel_ecsmessages";
        // A messages channel already exists under another name.
        notificationManager.createNotificationChannel(new NotificationChannel(id, "Old name", NotificationManager.IMPORTANCE_HIGH));

        // No data puts notification 7 in the default channel, yet this first call is expected to
        // recreate the stale messages channel under its resource name.
        PushNotificationService.showNotification(context, "Text", "Title", null, 0, "base1", null, null, 7);

        assertEquals("1c_mobile_channel_default", shadowOf(notificationManager).getNotification(7).getChannelId());
        assertEquals("Messages", notificationManager.getNotificationChannel(id).getName());

        notificationManager.createNotificationChannel(new NotificationChannel(id, "Old name", NotificationManager.IMPORTANCE_HIGH));
        // With the stored version now current, an existing channel is expected to stay as it is.
        PushNotificationService.ensureChannels(context, notificationManager);
        assertEquals("Old name", notificationManager.getNotificationChannel(id).getName());
    }
}
