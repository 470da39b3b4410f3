package lordano.core.Ellipsometry;

import java.io.Serializable;

/**
 * Optical set-up of the ellipsometer: type 0 rotating analyzer (fixed polarizer), type 1 rotating
 * polarizer (fixed analyzer), type 2 rotating compensator. Angles are in degrees.
 */
public class ElliSystemConfig implements Serializable, Cloneable
{
  static final long serialVersionUID = 8817094366302170911L;

  public final static int ROTATING_ANALYZER = 0;
  public final static int ROTATING_POLARIZER = 1;
  public final static int ROTATING_COMPENSATOR = 2;

  /**
   * Wave plate whose retardation (degrees) scales inversely with the wavelength (micrometer)
   * from its value at a reference wavelength.
   */
  public static class Retarder implements Serializable
  {
    static final long serialVersionUID = -395018122006217714L;

    private double m_retardation;
    private double m_refWavelength;

    public Retarder(double retardation, double refWavelength)
    {
      m_retardation = retardation;
      m_refWavelength = refWavelength;
    }

    public double getRetardation(double wavelength)
    {
      return m_retardation * m_refWavelength / wavelength;
    }
  }

  private int m_type;
  private double m_polarizer;
  private double m_analyzer;
  private Retarder m_retarder;

  public ElliSystemConfig(int type, double polarizer, double analyzer, Retarder retarder)
  {
    m_type = type;
    m_polarizer = polarizer;
    m_analyzer = analyzer;
    m_retarder = retarder;
  }

  public int getType()
  {
    return m_type;
  }

  public double getPolarizer()
  {
    return m_polarizer;
  }

  public double getAnalyzer()
  {
    return m_analyzer;
  }

  public Retarder getRetarder()
  {
    return m_retarder;
  }
}
