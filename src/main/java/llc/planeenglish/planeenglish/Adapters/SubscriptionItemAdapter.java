/*
 * Shows subscription plans as rows, with one row checked as the selection, and reports that
 * selection to a handler. setSubscriptions swaps in the plan list and handler and resets the
 * selection to the first row. It has to run before rows are drawn, because drawing the selected
 * row sends a message through the handler. Tapping a row stores its index and redraws the list,
 * and the redraw of the newly selected row sends a Bundle with the plan id and whether its price
 * parses to zero. The selected row also shows bullet descriptions, taken from the plan itself or,
 * for a free plan without any, from the shared free plan entry.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.licensing.ContentInfo;

public class SubscriptionItemAdapter extends BaseAdapter
{
    /**
     * Gets one message for each bind of the selected row; it stays null until setSubscriptions is
     * called.
     */
    private Handler handler;
    private Context context;
    /**
     * Untyped list whose elements getView casts to ContentInfo.
     */
    private ArrayList items;
    /**
     * Index of the checked row, compared against the bound position in getView.
     */
    private int selectedIndex;

    public SubscriptionItemAdapter(Context context)
    {
        this.context = context;
        this.items = new ArrayList<ContentInfo>();
        this.selectedIndex = 0;
    }

    /**
     * Replaces the rows and resets the selection to index 0, but does not redraw; the caller has
     * to notify the list for the new plans to appear.
     */
    public void setSubscriptions(Handler handler, ArrayList subscriptions)
    {
        this.items = subscriptions;
        this.handler = handler;
        this.selectedIndex = 0;
    }

    //Populate the description TextView
    private TextView createDescriptionView(String txt) {
        // The column and row specs both use FILL with weight 1, so each bullet line stretches
        // across the grid cell.
        GridLayout.LayoutParams param = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
        param.setMargins(10, 0, 10, 5);
        TextView t = new TextView(this.context);
        t.setTextColor(Color.WHITE);
        t.setTextSize(14);
        // Puts a bullet before the text, so "Audio lessons" shows as "• Audio lessons".
        t.setText(String.format("\u2022 %s", txt));
        t.setLayoutParams(param);

        return t;
    }

    public int getCount()
    {
        return this.items.size();
    }

    public Object getItem(int i)
    {
        return this.items.get(i);
    }

    public long getItemId(int i)
    {
        return i;
    }

    public View getView(final int index, View view, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not reused, so the description
        // grid starts empty and bullets never pile up across redraws.
        View resultView = inflater.inflate(R.layout.subscription_item_list_row, parent, false);
        ContentInfo item = ((ContentInfo) this.getItem(index));

        //The user selected subscription
        CheckBox selectedSubscription = resultView.findViewById(R.id.subscription_selected);
        selectedSubscription.setBackgroundTintList(context.getColorStateList(R.color.subscription_check_selected));
        //The subscription title
        TextView subName = resultView.findViewById(R.id.subscription_name);
        //The price for this subscription
        TextView subPrice = resultView.findViewById(R.id.subscription_price);
        //How long the subscription lasts
        TextView subPeriod = resultView.findViewById(R.id.subscription_period);
        //Are there any other descriptions included in this item?
        GridLayout subDesc = resultView.findViewById(R.id.subscription_description);

        // This branch runs on every bind of the selected row, so the handler hears the selection
        // again on each redraw, not only on taps.
        if (index == selectedIndex) {
            //Provide data about the currently selected item
            Bundle subscriptionData = new Bundle();
            // Strips everything but digits and dots before parsing, so "$4.99" becomes 4.99 and
            // "$0.00" becomes 0, which marks the plan free. A price with no digits left makes
            // parseFloat throw.
            subscriptionData.putBoolean("free", Float.parseFloat(item.price.replaceAll("[^0-9\\.]", "")) == 0);
            subscriptionData.putString("selectedSubscription", ((ContentInfo) getItem(index)).id);
            Message message = this.handler.obtainMessage();
            message.setData(subscriptionData);
            this.handler.sendMessage(message);
            selectedSubscription.setChecked(true);
            // Selected styling: a checked box, a blue rounded background and white text.
            selectedSubscription.setButtonTintList(context.getResources().getColorStateList(R.color.subscription_check_selected));
            resultView.setBackground(context.getDrawable(R.drawable.rounded_rectangle_blue));
            subName.setTextColor(Color.WHITE);
            subPrice.setTextColor(Color.WHITE);
            subPeriod.setTextColor(Color.WHITE);
            //Display description items
            if (item.description != null) {
                for (String description : item.description) {
                    subDesc.addView(createDescriptionView(description));
                }
            } else if (Float.parseFloat(item.price.replaceAll("[^0-9\\.]", "")) == 0) {
                //Free subscription
                final ContentInfo freeSubscription = (ContentInfo) PlaneEnglish.subscriptionPlans.get(context.getString(R.string.subscriptions_free_subscription_id));
                // The free plan is looked up in the shared subscriptionPlans map by an id kept as
                // a string resource, and its descriptions are borrowed. If it is missing, no
                // bullets are added, but the grid is still made visible.
                if (freeSubscription != null && freeSubscription.description != null) {
                    for (String desc : freeSubscription.description) {
                        subDesc.addView(createDescriptionView(desc));
                    }
                }
            }
            // Only the selected row reveals its description grid; other rows keep the layout's
            // default visibility.
            subDesc.setVisibility(View.VISIBLE);
        }

        String nameString = item.name;
        String priceString = item.price;
        String periodString = item.billingPeriod;
        //Is this a free subscription?
        if (Float.parseFloat(priceString.replaceAll("[^0-9\\.]", "")) == 0) {
            // Free plans show "Free" in place of the price and hide the period line.
            priceString = "Free";
            subPeriod.setVisibility(View.GONE);
        }
        //This is a paid subscription
        else {
            // Cuts the name at "Access", so "Pro Access Plan" becomes "Pro " with a trailing
            // space.
            if (nameString.contains("Access"))
                nameString = nameString.substring(0, nameString.indexOf("Access"));
            // "Month" becomes "Monthly", "Year" becomes "Yearly" and "6 Months" becomes "every 6
            // Months"; any other period passes through unchanged.
            if (periodString.equals("Month") || periodString.equals("Year"))
                periodString += "ly";
            else if (periodString.equals("6 Months"))
                periodString = "every " + periodString;
        }

        subName.setText(nameString);
        subPrice.setText(priceString);
        subPeriod.setText(periodString);

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured position becomes the selection. The full redraw unchecks the old
                // row and makes the new one send its message.
                selectedIndex = index;
                notifyDataSetChanged();
            }
        });
        return resultView;
    }
}
