package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.ObjectsPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFProperties;

/**
 * The FilmStack classes describe the layer structure of the sample. It stores
 * the different materials and some global parameter (range, name, comment)
 * describing the complete film stack. The core functionality of the FilmStack is
 * the evaluate() function which computes the reflection for a given
 * wavelength/angle combination.
 * 
 * @see Parameter,Wavelength,Angle
 */
public class FilmStack implements Serializable, Cloneable
{
  /**
   * Holds the complex amplitudes and percent reflectances of one evaluate call. The coefficient
   * objects are filled in place, and transNorms and transNormp stay null until evaluate has run.
   */
  public static final class Results
  {
    private double wavelength;
    private double angle;
    private double reflectanceP;
    private double reflectanceS;
    private Complex rp;
    private Complex rs;
    private Complex tp;
    private Complex ts;
    private Complex transNorms, transNormp; // ts= ts*sqrt(|transNorms|)
    private double transmittancePCache; // p pol transmittance
    private double transmittanceSCache; // s pol transmittance

    public Results()
    {
      reflectanceP = 0.0;
      rp = new Complex(0, 0);
      rs = new Complex(0, 0);
      tp = new Complex(0, 0);
      ts = new Complex(0, 0);
      reflectanceS = 0.0;
      transmittanceSCache = 0;
      transmittancePCache = 0;
    }

    public double getWavelength()
    {
      return wavelength;
    }

    public double getAngle()
    {
      return angle;
    }

    public double getReflectance_p()
    {
      return reflectanceP;
    }

    public double getReflectance_s()
    {
      return reflectanceS;
    }

    public double getTransmittance_p()
    {
      // |tp|² in percent. The cache field is overwritten on every call and read nowhere else.
      transmittancePCache = (tp.re * tp.re + tp.im * tp.im) * 100.0;
      return transmittancePCache;
    }

    public double getTransmittance_s()
    {
      transmittanceSCache = (ts.re * ts.re + ts.im * ts.im) * 100.0;
      return transmittanceSCache;
    }

    public Complex getrp()
    {
      return rp;
    }

    public Complex getrs()
    {
      return rs;
    }

    public Complex gettp()
    {
      return tp;
    }

    public Complex getts()
    {
      return ts;
    }

    public Complex getas()
    {
      // Amplitude-level 1 - (rs + ts), a complex value, not the percent absorption of
      // getAbsorption_s.
      Complex a = Complex.add(rs, ts);
      a = Complex.subtract(new Complex(1, 0), a);
      return a;
    }

    public Complex getap()
    {
      Complex a = Complex.add(rp, tp);
      a = Complex.subtract(new Complex(1, 0), a);
      return a;
    }

    /**
     * Returns the absorption of p-polarized light in percent.
     */
    public double getAbsorption_p()
    {
      // Both terms are percent. The transmittance is recomputed from tp, which includes the
      // normalisation once evaluate has run.
      return 100.0 - (this.reflectanceP + getTransmittance_p());
    }

    /**
     * Returns the absorption of s-polarized light in percent.
     */
    public double getAbsorption_s()
    {
      return 100.0 - (this.reflectanceS + getTransmittance_s());
    }

    // set/get interface transition normalization
    public void setTransNorms(Complex substrate_refrIndex, Complex ambient_refrIndex)
    {
      transNorms = Complex.divide(substrate_refrIndex, ambient_refrIndex);
      // Scales ts in place by sqrt(|Re(substrate/ambient)|). Example: ratio real part 2.25 turns
      // ts = 0.5 into 0.75, so getTransmittance_s then gives 56.25. Calling it twice applies the
      // factor twice.
      ts.multiply(Math.sqrt(Math.abs(transNorms.re)));
    }

    public Complex getTransNorms()
    {
      return transNorms;
    }

    public void setTransNormp(Complex substrate_refrIndex, Complex ambient_refrIndex)
    {
      transNormp = Complex.divide(substrate_refrIndex, ambient_refrIndex);
      tp.multiply(Math.sqrt(Math.abs(transNormp.re)));
    }

    public Complex getTransNormp()
    {
      return transNormp;
    }

    // utilities to access data of Results
    static Complex rsOf(Results s)
    {
      return s.rs;
    }

    static Complex tsOf(Results s)
    {
      return s.ts;
    }

    static Complex rpOf(Results s)
    {
      return s.rp;
    }

    static Complex tpOf(Results s)
    {
      return s.tp;
    }

    static double setReflectanceS(Results s, double reflectance_s)
    {
      s.reflectanceS = reflectance_s;
      return reflectance_s;
    }

    static double setReflectanceP(Results s, double reflectance_p)
    {
      s.reflectanceP = reflectance_p;
      return reflectance_p;
    }

    static double setWavelength(Results s, double wavelength)
    {
      s.wavelength = wavelength;
      return wavelength;
    }

    static double setAngle(Results s, double angle)
    {
      s.angle = angle;
      return angle;
    }
  } // endof clas Results;

  // --- Constructors --------------------------------------------------------

  /**
   * Constructs a filmstack using two non-dispersive refractive indexes. The
   * semantic and physical meaning is clearly not well defined but serves as a
   * good starting point for all the other materials.
   */
  public FilmStack()
  {
    this(new NoDispRI(), new NoDispRI(3.5, 0.0)); // set init refr default
  } // endof constr.

  public FilmStack(Material ambient, Material sub)
  {
    m_ambient = ambient;
    m_substrate = sub;
    m_layers = new Vector();
    m_name = sub.getName() + "_flmstk";
    m_comment = "comment";
    m_minWl = sub.getMinWavelength();
    m_maxWl = sub.getMaxWavelength();
    hasOrderSearch = false;
    parameterCache = null;
  } // endof constr.

  // copies the content of another filmstack into this one
  public void copyFilmstack(FilmStack filmstack)
  {
    m_ambient = filmstack.getAmbient();
    m_substrate = filmstack.getSubstrate();
    m_name = filmstack.getName();
    m_comment = filmstack.getComment();

    m_minWl = m_substrate.getMinWavelength();
    m_maxWl = m_substrate.getMaxWavelength();

    hasOrderSearch = filmstack.getOrderSearch();

    m_layers.removeAllElements();
    int laynum = filmstack.getNumLayers();
    for (int i = 0; i < laynum; i++)
    {
      // addLayer shares the source's layer objects and recomputes the range from this stack's
      // substrate and layers.
      this.addLayer(filmstack.getLayer(i));
    }
    // Roughness and scale are taken only if the source has them. Otherwise this stack keeps its
    // own.
    if (filmstack.m_roughCoeff != null)
    {
      m_roughCoeff = filmstack.getRoughness();
    }
    if (filmstack.m_scaleCoeff != null)
    {
      m_scaleCoeff = filmstack.getScaleCoeff();
    }
  }

  // --- Public interface ---------------------------------------------------
  // filmstack global properties

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public String getComment()
  {
    return m_comment;
  }

  public void setComment(String comment)
  {
    m_comment = comment;
  }

  /**
   * Sets the roughness parameter for the filmstack. This parameter has no
   * influence on the calculations if it is not calculated or displayed.
   * 
   * @param roughness
   *          new roughness parameter
   */
  public void setRoughness(Parameter roughness)
  {
    m_roughCoeff = roughness;
    parameterCache = null;
  } // endof setRoughness;

  /**
   * Returns the current roughness parameter.
   * 
   * @return current roughness parameters
   */
  public Parameter getRoughness()
  {
    // Asking for roughness creates it at 0.0, with a minimum of 0 and 2 significant digits. From
    // then on parameters() lists it, but evaluate uses it only when it is calculated or displayed.
    if (null == m_roughCoeff)
    {
      // No roughness set, so we create one
      m_roughCoeff = new Parameter("Rough", 0.0);
      m_roughCoeff.setSignDigit(2);
      m_roughCoeff.setConstraintMin(0.0);
    }
    return m_roughCoeff;
  } // endof getRoughness;

  public Parameter getScaleCoeff()
  {
    if (null == m_scaleCoeff)
    {
      // The default scale of 1.0 leaves the coefficients unchanged.
      m_scaleCoeff = new Parameter("Scale", 1.0);
      m_scaleCoeff.setSignDigit(2);
      m_scaleCoeff.setConstraintMin(0.0);
    }
    return m_scaleCoeff;
  } // endof getScaleCoeff;

  /**
   * Sets whether the filmstack should search for relative orders. This flag has
   * no influence on any calculations, it is just stored for a later use in the
   * program.
   * 
   * @param flag
   *          Signals if the filmstack should search for the correct order.
   */
  public void setOrderSearch(boolean flag)
  {
    hasOrderSearch = flag;
  } // endof setOrderSearch

  /**
   * Returns the order search flag.
   * 
   * @see setOrderSearch
   * @return order search flag.
   */
  public boolean getOrderSearch()
  {
    return hasOrderSearch;
  } // endof getOrderSearch

  /**
   * Checks if the given wavelength is within the valid range of the whole
   * filmstack. A wavelength outside the range is set to the nearest limit.
   * 
   * @param wl
   *          new wavelength to check
   * @return true if the wavelength was within the range, false if it was changed
   */
  public boolean rangeCheck(Wavelength wl)
  {
    boolean retval = true;
    // The wavelength is clamped at index 1, to the maximum first and then to the minimum. Example:
    // range 300..800 and wl 900 gives wl 800 and false. If min > max, the minimum wins.
    if (!wl.lessThanEqual(m_maxWl))
    {
      retval = false;
      wl.setValue(Wavelength.NM, m_maxWl.getValue(Wavelength.NM));
    }
    if (!m_minWl.lessThanEqual(wl))
    {
      retval = false;
      wl.setValue(Wavelength.NM, m_minWl.getValue(Wavelength.NM));
    }
    return retval;
  } // endof rangeCheck

  public boolean isInRange(Wavelength wl)
  {
    return wl.lessThanEqual(m_maxWl) && m_minWl.lessThanEqual(wl);
  } // endof isInRange

  /**
   * check if any layer inside the filmstack is "linked"
   *
   * @return true if at least 1 layer inside the filmstack is linked
   */
  public boolean isLinked()
  {
    // True at the first linked layer; an empty stack gives false.
    boolean result = false;
    int max = getNumLayers();

    if (max > 0)
    {
      for (int i = 0; i < max; i++)
      {
        if (!getLayer(i).isLinked())
          continue;
        else
        {
          result = true;
          break;
        }
      }
    }

    return result;
  } // endof isLinked

  /**
   * After some modifications of the filmstack this function could be called to
   * adapt the min and max wavelength to the new situation. It simply bounds the
   * new interval by intersecting the intervals of all materials, in other words
   * it searches for the interval in which all materials have optical
   * constants.
   */
  public void scaleWavelengthRange()
  {
    Material mat = null;
    Wavelength min_wl;
    Wavelength max_wl;

    // start with a default range
    m_minWl = new Wavelength(Wavelength.ANGSTROM, 100.0);
    // The search starts from 100..100000 at index 0 and is narrowed to the intersection of
    // substrate and layer ranges; the ambient does not take part. Example: substrate 200..1000 and
    // a layer 300..2000 give 300..1000.
    m_maxWl = new Wavelength(Wavelength.ANGSTROM, 100000.0);

    // bound the range by the substrate
    min_wl = m_substrate.getMinWavelength();
    // The minimum can only rise and the maximum only fall. Disjoint material ranges leave min
    // above max.
    if (!min_wl.lessThanEqual(m_minWl))
    {
      m_minWl = new Wavelength(min_wl);
    } // endif
    max_wl = m_substrate.getMaxWavelength();
    if (max_wl.lessThan(m_maxWl))
    {
      m_maxWl = new Wavelength(max_wl);
    } // endif

    // only the wavelength range of defined layers is taken into account
    if (m_layers.size() > 0)
    {
      for (int i = 0; i < m_layers.size(); i++)
      {
        mat = ((Layer) m_layers.elementAt(i)).getMaterial();

        // mat has the actual layer's material
        min_wl = mat.getMinWavelength();
        max_wl = mat.getMaxWavelength();

        if (!min_wl.lessThanEqual(m_minWl))
        {
          m_minWl = new Wavelength(min_wl);
        } // endif
        if (max_wl.lessThan(m_maxWl))
        {
          m_maxWl = new Wavelength(max_wl);
        } // endif
      } // endfor
    } // endif
  } // endof scaleWavelengthRange

  /**
   * Returns the lower wavelength limit of the valid range. This lower limit is
   * given by the maximum of the lower limits of all materials inside the
   * filmstack.
   * 
   * @return min_wavelength
   */
  public Wavelength getMinWavelength()
  {
    return m_minWl;
  } // endof getMinWavelength

  /**
   * Returns the upper wavelength limit from the valid range. This limit is given
   * by the minimum of the upper limits of all materials.
   * 
   * @return Wavelength.
   */
  public Wavelength getMaxWavelength()
  {
    return m_maxWl;
  } // endof getMaxWavelength

  /**
   * Possible limitation of range, not increasing.
   */
  public final void limitRange(Wavelength newmin, Wavelength newmax)
  {
    // The range only narrows. A newmin below the current minimum, or a newmax above the current
    // maximum, is ignored. Values are set in place at index 0.
    if (!newmin.lessThan(m_minWl))
    {
      m_minWl.setValue(Wavelength.ANGSTROM, newmin.getValue(Wavelength.ANGSTROM));
    }
    if (newmax.lessThan(m_maxWl))
    {
      m_maxWl.setValue(Wavelength.ANGSTROM, newmax.getValue(Wavelength.ANGSTROM));
    }
  } // endof limitRange

  // Material handling
  /**
   * Get functions for the ambient material.
   * 
   * @return material object for ambient
   */
  public Material getAmbient()
  {
    return m_ambient;
  } // endof getAmbient

  /**
   * Returns the material of the substrate.
   * 
   * @return substrate Material
   */
  public Material getSubstrate()
  {
    return m_substrate;
  } // endof getSubstrate

  /**
   * Returns a specific layer from the list of all layers.
   * 
   * @param index
   *          index of layer to return
   * @return layer with index
   */
  public Layer getLayer(int index)
  {
    return (Layer) m_layers.elementAt(index);
  } // endof getLayer

  /**
   * Returns the total number of layers in the stack. This number does not count
   * the substrate or ambient.
   * 
   * @return number of layers.
   */
  public int getNumLayers()
  {
    // Besides counting, this trims the vector's capacity to its size.
    m_layers.trimToSize();
    return m_layers.size();
  } // endof getNumLayers

  public void setAmbient(Material newAmbient)
  {
    m_ambient = newAmbient;
  }; // endof setAmbient

  public void setSubstrate(Material newSubstrate)
  {
    m_substrate = newSubstrate;
  } // endof setSubstrate;

  /**
   * Add a new layer to the list of layers. This new layer is always added to the
   * end of the list.
   * 
   * @param l
   *          New layer.
   */
  public void addLayer(Layer l)
  {
    m_layers.addElement(l);
    scaleWavelengthRange();
    parameterCache = null;
  } // endof addLayer

  /**
   * Insert a new layer into the list at a specific position.
   * 
   * @param pos
   *          Position in the list
   * @param l
   *          New layer.
   */
  public void insertLayer(int pos, Layer l)
  {
    m_layers.insertElementAt(l, pos);
    scaleWavelengthRange();
    parameterCache = null;
  } // endof insertLayer

  /**
   * Remove the layer with the given index from the stack.
   * 
   * @param index
   *          Index of the layer to delete.
   */
  public void removeLayer(int index)
  {
    m_layers.removeElementAt(index);
    scaleWavelengthRange();
    parameterCache = null;
  } // endof removeLayer

  /**
   * Removes all layers from the filmstack. The wavelength range is not adapted.
   */
  public void removeAllLayers()
  {
    m_layers.removeAllElements();
    parameterCache = null;
  } // endof removeAllLayers

  /**
   * Replaces the current layer in the stack by a new one while the index stays
   * the same.
   * 
   * @param index
   *          Index of the layer to replace.
   * @param l
   *          New layer
   */
  public void changeLayer(int index, Layer l)
  {
    m_layers.setElementAt(l, index);
    scaleWavelengthRange();
    parameterCache = null;
  } // endof changeLayer

  /**
   * Replaces the calculated parameter with the given name by the n or k
   * parameter of a tabular material at the given wavelength.
   *
   * @return the new calculated parameter
   */
  public Parameter swapCalcParameter(String name, Wavelength wl)
  {
    Parameter curParam = this.getParameterByName(name, true);
    if (curParam != null)
    {
      curParam.setCalculate(false);
      curParam.setDisplayed(false);
    }
    Parameter toReturn = null;
    Tabular material = null;

    // A name without '_' that contains "substrate" selects the substrate. Otherwise the digits
    // before the first '_' are a 1-based layer number. The chosen material must be a Tabular.
    if (name.indexOf("_") == -1 && name.indexOf("substrate") != -1)
      material = (Tabular) this.getSubstrate();
    else
      material = (Tabular) this.getLayer(Integer.parseInt(name.substring(0, name.indexOf("_"))) - 1).getMaterial();

    Parameter[] param = material.addWavelength(wl);

    // Any name containing "N" selects the first (n) parameter; every other name selects the second
    // (k).
    if (name.indexOf("N") != -1)
    {
      param[0].setCalculate(true);
      param[0].setDisplayed(true);
      toReturn = param[0];
    }
    else
    {
      param[1].setCalculate(true);
      param[1].setDisplayed(true);
      toReturn = param[1];
    }

    parameterCache = null;
    return toReturn;
  } // endof swapCalcParameter

  public Object clone() throws CloneNotSupportedException
  {
    int i;
    FilmStack fs = (FilmStack) super.clone();
    // Ambient, substrate, layers and coefficients are cloned first. The link restoration below
    // maps between this stack and fs, so it must run after all clones exist.
    fs.m_ambient = (Material) m_ambient.clone();
    fs.m_substrate = (Material) m_substrate.clone();

    fs.m_layers = new Vector(m_layers.size());
    for (i = 0; i < m_layers.size(); i++)
    {
      fs.m_layers.add(((Layer) m_layers.elementAt(i)).clone());
    }

    fs.m_minWl = (Wavelength) m_minWl.clone();
    fs.m_maxWl = (Wavelength) m_maxWl.clone();
    fs.m_name = new String(m_name);
    fs.m_comment = new String(m_comment);
    if (m_roughCoeff != null) fs.m_roughCoeff = (Parameter) m_roughCoeff.clone();
    if (m_scaleCoeff != null) fs.m_scaleCoeff = (Parameter) m_scaleCoeff.clone();

    // reestablish links in cloned layers
    LinkHelper.restoreLayerLinks(this, fs);
    // reestablish links in cloned materials
    LinkHelper.restoreMaterialLinks(this, fs);

    return fs;
  } // endofclone

  /**
   * Compares 2 filmstacks for equality of all attributes.
   * 
   * @param fs
   *          object to compare
   * @return true if both are equal, false otherwise.
   */
  public boolean equals(FilmStack fs)
  {
    int i, max;

    boolean isequal = true;

    // This overloads rather than overrides Object.equals, so it is chosen only when the argument's
    // static type is FilmStack.
    max = this.getNumLayers();

    if (fs.getNumLayers() == max && this.getSubstrate().equals(fs.getSubstrate()))
    {
      if (this.getAmbient().equals(fs.getAmbient()))
      {
        // With no layers only substrate and ambient are compared. Range, name and order flag are
        // checked only when layers exist, and the comment is never compared.
        if (max > 0)
        {
          for (i = 0; i < max; i++)
          {
            if (!((Layer) m_layers.elementAt(i)).equals(fs.getLayer(i)))
            {
              isequal = false;
              break;
            }
          }

          // range, name and order search flag are compared as well
          if (isequal)
          {
            if (!m_minWl.equals(fs.getMinWavelength()) || !m_maxWl.equals(fs.getMaxWavelength())
                    || !m_name.equals(fs.getName()) || hasOrderSearch != fs.getOrderSearch())
            {
              isequal = false;
            }
          }
        } // endof if-statement
      } // endof if-statement
      else
      {
        isequal = false;
      }

    } // endofif-statement
    else
    {
      isequal = false;
    }

    return isequal;
  } // endof equals

  /**
   * Computes the current thickness within a given layer which corresponds to one
   * interference cycle.
   * 
   * @param current
   *          Layer where the thickness value is requested
   * @param wl
   *          Wavelength of interest
   * @param sinTheta0
   *          angle of incidence in the ambient
   * @return Thickness in one cycle.
   */
  public Thickness getCycleThickness(Layer current, Wavelength wl, Angle sinTheta0)
  {
    Complex cTheta0_i = OptCnst.snell(m_ambient.getOC(wl), sinTheta0);

    // The ambient-side term from Snell's law gives the angle inside the layer, from which one
    // interference cycle is computed.
    OptCnst.Normalized cTheta_i = current.getMaterial().getOC(wl).normalize(cTheta0_i);
    return current.FilmCycleThickness(cTheta_i, wl);
  }

  /**
   * Evaluates the reflection and transmission coefficients of the filmstack for
   * s- and p-polarized light and stores them, together with the reflectances,
   * the wavelength and the angle, in the given results.
   * 
   * @param results
   *          object receiving the computed values
   * @param wl
   *          wavelength specifying the energy of the photons
   * @param sinTheta0
   *          angle of incidence in the ambient
   */
  public void evaluate(Results results, Wavelength wl, Angle sinTheta0)
  {
    ObjectsPool pool = ObjectsPool.instance();

    // The four matrices are borrowed from the shared pool and handed back at the end of evaluate.
    // Results must not keep references to them, which is why the coefficients are written into the
    // Results' own Complex objects.
    CLMatrix mi[] = pool.getMatrixArray();
    CLMatrix mrt = mi[0]; // s-polarization stack matrix
    CLMatrix mit = mi[1]; // p-polarization stack matrix
    CLMatrix rms = mi[2]; // p-polarization layer matrix
    CLMatrix imr = mi[3]; // s-polarization layer matrix

    // init Snells law for top layer
    OptCnst fctSnell = m_ambient.getOC(wl);

    Complex cTheta0_i = OptCnst.snell(fctSnell, sinTheta0);

    // loop over all layers of filmstack, starting with the last one
    for (int i = m_layers.size(); i > 0;)
    {
      ((Layer) m_layers.elementAt(--i)).calCLMat(rms, imr, wl, cTheta0_i);
      // Each layer's matrices are multiplied onto the running stack product, last layer first
      // (index size-1 down to 0). Matrix products do not commute, so changing the loop direction
      // or the operand order changes the result.
      mrt.multiply(imr);
      mit.multiply(rms);
    } // end of creating the stack matrices

    // Ambient and substrate indexes are normalised with the same ambient-side angle term, so both
    // refer to one Snell invariant.
    OptCnst.Normalized RNn = fctSnell.normalize(cTheta0_i);
    OptCnst.Normalized cThetasn_i = m_substrate.getOC(wl).normalize(cTheta0_i);

    // Results.rsOf and related accessors return the live fields, so computeReflectionCoefficients
    // fills the Results in place rather than replacing objects.
    computeReflectionCoefficients(Results.rsOf(results), Results.tsOf(results), mrt, cThetasn_i.m_s, RNn.m_s);
    computeReflectionCoefficients(Results.rpOf(results), Results.tpOf(results), mit, cThetasn_i.m_p, RNn.m_p);

    // Under the "BIL" convention the sign of Re(rp) and of Im(rs) is flipped. Flipping Im(rs)
    // conjugates rs, so the ratio rp/rs used for Delta and Psi changes as well.
    if (TFProperties.General_Convention.equals("BIL"))
    {
      Results.rpOf(results).re *= -1.0;
      Results.rsOf(results).im *= -1.0;
    } // endif

    // roughness damping exp(-(4*pi*sigma/lambda)^2 / 2)
    if (m_roughCoeff != null && (m_roughCoeff.isCalculate() || m_roughCoeff.isDisplayed()))
    {
      // The constant is 4π, so d = 4πσ/λ and damping = exp(-d²/2). Roughness and wl.getValue(0)
      // must be in the same unit. Example: σ = 1, λ = 100 gives d ≈ 0.1257, d² ≈ 0.0158 and
      // damping ≈ 0.9921.
      double d = 12.566370614359172 * m_roughCoeff.getValue() / wl.getValue(Wavelength.ANGSTROM);
      double damping = Math.exp(-(d * d) / 2.0);
      // Damping multiplies the amplitudes r and t, so reflectance drops by damping². It runs
      // before the reflectances are set on purpose, so the stored reflectances include it.
      Results.rsOf(results).multiply(damping);
      Results.rpOf(results).multiply(damping);
      Results.tsOf(results).multiply(damping);
      Results.tpOf(results).multiply(damping);
    }

    if (m_scaleCoeff != null && (m_scaleCoeff.isCalculate() || m_scaleCoeff.isDisplayed()))
    {
      // Scaling is applied after roughness and also to amplitudes, so a scale of 0.9 multiplies
      // reflectance by 0.81.
      Results.rsOf(results).multiply(m_scaleCoeff.getValue());
      Results.rpOf(results).multiply(m_scaleCoeff.getValue());
      Results.tsOf(results).multiply(m_scaleCoeff.getValue());
      Results.tpOf(results).multiply(m_scaleCoeff.getValue());
    }

    // Reflectances are taken here, after damping and scaling and before the transmission
    // normalisation, so the normalisation below affects only tp and ts.
    Results.setReflectanceS(results, intensityPercent(Results.rsOf(results)));
    Results.setReflectanceP(results, intensityPercent(Results.rpOf(results)));
    // Each call multiplies ts (or tp) again by sqrt(|Re(Ns/N0)|), so each must run exactly once
    // per evaluation on a freshly computed Results.
    results.setTransNorms(cThetasn_i.m_s, RNn.m_s);
    results.setTransNormp(cThetasn_i.m_p, RNn.m_p);
    // The wavelength is stored from index 2 and the angle from index 1, so getWavelength and
    // getAngle return those index values.
    Results.setWavelength(results, wl.getValue(Wavelength.MICRON));
    Results.setAngle(results, sinTheta0.getValue(Angle.DEG));

    pool.returnMatrixArray(mi);
  } // endof evaluate

  // intensity in percent: 100 * |value|^2
  private static double intensityPercent(Complex value)
  {
    return 100.0 * (value.re * value.re + value.im * value.im);
  } // endof intensityPercent

  /**
   * Computes the reflection and transmission coefficient from the stack matrix
   * and the normalized indexes of substrate and ambient.
   */
  private static void computeReflectionCoefficients(Complex reflection, Complex transmission,
          CLMatrix imr, Complex cThetasn_i, Complex RNn)
  {
    // rsleft = (m01 * Ns + m00) * N0
    Complex rsleft = new Complex(imr.elementAt(0, 1));
    rsleft.multiply(cThetasn_i);
    rsleft.add(imr.elementAt(0, 0));
    rsleft.multiply(RNn);

    // rsright = m11 * Ns + m10
    Complex rsright = new Complex(imr.elementAt(1, 1));
    rsright.multiply(cThetasn_i);
    rsright.add(imr.elementAt(1, 0));

    // The sum is taken before reflection is overwritten. reflection and transmission are outputs
    // only, so the order of the writes below does not matter for the inputs.
    Complex sum = Complex.add(rsleft, rsright);

    // r = (rsleft - rsright) / (rsleft + rsright)
    reflection.re = rsleft.re;
    reflection.im = rsleft.im;
    reflection.subtract(rsright);
    reflection.divide(sum);

    // t = 2 * N0 / (rsleft + rsright)
    transmission.re = 2.0 * RNn.re;
    transmission.im = 2.0 * RNn.im;
    transmission.divide(sum);
  } // endof computeReflectionCoefficients

  /**
   * Returns the list of all parameters that are used to do the calculations. This list is very
   * expensive because all the materials and layers have to be checked for calculated parameters.
   * 
   * @return list of calculated parameters.
   */
  public ArrayList getCalcParameters()
  {
    final ArrayList retval = new ArrayList(1);
    Parameter next;
    for (final Enumeration e = parameters(); e.hasMoreElements();)
    {
      next = (Parameter) e.nextElement();
      if (next.isCalculate())
      {
        retval.add(next);
      } // endif
    } // endfor

    return retval;
  } // endof getCalcParameters

  /**
   * Sets all of the calculation parameters to be non-calculate.
   */
  public void reset()
  {
    // The calculated parameters are collected first and then cleared, so the flags change after
    // the enumeration is done.
    if (!hasCalcParameters())
      return;

    final ArrayList params = getCalcParameters();
    for (int i = 0, max = params.size(); i < max; i++)
    {
      ((Parameter) params.get(i)).setCalculate(false);
    } // endfor
  } // endof reset

  // clears the calculate and displayed flags of all parameters
  public void resetDisplayCalcParameters()
  {
    final Enumeration vec = this.parameters();
    Parameter para;
    while (vec.hasMoreElements())
    {
      para = (Parameter) vec.nextElement();

      para.setCalculate(false);
      para.setDisplayed(false);
    }
  }

  // similar getDisplayedNames()
  public ArrayList getCalcNames()
  {
    ArrayList toreturn;

    final ArrayList paras = getCalcParameters();
    final int paranum = paras.size();
    toreturn = new ArrayList(paranum);

    for (int i = 0; i < paranum; i++)
    {
      toreturn.add(((Parameter) paras.get(i)).getName());
    }

    return toreturn;
  }

  public ArrayList getDisplayedParameters()
  {
    final ArrayList retval = new ArrayList(1);
    Parameter next;
    for (final Enumeration e = parameters(); e.hasMoreElements();)
    {
      next = (Parameter) e.nextElement();
      if (next.isDisplayed())
      {
        retval.add(next);
      } // endif
    } // endfor

    return retval;
  } // endof getDisplayedParameters

  /**
   * Returns a list of the names of all parameters that are currently displayed.
   * 
   * @return array with String names.
   */
  public ArrayList getDisplayedNames()
  {
    ArrayList retval = new ArrayList();
    ArrayList all;
    if (!(all = getDisplayedParameters()).isEmpty())
    {
      for (Iterator i = all.iterator(); i.hasNext();)
      {
        retval.add(((Parameter) i.next()).getName());
      } // endfor
    } // endif

    return retval;
  } // endif getDisplayedNames

  /**
   * checks the filmstack whether it contains any CALC flag in any MAT
   */
  public boolean hasCalcParameters()
  {
    boolean retval = false;
    Enumeration e = parameters();
    while (e.hasMoreElements())
    {
      if (((Parameter) e.nextElement()).isCalculate())
      {
        retval = true;
        break;
      } // endif
    } // endwhile

    return retval;
  } // endof hasCalcParameters

  /**
   * Returns the parameter with the given name, or the first one containing the
   * given name if equals is false. A missing scale or roughness parameter is
   * created when its name is asked for.
   */
  public Parameter getParameterByName(String name, boolean equals)
  {
    Parameter selected = null;
    for (Enumeration e = parameters(); e.hasMoreElements();)
    {
      Parameter next = (Parameter) e.nextElement();

      // With equals false the first parameter whose name contains the text wins. The search order
      // is ambient, substrate, layers in order, then roughness and scale.
      if ((equals && next.getName().equals(name)) || (!equals && next.getName().indexOf(name) != -1))
      {
        selected = next;
        break;
      } // endif
    } // endfor

    if (selected == null)
    {
      // The fallback creates scale or roughness on demand and renames it to the full name asked
      // for. Example: "3_Scale" yields a scale parameter named "3_Scale".
      if ((m_scaleCoeff == null) && name.endsWith("Scale"))
      {
        selected = getScaleCoeff();
        selected.setName(name);
      }
      else if ((m_roughCoeff == null) && name.endsWith("Rough"))
      {
        selected = getRoughness();
        selected.setName(name);
      }
    }

    return selected;
  } // endof getParameterByName

  public boolean removeDisplayOCParameter(String para)
  {
    boolean toreturn = true;

    Parameter paratemp = this.getParameterByName(para, true);
    if (paratemp != null)
    {
      paratemp.setDisplayed(false);
    }

    Material layermat = null;
    // The name must contain '_'. Only layers whose material is a ParamMaterialBase drop the
    // displayed optical constant. The method returns true in every case.
    String indexstr = para.substring(0, para.indexOf('_'));

    if (indexstr.equalsIgnoreCase("substrate"))
    {
      layermat = this.getSubstrate();

    }
    else if (indexstr.equalsIgnoreCase("ambient"))
    {
      layermat = this.getAmbient();

    }
    else if (UtilsLeo.isIntegerString(indexstr))
    {
      // layer i, only parametric materials keep displayed OCs
      int i = (int) UtilsLeo.stringToDouble(indexstr);
      layermat = this.getLayer(i - 1).getMaterial();

      if (layermat instanceof ParamMaterialBase)
      {
        ((ParamMaterialBase) layermat).removeDisplayedOC(para.substring(para.indexOf('_') + 1));
      }

    }

    return toreturn;
  }

  /**
   * Returns a value of the optical constant of a layer, the substrate or the
   * ambient at the wavelength given after '@' in the parameter name.
   * 
   * @param para
   *          parameter name containing '@'
   * @return value of the optical constant, 0.0 if the name contains no '@'
   */
  public double getAggregateOC(String para, int wlindex)
  {
    double tovalue = 0.0;

    OptCnst oc = null;
    int layerindex = 0;
    int atindex = para.indexOf("@");
    if (atindex == -1)
      return tovalue;

    // The text after '@' is the wavelength and is used with index 0. Example: "1_N@633" reads
    // layer 1 (list index 0) at 633.
    double wlvalue = UtilsLeo.stringToDouble(para.substring(atindex + 1));

    Wavelength aWavelength = new Wavelength(Wavelength.ANGSTROM, wlvalue);
    // The name must contain '_'; the text before it is "substrate", "ambient" or a 1-based layer
    // number.
    String indexstr = para.substring(0, para.indexOf("_"));

    boolean bSubstrate = false;
    boolean bAmbient = false;
    boolean bLayer = true;

    if (indexstr.equalsIgnoreCase("substrate"))
    {
      bSubstrate = true;
    }
    if (indexstr.equalsIgnoreCase("ambient"))
    {
      bAmbient = true;
    }

    if (bSubstrate || bAmbient)
    {
      bLayer = false;
    }

    if (bLayer)
    {
      try
      {
        layerindex = Integer.parseInt(indexstr);
        Material mattemp = this.getLayer(layerindex - 1).getMaterial();
        oc = mattemp.calOC(aWavelength);
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      if (bSubstrate)
      {
        Material mattemp = this.getSubstrate();
        oc = mattemp.calOC(aWavelength);

      }
      else if (bAmbient)
      {
        Material mattemp = this.getAmbient();
        oc = mattemp.calOC(aWavelength);

      }
    }

    // "N@" selects getValue1 (real part). Every other name selects getValue2.
    if (para.indexOf("N@") != -1)
    {
      // ask for OC Re
      tovalue = oc.getValue1(wlindex);

    }
    else
    {
      // ask for OC Im
      tovalue = oc.getValue2(wlindex);
    }

    return tovalue;
  }

  // collects the parameters of ambient, substrate, layers and their materials with prefixed names
  public Enumeration parameters()
  {
    // The cached enumeration is returned as is. It is cleared by the layer-changing methods,
    // setRoughness and swapCalcParameter.
    if (parameterCache != null)
      return parameterCache;

    final Vector retval = new Vector(5);
    int i, max;
    String name;
    String prefix = "";

    // A linked material or layer contributes parameters only when it is the master, so a shared
    // parameter is listed once.
    if (!m_ambient.isLinked() || m_ambient.isMaster())
    {
      for (Enumeration subEnum = m_ambient.parameters(); subEnum.hasMoreElements();)
      {
        final Parameter p = (Parameter) subEnum.nextElement();
        // Ambient and substrate parameters get a prefix only if they lack it, so repeated calls do
        // not stack prefixes.
        if (!p.getName().startsWith("ambient"))
        {
          p.setName("ambient_" + p.getName());
        } // endif
        retval.addElement(p);
      } // endfor
    } // endif

    if (!m_substrate.isLinked() || m_substrate.isMaster())
    {
      for (Enumeration subEnum = m_substrate.parameters(); subEnum.hasMoreElements();)
      {
        final Parameter p = (Parameter) subEnum.nextElement();
        if (!p.getName().startsWith("substrate"))
        {
          p.setName("substrate_" + p.getName());
        } // endif
        retval.addElement(p);
      } // endfor
    } // endif

    for (i = 0, max = getNumLayers(); i < max; i++)
    {

      prefix = "";
      prefix = Integer.toString(i + 1) + "_";
      Layer l = getLayer(i);

      if (!l.isLinked() || l.isMaster())
      {
        for (Enumeration subEnum = l.parameters(); subEnum.hasMoreElements();)
        {
          Parameter p = (Parameter) subEnum.nextElement();
          name = p.getName();

          // strip index if any
          int index;
          // Layer and layer-material names are renamed in place: everything up to the first '_' is
          // dropped and the 1-based layer number is prefixed. Example: "1_thick" in the second
          // layer becomes "2_thick". Names therefore follow the current layer order after inserts
          // or removals.
          if ((index = name.indexOf("_")) != -1) name = name.substring(index + 1);
          p.setName(prefix + name);
          retval.addElement(p);
        } // endfor
      } // endif

      if (!l.getMaterial().isLinked() || l.getMaterial().isMaster())
      {

        for (Enumeration subEnum = l.getMaterial().parameters(); subEnum.hasMoreElements();)
        {
          Parameter p = (Parameter) subEnum.nextElement();
          name = p.getName();

          // strip index if any
          int index;
          if ((index = name.indexOf("_")) != -1) name = name.substring(index + 1);
          p.setName(prefix + name);
          retval.addElement(p);
        } // endfor
      } // endif

    } // endfor

    if (m_roughCoeff != null)
    {
      // Roughness and scale are prefixed with the layer count only when they have no '_'. Example:
      // "Rough" with 3 layers becomes "3_Rough". Once prefixed, the name is kept even if the layer
      // count changes.
      if (-1 == this.m_roughCoeff.getName().indexOf("_"))
      {
        this.m_roughCoeff.setName(this.getNumLayers() + "_" + this.m_roughCoeff.getName());
      }
      retval.addElement(m_roughCoeff);
    }

    if (m_scaleCoeff != null)
    {
      if (-1 == this.m_scaleCoeff.getName().indexOf("_"))
      {
        this.m_scaleCoeff.setName(this.getNumLayers() + "_" + this.m_scaleCoeff.getName());
      }
      retval.addElement(m_scaleCoeff);
    }

    return retval.elements();
  } // endof parameters
  
  /**
   * Mapping to a number in a FS: a layer or a wrapper (ambient or substrate)
   */
  public Material getMaterialByName(int page, String name)
  {
    Material result = null;
    // Page 0 is the substrate, Integer.MAX_VALUE the ambient, and 1..n the layers. Any other page
    // gives null.
    if (page == 0) result = m_substrate;
    else if (page == Integer.MAX_VALUE) result = m_ambient;
    else
    {
      if ((page > 0) && (page <= this.getNumLayers()))
      {
        result = this.getLayer(page - 1).getMaterial();
      }
    }
    
    // If the name differs from the material's own name, a name "C_<x>" on an EMABase selects
    // constituent x.
    if ((result != null) && !result.getName().equals(name))
    { // search for a constituent
      if (name.startsWith("C_") && // map a constituent "C_0" to a material
              (result instanceof EMABase))
      {
        result = ((EMABase) result).getConstituentByName(name.substring(name.indexOf('_') + 1));
      }
    }
    return result;
  }

  public boolean changeMaterial(int page, String name, Material replace)
  {
    boolean bSuccess = false;

    Material orimat = null;
    if (page == 0)
    {
      // substrate
      orimat = this.getSubstrate();
      if (orimat.getName().equals(name))
      {
        this.setSubstrate(replace);
        bSuccess = true;
      }
    }
    else if (page == Integer.MAX_VALUE)
    {
      // ambient
      orimat = this.getAmbient();
      if (orimat.getName().equals(name))
      {
        this.setAmbient(replace);
        bSuccess = true;
      }
    }
    else if ((page > 0) && (page <= this.getNumLayers()))
    {
      // layer
      orimat = this.getLayer(page - 1).getMaterial();
      if (orimat.getName().equals(name))
      {
        this.getLayer(page - 1).setMaterial(replace);
        bSuccess = true;
      }
    } //

    // Only when the direct name did not match is an EMABase searched for "C_<name>" constituents.
    // Every matching constituent is replaced.
    if (!bSuccess && orimat != null)
    {
      if (orimat instanceof EMABase)
      {
        // search for an inner constituent, named "C_" followed by its name
        if (name.startsWith("C_"))
        {
          name = name.substring(name.indexOf('_') + 1);

          int max = ((EMABase) orimat).getNumConstituents();
          for (int k = 0; k < max; k++)
          {
            if (((EMABase) orimat).getConstituent(k).getName().equals(name))
            {
              ((EMABase) orimat).setConstituent(k, replace);
              bSuccess = true;
            }
          }
        }

      }
    }

    return bSuccess;
  }

  // --- XML Storage/Reload --------------------------------------------
  public Element exportXML()
  {
    Element element = new Element("filmstack");
    element.addContent(new Element("linked").setText(Boolean.toString(false)));
    element.addContent(new Element("filmstack_type").setText("FilmStack"));
    element.addContent(new Element("ambient").addContent(m_ambient.exportXML()));
    element.addContent(new Element("substrate").addContent(m_substrate.exportXML()));
    element.addContent(new Element("comment").setText(m_comment));
    element.addContent(new Element("name").setText(m_name));
    element.addContent(new Element("maxWl").addContent(m_maxWl.exportXML()));
    element.addContent(new Element("minWl").addContent(m_minWl.exportXML()));
    element.addContent(new Element("hasOrderSearch").setText(Boolean.toString(hasOrderSearch)));

    // Layers are written after the global elements. importXML reads children by name, so element
    // order is not relied on.
    if ((m_layers != null) && !m_layers.isEmpty())
    {
      Layer l;
      for (Iterator i = m_layers.iterator(); i.hasNext();)
      {
        l = (Layer) i.next();
        element.addContent(l.exportXML());
      }
    }

    return element;
  } // endof exportXML

  /**
   * Imports the FS with all its data from the given JDOM element. The given JDOM element was
   * previously created with {@link FilmStack#exportXML}.
   * 
   * @param element
   *          JDOM element with FS data.
   * @return true if successful, false otherwise.
   */
  public boolean importXML(Element element)
  {
    // Any exception makes the result false. Fields set before the failure keep their new values.
    boolean retval = true;
    try
    {
      m_comment = element.getChildTextTrim("comment");
      m_name = element.getChildTextTrim("name");

      // the materials are read only when ambient and substrate are both non-dispersive
      if ((m_substrate instanceof NoDispRI) && (m_ambient instanceof NoDispRI))
      {
        Element ambient = element.getChild("ambient");
        Element substrate = element.getChild("substrate");
        ambient = ambient.getChild("material");
        substrate = substrate.getChild("material");

        Material ambientStack = (Material) UtilsLeo.getInstanceFull(ambient
                .getChildTextTrim("material_type"));
        ambientStack.importXML(ambient);

        Material substrateStack = (Material) UtilsLeo
                .getInstanceFull(substrate.getChildTextTrim("material_type"));
        substrateStack.importXML(substrate);
        m_ambient = ambientStack;
        m_substrate = substrateStack;
      }

      hasOrderSearch = Boolean.valueOf(element.getChildTextTrim("hasOrderSearch"))
              .booleanValue();

      // import layers
      List layers = element.getChildren("layer");
      if ((layers != null) && !layers.isEmpty())
      {
        Element cLayer;
        for (Iterator i = layers.iterator(); i.hasNext();)
        {
          cLayer = (Element) i.next();
          Layer l = (Layer) UtilsLeo.getInstanceFull(cLayer.getChildTextTrim("layer_type"));
          l.importXML(cLayer);
          // Imported layers are appended to any layers already present.
          addLayer(l);
        }
      }

      // The range is read after the layers because addLayer recomputes the range from the
      // materials. Reading it last makes the stored range win.
      m_maxWl.importXML(element.getChild("maxWl"));
      m_minWl.importXML(element.getChild("minWl"));
    }
    catch (Exception e)
    {
      retval = false;
    }

    return retval;
  } // endof importXML

  public static void main(String[] args)
  {
    final NoDispRI vacuum = new NoDispRI(1, 0);
    final Tabular substrate = new Tabular();
    substrate.add(new Wavelength(Wavelength.NM, 458), new OptCnst(
            OptCnst.RI_P, 4.5888, -0.134));
    final Tabular l1 = new Tabular();
    l1.add(new Wavelength(Wavelength.NM, 458), new OptCnst(OptCnst.RI_P,
            1.463, 0));
    final Tabular l2 = new Tabular();
    l2.add(new Wavelength(Wavelength.NM, 458), new OptCnst(OptCnst.RI_P,
            5.13, -1.34));

    final FilmStack fs = new FilmStack(vacuum, substrate);
    // 10000 * 10000 = 100000000, an int product still below Integer.MAX_VALUE. The layer is marked
    // incoherent.
    final Layer ly = new Homogen(l1, 10000 * 10000);
    ly.setInCoherent(true);
    final Homogen Ly2 = new Homogen(l2, 200);

    fs.addLayer(ly);
    fs.addLayer(Ly2);

    final Wavelength wavel = new Wavelength(Wavelength.NM, 458);
    final Angle sinTheta0 = new Angle(Angle.DEG, 70);
    final Results res = new Results();
    fs.evaluate(res, wavel, sinTheta0);

    Complex qr = Complex.divide(res.getrp(), res.getrs());

    // Output Calc.Delta/Psi
    Angle delta = new Angle(Angle.RAD, Math.atan2(Math.abs(qr.im), qr.re));
    // Psi = atan(|rp/rs|). Delta above uses |Im|, so it lies in 0..π.
    Angle Psi = new Angle(Angle.RAD, Math.atan(Complex.abs(qr)));
    System.out.println(" Calc.Delta = " + delta);
    System.out.println(" Calc.Psi  " + " = " + Psi);

    final EMABase eb1 = new Brugg2();
    eb1.setConstituent(0, l2);
    eb1.setConstituent(1, l1);
    eb1.setFv(0, 100);

    final Parameter[] compoSet = new Parameter[2];
    compoSet[0] = new Parameter("start_comp", 100);
    compoSet[1] = new Parameter("end_comp", 90);
    final LinearProfile gradiant = new LinearProfile(new Parameter("thickness", 200), compoSet);
    final GradedLayer Ly3 = new GradedLayer(eb1, 10, gradiant, 200);
    final FilmStack fs2 = new FilmStack(vacuum, substrate);
    fs2.addLayer(ly);
    fs2.addLayer(Ly3);

    final Results res2 = new Results();
    fs2.evaluate(res2, wavel, sinTheta0);

    qr = Complex.divide(res2.getrp(), res2.getrs());
    delta = new Angle(Angle.RAD, Math.atan2(Math.abs(qr.im), qr.re));
    Psi = new Angle(Angle.RAD, Math.atan(Complex.abs(qr)));
    System.out.println(" graded layer Calc.Delta = " + delta);
    System.out.println(" graded layer Calc.Psi  " + " = " + Psi);

  } // endof main
  // --- private variables/types --------------------------------------------
  /**
   * Layers of the filmstack between ambient and substrate.
   */
  private Vector m_layers;

  /**
   * Cached parameter enumeration, reset whenever the structure of the
   * filmstack changes.
   */
  private transient Enumeration parameterCache;

  /** Ambient */
  private Material m_ambient;

  /**
   * The substrate is identified by the Material object used for identification
   * of its optical constants.
   */
  private Material m_substrate;

  /**
   * Surface roughness of this filmstack. If this coefficient is 0.0 the
   * filmstack is perfect sharp, else the roughness value is the width
   * (standard-deviation) of a Gaussian function used to simulated the
   * interface interaction.
   */
  private Parameter m_roughCoeff;

  /**
   * Scaling parameter for the filmstack. This scaling is done only for the
   * transmission and reflection coefficients. If the scale coefficient is
   * not calculated or displayed this parameter has no influence on the
   * result.
   */
  private Parameter m_scaleCoeff;

  /**
   * Comment string for some additional information.
   */
  private String m_comment;

  /**
   * Name of the filmstack.
   */
  private String m_name;

  /**
   * This flag signals if the filmstack should search for the correct order.
   */
  private boolean hasOrderSearch;

  private Wavelength m_minWl, m_maxWl; // Wavelength Range, see rangeCheck

  static final long serialVersionUID = -5516554066926884813L;
} // endof class FilmStack
