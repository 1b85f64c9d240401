/*
 * Lets the learner type a number read from a quiz phrase, with an up or down arrow for climb and
 * descend and a split pair of fields when the number has a colon. onCreateView renders the item's
 * first phrase in written form, splits it into words, picks which inputs are visible, and builds
 * responseOrder with one Answer per character, or one per climb/descend word. setupListeners must
 * run after that parsing, since it sizes the main pin view from the remaining words. Each input
 * callback records its part and calls submitAnswer, which sends a code-7 message with the answer
 * and responseOrder once every needed part is in.
 */
package app.compass;

import app.model.FacilityRecord;
import app.model.Answer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mukesh.OtpView;

import java.util.ArrayList;
import java.util.Arrays;

import llc.planeenglish.planeenglish.R;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import app.generator.SpeechState;

public class TypeNumberFragment extends BaseQuizFragment {
    private LinearLayout rootLayout;
    private OtpView firstPinView, secondPinView;
    /**
     * Written words of the phrase; empty until onCreateView parses it, and any "runway" word is
     * removed there.
     */
    private String[] phraseWords = new String[0];
    private ArrayList responseOrder = new ArrayList();
    /**
     * Set by an arrow tap, and also by completing the second colon pin, which then counts as the
     * second part being present.
     */
    private boolean directionSet = false;
    private boolean firstPinDone = false;
    private String firstPinAnswer = "";
    private String direction = "";
    private LinearLayout arrowsLayout, colonPinLayout;
    private OtpView pinView;
    private ImageView upArrow, downArrow;
    private String secondPinAnswer = "";

    public TypeNumberFragment(FacilityRecord ft, Handler ra) {
        super(ft, ra);
    }

    private void setupListeners() {
        TypeNumberFragment normalPinFragment = this;
        // Pin length is the running total of all non-climb/descend word lengths: "Descend", "3000"
        // gives 4.
        int length = 0;
        for (String itemString : phraseWords) {
            if (itemString.equalsIgnoreCase("climb") || itemString.equalsIgnoreCase("descend")) {
            } else {
                length += itemString.length();
                pinView.setItemCount(length);
            }
        }
        // Highlights this arrow and clears the other; submitAnswer sends only if the pin is also
        // complete.
        upArrow.setOnClickListener(v -> {
            normalPinFragment.directionSet = true;
            normalPinFragment.upArrow.setColorFilter(getResources().getColor(R.color.green));
            normalPinFragment.downArrow.clearColorFilter();
            normalPinFragment.direction = "climb";
            submitAnswer();
        });

        downArrow.setOnClickListener(v -> {
            normalPinFragment.directionSet = true;
            normalPinFragment.direction = "descend";
            normalPinFragment.downArrow.setColorFilter(getResources().getColor(R.color.green));
            normalPinFragment.upArrow.clearColorFilter();
            submitAnswer();
        });

        // Finish executing otp view completion
        pinView.setOtpCompletionListener(otp -> {
            InputMethodManager imm = (InputMethodManager) normalPinFragment.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(normalPinFragment.getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            normalPinFragment.firstPinAnswer = otp;
            normalPinFragment.firstPinDone = true;
            submitAnswer();
        });
        
        firstPinView.setOtpCompletionListener( otp -> {
            normalPinFragment.firstPinAnswer = otp;
            normalPinFragment.firstPinDone = true;
            submitAnswer();
        });
        // Setting directionSet here lets submitAnswer's first test pass once both colon pins are
        // filled.
        secondPinView.setOtpCompletionListener( otp -> {
            normalPinFragment.secondPinAnswer = otp;
            normalPinFragment.directionSet = true;
            submitAnswer();
        });

    }

    /**
     * Sends when a direction (or second pin) and first pin are set, or when arrows and colon
     * fields are hidden and the pin is done. Answer shapes: direction plus number for a two-word
     * phrase led by Climb or Descend, e.g. a down tap with 3000 gives "descend 3000"; "12:30" when
     * a second pin was typed; otherwise the pin text alone.
     */
    private void submitAnswer() {
        if ((directionSet && firstPinDone) ||
                arrowsLayout.getVisibility() == View.GONE && firstPinDone && colonPinLayout.getVisibility() == View.GONE) {

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            if (phraseWords.length == 2
                    && (phraseWords[0].contains("Climb") || phraseWords[0].contains("Descend"))) {
                String answer = direction + " " + firstPinAnswer;
                Message msg = uiHandler.obtainMessage();
                Bundle bnd = new Bundle();
                bnd.putInt("code", 7);
                bnd.putSerializable("responseOrder", responseOrder);
                bnd.putString("answer", answer);
                msg.setData(bnd);
                uiHandler.sendMessage(msg);
            } else if (!secondPinAnswer.isEmpty()) {
                Message msg = uiHandler.obtainMessage();
                Bundle bnd = new Bundle();
                bnd.putInt("code", 7);
                bnd.putSerializable("responseOrder", responseOrder);
                bnd.putString("answer", firstPinAnswer + ":" + secondPinAnswer);
                msg.setData(bnd);
                uiHandler.sendMessage(msg);
            }else {
                Message msg = uiHandler.obtainMessage();
                Bundle bnd = new Bundle();
                bnd.putInt("code", 7);
                bnd.putSerializable("responseOrder", responseOrder);
                bnd.putString("answer", firstPinAnswer);
                msg.setData(bnd);
                uiHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_type_number, container, false);
        rootLayout = v.findViewById(R.id.fragment_type_number_layout);
        upArrow = v.findViewById(R.id.upArrow);
        downArrow = v.findViewById(R.id.downArrow);
        pinView = v.findViewById(R.id.pinview);
        arrowsLayout = v.findViewById(R.id.arrows);
        colonPinLayout = v.findViewById(R.id.colonPin);
        firstPinView = v.findViewById(R.id.firstPinView);
        secondPinView = v.findViewById(R.id.secondPinView);

        // Only the first category is used, and it is cast to a String[] of phrase tokens.
        if (quizItem.categories != null && !quizItem.categories.isEmpty()) {
            String[] currentPhrase = (String[]) quizItem.categories.get(0);
            String writtenPhrase = SpeechState.engine.render(currentPhrase, FacilityRecord.TextVariant.WRITTEN);
            phraseWords = writtenPhrase.split(" ");
        }

        // check for any non-numeric symbols in phrase
        for (String item : phraseWords) {
            // Grouped as (not numeric, not alphabetic and no ".") or has ":" or has "QNH" or a
            // single letter; "1013.2" and "3000" keep the default input type, while "12:30" or "A"
            // switch the main and second pins to text.
            if (!StringUtils.isNumeric(item) && !StringUtils.isAlpha(item)
                    && !item.contains(".") || item.contains(":") || item.contains("QNH")
                    || item.length() == 1 && Character.isLetter(item.charAt(0))) {
                pinView.setInputType(InputType.TYPE_CLASS_TEXT);
                secondPinView.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        int f = 0;
        responseOrder = new ArrayList();

        // The loop walks the array as it was at the start; skipping f++ on "runway" keeps f
        // aligned with the shortened array, so for "runway", "27" f is 0 when "27" is reached.
        for (String info : phraseWords) {
            if (info.equalsIgnoreCase("runway")) {
                phraseWords = (String[]) ArrayUtils.removeElement(phraseWords, info);
                continue;
            }
            if (info.contains(":")) {
                pinView.setVisibility(View.GONE);
                colonPinLayout.setVisibility(View.VISIBLE);
                // For "12:30" the first pin gets 2 cells and the stored word becomes "1230", while
                // info keeps its colon, so responseOrder also gets a ":" entry.
                int numberOfLettersBeforeColon = info.indexOf(":");
                // the characters before the colon go into the first pin
                firstPinView.setItemCount(numberOfLettersBeforeColon);
                phraseWords[f] = phraseWords[f].replace(":", "");
            }
            if (info.equalsIgnoreCase("climb") || info.equalsIgnoreCase("descend")) {
                Answer r = new Answer();
                r.text = info;

                responseOrder.add(r);
            } else {
                // The lookahead splits between every character: "3000" gives 3, 0, 0, 0.
                String[] split = info.split("(?!^)");
                for (String item : split) {
                    Answer r = new Answer();
                    r.text = item;
                    responseOrder.add(r);
                }
            }
            f++;
        }

        if (colonPinLayout.getVisibility() == View.VISIBLE) {
            // Second pin gets the remaining cells of the first word: "1230" minus 2 gives 2.
            int numberOfIterationsForSecondPin = phraseWords[0].length() - firstPinView.getItemCount();
            secondPinView.setItemCount(numberOfIterationsForSecondPin);
        }

        // The check is case-sensitive on the joined word list; hiding the arrows lets submitAnswer
        // send on pin completion alone.
        if (!Arrays.toString(phraseWords).contains("Climb") && !Arrays.toString(phraseWords).contains("Descend"))
            arrowsLayout.setVisibility(View.GONE);

        setupListeners();

        if (quizItem.zone != null && !quizItem.zone.isEmpty())
            applyBackgroundColor(quizItem.zone);

        return v;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public void applyBackgroundColor(String hexCode) {
        rootLayout.setBackgroundColor(Color.parseColor(hexCode));
    }

    public TypeNumberFragment() {}
}
