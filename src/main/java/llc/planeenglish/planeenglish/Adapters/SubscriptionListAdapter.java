/*
 * Lays out subscription plans as selectable columns in a RecyclerView and reports the chosen
 * plan's id to a handler. setSubscriptions supplies the plans and handler and preselects the last
 * column. Each bind of the selected column sends a message with its id, so the handler hears the
 * selection whenever that column is redrawn. Tapping a column records its adapter position and
 * redraws every column, which moves the highlight and sends the new id.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

import app.licensing.ContentInfo;

/*
    Content adapter used to provide subscriptions to a list
 */

public class SubscriptionListAdapter extends RecyclerView.Adapter
{

    private Context context;
    /**
     * Untyped list; each element is cast to ContentInfo when bound.
     */
    private ArrayList subscriptions;
    private int selectedIndex;
    private Handler handler;

    public SubscriptionListAdapter(Context context)
    {
        this.context = context;
        this.subscriptions = new ArrayList<ContentInfo>();
        this.selectedIndex = 0;
    }

    public void setSubscriptions(Handler handler, ArrayList subscriptions)
    {
        this.subscriptions = subscriptions;
        this.handler = handler;
        // Preselects the last plan, so three plans give index 2. An empty list gives -1, which
        // matches no column.
        selectedIndex = subscriptions.size() - 1;
    }

    @Override
    public int getItemCount()
    {
        return subscriptions.size();
    }

    //Bind the column data to its view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.bindColumn(((ColumnViewHolder) holder), position);
    }

    //Bind the text of the list item
    public void bindColumn(ColumnViewHolder holder, int position)
    {
        //Price
        holder.priceText.setText(((ContentInfo) subscriptions.get(position)).price);
        //Month or year indication
        holder.monthText.setText(((ContentInfo) subscriptions.get(position)).billingPeriod.replace(" ", "\n"));
        //The subscription shown in this column
        ContentInfo subscriptionItem = ((ContentInfo) subscriptions.get(position));

        //Show the savings label on the discounted columns
        if (position == 1) {
            // Discount labels are fixed by column position, not worked out from prices: column 1
            // reads "SAVE 30%", column 2 reads "SAVE 50%", and every other column hides the label.
            holder.offText.setText("SAVE 30%");
        } else if (position == 2) {
            holder.offText.setText("SAVE 50%");
        } else
            holder.offText.setVisibility(View.GONE);

        //Show the period as a number of months
        if (((ContentInfo) subscriptions.get(position)).billingPeriod.equalsIgnoreCase("month")) {
            // Overrides the period text set above. "month" in any case shows "1\nMonth", and a
            // period containing "Year" shows "12\nMonths". Anything else keeps the earlier text
            // with spaces turned into line breaks, so "6 Months" shows as "6\nMonths".
            holder.monthText.setText("1 Month".replace(" ", "\n"));
        } else if (((ContentInfo) subscriptions.get(position)).billingPeriod.contains("Year")) {
            holder.monthText.setText("12 Months".replace(" ", "\n"));
        }

        //Is the current column (subscription item) selected?
        if (position == selectedIndex) {
            // Sent on every bind of this column, so scrolling it back into view or any redraw
            // sends the id again.
            Bundle subscriptionData = new Bundle();
            subscriptionData.putString("selectedSubscription", subscriptionItem.id);
            Message message = this.handler.obtainMessage();
            message.setData(subscriptionData);
            this.handler.sendMessage(message);
            holder.checkImage.setVisibility(View.VISIBLE);
            holder.itemLayout.setBackground(context.getDrawable(R.drawable.round_rectangle_navy_border_yellow));
            holder.offText.setTextColor(context.getColor(R.color.black));
            holder.offText.setBackground(context.getDrawable(R.drawable.rounded_rectangle_yellow));
        } else {
            // Unselected columns get the plain border and a blue label with off-white text.
            holder.itemLayout.setBackground(context.getDrawable(R.drawable.round_rectangle_navy_border));
            holder.checkImage.setVisibility(View.GONE);
            holder.offText.setBackgroundColor(context.getColor(R.color.subscriptions_dialog_blue));
            holder.offText.setTextColor(context.getColor(R.color.colorOffWhite));
        }
        //Select this column when it is tapped
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position when the tap happens rather than the position
                // captured at bind time, because holders are recycled for other rows.
                selectedIndex = holder.getBindingAdapterPosition();
                // Redraws every column so both the old and the new selection restyle.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ColumnViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_list_column, parent, false);
        return new ColumnViewHolder(rowView);
    }

    //View for the list item. Displays viewholder data.
    public static class ColumnViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder and reused on each bind.
         */
        TextView monthText, priceText, offText;
        ImageView checkImage;
        RelativeLayout itemLayout;

        public ColumnViewHolder(View v) {
            super(v);
            monthText = v.findViewById(R.id.month_num);
            checkImage = v.findViewById(R.id.selected_check);
            priceText = v.findViewById(R.id.subscription_price);
            offText = v.findViewById(R.id.price_off);
            itemLayout = v.findViewById(R.id.subscription_item);
        }
    }
}
