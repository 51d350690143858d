package de.pelrivo.webapp.library.utils;

/**
 * Thrown when the build flavor does not define a value the library asks for.
 */
public class UnsupportedBuildFlavorException extends Exception {

    public UnsupportedBuildFlavorException(String message) {
        super(message);
    }
}
