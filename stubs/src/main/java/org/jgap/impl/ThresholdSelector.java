// Stand-in for the JGAP genetic algorithms library (not served by any registry): keeps the best fraction of the population.
package org.jgap.impl;

import org.jgap.Configuration;
import org.jgap.NaturalSelector;
import org.jgap.Population;

public class ThresholdSelector implements NaturalSelector {

    private final BestChromosomesSelector m_best;
    private final double m_threshold;

    /** a_threshold (0 to 1) is the fraction of the population kept: 0.1 keeps the best 10%, at least one. */
    public ThresholdSelector(Configuration a_configuration, double a_threshold) {
        if (a_threshold < 0.0 || a_threshold > 1.0) {
            throw new IllegalArgumentException("Threshold must be between 0 and 1");
        }
        m_best = new BestChromosomesSelector(a_configuration);
        m_threshold = a_threshold;
    }

    public void select(int a_howMany, Population a_from, Population a_to) {
        int keep = Math.max(1, (int) Math.round(m_threshold * a_from.size()));
        m_best.select(Math.min(a_howMany, keep), a_from, a_to);
    }
}
