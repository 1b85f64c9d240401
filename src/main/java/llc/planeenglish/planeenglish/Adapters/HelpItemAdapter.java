/*
 * Builds list rows for Category objects. Each row shows the category name and one of its item
 * strings, split into bold tokens laid out in centered lines of up to seven. getView builds a
 * fresh row and fresh token views on every call. When the adapter is clickable and has a Handler,
 * tapping a token sends a Message whose bundle carries the token text and its Category.
 */
package llc.planeenglish.planeenglish.Adapters;

import app.model.Category;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import llc.planeenglish.planeenglish.R;

public class HelpItemAdapter extends BaseAdapter {

    private final String tag = "HelpItemListAdapter";
    private Context context;
    private ArrayList items;
    private int splitMode;
    /**
     * Chooses which entry of each category's items list is shown.
     */
    private int columnIndex;
    private boolean clickable;
    private Handler handler;

    public HelpItemAdapter(Context context, ArrayList items, int index, Handler handler, int mode, boolean clickable) {
        new ArrayList<>();
        this.context = context;
        this.items = items;
        this.columnIndex = index;
        this.handler = handler;
        this.splitMode = mode;
        this.clickable = clickable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int location) {
        return items.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.help_item_list_row, parent, false);

        Category category = (Category) getItem(position);
        int k = 0;

        TextView displayName = (TextView)view.findViewById(R.id.help_item_key);
        LinearLayout movement = (LinearLayout)view.findViewById(R.id.layout);

        displayName.setText(category.name);

        // Falls back to the first item when the category has no entry at columnIndex. For example,
        // 2 items with index 3 show item 0.
        int index = category.items.size() > columnIndex ? columnIndex : 0;
        // Mode 0 splits on comma plus space, and any other mode splits on single spaces.
        String[] queue = splitMode == 0 ? ((String)category.items.get(index)).split(", ") : ((String)category.items.get(index)).split(" ");
        LinearLayout movementLayout = new LinearLayout(context);

        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        movementLayout.setGravity(Gravity.CENTER);

        for (int i = 0; i < queue.length; i++) {

            String value = queue[i];

            // Skipped empty tokens do not advance k, so they do not count toward the seven per
            // line.
            if (value == null || value.isEmpty()) {
                continue;
            }

            final TextView button = new TextView(context);
            button.setTextSize(13);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setText(Html.fromHtml(value));

            // The lambda captures value and category, so each token reports its own text and the
            // category of its row.
            if (clickable && handler != null) {
                button.setOnClickListener(v -> {
                    Message message = handler.obtainMessage();

                    Bundle bundle = new Bundle();
                    bundle.putString("value", value);
                    bundle.putSerializable("help_item", category);
                    message.setData(bundle);

                    handler.sendMessage(message);
                });
            }

            movementLayout.addView(button);

            // Separators do not count toward k. Nine tokens give a line of seven, ending in a
            // separator, and then a line of two.
            if (i < queue.length - 1) {
                TextView separator = new TextView(context);
                separator.setTextSize(13);
                if (splitMode == 0)
                    separator.setText(", ");
                else
                    separator.setText(" ");
                movementLayout.addView(separator);
            }

            // start a new row after every seven entries and after the last one
            k++;
            if (k % 7 == 0 || i == (queue.length - 1)) {
                movement.addView(movementLayout);
                movementLayout = new LinearLayout(context);
                parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                movementLayout.setGravity(Gravity.CENTER);
            }
        }
        return view;
    }
}
