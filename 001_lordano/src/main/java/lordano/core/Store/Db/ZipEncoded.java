package lordano.core.Store.Db;

import java.io.Serializable;

/**
 * Deflated bytes of a serialized record, as written by ZipFilter.
 */
public class ZipEncoded implements Serializable {

    private static final long serialVersionUID = -3528470176219964385L;

    byte[] m_compressedData;
    /** Length of the serialized record before deflation. */
    int origSize;
}
