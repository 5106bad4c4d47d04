import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Performs the subscription validation HTTP request. The method
 * {@link #fetch(String,String)} can be used to start the request.
 * The {@link GloftBIAH#onValidationComplete()}
 * method is called on the background thread when the request has
 * failed/succeeded.
 *
 */

public final class HttpRequestTask
        implements Runnable {

    /**
     * Buffer size in byte for each block we read and write from the
     * connection.
     */
    private final int bufferSize = 16;

    /**
     * User agent string sent in HTTP headers
     */
    public static String userAgent = "GameloftClient/1.0";

    /**
     * Carrier device ID sent in CarrierDeviceId HTTP header
     */
    public static String carrierDeviceId = null;

    /**
     * Request thread
     */
    private Thread worker = null;

    /**
     * Instance of HTTP connection class
     */
    private HttpConnection connection = null;

    /**
     * Request URL
     */
    private String requestUrl;

    /**
     * Request input stream
     */
    private InputStream input = null;

    /**
     * Output stream used to write received data to
     */
    private OutputStream output = null;

    /**
     * Response body of the last request
     */
    public String response;

    /**
     * True if connection is currently busy
     */
    private boolean busy = false;

    /**
     * True if last connection failed temporarily or permanently
     */
    public boolean failed = false;

    /**
     * Returns true if the connection is busy
     */
    public boolean isBusy() {
        return busy;
    }

    /**
     * Closes the connection
     */
    public void closeConnection() {
        if (connection != null) {
            try {
                synchronized (connection) {
                    input.close();
                }
            } catch (Exception unused) {
            }
            try {
                synchronized (connection) {
                    connection.close();
                }
            } catch (Exception unused) {
            }
        }
        input = null;
        connection = null;
        worker = null;
        System.gc();

        busy = false;
    }

    /**
     * Frees all resources allocated
     */
    public void reset() {
        closeConnection();
        response = null;
    }

    /**
     * Runs the request in background and calls the
     * {@link GloftBIAH#onValidationComplete()} method
     * when the request is finished
     */
    public void fetch(String url, String args) {
        System.gc();
        while (busy) {
            try {
                if (System.currentTimeMillis()
                        - SubscriptionChecker.requestStartTime > SubscriptionChecker.requestTimeout)
                {
                    closeConnection();
                }
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception unused) {
            }
        }

        busy = true;
        requestUrl = url + "?b=" + args;
        requestUrl = requestUrl + "&v=1";

        if (worker != null) {
            try {
                worker.join();
            } catch (Exception unused) {
            }
        }
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Performs the HTTP request
     */
    public void run() {
        try {
            failed = false;
            connection = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (carrierDeviceId != null) {
                connection.setRequestProperty("CarrierDeviceId", carrierDeviceId);
            }

            int response = connection.getResponseCode();
            if (response == HttpConnection.HTTP_OK)
            {
                synchronized (connection) {
                    input = connection.openInputStream();
                }

                Thread.yield();

                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte xchars[] = new byte[bufferSize];
                int i = 0;

                while (i != -1) {
                    for (int z = 0; z < bufferSize; z++) {
                        xchars[z] = 0;
                    }
                    int result = input.read(xchars, 0, bufferSize);
                    if (result == -1) {
                        break;
                    }

                    // Trailing zero bytes of the block are dropped
                    result = bufferSize - 1;
                    for (; (result >= 0) && (xchars[result] == 0); result--) {
                    }
                    i = result + 1;
                    data.write(xchars, 0, i);
                }

                this.response = data.toString();
            } else {
                closeConnection();
                failed = true;
                busy = false;
                GloftBIAH.instance.onValidationComplete();
                return;
            }
        } catch (Exception unused) {
            failed = true;
            busy = false;
        }

        closeConnection();
        worker = null;
        busy = false;
        GloftBIAH.instance.onValidationComplete();
    }

}
