package com.velvozo.ad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Runs the main looper until background work has handed its result back. */
final class Waits {

    private Waits() {
    }

    /** Idles the main looper, without moving its clock, until done holds; fails after 15 s. */
    static void until(BooleanSupplier done) {
        until(done, () -> "timed out waiting");
    }

    /** Idles the main looper for a second, so that work still in flight can land. */
    static void settle() {
        long settled = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > settled);
    }

    static void until(BooleanSupplier done, Supplier<String> failure) {
        // The deadline is wall-clock time, as the looper's clock does not advance.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The pause lets background threads post their results between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checked again so a result landing on the last pass does not fail.
        if (!done.getAsBoolean()) {
            fail(failure.get());
        }
    }
}
