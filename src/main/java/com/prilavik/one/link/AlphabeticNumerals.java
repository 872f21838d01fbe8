/*
 * Converts a positive int into a lowercase bijective base-26 label, so 26 gives z and 27 gives aa;
 * zero or negative input returns an empty string.
 */
package com.prilavik.one.link;

public class AlphabeticNumerals {

    /**
     * Translates decimal numbers to spreadsheet column labels, 1 = a, 2 = b, etc.
     */
    public static String toAlphabeticLabel(int number) {
        char[] alphabet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
                'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        int base = alphabet.length;
        StringBuilder sb = new StringBuilder();
        while (number > 0) {
            // Worked example for 28: the remainder is 27 % 26 = 1, giving 'b', and number becomes
            // 27 / 26 = 1; the next pass has remainder 0, giving 'a', so the result is "ab".
            int remainder = (number - 1) % base;
            sb.insert(0, alphabet[remainder]);
            number = (number - remainder) / base;
        }
        return sb.toString();
    }
}
