/*
 * Checks in the background whether a URL answers an HTTP request with status 200, then passes the
 * result to listener on the UI thread.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlCheckTask extends AsyncTask<String, Void, Boolean> {
    public ConnectionListener listener = null;
    public Context context;

    public UrlCheckTask(Context c) {
        context = c;
    }

    /**
     * Takes the URL as the first argument and an optional delay in milliseconds as the second; a
     * non-numeric delay parses as 0. Any IOException, including a malformed URL, yields false, as
     * does any status other than 200, such as 204 or 301.
     */
    @Override
    public Boolean doInBackground(String ... urlAddress) {
        try {
            // optional second argument: delay in msec before the check
            if (urlAddress.length > 1) {
                try {
                    Thread.sleep(NumberParser.parseIntOr(urlAddress[1], 0));
                }
                catch (InterruptedException e) {
                    // continue
                }
            }
            URL url = new URL(urlAddress[0]);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            if (con.getResponseCode() == 200) {
                return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean isOnline) {
        // When no listener is set, the result is dropped.
        if (listener != null) {
            listener.onConnectionStateChanged(isOnline);
        }
    }
}
