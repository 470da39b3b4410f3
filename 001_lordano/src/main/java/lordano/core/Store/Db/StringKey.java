/*
 * Wraps a string as a serializable key whose ordering, equality and hash all come from that
 * string, so keys with equal text are interchangeable in sorted searches.
 */
package lordano.core.Store.Db;

import java.io.Serializable;

/**
 * Record key of the database, ordered by its string.
 */
public class StringKey implements Comparable, Serializable {

    private static final long serialVersionUID = 6103375436281736547L;

    private String m_key;

    public StringKey(String key) {
        m_key = key;
    }

    /**
     * Comparing with anything other than a StringKey throws ClassCastException.
     */
    public int compareTo(Object o) {
        return m_key.compareTo(((StringKey) o).m_key);
    }

    public boolean equals(Object o) {
        return o instanceof StringKey && m_key.equals(((StringKey) o).m_key);
    }

    public int hashCode() {
        return m_key.hashCode();
    }

    public String toString() {
        return m_key;
    }
}
