/*
 * Shows topics in a vertical RecyclerView with dividers between rows. onCreateView inflates the
 * layout and finds the list, then onViewCreated attaches the layout manager, the divider
 * decoration and the TopicsAdapter, which relies on that field already being set.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import llc.planeenglish.planeenglish.Adapters.TopicsAdapter;
import llc.planeenglish.planeenglish.R;

public class TopicsFragment extends Fragment {
    private RecyclerView topicsList;
    private TopicsAdapter topicsAdapter;
    private LinearLayoutManager topicsLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_a_i_topics, container, false);

        topicsList = v.findViewById(R.id.topics_list);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Vertical and not reversed, so the first topic is at the top.
        topicsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // A divider drawn between rows, matching the vertical orientation.
        topicsList.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(topicsList.getContext(),
                LinearLayoutManager.VERTICAL));
        // Built from the context alone; the adapter supplies its own topic data.
        topicsAdapter = new TopicsAdapter(getContext());

        topicsList.setLayoutManager(topicsLayoutManager);
        topicsList.setAdapter(topicsAdapter);
    }
}
