/*
 * Test helper for the app's screen. It launches the launcher activity as a real start would, pumps
 * the main looper until loading ends, fires pull-to-refresh, and renders the visible screen as
 * plain text. The tests compare describe's lines ("title:", "row:", "empty:", "dialog:"), so that
 * format is what every screen assertion depends on.
 */
package telbetec.nakshatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app's launcher activity under Robolectric and reads what its screen shows. */
class Screen {

    static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("telbetec.nakshatra");
        // The activity class comes from the manifest's launcher intent, so the tests never name it
        // in code.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the loading indicators are gone. */
    static void settle(Activity activity) throws InterruptedException {
        // Up to 400 rounds with 50 ms sleeps, about 20 seconds, which is enough for the 11000 ms
        // slow-answer cases. On running out it returns quietly and leaves the failure to the next
        // assertion.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Both the progress bar and the swipe spinner must be idle, since a load may show
            // either of them.
            if (!shown(activity, R.id.progress_bar_loading_page)
                    && !((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Pulls the list down as a user does: the spinner turns and the refresh listener runs. */
    static void refresh(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        // The listener is read from the private field "mListener" by reflection because
        // SwipeRefreshLayout has no public way to fire it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden or missing view gives null, which describe treats as an absent part.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a dialog that is showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** One line for the title, one per row, the empty state and the open dialog. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        ActionBar bar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
        out.append("title: ").append(bar.getTitle())
                .append((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? " (up)" : "").append('\n');
        ViewGroup rows = activity.findViewById(R.id.linear_scroll);
        // A hidden list adds no rows, even if it still holds children.
        for (int i = 0; rows.getVisibility() == View.VISIBLE && i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String message = text(row, R.id.Message);
            // Rows read as "row: date | message | image"; the message and image parts are left out
            // when their views are hidden.
            out.append("row: ").append(text(row, R.id.Date)).append(message != null ? " | " + message : "")
                    .append(row.findViewById(R.id.iv_img).getVisibility() == View.VISIBLE ? " | image" : "").append('\n');
        }
        if (shown(activity, R.id.No_Internet_Layout)) {
            TextView empty = activity.findViewById(R.id.No_Internet_Text);
            // "(bold)" is added only when the typeface style is exactly BOLD.
            boolean bold = empty.getTypeface() != null && empty.getTypeface().getStyle() == Typeface.BOLD;
            out.append("empty: ").append(empty.getText()).append(bold ? " (bold)" : "").append('\n');
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            // The title comes from the appcompat alertTitle id, so this reads support-library
            // alert dialogs.
            out.append("dialog: ").append(text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle))
                    .append(" | ").append(text(dialog.getWindow().getDecorView(), android.R.id.message)).append('\n');
        }
        return out.toString();
    }
}
