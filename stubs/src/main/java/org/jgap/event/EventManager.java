// Stand-in for the JGAP genetic algorithms library (not served by any registry): holder for genetic event listeners; the
// program registers none, so it carries no members.
package org.jgap.event;

public class EventManager {
}
