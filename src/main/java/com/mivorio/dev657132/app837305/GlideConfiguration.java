package com.mivorio.dev657132.app837305;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

  @Override public final void a(f_2 builder) {
    // The builder receives PREFER_ARGB_8888, a 32-bit-per-pixel format.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }
}
