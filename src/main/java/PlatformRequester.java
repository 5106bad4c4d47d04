/*
 * A background thread checks every half second for a pending URL and passes it to the MIDlet's
 * platformRequest, so callers should set url before setting requestPending.
 */
import javax.microedition.midlet.MIDlet;

public final class PlatformRequester implements Runnable {

    static boolean requestPending;
    static String url;
    private static MIDlet midlet;

    public PlatformRequester(MIDlet app) {
        midlet = app;
		new Thread(this).start();
    }

    public final void run() {

        while (true) {
            try {
				while (true) {
					if (PlatformRequester.requestPending) {
						try {
							// The flag is cleared before the call, so a request that throws is
							// dropped rather than retried.
							PlatformRequester.requestPending = false;
							midlet.platformRequest(PlatformRequester.url);
							GameState.state = -1;
						} catch (Exception e) {}
					}
		            Thread.sleep(500);
				}
            } catch (Exception e) {}
        }
    }
}
