package ir.tapsell.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class NetworkPolicy {

    /**
     * True when the active network is metered, such as mobile data; false without a connectivity
     * service.
     */
    public static boolean isMeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The null check must come first. A missing service yields false instead of throwing.
        return cm != null && cm.isActiveNetworkMetered();
    }
}
