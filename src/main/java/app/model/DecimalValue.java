package app.model;

import app.generator.SpokenText;
import java.io.Serializable;
import java.util.Locale;

/**
 * Data class encapsulating an arbitrary decimal number together with its 
 * written and spoken forms.
 *
 */
public class DecimalValue implements Serializable, WrittenForm, Described {
  public double value;
  public PhraseStandard standard;
  
  /**
   * A naming standard for the way in which certain numerical values should be 
   * represented and read aloud.
   */
  public enum PhraseStandard {
    /**
     * Values are rounded to a single decimal place.
     */
    FAA,
    
    /**
     * Values may contain up to three decimal places.
     */
    ICAO
  };
  
  /**
   * Creates a DecimalValue object, and designates an appropriate phrase 
   * standard.
   * 
   * @param value Represents a numeric value.
   * @param standard The phrase standard used to write and speak the value.
   */
  public DecimalValue(double value, PhraseStandard standard) {
    this.value = value;
    this.standard = standard;
  }
  
  public DecimalValue(double value) {
    this.value = value;
    this.standard = PhraseStandard.FAA;
  }
  
  @Override
  public String getWritten() {
    StringBuilder sb = new StringBuilder();
    // FAA keeps one decimal place, ICAO three. A null standard throws in the switch below.
    String input = String.format(Locale.US,"%.1f", value);
    
    switch (standard) {
      case FAA:
        break;
      case ICAO:
        input = String.format(Locale.US,"%.3f", value);
        break;
    }
    
    // Keeps the first decimal digit even when it is 0, then copies digits up to the trailing 0s. ICAO
    // 2.500 gives "2.5", 2.050 gives "2.05", FAA 7.0 gives "7.0".
    if (input.contains(".")) {
      sb.append(input.substring(0, input.indexOf(".") + 1));
      sb.append(input.charAt(input.indexOf(".") + 1));
      for (int i = input.indexOf(".") + 2; i < input.length() && !input.substring(i).matches("0*"); i++) {
        sb.append(input.charAt(i));
      }
    }
    else {
      sb.append(input);
    }

    return sb.toString();
  }
  
  @Override
  public String text() {
    switch (standard) {
      case FAA:
        return SpokenText.speakNumbers(getWritten());
      case ICAO:
        // Every "point" in the spoken text becomes "decimal".
        return SpokenText.speakNumbers(getWritten()).replace("point", "decimal");
    }
    
    // Reached only by a PhraseStandard constant not listed above.
    return SpokenText.speakNumbers(getWritten());
  }
  
  @Override
  public String toString() {
    return String.format(Locale.US,"DECIMAL value=%f, written=%s, spoken=%s", value, getWritten(), text());
  }
}
