package llc.planeenglish.planeenglish;

import com.google.firebase.FirebaseApp;

/**
 * The host's part, for Robolectric: on a device the manifest's FirebaseInitProvider starts
 * Firebase from the app's config resources before the Application's onCreate runs; Robolectric
 * starts no content provider, so this does the provider's work first. Robolectric uses it in
 * place of PlaneEnglish by its name.
 */
public class TestPlaneEnglish extends PlaneEnglish {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
