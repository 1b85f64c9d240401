/*
 * Tests answer building and scoring: buildResponseOrder splits an expected line into word answers,
 * and pickBestMatch compares a recognizer transcript with the expected parts held in a
 * SpeechTrack. The score helper sets the shared generator and wraps one transcript and one
 * expected line before each scoring call.
 */
package app.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.generator.AssignmentGenerator;
import app.generator.SpeechState;
import app.model.Answer;
import app.model.BestMatch;
import app.model.InputMode;
import app.model.SpeechSettings;
import app.model.SpeechTrack;
import java.util.ArrayList;
import org.junit.Test;

/** An expected answer becomes Answers, and a spoken answer earns the words it matches. */
public class ResponseScorerTest {
    /**
     * Six tokens, the last a full stop, which buildResponseOrder drops, so five answers result.
     */
    private final String[] expected = "cleared to land runway 21 .".split(" ");

    private BestMatch score(String transcript) {
        SpeechState.engine = AssignmentGenerator.getInstance(null);
        ArrayList<String> results = new ArrayList<>();
        results.add(transcript);
        ArrayList<String[]> parts = new ArrayList<>();
        parts.add(expected);
        SpeechTrack track = new SpeechTrack(results, parts, new SpeechSettings());
        track.index = 80;
        return ResponseScorer.pickBestMatch(track);
    }

    @Test
    public void expectedAnswerBecomesOneAnswerPerWord() {
        ArrayList<Answer> answers = AssignmentGenerator.getInstance(null).buildResponseOrder(expected, InputMode.VOICE);
        assertEquals(5, answers.size());
        assertEquals("21", answers.get(4).text);
        // Positions are zero-based word indexes, so 21, the fifth word, has position 4.
        assertEquals(4, answers.get(4).position);
    }

    @Test
    public void exactNearAndMissedAnswersScore() {
        BestMatch exact = score("cleared to land runway 21");
        assertEquals(0, exact.getMissedCount());
        BestMatch near = score("cleared to lend runway 21");
        // One wrong vowel still counts as a match, at a total no higher than the exact answer's.
        assertEquals(0, near.getMissedCount());
        assertTrue(near.getTotalScore() <= exact.getTotalScore());
        BestMatch miss = score("say again");
        // None of the five expected words appear in the transcript, so at least four are missed.
        assertTrue(miss.getMissedCount() >= 4);
    }

    @Test
    public void aTypedCodeIsScoredWhole() {
        SpeechState.engine = AssignmentGenerator.getInstance(null);
        ArrayList<String> results = new ArrayList<>();
        results.add("4621");
        ArrayList<String[]> parts = new ArrayList<>();
        parts.add(new String[] {"4621"});
        SpeechSettings settings = new SpeechSettings();
        // With the RAW digit format, 4621 is compared as one token rather than digit by digit.
        settings.format = SpeechSettings.DigitFormat.RAW;
        SpeechTrack track = new SpeechTrack(results, parts, settings);
        track.index = 80;
        assertEquals(0, ResponseScorer.pickBestMatch(track).getMissedCount());
    }
}
