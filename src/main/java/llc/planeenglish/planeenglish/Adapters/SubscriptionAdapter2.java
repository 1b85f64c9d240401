/*
 * Lists the user's licenses from PlaneEnglish.pendingItems: either only those activated by code,
 * or only those activated another way. The list is filtered and sorted once, in the constructor,
 * with the latest expiry first. Each row shows the institution or plan name, the license id,
 * expiry status and certification icons. In-app licenses also get a store management link, and a
 * remove button deletes the license and restarts from the splash screen. Long-pressing a row
 * copies its id.
 */
package llc.planeenglish.planeenglish.Adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import app.model.Station;
import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;
import llc.planeenglish.planeenglish.SplashActivity;
import app.licensing.ContentInfo;
import app.licensing.License;

public class SubscriptionAdapter2 extends BaseAdapter {
    private Context context;
    private ArrayList items;
    /**
     * True keeps only CODE licenses; false keeps every other activation method.
     */
    private boolean codeMode;
    private SimpleDateFormat dateFormat;

    public SubscriptionAdapter2(Context c, boolean inapp) {
        context = c;
        codeMode = inapp;
        // Expiry dates print as the full month name, a two-digit day and a four-digit year, in US
        // English.
        dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        sortItems();
    }

    private void sortItems() {
        items = new ArrayList();

        // Licenses with no source are left out in both modes.
        for(final License license : (ArrayList<License>) PlaneEnglish.pendingItems) {
            // if license has set activation method
            if(license.source != null) {
                // if code mode is requested
                if(codeMode) {
                    // if license is a code
                    if(license.source.equals(License.ActivationMethod.CODE) ) {
                        items.add(license);
                    }
                } else {
                    if(!license.source.equals(License.ActivationMethod.CODE)) {
                        items.add(license);
                    }
                }
            }
        }

        // sort items by expiry date
        try {
            Collections.sort(items, new Comparator<License>() {
                @Override
                public int compare(License one, License two) {
                    try {
                        // reverse sort to make sure that the latest entries are at the top
                        return two.expires.compareTo(one.expires);
                    } catch(Exception exc) {
                        return one.type.compareTo(two.type);
                    }
                }
            });
        } catch(Exception exception) {
            // If the sort itself throws, the list is sorted again by type alone, in descending
            // order.
            Collections.sort(items, new Comparator<License>() {
                @Override
                public int compare(License licenseOne, License licenseTwo) {
                    return licenseTwo.type.compareTo(licenseOne.type);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The plan info is looked up by license type and may be null; a new row is inflated on
        // every call.
        final License license = (License) getItem(position);
        final ContentInfo info = (ContentInfo) PlaneEnglish.subscriptionPlans.get(license.type);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.subscription_list_row_current, parent, false);

        final TextView typeName = (TextView) rowView.findViewById(R.id.subscription_name);
        TextView typeId = (TextView) rowView.findViewById(R.id.subscription_id);
        LinearLayout types = (LinearLayout) rowView.findViewById(R.id.subscription_types);
        LinearLayout keyGroup = (LinearLayout)rowView.findViewById(R.id.subscription_key_layout);

        // The trial id is compared ignoring case here, but exactly at the remove-button check
        // below.
        if(license.institution.equalsIgnoreCase("pe_subscription_trial")) {
            typeName.setText("Trial Access");
        } else {
            try {
                // Finds the station whose code equals the license's institution and shows its
                // region, appending "(code)" once the app is initialized. If the lookup throws,
                // the raw institution id is shown instead.
                for(Station station : (HashSet<Station>) PlaneEnglish.dataStore.getInstitutions()) {
                    // find and display registered institution
                    if (station.code.equals(license.institution)) {
                        String institution = station.region;

                        if(PlaneEnglish.initialized) {
                            institution += " " + String.format("(%s)", station.code);
                        }

                        typeName.setText(institution);
                        break;
                    }
                }
            } catch (Exception exception) {
                typeName.setText(license.institution);
            }
        }

        // fall back to the plan name
        if(typeName.getText().toString().isEmpty()) {
            if(info != null) {
                typeName.setText(info.name);
            }
        }

        typeId.setText(license.id);

        TextView typeExpiration = (TextView) rowView.findViewById(R.id.subscription_expires);
        Button subscriptionManage = (Button) rowView.findViewById(R.id.subscription_manage);
        final Button subscritionRemove = (Button) rowView.findViewById(R.id.subscription_remove);

        // Only in-app licenses get the manage button, which opens the Play Store subscriptions
        // page for the plan's id and this package.
        if(license.source != null && license.source == License.ActivationMethod.INAPP) {
            subscriptionManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sku = info.id;

                    String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, context.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
            });
        } else {
            subscriptionManage.setVisibility(View.GONE);
        }

        subscritionRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal also marks content as updating, then relaunches the splash screen.
                PlaneEnglish.userDataStore.removeLicense(license);
                PlaneEnglish.contentManager.markUpdating();

                Intent intent_reload = new Intent(context, SplashActivity.class);
                context.startActivity(intent_reload);
            }
        });

        if(license.institution.equals("pe_subscription_trial")) {
            subscritionRemove.setEnabled(false);
            subscritionRemove.setVisibility(View.GONE);
        }

        // Expired licenses show the date in red and hide the remove button. Active ones show it in
        // green and make the button visible again, so a trial license's button is shown but stays
        // disabled.
        if(PlaneEnglish.userDataStore.isExpired(license)) {
            typeExpiration.setText(Html.fromHtml(String.format("<font color=\"#C62828\">" + context.getString(R.string.subscription_expired_on) + "</font>", dateFormat.format(license.expires))));
            subscritionRemove.setEnabled(false);
            subscritionRemove.setVisibility(View.GONE);
        } else {
            typeExpiration.setText(Html.fromHtml(String.format("<font color=\"#2E7D32\">" + context.getString(R.string.subscription_expires_in) + "</font>", dateFormat.format(license.expires))));
            subscritionRemove.setVisibility(View.VISIBLE);
        }

        if(info != null) {
            // A plan without an image path also hides the manage button, even for in-app licenses.
            if(info.imagePath == null) {
                subscriptionManage.setVisibility(View.GONE);
            }

            for(ContentInfo.CertificationType certification : (HashSet<ContentInfo.CertificationType>) info.types) {
                ImageView iconView = new ImageView(context);
                // Each certification type adds a 75 by 38 pixel icon with IFR or VFR artwork.
                LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(75, 38);
                iconView.setLayoutParams(layout_params);
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);

                switch(certification) {
                    case IFR:
                        Glide.with(iconView).load(R.drawable.ifr_icon_text).into(iconView);
                        break;
                    case VFR:
                        Glide.with(iconView).load(R.drawable.vfr_icon_text).into(iconView);
                        break;
                }

                types.addView(iconView);
            }
        }

        rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("key", license.id);
                clipboardManager.setPrimaryClip(clip);

                Toast toast = Toast.makeText(context, String.format(context.getString(R.string.settings_institution_copied_key), license.id), Toast.LENGTH_LONG);
                toast.show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        return rowView;
    }
}
