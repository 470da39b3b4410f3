// Stand-in for the JGAP genetic algorithms library (not served by any registry): pool of released chromosomes.
package org.jgap.impl;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jgap.IChromosome;
import org.jgap.IChromosomePool;

public class ChromosomePool implements IChromosomePool {

    private final Deque<IChromosome> m_pool = new ArrayDeque<IChromosome>();

    public synchronized IChromosome acquireChromosome() {
        return m_pool.poll();
    }

    public synchronized void releaseChromosome(IChromosome a_chromosome) {
        if (a_chromosome != null) {
            m_pool.push(a_chromosome);
        }
    }
}
