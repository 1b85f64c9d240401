/*
 * Shows a clock-position quiz: a plain or numbered clock face, turned by a random angle, with
 * either one position image revealed or all twelve shown as tappable images. clockMode is parsed
 * once in the constructor and picks the single position revealed in the clock and numbered-clock
 * variants. In the interactive variant, each tap tints the chosen image and puts that position's
 * spoken words in selectedNames. It then passes them with the expected answer texts to
 * checkAnswer, which posts the result to uiHandler. The show methods use the views that
 * onCreateView looks up.
 */
package app.compass;

import app.model.Answer;
import app.model.FacilityRecord;
import app.model.InputMode;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Random;

import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

public class ClockElementFragment extends BaseQuizFragment {

    /**
     * Clock hour from 1 to 12 naming the one position image to reveal; any other value reveals
     * none. It stays 0 when the no-argument constructor is used.
     */
    private int clockMode;
    private ImageView clockFace, numberedClock, west, east, south, north, southWest2, southWest1, northWest2, northWest1, northEast1, northEast2, southEast1, southEast2;
    private Random random = new Random();
    /**
     * Angle in degrees applied to rotatingLayer, set once per view in onViewCreated to a value
     * from 0 to 360.
     */
    private int rotation = 0;
    private RelativeLayout rootLayout, rotatingLayer;
    /**
     * Image currently tinted by highlightSelected; null until the first tap, so the first tap has
     * nothing to clear.
     */
    private ImageView selectedView;
    /**
     * Spoken words for the last tapped position, reused across taps; each listener clears it
     * before adding its own words.
     */
    private ArrayList<String> selectedNames = new ArrayList<String>();
    /**
     * Texts of the expected answers, in responseOrder's order; checkAnswer joins them for the
     * comparison.
     */
    private ArrayList<String> answerTexts = new ArrayList<>();
    private ArrayList<Answer> responseOrder;

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric clockMode, so
     * construction fails instead of storing a bad mode.
     */
    public ClockElementFragment(FacilityRecord facility, String clockMode, Handler uiHandler) {
        super(facility, uiHandler);
        this.clockMode = Integer.parseInt(clockMode);
    }

    /**
     * Joins the tapped words with no separator, appends "o'clock", and compares that
     * case-insensitively to the joined expected texts. For the taps One, Zero the candidate is
     * "OneZeroo'clock", which matches expected texts "one", "zero", "o'clock" joined as
     * "onezeroo'clock". Both outcomes send a message with code 7 and the response order, and only
     * the answer string differs: "1" for a match and "0" otherwise.
     */
    private void checkAnswer(ArrayList<String> tokenArrayList, ArrayList<String> responses) {

        StringBuilder tokens = new StringBuilder();
        StringBuilder response = new StringBuilder();

        for (String token : tokenArrayList) {
            tokens.append(token);
        }

        for (String res : responses) {
            response.append(res);
        }

        if (tokens.append("o'clock").toString().equalsIgnoreCase(response.toString())) {
            // obtainMessage takes a message from the handler's pool with its target already set to
            // uiHandler, so sendMessage delivers it there.
            Message message = this.uiHandler.obtainMessage();
            Bundle bundle = new Bundle();

            bundle.putInt("code", 7);
            bundle.putSerializable("responseOrder", this.responseOrder);
            bundle.putString("answer", "1");
            message.setData(bundle);
            this.uiHandler.sendMessage(message);
        } else {
            Message message = this.uiHandler.obtainMessage();
            Bundle bundle = new Bundle();

            bundle.putInt("code", 7);
            bundle.putSerializable("responseOrder", this.responseOrder);
            bundle.putString("answer", "0");
            message.setData(bundle);
            this.uiHandler.sendMessage(message);
        }
    }

    /**
     * Each clockMode from 1 to 12 reveals one position image: 12 maps to north, 3, 6 and 9 to
     * east, south and west, and two images lie between each of those. The checks are separate ifs,
     * but they compare one value, so at most one matches.
     */
    private void showClockElement() {
        if (this.clockMode == 12) {
            this.north.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 1) {
            this.northEast1.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 2) {
            this.northEast2.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 3) {
            this.east.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 4) {
            this.southEast1.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 5) {
            this.southEast2.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 6) {
            this.south.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 7) {
            this.southWest1.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 8) {
            this.southWest2.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 9) {
            this.west.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 10) {
            this.northWest1.setVisibility(View.VISIBLE);
        }
        if (this.clockMode == 11) {
            this.northWest2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The whole layer is rotated, so the face and the revealed position turn together and the
     * position keeps its place on the face.
     */
    private void showClockOnly() {
        this.rotatingLayer.setRotation(this.rotation);
        this.clockFace.setVisibility(View.VISIBLE);
        this.showClockElement();
    }

    /**
     * Reveals all twelve position images over the face and wires a tap handler to each; no other
     * variant accepts answers.
     */
    private void showInteractivePlanes() {
        this.rotatingLayer.setRotation(this.rotation);
        this.north.setVisibility(View.VISIBLE);
        this.southEast1.setVisibility(View.VISIBLE);
        this.northEast2.setVisibility(View.VISIBLE);
        this.east.setVisibility(View.VISIBLE);
        this.northEast1.setVisibility(View.VISIBLE);
        this.south.setVisibility(View.VISIBLE);
        this.west.setVisibility(View.VISIBLE);
        this.southEast2.setVisibility(View.VISIBLE);
        this.southWest1.setVisibility(View.VISIBLE);
        this.northWest1.setVisibility(View.VISIBLE);
        this.southWest2.setVisibility(View.VISIBLE);
        this.northWest2.setVisibility(View.VISIBLE);
        this.clockFace.setVisibility(View.VISIBLE);

        // Each image's own rotation is reset to 0 so it turns only with rotatingLayer.
        west.setRotation(0);
        northWest1.setRotation(0);
        northWest2.setRotation(0);
        north.setRotation(0);
        southWest2.setRotation(0);
        southWest1.setRotation(0);
        east.setRotation(0);
        south.setRotation(0);
        southEast1.setRotation(0);
        southEast2.setRotation(0);
        northEast1.setRotation(0);
        northEast2.setRotation(0);

        // Each listener tints its image, replaces selectedNames with that position's words and
        // checks them at once, so every tap is a full answer attempt. The words are used as
        // written, for example "Niner" for west and "One", "One" for northWest2.
        north.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.north);
            this.selectedNames.clear();
            this.selectedNames.add("One");
            this.selectedNames.add("Two");
            this.checkAnswer(this.selectedNames, this.answerTexts);

        });
        northEast1.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.northEast1);
            this.selectedNames.clear();
            this.selectedNames.add("One");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        northEast2.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.northEast2);
            this.selectedNames.clear();
            this.selectedNames.add("Two");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        east.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.east);
            this.selectedNames.clear();
            this.selectedNames.add("Tree");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        southEast1.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.southEast1);
            this.selectedNames.clear();
            this.selectedNames.add("Four");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        southEast2.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.southEast2);
            this.selectedNames.clear();
            this.selectedNames.add("Fife");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        south.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.south);
            this.selectedNames.clear();
            this.selectedNames.add("Six");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        southWest1.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.southWest1);
            this.selectedNames.clear();
            this.selectedNames.add("Seven");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        southWest2.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.southWest2);
            this.selectedNames.clear();
            this.selectedNames.add("Eight");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        west.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.west);
            this.selectedNames.clear();
            this.selectedNames.add("Niner");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        northWest1.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.northWest1);
            this.selectedNames.clear();
            this.selectedNames.add("One");
            this.selectedNames.add("Zero");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
        northWest2.setOnClickListener(view -> {
            this.highlightSelected(this.selectedView, this.northWest2);
            this.selectedNames.clear();
            this.selectedNames.add("One");
            this.selectedNames.add("One");
            this.checkAnswer(this.selectedNames, this.answerTexts);
        });
    }

    /**
     * Like showClockOnly, but shows the numbered face in place of the plain one; the revealed
     * position is chosen the same way.
     */
    private void showNumberedClock() {
        this.numberedClock.setVisibility(View.VISIBLE);
        this.rotatingLayer.setRotation(this.rotation);
        this.showClockElement();
    }

    /**
     * Clears the tint from the previous selection, if any, before tinting current, so at most one
     * image is tinted. Every caller passes selectedView as previous.
     */
    private void highlightSelected(ImageView previous, ImageView current) {
        if (previous != null) {
            previous.clearColorFilter();
        }
        this.selectedView = current;
        this.selectedView.setColorFilter(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the call
     * in onViewCreated is not wrapped in a try.
     */
    public void setBackgroundHex(String hexString) {
        this.rootLayout.setBackgroundColor(Color.parseColor(hexString));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View root = inflater.inflate(R.layout.fragment_clock_dialog, container, false);

        this.rootLayout = root.findViewById(R.id.fragment_clock_dialog_layout);

        // rotatingLayer receives the random rotation in every variant.
        this.rotatingLayer = root.findViewById(R.id.parent);

        this.numberedClock = root.findViewById(R.id.numberedClock);
        this.clockFace = root.findViewById(R.id.clock);
        this.north = root.findViewById(R.id.north);

        this.northWest1 = root.findViewById(R.id.nw1);
        this.northWest2 = root.findViewById(R.id.nw2);

        this.northEast2 = root.findViewById(R.id.ne2);
        this.northEast1 = root.findViewById(R.id.ne1);

        this.south = root.findViewById(R.id.south);
        this.southEast1 = root.findViewById(R.id.se1);

        this.southWest1 = root.findViewById(R.id.sw1);
        this.southWest2 = root.findViewById(R.id.sw2);

        this.southEast2 = root.findViewById(R.id.se2);

        this.west = root.findViewById(R.id.west);
        this.east = root.findViewById(R.id.east);

        return root;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        // quizItem.categories needs at least one entry, because get(0) on an empty list throws
        // here outside any try.
        this.responseOrder = SpeechState.engine.buildResponseOrder(quizItem.categories.get(0), InputMode.VOICE);

        // Only the text of each answer is kept for checkAnswer's comparison; the full list still
        // travels in each result message.
        for (Answer answer : this.responseOrder) {
            this.answerTexts.add(answer.text);
        }

        int max = 360;
        int min = 0;

        // nextInt(361) returns 0 to 360 inclusive; the + 1 in max - min + 1 is what makes 360
        // itself possible.
        this.rotation = this.random.nextInt(max - min + 1) + min;

        // Any variant other than these three reveals nothing from this method and sets no tap
        // handlers.
        switch (quizItem.textVariant) {
            case CLOCK:
                this.showClockOnly();
                break;

            case CLOCK_NUMBERED:

                this.showNumberedClock();
                break;

            case INTERACTIVE_PLANES:
                this.showInteractivePlanes();
                break;

            default:
                break;
        }

        // zone is applied as a background color string only when it is non-empty.
        if (quizItem.zone != null && !quizItem.zone.isEmpty()) {
            this.setBackgroundHex(quizItem.zone);
        }
    }

    /**
     * Leaves clockMode at 0, so no single position is revealed in the clock variants.
     */
    public ClockElementFragment() {
    }
}
