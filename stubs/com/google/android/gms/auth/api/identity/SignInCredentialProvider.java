/*
 * Stand-in for Google's sign-in service, the credential provider that answers Credential Manager
 * on a phone. Registered in the app manifest under androidx.credentials.CREDENTIAL_PROVIDER_KEY,
 * so that androidx.credentials falls back to it when the system has no credential service. It
 * signs in with a Google account on the device (AccountManager, type "com.google") and makes an
 * unsigned ID token from that account and the request's client id.
 */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public final class SignInCredentialProvider implements CredentialProvider {
    private static final String SIGNED_IN = "signed_in_account";

    private final Context context;
    private final SharedPreferences state;

    public SignInCredentialProvider(Context context) {
        this.context = context;
        this.state = context.getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context caller, GetCredentialRequest request, CancellationSignal signal,
            Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        if (signal != null && signal.isCanceled()) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException()));
            return;
        }
        String clientId = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption) {
                clientId = ((GetSignInWithGoogleOption) option).getServerClientId();
            }
        }
        // The account is taken from AccountManager without asking the user, unlike Google's
        // sign-in, which lets the user choose an account.
        Account account = clientId == null ? null : account();
        if (account == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account")));
            return;
        }
        state.edit().putString(SIGNED_IN, account.name).apply();
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(account.name)
                .setIdToken(idToken(account.name, clientId))
                .build();
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) {
                callback.onError(new GetCredentialCancellationException());
            } else {
                callback.onResult(new GetCredentialResponse(credential));
            }
        });
    }

    /** The account signed in before, while it is still on the device; else the first one. */
    private Account account() {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String signedIn = state.getString(SIGNED_IN, null);
        for (Account account : accounts) {
            if (account.name.equals(signedIn)) {
                return account;
            }
        }
        return accounts.length == 0 ? null : accounts[0];
    }

    /** An unsigned JWT naming the account for the client. */
    private static String idToken(String email, String clientId) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // alg none and the empty part after the last dot leave this token unsigned, unlike a
        // Google ID token, which Google signs and which also carries sub and exp claims that this
        // payload lacks.
        String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
        String payload = "{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + clientId
                + "\",\"email\":\"" + email + "\",\"iat\":" + System.currentTimeMillis() / 1000 + "}";
        return encoder.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        state.edit().remove(SIGNED_IN).apply();
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context caller, CreateCredentialRequest request,
            CancellationSignal signal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException()));
    }
}
