/*
 * Posts one log line from a worker thread while the caller waits in execute, then acts on the
 * outcome that run leaves in finish. The worker sets finish from the status code. After join, the
 * caller falls back to appending the line to a file on external storage when the post failed,
 * unless MainActivity.fileread is set.
 */
package org.galvovel.wifi.wifiguardian;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one rogue-log line to the log server. finish is true once the server answered 200. A new
 * line (MainActivity.fileread false) that could not be sent is appended to rogue_log.txt, where
 * LogPost finds it at the next start.
 */
public class PostLog implements Runnable {

    /**
     * Static and not final, so every instance posts to the same address, and a new value reaches
     * all later posts.
     */
    static String url = "http://localhost:8080/log";

    /**
     * Also stays false when the request throws, because the assignment in run is then skipped.
     */
    public boolean finish = false;
    private String line;

    public void execute(String line) {
        this.line = line;
        // The request runs on its own thread, as Android requires for network calls made from the
        // main thread; join still makes execute block until it ends, which can take up to the two
        // 8-second timeouts.
        Thread th = new Thread(this);
        th.start();
        try {
            // Besides waiting, join makes finish, written on the worker thread, visible here.
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (!finish && !MainActivity.fileread) {
            File f = new File(Environment.getExternalStorageDirectory() + "/WiFiGuardian/" + MainActivity.Filename);
            // mkdir creates only the last folder, and its result is not checked; a path that still
            // can't be opened ends in the IOException below.
            f.getParentFile().mkdir();
            try {
                // Append mode keeps earlier unsent lines. The line is written as it is, so any
                // line break has to be part of line.
                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
                writer.write(line);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 8000);
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 8000);
            HttpPost post = new HttpPost(url);
            post.setEntity(new StringEntity(line, "UTF-8"));
            HttpResponse response = httpclient.execute(post);
            // Any other status, for example 500 or a redirect, leaves finish false and so leads to
            // the file append.
            finish = response.getStatusLine().getStatusCode() == 200;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shutting down in finally releases the connection after an exception too.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
