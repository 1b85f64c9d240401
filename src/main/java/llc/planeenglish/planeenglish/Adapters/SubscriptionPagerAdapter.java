/*
 * Feeds a pager of feature pages for the subscription screen and lets the user switch the first
 * page between a VFR-only and a VFR/IFR feature list. Page 0 shows a four-line feature list chosen
 * by vfrOnly. Each later page is a five-string list whose first string is an underlined title, and
 * the other four fill the text lines. The switch button, hidden on later pages, flips vfrOnly,
 * sends the chosen subscription type to the handler as a "subscriptionType" string, and redraws
 * every page so page 0 shows the other list.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

/*
    Adapter used to provide content to the ViewPager
 */

public class SubscriptionPagerAdapter extends RecyclerView.Adapter
{
    //Feature lists for the first page (VFR only, VFR and IFR)
    ArrayList vfrFeatures, ifrFeatures;

    private Context context;
    private Handler handler;
    private ArrayList pages;
    /**
     * Read by bindPage for page 0 only. It starts false, so the combined VFR/IFR list shows first.
     */
    private boolean vfrOnly = false;

    public SubscriptionPagerAdapter(Context context, Handler handler)
    {
        this.context = context;
        this.handler = handler;
        // Each page is a list of strings, and getItemCount is the number of pages, four here.
        this.pages = new ArrayList<ArrayList>();
        vfrFeatures = new ArrayList<>();
        ifrFeatures = new ArrayList<>();
        vfrFeatures.add("Master VFR Comms");
        vfrFeatures.add("Interact with Air Traffic Control");
        vfrFeatures.add("Earn FAA Wings Credit");
        vfrFeatures.add("Explore 500+ Airports");
        // The IFR list is stored as page 0, but bindPage reads vfrFeatures or ifrFeatures directly
        // for that page instead of going through pages.
        ifrFeatures.add("Master VFR/IFR Comms");
        ifrFeatures.add("Interact with Air Traffic Control");
        ifrFeatures.add("Earn FAA Wings Credit");
        ifrFeatures.add("Explore 500+ Airports");
        // Later pages hold five strings: index 0 is the title and indexes 1 to 4 are the lines.
        // Each needs at least five entries, or bindPage throws IndexOutOfBoundsException.
        ArrayList<String> props2 = new ArrayList<String>();
        props2.add("Master the Aviation Radio");
        props2.add("Experience all Phrases of Flight");
        props2.add("Listen to Complex ATC Clearances");
        props2.add("Practice Requests and Readbacks");
        props2.add("Get Immediate Feedback");
        ArrayList<String> props3 = new ArrayList<String>();
        props3.add("Focus Your Training");
        props3.add("Airport Signs and Markings");
        props3.add("Pattern Comms and Procedures");
        props3.add("Holds Comms and Procedures");
        props3.add("Customized Cross Country Flights");
        //Custom training options
        ArrayList<String> props4 = new ArrayList<String>();
        props4.add("Customize Your Training");
        props4.add("Use FAA or ICAO Phraseology");
        props4.add("Select Your Preferred Airport");
        props4.add("Adjust ATC Speech and Voice");
        props4.add("Use Your Own Callsign");

        // The order of these adds sets the page order in the pager.
        this.pages.add(ifrFeatures);
        this.pages.add(props2);
        this.pages.add(props3);
        this.pages.add(props4);
    }

    @Override
    public SubscriptionPagerAdapter.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.subscription_viewpager_item, parent, false);
        return new SubscriptionPagerAdapter.PageViewHolder(rowView);
    }

    @Override
    public int getItemCount()
    {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.bindPage(((PageViewHolder) holder), position);
    }

    public void bindPage(final PageViewHolder holder, final int position)
    {
        //First page. Offer VFR.
        if (vfrOnly && position == 0) {
            // vfrOnly affects only page 0. Both branches fill the same four lines from different
            // lists and leave the title and images at the layout defaults.
            holder.firstText.setText((String)vfrFeatures.get(0));
            holder.secondText.setText((String)vfrFeatures.get(1));
            holder.thirdText.setText((String)vfrFeatures.get(2));
            holder.fourthText.setText((String)vfrFeatures.get(3));
        }
        //First screen is IFR option
        else if (position == 0) {
            holder.firstText.setText((String)ifrFeatures.get(0));
            holder.secondText.setText((String)ifrFeatures.get(1));
            holder.thirdText.setText((String)ifrFeatures.get(2));
            holder.fourthText.setText((String)ifrFeatures.get(3));
        }
        //Non-first pages
        if (position > 0) {
            //Add the title text
            holder.titleText.setText((String) ((ArrayList) this.pages.get(position)).get(0));
            //Underline the title
            holder.titleText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

            // Indexes are offset by one because index 0 holds the title, so line one of page 1 is
            // "Experience all Phrases of Flight".
            holder.firstText.setText((String) ((ArrayList) this.pages.get(position)).get(1));
            holder.secondText.setText((String) ((ArrayList) this.pages.get(position)).get(2));
            holder.thirdText.setText((String) ((ArrayList) this.pages.get(position)).get(3));
            holder.fourthText.setText((String) ((ArrayList) this.pages.get(position)).get(4));

            // Later pages replace the four icons with the plain check drawable.
            holder.firstImage.setImageDrawable(this.context.getDrawable(R.drawable.ic_check_no_circle));
            holder.secondImage.setImageDrawable(this.context.getDrawable(R.drawable.ic_check_no_circle));
            holder.thirdImage.setImageDrawable(this.context.getDrawable(R.drawable.ic_check_no_circle));
            holder.fourthImage.setImageDrawable(this.context.getDrawable(R.drawable.ic_check_no_circle));

            // Hides the toggle so that only page 0 offers it.
            holder.switchButton.setVisibility(View.GONE);
        }

        //This button will be used to toggle between VFR only and VFR|IFR skill selection
        holder.switchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String subButtonText = holder.switchButton.getText().toString();
                //Data sent through the handler
                final Bundle bundle = new Bundle();
                // The current label decides the new mode. Any label other than "Only Need VFR?",
                // such as the layout's starting text or "Need IFR?", switches to VFR and IFR and
                // offers the VFR-only choice next. The label "Only Need VFR?" switches to VFR
                // only.
                if (! holder.switchButton.getText().toString().equalsIgnoreCase("Only Need VFR?")) {
                    holder.switchButton.setText("Only Need VFR?");
                    vfrOnly = false;
                    bundle.putString("subscriptionType", "VFR and IFR");
                }
                else {
                    holder.switchButton.setText("Need IFR?");
                    vfrOnly = true;
                    bundle.putString("subscriptionType", "VFR Only");
                }

                //Send the subscription type to the handler
                Message m = handler.obtainMessage();
                // The message carries "VFR and IFR" or "VFR Only" under the key
                // "subscriptionType".
                m.setData(bundle);
                handler.sendMessage(m);

                // Rebinding all pages redraws page 0 with the list that matches the new vfrOnly
                // value.
                notifyDataSetChanged();
            }
        });
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Found once per holder and reused each time the page is bound.
         */
        TextView titleText, firstText, secondText, thirdText, fourthText, switchButton;
        ImageView firstImage, secondImage, thirdImage, fourthImage;

        public PageViewHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.title);
            firstImage = v.findViewById(R.id.first_image);
            secondImage = v.findViewById(R.id.second_image);
            thirdImage = v.findViewById(R.id.third_image);
            fourthImage = v.findViewById(R.id.fourth_image);
            firstText = v.findViewById(R.id.first_text);
            secondText = v.findViewById(R.id.second_text);
            thirdText = v.findViewById(R.id.third_text);
            fourthText = v.findViewById(R.id.fourth_text);
            switchButton = v.findViewById(R.id.switch_button);
        }
    }
}
