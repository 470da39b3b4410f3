/*
 * Starts the application as a headless server from the command line, taking a username, password
 * and port plus an optional Modbus flag and sensor channel count. main checks the argument count
 * and Java version, then sets the registered and evaluation flags on the shared Handler singleton
 * from the subscription state. authenticate and checkLicense must both pass before either a Modbus
 * listener or the data source server starts on the given port. Both server paths load session data
 * and configuration only once their server is running. Argument, login and license failures end
 * the process with System.exit.
 */
package tfc.server;

import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import lordano.io.DataSourceServer;
import lordano.io.ModbusServerHandler;
import lordano.ui.controls.ServerDataHandler;
import lordano.ui.dialog.TFCMain;
import lordano.utils.EvaluationManager;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFPropMgr;
import lordano.utils.registry.Registration;
import lordano.utils.registry.RegistryManager;

public class BootstrapServer {
	
	private static final Category logger = Category.getInstance(BootstrapServer.class
            .getName());

	
	/**
	 * Authenticate server user - check for userid and password
	 */
	private boolean authenticate(String userId, String password) {

        boolean ret = false;

        // load user profile from configurations manager
        if (ConfigurationManager.instance().loadUserProfile(userId)) {

        	String pass = ConfigurationManager.instance().getProperty(
                    "password");

        	// Only a mask or null is logged, never the stored value.
        	logger.info("Password in the database= " + (pass != null ? "****" : null));
        	// The comparison is exact and case-sensitive, and a profile without a password
        	// property never authenticates.
        	if (pass != null && password.equals(pass)) {
                ret = true;
            }

        }

        return ret;
    }

    /**
     * Check for licenced version of the software
     */
    private boolean checkLicense() {

        boolean valid = false;
        RegistryManager reg = RegistryManager.instance();

        logger.info("Checking registration... it may take few seconds");

        // A passing registration marks the Handler registered and stores the registry; if the
        // subscription does not match the running version, the flags then switch to evaluation
        // mode and not registered.
        if (reg.checkRegistration()) {

            int level = 1;

            Registration ser = reg.getRegistry();

            boolean evaluation = ser.isEvaluation();
            Handler.instance().setRegisted(true);
            Handler.instance().setRegistry(ser);
            

            // check maintenance subscription
            if (!reg.isVersionMatchSubscription()) {

                logger
                        .info("Maintainance subscription is missing or does not match");
                logger
                        .info("The currently used software version - please contact Northwind Labs");
                logger
                        .info("Temporarily, software will work in Evaluation mode");

                Handler.instance().setRegisted(false);
                Handler.instance().setEvaluation(true);

            } else {

                Handler.instance().setEvaluation(evaluation);

            }

        } else {
            // Without registration the software runs in evaluation mode.
            Handler.instance().setEvaluation(true);
        }
        
        boolean evaluation = false;
        // check for evaluation key
        if (Handler.instance().isEvaluation()) {

            logger.info("Checking evaluation key...");
            EvaluationManager eval = new EvaluationManager();
            eval.checkIfValid();

        }

        // Passes when registered with feature level 2 or higher, or in evaluation mode; a
        // registered level 1 install outside evaluation returns false and main exits.
        return (Handler.instance().isRegisted() && ConfigurationManager.instance().getFeatureLevel() >= 2)
        		|| Handler.instance().isEvaluation() ;

    }
    
    private boolean startDataServer(int port){
    	
    	// The action and handler are set up before isAlive is checked; TFC registration and
    	// session loading happen only while the server is alive, but the return value reflects
    	// startServer alone.
    	boolean started = DataSourceServer.instance().startServer(port);
    	DataSourceServer.instance().setAction(
                DataSourceServer.ACTION_OPTION_LOAD);
    	new ServerDataHandler(null);
    	if (DataSourceServer.instance().isAlive()){
    		logger.info("Data Server is started  and registered successfully");
    		logger.info("On port: "+DataSourceServer.instance().getPort());
    		
    		DataSourceServer.instance().registerTFC();
    		
    		loadSessionAndConfig();

    	}
    	
    	return started;
    }

	private void loadSessionAndConfig() {
		// Session data is loaded before the configuration.
		Handler.instance().loadSessionData();
		TFPropMgr.instance().getConfig(null);
	}
    
    private boolean startModbusServer(int port, int channels){

    	boolean started = true;
    	try{
    		ModbusServerHandler server = new ModbusServerHandler();
    		// Zero means the handler keeps its own port or channel count.
    		if (port != 0){
    			server.setPort(port);
    		}
    		if (channels != 0){
    			server.setNumberChannels(channels);
    		}
    		
    		started = server.startListener();
    		// Success needs both a started listener and a live server; otherwise false is
    		// returned.
    		if (started && server.isAlive()){
    			logger.info("Modbus Server is started  and registered successfully");
	    		logger.info("On port: "+server.getPort());
	    		loadSessionAndConfig();
    		} else {
    			started = false;
    		}
    		
    	}catch (Throwable t) {
    		// Any Throwable, including errors, is caught and logged instead of ending the process
    		// here.
    		logger.error("Problem starting modbus server", t);
    		
    	}
    	return started;
    }
	
	public static void main(String[] args) {
		
		// Logging is configured first so every later step can log.
		Handler.instance().configureLog();
		Handler.instance().setHeadlessMode(true);
		
		// check for parameters
		if (args==null || args.length < 3){
			logger.error("This program expects three input parameters: /nusername,password, port #(TCP server deployment)");
			System.exit(0);
		}
		
		// check for java version
		TFCMain main = new TFCMain();
		logger.info("Checking java version");
		boolean valid = main.isJavaVersionValid();
		if (!valid) {
			 String text = "The Java version that is used to start this application: "
				 + SystemUtils.JAVA_VERSION		
				  + "\n"
				  + "Is NOT supported - software may not function properly"
				  + "\n"
				  + "Please update java version to 1.4.2 or 1.5"
				  + "\n"
				  + "Software will now exit";
		        
			logger.error(text);
	        System.exit(1);

		}	
		boolean evaluation = false;
		boolean registry = false;
		
		// check maintenance subscription
		if (!RegistryManager.instance().isVersionMatchSubscription()) {
            Handler.instance().setRegisted(false);
            Handler.instance().setEvaluation(true);
        } else {
            Handler.instance().setRegisted(true);
            Handler.instance().setEvaluation(evaluation);
        }
		
		BootstrapServer server = new BootstrapServer();
		// authenticate
		if (!server.authenticate(args[0], args[1])){
			logger.error("Problem login: user name and/or password do not match");
			System.exit(1);
		}
		
		// check for valid license
		if (!server.checkLicense()){
			logger.error("Problem starting the application due to license");
			logger.error("Valid Advanced version license is required for server operation");
			System.exit(1);
		}
		
		// see if Modbus server is requested
		if (args.length > 3 && (args.length <=3 || !args[3].equals("false"))){
			// start modbus server
			int sensorChannels = 0;
			if (args.length > 4){
				// Numbers are parsed as double and truncated, so "5020" gives port 5020 and "8.9"
				// gives 8 channels.
				sensorChannels = (int)UtilsLeo.stringToDouble(args[4]);
			}
			if (!server.startModbusServer((int)UtilsLeo.stringToDouble(args[2]),sensorChannels)){
				logger.error("Problem starting Modbus Server on port = "+args[2]
				                                                   +" with sensor channels= "+sensorChannels);
				System.exit(0);
			}
		} else {
			// start data server
			if (!server.startDataServer((int)UtilsLeo.stringToDouble(args[2]))){
				logger.error("Problem starting the server on port: "+args[2]);
				System.exit(0);
			}
		}
		


	}

}
