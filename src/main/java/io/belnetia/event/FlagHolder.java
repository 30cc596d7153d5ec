/*
 * Carries one boolean fixed at construction, which receivers read straight from the field.
 */
package io.belnetia.event;

/**
 * Posted on EventBus when the network acceleration starts ({@code enabled}) or stops.
 */
public class FlagHolder {
    public final boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
