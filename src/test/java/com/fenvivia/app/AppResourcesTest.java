/*
 * Checks that the app's resource names resolve at runtime, through getIdentifier in
 * com.fenvivia.app, to the same numbers as the R fields, and that the app name is not empty. It
 * then launches UnityPlayerActivity and expects it to be UnityPlayer.currentActivity and to carry
 * the app name as its label.
 */
package com.fenvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void namesResolveToRNumbersAndLauncherStarts() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String pkg = "com.fenvivia.app";
        // getIdentifier returns 0 for an unknown name, so a missing or renamed resource cannot
        // match its nonzero R number.
        assertEquals(R.string.app_name, resources.getIdentifier("app_name", "string", pkg));
        assertEquals(R.mipmap.app_icon, resources.getIdentifier("app_icon", "mipmap", pkg));
        assertEquals(R.mipmap.ic_launcher_background, resources.getIdentifier("ic_launcher_background", "mipmap", pkg));
        assertEquals(R.mipmap.ic_launcher_foreground, resources.getIdentifier("ic_launcher_foreground", "mipmap", pkg));
        assertEquals(R.drawable.unity_static_splash, resources.getIdentifier("unity_static_splash", "drawable", pkg));
        assertFalse(resources.getString(R.string.app_name).isEmpty());

        UnityPlayerActivity launcher = Robolectric.setupActivity(UnityPlayerActivity.class);
        // assertSame requires the very instance that onCreate recorded, not an equal one.
        assertSame(launcher, UnityPlayer.currentActivity);
        // The application label comes from ApplicationInfo, so this ties the label to
        // R.string.app_name.
        assertEquals(resources.getString(R.string.app_name),
                launcher.getPackageManager().getApplicationLabel(launcher.getApplicationInfo()).toString());
    }
}
