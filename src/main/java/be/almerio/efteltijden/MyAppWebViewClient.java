package be.almerio.efteltijden;

import android.webkit.WebViewClient;

/**
 * The WebView's client; MainActivity overrides onPageFinished for each load.
 */
public class MyAppWebViewClient extends WebViewClient {
}
