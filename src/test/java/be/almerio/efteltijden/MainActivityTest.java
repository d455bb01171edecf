/*
 * Checks MainActivity's screen states under Robolectric. Each test starts the activity online or
 * offline, replaces the WebView's finished load with a direct call to its client, advances the
 * main looper's clock and then reads which views are visible and which texts appear. The network
 * is switched through the ConnectivityManager shadow, and the registration POST is caught by a
 * MockWebServer reached through the efteltijden.register system property. The helpers share the
 * fields activity, webView and connected, so start must run before any other helper.
 */
package be.almerio.efteltijden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * FirebaseInstanceId keeps a single instance with one token for the whole run, so this string
     * equals the URL the activity builds.
     */
    private static final String URL = "https://waittimes.example/app/app_interface/v2.0/?token="
            + FirebaseInstanceId.getInstance().getToken();

    private MainActivity activity;
    private WebView webView;
    /**
     * The network info Robolectric reports at first, saved so that going back online can restore
     * that same object after it was replaced by null.
     */
    private NetworkInfo connected;

    private void start(boolean online) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // Set before controller.setup() so that onCreate already sees the chosen network; get()
        // returns the instance before its lifecycle runs, which is enough for getSystemService.
        setOnline(online);
        controller.setup();
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connected == null) connected = manager.getActiveNetworkInfo();
        // A null active network reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? connected : null);
    }

    private void finishLoad() {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean shows(String text) {
        // Runs only tasks already due, so texts posted for now are in the views before the search.
        idle(0);
        ArrayList<View> found = new ArrayList<>();
        // A TextView matches when its text contains the searched text, ignoring case, so a part of
        // a longer message is enough.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private boolean shown(int id) {
        // Only the view's own flag is read; a hidden parent is not checked.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startOnlineLoadsThePageWithTheTokenAndShowsItWhenFinished() {
        start(true);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Until the load has finished, the page and its buttons stay hidden.
        assertFalse(shown(R.id.activity_main_webview) || shown(R.id.fab) || shown(R.id.btn_notifi));
        finishLoad();
        assertTrue(shown(R.id.activity_main_webview) && shown(R.id.fab) && shown(R.id.btn_notifi));
        assertFalse(shown(R.id.fab_splash));
    }

    @Test
    public void startOfflineOffersTheRetryButton() {
        start(false);
        assertTrue(shows("Geen verbinding\nKlik om te vernieuwen"));
        // Offline, the page is never requested.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(shown(R.id.fab_splash));
        assertFalse(shown(R.id.fab) || shown(R.id.btn_notifi));
    }

    @Test
    public void refreshReloadsThePageAndShowsItASecondAfterItHasFinished() {
        start(true);
        finishLoad();
        activity.findViewById(R.id.fab).performClick();
        assertTrue(shows("Bezig met vernieuwen"));
        assertFalse(shown(R.id.activity_main_webview) || shown(R.id.fab) || shown(R.id.btn_notifi));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        finishLoad();
        // Traced: 900 ms after the second finished load, the done message shows but the page is
        // still hidden; 100 ms more, at 1000 ms in all, it is shown.
        idle(900);
        assertTrue(shows("Vernieuwd"));
        assertFalse(shown(R.id.activity_main_webview) || shown(R.id.fab));
        idle(100);
        assertTrue(shown(R.id.activity_main_webview) && shown(R.id.fab) && shown(R.id.btn_notifi));
    }

    @Test
    public void refreshWhoseNetworkDropsBeforeThePageShowsOffersTheRetryButton() {
        start(true);
        finishLoad();
        activity.findViewById(R.id.fab).performClick();
        finishLoad();
        // The network drops after the load but before the one-second reveal, so the check made at
        // reveal time finds no connection.
        setOnline(false);
        idle(1000);
        assertTrue(shows("Kan niet vernieuwen: Geen verbinding"));
        assertTrue(shown(R.id.fab_splash));
        assertFalse(shown(R.id.activity_main_webview) || shown(R.id.fab));
    }

    @Test
    public void refreshOfflineOnlySaysItCannotRenew() {
        start(true);
        finishLoad();
        setOnline(false);
        activity.findViewById(R.id.fab).performClick();
        assertTrue(shows("Kan niet vernieuwen: Geen verbinding"));
        // An offline refresh leaves the page that was already loaded on screen.
        assertTrue(shown(R.id.activity_main_webview) && shown(R.id.fab) && shown(R.id.btn_notifi));
    }

    @Test
    public void retryOnceOnlineLoadsThePage() {
        start(false);
        // The network returns before the click, so the retry button finds a connection.
        setOnline(true);
        activity.findViewById(R.id.fab_splash).performClick();
        assertTrue(shows("Verbinding gevonden"));
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        finishLoad();
        assertTrue(shown(R.id.fab) && shown(R.id.btn_notifi));
        assertFalse(shown(R.id.fab_splash));
    }

    @Test
    public void retryWhileOfflineDoesNothing() {
        start(false);
        activity.findViewById(R.id.fab_splash).performClick();
        assertFalse(shows("Verbinding gevonden"));
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertTrue(shown(R.id.fab_splash));
    }

    @Test
    public void setupTokenShowsTheToken() {
        start(true);
        // setupToken is static and is called directly, without a push service.
        MainActivity.setupToken("abc");
        assertTrue(shows("T: abc"));
    }

    @Test
    public void settingsButtonOpensTheSwitchesThatTheServiceReads() {
        start(true);
        finishLoad();
        activity.findViewById(R.id.btn_notifi).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        for (String key : new String[] {"switch_notifi", "key_notifi_trillen", "key_notifi_led_",
                "key_notifi_geluid", "key_notifi_onderhoud", "key_notifi_storing"}) {
            // Every switch starts on; the key is passed as the assertion message, so a failure
            // names it.
            assertTrue(key, ((SwitchPreference) preferences.findPreference(key)).isChecked());
        }
        // Clicks list position 2; the assertion below requires that position to hold the LED
        // switch in the resource's order.
        preferences.getListView().performItemClick(null, 2, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_notifi_led_", true));
    }

    @Test
    public void startRegistersTheTokenOfThePageUrlWithTheServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        String address = System.getProperty("efteltijden.register");
        System.setProperty("efteltijden.register", server.url("/register").toString());
        try {
            start(true);
            // Registration runs on OkHttp's thread, so this waits up to 10 seconds for the request
            // to reach the server.
            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            // The expected body is token= followed by everything after the first = in URL, which
            // is the token itself. The token is a UUID of hex digits and dashes, so form encoding
            // leaves it unchanged.
            assertEquals("token=" + URL.substring(URL.indexOf("=") + 1), request.getBody().readUtf8());
        } finally {
            System.setProperty("efteltijden.register", address);
            server.shutdown();
        }
    }
}
