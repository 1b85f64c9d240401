/*
 * Presents installed and downloadable airports through AirportModuleListAdapter. The adapter
 * reports back through two main-thread handlers: one carries a chosen airport, the other the
 * number of airports left after filtering, which is shown in the title. Whether the screen picks
 * or only browses depends on the filter extra. Only picking mode passes the selection handler, so
 * in browse mode taps are handled by the adapter alone. Each change in the search box re-runs the
 * adapter's filter.
 */
package llc.planeenglish.planeenglish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.HashSet;

import llc.planeenglish.planeenglish.Adapters.AirportModuleListAdapter;

/**
 * The installed and downloadable airports, searchable by ident or name. Started with a "filter"
 * extra (the idents that may be picked) it is a picker: a tap, or the random button, returns
 * "airport" (the Airport, or "RANDOM") with the "type" and "leg" extras it was given. Without a
 * filter it only browses: a tap opens the airport's details.
 */
public class AirportActivity extends AppCompatActivity {

    private TextView titleText;
    private AirportModuleListAdapter adapter;
    private String type;
    /**
     * -1 when the caller sent no leg. The value is returned unchanged either way.
     */
    private int leg = -1;

    private final Handler selectionHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The adapter puts the picked airport under "airport" in the message data, and it goes
            // straight back to the caller.
            finishWith(msg.getData().getSerializable("airport"));
        }
    };

    private final Handler filterHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // For example, a filter that leaves 12 airports shows "Airports (12)".
            titleText.setText(String.format("Airports (%d)", msg.getData().getInt("num_airports")));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport);

        Bundle extras = getIntent().getExtras();
        HashSet filter = null;
        if (extras != null) {
            filter = (HashSet) extras.getSerializable("filter");
            type = extras.getString("type");
            // Falls back to -1 when extras exist but carry no leg.
            leg = extras.getInt("leg", -1);
        }
        boolean picking = filter != null;

        titleText = findViewById(R.id.airport_title);
        ImageView backButton = findViewById(R.id.airport_toolbar_back);
        backButton.setOnClickListener(v -> onBackPressed());

        adapter = new AirportModuleListAdapter(this, picking ? selectionHandler : null, filter, filterHandler);
        ListView list = findViewById(R.id.airport_list);
        list.setAdapter(adapter);

        Button randomButton = findViewById(R.id.airport_random_button);
        // Random is offered only in picking mode. It returns the string "RANDOM" in place of an
        // Airport object, so the caller must check which type it received.
        randomButton.setVisibility(picking ? View.VISIBLE : View.GONE);
        randomButton.setOnClickListener(v -> finishWith("RANDOM"));

        EditText search = findViewById(R.id.airport_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Every result carries the type and leg the screen was started with, so the caller can match
     * it to its request. The transition override follows finish so the screen slides out downward.
     */
    private void finishWith(Serializable airport) {
        Intent result = new Intent();
        result.putExtra("airport", airport);
        result.putExtra("type", type);
        result.putExtra("leg", leg);
        setResult(Activity.RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }
}
