package lordano.io;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Category;

/**
 * Singleton that routes every message received by DataSourceClient to a single DataReceptor.
 */
public class ClientDataHandler  {
    private static Category logger = Category.getInstance(ClientDataHandler.class.getName());
    private static ClientDataHandler instance;    
    private DataReceptor receptor;
    
    private ClientDataHandler() {
        // Creating this instance also creates the DataSourceClient instance and subscribes to its
        // data events.
        registerListener();
    }
    
    /**
     * Returns the instance of the class.
     * @return ClientDataHandler - instance of the class
     */
    public static ClientDataHandler getInstance() {
       // Locks on the class object on every call, so only one instance is ever created.
       synchronized (ClientDataHandler.loadClass("lordano.io.ClientDataHandler")) {
            if (instance == null) {
                instance = new ClientDataHandler();
            }
         
        }
        
        return instance; 
    }
    
    /**
     * Sets the data receptor. All the inbound messages from the server will be forwarded to this object.
     * @param receptor - must implement DataReceptor interface.
     */
    public void setReceptor(DataReceptor receptor) {
        this.receptor = receptor;
    }
    
    /**
     * Returns the currently assigned receptor.
     * @return Object - implementing DataReceptor
     */
    public DataReceptor getReceptor() {
        return receptor;
    }
    
    /**
     * Send a client request to the server.
     */
    public void sendClientRequest(int option, String routineName) {
        // Only TARGET_MAIN and TARGET_BATCH are sent, and routineName is used only for
        // TARGET_BATCH. Nothing is sent if no message creator can be made.
        switch(option) {
            case DataSourceClient.TARGET_MAIN: {
                TCPMessageCreator mCreator = DataSourceClient.instance().getMeassageCreator();
                if (mCreator != null) {
                    byte[] request = mCreator.createMessage(option);
                    DataSourceClient.instance().addOutMessage(request);   
                }                
                break;
            }
            case DataSourceClient.TARGET_BATCH: {                
                TCPMessageCreator mCreator = DataSourceClient.instance().getMeassageCreator();
                if (mCreator != null) {
                    mCreator.setParameter(routineName);
                    byte[] request = mCreator.createMessage(option);
                    DataSourceClient.instance().addOutMessage(request);   
                } 
                break;
            }
            default: {
                // all other options are ignored
            }
        }
    }

    private void registerListener() {
        DataSourceClient.instance().addPropertyChangeListener(new PropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent evt) {
                // Runs on the receiver thread that fired the event, so the receptor's code runs
                // there too.
                if (evt.getPropertyName().equals(DataSourceClient.DATA_PROPERTY)) {
                    
                    // The message is taken off the queue before the receptor check. With no
                    // receptor set, it is dropped after the error is logged.
                    TCPByteMessage msg = DataSourceClient.instance().getInMessage();
                    
                    // re-route the data to appropriate destination
                    if (receptor != null && msg != null) {
                        receptor.receiveData(msg, msg.getMessageName());
                    } else {
                        logger.error("Problem routing the message from the client");
                        if (receptor == null) { logger.error("No message recepient is registered"); }
                        else if (msg==null) {logger.error("Received message is empty"); }
                    }
                           
               }                
            }
        });        
    }
    
    
	/** Loads a class with the given name and returns its class reference. */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException clsnfe) {
			throw new NoClassDefFoundError(clsnfe.getMessage());
		}
	}    
    
}
