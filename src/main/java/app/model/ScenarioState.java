/*
 * Holds the mutable state of one running scenario: prompt and label, current index and step, the
 * airports involved, route flags such as hold-short and crossing, a pending rule set, free-form
 * properties and a map of airports by step index. copy makes an independent deep copy through
 * serialization, so a snapshot can be changed without touching the original. Most members are
 * plain accessors; the maps and the trace builder are handed out directly, so callers editing them
 * change this state.
 */
package app.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ScenarioState implements Serializable {
    private ArrayList items;

    private String prompt;
    private String label;

    private int index;

    private Airport fromAirport;
    private Airport toAirport;

    private Airport airport;

    private AirportIdent currentStep;
    private boolean playing;

    private boolean holdShort;
    private boolean crossing;
    private boolean flagged;

    /**
     * Free-form values under string keys; putProperty replaces any earlier value for the same key
     * and getProperty gives null for a missing one.
     */
    private HashMap properties = new HashMap();
    /**
     * Airports keyed by boxed step index, written by putStep and removeStep.
     */
    private HashMap stepsByIndex = new HashMap();

    private ContentType contentType = ContentType.PROMPT_RESPONSE;
    private LessonLink.RuleSet pending = null;

    /**
     * Public, so callers read and append to it directly; copy carries its contents over.
     */
    public StringBuilder trace = new StringBuilder();

    public enum ContentType {
        TEXT,
        STATIC_IMAGE,
        ANIMATION,
        GEOREFERENCED_MAP,
        PROMPT_RESPONSE,
        PLAY,
        FLIGHT_DIRECTION,
        AF_PATTERN,
        AF_PATTERN_TOUCH_INTERACTIVE,
        INTERACTIVE_COMPASS,
        RUNWAY,
        LIGHT_SIGNALS,
        CLOCK,
        CLOCK_NUMBERED,
        INTERACTIVE_PLANES,
        COMPASS_RUNWAY,
        INTERACTIVE_NUMBERS,
        INTERACTIVE_RUNWAY,
        INTERACTIVE_COMPASS_RUNWAY
    }

    /**
     * Each object reachable from the state, such as airports, steps and property values, must be
     * Serializable; otherwise the exception is printed and null returned.
     */
    public static ScenarioState copy(ScenarioState original) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

            objectOutputStream.writeObject(original);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            return (ScenarioState)objectInputStream.readObject();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    public void setCurrentStep(AirportIdent step) { this.currentStep = step; }
    public void setItems(ArrayList items) { this.items = items; }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
    public void setIndex(int index) { this.index = index; }
    public void setCrossing(boolean crossing) { this.crossing = crossing; }
    public void setHoldShort(boolean holdShort) { this.holdShort = holdShort; }
    public void setAirport(Airport airport) { this.airport = airport; }
    public void setPending(LessonLink.RuleSet pending) { this.pending = pending; }
    public void setFromAirport(Airport fromAirport) { this.fromAirport = fromAirport; }
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public void setToAirport(Airport toAirport) { this.toAirport = toAirport; }

    public boolean isPlaying() { return this.playing; }

    /**
     * Integer keys are boxed, so removeStep with the same int removes this entry.
     */
    public void putStep(int i, Airport a) {
        stepsByIndex.put(i, a);
    }
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    public boolean isCrossing() { return this.crossing; }
    public void removeStep(int ix) {
        stepsByIndex.remove(ix);
    }

    public AirportIdent getCurrentStep() { return this.currentStep; }
    public ArrayList getItems() { return this.items; }
    public String getLabel() { return this.label; }
    public int getIndex() { return this.index; }
    public Airport getAirport() { return this.airport; }
    public LessonLink.RuleSet getPending() { return this.pending; }
    public Airport getFromAirport() { return this.fromAirport; }
    public HashMap getStepsByIndex() { return this.stepsByIndex; }
    public String getPrompt() { return this.prompt; }
    public Object getProperty(String key) { return properties.get(key); }
    public HashMap getProperties() { return this.properties; }

    /**
     * Delegates to the current step's withForced, so setCurrentStep must be called first or a
     * NullPointerException follows; the stored step itself is not updated.
     */
    public AirportIdent nextStep(boolean finishing) {
        return this.currentStep.withForced(finishing);
    }
    public Airport getToAirport() { return this.toAirport; }
    public boolean isFlagged() { return this.flagged; }
    public boolean isHoldShort() { return this.holdShort; }
}
