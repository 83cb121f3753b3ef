/*
 * Inflates every app layout found in R.layout inside a Robolectric AppCompatActivity. It records
 * each layout whose inflation throws and fails once with the whole list, instead of stopping at
 * the first failure.
 */
package com.elrebex.base;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates, with the view classes that it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!getsInflated(field.getName())) {
                continue;
            }
            count++;
            try {
                // Each layout gets its own new FrameLayout parent, so its root layout params
                // resolve and views from earlier layouts are not in the way.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
            } catch (RuntimeException e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // Guards the filter: if it or the reflection skipped most layouts, the failure list would
        // be empty and the test would otherwise pass having inflated almost nothing.
        assertTrue("inflated " + count, count > 150);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }

    /** The app's own layouts; the libraries' layouts share the R class. */
    private static boolean getsInflated(String name) {
        return !name.startsWith("abc_") && !name.startsWith("notification_") && !name.startsWith("select_dialog_")
                && !name.startsWith("support_simple_") && !name.startsWith("custom_dialog") && !name.startsWith("srl_");
    }
}
