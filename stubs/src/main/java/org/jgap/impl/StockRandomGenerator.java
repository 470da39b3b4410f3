// Stand-in for the JGAP genetic algorithms library (not served by any registry): random numbers from java.util.Random.
package org.jgap.impl;

import java.util.Random;

import org.jgap.RandomGenerator;

public class StockRandomGenerator extends Random implements RandomGenerator {

    static final long serialVersionUID = 1L;
}
