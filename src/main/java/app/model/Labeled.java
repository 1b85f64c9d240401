package app.model;

/**
 * Something that has a display label.
 */
public interface Labeled {
    /**
     * Returns the text to show for this object.
     */
    String label();
}
