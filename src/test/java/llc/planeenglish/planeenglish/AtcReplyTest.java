/*
 * Runs the altimeter readback lesson with verbal feedback switched on and checks the controller's
 * reply to a partial answer. It renders the expected answer from the current item's first category
 * and feeds the speech recognizer shadow only its first two words. It then expects the last spoken
 * line to be the call sign, "say again" and the expected words not found in what the activity
 * stored as heard. Both strings go through the same words helper, so the set difference compares
 * like with like.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import app.generator.SpeechState;
import app.model.AirportIdent;
import app.model.FacilityRecord;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * With verbal feedback on, an answer below the feedback threshold of the sample lesson's step,
 * started from its details, is sent to the "aviationGPT" chat service and its ATC reply is spoken
 * through speakIfCurrent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class AtcReplyTest {
    /**
     * Stops the local server after every test, even a failed one.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void missedWordsAreAskedAgainInTheControllersVoice() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The preference has to be in place before the lesson screen opens.
        context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0).edit()
                .putBoolean(context.getString(R.string.PREF_VERBAL_FEEDBACK), true).commit();
        // The sample's altimeter readback has "feedback_settings": {"active": true, "threshold_minimum": 80}.
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "BASICS/Radio-Basics", "Lesson 2"));
        // This shadow records every line of speech, including the reply checked at the end.
        ShadowTextToSpeech speech = Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

        // The ATC line is spoken before recording, as a pilot would hear it first.
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        // The first category, cast to String[], is rendered as the SPOKEN text the pilot is
        // expected to read back.
        String expected = SpeechState.engine.render((String[]) activity.currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN);
        List<String> expectedWords = words(expected);
        // Starts the recognizer whose shadow receives the results below.
        activity.findViewById(R.id.script_box_record).performClick();
        AppHost.settle(10);
        Bundle results = new Bundle();
        // Two words of the readback are meant to fall under the threshold; subList(0, 2) throws if
        // the expected answer has fewer than two words.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(String.join(" ", expectedWords.subList(0, 2)))));
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Covers scoring, the request to the chat service and the spoken reply.
        AppHost.settle(30);

        // The stand-in asks again for the expected words missing from what was heard.
        Set<String> missing = new LinkedHashSet<>(expectedWords);
        // The LinkedHashSet keeps the expected order and drops repeats: expected "a b a c" and
        // heard "a b" leave only "c".
        missing.removeAll(words((String) activity.itemMap.get(activity.currentIndex)));
        // The call sign is read from the assignment cache under "call_sign" and opens the expected
        // reply.
        String callsign = ((AirportIdent) activity.assignment.cache.get("call_sign")).text();
        assertEquals(callsign + ", say again " + String.join(" ", missing) + ".", speech.getLastSpokenText());
    }

    /**
     * Lowercases and splits on runs of anything but a-z and 0-9, so "N12, roger." gives ["n12",
     * "roger"]. Only a leading separator yields an empty first element, and remove drops that
     * single one.
     */
    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase(Locale.US).split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }
}
