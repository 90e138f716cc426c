package com.ixlerel.dev921865.app1029735;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(final f_2 builder) {

        // Prefers ARGB_8888 decoding, four bytes per pixel with alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
