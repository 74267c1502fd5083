/*
 * Static helpers that join strings and numbers and read a text view's current text as a String.
 */
package common.text;

import android.widget.TextView;

/**
 * Small string building and text field helpers.
 */
public class TextHelper {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String text, int number) {
        // The number is written in decimal: ("v", 3) gives "v3".
        return text + number;
    }

    /**
     * Appends both strings to the builder and returns its text.
     */
    public static String concat(StringBuilder builder, String first, String second) {
        // The builder is changed in place, so calling this twice on one builder returns both
        // pairs.
        return builder.append(first).append(second).toString();
    }

    public static String textOf(TextView view) {
        return view.getText().toString();
    }

    public static String trimmedText(TextView view) {
        // Leading and trailing whitespace and control characters up to the space character are
        // dropped.
        return view.getText().toString().trim();
    }
}
