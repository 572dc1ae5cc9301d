/*
 * Checks that RootStartupGrant.missing returns the requested entries absent from the allowed list,
 * keeping their order and their repeats.
 */
package io.github.elsalin.mibandoplusbridge.service;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class RootStartupGrantTest {
    @Test
    public void missingKeepsOrderAndRepeatsOfWhatIsNotAllowed() {
        assertEquals(List.of("b", "b"), RootStartupGrant.missing(List.of("a", "b", "b"), List.of("a")));
    }
}
