package com.soltarix.android.grandpianofree.core;

/**
 * One catalog record, filled by CatalogParser: an instrument (401), an effect control (501) or a
 * demo song (210). Each kind fills only its own fields; the others keep their defaults.
 */
public final class InstrumentInfo {
    /** Instrument index (the 402 parameter), control id or song id. */
    public int id;
    /**
     * A field that only another kind fills keeps its default: 0 for numbers and null for strings.
     */
    public String title;
    /** Instruments: gallery artwork and name-label drawables (0 when missing), and the store SKU. */
    public int imageResId;
    public int labelResId;
    public String inAppCode;
    /** Controls: value range. */
    public float minValue;
    public float maxValue;
    /** Demo songs: the two subtitle texts, kept as the engine sends them. */
    public String musicalDuration;
    public String absoluteDuration;
}
