package com.mivorio.dev842139.app993026;

/**
 * Stand-in for the ad SDK's loader. Minimal form for MivorioApplication (issue 5); it is merged
 * with the full stand-in of issue 3.
 */
public class AdLoader {
    public static void init() {
    }
}
