// Stand-in for the VisualNumerics.math library (not served by any registry): the program only
// preloads this class by name (OptimizationManager.loadClasses) and calls none of its members.
package VisualNumerics.math;

public class Sfun {
}
