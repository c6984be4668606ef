package com.teltevik.data;

/**
 * Providers of animated gifs.
 */
public enum AnimatedGifsProviders {
    /**
     * Each entry carries a lowercase name; INTERNAL_REFERENCE maps to "translation", so the string
     * need not match the constant name.
     */
    GIPHY("giphy"),
    FOURSQUARE("foursquare"),
    TELTEVIK("teltevik"),
    INTERNAL_REFERENCE("translation");

    private final String value;

    /**
     * private constructor for enumerator
     * @param stringVal string representation of enumerator entry
     */
    private AnimatedGifsProviders(String stringVal) {
        this.value = stringVal;
    }

    /**
     * Get the String representation of the provider's name.
     * @return the provider's name
     */
    String getStringRepresentation() {
        return this.value;
    }
}
