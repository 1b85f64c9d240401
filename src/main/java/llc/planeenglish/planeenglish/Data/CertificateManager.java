/*
 * Issues, loads, stores and forwards award records for the signed-in user. A single shared
 * instance, built from the application context, holds a Volley queue for HTTP POSTs, Firestore and
 * Storage handles, and an SQS client that becomes available only after AWS mobile initialization
 * calls back. Every network method is asynchronous and answers through the caller's Handler with a
 * Bundle carrying a success flag and sometimes a state code, awards or a URI. Lookups scan the
 * shared PlaneEnglish.achievements list and cast each entry to Award; saveAchievement and
 * pushAchievementToQueue update that list and write it to the file store after their remote write
 * succeeds.
 */
package llc.planeenglish.planeenglish.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sqs.AmazonSQSAsyncClient;
import com.amazonaws.services.sqs.model.MessageAttributeValue;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import app.model.Award;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.Trip;
import app.generator.SpeechState;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import org.json.JSONObject;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.android.volley.DefaultRetryPolicy;

public class CertificateManager {
    private final String logTag = "CertificateManager";

    /**
     * Shared by every POST that requestCertificates and sendWingsCreditRequest issue; created once
     * in the constructor.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the application context, because getInstance passes context.getApplicationContext();
     * it supplies resource strings, preferences and the file store.
     */
    private Context context;
    /**
     * Private preferences file named by the PE_PREFERENCES resource; pushAchievementToQueue reads
     * a flag from it to choose the deduplication id.
     */
    private SharedPreferences preferences;
    /**
     * Stays null until the AWS initialize callback in the constructor runs; pushAchievementToQueue
     * checks for null before sending.
     */
    private AmazonSQSAsyncClient sqsClient;
    private FirebaseFirestore firestore;
    private FirebaseStorage storage;

    public enum WingsCreditStatus {
        WINGS_CREDIT_NOT_APPLICABLE,
        WINGS_CREDIT_NOT_ELIGIBLE,
        WINGS_CREDIT_ELIGIBLE,
        WINGS_CREDIT_CLAIMED;
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile CertificateManager instance = null;
    /**
     * Creates the instance on the first call and ignores the context on later calls; storing the
     * application context keeps the singleton from holding an Activity alive.
     */
    public static CertificateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new CertificateManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private CertificateManager(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), context.MODE_PRIVATE);

        requestQueue = Volley.newRequestQueue(context);

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();

        // Bind to the backend services
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
            @Override
            public void onResult(UserStateDetails result) {
                handleUserState(result);
            }

            @Override
            public void onError(Exception e) {
                // An initialization error is only printed, so sqsClient stays null for this
                // instance and later pushes report success false.
                e.printStackTrace();
            }

            // Runs from the initialize callback, so any push that arrives before it completes
            // finds sqsClient null; the credentials come from the same AWSMobileClient that was
            // just initialized.
            void handleUserState(UserStateDetails state) {
                state.getUserState();
                // Set up the AWS SQS client and set the region
                sqsClient = new AmazonSQSAsyncClient(AWSMobileClient.getInstance().getCredentials());
                sqsClient.setRegion(Region.getRegion("us-west-2"));
            }
        });
    }

    /**
     * With matches() the whole input must be wings_certificate_ followed by at least one
     * character, so wings_certificate_a matches and a bare wings_certificate_ does not.
     */
    public static final Pattern wingsCertificatePattern = Pattern.compile("wings_certificate_.+");

    /**
     * True when findAchievement finds a match, so the note may equal either the award's title or
     * its note.
     */
    public boolean hasAchievement(Award.AwardType awardType, String note, String subtitle) {
        return findAchievement(awardType, note, subtitle) != null;
    }

    /**
     * True when findAchievements returns at least one award with the given type, UUID and
     * subtitle.
     */
    public boolean hasAchievements(Award.AwardType awardType, UUID uuid, String subtitle) {
        return !findAchievements(awardType, uuid, subtitle).isEmpty();
    }

    /**
     * Resolves a download URL for certificates/<user id>/<pdfId>.pdf in Firebase Storage and posts
     * it under uri with success true; a failure sends only success false. For example, user u1 and
     * pdfId c7 resolve certificates/u1/c7.pdf.
     */
    public void requestCertificateUri(String pdfId, final Handler handler) {
        StorageReference ref = storage.getReference();
        ref.child(String.format("certificates/%s/%s.pdf", PlaneEnglish.currentUser.getUid(), pdfId.toString()))
                .getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("success", true);
                        bundle.putParcelable("uri", uri);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putSerializable("success", false);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        });
    }


    /**
     * Queries Firestore for the user's certificate documents, turns each into an Award and sends
     * the list under achievements with state ACHIEVEMENTS; it leaves PlaneEnglish.achievements
     * unchanged. With no signed-in user it answers at once with success false.
     */
    public void fetchAchievements(final Handler handler) {
        if (PlaneEnglish.currentUser == null) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putSerializable("state", AndroidContentManager.UpdateState.ACHIEVEMENTS);
            bundle.putBoolean("success", false);
            msg.setData(bundle);
            handler.sendMessage(msg);
            return;
        }

        if (PlaneEnglish.currentUser == null) {
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", false);
            msg.setData(bundle);
            handler.sendMessage(msg);
            return;
        }

        // Both filters must match: User must equal the current uid and Product must be ARSim, the
        // same values saveAchievement writes.
        firestore.collection("certificates")
                .whereEqualTo("User", PlaneEnglish.currentUser.getUid())
                .whereEqualTo("Product", "ARSim")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A task that failed with an exception takes neither branch here; the
                        // failure listener below reports it.
                        if (task.isSuccessful()) {
                            ArrayList<Award> achievements = new ArrayList<Award>();
                            for (QueryDocumentSnapshot doc : task.getResult()) {
                                // Each document is converted inside its own try, so a document
                                // that throws while being read is logged and left out while the
                                // rest of the list is still built.
                                try {
                                    Award a = null;
                                    Map<String, Object> data = doc.getData();
                                    if (data.containsKey("Type")) {
                                        try {
                                            // valueOf throws for a Type string that names no
                                            // AwardType constant; such documents become
                                            // CERTIFICATE awards whose note holds the raw type,
                                            // unless a Name field later replaces it.
                                            a = new Award(doc.getId(), Award.AwardType.valueOf(data.get("Type").toString()));
                                        } catch (Exception e) {
                                            a = new Award(doc.getId(), Award.AwardType.CERTIFICATE);
                                            a.setNote(data.get("Type").toString());
                                        }
                                    }
                                    // Each pair is a fallback: Timestamp wins over Time Completed,
                                    // Group Name over Content Name and Group Id over Content Id.
                                    // saveAchievement writes the Content and Time Completed names,
                                    // so awards saved from this device are read back through the
                                    // second choice.
                                    if (data.containsKey("Timestamp"))
                                        a.setStartDate(doc.getTimestamp("Timestamp").toDate());
                                    else if (data.containsKey("Time Completed"))
                                        a.setStartDate(doc.getTimestamp("Time Completed").toDate());
                                    if (data.containsKey("Time Submitted"))
                                        a.setEndDate(doc.getTimestamp("Time Submitted").toDate());
                                    if (data.containsKey("Group Name"))
                                        a.setTitle(data.get("Group Name").toString());
                                    else if (data.containsKey("Content Name"))
                                        a.setTitle(data.get("Content Name").toString());
                                    if (data.containsKey("Group Id"))
                                        a.setUuidText(data.get("Group Id").toString());
                                    else if (data.containsKey("Content Id"))
                                        a.setUuidText(data.get("Content Id").toString());
                                    if (data.containsKey("Institution"))
                                        a.setSubtitle(data.get("Institution").toString());
                                    // Score is kept in the award's duration and Attempts in its
                                    // timestamp, the fields saveAchievement and
                                    // pushAchievementToQueue read back. Either may arrive as a
                                    // Long or a numeric string, so "3" becomes 3L; any other type
                                    // leaves the field unset, and an unparsable string throws and
                                    // drops the document.
                                    if (data.containsKey("Score")) {
                                        Object score = data.get("Score");
                                        if (score instanceof Long)
                                            a.setDuration((long)score);
                                        else if (score instanceof String)
                                            a.setDuration(Long.parseLong(score.toString()));
                                    }
                                    if (data.containsKey("Attempts")) {
                                        Object attempts = data.get("Attempts");
                                        if (attempts instanceof Long)
                                            a.setTimestamp((long)attempts);
                                        else if (attempts instanceof String)
                                            a.setTimestamp(Long.parseLong(attempts.toString()));
                                    }
                                    // Name is read last, so it overrides a note that was set from
                                    // an unknown Type.
                                    if (data.containsKey("Name"))
                                        a.setNote(data.get("Name").toString());
                                    achievements.add(a);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("state", AndroidContentManager.UpdateState.ACHIEVEMENTS);
                            bundle.putBoolean("success", true);
                            bundle.putSerializable("achievements", achievements);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else if (task.isCanceled()) {
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("state", AndroidContentManager.UpdateState.ACHIEVEMENTS);
                            bundle.putBoolean("success", false);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("state", AndroidContentManager.UpdateState.ACHIEVEMENTS);
                        bundle.putBoolean("success", false);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Returns the first award in list order that meets all three tests, or null. For example, a
     * WINGS_CREDIT award with note C12 and subtitle S is found by findAchievement(WINGS_CREDIT,
     * "C12", "S").
     */
    public Award findAchievement(Award.AwardType awardType, String note, String subtitle) {
        // Every achievements entry must be an Award or null. The note may match either the title or
        // the note, and the subtitle must match exactly.
        for (Object obj : PlaneEnglish.achievements) {
            Award a = (Award) obj;
            if ((a != null)
                    && (a.awardType == awardType)
                    && (a.getTitle().equals(note) || a.getNote().equals(note))
                    && (a.getSubtitle().equals(subtitle))
            ) {
                return a;
            }
        }
        return null;
    }

    /**
     * Collects every award with the given type, an equal UUID and an equal subtitle; the set is
     * empty when nothing matches, and awards that compare equal are kept once.
     */
    public HashSet<Award> findAchievements(Award.AwardType awardType, UUID uuid, String subtitle) {
        HashSet<Award> found = new HashSet<Award>();
        for (Object obj : PlaneEnglish.achievements) {
            Award a = (Award) obj;
            if ((a != null)
                    && (a.awardType == awardType)
                    && (a.getUuid().equals(uuid))
                    && (a.getSubtitle().equals(subtitle))
            ) {
                found.add(a);
            }
        }
        return found;
    }

    /**
     * Posts one certificate request per entry in certificateTypes and sends a single message once
     * all have answered. Each success becomes a CERTIFICATE award whose id is the returned
     * certificate URL. The uuid argument only selects the attempts and score figures, while the
     * navaid supplies the group id, group name and the award's UUID and title.
     */
    public void requestCertificates(final UUID uuid, final Navaid navaid, final HashSet<String> certificateTypes, final String userName, final Handler handler) {
        // Counts answered requests of any outcome; whichever response brings the count to
        // certificateTypes.size() sends the one handler message. With three types, where two
        // succeed and the last to answer fails, the message carries success false and no awards.
        // An empty set sends no request and no message.
        final AtomicInteger requestCounter = new AtomicInteger(0);
        // Thread-safe list that gathers successful awards across responses; it is sent only when
        // the final answer is a success.
        final CopyOnWriteArrayList<Award> pendingAchievements = new CopyOnWriteArrayList<Award>();

        for (final String name : certificateTypes) {
            StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.PREF_CERTIFICATES_ENDPOINT), new Response.Listener<String>() {
                @Override
                public void onResponse(String jsonString) {
                    try {
                        JSONObject json = new JSONObject(jsonString);
                        int responseCode = json.getInt("code");
                        // Only a code field of 200 in the JSON body counts as success; any other
                        // code counts the request as answered with no award.
                        if (responseCode == 200) {
                            String url = json.getString("certificate");
                            Award achievement = new Award(url, Award.AwardType.CERTIFICATE);
                            achievement.setUuid(navaid.uuid);
                            achievement.setTitle(navaid.icao);
                            achievement.setStartDate(Calendar.getInstance().getTime());
                            achievement.setNote(name);
                            // The subtitle is the current content title even when the institution
                            // sent to the server was the navaid's ICAO.
                            achievement.setSubtitle(PlaneEnglish.contentManager.getContent().title);
                            pendingAchievements.add(achievement);
                            if (requestCounter.incrementAndGet() >= certificateTypes.size()) {
                                Message msg = handler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("success", true);
                                bundle.putSerializable("certificates", pendingAchievements);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        } else {
                            if (requestCounter.incrementAndGet() >= certificateTypes.size()) {
                                Message msg = handler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("success", false);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a missing field lands here and still counts as an
                        // answer, so the final message is still sent when this is the last
                        // response.
                        e.printStackTrace();
                        if (requestCounter.incrementAndGet() >= certificateTypes.size()) {
                            Message msg = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("success", false);
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // Network errors and timeouts count toward the total once the retry policy
                    // gives up.
                    if (requestCounter.incrementAndGet() >= certificateTypes.size()) {
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("success", false);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                // Volley calls this when it builds the form body, so the user, stats and history
                // are read at send time rather than when the request is queued.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", PlaneEnglish.currentUser.getUid());
                    params.put("user_name", userName);
                    params.put("group_id", navaid.uuid.toString());
                    params.put("group_name", navaid.icao);
                    params.put("certificate_type", "ifr_certificate");
                    params.put("certificate_name", name);
                    params.put("product", "ARSim");
                    // For the ARSim Lessons content the institution is the navaid's ICAO; for any
                    // other content it is the content title.
                    if (PlaneEnglish.contentManager.getContent().title.equals("ARSim Lessons"))
                        params.put("institution", navaid.icao);
                    else
                        params.put("institution", PlaneEnglish.contentManager.getContent().title);
                    params.put("platform", "Android");
                    try {
                        // Attempts come from the FlightPlan stored under uuid, with a floor of 1:
                        // a total of 0 sends "1" and a total of 4 sends "4". A missing entry or a
                        // value of another type throws and also sends "1".
                        FlightPlan p = (FlightPlan)PlaneEnglish.assignmentStats.get(uuid);
                        params.put("attempts", String.valueOf(p.getTotalCount() > 0 ? p.getTotalCount() : 1));
                    } catch (Exception e) {
                        params.put("attempts", "1");
                        e.printStackTrace();
                    }
                    try {
                        // The score is the altitude of the first entry in assignmentHistory, used
                        // only when that trip's uuid matches; an empty history throws and sends
                        // "0".
                        Trip x = (Trip) PlaneEnglish.assignmentHistory.get(0);
                        if ((x != null) && x.uuid.equals(uuid))
                            params.put("score", String.valueOf(x.altitude));
                        else
                            params.put("score", "0");
                    } catch (Exception e) {
                        params.put("score", "0");
                        e.printStackTrace();
                    }
                    return params;
                }
            };
            // A 30-second initial timeout, one retry and a backoff multiplier of 1.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    1,
                    1.0F
            ));
            requestQueue.add(request);
        }
    }

    /**
     * Uses the award's note as the course id, and the award's subtitle then selects which
     * WINGS_CREDIT record gets updated.
     */
    public void requestWingsCredit(final Award achievement, final String email, final Handler handler) {
        sendWingsCreditRequest(achievement, achievement.getNote(), email, handler);
    }

    /**
     * POSTs user id, course id and email. Every reply to the handler has state 2 and a success
     * flag; a reply whose JSON was read also carries the server message under code, and the
     * achievement is included when one was given.
     */
    public void sendWingsCreditRequest(final Award achievement, final String courseId, final String email, final Handler handler) {
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.PREF_WINGS_CREDIT_ENDPOINT), new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonString) {
                try {
                    JSONObject json = new JSONObject(jsonString);

                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putInt("state", 2);

                    // The lookup uses the institution name as subtitle unless an achievement is
                    // given, in which case the achievement's subtitle is used.
                    String subtitle = PlaneEnglish.contentManager.getContent().title;

                    if (achievement != null) {
                        bundle.putSerializable("achievement", achievement);
                        subtitle = achievement.getSubtitle();
                    }

                    String code = json.getString("message");
                    bundle.putString("code", code);

                    // Success needs an '=' and, after the first one, text equal to Success
                    // ignoring case: "result=SUCCESS" succeeds, while "Success" with no '=' and
                    // "result=Failed" do not.
                    int pos = code.indexOf("=");
                    if ((pos >= 0) && (code.substring(code.indexOf("=") + 1).equalsIgnoreCase("Success"))) {
                        bundle.putBoolean("success", true);
                        // The WINGS_CREDIT award is matched on course id and subtitle. If none is
                        // in achievements, nothing is saved.
                        Award a = findAchievement(Award.AwardType.WINGS_CREDIT, courseId, subtitle);
                        // The end date is set to now and saveAchievement rewrites the Firestore
                        // document; the handler message is sent without waiting for that write.
                        if (a != null) {
                            a.setEndDate(Calendar.getInstance().getTime());
                            saveAchievement(a);
                        }
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    // A body that is not JSON or has no message field lands here; the reply keeps
                    // state 2 and success false but has no code.
                    e.printStackTrace();
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("success", false);
                    bundle.putInt("state", 2);
                    if (achievement != null)
                        bundle.putSerializable("achievement", achievement);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putSerializable("success", false);
                bundle.putInt("state", 2);
                if (achievement != null)
                    bundle.putSerializable("achievement", achievement);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", PlaneEnglish.currentUser.getUid());
                params.put("course_id", courseId);
                params.put("email", email);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                1.0F
        ));
        requestQueue.add(request);
    }

    /**
     * Uses the course's wikiUrl as the course id; with no achievement, the lookup subtitle is the
     * current content title.
     */
    public void requestWingsCreditForCourse(final Navaid course, final String email, final Handler handler) {
        sendWingsCreditRequest(null, course.wikiUrl, email, handler);
    }

    /**
     * Writes the award to certificates/<award id> with set, replacing any document of that id,
     * under the field names fetchAchievements reads. Name, Type, the dates, Content Name, Content
     * Id and Institution are written only when present; Score, Attempts, Platform, Product and
     * User are written every time.
     */
    public void saveAchievement(final Award a) {
        try {
            Map<String, Object> achievementMap = new HashMap<String, Object>();

            if (a.getNote() != null)
                achievementMap.put("Name", a.getNote());
            if (a.awardType != null)
                achievementMap.put("Type", a.awardType.toString());
            // The text form of each date is tested, but the Date itself is stored, so Firestore
            // keeps a timestamp that fetchAchievements reads back with getTimestamp.
            if (a.getStartDateText() != null)
                achievementMap.put("Time Completed", a.getStartDate());
            if (a.getEndDateText() != null)
                achievementMap.put("Time Submitted", a.getEndDate());
            if (a.getTitle() != null)
                achievementMap.put("Content Name", a.getTitle());
            if (a.getUuid() != null)
                achievementMap.put("Content Id", a.getUuid().toString());
            if (a.getSubtitle() != null)
                achievementMap.put("Institution", a.getSubtitle());
            achievementMap.put("Score", a.getDuration());
            achievementMap.put("Attempts", a.getTimestamp());
            achievementMap.put("Platform", "Android");
            achievementMap.put("Product", "ARSim");
            achievementMap.put("User", PlaneEnglish.currentUser.getUid());

            firestore.collection("certificates")
                    .document(a.getId().toString())
                    .set(achievementMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            try {
                                AppLogger.log(logTag, "Added new achievement: " + a.getId());
                                // The achievements list is updated and persisted only after Firestore
                                // accepts the write. Errors in this step are swallowed.
                                PlaneEnglish.achievements.remove(a);
                                // When the same award object is saved again, removing it first
                                // keeps it from being listed twice, and it ends up at the end of
                                // the list.
                                PlaneEnglish.achievements.add(a);
                                // Persists the whole list under the PREF_ACHIEVEMENTS_KEY name so
                                // that it can be reloaded later.
                                FileObjectStore.writeObject(context, context.getString(R.string.PREF_ACHIEVEMENTS_KEY), PlaneEnglish.achievements);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            AppLogger.log(logTag, "Failed to add new achievement!");
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            // An exception while building the map, such as a null id or no signed-in user, is only
            // printed; no listener is attached and nothing is reported to any caller.
            e.printStackTrace();
        }
    }

    /** Answers pushAchievementToQueue on its handler: whether the achievement was pushed. */
    private static void reportPush(Handler handler, boolean success) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("state", 2);
        bundle.putBoolean("success", success);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Queues an email request for the award on SQS, then records the submission time in Firestore
     * and in the local list. When the user profile has no Email entry nothing happens, and no
     * handler message is sent.
     */
    public void pushAchievementToQueue(final Award a, final Handler handler) {
        if (SpeechState.userProfile.containsKey("Email")) {
            SendMessageRequest send_msg_request = new SendMessageRequest();
            send_msg_request.withQueueUrl(context.getString(R.string.PREF_ACHIEVEMENT_QUEUE_URL));
            // A fixed message group id places every push in one ordered group of the FIFO queue.
            send_msg_request.withMessageGroupId("SendAchievementEmail");
            send_msg_request.withMessageBody(a.getId().toString());
            // SQS drops a second message with the same deduplication id within its deduplication
            // interval, so pushing one award twice in quick succession queues one message; with
            // the skip-completion-check preference on, a random id lets each push through.
            send_msg_request.withMessageDeduplicationId(preferences.getBoolean(context.getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false) ? UUID.randomUUID().toString() : a.getId().toString());

            Map<String, MessageAttributeValue> attributeMap = new HashMap<String, MessageAttributeValue>();
            // The end date is set before sending and stays on the award even if the send fails or
            // sqsClient is null; on success it becomes the Time Submitted value written below.
            a.setEndDate(Calendar.getInstance().getTime());
            attributeMap.put("user", new MessageAttributeValue().withDataType("String").withStringValue(PlaneEnglish.currentUser.getUid()));
            attributeMap.put("email", new MessageAttributeValue().withDataType("String").withStringValue(SpeechState.userProfile.get("Email").toString()));
            attributeMap.put("type", new MessageAttributeValue().withDataType("String").withStringValue(a.awardType.toString()));
            attributeMap.put("product_platform", new MessageAttributeValue().withDataType("String").withStringValue("ARSim Android"));
            // String.valueOf turns a missing start date into the text null; score and attempts
            // carry the duration and timestamp fields that fetchAchievements filled from Score and
            // Attempts.
            attributeMap.put("time_completed", new MessageAttributeValue().withDataType("String").withStringValue(String.valueOf(a.getStartDateText())));
            attributeMap.put("content_score", new MessageAttributeValue().withDataType("String").withStringValue(String.valueOf(a.getDuration())));
            attributeMap.put("content_attempts", new MessageAttributeValue().withDataType("String").withStringValue(String.valueOf(a.getTimestamp())));
            if (a.getUuid() != null)
                attributeMap.put("content_id", new MessageAttributeValue().withDataType("String").withStringValue(a.getUuid().toString()));
            if (a.getTitle() != null)
                attributeMap.put("content_name", new MessageAttributeValue().withDataType("String").withStringValue(String.valueOf(a.getTitle())));

            send_msg_request.withMessageAttributes(attributeMap);

            // sqsClient is assigned only in the AWSMobileClient initialize callback; until that
            // callback has run, the handler gets success=false.
            if (sqsClient == null) {
                reportPush(handler, false);
                return;
            }
            // The SDK runs these callbacks on its own executor thread, so reportPush passes the
            // result back through the handler.
            sqsClient.sendMessageAsync(send_msg_request, new AsyncHandler<SendMessageRequest, SendMessageResult>() {
                @Override
                public void onSuccess(SendMessageRequest request, SendMessageResult sendMessageResult) {
                    try {
                        AppLogger.log(logTag, "SQS achievement push succeeded: " + sendMessageResult.getMessageId());
                        // update changes only Time Submitted and fails if the document does not
                        // exist; its result is not awaited, so success is reported either way.
                        firestore.collection("certificates").document(a.getId().toString()).update("Time Submitted", a.getEndDate());
                        PlaneEnglish.achievements.remove(a);
                        PlaneEnglish.achievements.add(a);
                        FileObjectStore.writeObject(context, context.getString(R.string.PREF_ACHIEVEMENTS_KEY), PlaneEnglish.achievements);
                        reportPush(handler, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reportPush(handler, false);
                    }
                }

                @Override
                public void onError(Exception error) {
                    AppLogger.log(logTag, "SQS achievement push error: " + error);
                    reportPush(handler, false);
                }
            });
        }
    }

    /**
     * Unlike findAchievement, only the award's note is compared with title, never its title, and
     * the subtitle must also be equal.
     */
    public boolean hasWingsCredit(String title, String subtitle) {
        for (Object obj : PlaneEnglish.achievements) {
            Award a = (Award) obj;
            if ((a != null)
                    && (a.awardType == Award.AwardType.WINGS_CREDIT)
                    && (a.getNote().equals(title))
                    && (a.getSubtitle().equals(subtitle))
            ) {
                return true;
            }
        }
        return false;
    }
}
