/*
 * Shows a chat history in which even adapter positions are user messages and odd ones are
 * responses, all drawn from one shared list of strings and one row layout. Response rows look up
 * the fragment's actionTitles map, keyed by the message text. When a title exists it is appended
 * on a new line as a yellow clickable span, and tapping it makes the fragment's pdfView visible
 * and loads the link that actionLinks holds for the same key. The speaker icon on response rows
 * hands the same text, title included, to the fragment's speak method.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

import app.fragments.AiChatFragment;

/**
 * Chat list whose rows alternate between a user message and a response, chosen by the parity of
 * holder.getAdapterPosition(). Every row inflates the same layout and hides the half it does not use.
 */
public class AiChatAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The same list object the caller passed in, not a copy; every entry is cast to String when
     * bound.
     */
    private ArrayList messages;
    /**
     * Supplies actionTitles, actionLinks, pdfView, loadPdf and speak, so it has to be non-null
     * before any row binds or is tapped.
     */
    private AiChatFragment fragment;

    public AiChatAdapter(Context context, ArrayList messages, AiChatFragment fragment){
        this.context = context;
        this.messages = messages;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view =inflater.inflate(R.layout.ai_chat_row, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRow((ChatViewHolder) holder, position);
    }

    /**
     * Parity and message lookups use holder.getAdapterPosition(), and the click listeners call it
     * again when tapped, so a tap reads the message at the row's current position rather than the
     * one it was bound at.
     */
    public void bindRow(ChatViewHolder holder, int position) {
        if(holder.getAdapterPosition()%2 == 0){
            // Both halves are switched explicitly because holders are recycled; a holder last used
            // for a response would otherwise still show the response views and the speaker icon.
            holder.userIcon.setVisibility(View.VISIBLE);
            holder.userMessage.setVisibility(View.VISIBLE);
            holder.responseIcon.setVisibility(View.GONE);
            holder.responseMessage.setVisibility(View.GONE);
            holder.userMessage.setText((String)messages.get(holder.getAdapterPosition()));
            holder.speakIcon.setVisibility(View.GONE);
        } else{
            holder.speakIcon.setVisibility(View.VISIBLE);
            holder.responseIcon.setVisibility(View.VISIBLE);
            holder.responseMessage.setVisibility(View.VISIBLE);
            holder.userIcon.setVisibility(View.GONE);
            holder.userMessage.setVisibility(View.GONE);

            // The lookup key is the whole message text, so two identical responses share one title
            // and one link.
            if(fragment.actionTitles.get((String)messages.get(holder.getAdapterPosition())) != null){
                String response = (String)messages.get(holder.getAdapterPosition()) + "\n" + fragment.actionTitles.get((String)messages.get(holder.getAdapterPosition()));
                SpannableString blueUnderline = new SpannableString(response);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                            fragment.pdfView.setVisibility(View.VISIBLE);
                            fragment.loadPdf((String) fragment.actionLinks.get((String)messages.get(holder.getAdapterPosition())));
                    }
                };
                // The span covers the last place the title occurs in the combined text. For
                // example, message "Hi" and title "Doc" give "Hi\nDoc", so start is 3 and end is
                // 6.
                int start = response.lastIndexOf((String) fragment.actionTitles.get((String)messages.get(holder.getAdapterPosition())));
                int end = start + ((String) fragment.actionTitles.get((String)messages.get(position))).length();
                blueUnderline.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underline
                blueUnderline.setSpan(new ForegroundColorSpan(Color.YELLOW), start,
                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.responseMessage.setText(blueUnderline);
                // Without LinkMovementMethod the TextView does not pass touches to the
                // ClickableSpan, so the title would not respond to taps.
                holder.responseMessage.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // No title exists for this text, so the response is shown plain, with no span.
                holder.responseMessage.setText((String) messages.get(position));
            }
        }

        // This is set on every row, including user rows, where the icon is GONE and so receives no
        // taps.
        holder.speakIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object title = fragment.actionTitles.get((String)messages.get(holder.getAdapterPosition()));
                // Rebuilds the displayed text: message "Hi" with title "Doc" speaks "Hi\nDoc",
                // while a message without a title is spoken alone.
                String response = (String)messages.get(holder.getAdapterPosition()) + (title != null ? "\n" + title : "");
                fragment.speak(response);
            }
        });
    }

    /**
     * Looks up the five row views once per inflated row, so binding only changes visibility and
     * text.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder{

        ImageView userIcon;
        TextView userMessage;
        ImageView responseIcon;
        TextView responseMessage;
        ImageView speakIcon;
        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            speakIcon = (ImageView) itemView.findViewById(R.id.speak_response);
            userIcon = (ImageView) itemView.findViewById(R.id.user_icon);
            userMessage = (TextView) itemView.findViewById(R.id.user_message);
            responseIcon = (ImageView) itemView.findViewById(R.id.response_icon);
            responseMessage = (TextView) itemView.findViewById(R.id.response_message);
        }
    }
}
