/*
 * Runs Android Credential Manager sign-in and credential-clearing requests and reports each
 * outcome to a Callback, tagged with the caller's attempt id. signIn and clear build a Request and
 * post its start to the main looper, so the start, every Credential Manager callback (through the
 * Handler-backed executor) and abort all run on the main thread. A Request delivers at most one
 * result: finish clears the callback before calling it, and later results or cancellations are
 * dropped. While a sign-in is pending, the Request listens to activity lifecycle events and aborts
 * if its own activity is destroyed. hasValidatedNetwork is a separate check of the active network.
 */
package com.draderen.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialProviderConfigurationException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/** Credential Manager bridge that reports its outcomes as short result strings. */
public final class FgaGoogleCredential {

  /**
   * operation is the attemptId given to signIn or clear; result is one of "token", "cancelled",
   * "no-account", "unavailable", "rejected", "error" or "cleared"; detail is the ID token for
   * "token", a short reason such as an exception's simple class name for some failures, and
   * otherwise null.
   */
  public interface Callback {
    void onResult(long operation, String result, String detail);
  }

  /**
   * One pending operation; the callback field doubles as the pending flag, non-null until the
   * single result has been delivered.
   */
  public static final class Request implements Application.ActivityLifecycleCallbacks {
    private final long attemptId;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Credential Manager callbacks are posted to the main looper, so they run on the same thread
     * as finish, abort and the lifecycle callbacks and need no locking.
     */
    private final Executor executor = runnable -> ui.post(runnable);
    /**
     * Shared by the Credential Manager call and abort; cancelling it asks Credential Manager to
     * stop the pending call.
     */
    private final CancellationSignal signal = new CancellationSignal();
    private Callback callback;
    /**
     * Set only by startSignIn while its lifecycle callbacks are registered; finish clears it and
     * unregisters them.
     */
    private Activity activity;

    private Request(long attemptId, Callback callback) {
      this.attemptId = attemptId;
      this.callback = callback;
    }

    /**
     * The callback is nulled before onResult runs, so a re-entrant or later finish, including one
     * from abort, returns early. Unregistering here stops onActivityDestroyed from acting after
     * completion.
     */
    private void finish(String result, String detail) {
      Callback current = callback;
      if (current == null) {
        return;
      }
      callback = null;
      Activity currentActivity = activity;
      activity = null;
      if (currentActivity != null) {
        currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
      }
      current.onResult(attemptId, result, detail);
    }

    /**
     * Reports "cancelled" if still pending, then cancels the signal in finally so the Credential
     * Manager call is stopped even if the callback throws; anything the stopped call reports
     * afterwards reaches finish and is ignored.
     */
    private void abort() {
      try {
        finish("cancelled", null);
      } finally {
        signal.cancel();
      }
    }

    /**
     * Runs from the post made by signIn; returns silently when no callback remains.
     */
    private void startSignIn(Activity context, String clientId) {
      if (callback == null) {
        return;
      }
      if (context == null) {
        finish("unavailable", null);
        return;
      }
      // An activity that is already going away is not used; the caller gets "cancelled", the same
      // result a later destroy would give.
      if (context.isDestroyed() || context.isFinishing()) {
        abort();
        return;
      }
      try {
        // Registration comes before the request, so destroying this activity while the account
        // chooser is open aborts through onActivityDestroyed.
        activity = context;
        context.getApplication().registerActivityLifecycleCallbacks(this);
        // Sign in with Google option for the given server client ID, added as the only credential
        // option.
        GetSignInWithGoogleOption option =
            new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request =
            new GetCredentialRequest.Builder().addCredentialOption(option).build();
        CredentialManager.create(context).getCredentialAsync(context, request, signal, executor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {

              @Override
              public void onError(GetCredentialException error) {
                // User dismissal maps to "cancelled", no usable Google account to "no-account", a
                // missing or unsupported provider to "unavailable"; any other failure is "error"
                // with the exception's simple class name.
                if (error instanceof GetCredentialCancellationException) {
                  finish("cancelled", null);
                } else if (error instanceof NoCredentialException) {
                  finish("no-account", null);
                } else if (error instanceof GetCredentialProviderConfigurationException
                    || error instanceof GetCredentialUnsupportedException) {
                  finish("unavailable", null);
                } else {
                  finish("error", error.getClass().getSimpleName());
                }
              }

              @Override
              public void onResult(GetCredentialResponse response) {
                // A response arriving after abort or another result is dropped.
                if (callback == null) {
                  return;
                }
                Credential credential = response == null ? null : response.getCredential();
                // Only a CustomCredential of either Google ID token type is accepted; a password,
                // passkey or other custom credential gives "rejected" with no detail.
                if (!(credential instanceof CustomCredential)
                    || (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                            .equals(credential.getType())
                        && !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL
                            .equals(credential.getType()))) {
                  finish("rejected", null);
                  return;
                }
                String token;
                try {
                  // Parsing the credential data may throw, and a missing Google ID library class
                  // surfaces as a LinkageError; both become "rejected" with the error's class
                  // name.
                  token = GoogleIdTokenCredential.createFrom(credential.getData())
                      .getIdToken();
                } catch (Exception | LinkageError error) {
                  finish("rejected", error.getClass().getSimpleName());
                  return;
                }
                if (token == null || token.isEmpty()) {
                  finish("rejected", null);
                } else {
                  // The raw ID token travels as the detail string of a "token" result.
                  finish("token", token);
                }
              }
            });
      } catch (RuntimeException | LinkageError error) {
        // Synchronous failures from creating the manager or building the request, including
        // missing classes, are reported as "error"; finish also unregisters the lifecycle
        // callbacks registered above.
        finish("error", error.getClass().getSimpleName());
      }
    }

    /**
     * Uses the application context and never sets activity or registers lifecycle callbacks, so
     * destroying the activity does not cancel a clear; only cancel does.
     */
    private void startClear(Activity context) {
      if (callback == null) {
        return;
      }
      if (context == null) {
        finish("error", "MissingActivity");
        return;
      }
      try {
        CredentialManager.create(context.getApplicationContext())
            .clearCredentialStateAsync(new ClearCredentialStateRequest(), signal, executor,
                new CredentialManagerCallback<Void, ClearCredentialException>() {

                  @Override
                  public void onError(ClearCredentialException error) {
                    // A missing or unsupported provider gives "unavailable", any other error
                    // "error" with its class name; success gives "cleared".
                    if (error instanceof ClearCredentialProviderConfigurationException
                        || error instanceof ClearCredentialUnsupportedException) {
                      finish("unavailable", null);
                    } else {
                      finish("error", error.getClass().getSimpleName());
                    }
                  }

                  @Override
                  public void onResult(Void ignored) {
                    finish("cleared", null);
                  }
                });
      } catch (RuntimeException | LinkageError error) {
        finish("error", error.getClass().getSimpleName());
      }
    }

    /**
     * Cancels the request on the main thread; a still pending callback receives "cancelled".
     */
    public void cancel() {
      // Both the start and this abort go through the same main-thread Handler in posting order, so
      // a start that is still queued runs before the abort, and the abort then cancels it.
      ui.post(this::abort);
    }

    @Override
    public void onActivityCreated(Activity context, Bundle state) {}

    @Override
    public void onActivityStarted(Activity context) {}

    @Override
    public void onActivityResumed(Activity context) {}

    @Override
    public void onActivityPaused(Activity context) {}

    @Override
    public void onActivityStopped(Activity context) {}

    @Override
    public void onActivitySaveInstanceState(Activity context, Bundle state) {}

    @Override
    public void onActivityDestroyed(Activity context) {
      // Every activity in the application reaches this callback; only the one that started sign-in
      // aborts the request.
      if (context == activity) {
        abort();
      }
    }
  }

  private FgaGoogleCredential() {}

  /**
   * True only when an active network exists and the system marks it validated; a null context or
   * manager, no active network, missing capabilities, or a SecurityException (such as a missing
   * network-state permission) all give false.
   */
  public static boolean hasValidatedNetwork(Context context) {
    if (context == null) {
      return false;
    }
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    if (manager == null) {
      return false;
    }
    try {
      Network network = manager.getActiveNetwork();
      NetworkCapabilities capabilities =
          network == null ? null : manager.getNetworkCapabilities(network);
      return capabilities != null
          && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (SecurityException error) {
      return false;
    }
  }

  /**
   * Returns before any work is done; the start runs later on the main looper, so the callback
   * always arrives asynchronously, even for an immediate failure such as a null activity giving
   * "unavailable".
   */
  public static Request signIn(
      Activity context, String clientId, long attemptId, Callback callback) {
    Request request = new Request(attemptId, callback);
    request.ui.post(() -> request.startSignIn(context, clientId));
    return request;
  }

  /**
   * Same deferred start as signIn; a null activity yields "error" with detail "MissingActivity".
   */
  public static Request clear(Activity context, long attemptId, Callback callback) {
    Request request = new Request(attemptId, callback);
    request.ui.post(() -> request.startClear(context));
    return request;
  }

}
