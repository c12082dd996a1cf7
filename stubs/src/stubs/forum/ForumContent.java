package stubs.forum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Content work of the forum-server stand-in ({@link ForumServer}): BBCode to the HTML a post's
 * msg carries, the images and links a thread holds, words for similar titles, and the small
 * files it builds itself (solid-colour PNGs, zips) or receives (multipart uploads).
 */
final class ForumContent {
    private ForumContent() {
    }

    private static final String[][] TAGS = {
            {"b", "<strong>", "</strong>"}, {"i", "<em>", "</em>"}, {"u", "<ins>", "</ins>"},
            {"s", "<del>", "</del>"}, {"center", "<div style=\"text-align:center\">", "</div>"},
            {"quote", "<blockquote>", "</blockquote>"}, {"hide", "<div class=\"hide\">", "</div>"}};
    private static final Pattern IMG = Pattern.compile("\\[img](.*?)\\[/img]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern URL = Pattern.compile("\\[url(?:=([^\\]]*))?](.*?)\\[/url]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern BARE = Pattern.compile("https?://[^\\s\\[\\]<>\"]+");
    private static final Pattern YOUTUBE = Pattern.compile("(?:youtube\\.com/watch\\?v=|youtu\\.be/|youtube\\.com/shorts/)([\\w-]{6,})");

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** BBCode (what members type) to the HTML of a post's msg. */
    static String html(String bbcode) {
        String s = escape(bbcode);
        for (String[] t : TAGS) {
            s = s.replaceAll("(?i)\\[" + t[0] + "]", t[1]).replaceAll("(?i)\\[/" + t[0] + "]", t[2]);
        }
        s = s.replaceAll("(?i)\\[color=(#?\\w+)](.*?)\\[/color]", "<span style=\"color:$1\">$2</span>");
        s = s.replaceAll("(?i)\\[size=(\\d)](.*?)\\[/size]", "<span class=\"size$1\">$2</span>");
        s = IMG.matcher(s).replaceAll("<img src=\"$1\" />");
        Matcher m = URL.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String href = m.group(1) != null ? m.group(1) : m.group(2);
            m.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + href + "\">" + m.group(2) + "</a>"));
        }
        m.appendTail(out);
        return out.toString().replace("\r\n", "\n").replace("\n", "<br />");
    }

    /** Images of one post, then (with links) its other links: {type, url, youtube_id}. */
    static List<String[]> media(String bbcode, boolean links) {
        List<String[]> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        Matcher m = IMG.matcher(bbcode);
        while (m.find()) {
            String url = m.group(1).trim();
            if (seen.add(url)) found.add(new String[]{"image", url, null});
        }
        if (!links) return found;
        m = BARE.matcher(IMG.matcher(bbcode).replaceAll(" "));
        while (m.find()) {
            String url = m.group();
            if (!seen.add(url)) continue;
            Matcher y = YOUTUBE.matcher(url);
            found.add(y.find() ? new String[]{"youtube", url, y.group(1)} : new String[]{"link", url, null});
        }
        return found;
    }

    /** Words of a title for likeness: latin words and, for CJK text, pairs of characters. */
    static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        String lower = text.toLowerCase();
        for (String w : lower.split("[^\\p{L}\\p{N}]+")) {
            if (w.isEmpty()) continue;
            if (w.codePoints().allMatch(c -> c < 0x2E80)) {
                if (w.length() > 1) out.add(w);
                continue;
            }
            int[] cps = w.codePoints().toArray();
            if (cps.length == 1) out.add(w);
            for (int i = 0; i + 1 < cps.length; i++) out.add(new String(cps, i, 2));
        }
        return out;
    }

    static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A solid-colour PNG (8-bit RGB). */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < height; y++) {
                raw.write(0);
                for (int x = 0; x < width; x++) {
                    raw.write(rgb >> 16 & 0xFF);
                    raw.write(rgb >> 8 & 0xFF);
                    raw.write(rgb & 0xFF);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
                raw.writeTo(z);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 2, 0, 0, 0};
            putInt(header, 0, width);
            putInt(header, 4, height);
            chunk(out, "IHDR", header);
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len);
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes(StandardCharsets.US_ASCII), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        out.write(typed);
        CRC32 crc = new CRC32();
        crc.update(typed);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    /** A zip of the given entries (name to bytes), in order. */
    static byte[] zip(Map<String, byte[]> entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    z.putNextEntry(new ZipEntry(e.getKey()));
                    z.write(e.getValue());
                    z.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    p.name = attr(line, "name");
                    p.fileName = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    p.contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the next delimiter
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            if (p.name != null) parts.put(p.name, p);
            at = next;
        }
        return parts;
    }

    private static String attr(String header, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
