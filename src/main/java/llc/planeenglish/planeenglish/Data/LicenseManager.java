/*
 * Decides which airports, assignments and ratings the signed-in user may use by matching the
 * licenses in PlaneEnglish.pendingItems against the rule definitions in
 * PlaneEnglish.subscriptionPlans, where each rule is looked up by a license's type. The fetch
 * methods load licenses and rules from Firestore asynchronously and hand them back as Bundles
 * through the caller's Handler, tagged with an UpdateState. They do not write those static fields
 * themselves, yet every check reads them. Redeeming a code or order posts a form with Volley, then
 * reads the new license document back from Firestore. Messaging topic subscriptions follow each
 * license's institution and are tracked in an in-memory set.
 */
package llc.planeenglish.planeenglish.Data;

import app.generator.SpokenText;
import app.licensing.ContentInfo;
import app.licensing.License;
import app.model.Airport;
import app.model.Assignment;
import app.model.DownloadState;
import app.model.LessonLink;
import app.model.Navaid;
import app.model.ReportStore;
import app.model.Station;
import app.model.User;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import org.json.JSONObject;

import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

/**
 * Process-wide singleton. Every check method reads the static PlaneEnglish state at call time, so
 * results change as soon as pendingItems or subscriptionPlans are replaced.
 */
public class LicenseManager {

    /**
     * Matches any type that starts with "at_sim_" and has at least one more character. For
     * example, "at_sim_monthly" matches, but "at_sim_" alone does not. fetchLicenses drops
     * licenses whose type matches.
     */
    public static final Pattern atSimPattern = Pattern.compile("^(at_sim_).+");
    private final String tag = "LicenseManager";

    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile LicenseManager instance = null;

    private FirebaseFirestore firestore;

    private SharedPreferences preferences;

    private RequestQueue requestQueue;

    private Context context;

    /**
     * Holds the topics confirmed subscribed in this process. Only the success callback of
     * subscribeToTopic2 adds to it, and unsubscribeFromTopic removes from it. It is not persisted,
     * so it starts empty after every restart.
     */
    private final HashSet<String> subscribedTopics = new HashSet<>();

    private LicenseManager(final Context context)
    {
        this.context = context;

        // One Volley queue for the singleton's lifetime, reused by every redeemLicense call.
        requestQueue = Volley.newRequestQueue(context);

        firestore = FirebaseFirestore.getInstance();
        // removeLicense opens this same preferences file again by the same resource name.
        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        // Firestore accepts settings only before the instance is first used. If it is already in
        // use, the call throws, the exception is swallowed, and the existing settings stay.
        try {
            firestore.setFirestoreSettings(new FirebaseFirestoreSettings.Builder().build());
        } catch (Exception ignored) { }
    }

    /**
     * Double-checked locking: the unsynchronized test keeps later calls lock-free, and the second
     * test inside the lock stops two racing first callers from each building an instance. Only the
     * first caller's context is used.
     */
    public static LicenseManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (LicenseManager.class)
            {
                if (instance == null)
                {
                    // Storing the application context keeps the static instance from holding on to
                    // a short-lived Activity that was passed in.
                    instance = new LicenseManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Checks run in a fixed order. A null airport passes. An airport whose detail is AVAILABLE
     * passes. With no plans loaded the answer is false. Next comes the institution check, then the
     * airport lists of active license rules. Any exception on the way yields false.
     */
    public boolean isLicensed(Airport airport)
    {
        if (airport == null) {
            return true;
        }

        try {
            if (airport.detail != null && airport.detail.equals(DownloadState.AVAILABLE)) {
                return true;
            }

            if (PlaneEnglish.subscriptionPlans == null) {
                return false;
            }

            // For each station, findLicense(station.code) looks up the license, and a null result
            // counts as expired. An active station license returns true only when the airport's
            // code is "institution" (any case). Otherwise the loop goes on to the rule lists
            // below.
            HashSet<Station> stations = PlaneEnglish.dataStore.getInstitutions();

            if (stations != null && stations.size() > 0 && airport.code != null) {
                for (final Station station : stations) {
                    // If current date is before license expiration then return true.
                    if (!isExpired(findLicense(station.code))) {
                        if (airport.code.equalsIgnoreCase("institution")) {

                            // User license structure is good.
                            return true;
                        }
                    }
                }
            }

            // Each unexpired license selects its rule by type. "*" grants every airport, and other
            // entries are compared to the ident ignoring case. For example, a rule listing
            // ["KPAE"] grants an airport with ident "kpae", while ["*"] grants all.
            for (final License release : PlaneEnglish.pendingItems) {
                if (isExpired(release)) {
                    continue;
                }

                ContentInfo rule = PlaneEnglish.subscriptionPlans.get(release.type);

                if (rule != null) {
                    for (final String airports : rule.airports) {
                        if (airports.equals("*") || airports.equalsIgnoreCase(airport.ident)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception here, such as a null pendingItems or a rule without an airports list,
            // ends the check with false.
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * @param assignment - the assignment to check
     * @return - true if allowed, false if not.
     */
    public boolean isAllowedFor(ReportStore dataStore, Assignment assignment) {
        // Order of checks: free content or the listed store title allows at once. Next, the rating
        // gate in hasLicenseType must pass. Then any active license whose rule lists "*" or this
        // assignment's id allows. Last, the first institution station with an active license
        // decides.
        try {

            // The lesson is freely available
            if (assignment.location != null && assignment.location.equals(DownloadState.AVAILABLE) || (dataStore.title.equalsIgnoreCase("testint2"))) {
                return true;
            }

            // The rating gate comes first. Even an active license whose rule names this assignment
            // is refused when the user holds no matching rating.
            if (!hasLicenseType(dataStore, assignment)) {
                return false;
            }

            // getLicenseTypes copes with a null list, so the earlier gate can pass with no
            // licenses loaded. This test stops the loop below from failing on null.
            if (PlaneEnglish.pendingItems == null) {
                return false;
            }

            for (final License release : PlaneEnglish.pendingItems) {
                if (isExpired(release)) {
                    continue;
                }

                // A null subscriptionPlans throws here and is caught, giving false.
                ContentInfo rule = PlaneEnglish.subscriptionPlans.get(release.type);

                if (rule != null) {
                    for (final String assignments : rule.assignments) {
                        // The id is compared as a string ignoring case. For example, an id that
                        // prints as "42" matches a rule entry "42".
                        if (assignments.equals("*") || assignments.equalsIgnoreCase(assignment.id.toString())) {
                            return true;
                        }
                    }
                }
            }

            // Reached only when no license rule names this assignment or "*".
            HashSet<Station> stations = PlaneEnglish.dataStore.getInstitutions();

            if (stations != null && stations.size() > 0) {
                for (final Station station : stations) {
                    // The first station with an active license decides.
                    if (!isExpired(findLicense(station.code))) {
                        // The method returns here even when the result is false, so later stations
                        // are never consulted. A non-null source is the only further condition.
                        return assignment.source != null;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Collects the ratings granted by active licenses, then asks getRating for the assignment's
     * own rating. BASICS is granted by either VFR or IFR, and any other rating needs an exact
     * match. For example, with ratings {IFR}, a BASICS assignment passes and a VFR one fails.
     */
    public boolean hasLicenseType(final ReportStore dataStore, final Assignment assignment) {

        HashSet<ContentInfo.CertificationType> ratings = getLicenseTypes();
        ContentInfo.CertificationType certification = null;

        try {
            certification = getRating(dataStore, assignment);

            if (certification == ContentInfo.CertificationType.BASICS && (ratings.contains(ContentInfo.CertificationType.VFR) || ratings.contains(ContentInfo.CertificationType.IFR))) {
                return true;
            }

            return ratings.contains(certification);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when getRating throws. Holding VFR then decides the answer.
        return ratings.contains(ContentInfo.CertificationType.VFR);
    }

    /**
     * True only when an active license's rule lists "*" among its airports. Rules naming specific
     * idents don't count. There is no try block, so pendingItems, subscriptionPlans and each
     * rule's airports must already be loaded, or a NullPointerException reaches the caller.
     */
    public boolean hasAnyAirportLicense() {
        for (final License release : PlaneEnglish.pendingItems) {

            if (isExpired(release)) {
                continue;
            }

            ContentInfo rule = PlaneEnglish.subscriptionPlans.get(release.type);

            if (rule != null) {
                for (String code : rule.airports) {
                    if (code.equals("*")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Queries the licenses whose User field equals the current uid and builds License objects from
     * them, skipping two kinds of document. It also keeps messaging topics in step with each
     * license. One message is always posted with the collected list and UpdateState.LICENSES.
     * currentUser must be non-null before this is called.
     */
    public void fetchLicenses(final Handler handler) {
        final ArrayList<License> licenses = new ArrayList<>();

        // Retrieve active user licenses.
        firestore.collection("licenses")
                .whereEqualTo("User", PlaneEnglish.currentUser.getUid())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AppLogger.log(tag, "User has " + task.getResult().size() + " license(s).");
                            // Documents arrive in query order, and the list keeps that order.
                            // findLicense and isExpiredFor later pick the first matching
                            // institution.
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Map<String, Object> map = document.getData();

                                // Documents with this fixed Institution value are dropped before
                                // any parsing, so they neither enter the list nor touch topic
                                // subscriptions.
                                if (document.contains("Institution")) {
                                    if (document.get("Institution").equals("ATSim")) {
                                        continue;
                                    }
                                }

                                License license = new License();
                                license.id = document.getId();

                                if (map.containsKey("Expires")) {
                                    Timestamp timestamp = document.getTimestamp("Expires");

                                    if (timestamp != null) {
                                        license.expires = timestamp.toDate();
                                    }
                                }

                                // Institution is the one field read without a containsKey test, so
                                // every document that passes the first skip must carry it.
                                license.institution = map.get("Institution").toString();

                                if (map.containsKey("License_Type")) {
                                    // The type-pattern skip runs after the Institution read. A
                                    // matching document still yields no license and no topic
                                    // change.
                                    if (atSimPattern.matcher(map.get("License_Type").toString()).matches()) {
                                        continue;
                                    }

                                    license.type = map.get("License_Type").toString();
                                } else {
                                    // A missing License_Type defaults to this type, which then
                                    // selects the rule used by every check.
                                    license.type = "pe_subscription_monthly";
                                }

                                if (map.containsKey("Created")) {
                                    Timestamp timestamp = document.getTimestamp("Created");

                                    if (timestamp != null) {
                                        license.created = timestamp.toDate();
                                    }
                                }

                                if (map.containsKey("Removed")) {
                                    Timestamp timestamp = document.getTimestamp("Removed");

                                    if (timestamp != null) {
                                        license.removed = timestamp.toDate();
                                    }
                                }

                                if (map.containsKey("Source")) {
                                    try {
                                        // valueOf is case-sensitive, so Source must spell an
                                        // ActivationMethod constant exactly. Anything else falls
                                        // back to UNKNOWN. With no Source key, the field stays at
                                        // its default.
                                        license.source = License.ActivationMethod.valueOf(map.get("Source").toString());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        license.source = License.ActivationMethod.UNKNOWN;
                                    }
                                }

                                if (map.containsKey("Friendly_Name")) {
                                    license.name = map.get("Friendly_Name").toString();
                                }

                                // The license is added before the topic sync, so a failure in that
                                // sync can't keep it out of the result.
                                licenses.add(license);

                                try {
                                    // The notifications switch defaults to on when never set. When
                                    // it is off, topics are neither subscribed nor unsubscribed,
                                    // so existing subscriptions stay as they are.
                                    final boolean enableNotifications = preferences.getBoolean(context.getString(R.string.PREF_NOTIFICATIONS_SWITCH), true);

                                    if (enableNotifications) {
                                        // Active licenses subscribe to their institution's topic
                                        // and expired ones unsubscribe. When several licenses
                                        // share an institution, the last one processed sets the
                                        // final state.
                                        if (!isExpired(license)) {
                                            subscribeToTopic2(license.institution);
                                        } else {
                                            unsubscribeFromTopic(license.institution);
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            AppLogger.log(tag, String.format("Error getting licenses: %s", task.getException()));
                        }

                        // The search is complete at this point.
                        final Message message = handler.obtainMessage();
                        final Bundle data = new Bundle();

                        data.putSerializable("licenses", licenses);
                        data.putSerializable("state", AndroidContentManager.UpdateState.LICENSES);
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * Loads the rule definitions marked Active for one fixed Product value into a map keyed by
     * document id. It posts the map with UpdateState.LICENSE_RULES whether or not the query
     * succeeded, and sends an empty map on failure.
     */
    public void fetchLicenseRules(final Handler handler) {
        final HashMap<String, ContentInfo> licenseDefinitions = new HashMap<>();

        // Retrieve license definitions.
        firestore.collection("license_rules")
                .whereEqualTo("Active", true)
                .whereEqualTo("Product", "ARSim")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Map<String, Object> map = document.getData();

                                ContentInfo rule = new ContentInfo();

                                // Name must be present. Hidden and Active are cast straight to
                                // Boolean, so they must be stored as booleans.
                                rule.name = map.get("Name").toString();
                                rule.hidden = (Boolean) map.get("Hidden");
                                rule.active = (Boolean) map.get("Active");

                                if (map.containsKey("Description")) {
                                    try {
                                        // Description is expected as a list of strings and is
                                        // copied into an array. Any other shape is caught and
                                        // leaves description unset.
                                        ArrayList<String> desc = (ArrayList<String>) map.get("Description");
                                        rule.description = new String[desc.size()];
                                        desc.toArray(rule.description);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                try {
                                    if (map.containsKey("Group_Number")) {
                                        // Firestore returns whole numbers as Long. Any other
                                        // stored type fails the cast, and the failure is ignored,
                                        // leaving groupNumber unset.
                                        rule.groupNumber = (Long) map.get("Group_Number");
                                    }
                                } catch (Exception ignored) {

                                }

                                try {
                                    if (map.containsKey("Group_Name")) {
                                        rule.groupName = map.get("Group_Name").toString();
                                    }

                                    // Only the presence of the key is tested: any value, even
                                    // false, marks the rule as a trial.
                                    if (map.containsKey("3_day_trial")) {
                                        rule.trial = true;
                                    }
                                } catch (Exception ignored) {

                                }

                                rule.id = document.getId();

                                // Falls back to 30 days when "Expires_In" can't be read.
                                if (map.containsKey("Expires_In")) {
                                    try {

                                        // The date counts from the moment the rules are fetched,
                                        // not from a purchase. For example, Expires_In 7 fetched
                                        // at noon on the 10th gives noon on the 17th. Without the
                                        // key, expiresAt stays unset.
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(new Date());
                                        // The value must unbox as a Long. A stored double fails
                                        // the cast and takes the 30-day branch below.
                                        cal.add(Calendar.DATE, (int)(long)map.get("Expires_In"));
                                        rule.expiresAt = cal.getTime();
                                    } catch (Exception ignored) {
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(new Date());
                                        cal.add(Calendar.DATE, 30);
                                        rule.expiresAt = cal.getTime();
                                    }
                                }

                                try {
                                    // Generic casts don't check element types, and an absent key
                                    // gives null, which later makes the list loops in the check
                                    // methods throw into their catches.
                                    rule.assignments = (ArrayList<String>)map.get("Assignments");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    rule.airports = (ArrayList<String>)map.get("Airports");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    // Names must match CertificationType constants exactly. The
                                    // first unknown name stops the loop but keeps the types added
                                    // before it. For example, ["VFR","xyz","IFR"] leaves only VFR.
                                    for (String type : (ArrayList<String>) map.get("Type")) {
                                        rule.types.add(ContentInfo.CertificationType.valueOf(type));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // The key is the document id, so a second rule with the same id
                                // would replace the first.
                                licenseDefinitions.put(rule.id, rule);
                            }
                        } else {
                            AppLogger.log(tag, String.format("Error getting licenses: %s", task.getException()));
                        }

                        // The search is complete at this point.
                        final Message message = handler.obtainMessage();
                        final Bundle data = new Bundle();

                        data.putSerializable("licenseDefinitions", licenseDefinitions);
                        data.putSerializable("state", AndroidContentManager.UpdateState.LICENSE_RULES);
                        message.setData(data);
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * If an access code is redeemed with no order id before initialization, and the code matches a
     * plan key, the method replies at once with error -3 and UPDATE_INST. Otherwise it posts a
     * form request. When the server reports 200, it reads the license document back and replies
     * with success and the License. Every failure replies with success false and an error text.
     */
    public void redeemLicense(final String institutionCode, final String code, final String orderId, final String source, final Handler handler) {
        if (orderId == null && License.ActivationMethod.CODE.toString().equals(source) && !PlaneEnglish.initialized) {
            // subscriptionPlans must be non-null here. Only the entered code is trimmed, and both
            // sides pass through SpokenText.upperCase before a case-insensitive compare.
            for (final String inst : PlaneEnglish.subscriptionPlans.keySet()) {
                if (SpokenText.upperCase(institutionCode.trim()).equalsIgnoreCase(SpokenText.upperCase(inst))) {
                    // User must go to institution and choose institution.
                    final Message message = handler.obtainMessage();
                    final Bundle data = new Bundle();
                    data.putBoolean("success", false);
                    // -3 marks this early exit, as opposed to the -1 used for network, parse and
                    // read failures.
                    data.putString("error", String.format(context.getString(R.string.license_error_code), -3));
                    data.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                    message.setData(data);

                    handler.sendMessage(message);
                    return;
                }
            }
        }

        // Request to generate a license.
        Request request = new StringRequest(Request.Method.POST, context.getString(R.string.PREF_LICENSES_ENDPOINT), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // Success is decided by the "code" field in the JSON body, not the HTTP
                    // status. A missing field throws JSONException and is reported as -1.
                    if ( jsonResponse.getInt("code") == 200) {
                        final License license = new License();
                        license.id = jsonResponse.getString("license");
                        // The institution comes from the caller's argument, not from the stored
                        // document.
                        license.institution = institutionCode;

                        firestore.collection("licenses")
                                .document(license.id)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {

                                            DocumentSnapshot document = task.getResult();

                                            if (document != null && document.exists()) {
                                                Map<String, Object> map = document.getData();

                                                // Reads the same fields as fetchLicenses but applies
                                                // neither of its skip rules, and takes Expires, plus
                                                // Created when the key exists, as present.
                                                Timestamp timestamp = document.getTimestamp("Expires");
                                                license.expires = timestamp.toDate();

                                                if (map.containsKey("License_Type")) {
                                                    license.type = map.get("License_Type").toString();
                                                } else {
                                                    license.type = "pe_subscription_monthly";
                                                }

                                                if (map.containsKey("Created")) {
                                                    timestamp = document.getTimestamp("Created");
                                                    license.created = timestamp.toDate();
                                                }

                                                if (map.containsKey("Source")) {
                                                    try {
                                                        license.source = License.ActivationMethod.valueOf(map.get("Source").toString());
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        license.source = License.ActivationMethod.UNKNOWN;
                                                    }
                                                }

                                                if (map.containsKey("Friendly_Name")) {
                                                    license.name = map.get("Friendly_Name").toString();
                                                }

                                                final Message message = handler.obtainMessage();
                                                final Bundle data = new Bundle();

                                                // This success reply carries no "state" key, unlike
                                                // the early exit, which sets UPDATE_INST.
                                                data.putSerializable("success", true);
                                                data.putSerializable("license", license);
                                                message.setData(data);

                                                handler.sendMessage(message);
                                            }
                                        } else {
                                            final Message message = handler.obtainMessage();
                                            final Bundle data = new Bundle();

                                            data.putSerializable("success", false);
                                            data.putSerializable("error", String.format(context.getString(R.string.license_error_code), -1));
                                            message.setData(data);
                                            handler.sendMessage(message);
                                        }
                                    }
                                });

                        // The Firestore read is only queued here. The reply message comes later
                        // from its callback.
                        return;
                    } else {
                        final Message message = handler.obtainMessage();
                        final Bundle data = new Bundle();

                        data.putSerializable("success", false);

                        // Errors 3 and 4 map to fixed messages, and any other value is formatted
                        // into the generic text. For example, error 7 gives license_error_code
                        // filled with 7.
                        int error = jsonResponse.getInt("error");

                        if (error == 3) {
                            data.putSerializable("error", context.getString(R.string.license_error_none_available));
                        } else if (error == 4) {
                            data.putSerializable("error", context.getString(R.string.license_error_access_code));
                        } else {
                            data.putSerializable("error", String.format(context.getString(R.string.license_error_code), jsonResponse.getInt("error")));
                        }

                        message.setData(data);
                        handler.sendMessage(message);
                    }

                } catch (Exception ex) {
                    // Parse failures, including missing keys, report -1, the same code as a
                    // network error.
                    ex.printStackTrace();

                    final Message message = handler.obtainMessage();
                    final Bundle data = new Bundle();

                    data.putSerializable("success", false);
                    data.putSerializable("error", String.format(context.getString(R.string.license_error_code), -1));
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                final Message message = handler.obtainMessage();
                final Bundle data = new Bundle();
                data.putSerializable("success", false);
                data.putSerializable("error", String.format(context.getString(R.string.license_error_code), -1));
                message.setData(data);
                handler.sendMessage(message);
            }
        }) {
            @Override
            public String getBodyContentType() {
                // Form encoding makes Volley send the getParams map as a URL-encoded body.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("user_id", PlaneEnglish.currentUser.getUid());
                params.put("institution_code", institutionCode);
                params.put("source", source);

                if (code != null) {
                    params.put("access_code", code);
                }

                if (orderId != null) {
                    params.put("order_id", orderId);
                }

                return params;
            }
        };

        // Timeout of 30000 ms with one retry. Volley grows the timeout by itself times the
        // multiplier 1, so the retry waits 60000 ms, up to 90 seconds in all.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
        requestQueue.add(request);
    }

    /**
     * Maps the rule set straight onto held ratings: VFR needs VFR and IFR needs IFR. A null rule
     * set or any other value gives false, and BASICS is not considered here.
     */
    public boolean isRatingAllowed(final LessonLink.RuleSet ruleSet)
    {
        HashSet<ContentInfo.CertificationType> ratings = getLicenseTypes();

        if (ruleSet != null) {
            switch (ruleSet) {
                case VFR:
                    return ratings.contains(ContentInfo.CertificationType.VFR);
                case IFR:
                    return ratings.contains(ContentInfo.CertificationType.IFR);
            }
        }

        return false;
    }

    /**
     * Picks the assignment's rating in steps. First, for a trainer group the assignment belongs
     * to, the parent lesson's name is used. Next comes the role of the group holding the parent
     * entry. Then membership in the IFR group, then the ATSIM group. VFR is the default. For
     * example, a trainer assignment whose parent lesson is named "ifr" returns IFR.
     */
    public ContentInfo.CertificationType getRating(final ReportStore dataStore, final Assignment assignment) {
        // Takes the first branch when the groups map holds a "TRAINER" entry; otherwise every
        // group whose role is TRAINER is scanned.
        if (dataStore.groups.get("TRAINER") != null && assignment.hasMember((User) dataStore.groups.get("TRAINER"))) {
            Navaid lesson = dataStore.findEntry(assignment.parentId);

            if (lesson != null && lesson.name != null) {
                try {
                    // The lesson name must equal a constant after uppercasing. Otherwise the
                    // exception is printed and the later steps decide.
                    return ContentInfo.CertificationType.valueOf(lesson.name.toUpperCase());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // The first trainer group that contains the assignment and has a parent lesson whose
            // name parses wins. Failures move on to the next group.
            for (User group : (ArrayList<User>) dataStore.getGroupList()) {
                if (group.role.equalsIgnoreCase("TRAINER") && assignment.hasMember(group)) {
                    try {
                        Navaid lesson = dataStore.findEntry(assignment.parentId);

                        if (lesson != null && lesson.name != null) {
                            return ContentInfo.CertificationType.valueOf(lesson.name.toUpperCase());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Fall through case
        try {
            // The role becomes the rating after uppercasing; for example, role "vfr" gives VFR. An
            // unknown role throws, is printed, and falls through to the membership checks.
            final User group = dataStore.findGroupOf(dataStore.findEntry(assignment.parentId));

            if (group != null && group.role != null) {
                return ContentInfo.CertificationType.valueOf(group.role.toUpperCase());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // IFR is checked before ATSIM, so an assignment in both groups gets IFR.
        if (assignment.hasMember(dataStore.getGroup("IFR"))) {
            return ContentInfo.CertificationType.IFR;
        }

        if (assignment.hasMember(dataStore.getGroup("ATSIM"))) {
            return ContentInfo.CertificationType.ATSIM;
        }

        // last chance
        return ContentInfo.CertificationType.VFR;
    }

    /**
     * Returns the first license whose institution equals the given one exactly, matching case.
     * With no match it returns null, which isExpired treats as expired.
     */
    public License findLicense(final String institution) {
        for (final License license : PlaneEnglish.pendingItems) {
            if (license.institution.equals(institution)) {
                return license;
            }
        }

        return null;
    }

    /**
     * Builds the union of rule types over all active licenses. It never returns null. An exception
     * stops the scan and returns the ratings gathered so far. For example, rules {VFR} and {IFR,
     * BASICS} give {VFR, IFR, BASICS}.
     */
    public HashSet<ContentInfo.CertificationType> getLicenseTypes() {
        HashSet<ContentInfo.CertificationType> ratings = new HashSet<>();

        try {
            if (PlaneEnglish.pendingItems != null) {
                for (final License license : PlaneEnglish.pendingItems) {
                    if (license != null && !isExpired(license)) {
                        final ContentInfo rule = PlaneEnglish.subscriptionPlans.get(license.type);

                        if (rule != null) {
                            ratings.addAll(rule.types);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        return ratings;
    }

    /**
     * The first license for the station decides, even if a later license for the same station is
     * active. A station with no license counts as expired.
     */
    public boolean isExpiredFor(final Station station) {
        for (final License license : PlaneEnglish.pendingItems) {
            if (license.institution.equals(station.code)) {
                return isExpired(license);
            }
        }

        return true;
    }

    /**
     * Expired unless the expiry is strictly after now, so an expiry equal to now counts as
     * expired. A null license is expired. A non-null license must have a non-null expires.
     */
    public boolean isExpired(final License license) {
        if (license != null) {
            return !license.expires.after(new Date());
        }

        return true;
    }


    /**
     * Except for the one listed institution value, drops the station and the license locally,
     * saves the list, and marks the Firestore document expired and removed. It then clears the
     * selected content and sets the download-data preference. Any failure is printed and stops the
     * remaining steps.
     */
    public void removeLicense(final License license) {
        try {
            final Station station = PlaneEnglish.dataStore.findInstitution(license.institution);

            // The exemption compares the license's institution, not its type, with this string.
            if (!license.institution.equals("pe_subscription_trial")) {
                try {
                    // Failures here are swallowed so that the license removal and the Firestore
                    // update below still run.
                    PlaneEnglish.dataStore.removeInstitution(station);
                } catch (Exception ex) {

                }

                try {
                    PlaneEnglish.pendingItems.remove(license);
                    // Saving after the removal keeps the stored list the same as the in-memory
                    // one.
                    FileObjectStore.writeObject(context, context.getString(R.string.PREF_LICENSES_KEY), PlaneEnglish.pendingItems);

                } catch (Exception ex) {
                }

                DocumentReference licenseReference = firestore.collection("licenses")
                        .document(license.id);

                // Update Subscription status to mark expired.
                final Map<String, Object> changes = new HashMap<>();
                // One Date is used for both fields, so Expires equals Removed. Any later isExpired
                // check then sees an expiry that is not after now.
                final Date timestamp = new Date();

                changes.put("Expires", timestamp);
                changes.put("Removed", timestamp);

                // The update is not awaited. Local state has already changed whether it succeeds
                // or fails, and the outcome is only logged.
                licenseReference.update(changes)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                            }
                        })
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(final Void unused) {
                                AppLogger.log(tag, "Removed license " + license.id);
                            }
                        });

                PlaneEnglish.courseStore.setSelectedContent(null);

                SharedPreferences.Editor pref = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE).edit();
                // Sets the download-data preference to true after a removal.
                pref.putBoolean(this.context.getString(R.string.PREF_DOWNLOAD_DATA), true);
                pref.apply();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The topic name is the license's institution string. A failure is logged twice, once by each
     * listener, and only a successful task adds the topic to subscribedTopics.
     */
    public void subscribeToTopic2(final String topic)
    {
        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

        messaging.subscribeToTopic(topic).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                AppLogger.log(tag, String.format("Failed to subscribe to topic: %s", topic));
                ex.printStackTrace();
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(final Task<Void> task) {
                if (!task.isSuccessful()) {
                    AppLogger.log(tag, String.format("Failed to subscribe to topic: %s", topic));
                    return;
                }

                // The set changes only after the task completes, so isSubscribed stays false until
                // then.
                subscribedTopics.add(topic);
                AppLogger.log(tag, String.format("Subscribed to topic: %s", topic));
            }
        });
    }

    /**
     * True once this process has subscribed to the topic of the license's institution.
     */
    public boolean isSubscribed(final License license) {
        // The institution must match the topic string exactly for this to return true.
        return subscribedTopics.contains(license.institution);
    }

    /**
     * A null topic is ignored. Otherwise the topic leaves the set at once, without waiting for the
     * unsubscribe task, whose result is not observed.
     */
    public void unsubscribeFromTopic(final String topic)
    {
        if (topic != null)
        {
            final FirebaseMessaging messaging = FirebaseMessaging.getInstance();

            messaging.unsubscribeFromTopic(topic);
            subscribedTopics.remove(topic);
            AppLogger.log(tag, String.format("Unsubscribed from topic: %s", topic));
        }
    }
}
