// Stand-in for the JGAP genetic algorithms library (not served by any registry): common part of genes.
package org.jgap;

public abstract class BaseGene implements Gene {

    private final Configuration m_configuration;

    public BaseGene(Configuration a_configuration) throws InvalidConfigurationException {
        if (a_configuration == null) {
            throw new InvalidConfigurationException("Configuration must not be null");
        }
        m_configuration = a_configuration;
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }

    public Object getAllele() {
        return getInternalValue();
    }

    public Gene newGene() {
        return newGeneInternal();
    }

    /** A plain gene holds nothing to release. */
    public void cleanup() {
    }

    protected abstract Gene newGeneInternal();

    protected abstract Object getInternalValue();
}
