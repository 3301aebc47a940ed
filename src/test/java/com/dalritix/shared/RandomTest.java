/*
 * Checks Random's integer square root and the ranges of its two number sources.
 */
package com.dalritix.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomTest {

    @Test
    public void squareRootIsRoundedDownAtAndAroundSquares() {
        int[] roots = {0, 1, 2, 5, 100, 181, 46339};
        for (int root : roots) {
            int square = root * root;
            assertEquals(root, Random.sqrt(square));
            // square + 2*root equals (root+1)^2 - 1, the largest input that still rounds down to
            // root; for 46339 it stays within int.
            assertEquals(root, Random.sqrt(square + 2 * root));
            if (root > 0) {
                assertEquals(root - 1, Random.sqrt(square - 1));
            }
        }
        // 46340 squared is 2147395600, the largest square not above Integer.MAX_VALUE.
        assertEquals(46340, Random.sqrt(Integer.MAX_VALUE));
    }

    @Test
    public void numbersAreNonNegativeIndices() {
        for (int i = 0; i < 10000; i++) {
            int n = Random.nextInt();
            assertTrue(n >= 0 && n < 1024);
            assertTrue(Random.next() >= 0);
        }
    }
}
