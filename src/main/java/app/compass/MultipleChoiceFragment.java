/*
 * Presents a written prompt and a column of tappable answer rows built from the quiz item's
 * sections. Each answer goes to the host through uiHandler as a code-8 message carrying the grade
 * and the response order. Grading compares the chosen row's text with every accepted answer in the
 * item's categories. When the item carries a scripted answer, the rows are locked and the script
 * is replayed to the host after they are built. highlightCorrectAnswer later colours every row
 * that matches an accepted answer.
 */
package app.compass;

import app.model.FacilityRecord;
import app.model.InputMode;
import app.model.WrittenForm;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

public class MultipleChoiceFragment extends BaseQuizFragment implements View.OnClickListener {
    private LinearLayoutCompat choiceLayout;
    private View selectedChoice;
    private TextView promptView;
    /**
     * Row texts in display order. Row i is tagged with i, which highlightCorrectAnswer uses to
     * find it again.
     */
    private ArrayList choiceTexts = new ArrayList();
    public boolean answerable = true;
    private ArrayList responseOrder;

    public MultipleChoiceFragment(FacilityRecord holder, Handler handler) {
        super(holder, handler);
    }

    /**
     * Grades numString against each accepted answer, each joined from its parts; answers
     * containing % are first normalized and put in written form. Returns "1" on the first
     * case-insensitive match, "0" if none matches and "" when there are no categories, and sends
     * that same value to the host. Accepted "North" and "South" with numString "south" give "1".
     */
    private String sendAnswer(String numString) {
        Message msg = uiHandler.obtainMessage();
        Bundle bundle = new Bundle();
        String text = "";
        for (Object answer : quizItem.categories) {
            String answerVariant = String.join("", (String[]) answer);
            if (answerVariant.contains("%")) answerVariant = textOf(SpeechState.engine.normalizeDigitWords(answerVariant));
            if (answerVariant.equalsIgnoreCase(numString)) {
                text = "1";
                break;
            }
            text = "0";
        }

        bundle.putString("answer", text);
        bundle.putInt("code", 8);
        bundle.putSerializable("responseOrder", responseOrder);
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
        return text;
    }

    /**
     * Restores the previous row's gray style before styling the tapped row, so at most one row
     * looks selected; every accepted tap sends a fresh grade.
     */
    @Override
    public void onClick(View selectedView) {
        // choiceLayout's clickable flag is the lock: scripted replay and highlightCorrectAnswer
        // clear it to stop further answers, and the host clears answerable once it has graded one.
        if (answerable && choiceLayout.isClickable()) {
            // Unselect previous
            if (selectedChoice != null) {
                LinearLayout previousBackground = selectedChoice.findViewById(R.id.choice_background);
                previousBackground.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_gray));
                TextView previousChoice = selectedChoice.findViewById(R.id.choice_text);
                previousChoice.setTextColor(getResources().getColor(R.color.colorPrimary));
            }
            // Select new choice
            selectedChoice = selectedView;
            LinearLayout selectedBackground = selectedView.findViewById(R.id.choice_background);
            TextView selectedChoice = selectedView.findViewById(R.id.choice_text);
            selectedChoice.setTextColor(this.getResources().getColor(R.color.colorOffWhite));
            selectedBackground.setBackground(getResources().getDrawable(R.drawable.blue_random_button));
            sendAnswer(selectedChoice.getText().toString());
        }
    }

    private String textOf(Object value) {
        // Values with a written form (times, numbers, dialog strings) show it; anything else uses
        // toString.
        return value instanceof WrittenForm ? ((WrittenForm)value).getWritten() : value.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The response order reads the first category, so the item needs at least one.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Set the view
        View rootView = inflater.inflate(R.layout.fragment_multiple_choice, container, false);
        choiceLayout = rootView.findViewById(R.id.binary_parent_layout);
        promptView = rootView.findViewById(R.id.binary_prompt);


        // Get information from quiz item
        responseOrder = SpeechState.engine.buildResponseOrder(
                (String[]) quizItem.categories.get(0), InputMode.VOICE);

        // Cleared so that building the view again does not append a second copy of the row texts.
        choiceTexts.clear();
        if (quizItem.sections != null) {
            for (Object option : quizItem.sections) {
                String optionStr = String.join("", (String[]) option);
                optionStr = textOf(SpeechState.engine.normalizeDigitWords(optionStr));
                choiceTexts.add(optionStr);
            }
        }

        // Choice layouts
        LinearLayout choice;
        for(int i = 0; i < choiceTexts.size(); i++){
             // Inflated without a parent, so the row root's layout_ attributes are dropped and
             // addView gives the row default parameters.
             choice = (LinearLayout) inflater.inflate(R.layout.multiple_choice, null);

            // Set text
            TextView option = choice.findViewById(R.id.choice_text);
            LinearLayout choiceBackground = choice.findViewById(R.id.choice_background);
            option.setText((String) choiceTexts.get(i));

            // Set listener
            choice.setTag(i);
            choice.setOnClickListener(this);

            // Mark the rows of a scripted answer and lock the choices
            if(quizItem.extra != null && quizItem.extra.isEmpty() == false){
                // A graded answer for this option is sent on every iteration; the scripted answer
                // follows them once, after the loop.
                String correctAnswer = sendAnswer(option.getText().toString());
                // Rows whose grade equals the scripted answer get the gray style; with a script of
                // "1", the rows matching an accepted answer are marked.
                if(correctAnswer.equalsIgnoreCase(quizItem.extra)) {
                    option.setTextColor(getResources().getColor(R.color.colorPrimary));
                    choiceBackground.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_gray));
                }
                choiceLayout.setClickable(false);
            }

            choiceLayout.addView(choice);
        }

        // Replay a scripted answer, sent last so the host keeps it
        if(quizItem.extra != null && quizItem.extra.isEmpty() == false){
            Message msg = uiHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("answer", quizItem.extra);
            bundle.putBoolean("didScript", true);
            bundle.putInt("code", 8);
            bundle.putSerializable("responseOrder", responseOrder);
            msg.setData(bundle);
            uiHandler.sendMessage(msg);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Renders the written variant and removes the space left before punctuation: "Turn left ."
        // becomes "Turn left.".
        String prompt = SpeechState.engine
                .render(
                quizItem.options,
                FacilityRecord.TextVariant.WRITTEN)
                .replace(" .", ".")
                .replace(" ,", ",");
        promptView.setText(prompt);
    }

    /**
     * Locks the rows. Then, for each accepted answer, it walks choiceTexts with answerCount as the
     * row index and turns the row tagged with that index green. With choices ["A","B","C"] and an
     * accepted "b", row 1 turns green; several accepted answers can mark several rows.
     */
    public void highlightCorrectAnswer() {
        choiceLayout.setClickable(false);
        int answerCount = 0;
        for(Object answer : quizItem.categories) {
            answerCount = 0;
            for(Object option : choiceTexts){
                String checkString = String.join("", (String[])answer);
                if(checkString.contains("%")) checkString = textOf(SpeechState.engine.normalizeDigitWords(checkString));
                if(checkString.equalsIgnoreCase((String)option)) {
                    for (int i = 0; i < choiceLayout.getChildCount(); i++) {
                        View choiceView = choiceLayout.getChildAt(i);
                        // Rows without an Integer tag, or tagged with another index, are skipped.
                        if (choiceView.getTag() == null || !(choiceView.getTag() instanceof Integer) ||
                                (Integer.parseInt(choiceView.getTag().toString()) != answerCount)) {
                            continue;
                        }
                        TextView correctChoice = choiceView.findViewById(R.id.choice_text);
                        LinearLayout choiceBackground = choiceView.findViewById(R.id.choice_background);
                        correctChoice.setTextColor(getResources().getColor(R.color.colorOffWhite));
                        choiceBackground.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_green));
                        break;
                    }

                }
                answerCount++;
            }
        }
    }

    /**
     * Leaves the quiz item and handler null.
     */
    public MultipleChoiceFragment() {
    }

}
