// Stand-in for the JGAP genetic algorithms library (not served by any registry): source of random numbers.
package org.jgap;

public interface RandomGenerator {

    double nextDouble();

    int nextInt(int bound);
}
