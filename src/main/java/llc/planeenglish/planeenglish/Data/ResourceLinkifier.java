/*
 * Builds a clickable version of a text string. Each word matching the percent pattern is looked
 * up, after stripping non-word characters, in a resource map and replaced by that resource's key.
 * Every literal occurrence of each resource key in the rebuilt text then gets an underlined span
 * that opens InformationResourceViewer with the resource. One lazily created instance keeps the
 * application context used to start that activity.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Resource;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.generator.SpokenText;

import llc.planeenglish.planeenglish.InformationResourceViewer;
import llc.planeenglish.planeenglish.R;

/**
 * Look through a text string for resource keys, replace them with the resources' text and
 * linkify it.
 *
 */
public class ResourceLinkifier {

    /**
     * The field is volatile so the double-checked locking in getInstance hands other threads a
     * fully constructed object.
     */
    private static volatile ResourceLinkifier instance;
    private Context context;

    private ResourceLinkifier(Context context) {
        this.context = context;
    }

    public static ResourceLinkifier getInstance(Context context) {
        if (instance == null) {
            synchronized (ResourceLinkifier.class) {
                if (instance == null) {
                    // The application context is stored rather than the caller's context, so the
                    // singleton does not keep an activity alive. The context passed to any later
                    // call is ignored.
                    instance = new ResourceLinkifier(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    /**
     * Replace placeholder words with links to their resources.
     *
     * @param text      Text.
     * @param resources Keys and resources.
     * @return          Spannable.
     */
    public SpannableStringBuilder linkify(String text, HashMap<String, Resource> resources) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (text != null && !text.isEmpty()) {

            String[] words = text.split(" ");
            for (String word : words) {
                // A space goes before every word except the first word and words that match the
                // punctuation pattern, so punctuation sticks to the word before it.
                if (ssb.length() > 0 && !SpokenText.punctuationPattern.matcher(word).matches())
                    ssb.append(" ");

                if (SpokenText.percentPattern.matcher(word).matches()) {
                    String key = SpokenText.stripNonWordChars(word);
                    // A placeholder whose stripped key is not in the map is dropped, but the space
                    // added before it stays.
                    if (resources != null && resources.containsKey(key))
                        ssb.append(resources.get(key).key);
                }
                else {
                    ssb.append(word.trim());
                }
            }


            // Make modified string clickable.
            if (resources != null) {
                String modifiedText = ssb.toString();
                // Matching runs on a snapshot of the finished text, and ssb is not changed
                // afterwards, so match indices line up with ssb. Key text that was already in the
                // input also becomes a link.
                for (Map.Entry<String, Resource> entry : resources.entrySet()) {
                    Resource resource = entry.getValue();
                    // Pattern.quote makes regex metacharacters in a key match literally.
                    Pattern pattern = Pattern.compile(Pattern.quote(resource.key));
                    Matcher matcher = pattern.matcher(modifiedText);
                    while (matcher.find()) {
                        int startIndex = matcher.start();
                        int endIndex = matcher.end();

                        ssb.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, InformationResourceViewer.class);
                                // NEW_TASK is needed because the stored application context is not
                                // an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_down);
                                Bundle resourceBundle = new Bundle();
                                resourceBundle.putSerializable("embedded_link", resource);
                                intent.putExtras(resourceBundle);
                                context.startActivity(intent, options.toBundle());
                            }

                            @Override
                            public void updateDrawState(TextPaint paint) {
                                super.updateDrawState(paint);
                                paint.setUnderlineText(true);
                            }
                        }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return ssb;
    }
}
