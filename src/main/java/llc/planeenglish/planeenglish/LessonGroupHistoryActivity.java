/*
 * Lists assignment history for either a group or a single assignment taken from the intent extras.
 * The toolbar title shows the group's icao value, or the assignment's name and category, followed
 * by the history label. When the adapter yields no rows, a no-content message replaces the list.
 * Going back plays a slide-right transition.
 */
package llc.planeenglish.planeenglish;

import app.model.Assignment;
import app.model.Navaid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import llc.planeenglish.planeenglish.Adapters.AssignmentHistoryAdapter;

public class LessonGroupHistoryActivity extends androidx.appcompat.app.AppCompatActivity {

    private Context context;
    private TextView toolbarTitle;
    private ImageView backButton;
    private TextView noContentView;
    private ListView historyList;
    private AssignmentHistoryAdapter adapter;

    @Override // animates the transition back
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the custom transition applies to the finish that super starts.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_group_history_activity);
        context = this;
        historyList = findViewById(R.id.group_history_list);
        toolbarTitle = findViewById(R.id.history_toolbar_title);
        noContentView = findViewById(R.id.history_no_content);
        backButton = findViewById(R.id.history_toolbar_back);
        backButton.

                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View view){
                        onBackPressed();
                    }
                });

        // The extras bundle must exist, because containsKey on a missing bundle throws. "group" is
        // checked first, so it wins when both keys are present.
        Bundle extras = getIntent().

                getExtras();

        if(extras.containsKey("group")){
            Navaid group = (Navaid) extras.getSerializable("group");
            // Gives the icao value, a space, then the nav_history string.
            toolbarTitle.setText(String.format("%s %s", group.icao, getString(R.string.nav_history)));
            adapter = new AssignmentHistoryAdapter(this, group);
            historyList.setAdapter(adapter);
            // The count comes from the adapter just attached, so fewer than one means no history
            // rows.
            if (historyList.getCount() < 1) {
                noContentView.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
            }
        } else if(extras.containsKey("assignment")){
            Assignment assignment = (Assignment) extras.getSerializable("assignment");
            int number = extras.getInt("number");
            // Gives the name, the category and the nav_history string, separated by spaces.
            toolbarTitle.setText(String.format("%s %s %s", assignment.name, assignment.category, getString(R.string.nav_history)));
            adapter = new AssignmentHistoryAdapter(this, assignment);
            historyList.setAdapter(adapter);
            if (historyList.getCount() < 1) {
                noContentView.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
            }
        }
    }

}
