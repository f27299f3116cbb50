/*
 * Stand-in for the build tools' desugaring runtime helper, which the release build adds to the
 * library and this source does not hold: it prints a throwable's stack trace.
 */
package com.google.a.a.a.a.a;

public final class a_2 {
    public static void a(Throwable t) {
        t.printStackTrace();
    }
}
