/*
 * Walks the user through a curriculum's visible lessons in order, choosing one scenario per lesson
 * from a dialog, while lessons flagged active are filled in automatically at random. The
 * constructor copies the route's attributes into selections and builds choices, a map from lesson
 * name to the scenario names offered. Only the row at position is editable. A dialog pick goes to
 * applyChoice, which records it, rebuilds the next lesson's options, auto-configures any following
 * flagged lessons and advances position, after which notifyDataSetChanged redraws. Callers read
 * the state through the getters and can pass choices and autoConfigured into a new instance.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Route;
import app.model.LessonConfiguration;
import app.model.LessonLink;
import app.model.ScenarioConfig;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.R;

import app.curriculum.Curriculum;

public class ScenarioConfigAdapter extends BaseAdapter {

    private Context context;
    /**
     * Seeded from the clock, so auto-configured picks differ between runs.
     */
    private Random random;

    private final String logTag = "FlyScenarioConfigurationListAdapter";

    private Route settings;
    private LessonLink course;
    /**
     * Maps a lesson name to its chosen scenario name, including the picks made for hidden lessons.
     */
    private LinkedHashMap selections;
    /**
     * Index into visibleLessons of the one row the user may edit now; rows before it show a
     * checkmark.
     */
    private int position;
    /**
     * The key is the position value at the time of the choice, and the value is a set of "lesson:
     * scenario" strings that getView lists under that row.
     */
    private HashMap autoConfigured;

    private Curriculum curriculum;
    /**
     * Lessons whose active flag is false, in curriculum order; these are the rows. Flagged lessons
     * are never shown and are only configured by applyChoice.
     */
    private ArrayList visibleLessons;

    /**
     * Maps a lesson name to an ArrayList of options with "Random" first. applyChoice clears and
     * refills these lists in place, so a map passed in as previouslyConfigured is changed too.
     */
    private HashMap choices;

    public ScenarioConfigAdapter(Context context, LessonLink course, Route settings, int position, HashMap previouslyConfigured, HashMap previouslyAutoConfigured) throws CloneNotSupportedException {
        this.context = context;
        this.random = new Random(System.currentTimeMillis());
        this.settings = settings;
        this.course = course;
        // LinkedHashMap.clone is shallow: keys and values are shared, but puts and clears on
        // selections leave settings.attributes unchanged.
        this.selections = (LinkedHashMap) ((LinkedHashMap) settings.attributes).clone();
        this.position = position;
        this.autoConfigured = new HashMap();
        this.visibleLessons = new ArrayList();
        this.choices = new HashMap();

        if(previouslyAutoConfigured != null){
            // Kept by reference, so later auto-configured entries and reset() also change the
            // caller's map.
            this.autoConfigured = previouslyAutoConfigured;
        }

        curriculum = (Curriculum) PlaneEnglish.contentManager.getContent().curricula.get(course.getName());

        for(LessonConfiguration l: curriculum.getLessons()){
            if(!l.active){
                visibleLessons.add(l);
            }

            /** Presentation: Which scenarios are available for use in the config screen?
             *  Note that this has nothing to do with selected settings for each lesson, rather
             *  to convey to the user which scenes are shown in the spinner, we populate here.
             */
            ArrayList availableScenariiForSinglePresentation = new ArrayList();
            availableScenariiForSinglePresentation.add("Random");
            for(ScenarioConfig s: (ArrayList<ScenarioConfig>) l.scenarios){
                // Scenarios with active set are left out of the options, just as lessons with it
                // are left out of the rows.
                if(!s.active) {
                    availableScenariiForSinglePresentation.add(s.name);
                }
                // The put sits inside the scenario loop, so a lesson gets an entry only if it has
                // at least one scenario; each pass stores the same list object again.
                choices.put(l.name, availableScenariiForSinglePresentation);
            }

        }

        /** If previously configured, populate the choices here
         *
         */
        if(previouslyConfigured != null){
            choices.clear();
            // The map built above is emptied and then replaced by the caller's map, which is used
            // as is, not copied.
            choices = previouslyConfigured;
        }
    }

    /**
     * Linear search by exact name; returns null when no lesson matches.
     */
    private LessonConfiguration findLesson(String lessonName){
        for(LessonConfiguration l: curriculum.getLessons()){
            if(l.name.equals(lessonName)){
                return l;
            }
        }
        return null; //if we get here, that means the user selected a scenario that does not refer to a lesson well thats bad
    }


    private void showChoiceDialog(int position, String[] arr) {

        // prepare the alert box
        LessonConfiguration item = (LessonConfiguration) getItem(position);
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this.context);
        alertBox.setTitle(item.name);

        //arr === choices
        int ix = 0;
        // Preselects the stored selection: arr ["Random","A","B"] with "B" stored gives ix 2, and
        // with nothing stored ix stays 0, the first entry.
        if (selections.containsKey(item.name)){
            while (ix < arr.length && !arr[ix].equals(selections.get(item.name)))
                ix++;
        }

        alertBox.setSingleChoiceItems(arr, ix, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // applyChoice updates selections, choices and position before notifyDataSetChanged
                // redraws, so the next lesson appears as the editable row.
                applyChoice(item, arr[which]);
                notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // display box
        AlertDialog dialog = alertBox.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public int getPosition(){
        return this.position;
    }

    public HashMap getAutoConfigured(){
        return this.autoConfigured;
    }

    public LinkedHashMap getSelections(){
        return this.selections;
    }

    public HashMap getChoices(){
        return this.choices;
    }

    public void reset(){
        // choices keeps the options built by earlier picks. Because selections is a copy,
        // settings.attributes is untouched.
        this.selections.clear();
        this.autoConfigured.clear();
        this.position = 0;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleLessons.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleLessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate list item layout
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so the red
        // auto-configured text added below cannot pile up on recycled rows.
        View view = inflater.inflate(R.layout.fly_scenario_configuration_list_row, parent, false);

        // Get data item for current position
        LessonConfiguration item = (LessonConfiguration) getItem(position);

        // Get references to views in item layout
        LinearLayout item_layout = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_layout);
        LinearLayout itinerary_ends = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_ends);
        LinearLayout layout = view.findViewById(R.id.fly_scenario_configuration_list_debug_hidden_scenario_layout);
        LinearLayout choice_layout = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_choice_layout);
        TextView choice = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_choice);
        TextView scenarios = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_name);
        TextView checkmark = view.findViewById(R.id.fly_scenario_configuration_list_itinerary_checkmark);

        // Set lesson name
        scenarios.setText(item.name);
        // This is the same list object stored in choices. The dialog converts it to an array only
        // when tapped, so it sees any refills done since this bind.
        ArrayList choiceArray = (ArrayList) choices.get(item.name);

        if (position < this.position) {
            checkmark.setVisibility(View.VISIBLE);
        }

        // Shown only when PlaneEnglish.initialized is set. If key 2 holds "L3: S1" and "L4: S2",
        // row 2 gets two bold bullet lines.
        if (PlaneEnglish.initialized && this.autoConfigured != null && this.autoConfigured.containsKey(position)){
            StringBuilder text = new StringBuilder();
            for(String message : (Set<String>) this.autoConfigured.get(position)) {
                text.append(String.format("• <b>%s</b><br>", message));
            }
            layout.setVisibility(View.VISIBLE);
            TextView txt = new TextView(this.context);
            txt.setTextColor(Color.RED);
            txt.setTextSize(11);
            txt.setText(Html.fromHtml(text.toString()));
            layout.addView(txt);
        }
        if (selections.containsKey(item.name)) {
            choice.setText((String) selections.get(item.name));
            checkmark.setVisibility(View.VISIBLE);
            // "Random" has no scenario to look up, so only a named pick can mark the end of the
            // itinerary.
            if(!((String) selections.get(item.name)).equals("Random")) {
                ScenarioConfig scenario = item.findScenario((String) selections.get(item.name));
                /* A chosen scenario without follow-up settings ends the itinerary.
                 */
                if(scenario != null && (scenario.settings == null || scenario.settings.isEmpty())){
                    itinerary_ends.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            // This also hides a checkmark set above, so an earlier row without a stored choice
            // shows none.
            choice.setText(this.context.getString(R.string.fly_random));
            checkmark.setVisibility(View.GONE);
        }

        // Only the current row gets the highlighted background and a click handler; all other rows
        // are greyed and do nothing when tapped.
        if (position == this.position) {
            item_layout.setBackground(this.context.getResources().getDrawable(R.drawable.rounded_rectangle_selected));
            choice.setTextColor(ContextCompat.getColor(this.context,R.color.colorPrimary));
            choice_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showChoiceDialog(position, (String[])choiceArray.toArray(new String[choiceArray.size()]));
                }
            });
        } else {
            // Set iteam attributes
            scenarios.setTextColor(Color.GRAY);
            choice.setTextColor(Color.GRAY);
        }

        // Return view with data set
        return view;
    }

    public void applyChoice(LessonConfiguration item, String option) {
        try {
            ScenarioConfig scenario = item.findScenario(option);
            AppLogger.log(this.logTag, String.format("User configured lesson %s with scenario %s", item.name, option));

            //this chunk handles how the user interface is going to represent
            //to the user, how to continue to display the text
            selections.put(item.name, option);

            // The next lesson follows from the chosen scenario, not from list order.
            LessonConfiguration nextItem = curriculum.nextLesson(scenario);
            // Only the next lesson's list is reset to "Random". Values from scenario.settings are
            // then appended, without duplicates, to every lesson key already in choices. For
            // example, settings {"L2": {"A","B"}} with L2 next gives "Random", A and B, in set
            // order.
            if(choices.containsKey(nextItem.name)) {
                ((ArrayList)choices.get(nextItem.name)).clear();
                ((ArrayList)choices.get(nextItem.name)).add("Random");
                Iterator<Map.Entry<String, HashSet<String>>> iterator = scenario.settings.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, HashSet<String>> entry = iterator.next();
                    String lesson = entry.getKey();
                    HashSet<String> values = entry.getValue();
                    if(choices.containsKey(lesson)){
                        for (String value : values) {
                            if (!((ArrayList) choices.get(lesson)).contains(value)) {
                                ((ArrayList) choices.get(lesson)).add(value);
                            }
                        }
                    }
                }
            }

            //this code chunk handles the auto-configuration of hidden scenarios
            while (nextItem.active) {
                // Draws an index from 1 to size-1 so that "Random" at index 0 is skipped;
                // ["Random","X","Y"] gives 1 or 2. With only "Random" listed, the bound is 0 and
                // nextInt throws IllegalArgumentException, which the first catch below logs as the
                // end of the scenario.
                String selection = (String)((ArrayList)choices.get(nextItem.name)).get(random.nextInt(((ArrayList)choices.get(nextItem.name)).size() - 1) + 1);
                // Redraws from the whole list in case "Random" also appears at a later index.
                while (selection.equals("Random")){
                    selection = (String)((ArrayList)choices.get(nextItem.name)).get(random.nextInt(((ArrayList)choices.get(nextItem.name)).size()));
                }

                scenario = nextItem.findScenario(selection);
                // The logged and recorded lesson is the one named in the picked scenario's lesson
                // field.
                nextItem = findLesson(scenario.lesson);
                AppLogger.log(this.logTag, String.format("Auto configuring hidden lesson %s with scenario %s", nextItem.name, scenario.name));

                // Grouped under the row the user just edited, since position has not advanced yet.
                if(!this.autoConfigured.containsKey(this.position)){
                    this.autoConfigured.put(this.position, new HashSet<String>());
                }
                ((Set<String>)this.autoConfigured.get(this.position)).add(String.format("%s: %s", nextItem.name, scenario.name));
                selections.put(nextItem.name, scenario.name);

                // Same rebuild as above, now from the auto-picked scenario; the loop repeats while
                // the following lesson is also flagged active.
                nextItem = curriculum.nextLesson(scenario);
                if(choices.containsKey(nextItem.name)) {
                    ((ArrayList)choices.get(nextItem.name)).clear();
                    ((ArrayList)choices.get(nextItem.name)).add("Random");
                    //populate the choices so as to know what to choose from
                    Iterator<Map.Entry<String, HashSet<String>>> iterator = scenario.settings.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, HashSet<String>> entry = iterator.next();
                        String lesson = entry.getKey();
                        HashSet<String> values = entry.getValue();
                        if(choices.containsKey(lesson)){
                            for (String value : values) {
                                if (!((ArrayList) choices.get(lesson)).contains(value)) {
                                    ((ArrayList) choices.get(lesson)).add(value);
                                }
                            }
                        }
                    }
                }
            }

            //this handles the "next iterator" to be configure
            while (!((LessonConfiguration) this.visibleLessons.get(this.position)).name.equals(nextItem.name) && this.position < visibleLessons.size()) {
                this.position++;
            }

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from any step in the try is treated as the end of the
            // chain and only logged; steps already done, such as the selection put, stay applied.
            AppLogger.log(this.logTag, "Reached the end of the scenario!");
        } catch(Exception e){
            e.printStackTrace();
        }


    }
}
