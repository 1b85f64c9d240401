/*
 * Shows the user's achievement statistics and certificate list on one screen, switched by a
 * segmented button group. onCreateView builds the stats list at once, but the certificate list and
 * its adapter are built only when segment 3 is chosen. That adapter receives three handlers. Each
 * handler shows the shared progress HUD on state 1, and on state 2 dismisses it and reports the
 * outcome in a snackbar anchored on the certificate list. An optional set of achievement ID
 * strings and a name, passed to the constructor, narrow the certificate list.
 */
package app.fragments;

import app.generator.SpeechState;
import app.model.Award;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.material.snackbar.Snackbar;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import llc.planeenglish.planeenglish.Adapters.AchievementsAdapter;
import llc.planeenglish.planeenglish.Adapters.SectionedAchievementsAdapter;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.LessonComparator;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

public class AchievementsFragment extends Fragment {
    private Context appContext;
    private SharedPreferences preferences;
    private RecyclerView statsList, certificateList;
    private AchievementsAdapter statsAdapter;
    private LinearLayoutManager statsLayoutManager, certificateLayoutManager;
    private SectionedAchievementsAdapter certificateAdapter;

    private TextView emptyView;
    private SegmentedButtonGroup segmentedButtons;
    private CertificateManager dataManager;
    private KProgressHUD progressHud;
    /**
     * Raw set expected to hold UUID strings. onCreateView converts them to UUIDs, and the set
     * stays null when the no-argument constructor is used.
     */
    private HashSet pendingIds;
    /**
     * Passed with the parsed IDs to the certificate adapter's setFilters, and used only when at
     * least one ID parses.
     */
    private String filter;

    // State 1: work in progress, state 2: work finished
    Handler certificateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (data.getInt("state")) {
                case 1:
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
                case 2:
                    if (data.getBoolean("success")) {
                        if (progressHud != null && progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                        // A successful result carries a "uri" parcelable that is opened with
                        // ACTION_VIEW. If no app can handle it, startActivity throws and the same
                        // failure snackbar as the not-found branch is shown.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData((Uri) data.getParcelable("uri"));
                            startActivity(i);
                        } catch (Exception e) {
                            Snackbar.make(
                                    certificateList,
                                    getString(R.string.certificate_view_failure),
                                    Snackbar.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        if (progressHud != null && progressHud.isShowing()) {
                            progressHud.dismiss();
                        }
                        // Show certificate not found error
                        Snackbar.make(
                                certificateList,
                                getString(R.string.certificate_view_failure),
                                Snackbar.LENGTH_LONG
                        ).show();
                    }
                    break;
            }
        }
    };

    Handler emailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Same state protocol as certificateHandler. The success message includes the address
            // stored under "Email" in SpeechState.userProfile.
            Bundle data = msg.getData();
            switch (data.getInt("state")) {
                case 1:
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
                case 2:
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    if (data.getBoolean("success")) {
                        Snackbar.make(
                                certificateList,
                                String.format(getString(R.string.achievement_email_sent), SpeechState.userProfile.get("Email").toString()),
                                Snackbar.LENGTH_LONG
                        ).show();
                    } else {
                        Snackbar.make(
                                certificateList,
                                getString(R.string.achievement_email_failure),
                                Snackbar.LENGTH_LONG
                        ).show();
                    }
                    break;
            }
        }
    };

    Handler wingsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (data.getInt("state")) {
                case 1:
                    if (progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
                // Both outcomes dismiss the HUD first and end by notifying certificateAdapter,
                // which is set because this handler is only handed to the adapter created for
                // segment 3.
                case 2:
                    if (progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }

                    if (data.getBoolean("success")) {
                        Snackbar.make(
                                certificateList,
                                getString(R.string.wings_certificate_request_success),
                                Snackbar.LENGTH_LONG
                        ).show();
                    } else {
                        // A failure bundle carries a "code" string. A code containing the
                        // already-claimed phrase is treated as a completed claim, not as a plain
                        // error.
                        String errorCode = data.getString("code");
                        if (errorCode.contains("WINGS credit already claimed for")) {
                            try {
                                Snackbar.make(
                                        certificateList,
                                        getString(R.string.wings_certificate_request_failure_already_claimed),
                                        Snackbar.LENGTH_LONG
                                ).show();

                                // Give the achievement today's date as its end date and save it
                                Award a = (Award) data.getSerializable("achievement");
                                // Stamping the current time as the end date and saving through the
                                // certificate manager records the claim locally, so the refreshed
                                // list shows it. An exception here, such as a missing
                                // "achievement" extra, is caught after the snackbar has already
                                // been shown.
                                a.setEndDate(Calendar.getInstance().getTime());
                                dataManager.saveAchievement(a);
                            } catch (Exception e) {
                                // Nothing to do
                            }
                        } else {
                            // Any other failure inserts the raw code into the generic failure
                            // message format.
                            Snackbar.make(
                                    certificateList,
                                    String.format(getString(R.string.wings_certificate_request_failure_generic), errorCode),
                                    Snackbar.LENGTH_LONG
                            ).show();
                        }
                    }
                    // Refresh the certificate list
                    certificateAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    public AchievementsFragment() {
        // Required empty public constructor
    }

    /**
     * Used to open the screen pre-filtered. A fragment recreated by the system goes through the
     * no-argument constructor, so the filter is not restored.
     */
    public AchievementsFragment(HashSet ids, String name) {
        this.pendingIds = ids;
        this.filter = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_achievements_stats, container, false);
        appContext = getContext();
        // Mode 0 is MODE_PRIVATE. The same preferences object is handed to the stats adapter
        // below.
        preferences = getContext().getSharedPreferences(appContext.getString(R.string.PE_PREFERENCES), 0);
        dataManager = CertificateManager.getInstance(appContext);
        statsList = view.findViewById(R.id.achievement_stats_list);
        certificateList = view.findViewById(R.id.certificate_list);
        segmentedButtons = view.findViewById(R.id.segmented_button_achievements);
        // A single non-cancellable spinner is shared by all three handlers. Overlapping tasks
        // therefore show one HUD, and the first state-2 message hides it.
        progressHud = KProgressHUD.create(appContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.data_loading_message))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // Sorts the shared achievements list in place before any adapter reads it.
        PlaneEnglish.achievements.sort(new LessonComparator());
        statsLayoutManager = new LinearLayoutManager(appContext, RecyclerView.VERTICAL, false);
        // The stats adapter reads the loaded content; the profile refresh once called here exists nowhere.
        PlaneEnglish.contentManager.getContent();
        statsAdapter = new AchievementsAdapter(appContext, PlaneEnglish.planUnits, preferences);

        statsList.setLayoutManager(statsLayoutManager);
        statsList.setAdapter(statsAdapter);
        // Sections 0 and 1 are appended at once. Section 3 follows 200 ms later on the main
        // thread, as a one-element unmodifiable list that rejects null.
        final List<Integer> sectionList = Arrays.asList(new Integer[] {0, 1});
        statsAdapter.appendSections(sectionList);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            statsAdapter.appendSections(Lists.singletonList(3));
        }, 200);

        // Checked right after the first two sections are appended, so the delayed section 3 is not
        // yet counted.
        if (statsAdapter.getItemCount() < 1) {
            statsList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Handle filtering
        HashSet<UUID> achievementIds = new HashSet<>();
        // Each element is parsed as a UUID string. A bad string or a non-String element throws and
        // ends the loop, keeping only the IDs parsed before it. For example, {"x", validId} yields
        // zero or one ID depending on the set's iteration order.
        if (pendingIds != null) {
            try {
                for (String s : (HashSet<String>) pendingIds) {
                     achievementIds.add(UUID.fromString(s));
                }
            } catch (Exception e) {
            }
        }

        // Set segmented button listener
        segmentedButtons.setOnPositionChangedListener(new SegmentedButtonGroup.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int i) {
                // Every position except 3 reuses the existing stats adapter and passes the
                // position to it as the period.
                if (i != 3) {
                    statsList.setVisibility(View.VISIBLE);
                    certificateList.setVisibility(View.GONE);
                    statsAdapter.setPeriod(i);
                } else {
                    // Show certificates
                    certificateList.setVisibility(View.VISIBLE);
                    statsList.setVisibility(View.GONE);
                    // Each time position 3 is selected, a new certificate adapter and layout
                    // manager are built over the current shared achievements list, so the filters
                    // are applied again.
                    certificateAdapter = new SectionedAchievementsAdapter(appContext, getActivity(), PlaneEnglish.achievements, certificateHandler, emailHandler, wingsHandler);
                    if (!achievementIds.isEmpty()) certificateAdapter.setFilters(achievementIds, filter);
                    certificateLayoutManager = new LinearLayoutManager(appContext, RecyclerView.VERTICAL, false);
                    certificateList.setLayoutManager(certificateLayoutManager);
                    certificateList.setAdapter(certificateAdapter);
                }
            }
        });

        return view;
    }
}
