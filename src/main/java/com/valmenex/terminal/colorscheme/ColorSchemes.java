/*
 * Registers the built-in schemes once in a static block, keyed by name in insertion order, and
 * answers lookups with a fallback to the first registered scheme. SCHEME_NAMES is copied from the
 * map's keys when the class initialises, so that list is fixed afterwards.
 */
package com.valmenex.terminal.colorscheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in colour schemes. The first one is the default.
 */
public final class ColorSchemes {
    /**
     * Static initialisers run in source order, so this map and the static block must stay above
     * SCHEME_NAMES; placed after it, SCHEME_NAMES would be empty and getDefaultSchemeName would
     * throw.
     */
    private static final Map<String, ColorScheme> SCHEMES = new LinkedHashMap<String, ColorScheme>();

    static {
        // Added first, so this is the default and heads SCHEME_NAMES.
        add(new ColorScheme("Default", 0xFFE5E5E5, 0xFF000000, new int[]{
                0xFF000000, 0xFFCD0000, 0xFF00CD00, 0xFFCDCD00,
                0xFF1E6FEB, 0xFFCD00CD, 0xFF00CDCD, 0xFFE5E5E5,
                0xFF7F7F7F, 0xFFFF0000, 0xFF00FF00, 0xFFFFFF00,
                0xFF5C5CFF, 0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF}));
        add(new ColorScheme("Material Light", 0xFF37474F, 0xFFFAFAFA, new int[]{
                0xFF212121, 0xFFD32F2F, 0xFF388E3C, 0xFFF9A825,
                0xFF1976D2, 0xFF7B1FA2, 0xFF0097A7, 0xFFBDBDBD,
                0xFF616161, 0xFFE57373, 0xFF66BB6A, 0xFFFBC02D,
                0xFF42A5F5, 0xFFAB47BC, 0xFF26C6DA, 0xFFEEEEEE}));
        add(new ColorScheme("Monokai", 0xFFF8F8F2, 0xFF272822, new int[]{
                0xFF272822, 0xFFF92672, 0xFFA6E22E, 0xFFF4BF75,
                0xFF66D9EF, 0xFFAE81FF, 0xFFA1EFE4, 0xFFF8F8F2,
                0xFF75715E, 0xFFF92672, 0xFFA6E22E, 0xFFF4BF75,
                0xFF66D9EF, 0xFFAE81FF, 0xFFA1EFE4, 0xFFF9F8F5}));
        // One palette array serves both Solarized schemes, which differ only in their foreground
        // and background.
        int[] solarized = new int[]{
                0xFF073642, 0xFFDC322F, 0xFF859900, 0xFFB58900,
                0xFF268BD2, 0xFFD33682, 0xFF2AA198, 0xFFEEE8D5,
                0xFF002B36, 0xFFCB4B16, 0xFF586E75, 0xFF657B83,
                0xFF839496, 0xFF6C71C4, 0xFF93A1A1, 0xFFFDF6E3};
        add(new ColorScheme("Solarized Dark", 0xFF839496, 0xFF002B36, solarized));
        add(new ColorScheme("Solarized Light", 0xFF657B83, 0xFFFDF6E3, solarized));
    }

    /**
     * Names of all schemes in display order; the default is first.
     */
    public static final List<String> SCHEME_NAMES =
            Collections.unmodifiableList(new ArrayList<String>(SCHEMES.keySet()));

    private ColorSchemes() {
    }

    private static void add(ColorScheme scheme) {
        // A repeated name replaces the earlier scheme but keeps its original place in the order.
        SCHEMES.put(scheme.getName(), scheme);
    }

    /**
     * Returns the named scheme, or the default scheme for a null or unknown name.
     */
    public static ColorScheme getScheme(String name) {
        ColorScheme scheme = name == null ? null : SCHEMES.get(name);
        return scheme != null ? scheme : SCHEMES.get(getDefaultSchemeName());
    }

    public static String getDefaultSchemeName() {
        return SCHEME_NAMES.get(0);
    }
}
