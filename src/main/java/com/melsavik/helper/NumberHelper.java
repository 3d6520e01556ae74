/*
 * Rounds a Double either to a formatted String (round) or back to a Double (roundDouble). Both
 * pick a step from a decimal code and a direction from a mode code. Decimal codes 0, 3 and 4 let
 * DecimalFormat round to 0, 1 or 2 decimals, with the mode applied through setRoundingMode. Codes
 * 1 and 2 first snap the value to halves or quarters by integer arithmetic on hundredths, then
 * format it with a default DecimalFormat. A missing or non-positive mode, or a missing decimal
 * code, falls back to two decimals.
 */
package com.melsavik.helper;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberHelper  {

    public static final String DECIMAL_FORMAT_0_DECIMALS = "0";
    public static final String DECIMAL_FORMAT_1_DECIMALS = "0.#";
    public static final String DECIMAL_FORMAT_2_DECIMALS = "0.##";

    /**
     * Mode codes: 1 maps to RoundingMode.UP, 2 to DOWN and 3 to HALF_UP. Any other positive code
     * leaves DecimalFormat's default rounding in place, and makes the snapping helpers return the
     * truncated hundredths unchanged.
     */
    private static final int ROUNDING_MODE_UP = 1;
    private static final int ROUNDING_MODE_DOWN = 2;
    private static final int ROUNDING_MODE_CLOSEST = 3;

    /**
     * Decimal codes are not in step order: 0 means whole numbers, 3 one decimal and 4 two
     * decimals, while 1 snaps to halves and 2 to quarters.
     */
    private static final int ROUNDING_DECIMAL_0_DECIMALS = 0;
    private static final int ROUNDING_DECIMAL_1_DECIMALS = 3;
    private static final int ROUNDING_DECIMAL_1_2_DECIMALS = 1;
    private static final int ROUNDING_DECIMAL_1_4_DECIMALS = 2;
    private static final int ROUNDING_DECIMAL_2_DECIMALS = 4;

    /**
     * Returns null only for a null number. Codes 1 and 2 rewrite number before formatting; the
     * other known codes leave it as is and round inside DecimalFormat.
     */
    public static String round(Double number, Integer roundingMode, Integer roundingDecimal) {
        DecimalFormat df;

        if (number == null) {
            return null;
        } else if (roundingMode == null || roundingMode <= 0 || roundingDecimal == null) {
            // This fallback keeps DecimalFormat's default HALF_EVEN rounding, unlike roundDouble's
            // fallback, which sets HALF_UP, so the two can differ on ties.
            df = new DecimalFormat(DECIMAL_FORMAT_2_DECIMALS);
            return df.format(number);
        }

        switch (roundingDecimal) {
            case ROUNDING_DECIMAL_1_4_DECIMALS:
                number = roundingDecimal1_4( number,  roundingMode);
                df = new DecimalFormat();
                break;

            case ROUNDING_DECIMAL_1_2_DECIMALS:
                number = roundingDecimal1_2( number,  roundingMode);
                df = new DecimalFormat();
                break;

            case ROUNDING_DECIMAL_1_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_1_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            case ROUNDING_DECIMAL_2_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_2_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            case ROUNDING_DECIMAL_0_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_0_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            // An unknown decimal code formats the unrounded value with the locale's default
            // pattern.
            default:
                df = new DecimalFormat();
                break;
        }

        return df.format(number);
    }

    /**
     * Uses the same dispatch as round, but parses the formatted text back with the same
     * DecimalFormat, so the result is the rounded double. Returns null for a null number or when
     * parsing fails.
     */
    public static Double roundDouble(Double number, Integer roundingMode, Integer roundingDecimal) {
        DecimalFormat df;
        Double roundedNumberDouble;

        if (number == null) {
            return null;
        } else if (roundingMode == null || roundingMode <= 0 || roundingDecimal == null) {
            df = new DecimalFormat(DECIMAL_FORMAT_2_DECIMALS);
            // Unlike round's fallback, this one rounds ties half up.
            df.setRoundingMode(RoundingMode.HALF_UP);
            try {
                roundedNumberDouble = df.parse(df.format(number)).doubleValue();
                return roundedNumberDouble;
            } catch (Exception e) {
                return null;
            }
        }

        switch (roundingDecimal) {
            case ROUNDING_DECIMAL_1_4_DECIMALS:
                number = roundingDecimal1_4(number,  roundingMode);
                df = new DecimalFormat();
                break;

            case ROUNDING_DECIMAL_1_2_DECIMALS:
                number = roundingDecimal1_2( number,  roundingMode);
                df = new DecimalFormat();
                break;

            case ROUNDING_DECIMAL_1_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_1_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            case ROUNDING_DECIMAL_2_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_2_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            case ROUNDING_DECIMAL_0_DECIMALS:
                df = new DecimalFormat(DECIMAL_FORMAT_0_DECIMALS);
                setRoundingMode(df, roundingMode);
                break;

            default:
                df = new DecimalFormat();
                break;
        }

        try {
            // Parsing with the formatter that produced the text keeps its decimal and grouping
            // separators consistent in any locale.
            roundedNumberDouble = df.parse(df.format(number)).doubleValue();
        } catch (Exception e) {
            return null;
        }

        return roundedNumberDouble;
    }

    /**
     * Codes other than 1, 2 and 3 leave the format's current rounding mode untouched.
     */
    private static void setRoundingMode(DecimalFormat df, Integer roundingMode) {
        switch (roundingMode) {
            case ROUNDING_MODE_UP:
                df.setRoundingMode(RoundingMode.UP);
                break;
            case ROUNDING_MODE_DOWN:
                df.setRoundingMode(RoundingMode.DOWN);
                break;
            case ROUNDING_MODE_CLOSEST:
                df.setRoundingMode(RoundingMode.HALF_UP);
                break;
        }
    }

    /**
     * Snaps to a multiple of 0.5 by working on whole hundredths. The cast keeps only whole
     * hundredths, so digits past the second decimal never affect the step. Example 3.75:
     * hundredths 375, remainder 75, giving 4.0 for modes 1 and 3 and 3.5 for mode 2.
     */
    private static Double roundingDecimal1_2(Double number, int roundingMode) {
        Integer int_number = (int) (number * 100);
        Integer mod_100 = (int_number % 100);
        switch (roundingMode) {
            case ROUNDING_MODE_UP:
                // A remainder of 0 matches neither branch, so mode 1 leaves a whole number
                // unchanged; a remainder of exactly 50 stays at .5.
                if ((mod_100 <= 50) && (mod_100 > 0)) {
                    int_number = int_number - mod_100 + 50;
                } else if (mod_100 > 50)
                    int_number = int_number - mod_100 + 100;
                break;


            case ROUNDING_MODE_DOWN:
                // Mode 2 drops to the lower half step: remainders 0–49 go to the whole number and
                // 50–99 go to .5.
                if (mod_100 <= 49) {
                    int_number = int_number - mod_100;
                } else {
                    int_number = int_number - mod_100 + 50;
                }
                break;

            case ROUNDING_MODE_CLOSEST:
                // Mode 3 splits at 25 and 75 hundredths: 0–24 go down, 25–74 go to .5 and 75–99 go
                // up.
                if (mod_100 <= 24) {
                    int_number = int_number - mod_100;
                } else if (mod_100 <= 74) {
                    int_number = int_number - mod_100 + 50;
                } else {
                    int_number = int_number - mod_100 + 100;
                }
                break;
        }

        return (double)(int_number/100f);
    }

    /**
     * Uses the same scheme with 0.25 steps. Example 3.125: hundredths 312, remainder 12, giving
     * 3.25 for mode 1 and 3.0 for modes 2 and 3.
     */
    private static Double roundingDecimal1_4(Double number, int roundingMode) {
        Integer int_number = (int) (number * 100);
        Integer mod_100 = (int_number % 100);
        switch (roundingMode) {
            case ROUNDING_MODE_UP:
                if (mod_100 != 0) {
                    if (mod_100 <= 25) {
                        int_number = int_number - mod_100 + 25;
                    } else if (mod_100 <= 50) {
                        int_number = int_number - mod_100 + 50;
                    } else if (mod_100 <= 75) {
                        int_number = int_number - mod_100 + 75;
                    } else if (mod_100 > 75) {
                        int_number = int_number - mod_100 + 100;
                    }
                }
                break;


            case ROUNDING_MODE_DOWN:
                if (mod_100 < 25) {
                    int_number = int_number - mod_100;
                } else if (mod_100 < 50) {
                    int_number = int_number - mod_100 + 25;
                } else if (mod_100 < 75) {
                    int_number = int_number - mod_100 + 50;
                } else {
                    int_number = int_number - mod_100 + 75;
                }
                break;

            case ROUNDING_MODE_CLOSEST:
                // Mode 3 rounds at the midpoints between steps: 12/13, 37/38, 62/63 and 87/88
                // hundredths.
                if (mod_100 <= 12) {
                    int_number = int_number - mod_100;
                } else if (mod_100 <= 37) {
                    int_number = int_number - mod_100 + 25;
                } else if (mod_100 <= 62) {
                    int_number = int_number - mod_100 + 50;
                } else if (mod_100 <= 87) {
                    int_number = int_number - mod_100 + 75;
                } else {
                    int_number = int_number - mod_100 + 100;
                }
                break;
        }

        return (int_number / 100.0);
    }

}
