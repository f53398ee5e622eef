/*
 * Compares dotted version strings part by part, by digit count and then by character order,
 * without parsing them as integers.
 */
package com.sylebex.upgrade;

public class UpgradeUtils {

    /**
     * 比较版本号的大小,前者大则返回一个正数,后者大返回一个负数,相等则返回0
     */
    public static int compareVersion(String version1, String version2) {
        // The pattern matches a literal dot; an empty version string gives a single empty part.
        String[] arr1 = version1.split("[.]");
        String[] arr2 = version2.split("[.]");

        int i = 0;
        int diff = 0;
        if (arr1.length == arr2.length) {
            for (i = 0; i < arr1.length; i++) {
                diff = comparePart(arr1[i], arr2[i]);
                if (diff != 0) {
                    return diff;
                }
            }
        } else {
            int minLen = 0, diffLen = 0;
            if (arr1.length < arr2.length) {
                minLen = arr1.length;
                diffLen = arr2.length - arr1.length;
            } else{
                minLen = arr2.length;
                diffLen = arr1.length - arr2.length;
            }
            for (i = 0; i < minLen; i++) {
                diff = comparePart(arr1[i], arr2[i]);
                if (diff != 0) {
                    return diff;
                }
            }
            // When the shared prefix is equal, the longer version wins only if one of its extra
            // parts is not exactly "0": 1.0 against 1.0.0 gives 0, and 1.0 against 1.0.1 gives -1.
            String last[] = new String[diffLen];
            if (arr1.length < arr2.length) {
                System.arraycopy(arr2, arr1.length, last, 0, diffLen);
                diff = -1;
            } else {
                System.arraycopy(arr1, arr2.length, last, 0, diffLen);
                diff = 1;
            }
            for (String str : last) {
                if ("0".compareTo(str) != 0)
                    return diff;
            }
        }
        return 0;
    }

    /**
     * Parts compare as numbers: a longer part is larger, so 1.10 is newer than 1.9.
     */
    private static int comparePart(String part1, String part2) {
        // The result is a length difference rather than just a sign: 10 vs 9 gives 1 and 100 vs 9
        // gives 2; equal lengths fall back to character order, so 9 vs 8 gives 1.
        if (part1.length() != part2.length()) {
            return part1.length() - part2.length();
        }
        return part1.compareTo(part2);
    }
}
