/*
 * Checks with Robolectric how FgaGoogleCredential's signIn, clear and hasValidatedNetwork report
 * each outcome. Each callback call is flattened into one string, "operation result detail", and
 * kept in results. setUp builds a resumed UnityPlayerActivity. Each test then seeds Google
 * accounts into the shadow AccountManager and drains the main looper before asserting, so queued
 * answers are delivered first. Token checks decode the middle part of the JWT that a token result
 * carries as its third word.
 */
package com.draderen.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FgaGoogleCredentialTest {
    private static final String CLIENT = "1234-client.apps.googleusercontent.com";
    /**
     * Each callback call appends one entry, so the size counts answers and the order is the order
     * they were delivered.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * A null detail is joined as the text "null", which the expected strings such as "1 no-account
     * null" rely on.
     */
    private final FgaGoogleCredential.Callback callback =
            (operation, result, detail) -> results.add(operation + " " + result + " " + detail);
    /**
     * Kept so a test can drive the activity through pause, stop and destroy while a request is
     * still pending.
     */
    private ActivityController<UnityPlayerActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric offers a system credential service that never answers; a device without
        // one makes androidx.credentials fall back to the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    private void addAccount(String name) {
        // Only accounts of type com.google count, since the manifest's provider looks accounts up
        // by that type.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    private static String payload(String result) {
        // Takes the third space-separated word, so it assumes the form "id token <jwt>"; for "7
        // token aaa.bbb." it goes on to decode bbb.
        String token = result.split(" ")[2];
        // Java's URL-safe decoder accepts the unpadded base64 that the token parts use.
        return new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInGivesTokenForTheDeviceAccount() {
        addAccount("player@gmail.com");
        FgaGoogleCredential.signIn(activity, CLIENT, 7, callback);
        idle();
        // Exactly one entry, so a second answer for the same request would fail here.
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("7 token "));
        String payload = payload(results.get(0));
        assertTrue(payload.contains("player@gmail.com"));
        assertTrue(payload.contains(CLIENT));
    }

    @Test
    public void signInFailuresEachGiveOneResult() {
        // No account exists yet, so request 1 expects no-account.
        FgaGoogleCredential.signIn(activity, CLIENT, 1, callback);
        // A null activity is expected to be refused at once as unavailable, which is why "2 ..."
        // comes ahead of "1 ..." in the expected list.
        FgaGoogleCredential.signIn(null, CLIENT, 2, callback);
        idle();
        addAccount("player@gmail.com");
        FgaGoogleCredential.Request cancelled = FgaGoogleCredential.signIn(activity, CLIENT, 3, callback);
        // Cancelling through the returned Request before the looper runs expects one cancelled
        // result and no token.
        cancelled.cancel();
        idle();
        FgaGoogleCredential.signIn(activity, CLIENT, 4, callback);
        shadowOf(Looper.getMainLooper()).runOneTask(); // request started, answer still queued
        // Destroying the activity while request 4's answer is still queued is expected to turn
        // that answer into cancelled.
        controller.pause().stop().destroy();
        idle();
        // A destroyed activity gives cancelled, unlike the null activity of request 2, which gave
        // unavailable.
        FgaGoogleCredential.signIn(activity, CLIENT, 5, callback);
        idle();
        assertEquals(List.of("2 unavailable null", "1 no-account null", "3 cancelled null",
                "4 cancelled null", "5 cancelled null"), results);
    }

    @Test
    public void clearForgetsTheSignedInAccount() {
        addAccount("first@gmail.com");
        addAccount("second@gmail.com");
        FgaGoogleCredential.signIn(activity, CLIENT, 1, callback);
        idle();
        // With nothing signed in before, the first listed account is used.
        assertTrue(payload(results.get(0)).contains("first@gmail.com"));
        // Re-adding the accounts in reverse order lists second first, so request 2 shows that the
        // remembered account wins over list order.
        shadowOf(AccountManager.get(activity)).removeAllAccounts();
        addAccount("second@gmail.com");
        addAccount("first@gmail.com");
        FgaGoogleCredential.signIn(activity, CLIENT, 2, callback);
        idle();
        FgaGoogleCredential.clear(activity, 3, callback);
        // The null-activity clear is expected to answer before clear 3, as error MissingActivity.
        FgaGoogleCredential.clear(null, 4, callback);
        idle();
        FgaGoogleCredential.signIn(activity, CLIENT, 5, callback);
        idle();
        assertEquals(5, results.size());
        assertTrue(payload(results.get(1)).contains("first@gmail.com"));
        assertEquals(List.of("4 error MissingActivity", "3 cleared null"), results.subList(2, 4));
        assertTrue(payload(results.get(4)).contains("second@gmail.com"));
    }

    @Test
    public void validatedNetworkOnlyWhenActiveAndValidated() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as validated.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertTrue(FgaGoogleCredential.hasValidatedNetwork(context));

        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        assertFalse(FgaGoogleCredential.hasValidatedNetwork(context));
        // Without an active network the check must fail as well.
        shadowOf(manager).setDefaultNetworkActive(false);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(FgaGoogleCredential.hasValidatedNetwork(context));
        // A null context is expected to give false rather than throw.
        assertFalse(FgaGoogleCredential.hasValidatedNetwork(null));
    }
}
