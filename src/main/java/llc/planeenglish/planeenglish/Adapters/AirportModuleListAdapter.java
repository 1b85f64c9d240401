/*
 * Backs the airport module list: it builds rows from the content manager's airports plus the
 * entries in `SpeechState.tokens`, filters them by ident or short name, and downloads airports
 * that have no charts yet. `loadAirports` is where the row lists are rebuilt and the stored ETag
 * map is reloaded; it runs on construction and again after downloads. A download click starts two
 * asynchronous branches. One is a storage listing that records the file's ETag. The other is a
 * file download followed by `downloadResources`. The listing reports to `batchDone` on success or
 * failure, and the resource pass reports when it finishes; the second report closes the progress
 * HUD. Row taps go to `selectionHandler` when one was given, and otherwise open
 * `AirportDetailActivity`.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Airport;
import app.model.ChartData;
import app.model.SearchFilter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import llc.planeenglish.planeenglish.AirportDetailActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.Data.AppLogger;
import llc.planeenglish.planeenglish.Data.TextFileReader;

import app.generator.ScenarioJsonParser;
import app.generator.SpeechState;
import app.generator.SpokenText;

/**
 * Adapter for the airport training module list screen.
 *
 */
public class AirportModuleListAdapter extends BaseAdapter implements Filterable {

    private final String                              logTag = "AirportListAdapter";
    private       Context                             context;
    /**
     * Rows currently shown. Filter results replace this list, and `loadAirports` rebuilds it and
     * appends `SpeechState.tokens` at its end.
     */
    private       ArrayList                           airports;
    /**
     * Source list for filtering. It is copied from `airports` before the tokens are appended, so
     * the appended token entries are not part of what a search looks through.
     */
    private       ArrayList                           allAirports;
    /**
     * Idents to keep when loading; null keeps every airport the content manager returns.
     */
    private       HashSet                             supportedAirports;
    /**
     * Progress HUD shown while a download runs. `batchDone` dismisses it, and so does a failed
     * airport file download.
     */
    private       KProgressHUD                        progressHud;
    /**
     * Receives a message holding the tapped airport under key "airport". When this is null, a tap
     * opens the detail activity instead.
     */
    private       Handler                             selectionHandler;
    /**
     * Receives the match count under key "num_airports" after each filter pass.
     */
    private       Handler                             filterHandler;
    /**
     * Finished or failed resource downloads in the current `downloadResources` pass. It goes back
     * to 0 when it reaches that pass's expected count.
     */
    private       int                                 pendingDownloads = 0;
    /**
     * Map from ident to ETag, loaded from preferences and saved back to them as JSON under
     * `PREF_DATE_MODIFIED`.
     */
    private       HashMap                             modifiedDates;
    private       SharedPreferences                   preferences;
    /**
     * Completions reported to `batchDone` for one download click; the second one closes the HUD.
     */
    private       int                                 loadedBatches = 0;

    public AirportModuleListAdapter(Context context, Handler selectionHandler, HashSet supportedAirports, Handler filterHandler) {
        this.context = context;
        this.selectionHandler = selectionHandler;
        this.filterHandler = filterHandler;
        airports = new ArrayList();

        this.supportedAirports = supportedAirports;

        // Loading here fills `airports` before the list first calls `getCount`, so the rows are
        // present from the start.
        loadAirports(supportedAirports);
    }

    @Override
    public int getCount() {
        return airports.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new filter that searches `allAirports` rather than the current rows,
        // so widening a query after narrowing it brings earlier matches back.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults filterResults = new FilterResults();
                ArrayList tempList = new ArrayList();

                // Lower-casing the query, and each ident and short name the same way, makes the
                // match ignore case. An empty query is contained in every string, so it returns
                // all of `allAirports`.
                query = SpokenText.lowerCase(query.toString());

                for (int i = 0; i < allAirports.size(); i++) {
                    Airport airport = (Airport) allAirports.get(i);
                    if (SpokenText.lowerCase(airport.ident).contains(query.toString())
                            || SpokenText.lowerCase(airport.shortName).contains(query.toString())) {
                        tempList.add(airport);
                    }
                }

                //following two lines is very important
                //as publish result can only take FilterResults objects
                filterResults.count = tempList.size();
                filterResults.values = tempList;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Replaces the shown rows with the matches. A later `loadAirports` call rebuilds
                // them from scratch, which drops the filter.
                airports = (ArrayList) results.values;

                // Let the listener know about how many results we found...
                Message msg = filterHandler.obtainMessage();
                Bundle bundle = new Bundle();

                bundle.putInt("num_airports", airports.size());

                msg.setData(bundle);

                filterHandler.sendMessage(msg);

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        // Indexes `airports`, which may hold filtered results rather than the full list.
        return airports.get(position);
    }


    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when the list is filtered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and the recycled view is ignored. Badges added
        // below therefore never pile up on a reused row.
        view = layoutInflater.inflate(R.layout.airport_list_row, viewGroup, false);

        final Airport airport = (Airport)getItem(position);
        // The license check decides the unavailable marker and also whether taps and downloads go
        // ahead.
        final boolean available = PlaneEnglish.userDataStore.isLicensed(airport);

        final View convertView = view;
        final RelativeLayout airportListRowLayout = view.findViewById(R.id.airport_list_row_layout);
        final ImageView airportListRowCarat = view.findViewById(R.id.airport_list_row_carat);
        final ImageView airportListRowUnavailable = view.findViewById(R.id.airport_list_row_unavailable);
        final TextView airportListRowName = view.findViewById(R.id.airport_list_row_name);
        final TextView uninstalledAirportListRowName = view.findViewById(R.id.airport_uninstalled_name);
        final LinearLayout airportListRowClasses = view.findViewById(R.id.airport_list_row_classes);
        final LinearLayout layout = view.findViewById(R.id.list_layout);
        final Button downloadButton = view.findViewById(R.id.airport_download_button);
        final LinearLayout airportListRowSupportedAssignments = view.findViewById(R.id.airport_list_row_supported_assignments);
        final ImageView airportListRowAirportMap = view.findViewById(R.id.airport_list_row_airport_map);

        // An entry in `SpeechState.airportUpdates` keyed by ident plus ".json" shows the download button
        // with the update label and hides the carat. The listing callback removes that entry.
        if (SpeechState.airportUpdates.get(airport.ident + ".json") != null) {
            downloadButton.setVisibility(View.VISIBLE);
            airportListRowCarat.setVisibility(View.GONE);
            downloadButton.setText(context.getResources().getString(R.string.update));
        }

        // An airport with charts is treated as installed and gets the full row. One without charts
        // is shown by name with a download button.
        if(airport.charts != null && !airport.charts.isEmpty()) {
            // Visible airports get an extra "[Institution]" tag after the short name.
            if(airport.visible) {
                String visibleDescriptor = "<b>" + airport.ident + "</b><br>" + airport.shortName + " <font color=\"#FF4081\">[Institution]</font>";
                airportListRowName.setText(Html.fromHtml(visibleDescriptor));
            } else {
                String nameDescriptor = "<b>" + airport.ident + "</b><br>" + airport.shortName;
                airportListRowName.setText(Html.fromHtml(nameDescriptor));
            }
            if(!available) {
                airportListRowUnavailable.setVisibility(View.VISIBLE);
            }

            // Badges are added in the order sectional, IFR, then georeferenced charts, each only
            // when its check passes.
            if(airport.hasAirportSectional()) {
                ImageView assignmentImage = new ImageView(context);
                LinearLayout.LayoutParams assignmentLayoutParams = new LinearLayout.LayoutParams(75, 38);
                assignmentLayoutParams.setMargins(2,0,2,0);
                assignmentImage.setLayoutParams(assignmentLayoutParams);
                assignmentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(assignmentImage).load(R.drawable.vfr_icon_text).into(assignmentImage);
                airportListRowSupportedAssignments.addView(assignmentImage);
            }

            if(airport.hasIfr()) {
                ImageView assignmentImage = new ImageView(context);
                LinearLayout.LayoutParams assignmentLayoutParams = new LinearLayout.LayoutParams(75, 38);
                assignmentLayoutParams.setMargins(2,0,2,0);
                assignmentImage.setLayoutParams(assignmentLayoutParams);
                assignmentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(assignmentImage).load(R.drawable.ifr_icon_text).into(assignmentImage);
                airportListRowSupportedAssignments.addView(assignmentImage);
            }

            if(airport.hasCharts()) {
                ImageView assignmentImage = new ImageView(context);
                LinearLayout.LayoutParams assignmentLayoutParams = new LinearLayout.LayoutParams(50, 50);
                assignmentLayoutParams.setMargins(2,0,2,0);
                assignmentImage.setLayoutParams(assignmentLayoutParams);
                assignmentImage.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(assignmentImage).load(R.drawable.icon_georeferenced).into(assignmentImage);
                airportListRowSupportedAssignments.addView(assignmentImage);
            }

            // Each alias maps to a letter or icon badge. An alias that matches none of the cases
            // adds nothing.
            if(!airport.aliases.isEmpty()) {
                for (Object obj : airport.aliases) {
                    String s = (String) obj;
                    ImageView planeClass = new ImageView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52, 52);
                    layoutParams.setMargins(0, 0, 2, 0);
                    planeClass.setLayoutParams(layoutParams);
                    planeClass.setScaleType(ImageView.ScaleType.FIT_XY);

                    if(airport.ident.contains("TEST")) {
                        System.out.println();
                    }

                    // Upper-casing lets a lower-case alias such as "b" pick the B badge.
                    switch(SpokenText.upperCase(s)) {
                        case "A":
                            Glide.with(planeClass).load(R.drawable.letter_a).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "B":
                            Glide.with(planeClass).load(R.drawable.letter_b).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "C":
                            Glide.with(planeClass).load(R.drawable.letter_c).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "D":
                            Glide.with(planeClass).load(R.drawable.letter_d).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "E":
                            Glide.with(planeClass).load(R.drawable.letter_e).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "F":
                            Glide.with(planeClass).load(R.drawable.letter_f).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "G":
                            Glide.with(planeClass).load(R.drawable.letter_g).into(planeClass);
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "AIR":
                            planeClass.setImageDrawable(context.getDrawable(R.drawable.icon_air));
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "RDR":
                            planeClass.setImageDrawable(context.getDrawable(R.drawable.icon_rdr));
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "GNRL":
                            planeClass.setImageDrawable(context.getDrawable(R.drawable.icon_gnrl));
                            airportListRowClasses.addView(planeClass);
                            break;
                        case "GRND":
                            planeClass.setImageDrawable(context.getDrawable(R.drawable.icon_grnd));
                            airportListRowClasses.addView(planeClass);
                            break;
                    }
                }

                // "M" is matched exactly and its badge is added after the loop, so it ends the
                // badge row and has no margins.
                if(airport.aliases.contains("M")) {
                    ImageView planeClass = new ImageView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(52,52);
                    planeClass.setLayoutParams(layoutParams);
                    planeClass.setScaleType(ImageView.ScaleType.FIT_XY);
                    Glide.with(planeClass).load(R.drawable.letter_m).into(planeClass);
                    airportListRowClasses.addView(planeClass);
                }

                airportListRowClasses.setVisibility(View.VISIBLE);
            } else {
                airportListRowClasses.setVisibility(View.GONE);
            }

            // The map thumbnail loads from "<name>/resources/<query>" of the "airport" chart; for
            // name "KABC" and query "map.png" that is "KABC/resources/map.png". Any failure only
            // prints the stack trace and leaves the image empty.
            if(airport.charts.containsKey("airport")) {
                try {
                    ChartData airportOverlayChart = (ChartData) airport.charts.get("airport");
                    String field = "resources/" + airportOverlayChart.query;
                    Glide.with(convertView).load(airport.name + "/" + field).into(airportListRowAirportMap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            airportListRowLayout.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(final View view) {
                                                            // Charts and license are read from the captured
                                                            // airport and flag at tap time.
                                                            if (airport.charts != null && !airport.charts.isEmpty()) {
                                                                if (available) {
                                                                    if (selectionHandler != null) {
                                                                        Message msg = selectionHandler.obtainMessage();
                                                                        Bundle bundle = new Bundle();

                                                                        bundle.putSerializable("airport", airport);
                                                                        msg.setData(bundle);
                                                                        selectionHandler.sendMessage(msg);
                                                                    } else {
                                                                        ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_left, R.anim.slide_out_left);
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putSerializable("airport", airport);

                                                                        Intent i = new Intent(context, AirportDetailActivity.class);
                                                                        i.putExtras(bundle);
                                                                        context.startActivity(i, activityOptions.toBundle());
                                                                    }
                                                                } else {
                                                                    // Unlicensed taps only show a message naming the
                                                                    // ident without ".json".
                                                                    Snackbar snackbar = Snackbar.make(view, String.format(context.getString(R.string.subscription_error_not_included), airport.ident.replace(".json", "")), Snackbar.LENGTH_LONG);
                                                                    snackbar.show();
                                                                }
                                                            }
                                                        }
                                                    }
            );

            airportListRowCarat.setVisibility(View.VISIBLE);
        } else {
            uninstalledAirportListRowName.setVisibility(View.VISIBLE);

            // The label is the ident up to its first ".json", with underscores shown as spaces, so
            // "NEW_YORK.json" becomes "NEW YORK". The underscore replacement works on the rendered
            // text and wraps it in bold again.
            if(airport.ident.contains(".json")) {
                int indexSubstring = airport.ident.indexOf(".json");
                String s = airport.ident.substring(0, indexSubstring);
                uninstalledAirportListRowName.setText(Html.fromHtml("<b>" + s + "</b><br>"));
                if(uninstalledAirportListRowName.getText().toString().contains("_")) {
                    uninstalledAirportListRowName.setText(Html.fromHtml("<b>" + uninstalledAirportListRowName.getText().toString().replace("_", " ") + "</b><br>"));
                }
            } else {
                uninstalledAirportListRowName.setText(Html.fromHtml("<b>" + airport.ident + "</b><br>"));
            }

            // Hides the installed-row parts so only the name and the download button remain.
            airportListRowAirportMap.setVisibility(View.GONE);
            airportListRowName.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
            airportListRowCarat.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        }

        View finalView = view;
        downloadButton.setOnClickListener(v->{

           // The ".json" suffix is added to the shared airport object itself, at most once. From
           // then on the storage key, the local file name and later rows all use the suffixed
           // ident.
           if(!airport.ident.contains(".json")) {
               airport.ident += ".json";
           }

           if (!available) {
               Snackbar snackbar = Snackbar.make(finalView, String.format(context.getString(R.string.subscription_error_not_included), airport.ident.replace(".json", "")), Snackbar.LENGTH_LONG);
               snackbar.show();
           } else {
               // The HUD cannot be cancelled. It closes through `batchDone` after the listing and
               // the resource pass have both reported, or directly on a download error.
               progressHud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(context.getString(R.string.data_loading_message)).setDetailsLabel(context.getString(R.string.data_loading_message_long_seconds)).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();

               // List the contents of the airport directory so we can compare the ETag values.  The ETag is a unique ID
               // assigned to a file when it is first added or the current version has been updated, changed or replaced.
               Amplify.Storage.list(airport.ident,
                       result -> {
                           // Only the first listed item is checked. Its key must match the ident,
                           // ignoring case, before the ETag is stored.
                           if (result.getItems().get(0).getKey().equalsIgnoreCase(airport.ident)) {
                               // Store the 'ETag' value for the airport.
                               modifiedDates.put(airport.ident, result.getItems().get(0).getETag());

                               // Now we just convert the entries and store them back in the internal key/value store.
                               Gson gson = new Gson();
                               String gsonString = gson.toJson(modifiedDates);

                               SharedPreferences.Editor editor = preferences.edit();

                               editor.putString(context.getString(R.string.PREF_DATE_MODIFIED), gsonString);
                               // `apply` saves the serialized map to preferences; the in-memory
                               // `modifiedDates` already holds the new ETag.
                               editor.apply();

                               SpeechState.airportUpdates.remove(airport.ident);
                           }

                           // Success counts as one of the two completions, and it asks for a
                           // reload when the HUD closes.
                           batchDone(supportedAirports, true);
                       },
                       error -> {
                           System.out.println();

                           AppLogger.log("S3Utils", String.format("List failure: %s", error));

                           // A failed listing still counts as one completion.
                           batchDone(supportedAirports, true);
                       }
               );

               // The local copy lives at "<filesDir>/Airports/Airports/<ident>". Deleting an
               // existing copy first means the download writes a new file.
               final File[] output = {new File(context.getFilesDir() + "/Airports/Airports/" + airport.ident)};

               // We need to delete the original file so we can't have duplicate entries.
               if (output[0].exists()) {
                   output[0].delete();
               }

               // Started right after the listing is requested, without waiting for it, so the
               // listing callbacks and this one can arrive in any order.
               Amplify.Storage.downloadFile(airport.ident,
                       new File(context.getFilesDir() + "/Airports/Airports/" + airport.ident),
                       StorageDownloadFileOptions.defaultInstance(),
                       progress -> {},
                       result -> {
                           // Empties the shown rows. They come back when `loadAirports` runs
                           // during or after the resource pass.
                           airports.clear();
                           Airport modifyAirport = new Airport();

                           // Looks for the token whose ident contains the downloaded ident. With
                           // several matches the last one wins; with none, the blank Airport
                           // stays, and removing it changes nothing.
                           for (Airport airport1 : (ArrayList<Airport>) SpeechState.tokens) {
                               if (airport1.ident.contains(airport.ident)) {
                                   modifyAirport = airport1;
                               }
                           }

                           // Unless the row's button reads "update" (in any case), the matching
                           // token is removed from `SpeechState.tokens`, so `loadAirports` no
                           // longer appends it.
                           if (!((Button) finalView.findViewById(R.id.airport_download_button)).getText().toString().equalsIgnoreCase("update")) {
                               SpeechState.tokens.remove(modifyAirport);
                           }

                           TextFileReader textFileReader = TextFileReader.getInstance(context.getApplicationContext());
                           String airportsJsonString = textFileReader.readAsset("faa_airports.json");
                           HashMap<String, String> jsonItems = textFileReader.readDirectoryFiles(context.getFilesDir() + "/Airports/Airports");
                           ScenarioJsonParser scenarioJsonParser = new ScenarioJsonParser();
                           // Rebuilds the pending list by merging every local airport file with
                           // the bundled asset, then sorts it by ident. `downloadResources` relies
                           // on this list to find the merged charts of the new airport.
                           SpeechState.pending = scenarioJsonParser.mergeAirportData(jsonItems, airportsJsonString);
                           Collections.sort(SpeechState.pending, (o1, o2) -> o1.ident.compareTo(o2.ident));
                           downloadResources(airport);
                       },
                       error -> progressHud.dismiss());
           }});

        return view;
    }

    /**
     * Fetches the chart resources of the airport just downloaded. It finds the airport in
     * `SpeechState.pending` by its ident with ".json" removed and underscores shown as spaces,
     * ignoring case; "NEW_YORK.json" is looked up as "NEW YORK". Only charts whose local file is
     * missing are downloaded. If no pending airport matches, the blank Airport created first is
     * used.
     */
    private void downloadResources(Airport airport) {
        Airport modifiedAirport = new Airport();

        String originalAirportIdent = airport.ident.replace(".json", "");

        ArrayList pendingAirports = SpeechState.pending;

        for (Object o : pendingAirports) {
            Airport modifyingAirport = (Airport) o;

            if(modifyingAirport.ident.equalsIgnoreCase(originalAirportIdent.replace("_", " "))) {
                modifiedAirport = modifyingAirport;
            }
        }

        // The chart keys are walked twice: once to collect the missing files and once to start
        // their downloads.
        Set charts = modifiedAirport.charts.keySet();

        ArrayList missingCharts = new ArrayList();
        for (Object chart : charts) {
            ChartData chartData = (ChartData) modifiedAirport.charts.get(chart);
            if (!new File(context.getFilesDir() + "/Airports/Airports/" + String.format("resources/%s", chartData.query)).exists()) {
                missingCharts.add(chart);
            }
        }
        // The total is fixed before any download starts, so every callback compares against the
        // same number.
        final int expectedDownloads = missingCharts.size();

        for (Object chart : charts) {
            ChartData chartData = (ChartData) modifiedAirport.charts.get(chart);
            String resourcePath = String.format("resources/%s", chartData.query);
            File resourceFile = new File(context.getFilesDir() + "/Airports/Airports/" + resourcePath);

            // Only files not on disk when the pass began are fetched. The storage key and the local
            // path share the "resources/<query>" form.
            if (missingCharts.contains(chart)) {
                Airport finalModifiedAirport = modifiedAirport;
                Amplify.Storage.downloadFile(resourcePath, resourceFile, StorageDownloadFileOptions.defaultInstance(), progress -> {
                            },
                            result -> {
                                // With 3 missing charts, the third callback of either kind brings
                                // the counter to 3. That reports the completion and resets the
                                // counter to 0.
                                pendingDownloads++;

                                // Once finished downloads equal the number of downloads started, the
                                // list reloads, one completion is counted, and the counter resets.
                                if (pendingDownloads == expectedDownloads) {
                                    loadAirports(supportedAirports);

                                    // Passes false because the list was reloaded just above.
                                    batchDone(supportedAirports, false);

                                    pendingDownloads = 0;

                                }
                            },
                            error -> {
                                // A failed resource still reloads the list and is counted in
                                // `pendingDownloads` like a finished one.
                                pendingDownloads++;
                                if (pendingDownloads == expectedDownloads) {
                                    batchDone(supportedAirports, false);

                                    pendingDownloads = 0;
                                }
                                loadAirports(supportedAirports);
                                // Every failed resource triggers a reload and a log line, not only
                                // the last one.
                                AppLogger.log("S3Utils", String.format("Download failure: %s", error));
                            });
            }
        }

        // With nothing to download, counts the resource pass as one completion right away.
        if (expectedDownloads == 0) {
            // Passes true so that closing the HUD also reloads the list, since no download
            // callback will do it.
            batchDone(supportedAirports, true);
        }
    }

    /**
     * Counts one completion of a download. The second closes the progress HUD and resets the count,
     * and then, when reload is set, reloads the list.
     */
    private void batchDone(HashSet supportedAirports, boolean reload) {
        // The count carries over between calls and is reset only when the HUD closes.
        loadedBatches++;

        // Dismiss the dialog when we're done.
        if (progressHud != null && progressHud.isShowing() && loadedBatches == 2) {
            progressHud.dismiss();
            loadedBatches = 0;

            // The resource pass passes false because it reloads before reporting. The listing and
            // an empty resource pass pass true.
            if (reload) loadAirports(supportedAirports);
        }
    }

    /**
     * Reloads the ETag map from preferences, using an empty map when none is stored. It then
     * rebuilds both row lists from every airport the content manager returns for an empty search
     * filter.
     */
    public void loadAirports(HashSet supportedAirports) {
        preferences = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);
        String defDates = new Gson().toJson(new HashMap<String, String>());
        String modifiedDatesString = preferences.getString(context.getString(R.string.PREF_DATE_MODIFIED), defDates);
        TypeToken<HashMap<String, String>> token = new TypeToken<HashMap<String, String>>() {
        };
        modifiedDates = new Gson().fromJson(modifiedDatesString, token.getType());

        SearchFilter emptyFilter = new SearchFilter();
        ArrayList airportList = PlaneEnglish.contentManager.findAirports(emptyFilter);

            // Rebuilds `airports` from scratch on every call.
            airports = new ArrayList();
            for (Object obj : airportList) {
                Airport airport = (Airport) obj;

                // Until the app is initialized, visible airports are left out.
                if (!PlaneEnglish.initialized && airport.visible) {
                    continue;
                }

                // With a supported set, only idents in it are kept; null keeps all.
                if (supportedAirports != null) {
                    if (supportedAirports.contains(airport.ident)) {
                        airports.add(airport);
                    }
                } else {
                    airports.add(airport);
                }
            }

        // The filter source is taken before the tokens are appended.
        allAirports = new ArrayList();
        allAirports.addAll(airports);

        // These appended token entries stay shown until a filter pass replaces the rows.
        airports.addAll(SpeechState.tokens);

        // Tells the list to redraw, because both row lists were replaced.
        notifyDataSetChanged();
    }
}
