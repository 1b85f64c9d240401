/*
 * Checks a lesson's help screen in two cases. In a readback, the test compares ATC's line, as
 * rendered by SpeechState.engine, with what the see control and the help screen show. It then
 * checks the exchange rows and situation list, and that a practice recording plays back from the
 * path VoiceRecorder reports. In a step that is not a readback, it checks that each help message
 * row keeps its label before or after its text. Help is started plainly, not for a result, so no
 * result is handed back.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.generator.SpeechState;
import app.model.FacilityRecord;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import recorder.VoiceRecorder;

/**
 * In a readback, ATC's line is shown on the lesson's see control and on the help screen opened
 * from the lesson's help control, with the expected exchange and the situation items; a practice
 * recording is made and played back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class HelpTest {
    @After
    public void stopServer() {
        // Runs after every test, including failed ones.
        LocalServer.stop();
    }

    @Test
    public void helpShowsExchangeAndPlaysBackRecording() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The sample's first Radio Basics step is a readback of ATC's line ("atc_help_previous").
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "BASICS/Radio-Basics", "Lesson 1"));
        FacilityRecord current = activity.currentItem;
        // ATC's line is the written rendering of the item's options. The see control and the help
        // screen must both show this text.
        String atc = SpeechState.engine.render(current.options, FacilityRecord.TextVariant.WRITTEN);
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        activity.findViewById(R.id.script_box_see_atc).performClick();
        AppHost.settle(5);
        assertEquals(atc, ((TextView) activity.findViewById(R.id.script_box_prompt)).getText().toString());
        activity.findViewById(R.id.script_box_help).performClick();
        AppHost.settle(10);
        // The help screen is started with startActivity, so the next started intent, not a result
        // request, carries it.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        AppHost.settle(5);

        // The rows of the exchange, as the message list lays them out on the screen.
        List<String> shown = new ArrayList<>();
        // Gathers every text in the message view, parent before children, so the checks do not
        // depend on row layout.
        collect(help.findViewById(R.id.help_message_view), shown);
        // The expected reply is the spoken rendering of the item's first category.
        assertTrue(shown.toString(), shown.contains(SpeechState.engine.render((String[]) current.categories.get(0), FacilityRecord.TextVariant.SPOKEN)));
        assertTrue(shown.toString(), shown.contains(atc));
        // In a readback, ATC's line is shown, so the row for ATC listening for a request must not
        // appear.
        assertFalse(shown.contains(context.getString(R.string.assignment_help_dialog_atc_listening_for_request)));
        // The situation list is checked only when the item has entries. Its adapter must then hold
        // exactly one row per entry.
        if (!current.entries.isEmpty()) {
            assertEquals(current.entries.size(), ((ListView) help.findViewById(R.id.help_situation_list)).getAdapter().getCount());
        }

        View record = help.findViewById(R.id.help_practice_record);
        // The first click starts recording and the second stops it. The player row is expected
        // only after the stop.
        record.performClick();
        AppHost.settle(5);
        record.performClick();
        String recorded = VoiceRecorder.getInstance().getOutputPath();
        ViewGroup player = help.findViewById(R.id.help_audio_player);
        assertEquals(View.VISIBLE, player.getVisibility());
        player.getChildAt(0).performClick();
        AppHost.settle(5);
        // The audio player view keeps its MediaPlayer in a private field named "player".
        // Reflection reads it, so renaming that field breaks this test.
        Field field = player.getClass().getDeclaredField("player");
        field.setAccessible(true);
        MediaPlayer media = (MediaPlayer) field.get(player);
        // Playback must come from the very file the recorder wrote.
        assertEquals(DataSource.toDataSource(recorded), Shadows.shadowOf(media).getDataSource());
        assertTrue(media.isPlaying());
    }

    @Test
    public void expectedResponseKeepsItsLabelAfterAtcHelpLine() throws Exception {
        Context context = AppHost.device();
        AppHost.readyForLessons(context);
        // The sample's Wind and altimeter step is no readback; its help conversation gives ATC's line.
        AssignmentActivity activity = AppHost.start(AppHost.lessonDetails(context, "BASICS/Radio-Basics", "Lesson 2"));
        // Renders with no space before the period: "Go ahead ." is shown as "Go ahead.".
        activity.currentItem.phonetic = "Go ahead .";
        activity.findViewById(R.id.script_box_speak).performClick();
        AppHost.settle(20);
        activity.findViewById(R.id.script_box_help).performClick();
        AppHost.settle(10);
        Activity help = Robolectric.buildActivity(HelpActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        AppHost.settle(5);
        ViewGroup messages = help.findViewById(R.id.help_message_view);
        // The first row is ATC's label followed by its line.
        assertEquals(List.of(context.getString(R.string.assignment_help_dialog_atc), "Go ahead."), AppHost.texts(messages.getChildAt(0)));
        // The second row is the spoken reply followed by its expected-response label, with the
        // label after the text.
        assertEquals(List.of(SpeechState.engine.render(activity.currentItem.categories.get(0), FacilityRecord.TextVariant.SPOKEN),
                context.getString(R.string.assignment_help_dialog_expected_response)), AppHost.texts(messages.getChildAt(1)));
    }

    /**
     * Depth-first and parent before children, so the texts appear in screen order.
     */
    private static void collect(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }
}
