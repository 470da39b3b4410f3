/*
 * Moves one shared index along a character sequence. getInstance resets the index to zero, and the
 * other methods then read or advance it, stopping at the content length or the limit given. All
 * callers share one instance, so any getInstance call resets the position for every holder.
 */
package lordano.utils.parse;

/**
 * Class represents a cursor moving about a string
 */
public class TextCursor {

    private int index;
    private static TextCursor instance;

    private TextCursor(){
    }

    public static TextCursor getInstance(){
        if(instance == null) instance = new TextCursor();
        instance.index = 0;
        return instance;
    }

    public final int getIndex(){
        return index;
    }

    public final void setIndex(int index){
        this.index = index;
    }

    public final boolean hasNext(CharSequence content) {
        return index < content.length();
    }

    public final char next(CharSequence content){
        // No bounds check here; call hasNext first, as charAt fails past the end.
        return content.charAt(index++);
    }

    /**
     * Returns true while an unskipped character remains, false once the end is reached.
     */
    public final boolean skip(char character, CharSequence content){
        int len = content.length();

        while(index < len && content.charAt(index) == character)
            index += 1;

        return (index < len);
    }

    public final boolean skip(CharSet set, CharSequence content){
        int len = content.length();
        while((index < len) && set.contains(content.charAt(index)))
            index += 1;

        return (index < len);
    }


      public final void increment(){

        this.index++;
    }

    public final void increment(int howMuch){
        this.index += howMuch;
    }

     /**
      * Returns the index of the first whitespace, or limit if none; limit must not exceed the
      * length of buf.
      */
     public final int skipToWhiteSpace(CharSequence buf, int limit) {
        while( index < limit && (!CharSet.WHITESPACES.contains(buf.charAt(index)))) index++;

        return index;
    }

    public final int skipWhiteSpace(CharSequence buf, int limit) {

        while( index < limit && CharSet.WHITESPACES.contains(buf.charAt(index)) ) index++;
        return index;
    }

}
