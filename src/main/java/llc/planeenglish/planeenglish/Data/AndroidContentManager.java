/*
 * Keeps the app's lesson, institution and airport content on the device and loads it into shared
 * in-memory stores, as a single instance per process. Update checks compare each cloud archive's
 * updated time with a time saved in preferences, download and unzip newer archives into the files
 * directory, and fetch individual airport files through Amplify storage. Every asynchronous result
 * goes back to a caller-supplied Handler as a Message whose Bundle carries an UpdateState under
 * "state", plus "update", "total" or "progress" values. loadAllContent parses the bundled assets,
 * the default lessons and the selected institution's folder into static fields on SpeechState and
 * the application class, then issues credit awards. markUpdating makes isContentReady false until
 * loadAllContent finishes, and credit, attempt and score checks read the content selected in
 * preferences through getContent.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.AirportRecord;
import app.model.Airport;
import app.model.NodeGroup;
import app.model.Assignment;
import app.model.AssignmentOrder;
import app.model.Attachment2;
import app.model.Award;
import app.model.ChartData;
import app.model.DownloadState;
import app.model.FirstAirportComparator;
import app.model.FlightPlan;
import app.model.Marker;
import app.model.Navaid;
import app.model.ReportStore;
import app.model.Station;
import app.model.User;

import app.generator.AirportDatabase;
import app.generator.AssignmentGenerator;
import app.generator.ScenarioJsonParser;
import app.generator.SpeechState;

import app.licensing.License;
import app.util.StringArrays;
import com.android.volley.toolbox.Volley;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageItem;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import org.json.JSONObject;

/**
 * Extends AirportDatabase and overrides findNodeGroup and getContent, so code that holds the base
 * type sees the content chosen by selectContent and the neighbour data parsed by loadAllContent.
 */
public class AndroidContentManager extends AirportDatabase {
    /**
     * Created once by getInstance and kept for the life of the process; it holds only the
     * application context.
     */
    private static AndroidContentManager instance;

    /**
     * Receives every credit award built by loadAllContent; it is also the source of the
     * certificate pattern used by isWingsCreditEligible.
     */
    private CertificateManager licenseDatabase;
    /**
     * Exactly eight file names. On a first install loadAirports compares each storage key,
     * lowercased, against this set: matching keys are downloaded at once, and any other .json key
     * outside resources is only recorded in SpeechState.tokens.
     */
    public static final HashSet jsonFileNames = new HashSet<>(Arrays.asList(new String[]{"kads.json", "klaf.json", "kmci.json", "knse.json", "kokb.json", "korf.json", "kpie.json", "krhv.json"}));
    private final String logTag = "ContentManager";
    /**
     * Reads assets, single files and whole directories into strings or maps for the parsers.
     */
    private TextFileReader fileHelper;
    /**
     * Used only by downloadMapConfig.
     */
    private RequestQueue requestQueue;
    /**
     * Always the application context, set by the private constructor, so holding it does not keep
     * an Activity alive.
     */
    private Context context;
    /**
     * Rebuilt on each checkModuleUpdates call and read again by that call's metadata callback to
     * start the download.
     */
    private StorageReference modulesRef;
    /**
     * Stores the database key, the selected content name, the archive update times and the saved
     * airport ETag map.
     */
    private SharedPreferences prefs;
    private StorageReference storageRoot;
    /**
     * Rebuilt on each checkAirportUpdates call and reused by its metadata callback to download the
     * archive.
     */
    private StorageReference airportsRef;
    private FirebaseFirestore firestore;
    /**
     * With totalDownloads, these count chart files queued and finished by
     * downloadAirportResources. The airport update is reported once completedDownloads reaches
     * totalDownloads, whether each file succeeded or failed.
     */
    private int completedDownloads = 0;
    private int totalDownloads = 0;
    /**
     * Set by markUpdating and cleared at the end of loadAllContent. isContentReady returns false
     * while it is set. The atomic type lets a reader on another thread see the newest value.
     */
    private AtomicBoolean updating;
    /**
     * Zero until the first progress event of downloadAirports; that one event sends PROGRESS_INIT,
     * and every later event sends PROGRESS_UPDATE.
     */
    private int progressInitCount = 0;
    /**
     * Running total of bytes in files already finished. It is added to the current file's byte
     * count so progress keeps growing across files: after a 500-byte file finishes, a second file
     * at 200 bytes reports 700.
     */
    private int bytesDownloaded = 0;

    // Delete a directory and everything underneath it
    private boolean deleteRecursively(File mDir) {
        // A missing directory skips the walk, and its final delete returns false.
        if(mDir.exists()) {
            AppLogger.log(logTag, String.format("Deleting %s...", mDir.getAbsolutePath()));
            // Children are removed depth-first because File.delete only removes a directory once
            // it is empty.
            File[] files = mDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) deleteRecursively(files[i]);
                else files[i].delete();
            }
        }

        // The result covers only the top directory. A child that could not be removed makes this
        // delete fail, and so the call returns false.
        return (mDir.delete());
    }

    /** Returns whether every entry was extracted. The archive is deleted either way. */
    boolean unzip(File path, Station inst) {
        // Any exception during extraction is caught below, so a partly extracted archive returns
        // false and leaves the files already written in place.
        try {
            final int BUFFER_SIZE = 2048;
            // The trailing separator makes the prefix check compare whole directory names, so a
            // path under a sibling such as "files2" does not pass for "files".
            final String baseDir = context.getFilesDir().getCanonicalPath() + File.separator;
            try (ZipInputStream in = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(
                            path)))) {
            ZipEntry entry;
            while((entry = in.getNextEntry()) != null) {
                // Entry names are resolved against the files directory, so an archive entry
                // "Modules/x.json" lands at <filesDir>/Modules/x.json.
                File f = new File(context.getFilesDir() + "/" + entry.getName());

                // getCanonicalPath collapses ".." segments, so an entry such as "../x" resolves
                // outside baseDir and is skipped, not written.
                if(!f.getCanonicalPath().startsWith(baseDir)) continue;

                // On Android a hidden file is one whose name starts with a dot, so dot-files in
                // the archive are never extracted.
                if(f.isHidden()) continue;

                if(entry.isDirectory()) {
                    // Directory entries only create folders; an existing folder is left as it is,
                    // with its contents.
                    if(!f.exists()) f.mkdirs();
                }
                else {
                    byte[] bytesIn = new byte[BUFFER_SIZE];
                    int read = 0;
                    // Parents are created for each file because an archive may list a file before,
                    // or without, its directory entry.
                    f.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(f);
                         BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE)) {

                    while((read = in.read(bytesIn, 0, BUFFER_SIZE)) != -1) dest.write(bytesIn, 0, read);

                    dest.flush();
                    dest.close();
                    }
                }
            }
            // The archive is deleted once every entry has been extracted. Any exception jumps to
            // the catch, which deletes it too, so the next check downloads it again.
            in.close();
            path.delete();
            }
            // Reached only after every entry has been read, with the archive already deleted
            // inside the try.
            return true;
        }
        catch (Exception e) { e.printStackTrace(); }
        path.delete();
        return false;
    }

    /** Answers an update check on its handler: whether new data of that kind was installed. */
    private static void reportUpdate(Handler updateProcessor, UpdateState state, boolean update) {
        // A fresh Bundle carries the two keys the update handler reads: "update" says whether new
        // data was installed, and "state" says which kind of update is answered.
        Message msg = updateProcessor.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("update", update);
        bundle.putSerializable("state", state);
        msg.setData(bundle);
        updateProcessor.sendMessage(msg);
    }

    /**
     * Double-checked locking: the common path avoids the lock, and the second null test inside the
     * lock stops two threads that both saw null from building two instances.
     */
    public static AndroidContentManager getInstance(Context context) {
        // The application context is passed on, so the singleton never holds the caller's Activity
        // or Service.
        if(instance == null) synchronized (AndroidContentManager.class) { if(instance == null) { instance = new AndroidContentManager(context.getApplicationContext()); } }
        return instance;
    }

    /**
     * Construction also installs the app-wide stores on PlaneEnglish and resets iconPaths, so it
     * must run before those fields are read.
     */
    private AndroidContentManager(Context applicationContext) {
        // Assigned first because every later line in the constructor reads resources or services
        // through it.
        context = applicationContext;
        // Starts empty; loadAllContent rebuilds it each time it runs.
        PlaneEnglish.iconPaths = new HashMap<>();
        updating = new AtomicBoolean(false);
        // The same named preferences file is opened again by name in loadAirports.
        prefs = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        storageRoot = FirebaseStorage.getInstance().getReference();
        firestore = FirebaseFirestore.getInstance();
        // A Volley queue made from the application context; downloadMapConfig adds its requests to
        // it.
        requestQueue = Volley.newRequestQueue(context);
        PlaneEnglish.dataStore = InstitutionManager.getInstance(context.getApplicationContext());
        PlaneEnglish.userDataStore = LicenseManager.getInstance(context.getApplicationContext());
        fileHelper = TextFileReader.getInstance(context.getApplicationContext());
        // Stores for institutions, licenses, text files and certificates are fetched as
        // singletons, so other code that calls the same getInstance methods shares them.
        licenseDatabase = CertificateManager.getInstance(context);
    }

    /**
     * Picks the content to show when none is valid. It walks the licenses in order and skips
     * expired ones and ones whose institution has no loaded content in SpeechState.sizes. A
     * non-visible institution goes to the first list. A visible one goes to the second only if it
     * has an icao, timezone or country. The first list wins, then the second, then the default
     * key. Example: visible A with icao set, then non-visible B: B is returned.
     */
    private String defaultContentName() {
        ArrayList<String> invalidContent = new ArrayList<>();
        ArrayList<String> validContent = new ArrayList<>();

        for(License license : PlaneEnglish.pendingItems)
            if(!PlaneEnglish.userDataStore.isExpired(license) && SpeechState.sizes.containsKey(license.institution)) {
                Station station = PlaneEnglish.dataStore.findInstitution(license.institution);

                // loadAllContent gives each non-visible institution its own store keyed by its
                // code, while visible ones share the default store, so preferring the first list
                // picks content that is separate from the default.
                if(station.visible) {
                    if (station.icao != null || station.timezone != null || station.country != null)
                        validContent.add(license.institution);
                }
                else invalidContent.add(license.institution);
            }

        if(invalidContent.size() > 0) return invalidContent.get(0);
        else if(validContent.size() > 0) return validContent.get(0);
        else return "ARSim Lessons";
    }

    /**
     * Checks the lesson's aliases in order; the first alias that matches the certificate pattern
     * decides, provided faa is set and no credit is yet recorded for wikiUrl. When faa equals
     * wikiUrl ignoring case the lesson must reach progress level 4, otherwise level 1, through
     * canEarnCredit on the named content. The skip-check preference makes either branch true. No
     * alias or no matching alias gives false.
     */
    private boolean isWingsCreditEligible(Navaid navaid, String name) {
        if (navaid.aliases != null && navaid.aliases.length > 0)
            for(String s : navaid.aliases)
                if (CertificateManager.wingsCertificatePattern.matcher(s).matches() && navaid.faa != null && !PlaneEnglish.certificateManager.hasWingsCredit(navaid.wikiUrl, name))
                    if (navaid.wikiUrl != null && navaid.faa != null && navaid.faa.equalsIgnoreCase(navaid.wikiUrl))
                        return (canEarnCredit(4, selectContent(name), navaid.name, navaid) || prefs.getBoolean(context.getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false));
                    else return (canEarnCredit(1, selectContent(name), navaid.name, navaid) || prefs.getBoolean(context.getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false));
        return false;
    }

    /**
     * Flattens every map in the document's "Lesson_Options" list into one attribute map, with
     * later maps overwriting earlier keys. It copies that map into the content's cacheMap, then
     * applies each known key to every lesson in the given units. An empty map returns false so the
     * caller keeps its groups as loaded. Any exception, including a bad cast or a non-numeric
     * count, returns false; lessons changed before the throw keep those changes.
     */
    private boolean applyLessonOptions(Map options, String lessonOwner, String lessonName, HashMap<String, User> units, String insitutionName) {
        try {
            HashMap<String, String> attributes = new HashMap<>();
            // Example: [{help_on: On}, {help_on: off}] leaves help_on = "off", so canEdit becomes
            // false.
            if(options.containsKey("Lesson_Options")) for(HashMap<String, String> lessonOptions : (ArrayList<HashMap<String, String>>)options.get("Lesson_Options")) for(Map.Entry<String, String> entry : lessonOptions.entrySet()) attributes.put(entry.getKey(), entry.getValue());

            // Throws if no content is loaded under this name, and that throw turns into a false
            // return.
            SpeechState.sizes.get(insitutionName).cacheMap = new HashMap<>(attributes);

            if(!attributes.isEmpty()) for(User unit : units.values()) for(Navaid lesson : (ArrayList<Navaid>) unit.tokens) {
                // Each switch accepts "On" or "Off" in any letter case; any other value leaves the
                // lesson field unchanged.
                if(attributes.containsKey("transcript_on"))
                    if(attributes.get("transcript_on").equalsIgnoreCase("On")) lesson.visible = true;
                    else if(attributes.get("transcript_on").equalsIgnoreCase("Off")) lesson.visible = false;

                if(attributes.containsKey("help_on"))
                    if(attributes.get("help_on").equalsIgnoreCase("On")) lesson.canEdit = true;
                    else if(attributes.get("help_on").equalsIgnoreCase("Off")) lesson.canEdit = false;

                // One number sets both level and version; "3" makes both 3. A non-numeric value
                // throws NumberFormatException.
                if(attributes.containsKey("attempts_count")) lesson.level = lesson.version = Integer.parseInt(attributes.get("attempts_count"));

                // These two options are stored on the lesson as the strings "true" and "false",
                // not as booleans.
                if(attributes.containsKey("radio_chatter_active"))
                    if(attributes.get("radio_chatter_active").equalsIgnoreCase("On")) lesson.summary = "true";
                    else if(attributes.get("radio_chatter_active").equalsIgnoreCase("Off")) lesson.summary = "false";

                if(attributes.containsKey("radio_chatter_allow_interruptions"))
                    if(attributes.get("radio_chatter_allow_interruptions").equalsIgnoreCase("On")) lesson.description = "true";
                    else if(attributes.get("radio_chatter_allow_interruptions").equalsIgnoreCase("Off")) lesson.description = "false";

                if(attributes.containsKey("isTrainerUnlockingAvailable"))
                    if(attributes.get("isTrainerUnlockingAvailable").equalsIgnoreCase("On")) lesson.tower.published = true;
                    else if(attributes.get("isTrainerUnlockingAvailable").equalsIgnoreCase("Off")) lesson.tower.published = false;

                if(attributes.containsKey("corrections_on"))
                    if(attributes.get("corrections_on").equalsIgnoreCase("On")) lesson.canView = true;
                    else if(attributes.get("corrections_on").equalsIgnoreCase("Off")) lesson.canView = false;
            }
            else return false;
        }
        catch (Exception e) { e.printStackTrace(); return false; }

        // True means at least one option was present and all were applied without error.
        return true;
    }

    // Check for valid network connection
    public boolean isNetworkAvailable() {
        // Returns true only when the active network has a cellular, Wi-Fi or Ethernet transport. A
        // missing service, no active network or any other transport gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if(capabilities != null)
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return true;
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return true;
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return true;
        }
        return false;
    }

    // Grab files from the cloud if necessary
    public void checkInstitutionUpdates(final Handler updateProcessor) {
        // Each license gets its own check. With no licenses a single "no update" message is
        // posted, so the handler still gets an answer.
        if(PlaneEnglish.pendingItems != null && !PlaneEnglish.pendingItems.isEmpty()) for(License license : PlaneEnglish.pendingItems) {
            final Station station = PlaneEnglish.dataStore.findInstitution(license.institution);
            // Expired licenses and institutions the data store cannot find are answered at once
            // with update=false, with no storage request.
            if (station == null || PlaneEnglish.userDataStore.isExpired(license)) {
                AppLogger.log(logTag, String.format("License for institution '%s' is expired or has no institution content. Skipping.", license.institution));
                Message msg = updateProcessor.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("update", false);
                bundle.putString("institution_name", license.institution);
                bundle.putSerializable("state", UpdateState.UPDATE_LESSON_INST);
                msg.setData(bundle);
                updateProcessor.sendMessage(msg);
                continue;
            }

            try {
                // Archive path: <platform>/<database key>/<institution folder>/Institution.zip.
                // The database key preference falls back to the production value, as in the module
                // and airport checks.
                StorageReference ref = storageRoot.child(String.format("%s/%s/%s/%s", context.getString(R.string.PREF_DATABASE_PLATFORM), prefs.getString(context.getString(R.string.PREF_DATABASE_KEY), context.getString(R.string.PREF_DATABASE_PROD)), station.folder, "Institution.zip"));

                AppLogger.log(logTag, String.format("Update check for %s", ref.getPath()));

                // MetadataSuccessListener gets the station, the reference and the handler, so it
                // can decide on and report the download; a failed metadata fetch, for example a
                // missing archive, reports no update.
                ref.getMetadata().addOnSuccessListener(new MetadataSuccessListener(this, station, ref, updateProcessor)).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        AppLogger.log(logTag, String.format("Update check failed for '%s': %s", station.code, exception.getMessage()));
                        Message msg = updateProcessor.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("update", false);
                        // This reports station.code, while the expired case reports
                        // license.institution.
                        bundle.putString("institution_name", station.code);
                        bundle.putSerializable("state", UpdateState.UPDATE_LESSON_INST);
                        msg.setData(bundle);
                        updateProcessor.sendMessage(msg);
                    }
                });
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        else {
            Message msg = updateProcessor.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("update", false);
            bundle.putSerializable("state", UpdateState.UPDATE_LESSON_INST);
            msg.setData(bundle);
            updateProcessor.sendMessage(msg);
        }
    }

    // Grab files from the cloud if necessary
    public void checkModuleUpdates(final Handler updateProcessor) {
        // Archive path: <platform>/<database key>/Modules.zip. The reference is kept in a field so
        // the success callback can start the download from it.
        modulesRef = storageRoot.child(String.format("%s/%s/%s", context.getString(R.string.PREF_DATABASE_PLATFORM), prefs.getString(context.getString(R.string.PREF_DATABASE_KEY), context.getString(R.string.PREF_DATABASE_PROD)), "Modules.zip"));
        modulesRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(final StorageMetadata metadata) {
                // Is there an update available?
                if(prefs.getLong(context.getString(R.string.PREF_MODULE_UPDATE_TIME_MS_KEY), 0) < metadata.getUpdatedTimeMillis()) try {
                    AppLogger.log(logTag, "Module update available. Downloading now...");
                    // Local modules are removed before the download starts, so hasLocalData is
                    // false until the new archive has been unzipped.
                    deleteModules();
                    final File tempFile = File.createTempFile("Modules", "zip");
                    modulesRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // unzip deletes the temp archive either way. The new time is saved
                            // only after a full extraction, so a failed extraction is tried again
                            // on the next check.
                            if(!unzip(tempFile, null)) {
                                reportUpdate(updateProcessor, UpdateState.UPDATE_LESSON, false);
                                return;
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            // apply writes asynchronously; the value is visible in prefs right
                            // away for later checks.
                            editor.putLong(context.getString(R.string.PREF_MODULE_UPDATE_TIME_MS_KEY), metadata.getUpdatedTimeMillis());
                            editor.apply();
                            reportUpdate(updateProcessor, UpdateState.UPDATE_LESSON, true);
                        }
                    }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {}
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            reportUpdate(updateProcessor, UpdateState.UPDATE_LESSON, false);
                        }
                    });
                }
                catch (Exception e) { e.printStackTrace(); }
                else {
                    AppLogger.log(logTag, "Module data is latest version.");
                    reportUpdate(updateProcessor, UpdateState.UPDATE_LESSON, false);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                reportUpdate(updateProcessor, UpdateState.UPDATE_LESSON, false);
            }
        });
    }

    public boolean hasLocalData() {
        // Both trees come from the two archives: Modules/Assignments from Modules.zip and
        // Airports/Airports from Airports.zip. Either one missing gives false.
        boolean hasLessons = new File(context.getFilesDir() + "/Modules/Assignments").exists(),
                hasAirports = new File(context.getFilesDir() + "/Airports/Airports").exists();
        return hasLessons && hasAirports;
    }

    public boolean isContentReady() {
        // Ready means no update is running, at least one content store is loaded, and the airport
        // list is not empty.
        return !updating.get() && !SpeechState.sizes.isEmpty() && !SpeechState.pending.isEmpty();
    }

    // Delete airport resources from storage
    public void deleteAirports() {
        try {
            // The in-memory airport list is cleared with the files, so parsed airports never
            // outlive their data on disk.
            if(SpeechState.pending != null) SpeechState.pending.clear();
            File unzipped = new File(context.getFilesDir() + "/Airports.zip");
            // The extracted tree goes first, then any Airports.zip left directly in the files
            // directory.
            deleteRecursively(new File(context.getFilesDir() + "/Airports"));
            unzipped.delete();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    // Delete an institutions course files from storage
    public void deleteInstitutionFiles(Station institution) {
        try {
            // Removes <filesDir>/<folder> and everything below it; a missing folder is not an
            // error.
            deleteRecursively(new File(String.format("%s/%s", context.getFilesDir(), institution.folder)));
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    // Delete course files from storage
    public void deleteModules() {
        try {
            File unzipped = new File(context.getFilesDir() + "/Modules.zip"),
                modules = new File(context.getFilesDir() + "/Modules");
            // The extracted tree goes first, then any Modules.zip left in the files directory;
            // exceptions are printed, not thrown.
            deleteRecursively(modules);
            unzipped.delete();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Queues one Amplify download per chart of every given airport. The context parameter shadows
     * the field, so files go under the caller's context files directory.
     */
    public void downloadAirportResources(Context context, final Handler updateProcessor, ArrayList<Airport> toDownload) {
        // All charts are counted before any download starts, so an early completion cannot reach
        // the total while files are still being queued.
        for(Airport airport : toDownload) {
            totalDownloads += airport.charts.size();
        }

        for(Airport airport : toDownload)
            for(ChartData chart : (Iterable<ChartData>) airport.charts.values()) {
                // The storage key is resources/<chart query>, and the file is written under
                // Airports/Airports/<key>, so charts end up in Airports/Airports/resources.
                String key = String.format("resources/%s", chart.query);

                Amplify.Storage.downloadFile(key, new File(context.getFilesDir() + "/Airports/Airports/" + key), StorageDownloadFileOptions.defaultInstance(), progress -> {
                    Message msg = updateProcessor.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("state", UpdateState.PROGRESS_UPDATE);
                    // "total" is the current file's size, while "progress" adds the bytes of all
                    // finished files. Example: after a 1000-byte file finishes, a second file at
                    // 300 of 2000 bytes sends progress 1300 with total 2000.
                    bundle.putLong("total", progress.getTotalBytes());
                    bundle.putLong("progress", progress.getCurrentBytes() + bytesDownloaded);
                    msg.setData(bundle);
                    updateProcessor.sendMessage(msg);

                    // A file's size is added to the running total once its current bytes equal its
                    // total bytes.
                    if(progress.getTotalBytes() == progress.getCurrentBytes()) bytesDownloaded += progress.getTotalBytes();
                }, result -> {
                    // Success and failure both count as finished, so one failed chart does not
                    // stop the completion report. The report still says update=true.
                    completedDownloads++;

                    // Only the callback that brings the count up to the total reports. With no
                    // charts to fetch, none is posted.
                    if(completedDownloads >= totalDownloads) {
                        reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, true);
                    }
                }, error -> {
                    try {
                        // Crashlytics reporting is wrapped so a failure while reporting cannot
                        // skip the counting below.
                        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                        crashlytics.setCustomKey("ACTION", "Download Airport Resources");
                        crashlytics.recordException(error);
                    }
                    catch (Exception e) { e.printStackTrace(); }

                    completedDownloads++;

                    if(completedDownloads >= totalDownloads) {
                        reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, true);
                    }

                    error.printStackTrace();
                    AppLogger.log("S3Utils", String.format("Download failure (%s): %s", key, error));
                });
            }
    }

    /**
     * Downloads the listed storage keys one at a time. Each success removes the head of the list
     * and calls this method again for the rest. After the last file, the whole airport directory
     * is parsed again and chart downloads start. An error ends the chain at that key.
     */
    public void downloadAirports(Context context, ArrayList<String> toDownload, final Handler updateProcessor) {
        if(!toDownload.isEmpty()) {
            String key = toDownload.get(0);
            // Each key is saved under Airports/Airports/<key> in the given context's files
            // directory.
            Amplify.Storage.downloadFile(key, new File(context.getFilesDir() + "/Airports/Airports/" + key), StorageDownloadFileOptions.defaultInstance(), progress -> {
                Message msg = updateProcessor.obtainMessage();
                Bundle bundle = new Bundle();
                // Only the first progress event of the instance sends PROGRESS_INIT. Its total is
                // the first file's size times 200, so a 5000-byte first file announces 1000000.
                if(progressInitCount == 0) {
                    bundle.putSerializable("state", UpdateState.PROGRESS_INIT);
                    bundle.putLong("total", progress.getTotalBytes() * 200);
                    msg.setData(bundle);
                    updateProcessor.sendMessage(msg);

                    progressInitCount++;
                }
                else {
                    bundle.putSerializable("state", UpdateState.PROGRESS_UPDATE);
                    bundle.putLong("total", progress.getTotalBytes());
                    bundle.putLong("progress", progress.getCurrentBytes() + bytesDownloaded);
                    msg.setData(bundle);
                    updateProcessor.sendMessage(msg);

                    // The file's size is folded into the running total once its event shows it
                    // complete. Later files then report progress on top of the bytes already
                    // fetched.
                    if (progress.getTotalBytes() == progress.getCurrentBytes())
                        bytesDownloaded += progress.getTotalBytes();
                }
            }, result -> {
                // The list is shared by the whole chain, so removing the head here is what moves
                // the download forward.
                toDownload.remove(0);

                // The recursive call only starts the next asynchronous download, so the list is
                // still non-empty when the check below runs. The reparse therefore happens only in
                // the callback for the final key.
                if(toDownload.size() != 0) downloadAirports(context, toDownload, updateProcessor);

                if(toDownload.isEmpty()) {
                    TextFileReader fileHelper = TextFileReader.getInstance(context.getApplicationContext());
                    String raw = fileHelper.readAsset("faa_airports.json");
                    // Local airport files are merged with the bundled airport asset into
                    // SpeechState.pending, and that new list is passed on so its charts get
                    // fetched.
                    downloadAirportResources(context, updateProcessor, SpeechState.pending = new ScenarioJsonParser().mergeAirportData(fileHelper.readDirectoryFiles(context.getFilesDir() + "/Airports/Airports"), raw));
                }

                AppLogger.log("S3Utils", "Successfully downloaded: " + result.getFile().getName());
            }, error -> {
                try {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("ACTION", "Download Airports");
                    crashlytics.recordException(error);
                }
                catch (Exception e) { e.printStackTrace(); }
                error.printStackTrace();
                AppLogger.log("S3Utils", String.format("Download failure (%s): %s", key, error));
            });
        }
    }

    // Grab airport files from the cloud if necessary
    public void checkAirportUpdates(final Handler updateProcessor) {
        // Cloud-only airports from the last listing are dropped before checking again.
        SpeechState.tokens.clear();
        String filePrefix = prefs.getString(context.getString(R.string.PREF_DATABASE_KEY), context.getString(R.string.PREF_DATABASE_PROD));
        AppLogger.log(logTag, "Using " + filePrefix + " database");

        // Archive path: <platform>/<database key>/Airports.zip, held in a field for the download
        // inside the callback.
        airportsRef = storageRoot.child(String.format("%s/%s/%s", context.getString(R.string.PREF_DATABASE_PLATFORM), filePrefix, "Airports.zip"));
        airportsRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(final StorageMetadata metadata) {
                // Is there an update available?
                if(prefs.getLong(context.getString(R.string.PREF_AIRPORT_UPDATE_TIME_MS_KEY), 0) < metadata.getUpdatedTimeMillis()) {
                    try {
                        AppLogger.log(logTag, "Airport update available. Downloading now...");
                        // Existing airport files and the in-memory list are removed before the
                        // download, so a failed download leaves no airport data until a later
                        // check succeeds.
                        deleteAirports();
                        final File tempFile = File.createTempFile("Airports", "zip");
                        Message msg = updateProcessor.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("state", UpdateState.PROGRESS_INIT);
                        // The archive size from the metadata sets the progress range before the
                        // first byte arrives.
                        bundle.putLong("total", metadata.getSizeBytes());
                        msg.setData(bundle);
                        updateProcessor.sendMessage(msg);
                        airportsRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // The time is saved only after full extraction, so a failed unzip
                                // is retried on the next check.
                                if(!unzip(tempFile, null)) {
                                    reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
                                    return;
                                }

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong(context.getString(R.string.PREF_AIRPORT_UPDATE_TIME_MS_KEY), metadata.getUpdatedTimeMillis());
                                editor.apply();
                                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, true);
                            }
                        }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // Events with no transferred bytes or an unknown total are
                                // dropped, so the handler never gets a zero-size range.
                                if(taskSnapshot.getBytesTransferred() > 0 && taskSnapshot.getTotalByteCount() > 0) {
                                    Message msg = updateProcessor.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("state", UpdateState.PROGRESS_UPDATE);
                                    bundle.putLong("total", taskSnapshot.getTotalByteCount());
                                    bundle.putLong("progress", taskSnapshot.getBytesTransferred());
                                    msg.setData(bundle);
                                    updateProcessor.sendMessage(msg);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
                            }
                        });

                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
                else {
                    AppLogger.log(logTag, "Airport data is latest version.");
                    reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
            }
        });
    }

    // Sum all possible credits for the active content
    public int sumCredits(String selectedContent, UUID unit) {
        // Adds up getTotalCount of each recorded progress entry, over all assignments under the
        // given unit in the content from getContent. Assignments with no stats, or a null entry,
        // add nothing. Any exception gives 0.
        try {
            int points = 0;
            AirportRecord query = new AirportRecord();
            query.parentGuid = unit;
            ArrayList<? extends Assignment> assignments = getContent().search(query);
            for(Assignment assignment : assignments)
                if(PlaneEnglish.assignmentStats.containsKey(assignment.id)) {
                    FlightPlan progress = (FlightPlan)PlaneEnglish.assignmentStats.get(assignment.id);
                    if(progress != null) points += progress.getTotalCount();
                }
            return points;
        }
        catch (Exception e) { e.printStackTrace(); return 0; }
    }

    // Sum all possible credits for the active content
    public int getCredits(UUID unit) {
        // Uses the selected content's title as the content name and sums for the given unit.
        return sumCredits(getContent().title, unit);
    }

    /**
     * Picks the content store for a name and fixes the saved choice when it is not usable. Null
     * goes to defaultContentName. The default key tries the best licensed institution while any
     * institution is available. Any other name stays only if it has a license, loaded content and
     * no expiry; otherwise defaultContentName replaces it. Example: a saved name whose license
     * expired is replaced and saved, and its store is returned.
     */
    public ReportStore selectContent(String attemptName) {
        try {
            // The course store is made lazily because it may not exist yet when this first runs.
            if(PlaneEnglish.courseStore == null) PlaneEnglish.courseStore = UserManager.getInstance(context.getApplicationContext());

            if(attemptName == null) {
                String contentName = defaultContentName();
                PlaneEnglish.courseStore.setSelectedContent(contentName);
                // The chosen name is saved before the lookup, so the next call starts from it.
                return (ReportStore) SpeechState.sizes.get(contentName);
            }

            if(attemptName.equals("ARSim Lessons")) {
                if(PlaneEnglish.dataStore.getAvailableInstitutions().size() > 0) {
                    AppLogger.log(logTag, String.format("Currently on default content, but valid institution content exists. Attempting to set content to '%s'", attemptName));

                    attemptName = defaultContentName();
                    try {
                        License sizeSettings = PlaneEnglish.userDataStore.findLicense(attemptName);
                        // Only a found, unexpired license switches away from the default.
                        // Otherwise control falls through to the default fallback at the end.
                        if(sizeSettings != null && !PlaneEnglish.userDataStore.isExpired(sizeSettings)) {
                            PlaneEnglish.courseStore.setSelectedContent(attemptName);
                            return (ReportStore) SpeechState.sizes.get(attemptName);
                        }
                    }
                    catch (Exception ex) { AppLogger.log(logTag, String.format("Could not load content for '%s': %s", attemptName, ex.getMessage())); }
                }
            }
            else try {
                License sizeSettings = PlaneEnglish.userDataStore.findLicense(attemptName);
                // Any one of the three checks failing is enough to replace the name.
                if(sizeSettings == null || !SpeechState.sizes.containsKey(attemptName) || PlaneEnglish.userDataStore.isExpired(sizeSettings)) {
                    attemptName = defaultContentName();
                    PlaneEnglish.courseStore.setSelectedContent(attemptName);
                }

                return (ReportStore) SpeechState.sizes.get(attemptName);
            }
            catch (Exception ex) { AppLogger.log(logTag, String.format("Could not load content for '%s': %s", attemptName, ex.getMessage())); }
        }
        catch (Exception e) { return (ReportStore) SpeechState.sizes.get("ARSim Lessons"); }

        try {
            // Reached when the default key was asked for and no licensed institution could replace
            // it, or when an inner step threw. The default is saved and returned.
            PlaneEnglish.courseStore.setSelectedContent("ARSim Lessons");
        }
        catch (Exception e) { }
        return (ReportStore) SpeechState.sizes.get("ARSim Lessons");
    }

    public void markUpdating() {
        // Call before a reload so isContentReady reports false until loadAllContent clears the
        // flag.
        updating.set(true);
    }

    /**
     * Rebuilds SpeechState.pending from local airport files and the bundled asset, then takes one
     * of three paths. If no cloud listing is held, local airports exist, and no airport archive
     * was ever installed (saved time 0), storage is listed and changed ETags are recorded. With no
     * local airports under the same conditions, a first install starts. Otherwise no update is
     * reported.
     */
    public void loadAirports(final Handler updateProcessor) {
        ScenarioJsonParser jsonHelper = new ScenarioJsonParser();
        String raw = fileHelper.readAsset("faa_airports.json");

        SpeechState.pending = jsonHelper.mergeAirportData(fileHelper.readDirectoryFiles(context.getFilesDir() + "/Airports/Airports"), raw);

        // Saved time 0 means the airport data did not come from an archive through
        // checkAirportUpdates.
        if(SpeechState.tokens.isEmpty() && !SpeechState.pending.isEmpty() && prefs.getLong(context.getString(R.string.PREF_AIRPORT_UPDATE_TIME_MS_KEY), 0) == 0) {
            SharedPreferences savedPreferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
            // The default is an empty JSON map, so Gson returns an empty map on first use and no
            // key counts as changed.
            String stagedMapString = savedPreferences.getString(context.getString(R.string.PREF_DATE_MODIFIED), new Gson().toJson(new HashMap<String, String>()));
            HashMap<String, String> stagedItems = new Gson().fromJson(stagedMapString, new TypeToken<HashMap<String, String>>() {}.getType());
            ArrayList<String> localAirportIds = new ArrayList<>();

            // Idents of airports already on the device, used to tell local files from cloud-only
            // ones.
            for(Airport airport : SpeechState.pending) localAirportIds.add(airport.ident);

            Amplify.Storage.list("", result -> {
                ArrayList<Airport> toDownload = new ArrayList<>();
                for(StorageItem item : result.getItems()) {
                    if (item.getKey().contains(".json")) {
                        Airport airport = new Airport();
                        // The ident holds the whole storage key, including ".json", for airports
                        // that are not downloaded.
                        airport.ident = item.getKey();
                        // A key counts as local when its text before ".json" matches a local ident
                        // exactly ("abcd.json" matches ident "abcd"), or when it sits under
                        // resources. A local key is recorded in SpeechState.airportUpdates only when a
                        // saved ETag exists and differs from the cloud's ETag.
                        if (localAirportIds.contains(item.getKey().substring(0, item.getKey().indexOf(".json"))) || item.getKey().contains("resources")) {
                            if(stagedItems != null && stagedItems.get(item.getKey()) != null && !stagedItems.get(item.getKey()).equals(item.getETag()))
                                SpeechState.airportUpdates.put(item.getKey(), item.getETag());
                        }
                        else toDownload.add(airport);
                    }
                }
                // Tokens are then marked available or not by loadAllContent from the license
                // store.
                SpeechState.tokens.addAll(toDownload);
                // Reports update=true even when nothing was added, as long as the listing
                // succeeded.
                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, true);
            }, error -> {
                try {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("ACTION", "List Initial Airports");
                    crashlytics.recordException(error);
                }
                catch (Exception ex) { ex.printStackTrace(); }
                error.printStackTrace();
                AppLogger.log("S3Utils", String.format("List failure: %s", error));

                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
            });
        }
        else if(SpeechState.tokens.isEmpty() && prefs.getLong(context.getString(R.string.PREF_AIRPORT_UPDATE_TIME_MS_KEY), 0) == 0) {
            // Filled inside the listing callback and saved as the ETag map that the first branch
            // compares against on later runs.
            HashMap<String, String> stagedFileMap = new HashMap<>();
            // List the files in the storage bucket
            Amplify.Storage.list("", result -> {
                ArrayList<String> toDownload = new ArrayList<>();
                ArrayList<Airport> cloudItems = new ArrayList<>();
                for (StorageItem item : result.getItems()) {
                    Airport airport = new Airport();
                    airport.ident = item.getKey();
                    // The comparison is on the lowercased key, so an upper-case key still matches.
                    // The original key is what gets downloaded.
                    if (jsonFileNames.contains(item.getKey().toLowerCase())) {
                        toDownload.add(item.getKey());
                        stagedFileMap.put(item.getKey(), item.getETag());
                    }
                    else if (item.getKey().contains(".json") && !item.getKey().contains("resources"))
                        cloudItems.add(airport);
                }

                String updatedStagedItems = new Gson().toJson(stagedFileMap);
                SharedPreferences.Editor editor = prefs.edit();
                // Only the downloaded files' ETags are saved. So later change checks in the first
                // branch can only flag those files.
                editor.putString(context.getString(R.string.PREF_DATE_MODIFIED), updatedStagedItems);
                editor.apply();

                SpeechState.tokens.addAll(cloudItems);
                // The download chain reports through downloadAirportResources once the last file
                // is in, so this callback posts nothing itself.
                downloadAirports(context, toDownload, updateProcessor);
            }, error -> {
                try {
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.setCustomKey("ACTION", "List Initial Airports");
                    crashlytics.recordException(error);
                }
                catch (Exception e) { e.printStackTrace(); }
                error.printStackTrace();
                AppLogger.log("S3Utils", String.format("List failure: %s", error));

                reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
            });
        }
        else {
            reportUpdate(updateProcessor, UpdateState.UPDATE_AIRPORT, false);
        }
    }

    // Load default content, then institutional data, and register paths
    public void loadAllContent() {
        // Rebuilt so icons from a previously selected institution do not stay when content
        // changes.
        PlaneEnglish.iconPaths = new HashMap<>();
        ScenarioJsonParser jsonHelper = new ScenarioJsonParser();
        // Kept for the whole load: the default airports and each institution's airports are merged
        // with this same asset.
        String raw = fileHelper.readAsset("faa_airports.json");

        // Read FAA data files
        SpeechState.airways = jsonHelper.parseAirways(fileHelper.readAsset("faa_airways.json"));
        SpeechState.artccNeighbors = jsonHelper.parseNeighbors(fileHelper.readAsset("artcc_data.json"));
        SpeechState.voices = jsonHelper.parseVoices(fileHelper.readAsset("voices.json"));
        // Rebuilt from local files; the selected institution's airports are appended further down.
        SpeechState.pending = jsonHelper.mergeAirportData(fileHelper.readDirectoryFiles(context.getFilesDir() + "/Airports/Airports"), raw);

        // Save AI training data
        SpeechState.topics = jsonHelper.parseTopics(fileHelper.readFileByPath(context.getFilesDir() + "/ai.json"));

        ArrayList<String> resourceDirectories = new ArrayList<>();
        // The resources directory is indexed before the map and icon lookups below, which look in
        // the same folders.
        jsonHelper.indexResourceFiles(fileHelper.listFiles(context.getFilesDir() + "/resources"));

        // Index default maps
        HashMap<String, ChartData> globalMap = jsonHelper.parseMapFiles(fileHelper.readFileByPath(context.getFilesDir() + "/globalMaps.json"), context.getFilesDir().toString());
        // Charts for the default content are stored under "default"; institutions add their own
        // entry under their code.
        SpeechState.chartsByContent.put("default", globalMap);
        try {
            // listFiles returns null when there is no resources folder. The loop then throws, the
            // empty catch absorbs it, and only the top folder is searched.
            for(File file : new File(String.format("%s/resources", context.getFilesDir())).listFiles())
                if(!file.isHidden() && file.isDirectory()) resourceDirectories.add(file.getName());
            AppLogger.log(logTag, String.format("Found %d resource subdirectories for general content", resourceDirectories.size()));
        }
        catch (Exception e) { }

        //Iterate through maps from globalMaps.json and point to the file path if it's available, otherwise just store the name.
        for(Map.Entry<String, ChartData> airport : globalMap.entrySet()) {
            // Lookup order: resources/<query>, then each direct subfolder in listing order, first
            // hit wins. Example: a query "a.png" found only in resources/maps becomes that
            // absolute path. With no hit the query stays as it is.
            String imagePath = String.format("%s/resources/%s", context.getFilesDir(), airport.getValue().query);
            File imageFile = new File(imagePath);

            // Try to find this resource in other directories too. Grab the first one you find.
            if(!imageFile.exists()) {
                boolean exists = false;
                for(String folder : resourceDirectories) {
                    imagePath = String.format("%s/resources/%s/%s", context.getFilesDir(), folder, airport.getValue().query);
                    imageFile = new File(imagePath);
                    exists = imageFile.exists();
                    if(exists) break;
                }
            }

            // The chart entry in the shared map is updated in place, so globalMap sees the same
            // change.
            if(imageFile.exists()) SpeechState.chartsByContent.get("default").get(airport.getKey()).query = imageFile.getAbsolutePath();
        }

        // Index and save image paths for quick retrieval
        HashMap<String, String> fileMap = jsonHelper.parseFileIndex(fileHelper.readFileByPath(String.format("%s/%s", context.getFilesDir(), "iconMap.json")));
        if(fileMap != null) for(String icon : fileMap.keySet()) {
            try {
                // Uses the same search order as charts. A missing icon is logged and left out of
                // iconPaths, and errors for one icon do not stop the others.
                File iconFile = new File(String.format("%s/resources/%s", context.getFilesDir(), fileMap.get(icon)));

                // Try to find this resource in other directories too. Grab the first one you find.
                if(!iconFile.exists()) {
                    boolean exists = false;
                    for(String folder : resourceDirectories) {
                        iconFile = new File(String.format("%s/resources/%s/%s", context.getFilesDir(), folder, fileMap.get(icon)));
                        exists = iconFile.exists();
                        if(exists) break;
                    }
                }

                if(iconFile.exists()) {
                    PlaneEnglish.iconPaths.put(icon, iconFile.getAbsolutePath());
                    AppLogger.log(logTag, String.format("Put %s (%s) into plane icon map for general content", icon, fileMap.get(icon)));
                }
                else AppLogger.log(logTag, String.format("FAILED to put %s (%s) into plane icon map for general content!", icon, fileMap.get(icon)));
            }
            catch (Exception e) { }
        }

        // Index and save cockpit info for quick retrieval
        if(new File(context.getFilesDir() + "/views.json").exists()) SpeechState.viewOptions = jsonHelper.parseViews(fileHelper.readFileByPath(context.getFilesDir() + "/views.json"));
        // Index and save cockpit info for quick retrieval
        if(new File(context.getFilesDir() + "/Views").exists()) {
            // The Views folder is read twice, once to index maps by view and once to index icons.
            SpeechState.panelsByView = jsonHelper.indexMapsByView(fileHelper.readDirectoryMaps(context.getFilesDir() + "/Views"), context.getFilesDir() + "/Views");
        }
        // Index view icons
        if(new File(context.getFilesDir() + "/Views").exists()) jsonHelper.indexIcons(fileHelper.readDirectoryMaps(context.getFilesDir() + "/Views"), context.getFilesDir() + "/Views");

        // A new default store replaces the old one on every load, so stores that pointed to the
        // old object no longer share it.
        SpeechState.sizes.put("ARSim Lessons", new ReportStore("ARSim Lessons", ""));

        // The four word lists come from text files in the files directory; institution files may
        // replace them below.
        SpeechState.sizes.get("ARSim Lessons").orderedList = jsonHelper.parseCallsignPrefixes(fileHelper.readFileByPath(context.getFilesDir() + "/callsign_prefixes.txt"));
        SpeechState.sizes.get("ARSim Lessons").excludedSet = jsonHelper.parseExcludedWords(fileHelper.readFileByPath(context.getFilesDir() + "/exclude.txt"));
        SpeechState.sizes.get("ARSim Lessons").typeMap = jsonHelper.parseHomophones(fileHelper.readFileByPath(context.getFilesDir() + "/homophones.txt"));
        SpeechState.sizes.get("ARSim Lessons").includedSet = jsonHelper.parseKeywords(fileHelper.readFileByPath(context.getFilesDir() + "/keywords.txt"));

        // Load information references
        String nodeResourceFile = String.format("%s/%s", context.getFilesDir(), "information_references.json");
        if(new File(nodeResourceFile).exists()) {
            HashMap<String, Attachment2> attachmentResources = jsonHelper.parseSources(fileHelper.readFileByPath(context.getFilesDir() + "/information_references.json"));
            for(String attachmentName : attachmentResources.keySet()) {
                // owner records which content owns each reference. An institution reference with
                // the same name later replaces this one.
                attachmentResources.get(attachmentName).owner = "ARSim Lessons";
                SpeechState.attachments.put(attachmentName, attachmentResources.get(attachmentName));
            }
        }

        // Now save all assignments and units
        SpeechState.sizes.get("ARSim Lessons").groupLists = jsonHelper.parseAssignmentGroups(fileHelper.readDirectoryMaps(context.getFilesDir() + "/Modules/Assignments"));
        SpeechState.sizes.get("ARSim Lessons").groups = jsonHelper.parseUnits(SpeechState.sizes.get("ARSim Lessons"), fileHelper.readFileByPath(context.getFilesDir() + "/groups.json"));
        for(ArrayList<Assignment> unit : (ArrayList<ArrayList<Assignment>>) SpeechState.sizes.get("ARSim Lessons").groupLists)
            for(Assignment assignment : unit) {
                // seenIds keeps each standard once; the contains test avoids duplicates.
                if(assignment.standard != null && !SpeechState.sizes.get("ARSim Lessons").seenIds.contains(assignment.standard)) SpeechState.sizes.get("ARSim Lessons").seenIds.add(assignment.standard);

                // Only assignments with no location set are classified, using the license store's
                // check against the default content.
                if(assignment.location == null)
                    if(PlaneEnglish.userDataStore.isAllowedFor(((ReportStore) SpeechState.sizes.get("ARSim Lessons")), assignment))
                        assignment.location = DownloadState.AVAILABLE;
                    else assignment.location = DownloadState.UNAVAILABLE;
            }

        // Units are sorted as whole lists first, then the assignments inside each unit.
        Collections.sort(SpeechState.sizes.get("ARSim Lessons").groupLists, new FirstAirportComparator(SpeechState.sizes.get("ARSim Lessons")));
        for(ArrayList<Assignment> unit : (ArrayList<ArrayList<Assignment>>) SpeechState.sizes.get("ARSim Lessons").groupLists) Collections.sort(unit, new AssignmentOrder());

        // Every lesson in every group is checked for credit eligibility. Each eligible one gets an
        // award with its group, average score and credit sum, and licenseDatabase saves it.
        for(Map.Entry<String, User> unit : (Set<Map.Entry<String, User>>) SpeechState.sizes.get("ARSim Lessons").groups.entrySet()) for(Navaid assignment : (ArrayList<Navaid>) unit.getValue().tokens) {
            if(isWingsCreditEligible(assignment, "ARSim Lessons")) {
                AppLogger.log(logTag, String.format("WINGS credit eligible for %s (Default Content)", assignment.icao));
                User dependencyGroup = SpeechState.sizes.get("ARSim Lessons").findGroupOf(assignment);
                Award wingsBadge = new Award(Award.AwardType.WINGS_CREDIT);
                // getAverageScore and sumCredits read from getContent, the selected content, with
                // this lesson's uuid as the unit.
                wingsBadge.init(dependencyGroup, assignment, getAverageScore("default", assignment.uuid));
                wingsBadge.setTitle(assignment.icao);
                // The timestamp field of the award holds the credit sum, not a time.
                wingsBadge.setTimestamp(sumCredits("default", assignment.uuid));
                if(assignment.wikiUrl != null) wingsBadge.setNote(assignment.wikiUrl);
                wingsBadge.setStartDate(Calendar.getInstance().getTime());
                wingsBadge.setSubtitle("ARSim Lessons");
                licenseDatabase.saveAchievement(wingsBadge);
            }
        }

        // A separate parser instance handles institution files from here on.
        ScenarioJsonParser institutionParser = new ScenarioJsonParser();

        StringBuilder accessCodes = new StringBuilder();
        // Each license runs inside its own try, so an exception for one institution is printed and
        // the loop moves on.
        for(License license : PlaneEnglish.pendingItems) try {
            if(PlaneEnglish.userDataStore.isExpired(license)) {
                AppLogger.log(logTag, String.format("License for institution '%s' is expired. Skipping.", license.institution));
                continue;
            }

            String mapKey;
            Station institution = PlaneEnglish.dataStore.findInstitution(license.institution);

            // A non-visible institution gets its own store under its code. A visible one is mapped
            // to the shared default store, and mapKey becomes the default key.
            if(!institution.visible) SpeechState.sizes.put(mapKey = institution.code, new ReportStore(institution.code, institution.altName));
            else {
                SpeechState.sizes.put(institution.code, SpeechState.sizes.get("ARSim Lessons"));
                mapKey = "ARSim Lessons";
            }

            // Only the store that matches the saved selection is loaded further, with the default
            // key when none is saved. Example: a visible institution under a saved selection of
            // its own code has mapKey set to the default key, so it is skipped.
            if(!mapKey.equals(prefs.getString(context.getString(R.string.PREF_CONTENT_DISPLAY_KEY), "ARSim Lessons"))) {
                AppLogger.log(logTag, String.format("Institution '%s' is not the actively selected content. Skipping.", mapKey));
                continue;
            }

            try {
                // Codes are collected as "A, B, " and the last separator is trimmed after the
                // loop.
                if (institution.code != null) accessCodes.append(institution.code).append(", ");
                AppLogger.log(logTag, String.format("User has valid license for %s: %s", institution.code, license.id));

                // The institution's config is read from <filesDir>/<folder>/institution.json
                // before its fields are read below.
                institutionParser.loadInstitutionConfig(institution, context.getFilesDir() + "/" + institution.folder + "/institution.json", fileHelper.readFileByPath(context.getFilesDir() + "/" + institution.folder + "/institution.json"));

                // Owner name, entry count and owner code are filled only while unset, so in the
                // shared default store the first institution's values stay.
                if (SpeechState.sizes.get(mapKey).ownerName == null) {
                    SpeechState.sizes.get(mapKey).ownerName = institution.remarks;
                    SpeechState.sizes.get(mapKey).entryCount = institution.rank;
                }

                if (SpeechState.sizes.get(mapKey).ownerCode == null)
                    SpeechState.sizes.get(mapKey).ownerCode = institution.state;

                // The institution's altName is used as the folder for its text files. Each file
                // that exists replaces the matching list in the store, the shared default store
                // included.
                String toCheck = String.format("%s/%s", institution.altName, "callsign_prefixes.txt");
                if (new File(toCheck).exists()) {
                    AppLogger.log(logTag, String.format("Loading callsigns from institution file: %s", toCheck));
                    SpeechState.sizes.get(mapKey).orderedList = institutionParser.parseCallsignPrefixes(fileHelper.readFileByPath(toCheck));
                }

                toCheck = String.format("%s/%s", institution.altName, "exclude.txt");
                if (new File(toCheck).exists()) {
                    AppLogger.log(logTag, String.format("Loading excluded words from institution file: %s", toCheck));
                    SpeechState.sizes.get(mapKey).excludedSet = institutionParser.parseExcludedWords(fileHelper.readFileByPath(toCheck));
                }

                toCheck = String.format("%s/%s", institution.altName, "homophones.txt");
                if (new File(toCheck).exists()) {
                    AppLogger.log(logTag, String.format("Loading homophones from institution file: %s", toCheck));
                    SpeechState.sizes.get(mapKey).typeMap = institutionParser.parseHomophones(fileHelper.readFileByPath(toCheck));
                }

                toCheck = String.format("%s/%s", institution.altName, "keywords.txt");
                if (new File(toCheck).exists()) {
                    AppLogger.log(logTag, String.format("Loading keywords from institution file: %s", toCheck));
                    SpeechState.sizes.get(mapKey).includedSet = institutionParser.parseKeywords(fileHelper.readFileByPath(toCheck));
                }

                toCheck = String.format("%s/%s", institution.altName, "information_references.json");
                if (new File(toCheck).exists()) {
                    AppLogger.log(logTag, String.format("Loading information resources from institution file: %s", toCheck));
                    // References are stored under the institution's code as owner, replacing any
                    // default reference with the same name.
                    HashMap<String, Attachment2> attachmentResources = institutionParser.parseSources(fileHelper.readFileByPath(toCheck));
                    for (String attachmentName : attachmentResources.keySet()) {
                        attachmentResources.get(attachmentName).owner = institution.code;
                        SpeechState.attachments.put(attachmentName, attachmentResources.get(attachmentName));
                    }
                }

                // Load the institution's airports and maps
                HashMap airportFiles = fileHelper.readDirectoryFiles(context.getFilesDir() + "/" + institution.folder + "/Airports");
                ArrayList<Airport> institutionalAirports = institutionParser.mergeAirportData(airportFiles, raw);
                SpeechState.pending.addAll(institutionalAirports);

                // Institution charts are keyed under its code, and their paths resolve against the
                // institution's altName resources.
                HashMap<String, ChartData> institutionalMap = institutionParser.parseMapFiles(fileHelper.readFileByPath(context.getFilesDir() + "/" + institution.folder + "/globalMaps.json"), context.getFilesDir() + "/" + institution.folder);
                SpeechState.chartsByContent.put(institution.code, institutionalMap);

                //Iterate through maps from globalMaps.json and point to the file path if it's available, otherwise just store the name.
                resourceDirectories = new ArrayList<>();
                try {
                    for (File file : new File(String.format("%s/resources", institution.altName)).listFiles())
                        if (!file.isHidden() && file.isDirectory())
                            resourceDirectories.add(file.getName());
                    AppLogger.log(logTag, String.format("Found %d resource subdirectories for %s", resourceDirectories.size(), institution.code));
                } catch (Exception e) {
                }

                for (Map.Entry<String, ChartData> airport : institutionalMap.entrySet()) {
                    String imagePath = String.format("%s/resources/%s", institution.altName, airport.getValue().query);
                    File imageFile = new File(imagePath);

                    // Try to find this resource in other directories too. Grab the first one you find.
                    if (!imageFile.exists()) {
                        boolean exists = false;
                        for (String folder : resourceDirectories) {
                            imagePath = String.format("%s/resources/%s/%s", institution.altName, folder, airport.getValue().query);
                            imageFile = new File(imagePath);
                            exists = imageFile.exists();
                            if (exists) break;
                        }
                    }

                    if (imageFile.exists())
                        SpeechState.chartsByContent.get(institution.code).get(airport.getKey()).query = imageFile.getAbsolutePath();
                }

                // Save all cockpit info for quick retrieval
                if (new File(context.getFilesDir() + "/" + institution.folder + "/views.json").exists())
                    SpeechState.viewOptions = institutionParser.parseViews(fileHelper.readFileByPath(context.getFilesDir() + "/" + institution.folder + "/views.json"));
                if (new File(context.getFilesDir() + "/" + institution.folder + "/resources").exists() && new File(context.getFilesDir() + "/" + institution.folder + "/resources").isDirectory())
                    try {
                        institutionParser.indexResourceFiles(fileHelper.listFiles(context.getFilesDir() + "/" + institution.folder + "/resources"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                if (new File(context.getFilesDir() + "/" + institution.folder + "/Views").exists()) {
                    SpeechState.panelsByView = institutionParser.indexMapsByView(fileHelper.readDirectoryMaps(context.getFilesDir() + "/" + institution.folder + "/Views"), context.getFilesDir() + "/" + institution.folder + "/Views");
                }
                if (new File(context.getFilesDir() + "/" + institution.folder + "/Views").exists() && new File(context.getFilesDir() + "/" + institution.folder + "/Views").isDirectory())
                    try {
                        institutionParser.indexIcons(fileHelper.readDirectoryMaps(context.getFilesDir() + "/" + institution.folder + "/Views"), context.getFilesDir() + "/" + institution.folder + "/Views");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                // Save home screen info for quick retrieval
                if (new File(context.getFilesDir() + "/" + institution.folder + "/home_config.json").exists())
                    SpeechState.sizes.get(mapKey).entriesByKey = institutionParser.parseHeaders(fileHelper.readFile(new File(context.getFilesDir() + "/" + institution.folder + "/home_config.json")));

                // Save AI training data
                if (new File(context.getFilesDir() + "/" + institution.folder + "/ai.json").exists()) {
                    SpeechState.topics = institutionParser.parseTopics(fileHelper.readFile(new File(context.getFilesDir() + "/" + institution.folder + "/ai.json")));
                }

                // Save assignment info
                if (new File(context.getFilesDir() + "/" + institution.folder + "/groups.json").exists()) {
                    HashMap<String, User> units = institutionParser.parseUnits(SpeechState.sizes.get(mapKey), fileHelper.readFile(new File(context.getFilesDir() + "/" + institution.folder + "/groups.json")));
                    for (Map.Entry<String, User> unit : units.entrySet()) {
                        // Each lesson's tower is set to the institution so options applied later,
                        // such as the published flag, reach the Station.
                        for (Navaid assignment : (ArrayList<Navaid>) unit.getValue().tokens)
                            assignment.tower = institution;

                        if (SpeechState.sizes.get(mapKey).groups.containsKey(unit.getKey())) {
                            if (unit.getValue().displayName != null && !unit.getValue().displayName.isEmpty())
                                SpeechState.sizes.get(mapKey).getGroup(unit.getKey()).displayName = unit.getValue().displayName;
                            SpeechState.sizes.get(mapKey).getGroup(unit.getKey()).tokens.addAll(unit.getValue().tokens);
                            Collections.sort(SpeechState.sizes.get(mapKey).getGroup(unit.getKey()).tokens);
                        } else {
                            SpeechState.sizes.get(mapKey).groups.put(unit.getKey(), unit.getValue());

                            if (unit.getValue().displayName != null && !unit.getValue().displayName.isEmpty())
                                SpeechState.sizes.get(mapKey).getGroup(unit.getKey()).displayName = unit.getValue().displayName;
                        }
                    }

                    // The institution's document is fetched asynchronously. Its callback runs
                    // after this method has returned and may change the store after isContentReady
                    // has become true.
                    DocumentReference docRef = firestore.collection("institutions").document(license.institution);
                    docRef.get()
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            })
                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful()) {
                                        DocumentSnapshot document = task.getResult();
                                        if (document != null && document.exists()) {
                                            // When options were applied, the store's groups are
                                            // cleared and rebuilt from this institution's units
                                            // alone, which drops any groups merged in before.
                                            if (applyLessonOptions(task.getResult().getData(), license.institution, null, units, mapKey)) {
                                                SpeechState.sizes.get(mapKey).groups.clear();

                                                for (String unitKey : units.keySet()) {
                                                    User unit = units.get(unitKey);
                                                    for (Navaid assignment : (ArrayList<Navaid>) unit.tokens)
                                                        assignment.tower = institution;

                                                    if (SpeechState.sizes.get(mapKey).groups.containsKey(unitKey)) {
                                                        if (unit.displayName != null && !unit.displayName.isEmpty())
                                                            SpeechState.sizes.get(mapKey).getGroup(unitKey).displayName = unit.displayName;
                                                        SpeechState.sizes.get(mapKey).getGroup(unitKey).tokens.addAll(unit.tokens);
                                                        Collections.sort(SpeechState.sizes.get(mapKey).getGroup(unitKey).tokens);
                                                    } else {
                                                        SpeechState.sizes.get(mapKey).groups.put(unitKey, unit);

                                                        if (unit.displayName != null && !unit.displayName.isEmpty())
                                                            SpeechState.sizes.get(mapKey).getGroup(unitKey).displayName = unit.displayName;
                                                    }
                                                }
                                            }

                                            try {
                                                // Only a Boolean true under "Custom_Units" sets the
                                                // flag; any other type or value leaves it.
                                                if (task.getResult().getData().containsKey("Custom_Units") && task.getResult().getData().get("Custom_Units") instanceof Boolean && (Boolean) task.getResult().getData().get("Custom_Units"))
                                                    SpeechState.sizes.get(mapKey).customUnits = true;
                                            } catch (Exception firestoreException) { }
                                        }
                                    }
                                }
                            });

                    try {
                        // Downloads custom_units/<institution>.json to a temp file. The store's
                        // file is set when the task completes, whether it succeeded or failed.
                        final StorageReference modifiedModuleRef = storageRoot.child(String.format("%s/%s", "custom_units", license.institution + ".json"));
                        final File tempFile = File.createTempFile(license.institution, ".json");
                        modifiedModuleRef.getFile(tempFile).addOnCompleteListener(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                SpeechState.sizes.get(mapKey).file = tempFile;
                            }
                        });
                    } catch (Exception e) {
                    }
                }

                // Institution assignments are classified like the defaults, tagged with the
                // institution's code as source, and appended to the store's lists.
                ArrayList<ArrayList<Assignment>> customAssignments = institutionParser.parseAssignmentGroups(fileHelper.readDirectoryMaps(context.getFilesDir() + "/" + institution.folder + "/Assignments"));
                for (ArrayList<Assignment> unit : customAssignments)
                    for (Assignment assignment : unit) {
                        if (assignment.standard != null && !SpeechState.sizes.get(mapKey).seenIds.contains(assignment.standard))
                            SpeechState.sizes.get(mapKey).seenIds.add(assignment.standard);
                        if (assignment.location == null)
                            if (PlaneEnglish.userDataStore.isAllowedFor(((ReportStore) SpeechState.sizes.get(mapKey)), assignment))
                                assignment.location = DownloadState.AVAILABLE;
                            else assignment.location = DownloadState.UNAVAILABLE;
                        assignment.source = institution.code;
                    }
                SpeechState.sizes.get(mapKey).groupLists.addAll(customAssignments);

                // Add plane icon hotspot images
                if (institution.attributes != null) {
                    // Institution icons go into the same iconPaths and replace default entries
                    // with the same name.
                    for (String icon : (Iterable<String>) institution.attributes.keySet()) {
                        try {
                            // Searches the institution's resources folder, then its subfolders,
                            // the same way as default icons.
                            File iconFile = new File(String.format("%s/resources/%s", institution.altName, institution.attributes.get(icon)));

                            // Try to find this resource in other directories too. Grab the first one you find.
                            if (!iconFile.exists())
                                for (String folder : resourceDirectories) {
                                    iconFile = new File(String.format("%s/resources/%s/%s", institution.altName, folder, institution.attributes.get(icon)));
                                    if (iconFile.exists()) break;
                                }

                            if (iconFile.exists()) {
                                PlaneEnglish.iconPaths.put(icon, iconFile.getAbsolutePath());
                                AppLogger.log(logTag, String.format("Put %s (%s) into plane icon map for %s", icon, institution.attributes.get(icon), institution.code));
                            } else
                                AppLogger.log(logTag, String.format("FAILED to put %s (%s) into plane icon map for %s!", icon, institution.attributes.get(icon), institution.code));
                        } catch (Exception e) {
                        }
                    }
                }

                // Sorted again because institution units and assignments were appended after the
                // default sort.
                Collections.sort(SpeechState.sizes.get(mapKey).groupLists, new FirstAirportComparator(SpeechState.sizes.get(mapKey)));
                for (ArrayList<Assignment> unit : (ArrayList<ArrayList<Assignment>>) SpeechState.sizes.get(mapKey).groupLists)
                    Collections.sort(unit, new AssignmentOrder());

                for (Map.Entry<String, User> unit : (Set<Map.Entry<String, User>>) SpeechState.sizes.get(mapKey).groups.entrySet())
                    for (Navaid assignment : (ArrayList<Navaid>) unit.getValue().tokens)
                        if (isWingsCreditEligible(assignment, mapKey)) {
                            AppLogger.log(logTag, String.format("WINGS credit eligible for %s (%s)", assignment.icao, mapKey));
                            User dependencyGroup = SpeechState.sizes.get(mapKey).findGroupOf(assignment);
                            Award wingsBadge = new Award(Award.AwardType.WINGS_CREDIT);
                            wingsBadge.init(dependencyGroup, assignment, getAverageScore(mapKey, assignment.uuid));
                            // An institution award's title prefers fax and falls back to icao; its
                            // subtitle is the store key.
                            if(assignment.fax != null) wingsBadge.setTitle(assignment.fax);
                            else wingsBadge.setTitle(assignment.icao);
                            wingsBadge.setTimestamp(sumCredits(mapKey, assignment.uuid));
                            if(assignment.wikiUrl != null) wingsBadge.setNote(assignment.wikiUrl);
                            wingsBadge.setStartDate(Calendar.getInstance().getTime());
                            wingsBadge.setSubtitle(mapKey);
                            licenseDatabase.saveAchievement(wingsBadge);
                        }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Drops the trailing ", " so "A, B, " becomes "A, B". An empty builder stays empty.
        if(accessCodes.length() > 2) accessCodes.setLength(accessCodes.length() - 2);
        FirebaseCrashlytics.getInstance().setCustomKey("institutions", accessCodes.toString());

        // Airports without a detail state are marked available when licensed, otherwise
        // unavailable. Cloud-only airports in tokens get the same check.
        for(Airport airport : (ArrayList<Airport>) SpeechState.pending)
            if(airport.detail == null)
                if (PlaneEnglish.userDataStore.isLicensed(airport)) airport.detail = DownloadState.AVAILABLE;
                else airport.detail = DownloadState.UNAVAILABLE;

        for(Airport airport : (ArrayList<Airport>) SpeechState.tokens)
            if(airport.detail == null)
                if (PlaneEnglish.userDataStore.isLicensed(airport)) airport.detail = DownloadState.AVAILABLE;
                else airport.detail = DownloadState.UNAVAILABLE;

        // The final airport order is set once all institution airports have been appended.
        Collections.sort(SpeechState.pending, new PinnedFirstComparator(context));

        // Cleared after all synchronous loading; the Firestore and custom-unit callbacks may still
        // change content later.
        updating.set(false);

        // The generator is created from this instance once content is in place.
        SpeechState.engine = AssignmentGenerator.getInstance(this);

        try {
            System.gc();
        }
        catch (Exception e) { }
    }

    public void downloadMapConfig(Marker tileTemplate, Handler updateProcessor) {
        // URL: <map endpoint>/<template text>/<map json file name>.
        String mapConfigURL = String.format("%s/%s/%s", context.getString(R.string.PREF_MAP_DATA_ENDPOINT), tileTemplate.text, context.getString(R.string.PREF_MAP_DATA_JSON_FILE));
        // Method 0 is Volley's GET. The response string is parsed as JSON and applied to the given
        // template object itself.
        StringRequest postJsonObjectRequest = new StringRequest(0, mapConfigURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonConfig = new JSONObject(response);
                    // Zoom limits fill only values not already positive. Tile size, image type and
                    // name always replace the template's values when present.
                    if(tileTemplate.scaleX <= 0 && jsonConfig.has("max_zoom")) tileTemplate.scaleX = jsonConfig.getInt("max_zoom");
                    if(tileTemplate.scaleY <= 0 && jsonConfig.has("min_zoom")) tileTemplate.scaleY = jsonConfig.getInt("min_zoom");
                    if(jsonConfig.has("tile_size")) tileTemplate.size = jsonConfig.getInt("tile_size");
                    if(jsonConfig.has("image_type")) tileTemplate.color = jsonConfig.getString("image_type");
                    if(jsonConfig.has("name")) tileTemplate.fontName = jsonConfig.getString("name");

                    Message msg = updateProcessor.obtainMessage();
                    Bundle bundle = new Bundle();
                    // Map messages use "success", "configuration" and "error" keys, not the
                    // "state" key of update messages.
                    bundle.putBoolean("success", true);
                    bundle.putSerializable("configuration", tileTemplate);
                    msg.setData(bundle);
                    updateProcessor.sendMessage(msg);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Message msg = updateProcessor.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("success", false);
                    bundle.putString("error", e.getMessage());
                    msg.setData(bundle);
                    updateProcessor.sendMessage(msg);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Message msg = updateProcessor.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean("success", false);
                bundle.putString("error", error.getMessage());
                msg.setData(bundle);
                updateProcessor.sendMessage(msg);
            }
        }) {};

        // 30-second timeout and one retry. With a backoff multiplier of 1.0, Volley doubles the
        // timeout for the retry.
        postJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
        requestQueue.add(postJsonObjectRequest);
    }

    // Check whether the assignments of the trainer lessons named @lessonName meet the required @minimumScore
    public boolean canEarnCredit(int minimumScore, ReportStore docket, String lessonName, Navaid dependentCreditInstance) {
        // Gathers the AVAILABLE assignments under every TRAINER lesson whose name equals
        // lessonName. If none are found and the dependent lesson's faa equals its wikiUrl, every
        // assignment with that code in the selected content is used. Each assignment must have
        // stats and a first count at least its parent's required count. Assignments under the
        // dependent lesson must also reach minimumScore in progress level. An empty set gives
        // true.
        ArrayList<Assignment> registeredAssignments = new ArrayList<>();
        for(Navaid trainer : (ArrayList<Navaid>) docket.getGroup("TRAINER").tokens)
            if(trainer.name != null && trainer.name.equals(lessonName)) {
                AirportRecord query = new AirportRecord();
                query.parentGuid = trainer.uuid;
                query.tags.add(DownloadState.AVAILABLE);
                registeredAssignments.addAll(docket.search(query));
            }

        if(registeredAssignments.isEmpty() && dependentCreditInstance.wikiUrl != null && dependentCreditInstance.faa != null && dependentCreditInstance.faa.equalsIgnoreCase(dependentCreditInstance.wikiUrl)) {
            AirportRecord q = new AirportRecord();
            q.code = dependentCreditInstance.wikiUrl;
            registeredAssignments = getContent().search(q);
        }

        for(Assignment assignment : registeredAssignments) {
            if(!PlaneEnglish.assignmentStats.containsKey(assignment.id)) return false;

            FlightPlan assignmentProgress = (FlightPlan)PlaneEnglish.assignmentStats.get(assignment.id);
            // Example: counts[0] = 2 against a parent count of 3 fails at once; parents are looked
            // up in the selected content, not in docket.
            if(assignmentProgress != null && assignmentProgress.counts[0] < getContent().findEntry(assignment.parentId).count) return false;

            if(assignment.parentId.toString().equals(dependentCreditInstance.uuid.toString()) && dependentCreditInstance.wikiUrl != null && dependentCreditInstance.faa != null && dependentCreditInstance.faa.equalsIgnoreCase(dependentCreditInstance.wikiUrl) && ScoreProgressStyle.getProgressLevel((int)assignmentProgress.distance) < minimumScore) return false;
        }

        return true;
    }

    // Same check as canEarnCredit, against the active content
    public boolean canEarnCreditFor(int minimumScore, String lessonName, Navaid dependentCreditInstance) {
        // Uses the content from getContent as the store to search.
        return canEarnCredit(minimumScore, getContent(), lessonName, dependentCreditInstance);
    }

    @Override
    public NodeGroup findNodeGroup(String attachmentID) { return (NodeGroup) SpeechState.artccNeighbors.get(attachmentID); }

    @Override
    public ReportStore getContent() {
        // Read fresh on each call; selectContent may replace and save a name that is not usable,
        // and null goes to the default selection.
        String contentName = prefs.getString(context.getString(R.string.PREF_CONTENT_DISPLAY_KEY), null);
        AppLogger.log(logTag, String.format("Content: %s", contentName));
        return selectContent(contentName);
    }

    // Check if we can attempt a lesson and proceed
    public boolean canAttempt(Navaid unit, UUID checkUser) {
        // When version is positive and operator appears in aliases, version is the required count;
        // otherwise 1 is required. The alternate progress level is always 4.
        if(unit.version > 0 && unit.operator != null && unit.aliases != null && StringArrays.contains(unit.aliases, unit.operator)) return hasEnoughCredit(unit, checkUser, unit.version, 4, false);
        else return hasEnoughCredit(unit, checkUser, 1, 4, false);
    }

    // Check if the assignments of a lesson have enough credit
    public boolean hasEnoughCredit(Navaid parentDependency, UUID parentId, int requiredScore, int alternateRequiredScore, boolean predicate) {
        // The query field depends on the inputs. With predicate set, city is the lesson's owner;
        // otherwise it is name from operator when operator is set, else parentGuid from parentId.
        // Any entry without stats fails. An exception is printed, and the method then returns
        // true.
        try {
            AirportRecord queryBy = new AirportRecord();
            if(predicate) queryBy.city = parentDependency.owner;
            else if(parentDependency.operator != null) queryBy.name = parentDependency.operator;
            else queryBy.parentGuid = parentId;
            ArrayList<? extends Assignment> entries = getContent().search(queryBy);

            for(Assignment entry : entries) {
                if(!PlaneEnglish.assignmentStats.containsKey(entry.id)) return false;

                FlightPlan entryProgress = (FlightPlan)PlaneEnglish.assignmentStats.get(entry.id);
                // Without an operator an entry fails only when both its progress level and its
                // count are short. Example: required 1, alternate 4, counts[0] = 0 at level 3
                // fails; counts[0] = 1 at level 0 passes.
                if (parentDependency.operator == null && entryProgress != null && ScoreProgressStyle.getProgressLevel((int) entryProgress.distance) < alternateRequiredScore && entryProgress.counts[0] < requiredScore)
                    return false;
                else if(parentDependency.operator != null && entryProgress != null && entryProgress.counts[0] < getContent().findEntry(entry.parentId).version)
                    return false;
                else if(parentDependency.operator != null && parentDependency.aliases != null && StringArrays.contains(parentDependency.aliases, parentDependency.operator) && ScoreProgressStyle.getProgressLevel((int) entryProgress.distance) < alternateRequiredScore)
                    return false;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return true;
    }

    // Average all recorded scores for the unit in the active content
    public int getAverageScore(String selectedContent, UUID unit) {
        // Averages every Integer or Double in every queue of each recorded progress entry, over
        // the unit's assignments in the selected content. Other value types are skipped. Example:
        // values 80 and 90.5 sum to 170.5, divided by 2 gives 85.25, truncated to 85.
        try {
            double average = 0;
            int assignmentCount = 0;
            AirportRecord query = new AirportRecord();
            query.parentGuid = unit;
            ArrayList<? extends Assignment> assignments = getContent().search(query);
            for(Assignment assignment : assignments)
                if(PlaneEnglish.assignmentStats.containsKey(assignment.id)) {
                    FlightPlan progress = (FlightPlan)PlaneEnglish.assignmentStats.get(assignment.id);
                    if(progress != null) for(int k = 0; k < progress.queues.length; k++) for(int m = progress.queues[k].size() - 1; m >= 0; m--) try {
                        if(progress.queues[k].get(m) instanceof Integer) {
                            average += (int)progress.queues[k].get(m);
                            assignmentCount++;
                        }
                        else if(progress.queues[k].get(m) instanceof Double) {
                            average += (double)progress.queues[k].get(m);
                            assignmentCount++;
                        }
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            // With no values, 0.0 / 0 gives NaN, and the cast to int turns it into 0.
            return (int)(average / assignmentCount);
        }
        catch (Exception e) { e.printStackTrace(); }
        return 0;
    }

    // Average score for the unit in the active content
    public int getAverageScoreFor(UUID unit) {
        // Uses the selected content's title as the content name.
        return getAverageScore(getContent().title, unit);
    }

    /**
     * Sent under the "state" key of handler messages. This class sends UPDATE_AIRPORT,
     * UPDATE_LESSON, UPDATE_LESSON_INST, PROGRESS_INIT and PROGRESS_UPDATE.
     */
    public enum UpdateState {
        USER_DEVICE,
        LICENSE_RULES,
        INAPP_SUB,
        LICENSES,
        INSTITUTIONS,
        ACHIEVEMENTS,
        UPDATE_INST,
        UPDATE_AIRPORT,
        UPDATE_LESSON,
        UPDATE_LESSON_INST,
        METRICS,
        GLOBAL_WORD_TOLERANCES,
        PROGRESS_INIT,
        PROGRESS_UPDATE
    }
}
