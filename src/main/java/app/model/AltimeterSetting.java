/*
 * Formats a decimal altimeter setting in one of two ways, chosen by standard2. FAA writes the
 * value with two decimals, and ICAO writes it as QNH with a truncated whole number. In FAA mode,
 * text() builds its spoken form from the written string.
 */
package app.model;

import app.generator.SpokenText;
import java.util.Locale;

/**
 *
 * Altimeter setting written and spoken either as inches (FAA) or as a QNH value (ICAO).
 */
public class AltimeterSetting extends DecimalValue {
    public static enum AltimeterStandard {FAA, ICAO}
    public AltimeterStandard standard2;

    public AltimeterSetting(double amount, AltimeterStandard standard2) {
        super(amount);
        this.standard2 = standard2;
    }

    @Override
    public String getWritten() {
        switch (this.standard2) {
            case FAA: {
                // The US locale keeps the dot as the separator, so 29.92 is written 29.92.
                return String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(this.value)});
            }
            case ICAO: {
                // The cast truncates, so 1013.7 is written QNH 1013.
                return String.format(Locale.US, "QNH %d", new Object[]{(int)this.value});
            }
        }
        return null;
    }

    @Override
    public String text() {
        switch (this.standard2) {
            case FAA: {
                // Dropping the dot leaves the digits as one run: 29.92 becomes 2992 before
                // speakNumericTokens.
                return SpokenText.speakNumericTokens(this.getWritten().replace(".", ""));
            }
            case ICAO: {
                return String.format("QNH %s", new Object[]{SpokenText.digitsToWords(String.valueOf((int)this.value))});
            }
        }
        return null;
    }
}
