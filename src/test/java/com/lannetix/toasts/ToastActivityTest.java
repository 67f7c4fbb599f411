/*
 * Checks ToastActivity's two static calls under Robolectric. DoSmth must show five long toasts
 * that all share one text. ll must post a native library load to the main looper instead of
 * running it at once.
 */
package com.lannetix.toasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToastActivityTest {
    @Test
    public void doSmthShowsFiveLongToastsWithOneText() {
        ToastActivity.DoSmth(RuntimeEnvironment.getApplication());
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(5, toasts.size());
        // The latest toast's text serves as the reference, since all five must match it.
        String first = ShadowToast.getTextOfLatestToast();
        for (Toast toast : toasts) {
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
            // The text itself is hidden on purpose: compare it, never print it.
            assertTrue(first.equals(ReflectionHelpers.getField(shadowOf(toast), "text")));
        }
    }

    @Test
    public void llPostsTheLibraryLoadToTheLooper() {
        // The call itself must not throw; only idling the looper runs the load.
        ToastActivity.ll();
        // The load is posted, not run at once; the hidden empty name cannot load here.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
