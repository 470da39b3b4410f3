package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;
import VisualNumerics.math.ComplexMatrix;

import java.util.Enumeration;

import lordano.core.Math.Parameter;
import lordano.utils.config.TFProperties;

/**
 * A film stack that may hold anisotropic layers. Such stacks are computed with the 4x4 matrix
 * method of Berreman (field vector Ex, Hy, Ey, -Hx; optic convention n + ik, the results are
 * conjugated to the n - ik convention of FilmStack). Stacks without anisotropic layers use the
 * 2x2 calculation of FilmStack. Ambient and substrate are isotropic.
 */
public class AnisoFilmStack extends FilmStack
{
  static final long serialVersionUID = -3207618453937745227L;

  public AnisoFilmStack(Material ambient, Material sub)
  {
    super(ambient, sub);
  }

  /** A stack with the materials, layers and settings of fs. */
  public AnisoFilmStack(FilmStack fs)
  {
    super(fs.getAmbient(), fs.getSubstrate());
    copyFilmstack(fs);
  }

  private boolean hasAnisotropicLayers()
  {
    for (int i = 0; i < getNumLayers(); i++)
      if (getLayer(i) instanceof AnisotropicLayer)
        return true;
    return false;
  }

  public void evaluate(Results results, Wavelength wl, Angle sinTheta0)
  {
    if (!hasAnisotropicLayers())
    {
      super.evaluate(results, wl, sinTheta0);
      return;
    }
    OptCnst amb = getAmbient().getOC(wl), sub = getSubstrate().getOC(wl);
    Complex e0 = amb.getValue(OptCnst.DC_O), es = sub.getValue(OptCnst.DC_O);
    Complex n0 = amb.getValue(OptCnst.RI_O), ns = sub.getValue(OptCnst.RI_O);
    double sin = Math.sin(sinTheta0.getValue(Angle.RAD));
    Complex xi = Complex.multiply(n0, sin);
    Complex xi2 = Complex.multiply(xi, xi);
    Complex q0 = Complex.sqrt(Complex.subtract(e0, xi2)); // N0 cos(theta0)
    Complex qs = Complex.sqrt(Complex.subtract(es, xi2));
    Complex c0 = Complex.divide(q0, n0), cs = Complex.divide(qs, ns);

    // psi(ambient side) = T psi(substrate side), top layer first
    double k0 = 2.0 * Math.PI / wl.getValue(Wavelength.ANGSTROM);
    Complex[][] t = identity();
    for (int i = getNumLayers() - 1; i >= 0; i--)
    {
      Layer l = getLayer(i);
      Complex[][] eps = (l instanceof AnisotropicLayer) ? ((AnisotropicLayer) l).getTensor(wl)
          : isotropicTensor(l.getMaterial().getOC(wl));
      t = ComplexMatrix.multiply(1, t, layerMatrix(eps, xi, -k0 * l.getThickness()));
    }
    // transmitted p (Ex = cs, Hy = Ns) and s (Ey = 1, -Hx = qs) waves carried to the ambient
    Complex[] a = apply(t, new Complex[] {cs, ns, new Complex(0, 0), new Complex(0, 0)});
    Complex[] b = apply(t, new Complex[] {new Complex(0, 0), new Complex(0, 0), new Complex(1, 0), qs});
    // 2 N0 c0 (Ap, As) = M (Tp, Ts)
    Complex m00 = Complex.add(Complex.multiply(n0, a[0]), Complex.multiply(c0, a[1]));
    Complex m01 = Complex.add(Complex.multiply(n0, b[0]), Complex.multiply(c0, b[1]));
    Complex m10 = Complex.add(Complex.multiply(q0, a[2]), a[3]);
    Complex m11 = Complex.add(Complex.multiply(q0, b[2]), b[3]);
    Complex det = Complex.subtract(Complex.multiply(m00, m11), Complex.multiply(m01, m10));
    Complex f = Complex.divide(Complex.multiply(q0, 2.0), det);
    // p incidence: Tp = f m11, Ts = -f m10; s incidence: Tp = -f m01, Ts = f m00
    Complex tpp = Complex.multiply(f, m11), tsp = Complex.multiply(Complex.multiply(f, m10), -1.0);
    Complex tps = Complex.multiply(Complex.multiply(f, m01), -1.0), tss = Complex.multiply(f, m00);
    // reflected p: Hy = N0 (1 + Rp); reflected s: Ey = 1 + Rs
    Complex rp = Complex.subtract(Complex.divide(Complex.add(Complex.multiply(a[1], tpp),
        Complex.multiply(b[1], tsp)), n0), 1.0);
    Complex rs = Complex.subtract(Complex.add(Complex.multiply(a[2], tps),
        Complex.multiply(b[2], tss)), 1.0);
    // the 2x2 calculation gives the ratio of Hy for p and of Ey for s
    Complex tp = Complex.divide(Complex.multiply(ns, tpp), n0);

    set(Results.rpOf(results), Complex.conjugate(rp));
    set(Results.rsOf(results), Complex.conjugate(rs));
    set(Results.tpOf(results), Complex.conjugate(tp));
    set(Results.tsOf(results), Complex.conjugate(tss));
    finish(results, wl, sinTheta0, amb, sub);
  }

  // the steps FilmStack.evaluate takes after the stack coefficients
  private void finish(Results results, Wavelength wl, Angle sinTheta0, OptCnst amb, OptCnst sub)
  {
    if (TFProperties.General_Convention.equals("BIL"))
    {
      Results.rpOf(results).re *= -1.0;
      Results.rsOf(results).im *= -1.0;
    }
    double factor = 1.0;
    Parameter rough = findLast("Rough"), scale = findLast("Scale");
    if (rough != null && (rough.isCalculate() || rough.isDisplayed()))
    {
      double d = 4.0 * Math.PI * rough.getValue() / wl.getValue(Wavelength.ANGSTROM);
      factor *= Math.exp(-(d * d) / 2.0);
    }
    if (scale != null && (scale.isCalculate() || scale.isDisplayed()))
      factor *= scale.getValue();
    Results.rsOf(results).multiply(factor);
    Results.rpOf(results).multiply(factor);
    Results.tsOf(results).multiply(factor);
    Results.tpOf(results).multiply(factor);
    Results.setReflectanceS(results, 100.0 * sq(Results.rsOf(results)));
    Results.setReflectanceP(results, 100.0 * sq(Results.rpOf(results)));
    Complex snell = OptCnst.snell(amb, sinTheta0);
    OptCnst.Normalized a = amb.normalize(snell), s = sub.normalize(snell);
    results.setTransNorms(s.m_s, a.m_s);
    results.setTransNormp(s.m_p, a.m_p);
    Results.setWavelength(results, wl.getValue(Wavelength.MICRON));
    Results.setAngle(results, sinTheta0.getValue(Angle.DEG));
  }

  // the roughness or scale parameter if the stack has one, found without creating it
  private Parameter findLast(String suffix)
  {
    Parameter found = null;
    for (Enumeration e = parameters(); e.hasMoreElements();)
    {
      Parameter p = (Parameter) e.nextElement();
      if (p.getName().endsWith(suffix))
        found = p;
    }
    return found;
  }

  private static double sq(Complex c)
  {
    return c.re * c.re + c.im * c.im;
  }

  private static void set(Complex target, Complex value)
  {
    target.re = value.re;
    target.im = value.im;
  }

  /** diag(eps) of isotropic optical constants, optic convention */
  static Complex[][] isotropicTensor(OptCnst oc)
  {
    Complex[][] t = new Complex[3][3];
    Complex e = oc.getValue(OptCnst.DC_O);
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        t[i][j] = (i == j) ? new Complex(e) : new Complex(0, 0);
    return t;
  }

  private static Complex[][] identity()
  {
    Complex[][] m = new Complex[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        m[i][j] = new Complex(i == j ? 1.0 : 0.0, 0.0);
    return m;
  }

  private static Complex[] apply(Complex[][] m, Complex[] v)
  {
    Complex[] r = new Complex[4];
    for (int i = 0; i < 4; i++)
    {
      r[i] = new Complex(0, 0);
      for (int j = 0; j < 4; j++)
        r[i].add(Complex.multiply(m[i][j], v[j]));
    }
    return r;
  }

  /**
   * exp(i kd Delta) for the Berreman matrix Delta of the tensor eps at the in-plane index xi.
   */
  static Complex[][] layerMatrix(Complex[][] eps, Complex xi, double kd)
  {
    Complex e33 = eps[2][2];
    Complex xi2 = Complex.multiply(xi, xi);
    Complex z = new Complex(0, 0);
    Complex[][] d = new Complex[4][];
    d[0] = new Complex[] {Complex.divide(Complex.multiply(Complex.multiply(xi, eps[2][0]), -1.0), e33),
        Complex.subtract(1.0, Complex.divide(xi2, e33)),
        Complex.divide(Complex.multiply(Complex.multiply(xi, eps[2][1]), -1.0), e33), z};
    d[1] = new Complex[] {Complex.subtract(eps[0][0], Complex.divide(Complex.multiply(eps[0][2], eps[2][0]), e33)),
        Complex.divide(Complex.multiply(Complex.multiply(xi, eps[0][2]), -1.0), e33),
        Complex.subtract(eps[0][1], Complex.divide(Complex.multiply(eps[0][2], eps[2][1]), e33)), z};
    d[2] = new Complex[] {z, z, z, new Complex(1, 0)};
    d[3] = new Complex[] {Complex.subtract(eps[1][0], Complex.divide(Complex.multiply(eps[1][2], eps[2][0]), e33)),
        Complex.divide(Complex.multiply(Complex.multiply(xi, eps[1][2]), -1.0), e33),
        Complex.subtract(Complex.subtract(eps[1][1], xi2),
            Complex.divide(Complex.multiply(eps[1][2], eps[2][1]), e33)), z};
    // A = i kd Delta
    Complex[][] a = new Complex[4][4];
    double norm = 0;
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
      {
        a[i][j] = Complex.multiply(new Complex(0, kd), d[i][j]);
        norm = Math.max(norm, Complex.abs(a[i][j]) * 4);
      }
    return expm(a, norm);
  }

  /** matrix exponential by scaling and squaring of a Taylor series */
  private static Complex[][] expm(Complex[][] a, double norm)
  {
    int s = (norm > 0.5) ? (int) Math.ceil(Math.log(norm / 0.5) / Math.log(2)) : 0;
    double scale = Math.pow(2, -s);
    Complex[][] b = new Complex[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        b[i][j] = Complex.multiply(a[i][j], scale);
    Complex[][] sum = identity(), term = identity();
    for (int k = 1; k <= 14; k++)
    {
      term = ComplexMatrix.multiply(1, term, b);
      for (int i = 0; i < 4; i++)
        for (int j = 0; j < 4; j++)
        {
          term[i][j].multiply(1.0 / k);
          sum[i][j].add(term[i][j]);
        }
    }
    for (int k = 0; k < s; k++)
      sum = ComplexMatrix.multiply(1, sum, sum);
    return sum;
  }
}
