// Stand-in for the JGAP genetic algorithms library (not served by any registry): bad or incomplete settings.
package org.jgap;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
