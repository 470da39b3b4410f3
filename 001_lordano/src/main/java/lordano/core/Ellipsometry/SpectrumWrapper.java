/*
 * Pairs an array of ElliSpectrum with a display name; both are held by reference and can be
 * replaced through the setters.
 */
package lordano.core.Ellipsometry;

public class SpectrumWrapper {


    private ElliSpectrum[] spectra;
    private String name;


    public SpectrumWrapper(ElliSpectrum[] spectra, String name) {
        this.spectra = spectra;
        this.name = name;
    }

    public String getName() { return name;      }
    public void setName(String name) { this.name = name; }

    public ElliSpectrum[] getSpec() { return spectra; }
    public void setSpec( ElliSpectrum[] spectra ) { this.spectra = spectra; }
}
