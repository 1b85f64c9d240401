/*
 * Lists the user's achievements in sorted order, optionally highlights some of them, and shows the
 * progress and outcome of the three kinds of request that the list rows can start: viewing a
 * certificate, emailing it, and claiming WINGS credit. The three Handler fields are handed to the
 * adapter, which posts messages whose Bundle carries an int "state" (1 while running, 2 when done)
 * and a boolean "success". All three handlers share one progress HUD, shown on state 1 and
 * dismissed on state 2, and report results through Snackbars anchored on the list.
 */
package llc.planeenglish.planeenglish;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.generator.SpeechState;

import com.google.android.material.snackbar.Snackbar;
import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.util.Calendar;
import java.util.HashSet;

import app.model.Award;
import llc.planeenglish.planeenglish.Adapters.AchievementAdapter;
import llc.planeenglish.planeenglish.Data.LessonComparator;
import llc.planeenglish.planeenglish.Data.CertificateManager;

public class AchievementActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private AchievementAdapter adapter;
    private CertificateManager dataManager;
    private ListView listView;
    private TextView title;
    private TextView noContentView;
    private Context context;
    private ImageView backButton;
    /**
     * Shared by all three handlers; it is only shown or dismissed after checking isShowing, so
     * repeated or unpaired state messages do not stack or fail.
     */
    private KProgressHUD progressHud;

    private final String TAG = AchievementActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement_activity);

        context = this;
        // Used only by wingsHandler, to persist an award the server reports as already claimed.
        dataManager = CertificateManager.getInstance(getApplicationContext());

        toolbar = (Toolbar) findViewById(R.id.certificates_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        title = (TextView) findViewById(R.id.achievements_title);
        noContentView = (TextView) findViewById(R.id.achievements_no_content);
        backButton = (ImageView)findViewById(R.id.achievements_toolbar_back);
        backButton.setOnClickListener(this::onBackClicked);
        listView = (ListView) findViewById(R.id.achievement_list);

        // Built once but not shown here; it is non-cancellable, so the user cannot dismiss it
        // while a request is running, and it dims the screen by half.
        progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel(getString(R.string.data_loading_message)).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f);

        Bundle b = getIntent().getExtras();

        // Starts empty so that no highlighting happens without extras; if the extra is not a
        // HashSet, the cast throws, the catch leaves the set empty, and a null value is caught by
        // the check before setHighlights.
        HashSet<String> activeAchievements = new HashSet<>();
        String activeTitle = null;
        if (b != null) {
            if (b.containsKey("certificate_highlight")) {
                try {
                    activeAchievements = (HashSet<String>) b.getSerializable("certificate_highlight");
                } catch (Exception e) {
                }
            }

            if (b.containsKey("highlight_text")) {
                try {
                    activeTitle = b.getString("highlight_text");
                } catch (Exception e) {
                }
            }
        }

        // Sorts the static shared list in place, so the new order persists for any other code
        // reading PlaneEnglish.achievements, not just this adapter.
        PlaneEnglish.achievements.sort(new LessonComparator());
        // The handlers are field initializers, so they already exist when onCreate runs and can be
        // passed here.
        adapter = new AchievementAdapter(this, PlaneEnglish.achievements,certificateHandler,emailHandler,wingsHandler);
        listView.setAdapter(adapter);

        // With no achievements, the list is swapped for the no-content text.
        if(adapter.getCount() < 1) {
            listView.setVisibility(View.GONE);
            noContentView.setVisibility(View.VISIBLE);
        }

        // activeTitle may still be null here, when only the set extra was supplied.
        if (activeAchievements != null && !activeAchievements.isEmpty())
            adapter.setHighlights(activeAchievements,activeTitle);
    }

    /**
     * Receives certificate requests
     */
    @SuppressLint("HandlerLeak")
    Handler certificateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // State 1: request in progress, state 2: request complete
            int state = b.getInt("state");
            // A missing "state" reads as 0 and matches no case, so such a message is ignored.
            switch(state){
                case 2:
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    boolean success = b.getBoolean("success");
                    if(success){
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // If the "uri" extra is missing or no app can open it, the exception
                            // is caught and the same failure Snackbar is shown as for success ==
                            // false.
                            intent.setData((Uri)b.getParcelable("uri"));
                            startActivity(intent);
                        } catch(Exception e) {
                            Snackbar.make(listView,getString(R.string.certificate_view_failure),Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        Snackbar.make(listView, getString(R.string.certificate_view_failure),Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    if(progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
            }
        }
    };

    /**
     * Receives email certificate requests
     */
    @SuppressLint("HandlerLeak")
    Handler emailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int state = b.getInt("state");

            switch (state) {
                case 2:
                    if(progressHud != null && progressHud.isShowing()){
                        progressHud.dismiss();
                    }
                    boolean success = b.getBoolean("success");
                    if(success){
                        // The address shown comes from the "Email" entry of
                        // SpeechState.userProfile, formatted into the sent message.
                        Snackbar.make(listView,  String.format(getString(R.string.achievement_email_sent), SpeechState.userProfile.get("Email").toString()), Snackbar.LENGTH_SHORT).show();
                    } else {
                        Snackbar.make(listView,  getString(R.string.achievement_email_failure), Snackbar.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    if(progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
            }
        }
    };

    /**
     * Handler for WINGS certificate requests
     */
    Handler wingsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int state = b.getInt("state");
            switch(state) {
                case 2:
                    if(progressHud != null && progressHud.isShowing()) {
                        progressHud.dismiss();
                    }
                    boolean success = b.getBoolean("success");
                    if(success) {
                        Snackbar.make(listView, getString(R.string.wings_certificate_request_success), Snackbar.LENGTH_SHORT).show();
                    } else {
                        String codefail = b.getString("code");
                        // The failure is classified by substring: a "code" containing this phrase
                        // gets the already-claimed message, while any other text is inserted into
                        // the generic failure message.
                        if(codefail.contains("WINGS credit already claimed for")) {
                            try {
                                Snackbar.make(listView, getString(R.string.wings_certificate_request_failure_already_claimed), Snackbar.LENGTH_SHORT).show();
                                //Mark it as claimed
                                Award a = (Award)b.getSerializable("achievement");
                                a.setEndDate(Calendar.getInstance().getTime());
                                dataManager.saveAchievement(a);
                            } catch(Exception e) {
                            }
                        } else {
                            Snackbar.make(listView, String.format(getString(R.string.wings_certificate_request_failure_generic),codefail), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                    // Runs on every completion, success or failure, so rows redraw with any award
                    // state changed above.
                    adapter.notifyDataSetChanged();
                    break;

                case 1:
                    if(progressHud != null && !progressHud.isShowing()) {
                        progressHud.show();
                    }
                    break;
            }
        }
    };

    /**
     * Method-reference target for the toolbar back icon, sending it through the normal back
     * handling.
     */
    private void onBackClicked(View v) {
        onBackPressed();
    }
}
