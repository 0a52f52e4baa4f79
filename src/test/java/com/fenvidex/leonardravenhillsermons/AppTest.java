package com.fenvidex.leonardravenhillsermons;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;

/**
 * Runs the app in Robolectric with the sermon catalogue stand-in serving, and with each test
 * starting signed out, with an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static HttpServer catalogue;

    @BeforeClass
    public static void startCatalogue() throws Exception {
        catalogue = CatalogueServer.start();
    }

    @AfterClass
    public static void stopCatalogue() {
        catalogue.stop(0);
    }

    @Before
    public void resetServices() throws Exception {
        for (Class<?> type : new Class<?>[] {FirebaseAuth.class, FirebaseDatabase.class, MyNotificationManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField(type == MyNotificationManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds, as answers from other threads arrive. */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
