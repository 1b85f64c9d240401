package llc.planeenglish.planeenglish.Adapters;

import app.model.BestMatch;
import app.model.Category;
import app.model.Answer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;

import llc.planeenglish.planeenglish.R;

import app.generator.SpokenText;

/*
    Content adapter used to provide feedback options to other View
 */

public class FeedbackListAdapter extends BaseAdapter {
    private final String TAG = "FeedbackListAdapter";
    //Display the feedback data in this list
    private ArrayList feedbackItems;
    //Hold a list of words from the feedback
    private ArrayList<ArrayList<Answer>> wordGroups = new ArrayList<>();
    private BestMatch settings;
    private Handler handler;
    private Context context;

    /**
     * feedback holds Category entries. The words list is consumed: populateGroups removes each
     * matched Answer from it.
     */
    public FeedbackListAdapter(Context context, ArrayList feedback, ArrayList<Answer> words, BestMatch responseMatch, Handler handler) {
        this.context = context;
        this.feedbackItems = feedback;
        this.settings = responseMatch;
        this.handler = handler;
        this.populateGroups(words);
    }

    /*
        Populate the answers for each word group
     */
    public void populateGroups(ArrayList<Answer> words) {
        // Builds one answer list per feedback item, in the same order, so getView can index both
        // lists by the same position.
        wordGroups = new ArrayList<>();
        for (Object feedbackItem : feedbackItems) {
            Category rankItem = (Category) feedbackItem;
            ArrayList<Answer> currentAnswers = new ArrayList<>();
            int ranking = 0;

            //Request is ranked
            if (settings != null && settings.getRank() > 0) {
                ranking = settings.getRank();
            }

            // A rank past the end of the items falls back to the first variant, so items must be
            // non-empty unless a note exists at index 0.
            if (rankItem.items.size() <= ranking) {
                ranking = 0;
            }

            String prerender;

            // A non-null note at the chosen rank is shown instead of the item text.
            if (rankItem.notes.size() > ranking && rankItem.notes.get(ranking) != null) {
                prerender = rankItem.notes.get(ranking);
            } else {
                prerender = rankItem.items.get(ranking);
            }

            // Spacing out periods and commas makes them separate tokens. For example, "land,
            // runway" becomes "land ,  runway", and the double space yields empty tokens that are
            // skipped below.
            String sampleAnswer = SpokenText.splitHyphens(prerender
                    .replace(".", " . ")
                    .replace(",", " , ")
            );
            String[] components = sampleAnswer.split(" ");

            Iterator<Answer> availableAnswers = words.iterator();
            //Split the components into individual answer data
            for (String word : components) {
                if (!word.isEmpty()) {
                    Answer matchingAnswerData = null;

                    // Matching is case-insensitive and takes the first remaining answer with the
                    // same text, wherever it sits in the list.
                    while (availableAnswers.hasNext()) {
                        Answer candidate = availableAnswers.next();

                        if (word.equalsIgnoreCase(candidate.text)) {
                            // Removing the match lets each answer pair with at most one token, so
                            // repeated words claim separate answers.
                            availableAnswers.remove();
                            matchingAnswerData = candidate;
                            break;
                        }
                    }

                    // Tokens with no spoken answer are shown in black as IGNORE and cannot be
                    // tapped.
                    if (matchingAnswerData == null) {
                        matchingAnswerData = new Answer();
                        matchingAnswerData.text = word;
                        matchingAnswerData.result = Answer.AnswerResult.IGNORE;
                        currentAnswers.add(matchingAnswerData);
                    } else {
                        currentAnswers.add(matchingAnswerData);
                    }
                    // The scan restarts from the beginning for the next token, so matches are not
                    // required to follow the answer order.
                    availableAnswers = words.iterator();
                }
            }
            //Finished setting the answer data
            wordGroups.add(currentAnswers);
        }
    }

    //Return the count of all items in the list
    public int getCount() {
        return feedbackItems.size();
    }

    //Return the group item by index
    public Object getItem(int item) {
        return ((ArrayList) feedbackItems).get(item);
    }

    //Return the id for a group item
    public long getItemId(int item) {
        return item;
    }

    //A View for each row item

    /*
        Associate each view text with an indicator image
     */
    public View getView(int selection, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Bind each row view for this list (supply text value)
        final View rowView = inflater.inflate(R.layout.feedback_list_row, parent, false);
        //View key text with the name of the group item
        TextView keyView = (TextView) rowView.findViewById(R.id.help_item_key);
        //View string of answer values to this question
        FlexboxLayout valueView = (FlexboxLayout) rowView.findViewById(R.id.help_item_value);
        Category group = (Category) getItem(selection);
        //Value for title of key view
        keyView.setText(group.name);
        // Without a handler the row shows only the words: the group name is hidden, words are
        // unpadded and taps do nothing.
        if (handler == null) {
            keyView.setVisibility(View.GONE);
        }

        //Process each answer group item
        ArrayList<Answer> currentAnswers = wordGroups.get(selection);
        //Item icon to represent correct, revealed, or wrong
        for (Answer responseData : currentAnswers) {
            ImageView icon = new ImageView(this.context);
            //Represents answer text
            final TextView textField = new TextView(this.context);
            textField.setTextSize(13);
            textField.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            //Words are padded only when a handler is set
            if (handler != null) {
                textField.setPadding(3, 3, 3, 3);
            }

            //Horizontal margins around each word
            lp.setMargins(4, 0, 4, 0);
            // Null entries draw nothing.
            if (responseData != null) {
                //Choose an option depending on the result
                String resultColor;
                // Any result other than CORRECT or IGNORE is shown in the pink accent.
                switch (responseData.result) {
                    case CORRECT:
                        resultColor = "#2E7D32"; //Green color
                        break;
                    case IGNORE:
                        resultColor = "#000000"; //Black
                        break;
                    default:
                        resultColor = "#FF4081"; //Pink Accent color
                        break;
                }

                Matcher nonAlphaNum = SpokenText.alnumPattern.matcher(responseData.text);

                //Shift symbols towards the preceding word
                if (!nonAlphaNum.matches()) {
                    //Not a letter character
                    lp.setMargins(-7, 0, 7, 0);
                }

                textField.setLayoutParams(lp);
                String formattedAnswer = String.format("<font color=\"%s\">%s</font>", resultColor, responseData.text);

                //Underline words that are neither correct nor ignored
                if (!responseData.result.equals(Answer.AnswerResult.CORRECT) && !responseData.result.equals(Answer.AnswerResult.IGNORE)) {
                    formattedAnswer = String.format("<u>%s</u>", formattedAnswer);
                }
                textField.setText(Html.fromHtml(formattedAnswer));

                //Do not allow ignored items to be selected
                if (!responseData.result.equals(Answer.AnswerResult.IGNORE)) {
                    // The Answer itself goes into the bundle, so it must stay Serializable.
                    textField.setOnClickListener((View on) -> {
                        if (handler != null) {
                            Message m = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("value", responseData.text);
                            bundle.putSerializable("word_order_data", responseData);
                            m.setData(bundle);
                            handler.sendMessage(m);
                        }
                    });
                }

                //Revealed words are shown as an icon
                if (responseData.revealed) {
                    /* Image resource ID (same as image file name) for the resource file to attach as icon */
                    final int resourceID = this.context.getResources().getIdentifier("ic_" + responseData.text.toLowerCase(),
                            "drawable", this.context.getPackageName());
                    icon.setImageDrawable(this.context.getResources().getDrawable(resourceID));
                    icon.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
                    if (responseData.result == Answer.AnswerResult.CORRECT) {
                        icon.setColorFilter(Color.parseColor("#2E7D32"), PorterDuff.Mode.SRC_IN); //Green color
                    } else
                        icon.setColorFilter(Color.parseColor("#FF4081"), PorterDuff.Mode.SRC_IN); //Pink accent color
                    // A revealed word is replaced by its icon, so it gets no click listener.
                    valueView.addView(icon);
                } else
                    valueView.addView(textField);
            }
        }

        return rowView;
    }
}
