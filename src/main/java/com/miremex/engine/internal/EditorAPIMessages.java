/*
 * Holds message patterns whose %s and %d placeholders are filled by UtilitiesError.formatSafe.
 */
package com.miremex.engine.internal;

/**
 * User-facing messages of the editor API, formatted through {@code UtilitiesError.formatSafe}.
 */
public final class EditorAPIMessages {
    public static String CAD_layersNameConflict = "The drawing has two layers named \"%s\"";
    public static String CADLoader_errorInvalidFormat = "The file is not in the MireMex Internal CAD Format";
    /**
     * The first %d takes the file's version, the second the supported one.
     */
    public static String CADLoader_errorUnsupportedVersion = "MireMex Internal CAD Format version %d is not supported (supported: %d)";

    private EditorAPIMessages() {
    }
}
