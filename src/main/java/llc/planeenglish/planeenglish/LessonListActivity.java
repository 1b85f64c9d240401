/*
 * Hosts a GroupListFragment configured from intent extras and one preference. The preferred
 * content-display institution, "ARSim Lessons" by default, sets showUnits from its enabled flag;
 * showUnits stays true when no station is found. A "group_select" extra sets the selected group
 * and looks up its content, but a "content" extra read afterwards replaces that content. Any
 * exception during setup is only logged.
 */
package llc.planeenglish.planeenglish;

import app.model.Navaid;
import app.model.Station;
import app.model.User;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;

import app.fragments.GroupListFragment;

public class LessonListActivity extends androidx.appcompat.app.AppCompatActivity {

    private User content;
    private Navaid group;
    private String unitState;
    private ArrayList groupList;
    private SharedPreferences preferences;
    /**
     * True unless the preferred station is found and is not enabled.
     */
    public boolean showUnits = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        try

        {
            setContentView(R.layout.activity_lesson_detail);
            Bundle extras = getIntent().getExtras();
            preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
            String contentDisplay = preferences.getString(getString(R.string.PREF_CONTENT_DISPLAY_KEY), "ARSim Lessons");
            Station station = PlaneEnglish.dataStore.findInstitution(contentDisplay);
            if(station != null){
                this.showUnits = station.enabled;
            }

            // Without extras no fragment is added.
            if(extras != null)

            {

                if (extras.containsKey("group_select"))

                {
                    group = (Navaid) extras.getSerializable("group_select");
                    content = PlaneEnglish.contentManager.getContent().findGroupOf(group);
                }

                if(extras.containsKey("content"))  content = (User) extras.getSerializable("content");
                if(extras.containsKey("unit_state")) unitState = (String) extras.getSerializable("unit_state");
                // The "group" key holds a list here, unlike "group_select", which holds a single
                // group.
                if(extras.containsKey("group")) groupList = (ArrayList) extras.getSerializable("group");

                // add the Groups fragment
                GroupListFragment groupsFragment = new GroupListFragment(this, content, unitState, groupList, group);
                this.getSupportFragmentManager().beginTransaction().replace(R.id.lesson_detail_activity, groupsFragment).commit();
            }

        } catch (Exception exception)

        {
            exception.printStackTrace();
        }
    }
}
