package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.config.ConfigurationManager;

/**
Class which implements the Maxwell-Garnett form of effective medium approximation.
*/
public class MaxwellGarnettEMA extends EMABase implements Cloneable, Serializable {

     static final long serialVersionUID = 4399447040000646537L;
     static public ImageIcon formulaImage = Handler.instance().getImage("mg_ema.gif");
     private double m_shape_coeff;

     private transient OptCnst cachedOC = null;
     private transient double lastWavelengthValue;
     /**
      * The non-host volume fraction and the wavelength of the last calOC call, with cachedOC its
      * result. calOC computes anew on every call; computeOC reads lastVolumeFraction.
      */
     private transient double lastVolumeFraction = 1.0;

    public MaxwellGarnettEMA() {
        super(2, 1);
        m_shape_coeff = 2.0;
        loadDefaults();
    }

    public MaxwellGarnettEMA(MaxwellGarnettEMA ema)
    {
        super(ema);
        m_shape_coeff = ema.getShapeCoefficient();
    }

    private void loadDefaults()
    {
        Material vac, si;
        vac = (Material)DbManager.instance().getItem("Material", "Void.mat");
        si = (Material)DbManager.instance().getItem("Material", "Si.mat");
        setConstituent(0, vac);
        setConstituent(1, si);
        // Fractions are percentages. Index 1 (Si, 90%) is made the host, leaving the void
        // constituent as the 10% inclusion.
        setFv(0, 10.0);
        setFv(1, 90.0);
        setHostIndex(1);
    }

    public double getShapeCoefficient()
    {
        return m_shape_coeff;
    }

    public void setShapeCoefficient(double coeff)
    {
        m_shape_coeff = coeff;
        // marks the last result as out of date; calOC sets the fraction again before it computes
        lastVolumeFraction = Double.NaN;
    }

    public ImageIcon getFormulaImage()
    {
        return formulaImage;
    }

    public String getMaterialType()
    {
        return ema_material_type[1];
    }

    public OptCnst calOC(Wavelength w)
    {
        double vf, wavelength;
        // With two constituents, 1-host picks the one that is not the host. Fractions are stored
        // as percent, so 10.0 becomes 0.1.
        vf = getFv(1-getHostIndex()).getValue()/100;
        wavelength = w.getValue1(Wavelength.ANGSTROM);
        // Computed on every call, as in Brugg2: the constituents, their parameters and the host
        // index can change while vf and the wavelength stay the same. vf is stored first because
        // computeOC reads lastVolumeFraction rather than taking vf as an argument.
        lastWavelengthValue = wavelength;
        lastVolumeFraction = vf;
        return computeOC(w);
    }

    /**
     * Computes eps = e1*(1 + q*f*c)/(1 - f*c) with c = (e2-e1)/(e2+q*e1). At f = 0 this gives e1,
     * the host. At f = 1 both numerator and denominator reduce to (1+q) times e2 and e1, so the
     * result is e2.
     */
    private OptCnst computeOC(Wavelength w)
    {
        Complex c, e1, e2, en1, den;
        // c is the MG term c=(e2-e1)/(e2+q*e1), q being the shape coefficient

        e1 = getConstituent(getHostIndex()).calOC(w).getValue(OptCnst.DC_P);
        e2 = getConstituent(1-getHostIndex()).calOC(w).getValue(OptCnst.DC_P);
        Complex ctemp = Complex.add(e2, Complex.multiply(m_shape_coeff, e1));
        c = Complex.subtract(e2, e1);
        c = Complex.divide(c, ctemp);

        en1 = Complex.multiply(m_shape_coeff*lastVolumeFraction, c).add(1.0);
        den = Complex.subtract(1.0, Complex.multiply(lastVolumeFraction, c));
        en1 = Complex.divide(en1, den);
        en1 = en1.multiply(e1);
        OptCnst oc = new OptCnst(OptCnst.DC_P, en1);
        // kept as the last result only; calOC does not hand it out again
        cachedOC = oc;
        return oc;
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /**
     * This overloads equals(Object) rather than overriding it, so it is chosen only when the
     * argument's static type is MaxwellGarnettEMA.
     */
    public boolean equals(MaxwellGarnettEMA mgema)
    {
         return m_shape_coeff == mgema.getShapeCoefficient() && super.equals(mgema);
    }

    public Element exportXML()
    {
         Element ema = super.exportXML();

         ema.addContent(new Element("material_type").setText(ema_material_type[1]));
         return ema;
    }

    public static void main(String args[])
    {
          Handler.instance().configureLog();
          Handler.instance().setLookFeel();
          ConfigurationManager.instance().loadUserProfile("Administrator");

          MaxwellGarnettEMA mgEma = new MaxwellGarnettEMA();

          Material host = mgEma.getConstituent(mgEma.getHostIndex());
          Wavelength waveLength = new Wavelength(Wavelength.NM, 632.8);

          OptCnst oc = host.getOC(waveLength);

          System.out.println("Host n= "+oc.getValue(OptCnst.RI_O));

          OptCnst mg = mgEma.getOC(waveLength);

          System.out.println("Host vf= "+mgEma.getFv(mgEma.getHostIndex()).getValue() +
                             "Constituent vf= "+mgEma.getFv(1-mgEma.getHostIndex()).getValue());

          System.out.println("MG n= " + mg.getValue(OptCnst.RI_O));

          // computeOC uses only the non-host fraction, so this result depends on what the other
          // constituent's fraction is after the host is set. That is why both fractions are
          // printed.
          mgEma.setFv(mgEma.getHostIndex(), 100.0);

          System.out.println("Host vf= "+mgEma.getFv(mgEma.getHostIndex()).getValue() +
                             "Constituent vf= "+mgEma.getFv(1-mgEma.getHostIndex()).getValue());

          OptCnst mg100 = mgEma.getOC(waveLength);
          System.out.println("100% host: MG n= " + mg100.getValue(OptCnst.RI_O));

          mgEma.setFv(mgEma.getHostIndex(), 0.0);
          OptCnst mg0 = mgEma.getOC(waveLength);
          System.out.println("Host vf= "+mgEma.getFv(mgEma.getHostIndex()).getValue() +
                               "Constituent vf= "+mgEma.getFv(1-mgEma.getHostIndex()).getValue());
          System.out.println("0% host: MG n= " + mg0.getValue(OptCnst.RI_O));
    }
}
