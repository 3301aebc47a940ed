/*
 * Checks sectorOf results for vectors on and near the x axis.
 */
package com.dalritix.shared;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DirectionTest {

    @Test
    public void shortVectorsAlongTheXAxisLieInItsSectors() {
        assertEquals(0, Direction.sectorOf(1, 0));
        assertEquals(0, Direction.sectorOf(5, 0));
        // Negative x gives sector 8, and adding y 30 to x 100 gives sector 1.
        assertEquals(8, Direction.sectorOf(-3, 0));
        assertEquals(1, Direction.sectorOf(100, 30));
    }
}
