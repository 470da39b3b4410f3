package lordano.utils.parse;

/**
 * A fixed set of characters, for TextCursor.
 */
public class CharSet {

    public static final CharSet WHITESPACES = new CharSet(" \t\n\r\f");

    private final String chars;

    public CharSet(String chars) {
        this.chars = chars;
    }

    public final boolean contains(char c) {
        return chars.indexOf(c) >= 0;
    }
}
