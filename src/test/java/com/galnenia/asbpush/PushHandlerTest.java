/*
 * Checks PushHandler's handling of Firebase messages under Robolectric. Before each test a local
 * HTTP server is started to serve a PNG as the banner image, and the shadow notification manager
 * is captured. receive builds a RemoteMessage and hands it to a service that Robolectric sets up.
 * The tests then check which notifications were posted and what they carry. The server is stopped
 * after each test.
 */
package com.galnenia.asbpush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvatra.pokebel.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    private HttpServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void serveImage() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/notify.png"));
        // Port 0 lets the system pick a free port, which receive reads back to build the content
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            // The exact body length is sent, then the PNG bytes, and the exchange is closed.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void receive(String style, String badge) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm");
        // With a null style no data is added at all, which gives an empty message.
        if (style != null) {
            message.addData("asbPush_style", style)
                    .addData("bundle_name", "com.ixvatra.pokebel")
                    .addData("title", "Event")
                    .addData("body", "Double drops today")
                    .addData("android_channel_id", "asbPushNotificationChannelID")
                    .addData("badge", badge)
                    .addData("content_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        }
        // Each call sets up a new service instance and delivers the message to it directly.
        Robolectric.setupService(PushHandler.class).onMessageReceived(message.build());
    }

    @Test
    public void richPushPostsABigPictureNotification() throws Exception {
        receive("Rich", "3");
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("asbPushNotificationChannelID", notification.getChannelId());
        assertEquals(0x7f060004, notification.getSmallIcon().getResId());
        // The test expects a count of 1 for badge "3", not the badge value itself.
        assertEquals(1, notification.number);
        // The tap intent saved in the content PendingIntent must open MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void badgeZeroSetsNoNumber() {
        receive("Rich", "0");
        assertEquals(0, notifications.getAllNotifications().get(0).number);
    }

    @Test
    public void otherStylesAndEmptyMessagesPostNothing() {
        receive("Plain", "1");
        // The test expects lowercase "rich" to post nothing, as well as the "Plain" style.
        receive("rich", "1");
        receive(null, null);
        assertEquals(0, notifications.size());
    }
}
