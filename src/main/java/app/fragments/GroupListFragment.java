package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Navaid;
import app.model.User;
import llc.planeenglish.planeenglish.Adapters.GroupListAdapter2;
import llc.planeenglish.planeenglish.LessonListActivity;
import llc.planeenglish.planeenglish.R;

/**
 * The modules of one unit (GroupListAdapter2). Rows open their lessons inline; the module named
 * by the deep link's section (first entry; hyphens stand for spaces, as in the unit's name) or
 * the chosen group opens by itself. Lessons are
 * listed in currency mode (0) when the unit was opened to get current, else in proficiency
 * mode (1).
 */
public class GroupListFragment extends Fragment {

    private LessonListActivity activity;
    private User content;
    private String unitState;
    private ArrayList section;
    private Navaid group;
    private RecyclerView groupList;
    private GroupListAdapter2 adapter;

    public GroupListFragment(LessonListActivity activity, User content, String unitState, ArrayList section, Navaid group) {
        this.activity = activity;
        this.content = content;
        this.unitState = unitState;
        this.section = section;
        this.group = group;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_list, container, false);
        groupList = v.findViewById(R.id.group_list_recycler);

        int mode = activity.getString(R.string.get_current).equalsIgnoreCase(unitState) ? 0 : 1;
        adapter = new GroupListAdapter2(activity, activity, content, mode, section, this);
        groupList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        groupList.setAdapter(adapter);

        String target = null;
        if (section != null && !section.isEmpty()) {
            target = String.valueOf(section.get(0));
        } else if (group != null) {
            target = group.icao;
        }
        for (int i = 0; target != null && i < adapter.groups.size(); i++) {
            if (target.replace("-", " ").equalsIgnoreCase(adapter.groups.get(i).icao.replace("-", " "))) {
                final int position = i;
                groupList.scrollToPosition(position);
                groupList.post(() -> {
                    RecyclerView.ViewHolder holder = groupList.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.itemView.performClick();
                    }
                });
                break;
            }
        }
        return v;
    }
}
