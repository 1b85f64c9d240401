/*
 * Keeps an app-wide set of institution records as Station objects, builds them from Firestore
 * documents in the "institutions" collection, and saves both the set and a per-code map of update
 * times through FileObjectStore. One shared instance is created lazily from the application
 * context. Its constructor restores the update-time map, but the institution set stays empty until
 * loadInstitutions reads the stored copy. The fetch methods return nothing directly: they post a
 * Message to the caller's Handler whose Bundle carries "success", a "state" of UPDATE_INST, and
 * the parsed station or list. Expiry checks go through PlaneEnglish.userDataStore, which the
 * constructor fills in when it is still null.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Station;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import app.licensing.License;

public class InstitutionManager {
    /**
     * Being volatile means a thread that sees a non-null reference outside the lock also sees a
     * fully constructed object.
     */
    private static volatile InstitutionManager instance;

    /**
     * Double-checked locking: the unsynchronized test keeps later calls free of the lock, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * instance. Only the first caller's context is used; later arguments are ignored.
     */
    public static InstitutionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (InstitutionManager.class) {
                if (instance == null) {
                    // Storing the application context means the singleton holds no reference to
                    // the caller's own context, such as an Activity.
                    instance = new InstitutionManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private Context context;
    /**
     * Raw set of Station objects. loadInstitutions and clearInstitutions replace it wholesale, so
     * a reference obtained earlier from getInstitutions may become stale.
     */
    private HashSet institutions;
    /**
     * Maps a station code to its update time as a Long; every change is written straight back to
     * storage.
     */
    private HashMap updateTimes;
    private FirebaseFirestore firestore;
    private StorageReference storage;

    private InstitutionManager(Context ctx) {
        context = ctx;
        institutions = new HashSet();

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance().getReference();
        try {
            // Applies default settings. Any exception is ignored, and Firestore keeps whatever
            // settings it already has.
            firestore.setFirestoreSettings(new FirebaseFirestoreSettings.Builder().build());
        } catch (Exception ex) {

        }
        try {
            // A failed read leaves updateTimes null, and so may a missing entry; the next check
            // turns null into an empty map, so later lookups never see null.
            updateTimes = (HashMap)FileObjectStore.readObject(context, context.getString(R.string.PREF_CONTENT_UPDATE_TIMES_KEY));
        } catch (Exception e) {
            e.printStackTrace();

        }
        if (updateTimes == null) {
            updateTimes = new HashMap();
        }

        // Supplies the shared license store that the isExpiredFor calls below depend on, but only
        // if nothing has set it earlier.
        if (PlaneEnglish.userDataStore == null) {
            PlaneEnglish.userDataStore = LicenseManager.getInstance(ctx);
        }
    }

    /**
     * Copies a Firestore document's fields onto a new Station. "Name" and "Directory" are
     * required: if either is missing, toString on null throws and the method returns null. The
     * same happens when a flag field holds a non-Boolean value. Absent optional fields keep
     * Station's defaults, except label, which falls back to a string resource.
     */
    private Station createInstitution(Map data, String code, String name) {
        try {
            Station result = new Station();
            result.code = code;
            result.name = name;
            result.region = data.get("Name").toString();
            result.folder = data.get("Directory").toString();

            if (data.containsKey("Product")) {
                result.elevation = data.get("Product").toString();
            }
            if (data.containsKey("Show_Other_Content")) {
                result.visible = (boolean)data.get("Show_Other_Content");
            }
            if (data.containsKey("Show_User_Data_Agreement")) {
                result.deleted = (boolean)data.get("Show_User_Data_Agreement");
            }
            if (data.containsKey("User_Data_Agreement")) {
                result.label = data.get("User_Data_Agreement").toString();
            } else {
                result.label = context.getString(R.string.license_institution_data_agreement_text);
            }
            // An unparseable colour string is swallowed, leaving typeId at its default instead of
            // failing the whole record.
            if (data.containsKey("Color")) {
                try {
                    result.typeId = Color.parseColor(data.get("Color").toString());
                } catch (Exception ex) {

                }
            }
            // Only the key's presence matters; the access-code value itself is never read.
            if (data.containsKey("Access_Codes")) {
                result.active = true;
            }
            // Both image keys write country; when a document has both, the Logo value remains
            // because it is assigned second.
            if (data.containsKey("Header Image")) {
                result.country = data.get("Header Image").toString();
            }
            if (data.containsKey("Logo")) {
                result.country = data.get("Logo").toString();
            }
            return result;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Adds to memory only; call saveInstitutions to persist it, unlike removeInstitution, which
     * saves at once. A Station equal, under Station's equals, to one already in the set is not
     * added again.
     */
    public void addInstitution(Station inst) {
        institutions.add(inst);
    }

    /**
     * Removes the institution from the in-memory set and persists the set.
     */
    public void removeInstitution(Station inst) {
        institutions.remove(inst);
        saveInstitutions();
    }

    /**
     * Reads institutions/{code} and reports through handler. An existing document gives success
     * true, with the built Station under "institution"; that Station is null if createInstitution
     * failed. A missing document, a failed task or a thrown exception gives success false and no
     * station.
     */
    public void fetchInstitution(final String code, final String name, final Handler handler) {
        try {
            firestore.collection("institutions").document(code).get()
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Posts a failure message. Complete listeners also run for failed
                            // tasks, so the unsuccessful branch of onComplete posts its own
                            // message for the same read.
                            Message msg = handler.obtainMessage();
                            Bundle b = new Bundle();

                            b.putBoolean("success", false);
                            b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null && task.getResult().exists()) {
                            Station inst = createInstitution(task.getResult().getData(), code, name);

                            Message msg = handler.obtainMessage();
                            Bundle b = new Bundle();

                            b.putBoolean("success", true);
                            b.putSerializable("institution", inst);
                            b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                        else {
                            Message msg = handler.obtainMessage();
                            Bundle b = new Bundle();

                            b.putBoolean("success", false);
                            b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();

                        b.putBoolean("success", false);
                        b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            });
        }
        catch (Exception ex) {
            // Covers exceptions thrown while starting the request, such as an invalid document
            // path; no listener is attached in that case.
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();

            b.putBoolean("success", false);
            b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Requests one institution document per license, keyed by lic.institution, and posts a single
     * message once the shared counter reaches licenses.size(). For example, with three licenses
     * the message goes out on the third counted completion, whatever order the reads finish in.
     * Every path reports success true; documents that fail or are missing are simply absent from
     * "institutions".
     */
    public void fetchInstitutions(final ArrayList licenses, final Handler handler) {
        // CopyOnWriteArrayList and AtomicInteger let each callback add and count without extra
        // locking. results may contain null entries when createInstitution fails.
        final CopyOnWriteArrayList results = new CopyOnWriteArrayList();
        final AtomicInteger fetchCount = new AtomicInteger(0);

        if (licenses != null && !licenses.isEmpty()) {
            for (Object o : licenses) {
                final License lic = (License)o;
                // A null entry ends the loop, so licenses after it are never requested.
                if (lic == null)
                    break;

                firestore.collection("institutions").document(lic.institution).get()
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                                // Counts a failed read toward the total that triggers the single
                                // result message.
                                int count = fetchCount.incrementAndGet();
                                if (count >= licenses.size()) {
                                    Message msg = handler.obtainMessage();
                                    Bundle b = new Bundle();

                                    b.putBoolean("success", true);
                                    b.putSerializable("institutions", results);
                                    b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                                    msg.setData(b);
                                    handler.sendMessage(msg);
                                }
                            }
                        }).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null && task.getResult().exists()) {
                                Station inst = createInstitution(task.getResult().getData(), lic.institution, null);
                                results.add(inst);
                                int count = fetchCount.incrementAndGet();
                                if (count >= licenses.size()) {
                                    Message msg = handler.obtainMessage();
                                    Bundle b = new Bundle();

                                    b.putBoolean("success", true);
                                    b.putSerializable("institutions", results);
                                    b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                                    msg.setData(b);
                                    handler.sendMessage(msg);
                                }
                            }
                            else {
                                int count = fetchCount.incrementAndGet();
                                if (count >= licenses.size()) {
                                    Message msg = handler.obtainMessage();
                                    Bundle b = new Bundle();

                                    b.putBoolean("success", true);
                                    b.putSerializable("institutions", results);
                                    b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                                    msg.setData(b);
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                        else {
                            int count = fetchCount.incrementAndGet();
                            if (count >= licenses.size()) {
                                Message msg = handler.obtainMessage();
                                Bundle b = new Bundle();

                                b.putBoolean("success", true);
                                b.putSerializable("institutions", results);
                                b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
                                msg.setData(b);
                                handler.sendMessage(msg);
                            }
                        }
                    }
                });
            }
        }
        else {
            // With null or empty licenses, no request is made and an empty list is posted at once,
            // still with success true.
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();

            b.putBoolean("success", true);
            b.putSerializable("institutions", results);
            b.putSerializable("state", AndroidContentManager.UpdateState.UPDATE_INST);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Linear, case-insensitive scan on code that returns the first match; for example, "abc" finds
     * a station coded "ABC". Returns null for a null code or no match.
     */
    public Station findInstitution(String code) {
        if (code != null) {
            for (Object obinst : institutions) {
                Station inst = (Station)obinst;
                if (inst.code.equalsIgnoreCase(code)) {
                    return inst;
                }
            }
        }
        return null;
    }

    public int getInstitutionCount() {
        return getInstitutions().size();
    }

    /**
     * Returns a path only when the license is not expired for the station and the file exists. The
     * path is built from altName, not folder: an altName of "/x/y" gives
     * "/x/y/fly_scenario_config.json".
     */
    public String getScenarioConfigPath(Station inst) {
        if (PlaneEnglish.userDataStore.isExpiredFor(inst))
            return null;

        String scenarioConfigPath = String.format("%s/%s", inst.altName, "fly_scenario_config.json");

        if (new File(scenarioConfigPath).exists())
            return scenarioConfigPath;

        return null;
    }

    /**
     * Returns the live set, not a copy. Changes made through it reach this manager but are not
     * stored until saveInstitutions runs.
     */
    public HashSet getInstitutions() {
        return institutions;
    }

    /**
     * Keyed by station code; a station with no recorded time gets 0.
     */
    public Long getUpdateTime(Station inst) {
        if (updateTimes.containsKey(inst.code)) {
            return (Long)updateTimes.get(inst.code);
        }
        else {
            return 0l;
        }
    }

    /**
     * Builds a new list that skips stations whose license has expired and stations with visible
     * set but no icao; the stored set is left unchanged.
     */
    public ArrayList getAvailableInstitutions() {
        ArrayList result = new ArrayList();
        for (Object inst : institutions) {
            Station station = (Station)inst;
            if (PlaneEnglish.userDataStore.isExpiredFor(station))
                continue;

            if (station.visible && station.icao == null)
                continue;

            result.add(inst);
        }
        return result;
    }

    /**
     * A station with visible false counts as downloaded only if files/<folder>/institution.json
     * exists in internal storage. One with visible true always counts as downloaded. Any
     * exception, such as from a null station, gives false.
     */
    public boolean isInstitutionDownloaded(Station inst) {
        try {
            if (!inst.visible) {
                File instFile = new File(context.getFilesDir() + "/" + inst.folder + "/" + "institution.json");
                return instFile.exists();
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();

            return false;
        }
    }

    /**
     * Swaps in a new empty set instead of clearing the old one, so a set obtained earlier from
     * getInstitutions keeps its entries. The empty set is then saved.
     */
    public void clearInstitutions() {
        institutions = new HashSet();
        saveInstitutions();
    }

    /**
     * Replaces the in-memory set with the stored one. If the read throws, the current set is kept;
     * if it returns null, an empty set is used.
     */
    public void loadInstitutions() {
        try {
            this.institutions = (HashSet)FileObjectStore.readObject(this.context, this.context.getString(R.string.PREF_INSTITUTION_KEY));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (this.institutions == null) {
            this.institutions = new HashSet();
        }
    }

    /**
     * Writes to storage only when an entry for the station's code was actually removed. A null
     * station or map does nothing.
     */
    public void removeUpdateTime(Station inst) {
        try {
            if (updateTimes != null && inst != null) {
                if (updateTimes.containsKey(inst.code)) {
                    updateTimes.remove(inst.code);
                    FileObjectStore.writeObject(context, context.getString(R.string.PREF_CONTENT_UPDATE_TIMES_KEY), updateTimes);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Write errors are printed and swallowed, so callers cannot tell whether saving failed.
     */
    public void saveInstitutions() {
        try {
            FileObjectStore.writeObject(this.context, this.context.getString(R.string.PREF_INSTITUTION_KEY), this.institutions);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any earlier time for this code and rewrites the whole map to storage on each
     * call.
     */
    public void setUpdateTime(Station inst, long updateTime) {
        try {
            if (updateTimes != null && inst != null) {
                updateTimes.put(inst.code, updateTime);
                FileObjectStore.writeObject(context, context.getString(R.string.PREF_CONTENT_UPDATE_TIMES_KEY), updateTimes);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
