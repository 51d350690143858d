/*
 * Static lifecycle hooks for an AdswizzInterface; both bodies are empty, so calls have no effect.
 */
package de.pelrivo.webapp.library.interfaces.advertising;

public final class AdswizzLifecycle {

    public static void handleBackground(AdswizzInterface adswizzInterface) {}

    public static void handleForeground(AdswizzInterface adswizzInterface) {}
}
