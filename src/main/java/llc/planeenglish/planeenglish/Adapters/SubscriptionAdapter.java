/*
 * Turns a caller-supplied list of ContentInfo subscriptions into purchase rows. Each row shows the
 * name, an italic description, price text with an optional introductory offer, one icon slot per
 * certification type, and a buy button. Tapping buy starts the purchase flow through
 * PlaneEnglish.purchaseManager for that item's id, then signals the handler passed to the
 * constructor.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.licensing.ContentInfo;

public class SubscriptionAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Receives a message with what 0 after each buy tap; what that means is left to the handler's
     * owner.
     */
    private Handler handler;
    private ArrayList subscriptions;

    public SubscriptionAdapter(Activity act, ArrayList items, Handler handler) {
        activity = act;
        this.handler = handler;
        // Keeps the caller's list itself rather than a copy, and every element must be a
        // ContentInfo for the casts in getView.
        subscriptions = items;
    }

    @Override
    public int getCount() {
        return subscriptions.size();
    }

    @Override
    public Object getItem(int i) {
        return subscriptions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        // Declared final so the buy listener below can capture this row's item.
        final ContentInfo info = (ContentInfo)getItem(i);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //get the view root so we can locate the other views we need to update
        View rowView = inflater.inflate(R.layout.subscription_list_row_available, parent, false);

        TextView name = (TextView)rowView.findViewById(R.id.subscription_name);
        TextView description = (TextView)rowView.findViewById(R.id.subscription_description);
        TextView introPrice = (TextView)rowView.findViewById(R.id.subscription_introductory_price);
        TextView price = (TextView)rowView.findViewById(R.id.subscription_price);
        Button buy = (Button)rowView.findViewById(R.id.subscription_buy);
        LinearLayout types = (LinearLayout)rowView.findViewById(R.id.subscription_types);

        name.setText(info.name);
        description.setText(Html.fromHtml(String.format("<i>%s</i>", info.description)));

        // An introductory offer counts only when its price is non-null and non-empty. With intro X
        // over period P and price Y every Z, the row shows X for the first P, then Then Y billed
        // every Z. Otherwise the intro line is hidden and the price line drops Then.
        if(info.introductoryPrice != null && !info.introductoryPrice.isEmpty())
        {
            introPrice.setVisibility(View.VISIBLE);
            introPrice.setText(Html.fromHtml(String.format("<font color=\"#4486FB\"><b>%s</b></font> for the first <font color=\"#FF4081\"><b>%s</b></font>", info.introductoryPrice, info.introductoryPeriod)));
            price.setText(Html.fromHtml(String.format("Then <font color=\"#4486FB\"><b>%s</b></font> billed every <font color=\"#FF4081\"><b>%s</b></font>", info.price, info.billingPeriod)));
        }
        else {

            price.setText(Html.fromHtml(String.format("<font color=\"#4486FB\"><b>%s</b></font> billed every <font color=\"#FF4081\"><b>%s</b></font>", info.price, info.billingPeriod)));
            introPrice.setVisibility(View.GONE);
        }

        // HashSet iteration order is unspecified, so icon order may vary; types other than VFR and
        // IFR still add a blank 75 by 38 pixel view.
        for(ContentInfo.CertificationType type : (HashSet<ContentInfo.CertificationType>)info.types)
        {
            ImageView imageView = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(75, 38);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            switch (type)
            {
                case VFR:
                    Glide.with(imageView).load(R.drawable.vfr_icon_text).into(imageView);
                    break;
                case IFR:
                    Glide.with(imageView).load(R.drawable.ifr_icon_text).into(imageView);
                    break;
                default:
                    break;
            }

            types.addView(imageView);
        }

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The handler message is sent as soon as launchPurchaseFlow returns; nothing in
                // this listener checks the purchase outcome.
                PlaneEnglish.purchaseManager.launchPurchaseFlow(info.id, activity);
                handler.sendEmptyMessage(0);
            }
        });

        return rowView;
    }
}
