/*
 * Builds a list adapter over trips from PlaneEnglish.assignmentHistory whose uuid matches an
 * assignment id, sorted newest first by created. The navaid constructor gathers trips for every
 * assignment returned by a content search under the navaid's uuid. The assignment constructor
 * matches a single assignment and also sets showDetails from its questions. getView renders each
 * trip's route and time, an aircraft label gated by showDetails, and a score bar.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Assignment;
import app.model.AirportRecord;
import app.model.FacilityRecord;
import app.model.Navaid;
import app.model.Trip;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.generator.SpokenText;

import llc.planeenglish.planeenglish.Data.ScoreProgressStyle;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

/**
 * Lists Trip entries from PlaneEnglish.assignmentHistory that belong to an assignment, newest first.
 */
public class AssignmentHistoryAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Raw list holding only Trip objects; the constructor's sort fixes the display order, and
     * getItem and getView cast back to Trip.
     */
    private ArrayList entries;
    /**
     * The navaid constructor never assigns this, so it stays false there and the aircraft label
     * shows whenever a trip has one.
     */
    private boolean showDetails;

    public AssignmentHistoryAdapter(Context ctx, Navaid navaid)
    {
        context = ctx;
        entries = new ArrayList();

        //look up the navaid's assignments
        AirportRecord ar = new AirportRecord();
        ar.parentGuid = navaid.uuid;
        ar.defaultType = null;
        // parentGuid selects records under this navaid and defaultType is cleared; every result is
        // then cast to Assignment.
        ArrayList result = PlaneEnglish.contentManager.getContent().search(ar);
        for(Object obj : result)
        {
            Assignment as = (Assignment)obj;
            ArrayList trips = PlaneEnglish.assignmentHistory;
            for(Object obj2 : trips)
            {
                Trip t = (Trip)obj2;
                // Trips with a null uuid are skipped instead of compared, so they never appear.
                if(t.uuid != null && t.uuid.equals(as.id))
                {
                    entries.add(t);
                }
            }
        }

        // Descending by created puts the newest trip at index 0; every kept trip needs a non-null
        // created, because compareTo is called on it.
        Collections.sort(entries, new Comparator<Trip>() {
            @Override
            public int compare(Trip o1, Trip o2) {
                return o2.created.compareTo(o1.created);
            }
        });

    }


    public int getCount()
    {
        return entries.size();
    }

    public Object getItem(int i) {

        return entries.get(i);
    }

    public long getItemId(int i) {

        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call and the passed-in view is not reused, so no state
        // carries over between rows.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //get the view root so we can locate the other views we need to update
        View rowView = inflater.inflate(R.layout.assignment_history_list_row, viewGroup, false);
        Trip t = (Trip)getItem(i);
        TextView r = (TextView)rowView.findViewById(R.id.history_assignment_info);
        TextView progress = (TextView)rowView.findViewById(R.id.history_progress_text);
        TextView aircraft = (TextView)rowView.findViewById(R.id.history_assignment_airport);

        ProgressBar progressBar = (ProgressBar)rowView.findViewById(R.id.history_progress);

        String dep = t.departure;
        String arr = t.arrival;
        // A null arrival becomes empty so the header never shows the word null; departure ABC with
        // no arrival renders as ABC above the formatted created time.
        if(arr == null)
            arr = "";
        String readableText = String.format("<font color=\"#4486FB\">%s %s</font><br><i>%s</i>", dep, arr, SpokenText.timeFormat.format(t.created));
        r.setText(Html.fromHtml(readableText));

        if(t.aircraft != null && !showDetails)
        {
            String aircraftText = String.format("<font color=\"#FF4081\"><b>%s</b></font>", t.aircraft);
            aircraft.setText(Html.fromHtml(aircraftText));
        }
        else
        {
            aircraft.setVisibility(View.GONE);
        }

        // altitude carries the score as a percentage, and a negative value leaves bar and text at
        // their layout defaults; for 85 the text reads 85% and ScoreProgressStyle picks the level
        // and drawable.
        if(t.altitude >= 0)
        {
            int maxProgress = ScoreProgressStyle.getProgressLevel(t.altitude);
            int drawable = ScoreProgressStyle.getProgressDrawable(t.altitude);
            progressBar.setProgress(maxProgress);
            progress.setText(String.format("%d%%", t.altitude));
            progressBar.setProgressDrawable(context.getDrawable(drawable));
        }

        return rowView;
    }


    public AssignmentHistoryAdapter(Context ctx, Assignment assignment)
    {
        context = ctx;
        entries = new ArrayList();

        AirportRecord ar = new AirportRecord();
        ar.defaultType = null;
        ar.guid = assignment.id;
        PlaneEnglish.contentManager.getContent().search(ar);
        //true only when every question has aliases or a title
        for(Object obj : assignment.questions)
        {
            // Every question is cast to FacilityRecord; with no questions the loop never runs and
            // showDetails stays false.
            FacilityRecord fr = (FacilityRecord)obj;
            if(fr.aliases == null && fr.title == null)
            {
                showDetails = false;
                break;
            }
            showDetails = true;
        }

        ArrayList trips = PlaneEnglish.assignmentHistory;
        for(Object obj : trips)
        {
            Trip t = (Trip)obj;
            if(t.uuid != null && t.uuid.equals(assignment.id))
            {
                entries.add(t);
            }
        }

        Collections.sort(entries, new Comparator<Trip>() {
            @Override
            public int compare(Trip o1, Trip o2) {
                return o2.created.compareTo(o1.created);
            }
        });


    }
}
