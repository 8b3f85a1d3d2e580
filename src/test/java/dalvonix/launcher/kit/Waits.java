/*
 * Makes 200 checks 50 ms apart. A result of null or false counts as not yet, and an exception from
 * the check propagates at once.
 */
package dalvonix.launcher.kit;

import java.util.concurrent.Callable;

/** Polls a condition for up to ten seconds. */
public final class Waits {

    private Waits() {
    }

    public static void until(String what, Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (Boolean.TRUE.equals(check.call())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
