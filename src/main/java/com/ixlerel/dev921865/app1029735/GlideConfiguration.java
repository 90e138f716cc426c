/*
 * A Glide module that makes image decoding prefer ARGB_8888 bitmaps, keeping full color and alpha
 * at the cost of more memory per pixel, and registers no extra components.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
