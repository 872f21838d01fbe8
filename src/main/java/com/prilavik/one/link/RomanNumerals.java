/*
 * Converts a positive int to lowercase roman numerals by greedy subtraction, using a sorted map
 * that includes the subtractive pairs such as 900 and 4.
 */
package com.prilavik.one.link;

import java.util.TreeMap;

public class RomanNumerals {
    final static TreeMap<Integer, String> romanSymbols = new TreeMap<>();

    static {
        romanSymbols.put(1000, "m");
        romanSymbols.put(900, "cm");
        romanSymbols.put(500, "d");
        romanSymbols.put(400, "cd");
        romanSymbols.put(100, "c");
        romanSymbols.put(90, "xc");
        romanSymbols.put(50, "l");
        romanSymbols.put(40, "xl");
        romanSymbols.put(10, "x");
        romanSymbols.put(9, "ix");
        romanSymbols.put(5, "v");
        romanSymbols.put(4, "iv");
        romanSymbols.put(1, "i");
    }

    public static String toRoman(int number) {
        // floorKey gives the largest symbol value not above number. For 14 that is 10, so the
        // result is "x" + toRoman(4) = "xiv". Below 1 there is no floor key, and unboxing the null
        // throws NullPointerException.
        int l =  romanSymbols.floorKey(number);
        if ( number == l ) {
            return romanSymbols.get(number);
        }
        return romanSymbols.get(l) + toRoman(number-l);
    }
}
