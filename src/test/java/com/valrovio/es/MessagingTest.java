/*
 * Robolectric tests of MessagingService: each builds a RemoteMessage from key/value pairs, hands
 * it to the service and inspects the posted notification, its tap intent, the conversation style
 * and shortcut built for a sender, and the JavaScript sent to a running page. Setup grants the
 * notification permission and clears RootActivity.pendingOpener before each test.
 */
package com.valrovio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingTest {
    private SiteServer site;
    private Application app;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        site = Robo.site();
        // Cleared so a handler left by an earlier test cannot receive this test's payload.
        RootActivity.pendingOpener = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * Keys and values alternate, so the argument count must be even.
     */
    private static void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // Each call uses a fresh service instance; the short idle lets posted work run.
        Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
        Robo.idle(10);
    }

    private Notification shown() {
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsANotificationWhoseTapOpensThePayload() {
        assertNotNull(notifications.getNotificationChannel("messages"));
        receive("title", "T", "body", "B", "payload", "{\"t\":\"chat\"}");
        Notification notification = shown();
        assertEquals("T", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("B", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("messages", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Starting MainActivity with the tap intent must pass the payload to the page's
        // app().notification with true as the second argument.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Robo.waitFor(() -> activity.appView != null);
        Robo.idle(50);
        assertEquals("if (typeof app === 'function') app().notification({\"t\":\"chat\"},true)", Robo.lastJs(activity.webView));
    }

    @Test
    public void notificationBlockIsUsedWithoutDataTitle() {
        // With gcm.n.e set and no data title, the title comes from gcm.n.title.
        receive("gcm.n.e", "1", "gcm.n.title", "NT", "gcm.n.body", "NB");
        assertEquals("NT", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void nothingShowsWithoutPermission() {
        // Denying POST_NOTIFICATIONS must suppress the notification entirely.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("title", "T", "body", "B");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void payloadReceivedWhileRunningReachesTheShell() {
        MainActivity activity = Robo.launch();
        receive("title", "T", "payload", "{\"t\":\"x\"}");
        Robo.idle(50);
        // Received while the app runs, the payload goes straight to the page with false as the
        // second argument.
        assertEquals("if (typeof app === 'function') app().notification({\"t\":\"x\"},false)", Robo.lastJs(activity.webView));
    }

    /**
     * Sends a sender payload and checks Ann as title and messaging person and c1 as the first
     * dynamic shortcut; returns the top-left pixel of the person's icon, or 0 without one.
     */
    private int senderBackground(String image, String colour) throws Exception {
        receive("body", "hi", "payload", "{\"senderName\":\"Ann\",\"conversationId\":\"c1\",\"senderImage\":\""
                + image + "\",\"senderColor\":\"" + colour + "\"}");
        Notification notification = shown();
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
        assertEquals("Ann", style.getMessages().get(0).getPerson().getName().toString());
        assertEquals("c1", ShortcutManagerCompat.getDynamicShortcuts(app).get(0).getId());
        IconCompat icon = style.getMessages().get(0).getPerson().getIcon();
        // The icon's Bitmap is read by calling getBitmap through reflection.
        return icon == null ? 0 : ((Bitmap) ReflectionHelpers.callInstanceMethod(icon.toIcon(app), "getBitmap")).getPixel(0, 0);
    }

    @Test
    public void senderMakesAConversationWithItsLogoOnItsColour() throws Exception {
        Bitmap logo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // A black logo on colour 336699 must leave the corner pixel opaque 336699, so the
        // background shows beside the logo.
        logo.eraseColor(0xff000000);
        try (FileOutputStream out = new FileOutputStream(new File(site.filesDir, "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0xff336699, senderBackground(site.url() + "/files/logo.png", "336699"));
    }

    @Test
    public void badColourGivesWhiteAndMissingLogoNoIcon() throws Exception {
        // This logo stays fully transparent, so the corner shows the background: the invalid
        // colour zz gives white.
        Bitmap logo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(site.filesDir, "logo.png"))) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(0xffffffff, senderBackground(site.url() + "/files/logo.png", "zz"));
        // Cleared so shown() again finds exactly one notification.
        notifications.cancelAll();
        // A logo URL the server cannot serve leaves the person without an icon.
        assertEquals(0, senderBackground(site.url() + "/files/none.png", "336699"));
    }

    @Test
    public void newTokenIsStoredForTheLaunchRequest() {
        // A new token is saved under pushToken for the next launch request, and pendingOpener
        // stays unset.
        Robolectric.setupService(MessagingService.class).onNewToken("tok-2");
        assertEquals("tok-2", EsApp.instance.getConfig().get("pushToken"));
        assertNull(RootActivity.pendingOpener);
    }
}
