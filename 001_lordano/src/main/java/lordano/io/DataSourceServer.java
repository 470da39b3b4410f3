/*
 * Runs one shared socket server with two listeners, the data listener on a chosen port and the
 * results listener on the next port up. Each listener accepts connections in a loop as a
 * thread-pool task and passes every socket to a started ConnectionHandler. Received items wait in
 * dataQueue, oldest at index 0, where callers take, inspect or remove them by position. Result
 * strings are queued with addResults and taken in order with getResults. Destination and action
 * settings live in a Properties object that is loaded once and read with fixed defaults.
 */
package lordano.io;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.ThreadPool;

public class DataSourceServer
{

	/*
	 * Architecture
	 *
	 * The DataServer is a socket based server that is responsible for receiving
	 * data from external sources, queueing it and making it available to the
	 * batch and measurement control instances.
	 * The Server starts two sockets on consecutive ports: One for receiving data
	 * and one for sending back calculation or measurement results.
	 *
	 */
	static Category log = Category.getInstance(DataSourceServer.class.getName());

	/**
	 * Declared volatile so the unlocked first check in instance() cannot see a partly built
	 * object.
	 */
	private static volatile DataSourceServer sharedInstance;
	public static int PORT = 8188;
	public static final String DATA_PROPERTY = "DATA_RECEIVED";
	public static String PORT_NUMBER = "port";
	public static String DATA_DESTINATION = "destination";
	public static String DESTINATION_OPTION_MAIN = "Main_dialog";
	public static String DESTINATION_OPTION_BATCH = "Batch_dialog";
	public static String DESTINATION_OPTION_IMAGE = "Image_Dialog";
	public static String[] DESTINATION_OPTIONS =
	 {
		 DESTINATION_OPTION_MAIN, DESTINATION_OPTION_BATCH, DESTINATION_OPTION_IMAGE
	 };
	public static String ACTION_DATA_OPTION = "Action Option";
	public static String ACTION_OPTION_LOAD = "Load Data";
	public static String ACTION_OPTION_STORE = "Keep On Data Server";
	public static String ACTION_OPTION_NOTIFY = "Keep and notify";
	public static String[] ACTION_OPTIONS =
	 {
		 ACTION_OPTION_LOAD, ACTION_OPTION_STORE, ACTION_OPTION_NOTIFY
	 };

	/**
	 * Port of the data listener; the results listener always uses port + 1, so 8188 gives 8188 and
	 * 8189.
	 */
	private int port;
	ServerSocket readerSocket;
	private ServerSocket resultsSocket;
	private StartListening readerListener;
	private StartListening resultsListener;
	/**
	 * Synchronized FIFO: getData removes index 0 and peekLastName reads the end, so index 0 is the
	 * oldest item. The name methods cast every element to TransmissionData.
	 */
	List dataQueue = Collections.synchronizedList(new LinkedList());
	private List resultsQueue = Collections.synchronizedList(new LinkedList());
	private boolean tfcRegistered;
	private Properties configProperties;
	private PropertyChangeSupport changeSupport;

	private DataSourceServer()
	{
		// Loaded once; setDestination and setAction change this same object, and
		// getConfigProperties hands it out directly, so any caller's changes are shared.
		configProperties = Handler.instance().loadDataServerProperties();
	}

	/**
	 * Used only as the lock object for creating the shared instance.
	 */
	static Class selfClass;

	/**
	 * Returns the shared instance of the class
	 */
	public static DataSourceServer instance()
	{
		// The unlocked check skips locking once the instance exists. The second check inside the
		// lock stops two threads that both passed the first check from building two instances.
		if (sharedInstance == null)
		{
			if (selfClass == null)
				selfClass = loadClass("lordano.io.DataSourceServer");
			synchronized (selfClass)
			{
				if (sharedInstance == null)
					sharedInstance = new DataSourceServer();
			}
		}
		return sharedInstance;
	}

	public void registerTFC()
	{
		tfcRegistered = true;
	}

	public boolean isTFCRegistered()
	{
		return tfcRegistered;
	}

	public String getDestination()
	{
		// Falls back to Main_dialog when the key was never set.
		return configProperties.getProperty(DATA_DESTINATION, DESTINATION_OPTION_MAIN);
	}

	public String getAction()
	{
		// Falls back to Load Data when the key was never set.
		return configProperties.getProperty(ACTION_DATA_OPTION, ACTION_OPTION_LOAD);
	}

	public Properties getConfigProperties()
	{
		return configProperties;
	}
	public void setDestination(String option)
	{
		configProperties.setProperty(DATA_DESTINATION, option);
	}

	public void setAction(String option)
	{
		configProperties.setProperty(ACTION_DATA_OPTION, option);
	}

	public boolean isAlive()
	{
		// Both sockets must be open; stopServer nulls the matching field, so stopping either
		// listener makes this false.
		return readerSocket != null && resultsSocket != null;
	}

	public int getPort()
	{
		return port;
	}

	public boolean startServer(int port)
	{
		this.port = port;
		// The && short-circuits, so the results listener is tried only if the data listener
		// opened. startServer(8188) opens 8188, then 8189.
		return startReaderServer(port) && startResultsServer(port + 1);
	}

	public boolean startReaderServer(int port)
	{
		boolean result = true;
		try
		{
			// A live listener prompts the user before it is replaced.
			if (readerSocket != null && readerListener != null && readerListener.isListening())
			{
				String mesg[] =
				 {
					 "Data server is currently active",
					 "And listening on port: " + String.valueOf(this.port), "Do you want to restart the server, anyway?"
				 };
				String[] options =
				 {
					 "Restart", "Cancel"
				 };
				int reply = Handler.instance().popOptionDialog(mesg, "Server status", "warning", options, options[1]);
				// Index 1 is "Cancel" in options, so the running server is left alone and false is
				// returned.
				if (reply == 1)
					return false;
				stopServer(readerSocket, readerListener);
			}
			// If the port is already bound, the IOException leaves readerSocket null, so no
			// listener task is queued below.
			readerSocket = new ServerSocket(port);
			log.info("Started server on " + port);
		}
		catch (java.io.IOException e)
		{
			log.error("Problem creating and starting  server", e);
			readerSocket = null;
			result = false;
		}

		if (readerSocket != null)
			ThreadPool.instance().addRequest(readerListener = new StartListening(readerSocket));
		return result;
	}

	public boolean startResultsServer(int port)
	{
		boolean result = true;
		try
		{
			if (resultsSocket != null && resultsListener != null && resultsListener.listening)
			{
				String mesg[] =
				 {
					 "Data server is currently active",
					 "And listening on port: " + String.valueOf(this.port), "Do you want to restart the server, anyway?"
				 };
				String[] options =
				 {
					 "Restart", "Cancel"
				 };
				int reply = Handler.instance().popOptionDialog(mesg, "Server status", "warning", options, options[1]);
				if (reply == 1)
					return false;
				stopServer(resultsSocket, resultsListener);
			}
			resultsSocket = new ServerSocket(port);
			log.info("Started results server on " + port);
		}
		catch (java.io.IOException e)
		{
			log.error("Problem creating and starting results server", e);
			result = false;
		}

		// Queued only when a socket exists.
		if (resultsSocket != null)
			ThreadPool.instance().addRequest(resultsListener = new StartListening(resultsSocket));
		return result;
	}

	/**
	 * Clears the loop flag first, then closes the socket. Closing makes a blocked accept() throw a
	 * SocketException, the loop catches it, sees the flag is false and exits.
	 */
	private void stopServer(ServerSocket server, StartListening listener)
	{
		try
		{
			if (listener != null && listener.isListening())
				listener.stopListening();
			if (server != null && !server.isClosed())
				server.close();
		}
		catch (Exception e)
		{
			log.error("Problem stopping server", e);
		}
		finally
		{
			// Fields are matched by identity, so only the pair that was passed in is reset.
			// Running in finally resets them even when close() throws.
			if (server == readerSocket)
			{
				readerSocket = null;
				readerListener = null;
			}
			if (server == resultsSocket)
			{
				resultsSocket = null;
				resultsListener = null;
			}
			listener = null;
			server = null;
		}
	}

	public void restartServers()
	{
		try
		{
			// Waits two seconds, then restarts the data listener before the results listener. An
			// exception, including an interrupt during the sleep, skips the remaining restarts and
			// is only logged.
			Thread.sleep(2000);
			restartReaderServer();
			restartResultsServer();
		}
		catch (Exception e)
		{
			log.error("Problem restarting servers", e);
		}
	}

	public void restartReaderServer()
	{
		stopServer(readerSocket, readerListener);
		// Reuses the stored port; restartResultsServer uses port + 1.
		startReaderServer(port);
	}

	public void restartResultsServer()
	{
		stopServer(resultsSocket, resultsListener);
		startResultsServer(port + 1);
	}

	public void kill()
	{
		stopServer(readerSocket, readerListener);
		stopServer(resultsSocket, resultsListener);
		// Once cleared, the next instance() call builds a new server and reloads the properties.
		sharedInstance = null;
	}

	/**
	 * Removes and returns the oldest item, or null when the queue is empty.
	 */
	public Object getData()
	{
		Object obj = null;
		if (!dataQueue.isEmpty())
			obj = dataQueue.remove(0);
		return obj;
	}

	public boolean hasData()
	{
		return !dataQueue.isEmpty();
	}

	public String getResults()
	{
		String data = null;
		if (!resultsQueue.isEmpty())
			data = (String)resultsQueue.remove(0);
		return data;
	}

	public boolean hasResults()
	{
		return !resultsQueue.isEmpty();
	}

	/**
	 * Returns null rather than an empty array when nothing is queued; names come out oldest first.
	 */
	public String[] getNamesArray()
	{
		String[] names = null;
		if (hasData())
		{
			names = new String[dataQueue.size()];
			int i = 0;
			for (Iterator iter = dataQueue.iterator(); iter.hasNext();)
			{
				names[ i] = ( (TransmissionData)iter.next()).getName();
				i++;
			}
		}
		return names;
	}

	/**
	 * peek at the name of the last data added to the queue. If the queue is empty,
	 * return null, otherwise return a string
	 * @return String name of last item
	 */
	public String peekLastName()
	{
		String name = null;
		if (!dataQueue.isEmpty())
		{
			TransmissionData tData = (TransmissionData)dataQueue.get(dataQueue.size() -
			 1);
			name = tData.getName();
		}
		return name;
	}

	/**
	 * peeks at any of the data in the queue without removing it
	 */
	public String peekName(int index)
	{
		String name = null;
		// An index equal to or above the size gives null instead of an exception.
		if (!dataQueue.isEmpty() && (index < dataQueue.size()))
		{
			TransmissionData tData = (TransmissionData)dataQueue.get(index);
			name = tData.getName();
		}
		return name;
	}

	public boolean removeData(int index)
	{
		boolean removed = false;
		// Returns false without changing anything when the index is at or past the end.
		if (!dataQueue.isEmpty() && (index < dataQueue.size()))
		{
			dataQueue.remove(index);
			removed = true;
		}
		return removed;
	}

	public Object getData(int index)
	{
		Object obj = null;
		// Reads without removing, unlike the no-argument getData.
		if (!dataQueue.isEmpty() && dataQueue.size() > index)
			obj = dataQueue.get(index);
		return obj;
	}

	public void addResults(String data)
	{
		resultsQueue.add(data);
		log.info("Data is added to data server");
	}

	protected void firePropertyChange(String propertyName, boolean oldBoolean,
	 boolean newBoolean)
	{
		// changeSupport is created only when the first listener is added, so with no listeners
		// this does nothing.
		if (changeSupport == null)
			return;
		changeSupport.firePropertyChange(propertyName, oldBoolean, newBoolean);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener
	 listener)
	{

		if (listener != null)
		{
			if (changeSupport != null)
			{
				changeSupport.removePropertyChangeListener(DATA_PROPERTY, listener);
			}
			return;
		}
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{

		if (listener == null)
			return;
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		// Listeners are registered only for DATA_PROPERTY, so they are notified only of changes
		// fired under that name.
		changeSupport.addPropertyChangeListener(DATA_PROPERTY, listener);
	}

	class StartListening implements Runnable
	{

		ServerSocket serverSocket;
		/**
		 * Volatile so a stopListening call from another thread is seen by the accept loop.
		 */
		volatile boolean listening;

		public StartListening(ServerSocket serverSocket)
		{
			this.serverSocket = serverSocket;
			listening = true;
		}

		public boolean isListening()
		{
			return listening;
		}

		public void stopListening()
		{
			listening = false;
		}

		public void run()
		{
			Socket socket = null;
			while (listening)
			{

				try
				{
					log.info("Waiting for connection");
					socket = serverSocket.accept();
					log.info("accepted server connection");
				}
				catch (IOException e)
				{
					// A failed accept is logged and the loop checks the flag again, which is how a
					// socket closed by stopServer ends the loop.
					log.error("Problem accepting connection", e);
					socket = null;
					continue;
				}
				try
				{
					// Keep-alive lets idle, broken connections be detected; a failure here is
					// logged and the socket is still handled.
					if (socket != null)
						socket.setKeepAlive(true);
				}
				catch (SocketException e)
				{
					log.error("Problem setting socket timout", e);
				}
				if (socket != null)
				{
					// Each connection gets its own started handler, so the loop goes straight back
					// to accept().
					new ConnectionHandler(socket).start();
				}
			}
		}

	}

	public static void main(String[] args)
	{

		Handler.instance().configureLog();
		Handler.instance().setLookFeel();

		DataSourceServer dataSource = DataSourceServer.instance();
		log.info("Started server");
		// Opens the data listener on 8188 and the results listener on 8189.
		dataSource.startServer(8188);
	}

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnf)
		{
			// Turns the checked ClassNotFoundException into an Error so instance() needs no throws
			// clause.
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}

}
