package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Decoded images are asked to keep full 32-bit colour with alpha rather than a smaller
        // pixel format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
