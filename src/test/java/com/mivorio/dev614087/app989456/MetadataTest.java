/*
 * Tests the metadata readers against bytes built in memory and against a local HTTP server.
 * TrackInfo.read gets ID3v2 and ID3v1 tags assembled by frame and tag. StreamMetadataTask and
 * UrlMetadataTask run through doInBackground and onPostExecute, or through a real execute. Both
 * report to one listener that records results and errors in a single list. The status context
 * serves page, which a test may change between requests.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {
    private HttpServer server;
    private String base;
    /**
     * Six comma-separated numbers and then an HTML-escaped title; the test checks which field each
     * number lands in.
     */
    private String page = "<html><body>3,1,9,100,2,128,Artist &amp; Song</body></html>";
    /**
     * Errors are stored as "code message" strings alongside the results, so a single list shows
     * the order of both.
     */
    private final List<Object> heard = new ArrayList<>();
    private final MetadataTask.Listener listener = new MetadataTask.Listener() {
        @Override
        public void onMetadataLoaded(Object result) {
            heard.add(result);
        }

        @Override
        public void onError(String message, int code) {
            heard.add(code + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/7.html", "text/html", null);
        serve("/t.mp3", "audio/mpeg", tag(frame("TPE1", 0, "Singer".getBytes("ISO-8859-1"))));
        serve("/page.mp3", "text/html", "<html/>".getBytes());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // A null body makes the handler read page on each request, so a change to page reaches
            // later requests.
            byte[] bytes = body != null ? body : page.getBytes();
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] frame(String id, int encoding, byte[] text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(), 0, 4);
        // After the 4-byte id: a 4-byte big-endian size with only the low byte set, which limits
        // text to 254 bytes; two zero flag bytes; then the encoding byte, which the size counts,
        // hence length + 1.
        out.write(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding}, 0, 7);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag of the frames (and 4 bytes of padding), then 2 bytes of audio. */
    private static byte[] tag(byte[]... frames) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            body.write(frame, 0, frame.length);
        }
        // The header's size covers the frames plus 4 bytes of padding; the last two of the six
        // zero bytes written fall past it and stand for the audio.
        int size = body.size() + 4;
        // ID3v2 sizes are syncsafe, 7 bits per byte, and only the last two bytes are filled, which
        // is enough for sizes under 16384; for example, size 200 is stored as 1 and 72.
        byte[] header = {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7f)};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 10);
        out.write(body.toByteArray(), 0, body.size());
        out.write(new byte[6], 0, 6);
        return out.toByteArray();
    }

    private static String[] fields(TrackInfo info) {
        return new String[]{info.artist, info.album, info.year, info.genre};
    }

    @Test
    public void id3v2FramesInTheirEncodings() throws Exception {
        // Encodings 0, 1 and 3 are Latin-1, UTF-16 with the byte-order mark that getBytes adds,
        // and UTF-8; the genre "(13)" with a trailing NUL must come back as the name Pop.
        byte[] data = tag(frame("TPE1", 0, "Singer".getBytes("ISO-8859-1")), frame("TALB", 1, "Albüm".getBytes("UTF-16")),
                frame("TYER", 0, "1999".getBytes()), frame("TCON", 3, "(13)\0".getBytes("UTF-8")));
        assertArrayEquals(new String[]{"Singer", "Albüm", "1999", "Pop"}, fields(TrackInfo.read(new ByteArrayInputStream(data), -1)));
    }

    @Test
    public void id3v1AtTheEndAndErrors() throws Exception {
        byte[] data = new byte[300];
        // An ID3v1 tag fills the last 128 bytes, so here it starts at 300 - 128 = 172: "TAG", a
        // blank 30-byte title, 30-byte artist and album fields, then the year.
        byte[] v1 = ("TAG" + " ".repeat(30) + String.format("%-30s%-30s2001", "Band", "Record")).getBytes();
        System.arraycopy(v1, 0, data, 172, v1.length);
        // The final byte is the genre number, which is read back as Rock.
        data[299] = 17;
        assertArrayEquals(new String[]{"Band", "Record", "2001", "Rock"}, fields(TrackInfo.read(new ByteArrayInputStream(data), 300)));
        // no tag; a v1 tag past an unknown length; a v2 tag cut short
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[300]), 300));
        // With length -1 the reader cannot locate the end of the stream, so the same v1 tag is not
        // found.
        assertNull(TrackInfo.read(new ByteArrayInputStream(data), -1));
        // Keeps the 10-byte header and only 5 bytes of the frame, so reading runs out of input.
        byte[] cut = Arrays.copyOf(tag(frame("TPE1", 0, "Singer".getBytes())), 15);
        assertThrows(EOFException.class, () -> TrackInfo.read(new ByteArrayInputStream(cut), -1));
    }

    private void status(String url) {
        StreamMetadataTask task = new StreamMetadataTask(listener);
        task.onPostExecute(task.doInBackground(url));
    }

    @Test
    public void streamStatusPageAndErrors() {
        // Only /7.html serves page, so this success and the 404 after that context is removed show
        // that the task reads the status from that path on the stream's host, whatever path the
        // URL names.
        status(base + "/;stream.mp3");
        StreamMetadata metadata = (StreamMetadata) heard.remove(0);
        assertEquals("Artist & Song", metadata.getSongTitle());
        assertArrayEquals(new int[]{3, 1, 9, 100, 2, 128}, new int[]{metadata.currentListeners, metadata.status,
                metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate});
        page = "<html><body>Welcome, 1, 2</body></html>";
        status(base + "/live");
        server.removeContext("/7.html");
        status(base + "/live");
        status("no url");
        // Each failure reaches the listener as an error followed by a null result: -3 for a page
        // without the expected fields, 404 from the server, and -1 for a string that is not a URL.
        assertEquals(Arrays.asList("-3 " + base + "/live", null, "404 " + base + "/live", null, "-1 no url", null), heard);
    }

    @Test
    public void urlTrackTagsThroughTheTask() throws Exception {
        UrlMetadataTask task = new UrlMetadataTask(listener);
        // get() waits for the background work, but onPostExecute is posted to the main looper,
        // hence the idle.
        task.execute(base + "/t.mp3").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Singer", ((TrackInfo) heard.remove(0)).artist);
        task = new UrlMetadataTask(listener);
        // A body served as text/html instead of audio ends in error -3 followed by a null result.
        task.onPostExecute(task.doInBackground(base + "/page.mp3"));
        assertEquals(Arrays.asList("-3 " + base + "/page.mp3", null), heard);
    }
}
