package ua.renlalix.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

/**
 * The device's network: whether it is up, and one HTTP exchange at a time. A time-out comes out as
 * TimeoutException and a missing page as FileNotFoundException, which the Api tells apart from a
 * lost network.
 */
public class NetDevice {

    /**
     * Milliseconds: 15 s to connect, then up to 30 s for each read of the answer, not for the
     * whole body.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * What a message hands out through Message.getReadCallback.
     */
    public interface ReadCallback {
    }

    private final ConnectivityManager mConnectivityManager;

    public NetDevice(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isSwitchedOn() {
        // No active network gives null, reported as switched off.
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends body to url with the given Content-Type, by POST unless isGet, and returns the answer's
     * text.
     */
    public String http(String url, String body, boolean isGet, String mimeType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (isGet) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                // Needed for getOutputStream. A GET sends no body, so body and mimeType are
                // ignored there.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mimeType);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode makes the exchange. A 404 is raised here with the url so callers can
            // tell it apart; other error codes fail in getInputStream with an IOException.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                throw new FileNotFoundException(url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                answer.write(buffer, 0, read);
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return answer.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            // Connect and read time-outs both end up here.
            throw new TimeoutException(url);
        } finally {
            // Runs on every path, success or failure.
            connection.disconnect();
        }
    }
}
