/*
 * Runs a Modbus TCP slave whose shared process image carries per-channel recipe names, thickness
 * and integration time in write registers, and returns status, version, results and diagnostics in
 * read registers. When the image reports DATA_RECEIVED, a MeasurementRunner for channel 1 is
 * queued on the thread pool; it loads the recipe XML and film stack from DbManager, adjusts them,
 * then either calibrates or measures a spectrum and passes it to a DirectCalculationRunner. The
 * receptor's measurement_done event queues the next channel until numChannels is reached. A daemon
 * monitor thread restarts the TCP listener while running stays true.
 */
package lordano.io;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.ProcessImageInsituReflectometer;
import net.wimpi.modbus.procimg.ProcessImageReflUnaxis;

import org.jdom.Element;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.ui.controls.DirectCalculationRunner;
import lordano.utils.ThreadPool;
import lordano.utils.Version;

/**
 * This class performs all proper actions for the Modbus server side.
 */
public final class ModbusServerHandler {
    //fields
    volatile boolean running;

    /**
     * Registered with MeasManager as external monitor; its measurement_done events drive the
     * channel chain, and it writes results into the process image.
     */
    private MeasurementInterface measurement;

    /**
     * Compared against the finished channel number to decide whether another channel follows;
     * setNumberChannels keeps the receptor's copy in step.
     */
    private int numChannels = 2;
    ProcessImageInsituReflectometer processImage;
    ModbusTCPListener listener = null;
    private int port = 502;
    private static org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance(ModbusServerHandler.class.getName());
    //calibration flags
    private boolean calibrating;
    private ListenerMonitor listenerMonitor;

    /**
     * Creates a new instance
     */

    public ModbusServerHandler() {
        // The receptor's constructor fetches and casts the process image from ModbusCoupler, so
        // the image must be registered before initMeasurement runs.
        initProcessImage();
        initMeasurement();
        running = true;
    }
    private void publishVersion() {
        // Version and build string joined by a hyphen, published in read register 10 each time new
        // data arrives.
        String version = Version.getVersion() + "-" + Version.getBuildString();
        processImage.addReadRegisters(10, version);
    }
    public void setPort(int port){
        this.port = port;
    }
    
    public void setNumberChannels(int n) {
        this.numChannels = n;
        this.measurement.setNumberChannels(this.numChannels);
    }

    /**
     * Initialize the process image before the
     * listener is started, so that there is no interferences.
     */
    private void initProcessImage() {
        // The receptor only writes measurement results when the image is a ProcessImageReflUnaxis,
        // so this type is what enables result registers.
        processImage = new ProcessImageReflUnaxis();
        //in normal case to communicate between the application layer
        //and the client threads we use shared process image, coupled together..
        ModbusCoupler.getReference().setProcessImage(processImage);
        ModbusCoupler.getReference().setMaster(false);
        ModbusCoupler.getReference().setUnitID(15);

        ((ProcessImageReflUnaxis)processImage).addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                // Status register goes to 1 before the runner is queued, so clients see a busy
                // state; the measurement itself runs on the thread pool, not on the thread that
                // raised the event.
                if ("DATA_RECEIVED".equals(evt.getPropertyName())) {
                    processImage.addReadRegisters(ProcessImageInsituReflectometer.STATUS_REGISTER, new Byte((byte) 1));
                    publishVersion();
                    Runnable task = new MeasurementRunner(1);
                    ThreadPool.instance().addRequest(task);
                }
            }
        });

    }

    private void initMeasurement() {
        measurement= new ModbusMeasurementReceptor();
        measurement.setNumberChannels(numChannels);

        MeasManager.instance().setExternalMonitor(measurement);
        //a finished measurement starts the next channel
        measurement.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                // The new value is the channel passed to actionCompleted. With numChannels 2:
                // channel 1 done queues a runner for channel 2; channel 2 done ends the chain.
                int ch = ((Integer)evt.getNewValue()).intValue();
                if (evt.getPropertyName().equals("measurement_done")) {
                    if (numChannels > ch) {
                        Runnable task = new MeasurementRunner(ch + 1);
                        ThreadPool.instance().addRequest(task);
                    } else {
                        // In a normal run status 2 is set by the receptor when the last channel's
                        // calculated parameters arrive; a calibration run has no calculation, so
                        // the status is set here instead.
                        if (calibrating)
                            processImage.setStatus((byte) 2);
                    }
                }
            }
        });
    }


    /**
     * Delivers the already parsed root element of the recipe or <code>null</code>
     * if this recipe could not have been loaded.
     * @param recipe name of the measurement recipe
     * @return the root element of the parsed recipe as a document.
     */
    private org.jdom.Document loadRecipe(String recipe) throws Exception {
        org.jdom.Document recipeRootDoc = null;
        String contents = (String)DbManager.instance().getItem("Measurement_recipe", recipe);
        if (contents != null) {
            // The false argument builds without DTD validation; a recipe missing from the database
            // yields null instead of a document.
            org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder(false);
            recipeRootDoc = builder.build(new StringReader(contents));
        }
        return recipeRootDoc;
    }

    private FilmStack loadFilmStack(org.jdom.Document recipeDoc) throws Exception {
        // The filmstack element's name text is the key into the "Filmstack" database category.
        org.jdom.Element filmstackChild = recipeDoc.getRootElement().getChild("filmstack");
        String stackName = filmstackChild.getChildTextTrim("name");
        FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack", stackName);
        return fs;
    }
    /**
     * Flags are only ever set to true, never cleared; names that match no parameter are skipped.
     */
    private void applyParameterFlags(FilmStack fs, org.jdom.Document recipeDoc) {
        org.jdom.Element filmstackChild = recipeDoc.getRootElement().getChild("filmstack");
        //set the calculated parameters
        org.jdom.Element calcChild = filmstackChild.getChild("calc_parameter");
        if (calcChild != null) {
            List nameList = calcChild.getChildren("name");
            if (nameList != null && !nameList.isEmpty()) {
                for (Iterator iter = nameList.iterator(); iter.hasNext();) {
                    org.jdom.Element eachChild = (org.jdom.Element)iter.next();
                    Parameter foundPar = fs.getParameterByName(eachChild.getTextTrim(), true);
                    if (foundPar != null) {
                        foundPar.setCalculate(true);
                    }
                }
            }
        }
        //set the displayed parameters
        org.jdom.Element dispChild = filmstackChild.getChild("display_parameter");
        if (dispChild != null) {
            List nameList = dispChild.getChildren("name");
            if (nameList != null && !nameList.isEmpty()) {
                for (Iterator iter = nameList.iterator(); iter.hasNext();) {
                    org.jdom.Element eachChild = (org.jdom.Element)iter.next();
                    Parameter foundPar = fs.getParameterByName(eachChild.getTextTrim(), true);
                    if (foundPar != null) {
                        foundPar.setDisplayed(true);
                    }
                }
            }
        }
    }


    /**
     * The listener is created with 3 as its pool size; the monitor thread is started only the
     * first time this succeeds past listener.start and is reused on later restarts.
     */
    public boolean startListener() {
        boolean result = true;
        try {
            listener = new ModbusTCPListener(3);
            listener.setPort(port);
            listener.start();
            if (listenerMonitor == null) {
                listenerMonitor = new ListenerMonitor(this);
                Thread fs = new Thread(listenerMonitor, "Modbus Listener Monitor");
                fs.setDaemon(true);
                fs.start();
            }
        } catch (Throwable t) {
            // Any failure is logged and reported as false; the monitor calls this method again
            // when an existing listener stops listening.
            logger.error("Problem starting Modbus Listener or monitor", t);
            result = false;
        }
        return result;
    }

    /**
     * Clearing running ends the monitor loop; with the listener set to null the monitor also stops
     * trying to restart it.
     */
    public void stopServer() {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
        running = false;
    }

    public boolean isAlive() {
        return ((listener != null) && listener.isListening());
    }

    /**
     * Returns 0 rather than the configured port while the listener is not listening.
     */
    public int getPort(){
        int portNum = 0;
        if (isAlive())
            portNum = port;
        return portNum;
    }

    /**
     * Null when the server is not listening or the local host cannot be resolved.
     */
    public InetAddress getAddress() {
        InetAddress add = null;
        if (isAlive())
            try { add = InetAddress.getLocalHost(); } catch (java.net.UnknownHostException e) { }
        return add;
    }
    //
    //inner classes
    //
    class ListenerMonitor implements Runnable {
        ModbusServerHandler handler;
        ListenerMonitor(ModbusServerHandler handler) {
            this.handler = handler;
        }
        public void run() {
            // running is volatile, so a stopServer call on another thread ends this loop.
            while (running) {
                try {
                    if (listener != null) {
                        if (listener.isListening())
                            Thread.sleep(1000);
                        else if (handler != null) {
                            handler.startListener();
                            Thread.sleep(1000);
                        }
                    }
                } catch (Throwable e) {
                    logger.error("Modbus Listener monitor threads problem", e);
                }
            }
        }
    }

    class MeasurementRunner implements Runnable {
        int channel;
        MeasurementRunner(int ch) {
            channel = ch;
        }
        public void run() {
            runMeasurement();
        }

        /**
         * Channel 1 reads write registers 1 to 3 and channel 2 registers 4 to 6; the casts depend
         * on the register types String, Integer and Short.
         */
        private void runMeasurement() {
            measurement.setChannel(channel);
            FilmStack fs = null;
            org.jdom.Document recipeDoc = null;
            String recipe = null;
            int newThickness = 0;
            int integrationTime = 0;
            try {
                if (channel == 1) {
                    recipe = (String)processImage.getWriteRegisters(1);
                    newThickness = ((Integer)processImage.getWriteRegisters(2)).intValue();
                    integrationTime = ((Short)processImage.getWriteRegisters(3)).intValue();
                } else if (channel == 2) {
                    recipe = (String)processImage.getWriteRegisters(4);
                    newThickness = ((Integer)processImage.getWriteRegisters(5)).intValue();
                    integrationTime = ((Short)processImage.getWriteRegisters(6)).intValue();
                }
                recipeDoc = loadRecipe(recipe);

                Element atts = recipeDoc.getRootElement().getChild("attributes");
                // Boolean.valueOf of a missing element's null text gives false, so a film stack is
                // required unless the recipe says otherwise.
                boolean nofilmstack = Boolean.valueOf(atts.getChildTextTrim("no_filmstack")).booleanValue();
                if (!nofilmstack) {
                    fs = loadFilmStack(recipeDoc);
                    if (fs == null) {
                        // An unknown film stack sets exception register 13 to 8 and stops without
                        // firing measurement_done, so later channels are not queued.
                        processImage.addReadRegisters(13, new Byte((byte) 8));
                        return;
                    }
                }
                //if fs found means was loaded correctly, then it should be correctly modified
                if (fs != null) {
                    applyParameterFlags(fs, recipeDoc);
                    // A thickness register of 0 keeps the stored value of the first film's
                    // thickness.
                    if (newThickness != 0) {
                        //only the first film's thickness
                        Parameter thPar = fs.getParameterByName("1_Thickness", true);
                        if (thPar != null)
                            thPar.setValue(newThickness);
                    }
                }
                // A non-zero integration time overrides the recipe's value and turns off variable
                // integration.
                if (integrationTime != 0) {
                    Element mEl = recipeDoc.getRootElement().getChild("measurement");
                    Element conEl = mEl.getChild("mes_conditions");
                    conEl.getChild("integration_time").setText(String.valueOf(integrationTime));
                    conEl.getChild("variable_integration").setText("false");
                }

                Element attsC = recipeDoc.getRootElement().getChild("attributes");
                // Written here and read by the measurement_done listener, which uses it to decide
                // whether to set status 2 after the last channel.
                calibrating = Boolean.valueOf(attsC.getChildText("calibration")).booleanValue();
                if (calibrating) {
                    if (MeasManager.instance().doCalibration(recipeDoc)) {
                        // Channel -1 makes the receptor use the channel set at the start of this
                        // run; action 0 is the measurement action, which fires measurement_done.
                        measurement.actionCompleted(-1, 0);
                    }
                    return;
                }

                ElliSpectrum spectrum[] = new ElliSpectrum[1];
                Element mesEl = recipeDoc.getRootElement().getChild("measurement");
                spectrum[0] = MeasManager.instance().measureSpectrum(mesEl);
                // An empty or null spectrum sets exception register 13 and returns without
                // measurement_done, ending the chain.
                if (spectrum[0] == null || spectrum[0].getSize() == 0) {
                    processImage.addReadRegisters(13, new Byte(MeasurementInterface.DATA_ACQUISITION_EXCEPTION));
                    return;
                }
                // measurement_done is fired before the fit is queued, so the next channel's
                // measurement can start while this channel is fitted.
                measurement.actionCompleted(-1, 0);

                if (fs != null) {
                    // Register 101 is optional; a null value means the fit is not direct.
                    Boolean directFit = (Boolean)processImage.getWriteRegisters(101);
                    boolean direct = false;
                    if (directFit != null)
                        direct = directFit.booleanValue();
                    // Channel 1 gets the suffix _A and any other channel _B; the result is stored
                    // in the spectrum attributes under 6.
                    String name= (String)processImage.getWriteRegisters(100);
                    if (channel == 1)
                        name += "_A";
                    else
                        name += "_B";
                    spectrum[0].getAttributes().setValue(name, 6);
                    DirectCalculationRunner runner = new DirectCalculationRunner(null, direct, false);
                    // The runner reports its parameters to the receptor, which writes them to
                    // result registers and sets status 2 once the last channel's results arrive.
                    runner.setExternalMonitor(measurement);
                    runner.setData(fs, spectrum);
                    ThreadPool.instance().addRequest(runner);
                }
            } catch (Throwable e) {
                logger.error("Problem during measurement", e);
                // Any failure sets exception register 13, and the receptor also sets status 2 so
                // clients see the run as finished.
                measurement.setSystemExceptionStatus(MeasurementInterface.DATA_ACQUISITION_EXCEPTION);
            }
        }
    }
}
