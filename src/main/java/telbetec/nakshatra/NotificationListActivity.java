/*
 * Loads a list of notifications from a web service on a background task, parses the JSON reply
 * into NotificationListDetails objects kept in allNotiLists, and inflates one row per item into
 * the linearScrolls container. GetNotifications is the single entry point: it checks connectivity,
 * then either starts a new AllNotifications task or shows an offline dialog. The showProgressBar
 * flag chooses the loading indicator: the centered progress bar for the first load and for
 * retries, or the swipe spinner after a pull-to-refresh. Failures are read from the static
 * JSONParser.resResult after the request. Each failure gets a dialog whose Cancel button replaces
 * the list with the placeholder layout and whose Try Again button reruns the load.
 */
package telbetec.nakshatra;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import telbetec.nakshatra.JSON.JSONParser;
import telbetec.nakshatra.pojo.NotificationListDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListActivity extends AppCompatActivity {
    /**
     * Background fetch of the notification list. onPreExecute and onPostExecute run on the UI
     * thread and touch the activity's views directly, while doInBackground only performs the
     * request. An AsyncTask instance can execute only once, so GetNotifications creates a new one
     * for every load.
     */
    private class AllNotifications extends AsyncTask<String, String, JSONObject> {

        JSONParser jsonParser = new JSONParser();
        /**
         * Built from StaticValues.Service_url, so the request goes to the GetNotificationList
         * method under the service path.
         */
        String finalUrl = StaticValues.Service_url + "/GetNotificationList";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // showProgressBar is true for the first load and for every Try Again, and false only
            // after a pull-to-refresh.
            if (showProgressBar) {
                pbLoading.setVisibility(View.VISIBLE);
            } else {
                // In refresh mode the SwipeRefreshLayout is already showing its own spinner from
                // the gesture, so only its colours are set here.
                swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
            }
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            try {

                // Building Parameters
                HashMap<String, String> params = new HashMap<>();
                // Posts an empty parameter map. A null result or an exception both return null,
                // and onPostExecute checks JSONParser.resResult before it looks at the returned
                // object.
                JSONObject object = jsonParser.makeHttpRequest(finalUrl, "POST", params);
                if (object != null) {
                    Log.d("JSON result", object.toString());
                    return object;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Keys of the expected reply, shaped as {"StartElement": {"Notification": ...}}.
         * Notification may hold one object or an array of objects, each with Date and optionally
         * Message and ImageURL. A "value" key in place of Notification marks an empty result.
         */
        public static final String TAG_STARTELEMENT = "StartElement";
        public static final String TAG_NOTIFICATION = "Notification";
        public static final String TAG_DATE = "Date";
        public static final String TAG_MESSAGE = "Message";
        public static final String TAG_IMAGE = "ImageURL";
        public static final String TAG_VALUE = "value";
        public static final String TAG_MAIN = "Notifications";
        public static final String TAG_COUNT = "Count";
        public static final String TAG_NO_MESSAGE = "NoMessage";

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            // Stops whichever indicator onPreExecute used. In refresh mode it also hides a
            // placeholder left over from an earlier failure before the new result is shown.
            if (showProgressBar) {
                pbLoading.setVisibility(View.GONE);
            } else {
                swipeRefreshLayout.setRefreshing(false);
                noInternetLayout.setVisibility(View.GONE);
            }

            // The error text is kept in a static field of JSONParser rather than passed with the
            // result. The four codes checked here each get their own dialog. If none matches and
            // jsonObject is null, only the indicator is stopped and the screen keeps its previous
            // content.
            if (JSONParser.resResult.equals("error")) {
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotificationListActivity.this);
                alertDialogBuilder.setTitle("Server Error");
                // Not cancelable, so back or an outside tap cannot close it; the user must choose
                // Cancel, which shows the placeholder, or Try Again, which reloads.
                alertDialogBuilder
                        .setMessage("Something went wrong, sorry for the inconvenience.")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                linearScrolls.removeAllViews();
                                noInternetLayout.setVisibility(View.VISIBLE);
                                noInternetIV.setImageResource(R.drawable.ic_no_internet);
                                noInternetText.setText("Something Went Wrong!");
                            }

                        })
                        .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry goes back to the progress-bar style, because the swipe
                                // spinner has already been stopped in the else branch above.
                                showProgressBar = true;
                                GetNotifications();
                            }
                        });
                // Kept in the field so the OnShowListener can reach it. getButton only returns the
                // buttons once the dialog is shown, which is why the button colours are set in
                // onShow.
                alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                    }
                });

                alertDialog.show();
            } else if (JSONParser.resResult.equals("timeout")) {
                // Same dialog shape as the server-error case; only the title, the message and the
                // placeholder text differ.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotificationListActivity.this);
                alertDialogBuilder.setTitle("Connection Timeout");
                alertDialogBuilder
                        .setMessage("Make sure your phone is connected to Internet.")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                                linearScrolls.removeAllViews();
                                noInternetLayout.setVisibility(View.VISIBLE);
                                noInternetIV.setImageResource(R.drawable.ic_no_internet);
                                noInternetText.setText("Connection Timeout!");
                            }

                        })
                        .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressBar = true;
                                GetNotifications();
                            }
                        });
                alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                    }
                });

                alertDialog.show();
            } else if (JSONParser.resResult.equals("slow")) {
                // Cancel here reuses the "Connection Timeout!" placeholder text of the timeout
                // case.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotificationListActivity.this);
                alertDialogBuilder.setTitle("Slow Connection");
                alertDialogBuilder
                        .setMessage("Make sure your phone is having Internet Access.")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                linearScrolls.removeAllViews();
                                noInternetLayout.setVisibility(View.VISIBLE);
                                noInternetIV.setImageResource(R.drawable.ic_no_internet);
                                noInternetText.setText("Connection Timeout!");
                            }

                        })
                        .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressBar = true;
                                GetNotifications();
                            }
                        });
                alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                    }
                });

                alertDialog.show();
            } else if (JSONParser.resResult.equals("nofilefound")) {
                // The same title as the generic error, with a maintenance message.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotificationListActivity.this);
                alertDialogBuilder.setTitle("Server Error");
                alertDialogBuilder
                        .setMessage("Server under maintenance, please try after some time, sorry for the inconvenience.")
                        .setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                linearScrolls.removeAllViews();
                                noInternetLayout.setVisibility(View.VISIBLE);
                                noInternetIV.setImageResource(R.drawable.ic_no_internet);
                                noInternetText.setText("Something Went Wrong!");
                            }

                        })
                        .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressBar = true;
                                GetNotifications();
                            }
                        });
                alertDialog = alertDialogBuilder.create();

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                    }
                });

                alertDialog.show();
            } else if (jsonObject != null) {

                try {

                    // getJSONObject throws when StartElement is missing or is not an object, which
                    // lands in the catch at the end and shows the error placeholder.
                    JSONObject mainObj=jsonObject.getJSONObject(TAG_STARTELEMENT);
                    if (mainObj.has(TAG_NOTIFICATION)) {
                        // Cleared here too: a load still running when a refresh starts fills the
                        // list after onRefresh cleared it.
                        allNotiLists.clear();
                        // optJSONObject returns null when Notification is an array, which selects
                        // the loop branch. For example, {"Notification":[{...},{...}]} adds two
                        // items, while {"Notification":{...}} goes to the else branch and adds
                        // one.
                        JSONObject item = mainObj.optJSONObject(TAG_NOTIFICATION);
                        if (item == null) {
                            JSONArray jArray = mainObj.getJSONArray(TAG_NOTIFICATION);
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject values = jArray.getJSONObject(i);
                                // The serialized item is searched as plain text, so the contains
                                // checks below also succeed when the word appears inside any
                                // value, not only as a key.
                                String itemJson = values.toString();
                                // allNotiListsObj is a field used as a scratch holder; a new
                                // instance is made for each item before it is added, so earlier
                                // entries are not overwritten.
                                allNotiListsObj = new NotificationListDetails();
                                // Date is read with getString, so an item without it throws. The
                                // catch below then ends parsing, skips populateNotiListView and
                                // shows the error state.
                                allNotiListsObj.setDate(values.getString(TAG_DATE));
                                // A missing Message is stored as the literal text "null", which
                                // populateNotiListView treats as absent and hides.
                                if (itemJson.contains(TAG_MESSAGE)) {
                                    allNotiListsObj.setMessage(values.getString(TAG_MESSAGE));
                                } else {
                                    allNotiListsObj.setMessage("null");
                                }

                                if (itemJson.contains(TAG_IMAGE)) {
                                    allNotiListsObj.setImage(values.getString(TAG_IMAGE));
                                } else {
                                    allNotiListsObj.setImage("null");
                                }
                                allNotiLists.add(allNotiListsObj);

                            }
                        } else {
                            // Same field handling as one loop pass, for a reply that holds exactly
                            // one notification.
                            JSONObject resultObj = mainObj.getJSONObject(TAG_NOTIFICATION);
                            allNotiListsObj = new NotificationListDetails();
                            allNotiListsObj.setDate(resultObj.getString(TAG_DATE));
                            String itemJson = resultObj.toString();
                            if (itemJson.contains(TAG_MESSAGE)) {
                                allNotiListsObj.setMessage(resultObj.getString(TAG_MESSAGE));
                            } else {
                                allNotiListsObj.setMessage("null");
                            }
                            if (itemJson.contains(TAG_IMAGE)) {
                                allNotiListsObj.setImage(resultObj.getString(TAG_IMAGE));
                            } else {
                                allNotiListsObj.setImage("null");
                            }
                            allNotiLists.add(allNotiListsObj);
                        }
                        // Rows are rebuilt only in this branch; the other two branches show the
                        // placeholder instead.
                        populateNotiListView();

                    }
                    else if (mainObj.has(TAG_VALUE)) {
                        linearScrolls.removeAllViews();
                        noInternetLayout.setVisibility(View.VISIBLE);
                        noInternetIV.setImageResource(R.drawable.ic_notifications_none);
                        noInternetText.setText("No Notifications Found.");
                    }
                    else {
                        noInternetLayout.setVisibility(View.VISIBLE);
                        // Here the list container is hidden rather than emptied, unlike the value
                        // branch above; populateNotiListView shows it again.
                        linearScrolls.setVisibility(View.GONE);
                        noInternetText.setText("No Notification Received");
                        noInternetText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        noInternetIV.setImageResource(R.drawable.ic_notifications_none);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    linearScrolls.removeAllViews();
                    noInternetLayout.setVisibility(View.VISIBLE);
                    noInternetIV.setImageResource(R.drawable.ic_no_internet);
                    noInternetText.setText("Something Went Wrong!");
                }
            }
        }
    }

    NotificationListDetails allNotiListsObj;
    /**
     * Shared between parsing and drawing. It is cleared by a refresh and again before each parse,
     * and the image click listeners read it by index when tapped.
     */
    ArrayList<NotificationListDetails> allNotiLists = new ArrayList<>();
    LinearLayout linearScrolls;
    TextView noInternetText;
    LinearLayout noInternetLayout;
    ImageView noInternetIV;
    ProgressBar pbLoading;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Chooses the loading indicator for the next load and decides whether the offline dialog's
     * Cancel button must stop the swipe spinner.
     */
    boolean showProgressBar = true;
    /**
     * Holds the most recently built dialog; every new dialog overwrites it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Notifications");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Views are looked up before the first GetNotifications call, because the task's callbacks
        // use these fields.
        linearScrolls = findViewById(R.id.linear_scroll);
        noInternetLayout = findViewById(R.id.No_Internet_Layout);
        noInternetIV=findViewById(R.id.No_Internet_Image);
        noInternetText = findViewById(R.id.No_Internet_Text);
        pbLoading = findViewById(R.id.progress_bar_loading_page);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Both start hidden. GetNotifications then shows the progress bar, since showProgressBar
        // starts true.
        pbLoading.setVisibility(View.GONE);
        noInternetLayout.setVisibility(View.GONE);

        GetNotifications();

        // Attached after the first load has started; a refresh switches to spinner mode before
        // reloading.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showProgressBar = false;
                // Only the data is emptied here; the old rows stay on screen until the new result
                // is drawn or a placeholder replaces them.
                allNotiLists.clear();
                // The swipe spinner takes over from a progress bar still shown by a running load.
                pbLoading.setVisibility(View.GONE);
                GetNotifications();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish so that closing this screen uses a slide-out animation;
            // onBackPressed does the same.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        // The super result is returned even when the home button was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }


    /**
     * Connectivity is checked on every call, including retries from any dialog, so an offline
     * device gets this dialog instead of a request.
     */
    private void GetNotifications() {
        if (StaticValues.isNetworkAvailable(this)) {
            new AllNotifications().execute();
        } else {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Network Problem");
            alertDialogBuilder.setIcon(R.drawable.ic_no_internet);
            alertDialogBuilder
                    .setMessage("Please check your Internet connection. Make sure you are connected to a WiFi network or have Mobile Data switched on.")
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            GetNotifications();
                        }

                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            linearScrolls.removeAllViews();
                            noInternetLayout.setVisibility(View.VISIBLE);
                            noInternetIV.setImageResource(R.drawable.ic_no_internet);
                            noInternetText.setText("No Internet Connection");
                            // In refresh mode the spinner was started by the swipe gesture and no
                            // task ran to stop it, so Cancel has to stop it here.
                            if (!showProgressBar) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
            alertDialog = alertDialogBuilder.create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(NotificationListActivity.this, R.color.colorAccent));
                }
            });

            alertDialog.show();

        }
    }


    /**
     * Rebuilds every row from allNotiLists, removing the old rows first so repeated loads don't
     * stack duplicates.
     */
    private void populateNotiListView() {
        linearScrolls.removeAllViews();
        if (allNotiLists != null) {
            linearScrolls.setVisibility(View.VISIBLE);
            for (int i = 0; i < allNotiLists.size(); i++) {

                // Each row is inflated without a parent, so the layout parameters on the row's
                // root in the XML are not applied; addView at the end gives it the container's
                // defaults.
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View mLinearView = inflater.inflate(R.layout.notification_layout, null);
                TextView tv_message = mLinearView.findViewById(R.id.Message);
                final TextView tv_date = mLinearView.findViewById(R.id.Date);
                tv_message.setText(allNotiLists.get(i).getMessage());
                tv_date.setText(allNotiLists.get(i).getDate());
                ImageView iv_img = mLinearView.findViewById(R.id.iv_img);
                // "null" is the sentinel written during parsing. getString also returns the text
                // "null" for a JSON null value, so a server-sent null date is hidden here as well.
                if (!"null".equals(allNotiLists.get(i).getDate())) {
                    tv_date.setText(allNotiLists.get(i).getDate());
                } else {
                    tv_date.setVisibility(View.GONE);
                }
                if (!"null".equals(allNotiLists.get(i).getMessage())) {
                    tv_message.setText(allNotiLists.get(i).getMessage());
                } else {
                    tv_message.setVisibility(View.GONE);
                }

                if (!"null".equals(allNotiLists.get(i).getImage())) {
                    // The anonymous listener needs an effectively final copy of the loop index. It
                    // looks up allNotiLists at tap time, so the list's contents at that moment
                    // decide which URL is opened.
                    final int finalI = i;
                    // Both listener callbacks return false, which leaves Glide to handle success
                    // and failure in its default way, drawing the image or the error state into
                    // iv_img.
                    Glide.with(this)
                            .load(allNotiLists.get(i).getImage()).centerCrop().fitCenter()
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(iv_img);

                    iv_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This activity is finished before ImageActivity starts, so pressing
                            // back from the image does not return to this list.
                            finish();
                            Intent i = new Intent(NotificationListActivity.this, ImageActivity.class);
                            i.putExtra("url", allNotiLists.get(finalI).getImage());
                            startActivity(i);
                        }
                    });
                } else {
                    iv_img.setVisibility(View.GONE);
                }

                linearScrolls.addView(mLinearView);
            }
        } else {
            // Shows the empty-state placeholder and hides the container, the same way as the
            // no-notification branch in onPostExecute.
            noInternetLayout.setVisibility(View.VISIBLE);
            linearScrolls.setVisibility(View.GONE);

            noInternetText.setText("No Notification Found");
            noInternetIV.setImageResource(R.drawable.ic_notifications_none);
        }

    }
}
