/*
 * Posts JSON to the bottle server and hands back the raw answer body. httpPost serializes the map
 * and reads the signed-in user's name on the calling thread, then queues the network work through
 * runInOrder on the single-thread executor. The callback runs on that thread, and only when the
 * answer is read without an IOException; a failed request is only logged. The executor's thread
 * factory records requestThread so runInOrder can tell when it is already on that thread.
 */
package jiguang.chat.utils.request;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.jpush.im.android.api.JMessageClient;
import jiguang.chat.R;

/**
 * Talks to the bottle server at the base_url setting. Requests go one after another on one
 * background thread, in the order they were made, each naming the signed-in user.
 */
public class RequestUtil {
    private static Thread requestThread;
    private static final ExecutorService REQUEST_EXECUTOR =
            Executors.newSingleThreadExecutor(task -> requestThread = new Thread(task));
    private final String baseUrl;

    public RequestUtil(Context context) {
        baseUrl = context.getString(R.string.base_url);
    }

    /**
     * Posts the map as JSON to baseUrl + path and hands the answer's body to the callback.
     */
    public void httpPost(String path, Map<String, Object> map, IRequestCallback callback) {
        String body = new Gson().toJson(map);
        // Read before queueing, so the header names the user signed in when the call was made,
        // even if another user signs in before it runs.
        String userName = JMessageClient.getMyInfo().getUserName();
        runInOrder(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("userName", userName);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // For HTTP error statuses getInputStream throws an IOException, so such answers
                // also skip the callback.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        answer.write(buffer, 0, n);
                    }
                }
                callback.success(answer.toString("UTF-8"));
            } catch (IOException e) {
                Log.e("RequestUtil", "POST " + path + " failed", e);
            }
        });
    }

    /**
     * Runs the task on the request thread after the requests made before it. On that thread it
     * runs the task at once, so a request made by a task goes ahead of those made after the task.
     */
    public static void runInOrder(Runnable task) {
        if (Thread.currentThread() == requestThread) {
            task.run();
        } else {
            REQUEST_EXECUTOR.execute(task);
        }
    }
}
