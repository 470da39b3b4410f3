package lordano.io;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.utils.Handler;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;

/**
 * A Data source singleton class, for data exchange with the server via TCP/IP.
 * The data exchange itself is done by other objects which implement TCPByteMessage and TCPMessageCreator interfaces. It
 * means, that this client does not know what are send and what are received from the server.
 * The classes used to read and create messages are selected by the server type.
 *
 *
 */
public class DataSourceClient { 
    
    static Category logger = Category.getInstance(DataSourceClient.class.getName());

    public static String PORT_NUMBER = "client_port";
    public static String DATA_DESTINATION = "client_destination"; // defines the area where TCP/IP data are re-send to - the options are listed in DESTINATION_OPTIONS

    public static String DESTINATION_OPTION_MAIN = "Main_dialog";
    public static String DESTINATION_OPTION_BATCH = "Batch_dialog";
    public static String DESTINATION_OPTION_IMAGE = "Image_Dialog";
    public static String DESTINATION_OPTION_DYNAMIC = "Dynamic";
    
    /**
     * Index i names the destination of TARGET_* value i (0 to 3); setDestination checks against
     * this length.
     */
    public static String[] DESTINATION_OPTIONS = {DESTINATION_OPTION_MAIN, DESTINATION_OPTION_BATCH, DESTINATION_OPTION_IMAGE, DESTINATION_OPTION_DYNAMIC};
    
    public static final int TARGET_MAIN = 0;
    public static final int TARGET_BATCH = 1;
    public static final int TARGET_IMAGE = 2;
    public static final int TARGET_DYNAMIC = 3;

    // default server port
    public static final int DEFAULT_PORT=10000;

    /**
     * Milliseconds. This is both the sender's polling interval and the pause in stopClient, so a
     * change applies to both.
     */
    public static int SLEEP_TIME = 500;

    // the supported server types - currently no other is used
    public static int HORIBA_SERVER = 0;
 

    /** sole instance of this class */
    private static volatile DataSourceClient sharedInstance;

    /**
     * Static, so setServerType changes them for every user. The classes are loaded by name at run
     * time, and a new instance is made per message or request.
     */
    private static String readerClassName ="tcp.horiba.HoribaMessageReader";
    private static String creatorClassName ="tcp.horiba.HoribaMessageCreator";

    /** the input list of received messages */
    List inQueue;        

    /** the output list of byte[] vectors */
    private List outQueue;

    /** the port of the server */
    private int port;

    /** the host, on which server exists */
    private InetAddress host;

    /** the client socket of the application */
    private Socket socket = null;

    /** a sender instance */
    private Sender sender;

    /** a receiver instance */
    private Receiver receiver;
    
    
    private PropertyChangeSupport propertyChangeSupport;
    
    public static final String DATA_PROPERTY = "DATA_RECEIVED";
    
    private int destination;

    
    /** private constructor of the class */
    private DataSourceClient() {
        try {
            // Synchronized because the receiver and sender threads use these queues alongside the
            // callers' threads.
            inQueue = Collections.synchronizedList(new LinkedList());
            outQueue = Collections.synchronizedList(new LinkedList());    

            port = DataSourceClient.DEFAULT_PORT;
            // If this throws, the error is logged and host stays null; destination's default 0
            // already equals TARGET_MAIN.
            host = InetAddress.getLocalHost();
            destination = TARGET_MAIN;

        } catch (Exception e) {
            logger.error("Problem creating DataSourceClient instance - this should never happen", e);
        }
    }

    /** will return the instance of the class */
    public static DataSourceClient instance() {
        if (sharedInstance == null) {            
            synchronized (DataSourceClient.loadClass("lordano.io.DataSourceClient")) {
                // Checked again under the lock so that two threads passing the first check do not
                // both construct an instance.
                if (sharedInstance == null) {                    
                    sharedInstance = new DataSourceClient();
                }
            }
        }

        return sharedInstance;
    }
    
    public boolean setDestination(int value) {
        boolean ret = false;
        // Values of 4 and above return false and keep the current destination.
        if (value < DESTINATION_OPTIONS.length) {
            ret = true;
            destination = value;
        }
        return ret;
    }
    
    public int getDestination() {
        return destination;
    }

    public void setServerType(int type) {
        // Any other type leaves the current class names unchanged.
        if (type == HORIBA_SERVER) {
            readerClassName ="tcp.horiba.HoribaMessageReader";
            creatorClassName ="tcp.horiba.HoribaMessageCreator";
        }
    }
    
    public TCPMessageCreator getMeassageCreator() {
        TCPMessageCreator messageCreator = null;
        try {
            // A new creator on every call. On any failure null is returned, so callers must check
            // for it.
            messageCreator = (TCPMessageCreator)UtilsLeo.getInstanceFull(creatorClassName);
        } catch (Throwable e) {
            logger.error("Problem creating class instance- this should not happen", e);
        }
        return messageCreator; 
    }
    
    public synchronized boolean addOutMessage(byte[] value) {
        boolean ret = false;
        // Null or empty arrays are refused with false. Messages are sent in the order they are
        // added.
        if (value != null && value.length > 0) {
            outQueue.add(value);
            ret = true;
            logger.info("message was added");            
        } else {
            logger.info("NO message to add");
        }
        return ret;
    }
    
    public synchronized TCPByteMessage getInMessage() {
        TCPByteMessage ret = null;
        if (!inQueue.isEmpty()) {
            // Removing means each message reaches exactly one caller; null when the queue is
            // empty.
            ret = (TCPByteMessage)inQueue.remove(0);
        }
        return ret;
    }
    
    public synchronized boolean hasReceivedData() {
        return !inQueue.isEmpty();
    }


    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    public boolean setHost(String host) {
        boolean ret = true;
        try {
            this.host = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            ret = false;
            logger.error("Host: " + host +" was not found");
        }
        return ret;
    }

    public String getHost() {
        String ret ="";
        if (host != null) {
            ret = host.getHostName();
        }
        return ret;
    }

    public boolean startClient() throws IOException {
        boolean ret = false;
        
        // A second call while a socket exists returns false and starts nothing.
        if (socket == null) {
            // Blocks until connected or throws IOException. On a throw, socket stays null, so the
            // call can be retried.
            socket = new Socket(host, port);

            if (socket.isConnected()) {
                logger.info("Socket is connected to the server");
                //keep the conenction alive forever
                socket.setKeepAlive(true);
                ret = true;
            }
            else {
                logger.info("Socket is NOT connected");
            }
            
            if (ret) {
                // Both constructors take the socket's streams, so they must run after the socket
                // exists.
                sender = new Sender();            
                receiver = new Receiver();

                ThreadPool.instance().addRequest(sender);
                ThreadPool.instance().addRequest(receiver);
                
            }
        }
        return ret;
    }

    public void stopClient() throws IOException {
        // Flags are cleared first; the pause then gives the sender loop one SLEEP_TIME to notice
        // before the socket is closed.
        if(sender != null && sender.isRunning()) {
            sender.stop();
        }

        if(receiver != null && receiver.isRunning()) {
            receiver.stop();
        }

        try {
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException e) {
            logger.error("Problem sleeping thread", e);
        }


        if (socket !=null && !socket.isClosed()) {
            // Closing makes a read the receiver is blocked in throw; the receiver logs it and
            // leaves its loop because running is already false. Nulling the socket lets
            // startClient connect again.
            socket.close();
            socket = null;            
        }
        
    }
    
    public boolean isAlive() {
        return sender != null && sender.isRunning() && receiver!= null && receiver.isRunning() && socket != null && socket.isConnected(); 
    }

    /**
     * Support for reporting bound property changes for Object properties. This
     * method can be called when a bound property has changed and it will send
     * the appropriate PropertyChangeEvent to any registered
     * PropertyChangeListeners.
     * 
     * @param propertyName the property whose value has changed
     * @param oldValue the property's previous value
     * @param newValue the property's new value
     */
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (propertyChangeSupport == null) {
            // Without any registered listener there is nothing to notify.
            return;
        }
        
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);        
    }

    /**
     * Removes a PropertyChangeListener from the listener list. This removes a
     * PropertyChangeListener that was registered for the received data property.
     * 
     * @param listener The PropertyChangeListener to be removed
     */
    public synchronized void removePropertyChangeListener(
            PropertyChangeListener listener) {
        if (listener == null || propertyChangeSupport == null) {
            return;
        }

        // Listeners are only ever registered for DATA_PROPERTY, so removal uses the same name.
        propertyChangeSupport.removePropertyChangeListener(DATA_PROPERTY, listener);
    }

    /**
     * Add a PropertyChangeListener for a specific property. If listener is null,
     * no exception is thrown and no action is taken.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)  {
        if (listener == null) {
            return;
        }

        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(DATA_PROPERTY, listener);
    }        


    /**
     * A fresh reader is made for each message. Any failure to load or build it is rethrown as
     * ClassNotFoundException.
     */
    private TCPByteMessage newMessageReader() throws ClassNotFoundException {
        TCPByteMessage ret = null;

        try {
            ret = (TCPByteMessage)UtilsLeo.getInstanceFull(DataSourceClient.readerClassName);
        } catch (Throwable e) {
             logger.error("Problem creating message class", e);
            throw new ClassNotFoundException("class: " + DataSourceClient.readerClassName + " was not found or instantiated");
        }

        return ret;
    }

    class Receiver implements Runnable {

        /** the main socket data stream */
        InputStream input;
        volatile boolean running;

        TCPByteMessage currentMessage;

        public Receiver() throws IOException {
            // One buffered stream is kept for the whole connection, so bytes read ahead past one
            // message stay available to the next reader.
            input = new BufferedInputStream(socket.getInputStream());
            running = true;
        }

        public void run() {
            while(running) {
                try {
                    logger.info("Receiver loop started");
                    currentMessage = DataSourceClient.this.newMessageReader();
                    // Blocks until a message is read; stop() calls stopMessageReader on the reader
                    // in progress.
                    currentMessage.readFrom(input);

                    if (currentMessage.isValid()) {                
                        // Queued before the event fires, so a listener's getInMessage finds it.
                        inQueue.add(currentMessage);                    
                        logger.info("Added data to buffer");
                        
                        // Old and new values always differ, so PropertyChangeSupport never
                        // suppresses the event. Listeners run synchronously on this thread.
                        firePropertyChange(DATA_PROPERTY, false, true);
                        
                    } else {
                        logger.info("message HAS PROBLEM");  
                        // Nothing was read: the stream has ended or lost its place, so the loop ends.
                        if (currentMessage.getMessageLength() == 0)
                            running = false;
                    }
                    logger.info("receive completed loop");


                } catch (ClassNotFoundException e) {
                    // No reader can be made, so no message can be read: the loop ends.
                    logger.error("Problem reading the response", e);
                    running = false;
                } catch (Throwable e) {
                    // Any other failure is logged, and the loop carries on while running is true.
                    logger.error("Problem reading the response", e);
                }
            }
        }

        public void stop () {
            running = false;
            if (currentMessage != null) {
                currentMessage.stopMessageReader();
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

    class Sender implements Runnable {

        OutputStream output;
        volatile boolean running;

        public Sender() throws IOException {

            output = new BufferedOutputStream(socket.getOutputStream());
            running = true;
        }

        public void run() {
            while(running) {
                try {
                    logger.info("sender loop");              


                    // Polls every SLEEP_TIME ms. A queued message may wait that long before being
                    // sent, and stop is noticed within one sleep.
                    while   (   (outQueue.isEmpty()) 
                            &&  (running)   )
                        {
                        Thread.sleep(SLEEP_TIME);
                    }

                    if (running) {
                        logger.info("sender start process");

                        // Only this thread removes from outQueue, so the queue is still non-empty
                        // here; messages leave in FIFO order.
                        byte[] out = (byte[])outQueue.remove(0);
                        output.write(out);
                        // Flushed per message so it is not held back in the buffer.
                        output.flush();

                        logger.info("data is send");
                    }
                    
                } catch (Throwable e) {
                    logger.error("Problem sending data", e);
                }
            }
        }

        public void stop() {
            running = false;
        }
        
        public boolean isRunning() {
            return running;
        }


    }
    
	/** Loads a class with the given name and returns its class reference. */
	static Class loadClass(String className) {
		try {
			// For this name it gives the same Class as the class literal; a missing class becomes
			// an Error.
			return Class.forName(className);
		} catch (ClassNotFoundException clsnfe) {
            throw new NoClassDefFoundError(clsnfe.getMessage());
		}
	}

    /**
     * Stand-alone run: queues a ROUTINE_LIST_MSG request before connecting, and it is sent
     * once the sender starts. The listener is added first so no reply is missed.
     */
    public static void main(String[] arg) {
        Handler.instance().configureLog();
        
        try {
            final TCPMessageCreator messageCreator = (TCPMessageCreator)UtilsLeo.getInstanceFull("tcp.horiba.HoribaMessageCreator");
            final DataSourceClient client = DataSourceClient.instance();
            client.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt){
                    if (evt.getPropertyName().equals(DataSourceClient.DATA_PROPERTY)) {
                    
                        TCPByteMessage msg = client.getInMessage();
                        if (msg != null) {
                            logger.info("Has the message - new trying to read it");
                            String name = msg.getMessageName();
                            logger.info("Message name = "+name);
                            
                            // start processing according to the message !!!
                            if (name.equals("Receive routine list")) {
                                String[] result = (String[])msg.getMessageContent();                                
                                if (result != null) {
                                    logger.info("Results returned successfully");
                                    
                                    for (int i=0;i<result.length;i++) {logger.info("Routine name "+i+" = "+result[i]);}
                                    
                                    // request acquisition for the routines from the third entry on
                                    for (int i=2;i<result.length;i++) {
                                        logger.info("Adding acquisition command "+result[i]);
                                        messageCreator.setParameter(result[i]);
                                        byte[] mess = messageCreator.createMessage(TCPMessageCreator.ACQUISITION_MSG);
                                        client.addOutMessage(mess);
                                    }                                                                            
                                }
                            } else {
                                logger.info("Received measured data....");
                                
                                // Any message not named "Receive routine list" is read as an array
                                // of ElliPt.
                                ElliPt[] points = (ElliPt[])msg.getMessageContent();
                                if (points != null) {
                                    logger.info(points.length+"  measurement points are read");
                                    
                                    for(int i=0;i < points.length; i++) {
                                        logger.info("ElliPt["+i+"]= "+points[i].toString());
                                    }                        
                                }
                            }
                        }
                   }
                }
            });
            
            byte[] request = messageCreator.createMessage(TCPMessageCreator.ROUTINE_LIST_MSG);
            client.addOutMessage(request);
            
            client.startClient();
            
        }catch (Exception e) {
            logger.error("Problem running the client", e);
            
        }
    }

}
