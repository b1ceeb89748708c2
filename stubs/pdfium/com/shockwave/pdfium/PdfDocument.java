// Stand-in for pdfium-android's PdfDocument (com.shockwave.pdfium): an open PDF, as the page sizes
// (in points) read from the file, and which pages have been opened.
package com.shockwave.pdfium;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PdfDocument {
    final List<float[]> pageSizes;
    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument(List<float[]> pageSizes) {
        this.pageSizes = pageSizes;
    }
}
