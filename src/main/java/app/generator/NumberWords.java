/*
 * Spells decimal numbers as English words. DecimalConverter strips the sign and splits off the
 * fraction. ScaleGroupConverter then splits the integer digits recursively at exponents 63, 60 and
 * so on down to 3. HundredsConverter, TensConverter and UnitsConverter spell each three-digit
 * group. Scale words such as thousand, million, tenth or hundredth come from the shared scales
 * table through NamingScale, and the static defaultScale, read at every conversion, picks the
 * short-scale or long-scale column (billion versus milliard). Every converter works on a digit
 * string, and convertLong formats a long first.
 */
package app.generator;

public abstract class NumberWords {

    /**
     * Pairs an exponent of ten with its names: index 0 holds the short-scale word and index 1 the
     * long-scale word, so NamingScale can pick one by its ordinal.
     */
    public static class ScaleEntry {
        private int exponent;
        private String[] names;

        public int getExponent() {
            return exponent;
        }

        /**
         * The index must be 0 or 1, since every table entry holds exactly two names; NamingScale
         * passes its ordinal here.
         */
        public String getName2(int longVariant) {
            return names[longVariant];
        }

        private ScaleEntry(int e, String... n) {
            exponent = e;
            names = n;
        }
    }

    /**
     * Ordered from exponent 63 down to -26. Positive exponents name integer groups: 2 for hundred,
     * then every third power from 3 to 63. Negative exponents name fractions by digit count, so -3
     * is thousandth. The two columns differ from exponent 9 upward, where the long scale uses the
     * -illiard names.
     */
    private static ScaleEntry[] scales = new ScaleEntry[]{
            new ScaleEntry(63, "vigintillion", "decilliard"),
            new ScaleEntry(60, "novemdecillion", "decillion"),
            new ScaleEntry(57, "octodecillion", "nonilliard"),
            new ScaleEntry(54, "septendecillion", "nonillion"),
            new ScaleEntry(51, "sexdecillion", "octilliard"),
            new ScaleEntry(48, "quindecillion", "octillion"),
            new ScaleEntry(45, "quattuordecillion", "septilliard"),
            new ScaleEntry(42, "tredecillion", "septillion"),
            new ScaleEntry(39, "duodecillion", "sextilliard"),
            new ScaleEntry(36, "undecillion", "sextillion"),
            new ScaleEntry(33, "decillion", "quintilliard"),
            new ScaleEntry(30, "nonillion", "quintillion"),
            new ScaleEntry(27, "octillion", "quadrilliard"),
            new ScaleEntry(24, "septillion", "quadrillion"),
            new ScaleEntry(21, "sextillion", "trilliard"),
            new ScaleEntry(18, "quintillion", "trillion"),
            new ScaleEntry(15, "quadrillion", "billiard"),
            new ScaleEntry(12, "trillion", "billion"),
            new ScaleEntry(9, "billion", "milliard"),
            new ScaleEntry(6, "million", "million"),
            new ScaleEntry(3, "thousand", "thousand"),
            new ScaleEntry(2, "hundred", "hundred"),
            new ScaleEntry(-1, "tenth", "tenth"),
            new ScaleEntry(-2, "hundredth", "hundredth"),
            new ScaleEntry(-3, "thousandth", "thousandth"),
            new ScaleEntry(-4, "ten-thousandth", "ten-thousandth"),
            new ScaleEntry(-5, "hundred-thousandth", "hundred-thousandth"),
            new ScaleEntry(-6, "millionth", "millionth"),
            new ScaleEntry(-7, "ten-millionth", "ten-millionth"),
            new ScaleEntry(-8, "hundred-millionth", "hundred-millionth"),
            new ScaleEntry(-9, "billionth", "milliardth"),
            new ScaleEntry(-10, "ten-billionth", "ten-milliardth"),
            new ScaleEntry(-11, "hundred-billionth", "hundred-milliardth"),
            new ScaleEntry(-12, "trillionth", "billionth"),
            new ScaleEntry(-13, "ten-trillionth", "ten-billionth"),
            new ScaleEntry(-14, "hundred-trillionth", "hundred-billionth"),
            new ScaleEntry(-15, "quadrillionth", "billiardth"),
            new ScaleEntry(-16, "ten-quadrillionth", "ten-billiardth"),
            new ScaleEntry(-17, "hundred-quadrillionth", "hundred-billiardth"),
            new ScaleEntry(-18, "quintillionth", "trillionth"),
            new ScaleEntry(-19, "ten-quintillionth", "ten-trillionth"),
            new ScaleEntry(-20, "hundred-quintillionth", "hundred-trillionth"),
            new ScaleEntry(-21, "sextillionth", "trilliardth"),
            new ScaleEntry(-22, "ten-sextillionth", "ten-trilliardth"),
            new ScaleEntry(-23, "hundred-sextillionth", "hundred-trilliardth"),
            new ScaleEntry(-24, "septillionth", "quadrillionth"),
            new ScaleEntry(-25, "ten-septillionth", "ten-quadrillionth"),
            new ScaleEntry(-26, "hundred-septillionth", "hundred-quadrillionth")};

    /**
     * Shared and mutable: every converter reads it at conversion time, so assigning LONG changes
     * later output for all callers, for example 10^9 from billion to milliard.
     */
    public static NamingScale defaultScale = NamingScale.SHORT;

    public enum NamingScale {
        SHORT, LONG;

        /**
         * Scans the table in order and returns the first entry whose exponent equals the argument.
         * Exponents missing from the table, such as 1 or 4, give an empty string rather than an
         * error.
         */
        public String getName(int exponent) {
            String result = "";
            for (ScaleEntry entry : getScales()) {
                if (entry.getExponent() == exponent) {
                    // ordinal() doubles as the column index: SHORT reads names[0] and LONG reads
                    // names[1], so reordering the constants would swap the columns.
                    result = entry.getName2(ordinal());
                    break;
                }
            }

            return result;
        }
    }

    static ScaleEntry[] getScales() {
        return scales;
    }

    /**
     * Spells only the values 1 to 19. It reads the last two of the last three digits, and 0 or 20
     * to 99 give an empty string, leaving tens to TensConverter.
     */
    public static class UnitsConverter extends NumberConverter {

        /**
         * Indexed by value minus one, so index 0 is one and index 18 is nineteen.
         */
        private static final String[] unitWords = new String[]{
                "one", "two", "tree", "four", "fife", "six", "seven", "eight", "niner",
                "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
                "seventeen", "eighteen", "nineteen"
        };

        @Override
        public String convert(String value) {
            final StringBuilder words = new StringBuilder();
            // Keeps at most the last three digits, so "4512" parses as 512. The string must be a
            // non-empty run of decimal digits for Integer.valueOf to succeed.
            int v = value.length() > 3 ? Integer.valueOf(value.substring(value.length() - 3), 10) : Integer.valueOf(value, 10);
            int unitsVal = v % 100;
            int index = -1;
            // Both branches reduce to unitsVal - 1 for 1 to 19, and 0 gives -1. For 20 or more,
            // index stays -1. Example: 512 gives unitsVal 12, index 11, "twelve".
            if (unitsVal < 10) {
                index = unitsVal % 10;
                index--;
            } else if (unitsVal < 20) {
                index = unitsVal % 20;
                index--;
            }
            // -1 means nothing to say, which yields an empty result for 0 and for 20 to 99.
            if (index != -1 && index < unitWords.length) {
                words.append(unitWords[index]);
            }

            return words.toString();
        }

    }

    /**
     * Spells the last two of the last three digits and hyphenates a tens word with a non-zero
     * unit: 47 gives forty-seven, 30 gives thirty, 13 gives thirteen and 0 gives an empty string.
     */
    public static class TensConverter extends NumberConverter {

        private static final String[] tensWords = new String[]{
                "twenty", "thirty", "forty", "fifty",
                "sixty", "seventy", "eighty", "ninety"
        };

        private UnitsConverter unitsConverter = new UnitsConverter();

        @Override
        public String convert(String value) {
            final StringBuilder words = new StringBuilder();

            int v = value.length() > 3 ? Integer.valueOf(value.substring(value.length() - 3), 10) : Integer.valueOf(value, 10);
            int tensVal = v % 100;
            boolean dashRequired = false;
            int unitsval;
            if (tensVal >= 20) {
                // A tens digit of 2 maps to index 0 (twenty), up to 9 at index 7 (ninety).
                int index = (tensVal / 10) - 2;

                words.append(tensWords[index]);

                unitsval = tensVal % 10;

                dashRequired = true;
            } else {
                // Below 20 the modulo leaves the value unchanged, so the whole 1 to 19 range goes
                // to UnitsConverter.
                unitsval = tensVal % 20;
            }

            if (unitsval != 0) {
                // Only a value with a tens word gets the hyphen; teens and single units are
                // appended bare.
                if (dashRequired) {
                    words.append("-");
                }

                words.append(unitsConverter.convertLong(unitsval));
            }

            return words.toString();
        }

    }

    /**
     * Spells one three-digit group as the hundreds digit, the scale word for exponent 2, then the
     * tens part: 305 gives "tree hundred fife" and 40 gives "forty".
     */
    public static class HundredsConverter extends NumberConverter {

        private int hundredScaleIndex = 2;

        private UnitsConverter unitsConverter = new UnitsConverter();
        private TensConverter tensConverter = new TensConverter();

        @Override
        public String convert(String value) {
            final StringBuilder result = new StringBuilder();
            // An empty string counts as zero, so ScaleGroupConverter can pass an empty high part.
            // Longer input keeps its last four digits and the modulo below cuts them to three, so
            // "12345" becomes 2345, then 345.
            int v = (value.isEmpty()) ? 0 : (value.length() > 4) ?
                    Integer.valueOf(value.substring(value.length() - 4), 10) :
                    Integer.valueOf(value, 10);
            v = v % 1000;
            if (v >= 100) {
                result.append(unitsConverter.convertLong(v / 100));
                result.append(" ");
                result.append(NumberWords.defaultScale.getName(hundredScaleIndex));
            }

            String tensStr = tensConverter.convertLong(v % 100);

            // The space goes in only when both a hundreds part and a tens part exist, so 300 gives
            // "tree hundred" with no trailing space.
            if (!tensStr.isEmpty() && v >= 100) {
                result.append(" ");
            }

            result.append(tensStr);

            return result.toString();
        }

    }

    /**
     * Splits a digit string at a fixed exponent. Digits above the last groupSize digits are spelt
     * by the hundreds converter and followed by the scale word; the rest goes to the next smaller
     * level. Size 63 builds a chain of 21 levels, 63, 60 and so on down to 3, ending at the
     * hundreds converter.
     */
    public static class ScaleGroupConverter extends NumberConverter {

        private HundredsConverter hundredsConverter = new HundredsConverter();
        private NumberConverter lowerConverter;

        private int groupSize;

        /**
         * Each level recurses with size - 3 until the size is 3 or less, where the hundreds
         * converter takes over; size 9 builds 9, then 6, then 3, then hundreds.
         */
        public ScaleGroupConverter(int size) {
            if (size <= 3) {
                lowerConverter = hundredsConverter;
            } else {
                lowerConverter = new ScaleGroupConverter(size - 3);
            }
            groupSize = size;
        }

        @Override
        public String convert(String value) {
            final StringBuilder sb = new StringBuilder();

            String high = "";
            String low = "";
            // Example at size 6 with "1234567": offset 1 gives high "1" and low "234567",
            // producing "one million" followed by the size-3 level's "two hundred thirty-four
            // thousand fife hundred sixty-seven". Shorter input goes wholly to the lower level.
            if (value.length() >= getGroupSize()) {
                int offset = value.length() - getGroupSize();
                high = value.substring(0, offset);
                low = value.substring(offset);
            } else {
                low = value;
            }

            // The hundreds converter keeps only the last three digits of high, so each level names
            // at most three digits before its scale word. An all-zero group such as "000" gives an
            // empty string.
            String highResult = getHundredsConverter().convert(high);
            String lowResult = getLowerConverter().convert(low);

            // An empty high result drops the scale word as well, so "1000000" reads "one million"
            // with no "thousand" for its zero group.
            if (!highResult.isEmpty()) {
                sb.append(highResult);
                sb.append(" ");
                sb.append(getScaleName());
                if (!lowResult.isEmpty()) {
                    sb.append(" ");
                }
            }

            if (!lowResult.isEmpty()) {
                sb.append(lowResult);
            }

            return sb.toString();
        }

        protected NumberConverter getHundredsConverter() {
            return hundredsConverter;
        }

        protected NumberConverter getLowerConverter() {
            return lowerConverter;
        }

        public int getGroupSize() {
            return groupSize;
        }

        /**
         * Uses the group size as the exponent, so 3 reads thousand and 9 reads billion or
         * milliard, depending on defaultScale.
         */
        public String getScaleName() {
            return NumberWords.defaultScale.getName(getGroupSize());
        }
    }

    /**
     * Base of the converter chain: subclasses implement convert on decimal digit strings, and
     * convertLong formats a long with Long.toString before delegating.
     */
    public static abstract class NumberConverter {
        public String convertLong(long value) {
            return convert(Long.toString(value));
        }

        public abstract String convert(String value);
    }

    /**
     * Handles the sign and the fraction around the integer chain. The same 63-exponent chain
     * spells both the integer part and the digits after the point, so the fraction reads as a
     * whole number followed by a fractional scale word.
     */
    public static class DecimalConverter extends NumberConverter {

        private static String minusWord = "minus";
        private static String andWord = "and";
        private static String zeroWord = "zero";

        /**
         * Covers integer parts of up to 66 digits: the top level splits off what lies above 63
         * digits and spells at most three of those.
         */
        private NumberConverter integerConverter = new ScaleGroupConverter(63);

        @Override
        public String convert(String value) {
            String intValue = value;
            boolean negative = false;

            // Only one leading minus is recognised, and it is stripped before the value is split
            // at the point.
            if (value.startsWith("-")) {
                negative = true;
                intValue = value.substring(1);
            }

            // Splits at the first point. A value without one leaves remainder null, and no
            // fraction clause is written.
            int decimalPosition = intValue.indexOf(".");
            String remainder = null;
            if (decimalPosition >= 0) {
                remainder = intValue.substring(decimalPosition + 1);
                intValue = intValue.substring(0, decimalPosition);
            }

            StringBuilder absWords = new StringBuilder();
            // An empty integer part, as in ".5", passes down the chain as empty strings and comes
            // back empty; the next step turns that into zero.
            String intWords = integerConverter.convert(intValue);

            // A zero integer part becomes "zero" and keeps the sign, so "-0.5" reads "minus zero
            // and fife tenth".
            if (intWords.isEmpty()) {
                intWords = zeroWord;
            }
            if (negative) {
                intWords = minusWord.concat(" ").concat(intWords);
            }

            absWords.append(intWords);

            // A trailing point, as in "7.", leaves an empty remainder and produces just "seven".
            if (remainder != null && !remainder.isEmpty()) {
                String decWords = integerConverter.convert(remainder);
                // The fraction name comes from the count of fraction digits, so "12.05" gives
                // "twelve and fife hundredth". The table has names for 1 to 26 digits, and getName
                // gives an empty string beyond that.
                absWords.append(" ").append(andWord).append(" ").append(decWords)
                        .append(" ").append(defaultScale.getName(-remainder.length()));
            }

            return absWords.toString();
        }

    }

}
