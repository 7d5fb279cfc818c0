/*
 * Checks SSDP discovery of HomeCast boxes: two SsdpResponder stubs answer for Studio and Salon,
 * each with a description URL on the harness server, and a connectivity broadcast makes the
 * logged-in app search the network. The test then reads the shared HomeCast list in
 * ApplicationSingleton, once after a first broadcast and again after a second, to show that a
 * found box is merged into its existing entry instead of added twice. An interface check fails the
 * test outright anywhere but a loopback-only namespace.
 */
package com.torrilia.www.mcast;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.torrilia.mygui.ApplicationSingleton;
import com.torrilia.stubs.SsdpResponder;
import com.torrilia.testing.AppHarness;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SSDP discovery multicasts to 239.255.255.250: .ci/run runs this test alone (-Dtest) inside a
 * network namespace of its own, loopback only; the normal run leaves it out (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCastDiscoveryNetnsTest {
    /**
     * Shares the uuids of the selection test, so its logged-in list and this test's responders
     * describe the same boxes.
     */
    static final String SALON = HomeCastSelectionTest.SALON, STUDIO = HomeCastSelectionTest.STUDIO;

    @Test
    public void aNetworkChangeAddsTheBoxesFoundOnce() throws Exception {
        List<String> aszInterfaces = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            aszInterfaces.add(ni.getName());
        }
        // Multicast to the SSDP group address must stay on this isolated loopback, so the test
        // refuses to run on a host that has any other interface.
        assertEquals("only inside the namespace that .ci/run makes", Collections.singletonList("lo"), aszInterfaces);

        // Each responder advertises a description URL served by the harness's local server under
        // /box/<uuid>/.
        String szBoxes = "http://127.0.0.1:" + AppHarness.PORT + "/box/";
        SsdpResponder studio = SsdpResponder.start(STUDIO, szBoxes + STUDIO + "/description.json");
        SsdpResponder salon = SsdpResponder.start(SALON, szBoxes + SALON + "/description.json");
        AppHarness app = HomeCastSelectionTest.loggedIn();
        try {
            // The app starts a discovery search when it receives a connectivity change.
            app.mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The unlinked Studio joins the list as found (poid 1); the registered Salon is marked found.
            app.waitFor(() -> HomeCastSelectionTest.uuids().contains(STUDIO) && entry(SALON).optInt("poid") == 1);
            // Studio was not registered to the user, yet it is added with poid 1 and the name
            // taken from its description.
            assertEquals(1, entry(STUDIO).getInt("poid"));
            assertEquals("Studio", entry(STUDIO).getString("name"));
            app.drawer(R.id.nav_homecast);
            // Three rows: Salon and Garage from the user's list, plus the Studio that was found.
            app.waitFor(() -> app.mActivity.mpSelectorHomeCast.mListAdapterView.getChildCount() == 3);

            // The next network change finds it again, and it stays one entry.
            entry(STUDIO).put("poid", 2);
            // Studio's poid was set to 2 by hand; the new search sets it back to 1, which shows
            // the existing entry is updated in place.
            app.mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.waitFor(() -> entry(STUDIO).optInt("poid") == 1);
            assertEquals(3, HomeCastSelectionTest.uuids().size());
        } finally {
            // Stops the app and both responders even when an assertion fails, so no responder is
            // left answering on the multicast group.
            app.stop();
            studio.stop();
            salon.stop();
        }
    }

    /**
     * Returns an empty JSONObject when the uuid is missing, so optInt in the wait conditions
     * yields 0 instead of throwing while discovery is still running.
     */
    static JSONObject entry(String szUuid) {
        for (JSONObject homeCast : ApplicationSingleton.getSingleton().mHomeCastList) {
            if (homeCast.optString("uuid").equals(szUuid)) {
                return homeCast;
            }
        }
        return new JSONObject();
    }
}
