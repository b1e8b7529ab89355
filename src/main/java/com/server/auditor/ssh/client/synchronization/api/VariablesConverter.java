/*
 * Maps colour scheme names between the client form and the API form, where the API form is the
 * client name lowercased with spaces turned into underscores. Both directions fall back to the
 * default scheme, so an unknown name never passes through.
 */
package com.server.auditor.ssh.client.synchronization.api;

import com.valmenex.terminal.colorscheme.ColorSchemes;

import java.util.Locale;

/**
 * Converts setting values between the app's form and the API's.
 */
public final class VariablesConverter {

    private VariablesConverter() {
    }

    /**
     * The client scheme name whose API form is apiName, e.g. "material_light" to "Material Light";
     * the default scheme name for null or an unknown name.
     */
    public static String convertToClientColorScheme(String apiName) {
        if (apiName != null) {
            // Each known name is converted and compared, and the first scheme whose API form
            // matches wins.
            for (String name : ColorSchemes.SCHEME_NAMES) {
                if (toApiName(name).equals(apiName)) {
                    return name;
                }
            }
        }
        return ColorSchemes.getDefaultSchemeName();
    }

    /**
     * The API form of a client scheme name, e.g. "Material Light" to "material_light"; the
     * default scheme's API form for null or an unknown name.
     */
    public static String deconvertToAPIColorScheme(String clientName) {
        if (clientName == null || !ColorSchemes.SCHEME_NAMES.contains(clientName)) {
            clientName = ColorSchemes.getDefaultSchemeName();
        }
        return toApiName(clientName);
    }

    private static String toApiName(String clientName) {
        // Locale.US makes lowercasing independent of the device locale; a Turkish locale, for
        // example, would turn "I" into a dotless i.
        return clientName.toLowerCase(Locale.US).replace(' ', '_');
    }
}
