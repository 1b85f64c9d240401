package llc.planeenglish.planeenglish.Data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Listens for connectivity changes and tells the screen that registered itself in the static
 * handler whether cloud speech may be used: allowed while a network is connected.
 */
public class SpeechResultHandler extends BroadcastReceiver {

    public interface SpeechCallback {
        void setCloudAllowed(boolean cloudAllowed);
    }

    public static SpeechCallback handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (handler != null) {
            handler.setCloudAllowed(activeNetwork != null && activeNetwork.isConnected());
        }
    }
}
