package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AlertDialog;
import app.generator.SpeechState;
import app.model.Airport;
import app.model.Assignment;
import app.model.FacilityRecord;
import app.model.ReportStore;
import app.model.ScenarioState;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * J25: without chosen voices an assignment asks for them first, then shows its first item; the
 * auto-play dialog (a long press on Next) speaks the ATC line and moves on by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class AssignmentDialogsTest {
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void voiceDialogThenAutoPlay() throws Exception {
        Context context = AppHost.device();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        AppHost.completeSetup(context);
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0);
        prefs.edit().putBoolean(context.getString(R.string.PREF_TUTORIAL_ASSIGNMENT_COMPLETE), true).commit();
        for (String voice : new String[]{"en-us-x-sfg-local", "en-us-x-tpd-local"}) {
            ShadowTextToSpeech.addVoice(new Voice(voice, Locale.US, 400, 200, false, new HashSet<>()));
        }
        LocalServer.start(context);
        AppHost.launch();

        // A BASICS lesson, started as LessonDetailFragment starts it.
        ReportStore store = PlaneEnglish.contentManager.getContent();
        Assignment lesson = null;
        for (Object unit : store.groupLists) {
            for (Object each : (List) unit) {
                if (lesson == null && ((Assignment) each).hasMember(store.getGroup("BASICS"))) lesson = (Assignment) each;
            }
        }
        ScenarioState configuration = new ScenarioState();
        configuration.setFromAirport((Airport) SpeechState.pending.get(0));
        configuration.setPrompt(store.ownerName);
        configuration.setIndex(store.entryCount);
        configuration.setItems(store.orderedList);
        ArrayList<Assignment> set = new ArrayList<>();
        set.add(lesson);
        Intent intent = new Intent(context, AssignmentActivity.class);
        intent.putExtra("assignmentSet", set);
        intent.putExtra("configuration", configuration);
        AssignmentActivity activity = Robolectric.buildActivity(AssignmentActivity.class, intent).setup().get();
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppHost.settle(5);

        AlertDialog voices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(voices.isShowing());
        assertNull(activity.currentItem);
        voices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(5);
        assertEquals("en-us-x-sfg-local", prefs.getString(context.getString(R.string.PREF_ATC_VOICE_KEY), null));
        assertEquals("en-us-x-sfg-local", prefs.getString(context.getString(R.string.PREF_PILOT_VOICE_KEY), null));
        FacilityRecord first = (FacilityRecord) activity.assignment.questions.get(0);
        assertSame(first, activity.currentItem);

        int spoken = speech.getSpokenTextList().size();
        activity.findViewById(R.id.script_box_next).performLongClick();
        AppHost.settle(2);
        AlertDialog autoPlay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(autoPlay.isShowing());
        autoPlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(40);
        assertEquals(SpeechState.engine.render(first.options, FacilityRecord.TextVariant.SPOKEN), speech.getSpokenTextList().get(spoken));
        FacilityRecord second = (FacilityRecord) activity.assignment.questions.get(1);
        assertSame(second, activity.currentItem);
        assertTrue(speech.getSpokenTextList().contains(SpeechState.engine.render(second.options, FacilityRecord.TextVariant.SPOKEN)));
    }
}
