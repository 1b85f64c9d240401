/*
 * Builds response orders from phrase arrays at construction, through the shared
 * SpeechState.engine, which must already be set. Voice orders are always built, and text orders
 * only when the settings mode is TEXT. getItemsFor() hands back the list for the requested mode.
 */
package app.model;

import app.generator.SpeechState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * Holds phrases prepared for voice output, and also for text output when the settings ask for text.
 */
public class SpeechTrack {
    public SpeechSettings settings;
    public ArrayList<Category> rows = new ArrayList<>();
    private ArrayList<String> items;
    private ArrayList parts, voiceItems = new ArrayList(), textItems;
    public StringBuilder buffer = new StringBuilder();
    public long timestamp;
    public int index;
    public String text;
    public HashMap attributes;
    public boolean enabled = true;

    public SpeechTrack(ArrayList<String> items, ArrayList parts, SpeechSettings settings) {
        this.settings = settings;
        this.parts = parts;
        this.items = items;
        Iterator iter = parts.iterator();
        while (iter.hasNext()) {
            // Each element of parts must be a String array, and the built orders keep the order of
            // parts.
            String[] phrase = (String[])iter.next();
            this.voiceItems.add(SpeechState.engine.buildResponseOrder(phrase, InputMode.VOICE));
        }
        // In other modes textItems stays null, so getItemsFor(TEXT) returns null.
        if (settings.mode == InputMode.TEXT) {
            this.textItems = new ArrayList();
            iter = parts.iterator();
            while (iter.hasNext()) {
                String[] phrase = (String[])iter.next();
                this.textItems.add(SpeechState.engine.buildResponseOrder(phrase, InputMode.TEXT));
            }
        }
    }

    public ArrayList<String> getItems() {
        return this.items;
    }

    public ArrayList getItemsFor(InputMode mode) {return mode == InputMode.TEXT ? this.textItems : this.voiceItems;}
}
