package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.Assignment;
import app.model.Navaid;
import llc.planeenglish.planeenglish.Adapters.AssignmentAdapter;
import llc.planeenglish.planeenglish.R;

/**
 * The lessons of one module, shown inline under its row in the module list. A tap on a lesson
 * opens its details (AssignmentAdapter). When selected names a lesson (second entry, as a deep
 * link gives it), the list starts scrolled to it.
 */
public class LessonListFragment extends Fragment {

    private Navaid group;
    private Context context;
    private int mode;
    private ArrayList selected;
    private RecyclerView lessonList;
    private AssignmentAdapter adapter;

    public LessonListFragment(Navaid group, Context context, int mode, ArrayList selected, Fragment parent) {
        this.group = group;
        this.context = context;
        this.mode = mode;
        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lesson_list, container, false);
        lessonList = v.findViewById(R.id.lesson_list_recycler);

        String standard = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.PREF_SPEECH_STANDARD_KEY), "FAA");
        adapter = new AssignmentAdapter(context, getActivity(), group, standard, mode, this);
        lessonList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        lessonList.setAdapter(adapter);

        if (selected != null && selected.size() > 1) {
            for (int i = 0; i < adapter.assignments.size(); i++) {
                if (String.valueOf(selected.get(1)).equalsIgnoreCase(((Assignment) adapter.assignments.get(i)).name)) {
                    lessonList.scrollToPosition(i);
                    break;
                }
            }
        }
        return v;
    }

    /**
     * Shows the rows in the given mode (0: currency and progress, otherwise proficiency).
     */
    public void selectItem(int mode) {
        this.mode = mode;
        if (adapter != null) {
            adapter.setMode(mode);
            adapter.notifyDataSetChanged();
        }
    }
}
