/*
 * Represents a build variant whose subclasses supply its name and a set of float values read and
 * written by index. isActive is true only when the variant is enabled and its name is not
 * "Standalone" in any letter case.
 */
package com.soltarix.android.utils.config;

public abstract class BuildVariant {
    public boolean enabled;
    public boolean active;

    public BuildVariant(boolean enabled) {
        this.enabled = enabled;
        // active starts equal to enabled, but isActive reads enabled and the name, not this field.
        this.active = this.enabled;
    }

    public final boolean isActive() {
        return this.enabled && !"Standalone".equalsIgnoreCase(this.getVariantName());
    }

    public abstract String getVariantName();

    public abstract void setFloatValue(int index, float value);

    public abstract float getFloatValue(int index);

    public abstract void reset();
}
