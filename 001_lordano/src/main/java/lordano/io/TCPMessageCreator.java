package lordano.io;

/**
 * Generic interface for creators of messages based on the internal
 * parameters specified by the external receiving component.
 */
public interface TCPMessageCreator {
    
    /**
     * These are the messageType values for createMessage.
     */
    public static final int ROUTINE_LIST_MSG = 0;
    public static final int ACQUISITION_MSG = 1;
    
    public byte[] createMessage(int messageType);

    public void setParameter(String key);
}
