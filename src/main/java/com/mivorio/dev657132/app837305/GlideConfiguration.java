/*
 * Glide module that sets the default decode format to ARGB_8888 and registers no extra components.
 */
package com.mivorio.dev657132.app837305;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

  @Override public final void applyOptions(Context context, GlideBuilder builder) {
    // Asks for full 32-bit colour per pixel, rather than Glide's lower-memory default.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  @Override public final void registerComponents(Context context, Glide glide) {
  }
}
