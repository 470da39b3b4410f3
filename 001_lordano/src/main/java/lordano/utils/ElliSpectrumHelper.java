package lordano.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ParameterInter;
import lordano.core.Ellipsometry.Wavelength;

/**
 * Arranges loose measurement points into spectra: one spectrum per measured quantity and value of
 * the fixed variable. Points of one quantity that share their wavelength but differ in angle form
 * angle spectra; all others form wavelength spectra at their angle.
 */
public class ElliSpectrumHelper
{
  private ElliPt[] m_points;

  public ElliSpectrumHelper(ElliPt[] points)
  {
    m_points = points;
  }

  /** the spectra in order of first appearance, null without points */
  public ElliSpectrum[] collectSpectrum()
  {
    // points per quantity
    Map byUnit = new LinkedHashMap();
    for (int i = 0; i < m_points.length; i++)
    {
      if (m_points[i] == null)
        continue;
      Integer key = new Integer(m_points[i].getUnit());
      List l = (List) byUnit.get(key);
      if (l == null)
        byUnit.put(key, l = new ArrayList());
      l.add(m_points[i]);
    }
    List spectra = new ArrayList();
    for (Iterator it = byUnit.values().iterator(); it.hasNext();)
    {
      List pts = (List) it.next();
      boolean overAngle = pts.size() > 1 && sameWavelength(pts);
      for (Iterator g = group(pts, overAngle).iterator(); g.hasNext();)
      {
        List sub = (List) g.next();
        ElliPt first = (ElliPt) sub.get(0);
        ParameterInter fixed = overAngle ? (ParameterInter) new Wavelength(first.getWavelength())
                                         : new Angle(first.getAngle());
        String name = ElliPt.Label[first.getUnit()];
        ElliSpectrum s = new ElliSpectrum(sub, name, overAngle ? "Angle" : "Wavelength",
                                          overAngle ? "Wavelength" : "Angle", fixed);
        s.setID("meas");
        Vector sel = new Vector(1);
        sel.add(name);
        s.setSelectParam(sel);
        spectra.add(s);
      }
    }
    if (spectra.isEmpty())
      return null;
    return (ElliSpectrum[]) spectra.toArray(new ElliSpectrum[spectra.size()]);
  }

  private static boolean sameWavelength(List pts)
  {
    Wavelength w = ((ElliPt) pts.get(0)).getWavelength();
    for (int i = 1; i < pts.size(); i++)
      if (!w.equals(((ElliPt) pts.get(i)).getWavelength()))
        return false;
    return true;
  }

  /** splits pts by the value of the fixed variable (angle for wavelength spectra) */
  private static List group(List pts, boolean overAngle)
  {
    Map groups = new LinkedHashMap();
    for (int i = 0; i < pts.size(); i++)
    {
      ElliPt p = (ElliPt) pts.get(i);
      Object key = overAngle ? (Object) p.getWavelength() : p.getAngle();
      List l = (List) groups.get(key);
      if (l == null)
        groups.put(key, l = new ArrayList());
      l.add(p);
    }
    return new ArrayList(groups.values());
  }
}
