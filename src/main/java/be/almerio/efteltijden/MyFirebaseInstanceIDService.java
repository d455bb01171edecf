/*
 * Posts the device's push token to the registration server as a form field named token, through
 * OkHttp's asynchronous enqueue so the caller returns at once. The class keeps no state: each call
 * builds its own request and client, and both callbacks run on OkHttp's dispatcher thread, not on
 * the caller's.
 */
package be.almerio.efteltijden;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MyFirebaseInstanceIDService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Sends the token to the app's server off the UI thread. The address can be changed with the
     * system property efteltijden.register. A failure is only logged.
     */
    public static void registerToken(String token) {
        String url = System.getProperty("efteltijden.register",
                "https://waittimes.example/app/app_interface/v2.0/register");
        Request request = new Request.Builder()
                .url(url)
                .post(new FormBody.Builder().add("token", token).build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Token registration failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The response is closed unread, whatever its status, so its connection is
                // released; nothing is reported back to the caller.
                response.close();
            }
        });
    }
}
