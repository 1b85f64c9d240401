/*
 * Feeds a RecyclerView grid of Award items, matching each to a content module (Navaid) by uuid
 * through the ReportStore and showing its name, icon, completion percent and an info dialog that
 * can open LessonListActivity for that module. Completion comes from computeCompletion, which
 * picks between computeNodePercent and computeGroupPercent; both add up recorded scores per task
 * through countItems, capping each task at a repetition count. Tapping an item the user does not
 * hold yet starts a CertificateManager request: certificates report through successHandler to
 * messageHandler, completion groups to completionHandler, and Wings credits, after an e-mail
 * dialog, to errorHandler. Each handler first gets a Bundle with state 1 before its request
 * starts.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.AirportRecord;
import app.model.Assignment;
import app.model.Award;
import app.model.FlightPlan;
import app.model.Navaid;
import app.model.ReportStore;
import app.model.User;

import app.generator.AirportDatabase;
import app.generator.SpeechState;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.LessonListActivity;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import content.CompletionTracker;

/**
 * Grid adapter for achievements: certificates, completion groups and Wings credits, each shown
 * with its module's completion percent and an info dialog.
 */
public class CertificateAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Holds Award objects in a raw list; bindCertificate casts each entry by position, so any
     * other element type fails there.
     */
    private ArrayList items;
    /**
     * Source of modules, groups and tasks for both the percent calculations and the module lookup
     * in bindCertificate.
     */
    private ReportStore repository;

    private Handler messageHandler;      // Receives certificate request states
    private Handler completionHandler;   // Receives completion group states
    private Handler errorHandler;        // Receives Wings credit request states and errors

    private CertificateManager dataManager;

    private CompletionTracker certificateHelper;

    private SharedPreferences prefs;
    private AlertDialog infoDialog; // Shows a module's requirements from the info button

    /**
     * Supplies the active content, used for the Wings credit check in computeCompletion and the
     * module lookup in showEmailDialog.
     */
    private AirportDatabase userSession;

    /**
     * Compared in bindCertificate; CERTIFICATE hides the progress bar and percent text for every
     * item.
     */
    private Award.AwardType displayMode;

    /**
     * Stores the given references directly, so the caller's list is shared and later changes to it
     * show up once the adapter is notified.
     */
    public CertificateAdapter(Context context, ArrayList items, ReportStore repository, Handler messageHandler, CertificateManager dataManager, Handler completionHandler, SharedPreferences prefs, Handler errorHandler, AirportDatabase userSession, Award.AwardType displayMode) {
        this.context = context;
        this.items = items;
        this.repository = repository;
        this.messageHandler = messageHandler;
        this.dataManager = dataManager;
        this.completionHandler = completionHandler;
        this.prefs = prefs;
        this.errorHandler = errorHandler;
        this.userSession = userSession;
        this.certificateHelper = certificateHelper;
        this.displayMode = displayMode;
    }

    /**
     * Computes the completion percent shown for a module.
     * @param group
     * @return
     */
    private int computeCompletion(Navaid group){
        // Passed to computeGroupPercent as its maxQuestions argument for linked certificates.
        int completionBaseline = 4;
        int progressValue = 0;
        // A selected module, or one with attemptsEmail set, starts from its node percent with
        // version as the cap, and may use a cached unit percent.
        if(group.selected || group.attemptsEmail != null) {
            progressValue = computeNodePercent(group, group.version, false);
        }

        // A linked certificate the user does not hold yet switches to group progress
        if(group.aliases != null && group.aliases.length > 0){
            // Every alias is checked and any one the user lacks sets the result, so one missing
            // certificate among several is enough to switch to group progress.
            for(String certificateId : group.aliases){
                // The certificate is checked against the active content title, and so is tracking
                // below.
                if(!dataManager.hasAchievement(Award.AwardType.CERTIFICATE, certificateId, PlaneEnglish.contentManager.getContent().title)){
                    progressValue = computeGroupPercent(group, group.version, completionBaseline, false);
                }
            }
        }
        // Untracked modules always use the recorded completion of their group
        if(group.faa != null && !PlaneEnglish.certificateManager.hasWingsCredit(group.wikiUrl, userSession.getContent().title)) {
            if(group.wikiUrl != null && group.faa.equalsIgnoreCase(group.wikiUrl)){
                return computeNodePercent(group, group.count, true);
            }
            return computeNodePercent(group, group.count, true);
        }
        return progressValue;
    }

    /**
     * Counts the recorded scores of a task.
     * @return
     */
    private int countItems(Assignment flight){
        // Example: an entry whose two queues hold 2 and 3 scores yields 5.
        int progress = 0;
        // An id with no entry in assignmentStats counts as 0.
        FlightPlan progressScores = (FlightPlan) PlaneEnglish.assignmentStats.get(flight.id);
        if(progressScores != null) {
            for (int i = 0; i < progressScores.queues.length; i++) {
                ArrayList scores = progressScores.queues[i];
                for (int j = scores.size() - 1; j >= 0; j--) { // Make sure to read all the scores
                    progress++;
                }
            }
            return progress;
        }
        return 0;
    }

    /**
     * Calculates group completion from the group's tasks, each counting at most reps scores.
     * @param group
     * @param reps
     * @return
     */
    public int computeGroupPercent(Navaid group, int reps, int maxQuestions, boolean isRecorded) {
        try {
            // A group with an operator is matched by task name; otherwise tasks are matched by
            // parent guid, so the two queries can return different task sets.
            AirportRecord query = new AirportRecord();
            if (group.operator != null) {
                query.name = group.operator;
            } else {
                query.parentGuid = group.uuid;
            }
            ArrayList<Assignment> tasks = repository.search(query);
            int progress = 0;
            for (Assignment task : tasks) {
                // Capping each task at reps keeps one heavily repeated task from covering for
                // untouched ones. Example: reps 4 and counts 2, 6 and 0 add to 2 + 4 + 0 = 6 out
                // of 12, giving 50.
                progress += Math.min(countItems(task), reps);
            }
            // With no tasks or reps of 0 the sum is also 0, so this is 0.0 / 0, which is NaN, and
            // the int cast below turns NaN into 0.
            double completeness = (double) progress / (tasks.size() * reps);
            // The cast truncates, so 2 of 3 gives 66, not 67, and 100 is reached only when every
            // task hits the cap.
            return (int) (completeness * 100.0);
        }
        catch(Exception ex){
            // Any failure in the search or the counting is printed and reported as 0 percent, not
            // thrown to the binding code.
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Calculates completion over the active modules of a node's group. Unless isRecorded is set,
     * a cached percentage for the group or the node is used.
     * @return
     */
    public int computeNodePercent(Navaid parent, int reps, boolean isRecorded){
        try {
            User user = repository.findGroupOf(parent);
            // The cache is checked first by the group's username, skipping the TRAINER group in
            // any letter case, then by the node name; isRecorded skips both lookups.
            if (!isRecorded && user != null && user.username != null && PlaneEnglish.unitPercents.containsKey(user.username) && !user.username.equalsIgnoreCase("TRAINER")) {
                return (Integer) PlaneEnglish.unitPercents.get(user.username);
            }
            if(!isRecorded && parent != null && parent.name != null && PlaneEnglish.unitPercents.containsKey(parent.name)){
                return (Integer) PlaneEnglish.unitPercents.get(parent.name);
            }
            // Without a cached value, tasks are collected from every active entry of the group, so
            // the percent covers the whole group rather than just this node.
            ArrayList<Navaid> children = repository.getActiveEntries(user);
            ArrayList<Assignment> tasks = new ArrayList<Assignment>();
            for (Navaid node : children){
                AirportRecord query = new AirportRecord();
                query.parentGuid = node.uuid;
                tasks.addAll(repository.search(query));
            }
            int progress = 0;
            for (Assignment task : tasks) {
                progress += Math.min(countItems(task), reps);
            }
            // Same capped ratio as computeGroupPercent: no tasks or reps of 0 gives NaN and so 0.
            double completeness = (double) progress / (tasks.size() * reps);
            return (int) (completeness * 100.0);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Binds an achievement to its grid item.
     * @param holder
     * @param position
     */
    public void bindCertificate(CertificateViewHolder holder, int position) {
        Award achievement = (Award) items.get(position);
        // The module may be null; then the name falls back to the award's own fields and the
        // percent is 0.
        Navaid module = repository.findEntry(achievement.getUuid());

        // Name falls back from the module title to the award title, then to the note
        if(module != null && module.fax != null){
            holder.certificateName.setText(module.fax);
        } else if(achievement.getTitle() != null){
            holder.certificateName.setText(achievement.getTitle());
        } else if(achievement.getNote() != null){
            holder.certificateName.setText(achievement.getNote());
        }
        // Computed for every type and also used below to restore full alpha on held items that
        // have progress.
        int completePercent = module != null ? computeCompletion(module) : 0;
        holder.progressText.setText(completePercent + "%");
        holder.progressBar.setProgress(completePercent);
        // The percent is still computed and set here before being hidden.
        if(displayMode.equals(Award.AwardType.CERTIFICATE)){
            // Progress is hidden in certificate mode
            holder.progressBar.setVisibility(View.GONE);
            holder.progressText.setVisibility(View.GONE);
        }
        // Each of the three award types sets its own icon, info dialog text and click behaviour;
        // any other type keeps only the name and progress set above.
        if(achievement.awardType == Award.AwardType.CERTIFICATE) {
            if(module != null && module.county != null) {
                // The icon URL is looked up by module.county in SpeechState.resourcePaths. Without a
                // county the default wings drawable is used.
                Glide.with(holder.achievementIcon)
                        .asDrawable()
                        .load(SpeechState.resourcePaths.get(module.county))
                        .into(holder.achievementIcon);
            } else {
                // Setting a resource on every bind keeps a recycled holder from showing a previous
                // item's loaded icon.
                holder.achievementIcon.setImageResource(R.drawable.certificate_wings);
            }
            // Dialog ...
            holder.certificateInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inflate and add the dialog ...
                    if(module != null && module.notes == null){
                        module.notes = "";
                    }
                    View certificateView = LayoutInflater.from(getContext()).inflate(R.layout.ceritficate_info_dialog, null);
                    TextView certificateInformation = (TextView) certificateView.findViewById(R.id.certificate_info);
                    Button moduleButton = (Button) certificateView.findViewById(R.id.module_button);

                    certificateInformation.setText(module.notes);
                    // Built on each click, so the dialog always reflects the module captured for
                    // this bind.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setView(certificateView);
                    dialogBuilder.setCancelable(true);

                    // Click listener ...
                    moduleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(module != null) {
                                Intent lessonActivity = new Intent(getContext(), LessonListActivity.class);
                                // This putExtra overload compiles only if Navaid is Serializable
                                // or Parcelable; the activity reads the module back under the key
                                // group_select.
                                lessonActivity.putExtra("group_select", module);
                                getContext().startActivity(lessonActivity);
                                // infoDialog is one shared field, so this dismisses the most
                                // recently shown info dialog, which is the one holding this
                                // button.
                                infoDialog.dismiss();
                            }
                        }
                    });
                    infoDialog = dialogBuilder.create();
                    // getWindow is called after create, since the dialog window is only available
                    // once the AlertDialog is built.
                    infoDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                    infoDialog.show();
                }
            });
            // Display info
            String info = "";
            if(achievement.getSubtitle() != null) {
                info = achievement.getSubtitle();
            }
            if(achievement.getTimestamp() > 0L) { // Display the number of attemts
                info += String.format(" - <font color=\"#FF4081\">%d</font> attempts", achievement.getTimestamp());
            }
            // An award not yet held is tappable; alpha and enabled are reset here because
            // RecyclerView reuses holders that may have been dimmed for a held item.
            if(!achievement.visible) {
                holder.itemView.setAlpha(1.0f);
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // State 1 goes out before the request so the receiver can show work in
                        // progress; successHandler later forwards the result with state 2.
                        Message startMessage = messageHandler.obtainMessage();
                        Bundle startBundle = new Bundle();
                        startBundle.putInt("state", 1);
                        startMessage.setData(startBundle);
                        messageHandler.sendMessage(startMessage);
                        dataManager.requestCertificateUri(achievement.getId(), successHandler);
                    }
                });
            } else {
                // A held award is dimmed and disabled, then brought back to full alpha if its
                // module shows any progress.
                holder.itemView.setAlpha(0.5f);
                holder.itemView.setEnabled(false);
                if(completePercent > 0) {
                    holder.itemView.setAlpha(1.0f);
                }
            }
        } else if(achievement.awardType == Award.AwardType.COMPLETION_GROUP){
            // Completion groups always use the default wings drawable; no remote icon is loaded.
            holder.achievementIcon.setImageResource(R.drawable.certificate_wings);

            // Display info
            String info = "";
            if(achievement.getSubtitle() != null) {
                info = achievement.getSubtitle();
            }
            if(achievement.getTimestamp() > 0L) { // Display the number of attemts
                info += String.format(" - <font color=\"#FF4081\">%d</font> attempts", achievement.getTimestamp());
            }
            holder.certificateInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inflate and add the dialog ...
                    if(module != null && module.email == null){
                        module.email = "";
                    }
                    View certificateView = LayoutInflater.from(getContext()).inflate(R.layout.ceritficate_info_dialog, null);
                    TextView certificateInformation = (TextView) certificateView.findViewById(R.id.certificate_info);
                    Button moduleButton = (Button) certificateView.findViewById(R.id.module_button);

                    certificateInformation.setText(module.email);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setView(certificateView);
                    dialogBuilder.setCancelable(true);

                    // Click listener ...
                    moduleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(module != null) {
                                Intent lessonActivity = new Intent(getContext(), LessonListActivity.class);
                                lessonActivity.putExtra("group_select", module);
                                getContext().startActivity(lessonActivity);
                                infoDialog.dismiss();
                            }
                        }
                    });
                    infoDialog = dialogBuilder.create();
                    infoDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                    infoDialog.show();
                }
            });
            if(!achievement.visible) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike certificates, the start and the result of a completion group both
                        // go to completionHandler.
                        Message startMessage = completionHandler.obtainMessage();
                        Bundle startBundle = new Bundle();
                        startBundle.putInt("state", 1);
                        startMessage.setData(startBundle);
                        completionHandler.sendMessage(startMessage);
                        // The award takes the module title
                        if(module != null && module.fax != null){
                            achievement.setTitle(module.fax);
                        }
                        dataManager.pushAchievementToQueue(achievement, completionHandler);
                        // Skipping the completion check keeps the item enabled
                        if (PlaneEnglish.initialized && prefs.getBoolean(getContext().getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), false)) {
                            return;
                        }
                        holder.itemView.setEnabled(false);
                    }
                });
            } else {
                holder.itemView.setAlpha(0.5f);
                holder.itemView.setEnabled(false);
                if(completePercent > 0) {
                    holder.itemView.setAlpha(1.0f);
                }
            }
        }
        else if(achievement.awardType == Award.AwardType.WINGS_CREDIT) {
            // Wings credit icons come from the module's group: its phone field is the key into
            // SpeechState.resourcePaths; a group without one keeps whatever icon the holder
            // already had.
            User group = repository.findGroupOf(module);
            if(group != null && group.phone != null) {
                Glide.with(holder.achievementIcon)
                        .asDrawable()
                        .load(SpeechState.resourcePaths.get(group.phone))
                        .into(holder.achievementIcon);
            }
            holder.certificateInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inflate and add the dialog ...
                    if(module != null && module.summary == null){
                        module.summary = "";
                    }
                    View certificateView = LayoutInflater.from(getContext()).inflate(R.layout.ceritficate_info_dialog, null);
                    TextView certificateInformation = (TextView) certificateView.findViewById(R.id.certificate_info);
                    Button moduleButton = (Button) certificateView.findViewById(R.id.module_button);

                    certificateInformation.setText(module.summary);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setView(certificateView);
                    dialogBuilder.setCancelable(true);

                    // Click listener ...
                    moduleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(module != null) {
                                Intent lessonActivity = new Intent(getContext(), LessonListActivity.class);
                                lessonActivity.putExtra("group_select", module);
                                getContext().startActivity(lessonActivity);
                                infoDialog.dismiss();
                            }
                        }
                    });
                    infoDialog = dialogBuilder.create();
                    infoDialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.rounded_rectangle));
                    infoDialog.show();
                }
            });
            //Display info
            String info = "";
            if(achievement.getSubtitle() != null) {
                info = achievement.getSubtitle();
            }
            // Here the note is shown as text, unlike the attempt count shown for the other two
            // types.
            if(achievement.getNote() != null) {
                info += String.format(" - <font color=\"#FF4081\">%s</font>", achievement.getNote());
            }
            // An end date or the visible flag means the credit is already held, so the item is
            // dimmed and gets no click listener.
            if(achievement.getEndDateText() != null || achievement.visible) {
                holder.itemView.setAlpha(0.5f);
                holder.itemView.setEnabled(false);
                if(completePercent > 0) {
                    holder.itemView.setAlpha(1.0f);
                }
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is disabled right after the dialog opens, so a second tap
                        // cannot open another one.
                        showEmailDialog(achievement);
                        holder.itemView.setEnabled(false);
                    }
                });
            }
        }
    }

    /**
     * Inflates without attaching to the parent, since RecyclerView adds the view itself.
     */
    @Override
    public CertificateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.certificate_grid_item, parent, false);
        return new CertificateViewHolder(view);
    }

    /**
     * Asks for the e-mail address to send a Wings credit to, prefilled from the user profile, and
     * starts the request only once the address matches Patterns.EMAIL_ADDRESS.
     */
    public void showEmailDialog(Award achievement) {
        try {
            // The module is looked up in the session content here, not in the repository as in
            // bindCertificate.
            Navaid module = userSession.getContent().findEntry(achievement.getUuid());
            // Build the dialog
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.DialogTheme);
            // Asks for the e-mail address the Wings certificate is sent to
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogView = inflater.inflate(R.layout.certificate_dialog, null);
            TextView dialogPrompt = (TextView) dialogView.findViewById(R.id.certificate_dialog_prompt);
            final TextView dialogText = (TextView) dialogView.findViewById(R.id.certificate_dialog_name);
            // The prompt names the module by its title, or by its icao field when there is no
            // title, highlighted in HTML inside the string resource's format.
            if(module.fax != null) {
                dialogPrompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message),
                        String.format("<font color=\"#4486FB\">%s</font>", module.fax))));
            } else {
                dialogPrompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message), String.format("<font color=\"#4486FB\">%s</font>", module.icao))));
            }
            // A positive button must be declared so getButton can find it after show; its real
            // listener is replaced below.
            dialog.setPositiveButton(context.getString(R.string.wings_certificate_email_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Handled by the button listener below so invalid input keeps the dialog open
                }
            });
            if(SpeechState.userProfile.containsKey("Email")) {
                dialogText.setText(SpeechState.userProfile.get("Email").toString());
            }
            dialog.setView(dialogView);
            // Not cancelable, so the dialog closes only through a valid address.
            dialog.setCancelable(false);
            final AlertDialog showDialog = dialog.create();
            showDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            showDialog.show();
            // Click listener overrides to protect from automatic closes ...
            showDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(dialogText.getText() != null && Patterns.EMAIL_ADDRESS.matcher(dialogText.getText().toString()).matches()) {
                        // State 1 is sent before requestWingsCredit, and the same errorHandler is
                        // given to the request for its result.
                        Message startMessage = errorHandler.obtainMessage();
                        Bundle startBundle = new Bundle();
                        startBundle.putInt("state", 1);
                        startMessage.setData(startBundle);
                        errorHandler.sendMessage(startMessage);
                        dataManager.requestWingsCredit(achievement, dialogText.getText().toString(), errorHandler);
                        showDialog.dismiss();
                    } else {
                        dialogText.setError(getContext().getString(R.string.wings_certificate_email_error));
                    }
                }
            });
        }
        catch(Exception ex){
            // Any failure building the dialog, such as the module lookup failing, is reported to
            // errorHandler as success false so the caller is not left waiting.
            ex.printStackTrace();
            Message message = errorHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putBoolean("success", false);
            message.setData(bundle);
            errorHandler.sendMessage(message);
        }
    }

    // Forwards certificate request results to the message handler
    Handler successHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // A missing success key reads as false, so a result without it is treated as a
            // failure.
            boolean success = bundle.getBoolean("success");
            if(success) {
                Message startMessage = getMessageHandler().obtainMessage();
                // On success the incoming bundle, with any data the request put in it, is
                // forwarded whole with state 2 added.
                bundle.putInt("state", 2);
                startMessage.setData(bundle);
                getMessageHandler().sendMessage(startMessage);
            } else {
                Message errorMessage = getMessageHandler().obtainMessage();
                // A failure sends a fresh bundle holding only success false and state 2, dropping
                // anything else the request reported.
                Bundle errorBundle = new Bundle();
                errorBundle.putBoolean("success", false);
                errorBundle.putInt("state", 2);
                errorMessage.setData(errorBundle);
                getMessageHandler().sendMessage(errorMessage);
            }
        }
    };

    @Override
    public int getItemCount() {
        // One grid cell per list entry; the size is read live from the shared list.
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast always holds.
        bindCertificate((CertificateViewHolder) holder, position);
    }

    // Holds the views of a grid item
    public static class CertificateViewHolder extends RecyclerView.ViewHolder {
        ImageView achievementIcon;
        TextView certificateName;
        ImageView certificateInfoButton;
        TextView progressText;
        ProgressBar progressBar;

        CertificateViewHolder(View view) {
            super(view);
            achievementIcon = (ImageView) view.findViewById(R.id.achievement_icon);
            certificateName = (TextView) view.findViewById(R.id.certificate_name);
            // The info button is an ImageView, which bindCertificate gives a click listener per
            // award type.
            certificateInfoButton = (ImageView) view.findViewById(R.id.certificate_info);

            progressText = (TextView) view.findViewById(R.id.achievement_progress_text);
            progressBar = (ProgressBar) view.findViewById(R.id.achievement_progress_bar);
        }
    }

    /**
     * Used inside the anonymous listeners, where this names the listener and not the adapter.
     */
    private Context getContext(){
        return context;
    }

    /**
     * Read when a message arrives, so successHandler uses the handler the constructor stored.
     */
    private Handler getMessageHandler(){
        return messageHandler;
    }
}
