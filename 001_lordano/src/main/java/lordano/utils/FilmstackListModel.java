package lordano.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.core.Math.VariableUtil;
import lordano.pse.ResultsConditions;

/**
 * the model for filmstack parameters selection
 * used in calculation case parameters dialog 
 */
public class FilmstackListModel extends AbstractListModel
{
	
   public static final int CALCULATED = 1;
	
   public static final int DISPLAYED = 2;
    
   public static final int CALCULATED_NK = 3;
	
   private FilmStack m_flm;
   private ArrayList list_;
   private int m_flag;
   private ArrayList m_setList;
   private Set m_calcSet;
   private ResultsConditions m_conditions;

   /**
    * Constructor for FilmstackListModel.
    */
   public FilmstackListModel(FilmStack m, int flag)
   {
       m_flag = flag;
       m_flm = m;
       loadList();
   }
   
   public FilmstackListModel(int flag)
   {
   	  m_flag = flag;
   }

   public void setFilmstack(FilmStack m){
   	  m_flm = m;
   	  updateData();
   }

   public int getSize() /* implements method of abstract parent */
   {
       if (list_ == null)
			return 0;
       else
           return list_.size();
   }

   public void setResultConditions(ResultsConditions conditions){
   	 m_conditions = conditions;
   }
   
   private void loadList(){
   	 if (m_flag == CALCULATED){
   	 	// filmstack calculated parameters
   	 	list_  = m_flm.getCalcParameters();
   	 	if (m_conditions!=null){
   	 		m_calcSet = m_conditions.getCalcParamNames();
   	 		addMissingParameters();
   	 	}
   	 } else if ( m_flag != CALCULATED_NK) {
   	 	// filmstack displayed parameters - not for n,k calculator model
   	 	list_ = m_flm.getDisplayedParameters();
   	 	if (m_conditions!=null)
   	 	  m_setList = m_conditions.getVariableNames();
   	 }
   }
   
   private void addMissingParameters(){
   	  // first check this is aggregate condition
   	  if (!m_conditions.isAggregate())
   	  	return;
   	  // does the set have some calculated parameters
   	  if (m_calcSet==null || m_calcSet.isEmpty())
   	  	return;
   	  for (Iterator it=m_calcSet.iterator(); it.hasNext(); ){
   	  	String name = (String)it.next();
   	  	// see whether it is already in the list of filmstack parameters
   	  	if (!VariableUtil.containsNamedParameter(list_, name)){
   	  		// add the parameter to used list
   	  		list_.add(new Parameter(name, m_conditions.getParamValue(name, null)));
   	  	}
   	  }
   }

   
   public Object getElementAt(int index) /* implements method of abstract parent */
   {
   	   String name = ((Parameter)list_.get(index)).getName();
   	   JLabel l = new JLabel(name);
   	   if (m_flag == CALCULATED){
   	 	  if (m_calcSet!=null && m_calcSet.contains(name))
   	  	     l.setIcon(Handler.instance().getImage("check.gif"));
   	   } else if (m_setList!=null && m_setList.contains(name))
   	   	l.setIcon(Handler.instance().getImage("check.gif"));
   
   	   return l;
   }

   public void updateData(){
   	  loadList();
   	  fireContentsChanged(this, 0, getSize());
   }
   
   public Parameter getParameter(int index){
   	 if (index<0 || index>=getSize())
   	 	return null;
   	 return (Parameter)list_.get(index);
   }
}
