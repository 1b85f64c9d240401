package app.model;

/**
 * Something that has a spoken text form.
 */
public interface Described {
    /**
     * Returns the text to be spoken for this object.
     */
    String text();
}
