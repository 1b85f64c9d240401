/*
 * Writes an altitude either as a flight level or as a zero-padded number, with a switch height
 * that depends on unit. text() speaks the plain number with the unit, independent of the written
 * form.
 */
package app.model;

import app.generator.SpokenText;
import java.util.Locale;

/**
 *
 * Altitude value; the unit ("FAA" or "ICAO") decides from which height it is written as a flight level.
 */
public class Altitude extends NumberToken {
    public String unit;
    public Altitude(int a, String unit) {
        super(a);
        this.unit = unit;
    }

    public Altitude(String val) {
        super(val);
    }

    @Override
    public String getWritten() {
        // FAA switches at 18000 and ICAO at 10000. Integer division drops the remainder, so 18550
        // FAA becomes FL185.
        if (this.value >= 18000 && this.unit.equalsIgnoreCase("FAA") || this.value >= 10000 && this.unit.equalsIgnoreCase("ICAO")) {
            return String.format(Locale.US, "FL%d", new Object[]{this.value / 100});
        }
        StringBuilder sb = new StringBuilder();
        String str = String.valueOf(this.value);
        // Left-pads with zeros up to padWidth: width 5 and 900 give 00900.
        if (this.padWidth > 0) {
            int i = 0;
            while (i < this.padWidth - str.length()) {
                sb.append("0");
                ++i;
            }
        }
        sb.append(str);
        return sb.toString();
    }

    @Override
    public String text() {
        return SpokenText.numberToSpeech(String.valueOf(this.value), this.unit);
    }
}
