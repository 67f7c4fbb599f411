/*
 * Drives FgaImagePicker under Robolectric. open starts the system photo picker for a result, the
 * test answers it with receiveResult, and the plug-in's reply is read from UnityPlayer.messages as
 * {gameObject, method, text}. The reply may take several idle rounds and may wait behind a dialog,
 * so awaitMessage polls the main looper, confirms any showing dialog and sleeps between rounds.
 * setUp writes a 300x200 PNG into the cache directory. The other tests call readPhoto, encodePhoto
 * and photoContentLength directly, the last one against PhotoProvider.
 */
package com.draderen.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FgaImagePickerTest {
    private Activity activity;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // messages is static and outlives each test, so it is emptied first; awaitMessage then
        // requires exactly one entry.
        UnityPlayer.messages.clear();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Uneven sides make the checks tell apart: the square crop must even them out, and
            // capping the long edge at 150 gives 150x100.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the picker and answers it as the system picker would. */
    private void pick(int result, Intent data) {
        // Avatar is the target object expected back in message[0].
        FgaImagePicker.open(activity, "Avatar", 0.8f);
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is what receiveResult must answer, so the reply goes to the same
        // request.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        shadowOf(activity).receiveResult(picker, result, data);
    }

    private String[] awaitMessage() throws InterruptedException {
        // Up to 500 rounds of about 10 ms each, roughly five seconds, stopping as soon as any
        // message arrives.
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // Pressing the positive button lets a flow that waits on a confirmation go on.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(10);
        }
        // A last idle flushes anything posted along with the message, so a duplicate reply would
        // fail the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(0);
    }

    @Test
    public void pickedPhotoIsCroppedToSquareJpeg() throws Exception {
        // A file Uri to the PNG serves as the picked item's data.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        String[] message = awaitMessage();
        assertEquals("Avatar", message[0]);
        assertEquals("OnImagePicked", message[1]);
        File jpeg = new File(message[2]);
        // The cropped JPEG must be written into the app's cache directory.
        assertEquals(activity.getCacheDir(), jpeg.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(bounds.outWidth, bounds.outHeight);
        assertTrue(bounds.outWidth >= 199); // the crop's float side may truncate by one pixel
    }

    @Test
    public void cancelSendsEmptyPathAndUnreadablePhotoSendsError() throws Exception {
        // A cancelled pick is expected to reply OnImagePicked with an empty path, not an error.
        pick(Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"Avatar", "OnImagePicked", ""}, awaitMessage());

        UnityPlayer.messages.clear();
        // A Uri to a file that does not exist gets through the picker but fails to read, which
        // must give OnImagePickerError.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo.getParent(), "missing.png"))));
        assertEquals("OnImagePickerError", awaitMessage()[1]);
    }

    @Test
    public void readPhotoGivesJpegWithCappedEdge() {
        // 150 caps the longest edge while keeping the aspect ratio: 300x200 scales by 0.5 to
        // 150x100.
        byte[] jpeg = FgaImagePicker.readPhoto(photo.getPath(), 150);
        assertNotNull(jpeg);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(150, bounds.outWidth);
        assertEquals(100, bounds.outHeight);
        assertNotNull(FgaImagePicker.encodePhoto(photo.getPath(), 1024, 50));
        // An unreadable content Uri gives null rather than an exception.
        assertNull(FgaImagePicker.encodePhoto("content://media/missing/1", 1024, 50));
        assertNull(FgaImagePicker.readPhoto(new File(photo.getParent(), "missing.png").getPath(), 150));
    }

    /** A provider that knows the length of "known" photos only. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * registering it.
         */
        static File photo;

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // /known returns a descriptor that reports the file's exact length.
            if (uri.getPath().equals("/known")) {
                ParcelFileDescriptor file = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(file, 0, photo.length());
            }
            // A descriptor whose size cannot be read, as a pipe's on a device.
            ParcelFileDescriptor stream = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                // The stream shares the descriptor, so closing it leaves the returned descriptor
                // unable to report a size.
                new FileInputStream(stream.getFileDescriptor()).close();
            } catch (IOException error) {
                // openAssetFile may only throw FileNotFoundException, so the IOException is
                // rethrown as that.
                throw new FileNotFoundException(error.getMessage());
            }
            return new AssetFileDescriptor(stream, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photoContentLengthGivesLengthUnknownOrUnasked() {
        PhotoProvider.photo = photo;
        Robolectric.setupContentProvider(PhotoProvider.class, "photos");
        // Each case gives its own code: the true length for /known, -1 when the provider gives no
        // length, and -2 when no provider answers the authority.
        assertEquals(photo.length(), FgaImagePicker.photoContentLength("content://photos/known"));
        assertEquals(-1, FgaImagePicker.photoContentLength("content://photos/other"));
        assertEquals(-2, FgaImagePicker.photoContentLength("content://absent/known"));
    }
}
