package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import llc.planeenglish.planeenglish.R;

/**
 * Last intro slide: tells the user that short tutorials run the first time each screen opens.
 * It imposes no condition for moving on.
 */
public class TutorialSetupFragment extends Fragment {

    public TutorialSetupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_setup, container, false);
    }
}
