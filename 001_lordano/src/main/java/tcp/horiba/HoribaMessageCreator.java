package tcp.horiba;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

import lordano.io.TCPMessageCreator;

/**
 * Creates the requests to the measurement server: the list of its routines (ROUTINE_LIST_MSG) or
 * an acquisition with the routine given by setParameter (ACQUISITION_MSG). Every message is an int
 * with the number of bytes that follow, then the int message type and, for an acquisition, the
 * routine name (big-endian, names in modified UTF-8 as DataOutputStream writes them). The replies
 * have the same frame and are read by HoribaMessageReader.
 */
public class HoribaMessageCreator implements TCPMessageCreator {

    static Category logger = Category.getInstance(HoribaMessageCreator.class.getName());

    private String routine;

    /** null for an unknown type, or an acquisition without a routine */
    public byte[] createMessage(int messageType) {
        if (messageType != ROUTINE_LIST_MSG && messageType != ACQUISITION_MSG) {
            logger.error("Unknown message type " + messageType);
            return null;
        }
        if (messageType == ACQUISITION_MSG && routine == null) {
            logger.error("No routine is set for the acquisition");
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeInt(messageType);
            if (messageType == ACQUISITION_MSG)
                out.writeUTF(routine);
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            new DataOutputStream(msg).writeInt(body.size());
            body.writeTo(msg);
            return msg.toByteArray();
        } catch (IOException e) {
            // only a routine name longer than 65535 bytes gets here
            logger.error("Problem creating the message", e);
            return null;
        }
    }

    /** the routine to acquire */
    public void setParameter(String key) {
        routine = key;
    }
}
