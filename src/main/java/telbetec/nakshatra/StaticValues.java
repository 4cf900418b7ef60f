/*
 * Holds app-wide settings for the web service endpoint, plus static helpers: a connectivity check
 * used before network calls and a shared "Loading..." dialog.
 */
package telbetec.nakshatra;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

public class StaticValues {

    public static String url = "http://www.appserver.example/";
    /**
     * Computed once when the class loads, so changing url later does not change Service_url.
     */
    public static String Service_url = url + "appservices.asmx";
    public static String appName = "Ceilview";
    public static ProgressDialog dialog;

    public static AlertDialog alertDialog;

    /**
     * Returns true only when the active network is connected or connecting and is Wi-Fi or mobile;
     * any other network type gives false.
     */
    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI || activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Network is present and connected
                isAvailable = true;
            }
        }

        return isAvailable;
    }

    /**
     * The dialog is kept in a static field so other code can dismiss it; each call replaces the
     * reference.
     */
    public static void Loading(Context mContext) {
        dialog = new ProgressDialog(mContext);
        dialog.setCancelable(false);
        dialog.setMessage("Loading...");
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.show();
    }
}
