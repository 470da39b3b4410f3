/*
 * Serializable pairing of a list of ElliSpectrum arrays with an info string. clone gives a deep
 * copy, rebuilding the list, each array and each spectrum through its own clone, so the copy can
 * change without touching the original.
 */
package lordano.core.Store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lordano.core.Ellipsometry.ElliSpectrum;

public class MeasurementData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1098552779121904482L;


    private List m_data;
    private String m_info;

    /**
     * Keeps the given list itself, not a copy.
     */
    public MeasurementData(List data, String info) {
        m_data = data;
        m_info = info;
    }

    public List getData() {
        return m_data;
    }

    public String getInfo() {
        return m_info;
    }

    public Object clone() {
        MeasurementData mdNew = null;
        try
        {
          mdNew = (MeasurementData)super.clone();
          mdNew.m_data = new ArrayList(m_data.size());
          Iterator iter = m_data.listIterator();
          while(iter.hasNext()) {
            // Every list element must be an ElliSpectrum array, or this cast throws.
            ElliSpectrum[] elliArr = (ElliSpectrum[])iter.next();
            ElliSpectrum[] elliArrNew = new ElliSpectrum[elliArr.length];
            for (int i = 0; i < elliArr.length; i++)
               elliArrNew[i] = (ElliSpectrum)elliArr[i].clone();
            mdNew.m_data.add(elliArrNew);
          }
          mdNew.m_info = new String(m_info);
        }
        catch(CloneNotSupportedException cnse)
        {
          /* this should never happen since we are Cloneable*/
        }
        return mdNew;
    }
}
