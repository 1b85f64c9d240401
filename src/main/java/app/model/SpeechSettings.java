/*
 * Serializable speech options: an input mode defaulting to VOICE, a digit format and an enabled
 * flag.
 */
package app.model;

import java.io.Serializable;

public class SpeechSettings implements Serializable {
    public static enum DigitFormat {RAW, DIGITS, EXPANDED}

    public static enum SpeechSource {GCP, LOCAL}
    public InputMode mode = InputMode.VOICE;
    public DigitFormat format;
    public boolean enabled;
}
