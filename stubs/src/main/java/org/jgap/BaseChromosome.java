// Stand-in for the JGAP genetic algorithms library (not served by any registry): common part of chromosomes.
package org.jgap;

public abstract class BaseChromosome implements IChromosome {

    private final Configuration m_configuration;

    public BaseChromosome(Configuration a_configuration) throws InvalidConfigurationException {
        if (a_configuration == null) {
            throw new InvalidConfigurationException("Configuration must not be null");
        }
        m_configuration = a_configuration;
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    public abstract Object clone();
}
