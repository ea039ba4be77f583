/*
 * Sends form POSTs through one shared OkHttp client and hands the outcome back on the main thread.
 * request turns the map into a form body and enqueues the call; OkHttp's worker thread then reads
 * the reply and posts onSuccess with the body for a 2xx status, or onError with a message for any
 * other status or a transport failure. The ApiCallback defaults route onSuccess to onResponse and
 * onError to onFailure, so a caller may override either pair of names. post does exactly what
 * request does.
 */
package util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a form to the server and hands the answer back on the main thread.
 */
public class ApiClient {

    /** Callers implement onSuccess/onError, or the same under the names onResponse/onFailure. */
    public interface ApiCallback {
        /**
         * Forwards to onResponse, so a callback that overrides neither onSuccess nor onResponse
         * drops the body without notice.
         */
        default void onSuccess(String response) {
            onResponse(response);
        }

        /** message may be null when the transport gives none. */
        default void onError(String message) {
            onFailure(message);
        }

        default void onResponse(String response) {
        }

        default void onFailure(String message) {
        }
    }

    /**
     * Static, so every ApiClient shares one client and its connection and thread pools; a connect
     * taking over 15 s or a read stalling over 30 s ends in onFailure.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * OkHttp runs the Callback on its own threads; posting through this handler lets callers touch
     * views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context) {
    }

    public void request(String url, Map<String, String> params, ApiCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty field instead of reaching FormBody.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        HTTP.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers network errors, timeouts and cancellation; getMessage() can be null here.
                mainHandler.post(() -> callback.onError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read on the worker thread, before close() in the finally,
                    // because string() does blocking I/O and the stream is gone once the response
                    // is closed.
                    String body = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful()) {
                        mainHandler.post(() -> callback.onSuccess(body));
                    } else {
                        // For example a 404 reply reaches onError as "HTTP 404"; its body is read
                        // but not passed on.
                        String message = "HTTP " + response.code();
                        mainHandler.post(() -> callback.onError(message));
                    }
                } finally {
                    // Runs on every path, including when string() throws, so the connection is
                    // returned to the pool.
                    response.close();
                }
            }
        });
    }

    public void post(String url, Map<String, String> params, ApiCallback callback) {
        request(url, params, callback);
    }
}
