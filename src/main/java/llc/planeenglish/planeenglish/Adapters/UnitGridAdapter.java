/*
 * Builds the grid of units. Each real unit cell shows its icon, a shortened name, an overall
 * progress ring and an out-of-currency indicator, while a cell whose username and displayName are
 * both null is drawn as an empty placeholder. For each navaid of a unit, the assignments for the
 * speech standard chosen in prefs are fetched, and checkExpired uses the trip times in
 * PlaneEnglish.assignmentHistory to decide whether all of them have passed the navaid's time
 * limit. Binding therefore writes back to the model: User.locked, Navaid.checked and dirty, and
 * Assignment finished, skipped and dueDate. Clicks and long clicks are passed to the context,
 * which must implement UnitActionListener.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.fragments.UnitsFragment;
import app.generator.SpeechState;
import app.model.AirportRecord;
import app.model.Assignment;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.Trip;
import app.model.User;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

public class UnitGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList units;
    private LayoutInflater inflater;
    private SharedPreferences prefs;
    private UnitsFragment dataStore;
    /**
     * Set from the context on each bind of a real unit; placeholder cells return before it is
     * used.
     */
    private UnitActionListener listener;
    private boolean enabled = true;
    private boolean currencyMode;
    private ArrayList pending = new ArrayList();

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public interface UnitActionListener {
        void onUnitClick(int position);
        void onUnitLongClick(User unit);
    }

    /**
     * The inflater is not created here but the first time getView runs.
     */
    public UnitGridAdapter(ArrayList units, Context context, SharedPreferences prefs, UnitsFragment dataStore, boolean currencyMode) {
        this.context = context;
        this.units = units;
        this.prefs = prefs;
        this.dataStore = dataStore;
        this.currencyMode = currencyMode;
    }

    // Count all recorded entries of the associated assignment
    public int countEntries(Assignment assignment) {
        // Counts every queue element of the assignment's FlightPlan, whatever its value; an
        // assignment with no FlightPlan gives 0.
        FlightPlan flightPlan = (FlightPlan) PlaneEnglish.assignmentStats.get(assignment.id);
        int innerIndex;
        int fullTotal = 0;
        if (flightPlan != null) {
            for (int queueIndex = 0; queueIndex < flightPlan.queues.length; queueIndex++) {
                for (innerIndex = flightPlan.queues[queueIndex].size() - 1; innerIndex >= 0; innerIndex--) {
                    fullTotal++;
                }
            }
        }
        return fullTotal;
    }

    // Retrieve all assignments of the navaid for the chosen speech standard
    private ArrayList getEntriesForStandard(Navaid aid) {
        // The standard defaults to "FAA" when no preference is stored, and only assignments with
        // that defaultType under this navaid are returned.
        String standard = prefs.getString(context.getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");
        AirportRecord searcher = new AirportRecord();
        searcher.parentGuid = aid.uuid;
        searcher.defaultType = standard;
        return (ArrayList<Assignment>) PlaneEnglish.contentManager.getContent().search(searcher);
    }

    // Checks whether every passing assignment of the navaid has run past its time limit
    public boolean checkExpired(ArrayList dbAssignments, int entryCount, Navaid unlockedAid) {
        // Starts true, and any assignment that is not expired clears it; an empty list also gives
        // false.
        boolean allLocked = true;
        for (Assignment currResult : (ArrayList<Assignment>) dbAssignments) {
            // Index of the version-th trip in creation order, for example index 2 for version 3.
            // With version - 1 trips or fewer, the assignment does not lock the navaid.
            int passingEntries = unlockedAid.version - 1;
            // If the assignment is passing, verify if the complete time has passed
            int entries = countEntries(currResult);
            // An assignment with fewer than version entries keeps the navaid from being locked.
            if (entries >= unlockedAid.version) {
                // Collect the queued trips of this assignment, sorted by creation time
                ArrayList<Trip> queuedTrips = new ArrayList<>();
                // Trips matching this assignment's id, kept sorted by creation time in ascending
                // order, so the trip at index passingEntries is the version-th one.
                for (Trip trip : (ArrayList<Trip>) PlaneEnglish.assignmentHistory) {
                    if (trip.uuid != null && trip.uuid.equals(currResult.id)) {
                        queuedTrips.add(trip);
                    }
                    Collections.sort(queuedTrips, (trip1, trip2) -> Long.compare(trip1.created.getTime(), trip2.created.getTime()));
                }
                long max;
                long millis = 0;

                // For example, with version 3 and trips created at times t1 < t2 < t3 < t4, max is
                // t3; with only two trips the navaid is not locked.
                if (queuedTrips.size() > passingEntries)
                    max = queuedTrips.get(passingEntries).created.getTime();
                else {
                    allLocked = false;
                    continue;
                }

                // phone holds the unit of the limit and elevation its amount; a null phone means
                // the navaid has no limit to run out.
                if (unlockedAid.phone != null) {
                    // millis is still 0 here, so this only checks that the trip time is positive.
                    if (max > millis) {
                        // For Days with elevation 30, the limit is 30 and 31 elapsed days expire
                        // the assignment; dueDate becomes the trip time plus 30 days. Years are
                        // converted to days, and an unmatched unit leaves millis at 0.
                        int complete = unlockedAid.elevation;
                        if (unlockedAid.phone.equalsIgnoreCase("Minutes") || unlockedAid.phone.equalsIgnoreCase("Minute")) {
                            millis = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - max);
                        }
                        if (unlockedAid.phone.equalsIgnoreCase("Day") || unlockedAid.phone.equalsIgnoreCase("Days")) {
                            millis = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - max);
                            long btwnMillis = TimeUnit.DAYS.toMillis(unlockedAid.elevation);
                            currResult.dueDate = new Date(max + btwnMillis);
                        }
                        if (unlockedAid.phone.equalsIgnoreCase("Year") || unlockedAid.phone.equalsIgnoreCase("Years")) {
                            complete = unlockedAid.elevation * 365;
                            millis = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - max);
                        }
                        // The comparison is strict, so reaching exactly the limit does not yet
                        // expire the assignment.
                        if (complete < millis) {
                            currResult.finished = true;
                            // An expired assignment whose stored progress equals version is marked
                            // skipped instead of finished and does not lock the navaid.
                            if (currResult.progress == unlockedAid.version) {
                                currResult.skipped = true;
                                currResult.finished = false;
                                allLocked = false;
                            }
                        } else {
                            allLocked = false;
                        }
                    } else {
                        allLocked = false;
                    }
                } else {
                    allLocked = false;
                }
            } else {
                allLocked = false;
            }
        }
        if (dbAssignments.isEmpty())
            allLocked = false;
        return allLocked;
    }
    // Create the view for every unit within the units tab and initialize functionality
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        if (inflater == null) inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled cell is reused as it is, so every field set for one unit type must be reset
        // for the other.
        if (convertView == null)
            view = inflater.inflate(R.layout.unit_grid_item, null);
        else
            view = convertView;
        // Initialize unit properties based on whether a standard unit is being created or an empty "Add Unit" cell
        ImageView icon = view.findViewById(R.id.unit_image);
        // Unit percentage score circle
        ProgressBar progressBar = view.findViewById(R.id.unit_progress);
        // Out of currency indication
        ProgressBar currencyProgress = view.findViewById(R.id.out_of_currency);
        // Placeholder cell: the original layout params are saved in a tag so that a recycled
        // placeholder can be restored to normal size for a real unit.
        if (((User) units.get(position)).username == null && ((User) units.get(position)).displayName == null) {
            icon.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            progressBar.setVisibility(View.GONE);
            if (icon.getTag(R.id.unit_image) == null)
                icon.setTag(R.id.unit_image, icon.getLayoutParams());
            icon.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            if (icon.getTag(R.id.unit_image) != null)
                icon.setLayoutParams((ViewGroup.LayoutParams) icon.getTag(R.id.unit_image));
            String name = ((User) units.get(position)).username;
            TextView unitName = view.findViewById(R.id.unit_name);
            // The icon is decoded from a file path found in SpeechState.resourcePaths under the
            // unit's displayName.
            Bitmap bitmap = BitmapFactory.decodeFile(SpeechState.resourcePaths.get((((User) units.get(position)).displayName)));
            icon.setImageBitmap(bitmap);
            icon.setColorFilter(context.getResources().getColor(R.color.lightGrey));
            // The context must implement UnitActionListener; otherwise this cast throws.
            listener = (UnitActionListener) context;
            float percent = 0;
            // Names longer than 9 characters are cut; for example, "Approaches" becomes
            // "Approache...".
            String text = name.length() > 9 ? (name.substring(0, 9) + "...") : name;
            unitName.setText(text);
            User unit = (User) units.get(position);
            int entries = 0;
            int passingEntries = 0;
            int totalEntries = 0;
            for (Navaid unlockedAid : (ArrayList<Navaid>) unit.tokens) {
                // Mark the unit and navaid when all passing assignments of the navaid have expired
                ArrayList<Assignment> dbAssignments = getEntriesForStandard(unlockedAid);
                // Navaids with a version of 0 or less are never locked and are not counted toward
                // progress.
                boolean allLocked = unlockedAid.version > 0 ? checkExpired(dbAssignments, unlockedAid.version, unlockedAid) : false;
                if (allLocked) {
                    // locked is only ever set to true in this code, so a recycled cell keeps
                    // showing a locked unit as locked.
                    unit.locked = true;
                    unlockedAid.checked = true;
                }
                if (unlockedAid.version <= 0) continue;

                for (Assignment currResult : dbAssignments) {
                    if (currResult.finished || currResult.skipped) {
                        break;
                    }
                }
                // Set the score visibility whether it has passed all the navaids or not
                boolean nestedFinished = true;
                // Check if all the assignments are finished
                for (Assignment result : dbAssignments) {
                    if (countEntries(result) < unlockedAid.version) {
                        nestedFinished = false;
                        break;
                    }
                }
                unlockedAid.dirty = nestedFinished;

                // For each assignment within this navaid
                for (Assignment currResult : dbAssignments) {
                    int count;
                    // Once every assignment has met its version, the stored progress is used, with
                    // a fallback to the live count when progress is unset and the assignment is
                    // not finished.
                    if (!nestedFinished) {
                        count = countEntries(currResult);
                    } else {
                        // else, use the stored assignment progress when it was set
                        count = currResult.progress;
                        if (count <= 0 && !currResult.finished)
                            count = countEntries(currResult);
                    }
                    // Each assignment adds at most version entries toward a maximum of version;
                    // passingEntries counts the assignments.
                    entries += Math.min(count, unlockedAid.version);
                    passingEntries++;
                    totalEntries += unlockedAid.version;
                }
            }
            if (unit.locked) {
                // The original ring drawable is saved in a tag before the transparent one replaces
                // it, so an unlocked unit can restore it on a later bind.
                if (progressBar.getTag(R.id.unit_progress) == null)
                    progressBar.setTag(R.id.unit_progress, progressBar.getProgressDrawable());
                progressBar.setProgressDrawable(context.getDrawable(R.drawable.transparent_rpl_circle_small));
                currencyProgress.setProgress(100);
            } else {
                if (progressBar.getTag(R.id.unit_progress) != null)
                    progressBar.setProgressDrawable((Drawable) progressBar.getTag(R.id.unit_progress));
                currencyProgress.setProgress(0);
            }
            //Show the overall progress for all navaids associated with unit
            if (passingEntries == 0)
                progressBar.setProgress((int)percent);
            else
                progressBar.setProgress((int)(((double) entries / totalEntries) * 100));

        }
        // When a unit is clicked, pass its position to the listener, offset when the unit is in resourceUnits
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the view is bound, and the unit is read from the
                // list at click time.
                int itemPosition = position;
                if (((User) units.get(position)).username == null || ((User) units.get(position)).displayName == null)
                    return;
                String name = ((User) units.get(itemPosition)).username;
                // When the unit also appears in resourceUnits (compared case-insensitively),
                // the position passed on is offset by the size of planUnits.
                for (Object recent : (ArrayList<User>) PlaneEnglish.resourceUnits) {
                    if (name.equalsIgnoreCase(((User) recent).username)) {
                        itemPosition += PlaneEnglish.planUnits.size();
                        break;
                    }
                }
                listener.onUnitClick(itemPosition);
            }
        });
        // When a unit is long clicked, pass the unit to the listener
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long clicks on placeholder cells are consumed without notifying the listener.
                if (((User) units.get(position)).username == null || ((User) units.get(position)).displayName == null)
                    return true;
                listener.onUnitLongClick((User) units.get(position));
                return true;
            }
        });
        return view;
    }

}
