/*
 * Tests ApplicationSingleton.httpQueryJSON against a local HomeCastServer started on a free port
 * before each test and stopped after it. The query helper attaches both outcomes to one recorder,
 * then polls the promise while idling the main looper, because the callbacks are delivered there.
 * Each call asserts that the callback ran on the main thread and returns either the parsed
 * JSONObject or the rejection text.
 */
package com.torrilia.mygui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrilia.stubs.HomeCastServer;

import java.net.ServerSocket;

import org.jdeferred2.Promise;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpQueryJsonTest {
    private HomeCastServer mServer;
    private final Object[] mResult = new Object[2];

    /**
     * Port 0 lets the system choose; closing the socket on return frees the port for the server,
     * or leaves it with no listener at all, as the last test needs.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = HomeCastServer.start(freePort());
        ApplicationSingleton.mInstance = new ApplicationSingleton();
        ApplicationSingleton.mInstance.initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Runs the query; [0] the resolved object or the rejection text, [1] whether it ran on the main thread. */
    private Object query(String szUrl) throws InterruptedException {
        Promise<JSONObject, String, Integer> promise = ApplicationSingleton.getSingleton().httpQueryJSON(szUrl);
        // Both outcomes go to set, so mResult[0] holds a JSONObject on success and a String on
        // failure.
        promise.done(r -> set(r)).fail(e -> set(e));
        // 500 turns of 20 ms bound the wait at about 10 seconds; each idle runs callbacks posted
        // to the main looper.
        for (int i = 0; i < 500 && promise.isPending(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no callback ran, mResult[1] is still null and this fails.
        assertEquals(Boolean.TRUE, mResult[1]);
        return mResult[0];
    }

    private void set(Object result) {
        mResult[0] = result;
        mResult[1] = Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void resolvesTheServersJsonOnTheMainThread() throws Exception {
        // The server reports this version, which comes back under the "homecast" object keyed by
        // package name.
        mServer.setAvailableVersion("com.torrilia.www.mcast", "2.1.7");
        JSONObject result = (JSONObject) query(mServer.getBaseUrl() + "/tech/available.json");
        assertEquals("2.1.7", result.getJSONObject("homecast").getString("com.torrilia.www.mcast"));
    }

    @Test
    public void rejectsWithATextOnErrorsBadBodiesAndClosedPorts() throws Exception {
        // A non-success status rejects with "HTTP " followed by the code.
        assertEquals("HTTP 404", query(mServer.getBaseUrl() + "/tech/missing.json"));
        // An HTML page is no JSON object.
        assertTrue(query(mServer.getBaseUrl() + "/site/main") instanceof String);
        // Nothing listens on a port just freed, so the connection fails and the promise rejects.
        assertTrue(query("http://127.0.0.1:" + freePort() + "/tech/available.json") instanceof String);
    }
}
