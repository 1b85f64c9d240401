/*
 * Wraps any value so that its toString, with underscores turned into spaces and then case-adjusted
 * by SpokenText, serves as its written, spoken and string form.
 */
package app.model;

import app.generator.SpokenText;
import java.io.Serializable;

public class SpokenObject implements WrittenForm, Described, Serializable {
    public Object value;

    public SpokenObject(Object value) {
        this.value = value;
    }

    @Override
    public String getWritten() {
        String val = value.toString().replace("_", " ");
        return SpokenText.titleCase(SpokenText.lowerCase(val));
    }

    @Override
    public String toString() {
        return getWritten();
    }

    @Override
    public String text() {
        return getWritten();
    }
}
