// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac;

/** Reader settings; the stand-in has none to set. */
public final class DefaultAcSettings {
    public static final DefaultAcSettings DEFAULT_SETTINGS = new DefaultAcSettings();

    private DefaultAcSettings() {
    }
}
