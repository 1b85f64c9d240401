package llc.planeenglish.planeenglish.Adapters;

import app.model.Attributes;
import app.fragments.AiChatFragment;
import app.generator.SpeechState;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

/**
 * Lists the entries of SpeechState.topics. Each entry is an Attributes whose kind is shown as the
 * title and first as the description. Tapping a row opens an AiChatFragment for that topic.
 */
public class TopicsAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList topics;
    public TopicsAdapter(Context context) {
        this.context = context;
        // This holds the same list object as SpeechState.topics, so entries added there appear
        // here after a notify call.
        topics = SpeechState.topics;
    }


    /**
     * This method is implemented to provide our list view with the right amount of features to display
     * @return number of list items
     */
    @Override
    public int getItemCount() {
        return topics.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindTopic((TopicViewHolder) holder, position);
    }


    public void bindTopic(TopicViewHolder holder, int position){
        Attributes topic = (Attributes)topics.get(position);
        holder.title.setText(topic.kind);
        holder.description.setText(topic.first);

        // Setting the listener on every bind keeps the tap tied to the topic currently bound, not
        // to one from a recycled row.
        holder.topicRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context must be an AppCompatActivity, otherwise this cast throws
                // ClassCastException.
                AiChatFragment fragment = new AiChatFragment(topic);
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view =inflater.inflate(R.layout.ai_topics_row, parent, false);
        return new TopicsAdapter.TopicViewHolder(view);
    }

    public static class TopicViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView description;
        ConstraintLayout topicRow;
        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            topicRow = (ConstraintLayout) itemView.findViewById(R.id.topic_row);
        }
    }
}
