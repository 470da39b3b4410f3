package lordano.core.Store.Db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.log4j.Category;

/**
 * This class implements data byte-stream compression .
 */
public class ZipFilter implements RecordFilter {

    /**
     * log4j access.
     */
    private static Category log = Category.getInstance(
            "lordano.core.Store.Db.ZipFilter");

    /**
     * Inflates compressed byte array and then de- serializes the data.
     * @param o Object
     * @return Object
     */
    public Object filterDecode(Object o) {
        byte[] objectBytes = null;

        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        Object results = null;
        try {
            //inflate data
            objectBytes = inflate((ZipEncoded) o);
            // deserialize data
            bais = new ByteArrayInputStream(objectBytes);
            ois = new ObjectInputStream(bais);
            results = ois.readObject();

        } catch (IOException e) {
            log.error("Decoding problem", e);
        } catch (ClassNotFoundException cfe) {
            log.error("Decodong problem", cfe);
        }
        // On an IOException or a missing class, the error is only logged and null is returned.
        // filterEncode never encodes null, so a null here means decoding failed.
        return results;
    }

    /**
     * Serializes  and then deflates the data.
     * @param o Object
     * @return Object
     */
    public Object filterEncode(Object o) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream baos = null;
        byte[] objectBytes = null;
        //check if  correct input type
        if (!(o instanceof Serializable) && !(o instanceof Externalizable)) {
            // null fails both checks as well, so null input gives null rather than an encoded
            // record.
            return null;
        }
        try {
            //do serialization
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            // Flush before toByteArray so that bytes still held by the object stream reach baos.
            oos.flush();
        } catch (Exception exc) {
            log.error("encoding problem", exc);
            return null;
        }
        //do deflation
        objectBytes = baos.toByteArray();
        return deflate(objectBytes);
    }

    /**
     * This method does inflation of the compressed byte array
     * from the database.
     * @param ze ZipEncoded
     * @return byte[]
     */
    private byte[] inflate(ZipEncoded ze) {
        byte[] tmpbuff = null;
        byte[] input = ze.m_compressedData;
        // Create the decompressor and give it the data to decompress
        Inflater decompressor = new Inflater();

        decompressor.setInput(input, 0, input.length);
        // The buffer is sized from origSize, so the result has the serialized length that deflate
        // recorded.
        tmpbuff = new byte[ze.origSize];
        try {
            decompressor.inflate(tmpbuff);
        } catch (DataFormatException dfe) {
            log.error("decompression problem", dfe);
        }
        decompressor.end();
        return tmpbuff;
    }

    /**
     * This method does deflation of the serialized data.
     * @param in byte[]
     * @return ZipEncoded
     */
    private ZipEncoded deflate(byte[] in) {
        ZipEncoded ze = new ZipEncoded();
        // The output buffer is the size of the input and is reused for each deflate call
        // until the compressor has written all of its output.
        byte[] buff = new byte[in.length];
        int count = 0;
        // Create the compressor with the highest level of compression
        Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);

        compressor.setInput(in);
        compressor.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(in.length);
        while (!compressor.finished()) {
            count = compressor.deflate(buff);
            bos.write(buff, 0, count);
        }
        // reconstruct output array
        byte[] output = bos.toByteArray();
        count = output.length;
        log.info("byte Length= " + count);
        ze.m_compressedData = output;
        // origSize is the uncompressed length that inflate uses to size its buffer.
        ze.origSize = in.length;
        // end() frees the compressor's native memory; the Deflater is not used after this.
        compressor.end(); // indicate end of compression.
        return ze;
    }

}
