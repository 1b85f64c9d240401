/*
 * Hosts a LessonDetailFragment built from the assignment, group, phraseology standard, lesson
 * status map and configuration extras; each stays null when its key is absent. On every resume it
 * checks a one-shot SHOW_LESSONS preference flag, and when the flag is set it clears it and
 * navigates back, leaving this screen.
 */
package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.model.Navaid;
import app.model.ScenarioState;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;

import app.fragments.LessonDetailFragment;

public class LessonDetailsActivity extends androidx.appcompat.app.AppCompatActivity {

    private SharedPreferences preferences;
    private HashMap lessonStatusMap;
    private Assignment assignment;
    private Navaid group;
    private ScenarioState configuration;
    private String phraseologyStandard;

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_list);
        Bundle extras = getIntent().getExtras();
        // Kept in a field because onResume reads and writes the flag through it.
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        // Without extras no fragment is added and only the bare layout shows.
        if(extras != null)

        {
            if(extras.containsKey("assignment")) assignment = (Assignment) extras.getSerializable("assignment");
            if(extras.containsKey("group")) group = (Navaid) extras.getSerializable("group");
            if(extras.containsKey("phraseologyStandard")) phraseologyStandard = extras.getString("phraseologyStandard");
            if(extras.containsKey("lessonStatusMap")) lessonStatusMap = (HashMap) extras.getSerializable("lessonStatusMap");
            if(extras.containsKey("configuration")) configuration = (ScenarioState) extras.getSerializable("configuration");
            // The activity itself is passed as two separate constructor arguments.
            LessonDetailFragment detailFragment = new LessonDetailFragment(assignment, group, this, phraseologyStandard, lessonStatusMap, configuration, this);
            this.getSupportFragmentManager().beginTransaction().replace(R.id.lesson_detail_activity, detailFragment).commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            // The flag defaults to false when it was never written. It is cleared before going
            // back so that it takes effect only once. Any error here is ignored and the screen
            // stays.
            boolean show = preferences.getBoolean(getString(R.string.SHOW_LESSONS), false);
            if(show)
            {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(getString(R.string.SHOW_LESSONS), false);
                editor.apply();
                this.getOnBackPressedDispatcher().onBackPressed();
            }
        } catch (Exception exception) {

        }
    }
}
