// Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium), whose native renderer can't load
// on the JVM. It reads the page count and page sizes from the PDF itself (the page tree, or the page
// objects in file order; /MediaBox inherited through /Parent; objects in Flate object streams too)
// and draws plain pages: white with a thin grey border. Sizes in pixels are at the screen's dpi.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Gives a PDF's page count and page sizes from the file's own page tree, and draws each page as a
 * blank white area with a one-pixel grey border, whereas pdfium-android renders the real page
 * content through its native library. newDocument parses the whole file once. openPage then marks
 * a page index as opened; width, height and rendering give 0 or draw nothing for a page that has
 * not been opened. closeDocument only forgets which pages were opened.
 */
public class PdfiumCore {
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern STREAM = Pattern.compile(">>\\s*stream\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
    private static final float LETTER_WIDTH = 612, LETTER_HEIGHT = 792;

    private final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return new PdfDocument(pageSizes(readAll(fd)));
    }

    /** Each page's width and height in points, in page order. */
    static List<float[]> pageSizes(byte[] file) throws IOException {
        String pdf = new String(file, StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-")) throw new IOException("not a PDF file");
        Map<Integer, String> objects = readObjects(pdf);
        List<Integer> pages = new ArrayList<>();
        Matcher root = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(pdf);
        Integer catalog = null;
        while (root.find()) catalog = Integer.valueOf(root.group(1));
        Integer tree = catalog == null ? null : ref(objects.get(catalog), "/Pages");
        if (tree != null) collectPages(objects, tree, pages, 0);
        if (pages.isEmpty()) {
            for (Map.Entry<Integer, String> e : objects.entrySet()) {
                if (TYPE_PAGE.matcher(e.getValue()).find()) pages.add(e.getKey());
            }
        }
        if (pages.isEmpty()) throw new IOException("no pages found");
        List<float[]> sizes = new ArrayList<>();
        for (Integer page : pages) sizes.add(mediaBox(objects, page));
        return sizes;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageSizes.size();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageSizes.size()) throw new IndexOutOfBoundsException("page " + pageIndex);
        doc.openedPages.add(pageIndex);
        // Returns the page index itself, whereas pdfium-android returns a pointer to the page it
        // opened in its native library.
        return pageIndex;
    }

    /** Width in pixels of an opened page, 0 for a page not opened. */
    public int getPageWidth(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? Math.round(doc.pageSizes.get(index)[0] * dpi / 72f) : 0;
    }

    /** Height in pixels of an opened page, 0 for a page not opened. */
    public int getPageHeight(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? Math.round(doc.pageSizes.get(index)[1] * dpi / 72f) : 0;
    }

    /** Fills the drawn area white with a one-pixel grey border, clipped to the bitmap. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        if (!doc.openedPages.contains(pageIndex)) return;
        int x0 = Math.max(0, startX), y0 = Math.max(0, startY);
        int x1 = Math.min(bitmap.getWidth(), startX + drawSizeX), y1 = Math.min(bitmap.getHeight(), startY + drawSizeY);
        if (x1 <= x0 || y1 <= y0) return;
        int w = x1 - x0;
        int[] row = new int[w];
        for (int y = y0; y < y1; y++) {
            boolean edge = y == startY || y == startY + drawSizeY - 1;
            Arrays.fill(row, edge ? Color.LTGRAY : Color.WHITE);
            if (x0 == startX) row[0] = Color.LTGRAY;
            if (x1 == startX + drawSizeX) row[w - 1] = Color.LTGRAY;
            bitmap.setPixels(row, 0, w, x0, y, w, 1);
        }
    }

    public void closeDocument(PdfDocument doc) {
        if (doc != null) doc.openedPages.clear();
    }

    /** Reads the whole file from its start; the descriptor stays open (the caller closes it). */
    private static byte[] readAll(ParcelFileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int n;
        while ((n = channel.read(buffer, position)) > 0) {
            out.write(buffer.array(), 0, n);
            position += n;
            buffer.clear();
        }
        return out.toByteArray();
    }

    /** Object number to its text; later definitions (incremental updates) win over earlier ones. */
    private static Map<Integer, String> readObjects(String pdf) {
        Map<Integer, String> objects = new HashMap<>();
        Matcher m = OBJ.matcher(pdf);
        while (m.find()) {
            int end = pdf.indexOf("endobj", m.end());
            if (end < 0) break;
            String body = pdf.substring(m.end(), end);
            Matcher stream = STREAM.matcher(body);
            objects.put(Integer.valueOf(m.group(1)), stream.find() ? body.substring(0, stream.start() + 2) : body);
            if (body.contains("/ObjStm")) readObjectStream(body, objects);
            m.region(end, pdf.length());
        }
        return objects;
    }

    /** Adds the objects of a /Type /ObjStm stream (plain or /FlateDecode) not defined directly. */
    private static void readObjectStream(String body, Map<Integer, String> objects) {
        int start = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        Integer count = number(body, "/N"), first = number(body, "/First");
        if (start < 0 || end < start || count == null || first == null) return;
        start += "stream".length();
        if (body.startsWith("\r\n", start)) start += 2;
        else if (body.startsWith("\n", start) || body.startsWith("\r", start)) start += 1;
        byte[] raw = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        String data;
        if (body.substring(0, start).contains("/FlateDecode")) {
            Inflater inflater = new Inflater();
            inflater.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                int n;
                while (!inflater.finished() && (n = inflater.inflate(buffer)) > 0) out.write(buffer, 0, n);
            } catch (DataFormatException e) {
                return;
            } finally {
                inflater.end();
            }
            data = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        } else if (!body.substring(0, start).contains("/Filter")) {
            data = new String(raw, StandardCharsets.ISO_8859_1);
        } else {
            return;
        }
        if (first > data.length()) return;
        String[] header = data.substring(0, first).trim().split("\\s+");
        for (int i = 0; i + 1 < header.length && i / 2 < count; i += 2) {
            int number = Integer.parseInt(header[i]);
            int from = first + Integer.parseInt(header[i + 1]);
            int to = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : data.length();
            if (from <= to && to <= data.length() && !objects.containsKey(number)) {
                objects.put(number, data.substring(from, to));
            }
        }
    }

    /** Walks the page tree in order (depth-limited against cycles). */
    private static void collectPages(Map<Integer, String> objects, int node, List<Integer> pages, int depth) {
        String dict = objects.get(node);
        if (dict == null || depth > 64) return;
        if (TYPE_PAGES.matcher(dict).find()) {
            Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
            if (!kids.find()) return;
            Matcher r = REF.matcher(kids.group(1));
            while (r.find()) collectPages(objects, Integer.parseInt(r.group(1)), pages, depth + 1);
        } else if (TYPE_PAGE.matcher(dict).find()) {
            pages.add(node);
        }
    }

    /** Width and height in points of the page's /MediaBox, its own or inherited; Letter if none. */
    private static float[] mediaBox(Map<Integer, String> objects, int page) {
        Integer node = page;
        for (int depth = 0; node != null && depth <= 64; depth++) {
            String dict = objects.get(node);
            if (dict == null) break;
            String box = array(dict, "/MediaBox");
            Integer boxRef = box == null ? ref(dict, "/MediaBox") : null;
            if (boxRef != null) box = array(" /MediaBox " + objects.get(boxRef), "/MediaBox");
            if (box != null) {
                String[] v = box.trim().split("\\s+");
                if (v.length == 4) {
                    try {
                        return new float[]{Math.abs(Float.parseFloat(v[2]) - Float.parseFloat(v[0])),
                                Math.abs(Float.parseFloat(v[3]) - Float.parseFloat(v[1]))};
                    } catch (NumberFormatException ignored) {
                        // not a plain number array: look further up
                    }
                }
            }
            node = ref(dict, "/Parent");
        }
        return new float[]{LETTER_WIDTH, LETTER_HEIGHT};
    }

    private static String array(String dict, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s*\\[([^\\]]*)\\]").matcher(dict);
        return m.find() ? m.group(1) : null;
    }

    private static Integer ref(String dict, String key) {
        if (dict == null) return null;
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dict);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    private static Integer number(String dict, String key) {
        Matcher m = Pattern.compile(Pattern.quote(key) + "\\s+(\\d+)\\b(?!\\s+\\d+\\s+R)").matcher(dict);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }
}
