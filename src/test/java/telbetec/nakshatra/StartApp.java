package telbetec.nakshatra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: launches the launcher activity against the service named by
 * -Dservice.url (see README) and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StaticValues.Service_url = System.getProperty("service.url", StaticValues.Service_url);
        android.app.Activity activity = Screen.launch();
        Screen.settle(activity);
        System.out.print(Screen.describe(activity));
    }
}
