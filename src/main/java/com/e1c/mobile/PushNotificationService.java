/*
 * Builds, schedules, shows and cancels app notifications, and passes them to native code. Local
 * notifications enter through addLocalNotification, which either arms an AlarmManager broadcast or
 * shows them at once; remote pushes enter through handlePushNotification. Both end in
 * postNotification, which on Android O+ first makes sure the per-kind channel exists via
 * ensureChannels and createChannel. The SharedPreferences file "notifications" is the shared
 * state: it holds the alarm counter "lastid", the channel settings version, the last device token
 * and the ECS sound and vibration switches. The "data" and "base" extras stored in each posted
 * notification are what the two cancel methods later match, and tap intents carrying "local" are
 * what processLocalIntent and storeLocalIntent accept.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {
    /**
     * Selects the notification channel and its default sound; the channel id is
     * "1c_mobile_channel_" plus the lowercased constant name, so renaming a constant changes the
     * channel id.
     */
    public static enum NotificationKind {
        Default,
        EcsMessages,
        EcsCalls,
    }

    /**
     * Set by getDeviceID to record which token service was last used, and read back by isUseFCM.
     */
    public static boolean useFcm = true;

    /**
     * Random positive id used both as the notification id and as the PendingIntent request code.
     * nextFloat is in [0, 1) and Integer.MAX_VALUE becomes 2^31 as a float, so the largest product
     * is 2^31 - 128. The result therefore always lies between 1 and 2147483521, never 0 and never
     * overflowing.
     */
    public static int generateNotificationId() {
        Random rg = new Random();
        return (int) (rg.nextFloat() * Integer.MAX_VALUE) + 1;
    }

    /**
     * Takes a start time in epoch milliseconds and a period in seconds. A future start arms an
     * alarm that broadcasts to LocalNotificationReceiver. A past or current start goes to native
     * code when the activity is in the foreground, and is otherwise posted right away. A missing
     * context, text or base silently drops the request.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void addLocalNotification(Context context, String textString, String titleString, String dataString,
                                             String baseString, long startdate, long period, String sound, int badge) {
        if (context == null)
            return;

        if (textString == null || textString.isEmpty())
            return;

        if (baseString == null || baseString.isEmpty())
            return;

        int notificationId = generateNotificationId();

        Calendar c = Calendar.getInstance();
        long curTime = c.getTimeInMillis();

        // Every call bumps the persisted counter, even when nothing is scheduled, and the new
        // value becomes the alarm's request code. Distinct codes keep a later alarm from replacing
        // an earlier one and let cancelLocalNotifications rebuild every code from 0 up to the
        // stored value; commit writes synchronously.
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int counter = preferences.getInt("lastid", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lastid", ++counter);
        editor.commit();

        if (startdate > curTime) {
            Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
            notificationIntent.putExtra("text", textString);
            notificationIntent.putExtra("base", baseString);
            if (dataString != null && !dataString.isEmpty())
                notificationIntent.putExtra("data", dataString);
            if (titleString != null && !titleString.isEmpty())
                notificationIntent.putExtra("title", titleString);
            notificationIntent.putExtra("sound", sound);
            notificationIntent.putExtra("badge", badge);

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, counter, notificationIntent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            assert alarmManager != null;
            if (period > 0) {
                // period is in seconds, hence * 1000; for example, period 60 repeats every 60000
                // ms from startdate. RTC_WAKEUP measures startdate against wall-clock time and
                // wakes the device.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startdate, period * 1000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startdate, pendingIntent);
            }
        } else if (App.sActivity.isForeground) {
            NativeProcessNotification(baseString, textString, titleString, dataString, true, false);
        } else {
            // Tapping brings up App (SINGLE_TOP reuses an instance already on top) with the same
            // extras and "local" true, the form processLocalIntent and storeLocalIntent require.
            Intent mainActivityIntent = new Intent(context, App.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mainActivityIntent.putExtra("local", true);
            mainActivityIntent.putExtra("text", textString);
            mainActivityIntent.putExtra("base", baseString);
            if (dataString != null && !dataString.isEmpty())
                mainActivityIntent.putExtra("data", dataString);
            if (titleString != null && !titleString.isEmpty())
                mainActivityIntent.putExtra("title", titleString);
            mainActivityIntent.putExtra("sound", sound);
            mainActivityIntent.putExtra("badge", badge);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, counter, mainActivityIntent, 0);
            PushNotificationService.postNotification(context, textString, titleString, sound, badge, baseString, pendingIntent, null, notificationId, NotificationKind.Default, dataString, true);
        }
    }

    /**
     * Builds a high-importance channel for the given kind. Name, sound, audio attributes and
     * vibration pattern start from originalChannel when one is given, so its settings survive
     * recreation. ECS kinds then take their own localized name, and their bundled sound is used
     * only if no sound came from originalChannel.
     */
    @SuppressLint("InlinedApi")
    public static NotificationChannel createChannel(Context context, NotificationChannel originalChannel, NotificationKind notificationKind) {
        String channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
        String defaultEcsSound = null;

        Uri defaultEcsUri = null;
        AudioAttributes defaultEcsAudio = null;
        long[] defaultEcsPattern = null;

        if (originalChannel != null)
        {
            channelName = originalChannel.getName().toString();
            defaultEcsUri = originalChannel.getSound();
            defaultEcsAudio = originalChannel.getAudioAttributes();
            defaultEcsPattern = originalChannel.getVibrationPattern();
        }

        if (notificationKind == NotificationKind.EcsMessages)
        {
            channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
            defaultEcsSound = "newMessage.wav.mp3";
        }
        else if (notificationKind == NotificationKind.EcsCalls)
        {
            channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
            defaultEcsSound = "ringin.wav.mp3";
            // Ten entries alternating 500 ms and 1000 ms, 7500 ms in total; in Android vibration
            // patterns the first value is the delay before vibrating starts.
            defaultEcsPattern = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
        }
        // For example, EcsCalls gives "1c_mobile_channel_ecscalls"; ensureChannels and
        // postNotification build the same id.
        String id = "1c_mobile_channel_" + notificationKind.toString().toLowerCase();

        NotificationChannel channel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_HIGH);
        if (defaultEcsUri == null && defaultEcsSound != null) {
            // The sound is a content URI whose authority is the package name plus ".soundasset",
            // under platform_sounds, with attributes marking it as a notification sound.
            defaultEcsUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + defaultEcsSound);
            defaultEcsAudio = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        if (defaultEcsUri != null) {
            channel.setSound(defaultEcsUri, defaultEcsAudio);
        }
        if (defaultEcsPattern != null)
            channel.setVibrationPattern(defaultEcsPattern);
        // Vibration is enabled for every kind, including Default, whatever originalChannel had.
        channel.enableVibration(true);
        return channel;
    }

    /**
     * Does nothing below Android O, where channels do not exist. An app cannot change the sound or
     * vibration of an existing channel, so when the stored version is below 18 each existing
     * channel is deleted and recreated from its own settings through createChannel. Storing 18
     * afterwards makes this run once per version bump. Channels not yet created are skipped,
     * because postNotification creates them on first use.
     */
    @SuppressLint("InlinedApi")
    public static void ensureChannels(Context context, NotificationManager notificationManager)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        float notificationChannelVersion = preferences.getFloat("notificationchannelversion", 0);
        // Raising this number forces the one-time recreation on the next call.
        float currentNotificationChannelVersion = 18;

        // Recreate the existing channels once when the stored channel settings version is older
        if (notificationChannelVersion < currentNotificationChannelVersion)
        {
            for (NotificationKind notificationKind : NotificationKind.values())
            {
                String id = "1c_mobile_channel_" + notificationKind.toString().toLowerCase();
                NotificationChannel channel = notificationManager.getNotificationChannel(id);
                if (channel != null) {
                    notificationManager.deleteNotificationChannel(id);
                    notificationManager.createNotificationChannel(createChannel(context, channel, notificationKind));
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putFloat("notificationchannelversion", currentNotificationChannelVersion);
            editor.commit();
        }
    }

    /**
     * Cancels every alarm armed by addLocalNotification; notifications already shown are left
     * alone. A PendingIntent matches by component and request code, not by extras, so a bare
     * Intent with codes 0 through the stored counter finds each one. Removing the counter makes
     * the next addLocalNotification start again at 1.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context) {
        if (context == null)
            return;

        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int counter = preferences.getInt("lastid", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("lastid");
        editor.commit();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;
        Intent i = new Intent(context, LocalNotificationReceiver.class);

        for (int n = 0; n <= counter; n++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, n, i, 0);
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well invalidates it, so nothing can fire it later.
            pendingIntent.cancel();
        }
    }

    /**
     * Removes shown notifications whose "data" extra, stored by postNotification, parses as a JSON
     * object holding key with a value equal to value. For example, key "id" and value "7" remove
     * one whose data is {"id":"7"}. Needs Android M for getActiveNotifications, so earlier
     * versions do nothing. Missing or non-JSON data is skipped.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(Context context, String key, String value) {
        if (context == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications)
        {
            String dataStr = notification.getNotification().extras.getString("data");
            if (dataStr != null)
            {
                try{
                    JSONObject data = new JSONObject(dataStr);
                    if (data.has(key) && data.getString(key).equals(value))
                    {
                        notificationManager.cancel(notification.getId());
                    }
                }
                catch (JSONException ignored) {}
            }
        }
    }

    /**
     * Works like cancelNotifications, but native code decides. NativeCheckNotification receives
     * the key's value and the notification's "base" extra (empty when absent) and returns whether
     * to cancel.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotificationsWithCheck(Context context, String key) {
        if (context == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : activeNotifications)
        {
            Bundle extras = notification.getNotification().extras;
            String dataStr = extras.getString("data");
            String baseString = extras.getString("base", "");
            if (dataStr != null)
            {
                try
                {
                    JSONObject data = new JSONObject(dataStr);
                    if (data.has(key) && NativeCheckNotification(data.getString(key), baseString))
                    {
                        notificationManager.cancel(notification.getId());
                    }
                }
                catch (JSONException ignored) {}
            }
        }
    }

    /**
     * Shows a notification from the extras of an alarm intent built by addLocalNotification.
     * Nothing happens without extras or text; the title falls back to the application name, and
     * base and data fall back to empty.
     */
    public static void showNotificationFromIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty())
            return;

        String text = extras.getString("text");
        if (text == null || text.isEmpty())
            return;

        String base = extras.getString("base", "");
        String title = extras.getString("title", Utils.getApplicationName(context));
        String data = extras.getString("data", "");
        String sound = extras.getString("sound");
        int badge = extras.getInt("badge", 0);

        int notificationId = generateNotificationId();
        PendingIntent pendingIntent = null;
        if (App.sActivity != null) {
            // When an activity exists, native code always receives the content. A system
            // notification is posted only if the activity is not in the foreground, and its tap
            // intent carries no extras.
            boolean needShow = !App.sActivity.isForeground;
            NativeProcessNotification(base, text, title, data, true, needShow);
            if (needShow) {
                Intent mainActivityIntent = new Intent(context, App.class);
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent = PendingIntent.getActivity(context, notificationId, mainActivityIntent, 0);
                PushNotificationService.postNotification(context, text, title, sound, badge, base, pendingIntent, null, notificationId, NotificationKind.Default, data, true);
            }
        } else {
            // With no activity, the content travels in the tap intent with "local" true, the form
            // processLocalIntent and storeLocalIntent accept.
            Intent mainActivityIntent = new Intent(context, App.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivityIntent.putExtra("text", text);
            mainActivityIntent.putExtra("title", title);
            mainActivityIntent.putExtra("base", base);
            mainActivityIntent.putExtra("data", data);
            mainActivityIntent.putExtra("local", true);
            pendingIntent = PendingIntent.getActivity(context, notificationId, mainActivityIntent, 0);
            PushNotificationService.postNotification(context, text, title, sound, badge, base, pendingIntent, null, notificationId, NotificationKind.Default, data, true);
        }
    }

    /**
     * Shortcut for postNotification with the Default kind, no data and vibration on.
     */
    @SuppressLint("InlinedApi")
    public static void showNotification(Context context, String textString, String titleString,
                                         String sound, int badge, String baseString, PendingIntent pendingIntent, PendingIntent deletePendingIntent,
                                         int notificationId) {
        postNotification(context, textString, titleString, sound, badge, baseString, pendingIntent, deletePendingIntent, notificationId, NotificationKind.Default, null, true);
    }

    /**
     * Builds and posts one notification under notificationId; posting again with the same id
     * replaces it. On Android O+ the kind's channel decides sound and vibration, so the sound and
     * vibration arguments are not used there. Below O they are applied to the builder.
     */
    @SuppressLint("InlinedApi")
    public static void postNotification(Context context, String textString, String titleString,
                                         String sound, int badge, String baseString, PendingIntent pendingIntent, PendingIntent deletePendingIntent,
                                         int notificationId, NotificationKind notificationKind, String data, boolean vibration) {
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ensureChannels(context, notificationManager);

            String id = "1c_mobile_channel_" + notificationKind.toString().toLowerCase();
            NotificationChannel channel = notificationManager.getNotificationChannel(id);
            // Only a missing channel is created; an existing one keeps its current settings.
            if (channel == null)
                notificationManager.createNotificationChannel(createChannel(context, null, notificationKind));

            notificationBuilder = new Notification.Builder(context, id);
        }
        else
        {
            notificationBuilder = new Notification.Builder(context);
            if (sound != null && !sound.isEmpty())
            {
                if (sound.compareTo("default") == 0)
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                else
                    notificationBuilder.setSound(Uri.parse("content://" + context.getPackageName() + ".soundasset/" + sound));
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
            // setDefaults replaces any earlier defaults, so the final flags are lights always,
            // vibrate when vibration is true, and the system sound only for "default".
            notificationBuilder.setDefaults((vibration ? Notification.DEFAULT_VIBRATE : 0) | Notification.DEFAULT_LIGHTS
                    | ("default".equals(sound) ? Notification.DEFAULT_SOUND : 0));
        }

        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        // Icons are looked up by resource name at run time, so an app can supply "pushlargeicon"
        // and "pushsmallicon" drawables. Without them there is no large icon, and the small icon
        // falls back to R.drawable.icon.
        int iconId = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (iconId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);
            notificationBuilder.setLargeIcon(largeIcon);
        }

        iconId = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        iconId = (iconId != 0) ? iconId : R.drawable.icon;
        notificationBuilder.setSmallIcon(iconId);

        if (titleString != null) {
            bigTextStyle.setBigContentTitle(titleString);
            notificationBuilder.setContentTitle(titleString);
        }
        bigTextStyle.bigText(textString);
        notificationBuilder.setContentText(textString);
        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }
        if (deletePendingIntent != null) {
            notificationBuilder.setDeleteIntent(deletePendingIntent);
        }
        if (badge > 0)
            notificationBuilder.setNumber(badge);
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker(textString);
        notificationBuilder.setShowWhen(true);
        // data and base go into the notification extras so the cancel methods can read them back
        // from active notifications; empty data is not stored.
        if (data != null && !data.isEmpty())
            notificationBuilder.getExtras().putString("data", data);
        if (baseString != null)
            notificationBuilder.getExtras().putString("base", baseString);
        assert notificationManager != null;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Turns a push payload map into native processing, a posted notification, or both. "localText"
     * and "localTitle" name string resources that, when found, override "text" and "title", and
     * the title finally falls back to the application name. A push with no text after this is
     * dropped, and a non-numeric "badge" counts as 0.
     */
    public static void handlePushNotification(Context context, Map<String, String> dataMap) {
        if (dataMap.keySet().isEmpty())
            return;

        String text = dataMap.get("text");
        String localText = getLocalizedString(context, dataMap.get("localText"));
        text = localText != null ? localText : text;
        if (text == null || text.isEmpty())
            return;

        String base = dataMap.get("base");
        base = base != null ? base : "";

        String title = dataMap.get("title");
        String localTitle = getLocalizedString(context, dataMap.get("localTitle"));
        title = localTitle != null ? localTitle : title;
        title = title != null ? title : Utils.getApplicationName(context);

        String data = dataMap.get("data");
        data = data != null ? data : "";

        String sound = dataMap.get("sound");

        String badgeString = dataMap.get("badge");
        int badge = 0;
        if (badgeString != null) {
            try {
                badge = Integer.parseInt(badgeString);
            } catch (NumberFormatException ignored) {
                badge = 0;
            }
        }

        int notificationId = generateNotificationId();

        // ECS pushes are recognised by the first key of the data JSON
        NotificationKind notificationKind = NotificationKind.Default;
        // The check assumes data starts with {" followed by the key. For {"conversationId":...},
        // characters 2 to 15 spell conversationId (14 letters), and conferenceId (12 letters) ends
        // at index 13. Data no longer than 54 or 52 characters stays Default.
        if (data.length() > 54 && data.substring(2, 16).equals("conversationId"))
            notificationKind = NotificationKind.EcsMessages;
        else if (data.length() > 52 && data.substring(2, 14).equals("conferenceId"))
            notificationKind = NotificationKind.EcsCalls;

        // For ECS kinds the switches saved by setECSSetting apply, and both default to on. A
        // switched-off sound becomes null, and on pre-O devices vibration is dropped from the
        // defaults.
        boolean vibration = true;
        if (notificationKind == NotificationKind.EcsCalls) {
            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (!preferences.getBoolean("ecsvideosound", true))
                sound = null;
            vibration = preferences.getBoolean("ecsvideovibro", true);
        } else if (notificationKind == NotificationKind.EcsMessages) {
            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (!preferences.getBoolean("ecsntfsound", true))
                sound = null;
            vibration = preferences.getBoolean("ecsntfvibro", true);
        }

        Intent intent;

        if (App.sActivity != null) {
            boolean notForeground = !App.sActivity.isForeground;
            boolean needShow = true;
            boolean nativeAvailable = false;
            // If the native part is not available, the notification is always shown
            try {
                // A native method that cannot be linked throws UnsatisfiedLinkError, so reaching
                // the next line means native code is loaded; only then can foreground state
                // suppress the notification.
                NativeFake();
                needShow = notForeground;
                nativeAvailable = true;
            } catch (Throwable ignored) {
            }
            // An ECS push that arrives in the foreground, with native code loaded, goes only to
            // native code. Otherwise it is posted, and the tap intent carries the full content,
            // "local" false and "runid" set to the notification id.
            if (notificationKind == NotificationKind.EcsMessages || notificationKind == NotificationKind.EcsCalls) {
                if (!needShow && nativeAvailable) {
                    NativeProcessNotification(base, text, title, data, false, false);
                    return;
                }
                Utils.log("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                intent = new Intent(context, App.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("text", text);
                intent.putExtra("title", title);
                intent.putExtra("base", base);
                intent.putExtra("data", data);
                intent.putExtra("local", false);
                intent.putExtra("runid", notificationId);
            } else {
                // Default pushes reach native code whenever it is loaded, with the last flag
                // saying whether a notification is also shown. In the foreground nothing is
                // posted.
                if (nativeAvailable)
                    NativeProcessNotification(base, text, title, data, false, needShow);
                if (!needShow)
                    return;
                intent = new Intent(context, App.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } else {
            // Without an activity, the full content rides in the tap intent, with "local" false
            // marking a remote push for processLocalIntent or storeLocalIntent.
            intent = new Intent(context, App.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("text", text);
            intent.putExtra("title", title);
            intent.putExtra("base", base);
            intent.putExtra("data", data);
            intent.putExtra("local", false);
            intent.putExtra("runid", notificationId);
        }
        // notificationId doubles as the request code, so each push gets its own PendingIntent and
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, 0);
        PushNotificationService.postNotification(context, text, title, sound, badge, base, pendingIntent, null, notificationId, notificationKind, data, vibration);
    }

    /**
     * Returns a push token. senderID "FCM" asks Firebase; any other non-empty sender id registers
     * with GCM when Play services is usable. A fresh non-empty token is saved as "deviceid";
     * otherwise the saved one is returned, or an empty string if none was saved. A null context
     * also gives an empty string, and useFcm is set on every call that has a context.
     */
    @SuppressLint({"ApplySharedPref", "MissingPermission"})
    @Keep
    public static String getDeviceID(Context context, String senderID) {
        String token = "";
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            if (senderID.contentEquals("FCM")) {
                useFcm = true;
                try {
                    token = FirebaseInstanceId.getInstance().getToken();
                } catch (Throwable ignored) {
                    token = "";
                }
            } else {
                useFcm = false;
                // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) when Play
                // services can be used; register is a blocking network call.
                if (!senderID.isEmpty() && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
                    GoogleCloudMessaging cloudMessaging = GoogleCloudMessaging.getInstance(context);
                    try {
                        token = cloudMessaging.register(senderID);
                    } catch (IOException ignored) {
                        token = "";
                    }
                }
            }
            if (token != null && !token.isEmpty()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("deviceid", token);
                editor.commit();
            } else {
                token = preferences.getString("deviceid", "");
            }
        }
        return token;
    }

    /**
     * Looks up a string resource by name in the app's package. A null context or name, or an
     * unknown name, returns null, which callers treat as "use the unlocalized value".
     */
    @Keep
    public static String getLocalizedString(Context context, String resourceName) {
        if (context == null || resourceName == null)
            return null;
        int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
        if (id == 0)
            return null;
        return context.getString(id);
    }

    native public static void NativeProcessNotification(String baseString, String textString, String titleString,
                                                        String dataString, boolean local, boolean start);

    native public static void NativeStoreNotification(String baseString, String textString, String titleString, String dataString, boolean local);

    /**
     * In this class it is used only as a probe in handlePushNotification, to see whether native
     * code is loaded.
     */
    native public static void NativeFake();

    native public static boolean NativeCheckNotification(String uid,String base);

    /**
     * Passes the content of a tap intent built by this class to native code. Intents without text
     * or without a "local" extra are ignored, so other launches of App do nothing. The "local"
     * flag is passed on: true for local notifications, false for pushes.
     */
    public static void processLocalIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        String text = extras.getString("text");
        if (text == null || text.isEmpty())
            return;
        String title = extras.getString("title", "");
        String base = extras.getString("base", "");
        String data = extras.getString("data", "");
        if (extras.get("local") == null)
            return;
        NativeProcessNotification(base, text, title, data, extras.getBoolean("local"), true);
    }

    /**
     * Applies the same filtering as processLocalIntent and also rejects empty extras, but hands
     * the content to NativeStoreNotification instead.
     */
    public static void storeLocalIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty())
            return;
        String text = extras.getString("text");
        if (text == null || text.isEmpty())
            return;
        String title = extras.getString("title", "");
        String base = extras.getString("base", "");
        String data = extras.getString("data", "");
        if (extras.get("local") == null)
            return;
        NativeStoreNotification(base, text, title, data, extras.getBoolean("local"));
    }

    /**
     * True on Android O and later, where sound and vibration come from notification channels
     * rather than from each notification.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static boolean isNewPushSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Keep
    public static boolean isUseFCM() {
        return useFcm;
    }

    /**
     * Saves one ECS switch read by handlePushNotification: 0 is message sound, 1 message
     * vibration, 2 EcsCalls sound and 3 EcsCalls vibration. Any other index changes nothing, and
     * App.sActivity must be set.
     */
    @Keep
    public static void setECSSetting(int index, boolean isSet) {
        Context context = App.sActivity.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        switch (index) {
            case 0:
                editor.putBoolean("ecsntfsound", isSet);
                break;

            case 1:
                editor.putBoolean("ecsntfvibro", isSet);
                break;

            case 2:
                editor.putBoolean("ecsvideosound", isSet);
                break;

            case 3:
                editor.putBoolean("ecsvideovibro", isSet);
                break;
        }
        editor.commit();
    }
}
