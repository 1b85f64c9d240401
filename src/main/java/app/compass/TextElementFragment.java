/*
 * Shows one quiz item's written alias text in large type and tells the host, through uiHandler
 * with code 5, to show the sectional map. The text size comes from the longest written alias among
 * groupKeys, so every item in a group gets the same size.
 */
package app.compass;

import app.model.FacilityRecord;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

public class TextElementFragment extends BaseQuizFragment {

    private TextView textView;
    private ArrayList<FacilityRecord> groupKeys;

    public void setBackgroundHex(String hexString) {
        this.textView.setBackgroundColor(Color.parseColor(hexString));
    }

    public TextElementFragment(ArrayList<FacilityRecord> groupKeys, FacilityRecord facility, Handler uiHandler) {
        super(facility, uiHandler);
        this.groupKeys = groupKeys;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.text_element, container, false);
        textView = root.findViewById(R.id.assignment_text_large);

        return root;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        if (this.uiHandler != null) {
            Message msgToParent = this.uiHandler.obtainMessage();
            Bundle data = new Bundle();

            data.putInt("code", 5);
            data.putString("map", "sectional");
            msgToParent.setData(data);
            this.uiHandler.sendMessage(msgToParent);
        }

        try {

            // With no keys, longest stays 0 and the largest size, 170, is used. A longest of 6
            // falls in the band of 6 to 7 and gets 65.
            int longest = 0;
            String group = null;
            // With the no-argument constructor groupKeys is null. The loop then throws, the catch
            // logs it, and no text is set.
            for(FacilityRecord facility: this.groupKeys) {
                group = SpeechState.engine.render(facility.aliases, FacilityRecord.TextVariant.WRITTEN);
                if (group.length() > longest) {
                    longest = group.length();
                }
            }
            if (longest <= 3) {
                textView.setTextSize(170);
            } else if (longest <= 5) {
                textView.setTextSize(80);
            } else if (longest <= 7) {
                textView.setTextSize(65);
            } else {
                textView.setTextSize(35);
            }
            String key = SpeechState.engine.render(quizItem.aliases, FacilityRecord.TextVariant.WRITTEN);
            textView.setText(key);

            // A zone that Color.parseColor cannot read throws here and is caught below, after the
            // text has already been set.
            if(quizItem.zone != null && !quizItem.zone.isEmpty()) {
                this.setBackgroundHex(quizItem.zone);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public TextElementFragment() {
    }
}
