/*
 * Holds a scheme's name, default colours and ANSI palette, with lookup by name handed to
 * ColorSchemes.
 */
package com.valmenex.terminal.colorscheme;

/**
 * A named set of terminal colours: default foreground and background plus the 16 ANSI colours,
 * all as ARGB ints.
 */
public class ColorScheme {
    private final String name;
    private final int foreground;
    private final int background;
    private final int[] colors;

    /**
     * @param colors the 16 ANSI colours, 0-7 normal and 8-15 bright
     */
    public ColorScheme(String name, int foreground, int background, int[] colors) {
        this.name = name;
        this.foreground = foreground;
        this.background = background;
        // The array is kept as passed, so schemes built from one array share it.
        this.colors = colors;
    }

    /**
     * Returns the scheme with the given name, or the default scheme when the name is unknown.
     */
    public static ColorScheme fromName(String name) {
        return ColorSchemes.getScheme(name);
    }

    public String getName() {
        return name;
    }

    public int getForeground() {
        return foreground;
    }

    public int getBackground() {
        return background;
    }

    /**
     * @param index ANSI colour index, 0-15
     */
    public int getColor(int index) {
        // Indexes outside the array throw; CellUtils.DEFAULT_COLOR, 255, must be mapped to
        // getForeground or getBackground before this is called.
        return colors[index];
    }
}
