/*
 * Lets a Unity game pick a photo with the system picker, crop it to a square and receive it as a
 * JPEG file path; static helpers also read a photo as JPEG bytes or report its declared size from
 * a URI or path. open adds a view-less fragment that launches the picker; onActivityResult decodes
 * the chosen image on a worker thread with decodePhoto, and crop shows a dialog with a CropView
 * whose OK button writes the square into the cache directory. Results go through finish, which
 * sends one UnitySendMessage to the receiver object and removes the fragment, while the completed
 * flag drops repeat calls. The static helpers use the current Unity activity's content resolver.
 */
package com.draderen.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** In-process system picker, square crop, JPEG cache file. */
@SuppressWarnings("deprecation")
public final class FgaImagePicker extends Fragment {
  /**
   * Request code checked in onActivityResult so results for other requests are ignored.
   */
  private static final int REQUEST = 714;
  /**
   * Longest edge of the photo shown in the crop dialog, and so the largest square side the crop
   * can produce.
   */
  private static final int MAX_PHOTO_EDGE = 1024;

  /**
   * Unity object name passed to open; both success and error messages go to it.
   */
  private String receiver;
  /**
   * JPEG quality as a fraction, 0.7 when the argument is absent; crop multiplies it by 100, so 0.7
   * becomes 70.
   */
  private float quality;
  /**
   * Set by the first finish so later exits (dialog buttons, back press, a failed write) send no
   * second message.
   */
  private boolean completed;

  /**
   * Decodes a photo with its longest edge capped at {@code edge}, upright per its EXIF data.
   */
  private static Bitmap decodePhoto(ContentResolver resolver, Uri uri, int edge)
      throws Exception {
    Bitmap decoded;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // Software-allocated bitmap, decoded straight to the capped size.
      decoded =
          ImageDecoder.decodeBitmap(
              ImageDecoder.createSource(resolver, uri),
              (d, i, s) -> {
                d.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int w = i.getSize().getWidth();
                int h = i.getSize().getHeight();
                // The factor never exceeds 1, so small images are not enlarged; e.g. 4000x3000
                // with edge 1024 gives k = 0.256 and a 1024x768 target.
                double k = Math.min(1.0, (double) edge / Math.max(w, h));
                d.setTargetSize(Math.max(1, (int) (w * k)), Math.max(1, (int) (h * k)));
              });
    } else {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // First pass reads only the dimensions, so no pixels are allocated.
      options.inJustDecodeBounds = true;
      try (InputStream in = resolver.openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, options);
      }
      // Power-of-two subsampling down towards the edge cap.
      int sample = 1;
      // Doubles the subsample until the longest edge fits; e.g. a 4000-pixel edge with cap 1024
      // tries 4000 and 2000, stops at sample 4 and decodes about 1000 pixels.
      while (Math.max(options.outWidth, options.outHeight) / sample > edge) {
        sample *= 2;
      }
      options.inSampleSize = sample;
      options.inJustDecodeBounds = false;
      // The stream is reopened because the bounds pass consumed the first one.
      try (InputStream in = resolver.openInputStream(uri)) {
        decoded = BitmapFactory.decodeStream(in, null, options);
      }
      if (decoded == null) {
        throw new IOException("Unreadable photo");
      }
      // BitmapFactory ignores EXIF orientation, so it is applied here.
      int orientation = ExifInterface.ORIENTATION_NORMAL;
      // A separate stream is opened for the EXIF read; unreadable metadata leaves the orientation
      // normal.
      try (InputStream exif = resolver.openInputStream(uri)) {
        orientation =
            new ExifInterface(exif)
                .getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ignored) {
      }
      Matrix turn = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          turn.setRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          turn.setRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          turn.setRotate(-90);
          break;
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
          turn.setScale(-1f, 1f);
          break;
        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
          turn.setScale(1f, -1f);
          break;
        // Transpose and transverse combine a quarter turn with a horizontal mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE:
          turn.setRotate(90);
          turn.postScale(-1f, 1f);
          break;
        case ExifInterface.ORIENTATION_TRANSVERSE:
          turn.setRotate(-90);
          turn.postScale(-1f, 1f);
          break;
      }
      if (!turn.isIdentity()) {
        // createBitmap can hand back its source when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        Bitmap turned =
            Bitmap.createBitmap(
                decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), turn, true);
        if (turned != decoded) {
          decoded.recycle();
        }
        decoded = turned;
      }
    }
    int width = decoded.getWidth();
    int height = decoded.getHeight();
    // Final cap for both decode paths, using the same proportional factor as the ImageDecoder
    // path, with each side kept at least 1.
    if (Math.max(width, height) > edge) {
      double k = (double) edge / Math.max(width, height);
      Bitmap scaled =
          Bitmap.createScaledBitmap(
              decoded, Math.max(1, (int) (width * k)), Math.max(1, (int) (height * k)), true);
      if (scaled != decoded) {
        decoded.recycle();
      }
      decoded = scaled;
    }
    return decoded;
  }

  /**
   * Decodes a photo from a content URI or file path, capped at {@code edge}, and returns it as
   * JPEG bytes; null when it cannot be read or encoded.
   */
  public static byte[] encodePhoto(String source, int edge, int jpegQuality) {
    try {
      Uri uri =
          source.regionMatches(true, 0, "content://", 0, 10)
              ? Uri.parse(source).normalizeScheme()
              : Uri.fromFile(new File(source));
      // Any exception from here on, including a failed decode, is caught below and turns into
      // null.
      Bitmap photo = decodePhoto(UnityPlayer.currentActivity.getContentResolver(), uri, edge);
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
          // A false return from compress also yields null; the bitmap is recycled in both cases.
          return photo.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)
              ? stream.toByteArray()
              : null;
        } finally {
          stream.close();
        }
      } finally {
        photo.recycle();
      }
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Fragment creation runs on the UI thread; the receiver name and quality travel in the arguments
   * Bundle so onCreate can read them, and the fragment has no view, existing only to receive the
   * picker result.
   */
  public static void open(Activity activity, String receiver, float jpegQuality) {
    activity.runOnUiThread(
        () -> {
          FgaImagePicker picker = new FgaImagePicker();
          Bundle arguments = new Bundle();
          arguments.putString("receiver", receiver);
          arguments.putFloat("quality", jpegQuality);
          picker.setArguments(arguments);
          activity.getFragmentManager().beginTransaction().add(picker, "fga_image_picker").commit();
        });
  }

  /**
   * Declared size of a provider photo: -1 if the provider does not know it, -2 if it could not
   * be asked.
   */
  public static long photoContentLength(String source) {
    try {
      ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
      Uri uri = Uri.parse(source).normalizeScheme();
      AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
      if (descriptor == null) {
        return -2;
      }
      try {
        // getLength reports -1 (UNKNOWN_LENGTH) when the provider gives no size; the descriptor is
        // closed after the read.
        return descriptor.getLength();
      } finally {
        descriptor.close();
      }
    } catch (Exception ignored) {
      return -2;
    }
  }

  /** Reads a photo capped at {@code maxEdge} as JPEG at quality 90; null when unreadable. */
  public static byte[] readPhoto(String source, int maxEdge) {
    return encodePhoto(source, maxEdge, 90);
  }

  /**
   * Sends OnImagePicked with the path (empty on cancel) or OnImagePickerError with the exception
   * text. It can be called from the decode thread, so removal is posted to the UI thread, and
   * commitAllowingStateLoss lets removal happen after the activity has saved its state.
   */
  private void finish(String path, Exception error) {
    if (completed) {
      return;
    }
    completed = true;
    UnityPlayer.UnitySendMessage(
        receiver, error == null ? "OnImagePicked" : "OnImagePickerError",
        error != null ? error.toString() : path);
    Activity activity = getActivity();
    if (activity != null) {
      activity
          .runOnUiThread(
              () ->
                  activity.getFragmentManager().beginTransaction().remove(this)
                      .commitAllowingStateLoss());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Reads the arguments set by open; this also happens on recreation so finish can still address
    // the receiver.
    receiver = getArguments().getString("receiver");
    quality = getArguments().getFloat("quality", 0.7f);
    if (savedInstanceState != null) {
      // Recreated instance: report an empty result and remove itself.
      finish("", null);
      return;
    }
    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // System photo picker on API 33+, document picker below.
      intent =
          new Intent(MediaStore.ACTION_PICK_IMAGES);
    } else {
      intent =
          new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE);
    }
    // Restricts both pickers to images.
    intent.setType("image/*");
    try {
      // A launch failure, such as no activity handling the intent, is reported as an error instead
      // of leaving the fragment attached without a result.
      startActivityForResult(intent, REQUEST);
    } catch (Exception error) {
      finish(null, error);
    }
  }

  @Override
  public void onActivityResult(int request, int result, Intent data) {
    if (request != REQUEST) {
      return;
    }
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
      finish("", null); // cancelled or no image: empty result
      return;
    }
    Uri uri = data.getData();
    // Decode off the UI thread, then show the crop dialog on it.
    new Thread(
            () -> {
              try {
                Bitmap photo =
                    decodePhoto(getActivity().getContentResolver(), uri, MAX_PHOTO_EDGE);
                // The activity is checked again after the slow decode; without one there is
                // nowhere to show the dialog, so the bitmap is freed and no message is sent.
                Activity current = getActivity();
                if (current == null) {
                  photo.recycle();
                  return;
                }
                // The dialog must be built and shown on the UI thread.
                current.runOnUiThread(() -> crop(photo));
              } catch (Exception error) {
                finish(null, error);
              }
            })
        .start();
  }

  private void crop(Bitmap photo) {
    // Cancel and back press report an empty path; OK writes the cropped square to a temporary JPEG
    // in the cache directory. The full photo is recycled on dismiss, after the button handlers
    // have run.
    CropView view = new CropView(getActivity(), photo);
    AlertDialog dialog =
        new AlertDialog.Builder(getActivity())
            .setView(view)
            .setNegativeButton(android.R.string.cancel, (d, w) -> finish("", null))
            .setPositiveButton(
                android.R.string.ok,
                (d, w) -> {
                  try {
                    Bitmap square = view.crop();
                    File file =
                        File.createTempFile("fga_pick_", ".jpg", getActivity().getCacheDir());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                      // Quality fraction to the 0 to 100 scale, e.g. 0.7 becomes 70; a false
                      // return is turned into an error report.
                      if (!square.compress(
                          Bitmap.CompressFormat.JPEG,
                          (int) (quality * 100f),
                          out)) {
                        throw new IOException("JPEG encoding failed");
                      }
                    }
                    square.recycle();
                    finish(file.getAbsolutePath(), null);
                  } catch (Exception error) {
                    finish(null, error);
                  }
                })
            .setOnCancelListener(d -> finish("", null))
            .create();
    dialog.setOnDismissListener(d -> photo.recycle());
    dialog.show();
  }

  /** Fixed square viewport; panning and zooming only move the image under it. */
  private static final class CropView extends View {
    private final Bitmap image;
    private final ScaleGestureDetector pinch;
    /**
     * Reused for every draw instead of allocating one per frame.
     */
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Current zoom in view pixels per image pixel, kept between minScale and eight times minScale.
     */
    private float scale;
    /**
     * Smallest zoom at which the image still covers the whole square view.
     */
    private float minScale;
    /**
     * x and y are the view position of the image's top-left corner; clamp keeps each between view
     * size minus scaled image size and 0, so the image always fills the viewport.
     */
    private float x;
    private float y;
    /**
     * Last touch position, recorded on every event so a drag moves by the per-event delta.
     */
    private float lastX;
    private float lastY;

    CropView(Activity context, Bitmap image) {
      super(context);
      this.image = image;
      pinch =
          new ScaleGestureDetector(
              context,
              new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                  float previous = scale;
                  // e.g. minScale 0.5 allows zoom from 0.5 up to 4.
                  scale = Math.max(minScale, Math.min(minScale * 8f, scale * detector.getScaleFactor()));
                  // Keep the point under the fingers where it is: content = (focus - translate) / k.
                  x = detector.getFocusX() - (detector.getFocusX() - x) * scale / previous;
                  y = detector.getFocusY() - (detector.getFocusY() - y) * scale / previous;
                  clamp();
                  invalidate();
                  return true;
                }
              });
    }

    /**
     * e.g. a 1000-pixel-wide view over an image scaled to 1500 pixels keeps x between -500 and 0.
     */
    private void clamp() {
      x = Math.min(0, Math.max(getWidth() - image.getWidth() * scale, x));
      y = Math.min(0, Math.max(getHeight() - image.getHeight() * scale, y));
    }

    /**
     * Maps the viewport back to image pixels: left and top are the image coordinates under the
     * view's top-left corner, and the side is the view width divided by scale, trimmed to stay
     * inside the image. E.g. scale 2, x -300, y -100, view 800 gives left 150, top 50 and side
     * 400.
     */
    Bitmap crop() {
      int left = Math.max(0, (int) (-x / scale));
      int top = Math.max(0, (int) (-y / scale));
      int edge = Math.min(
          Math.min(image.getWidth() - left, image.getHeight() - top), (int) (getWidth() / scale));
      return Bitmap.createBitmap(image, left, top, edge, edge);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      // Square view: the height follows the width the dialog offers.
      int width = MeasureSpec.getSize(widthSpec);
      setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
      // Cover fit: the larger ratio makes the short image side fill the view. E.g. a 900x900 view
      // over 1024x768 gives minScale 900/768 = 1.171875, a 1200x900 image, and x = (900 - 1200) /
      // 2 = -150, y = 0; any size change resets zoom and position.
      minScale = Math.max((float) w / image.getWidth(), (float) h / image.getHeight());
      scale = minScale;
      x = (w - image.getWidth() * scale) / 2f;
      y = (h - image.getHeight() * scale) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Scale first, then translate, so x and y are in view pixels.
      matrix.setScale(scale, scale);
      matrix.postTranslate(x, y);
      canvas.drawBitmap(image, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Every event feeds the pinch detector; a single-finger move pans only while no pinch is in
      // progress.
      pinch.onTouchEvent(event);
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !pinch.isInProgress()) {
        x += event.getX() - lastX;
        y += event.getY() - lastY;
        clamp();
        invalidate();
      }
      // Recorded for every action, including the initial touch-down, so the first move of a drag
      // is measured from where the finger landed; when the first finger lifts, from one that stays.
      int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
          && event.getActionIndex() == 0 ? 1 : 0;
      lastX = event.getX(index);
      lastY = event.getY(index);
      return true;
    }
  }
}
