package llc.planeenglish.planeenglish;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.generator.SpeechState;
import app.model.Answer;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.NamedCounter;
import app.model.Navaid;
import app.model.SpeechSettings;
import io.github.rupinderjeet.kprogresshud.KProgressHUD;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import llc.planeenglish.planeenglish.Data.CertificateManager;
import llc.planeenglish.planeenglish.Data.SpeechResultHandler;
import llc.planeenglish.planeenglish.Views.ScriptBox;

public class AssignmentActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, SpeechResultHandler.SpeechCallback {
    protected CertificateManager appDB;
    protected Random rand;
    protected Handler controlHandler;
    protected Handler timerHandler;
    protected boolean finished;
    protected boolean dialogShown;
    protected KProgressHUD hud;
    protected RelativeLayout background;
    protected Assignment assignment;
    protected FacilityRecord airport;
    protected ImageView compassImg;
    protected LinearLayout minorScreen;
    protected LinearLayout majorScreen;
    protected TextView answerTxt;
    protected MediaPlayer mp;
    protected MediaPlayer audioMp;
    protected TextToSpeech tts;
    protected Context context;
    protected SharedPreferences sharedPref;
    protected SpeechRecognizer sr;
    protected FacilityRecord item;
    protected int textSize = 75;
    protected final int white = Color.parseColor("#FFFFFF");
    protected final int bweedle = Color.parseColor("#BEE7EF");
    protected final int primary;
    protected final int accent;
    protected ArrayList tokens;
    protected int bestScore;
    protected int currentLine;
    protected boolean cloudAllowed;
    protected int max;
    protected boolean isLoaded;
    protected String curTxt;
    protected ArrayList missedKeys;
    protected ArrayList acceptedWords;
    Handler handler;

    /**
     * A null key gets the same background as "airport" and "runway". Any key not listed gets
     * white.
     */
    protected void applyBackgroundColor(String str){
        if(str == null){
            background.setBackgroundColor(bweedle);
            return;
        }
        switch (str){
            case "airport":
            case "runway":
                background.setBackgroundColor(bweedle);
                break;
            case "sectional":
            case "ifr":
                background.setBackgroundColor(white);
                break;
            default:
                background.setBackgroundColor(white);
        }
    }

    public void showCertificateDialog(final Navaid callSignGiven, final HashSet allCallSignsTogether, final Handler callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            final View mView = factory.inflate(R.layout.certificate_dialog, null);

            final TextView prompt = mView.findViewById(R.id.certificate_dialog_prompt);
            final TextView name = mView.findViewById(R.id.certificate_dialog_name);
            // With more than one call sign only the button wording changes. The prompt is the same
            // in both branches.
            if (allCallSignsTogether.size() > 1) {
                // fax is shown when present. Otherwise icao is used.
                if (callSignGiven.fax != null) {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.fax))));
                } else {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.icao))));
                }
                builder.setPositiveButton(context.getString(R.string.certificate_dialog_okay_multiple), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            } else {
                if (callSignGiven.fax != null) {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.fax))));
                } else {
                    prompt.setText(Html.fromHtml(String.format(context.getString(R.string.certificate_dialog_name_prompt), String.format("<font color=\"#4486FB\">%s</font>", callSignGiven.icao))));
                }
                builder.setPositiveButton(context.getString(R.string.certificate_dialog_okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
            }

            //Populate the name if known
            if (SpeechState.settings.containsKey("Name")) {
                name.setText(SpeechState.settings.get("Name").toString());
            }

            builder.setView(mView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.show();

            // The click listener is replaced only after show(), because getButton returns null
            // before then and the builder's own listener would dismiss the dialog on every tap.
            // This one keeps the dialog open until the name is filled in.
            Button okayButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (name.getText() == null || name.getText().toString().isEmpty()) {
                        name.setError(AssignmentActivity.this.getString(R.string.certificate_dialog_name_error));
                    } else {
                        // The progress HUD is raised before the request starts, and the dialog
                        // closes right after it is sent.
                        hud.q();
                        appDB.requestCertificates(assignment.id, callSignGiven, allCallSignsTogether, name.getText().toString(), callback);
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while building the dialog still sends success=false to the callback, so
            // the caller always gets an answer.
            e.printStackTrace();
            Message doneMsg = callback.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            doneMsg.setData(b);
            callback.sendMessage(doneMsg);
        }
    }

    public void showWingsEmailDialog(Navaid airportObj, final Handler callback) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
            LayoutInflater factory = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            final View mView = factory.inflate(R.layout.certificate_dialog, null);

            final TextView prompt = mView.findViewById(R.id.certificate_dialog_prompt);
            final TextView email = mView.findViewById(R.id.certificate_dialog_name);

            if (airportObj.fax != null) {
                prompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.fax))));
            } else {
                prompt.setText(Html.fromHtml(String.format(context.getString(R.string.wings_certificate_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.icao))));
            }
            builder.setPositiveButton(context.getString(R.string.wings_certificate_email_okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            //Populate the email if known
            if (SpeechState.settings.containsKey("Email")) {
                email.setText(SpeechState.settings.get("Email").toString());
            }

            builder.setView(mView);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
            dialog.show();

            // Same order as the certificate dialog: the button exists only after show(), and this
            // listener dismisses only when the text matches the email pattern.
            Button okayButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (email.getText() == null || !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                        email.setError(AssignmentActivity.this.getString(R.string.wings_certificate_email_error));
                    } else {
                        hud.q();
                        appDB.requestWingsCreditForCourse(airportObj, email.getText().toString(), callback);
                        dialog.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Message doneMsg = callback.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("success", false);
            doneMsg.setData(b);
            callback.sendMessage(doneMsg);
        }
    }

    /**
     * The dialog can't be cancelled, so the close button is the only way out. It also leaves the
     * screen through onBackPressed.
     */
    public void showRequirementsDialog(Navaid airportObj){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.DialogTheme);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(getString(R.string.wings_requirements_not_satisfied_title));

        alertDialog.setMessage(Html.fromHtml(String.format(getString(R.string.wings_requirements_not_satisfied_message), String.format("<font color=\"#4486FB\">%s</font>", airportObj.name))));

        alertDialog.setNegativeButton(context.getString(R.string.dialog_close),
                (dialog, which) -> onBackPressed());

        Dialog alertDialog1 = alertDialog.create();
        alertDialog1.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.rounded_rectangle));
        alertDialog1.show();
    }

    @Override
    public void setCloudAllowed(boolean cloudAllowed) {
        this.cloudAllowed = cloudAllowed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled here. Other codes reach only the superclass.
        if (requestCode == 4) {
            // This reset runs before the result code is checked, so the record control becomes
            // inactive and disabled even when the result was cancelled.
            if(item.textVariant != null && item.textVariant.toString().contains("INTERACTIVE")) {
                //Reset the record control
                Message contMsg = controlHandler.obtainMessage();
                Bundle contBundle = new Bundle();
                contBundle.putStringArray("targets", new String[]{"record"});
                contBundle.putString("source", "basicsSpeechRecognizer: onResult");
                contBundle.putSerializable("state", ScriptBox.ControlState.INACTIVE);
                contBundle.putBoolean("enabled", false);
                contMsg.setData(contBundle);
                controlHandler.sendMessage(contMsg);
            }
            // finished is cleared for every result with this request code, whether or not it
            // succeeded.
            finished = false;
            if (resultCode == RESULT_OK) {
                try{
                    // missedKeys is replaced by the returned list. Only answers with an AUTO or
                    // USER hint source are appended to acceptedWords. A missing extra throws
                    // inside the try and is ignored, so the other steps still run.
                    missedKeys = (ArrayList)data.getSerializableExtra("updated_missed_keys");
                    for(Object obj : missedKeys){
                        if(((Answer)obj).hintSource ==
                                        Answer.HintSource.AUTO ||
                                        ((Answer)obj).hintSource ==
                                                Answer.HintSource.USER
                        ){
                            acceptedWords.add((Answer)obj);
                        }
                    }
                }catch(Exception ignored){ }

                try{
                    //Raw formats keep their score; others take the updated one
                    if(item.speech.format == null || !item.speech.format.equals(SpeechSettings.DigitFormat.RAW)) {
                        // The current score is the default, so a result without "updated_score"
                        // leaves it unchanged.
                        item.score = data.getIntExtra("updated_score", item.score);
                    }
                    Message msg = timerHandler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putInt("code", 5);
                    // A score of zero is shown as a progress of 5, not 0. For example, a score of
                    // 0 sends 5 and a score of 80 sends 80. RAW formats then overwrite this with
                    // bestScore.
                    b.putInt("progress", (item.score != 0 ? item.score : 5));
                    if(item.speech.format != null && item.speech.format.equals(SpeechSettings.DigitFormat.RAW)){
                        b.putInt("progress", bestScore);
                    }
                    msg.setData(b);
                    timerHandler.sendMessage(msg);
                }catch(Exception ignored){}

                try{
                    //Save the correction exemptions
                    Map<String, Object> records = new HashMap<>();
                    List<Map> list = new ArrayList<>();
                    for (String name : (Set<String>) SpeechState.digitMap.keySet()) {
                        NamedCounter nc = (NamedCounter) SpeechState.digitMap.get(name);
                        Map<String, Object> t = new HashMap<>();
                        t.put("keyword", nc.getName());
                        t.put("markedCorrectCount", nc.getCount());
                        list.add(t);
                    }
                    records.put("correctionExemptions", list);
                    PlaneEnglish.userStore.update(records);
                }catch(Exception ignored){}
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (audioMp != null) {
                audioMp.stop();
            }
            if (tts != null) {
                // After shutdown this TextToSpeech instance can't be used again, so leaving by
                // back always needs a new one.
                tts.stop();
                tts.shutdown();
            }
            if (mp != null && mp.isPlaying()) {
                mp.stop();
            }
            if(sr != null){
                sr.stopListening();
            }
            // The lessons flag is set on every back press, even when a dialog only blocks leaving.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(context.getString(R.string.SHOW_LESSONS), true);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // While a dialog is flagged as shown, back only clears the flag and stays on this
            // screen. The media, speech and preference cleanup above has already run by then.
            if (dialogShown) {
                dialogShown = false;
                return;
            }
            super.onBackPressed();
        } catch (Exception ignored) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
