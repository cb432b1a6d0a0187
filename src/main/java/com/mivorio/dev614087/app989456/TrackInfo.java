/*
 * Parses ID3 tags from a stream. read looks for an ID3v2 header in the first ten bytes; if it
 * finds one, it reads the whole tag and walks its frames. Otherwise it skips to the last 128 bytes
 * and reads the fixed layout of an ID3v1 tag. Both paths fill the four text fields and turn genre
 * numbers into names through GENRES. number decodes the tag's sizes, text decodes fields up to a
 * NUL, and readFully is also used by the stream status reader to fill a buffer as far as the
 * stream allows.
 */
package com.mivorio.dev614087.app989456;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A track's ID3 tags; a tag the track does not have is "". */
public class TrackInfo {

    /** The ID3v1 genres, by number. */
    private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,"
            + "Hip-Hop,Jazz,Metal,New Age,Oldies,Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,"
            + "Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,Trip-Hop,Vocal,"
            + "Jazz+Funk,Fusion,Trance,Classical,Instrumental,Acid,House,Game,Sound Clip,Gospel,"
            + "Noise,AlternRock,Bass,Soul,Punk,Space,Meditative,Instrumental Pop,Instrumental Rock,"
            + "Ethnic,Gothic,Darkwave,Techno-Industrial,Electronic,Pop-Folk,Eurodance,Dream,"
            + "Southern Rock,Comedy,Cult,Gangsta,Top 40,Christian Rap,Pop/Funk,Jungle,"
            + "Native American,Cabaret,New Wave,Psychadelic,Rave,Showtunes,Trailer,Lo-Fi,Tribal,"
            + "Acid Punk,Acid Jazz,Polka,Retro,Musical,Rock & Roll,Hard Rock").split(",");
    /**
     * Matches "(13)" or "(13)Pop" through groups 1 and 2, or a bare "13" through group 3. With at
     * most three digits, the later int parse cannot overflow.
     */
    private static final Pattern GENRE_NUMBER = Pattern.compile("\\((\\d{1,3})\\)(.*)|(\\d{1,3})");

    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    /**
     * Reads the ID3v2 tag at the start of in, or else the ID3v1 tag in the last 128 of length
     * bytes (a length below 0 is unknown: no ID3v1). Null when there is no tag; EOFException when
     * the data ends inside a tag.
     */
    static TrackInfo read(InputStream in, long length) throws IOException {
        TrackInfo info = new TrackInfo();
        byte[] header = new byte[10];
        int count = readFully(in, header);
        // Bytes 0-2 must be "ID3", and byte 3 is the major version, accepted from 2 to 4. A stream
        // shorter than ten bytes falls through to ID3v1.
        if (count == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3' && header[3] >= 2 && header[3] <= 4) {
            // Bytes 6-9 hold the tag size as four 7-bit bytes, which caps it at 2^28 - 1 bytes.
            // The ten header bytes are not part of that size.
            byte[] tag = new byte[number(header, 6, 4, 7)];
            if (readFully(in, tag) < tag.length) {
                throw new EOFException();
            }
            // Bit 0x40 of the flags byte marks an extended header before the frames.
            info.readFrames(header[3], (header[5] & 0x40) != 0, tag);
            return info;
        }
        // The header bytes already read are taken off. For example, a 5000-byte file with 10 bytes
        // read skips 4862 and lands on byte 4872, the start of the last 128. An unknown or too
        // small length gives a negative skip and null.
        long skip = length - 128 - count;
        if (skip < 0) {
            return null;
        }
        while (skip > 0) {
            long skipped = in.skip(skip);
            // skip may move nothing before the end, so reading one byte tells a stalled stream
            // from one that has ended; an ended stream throws.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            skip -= skipped;
        }
        byte[] tag = new byte[128];
        if (readFully(in, tag) < tag.length) {
            throw new EOFException();
        }
        // An ID3v1 tag starts with "TAG" and has a title at bytes 3-32. Artist, album and year
        // follow in fixed fields of 30, 30 and 4 bytes, and the genre number is in the last byte.
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            return null;
        }
        info.artist = text(tag, 33, 30, "ISO-8859-1");
        info.album = text(tag, 63, 30, "ISO-8859-1");
        info.year = text(tag, 93, 4, "ISO-8859-1");
        int genre = tag[127] & 0xff;
        // Numbers past the table, such as 255, give "".
        info.genre = genre < GENRES.length ? GENRES[genre] : "";
        return info;
    }

    /** The frames of an ID3v2.2, 2.3 or 2.4 tag; reading stops at padding or a frame too long. */
    private void readFrames(int version, boolean extendedHeader, byte[] tag) {
        // ID3v2.2 frame headers hold a 3-byte id and a 3-byte size. Versions 2.3 and 2.4 use a
        // 4-byte id, a 4-byte size and two flag bytes.
        int headerLength = version == 2 ? 6 : 10;
        int pos = 0;
        if (extendedHeader && version > 2) {
            // In 2.3 the extended header's size leaves out its own 4 size bytes; in 2.4 it
            // includes them and is syncsafe. Both branches therefore put pos on the first frame.
            pos = version == 3 ? 4 + number(tag, 0, 4, 8) : number(tag, 0, 4, 7);
        }
        // A zero byte where an id should start is padding; the pos >= 0 test stops the walk when
        // the extended header size overflowed int.
        while (pos >= 0 && pos + headerLength <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, version == 2 ? 3 : 4, Charset.forName("ISO-8859-1"));
            // Frame sizes are syncsafe in 2.4, plain 32-bit numbers in 2.3 and three plain bytes
            // in 2.2.
            int size = version == 2 ? number(tag, pos + 3, 3, 8) : number(tag, pos + 4, 4, version == 3 ? 8 : 7);
            pos += headerLength;
            // A size of 0, or one that runs past the tag, ends the walk; this also keeps text()
            // inside the array.
            if (size < 1 || size > tag.length - pos) {
                return;
            }
            // A text frame's first byte is its encoding: 1 is UTF-16 with a byte order mark, 2 is
            // UTF-16BE, 3 is UTF-8, and 0 or any other value is ISO-8859-1. The text follows that
            // byte, hence pos + 1 and size - 1.
            String encoding = tag[pos] == 1 ? "UTF-16" : tag[pos] == 2 ? "UTF-16BE" : tag[pos] == 3 ? "UTF-8" : "ISO-8859-1";
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(tag, pos + 1, size - 1, encoding);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(tag, pos + 1, size - 1, encoding);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                // TDRC is a time stamp, e.g. "2004-05-06": its first four digits are the year
                year = text(tag, pos + 1, size - 1, encoding);
                year = year.length() > 4 ? year.substring(0, 4) : year;
            } else if (id.equals("TCON") || id.equals("TCO")) {
                // "(13)", "13" or "(13)Pop": an ID3v1 genre number, or the text that refines it
                genre = text(tag, pos + 1, size - 1, encoding);
                Matcher matcher = GENRE_NUMBER.matcher(genre);
                // Only a bare number, or a parenthesised number with nothing after it, becomes a
                // table name, e.g. "(13)" gives "Pop". "(13)Pop" keeps "Pop", and text that does
                // not match is kept as written.
                if (matcher.matches() && (matcher.group(2) == null || matcher.group(2).isEmpty())) {
                    int number = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(3));
                    genre = number < GENRES.length ? GENRES[number] : "";
                } else if (matcher.matches()) {
                    genre = matcher.group(2);
                }
            }
            pos += size;
        }
    }

    /** Big-endian number of count bytes with bits bits each (7: an ID3 "syncsafe" number). */
    private static int number(byte[] bytes, int offset, int count, int bits) {
        int value = 0;
        for (int i = offset; i < offset + count; i++) {
            // For example, the bytes 00 00 02 01 give 2*128 + 1 = 257 as a syncsafe number but 513
            // as plain 8-bit bytes; the mask drops the unused top bit.
            value = (value << bits) | (bytes[i] & (bits == 7 ? 0x7f : 0xff));
        }
        return value;
    }

    /** The text up to its first NUL, trimmed. */
    private static String text(byte[] bytes, int offset, int length, String encoding) {
        // Fields are padded with NULs or spaces, so cutting at the first NUL and then trimming
        // removes both.
        String text = new String(bytes, offset, length, Charset.forName(encoding));
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /**
     * Reads until the buffer is full or the stream ends, and returns the number of bytes read; a
     * short count means the stream ended first, which callers check.
     */
    static int readFully(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int count;
        // read runs in a loop because one call may return fewer bytes than were asked for.
        while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
            length += count;
        }
        return length;
    }
}
