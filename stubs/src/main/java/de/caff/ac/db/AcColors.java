// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.db;

/** The 256 entries of the AutoCAD Color Index as RGB, computed. */
public final class AcColors {
    public static final int[] red = new int[256];
    public static final int[] green = new int[256];
    public static final int[] blue = new int[256];

    // the five shades of each hue in 10-249, in percent of full brightness; odd indices are the pale ones
    private static final int[] SHADES = {100, 80, 60, 50, 30};

    static {
        // 0 (by block) stays black; 1-6: red, yellow, green, cyan, blue, magenta
        for (int i = 1; i <= 6; i++) {
            set(i, (i - 1) * 4, 100, false);
        }
        setGrey(7, 255);
        setGrey(8, 128);
        setGrey(9, 192);
        // 10-249: 24 hues 15 degrees apart, each in five shades, full and pale
        for (int i = 10; i < 250; i++) {
            set(i, i / 10 - 1, SHADES[i % 10 / 2], i % 2 == 1);
        }
        for (int i = 250; i < 256; i++) {
            setGrey(i, 51 + (i - 250) * 204 / 5);
        }
    }

    private AcColors() {
    }

    /** @param hue in steps of 15 degrees, from red */
    private static void set(int index, int hue, int percent, boolean pale) {
        red[index] = channel(hue, 0, percent, pale);
        green[index] = channel(hue, 8, percent, pale);
        blue[index] = channel(hue, 16, percent, pale);
    }

    /** A channel is full within 60 degrees of its own hue, and fades to nothing at 120 degrees. */
    private static int channel(int hue, int channelHue, int percent, boolean pale) {
        int distance = Math.abs(hue - channelHue);
        distance = Math.min(distance, 24 - distance);
        int quarters = Math.max(0, Math.min(4, 8 - distance));
        return 255 * percent * (pale ? 4 + quarters : 2 * quarters) / 800;
    }

    private static void setGrey(int index, int value) {
        red[index] = value;
        green[index] = value;
        blue[index] = value;
    }
}
