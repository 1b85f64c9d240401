package llc.planeenglish.planeenglish;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a phone has Google Play services, which Robolectric's device lacks. Robolectric's
 * package manager stands in for the device: a test that installs and disables the services' package
 * gets the answer such a phone gives.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesOnDevice {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        try {
            if (context.getPackageManager().getApplicationEnabledSetting(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return ConnectionResult.SERVICE_DISABLED;
        } catch (IllegalArgumentException notListed) {
            // Robolectric lists no such package unless a test installs it: the phone's services answer.
        }
        return ConnectionResult.SUCCESS;
    }
}
