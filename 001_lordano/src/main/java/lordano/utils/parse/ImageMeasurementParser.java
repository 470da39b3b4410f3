/*
 * Contract for turning measurement text into a parsed object, failing with FileReadException.
 */
package lordano.utils.parse;

public interface ImageMeasurementParser 
{
    public Object parseData(String data) throws FileReadException;
}
