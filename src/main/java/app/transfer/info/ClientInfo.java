/*
 * Records the device's active network type once, when get is called.
 */
package app.transfer.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ClientInfo {

    // "mobile", "wifi" for any other network, or null without an active network
    public String networkType;

    public static ClientInfo get(Context context) {
        ClientInfo info = new ClientInfo();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, which leaves
        // networkType null.
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetwork != null) {
            info.networkType = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "wifi";
        }
        return info;
    }
}
