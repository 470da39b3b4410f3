/*
 * Keeps one stack of reusable helper objects per key, and each stack starts with a single
 * instance. getObject pops from the key's stack and creates a new instance when the stack is
 * empty. returnObject pushes an object back so later callers reuse it instead of allocating
 * another. The single shared pool is created lazily, under a lock on the class object that
 * loadClass resolves and classCache keeps.
 */
package lordano.utils;

import java.util.HashMap;
import java.util.Stack;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Math.Marquardt;
import lordano.pse.PointErrorEstimator;

/**
 * Pool of classes that provide functionality methods but not
 * representing any value. To avoid using lots of memory these objects
 * are pooled and reused, can be used in different threads and can be
 * accessed only by getObject() method 
 */
public class GenericObjectsPool
{
    public static final String MARQUARDT = "0";
    public static final String ELLI_FIT = "1";
    public static final String POINT_ERROR_ESTIMATOR = "2";

    /**
     * volatile makes a fully built pool visible to threads that pass the unsynchronized null test
     * in instance().
     */
    private static volatile GenericObjectsPool sharedInstance;
    private HashMap pools=null;

    private GenericObjectsPool()
    {
       pools = new HashMap();
       initPools();
    }

    /**
     * The second null test, inside the lock, stops two threads that both saw null from each
     * creating a pool.
     */
    public static GenericObjectsPool instance()
    {
       if (sharedInstance == null)
       {
           Class cls;
           if (classCache == null)
           {
            cls = loadClass("lordano.utils.GenericObjectsPool");
            classCache = cls;
           }
           else cls = classCache;
           synchronized (cls)
           {
               if (sharedInstance == null)
               sharedInstance = new GenericObjectsPool();
           }
       }
        return sharedInstance;
    }

    private void initPools()
    {
        Stack[] st = new Stack[3];
        for (int i=0; i<st.length; i++)
           st[i] = new Stack();

        //1. marquardt
        st[0].push(new Marquardt());
        pools.put(MARQUARDT, st[0]);
       //2. the ellipsometer fitting functions
        st[1].push(new ElliFitFunc());
        pools.put(ELLI_FIT, st[1]);
        //3. the point error estimator
        st[2].push(new PointErrorEstimator());
        pools.put(POINT_ERROR_ESTIMATOR, st[2]);
    }

    /**
     * An unknown key adds nothing. getObject fails earlier for such a key anyway, because
     * pools.get returns null and pool.empty() throws NullPointerException.
     */
    private void refillPool(String key)
    {
       if (key.equals(MARQUARDT))
        ((Stack)pools.get(MARQUARDT)).push(new Marquardt());
       else if (key.equals(ELLI_FIT))
        ((Stack)pools.get(ELLI_FIT)).push(new ElliFitFunc());
       else if (key.equals(POINT_ERROR_ESTIMATOR))
        ((Stack)pools.get(POINT_ERROR_ESTIMATOR)).push(new PointErrorEstimator());
    }

    /**
     * Synchronized so that two threads never receive the same pooled object.
     */
    synchronized public Object getObject(String key)
    {
        Stack pool = (Stack)pools.get(key);
        if (pool.empty())
           refillPool(key);
        return pool.pop();
    }

    /**
     * Not synchronized on the pool, so it relies on Stack's own synchronized push. Any object can
     * be pushed under any key, and stacks have no size limit.
     */
    public void returnObject(Object obj, String key)
    {
          ((Stack)pools.get(key)).push(obj);
    }

	    static Class classCache;

	    /**
	     * Turns a ClassNotFoundException into a NoClassDefFoundError, so callers need not catch a
	     * checked exception.
	     */
	    static Class loadClass(String name)
	    {
	        try
	        {
	            return Class.forName(name);
	        }
	        catch (ClassNotFoundException ex)
	        {
	            throw new NoClassDefFoundError(ex.getMessage());
	        }
	    }
}
