/*
 * Exercises bottom-navigation item 3 of the dashboard: the topics list and the chat fragment that
 * a topic row puts into main_container. Questions go through the example chip or the input and
 * send button. Answers are read from the chat list's rows and spoken through the shadowed
 * TextToSpeech, and the history is read back from shared preferences as JSON. firstTopicChat
 * repeats the first test's setup for the shorter tests, and the local server is stopped after each
 * one.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.fragments.AiChatFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The Q&AI tab lists the sample topics; a topic's chat answers from its material, speaks it, opens the linked page and keeps the history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h891dp")
public class AiChatTest {
    /**
     * Each test starts the local server itself, so stopping it here keeps tests from sharing one.
     */
    @After
    public void stopServer() {
        LocalServer.stop();
    }

    @Test
    public void topicChatAnswersSpeaksOpensTheLinkedPageAndKeepsTheHistory() throws Exception {
        Context context = AppHost.device();
        AppHost.completeSetup(context);
        LocalServer.start(context);
        // Setup is marked complete and the server started before the launcher runs. The dashboard
        // is then built from the intent the splash screen starts.
        MainActivityDashboard dashboard = Robolectric.buildActivity(MainActivityDashboard.class, AppHost.launch()).setup().get();
        AppHost.settle(20);
        ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).setSelectedItemId(3);
        AppHost.settle(20);
        RecyclerView topics = dashboard.findViewById(R.id.topics_list);
        // texts returns shown texts in layout order, so the first row must show exactly the title
        // followed by the description.
        assertEquals(List.of("Phraseology", "Ask how to say a call, and why it is said that way."), AppHost.texts(topics.getChildAt(0)));
        AppHost.showsOnScreen(topics, "Airspace"); // each row as tall as its texts
        topics.getChildAt(0).performClick();
        AppHost.settle(20);
        // The chat is looked up as whatever fragment the row click placed in main_container.
        AiChatFragment chat = (AiChatFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container);
        View screen = chat.getView();

        // An example chip and typed questions, each answered from the topic's material.
        screen.findViewById(R.id.first_example).performClick();
        AppHost.settle(20);
        for (String question : List.of("What does hold short mean?", "When do I say my full callsign?")) {
            ((TextView) screen.findViewById(R.id.user_input)).setText(question);
            screen.findViewById(R.id.send_message).performClick();
            AppHost.settle(20);
        }
        RecyclerView rows = screen.findViewById(R.id.chat_list);
        // One example plus two typed questions give three question rows and three answer rows, so
        // there are 6 adapter items.
        assertEquals(6, rows.getAdapter().getItemCount());
        AppHost.showsOnScreen(rows, "How do I read back a taxi clearance?"); // the talk fills the chat area above the input
        assertTrue(rows.getChildCount() > 1); // rows wrap their messages
        // The page viewer stays hidden until a link in an answer is clicked.
        assertEquals(View.GONE, chat.pdfView.getVisibility());
        String first = "Read back every clearance to hold short, to enter, cross or take off from a runway, and every altimeter setting and frequency change.";
        String second = "Hold short means stop before the hold short line of the runway or taxiway named, and wait for a clearance to cross or enter it. Never cross a hold short line without a clearance.";
        String third = "Say your full callsign on first contact with each controller. Once the controller shortens it, you may use the shortened callsign too. Taxi clearances name the runway and the taxiways to follow; read back the runway, any hold short instruction and your callsign.";
        // Positions alternate between question and answer: 0 is the example, 1 its answer, 2 hold
        // short, 3 its answer. Scrolling first makes sure position 3 has a view holder.
        rows.scrollToPosition(3);
        AppHost.settle(5);
        View answerRow = rows.findViewHolderForAdapterPosition(3).itemView;
        TextView answer = answerRow.findViewById(R.id.response_message);
        // The shown answer is the reply followed by a new line and the label of the linked page.
        assertEquals(second + "\nRadio phraseology notes, page 2", answer.getText().toString());

        answerRow.findViewById(R.id.speak_response).performClick();
        // The whole shown text, page label included, goes to the last TextToSpeech instance.
        assertEquals(answer.getText().toString(), Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // The link opens the viewer on that page of the material, downloaded from the server.
        ((Spanned) answer.getText()).getSpans(0, answer.length(), ClickableSpan.class)[0].onClick(answer);
        assertEquals(View.VISIBLE, chat.pdfView.getVisibility());
        AppHost.settle(2);
        assertEquals(screen.findViewById(R.id.chat_layout).getHeight(), chat.pdfView.getHeight()); // the page fills the chat area
        // actionLinks is keyed by the answer without its page label, which is why the plain second
        // string finds it.
        assertTrue(chat.actionLinks.get(second).toString().endsWith("/material/phraseology.pdf?page=1"));
        // Waits at most 100 one-round settles for the progress view to leave, then requires it
        // gone.
        for (int i = 0; i < 100 && screen.findViewById(R.id.qai_progress).getVisibility() == View.VISIBLE; i++) AppHost.settle(1);
        assertEquals(View.GONE, screen.findViewById(R.id.qai_progress).getVisibility());

        // The history is a JSON object mapping each question to its answer, with no page labels.
        // Gson parses it to a Map, whose equality ignores entry order.
        String history = context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0)
                .getString(context.getString(R.string.PREF_AI_CHAT_HISTORY), "");
        assertEquals(Map.of("How do I read back a taxi clearance?", first, "What does hold short mean?", second, "When do I say my full callsign?", third),
                new Gson().fromJson(history, Map.class));
    }

    @Test
    public void anAnswerWithoutALinkIsSpokenAsShown() throws Exception {
        View screen = firstTopicChat(AppHost.device());
        ((TextView) screen.findViewById(R.id.user_input)).setText("Hello there");
        screen.findViewById(R.id.send_message).performClick();
        AppHost.settle(20);
        // Position 1 holds the reply to the only question sent.
        View answerRow = ((RecyclerView) screen.findViewById(R.id.chat_list)).findViewHolderForAdapterPosition(1).itemView;
        answerRow.findViewById(R.id.speak_response).performClick();
        assertEquals(((TextView) answerRow.findViewById(R.id.response_message)).getText().toString(),
                Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void aQuestionSentBeforeTheLastReplyKeepsEachAnswerWithItsQuestion() throws Exception {
        Context context = AppHost.device();
        View screen = firstTopicChat(context);
        // Both questions are sent with no settle between them, so the second leaves before the
        // first reply arrives. Each history entry must still begin with its own answer.
        for (String question : List.of("What does hold short mean?", "When do I say my full callsign?")) {
            ((TextView) screen.findViewById(R.id.user_input)).setText(question);
            screen.findViewById(R.id.send_message).performClick();
        }
        AppHost.settle(20);
        Map history = new Gson().fromJson(context.getSharedPreferences(context.getString(R.string.PE_PREFERENCES), 0)
                .getString(context.getString(R.string.PREF_AI_CHAT_HISTORY), ""), Map.class);
        assertTrue(history.toString(), history.get("What does hold short mean?").toString().startsWith("Hold short means"));
        assertTrue(history.toString(), history.get("When do I say my full callsign?").toString().startsWith("Say your full callsign"));
    }

    @Test
    public void theDashboardShowsAgainAfterARotationOnATopicChat() throws Exception {
        View screen = firstTopicChat(AppHost.device());
        // rotate recreates the activity and returns the resumed one of the same class. Its bottom
        // navigation must be shown again.
        assertTrue(AppHost.rotate((Activity) screen.getContext()).findViewById(R.id.bottom_navigation).isShown());
    }

    /** The chat of the Q&AI tab's first topic, on the dashboard of a set-up device. */
    private static View firstTopicChat(Context context) throws Exception {
        AppHost.completeSetup(context);
        LocalServer.start(context);
        MainActivityDashboard dashboard = Robolectric.buildActivity(MainActivityDashboard.class, AppHost.launch()).setup().get();
        AppHost.settle(20);
        ((BottomNavigationView) dashboard.findViewById(R.id.bottom_navigation)).setSelectedItemId(3);
        AppHost.settle(20);
        ((RecyclerView) dashboard.findViewById(R.id.topics_list)).getChildAt(0).performClick();
        AppHost.settle(20);
        // Returns the view of the fragment the row click put in main_container, which is the
        // topic's chat.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
    }
}
