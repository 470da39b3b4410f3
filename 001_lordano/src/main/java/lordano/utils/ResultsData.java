package lordano.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;

/**
 * Turns the modeled points of a fit back into spectra (ID "calc"), split into ellipsometry,
 * reflectance and transmittance data. The model points are taken to follow the fit points of
 * the measured spectra (ElliSpectrum.convertSpecToData): each measured spectrum gives one
 * calculated spectrum per quantity, with its variable, fixed value and attributes.
 */
public class ResultsData {
  private ElliSpectrum[] m_elli;
  private ElliSpectrum[] m_ref;
  private ElliSpectrum[] m_trans;

  public ResultsData(List modelData, ElliSpectrum[] measData) {
    List elli = new ArrayList();
    List ref = new ArrayList();
    List trans = new ArrayList();
    int offset = 0;
    for (int s = 0; measData != null && s < measData.length; s++) {
      ElliSpectrum meas = measData[s];
      if (meas == null || !meas.isSelectedSpectrum()) continue;
      int end = Math.min(offset + meas.getData().size(), modelData.size());
      Map byUnit = new LinkedHashMap();
      for (; offset < end; offset++) {
        ElliPt pt = (ElliPt) modelData.get(offset);
        Integer unit = Integer.valueOf(pt.getUnit());
        if (!byUnit.containsKey(unit)) byUnit.put(unit, new ArrayList());
        ((List) byUnit.get(unit)).add(pt);
      }
      for (Iterator it = byUnit.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        int unit = ((Integer) e.getKey()).intValue();
        ElliSpectrum calc = buildSpectrum(meas, (List) e.getValue(), unit);
        // Delta_T to Y_T (transmission ellipsometry) count as ellipsometry data
        if (isReflectance(unit)) ref.add(calc);
        else if (unit >= ElliPt.NORMAL_TRANSMITTANCE && unit <= ElliPt.PHASE_TS) trans.add(calc);
        else elli.add(calc);
      }
    }
    m_elli = toArray(elli);
    m_ref = toArray(ref);
    m_trans = toArray(trans);
  }

  private static boolean isReflectance(int unit) {
    return unit == ElliPt.NORMAL_REFLECTANCE || unit == ElliPt.RP || unit == ElliPt.RS
        || unit == ElliPt.PHASE_RP || unit == ElliPt.PHASE_RS;
  }

  private static ElliSpectrum buildSpectrum(ElliSpectrum meas, List points, int unit) {
    String label = ElliPt.Label[unit];
    ElliSpectrum calc = new ElliSpectrum(points, label, meas.m_type, meas.getFixedVarType(),
        meas.getFixedVarValue() == null ? null : meas.getFixedVarValue().copy());
    calc.setID("calc");
    Vector select = new Vector(1);
    select.add(label);
    calc.setSelectParam(select);
    for (int i = 0; i < ElliSpectrum.SpecAttribution.Tags.length; i++) {
      calc.getAttributes().setValue(meas.getAttributes().getValue(i), i);
    }
    return calc;
  }

  private static ElliSpectrum[] toArray(List list) {
    return list.isEmpty() ? null : (ElliSpectrum[]) list.toArray(new ElliSpectrum[list.size()]);
  }

  /** the calculated ellipsometry spectra, null if none */
  public ElliSpectrum[] getElliData() {
    return m_elli;
  }

  /** the calculated reflectance spectra, null if none */
  public ElliSpectrum[] getRefData() {
    return m_ref;
  }

  /** the calculated transmittance spectra, null if none */
  public ElliSpectrum[] getTransData() {
    return m_trans;
  }
}
