// Stands in for Fast-Android-Networking (com.androidnetworking, not served): an HTTP GET saved to
// dirPath/fileName on a background thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ANRequest {
    private final DownloadBuilder builder;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public void startDownload(DownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
                try {
                    int code = connection.getResponseCode();
                    // Any non-2xx status reaches onError as an ANError wrapping this IOException,
                    // while the library's ANError for a server response carries the HTTP status as
                    // its error code.
                    if (code / 100 != 2) throw new IOException("HTTP " + code + " for " + builder.url);
                    File dir = new File(builder.dirPath);
                    dir.mkdirs();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }
                main.post(listener::onDownloadComplete);
            } catch (Exception e) {
                main.post(() -> listener.onError(new ANError(e)));
            }
        }).start();
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
