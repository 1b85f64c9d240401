/*
 * Debug settings screen that reads and writes flags in the app's private preferences file. Radio
 * buttons pick the database and the MOTAR environment, four switches store boolean flags, and two
 * buttons open number dialogs for a custom match tolerance and a speech pitch, with a long press
 * on each resetting its value. Picking a database also clears cached data and marks a download as
 * needed; after that, going back restarts the app from SplashActivity in a cleared task instead of
 * returning to the previous screen.
 */
package llc.planeenglish.planeenglish;

import app.model.Station;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashSet;

import app.generator.SpeechState;

public class DebugActivity extends AppCompatActivity implements View.OnClickListener {

    private final String tag = "DebugActivity";

    private RadioButton experimentalRadio;
    private RadioButton productionRadio;

    private RadioButton georeferencedContentRadio;
    private RadioButton motarSandboxRadio;
    private RadioButton motarProductionRadio;

    private Toolbar toolbar;
    private ImageView toolbarBackButton;

    private SharedPreferences preferences;
    /**
     * Single editor shared by the radio handler, the switches and both dialogs through getEditor;
     * each handler puts its values and then calls apply, so a put without a later apply stays
     * pending on this editor.
     */
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Set to this activity in onCreate; anonymous listeners reach it through getContext to build
     * dialogs, toasts and strings.
     */
    private Context context;

    /**
     * Starts false and is set only by resetDatabaseState; onBackPressed reads it to choose between
     * a full restart and a normal back.
     */
    boolean dataResetPending;

    /**
     * Marks the downloaded data as stale so the next start fetches it again. It clears the
     * in-memory icon path and speech token caches, reloads the institution list, drops the saved
     * module update time and chosen institution, and sets the download flag.
     */
    private void resetDatabaseState() {
        SharedPreferences.Editor editor = preferences.edit();

        // A zero timestamp makes the stored airport update time as old as possible.
        editor.putLong(context.getString(R.string.PREF_AIRPORT_UPDATE_TIME_MS_KEY), 0);
        // This editor is separate from preferencesEditor, so it needs its own apply; this one
        // writes the airport time before the caches are touched.
        editor.apply();

        PlaneEnglish.iconPaths.clear();
        SpeechState.tokens.clear();
        PlaneEnglish.dataStore.loadInstitutions();

        // The cache is reloaded from the saved stations, so they outlive the reset; an unreadable
        // store leaves the cache empty.
        HashSet<Station> saved = PlaneEnglish.dataStore.getInstitutions();

        if (saved != null && saved.size() > 0) {
            for (Station station : saved) {
                PlaneEnglish.dataStore.addInstitution(station);
            }
        }

        // Removing these keys makes later reads fall back to their defaults rather than to values
        // tied to the previous database.
        editor.remove(getString(R.string.PREF_MODULE_UPDATE_TIME_MS_KEY));
        editor.remove(getString(R.string.PREF_INSTITUTION_KEY));
        editor.putBoolean(getString(R.string.PREF_DOWNLOAD_DATA), true);

        editor.apply();

        // From here on, back and the toolbar back image both restart the app, since the reset data
        // must be reloaded from the splash screen.
        dataResetPending = true;

    }

    @Override
    public void onBackPressed() {
        if (dataResetPending) {
            // Restart from the splash screen after a data reset
            Intent i = new Intent(DebugActivity.this, SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the current back stack, so this screen
            // and the ones under it are gone and the splash screen starts a fresh task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        else {
            super.onBackPressed();
            // Plays the slide-down pair when leaving normally; it is skipped on the restart path.
            overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
        }
    }

    /**
     * Handles only the five radio buttons; views are matched by equals against the fields set in
     * onCreate. Any click, even on the button already checked, runs its branch again.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(experimentalRadio)) {
            // The cache reset runs before the new database name is stored; the name goes through
            // preferencesEditor and its own apply.
            resetDatabaseState();
            preferencesEditor.putString(getString(R.string.PREF_DATABASE_KEY),
                    getString(R.string.PREF_DATABASE_EXP));
            preferencesEditor.apply();
        }
        else if (v.equals(productionRadio)) {
            resetDatabaseState();
            preferencesEditor.putString(getString(R.string.PREF_DATABASE_KEY),
                    getString(R.string.PREF_DATABASE_PROD));
            preferencesEditor.apply();
        }
        else if (v.equals(georeferencedContentRadio)) {
            resetDatabaseState();
            preferencesEditor.putString(getString(R.string.PREF_DATABASE_KEY),
                    getString(R.string.PREF_DATABASE_GEOREFERENCED_CONTENT));
            preferencesEditor.apply();
        }

        else if (v.equals(motarProductionRadio)) {
            // MOTAR environment changes only store the new string; unlike the database choices
            // they do not reset data or set dataResetPending.
            preferencesEditor.putString(getString(R.string.PREF_MOTAR_ENVIRONMENT_KEY),
                    getString(R.string.PREF_MOTAR_PROD_URL));
            preferencesEditor.apply();
        }
        else if (v.equals(motarSandboxRadio)) {
            preferencesEditor.putString(getString(R.string.PREF_MOTAR_ENVIRONMENT_KEY),
                    getString(R.string.PREF_MOTAR_SANDBOX_URL));
            preferencesEditor.apply();
        }



    }

    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        getIntent().getExtras();

        // Returns before setContentView when there is no current user or the app is not
        // initialized, so no view is inflated, the fields stay null and no listener is attached.
        if (PlaneEnglish.currentUser == null || !PlaneEnglish.initialized) {
            return;
        }

        setContentView(R.layout.debug_activity);

        context = this;

        // Same preferences file that resetDatabaseState and the listeners write to; the editor is
        // created once here and reused.
        preferences = getSharedPreferences(getString(R.string.PE_PREFERENCES),
                Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        toolbar = findViewById(R.id.debug_toolbar);
        setSupportActionBar(toolbar);
        // The toolbar title is hidden; navigation uses the separate back image below.
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        toolbarBackButton = findViewById(R.id.debug_toolbar_back);
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing through onBackPressed means the restart after a data reset also applies
                // to this image.
                onBackPressed();
            }
        });


        // All five radio buttons share this activity as click listener; restoring their checked
        // state later with setChecked does not fire onClick, so opening the screen never triggers
        // a reset.
        experimentalRadio = (RadioButton) findViewById(R.id.debug_radio_experimental);
        experimentalRadio.setOnClickListener(this);

        productionRadio = (RadioButton) findViewById(R.id.debug_radio_production);
        productionRadio.setOnClickListener(this);

        georeferencedContentRadio = (RadioButton) findViewById(R.id.debug_radio_georeferenced_content);
        georeferencedContentRadio.setOnClickListener(this);


        motarSandboxRadio = (RadioButton) findViewById(R.id.debug_radio_motar_sandbox);
        motarSandboxRadio.setOnClickListener(this);

        motarProductionRadio = (RadioButton) findViewById(R.id.debug_radio_motar_production);
        motarProductionRadio. setOnClickListener(this);


        SharedPreferences preferences =
                getSharedPreferences(getString(R.string.PE_PREFERENCES), Context.MODE_PRIVATE);

        Switch georeferencedSwitch = findViewById(R.id.debug_georeferenced_content_switch);

        // Each switch writes its flag as soon as it changes. The listeners are attached before the
        // saved state is restored at the end of onCreate, so restoring a true flag fires the
        // listener and writes the same value back.
        georeferencedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                getEditor(DebugActivity.this).putBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT), isChecked);
                getEditor(DebugActivity.this).apply();
            }
        });

        Switch ignoreInstitutionSwitch = findViewById(R.id.debug_ignore_institution_content_flag);

        ignoreInstitutionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                getEditor(DebugActivity.this).putBoolean(getString(R.string.PREF_IGNORE_INSTITUTION_CONTENT_FLAG), isChecked);
                getEditor(DebugActivity.this).apply();
            }
        });

        Switch showLessonInfoSwitch = findViewById(R.id.debug_show_lesson_and_module_info);

        showLessonInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                getEditor(DebugActivity.this).putBoolean(getString(R.string.PREF_SHOW_LESSON_INFO_BAR), isChecked);
                getEditor(DebugActivity.this).apply();
            }
        });

        Switch skipCertificateSwitch = findViewById(R.id.debug_skip_certificate_completion_check_switch);

        skipCertificateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                getEditor(DebugActivity.this).putBoolean(getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK), isChecked);
                getEditor(DebugActivity.this).apply();
            }
        });

        Button specifyTolerance = findViewById(R.id.debug_tolerance_set);
        specifyTolerance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Builds the tolerance dialog with a numeric text field; the OK and Cancel labels
                // are bold, colored HTML text.
                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                alertBuilder.setTitle(getString(R.string.debug_set_tolerance));

                final EditText input = new EditText(context);
                // TYPE_CLASS_NUMBER offers digits only, with no sign or decimal point, so negative
                // or fractional values cannot be typed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alertBuilder.setView(input);

                alertBuilder.setPositiveButton(Html.fromHtml("<b>" + "<font color=\"#FF4081\">" + getString(R.string.dialog_okay)
                                + "</font></b>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                try {
                                    // An empty field or a number too large for an int throws
                                    // NumberFormatException, which the catch below turns into the
                                    // failure toast.
                                    int toleranceValue = Integer.parseInt(input.getText().toString());

                                    // Accepts 0 to 100 inclusive: 85 is stored, 150 shows the
                                    // failure toast and stores nothing.
                                    if (toleranceValue >= 0 && toleranceValue <= 100) {
                                        // Stores the fixed string "70" under the match tolerance
                                        // key together with the custom integer; both are written
                                        // by the single apply below.
                                        getEditor(DebugActivity.this).putString(getString(R.string.PREF_MATCH_TOLERANCE_KEY), "70");
                                        getEditor(DebugActivity.this).putInt(getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), toleranceValue);
                                        getEditor(DebugActivity.this).apply();

                                        Toast.makeText(getContext(DebugActivity.this),
                                                String.format(context.getString(R.string.debug_set_tolerance_success), toleranceValue), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    else {
                                        Toast.makeText(getContext(DebugActivity.this),
                                                context.getString(R.string.debug_set_tolerance_fail), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getContext(DebugActivity.this),
                                            context.getString(R.string.debug_set_tolerance_fail), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                alertBuilder.setNegativeButton(Html.fromHtml("<b>" + "<font color=\"#FF4081\">" + getString(R.string.dialog_cancel)
                                + "</font></b>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                Dialog alertDialog = alertBuilder.create();
                // The window background is replaced with the rounded rectangle drawable before the
                // dialog is shown.
                alertDialog.getWindow().setBackgroundDrawable(getContext(DebugActivity.this).getDrawable(R.drawable.rounded_rectangle));
                alertDialog.show();
            }
        });

        // A long press stores -1 as the custom tolerance and returns true, which consumes the
        // press so no normal click follows it.
        specifyTolerance.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                getEditor(DebugActivity.this).putInt(getString(R.string.PREF_TOLERANCE_CUSTOM_KEY), -1);
                getEditor(DebugActivity.this).apply();

                Toast.makeText(getContext(DebugActivity.this),
                        getString(R.string.debug_set_tolerance_reset), Toast.LENGTH_SHORT)
                    .show();

                return true;
            }
        });

        Button specifyPitch = findViewById(R.id.debug_set_pitch);
        specifyPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
                alertBuilder.setTitle(getString(R.string.debug_set_pitch));

                final EditText input = new EditText(context);
                // The signed and decimal flags allow values such as -2.5, unlike the tolerance
                // field.
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                alertBuilder.setView(input);

                alertBuilder.setPositiveButton(Html.fromHtml("<b>" + "<font color=\"#FF4081\">" + getString(R.string.dialog_okay)
                                + "</font></b>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                try {
                                    float pitchValue = Float.parseFloat(input.getText().toString());

                                    // Accepts -10 to 10 inclusive; 12 shows the failure toast and
                                    // stores nothing.
                                    if (pitchValue >= -10 && pitchValue <= 10.0) {
                                        getEditor(DebugActivity.this).putString(getString(R.string.PREF_SPEECH_PITCH_KEY),
                                                String.format("%.1ff", pitchValue));
                                        getEditor(DebugActivity.this).apply();

                                        Toast.makeText(getContext(DebugActivity.this),
                                                String.format(context.getString(R.string.debug_set_pitch_success), pitchValue), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    else {
                                        Toast.makeText(getContext(DebugActivity.this),
                                                context.getString(R.string.debug_set_pitch_fail), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } catch (Exception e) {
                                    // Parse failures are printed and then reported with the same
                                    // toast as an out-of-range value.
                                    e.printStackTrace();
                                    Toast.makeText(getContext(DebugActivity.this),
                                            context.getString(R.string.debug_set_pitch_fail), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });

                alertBuilder.setNegativeButton(Html.fromHtml("<b>" + "<font color=\"#FF4081\">" + getString(R.string.dialog_cancel)
                                + "</font></b>"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                Dialog alertDialog = alertBuilder.create();
                alertDialog.getWindow().setBackgroundDrawable(getContext(DebugActivity.this).getDrawable(R.drawable.rounded_rectangle));
                alertDialog.show();
            }
        });

        specifyPitch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // A long press removes the pitch key entirely instead of storing a marker value,
                // so readers see it as never set.
                getEditor(DebugActivity.this).remove(getString(R.string.PREF_SPEECH_PITCH_KEY));
                getEditor(DebugActivity.this).apply();

                Toast.makeText(getContext(DebugActivity.this),
                        getString(R.string.debug_set_pitch_reset), Toast.LENGTH_SHORT)
                        .show();

                return true;
            }
        });

        // With no saved value the production string is assumed. The match ignores case, and a
        // value matching neither string leaves both MOTAR radios unchecked.
        String motarEnvironment = preferences.getString(getString(R.string.PREF_MOTAR_ENVIRONMENT_KEY),
                getString(R.string.PREF_MOTAR_PROD_URL));

        if (motarEnvironment.equalsIgnoreCase(getString(R.string.PREF_MOTAR_PROD_URL))) {
            motarProductionRadio.setChecked(true);
        }
        else if (motarEnvironment.equalsIgnoreCase(getString(R.string.PREF_MOTAR_SANDBOX_URL))) {
            motarSandboxRadio.setChecked(true);
        }

        // The same pattern restores the database choice, defaulting to production; an unknown name
        // leaves all three unchecked.
        String database = preferences.getString(getString(R.string.PREF_DATABASE_KEY),
                getString(R.string.PREF_DATABASE_PROD));

        if (database.equalsIgnoreCase(getString(R.string.PREF_DATABASE_PROD))) {
            productionRadio.setChecked(true);
        }
        else if (database.equalsIgnoreCase(getString(R.string.PREF_DATABASE_EXP))) {
            experimentalRadio.setChecked(true);
        }
        else if (database.equalsIgnoreCase(getString(R.string.PREF_DATABASE_GEOREFERENCED_CONTENT))) {
            georeferencedContentRadio.setChecked(true);
        }

        // Each switch shows its stored flag, with false when the key is absent.
        if (preferences.getBoolean(getString(R.string.PREF_ENABLE_GEOREFERENCED_CONTENT),
                false)) {
            georeferencedSwitch.setChecked(true);
        }
        else {
            georeferencedSwitch.setChecked(false);
        }

        if (preferences.getBoolean(getString(R.string.PREF_IGNORE_INSTITUTION_CONTENT_FLAG),
                false)) {
            ignoreInstitutionSwitch.setChecked(true);
        }
        else {
            ignoreInstitutionSwitch.setChecked(false);
        }

        if (preferences.getBoolean(getString(R.string.PREF_SHOW_LESSON_INFO_BAR),
                false)) {
            showLessonInfoSwitch.setChecked(true);
        }
        else {
            showLessonInfoSwitch.setChecked(false);
        }

        if (preferences.getBoolean(getString(R.string.PREF_SKIP_CERTIFICATE_COMPLETION_CHECK),
            false)) {
            skipCertificateSwitch.setChecked(true);
        }
        else {
            skipCertificateSwitch.setChecked(false);
        }
    }

    /**
     * Static accessor that lets the anonymous listeners read the context field; it returns null if
     * onCreate returned early.
     */
    static Context getContext(DebugActivity activity) {
        return activity.context;
    }

    /**
     * Static accessor for the shared editor used by the listeners; it is null until onCreate
     * passes its early return.
     */
    static SharedPreferences.Editor getEditor(DebugActivity activity) {
        return activity.preferencesEditor;
    }
}
