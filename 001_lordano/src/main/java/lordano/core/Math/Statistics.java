package lordano.core.Math;

import VisualNumerics.math.DoubleMatrix;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/** Class used to calculate statistics for specific measurements.
    Every new measurement with parameters is added to Statistics class.

    For the stored data, statistics calculations are performed and kept in the class. 
    The statistics are recalculated by calculate, or by getFlatStatRecords when no statistics are stored.

*/
public class Statistics implements Cloneable, Serializable {

    private static Category logger = Category.getInstance(Statistics.class.getName());
    private static final long serialVersionUID = -9140191266206257759L;
    private String m_name;    
    /**
     * One inner Vector per distinct flmName, in order of first appearance; each holds that name's
     * Records in the order added. An inner Vector is created together with its first Record and is
     * never left empty, which every lookup through elementAt(0) relies on.
     */
    private Vector m_record = new Vector(); 
    /**
     * Null until the first update. Afterwards entry i holds the ParameterStatistics list for group
     * i of m_record.
     */
    private Vector m_statRecord; 

    /**
     * Makes the deep clone of the class.
     * This is done by clonning all the recorded data, which can be large if 
     * user makes a lot of measurements.
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        Statistics ret = null;
        try {
            // super.clone copies only references, so both vectors are rebuilt below and the clone
            // shares no Record, parameter list or ParameterStatistics with this object. A null
            // m_statRecord stays null in the clone.
            ret = (Statistics)super.clone();

            // clone the recrded data
            Vector cloneRecord = new Vector(m_record.size());
            Vector temp = null;
            Iterator it = m_record.iterator();
            while (it.hasNext()) {
                temp = (Vector)it.next();
                Vector cloneV = new Vector(temp.size());
                Iterator itTemp = temp.iterator();
                while (itTemp.hasNext()) {
                    Record rec = (Record)itTemp.next();
                    
                    // Each Record copies its own parameters. Being an inner object, the copy still
                    // has this Statistics as its enclosing instance, not ret.
                    cloneV.add(rec.clone());                    
                }
                
                cloneRecord.add(cloneV);
            }
            ret.m_record = cloneRecord;
            
            // clone the statistical data
            if (m_statRecord != null) {
                Vector cloneStatRecord = new Vector(m_statRecord.size());
                temp = null;
                it = m_statRecord.iterator();
                while (it.hasNext()) {
                    temp = (Vector)it.next();
                    Vector cloneV = new Vector(temp.size());
                    Iterator itTemp = temp.iterator();
                    while (itTemp.hasNext()) {
                        ParameterStatistics rec = (ParameterStatistics)itTemp.next();
                        
                        cloneV.add(rec.clone());                    
                    }
                    
                    cloneStatRecord.add(cloneV);
                }
                ret.m_statRecord = cloneStatRecord;
            }
                        
        } catch (CloneNotSupportedException e) {
            // Reaching here leaves ret null, so the caller receives null.
            logger.error("Problem clonning Statistics class", e);
        }

        
        return ret;
    }
    
    /**
     * Sets the name (identifier) of the measurements stored in this class.
     * @param name
     */
    public void setName(String name) {
        m_name = name;
    }

    /** Returns the name of the measurements.
     * @return String name of the measurement
     */
    public String getName() {
        return m_name;
    }

    /** Returns the collections of all recorded data, where data are parameters  grouped accoding to FLM name.
        A new record is added to the collection when a measurement with a new FLN name is detected.
     * @return Vector collection of the data
     */
    public Vector getRecords() {
        // The live vector is returned, so changes made through it alter the stored data. Stored
        // statistics do not follow until the next recalculation.
        return m_record;
    }
    
    /**
     * Returns the last recorded parameters set corresponding to supplied flmName.
     * If no name is found or any Parameters list has been added to Vector, then null is returned.
     * @param flmName
     * @return, Vector obejct of the last measurement parameters
     */
    public Vector getLastParameterRecord(String flmName) {
    	// Groups are searched in order and the first whose name equals flmName wins. The result is
    	// the parameter Vector of the newest Record in that group, or null if no group matches,
    	// including when nothing is stored.
    	int size = m_record.size();
    	Vector currV;
    	for (int i=0;i<size;i++) {
    		currV = (Vector)m_record.elementAt(i);
    		if (((Record)currV.elementAt(0)).m_flmName.equals(flmName)) {
    			return ((Record)currV.lastElement()).m_param;
    		}
    	}
    	return null;
    }

    /** removes all recorded data */
    public void purgeData() {
        // The statistics list is emptied rather than set to null; getFlatStatRecords treats both
        // the same and recomputes.
        m_record.clear();
        if (m_statRecord!=null) {
            m_statRecord.clear();
        }
    }


    /** This method adds a recored to the collection, updates statistics and returns its values for all stored data.
     * It is worth noting that adding a new record causes the recampution of all stored data.
     * 
     * @param param
     * @param flmName
     * @param measName
     * @param confLimits
     * @param chiSq
     * @return Vector collection of the statistical data
     */
    public Vector calculate(Vector param, String flmName, String measName, double[] confLimits, double chiSq) {

        // Every call recomputes every group, so the cost grows with all stored records, not only
        // with the new one.
        addRecordEntry(new Record(param, flmName, measName, confLimits, chiSq));
        return updateStatRecords();
    }

    /**
     * Rebuilds inside the same Vector object. A Vector returned earlier by calculate is therefore
     * cleared and refilled by later calls rather than kept as a snapshot.
     */
    private Vector updateStatRecords() {
        if (m_statRecord == null) {
            m_statRecord = new Vector();
        } else {
            m_statRecord.clear();
        }
        
        Vector temp = null;
        
        // loop through all data
        int size = m_record.size();
        for (int i=0; i<size; i++) {
            temp = (Vector)m_record.elementAt(i);
            m_statRecord.addElement(computeParameterStatistics(temp));            
        }
       
        return m_statRecord;
    }
    
    /**
     * Returns a collection of the statistics for all stored measurements.
     * The statistics of every parameter found are added to a single collection, which is returned to the caller.
     * If no statistics are stored, they are calculated first.
     * @return Vector collection of the statistical data
     */
    public Vector getFlatStatRecords() {
        Vector v = new Vector();
        
        // With no records stored, the rebuild leaves the list empty and an empty Vector is
        // returned.
        if (m_statRecord == null || m_statRecord.isEmpty()) {
            updateStatRecords();            
        }
        
        int size = m_statRecord.size();
        int size2;

        // Result order: groups in order of first appearance, then parameters in the order of each
        // group's first Record.
        for (int i=0; i<size; i++) {
            Vector subV = (Vector)m_statRecord.elementAt(i);
            size2 = subV.size();
            for (int j=0;j<size2;j++) {                
                v.addElement(subV.elementAt(j));                 
            }
        }

        
        return v;
    }
    
    /**
     * Summarises one group. The parameter count comes from the first Record, so every Record must
     * hold at least that many parameters; any beyond are ignored.
     */
    private Vector computeParameterStatistics(Vector param) {
        Vector ret = new Vector();

        int rSize = param.size();
        int pSize = ((Record)param.elementAt(0)).m_param.size();

        // copy the values to the 2D matrix
        double[][] perParam = new double[rSize][pSize];
        for (int i=0; i<rSize; i++) {
            
            Vector vParam = ((Record)param.elementAt(i)).m_param;
            for (int j=0;j<pSize;j++) {
                perParam[i][j] = ((Parameter)vParam.elementAt(j)).getDisplayValueNumber();
                
            }
        }

        // get matrix transponse of the parameters, so the columns are  parameter values, 
        //where the rows are all values for the parameter accross all records
        double[][] whereRowIsParam = DoubleMatrix.transpose(perParam);
              
        double[] means = new double[pSize];
        double[] deviations = new double[pSize];
        double[] minima = new double[pSize];
        double[] maxima = new double[pSize];
        
        for (int j=0;j<pSize;j++) {
            
            means[j]=VisualNumerics.math.Statistics.average(whereRowIsParam[j]);
            deviations[j]=VisualNumerics.math.Statistics.standardDeviation(whereRowIsParam[j]);
            minima[j]=VisualNumerics.math.Statistics.minimum(whereRowIsParam[j]);
            maxima[j]=VisualNumerics.math.Statistics.maximum(whereRowIsParam[j]);
            
             
            ParameterStatistics statRec = new ParameterStatistics();
            statRec.mean = means[j];
            statRec.std = deviations[j];
            statRec.minValue = minima[j];
            statRec.maxValue = maxima[j];
            
            // The name and significant digits come from the first Record only; parameter "d" in
            // group "F1" is reported as "d_F1".
            Parameter temp = ((Parameter)((Record)param.elementAt(0)).m_param.elementAt(j));
            String name = temp.getName();
            statRec.paramName = name +"_"+ ((Record)param.elementAt(0)).m_flmName;
            statRec.signDigit = temp.getSignDigit();
            
            ret.addElement(statRec);
        }
        
        return ret;
    }

    /**
     * Adds a new record to internal collection.
     * @param param
     * @param flmName
     * @param measName
     * @param confLimits
     * @param chiSq
     */
    public void addRecord(Vector param, String flmName, String measName, double[] confLimits, double chiSq) {
    	addRecordEntry(new Record(param, flmName, measName, confLimits, chiSq));    	
    }

    /**
     * A Record joins the group whose first Record has an equal flmName, or starts a new group at
     * the end. The empty case ends the same way as a miss.
     */
    private void addRecordEntry (Record rec) {

    	if (m_record.isEmpty()) {
    	   Vector v = new Vector();
    	   v.addElement(rec);
    	   m_record.addElement(v);
    	}
    	else {
    		// identify the  Record object within m_record which has identical flmName: If not - create a new one
    		int size = m_record.size();
    		Vector currVector;
    		boolean added = false;

    		for (int i=0; i<size;i++) {
    			currVector = (Vector) m_record.elementAt(i);
    			if (((Record)currVector.elementAt(0)).m_flmName.equals(rec.m_flmName)) {
    				// add record to this vector
    				currVector.addElement(rec);
    				added = true;
    				break;
    			}
    		}

    		if (!added) {
    			// a new vector must be created in m_record
    			Vector v = new Vector();
    			v.addElement(rec);
    			m_record.addElement(v);
    		}
    	}
    }
    
    /**
     * An inner, not static, class: each Record keeps a reference to its Statistics, so serializing
     * a Record also serializes that Statistics.
     */
    public class Record implements Cloneable, Serializable {
        private static final long serialVersionUID = 4458395044694997812L;

        public String m_flmName;
        public String m_measName;
        public Vector m_param;
        public double[] m_confLimits;
        public double m_chiSq;

        public Record(Vector param, String flmName, String measName, double[] confLimits, double chiSq) {
            m_flmName = flmName;
            // The caller's Vector is stored as given, so later changes the caller makes to it show
            // up here.
            m_param = param;
            m_measName = measName;
            m_confLimits = confLimits;
            m_chiSq = chiSq;
            
        }
        
        /** Returns the array of all parameter names . 
         * @return String array of all available parameter names
         */
        public String[] getParameterNames() {
            // A null m_param yields null, not an empty array.
            String[] names = null;
            if(m_param != null) {
                int size = m_param.size();
                names = new String[size];
                
                for(int i=0; i<size; i++) {
                    names[i] = ((Parameter)m_param.get(i)).getName();
                    
                }
                
            }
            
            return names;
        }

        /**
         * @see java.lang.Object#clone()
         */
        public Object clone() {
            Record ret = null;
            try {
                // Only m_param is replaced; the names and the m_confLimits array stay shared with
                // the original.
                ret = (Record)super.clone();
                
                Vector temp = new Vector(m_param.size());
                Iterator it = m_param.iterator();
                while (it.hasNext()) {
                    temp.add(((Parameter)it.next()).clone());
                }
                ret.m_param = temp;
                
                
            } catch (CloneNotSupportedException e) {
                // On failure null is returned.
                getLogger().error("Problem clonning Record class", e);
            }

            return ret;
        }
        
    }

	/** Returns the logger */
	static Category getLogger() {
		return logger;
	}

}
