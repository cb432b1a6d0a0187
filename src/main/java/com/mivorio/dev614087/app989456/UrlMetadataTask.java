/*
 * Runs in the background: it opens the URL, rejects text responses and reads the body's ID3 tags
 * with TrackInfo.read. The content length goes along so that an ID3v1 tag at the end can be found.
 */
package com.mivorio.dev614087.app989456;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** Reads the ID3 tags of the track at a URL into a TrackInfo. */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        try {
            URLConnection connection = open(new URL(url), url);
            if (connection == null) {
                return null;
            }
            String type = connection.getContentType();
            // A text/ content type fails with -3 before any of the body is read.
            if (type != null && type.startsWith("text/")) {
                return fail(url, -3);
            }
            InputStream in = connection.getInputStream();
            try {
                // getContentLength gives -1 when the server sends no length, which TrackInfo.read
                // treats as unknown, so no ID3v1 tag is tried. A null result means no tag was
                // found.
                return TrackInfo.read(in, connection.getContentLength());
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            return fail(url, -1);
        } catch (IOException e) {
            // An EOFException from a tag cut short also lands here, as -2.
            return fail(url, -2);
        }
    }
}
