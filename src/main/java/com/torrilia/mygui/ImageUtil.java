/*
 * Static helpers for turning images into bitmaps and drawables. They pick a power-of-two decode
 * sample size, scale bitmaps down, render drawables into bitmaps, and load vector drawables with a
 * theme and optional tint. They also resolve a drawable from a theme attribute, decode a stream or
 * content URI, and save a bitmap as a JPEG file. loadFromUri and storeBitmap both reach storage
 * through the context held by ApplicationSingleton. The tinted getters first load through
 * getVectorDrawable and then pass the result to TintHelper.
 */
package com.torrilia.mygui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.kabouzeid.appthemehelper.util.TintHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil
{
  
  /**
   * The target is the integer ratio of the two sizes times iResolution, and both sizes must be
   * nonzero. The loop doubles the sample size while both halved sizes divided by it stay above
   * that target. Example: min 1000, max 2000, resolution 100 gives target 200 and halves 1000 and
   * 500. The test passes at 1 and 2 but fails at 4 (125 is not above 200), so 4 is returned.
   */
  public static int calculateInSampleSize(int iSizeMin, int iSizeMax, int iResolution) {
    // required resolution is the integer ratio of both sizes times the resolution
    int iRequiredRes = (iSizeMin < iSizeMax ? iSizeMax / iSizeMin : iSizeMin / iSizeMax) * iResolution;
    int iInSampleSize = 1;

    if (iSizeMax > iRequiredRes || iSizeMin > iRequiredRes) {

      final int halfHeight = iSizeMax / 2;
      final int halfWidth = iSizeMin / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps width and height
      // larger than the requested height and width.
      while ((halfHeight / iInSampleSize) > iRequiredRes && (halfWidth / iInSampleSize) > iRequiredRes) {
        iInSampleSize *= 2;
      }
    }

    return iInSampleSize;
  }

  /**
   * Scales the shorter side down to maxSize and keeps the aspect ratio. The same bitmap is
   * returned when the shorter side already fits. Example: 800x1200 with maxSize 400 gives ratio
   * 1.5, so the result is 400x600. A square falls into the else branch. Filtering is off, so
   * scaling uses nearest-neighbour sampling.
   */
  public static Bitmap resizeBitmap(@NonNull Bitmap sourceBitmap, int maxSize) {
    int width = sourceBitmap.getWidth();
    int height = sourceBitmap.getHeight();
    if (width < height) {
      if (maxSize >= width) return sourceBitmap;
      float ratio = (float) height / width;
      height = Math.round(maxSize * ratio);
      width = maxSize;
    } else {
      if (maxSize >= height) return sourceBitmap;
      float ratio = (float) width / height;
      width = Math.round(maxSize * ratio);
      height = maxSize;
    }
    return Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
  }

  public static Bitmap createBitmap(Drawable drawable) {
    return createBitmap(drawable, 1);
  }

  /**
   * The bitmap is the drawable's intrinsic size times scale, truncated to int. Bitmap.createBitmap
   * rejects a width or height of zero or less, for example when a drawable reports no intrinsic
   * size.
   */
  public static Bitmap createBitmap(Drawable drawable, float scale) {
    Bitmap bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() * scale),
            (int) (drawable.getIntrinsicHeight() * scale), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Without these bounds the drawable would draw at its own bounds rather than filling the new
    // canvas.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  public static Drawable getVectorDrawable(@NonNull Resources res, @DrawableRes int resId, @Nullable Resources.Theme theme) {
    // From API 21 the platform inflates vector drawables itself. Older versions go through the
    // support library's VectorDrawableCompat.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? res.getDrawable(resId, theme) : VectorDrawableCompat.create(res, resId, theme);
  }

  public static Drawable getTintedVectorDrawable(@NonNull Resources res, @DrawableRes int id, @Nullable Resources.Theme theme, @ColorInt int color) {
    return TintHelper.createTintedDrawable(getVectorDrawable(res, id, theme), color);
  }

  public static Drawable getTintedVectorDrawable(@NonNull Context context, @DrawableRes int id, @ColorInt int color) {
    Resources res = context.getResources();
    return TintHelper.createTintedDrawable(getVectorDrawable(res, id, context.getTheme()), color);
  }

  // handles both 21+ and older
  public static Drawable getVectorDrawable(@NonNull Context context, @DrawableRes int resId) {
    return getVectorDrawable(context.getResources(), resId, context.getTheme());
  }


  public static Drawable resolveDrawable(@NonNull Context context, @AttrRes int resId) {
    Drawable drawable = null;

    // A one-element attribute array, so the resolved value sits at index 0. getDrawable returns
    // null when the theme does not define the attribute.
    TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{resId});
    drawable = styledAttributes.getDrawable(0);
    // The TypedArray must be recycled after reading so the framework can reuse it.
    styledAttributes.recycle();

    return drawable;
  }




  /**
   * Stretches to exactly iWidth by iHeight, ignoring the aspect ratio, with bilinear filtering.
   * The stream is not closed here, so the caller keeps ownership of it.
   */
  public static Bitmap resize(InputStream data, int iWidth, int iHeight){
    // Resize Bitmap
    Bitmap original= BitmapFactory.decodeStream(data);

    return Bitmap.createScaledBitmap(original, iWidth, iHeight, true);
  }

  /**
   * loads a bitmap from this uri
   *
   * @param uri
   * @return a bitmap
   * @throws FileNotFoundException
   * @throws IOException
   */
  public static Bitmap loadFromUri(Uri uri) throws FileNotFoundException, IOException {
    InputStream input = ApplicationSingleton.getContext().getContentResolver().openInputStream(uri);

    BitmapFactory.Options bounds = new BitmapFactory.Options();
    // First pass: only the dimensions are read, so no pixel memory is allocated.
    bounds.inJustDecodeBounds = true;
    bounds.inDither = true;
    bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
    BitmapFactory.decodeStream(input, null, bounds);
    input.close();

    // A size of -1 means the stream could not be decoded as an image, so null is returned.
    if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
      return null;
    }

    int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
            : bounds.outWidth;

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inDither = true;
    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // The first pass consumed the stream, so the URI is opened again for the full decode.
    input = ApplicationSingleton.getContext().getContentResolver().openInputStream(uri);
    Bitmap bitmap = BitmapFactory.decodeStream(input, null, opts);
    input.close();

    return bitmap;
  }

  /**
   * Stores a bitmap file in a directory and returns the file uri to that bitmap
   *
   * @param finalBitmap
   * @return file path to bitmap
   */
  public static Uri storeBitmap(Bitmap finalBitmap, String szId, String szName){
    FileOutputStream out = null;
    boolean bWritten = false;
    // getDir creates, or reuses, a private directory named szId under the app's data. An existing
    // file with szName is overwritten.
    File directory = new ContextWrapper(ApplicationSingleton.getContext()).getDir(szId, Context.MODE_PRIVATE);

    File file = new File(directory, szName);
    try {
      out = new FileOutputStream(file);
      // JPEG at quality 100; compress returns false if the bitmap could not be written.
      bWritten = finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } catch (Exception e) {
    } finally {
      // The result is returned from finally, so any exception from opening or compressing ends
      // here as a null result.
      try {
        // the file could not be opened
        if (out == null) {
          return null;
        }
        out.close();
        // the bitmap could not be written
        return bWritten ? Uri.fromFile(file) : null;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
  }
}
