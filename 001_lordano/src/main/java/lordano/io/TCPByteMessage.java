package lordano.io;

import java.io.InputStream;

/**
 * Generic interface to specify TCP message as byte array,
 * where the message header is specific to the given message,
 * so it is left to specific adapters to read it from the socket.
 * Upon reading the message byte array is being accessed at byte level.
 */

public interface TCPByteMessage {
    int getMessageLength();
    /**
     * Reads the message from the given stream.
     * Each message knows hows to read itself.
     */
    void readFrom(InputStream is);
    void setMessage(byte[] arr);
    boolean isValid();
    /**
     * String acronym, helpful to identify the given adapter
     */
    String getMessageName();
    public void stopMessageReader();
    /**
     * The message must know how to return itself,
     * including validation on message level
     */
    Object getMessageContent();
    long getTimeID();
    String getErrorText();
    public void setFixedParameter(double val);
}
