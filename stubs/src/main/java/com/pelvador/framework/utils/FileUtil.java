package com.pelvador.framework.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the maker's file helper: downloads into the context's cache dir and reads text.
 */
public class FileUtil {
    private static final OkHttpClient sClient = new OkHttpClient();

    public interface FileCallback {
        void onFile(File file);
    }

    public static void getCuePointFile(String url, Context context, FileCallback callback) {
        download(url, new File(context.getCacheDir(), "cuepoint"), callback);
    }

    public static void getSubtitleFile(String url, Context context, FileCallback callback) {
        download(url, new File(context.getCacheDir(), "subtitle"), callback);
    }

    /**
     * 下载完成后在下载线程回调，失败时回调null
     */
    private static void download(final String url, final File dir, final FileCallback callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            callback.onFile(null);
            return;
        }
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFile(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = null;
                try (Response r = response) {
                    if (r.isSuccessful()) {
                        dir.mkdirs();
                        file = new File(dir, r.request().url().encodedPath().replace('/', '_'));
                        Files.write(file.toPath(), r.body().bytes());
                    }
                } catch (IOException e) {
                    file = null;
                }
                callback.onFile(file);
            }
        });
    }

    public static String readFile2String(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile2ByteArray(File file) {
        return readFile2String(file);
    }
}
