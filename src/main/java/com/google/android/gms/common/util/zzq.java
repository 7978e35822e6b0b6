/*
 * Answers eight fixed yes/no queries with no inputs or shared state; every method returns the
 * constant true.
 */
package com.google.android.gms.common.util;

public final class zzq {
    /**
     * The result never varies, so a caller's branch taken on a false result from these methods can
     * never run.
     */
    public static boolean isAtLeastN() {
        return true;
    }

    public static boolean isAtLeastO() {
        return true;
    }

    public static boolean zzrZ() {
        return true;
    }

    public static boolean zzsa() {
        return true;
    }

    public static boolean zzsb() {
        return true;
    }

    public static boolean zzsc() {
        return true;
    }

    public static boolean zzsd() {
        return true;
    }

    public static boolean zzse() {
        return true;
    }
}
