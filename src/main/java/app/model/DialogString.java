/*
 * Pairs a dialog phrase's written text with its spoken text and an optional spoken override, and
 * tracks whether it is selected. label prefers the override, while text gives the plain spoken
 * text, and equality and hashing use the written text only.
 */
package app.model;

import java.io.Serializable;

public class DialogString implements Serializable, WrittenForm, Described, Labeled {

    private String writtenText;
    private String spokenText;
    private String spokenOverride;
    public boolean selected = false;

    /**
     * Written and spoken forms start identical.
     */
    public DialogString(String written) {
        writtenText = written;
        spokenText = written;
    }

    public DialogString(String written, String spoken) {
        writtenText = written;
        spokenText  = spoken;
    }

    public DialogString(String written, String spoken, String override) {
        writtenText = written;
        spokenText = spoken;
        spokenOverride = override;
    }

    public DialogString(String written, String spoken, boolean selected) {
        writtenText = written;
        spokenText = spoken;
        this.selected = selected;
    }

    // Display
    @Override
    public String label() {
        // The override, once set, replaces the spoken text here but not in text().
        return (spokenOverride == null) ? spokenText : spokenOverride;
    }

    @Override
    public String getWritten() {
        return writtenText;
    }

    @Override
    public boolean equals(Object o) {
        // Two strings with the same written text are equal whatever their spoken forms or
        // selection.
        if (o instanceof DialogString) {
            return ((DialogString) o).writtenText.equals(this.writtenText);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (writtenText == null) ? 0 : writtenText.hashCode();
    }

    // Spoken Text
    @Override
    public String text() {
        return spokenText;
    }

    @Override
    public String toString() {
        return String.format("DLGSTRING written=%s", writtenText);
    }

    public void setSpokenOverride(String spokenOverride) {
        this.spokenOverride = spokenOverride;
    }

    public void setWrittenText(String writtenText) {
        this.writtenText = writtenText;
    }
    public void setSpokenText(String spokenText) {
        this.spokenText = spokenText;
    }
}
