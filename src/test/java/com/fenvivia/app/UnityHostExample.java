/*
 * Plays the Unity scripts' part from a Robolectric host: it calls each plug-in in turn and prints
 * what comes back, making no assertions. The single test goes through these steps in order: the
 * image picker on the file named by the image system property or on a generated 640x480 PNG, the
 * photo helpers, KeyboardTraits on both the EditorInfo and the soft-input EditText,
 * ToastActivity's toasts and library load, and FgaGoogleCredential sign-in, clear and the network
 * check. main runs the class through JUnitCore and exits 0 on success, 1 otherwise, so the class
 * can be started as a program.
 */
package com.fenvivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.widget.Toast;

import com.draderen.platform.FgaGoogleCredential;
import com.draderen.platform.FgaImagePicker;
import com.lannetix.toasts.ToastActivity;
import com.lannetix.ui.KeyboardTraits;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerGameActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start: plays the Unity scripts' part, calling each plug-in and printing what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(UnityHostExample.class).wasSuccessful() ? 0 : 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // This host has no system credential service, so Credential Manager asks the manifest's provider.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // -Dimage=path picks the photo; when it is unset or empty, a PNG is generated in the cache
        // directory.
        String image = System.getProperty("image");
        if (image == null || image.isEmpty()) {
            File made = new File(activity.getCacheDir(), "example.png");
            try (FileOutputStream out = new FileOutputStream(made)) {
                Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            image = made.getPath();
        }
        System.out.println("image: " + image);

        FgaImagePicker.open(activity, "Avatar", 0.8f);
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("picker launched: " + picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image))));
        // The same wait as in the tests, with twice as many rounds: up to 1000 rounds of about 10
        // ms, confirming any dialog, until a message arrives.
        for (int i = 0; i < 1000 && UnityPlayer.messages.isEmpty(); i++) {
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(10);
        }
        for (String[] message : UnityPlayer.messages) {
            // Only OnImagePicked carries a file path, so only then is the file size added.
            System.out.println(message[0] + "." + message[1] + ": " + message[2]
                    + (message[1].equals("OnImagePicked") ? " (" + new File(message[2]).length() + " bytes)" : ""));
        }

        byte[] read = FgaImagePicker.readPhoto(image, 256);
        byte[] encoded = FgaImagePicker.encodePhoto(image, 1024, 50);
        System.out.println("readPhoto(256): " + describe(read));
        System.out.println("encodePhoto(1024, 50): " + describe(encoded));
        // Passes the file Uri as text; the tests show a real length, -1 or -2 as the possible
        // answers.
        System.out.println("photoContentLength: " + FgaImagePicker.photoContentLength(Uri.fromFile(new File(image)).toString()));

        UnityPlayerGameActivity game = Robolectric.setupActivity(UnityPlayerGameActivity.class);
        // Before and after values show what mode 1 with false changed on the EditorInfo.
        int before = game.getImeEditorInfo().inputType;
        KeyboardTraits.apply(game, 1, false);
        idle();
        System.out.println("keyboard (EditorInfo): " + before + " -> " + game.getImeEditorInfo().inputType);
        // mSoftInput is private on the player connection, so it is read by reflection.
        Object softInput = ReflectionHelpers.getField(((UnityPlayerActivity) activity).getUnityPlayerConnection(), "mSoftInput");
        android.widget.EditText edit = ((UnityPlayerActivity.SoftInput) softInput).editText;
        // Reset to plain text so the printed before value is known.
        edit.setInputType(InputType.TYPE_CLASS_TEXT);
        before = edit.getInputType();
        KeyboardTraits.apply(activity, 3, true);
        idle();
        System.out.println("keyboard (mSoftInput EditText): " + before + " -> " + edit.getInputType());

        ToastActivity.DoSmth(activity);
        List<Toast> toasts = shadowOf(activity.getApplication()).getShownToasts();
        // The toast text is compared through the shadow's private field and never printed.
        Object first = ReflectionHelpers.getField(shadowOf(toasts.get(0)), "text");
        boolean same = toasts.stream().allMatch(t -> first.equals(ReflectionHelpers.getField(shadowOf(t), "text")));
        System.out.println("credit toasts shown: " + toasts.size() + ", all the same: " + same);
        ToastActivity.ll();
        // ll only posts its work, so any UnsatisfiedLinkError surfaces while idling; catching it
        // lets the rest of the run go on.
        try {
            idle();
            System.out.println("ll: posted task ran");
        } catch (UnsatisfiedLinkError error) {
            System.out.println("ll: posted task ran, System.loadLibrary threw " + error.getClass().getSimpleName());
        }

        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));
        FgaGoogleCredential.Callback print = (id, result, detail) -> System.out.println("credential " + id + ": " + result + " " + detail);
        // Expected to print a token for id 1, and then cleared for id 2.
        FgaGoogleCredential.signIn(activity, "example-client.apps.googleusercontent.com", 1, print);
        idle();
        FgaGoogleCredential.clear(activity, 2, print);
        idle();
        System.out.println("validated network: " + FgaGoogleCredential.hasValidatedNetwork(activity));
    }

    /**
     * Decodes the JPEG to report its byte count and size; a null array prints as "null".
     */
    private static String describe(byte[] jpeg) {
        if (jpeg == null) {
            return "null";
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return jpeg.length + " bytes, " + decoded.getWidth() + "x" + decoded.getHeight();
    }
}
