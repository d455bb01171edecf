/*
 * Checks how MyFirebaseMessagingService turns the message entry of a push message into a
 * notification, depending on the switches in the default shared preferences. Each test turns off
 * the switches it needs and keeps the others at their defaults, which the expectations treat as
 * on. It then hands one message to a freshly set-up service and reads what Robolectric's
 * NotificationManager shadow recorded.
 */
package be.almerio.efteltijden;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void set(String key, boolean value) {
        // commit writes at once, so the service reads the new value on its next start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** Hands the message to the service as FCM does; returns the one notification or null. */
    private Notification receive(String message) {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", message)));
        List<Notification> posted = shadowOf((NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // A message yields at most one notification, so get(0) is that notification.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static String text(Notification notification, String extra) {
        return notification.extras.getCharSequence(extra).toString();
    }

    @Test
    public void messagePostsOneNotificationHoldingItsLines() {
        Notification notification = receive("Line A\nLine B");
        assertEquals("Line A\nLine B", text(notification, Notification.EXTRA_BIG_TEXT));
        // With several lines kept, the short text is a fixed hint, and all lines go into the
        // expanded big text.
        assertEquals("Veeg omlaag voor meer informatie.", text(notification, Notification.EXTRA_TEXT));
    }

    @Test
    public void taggedLinesFollowTheirTypeSetting() {
        set("key_notifi_onderhoud", false);
        // Traced: onderhoud is off, so Werken is dropped; storing is on, so Stuk is kept with its
        // tag removed; Open has no tag and is always kept.
        Notification notification = receive("[type=onderhoud]Werken\n[type=storing]Stuk\nOpen");
        assertEquals("Stuk\nOpen", text(notification, Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void singleKeptLineBecomesTheContentText() {
        set("key_notifi_storing", false);
        // When only one line is left, it becomes the short text itself instead of the hint.
        assertEquals("Werken", text(receive("[type=onderhoud]Werken\n[type=storing]Stuk"), Notification.EXTRA_TEXT));
    }

    @Test
    public void nothingIsPostedWhenNotificationsAreOff() {
        set("switch_notifi", false);
        assertNull(receive("Line A"));
    }

    @Test
    public void nothingIsPostedWhenEveryLineIsDropped() {
        set("key_notifi_onderhoud", false);
        set("key_notifi_storing", false);
        assertNull(receive("[type=onderhoud]Werken\n[type=storing]Stuk"));
    }

    @Test
    public void nothingIsPostedForAMessageWithoutText() {
        assertNull(receive(null));
    }

    @Test
    public void vibrationSoundAndLightFollowTheirSettings() {
        Notification on = receive("Line A");
        // Android reads the pattern as alternating wait and vibrate times: wait 0, vibrate 250 ms,
        // pause 100 ms, vibrate 500 ms.
        assertArrayEquals(new long[] {0, 250, 100, 500, 0}, on.vibrate);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), on.sound);
        assertEquals(Color.CYAN, on.ledARGB);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        set("key_notifi_trillen", false);
        set("key_notifi_geluid", false);
        set("key_notifi_led_", false);
        Notification off = receive("Line A");
        // With the switches off, the pattern shrinks to a single 0, no sound is set and the LED
        // colour is 0.
        assertArrayEquals(new long[] {0}, off.vibrate);
        assertNull(off.sound);
        assertEquals(0, off.ledARGB);
    }
}
