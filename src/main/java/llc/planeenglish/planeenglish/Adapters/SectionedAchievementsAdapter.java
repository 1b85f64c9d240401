/*
 * Builds a sectioned achievements list for the current lesson catalog. The constructor keeps the
 * supplied awards whose subtitle names the catalog and generates certificate, wings-credit and
 * completion-group awards from the catalog's lessons. It then drops generated awards already
 * covered by a supplied one and groups everything under one header per award type. The outer list
 * shows each header followed by a single grid row for that type, whose inner two-column
 * CertificateAdapter holds every award of the type. The handlers, preferences and managers
 * gathered here are passed on unchanged to each grid's adapter.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.generator.AirportDatabase;
import app.model.Award;
import app.model.Navaid;
import app.model.ReportStore;
import content.CompletionTracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import llc.planeenglish.planeenglish.Data.AndroidContentManager;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

public class SectionedAchievementsAdapter extends RecyclerView.Adapter {
    /**
     * Static and shared by all instances. Header rows write it while binding.
     */
    private static CompletionTracker currentHeader = null;

    /**
     * Header trackers and awards in section order; this is the source for every grid's contents.
     */
    private ArrayList listItems;
    /**
     * Supplied awards whose subtitle equals the catalog title, ignoring case.
     */
    private ArrayList matchingItems = new ArrayList();
    /**
     * Awards built from catalog lessons, before duplicates are removed.
     */
    private ArrayList generatedItems = new ArrayList();
    /**
     * What the outer RecyclerView shows: every header and the first award of each type, so each
     * section has one grid row.
     */
    private ArrayList displayItems = new ArrayList();

    private HashSet selectedTags;
    private String selectedFilter;

    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private ReportStore lessonCatalog;
    private CertificateManager certificateManager;
    private AirportDatabase progressStore;

    private Handler callbackHandler;
    private Handler progressHandler;
    private Handler errorHandler;
    
    /**
     * Relays a result to callbackHandler with state 2. On success the incoming bundle is forwarded
     * with state added; otherwise a new bundle carries only success false and state 2, so any
     * other keys are dropped.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle bundle = message.getData();

            // if the get was successful, send a message to the callback handler
            if(bundle.getBoolean("success")) {
                message = callbackHandler.obtainMessage();
                bundle.putInt("state", 2);
                message.setData(bundle);
                callbackHandler.sendMessage(message);
            } else {
                message = callbackHandler.obtainMessage();
                bundle = new Bundle();
                bundle.putBoolean("success", false);
                bundle.putInt("state", 2);
                message.setData(bundle);
                callbackHandler.sendMessage(message);
            }
        }
    };

    public SectionedAchievementsAdapter(Context context, Activity activity, ArrayList items, Handler callback, Handler progress, Handler error) {
        this.context = context;
        this.activity = activity;

        certificateManager = CertificateManager.getInstance(context);
        progressStore = AndroidContentManager.getInstance(context);

        // set the handlers
        callbackHandler = callback;
        progressHandler = progress;
        errorHandler = error;

        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        // The shared content manager is created on demand so the catalog lookup below has an
        // instance to use.
        if(PlaneEnglish.contentManager == null) {
            PlaneEnglish.contentManager = AndroidContentManager.getInstance(context);
        }

        this.lessonCatalog = PlaneEnglish.contentManager.getContent();

        // With no current content, the content named "ARSim Lessons" is selected. The catalog must
        // be non-null from here on because its title and entries are read below.
        if(lessonCatalog == null) {
            lessonCatalog = PlaneEnglish.contentManager.selectContent("ARSim Lessons");
        }

        listItems = new ArrayList();

        // make list of items with matching subtitles
        for(Award obj : (ArrayList<Award>) items) {
            if(obj.getSubtitle().equalsIgnoreCase(lessonCatalog.title )) {
                matchingItems.add(obj);
            }
        }

        // get a list of all lessons
        ArrayList lessons = lessonCatalog.getAllEntries();

        // for every lesson, add a certificate
        for(Navaid navaid : (ArrayList<Navaid>) lessons) {
            // Only lessons with a non-empty fax yield generated awards, at most one per type: a
            // certificate if it has aliases, a completion group if it has attemptsEmail, and a
            // wings credit if faa is set.
            if(navaid.fax != null && !navaid.fax.isEmpty()) {
                // Here fax is non-empty, so each generated award is titled and noted by the fax. A
                // lesson with aliases, attemptsEmail and faa all set yields three awards, one of
                // each type, all titled by that fax.
                if (navaid.aliases != null && navaid.aliases.length > 0) {
                    Award award = new Award(Award.AwardType.CERTIFICATE);
                    award.setSubtitle(lessonCatalog.title);
                    award.setUuid(navaid.uuid);
                    award.visible = true;

                    if (navaid.fax != null) {
                        award.setNote(navaid.fax);
                        award.setTitle(navaid.fax);
                    } else {
                        award.setNote(navaid.icao);
                        award.setTitle(navaid.icao);
                    }

                    generatedItems.add(award);
                }

                // add the completion group as needed
                if (navaid.attemptsEmail != null) {
                    Award award = new Award(Award.AwardType.COMPLETION_GROUP);
                    award.setUuid(navaid.uuid);
                    award.setSubtitle(lessonCatalog.title);
                    award.visible = true;

                    if (navaid.fax != null) {
                        award.setNote(navaid.fax);
                        award.setTitle(navaid.fax);
                    } else if(navaid.owner != null) {
                        award.setNote(navaid.owner);
                        award.setTitle(navaid.owner);
                    }

                    generatedItems.add(award);
                }

                // add the wings credit as needed
                if (navaid.faa != null) {
                    Award award = new Award(Award.AwardType.WINGS_CREDIT);
                    award.setUuid(navaid.uuid);
                    award.setSubtitle(lessonCatalog.title);
                    award.visible = true;
                    // This icao title is replaced by fax in the next step, because fax is non-null
                    // in this branch.
                    award.setTitle(navaid.icao);

                    if (navaid.fax != null) {
                        award.setNote(navaid.fax);
                        award.setTitle(navaid.fax);
                    } else {
                        award.setNote(navaid.icao);
                        award.setTitle(navaid.icao);
                    }
                    generatedItems.add(award);
                }
            }
        }

        // build the sections
        buildSections();

        // build the display items list
        ArrayList<Award.AwardType> sectionsDisplayed = new ArrayList<>();
        // Every header is kept, but only the first award of each type passes, standing for its
        // whole section in the grid row. Example: [H cert, A1, A2, H wings, W1] becomes [H cert,
        // A1, H wings, W1], four rows.
        for (Object item : listItems) {
            if (item instanceof CompletionTracker) {
                displayItems.add(item);
            }

            if(item instanceof Award) {
                Award award = (Award) item;
                if (!sectionsDisplayed.contains(award.awardType)) {
                    sectionsDisplayed.add(award.awardType);
                    displayItems.add(item);
                }
            }
        }
    }

    /**
     * Fills listItems in three steps: it removes duplicates, orders the section types, then
     * appends each header followed by that type's supplied and then generated awards. Any
     * exception ends the work and leaves listItems with whatever was added up to that point,
     * possibly nothing.
     */
    private void buildSections() {
        try {
            // remove duplicates from the generated items
            for (Award matchingItem : (ArrayList<Award>) matchingItems) {
                Iterator generatedIterator = generatedItems.iterator();
                // A supplied award whose uuid is not in the catalog removes nothing.
                Navaid lesson = lessonCatalog.findEntry(matchingItem.getUuid());

                if (lesson != null) {
                    while (generatedIterator.hasNext()) {
                        Award generatedItem = (Award) generatedIterator.next();
                        // A generated award is removed when it has the supplied award's type and
                        // its title equals that lesson's fax. Example: a supplied certificate for
                        // a lesson with fax "X" removes every generated certificate titled "X",
                        // but not the wings credit titled "X".
                        if (matchingItem.awardType != null && generatedItem.awardType != null && matchingItem.awardType == generatedItem.awardType && lesson.fax != null && generatedItem.getTitle() != null) {
                            // if it has a fax and titles match, remove it
                            if (lesson.fax.equals(generatedItem.getTitle())) {
                                generatedIterator.remove();
                            }
                        }
                    }
                }
            }

            // Header order is fixed: certificates, then wings credits, then completion groups. A
            // type with no items gets no header.
            ArrayList<Award.AwardType> listHeaders = new ArrayList<>();
            ArrayList items = new ArrayList();

            items.addAll(matchingItems);
            items.addAll(generatedItems);

            // add certificates first
            for (Object item : items) {
                Award entry = (Award) item;
                if (entry.awardType == Award.AwardType.CERTIFICATE && !listHeaders.contains(entry.awardType)) {
                    listHeaders.add(Award.AwardType.CERTIFICATE);
                }
            }

            // add credits second
            for(Object item : items) {
                Award entry = (Award) item;
                if (entry.awardType == Award.AwardType.WINGS_CREDIT && !listHeaders.contains(entry.awardType)) {
                    listHeaders.add(Award.AwardType.WINGS_CREDIT);
                }
            }

            // then add groups
            for(Object item : items) {
                Award entry = (Award) item;
                if (entry.awardType == Award.AwardType.COMPLETION_GROUP && !listHeaders.contains(entry.awardType)) {
                    listHeaders.add(Award.AwardType.COMPLETION_GROUP);
                }
            }

            // group by type
            for (Award.AwardType type : listHeaders) {
                // Each header is followed by its supplied awards and then its generated ones. This
                // keeps supplied awards first when grid rows later drop duplicates.
                listItems.add(new CompletionTracker(type));
                for (Award item : (ArrayList<Award>) matchingItems) {
                    if (item.awardType == type) {
                        listItems.add(item);
                    }
                }

                for (Award item : (ArrayList<Award>) generatedItems) {
                    if (item.awardType == type) {
                        listItems.add(item);
                    }
                }
            }
        } catch (Exception exc) {

        }
    }

    /**
     * Package-visible accessors for the shared header; the header view holder sets it while
     * binding.
     */
    static CompletionTracker getCurrentHeader() {
        return currentHeader;
    }

    static void setCurrentHeader(CompletionTracker tracker) {
        currentHeader = tracker;
    }

    /**
     * Stores the tag set and filter title, replacing earlier values; the lists are neither rebuilt
     * nor notified here.
     */
    public void setFilters(HashSet tags, String title) {
        this.selectedTags = tags;
        this.selectedFilter = title;
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Type 0 is a header row and 1 is a grid row; onCreateViewHolder maps these numbers back
        // to holders.
        if (displayItems.get(i) instanceof CompletionTracker) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) viewHolder).bind(i, displayItems);
        }

        // Stays empty for header rows, which only use the first block.
        ArrayList innerListItemsTemp = new ArrayList();

        // Gathers every award of this row's own type from the full listItems, not from
        // displayItems. The first award with
        // a given title and uuid, compared ignoring case, is kept, so supplied awards come before
        // generated ones.
        if (viewHolder instanceof GridViewHolder) {
            Award.AwardType sectionType = ((Award) displayItems.get(i)).awardType;
            for(Object item : listItems) {
                if (!(item instanceof CompletionTracker)) {
                    if(item instanceof Award) {
                        Award entry = (Award) item;
                        if (entry.awardType == sectionType) {
                            // make sure there are no duplicates by title and uuid
                            boolean exists = false;
                            for(Award listItem : (ArrayList<Award>) innerListItemsTemp) {
                                // Titles and uuids must be non-null here; uuids are compared
                                // through their string form.
                                if(listItem.getTitle().equalsIgnoreCase(entry.getTitle()) && listItem.getUuid().toString().equalsIgnoreCase(entry.getUuid().toString())) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                innerListItemsTemp.add(entry);
                            }
                        }
                    }
                }
            }

            ((GridViewHolder) viewHolder).bind(i, innerListItemsTemp, context, lessonCatalog, callbackHandler, certificateManager, progressHandler, preferences, errorHandler, progressStore, sectionType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Both row kinds inflate the same section layout; the holders differ only in whether the
        // title or the inner grid is shown.
        if (i == 0) {
            // section
            View layoutView = LayoutInflater.from(context).inflate(R.layout.achievements_grid_section, viewGroup, false);
            return new SectionHeaderViewHolder(layoutView);
        } else {
            // grid

            View layoutView = LayoutInflater.from(context).inflate(R.layout.achievements_grid_section, viewGroup, false);
            return new GridViewHolder(layoutView);
        }
    }

    static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView innerRecycler;

        /**
         * A header row hides the inner grid so only its title shows.
         */
        SectionHeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.grid_title);
            innerRecycler = (RecyclerView) view.findViewById(R.id.innerRecyclerView);
            innerRecycler.setVisibility(View.GONE);
        }

         /**
          * Also records this header as currentHeader.
          */
         void bind(int position, ArrayList items) {
            // The item at this position must be a CompletionTracker, or the cast throws.
            SectionedAchievementsAdapter.setCurrentHeader((CompletionTracker) items.get(position));
            titleView.setText(SectionedAchievementsAdapter.getCurrentHeader().getTitle());
        }
    }

    static class GridViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RecyclerView innerRecycler;

        /**
         * A grid row shows its title and lays the inner awards out in two columns.
         */
        GridViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.grid_title);
            titleView.setVisibility(View.VISIBLE);
            innerRecycler = (RecyclerView) view.findViewById(R.id.innerRecyclerView);

            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(view.getContext(), 2);
            innerRecycler.setLayoutManager(layoutManager);
        }

        /**
         * A new CertificateAdapter is built on every bind, so the inner grid is reset whenever the
         * row is rebound; position is not used.
         */
        void bind(int position, ArrayList items, Context context, ReportStore filter, Handler callbackHandler, CertificateManager certificateManager, Handler handler2, SharedPreferences preferences, Handler handler3, AirportDatabase progressStore, Award.AwardType awardType) {
            CertificateAdapter adapter = new CertificateAdapter(context, items, filter, callbackHandler, certificateManager, handler2, preferences, handler3, progressStore, awardType);

            innerRecycler.setAdapter(adapter);
        }
    }
}
