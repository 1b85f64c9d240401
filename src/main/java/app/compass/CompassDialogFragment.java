/*
 * Renders one of seven diagram question layouts from a single inflated view. onCreateView binds
 * the views and installs a drag handler. onViewCreated builds responseOrder from the item's first
 * category, then dispatches on quizItem.textVariant to a show method that reveals, colors and
 * rotates the views it needs. Grading comes from two paths: a drag on any variant but light
 * signals ends with an AnswerTimer that reads degreeString, degreeText and responseOrder through
 * the package-private getters, and planeClick posts a touch-pattern result to uiHandler. The timer
 * field is shared by the blinking light loops and that grading delay.
 */
package app.compass;

import app.model.AircraftSpec;
import app.model.FacilityRecord;
import app.model.Answer;
import app.model.InputMode;
import app.model.ScenarioState;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.otaliastudios.zoom.ZoomLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import llc.planeenglish.planeenglish.Data.ImageUtils;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;
import app.generator.SpokenText;

/**
 * Hosts several diagram-based question types in one layout: compass dial, runway, light signals,
 * flight direction and airfield pattern. onViewCreated picks the one to show from
 * quizItem.textVariant.
 */
public class CompassDialogFragment extends BaseQuizFragment {
    /**
     * Shows the dialed heading as three digits; AnswerTimer reads this text when grading.
     */
    private TextView degreeText;
    private ImageView lightSignal;
    private TextView runwayNumText;
    private TextView bottomNumText;
    /**
     * Its center is the pivot for drag angles, and its background takes the zone color.
     */
    private RelativeLayout rootLayout;
    private ImageView degreeDiagram;
    private ImageView runwayImage;
    /**
     * Plane graphic turned by the dial drag; every heading readout is derived from its rotation.
     */
    private ConstraintLayout planeView;
    private ConstraintLayout runwayLayout;
    /**
     * Shared by the blinking light loops and the AnswerTimer started when a drag ends; starting a
     * drag cancels whatever it holds.
     */
    private CountDownTimer timer;
    /**
     * 1 while the light shows its first color or is visible, 0 during the other half of a blink;
     * each loop's onFinish flips it.
     */
    private int flashState = 1;
    private ConstraintLayout afPatternLayout;
    private ConstraintLayout parentRunwayLayout;
    /**
     * Plane rotation folded into 0..360 and rounded to a multiple of 5 while dragging.
     */
    private float currentDegree = 0.0f;
    private ImageView middleCircle;
    /**
     * Expected dial answer padded to three digits by showInteractiveCompass, e.g. 45 becomes
     * "045"; AnswerTimer compares it with degreeText.
     */
    private String degreeString = "";
    private ImageView towerImage;
    /**
     * Answers passed along when grading: built from the first category in onViewCreated, rebuilt
     * from options by the runway views, and rebuilt from the first category again when a drag
     * ends.
     */
    private ArrayList<Answer> responseOrder;
    private ImageView leftCircle;
    private ImageView rightCircle;

    private ImageView leftBase;
    private ImageView leftDownwind;
    private ImageView rightBase;
    private ImageView rightDownwind;
    /**
     * Last marker found by tag in showAfPattern; each extra overwrites it before its icon is set.
     */
    private ImageView numberMarker;
    private TextView topDiagramText;
    private TextView bottomDiagramText;
    private ImageView finalPosition;
    private ImageView oneImage;
    private ImageView twoImage;
    private ImageView threeImage;
    private ImageView fourImage;
    private ImageView fiveImage;
    private ImageView sixImage;
    private ImageView sevenImage;
    private ImageView eightImage;
    private ImageView nineImage;
    private ImageView tenImage;
    private ImageView elevenImage;
    private ImageView twelveImage;
    private ImageView thirteenImage;
    private ImageView fourteenImage;
    private ImageView fifteenImage;
    private ImageView sixteenImage;
    private ImageView seventeenImage;
    private ImageView eighteenImage;
    private ImageView nineteenImage;
    /**
     * Finger angle at ACTION_DOWN, in degrees clockwise from straight up around the root layout's
     * center.
     */
    private double dragStartAngle;
    private double dragAngle;
    /**
     * Plane rotation when the drag began; the move handler adds the total swept angle to it
     * instead of summing per-event deltas.
     */
    private float startRotation;
    private ZoomLayout zoomLayout;
    /**
     * Marker currently tinted red in the touch-pattern variant, kept so the next tap can clear its
     * tint.
     */
    private ImageView selectedImage;

    /**
     * Shows every ImageView directly under the pattern layout so each position can be tapped, then
     * applies the same mirroring and runway rotation as showAfPattern, except that the mirroring
     * flips afPatternLayout rather than zoomLayout. No aircraft icons are placed here; planeClick
     * grades the tap.
     */
    private void showAfPatternTouchInteractive() {

        int maxChildren = afPatternLayout.getChildCount();
        for(int i = 0; i < maxChildren; i++){
            if(afPatternLayout.getChildAt(i) instanceof ImageView){
                ImageView image = (ImageView)afPatternLayout.getChildAt(i);
                image.setVisibility(View.VISIBLE);
            }
        }
        afPatternLayout.setVisibility(View.VISIBLE);
        zoomLayout.setVisibility(View.VISIBLE);

        // Tags holding a "%" are templates rendered by the speech engine; rendered text containing
        // "Right" mirrors the pattern and both runway labels horizontally.
        if(Arrays.toString(quizItem.tags).contains("%")) {
            if (SpeechState.engine.render(quizItem.tags, FacilityRecord.TextVariant.WRITTEN).contains("Right")) {
                afPatternLayout.setScaleX(-1);
                topDiagramText.setScaleX(-1);
                bottomDiagramText.setScaleX(-1);
            }
        }

        if(quizItem.keywords != null) {
            if(Arrays.toString(quizItem.keywords).contains("%")){
                String runway = SpeechState.engine.render(quizItem.keywords, FacilityRecord.TextVariant.WRITTEN);
                zoomLayout.setRotation(Integer.parseInt(runway) + 180);
                setRunwayNumbers(Integer.parseInt(runway) / 10, topDiagramText, bottomDiagramText);
            } else {
                zoomLayout.setRotation(Integer.parseInt(quizItem.keywords[0]) + 180);
                setRunwayNumbers(Integer.parseInt(quizItem.keywords[0]), topDiagramText, bottomDiagramText);
            }

        }
    }

    /**
     * Builds the expected heading from responseOrder, which onViewCreated filled from the first
     * category, and shows the dial with the plane at a random start. The digit text of each answer
     * is joined and parsed, so answers normalizing to 2, 7 and 0 yield 270 and degreeString "270".
     */
    private void showInteractiveCompass() {
        Random random = new Random();
        StringBuilder degreeResponse = new StringBuilder();

        degreeDiagram.setVisibility(View.VISIBLE);
        planeView.setVisibility(View.VISIBLE);
        for (final Answer answer : responseOrder) {
            degreeResponse.append(SpokenText.normalizeDigitWords(answer.text));
        }
        // An empty responseOrder or joined text that is not a number makes parseInt throw
        // NumberFormatException.
        int degreeResult = Integer.parseInt(degreeResponse.toString());
        degreeString = String.valueOf(degreeResult);

        //Pad the expected answer to three digits.
        if (degreeResult < 10)
            degreeString = "00" + degreeResult;
        else if (degreeResult < 100)
            degreeString = "0" + degreeResult;

        //Start the airplane at a random rotation whose range depends on the answer
        if (degreeResult >= 0 && degreeResult <= 180)
            planeView.setRotation(random.nextInt(180));
        else
            planeView.setRotation(random.nextInt(360) + 180);

        // The cast truncates the float rotation; the loops then fold it, so 450 becomes 90, while
        // exactly 360 is left as 360.
        int flooredRotation = (int) planeView.getRotation();
        //TextView update to match the rotation. Ensures only positive values from 0-360
        if (planeView.getRotation() > 360) {
            while (flooredRotation > 360) {
                flooredRotation -= 360;
            }
        } else if (planeView.getRotation() < 0) {
            while (flooredRotation < 0)
                flooredRotation += 360;
        }

        // flooredRotation / 5 is integer division, so the value is rounded down to a multiple of
        // 5: 187 gives 37, then 185.
        int rotationRounded = Math.round(flooredRotation / 5) * 5;
        String degreeResponseString = String.valueOf(rotationRounded);


        // Uses the same three-digit padding as the expected answer, so 45 shows as "045" and can
        // match degreeString exactly.
        if (rotationRounded < 10)
            degreeResponseString = "00" + rotationRounded;
        else if (rotationRounded < 100)
            degreeResponseString = "0" + rotationRounded;
        degreeText.setText(degreeResponseString);
    }

    /**
     * Colors the left and right lights from the first word of the first category, compared
     * case-insensitively; "outgoing" also shows a white middle light. The four words are distinct,
     * so at most one branch applies, and any other word leaves the circles visible with their
     * layout backgrounds.
     */
    private void showFlightDirection() {

        leftCircle.setVisibility(View.VISIBLE);
        rightCircle.setVisibility(View.VISIBLE);

        if (quizItem.categories.get(0)[0].equalsIgnoreCase("left")) {
            leftCircle.setBackground(getResources().getDrawable(R.drawable.white_circle));
            rightCircle.setBackground(getResources().getDrawable(R.drawable.steady_green));
        }
        if (quizItem.categories.get(0)[0].equalsIgnoreCase("right")) {
            leftCircle.setBackground(getResources().getDrawable(R.drawable.steady_red));
            rightCircle.setBackground(getResources().getDrawable(R.drawable.white_circle));
        }
        if (quizItem.categories.get(0)[0].equalsIgnoreCase("incoming")) {
            leftCircle.setBackground(getResources().getDrawable(R.drawable.steady_green));
            rightCircle.setBackground(getResources().getDrawable(R.drawable.steady_red));
        }
        if (quizItem.categories.get(0)[0].equalsIgnoreCase("outgoing")) {
            middleCircle.setVisibility(View.VISIBLE);
            leftCircle.setBackground(getResources().getDrawable(R.drawable.steady_red));
            rightCircle.setBackground(getResources().getDrawable(R.drawable.steady_green));
            middleCircle.setBackground(getResources().getDrawable(R.drawable.white_circle));
        }
    }

    /**
     * Shows the tower and sets up the light from options[0], the pattern (alternative, flashing or
     * steady), and options[1], the color.
     */
    private void showLightSignals() {
        towerImage.setVisibility(View.VISIBLE);

        // A timer left from an earlier call is stopped first so two blink loops never drive the
        // same light.
        if (timer != null) {
            timer.cancel();
        }
        if (quizItem.options[0].contains("alternative")) {
            lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_red));
            // onTick is empty; after 900 ms onFinish swaps the color and restarts this same timer,
            // giving a toggle about every 0.9 s until the fragment loses its context.
            timer = new CountDownTimer(900, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // getContext returns null once the fragment is detached; skipping the restart
                    // then ends the loop and avoids resource lookups without a context.
                    if (getContext() != null) {
                        if (flashState == 1) {
                            lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_green));
                            flashState = 0;
                        } else {
                            lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_red));
                            flashState = 1;
                        }
                        timer.start();
                    }
                }
            }.start();
        }
        // Flashing toggles visibility instead of color: with flashState 1 the light is hidden,
        // with 0 it is shown again in the chosen color.
        if (quizItem.options[0].contains("flashing")) {
            if (quizItem.options[1].contains("green")) {
                lightSignal.setVisibility(View.VISIBLE);
                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_green));
                timer = new CountDownTimer(900, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (getContext() != null) {
                            if (flashState == 1) {
                                flashState = 0;
                                lightSignal.setVisibility(View.INVISIBLE);
                            } else {
                                lightSignal.setVisibility(View.VISIBLE);
                                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_green));
                                flashState = 1;
                            }
                            timer.start();
                        }
                    }
                }.start();
            }
            if (quizItem.options[1].contains("red")) {
                lightSignal.setVisibility(View.VISIBLE);
                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_red));
                timer = new CountDownTimer(900, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (getContext() != null) {
                            if (flashState == 1) {
                                lightSignal.setVisibility(View.INVISIBLE);
                                flashState = 0;
                            } else {
                                lightSignal.setVisibility(View.VISIBLE);
                                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_red));
                                flashState = 1;
                            }
                            timer.start();
                        }
                    }
                }.start();
            }
            if (quizItem.options[1].contains("white")) {
                lightSignal.setVisibility(View.VISIBLE);
                lightSignal.setBackground(getResources().getDrawable(R.drawable.white_circle));
                timer = new CountDownTimer(900, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (getContext() != null) {
                            if (flashState == 1) {
                                lightSignal.setVisibility(View.INVISIBLE);
                                flashState = 0;
                            } else {
                                lightSignal.setVisibility(View.VISIBLE);
                                lightSignal.setBackground(getResources().getDrawable(R.drawable.white_circle));
                                flashState = 1;
                            }
                            timer.start();
                        }
                    }
                }.start();
            }
        }
        // A steady light gets a fixed color and no timer: green when options[1] names green, red
        // for anything else.
        if (quizItem.options[0].contains("steady")) {
            if (quizItem.options[1].contains("green"))
                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_green));
            else
                lightSignal.setBackground(getResources().getDrawable(R.drawable.steady_red));

        }
    }

    /**
     * Draws a runway with pattern-leg markers. The number is joined from the answers built from
     * options, e.g. 2 and 7 give 27; the runway group then turns 10 degrees per unit, 270 here,
     * and the end labels read 27 and 9.
     */
    private void showRunway() {
        ViewGroup.LayoutParams params = runwayImage.getLayoutParams();
        // Fixes the runway image height at 580 pixels before its background is set.
        params.height = 580;
        runwayImage.setLayoutParams(params);

        StringBuilder runwayNum = new StringBuilder();
        runwayImage.setBackground(getResources().getDrawable(R.drawable.runway));
        responseOrder = SpeechState.engine.buildResponseOrder(quizItem.options, InputMode.VOICE);

        for (final Answer answer : responseOrder) {
            runwayNum.append(SpokenText.normalizeDigitWords(answer.text));
        }

        runwayLayout.setVisibility(View.VISIBLE);

        int runwayString = Integer.parseInt(runwayNum.toString());

        parentRunwayLayout.setRotation(10 * runwayString);
        setRunwayNumbers(runwayString, runwayNumText, bottomNumText);

        // The first category's first word picks the side and its second word the leg; final needs
        // only the first word. These checks are case-sensitive contains, unlike the
        // equalsIgnoreCase in showFlightDirection.
        if(quizItem.categories.get(0)[0].contains("left") && quizItem.categories.get(0)[1].contains("base")){
            leftBase.setVisibility(View.VISIBLE);
        }

        if(quizItem.categories.get(0)[0].contains("right") && quizItem.categories.get(0)[1].contains("base")){
            rightBase.setVisibility(View.VISIBLE);
        }

        if(quizItem.categories.get(0)[0].contains("left") && quizItem.categories.get(0)[1].contains("downwind")){
            leftDownwind.setVisibility(View.VISIBLE);
        }

        if(quizItem.categories.get(0)[0].contains("right") && quizItem.categories.get(0)[1].contains("downwind")){
            rightDownwind.setVisibility(View.VISIBLE);
        }

        if(quizItem.categories.get(0)[0].contains("final")){
            finalPosition.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the dial with the arrow runway turned to the heading built from options: answers
     * giving 0 and 9 make 9, rotated to 90 degrees. Here only runwayLayout turns, not
     * parentRunwayLayout as in showRunway.
     */
    private void showCompassRunway() {
        runwayImage.setBackground(getResources().getDrawable(R.drawable.runway_arrow));

        StringBuilder degreeResponse = new StringBuilder();
        responseOrder = SpeechState.engine.buildResponseOrder(quizItem.options, InputMode.VOICE);
        for (final Answer answer : responseOrder) {
            degreeResponse.append(SpokenText.normalizeDigitWords(answer.text));
        }
        degreeDiagram.setVisibility(View.VISIBLE);

        runwayLayout.setVisibility(View.VISIBLE);
        runwayLayout.setRotation(Integer.parseInt(degreeResponse.toString()) * 10);
    }

    /**
     * Package-private accessors read by AnswerTimer when its countdown ends.
     */
    String getDegreeString() {
        return degreeString;
    }

    TextView getDegreeText() {
        return degreeText;
    }

    ArrayList<Answer> getResponseOrder() {
        return responseOrder;
    }

    /**
     * Moves the red tint from the previous selection to the tapped marker; prevSpot is null on the
     * first tap.
     */
    private void setSelectedImage(ImageView prevSpot, ImageView currentSpot){
        if(prevSpot != null) {
            prevSpot.clearColorFilter();
        }
        selectedImage = currentSpot;
        selectedImage.setColorFilter(getResources().getColor(R.color.red));
    }

    /**
     * Linear search of direct children only: returns the first ImageView whose tag equals
     * targetTag, or null when none does. Views nested deeper are not visited.
     */
    private static ImageView findTaggedImage(ViewGroup group, String targetTag){
        final int maxChildren = group.getChildCount();
        for(int k=0; k < maxChildren; ++k){
            if(group.getChildAt(k) instanceof ImageView){
                ImageView view = (ImageView)group.getChildAt(k);
                Object tag = view.getTag();
                if(tag != null && tag.equals(targetTag)){
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Writes a runway number and its reciprocal 18 away on the 1..36 scale: 9 gives 27, 27 gives
     * 9, and 18 gives 36 because 36 is not above the limit.
     */
    private void setRunwayNumbers(int runwayString, TextView topText, TextView bottomText){
        topText.setText(Integer.toString(runwayString));
        int opposite = runwayString+ 18;
        if(opposite > 36 )
            bottomText.setText(Integer.toString(runwayString - 18));
        else
            bottomText.setText(Integer.toString(opposite));
    }

    /**
     * Shows the static traffic-pattern diagram: it mirrors the diagram for a right-hand template,
     * turns it to the runway heading and places an aircraft icon on each marker named by
     * quizItem.extras.
     */
    private void showAfPattern(){

        afPatternLayout.setVisibility(View.VISIBLE);
        zoomLayout.setVisibility(View.VISIBLE);

        if(Arrays.toString(quizItem.tags).contains("%")) {
            if (SpeechState.engine.render(quizItem.tags, FacilityRecord.TextVariant.WRITTEN).contains("Right")) {
                zoomLayout.setScaleX(-1);
                topDiagramText.setScaleX(-1);
                bottomDiagramText.setScaleX(-1);
            }
        }

        if(quizItem.keywords != null) {
            // A "%" template renders to a heading in degrees: "270" turns the diagram 450 degrees,
            // the same as 90, and labels it 27 and 9. A literal keyword is used unscaled for both
            // the rotation offset and the labels.
            if(Arrays.toString(quizItem.keywords).contains("%")){
                String runway = SpeechState.engine.render(quizItem.keywords, FacilityRecord.TextVariant.WRITTEN);
                zoomLayout.setRotation(Integer.parseInt(runway) + 180);
                setRunwayNumbers(Integer.parseInt(runway) / 10, topDiagramText, bottomDiagramText);
            } else {
                zoomLayout.setRotation(Integer.parseInt(quizItem.keywords[0]) + 180);
                setRunwayNumbers(Integer.parseInt(quizItem.keywords[0]), topDiagramText, bottomDiagramText);
            }

        }

        // Each extra is an AircraftSpec whose quaternary field renders to a marker tag plus a
        // direction word; the word is stripped to leave the tag and picks the icon's rotation.
        for(int i = 0; i < quizItem.extras.size(); i++) {

            String aircraft = SpokenText.lowerCase(SpeechState.engine.render(new String[]{((AircraftSpec) quizItem.extras.get(i)).quaternary.toString()}, FacilityRecord.TextVariant.WRITTEN));

            // Longer number words are tested before the shorter ones they contain, so "nineteen"
            // is not read as "nine" and "eighteen" not as "eight".
            if (aircraft.contains("down")) {
                aircraft = aircraft.replace("down", "");
                numberMarker = findTaggedImage(afPatternLayout, aircraft);
                numberMarker.setVisibility(View.VISIBLE);
                if (aircraft.contains("eleven")) {
                    numberMarker.setRotation(180);
                } else if (aircraft.contains("nineteen")) {
                    numberMarker.setRotation(158);
                } else if (aircraft.contains("nine")) {
                    numberMarker.setRotation(180);
                } else if (aircraft.contains("eighteen")) {
                    numberMarker.setRotation(180);
                } else if (aircraft.contains("eight")) {
                    numberMarker.setRotation(180);
                } else if (aircraft.contains("seventeen")) {
                    numberMarker.setRotation(180);
                } else if (aircraft.contains("sixteen")) {
                    numberMarker.setRotation(195);
                } else if (aircraft.contains("ten")) {
                    numberMarker.setRotation(180);
                }
            }
            // The four direction checks run in sequence on the already stripped string, so each
            // later check sees only the remaining tag text.
            if (aircraft.contains("up")) {
                aircraft = aircraft.replace("up", "");
                numberMarker = findTaggedImage(afPatternLayout, aircraft);
                numberMarker.setVisibility(View.VISIBLE);
                // fourteen and fifteen come before four and five for the same containment reason.
                if (aircraft.contains("fourteen")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("fifteen")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("thirteen")) {
                    numberMarker.setRotation(-30);
                } else if (aircraft.contains("five")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("two")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("three")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("four")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("seven")) {
                    numberMarker.setRotation(0);
                } else if (aircraft.contains("six")) {
                    numberMarker.setRotation(0);
                }
            }
            // Only eight, seven and ten get a left-facing rotation of -90; other tags keep the
            // rotation they already had.
            if (aircraft.contains("left")) {
                aircraft = aircraft.replace("left", "");
                numberMarker = findTaggedImage(afPatternLayout, aircraft);
                numberMarker.setVisibility(View.VISIBLE);
                if (aircraft.contains("eight")) {
                    numberMarker.setRotation(-90);
                } else if (aircraft.contains("seven")) {
                    numberMarker.setRotation(-90);
                } else if (aircraft.contains("ten")) {
                    numberMarker.setRotation(-90);
                }
            }
            if (aircraft.contains("right")) {
                aircraft = aircraft.replace("right", "");
                numberMarker = findTaggedImage(afPatternLayout, aircraft);
                numberMarker.setVisibility(View.VISIBLE);
                if (aircraft.contains("five")) {
                    numberMarker.setRotation(90);
                } else if (aircraft.contains("six")) {
                    numberMarker.setRotation(90);
                } else if (aircraft.contains("thirteen")) {
                    numberMarker.setRotation(90);
                } else if (aircraft.contains("twelve")) {
                    numberMarker.setRotation(90);
                } else if (aircraft.contains("two")) {
                    numberMarker.setRotation(50);
                } else if (aircraft.contains("three")) {
                    numberMarker.setRotation(50);
                } else if (aircraft.contains("nine")) {
                    numberMarker.setRotation(140);
                }
            }

            if(!quizItem.extras.isEmpty()) {
                // Puts the aircraft picture on the marker chosen in this pass. The key is
                // secondary, looked up through PlaneEnglish.iconPaths.
                Bitmap bitmap = ImageUtils.decodeFileAtOriginalSize((String) PlaneEnglish.iconPaths.get(((AircraftSpec) quizItem.extras.get(i)).secondary.toString()));
                // getActivity must be non-null here; its resources supply the display density for
                // the drawable.
                BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                numberMarker.setImageDrawable(drawable);
            }

        }
    }

    /**
     * Inflates the layout, installs the dial drag handler and binds every view the show methods
     * use. The listener is attached before the fields are assigned, which works because it only
     * runs on later touch events.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass_dialog, container, false);
        view.setOnTouchListener((v, m) -> {
            // Light-signal questions ignore touches, so a drag can't cancel the blink timer or
            // start grading.
            if (quizItem.textVariant == ScenarioState.ContentType.LIGHT_SIGNALS)
                return true;

            float currentX = m.getX();
            float currentY = m.getY();

            // Angles are measured around the root layout's center.
            float centerX = rootLayout.getWidth() / (float) 2;
            float centerY = rootLayout.getHeight() / (float) 2;

            switch (m.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN records the start rotation and finger angle, shows the current
                    // heading and stops any pending timer, so a second touch within the grading
                    // delay cancels the earlier grade.
                    startRotation = planeView.getRotation();

                    currentDegree = planeView.getRotation();
                    if (planeView.getRotation() > 360) {
                        while (currentDegree > 360) {
                            currentDegree -= 360;
                        }
                    } else if (planeView.getRotation() < 0) {
                        while (currentDegree < 0)
                            currentDegree += 360;
                    }

                    // currentDegree is a float, so this rounds to the nearest multiple of 5: 187.6
                    // gives 37.52, then 38, then 190.
                    currentDegree = Math.round(currentDegree / 5) * 5;

                    String degreeResponseString = String.valueOf((int) currentDegree);
                    if (currentDegree < 10) {
                        degreeResponseString = "00" + (int) currentDegree;
                    } else if (currentDegree < 100) {
                        degreeResponseString = "0" + (int) currentDegree;
                    }
                    degreeText.setText(degreeResponseString);

                    // atan2(dx, centerY - y) measures clockwise from straight up in screen
                    // coordinates: a touch to the right of center gives 90, one straight above
                    // gives 0.
                    dragStartAngle = Math.atan2(m.getX() - centerX, centerY - m.getY());
                    dragStartAngle = Math.toDegrees(dragStartAngle);

                    // Cancel the running timer when the user starts dialing
                    if (timer != null)
                        timer.cancel();
                    return true;
                // Each move recomputes the angle from the current point, not from the previous
                // event.
                case MotionEvent.ACTION_MOVE:
                    dragAngle = Math.atan2(currentX - centerX, centerY - currentY);
                    dragAngle = Math.toDegrees(dragAngle);
                    // The plane turns by the angle the finger swept since ACTION_DOWN, added to
                    // its rotation at that time; the sum is truncated to whole degrees and may lie
                    // outside 0..360 until folded below.
                    int planeViewRotation = (int) (startRotation + dragAngle - dragStartAngle);

                    planeView.setRotation(planeViewRotation);
                    currentDegree = planeView.getRotation();
                    if (planeView.getRotation() > 360) {
                        while (currentDegree > 360) {
                            currentDegree -= 360;
                        }
                    } else if (planeView.getRotation() < 0) {
                        while (currentDegree < 0)
                            currentDegree += 360;
                    }

                    currentDegree = Math.round(currentDegree / 5) * 5;

                    degreeResponseString = String.valueOf((int) currentDegree);
                    if (currentDegree < 10) {
                        degreeResponseString = "00" + (int) currentDegree;
                    } else if (currentDegree < 100) {
                        degreeResponseString = "0" + (int) currentDegree;
                    }
                    // A folded and rounded 0 is shown as 360.
                    if(degreeResponseString.equals("000")) {
                        degreeResponseString = "360";
                    }
                    degreeText.setText(degreeResponseString);
                    return true;
                case MotionEvent.ACTION_UP:
                    currentDegree = planeView.getRotation();
                    if (planeView.getRotation() > 360) {
                        while (currentDegree > 360) {
                            currentDegree -= 360;
                        }
                    } else if (planeView.getRotation() < 0) {
                        while (currentDegree < 0)
                            currentDegree += 360;
                    }

                    // On release the response order is rebuilt from the first category and grading
                    // is scheduled 2 s later; the readout set just below is what AnswerTimer then
                    // compares with degreeString.
                    responseOrder = SpeechState.engine.buildResponseOrder(quizItem.categories.get(0), InputMode.VOICE);
                    timer = new AnswerTimer(this,2000, 1000).start();

                    currentDegree = Math.round(currentDegree / 5) * 5;

                    degreeResponseString = String.valueOf((int) currentDegree);
                    if (currentDegree < 10) {
                        degreeResponseString = "00" + (int) currentDegree;
                    } else if (currentDegree < 100) {
                        degreeResponseString = "0" + (int) currentDegree;
                    }
                    if(degreeResponseString.equals("000")) {
                        degreeResponseString = "360";
                    }
                    degreeText.setText(degreeResponseString);
                    return true;
            }
            return true;
        });

        topDiagramText = view.findViewById(R.id.topDiagram);
        bottomDiagramText = view.findViewById(R.id.bottomDiagram);
        runwayImage = view.findViewById(R.id.runwayImage);
        degreeDiagram = view.findViewById(R.id.degreeDiagram);
        leftBase = view.findViewById(R.id.leftBase);
        rightBase = view.findViewById(R.id.rightBase);
        leftDownwind = view.findViewById(R.id.leftDownwind);
        rightDownwind = view.findViewById(R.id.rightDownWind);
        finalPosition = view.findViewById(R.id.finalPosition);
        runwayLayout = view.findViewById(R.id.runway);
        planeView = view.findViewById(R.id.planeView);
        rootLayout = view.findViewById(R.id.root);
        degreeText = view.findViewById(R.id.degreeNum);
        lightSignal = view.findViewById(R.id.lightSignal);
        runwayNumText = view.findViewById(R.id.runwayNum);
        bottomNumText = view.findViewById(R.id.bottomNum);
        leftDownwind = view.findViewById(R.id.leftDownwind);
        rightDownwind = view.findViewById(R.id.rightDownWind);
        leftBase = view.findViewById(R.id.leftBase);
        rightBase = view.findViewById(R.id.rightBase);
        finalPosition = view.findViewById(R.id.finalPosition);
        parentRunwayLayout = view.findViewById(R.id.parentRunway);
        towerImage = view.findViewById(R.id.tower);
        rightCircle = view.findViewById(R.id.rightCircle);
        leftCircle = view.findViewById(R.id.leftCircle);
        middleCircle = view.findViewById(R.id.middleCircle);
        afPatternLayout = view.findViewById(R.id.afPattern);

        // The numbered marker fields are bound here, while showAfPattern finds markers by tag
        // through findTaggedImage.
        oneImage = view.findViewById(R.id.one);
        twoImage = view.findViewById(R.id.two);
        threeImage = view.findViewById(R.id.three);
        fourImage = view.findViewById(R.id.four);
        fiveImage = view.findViewById(R.id.five);
        sixImage = view.findViewById(R.id.six);
        sevenImage = view.findViewById(R.id.seven);
        eightImage = view.findViewById(R.id.eight);
        nineImage = view.findViewById(R.id.nine);
        tenImage = view.findViewById(R.id.ten);
        elevenImage = view.findViewById(R.id.eleven);
        twelveImage = view.findViewById(R.id.twelve);
        thirteenImage = view.findViewById(R.id.thirteen);
        fourteenImage = view.findViewById(R.id.fourteen);
        fifteenImage = view.findViewById(R.id.fifteen);
        sixteenImage = view.findViewById(R.id.sixteen);
        seventeenImage = view.findViewById(R.id.seventeen);
        eighteenImage = view.findViewById(R.id.eighteen);
        nineteenImage = view.findViewById(R.id.nineteen);
        zoomLayout = view.findViewById(R.id.zoom);
        return view;
    }

    /**
     * Runs after onCreateView, so all views are bound. The responseOrder built here from the first
     * category serves the dial and the touch pattern; the runway variants replace it from options.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (quizItem.categories != null && !quizItem.categories.isEmpty())
            responseOrder = SpeechState.engine.buildResponseOrder(quizItem.categories.get(0), InputMode.VOICE);

        // At most one show method runs per item; a textVariant outside these cases leaves every
        // diagram in its layout default state.
        switch (quizItem.textVariant) {

            case INTERACTIVE_COMPASS:
                showInteractiveCompass();
                break;

            case RUNWAY:
                showRunway();
                break;
            case COMPASS_RUNWAY:
                showCompassRunway();
                break;

            case LIGHT_SIGNALS:
                showLightSignals();
                break;
            case FLIGHT_DIRECTION:
                showFlightDirection();
                break;
            case AF_PATTERN:
                showAfPattern();
                break;
            case AF_PATTERN_TOUCH_INTERACTIVE:
                showAfPatternTouchInteractive();
        }

        // zone is a color string for Color.parseColor, such as "#RRGGBB"; an unparseable value
        // throws IllegalArgumentException.
        if (quizItem.zone != null && !quizItem.zone.isEmpty())
            setBackgroundColorHex(quizItem.zone);
    }

    /**
     * Grades a tap on a pattern marker, only in the touch-interactive variant and only for tagged
     * ImageViews. The tapped marker is tinted, and its tag is compared case-insensitively with the
     * rendered code of the first extra. The result goes to uiHandler as a message carrying code 7,
     * the response order and "1" or "0"; nothing is sent once the fragment is detached.
     */
    public void planeClick(View view) {

            if (quizItem.textVariant.equals(ScenarioState.ContentType.AF_PATTERN_TOUCH_INTERACTIVE)) {
                if (view.getTag() != null) {
                    if (view instanceof ImageView) {
                        setSelectedImage(selectedImage, (ImageView) view);
                        if (view.getTag().toString().equalsIgnoreCase(SpeechState.engine.render(new String[]{((AircraftSpec) quizItem.extras.get(0)).code}, FacilityRecord.TextVariant.WRITTEN))) {
                            if (getActivity() != null) {
                                Message message = uiHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putInt("code", 7);
                                b.putSerializable("responseOrder", responseOrder);
                                b.putString("answer", "1");
                                message.setData(b);
                                uiHandler.sendMessage(message);
                            }
                        } else {
                            if (getActivity() != null) {
                                Message message = uiHandler.obtainMessage();
                                Bundle b = new Bundle();
                                b.putInt("code", 7);
                                b.putSerializable("responseOrder", responseOrder);
                                b.putString("answer", "0");
                                message.setData(b);
                                uiHandler.sendMessage(message);
                            }
                        }
                    }
                }
            }
    }

    /**
     * The whole root layout takes the color, behind whichever diagram is shown.
     */
    public void setBackgroundColorHex(String hex) {
        rootLayout.setBackgroundColor(Color.parseColor(hex));
    }

    /**
     * Android recreates fragments through a public no-argument constructor.
     */
    public CompassDialogFragment(){}

    /**
     * Hands the item and the handler that planeClick posts to on to BaseQuizFragment.
     */
    public CompassDialogFragment(FacilityRecord quizItem, Handler uiHandler) {
        super(quizItem, uiHandler);
    }
}
