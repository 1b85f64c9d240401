/*
 * Lists sections of unit stats. Each row is a section number that picks a title and a set of
 * units, and the units are drawn as a three-column grid by a nested AchievementScoresAdapter that
 * also gets the current period. Sections are only ever appended, never removed. A period change
 * rebinds every row, so each inner grid is rebuilt to show the new stat.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.model.ReportStore;
import app.model.User;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

/**
 * The stats half of the achievements tab: one titled grid of units per section, each cell
 * showing the stat chosen with setPeriod (0 percent score, 1 proficiency level, 2 total time; see
 * AchievementScoresAdapter). Section 0 holds the given units (planUnits, the training plan),
 * section 1 the resources (resourceUnits, the units outside the plan), as the home tab splits them;
 * any other section the remaining units of the content but the fly and Q&AI tabs.
 */
public class AchievementsAdapter extends RecyclerView.Adapter<AchievementsAdapter.SectionViewHolder> {

    private Context context;
    /**
     * Units for section 0, kept by reference as the caller passed them. Changes to that list show
     * up on the next bind.
     */
    private ArrayList units;
    private SharedPreferences preferences;
    private ArrayList<Integer> sections = new ArrayList<>();
    /**
     * Which stat the cells show. It is handed unchanged to each inner adapter when a row is bound.
     */
    private int period = 0;

    public AchievementsAdapter(Context context, ArrayList units, SharedPreferences preferences) {
        this.context = context;
        this.units = units;
        this.preferences = preferences;
    }

    /**
     * Adds the section numbers at the end and reports only the new range, so rows already on
     * screen are not rebound. Duplicate numbers are accepted and produce repeated sections.
     */
    public void appendSections(List<Integer> newSections) {
        int start = sections.size();
        sections.addAll(newSections);
        notifyItemRangeInserted(start, newSections.size());
    }

    public void setPeriod(int period) {
        this.period = period;
        notifyDataSetChanged();
    }

    /**
     * For any number other than 0 and 1, including negatives, the list is rebuilt on every bind.
     * It walks the selected content's group list and keeps units that are not in section 0, not
     * among the resources, and whose role is neither fly nor QAI, ignoring case. Each element is
     * cast to User, so the group list must hold only User objects. With no content manager or no
     * selected content, the result is empty.
     */
    private ArrayList unitsOf(int section) {
        if (section == 0) {
            return units;
        }
        if (section == 1) {
            return PlaneEnglish.resourceUnits;
        }
        ArrayList others = new ArrayList();
        ReportStore content = PlaneEnglish.contentManager == null ? null : PlaneEnglish.contentManager.getContent();
        if (content != null) {
            for (Object unit : content.getGroupList()) {
                String role = ((User) unit).role;
                if (!units.contains(unit) && !PlaneEnglish.resourceUnits.contains(unit)
                        && !"fly".equalsIgnoreCase(role) && !"QAI".equalsIgnoreCase(role)) {
                    others.add(unit);
                }
            }
        }
        return others;
    }

    private String titleOf(int section) {
        switch (section) {
            case 0:
                return "Training plan";
            case 1:
                return "Resources";
            default:
                return "Other units";
        }
    }

    @Override
    public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.achievements_grid_section, parent, false);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SectionViewHolder holder, int position) {
        int section = sections.get(position);
        holder.titleView.setText(titleOf(section));
        // A new layout manager and inner adapter are made on every bind, because a recycled holder
        // may have shown another section or an older period.
        holder.innerRecycler.setLayoutManager(new GridLayoutManager(context, 3));
        holder.innerRecycler.setAdapter(new AchievementScoresAdapter(unitsOf(section), context, period));
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView innerRecycler;

        SectionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.grid_title);
            innerRecycler = view.findViewById(R.id.innerRecyclerView);
        }
    }
}
