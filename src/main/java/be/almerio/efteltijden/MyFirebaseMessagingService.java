/*
 * Turns each incoming push message's "message" data entry into a local notification, filtered and
 * styled by the user's default shared preferences. sendNotification reads six boolean switches,
 * all defaulting to true, and with the master switch off it does nothing. Lines tagged with a type
 * are dropped when that type is disabled and have their tag removed when kept. A notification is
 * posted only when at least one line is kept.
 */
package be.almerio.efteltijden;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // The notification text is in the "message" data entry.
        sendNotification(remoteMessage.getData().get("message"));
    }

    /**
     * The vibration, sound and LED preferences only add effects to the builder; the two type
     * preferences decide which lines are kept.
     */
    private void sendNotification(String messageBody) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Boolean switch_notifi = settings.getBoolean("switch_notifi", true);
        Boolean key_notifi_trillen = settings.getBoolean("key_notifi_trillen", true);
        Boolean key_notifi_led = settings.getBoolean("key_notifi_led_", true);
        Boolean key_notifi_geluid = settings.getBoolean("key_notifi_geluid", true);
        Boolean key_notifi_onderhoud = settings.getBoolean("key_notifi_onderhoud", true);
        Boolean key_notifi_storing = settings.getBoolean("key_notifi_storing", true);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder;

        if (switch_notifi) {
            int amountLines = 0;
            // A message without text, e.g. a notification-only payload, has no lines to show.
            String[] messageLines = messageBody == null ? null : messageBody.split("\n");
            String mBody = "";

            // The starting vibration pattern holds a single zero delay, so nothing vibrates unless
            // the vibration preference swaps in a real pattern below.
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setColor(Color.rgb(212, 194, 163))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("EftelTijden")
                    .setAutoCancel(true)
                    .setVibrate(new long[]{0})
                    .setContentText("Veeg omlaag voor meer informatie.");

            if (messageLines!=null && messageLines.length!=0) {
                // Lines tagged with a type are only shown when that type is enabled in the settings.
                String tmp;
                for (int i = 0; i < messageLines.length; i++) {
                    // Example: "[type=storing]Ride closed" with storing enabled becomes "Ride
                    // closed"; with storing disabled the line is skipped and not counted. replace
                    // removes every occurrence of the tag in the line, not only the prefix.
                    if (messageLines[i].startsWith("[type=onderhoud]")) {
                        tmp = messageLines[i].replace("[type=onderhoud]","");
                        if (key_notifi_onderhoud) {
                            if (!mBody.isEmpty()) mBody += System.getProperty("line.separator");
                            mBody += tmp;
                            amountLines += 1;
                        }
                    } else if (messageLines[i].startsWith("[type=storing]")) {
                        tmp = messageLines[i].replace("[type=storing]","");
                        if (key_notifi_storing) {
                            if (!mBody.isEmpty()) mBody += System.getProperty("line.separator");
                            mBody += tmp;
                            amountLines += 1;
                        }
                    } else {
                        // Untagged lines are always kept, joined to earlier kept lines with the
                        // platform line separator.
                        if (!mBody.isEmpty()) mBody += System.getProperty("line.separator");
                        mBody += messageLines[i];
                        amountLines += 1;
                    }
                }
            } else {
                mBody = "Geen verdere information.";
            }

            // With exactly one kept line, the collapsed text shows it directly. With two or more,
            // the collapsed text stays the swipe hint, and the expanded big-text style shows all
            // of them.
            if (amountLines==1) {
                notificationBuilder.setContentText(mBody);
            }
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(mBody));
            if (key_notifi_trillen) {
                // Vibration pattern alternates off and on durations in milliseconds: wait 0,
                // vibrate 250, pause 100, vibrate 500.
                notificationBuilder.setVibrate(new long[]{0, 250, 100, 500, 0});
            }
            if (key_notifi_geluid) {
                notificationBuilder.setSound(defaultSoundUri);
            }
            if (key_notifi_led) {
                // The LED is on for 1500 ms and off for 1500 ms.
                notificationBuilder.setLights(Color.CYAN, 1500, 1500);
            }

            if (amountLines>0) {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is random in 0 to 999, so messages usually stack separately, but two that
                // draw the same id share one notification slot and the later replaces the earlier.
                notificationManager.notify(new Random().nextInt(1000), notificationBuilder.build());
            }
        }
    }
}
