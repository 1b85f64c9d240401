/*
 * Drives one lesson of AssignmentActivity under Robolectric to check two dialogs: the voice picker
 * shown when both voice preferences are cleared, and the auto-play dialog opened from the Next
 * control. Accepting the picker must store one voice name under both the ATC and pilot keys, and
 * only then set currentItem to the first question. Accepting auto-play must speak the first item's
 * SPOKEN text and then move to the second item.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;
import app.generator.SpeechState;
import app.model.FacilityRecord;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Without chosen voices an assignment asks for them first, then shows its first item; the
 * auto-play dialog (a long press on Next) speaks the ATC line and moves on by itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class AssignmentDialogsTest {
    /**
     * Runs after each test, whether it passed or failed, so the local server does not stay up into
     * the next test.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void voiceDialogThenAutoPlay() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // Mode 0 is Context.MODE_PRIVATE; these are the preferences named by PE_PREFERENCES that
        // the voice keys live in.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0);
        // No voices chosen yet.
        prefs.edit().remove(context.getString(R.string.PREF_ATC_VOICE_KEY)).remove(context.getString(R.string.PREF_PILOT_VOICE_KEY)).commit();
        // commit() is synchronous, so both voice keys are already gone when the activity starts
        // and looks for them.
        AssignmentActivity activity = AppHost.startLesson(context, AppHost.basicsLesson());
        // The latest TextToSpeech instance is taken as the one the activity just created, so its
        // shadow records everything the lesson says.
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        AlertDialog voices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(voices.isShowing());
        // While the voice dialog is open no item has been shown yet.
        assertNull(activity.currentItem);
        voices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button finish before the preferences and the current item
        // are read.
        AppHost.settle(5);
        assertEquals("en-us-x-sfg-local", prefs.getString(context.getString(R.string.PREF_ATC_VOICE_KEY), null));
        assertEquals("en-us-x-sfg-local", prefs.getString(context.getString(R.string.PREF_PILOT_VOICE_KEY), null));
        FacilityRecord first = (FacilityRecord) activity.assignment.questions.get(0);
        assertSame(first, activity.currentItem);

        // Counts earlier utterances so the next one can be found by index: if three lines were
        // already spoken, get(3) is the first line auto-play speaks.
        int spoken = speech.getSpokenTextList().size();
        activity.findViewById(R.id.script_box_next).performLongClick();
        AppHost.settle(2);
        AlertDialog autoPlay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(autoPlay.isShowing());
        autoPlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A longer wait, because auto-play must speak and then advance by itself.
        AppHost.settle(40);
        assertEquals(SpeechState.engine.render(first.options, FacilityRecord.TextVariant.SPOKEN), speech.getSpokenTextList().get(spoken));
        FacilityRecord second = (FacilityRecord) activity.assignment.questions.get(1);
        assertSame(second, activity.currentItem);
        // contains rather than a fixed index, since auto-play may say more than one line after
        // advancing.
        assertTrue(speech.getSpokenTextList().contains(SpeechState.engine.render(second.options, FacilityRecord.TextVariant.SPOKEN)));
    }
}
