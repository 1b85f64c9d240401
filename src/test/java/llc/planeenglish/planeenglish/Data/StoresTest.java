/*
 * Runs the Data managers against Firebase under Robolectric; each manager answers by sending a
 * Message whose Bundle the shared handler appends to replies. Before every test a sign-out and
 * anonymous sign-in set PlaneEnglish.currentUser. A test seeds Firestore documents built with map,
 * calls a manager, then takes that call's Bundle with reply(), which drives the main looper
 * through settle() until something arrives. Replies are taken from the front of the list, so each
 * call that answers is read with one reply() before the next call's answer is read. Calls that
 * take no handler are followed by settle() alone.
 */
package llc.planeenglish.planeenglish.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import app.model.Assignment;
import app.model.Award;
import app.model.ScenarioState;
import app.model.Station;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The stores answer their callers through a Handler with the Bundle the callers read. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * Bundles in arrival order; reply() removes index 0, so an extra reply to one call would be
     * read as the answer to the next.
     */
    private final List<Bundle> replies = new ArrayList<>();
    /**
     * Bound to the main looper, so handleMessage runs when settle() idles that looper from the
     * test thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.getData());
        }
    };
    private Context context;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Fixes the device's ANDROID_ID; the authorization test reads it back to name its devices
        // document.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first drops any user left from an earlier test before the anonymous sign-in.
        auth.signOut();
        // signInAnonymously only starts a Task; settle() lets it complete before the user is read.
        auth.signInAnonymously();
        settle();
        // Read after settle(), since until the sign-in task completes the current user can still
        // be null after signOut().
        PlaneEnglish.currentUser = auth.getCurrentUser();
    }

    @Test
    public void userAndDeviceCheckStopsABannedUserOrDevice() throws Exception {
        UserManager users = UserManager.getInstance(context);
        // With no users or devices documents seeded yet, the anonymous user is authorized.
        users.checkUserAuthorization(handler, null);
        assertTrue(reply().getBoolean("user_authorized"));

        // Linking an email credential keeps the same uid, so the users document written below is
        // keyed by the account the check sees.
        PlaneEnglish.currentUser.linkWithCredential(EmailAuthProvider.getCredential("pilot@example.com", "secret1"));
        settle();
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The set calls are not awaited here; the check's answer is read only after reply() has
        // settled the looper.
        store.collection("users").document(PlaneEnglish.currentUser.getUid()).set(map("User Banned", false, "Email", "pilot@example.com"));
        users.checkUserAuthorization(handler, null);
        assertTrue(reply().getBoolean("user_authorized"));

        // The users document still says User Banned false, so this refusal comes from the device
        // flag alone.
        store.collection("devices").document(device).set(map("Device Banned", true));
        users.checkUserAuthorization(handler, null);
        assertFalse(reply().getBoolean("user_authorized"));

        store.collection("devices").document(device).set(map("Device Banned", false));
        // Device ban cleared and user ban set: the user flag alone also refuses.
        store.collection("users").document(PlaneEnglish.currentUser.getUid()).set(map("User Banned", true));
        users.checkUserAuthorization(handler, null);
        assertFalse(reply().getBoolean("user_authorized"));
    }

    @Test
    public void licenceRulesLoadAndNoLicenceIsHeld() throws Exception {
        // Type and Assignments are mutable ArrayLists; the "*" entry is passed as it stands.
        HashMap<String, Object> rule = map("Name", "Monthly", "Hidden", false, "Active", true, "Product", "ARSim",
                "Type", new ArrayList<>(List.of("VFR", "IFR")), "Assignments", new ArrayList<>(List.of("*")));
        FirebaseFirestore.getInstance().collection("license_rules").document("pe_subscription_monthly").set(rule);
        LicenseManager licenses = LicenseManager.getInstance(context);

        licenses.fetchLicenseRules(handler);
        // The definitions come back as a raw HashMap keyed by document id, so the seeded id must
        // be present.
        HashMap rules = (HashMap) reply().getSerializable("licenseDefinitions");
        assertTrue(rules.containsKey("pe_subscription_monthly"));

        licenses.fetchLicenses(handler);
        // The licence list is put in PlaneEnglish.pendingItems before getLicenseTypes is checked;
        // the fresh anonymous user holds no licence, so both are empty.
        PlaneEnglish.pendingItems = (ArrayList) reply().getSerializable("licenses");
        assertTrue(PlaneEnglish.pendingItems.isEmpty());
        assertTrue(licenses.getLicenseTypes().isEmpty());
    }

    @Test
    public void redeemIsRefusedByTheLicenceServer() throws Exception {
        // LocalServer answers the redeem call; it is stopped in finally so a failed assertion does
        // not leave it running into later tests.
        LocalServer.start(context);
        try {
            LicenseManager.getInstance(context).redeemLicense("FLIGHTSCHOOL", "ABC123", null, "CODE", handler);
            Bundle reply = reply();
            assertFalse(reply.getBoolean("success"));
            // The refusal's error is the app's access-code string, compared by value with the
            // resource.
            assertEquals(context.getString(R.string.license_error_access_code), reply.getSerializable("error"));
        } finally {
            LocalServer.stop();
        }
    }

    @Test
    public void institutionIsFoundByItsCodeAndAnUnknownCodeIsNot() throws Exception {
        // Seeds institutions/FLIGHTSCHOOL with a Directory that the fetched Station must carry as
        // its folder.
        FirebaseFirestore.getInstance().collection("institutions").document("FLIGHTSCHOOL")
                .set(map("Name", "Flight School", "Directory", "flightschool"));
        InstitutionManager institutions = InstitutionManager.getInstance(context);

        institutions.fetchInstitution("FLIGHTSCHOOL", "Flight School", handler);
        Bundle found = reply();
        assertTrue(found.getBoolean("success"));
        Station station = (Station) found.getSerializable("institution");
        assertNotNull(station);
        assertEquals("flightschool", station.folder);

        // An id with no document must still reply, with success false; reply() would fail on
        // silence.
        institutions.fetchInstitution("NOSUCHCODE", "", handler);
        assertFalse(reply().getBoolean("success"));
    }

    @Test
    public void achievementIsSavedAndFetchedBack() throws Exception {
        CertificateManager certificates = CertificateManager.getInstance(context);
        Award award = new Award(Award.AwardType.CERTIFICATE);
        award.setTitle("Radio Basics");
        award.setNote("Radio Basics certificate");
        // saveAchievement takes no handler, so only settle() lets its work finish before
        // PlaneEnglish.achievements is checked.
        certificates.saveAchievement(award);
        settle();
        assertTrue(PlaneEnglish.achievements.contains(award));

        certificates.fetchAchievements(handler);
        Bundle fetched = reply();
        assertTrue(fetched.getBoolean("success"));
        boolean found = false;
        // Matched by id, so the test does not depend on the fetched Awards being the saved
        // instance.
        for (Object each : (Iterable) fetched.getSerializable("achievements")) {
            found |= award.getId().equals(((Award) each).getId());
        }
        assertTrue(found);
    }

    @Test
    public void metricIsWrittenAndReadBack() throws Exception {
        // The PlaneEnglish statics are filled with these managers before any content call is made.
        PlaneEnglish.userDataStore = LicenseManager.getInstance(context);
        PlaneEnglish.dataStore = InstitutionManager.getInstance(context);
        AndroidContentManager content = AndroidContentManager.getInstance(context);
        PlaneEnglish.contentManager = content;
        content.checkModuleUpdates(handler);
        // The update check must reply update true; content is then loaded and selected, and the
        // first assignment of the first group is used.
        assertTrue(reply().getBoolean("update"));
        content.loadAllContent();
        content.selectContent(null);
        Assignment lesson = ((ArrayList<ArrayList<Assignment>>) content.getContent().groupLists).get(0).get(0);

        HashMap<String, Object> stats = map("difficulty", 1, "attempts_required", 2, "proficiency_score", 80);
        MetricsManager metrics = MetricsManager.getInstance(context);
        // uploadMetric takes no handler, so settle() lets the upload run before reloadMetrics
        // reads the metrics back.
        metrics.uploadMetric(lesson, new ScenarioState(), stats);
        settle();
        metrics.reloadMetrics(handler);
        assertTrue(reply().getBoolean("success"));
        // Reloaded stats are found in PlaneEnglish.assignmentStats under the assignment's id.
        assertTrue(PlaneEnglish.assignmentStats.containsKey(lesson.id));
    }

    /**
     * Builds a HashMap from alternating key and value arguments; every key must be a String, and a
     * trailing odd argument is dropped because the loop stops once i + 1 reaches the length.
     * Example: map("a", 1, "b") gives {a=1}.
     */
    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Waits for the next reply, letting the main looper and the network threads run. */
    private Bundle reply() throws InterruptedException {
        // Up to 200 settle rounds, each 50 ms of looper time plus 10 ms of real sleep, before "no
        // reply" fails the test.
        for (int i = 0; i < 200 && replies.isEmpty(); i++) settle();
        assertFalse("no reply", replies.isEmpty());
        return replies.remove(0);
    }

    private static void settle() throws InterruptedException {
        // idleFor runs main-looper tasks due within 50 ms of looper time; the real sleep gives
        // Firebase and server threads time to post their results.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
