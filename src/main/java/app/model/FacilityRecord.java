/*
 * Serializable record with no logic of its own. It groups identifying text, numeric timing and
 * scoring fields, question-and-answer and media text, and mutable lists and maps filled by other
 * code.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FacilityRecord implements Serializable {
    public static enum TextVariant {WRITTEN, SPOKEN, PRONUNCIATION}
    public String identifier;
    public String code;
    public String title;
    public String subtitle;
    public String summary;

    public Object payload;
    public int ordinal;
    public int weight;
    public long offset;
    public long duration;
    public long createdAt;
    public long updatedAt;
    public long startTime;
    public long endTime;

    public NamedRef ref;
    public String source;

    public SpeechSettings speech;
    public ArrayList notes = new ArrayList();

    public ArrayList lines = new ArrayList();

    public ArrayList sections = new ArrayList();
    public HashMap properties = new HashMap();
    public ArrayList entries = new ArrayList();
    public boolean locked = false;

    public boolean pinned = false;
    public double ratio = 0;
    public double factor;
    public double threshold;
    public boolean ready = false;
    public int score = 0;
    public int attempts = 0;
    public String[] images, videos, steps, choices, options;
    /**
     * Fields written with [] after their names (aliases, tags, keywords, names) are String arrays;
     * the rest of this declaration are single Strings.
     */
    public String question, hint, answer, explanation, reference,
            feedback, prompt, contentText, yesText, nameText, phonetic, comment, aliases[], tags[], groups, keywords[], names[], footer;
    /**
     * Typed with ScenarioState.ContentType, not the nested TextVariant enum.
     */
    public ScenarioState.ContentType textVariant;
    /**
     * Each entry is a String array rather than a single String.
     */
    public ArrayList<String[]> categories = new ArrayList<>();
    public String voiceChoice, zone, extra;
    public int level;
    public double maxValue;
    public Setting settings;
    public String owner;
    public float minValue;
    public ArrayList extras = new ArrayList();
    public ArrayList results = new ArrayList();
    public ArrayList history = new ArrayList();
    public boolean isActive, hasAudio, published, hasText, hasVideo;

    /**
     * Every list and map field starts empty, so callers can add without null checks, while the
     * array and object fields start null.
     */
    public FacilityRecord() {
        this.lines = new ArrayList();
    }
}
