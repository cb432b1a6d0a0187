/*
 * Runs in the background: it derives the status page URL from the stream URL, reads at most 4 KB
 * of that page and hands the text to StreamMetadata.parse. Failures go through fail with -1 for a
 * malformed URL, -2 for a read error and -3 for a page that does not parse.
 */
package com.mivorio.dev614087.app989456;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/** Reads the status of the SHOUTcast stream at a URL from its server's 7.html page. */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL stream = new URL(url);
            URLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"), url);
            // A null connection ends the task with null rather than with a failure code.
            if (connection == null) {
                return null;
            }
            // A status page is short; reading stops after 4 KB, so a server that answers with
            // its stream is not read on and on.
            byte[] page = new byte[4096];
            InputStream in = connection.getInputStream();
            int length;
            try {
                length = TrackInfo.readFully(in, page);
            } finally {
                in.close();
            }
            // Only the bytes actually read are decoded. ISO-8859-1 maps each byte to one
            // character, so no byte sequence can make decoding fail.
            StreamMetadata metadata = StreamMetadata.parse(new String(page, 0, length, "ISO-8859-1"));
            return metadata != null ? metadata : fail(url, -3);
        } catch (MalformedURLException e) {
            return fail(url, -1);
        } catch (IOException e) {
            return fail(url, -2);
        }
    }
}
