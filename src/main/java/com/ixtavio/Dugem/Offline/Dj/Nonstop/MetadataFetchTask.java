package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, {@code <stream url>/7.html}, whose body holds seven
 * comma-separated fields: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title. onResult comes once per execute, with ShoutcastInfo.empty()
 * after a failure, which onError reports first with the stream url: -1 when the page could not
 * be fetched, -3 when it could not be read.
 */
class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /**
     * DOTALL lets the body span lines. The lazy group stops at the first closing body tag.
     */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface Callback {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    /**
     * 0 means success. Set once, because an AsyncTask runs only once.
     */
    private int error;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url.replaceAll("/+$", "") + "/7.html");
        } catch (IOException e) {
            error = -1;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            error = -3;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onError comes before onResult, and only after a failure.
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onResult(info);
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // The server sends its stream instead of the page to clients that are not browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 10-second connect and read timeouts. A timeout counts as a fetch failure (-1).
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 counts as a fetch failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The status line of the page, or null if the page holds none. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven fields means the page is unreadable (-3).
        if (fields.length < 7) {
            return null;
        }
        try {
            // fromHtml turns entities such as &amp; in the title back into text.
            ShoutcastInfo info = new ShoutcastInfo(Html.fromHtml(fields[6]).toString().trim());
            // A single non-integer count makes the whole page unreadable.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
