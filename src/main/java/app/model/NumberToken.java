/*
 * Wraps an integer as a word token whose written form can be zero-padded and whose spoken form is
 * derived from that written text.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;
import java.util.Locale;

public class NumberToken implements Serializable, WrittenForm, Described {

    public int value;
    public int padWidth;

    public NumberToken(String text) {
        // Throws NumberFormatException for text that is not an integer.
        this.value = Integer.parseInt(text);
    }

    public NumberToken(Long value) { this.value = value.intValue(); }

    public NumberToken(int value) { this.value = value; }

    public void setPadWidth(int width) {
        this.padWidth = width;
    }

    @Override
    public String getWritten() {
        StringBuilder result = new StringBuilder();
        String numText = String.valueOf(this.value);

        // Pads with leading zeros up to padWidth: value 7 with width 3 gives "007", while a number
        // already that long is left as is.
        if (padWidth > 0) {
            for (int ix = 0; ix < (padWidth - numText.length()); ix++) {
                result.append("0");
            }
        }
        return result.append(numText).toString();
    }

    @Override
    public String text() {
        return SpokenText.speakNumericTokens(getWritten());
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "NUMBER value=%d, written=%s, spoken=%s", this.value, getWritten(), this.text());
    }
}
