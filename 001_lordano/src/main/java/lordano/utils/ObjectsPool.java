package lordano.utils;

import java.util.Stack;

import lordano.core.Ellipsometry.CLMatrix;

/**
 * Shared pool of the scratch matrices FilmStack.evaluate needs, so that the many evaluations of
 * a fit do not allocate new matrices each time. Safe to use from several threads.
 */
public class ObjectsPool
{
    private static ObjectsPool sharedInstance;

    private final Stack matrixArrays = new Stack();

    private ObjectsPool()
    {
    }

    public static synchronized ObjectsPool instance()
    {
        if (sharedInstance == null)
            sharedInstance = new ObjectsPool();
        return sharedInstance;
    }

    /**
     * Returns four matrices; the first two are unit matrices ready to take the products of the
     * layer matrices, the last two are scratch.
     */
    public synchronized CLMatrix[] getMatrixArray()
    {
        CLMatrix[] mi;
        if (matrixArrays.isEmpty())
        {
            mi = new CLMatrix[4];
            for (int i = 0; i < mi.length; i++)
                mi[i] = new CLMatrix();
        }
        else
        {
            mi = (CLMatrix[]) matrixArrays.pop();
            mi[0].setIdentity();
            mi[1].setIdentity();
        }
        return mi;
    }

    public synchronized void returnMatrixArray(CLMatrix[] mi)
    {
        matrixArrays.push(mi);
    }
}
