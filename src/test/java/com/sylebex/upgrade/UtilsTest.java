/*
 * Checks that UpgradeUtils.compareVersion compares dot-separated parts as numbers, and how
 * Global.get reads query strings.
 */
package com.sylebex.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sylebex.webapp.utils.Global;

import org.junit.Test;

/**
 * The rules of the version compare that the upgrade check rests on, and Global.get.
 */
public class UtilsTest {

    @Test
    public void versionsCompareByTheirPartsAsNumbers() {
        // As numbers 10 beats 9, though as text 1.10 sorts before 1.9.
        assertTrue(UpgradeUtils.compareVersion("1.10", "1.9") > 0);
        assertTrue(UpgradeUtils.compareVersion("1.9", "1.10") < 0);
        assertTrue(UpgradeUtils.compareVersion("2.0", "1.9.9") > 0);
        assertEquals(0, UpgradeUtils.compareVersion("1.2", "1.2"));
    }

    @Test
    public void aLongerVersionIsNewerUnlessItsExtraPartsAreZeros() {
        assertTrue(UpgradeUtils.compareVersion("1.0.1", "1.0") > 0);
        assertTrue(UpgradeUtils.compareVersion("1.0", "1.0.1") < 0);
        // Trailing zero parts change nothing, while a non-zero extra part makes the longer version
        // newer.
        assertEquals(0, UpgradeUtils.compareVersion("1.0.0", "1.0"));
        assertEquals(0, UpgradeUtils.compareVersion("1.0", "1.0.0.0"));
    }

    @Test
    public void getReadsAParameterOfAQueryString() {
        assertEquals("li", Global.get("name", "id=5&name=li"));
        // A key that is absent gives null, not an empty string.
        assertNull(Global.get("age", "id=5&name=li"));
    }
}
