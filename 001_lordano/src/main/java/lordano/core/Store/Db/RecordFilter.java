package lordano.core.Store.Db;

/**
 * Turns a record object into the form stored in the database and back.
 */
public interface RecordFilter {

    /**
     * @return the stored form of the object, or null when it cannot be encoded
     */
    public Object filterEncode(Object o);

    /**
     * @return the object of a stored form, or null when it cannot be decoded
     */
    public Object filterDecode(Object o);
}
