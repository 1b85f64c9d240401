/*
 * Holds the process-wide state that activities read and write through static fields: managers, the
 * current Firebase user, plan and lesson caches, progress and exercise statistics, and the chosen
 * flight mode. onCreate runs once when the process starts and sets up crash reporting, Amplify
 * with Cognito auth and S3 storage, and AppsFlyer attribution. The static collections start empty,
 * are shared without locking, and last as long as the process does.
 */
package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.licensing.ContentInfo;
import app.licensing.License;

import android.app.Application;
import android.util.Log;

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.MetricsManager;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.UserManager;
import llc.planeenglish.planeenglish.Data.InAppPurchaseManager;
import llc.planeenglish.planeenglish.Data.InstitutionManager;
import llc.planeenglish.planeenglish.Data.LicenseManager;

/**
 * Registered as the app's Application class, so its onCreate runs before any activity.
 */
public class PlaneEnglish extends Application {

    //Global states

    //Current user
    public static FirebaseUser currentUser;

    //Purchases
    public static InAppPurchaseManager purchaseManager;

    //Stores
    public static InstitutionManager dataStore;
    /**
     * The subscriptions page calls findLicense and isExpired on this store to decide which plans
     * the user can still buy.
     */
    public static LicenseManager userDataStore;
    public static CertificateManager certificateManager;
    public static UserManager courseStore;
    public static MetricsManager metricsManager;
    public static AndroidContentManager contentManager;

    //Maps
    public static Map iconPaths;
    /**
     * Starts as an empty map, while iconPaths stays null until something assigns it.
     */
    public static Map iconBitmaps = new HashMap();

    //UI
    public static ArrayList<License> pendingItems = new ArrayList<>();
    /**
     * OldSubscriptionsActivity reads the values as ContentInfo.
     */
    public static HashMap<String, ContentInfo> subscriptionPlans = new HashMap<>();

    //Lessons
    public static HashMap cachedLessons = new HashMap<>(); //Lesson hash (course/lesson name/flight mode) -> Lesson ID cache

    public static ArrayList planUnits = new ArrayList<>();
    public static ArrayList resourceUnits = new ArrayList<>();

    public static HashMap unitPercents = new HashMap();
    public static HashMap assignmentStats = new HashMap(); //Lesson Id -> Progress
    public static ArrayList assignmentHistory = new ArrayList();

    //Exercises
    public static HashMap airportStats = new HashMap();
    public static HashMap flyStats = new HashMap();

    //Achievements
    public static ArrayList achievements = new ArrayList();

    //Settings
    public static Assignment.FlightMode flightMode = Assignment.FlightMode.BASICS;

    //States
    public static boolean initialized = false;
    /**
     * Starts empty and is only ever replaced as a whole array.
     */
    public static String[] voiceIds = new String[] {};
    /**
     * Builds a new map on every call, from voice identifier to display label. There are eight
     * entries: a male and a female voice for each of four accents.
     */
    public static HashMap getVoiceDisplayNames() {
        HashMap voices = new HashMap();
        voices.put("en-us-x-tpd-local", "American Male");
        voices.put("en-us-x-sfg-local", "American Female");

        voices.put("en-au-x-aub-local", "Australian Male");
        voices.put("en-au-x-afh-local", "Australian Female");

        voices.put("en-gb-x-gbb-local", "British Male");
        voices.put("en-gb-x-fis-local", "British Female");

        voices.put("en-in-x-cxx#male_1-local", "Indian Male");
        voices.put("en-in-x-cxx-local", "Indian Female");

        return voices;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any exception during setup is printed and swallowed, so the app still starts even when a
        // later service was not set up.
        try {
            //Setup crash logging
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Collection is enabled in code here, which overrides any default setting.
            crashlytics.setCrashlyticsCollectionEnabled(true);

            //Setup the APIs
            Amplify.addPlugin(new AWSCognitoAuthPlugin());
            // Amplify takes plugins only before configure, so both plugins are added first.
            Amplify.addPlugin(new AWSS3StoragePlugin());
            Amplify.configure(getApplicationContext());

            //Setup app metrics
            AppsFlyerLib lib = AppsFlyerLib.getInstance();
            lib.setDebugLog(true);
            // Each conversion and attribution callback only logs what it receives under the
            // "AppsFlyer" tag.
            lib.init("YOUR_APPSFLYER_DEV_KEY", new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> map) {
                    Log.d("AppsFlyer", "Conversion data: " + map.toString());
                }

                @Override
                public void onConversionDataFail(String s) {
                    Log.d("AppsFlyer", "Conversion data error: " + s);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {
                    Log.d("AppsFlyer", "Attribution data: " + map.toString());
                }

                @Override
                public void onAttributionFailure(String s) {
                    Log.d("AppsFlyer", "Attribution failure: " + s);
                }
            }, this);
            // Starts AppsFlyer after init, which registered the listener above.
            lib.start(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
