// Stand-in for the JGAP genetic algorithms library (not served by any registry): selects the fittest chromosomes.
package org.jgap.impl;

import java.util.List;

import org.jgap.Configuration;
import org.jgap.IChromosome;
import org.jgap.NaturalSelector;
import org.jgap.Population;

public class BestChromosomesSelector implements NaturalSelector {

    public BestChromosomesSelector(Configuration a_configuration) {
    }

    public void select(int a_howMany, Population a_from, Population a_to) {
        List<IChromosome> sorted = a_from.fittestFirst();
        for (int i = 0; i < Math.min(a_howMany, sorted.size()); i++) {
            a_to.addChromosome(sorted.get(i));
        }
    }
}
