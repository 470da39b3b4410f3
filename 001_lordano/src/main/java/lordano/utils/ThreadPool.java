package lordano.utils;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Implementation of a simple thread pool for application requests
 * <p/>
 * Note: Use this implementation judiciously. If your application uses lots of
 * threads starved by a very few number of threads being used for the Thread Pool
 * then you could end up with a deadlock.
 * One example to this is the Dispatching thread in AWT and Application interface.
 *
 */
public class ThreadPool
{
    /**
     * common logger for this class
     */
    private static Category logger =
            Category.getInstance("lordano.utils.ThreadPool");

    /**
     * threads and shutdown are static, so a new pool replaces the array and flag of the previous
     * one.
     */
    static ThreadPoolThread[] threads;
    static boolean shutdown = false;


    static ThreadPool instance = null;
    BusyFlag busyFlag;
    CondVar notEmpty;
    CondVar allDone;
    Vector requests;

    /**
     * Requests enqueued but not finished, guarded by busyFlag; waitForAll blocks until it reaches
     * 0.
     */
    int pendingCount = 0;
    static Class threadPoolClass = null;
    
    /**
     * Starts all nThreads workers at once; they idle on notEmpty until requests arrive.
     */
    private ThreadPool (int nThreads)
    {
        busyFlag = new BusyFlag();
        notEmpty = new CondVar (busyFlag);
        allDone  = new CondVar (busyFlag);
        requests = new Vector(nThreads);
        threads  = new ThreadPoolThread[nThreads];

        // create ThreadPoolThreads
        for (int i = 0; i < nThreads; i++)
        {
            threads[i] = new ThreadPoolThread (this, i);
            threads[i].start();
        }

    }

    /**
     * Returns a reference to the single ThreadPool instance.
     * A new pool of 5 threads is created if none is alive.
     */
    public static ThreadPool instance()
    {
        // Double-checked creation, locked on the ThreadPool class object. After a shutdown a fresh
        // pool of 5 threads is built; the old workers have running false and exit.
        if ((instance == null) || shutdown){
            synchronized (threadPoolClass == null ? threadPoolClass = loadClass("lordano.utils.ThreadPool") : threadPoolClass){
                if ((instance == null) || shutdown) {
                    instance = new ThreadPool(5);
                }    
                // Cleared under the lock so that the new instance counts as alive.
                ThreadPool.shutdown = false;
            }
        }
        return instance;
    }

    /**
     * shows current state of the ThreadPool
     *
     * @return returns state of the ThreadPool
     */
    public static boolean isPoolAlive()
    {
        return ((instance != null) && !shutdown);
    }

    private void enqueue (Runnable task, Object lock)
    {
        try
        {
            busyFlag.getBusyFlag();

            // Checked while busyFlag is held, so no request can slip in once waitForAll(true) has
            // set shutdown.
            if (shutdown)
            {
                throw new IllegalStateException ("Thread Pool Was shut down");
            }

            // add to request queue
            requests.addElement (new ThreadPoolRequest (task, lock));
            pendingCount++;

            // signal ThreadPoolThread
            notEmpty.cvSignal();
        }
        finally
        {
            busyFlag.freeBusyFlag();
        }

    }

    /**
     * Add a request to the end of the Request Queue.
     * This method does not block, i.e., it does not wait for the request to be
     * completed
     *
     * @param task Runnable instance encapsulating the work to be done
     */
    public void addRequest (Runnable task)
    {
        enqueue (task, null);
    }


    /**
     * Add a Request to the end of the Request Queue and block until the
     * request is completed
     *
     * @param task Runnable instance encapsulating the work to be done
     */
    public void addRequestAndWait (Runnable task) throws InterruptedException
    {
        Object lock = new Object();

        // The lock is held from enqueue until wait() releases it, and the worker must own the lock
        // to notify, so the notify cannot come before the wait.
        synchronized (lock)
        {
            enqueue (task, lock);
            lock.wait();
        }

    }


    /**
     * Block until all requests currently in the pool are completed
     *
     * @param shutdownPool signifies if the pool should be shutdown after
     *                     all the requests are complete
     */
    public void waitForAll (boolean shutdownPool) throws InterruptedException
    {
        try
        {
            this.busyFlag.getBusyFlag();
            // The count is re-checked after every wake-up, because allDone may be signalled while
            // new requests are still queued.
            while (pendingCount != 0)
            {
                allDone.cvWait();
            }

            // all pending requests finished, shutdown pool
            if (shutdownPool)
            {
                // running is cleared and notEmpty broadcast so that idle workers leave their wait
                // loop; workers that are busy exit after their current task.
                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].running = false;
                }
                notEmpty.cvBroadcast(); // notify all that they should terminate
                ThreadPool.shutdown = true;
            }
        }
        finally
        {
            this.busyFlag.freeBusyFlag();
        }

    }


    /**
     * Block until all requests currently in the pool are completed.
     * Pool remains active after all request are complete
     */
    public void waitForAll() throws InterruptedException
    {
        waitForAll(false);
    }


    /**
     * Add all runnables to the pool and wait for their completion
     *
     * @param tasks Array of static inner class implementing the Runnable
     *              interface
     */
    public void addAllAndWait (Runnable[] tasks) throws InterruptedException
    {
        for (int i = 0; i < tasks.length; i++)
        {
            enqueue (tasks[i], null);
        }

        waitForAll(); // kind of the point 8^).
    }


    /**
     * closes the Thread Pool and tells all background threads to stop.
     * Outstanding requests are not waited for.
     */
    public static void closePool()
    {
        if (ThreadPool.isPoolAlive())
        {
            ThreadPool pool = instance;
            pool.busyFlag.getBusyFlag();
            try
            {
                for (int i = 0; i < threads.length; i++)
                {
                    threads[i].running = false;
                }
                pool.notEmpty.cvBroadcast(); // wake idle workers so they can terminate
                ThreadPool.shutdown = true;
            }
            finally
            {
                pool.busyFlag.freeBusyFlag();
            }
        }
    }


    class ThreadPoolRequest
    {
        Runnable task;
        Object lock;

        ThreadPoolRequest (Runnable task, Object lock)
        {
            this.task = task;
            this.lock = lock;
        }
    }


    class ThreadPoolThread extends Thread
    {
        ThreadPool pool;
        boolean running;


        ThreadPoolThread (ThreadPool pool, int index)
        {
            super ("ThreadPoolThread" + index);
            running = true;
            this.pool = pool;
        }


        public void run()
        {
            ThreadPoolRequest request = null;

            while (running)
            {
                try
                {
                    // The request queue is only read or changed while busyFlag is held.
                    pool.busyFlag.getBusyFlag();

                    //
                    // Wait for a request to become available
                    //

                    while ((request == null) && running)
                    {
                        try
                        {
                            if (!pool.requests.isEmpty())
                            {
                                request     = (ThreadPoolRequest)pool.requests.elementAt(0);
                                pool.requests.removeElementAt(0);
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e)
                        {
                            request = null;
                            logger.error(e);
                        }
                        catch (ClassCastException e)
                        {
                            request = null;
                            logger.error(e);
                        }


                        if (request == null)
                        {
                            try
                            {
                                pool.notEmpty.cvWait();
                            }
                            catch (InterruptedException e)
                            {
                                // An interrupted worker ends for good and the pool gets no
                                // replacement thread.
                                logger.error(e);
                                return;
                            }

                            continue;
                        }
                    }
                }
                finally
                {
                    pool.busyFlag.freeBusyFlag();
                }

                // A stop seen after the flag is released ends the thread without running the
                // request it holds.
                if (! running) return;

                // The task runs without busyFlag held, so enqueue and the other workers are not
                // blocked during it.
                try
                {
                    request.task.run(); // run the task encapsulated in the request
                }
                catch (RuntimeException e)
                {
                    logger.error(e);
                }

                try
                {
                    pool.busyFlag.getBusyFlag();
                    // allDone is signalled only when the count reaches 0, which is the condition
                    // waitForAll waits for.
                    pendingCount--;

                    if (pendingCount == 0)
                    {
                        pool.allDone.cvSignal();
                    }

                }
                finally
                {
                    pool.busyFlag.freeBusyFlag();
                }


                if (request.lock != null) // a thread is waiting for completion
                {
                    synchronized (request.lock)
                    {
                        // notify() must run while holding the lock's monitor, which
                        // addRequestAndWait released by calling wait().
                        request.lock.notify();
                    }

                }

                // Needed so the wait loop fetches a new request on the next pass.
                request = null;   // be sure to lose reference no matter what
            }               // while (running)
        }               // public void run() { ... }
    }

    /**
     * Turns the checked ClassNotFoundException into an error so the call can be used inside the
     * synchronized expression.
     */
    static Class loadClass(String c)
    {
        try
        {
            return Class.forName(c);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    static Category getLogger()
    {
        return logger;
    }
}
