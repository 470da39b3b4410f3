package lordano.utils.parse;

/**
 * Reads a number from text between the cursor position and a last index (inclusive), then moves
 * the cursor past it. Malformed text throws NumberFormatException.
 */
public class NumberTypeFormat {

    public static double parseDouble(CharSequence text, TextCursor cur, int last) {
        return Double.parseDouble(take(text, cur, last));
    }

    public static int parseInt(CharSequence text, int radix, TextCursor cur, int last) {
        return Integer.parseInt(take(text, cur, last), radix);
    }

    private static String take(CharSequence text, TextCursor cur, int last) {
        String token = text.subSequence(cur.getIndex(), last + 1).toString().trim();
        cur.setIndex(last + 1);
        return token;
    }
}
