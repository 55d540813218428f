package com.bravalio.platform.android.service;

import static com.bravalio.platform.android.Await.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bravalio.platform.android.example.GameActivity;
import com.bravalio.platform.android.extra.XinydExtra;
import com.bravalio.platform.android.receiver.ExternalReceiver;
import com.bravalio.platform.stub.PlatformServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PlatformServer platform;
    private GameActivity activity;
    private Application application;

    @Before
    public void setUp() throws Exception {
        platform = new PlatformServer(0);
        GameActivity.platformURL = platform.getURL();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        application = activity.getApplication();
        // A static flag, so every test starts with notifications switched on; the switched-off
        // test sets it to false and relies on this line to turn it back.
        ExternalReceiver.shouldPushNotification = true;
    }

    @After
    public void tearDown() {
        // Releases the port and the server's thread, since each test starts a server of its own.
        platform.stop();
    }

    /** Sends the broadcast to the manifest's receiver, then starts the service it asked for. */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts reach the receiver only when the paused main looper runs, so nothing has been
        // handled before this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest service start recorded since the last one was taken; if the receiver
        // started none this is null and the next line fails the test.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(ExternalService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so this creates the service with the receiver's own
        // intent and runs its start command with flags 0 and start id 1.
        Robolectric.buildService(ExternalService.class, started).create().startCommand(0, 1);
    }

    private static Intent pushMessage(String message) {
        // The GCM receive action the receiver answers, with the JSON payload carried under the
        // "default" key.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", message);
    }

    private List<Notification> notifications() {
        // Every notification posted so far through the app's NotificationManager, as recorded by
        // its Robolectric shadow.
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void registrationSendsTheGcmIdToThePlatform() throws Exception {
        broadcast(new Intent("com.bravalio.platform.android.broadcast.active"));

        String registered = until(() -> platform.pushIds.get("example-client"));
        // Asking GCM again for the same sender must give the very id that reached the platform.
        assertEquals(GoogleCloudMessaging.getInstance(application).register("example-sender"), registered);
    }

    @Test
    public void pushMessageBecomesANotificationAndItsReceiptIsReported() throws Exception {
        broadcast(pushMessage("{\"title\":\"Castle\",\"text\":\"Your castle is ready\",\"notice_id\":\"n-7\"}"));

        // The notification is already posted once the broadcast has been handled, so it needs no
        // wait; only the receipt, which travels over HTTP, is awaited below.
        Notification notification = notifications().get(0);
        assertEquals("Castle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your castle is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent is the one the notification's PendingIntent wraps, so tapping it opens
        // the Cocos game activity carrying the notice id.
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("org.cocos2dx.lua.AppActivity", content.getComponent().getClassName());
        assertEquals("n-7", content.getStringExtra("notice_id"));
        assertEquals("n-7", until(() -> platform.receipts.isEmpty() ? null : platform.receipts.get(0)));
    }

    @Test
    public void eachNotificationOpensTheGameWithItsOwnNoticeId() throws Exception {
        // Plain sendBroadcast and one idle are enough here, because the notifications come from
        // the receiver and the service never has to run.
        activity.sendBroadcast(pushMessage("{\"title\":\"Castle\",\"text\":\"Your castle is ready\",\"notice_id\":\"n-7\"}"));
        activity.sendBroadcast(pushMessage("{\"title\":\"Farm\",\"text\":\"Your farm is ready\",\"notice_id\":\"n-8\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // PendingIntents that differ only in their extras count as the same one, so this checks
        // that the second notification did not take over the first one's notice id.
        for (Notification notification : notifications()) {
            String noticeId = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notice_id");
            assertEquals(notification.extras.getString(Notification.EXTRA_TITLE).equals("Castle") ? "n-7" : "n-8", noticeId);
        }
        // Checked after the loop, because an empty list would pass the loop without any assertion
        // running.
        assertEquals(2, notifications().size());
    }

    @Test
    public void notificationWithoutAPackageNameShowsTheAppsIcon() throws Exception {
        XinydExtra.packageName = "";
        activity.sendBroadcast(pushMessage("{\"title\":\"Castle\",\"text\":\"Ready\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected icon is the drawable named platform, looked up by name in the application's
        // own package.
        assertEquals(application.getResources().getIdentifier("platform", "drawable", application.getPackageName()), notifications().get(0).icon);
    }

    @Test
    public void noNotificationForAnEmptyOrBrokenMessageOrWhenSwitchedOff() throws Exception {
        activity.sendBroadcast(pushMessage(""));
        activity.sendBroadcast(pushMessage("{not json"));
        // This idle delivers the first two messages while notifications are still on, so they can
        // only be dropped for their content; flipping the flag before it would hide that.
        shadowOf(Looper.getMainLooper()).idle();
        ExternalReceiver.shouldPushNotification = false;
        activity.sendBroadcast(pushMessage("{\"title\":\"Castle\",\"text\":\"Ready\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        // All three must be dropped: the first two for an empty or unparsable payload, the third
        // because notifications are switched off.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void keepAliveStartsProtectServiceWhichStartsExternalServiceAgain() throws Exception {
        // Creating ExternalService, with no start command at all, is enough for it to start
        // ProtectService.
        ServiceController<ExternalService> external = Robolectric.buildService(ExternalService.class).create();

        // The lambda hands until the head of the started-service queue, which is null until a
        // start is recorded.
        Intent protect = until(() -> shadowOf(application).getNextStartedService());
        assertEquals(ProtectService.class.getName(), protect.getComponent().getClassName());
        Robolectric.buildService(ProtectService.class, protect).create().startCommand(0, 1);
        // Running ProtectService's start records a start of ExternalService at once, so this is
        // read without waiting.
        assertEquals(ExternalService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        external.destroy();
        // Destroying ExternalService makes it start ProtectService again, which closes the loop in
        // which the two keep restarting each other.
        assertEquals(ProtectService.class.getName(), until(() -> shadowOf(application).getNextStartedService()).getComponent().getClassName());
    }
}
