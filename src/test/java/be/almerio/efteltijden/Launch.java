/*
 * Runs one launch of MainActivity and asserts nothing, leaving its results on standard output and
 * in a PNG. NATIVE graphics mode makes the canvas draw real pixels, so the file shows the actual
 * layout.
 */
package be.almerio.efteltijden;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (mvn test -Dtest=Launch): launches MainActivity, reports the
 * page's load as finished (the host's part that Robolectric's WebView leaves out), prints what
 * shows and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume, so the WebView has already been told to load its
        // page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Calling the client MainActivity registered, with the URL it last loaded, sets off the
        // activity's own reaction to a finished load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Runs every main-looper task due within one second of Robolectric's clock, which has no
        // real time behind it, so delayed steps after the load take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("Loaded: " + url);
        for (int id : new int[] {R.id.activity_main_webview, R.id.fab, R.id.fab_splash, R.id.btn_notifi}) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            // Robolectric's window draws no frames, so the fades would never run: end them.
            view.clearAnimation();
        }
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a width or height of zero, so the decor view must already
        // be laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist yet.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
