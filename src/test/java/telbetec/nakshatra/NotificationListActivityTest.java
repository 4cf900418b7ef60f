/*
 * Drives the app's launcher activity end to end under Robolectric, against a TestServer whose
 * address replaces StaticValues.Service_url before each test. Each test sets the server's answer,
 * launches the screen, lets loading finish, and compares the text from Screen.describe with the
 * expected title, rows, empty state or dialog. Where a test must see the progress bar, it holds
 * loads on a paused executor until tasks.runAll(). Loads reach the server as a POST to
 * GetNotificationList under the service address.
 */
package telbetec.nakshatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest {
    /**
     * The first line of every description: the action bar title, with the up arrow shown.
     */
    static final String TITLE = "title: Notifications (up)\n";
    TestServer server;
    /** Loads started after overrideExecutor(tasks) wait for tasks.runAll(). */
    final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        // Reset before each test because serverTroubleShowsItsDialog points this static at other
        // addresses.
        StaticValues.Service_url = server.url("/appservices.asmx");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    String items(String notification) {
        // Wraps notification JSON the way the service answers: under StartElement.Notification, as
        // either one object or an array.
        return "{\"StartElement\":{\"Notification\":" + notification + "}}";
    }

    Activity load(String body) throws Exception {
        server.body = body;
        // The activity comes back only after its first load has settled.
        Activity activity = Screen.launch();
        Screen.settle(activity);
        return activity;
    }

    /** The load started last shows the progress bar until its answer is in. */
    void assertLoadsWithProgressBar(Activity activity) throws InterruptedException {
        assertTrue(Screen.shown(activity, R.id.progress_bar_loading_page));
        // runAll runs the held background work; settle then idles the main looper so the result is
        // delivered and the bar is hidden.
        tasks.runAll();
        Screen.settle(activity);
        assertFalse(Screen.shown(activity, R.id.progress_bar_loading_page));
    }

    void click(int button) {
        ((android.support.v7.app.AlertDialog) Screen.dialog()).getButton(button).performClick();
        // Idling the main looper lets the button's handlers run before the next assertion,
        // including any load they start or the dialog closing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Glide loads in the background: waits until the view holds the image. */
    static void assertImageLoads(ImageView view) throws InterruptedException {
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because Glide decodes off
        // the main thread and posts the result back through the main looper.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(view.getDrawable());
    }

    @Test
    public void showsOneRowPerNotification() throws Exception {
        server.body = items("[{\"Date\":\"1 Jan\",\"Message\":\"Hello\",\"ImageURL\":\"" + server.url("/a.png")
                + "\"},{\"Date\":\"2 Jan\"}]");
        // Overriding the executor before launch holds the first load, so the progress bar can be
        // checked while the load is pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Activity activity = Screen.launch();
        assertLoadsWithProgressBar(activity);
        // The second item has only a Date, so its row shows no message and no image.
        assertEquals(TITLE + "row: 1 Jan | Hello | image\nrow: 2 Jan\n", Screen.describe(activity));
        // The trailing space means the POST body was empty: the load sends no parameters.
        assertEquals("POST /appservices.asmx/GetNotificationList ", server.lastRequest);
        assertImageLoads(activity.findViewById(R.id.iv_img));
    }

    @Test
    public void oneNotificationArrivesAsAnObject() throws Exception {
        // A single notification comes as an object, not a one-element array, and must still give
        // one row.
        Activity activity = load(items("{\"Date\":\"1 Jan\",\"Message\":\"Hi\"}"));
        assertEquals(TITLE + "row: 1 Jan | Hi\n", Screen.describe(activity));
    }

    @Test
    public void showsEmptyStateWithoutNotifications() throws Exception {
        // A StartElement with a "value" and no Notification key gives the "No Notifications
        // Found." text with the ic_notifications_none icon.
        Activity activity = load("{\"StartElement\":{\"value\":\"0\"}}");
        assertEquals(TITLE + "empty: No Notifications Found.\n", Screen.describe(activity));
        ImageView icon = activity.findViewById(R.id.No_Internet_Image);
        assertEquals(R.drawable.ic_notifications_none, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The refresh in between loads a row first, so the last refresh, with an empty
        // StartElement, must replace rows with the bold "No Notification Received" text.
        server.body = items("{\"Date\":\"1 Jan\"}");
        Screen.refresh(activity);
        Screen.settle(activity);
        server.body = "{\"StartElement\":{}}";
        Screen.refresh(activity);
        Screen.settle(activity);
        assertEquals(TITLE + "empty: No Notification Received (bold)\n", Screen.describe(activity));
    }

    @Test
    public void serverTroubleShowsItsDialog() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // Each case gives the server's behaviour, the expected dialog title and message, and the
        // empty-state text shown after the positive button closes the dialog.
        String[][] cases = {
                {"500", "Server Error | Something went wrong, sorry for the inconvenience.", "Something Went Wrong!"},
                {"404", "Server Error | Server under maintenance, please try after some time, sorry for the inconvenience.", "Something Went Wrong!"},
                {"closed", "Connection Timeout | Make sure your phone is connected to Internet.", "Connection Timeout!"},
                {"slow", "Slow Connection | Make sure your phone is having Internet Access.", "Connection Timeout!"}};
        for (String[] c : cases) {
            // "slow" keeps status 200 but waits 11000 ms, past the parser's read time-out.
            // "closed" uses the refused port set below.
            server.status = c[0].equals("404") ? 404 : c[0].equals("500") ? 500 : 200;
            server.delayMs = c[0].equals("slow") ? 11000 : 0;
            // With an empty path, the load's request still reaches the server, which answers any
            // path.
            StaticValues.Service_url = c[0].equals("closed") ? "http://127.0.0.1:" + closed.getLocalPort() : server.url("");
            Activity activity = load("{}");
            assertEquals(TITLE + "dialog: " + c[1] + "\n", Screen.describe(activity));
            click(DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[0], TITLE + "empty: " + c[2] + "\n", Screen.describe(activity));
        }

        // The negative button retries here: the server now answers 200 with one row, and the held
        // load must show the progress bar until the row appears.
        server.delayMs = 0;
        server.status = 500;
        Activity activity = load("{}");
        server.status = 200;
        server.body = items("{\"Date\":\"1 Jan\"}");
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertLoadsWithProgressBar(activity);
        assertEquals(TITLE + "row: 1 Jan\n", Screen.describe(activity));
    }

    @Test
    public void withoutNetworkAsksToRetry() throws Exception {
        // Keeps the default active network so it can be restored later. With no active network,
        // the screen asks before loading.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity activity = load(items("{\"Date\":\"1 Jan\"}"));
        assertEquals(TITLE + "dialog: Network Problem | Please check your Internet connection. Make sure you are connected "
                + "to a WiFi network or have Mobile Data switched on.\n", Screen.describe(activity));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(TITLE + "empty: No Internet Connection\n", Screen.describe(activity));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // A pull-to-refresh without a network asks again. Declining must also stop the swipe
        // spinner.
        Screen.refresh(activity);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(swipe.isRefreshing());

        // Restores the network while the dialog is open, so the positive button retries and the
        // load succeeds.
        Screen.refresh(activity);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(DialogInterface.BUTTON_POSITIVE);
        Screen.settle(activity);
        assertEquals(TITLE + "row: 1 Jan\n", Screen.describe(activity));
    }

    @Test
    public void refreshReplacesTheRows() throws Exception {
        // Two rows followed by a one-row refresh: the refresh must clear the old rows, not append
        // to them.
        Activity activity = load(items("[{\"Date\":\"1 Jan\"},{\"Date\":\"2 Jan\"}]"));
        server.body = items("{\"Date\":\"3 Jan\"}");
        Screen.refresh(activity);
        Screen.settle(activity);
        assertEquals(TITLE + "row: 3 Jan\n", Screen.describe(activity));
    }

    @Test
    public void tappingAnImageOpensIt() throws Exception {
        String url = server.url("/a.png");
        Activity activity = load(items("{\"Date\":\"1 Jan\",\"ImageURL\":\"" + url + "\"}"));
        // Tapping the image finishes this screen and starts ImageActivity with the image address
        // as its "url" extra.
        activity.findViewById(R.id.iv_img).performClick();
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));

        // Builds that activity from the same intent to check that it really loads the PNG from the
        // server.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, opened).setup().get();
        // ImageActivity passes its ImageView straight to setContentView, so the view is the only
        // child of the content frame.
        assertImageLoads((ImageView) ((android.view.ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void upAndBackCloseWithSlideOut() throws Exception {
        Activity up = load("{}");
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Activity back = load("{}");
        back.onBackPressed();
        // Both the up item and the back press must finish the activity with slide_out_right as the
        // exit animation.
        for (Activity activity : new Activity[] {up, back}) {
            assertTrue(activity.isFinishing());
            assertEquals(android.R.anim.slide_out_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }
}
