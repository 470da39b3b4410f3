package lordano.io;

/**
 * ClientDataHandler calls this only with a non-null message, on the receiver thread.
 */
public interface DataReceptor {
    /**
     * Receive data from the server and executes automaticaly identifies the destination of the message
     * @param message
     * @param messageName
     */
    public void receiveData(Object message, String messageName);
}
