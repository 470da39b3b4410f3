/*
 * Keeps one shared factory that creates spectrometer adapters by class name through reflection.
 * Each created adapter is cached in a map keyed by that name, so later requests for the same name
 * return the same object. A blank or missing name falls back to the default adapter class, and
 * loading failures are logged and reported as null instead of being thrown. closeSpectrometers
 * walks the cached adapters and asks each one to close its connection.
 */
package lordano.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

public class AdaptersFactory {

    /**
     * Maps each class name to the adapter created for it; entries are added on successful creation
     * and never removed.
     */
    private Map adapters = new HashMap();
    private static AdaptersFactory instance;
    private static Category LOG = Category.getInstance("lordano.io.AdaptersFactory");
    private static String DEFAULT_ADAPTER = "lordano.io.OmniOOAdapter";
    /**
     * Set on the first getFactory call to this class's own Class object, which then serves as the
     * lock.
     */
    static Class cachedClass;

    private AdaptersFactory () {
    }

    public static AdaptersFactory getFactory () {
        // The instance is checked again inside the lock, so two threads that both pass the first
        // check still create only one factory.
        if (instance == null) {
            Class c = cachedClass == null ?
                    (cachedClass = loadClass("lordano.io.AdaptersFactory")) :
                    cachedClass;
            synchronized (c) {
                if (instance == null)
                    instance = new AdaptersFactory();
            }
        }
        return instance;
    }

    public boolean hasAdapters () {
        return !adapters.isEmpty();
    }

    public AdapterIO getAdapter (Element hardwareXML) {
        AdapterIO adapter = null;
        try {
            // If the element has no adapter child, the name passed on is null and the default
            // adapter is chosen; a null element throws, the throw is caught below, and null is
            // returned.
            adapter = getAdapter (
                hardwareXML.getChildTextTrim("adapter"));
        }
        catch (Throwable th) {
            LOG.error("Problem parsing hadware xml configuration file: cannot find adapter name",
                      th);
        }
        return adapter;
    }

    public AdapterIO getAdapter(String adapterName) {
        AdapterIO io = null;
        try {
            String adapterClassName = adapterName;
            if (StringUtils.isBlank(adapterClassName)) {
                LOG.warn("Invalid adapter class name: "+adapterClassName+
                         " using default adapter: "+DEFAULT_ADAPTER
                         +" instead");
                // The cache key is the resolved name, so blank requests share the default
                // adapter's entry.
                adapterClassName = DEFAULT_ADAPTER;
            }

             // check cache first
            if (! adapters.isEmpty() &&
                adapters.containsKey(adapterClassName)) {
                io = (AdapterIO)adapters.get(adapterClassName) ;
            }
            else { // load class
                try {
                    Class cl = Class.forName(adapterClassName);
                    // The class needs a public no-argument constructor. A constructor exception
                    // such as LordaNoException reaches the outer catch, and null is returned.
                    // Failed loads are not cached, so the next call tries again.
                    io = (AdapterIO)cl.newInstance();
                    if (io != null) {
                        adapters.put(adapterClassName, io);
                        LOG.info("New adapter: "+adapterClassName+" is created");
                    }
                }
                    catch (InstantiationException ex) {
                        LOG.error("Problem creating instance of the adapter: "+adapterClassName, ex);
                    }
                    catch (ClassNotFoundException ex) {
                        LOG.error("Following adapter class not found: "+adapterClassName, ex);
                    }
                    catch (IllegalAccessException ex) {
                        LOG.error("Access problem in instantiating adapter class: "
                                  +adapterClassName, ex);
                    }
            }
        }
        catch(Throwable th) {
             LOG.error("Problem creating adapter", th);
        }
        return io;
    }

    public boolean closeSpectrometers() {
        boolean allClosed = true;
        if (adapters != null && ! adapters.isEmpty()) {
            try {
                Iterator it = adapters.values().iterator();
                while (it.hasNext()) {
                    AdapterIO io = (AdapterIO)it.next();
                    // The close call is evaluated first, so each adapter is still closed after an
                    // earlier one returns false; with allClosed first, && would skip the rest.
                    allClosed = io.closeSpectrometer() && allClosed;
                }
            }
                catch (Throwable th) {
                    LOG.error("Problem closing spectrometer connections", th);
                    allClosed = false;
                }
        }
        return allClosed;
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Turns a missing class into an unchecked error, so getFactory need not declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
