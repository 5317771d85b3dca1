/*
 * Formats 1.67 with the pattern "00.0" and prints it, giving "value : 01.7" in a locale that uses
 * a dot as decimal separator.
 */
package com.ixnebex.netpulsemain.utils;

import java.text.DecimalFormat;

public final class TestKt {
    public static void main() {
        double value = 1.67;
        String numberFormat = "00.0";
        String formattedValue = "value : " + new DecimalFormat(numberFormat).format(value);
        System.out.print(formattedValue);
    }
    public static void main(String[] args) {
        TestKt.main();
    }
}
