/*
 * Stand-in for the push core ("JCore") that the ad SDK runs on: not the maker's code, written from
 * the SDK's calls. Holds the two constants the SDK reads.
 */
package cn.jiguang.internal;

import java.util.concurrent.atomic.AtomicBoolean;

public class JConstants {

    /** Version of this stand-in, as the SDK compares it (it needs 320 or more). */
    public static int SDK_VERSION_INT = 400;

    /** Set once JCoreInterface.init has run. */
    public static AtomicBoolean isCallInit = new AtomicBoolean(false);
}
