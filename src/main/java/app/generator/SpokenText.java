/*
 * Converts text such as callsigns, altitudes, headings and identifiers into spoken radio words,
 * and turns spoken digit words back into digits. The speaking methods split text on spaces and
 * test each token against the shared patterns. Single capitals go to phoneticLetter, and digit
 * runs go either to numberToSpeech for whole-number phrasing or to spellToken and digitWord for
 * digit-by-digit reading, all drawing on the NATO and digit word tables. numberToSpeech and
 * normalizeDigitWords work in the other direction, while NumberWords.DecimalConverter supplies
 * multi-digit number words. The remaining helpers build random callsigns, fill an aircraft spec's
 * map from its JSON label, format durations and change case; every member is static and shares
 * only the constant tables, patterns and timeFormat.
 */
package app.generator;

import app.model.AircraftSpec;
import app.model.AirportIdent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SpokenText {

    public final static Pattern alnumPattern = Pattern.compile("^[a-zA-Z0-9]+$");
    public final static Pattern alnumDashSpacePattern = Pattern.compile("^[a-zA-Z0-9\\-\\s]+$");
    /**
     * With matches() the whole string must start with a percent sign, contain at least one
     * character and end with a percent sign.
     */
    public final static Pattern percentPattern = Pattern.compile("\\%.+\\%$");
    public final static Pattern punctuationPattern = Pattern.compile("^[\\.,]$");
    /**
     * Used with matches(), so it accepts only a word that is exactly one uppercase letter, such as
     * "A" but not "AB".
     */
    public final static Pattern upperPattern = Pattern.compile("[A-Z]");
    public final static Pattern letterPattern = Pattern.compile("[A-Za-z]");
    /**
     * Optional digits, optional dots, then at least one digit: "350", "1.5" and ".5" match, but
     * "5." does not.
     */
    public final static Pattern decimalPattern = Pattern.compile("\\d*\\.*\\d+");
    public final static Pattern digitsPattern = Pattern.compile("[0-9]+");
    public final static Pattern wordSpacePattern = Pattern.compile("[A-Za-z]+\\s.+");
    /**
     * Two-digit month, day and year, the literal word "at", then 24-hour hours and minutes, always
     * with US symbols.
     */
    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd/yy 'at' HH:mm", Locale.US);
    /**
     * Indexed by letter minus 'A', so only uppercase A to Z map here; the X entry holds a space.
     */
    public static String[] natoWords =
            {"Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot", "Golf",
                    "Hotel", "India", "Juliet", "Kilo", "Lima", "Mike", "November",
                    "Oscar", "Papa", "Quebec", "Romeo", "Sierra", "Tango", "Uniform",
                    "Victor", "Whiskey", "X Ray", "Yankee", "Zulu"};
    /**
     * Runs parallel to natoWords, so the same index gives the pronunciation guide for that letter.
     */
    public static String[] natoPronunciations =
            {"AL-fuh", "BRAH-voh", "CHAR-lee", "DEL-tuh", "EK-oh", "FOKS-trot", "Golf",
                    "hoh-TELL", "IN-dee-uh", "JOO-lee-ET", "KEE-loh", "LEE-muh", "Myke",
                    "noh-VEM-ber", "OS-kar", "PAH-puh", "keh-beck", "ROH-mee-oh", "see-ER-uh",
                    "TANG-goh", "YOU-nee-form", "VIK-ter", "WIS-kee", "EKS-ray", "YANG-kee",
                    "ZOO-loo"};
    /**
     * Indexed by digit value; 3, 5 and 9 use the radio forms Tree, Fife and Niner.
     */
    public static String[] digitWords =
            {"Zero", "One", "Two", "Tree", "Four", "Fife", "Six", "Seven", "Eight", "Niner"};
    public static char[] callsignLetters = {'A', 'B', 'C', 'D', 'E', 'F', 'G',
            'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T',
            'U', 'V', 'W', 'X', 'Y', 'Z'};

    /**
     * Strips leading and trailing characters outside the accepted set; for example "  (N123)."
     * becomes "N123". Null input, or input with no accepted character, ends in the catch block and
     * returns "".
     */
    public static String trimToAlnum(String s) {
        try {
            int start = 0;
            for (; start < s.length(); start++) {
                char ch = s.charAt(start);
                // The range 'A' to 'z' also admits the ASCII characters between the two cases,
                // such as '_' and '^', so these are kept as well.
                if ((ch >= 'A' & ch <= 'z') | (ch >= '0' & ch <= '9')) {
                    break;
                }
            }
            int end = s.length() - 1;
            for (; end >= 0; end--) {
                char ch = s.charAt(end);
                if ((ch >= 'A' & ch <= 'z') | (ch >= '0' & ch <= '9')) {
                    break;
                }
            }
            // When nothing matched, start equals the length and end is -1, so substring throws and
            // the catch returns "".
            s = s.substring(start, end + 1);
        } catch (Exception e) {
            return "";
        }
        return s;
    }

    /**
     * Reads a sentence aloud: a lone capital becomes its NATO word, a pure digit run is phrased as
     * an altitude-style number, a decimal is read digit by digit, and any other word passes
     * through unchanged.
     */
    public static String speakNumbers(String text) {
        // The word-to-zero replacements leave the space before them, so "5 thousand" becomes the
        // two tokens "5" and "000" and not "5000".
        String[] words = text.trim().replace("hundred", "00").replace("thousand", "000").replace(",", "").split(" ");
        StringBuilder b = new StringBuilder();
        for (String word : words) {
            if (upperPattern.matcher(word).matches()) b.append(phoneticLetter(word) + " ");
            else if (digitsPattern.matcher(word).matches()) {
                // A digit run too long for an int makes parseInt throw, so the raw digits are
                // kept.
                try {
                    if (Integer.parseInt(word) >= 0) b.append(numberToSpeech(word, "FAA") + " ");
                } catch (Exception e) {
                    b.append(word + " ");
                }
            } else if (decimalPattern.matcher(word).matches()) b.append(spellToken(word) + " ");
            else b.append(word + " ");
        }
        // Drops the single trailing space; input of "" still yields one " " to remove, so the
        // result is "".
        b.setLength(b.length() - 1);
        return b.toString();
    }

    /**
     * Cleans the text to digits by mapping spoken digit words and stripping every remaining
     * letter; "niner" first becomes "9r" through the "nine" rule, and the stray r is then removed.
     * A text left with no digits makes parseInt throw NumberFormatException.
     */
    public static String numberToSpeech(String text, String unit) {
        if (text.isEmpty()) return "";
        String digits = text.replace("hundred", "00").replace("thousand", "000")
                .replace(" ", "").replace(",", "")
                .replaceAll("one", "1").replaceAll("two", "2").replaceAll("three", "3")
                .replaceAll("tree", "3").replaceAll("four", "4").replaceAll("five", "5")
                .replaceAll("fife", "5").replaceAll("six", "6").replaceAll("seven", "7")
                .replaceAll("eight", "8").replaceAll("nine", "9").replaceAll("niner", "9")
                .replaceAll("zero", "0").replaceAll("[A-Za-z]", "");
        StringBuilder b = new StringBuilder();
        int iDigits = Integer.parseInt(digits);
        // ICAO reads values from 10000 up as a flight level built from the first three digits;
        // every other unit waits until 18000.
        if (unit.equalsIgnoreCase("ICAO")) {
            if (iDigits < 10000)
                b.append(new NumberWords.DecimalConverter().convertLong(iDigits) + " ");
            else if (iDigits >= 10000) {
                b.append("flight level ");
                b.append(digitWord(digits.substring(0, 1)) + " ");
                b.append(digitWord(digits.substring(1, 2)) + " ");
                b.append(digitWord(digits.substring(2, 3)) + " ");
            }
        } else if (iDigits < 10000)
            b.append(new NumberWords.DecimalConverter().convertLong(iDigits) + " ");
        else if (iDigits >= 10000 && iDigits < 18000) {
            // Example 12500: "One Two thousand Fife hundred". The hundred part is skipped when the
            // third digit is 0, so 12000 gives "One Two thousand".
            b.append(digitWord(digits.substring(0, 1)) + " ");
            b.append(digitWord(digits.substring(1, 2)) + " ");
            b.append("thousand ");
            if (Integer.parseInt(digits.substring(2, 3)) > 0) {
                b.append(digitWord(digits.substring(2, 3)) + " ");
                b.append("hundred ");
            }
        } else if (iDigits >= 18000) {
            // Example 18000 gives "flight level One Eight Zero"; only the first three digits are
            // spoken.
            b.append("flight level ");
            b.append(digitWord(digits.substring(0, 1)) + " ");
            b.append(digitWord(digits.substring(1, 2)) + " ");
            b.append(digitWord(digits.substring(2, 3)) + " ");
        }
        // capitalizeWords then uppercases only the first letter, giving "Flight level One Eight
        // Zero".
        b.setLength(b.length() - 1);
        return capitalizeWords(b.toString());
    }

    /**
     * Spells each character as a NATO or digit word followed by a space, so the result ends in a
     * space. Characters that are neither letters nor digits are copied without a space, and
     * lowercase letters pass through unchanged because phoneticLetter only maps capitals.
     */
    public static String spellOutDigits(String segment, boolean suffixOnly) {
        StringBuilder b = new StringBuilder();
        segment = segment.trim();
        int startIndex = 0;
        // In suffix mode everything before the last space is the name part. It is spelled only
        // when it holds at most 3 characters, counting one extra when a hyphen was present, and is
        // otherwise kept as written: "Delta 123" gives "Delta One Tree... " with the full digit
        // spelling "One Two Tree ".
        if (suffixOnly) {
            int hyphenCount = 0;
            if (segment.contains("-")) {
                segment = segment.replace("-", " ");
                hyphenCount = 1;
            }
            String wordGroup = "";
            if (segment.contains(" "))
                wordGroup = segment.substring(0, segment.lastIndexOf(" "));
            else wordGroup = segment;
            int digitCount = wordGroup.replaceAll(" ", "").length() + hyphenCount;
            if (digitCount <= 3) {
                for (int i = startIndex; i < wordGroup.length(); i++) {
                    String token = wordGroup.substring(i, i + 1);
                    if (letterPattern.matcher(token).matches()) {
                        b.append(phoneticLetter(token));
                        b.append(" ");
                    } else if (digitsPattern.matcher(token).matches()) {
                        b.append(digitWord(token));
                        b.append(" ");
                    } else b.append(wordGroup.charAt(i));
                }
            } else {
                b.append(wordGroup);
                b.append(" ");
            }
            // Without a space, the name part was already the whole segment, so the method returns
            // before it would be spelled a second time.
            startIndex = segment.lastIndexOf(" ") + 1;
            if (startIndex == 0) return b.toString();
        }
        for (int i = startIndex; i < segment.length(); i++) {
            String token = segment.substring(i, i + 1);
            if (letterPattern.matcher(token).matches()) {
                b.append(phoneticLetter(token));
                b.append(" ");
            } else if (digitsPattern.matcher(token).matches()) {
                b.append(digitWord(token));
                b.append(" ");
            } else b.append(segment.charAt(i));
        }
        return b.toString();
    }

    /**
     * Unlike speakNumbers, plain digit runs also match decimalPattern here, so "350" is read digit
     * by digit as "Tree Fife Zero".
     */
    public static String speakNumericTokens(String text) {
        String[] words = text.split(" ");
        StringBuilder b = new StringBuilder();
        for (String word : words) {
            if (upperPattern.matcher(word).matches()) b.append(phoneticLetter(word) + " ");
            else if (decimalPattern.matcher(word).matches()) b.append(spellToken(word) + " ");
            else b.append(word + " ");
        }
        b.setLength(b.length() - 1);
        return b.toString();
    }

    /**
     * Each space-separated chunk is lowercased before lookup, so the map keys must be lowercase,
     * and unmapped chunks come out lowercased. A null map simply lowercases every chunk.
     */
    public static String applyReplacements(HashMap<String, String> map, String string) {
        StringBuilder sb = new StringBuilder();
        String[] chunks = string.split(" ");
        for (String chunk : chunks) {
            String key = SpokenText.lowerCase(chunk);
            if (map != null && map.containsKey(key)) {
                sb.append(map.get(key));
            } else {
                sb.append(key);
            }
            sb.append(" ");
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * "minimal" and any unrecognised key both give 1; matching ignores case, and a null key
     * throws.
     */
    public static Integer complexityLevel(String complexityKey) {
        Integer complexity = 1;
        if (complexityKey.equalsIgnoreCase("minimal")) return complexity;
        else if (complexityKey.equalsIgnoreCase("some")) return 3;
        else if (complexityKey.equalsIgnoreCase("complex")) return 6;
        return complexity;
    }

    /**
     * Expects only digits and dots: "1.5" becomes "One point Fife". Any other character would
     * index outside digitWords.
     */
    private static String spellToken(String token) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) == '.') builder.append("point");
            else {
                builder.append(digitWord(token.substring(i, i + 1)));
            }
            if (i < token.length() - 1) builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * The loop bound shrinks as zeros are added, so "7" becomes "007" and "42" becomes "042";
     * strings of three or more characters are returned unchanged.
     */
    public static String padLeftZeros(String str) {
        if (str.length() < 3) {
            for (int i = 0; i <= 3 - str.length(); i++) {
                str = "0" + str;
            }
        }
        return str;
    }

    /**
     * Example 3725 seconds: 1 hour, 2 minutes and 5 seconds give "01:02:05". The hours field
     * appears only when it is non-zero, so 65 gives "01:05".
     */
    public static String formatDuration(long seconds) {
        long hours = 0;
        long minutes = 0;
        long secs = seconds % 60;
        minutes = seconds / 60;
        minutes = minutes % 60;
        hours = seconds / 60 / 60;
        StringBuilder b = new StringBuilder();
        if (hours > 0) {
            if (hours < 10) b.append("0");
            b.append(hours);
            b.append(":");
        }
        if (minutes < 10) b.append("0");
        b.append(minutes);
        b.append(":");
        if (secs < 10) b.append("0");
        b.append(secs);
        return (b.toString());
    }

    /**
     * The input is lowercased before the lookup, so the set must hold lowercase words; a null set
     * or null input gives false.
     */
    public static boolean containsWord(HashSet<String> set, String input) {
        if (set != null && input != null) return set.contains(SpokenText.lowerCase(input));
        else return false;
    }

    /**
     * Only the first non-space character is mapped, so "Bob" gives "Bravo". Lowercase letters,
     * digits and symbols index outside the table, the exception is swallowed, and the
     * space-stripped input is returned.
     */
    public static String phoneticLetter(String str) {
        if (str != null && !str.isEmpty()) {
            str = str.replace(" ", "");
            char ch = str.charAt(0);
            try {
                str = natoWords[ch - 'A'];
            } catch (Exception e) {
            }
        }
        return str;
    }

    /**
     * Builds three candidate spoken forms of a segment, all lowercased, with symbols other than
     * letters, digits, dots and spaces removed and each dot read as "point".
     */
    public static String[] splitNumberForms(String segment) {
        String[] result = new String[3];
        result[0] = digitsToWords(segment);
        // Index 2 replaces runs of zeros with scale words before spelling, so "300" reads as tree
        // followed by hundred.
        result[2] = segment.replace("000", " thousand");
        result[2] = result[2].replace("00", " hundred");
        result[2] = digitsToWords(result[2]);
        result[1] = "";
        // Index 1 phrases each decimal-looking token with the number converter and keeps other
        // tokens as they are.
        NumberWords.NumberConverter num2Words = new NumberWords.DecimalConverter();
        String[] tokens = segment.split(" ");
        for (String token : tokens) {
            if (decimalPattern.matcher(token).matches()) {
                result[1] += num2Words.convert(token);
            } else result[1] += token;
            result[1] += " ";
        }
        result[1] = result[1].trim();
        // Runs after all three forms are built, so index 0 for "1.5" ends as "one point fife".
        for (int i = 0; i < 3; i++) {
            result[i] = SpokenText.lowerCase(result[i]);
            result[i] = result[i].replaceAll("[^a-zA-Z0-9\\. ]", "");
            result[i] = result[i].replace(".", "point ");
        }
        return result;
    }

    /**
     * Replaces without adding spaces: "1.5" becomes "1point5".
     */
    public static String spellPunctuation(String segment) {
        segment = segment.replace(".", "point");
        segment = segment.replace(":", "colon");
        return segment;
    }

    /**
     * Precondition: the first non-space character must be a digit. Anything else falls outside
     * digitWords and throws, because there is no catch here.
     */
    private static String digitWord(String str) {
        if (str != null && !str.isEmpty()) {
            str = str.replace(" ", "");
            char ch = str.charAt(0);
            str = digitWords[ch - '0'];
        }
        return str;
    }

    /**
     * Cuts the segment into groups of size digits from the right, so the leftmost group may be
     * shorter: "123" in pairs gives "1" and "23". size must be positive, otherwise i never
     * decreases.
     */
    public static String groupDigits(String segment, int size) {
        if (segment == null || segment.isEmpty()) return segment;
        var list = new ArrayList<String>();
        // Each time a short leftmost slice is taken, the loop also prints a line to standard
        // output.
        for (int i = segment.length(); i >= 0; i -= size) {
            String subSection = "";
            if (i - size < 0) {
                System.out.println("i - groupSize is " + (i - size));
                subSection = segment.substring(0, i);
            } else subSection = segment.substring(i - size, i);
            if (!subSection.isEmpty()) list.add(subSection);
        }
        NumberWords.NumberConverter num2Words = new NumberWords.DecimalConverter();
        var b = new StringBuilder();
        Collections.reverse(list);
        for (int i = 0; i < list.size(); i++) {
            String group = list.get(i);
            // Every group after the first that starts with a zero is read with a leading "oh", as
            // the number words drop that zero: "1205" in pairs gives twelve oh fife.
            if (i > 0 && group.length() > 1 && group.startsWith("0")) {
                b.append("oh ");
            }
            b.append(num2Words.convert(group) + " ");
        }
        segment = b.toString().trim();
        return segment;
    }

    /**
     * Fills aircraftSpec.byCode in place from its label parsed as a JSON object, but only when the
     * map is null or empty and the label is non-empty. Later calls return the cached map. Nested
     * objects stay as org.json values, and malformed JSON is rethrown as IllegalArgumentException.
     */
    public static HashMap parseJsonMap(AircraftSpec aircraftSpec) {
        if ((aircraftSpec.byCode == null || aircraftSpec.byCode.isEmpty()) && aircraftSpec.label != null && !aircraftSpec.label.isEmpty()) {
            if (aircraftSpec.byCode == null) aircraftSpec.byCode = new HashMap();
            try {
                JSONObject json = new JSONObject(aircraftSpec.label);
                Iterator i = json.keys();
                while (i.hasNext()) {
                    String key = (String) i.next();
                    Object value = json.get(key);
                    aircraftSpec.byCode.put(key, value);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return aircraftSpec.byCode;
    }

    /**
     * With suffixOnly, only the last three characters are spelled: "N123AB" gives "Tree Alpha
     * Bravo ". The result keeps a trailing space.
     */
    public static String spellOutSuffix(String segment, boolean suffixOnly) {
        if (segment == null) return "";
        if (suffixOnly && segment.length() > 3) {
            segment = segment.substring(segment.length() - 3);
        }
        StringBuilder b = new StringBuilder();
        int startIndex = 0;
        for (int i = startIndex; i < segment.length(); i++) {
            String token = segment.substring(i, i + 1);
            if (letterPattern.matcher(token).matches()) {
                b.append(phoneticLetter(token));
                b.append(" ");
            } else if (digitsPattern.matcher(token).matches()) {
                b.append(digitWord(token));
                b.append(" ");
            } else b.append(segment.charAt(i));
        }
        return b.toString();
    }

    /**
     * Builds an optional random airline prefix plus a number part chosen by the flags, and wraps
     * the text in an AirportIdent.
     */
    public static AirportIdent generateCallsign(ArrayList<String> airlineCodes, String airlineCode, String numericAirlineCode, int digitsToUse, String digitTypesToUse) {
        StringBuilder b = new StringBuilder();
        // Seeded from the clock, so two calls in the same millisecond produce the same callsign.
        Random random = new Random(System.currentTimeMillis());
        boolean numericOnly = false;
        // numericOnly is true only for the string "true", ignoring case.
        if (numericAirlineCode != null && !numericAirlineCode.equalsIgnoreCase("false") && numericAirlineCode.equalsIgnoreCase("true")) {
            numericOnly = true;
        }
        if (airlineCodes != null && airlineCodes.size() > 0) {
            b.append(airlineCodes.get(random.nextInt(airlineCodes.size())));
            b.append(" ");
        }
        // An explicit airlineCode wins over all number rules. If no branch applies, for example a
        // digit type given with a null code list, only the prefix, if any, is returned.
        if (airlineCode != null) {
            b.append(airlineCode);
        } else if (numericOnly && digitTypesToUse == null) {
            b.append(random.nextInt(10, 99));
        } else if (airlineCodes != null && digitTypesToUse != null && !digitTypesToUse.equalsIgnoreCase("fiveAlphanumeric")) {
            // The upper bounds are exclusive. "fourDigits" gives 1000 to 1998, "threeDigits" 100
            // to 998 and "twoDigits" 10 to 98, while any other type falls through to the fixed
            // value 10.
            int fourDigitNumber = digitTypesToUse.equalsIgnoreCase("fourDigits") ? random.nextInt(1000, 1999) : 10;
            int threeDigitNumber = digitTypesToUse.equalsIgnoreCase("threeDigits") ? random.nextInt(100, 999) : fourDigitNumber;
            b.append(digitTypesToUse.equalsIgnoreCase("twoDigits") ? random.nextInt(10, 99) : threeDigitNumber);
        } else if ((!numericOnly && digitTypesToUse == null) || (digitTypesToUse != null && digitTypesToUse.equalsIgnoreCase("fiveAlphanumeric"))) {
            // Picks one of three shapes with equal chance: three digits, five digits, or four
            // digits plus a letter, each with a non-zero first digit.
            int n = random.nextInt(3);
            switch (n) {
                case 0:
                    b.append(random.nextInt(9) + 1); // no zeros
                    for (int i = 0; i < 2; i++) {
                        b.append(random.nextInt(10));
                    }
                    break;
                case 1:
                    b.append(random.nextInt(9) + 1);
                    for (int i = 0; i < 4; i++) {
                        b.append(random.nextInt(10));
                    }
                    break;
                case 2:
                    b.append(random.nextInt(9) + 1);
                    for (int i = 0; i < 3; i++) {
                        b.append(random.nextInt(10));
                    }
                    b.append(callsignLetters[random.nextInt(callsignLetters.length)]);
                    break;
            }
        }
        return new AirportIdent(b.toString());
    }

    /**
     * Rewrites the caller's list in place, so other references to it see the change: "." becomes
     * "full stop" and "mm" in any case becomes "2000".
     */
    public static void normalizeTokens(ArrayList<String> tokens) {
        ArrayList<String> result = new ArrayList();
        for (String token : tokens) {
            if (token.equalsIgnoreCase(".")) {
                result.add("full stop");
            } else if (token.equalsIgnoreCase("mm")) {
                result.add("2000");
            } else result.add(token);
        }
        tokens.clear();
        tokens.addAll(result);
    }

    /**
     * Only the radio forms tree, fife and niner are recognised, so "three", "five" and "nine" stay
     * as words. Replacements also apply inside longer words, so "someone" becomes "some1".
     */
    public static String normalizeDigitWords(String segment) {
        segment = SpokenText.lowerCase(segment);
        segment = segment.replaceAll("one", "1");
        segment = segment.replaceAll("two", "2");
        segment = segment.replaceAll("tree", "3");
        segment = segment.replaceAll("four", "4");
        segment = segment.replaceAll("fife", "5");
        segment = segment.replaceAll("six", "6");
        segment = segment.replaceAll("seven", "7");
        segment = segment.replaceAll("eight", "8");
        segment = segment.replaceAll("niner", "9");
        segment = segment.replaceAll("zero", "0");
        return segment.trim();
    }

    /**
     * Each digit becomes its word plus a space, so "120" gives "one two zero". The replacement
     * words hold no digits, which keeps the later passes from rewriting earlier output.
     */
    public static String digitsToWords(String word) {
        word = word.replaceAll("1", "one ");
        word = word.replaceAll("2", "two ");
        word = word.replaceAll("3", "tree ");
        word = word.replaceAll("4", "four ");
        word = word.replaceAll("5", "fife ");
        word = word.replaceAll("6", "six ");
        word = word.replaceAll("7", "seven ");
        word = word.replaceAll("8", "eight ");
        word = word.replaceAll("9", "niner ");
        word = word.replaceAll("0", "zero ");
        return word.trim();
    }

    /**
     * Drops everything up to and including the first space; without a space, the whole string is
     * kept.
     */
    public static String trimCallsignPrefix(String callsign) {
        if (callsign == null) return callsign;
        try {
            callsign = callsign.substring(callsign.indexOf(" ") + 1).strip();
            int digitCount = 0;
            for (int i = 0; i < callsign.length(); i++) {
                if (SpokenText.digitsPattern.matcher(callsign.substring(i, i + 1)).matches())
                    digitCount++;
            }
            // Example: "UAL 5" gives "05", while "UAL 123" keeps "123".
            if (digitCount < 2) callsign = "0" + callsign;
        } catch (Exception e) {
            return callsign;
        }

        return callsign;
    }

    /**
     * Inside a hyphenated word, a part of any length other than 1 turns the hyphens into spaces
     * ("runway-27" becomes "runway 27"). Otherwise the hyphens are removed ("A-B-C" becomes
     * "ABC"). Rebuilt text keeps a trailing space.
     */
    public static String splitHyphens(String text) {
        if (text.contains("-")) {
            StringBuilder builder = new StringBuilder();
            String[] words = text.split(" ");
            for (String word : words) {
                if (word.contains("-")) {
                    String[] splits = word.split("-");
                    for (String s : splits) {
                        if (s.length() != 1) {
                            word = word.replace("-", " ");
                            break;
                        }
                    }
                    word = word.replace("-", "");
                }
                builder.append(word);
                builder.append(" ");
            }
            text = builder.toString();
        }
        return text;
    }

    /**
     * Keeps only the last three characters of the final group, taken after the last hyphen when
     * one exists, otherwise after the last space. "Delta 1234" gives "234" when plain, otherwise
     * "Delta ", a space and "234". Groups shorter than three characters, or text with neither
     * separator, are returned unchanged.
     */
    public static String extractLastGroup(String text, boolean plain) {
        Random rand = new Random(System.currentTimeMillis());
        try {
            if (!text.contains(" ") && !text.contains("-")) return text;
            String number = "", suffix = "";
            if (text.contains(" ")) {
                number = text.substring(text.lastIndexOf(" ") + 1);
                suffix = text.substring(0, text.lastIndexOf(" ") + 1);
            }
            if (text.contains("-")) {
                number = text.substring(text.lastIndexOf("-") + 1);
                suffix = text.substring(0, text.lastIndexOf("-") + 1);
            }
            if (number.length() >= 3) {
                number = number.substring(number.length() - 3);
                if (plain) return number.trim();
                text = suffix + " " + number.trim();
            } else return text;
        } catch (Exception e) {
            return text;
        }
        return text;
    }

    public static String toCleanString(Object o) {
        return stripNonWordChars(o.toString());
    }

    /**
     * Trims, then removes everything except ASCII letters, digits and underscore: "N-12 A" becomes
     * "N12A".
     */
    public static String stripNonWordChars(String input) {
        Pattern PATTERN = Pattern.compile("[^A-Za-z0-9_]");
        input = input.trim();
        return PATTERN.matcher(input).replaceAll("");
    }

    /*
    Returns a lowercase version of the given string using Locale.US.
     */
    public static String lowerCase(String input) {
        // The fixed locale keeps results independent of the default locale; under a Turkish
        // default, for example, "I" would lower to a dotless i. Null input throws.
        return input.toLowerCase(Locale.US);
    }

    /**
     * Changes case only at sentence starts: it uppercases the first character and the next
     * non-space character after a dot, and turns underscores into spaces. "a.b c" gives "A.B c",
     * and a space not after a dot does not trigger capitals.
     */
    public static String capitalizeWords(String input) {
        try {
            if (input == null) return null;
            input = input.trim().replace("_", " ");
            StringBuilder b = new StringBuilder();
            boolean isNext = true;
            char[] chars = input.toCharArray();
            for (char c : chars) {
                if(isNext) {
                    b.append(Character.toUpperCase(c));
                    if(Character.isWhitespace(c) || c == '.') isNext = true;
                    else isNext = false;
                }
                else {
                    b.append(c);
                    if(c == '.') isNext = true;
                }
            }
            return b.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uppercases the first letter after each space and lowercases the rest: "hELLO wORLD" gives
     * "Hello World".
     */
    public static String titleCase(final String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        final StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;
        for (char c : input.toCharArray()) {
            if (Character.isSpaceChar(c)) {
                nextTitleCase = true;
            } else if (nextTitleCase) {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            } else {
                c = Character.toLowerCase(c);
            }
            titleCase.append(c);
        }
        return titleCase.toString();
    }

    /*
     * Returns an uppercase version of the given string using Locale.US.
     */
    public static String upperCase(String input) {
        // Null input throws.
        return input.toUpperCase(Locale.US);
    }


}
