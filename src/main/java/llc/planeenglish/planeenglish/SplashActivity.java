/*
 * Runs at launch. It makes sure each app-wide store exists, reloads saved objects from files, and
 * ensures there is a Firebase user, signing in anonymously if needed. It then either hands off to
 * an intro screen or starts a chain of loads. The chain runs through one main-thread Handler: each
 * manager replies with a "state", and the case for that state saves the result and starts the next
 * load. The store connection and progress reports arrive on the same handler alongside the chain.
 */
package llc.planeenglish.planeenglish;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.generator.SpeechState;
import app.model.Award;
import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.AndroidContentManager.UpdateState;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.FileObjectStore;
import llc.planeenglish.planeenglish.Data.InAppPurchaseManager;
import llc.planeenglish.planeenglish.Data.InstitutionManager;
import llc.planeenglish.planeenglish.Data.LicenseManager;
import llc.planeenglish.planeenglish.Data.MetricsManager;
import llc.planeenglish.planeenglish.Data.UserManager;
import app.model.Station;

/**
 * The launcher. Creates the stores, reads back what was saved, signs in anonymously when nobody
 * is signed in, then routes: the first-run intro until setup is complete, the post-sign-up intro
 * after a sign-up, else the loader chain (user and device check, licence rules, licences,
 * institutions, achievements, metrics, word tolerances, content updates) and the dashboard.
 */
public class SplashActivity extends AppCompatActivity {
    private Context context;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Set in route. It decides whether the chain ends after word tolerances or continues through
     * the module, airport and institution update checks.
     */
    private boolean checkUpdates;
    /**
     * Number of institution update replies still expected before the dashboard opens. It is set
     * once airport updates finish.
     */
    private int pendingInstitutionReplies;

    private final Handler loader = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Messages whose data lacks an UpdateState are dropped here, before the cast below.
            if (!(data.getSerializable("state") instanceof UpdateState)) return;
            switch ((UpdateState) data.getSerializable("state")) {
                case USER_DEVICE:
                    // A refused user or device stops the chain: the Firebase session ends, the
                    // shared user is cleared and the blocked message is shown. Nothing further
                    // loads.
                    if (!data.getBoolean("user_authorized")) {
                        FirebaseAuth.getInstance().signOut();
                        PlaneEnglish.currentUser = null;
                        progressBar.setVisibility(View.GONE);
                        messageView.setText(R.string.splash_user_blocked);
                        return;
                    }
                    PlaneEnglish.userDataStore.fetchLicenseRules(loader);
                    break;
                case LICENSE_RULES:
                    // When no rules come back, the plans read from file in readSavedState stay in
                    // use.
                    if (data.getSerializable("licenseDefinitions") != null) {
                        PlaneEnglish.subscriptionPlans = (HashMap) data.getSerializable("licenseDefinitions");
                        save(R.string.PREF_SUBSCRIPTION_RULES_KEY, PlaneEnglish.subscriptionPlans);
                    }
                    // The purchase manager is created once per process, with this handler for its
                    // replies. If it already exists, the plans' store details are requested again
                    // straight away.
                    if (PlaneEnglish.purchaseManager == null) {
                        PlaneEnglish.purchaseManager = new InAppPurchaseManager(context, loader, loader);
                    } else {
                        PlaneEnglish.purchaseManager.queryProductDetails(PlaneEnglish.subscriptionPlans);
                    }
                    PlaneEnglish.userDataStore.fetchLicenses(loader);
                    break;
                case INAPP_SUB:
                    // The store answers beside the chain: once connected, ask for the plans' store
                    // details and the user's purchases.
                    if (data.getInt("code") == 1) {
                        PlaneEnglish.purchaseManager.queryProductDetails(PlaneEnglish.subscriptionPlans);
                        PlaneEnglish.purchaseManager.querySubscriptions();
                    }
                    break;
                case LICENSES:
                    if (data.getSerializable("licenses") != null) {
                        PlaneEnglish.pendingItems = (ArrayList) data.getSerializable("licenses");
                        save(R.string.PREF_LICENSES_KEY, PlaneEnglish.pendingItems);
                    }
                    // Institutions are fetched for the licence list, whether it is fresh or read
                    // from file, so this step runs even when the licence fetch returned nothing.
                    PlaneEnglish.dataStore.fetchInstitutions(PlaneEnglish.pendingItems, loader);
                    break;
                case UPDATE_INST:
                    if (data.getSerializable("institutions") != null) {
                        for (Object institution : (Iterable) data.getSerializable("institutions")) {
                            PlaneEnglish.dataStore.addInstitution((Station) institution);
                        }
                        PlaneEnglish.dataStore.saveInstitutions();
                    }
                    PlaneEnglish.certificateManager.fetchAchievements(loader);
                    break;
                case ACHIEVEMENTS:
                    // Achievements are replaced only on a successful reply that carries data;
                    // otherwise the saved list stays.
                    if (data.getBoolean("success") && data.getSerializable("achievements") != null) {
                        PlaneEnglish.achievements = new ArrayList((java.util.Collection<Award>) data.getSerializable("achievements"));
                        save(R.string.PREF_ACHIEVEMENTS_KEY, PlaneEnglish.achievements);
                    }
                    // Metrics are reloaded until one reload succeeds; after that the flag goes
                    // straight to word tolerances. A failed reload leaves the flag unset, so the
                    // next launch tries again.
                    if (preferences.getBoolean(getString(R.string.PREF_LOADED_METRICS), false)) {
                        PlaneEnglish.metricsManager.loadWordTolerances(loader);
                    } else {
                        PlaneEnglish.metricsManager.reloadMetrics(loader);
                    }
                    break;
                case METRICS:
                    if (data.getBoolean("success")) {
                        preferences.edit().putBoolean(getString(R.string.PREF_LOADED_METRICS), true).apply();
                    }
                    PlaneEnglish.metricsManager.loadWordTolerances(loader);
                    break;
                case GLOBAL_WORD_TOLERANCES:
                    // With no reason to check for updates, the chain ends here and the dashboard
                    // opens.
                    if (checkUpdates) PlaneEnglish.contentManager.checkModuleUpdates(loader);
                    else openDashboard();
                    break;
                case UPDATE_LESSON:
                    PlaneEnglish.contentManager.checkAirportUpdates(loader);
                    break;
                case UPDATE_AIRPORT:
                    // One reply is expected per licence, with a minimum of one. For example, three
                    // licences wait for three UPDATE_LESSON_INST messages, and zero licences wait
                    // for one.
                    pendingInstitutionReplies = Math.max(1, PlaneEnglish.pendingItems.size());
                    PlaneEnglish.contentManager.checkInstitutionUpdates(loader);
                    break;
                case UPDATE_LESSON_INST:
                    // The last expected reply clears both update flags, so the next launch skips
                    // the checks unless another reason applies, and then opens the dashboard.
                    if (--pendingInstitutionReplies <= 0) {
                        preferences.edit().putBoolean(getString(R.string.PREF_DOWNLOAD_DATA), false)
                                .remove("manual_check_for_updates").apply();
                        openDashboard();
                    }
                    break;
                case PROGRESS_INIT:
                    progressBar.setIndeterminate(false);
                    // The maximum is at least 1, so a total of 0 still gives a valid bar. The long
                    // is narrowed to int.
                    progressBar.setMax((int) Math.max(1, data.getLong("total")));
                    break;
                case PROGRESS_UPDATE:
                    progressBar.setIndeterminate(false);
                    progressBar.setMax((int) Math.max(1, data.getLong("total")));
                    progressBar.setProgress((int) data.getLong("progress"));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        context = this;
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        progressBar = findViewById(R.id.splash_progress);
        messageView = findViewById(R.id.splash_message);

        // The stores must exist before route, which calls the content manager and the course
        // store.
        createStores();
        readSavedState();

        PlaneEnglish.currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (PlaneEnglish.currentUser == null) {
            // route waits for the anonymous sign-in to complete. It runs whether or not the
            // sign-in succeeded, so currentUser can still be null.
            FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(task -> {
                PlaneEnglish.currentUser = FirebaseAuth.getInstance().getCurrentUser();
                route();
            });
        } else {
            route();
        }
    }

    /**
     * Each store is fetched only when its static slot is empty, so a relaunch in the same process
     * keeps the existing ones. Institutions are loaded from disk only when that store is first
     * set.
     */
    private void createStores() {
        if (PlaneEnglish.courseStore == null) PlaneEnglish.courseStore = UserManager.getInstance(context);
        if (PlaneEnglish.userDataStore == null) PlaneEnglish.userDataStore = LicenseManager.getInstance(context);
        if (PlaneEnglish.dataStore == null) {
            PlaneEnglish.dataStore = InstitutionManager.getInstance(context);
            PlaneEnglish.dataStore.loadInstitutions();
        }
        if (PlaneEnglish.certificateManager == null) PlaneEnglish.certificateManager = CertificateManager.getInstance(context);
        if (PlaneEnglish.metricsManager == null) PlaneEnglish.metricsManager = MetricsManager.getInstance(context);
        if (PlaneEnglish.contentManager == null) PlaneEnglish.contentManager = AndroidContentManager.getInstance(context);
    }

    /** Reads back the files that the app saves and that a log-out empties. */
    private void readSavedState() {
        // Each file replaces its static only when it reads back non-null, so a missing file leaves
        // whatever the static already held.
        Object settings = read(R.string.PREF_USER_INFO_KEY);
        if (settings != null) SpeechState.userProfile = (Map) settings;
        Object licenses = read(R.string.PREF_LICENSES_KEY);
        if (licenses != null) PlaneEnglish.pendingItems = (ArrayList) licenses;
        Object stats = read(R.string.PREF_ASSIGNMENT_STATS_KEY);
        if (stats != null) PlaneEnglish.assignmentStats = (HashMap) stats;
        Object history = read(R.string.PREF_ASSIGNMENT_HISTORY_KEY);
        if (history != null) PlaneEnglish.assignmentHistory = (ArrayList) history;
        Object airportStats = read(R.string.PREF_AIRPORT_STATS_KEY);
        if (airportStats != null) PlaneEnglish.airportStats = (HashMap) airportStats;
        Object flyStats = read(R.string.PREF_FLY_STATS_KEY);
        if (flyStats != null) PlaneEnglish.flyStats = (HashMap) flyStats;
        Object corrections = read(R.string.PREF_USER_WORD_CORRECTIONS_KEY);
        if (corrections != null) SpeechState.wordCorrections = (HashMap) corrections;
        Object achievements = read(R.string.PREF_ACHIEVEMENTS_KEY);
        if (achievements != null) PlaneEnglish.achievements = (ArrayList) achievements;
        Object rules = read(R.string.PREF_SUBSCRIPTION_RULES_KEY);
        if (rules != null) PlaneEnglish.subscriptionPlans = (HashMap) rules;
    }

    private void route() {
        Bundle extras = getIntent().getExtras();
        // Until setup is complete, the anonymous intro takes over and the chain never starts.
        if (!preferences.getBoolean(getString(R.string.PREF_INITIAL_SETUP_COMPLETE), false)) {
            startActivity(new Intent(context, WelcomeActivityAnonymous.class));
            finish();
            return;
        }
        if (extras != null && extras.getBoolean("signup_page")) {
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.putExtra("signup_page", true);
            startActivity(intent);
            finish();
            return;
        }
        // Updates are checked when a download was requested, a manual check is pending, this is
        // the first launch, or no content is stored locally.
        checkUpdates = preferences.getBoolean(getString(R.string.PREF_DOWNLOAD_DATA), false)
                || preferences.getBoolean("manual_check_for_updates", false)
                || (extras != null && extras.getBoolean("first_launch"))
                || !PlaneEnglish.contentManager.hasLocalData();
        // The chain starts with the user and device check, whose reply is handled under
        // USER_DEVICE.
        PlaneEnglish.courseStore.checkUserAuthorization(loader, null);
    }

    private void openDashboard() {
        PlaneEnglish.contentManager.loadAllContent();
        // All content is loaded before the saved display choice is selected. When no choice is
        // saved, null is passed.
        PlaneEnglish.contentManager.selectContent(preferences.getString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), null));
        Intent intent = new Intent(context, MainActivityDashboard.class);
        // A deep link that opened this screen is passed on to the dashboard as a string extra.
        if (getIntent().getData() != null) intent.putExtra("deepLink", getIntent().getData().toString());
        startActivity(intent);
        finish();
    }

    private Object read(int key) {
        return FileObjectStore.readObject(context, getString(key));
    }

    /**
     * A failed write is only printed. The value stays in memory for this session but will not be
     * read back on the next launch.
     */
    private void save(int key, Object value) {
        try {
            FileObjectStore.writeObject(context, getString(key), value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
