/*
 * Fetches the statistics of a live stream from the /7.html page on the stream's server.
 * doInBackground derives the stats URL from the stream URL, reads the reply and parses it with
 * ShoutcastInfo.parse. On failure it returns null, and fail stores the message and a code: the
 * HTTP status, -1, -2 or -3. On the main thread onPostExecute passes the result to
 * onShoutcastInfo, or passes the stored error to onError.
 */
package com.obmeren.lsdthunderclouds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from its server's /7.html page.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private final PlaylistCallbacks.LoadListener listener;
    /**
     * error and errorCode are written on the background thread and read in onPostExecute;
     * AsyncTask runs the two in that order.
     */
    private String error;
    private int errorCode;

    public ShoutcastInfoTask(PlaylistCallbacks.LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... streamUrls) {
        String streamUrl = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL statsUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(connection.getHeaderField(0), status);
            }
            String body = readBody(connection.getInputStream());
            // A reply without a body tag gives -1; a body whose stats line does not parse gives
            // -3.
            if (!body.contains("<body>")) {
                return fail(streamUrl, -1);
            }
            ShoutcastInfo info = ShoutcastInfo.parse(body);
            return info != null ? info : fail(streamUrl, -3);
        } catch (IOException e) {
            // The IOException's message may be null.
            return fail(e.getMessage(), -2);
        } finally {
            // The connection is closed on every path, success included, once the body has been
            // read.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(String error, int code) {
        this.error = error;
        this.errorCode = code;
        return null;
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // A stats page is short; a stream that answers with audio is not read to its end.
            while (out.size() < 65536 && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null result means fail was called first.
        if (info != null) {
            listener.onShoutcastInfo(info);
        } else {
            listener.onError(error, errorCode);
        }
    }
}
