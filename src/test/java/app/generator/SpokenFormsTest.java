/*
 * Checks, through fixed inputs and exact expected strings, how numbers, altitudes, frequencies,
 * headings, altimeter settings, times and call signs become written and spoken text. The spoken
 * forms use radio pronunciations such as tree, fife and niner. Each test builds a value or calls a
 * static helper and compares the result.
 */
package app.generator;

import static org.junit.Assert.assertEquals;

import app.model.AirportIdent;
import app.model.AltimeterSetting;
import app.model.Altitude;
import app.model.DecimalValue;
import app.model.Frequency;
import app.model.Heading;
import app.model.TimeOfDay;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The written and spoken forms that ATC lines and the scorer are built from. */
public class SpokenFormsTest {
    @Test
    public void altitudesAreSpokenInThousandsAndFlightLevels() {
        assertEquals("Two thousand fife hundred", SpokenText.speakNumbers("2500"));
        // Thousands above nine are spoken digit by digit: 12500 gives One Two thousand Fife
        // hundred.
        assertEquals("One Two thousand Fife hundred", SpokenText.numberToSpeech("12500", "FAA"));
        // At 18000 the FAA form switches to a flight level: 18000 / 100 = 180, read as One Eight
        // Zero.
        assertEquals("Flight level One Eight Zero", SpokenText.numberToSpeech("18000", "FAA"));
        assertEquals("Four thousand fife hundred", new Altitude(4500, "FAA").text().trim());
        assertEquals("two million fife", new NumberWords.DecimalConverter().convertLong(2000005));
    }

    @Test
    public void aNegativeFractionKeepsItsMinus() {
        assertEquals("minus zero and fife tenth", new NumberWords.DecimalConverter().convert("-0.5"));
    }

    @Test
    public void anInnerGroupStartingWithZeroIsReadWithOh() {
        // Grouping 1205 in pairs gives 12 and 05; the inner pair starts with zero and is read oh
        // fife, while in single-digit grouping the zero of 105 stays zero.
        assertEquals("twelve oh fife", SpokenText.groupDigits("1205", 2));
        assertEquals("one zero fife", SpokenText.groupDigits("105", 1));
    }

    @Test
    public void frequenciesAreSpokenDigitByDigitWithPointOrDecimal() {
        Frequency tower = new Frequency("Tower", 121.5, Frequency.FacilityType.values()[0]);
        assertEquals("121.5", tower.getWritten());
        assertEquals("One Two One point Fife", tower.text().trim());
        DecimalValue icao = new DecimalValue(118.275, DecimalValue.PhraseStandard.ICAO);
        assertEquals("118.275", icao.getWritten());
        assertEquals("One One Eight decimal Two Seven Fife", icao.text().trim());
    }

    @Test
    public void anInnerZeroOfTheDecimalsIsWritten() {
        assertEquals("118.105", new Frequency("Tower", 118.105, Frequency.FacilityType.TOWER).getWritten());
        assertEquals("1.205", new DecimalValue(1.205, DecimalValue.PhraseStandard.ICAO).getWritten());
    }

    @Test
    public void headingsArePaddedToThreeDigitsAndNormalized() {
        Heading east = new Heading(90);
        assertEquals("090", east.getWritten());
        assertEquals("Zero Niner Zero", east.text().trim());
        // North is 360 rather than 0; -90 wraps to 270 and 370 to 10.
        assertEquals(360, Heading.normalizeDegrees(0));
        assertEquals(270, Heading.normalizeDegrees(-90));
        assertEquals(10, Heading.normalizeDegrees(370));
    }

    @Test
    public void altimeterAndTimeFollowTheirStandard() {
        AltimeterSetting inches = new AltimeterSetting(29.92, AltimeterSetting.AltimeterStandard.FAA);
        assertEquals("29.92", inches.getWritten());
        assertEquals("Two Niner Niner Two", inches.text().trim());
        // The ICAO form drops the fraction: 1013.7 is written QNH 1013, not 1014.
        assertEquals("QNH 1013", new AltimeterSetting(1013.7, AltimeterSetting.AltimeterStandard.ICAO).getWritten());
        TimeOfDay time = new TimeOfDay(14, 30);
        assertEquals("14:30Z", time.getWritten());
        // Runs of whitespace are collapsed before comparing, so only the words and their order are
        // checked.
        assertEquals("one four tree zero Zulu", time.text().replaceAll("\\s+", " ").trim());
    }

    @Test
    public void callsignLettersAndDigitsAreSpokenPhonetically() {
        // The aircraft name is upper-cased in front of the tail, and each letter of the tail is
        // spoken as its phonetic word.
        AirportIdent callsign = SpokenText.generateCallsign(new ArrayList<>(List.of("Cessna")), "123AB", null, 0, null);
        assertEquals("CESSNA 123AB", callsign.getWritten());
        assertEquals("CESSNA One Two Tree Alpha Bravo", callsign.text().trim());
        assertEquals("November", SpokenText.phoneticLetter("N"));
        assertEquals("tree fife zero", SpokenText.digitsToWords("350"));
    }
}
