/*
 * Holds the measurement conditions attached to an image: wavelength, angle of incidence, a
 * parameter name with its index in ElliPt.Label, an optional fixed parameter, a standard
 * deviation, a name and a comment. Changing the parameter name, wavelength, angle or SD notifies
 * listeners added through the property change methods. Name, comment and fixed parameter are set
 * without notice.
 */
package lordano.image;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class ImageDataAttributes implements Cloneable, Serializable{
	private PropertyChangeSupport changeSupport;	
	private Wavelength m_wl;
	private Angle m_aoi;
	// value and index of the parameter of this image
	private String m_paramName;
	/**
	 * -1 means not yet resolved; getParameterIndex fills it in.
	 */
	private int m_paramIndex = -1; 
	private Parameter m_fixedParam; // parameter used as fixed for this whole image
	private String m_comment;
	private String m_name;
	/**
	 * Standard deviation, 1 until set.
	 */
	private double m_sd;
	
	public ImageDataAttributes(){
		m_sd = 1;
	}
	
	/**
	 * Resetting the index makes the next getParameterIndex look up the new name.
	 */
	public void setParamName(String s){ m_paramName = s; m_paramIndex = -1; fireChange("param", false, true); }
	public String getParamName(){ return m_paramName; }
	public void setFixedParameter(Parameter p){
		m_fixedParam = p;
	}
	/**
	 * False until a parameter is set and that parameter reports isCalculate.
	 */
	public boolean hasFixedParameter(){ 
		return m_fixedParam!=null && m_fixedParam.isCalculate(); 
	}
	/**
	 * When none was set, a parameter is created from the angle and kept, so the angle must be set
	 * before the first call.
	 */
	public Parameter getFixedParameter(){
		if(m_fixedParam==null)
			m_fixedParam =  m_aoi.createParameter();
		return m_fixedParam;
	}
	public Wavelength getWavelength(){ return m_wl; }
	public void setWavelength(Wavelength wl){ 
		m_wl = wl; 
		fireChange("wl", false, true);
	}
	public Angle getAngle(){ return m_aoi; }
	public void setAngle(Angle aoi){ 
		m_aoi = aoi; 
		fireChange("aoi", false, true);
	}
	public String getComment(){ return m_comment; }
	public void setComment(String comment){ m_comment = comment; }
	public int getParameterIndex(){ 
		// The index is cached after the first lookup; setParamName clears the cache.
		// A name that is not found is looked up again on each call.
		if(m_paramIndex == -1)
			m_paramIndex = UtilsLeo.containString(ElliPt.Label, m_paramName); 
		return m_paramIndex;
	}
	/**
	 * Wavelength and angle must be set, because their display values are read.
	 */
	public String getDisplayHTML(){
		return Handler.instance().assembleHtml(new String[]{"Parameter: " + m_paramName, 
															"Wavelength= "+m_wl.getDisplayValue(1) + "," + Wavelength.Label[1],
															"Angle="+m_aoi.getDisplayValue(1) + "," + Angle.Label[1],
															"Comment: " + m_comment});
	}
	public void setName(String name){ m_name = name; }
	public String getName(){ return m_name; }
	
	public void setSD(double sd){ 
		m_sd = sd; 
		fireChange("sd", false, true);
	}
	public double getSD(){ return m_sd; }

	/**
	 * Only wavelength and angle are compared; parameter, SD and comment play no part.
	 */
	public boolean equalConditions(ImageDataAttributes da){
		return m_wl.equals(da.getWavelength()) &&
			   m_aoi.equals(da.getAngle());
	}
	
	/**
	 * Angle and wavelength are deep-copied. The fixed parameter is shared with the clone;
	 * the clone starts with no listeners.
	 */
	public Object clone(){
		ImageDataAttributes  result = null; 
		try{
			result = (ImageDataAttributes) super.clone();
			result.changeSupport = null;
			if(m_aoi != null) 
				result.m_aoi = (Angle)m_aoi.clone();
			if(m_wl != null) 
				result.m_wl = (Wavelength)m_wl.clone();
			if(m_paramName != null)
				result.m_paramName = new String(m_paramName);
			if(m_comment != null)
				result.m_comment = new String(m_comment);
		}catch(Exception e){}
		// Any exception while cloning is swallowed, so the result may be null or only partly
		// copied.
		return result;
	}

	/**
	 * The support object is created with the first listener, so fireChange does nothing until
	 * then.
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l){
		if (l==null)
			return;
		if(changeSupport==null)
			changeSupport=new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(l);
	}
	public synchronized void removePropertyChangeListener(PropertyChangeListener l){
		if (l==null||changeSupport==null)
			return;
		changeSupport.removePropertyChangeListener(l);
	}
	/**
	 * The old and new values are always false and true, which differ, so PropertyChangeSupport
	 * sends every event; listeners learn only the property name, not the new value.
	 */
	private void fireChange(String property, boolean oldValue, boolean newValue) {
		if(changeSupport==null)
			return;
		changeSupport.firePropertyChange(property, oldValue, newValue);
	}	
	
}
