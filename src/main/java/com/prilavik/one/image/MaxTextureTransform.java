package com.prilavik.one.image;

import android.graphics.Bitmap;

import com.prilavik.one.config.AppConfig;
import com.squareup.picasso.Transformation;

/**
 * Resizes a Bitmap to a size not exceeding the configured max texture size
 */
public class MaxTextureTransform implements Transformation {

  /**
   * Returns the source unchanged when no positive limit is configured. Otherwise the source is
   * recycled and replaced whenever a new scaled copy is made.
   */
  @Override public Bitmap transform(Bitmap source) {

    int maxTextureSize = AppConfig.INSTANCE.getMaxTextureSize();
    if (maxTextureSize <= 0) {
      return source;
    } else {
      final int sourceH = source.getHeight();
      ImageUtils.Size scaledSize = ImageUtils.computeScaledSize(source.getWidth(), sourceH, maxTextureSize);
      // The computed height must not exceed the source height, so this branch only ever shrinks
      // the image, or keeps its size when the heights are equal.
      if (sourceH >= scaledSize.getHeight()) {
        Bitmap scaled =
                Bitmap.createScaledBitmap(source, scaledSize.getWidth(), scaledSize.getHeight(), /*filter*/ false);
        if (scaled != source) source.recycle();
        return scaled;
      }
    }
    return source;
  }

  @Override
  public String key() {
    // Picasso uses this key to tell cached results apart, so it must stay distinct from the keys
    // of subclasses such as the circle transform.
    return "prilavik_max_texture_transform";
  }
}
