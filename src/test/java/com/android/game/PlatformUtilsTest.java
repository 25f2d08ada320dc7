/*
 * Checks the platform helpers for reminders, saves, sharing, links, mail, and the certificate
 * image. Reminders are tracked through the shadow alarm and notification managers. An alarm is
 * fired by handing its saved broadcast to the receiver that the manifest names, which posts the
 * notification. Shared content is read from the chooser the activity started. Saves are checked on
 * disk, and the certificate PNG is compared with its asset by size. Every test starts the game
 * first and stores the activity in the field that the helpers read.
 */
package com.android.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

public class PlatformUtilsTest extends GameTest {
    /**
     * Set by each test's start(), and every helper below reads it.
     */
    GameActivity activity;

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The scheduled alarms by their PendingIntent's request code. */
    Map<Integer, ScheduledAlarm> alarmsByCode() {
        Map<Integer, ScheduledAlarm> result = new HashMap<>();
        // A later alarm with the same request code replaces an earlier one in the map.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) result.put(shadowOf(alarm.operation).getRequestCode(), alarm);
        return result;
    }

    /**
     * Delivers the alarm's broadcast to the receiver the manifest's filter (action and category)
     * names. Robolectric registers manifest receivers by action only, so it can't match it itself.
     */
    void fire(ScheduledAlarm alarm) throws Exception {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        // The first receiver matching the broadcast must be the alarm receiver.
        assertEquals(CPAlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(activity.getApplicationContext(), broadcast);
    }

    /** The intent the next started activity's chooser wraps. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void reminderPostsANotificationThatOpensTheGame() throws Exception {
        activity = start();
        long before = System.currentTimeMillis();
        PlatformUtils.scheduleNotification("msg", "crate_ready_reminder", 3600);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // 3600 seconds is 3,600,000 ms, so the trigger falls between the times read just before
        // and just after scheduling.
        assertTrue(alarm.getTriggerAtMs() >= before + 3600_000 && alarm.getTriggerAtMs() <= after + 3600_000);
        // The crate reminder uses request code 3.
        assertEquals(3, shadowOf(alarm.operation).getRequestCode());

        fire(alarm);
        // Firing the alarm posts notification id 1 with the scheduled message.
        Notification notification = notifications().getNotification(1);
        assertEquals("msg", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Drains earlier started activities, so the next one read is the tap's.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // Tapping opens the notification activity and passes the reminder name along as data.
        notification.contentIntent.send();
        Intent tap = shadowOf(activity).getNextStartedActivity();
        assertEquals(CPNotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("crate_ready_reminder", tap.getStringExtra("data"));
    }

    @Test
    public void remindersHaveOneAlarmAnIdAndAreCleared() throws Exception {
        activity = start();
        long before = System.currentTimeMillis();
        PlatformUtils.scheduleNotification("old", "crate_ready_reminder", 3600);
        PlatformUtils.scheduleNotification("new", "crate_ready_reminder", 60);
        PlatformUtils.scheduleNotification("who", "someone_elses_reminder", 60);
        PlatformUtils.scheduleNotification("one", "first_reward_reminder", 60);
        PlatformUtils.scheduleNotification("two", "second_reward_reminder", 60);

        Map<Integer, ScheduledAlarm> byCode = alarmsByCode();
        // Five reminders leave four alarms, because the second crate reminder replaces the first
        // under code 3.
        assertEquals(4, alarms().getScheduledAlarms().size());
        // The four alarms use request codes 0 to 3, one each.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), byCode.keySet());
        // The remaining crate alarm fires within the hour, so it is the 60-second one.
        assertTrue(byCode.get(3).getTriggerAtMs() < before + 3600_000);
        fire(byCode.get(3));
        assertEquals("new", notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        PlatformUtils.clearNotifications();
        // Clearing removes the posted notification.
        assertNull(notifications().getNotification(1));
        // Any alarm still scheduled after clearing has request code 0.
        for (int code : alarmsByCode().keySet()) assertEquals(0, code);
    }

    @Test
    public void newestSaveWinsAndShortRequestsWriteNothing() throws Exception {
        activity = start();
        File save = new File(activity.getFilesDir(), "save.dat");
        PlatformUtils.writeFileDataToDiskAsyncJava(save.getPath(), "first");
        PlatformUtils.writeFileDataToDiskAsyncJava(save.getPath(), "second");
        // The writes are asynchronous, so the test waits until the file holds the second text.
        until(() -> save.exists() && "second".equals(read(save)));

        assertEquals("second", read(save));
        // Only save.dat is left, with no extra file whose name starts with save.dat.
        assertArrayEquals(new String[] {"save.dat"}, activity.getFilesDir().list((dir, name) -> name.startsWith("save.dat")));

        File none = new File(activity.getFilesDir(), "none.dat");
        // A request with only a path and no data returns false and creates no file.
        assertEquals(Boolean.FALSE, new CPFileDataWriteAsync().execute(none.getPath()).get());
        assertFalse(none.exists());
    }

    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            // Returns null on any failure, such as reading while the file is missing or mid-write,
            // so the polling can simply retry.
            return null;
        }
    }

    @Test
    public void sharesAndOpensLinks() throws Exception {
        activity = start();
        // Drains activities started by startup, so chosen() reads the share chooser.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        // Attachments are expected under the app's folder on external storage.
        Uri attached = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/files/pic.jpg"));

        PlatformUtils.share("text", "url", "subject");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without a file, the text and link are joined by a blank line and sent as plain text.
        assertEquals("text\n\nurl", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/plain", send.getType());

        PlatformUtils.share("text", "url", "subject", "pic.jpg");
        send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // With a file, the link is left out and the image is attached as a JPEG stream.
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/jpeg", send.getType());
        assertEquals(attached, send.getParcelableExtra(Intent.EXTRA_STREAM));

        PlatformUtils.shareWithFileName("text", "subject", "pic.jpg");
        send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // shareWithFileName attaches the file without setting a MIME type.
        assertNull(send.getType());
        assertEquals(attached, send.getParcelableExtra(Intent.EXTRA_STREAM));

        PlatformUtils.navigateToURL("https://example.com/page");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Links open through a VIEW intent on the parsed URI.
        assertEquals(Uri.parse("https://example.com/page"), view.getData());

        PlatformUtils.launchEmailTo("player@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Mail opens a SENDTO intent on a mailto URI.
        assertEquals(Uri.parse("mailto:player@example.com"), mail.getData());
    }

    @Test
    public void drawsTheCertificateOverItsAsset() throws Exception {
        activity = start();
        PlatformUtils.generateShareImage("Title", "AB", "This is to certify that", "Ann", "is better than", "Bob", "playing", "Footer", "example.com");

        File png = new File(activity.getCacheDir(), "share/certificate.png");
        byte[] head = Arrays.copyOf(Files.readAllBytes(png.toPath()), 4);
        // The first four bytes of the written file are the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
        Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open("share_certificate.png"));
        Bitmap written = BitmapFactory.decodeFile(png.getPath());
        // The drawing is laid over the asset, so the written image keeps the asset's width and
        // height.
        assertEquals(asset.getWidth(), written.getWidth());
        assertEquals(asset.getHeight(), written.getHeight());
    }
}
