/*
 * Checks two StaticValues helpers on a plain Activity. Loading must show a "Loading..." dialog,
 * kept in the static dialog field, that cannot be cancelled. isNetworkAvailable must count only
 * Wi-Fi or mobile networks that are connected or connecting.
 */
package telbetec.nakshatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StaticValuesTest {
    final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void loadingShowsAFixedDialog() {
        StaticValues.Loading(activity);
        assertTrue(StaticValues.dialog.isShowing());
        // Not cancelable means a back press cannot dismiss the dialog.
        assertFalse(shadowOf(StaticValues.dialog).isCancelable());
        assertEquals("Loading...", shadowOf(StaticValues.dialog).getMessage());
    }

    @Test
    public void onlyWifiOrMobileConnectedOrConnectingCounts() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each case is a state, a network type and the expected answer. A connected Ethernet
        // network still counts as unavailable.
        Object[][] cases = {
                {State.CONNECTED, ConnectivityManager.TYPE_WIFI, true},
                {State.CONNECTING, ConnectivityManager.TYPE_MOBILE, true},
                {State.DISCONNECTED, ConnectivityManager.TYPE_WIFI, false},
                {State.CONNECTED, ConnectivityManager.TYPE_ETHERNET, false}};
        for (Object[] c : cases) {
            shadowOf(connectivity).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(null, (Integer) c[1], 0, true, (State) c[0]));
            assertEquals(c[0] + " " + c[1], c[2], StaticValues.isNetworkAvailable(activity));
        }
        // With no active network at all, the answer must be false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(StaticValues.isNetworkAvailable(activity));
    }
}
