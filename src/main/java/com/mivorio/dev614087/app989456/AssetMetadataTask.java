/*
 * Reads one asset track's tags off the main thread: it opens a stream from the descriptor, passes
 * it with the descriptor's length to TrackInfo.read and returns that result, or fail's value when
 * opening or reading throws.
 */
package com.mivorio.dev614087.app989456;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the ID3 tags of an asset track into a TrackInfo. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            InputStream in = files[0].createInputStream();
            try {
                return TrackInfo.read(in, files[0].getLength());
            } finally {
                // The stream is closed whether or not the read succeeds.
                in.close();
            }
        } catch (IOException e) {
            return fail(null, -2);
        }
    }
}
