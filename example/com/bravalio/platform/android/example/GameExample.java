/*
 * Runs a game's side of the SDK once under Robolectric against a PlatformServer and prints each
 * result. It covers a Facebook login answered through the Activity's result, push registration and
 * a push message handled by services run by hand, and a bitmap cropped with simulated touches.
 * Robolectric runs neither the sign-in activity nor started services itself. The example therefore
 * answers the one and runs the others, and waits for answers from the SDK's threads with
 * Await.until.
 */
package com.bravalio.platform.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravalio.platform.android.Await;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookInterface;
import com.bravalio.platform.android.fb.NewFBFunction;
import com.bravalio.platform.android.utility.MyCropView;
import com.bravalio.platform.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The start: does a game's part against the SDK, in Robolectric, and prints each result.
 * Run it with: mvn test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void run() throws Exception {
        PlatformServer platform = new PlatformServer(0);
        // The URL must be set before the Activity is built, because onCreate copies it into
        // Constant and XinydExtra only once.
        GameActivity.platformURL = platform.getURL();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        // Facebook login, with the result the Facebook app returns
        NewFBFunction facebook = NewFBFunction.getInstance(activity);
        facebook.initFacebookSDK();
        // The capacity is 1 because one login answer is expected. A second add would throw
        // IllegalStateException inside the listener.
        final BlockingQueue<XinydResponse> answers = new ArrayBlockingQueue<XinydResponse>(1);
        facebook.login(NewFBFunction.NewFBFunctionMode.LOGIN_MODE_NORMAL, new FacebookInterface.FbLoginListener() {
            @Override
            public void onComplete(XinydResponse response) {
                answers.add(response);
            }
        });
        // Robolectric records the sign-in activity the login started instead of running it.
        // receiveResult hands that recorded intent back with RESULT_OK and the sign-in extras,
        // which reach GameActivity.onActivityResult.
        ShadowActivity game = shadowOf(activity);
        game.receiveResult(game.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "example-token").putExtra("user_id", "example-fb-user").putExtra("name", "Example Player"));
        // The answer arrives from another thread, so until keeps running the main looper and
        // polling the queue until the listener has added it.
        System.out.println("Facebook login: " + Await.until(answers::poll));

        // The registration broadcast and a push message, with the services run as Android runs them
        activity.sendBroadcast(new Intent("com.bravalio.platform.android.broadcast.active"));
        // Started services are only recorded, so they are run here before pushIds is read.
        runStartedServices();
        System.out.println("push registration id on the platform: " + platform.pushIds);
        // The push carries its message as JSON in the default extra. Services started while it is
        // handled run before the notifications and receipts are read.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("default", "{\"title\":\"Example\",\"text\":\"Your castle is ready\",\"notice_id\":\"n-1\"}"));
        runStartedServices();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow NotificationManager lists every notification posted so far, with title and
        // text in the extras.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        System.out.println("notice receipts on the platform: " + platform.receipts);

        // A picture in the crop view: drag the box's top-left corner, then crop
        MyCropView cropView = new MyCropView(activity);
        activity.setContentView(cropView);
        // The bitmap is 400 by 300 pixels, filled with one color.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        cropView.setBitmap(picture);
        long now = SystemClock.uptimeMillis();
        // Both events use the same time. The touch goes down at (50, 20) and moves to (50, 60), a
        // drag of 40 pixels straight down before the crop.
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 20, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 60, 0));
        Bitmap cropped = cropView.getCropedImage();
        System.out.println("cropped: " + cropped.getWidth() + "x" + cropped.getHeight());
        platform.stop();
    }

    /** Creates each started service once and hands it every start, as Android does. */
    private static void runStartedServices() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Map<String, Service> running = new HashMap<String, Service>();
        // The loop ends after ten polls in a row find no started service, or nine after the last
        // one found, since quiet is reset to 0 and then incremented. Polls are 100 ms apart, so
        // services started from background threads have time to show up.
        for (int quiet = 0; quiet < 10; quiet++) {
            // Idling the main looper first runs posted work, and that work may start more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                Thread.sleep(100);
                continue;
            }
            quiet = 0;
            String name = intent.getComponent().getClassName();
            // One instance is kept per service class; later intents for the same class go to that
            // instance.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(serviceClass(name), intent).create().get());
            }
            // Every start is passed flags 0 and startId 1.
            running.get(name).onStartCommand(intent, 0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded stops the run with IllegalStateException wrapping
            // the cause.
            throw new IllegalStateException(e);
        }
    }
}
