package com.dalrovio.rvlevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts MainActivity as Android would, lets its timers drive it, and ends it after each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** A new process: the static flags start over. */
    MainActivity start() {
        MainActivity.isFirstRun = true;
        MainActivity.isFirstRun_counter = true;
        MainActivity.isupdating = false;
        MainActivity.isupdatingmh = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    @After
    public void end() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        activity.timer.cancel();
        activity.timer2.cancel();
        activity.btimer.cancel();
        activity.jtimer.cancel();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's posted work until the condition holds, at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met within 10 s");
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }
}
