/*
 * Collects the optical quantities of one ellipsometry data point and reads them back by integer
 * index. The quantities are reflectances, transmittances, absorptions, phases, Psi/Delta angles,
 * X/Y parameters and instrument coefficients, and the indices are the constants inherited from
 * ElliDerivConstants. Each constructor fills a different subset of fields from its input:
 * reflectance or transmittance pairs also derive phases and angles, single parameters fill one
 * slot, and a ResolutionUtility supplies values by index. The public boolean flags record which
 * kind of data was supplied. getValue returns stored fields or builds averaged normal values, and
 * the alpha/beta and rotating-compensator indices only work after setSystemSpecificParam has
 * filled their arrays.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.apache.log4j.Category;

import lordano.core.Math.ElliConverter;
import lordano.core.Math.ResolutionUtility;

public final class ElliVariable extends ElliDerivConstants implements VariableInter, Serializable, Cloneable
{
  /**
   * Fixed explicitly so that serialized instances keep matching this class for as long as the
   * value is left unchanged.
   */
  static final long serialVersionUID = -1529578750493214716L;

  private static Category logger = Category.getInstance("lordano.core.Ellipsometry.ElliVariable");

  // "XY" additionally derives the X/Y parameters from rp and rs
  public ElliVariable(Reflectance rs, Reflectance rp, String mode)
  {
    // The S-unit reflectance goes into m_Rs whichever argument it arrives in, so callers may pass
    // the pair in either order. If neither argument reports unit S, rs is stored as m_Rp.
    if( rs.getUnit()==Reflectance.S )
    {
      m_Rs = rs;
      m_Rp = rp;
    }
    else
    {
      m_Rs = rp;
      m_Rp = rs;
    }

    // When both values are absolute, only the flag is set and no phases or angles are derived. Any
    // non-absolute side sends construction down the full path, which uses the complex values.
    if( rp.isAbsolute() && rs.isAbsolute() )
    {
      isAbsReflectance = true;
    }
    else
    {
      isCompleteEllipsometry = true;

      // PhaseRT unit codes 0 and 1 mark the p and s reflectance phases, the same mapping the
      // single-parameter constructor uses to route PhaseRT objects.
      m_PhaseRp = new PhaseRT( m_Rp.getValue(), 0 );
      m_PhaseRs = new PhaseRT( m_Rs.getValue(), 1 );

      m_Psi = new ElliAngle(ElliAngle.Psi, m_Rp.getValue(), m_Rs.getValue());
      m_Delta = new ElliAngle(ElliAngle.Delta, m_Rp.getValue(), m_Rs.getValue());

      // mode is dereferenced only on this non-absolute path, so a null mode throws a
      // NullPointerException here but is never touched for an absolute pair.
      if( mode.equals("XY") )
      {
        m_X = new XY_Parameter(m_Rp.getValue(), m_Rs.getValue(), XY_Parameter.X);
        m_Y = new XY_Parameter(m_Rp.getValue(), m_Rs.getValue(), XY_Parameter.Y);
        isX = true;
        isY = true;
      }
    }
  }
  
  /**
   * Unlike the three-argument constructor, this one stores new Reflectance, Transmittance,
   * Absorption and ElliAngle objects built from the arguments rather than the arguments
   * themselves. The XY_Parameter branch is the exception and keeps the caller's objects.
   */
  public ElliVariable(ElliParameter rs, ElliParameter rp) 
  {
    if ( (rs instanceof Reflectance) && (rp instanceof Reflectance) )
    {
      if( ((Reflectance)rs).getUnit()==Reflectance.S )
      {
        m_Rs = new Reflectance((Reflectance)rs);
        m_Rp = new Reflectance((Reflectance)rp);
      }
      else
      {
        m_Rs = new Reflectance((Reflectance)rp);
        m_Rp = new Reflectance((Reflectance)rs);
      }

      // Same rule as the other pair constructor: both absolute means only isAbsReflectance.
      // Otherwise phases and Psi/Delta are derived, but X/Y are not, because this constructor has
      // no mode argument.
      if( ((Reflectance)rs).isAbsolute() && ((Reflectance)rp).isAbsolute() )  
      {
        isAbsReflectance = true;
      }
	    else 
      {
        isCompleteEllipsometry = true;

        m_PhaseRp = new PhaseRT( m_Rp.getValue(), 0 );
        m_PhaseRs = new PhaseRT( m_Rs.getValue(), 1 );
          
        m_Psi = new ElliAngle(ElliAngle.Psi, m_Rp.getValue(), m_Rs.getValue());
        m_Delta = new ElliAngle(ElliAngle.Delta, m_Rp.getValue(), m_Rs.getValue());
      }
    }
    else if ( (rs instanceof ElliAngle) && (rp instanceof ElliAngle) )
    {
       // The role of each angle is taken from rs. If rs is a Delta or CosDelta, rs is the delta
       // and rp the psi; in every other case the two are swapped. Within each role, the
       // REFLECTANCE type decides between the reflectance and the transmittance field.
       if( ((ElliAngle)rs).getUnit() == ElliAngle.Delta || 
            ((ElliAngle)rs).getUnit() == ElliAngle.CosDelta ) 
       {
        
        if( ((ElliAngle)rs).getType() == ElliAngle.REFLECTANCE ) 
          m_Delta = new ElliAngle((ElliAngle)rs);
        else 
          m_DeltaT = new ElliAngle((ElliAngle)rs);
          
        if( ((ElliAngle)rp).getType() == ElliAngle.REFLECTANCE ) 
          m_Psi = new ElliAngle((ElliAngle)rp);
        else 
          m_PsiT = new ElliAngle((ElliAngle)rp);
       }
       else
       {
        if( ((ElliAngle)rp).getType() == ElliAngle.REFLECTANCE ) 
          m_Delta = new ElliAngle((ElliAngle)rp);
        else 
          m_DeltaT = new ElliAngle((ElliAngle)rp);
          
        if( ((ElliAngle)rs).getType() == ElliAngle.REFLECTANCE ) 
          m_Psi = new ElliAngle((ElliAngle)rs);
        else 
          m_PsiT = new ElliAngle((ElliAngle)rs);
        
       }
       
       // isEllipsometry needs both reflectance-type angles. A mixed pair, for example a
       // reflectance Delta with a transmittance Psi, also ends up flagged as transmittance
       // ellipsometry.
       if( m_Delta!=null && m_Psi!=null)
       {
         isEllipsometry = true;
       }
       else
       {
         isTransmittanceEllipsometry = true;
       }
  
       m_Rp = null;
       m_Rs = null;
    }
    else if ( rs instanceof XY_Parameter ) 
    {
      // Only rs is type-checked in this branch, so rp is stored as given. The unit of rs decides
      // which argument is X, and a type of 0 selects the reflectance fields over the transmittance
      // ones.
      if( ((XY_Parameter)rs).getUnit() == XY_Parameter.X ) 
      { 
        if( ((XY_Parameter)rs).getType() == 0 ) 
        {
          m_X = rs;
          m_Y = rp;
        }
        else
        {
          m_XT = rs;
          m_YT = rp;
        }
      } 
      else 
      {
        if( ((XY_Parameter)rs).getType() == 0 ) 
        {
          m_X = rp;
          m_Y = rs;
        }
        else
        {
          m_XT = rp;
          m_YT = rs;
        }
      }
      isX = true;
      isY = true;
    }
    else if ( (rs instanceof Transmittance) && (rp instanceof Transmittance) ) 
    {
      // S-unit detection mirrors the reflectance case, so the transmittance pair can also arrive
      // in either order.
      if( ((Transmittance)rs).getUnit() == Transmittance.S ) 
      { 
        m_Ts = new Transmittance((Transmittance)rs);
        m_Tp = new Transmittance((Transmittance)rp);
      }
      else 
      {
        m_Ts = new Transmittance((Transmittance)rp);
        m_Tp = new Transmittance((Transmittance)rs);
      }
      if( ((Transmittance)rs).isAbsolute() &&  ((Transmittance)rp).isAbsolute() )  
      {
        isAbsTransmittance = true;
      }
	    else 
      {
        isTransmittanceEllipsometry = true;
        
        m_PhaseTp = new PhaseRT( m_Tp.getValue(), 2 );
        m_PhaseTs = new PhaseRT( m_Ts.getValue(), 3 );
        
        // The complex ratio Tp/Ts gives both angles. psi = atan(|ratio|), and delta = atan2(|im|,
        // re), which always lies in [0, π]. For example, a ratio of 1+1i gives |ratio| ≈ 1.414,
        // psi ≈ 0.955 rad and delta = π/4. A ratio of 1-1i gives the same delta because the
        // imaginary part is taken as absolute.
        Complex value = new Complex();
        
	      value = Complex.divide(m_Tp.getValue(), m_Ts.getValue());
	      double psi = Math.atan( Complex.abs( value ) );
	      double delta = Math.atan2(Math.abs(value.im), value.re);
	      m_PsiT = new ElliAngle(ElliAngle.Psi, new Angle( Angle.RAD, psi ) );
	      m_DeltaT = new ElliAngle(ElliAngle.Delta, new Angle( Angle.RAD, delta ) );
	      m_XT = new XY_Parameter(m_Tp.getValue(), m_Ts.getValue(), XY_Parameter.X);
	      m_YT = new XY_Parameter(m_Tp.getValue(), m_Ts.getValue(), XY_Parameter.Y);
	      ((XY_Parameter) m_XT).setType(1);
	      ((XY_Parameter) m_YT).setType(1);
	    }
    }
    else if ( (rs instanceof Absorption) && (rp instanceof Absorption) ) 
    {
      // Here the P unit is tested first, the reverse of the other branches. isAp and isAs are both
      // set whether or not the values are absolute.
      if( (rs).getUnit() == Absorption.P ) 
      { 
        m_Ap = new Absorption((Absorption)rs);
        m_As = new Absorption((Absorption)rp);
      }
      else 
      {
        m_As = new Absorption((Absorption)rs);
        m_Ap = new Absorption((Absorption)rp);
      }
      isAp = true;
      isAs = true;
    }
    else 
    { 
      // Pairs of mixed or unsupported parameter types end here. Because the XY branch checks only
      // rs, an XY_Parameter rs never reaches this line.
      throw new IllegalArgumentException("ElliVariable::Illegal argument");
    }
  }

  /**
   * Fills only the slot matching the single parameter given. A parameter of any other class, or a
   * unit other than NORMAL, S or P, leaves every field null and every flag false, and nothing is
   * thrown.
   */
  public ElliVariable(ElliParameter parameter) {
  	if( parameter instanceof XY_Parameter ) {
  		isEllipsometry = false;
  		isReflectance = false;
      // An X or Y of type 0 sets its flag. A transmittance-type X or Y is stored in m_XT/m_YT
      // without setting any flag.
      if( parameter.getUnit() == XY_Parameter.X ) { 
        if( ((XY_Parameter)parameter).getType() == 0 ) {
          m_X = parameter;
          isX = true;
        }
        else
          m_XT = parameter;
      } 
      else {
        if( ((XY_Parameter)parameter).getType() == 0 ) {
          m_Y = parameter;
          isY = true;
        }
        else
          m_YT = parameter;
      }
  	}
  	else if(	parameter instanceof Reflectance ) {
  		// A NORMAL reflectance gives m_Rp and m_Rs two separate objects built from the same value.
  		// getValue(Rp), getValue(Rs) and getValue(REFLECTANCE) therefore all have data.
  		if( parameter.getUnit() == BaseReflTrans.NORMAL ) {
  			isReflectance = true;
  			m_Rp = new Reflectance((Reflectance)parameter);
  			m_Rs = new Reflectance((Reflectance)parameter);
  		}
  		else if( parameter.getUnit() == BaseReflTrans.S ) {
  			m_Rs = new Reflectance((Reflectance)parameter);
  			// The missing p side is filled with a zero-valued P reflectance, so both fields are
  			// non-null and getValue(REFLECTANCE) does not return null. The transmittance and
  			// absorption branches below leave the missing side null instead.
  			m_Rp = new Reflectance(Reflectance.P, 0.0);
  			if( parameter.isAbsolute() )
  				isAbsRs = true;
  			else
  				isRs = true;
  		}
  		else if( parameter.getUnit() == BaseReflTrans.P ) {
  			m_Rp = new Reflectance((Reflectance)parameter);
  			m_Rs = new Reflectance(Reflectance.S, 0.0);
  			if( parameter.isAbsolute() )
  				isAbsRp = true;
  			else
  				isRp = true;
  		}
  	}
  	else if(	parameter instanceof Transmittance ) {
  		if( parameter.getUnit() == BaseReflTrans.NORMAL ) {
  			isTransmittance = true;
  			m_Tp = new Transmittance((Transmittance)parameter);
  			m_Ts = new Transmittance((Transmittance)parameter);
  		}
  		else if( parameter.getUnit() == BaseReflTrans.S ) {
  			m_Ts = new Transmittance((Transmittance)parameter);
  			// With m_Tp null, getValue(TRANSMISSION) returns null and
  			// getValue(NORMAL_TRANSMITTANCE) returns null for an S-only transmittance.
  			m_Tp = null;
  			if( parameter.isAbsolute() )
  				isAbsTs = true;
  			else
  				isTs = true;
  		}
  		else if( parameter.getUnit() == BaseReflTrans.P ) {
  			m_Tp = new Transmittance((Transmittance)parameter);
  			m_Ts = null;
  			if( parameter.isAbsolute() )
  				isAbsTp = true;
  			else
  				isTp = true;
  		}
  	}
  	else if(	parameter instanceof Absorption ) {
  		if( parameter.getUnit() == BaseReflTrans.NORMAL ) {
  			isAbsorption = true;
  			m_Ap = new Absorption((Absorption)parameter);
  			m_As = new Absorption((Absorption)parameter);
  		}
  		else if( parameter.getUnit() == BaseReflTrans.S ) {
  			m_As = new Absorption((Absorption)parameter);
  			m_Ap = null;
  			if( parameter.isAbsolute() )
  				isAbsAs = true;
  			else
  				isAs = true;
  		}
  		else if( parameter.getUnit() == BaseReflTrans.P ) {
  			m_Ap = new Absorption((Absorption)parameter);
  			m_As = null;
  			if( parameter.isAbsolute() )
  				isAbsAp = true;
  			else
  				isAp = true;
  		}
  	}
  	else if ( parameter instanceof PhaseRT ) {
  		// PhaseRT objects are stored by reference according to unit code: 0 is Rp, 1 is Rs, 2 is
  		// Tp and 3 is Ts. Any other code is ignored.
  		if(((PhaseRT)parameter).getUnit() == 0 ) 
  			m_PhaseRp = (PhaseRT) parameter;
  		else if(((PhaseRT)parameter).getUnit() ==  1 ) 
  			m_PhaseRs = (PhaseRT)parameter;
  		else if( ((PhaseRT)parameter).getUnit() ==  2 ) 
  			m_PhaseTp = (PhaseRT)parameter;
  		else if( ((PhaseRT)parameter).getUnit() ==  3 ) 
  			m_PhaseTs = (PhaseRT)parameter;
  	}
  	else if( parameter instanceof ElliAngle ) {
  		initFromAngle((ElliAngle)parameter);
  	} 
  }
  
  /**
   * Routes one angle to its field. A Delta or CosDelta clears m_Psi and sets isDelta; anything
   * else clears m_Delta and sets isPsi. Only the reflectance-side partner is cleared, so m_PsiT
   * and m_DeltaT are left untouched. isDelta and isPsi are set for transmittance-type angles too.
   */
  private void initFromAngle(final ElliAngle angle) {
		if( angle.getUnit() == ElliAngle.Delta || angle.getUnit() == ElliAngle.CosDelta ) {
		  if( angle.getType() == ElliAngle.REFLECTANCE )
		    m_Delta = angle;
		  else
		    m_DeltaT = angle;
		  m_Psi = null;
		  isDelta = true;
		}
		else {
		  if( angle.getType() == ElliAngle.REFLECTANCE )
		      m_Psi = angle;
		  else
		     m_PsiT = angle;
		  m_Delta = null;
		  isPsi = true;
		}
  }
  
  /**
   * A caller whose argument has static type ElliAngle reaches this overload rather than the
   * ElliParameter one, because Java picks the more specific parameter type. The result is the same
   * routing through initFromAngle.
   */
  public ElliVariable(ElliAngle angle) {
  	isAbsReflectance = false;
  	isCompleteEllipsometry = false;
  	isEllipsometry = false;
  	isReflectance = false;
  	isAbsRp = false;
  	isAbsRs = false;
  	isRp = false;
  	isRs = false;
  	initFromAngle(angle);
  }

  /**
   * Copies every field by reference, so the new instance shares all contained parameter objects
   * and arrays with v, and changes to one are seen through the other. clone() is the method that
   * gives independent copies.
   */
  public ElliVariable(ElliVariable v) {
		m_Rp = v.m_Rp;
		m_Rs = v.m_Rs;
		m_Delta = v.m_Delta;
		m_Psi = v.m_Psi;
		m_X = v.m_X;
		m_Y = v.m_Y;
		m_Ts = v.m_Ts;
		m_Tp = v.m_Tp;
		m_As = v.m_As;
		m_Ap = v.m_Ap;
		m_polarization = v.m_polarization;
		isCompleteEllipsometry = v.isCompleteEllipsometry;
		isTransmittanceEllipsometry = v.isTransmittanceEllipsometry;
		isEllipsometry = v.isEllipsometry;
		isReflectance = v.isReflectance;
		isAbsReflectance = v.isAbsReflectance;
		isAbsRp = v.isAbsRp;
		isAbsRs = v.isAbsRs;
		isRp = v.isRp;
		isRs = v.isRs;
		isTransmittance = v.isTransmittance;
		isAbsTransmittance = v.isAbsTransmittance;
		isAbsTp = v.isAbsTp;
		isAbsTs = v.isAbsTs;
		isTp = v.isTp;
		isTs = v.isTs;
		isAbsorption =v.isAbsorption;
		isAp = v.isAp;
		isAs = v.isAs;
		isAbsAp = v.isAbsAp;
		isAbsAs = v.isAbsAs;
		isX = v.isX;
		isY = v.isY;
		isDelta = v.isDelta;
		isPsi = v.isPsi;
		m_PhaseRp = v.m_PhaseRp;
		m_PhaseRs = v.m_PhaseRs;
		m_PhaseTp = v.m_PhaseTp;
		m_PhaseTs = v.m_PhaseTs;
		m_DeltaT = v.m_DeltaT;
		m_PsiT = v.m_PsiT;
		m_XT = v.m_XT;
		m_YT = v.m_YT;
		m_AlphaBeta = v.m_AlphaBeta;
		m_AlphaBetaT = v.m_AlphaBetaT;
		m_RCE = v.m_RCE;
		m_RCET = v.m_RCET;
  }

  /**
   * Public flags naming the kind of data the instance was built from. More than one can be true:
   * the three-argument constructor in "XY" mode sets isCompleteEllipsometry, isX and isY together.
   */
  public boolean isCompleteEllipsometry = false;
  public boolean isTransmittanceEllipsometry = false;
  public boolean isEllipsometry = false;
  public boolean isReflectance = false;
  public boolean isAbsReflectance = false;
  public boolean isAbsRp = false;
  public boolean isAbsRs = false;
  public boolean isRp = false;
  public boolean isRs = false;
  public boolean isTransmittance = false;
  public boolean isAbsTransmittance = false;
  public boolean isAbsTp = false;
  public boolean isAbsTs = false;
  public boolean isTp = false;
  public boolean isTs = false;
  public boolean isAbsorption = false;
  public boolean isAp = false;
  public boolean isAs = false;
  public boolean isAbsAp = false;
  public boolean isAbsAs = false;
  public boolean isX = false;
  public boolean isY = false;
  public boolean isDelta = false;
  public boolean isPsi = false;


  private Reflectance m_Rp, m_Rs;
  /**
   * Declared as ElliParameter because the XY pair constructor stores rp without checking its type.
   */
  private ElliParameter m_XT, m_YT;
  private ElliParameter m_X, m_Y;
  private ElliParameter m_PsiT, m_DeltaT;
  private ElliParameter m_Delta;
  private ElliParameter m_Psi;
  private Transmittance m_Tp, m_Ts;
  private Absorption m_Ap, m_As;
  private PhaseRT m_PhaseRp, m_PhaseRs, m_PhaseTp, m_PhaseTs;
  private Polarization m_polarization;
  private GenericElliParameter[] m_AlphaBeta, m_AlphaBetaT;
  private GenericElliParameter[] m_RCE, m_RCET;

  // labels for resolution utilities available variables
  public ElliVariable(ResolutionUtility util, int index) 
  {
    // index selects which values are pulled from util. ELLIPSOMETRY and T_ELLIPSOMETRY load a
    // whole group, Cos and Tan load the Delta and Psi values, and an index not listed here leaves
    // every field null.
    switch(index) 
    {
      case ELLIPSOMETRY: 
      {
        // The return value of this call is not kept; the fields of the group are filled from the
        // individual index lookups that follow.
        util.getValue(ELLIPSOMETRY);
        Reflectance rp = (Reflectance)util.getValue(Rp);
        Reflectance rs = (Reflectance)util.getValue(Rs);
        m_Rs = rs;
        m_Rp = rp;
        m_Delta = util.getValue(Delta);
        m_Psi = util.getValue(Psi);
        m_X = util.getValue(X);
        m_Y = util.getValue(Y);
        m_PhaseRp = (PhaseRT)util.getValue(PHASE_RP);
        m_PhaseRs = (PhaseRT)util.getValue(PHASE_RS);
      }
      break;
      case REFLECTANCE: 
      {        
        // Both fields receive the same object, unlike the single-parameter constructor, which
        // builds two separate reflectances. Changing one field's object therefore changes the
        // other.
        Reflectance r = (Reflectance)util.getValue(index);
        m_Rp = r;
        m_Rs = r;
      }
      break;
      case TRANSMISSION: 
      {
        m_Tp = (Transmittance)util.getValue(Tp);
        m_Ts = (Transmittance)util.getValue(Ts);
      }
      break;
      case Rp: 
      {                 
        m_Rp = (Reflectance)util.getValue(index);
      }
      break;
      case Rs:
      {      
        m_Rs = (Reflectance)util.getValue(index);
      }
      break;
      case Delta: 
      {
        m_Delta = util.getValue(Delta);
      }
      break;
      case Psi: 
      {
        m_Psi = util.getValue(Psi);
      }
      break;
      case Tp: 
      {
        m_Tp = (Transmittance)util.getValue(index);
      }
      break;
      case Ts: 
      {      
        m_Ts = (Transmittance)util.getValue(index);
      }
      break;
      
      case Cos: 
      {
        m_Delta = util.getValue(Delta);
      }
      break;
      case Tan: 
      {
        m_Psi = util.getValue(Psi);
      }
      break;
      case NORMAL_REFLECTANCE: 
      {
        Reflectance r = (Reflectance)util.getValue(index);
        m_Rp = r;
        m_Rs = r;
      }
      break;
      case NORMAL_TRANSMITTANCE: 
      {
        Transmittance t = (Transmittance)util.getValue(index);
        m_Tp = t;
        m_Ts = t;
      }
      break;
      case PHASE_RP: {
        m_PhaseRp = (PhaseRT)util.getValue(PHASE_RP);
      }
      break;
      case PHASE_RS: { 
        m_PhaseRs = (PhaseRT)util.getValue(PHASE_RS);
      }
      break;
      case PHASE_TP: { 
        m_PhaseTp = (PhaseRT)util.getValue(index);
      }
      break;
      case PHASE_TS: { 
        m_PhaseTs = (PhaseRT)util.getValue(index);
      }
      break;
      case Delta_T: 
      {
        m_DeltaT = util.getValue(Delta_T);
      }
      break;
      case Psi_T: 
      {
        m_PsiT = util.getValue(Psi_T);
      }
      break;
      case T_ELLIPSOMETRY: 
      {
        util.getValue(T_ELLIPSOMETRY);
        m_Tp = (Transmittance)util.getValue(Tp);
        m_Ts = (Transmittance)util.getValue(Ts);
        m_DeltaT = util.getValue(Delta_T);
        m_PsiT = util.getValue(Psi_T);
        m_XT = util.getValue(X_T);
        m_YT = util.getValue(Y_T);
        m_PhaseTp = (PhaseRT)util.getValue(PHASE_TP);
        m_PhaseTs = (PhaseRT)util.getValue(PHASE_TS);
      }
      break;
      case Cos_T: 
      {
        m_DeltaT = util.getValue(Delta_T);
      }
      break;
      case Tan_T: 
      {
        m_PsiT = util.getValue(Psi_T);
      }
      break;
      case X_T: 
      {
        m_XT = util.getValue(X_T);
      }
      break;
      case Y_T: 
      {
        m_YT = util.getValue(Y_T);
      }
      break;
    }
  }
  
  /**
   * The wavelength is converted to microns before delegating, so the compensator retardation is
   * evaluated at a length in microns.
   */
  public ElliVariable(int variable,Complex p1,Complex p2, Wavelength l, ElliSystemConfig params)
  {
  	double length = l.getValue(Wavelength.MICRON);
    setSystemSpecificParam( variable,
                    p1,
                    p2,
                    length,
                    params);
  }

  /**
   * Which coefficients are built depends on the configuration type. Rotating analyzer and rotating
   * polarizer produce an alpha/beta pair, and rotating compensator produces four coefficients.
   * variable 0 fills the reflectance-side array and any other value fills the T-side array. Any
   * other configuration type stores nothing.
   */
  public void setSystemSpecificParam( int variable,
                                      Complex p1,
                                      Complex p2,
                                      double length,
                                      ElliSystemConfig params)
  {
    switch( params.getType() )
    {
      case ElliSystemConfig.ROTATING_ANALYZER:
      case ElliSystemConfig.ROTATING_POLARIZER:
      {
        
        double polari = 0.0;
        // Uses the polarizer angle when the analyzer rotates and the analyzer angle otherwise.
        if( params.getType() == ElliSystemConfig.ROTATING_ANALYZER )
          polari = params.getPolarizer();
        else
          polari = params.getAnalyzer();  
        
        
        double[] parameters = ElliConverter.toAlphaBetaIso(p1, p2, polari);
        
        if( variable == 0 )
        {
          m_AlphaBeta = new GenericElliParameter[2];
          m_AlphaBeta[0] = new GenericElliParameter(Alpha, parameters[0]);
          m_AlphaBeta[1] = new GenericElliParameter(Beta, parameters[1]);          
        }
        else
        {
          m_AlphaBetaT = new GenericElliParameter[2];
          m_AlphaBetaT[0] = new GenericElliParameter(AlphaT, parameters[0]);
          m_AlphaBetaT[1] = new GenericElliParameter(BetaT, parameters[1]);      
        }
      }
      break;
      case ElliSystemConfig.ROTATING_COMPENSATOR:
      {
        // The retardation is taken from the retarder at the given length in microns, so the
        // resulting coefficients depend on the wavelength.
        double[] parameters = ElliConverter.toRCEIso( p1, p2, params.getAnalyzer(),params.getPolarizer(),params.getRetarder().getRetardation(length) );
        if( variable == 0 )
        {
          m_RCE = new GenericElliParameter[4];
          m_RCE[0] = new GenericElliParameter(A2, parameters[0]);
          m_RCE[1] = new GenericElliParameter(B2, parameters[1]);
          m_RCE[2] = new GenericElliParameter(A4, parameters[2]);
          m_RCE[3] = new GenericElliParameter(B4, parameters[3]);          
        }
        else
        {
          m_RCET = new GenericElliParameter[4];
          m_RCET[0] = new GenericElliParameter(A2T, parameters[0]);
          m_RCET[1] = new GenericElliParameter(B2T, parameters[1]);
          m_RCET[2] = new GenericElliParameter(A4T, parameters[2]);
          m_RCET[3] = new GenericElliParameter(B4T, parameters[3]);      
        }
      }
      break;
    }   
  }

  /**
   * Gets the type of required measured variable.
   */
  public static String getVariableType( int index) 
  {
    String af = null;
    // The checks run in order, so an index that matches more than one group takes the first
    // matching label. An index reaching the final branch that is at least Label.length returns
    // null, and a negative index there throws ArrayIndexOutOfBoundsException.
    if( parameterOfType( index, REFLECTANCE) || index == NORMAL_REFLECTANCE) 
    {
      af= "1";
    }
    else if(parameterOfType( index, ELLI_ANGLE) ) 
    {
      af= "ElliAngle";
    }
    else if(parameterOfType( index, TRANSMISSION) ) 
    {
      af= "2";
    }
    else if(index == Ap || index == As ||
      index == ABSORPTION || index == NORMAL_ABSORPTION) 
    {
      af= "3";
    } 
    else if(index == Cos || index == Cos_T) 
    {
      af= "ElliAngle_Cos";
    } 
    else if(index == Tan || index == Tan_T) 
    {
      af= "ElliAngle_Tan";
    }
    else { 
      if( index < Label.length ) {
        af = Label[index];
      }
    }
    return af;
  }
  
  /**
   * Returns the field for index, or null when that field was never filled. An index not listed in
   * the switch also returns null. Cos and Tan return the same objects as Delta and Psi, and the
   * NORMAL_ indices return the p-side field.
   */
  public ElliParameter getValue(int index) 
  {

    ElliParameter var = null;
    switch( index )
    {
      case REFLECTANCE:
        // Builds a new NORMAL reflectance as the square root of the mean of the two
        // getValue2(FRACTION) results. For example, 0.04 and 0.16 average to 0.10, giving about
        // 0.316. Null is returned if either side is missing.
        if( !( m_Rp == null || m_Rs == null ) )
        {
          double  r_up  = (m_Rp.getValue2(BaseReflTrans.FRACTION) + m_Rs.getValue2(BaseReflTrans.FRACTION)) / 2.0;
          var = new Reflectance(BaseReflTrans.NORMAL,  Math.sqrt( r_up ));
        }
      break;
      case TRANSMISSION:
        if( !( m_Tp == null || m_Ts == null ) )
        {
          // Transmittance and absorption use the plain mean with no square root. The transmittance
          // result is built with the PERCENT argument and the absorption result with FRACTION.
          double  t_up  = (m_Tp.getValue2(BaseReflTrans.FRACTION) + m_Ts.getValue2(BaseReflTrans.FRACTION)) / 2.0;
          var = new Transmittance(BaseReflTrans.NORMAL,  t_up,BaseReflTrans.PERCENT);
        }
      break;
      case ABSORPTION:
        if( !( m_Ap == null || m_As == null ) )
        {
          double  a_up  = (m_Ap.getValue2(BaseReflTrans.FRACTION) + m_As.getValue2(BaseReflTrans.FRACTION)) / 2.0;
          var = new Absorption(BaseReflTrans.NORMAL, a_up,BaseReflTrans.FRACTION);
        }
      break;
      case Rp:
        var = m_Rp;
      break;
      case Rs:
        var = m_Rs;
      break;
      case Delta:
        var = m_Delta;
      break;
      case Psi:
        var = m_Psi;
      break;
      case Tp:
        var = m_Tp;
      break;
      case Ts:
        var = m_Ts;
      break;
      case As:
        var = m_As;
      break;
      case Ap:
        var = m_Ap;
      break;
      case Cos:
        var = m_Delta;
      break;
      case Tan:
        var = m_Psi;
      break;
      case X:
        var = m_X;
      break;
      case Y:
        var = m_Y;
      break;
      case NORMAL_REFLECTANCE:
        var = m_Rp;
      break;
      case NORMAL_TRANSMITTANCE:
        var = m_Tp;
      break;
      case NORMAL_ABSORPTION:
        var = m_Ap;
      break;
      case POLARIZATION:
        var = m_polarization;
      break;
      case PHASE_RP:
        var = m_PhaseRp;
      break;
      case PHASE_RS:
        var = m_PhaseRs;
      break;
      case PHASE_TP:
        var = m_PhaseTp;
      break;
      case PHASE_TS:
        var = m_PhaseTs;
      break;
      case Delta_T:
        var = m_DeltaT;
      break;
      case Psi_T:
        var = m_PsiT;
      break;
      case Cos_T:
        var = m_DeltaT;
      break;
      case Tan_T:
        var = m_PsiT;
      break;
      case X_T:
        var = m_XT;
      break;
      case Y_T:
        var = m_YT;
      break;
      // These arrays stay null until setSystemSpecificParam has run for the matching variable and
      // configuration type. Asking for these indices earlier throws a NullPointerException rather
      // than returning null.
      case Alpha:
        var = m_AlphaBeta[0];
      break;
      case Beta:
        var = m_AlphaBeta[1];
      break;
      case AlphaT:
        var = m_AlphaBetaT[0];
      break;
      case BetaT:
        var = m_AlphaBetaT[1];
      break;
      case A2:
        var = m_RCE[0];
      break;
      case B2:
        var = m_RCE[1];
      break;
      case A4:
        var = m_RCE[2];
      break;
      case B4:
        var = m_RCE[3];
      break;
      case A2T:
        var = m_RCET[0];
      break;
      case B2T:
        var = m_RCET[1];
      break;
      case A4T:
        var = m_RCET[2];
      break;
      case B4T:
        var = m_RCET[3];
      break;
    }
    return var;
  }

  public void setPolarization(Polarization polarization) {
    m_polarization = polarization;
  }

  /**
   * For Cos and Tan both sides are cast to ElliAngle so that ElliAngle's own comparison is used.
   * Every other index uses the ElliParameter comparison. Either way, a null value on either side
   * throws.
   */
  public boolean lessThanEqual(VariableInter inter,int index) {
    boolean result = false;
    if(index == Cos ||
         index == Tan   )
        result= ((ElliAngle)getValue(index)).lessThanEqual((ElliAngle)inter.getValue(index));
    else 
        result= getValue(index).lessThanEqual(inter.getValue(index));
    return result;
  }
  /**
   * Same dispatch as lessThanEqual, delegating to the absolute-value comparison.
   */
  public boolean lessThanEqualAbsolute(VariableInter inter,int index) {
    boolean result = false;
    if(index == Cos ||
         index == Tan  )
    result= ((ElliAngle)getValue(index)).lessThanEqualAbsolute((ElliAngle)inter.getValue(index));
    else 
        result= getValue(index).lessThanEqualAbsolute(inter.getValue(index));
    return result;
  }

  public void setValue(int index,int length) {
  }
  
  /**
   * Implements Cloneable; the contained parameters are cloned as well.
   *
   * @return the cloned object
   */
  public Object clone()
  {
    ElliVariable clone = null;
    try
    {
      // super.clone() copies all fields by reference first. Each non-null object field is then
      // replaced by its own clone, so the copy shares none of those objects with the original.
      clone = (ElliVariable)super.clone();
      if( m_Rp != null )  // clone Reflectance
      {
        clone.m_Rp = (Reflectance)m_Rp.clone();
      }
      if( m_Rs != null )  // clone Reflectance
      {
        clone.m_Rs = (Reflectance)m_Rs.clone();
      }
      if( m_Tp != null )  // clone Transmittance
      {
      	clone.m_Tp = (Transmittance)m_Tp.clone();
      }
      if( m_Ts != null )  // clone Transmittance
      {
        clone.m_Ts = (Transmittance)m_Ts.clone();
      }      
      if( m_Delta != null )
      {
        clone.m_Delta = (ElliAngle)((ElliAngle)m_Delta).clone();
      }
      if( m_Psi != null )
      {
        clone.m_Psi = (ElliAngle)((ElliAngle)m_Psi).clone();
      }      
       if( m_X != null )
      {
        clone.m_X = (XY_Parameter)((XY_Parameter)m_X).clone();
      }      
      if( m_Y != null )
      {
        clone.m_Y = (XY_Parameter)((XY_Parameter)m_Y).clone();
      }
      if( m_Ap != null )  // clone Absorption
      {
      	clone.m_Ap = (Absorption)m_Ap.clone();
      }
      if( m_As != null )  // clone Absorption
      {
        clone.m_As = (Absorption)m_As.clone();
      }
      if( m_polarization != null )  // clone Polarization
      {
        clone.m_polarization = (Polarization)m_polarization.clone();
      } 
      if( m_PhaseRp != null )  // clone PhaseRT
      {
        clone.m_PhaseRp = (PhaseRT)m_PhaseRp.clone();
      }
      if( m_PhaseRs!= null )  // clone PhaseRT
      {
        clone.m_PhaseRs = (PhaseRT)m_PhaseRs.clone();
      }
      if( m_PhaseTp != null )  // clone PhaseRT
      {
        clone.m_PhaseTp = (PhaseRT)m_PhaseTp.clone();
      }
      if( m_PhaseTs != null )  // clone PhaseRT
      {
        clone.m_PhaseTs = (PhaseRT)m_PhaseTs.clone();
      } 
      if( m_DeltaT != null )
      {
        clone.m_DeltaT = (ElliAngle)((ElliAngle)m_DeltaT).clone();
      }
      if( m_PsiT != null )
      {
        clone.m_PsiT = (ElliAngle)((ElliAngle)m_PsiT).clone();
      }
      // The transmittance X/Y are cloned only when they are XY_Parameter instances. Otherwise the
      // clone keeps a reference to the same object.
      if( m_XT instanceof XY_Parameter )
      {
        clone.m_XT = (XY_Parameter)((XY_Parameter)m_XT).clone();
      }
      if( m_YT instanceof XY_Parameter )
      {
        clone.m_YT = (XY_Parameter)((XY_Parameter)m_YT).clone();
      }
      
      if( m_AlphaBeta != null )
      {
        // The arrays are reallocated before their elements are cloned, so the copy never shares an
        // array with the original.
        clone.m_AlphaBeta = new GenericElliParameter[2];
        clone.m_AlphaBeta[0] = (GenericElliParameter)m_AlphaBeta[0].clone();
        clone.m_AlphaBeta[1] = (GenericElliParameter)m_AlphaBeta[1].clone();                
      }
      
      if( m_AlphaBetaT != null )
      {
        clone.m_AlphaBetaT = new GenericElliParameter[2];
        clone.m_AlphaBetaT[0] = (GenericElliParameter)m_AlphaBetaT[0].clone();
        clone.m_AlphaBetaT[1] = (GenericElliParameter)m_AlphaBetaT[1].clone();                
      }
      
      if( m_RCE != null )
      {
        clone.m_RCE = new GenericElliParameter[4];
        clone.m_RCE[0] = (GenericElliParameter)m_RCE[0].clone();
        clone.m_RCE[1] = (GenericElliParameter)m_RCE[1].clone(); 
        clone.m_RCE[2] = (GenericElliParameter)m_RCE[2].clone();
        clone.m_RCE[3] = (GenericElliParameter)m_RCE[3].clone();    
      }
      
      if( m_RCET != null )
      {
        clone.m_RCET = new GenericElliParameter[4];
        clone.m_RCET[0] = (GenericElliParameter)m_RCET[0].clone();
        clone.m_RCET[1] = (GenericElliParameter)m_RCET[1].clone(); 
        clone.m_RCET[2] = (GenericElliParameter)m_RCET[2].clone();
        clone.m_RCET[3] = (GenericElliParameter)m_RCET[3].clone();    
      }
    }
    catch(CloneNotSupportedException e)
    {
    }
    // Returns null if a CloneNotSupportedException was raised in the try block, since the catch
    // leaves clone unassigned or partially filled only when the exception comes after
    // super.clone().
    return clone;
  }

}
