package de.pelrivo.webapp.library.utils;

/**
 * Per-app UI settings the library reads. None are defined yet.
 */
public interface UIHelper {
}
