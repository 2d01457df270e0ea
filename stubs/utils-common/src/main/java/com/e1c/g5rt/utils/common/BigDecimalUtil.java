package com.e1c.g5rt.utils.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the module com.e1c.g5rt.utils.common, which can't be had: decimal helpers.
 */
public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * The value without trailing zeros of its fraction and never with a negative scale, so that
     * equal numbers have one form: 1.50 and 1.5 give 1.5, 1E+2 gives 100.
     */
    public static BigDecimal normalize(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /**
     * The greatest integer not above the value, normalized.
     */
    public static BigDecimal floor(BigDecimal value) {
        return normalize(value.setScale(0, RoundingMode.FLOOR));
    }
}
