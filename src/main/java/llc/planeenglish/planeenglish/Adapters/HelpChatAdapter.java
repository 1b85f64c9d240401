/*
 * Renders a two-sided help chat from two parallel lists, messages and names, read at the same
 * index. Each row inflates one layout that holds both a left and a right bubble, and bindRow shows
 * only the side chosen by the row's parity. The row count comes from messages alone, so names
 * needs at least as many entries.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

public class HelpChatAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList messages;

    /**
     * The speaker name for each message, matched by index with messages.
     */
    private ArrayList names;

    public HelpChatAdapter(Context context, ArrayList messages, ArrayList names){
        this.context = context;
        this.messages = messages;
        this.names = names;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRow((HelpChatViewHolder) holder, position);
    }

    public void bindRow(HelpChatViewHolder holder, int position) {
        // The side follows the parity of holder.getLayoutPosition(), while the text is read by position. The sides
        // therefore alternate strictly, whoever the name is.
        if(holder.getLayoutPosition()%2 == 0) {
            /** EVEN 0, 2, 4,.... --> left.
             * Show the left chat layout with the message
             * and the speaker's name.
             */
            holder.leftMessage.setVisibility(View.VISIBLE);
            // Holders are recycled, so the right side is hidden explicitly; otherwise a row last
            // bound as odd would show both bubbles.
            holder.rightMessage.setVisibility(View.GONE);
            holder.rightName.setVisibility(View.GONE);
            holder.leftName.setVisibility(View.VISIBLE);
            // name of the messager
            holder.leftName.setText((String)names.get(position));
            holder.leftMessage.setText((String) messages.get(position));

        }else{
            // Odd layout positions mirror the even branch and place the name and message on the
            // right.
            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.VISIBLE);
            holder.rightName.setVisibility(View.VISIBLE);
            holder.leftName.setVisibility(View.GONE);
            holder.rightName.setText((String)names.get(position));
            holder.rightMessage.setText((String)messages.get(position));
        }
    }

    @NonNull
    @Override
    public HelpChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every row gets the same layout, and bindRow decides which half is visible.
        View view =inflater.inflate(R.layout.help_chat_row, parent, false);
        return new HelpChatViewHolder(view);
    }

    /**
     * Caches the four text views of one row, two per side.
     */
    public static class HelpChatViewHolder extends RecyclerView.ViewHolder{

        TextView leftMessage;
        TextView leftName;
        TextView rightMessage;
        TextView rightName;

        public HelpChatViewHolder(@NonNull View view) {
            super(view);
            leftMessage = (TextView) view.findViewById(R.id.left_message);
            leftName = (TextView) view.findViewById(R.id.left_name);
            rightName = (TextView) view.findViewById(R.id.right_name);
            rightMessage = (TextView) view.findViewById(R.id.right_message);
        }
    }
}
