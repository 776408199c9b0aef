package com.app.clutchaura;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.app.clutchaura.utils.UserLocalStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

/** Starts the stand-in backend on the app's `api` address and logs member 7 in. */
public abstract class BackendTestBase {

    protected StubBackend backend;

    @Before
    public void startBackend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        backend = new StubBackend(app.getString(R.string.api));
        backend.start();
        // commit, not apply, so the login is written before the activity under test reads it.
        app.getSharedPreferences(UserLocalStore.SP_NAME, Context.MODE_PRIVATE).edit()
                .putString("memberid", "7").putString("token", "member-token").commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs the main looper, frames included, until the condition holds; fails after the given
     * seconds.
     */
    protected static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            // Robolectric's paused main looper runs nothing unless it is idled. HTTP answers
            // posted from other threads arrive only through this call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("timed out");
            // The real sleep lets the network threads progress between looper runs.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, so that answers already sent are delivered. */
    protected static void settle() throws InterruptedException {
        // The 400 ms is fixed, so it cannot prove that nothing happens later. It only gives a
        // request that should not happen time to show up.
        long end = System.nanoTime() + 400_000_000L;
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
