/*
 * Replaces Czech accented letters in a string with their plain base letters, one character at a
 * time, and leaves every other character unchanged.
 */
package lorlarex.cz.utils;

import java.util.HashMap;

public class AccentRemoval {

    /**
     * Maps each accented letter to its base letter; any character without an entry passes through
     * as is.
     */
    private static final HashMap<Character, Character> accents = new HashMap<Character, Character>() {{
        put('Ě', 'E');
        put('Š', 'S');
        put('Č', 'C');
        put('Ř', 'R');
        put('Ž', 'Z');
        put('Ý', 'Y');
        put('Á', 'A');
        put('Í', 'I');
        put('É', 'E');
        put('Ú', 'U');
        put('Ď', 'D');
        put('Ť', 'T');
        put('Ň', 'N');
        put('ě', 'e');
        put('š', 's');
        put('č', 'c');
        put('ř', 'r');
        put('ž', 'z');
        put('ý', 'y');
        put('á', 'a');
        put('í', 'i');
        put('é', 'e');
        put('ú', 'u');
        put('ů', 'u');
        put('ť', 't');
        put('ď', 'd');
    }};

    /**
     * Example: "Říčany" maps Ř to R, í to i and č to c, giving "Ricany"; a null text throws on
     * toCharArray.
     */
    public static String removeAccents(String text) {
        char[] result = text.toCharArray();
        for (int i = 0; i < result.length; i++) {
            Character replacement = accents.get(result[i]);
            if (replacement != null) result[i] = replacement;
        }
        return new String(result);
    }

}
