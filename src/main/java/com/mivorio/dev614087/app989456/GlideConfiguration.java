/*
 * Sets Glide up through a module so that images decode preferring the 32-bit ARGB_8888 format.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its stock loaders and decoders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
