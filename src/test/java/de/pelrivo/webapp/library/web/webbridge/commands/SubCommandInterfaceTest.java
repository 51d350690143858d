/*
 * Checks that each SubCommandInterface convert method, given a Long, returns that number as long,
 * double, int or float. Every call passes 0 as the second argument, which differs from every
 * expected result.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bridge's parameter converters take every number type that reaches them.
 */
public class SubCommandInterfaceTest {

    @Test
    public void longParametersKeepTheirValue() {
        // 1234567890123 exceeds the int range, so an equal result shows the value was not
        // narrowed.
        assertEquals(1234567890123L, SubCommandInterface.convertToLong(1234567890123L, 0L));
        assertEquals(42.0, SubCommandInterface.convertToDouble(42L, 0d), 0);
        assertEquals(42, SubCommandInterface.convertToInteger(42L, 0));
        assertEquals(42f, SubCommandInterface.convertToFloat(42L, 0f), 0);
    }
}
