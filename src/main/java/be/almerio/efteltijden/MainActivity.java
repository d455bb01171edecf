/*
 * Shows a remote page in a JavaScript-enabled WebView and swaps controls depending on
 * connectivity. The page is requested with the device's messaging token as a query parameter.
 * onCreate wires three buttons, fetches and registers the token, then calls loadAPP. Both loadAPP
 * and the refresh button check hasInternetConn before loading, then install a fresh WebViewClient
 * whose onPageFinished reveals the page and buttons. When offline, the splash button is shown, and
 * tapping it once a connection returns calls loadAPP again. mWebView is static and only assigned
 * in onCreate, so nothing may use it before an activity has been created.
 */
package be.almerio.efteltijden;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;

import okhttp3.OkHttpClient;

public class MainActivity extends AppCompatActivity {

    /**
     * Base page address; each load appends "?token=" plus the token, so with an empty token the
     * query ends in "token=".
     */
    private String mWebViewUrl = "https://waittimes.example/app/app_interface/v2.0/";
    private OkHttpClient client = new OkHttpClient();
    /**
     * Starts empty and is overwritten in onCreate, where a null from the token lookup is turned
     * back into "", so the URL never contains the text "null".
     */
    private String token = "";
    /**
     * Static so that the static setupToken can reach it without an instance; it holds the WebView
     * of the most recently created activity.
     */
    public static WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final FloatingActionButton fab = findViewById(R.id.fab);
        // Refresh flow: hide the page and the settings button, reload, then show everything again
        // one second after the page finishes.
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View coordinatorLayout) {
                if (hasInternetConn()) {
                    findViewById(R.id.fab).setVisibility(View.GONE);
                    Snackbar.make(coordinatorLayout, getString(R.string.text_renewing), Snackbar.LENGTH_INDEFINITE)
                            .setAction("Action", null).show();

                    Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                            android.R.anim.fade_out);
                    mWebView.setAnimation(animFadeOut);
                    findViewById(R.id.activity_main_webview).setVisibility(View.GONE);

                    findViewById(R.id.btn_notifi).setAnimation(animFadeOut);
                    findViewById(R.id.btn_notifi).setVisibility(View.GONE);


                    mWebView.loadUrl(mWebViewUrl+"?token="+token);

                    // Replaces the client set by loadAPP, so from now on every finished page load
                    // on this WebView runs the hide-then-delayed-reveal logic below instead.
                    mWebView.setWebViewClient(new MyAppWebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Snackbar.make(view, getString(R.string.text_renewed), Snackbar.LENGTH_SHORT)
                                    .setAction("Action", null).show();
                            // Keeps the page hidden while the "renewed" snackbar shows; the
                            // delayed task decides whether to reveal it.
                            findViewById(R.id.activity_main_webview).setVisibility(View.GONE);

                            // Show the reloaded page again after a short delay
                            Handler handler = new Handler();
                            // After 1000 ms connectivity is checked again; if it was lost, the
                            // page and refresh button stay GONE (hidden before the load) and the
                            // splash button is offered for a retry instead.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (hasInternetConn()) {
                                        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                                android.R.anim.fade_in);

                                        mWebView.setAnimation(animFadeIn);
                                        findViewById(R.id.btn_notifi).setAnimation(animFadeIn);
                                        findViewById(R.id.btn_notifi).setVisibility(View.VISIBLE);
                                        findViewById(R.id.activity_main_webview)
                                                .setVisibility(View.VISIBLE);
                                        findViewById(R.id.fab).setVisibility(View.VISIBLE);
                                    } else {
                                        noConnFound(coordinatorLayout, Snackbar.LENGTH_INDEFINITE);
                                        findViewById(R.id.fab_splash).setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 1000);
                        }
                    });
                } else {
                    // When offline at tap time nothing is hidden; only a short snackbar is shown.
                    noConnFound(coordinatorLayout, Snackbar.LENGTH_SHORT);
                }
            }
        });

        final FloatingActionButton fab_splash = findViewById(R.id.fab_splash);
        fab_splash.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View coordinatorLayout) {
                // Does nothing while still offline; once online it announces the connection and
                // runs the normal first-load path.
                if (hasInternetConn()) {
                    Snackbar.make(coordinatorLayout, getString(R.string.text_connectionfound), Snackbar.LENGTH_SHORT)
                            .setAction("Action", null).show();
                    loadAPP();
                }
            }
        });

        ImageButton btn_notifi = findViewById(R.id.btn_notifi);
        btn_notifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View coordinatorLayout) {
                Intent intent = new Intent(MainActivity.this, Preferences.class);
                startActivity(intent);
            }
        });

        // Must be assigned before loadAPP below and before any click handler runs, since all of
        // them dereference mWebView.
        mWebView = findViewById(R.id.activity_main_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // getToken can return null. Registration happens only for a non-empty token; a missing
        // token is appended to the page URL as an empty one.
        token = FirebaseInstanceId.getInstance().getToken();
        // Only a non-empty token is sent for registration; the page load below still runs either
        // way.
        if (token!=null && !token.isEmpty()) { MyFirebaseInstanceIDService.registerToken(token); }
        if (token==null) { token = ""; }

        loadAPP();
    }

    /**
     * Shows the given token in an indefinite snackbar anchored to the static WebView, so it needs
     * an earlier onCreate to have set mWebView.
     */
    public static void setupToken(String token) {
        Snackbar.make(mWebView,"T: "+token, Snackbar.LENGTH_INDEFINITE)
                .setAction("Action", null).show();
    }

    /**
     * Builds "cannot renew: no connection" from two string resources; the caller chooses how long
     * the snackbar stays.
     */
    void noConnFound(View view, int dur){
        Snackbar.make(view, getString(R.string.text_cannotrenew)
                        +": "+getString(R.string.text_noconnection)
                ,dur)
                .setAction("Action", null).show();
    }

    /**
     * Online: loads the page and, when it finishes, fades in the page, refresh and settings
     * buttons and hides the splash button. Offline: shows a two-line snackbar and the splash
     * button and hides the refresh and settings buttons.
     */
    void loadAPP() {
        if (hasInternetConn()) {
            mWebView.loadUrl(mWebViewUrl+"?token="+token);
            mWebView.setWebViewClient(new MyAppWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url)   {
                    findViewById(R.id.activity_main_webview).setVisibility(View.VISIBLE);

                    Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            android.R.anim.fade_in);
                    Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                            android.R.anim.fade_out);

                    mWebView.setAnimation(animFadeIn);
                    findViewById(R.id.fab).setAnimation(animFadeIn);
                    findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    findViewById(R.id.fab_splash).setAnimation(animFadeOut);
                    findViewById(R.id.fab_splash).setVisibility(View.GONE);

                    findViewById(R.id.btn_notifi).setAnimation(animFadeIn);
                    findViewById(R.id.btn_notifi).setVisibility(View.VISIBLE);
                }
            });
        } else {
            // The platform line separator splits the message over two lines.
            Snackbar.make(mWebView, getString(R.string.text_noconnection)
                                +System.getProperty("line.separator")
                                +getString(R.string.text_clicktorenew)
                        ,Snackbar.LENGTH_INDEFINITE).setAction("Action", null).show();

            Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                    android.R.anim.fade_in);
            Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    android.R.anim.fade_out);

            findViewById(R.id.fab).setAnimation(animFadeOut);
            findViewById(R.id.fab).setVisibility(View.GONE);
            findViewById(R.id.fab).setAnimation(animFadeIn);

            findViewById(R.id.fab_splash).setVisibility(View.VISIBLE);
            findViewById(R.id.fab).setAnimation(animFadeOut);
            findViewById(R.id.btn_notifi).setVisibility(View.GONE);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so both checks are
     * needed to report false rather than throw.
     */
    boolean hasInternetConn() {
        ConnectivityManager connectivityManager = (ConnectivityManager)  getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Returns true without inflating any menu resource, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
