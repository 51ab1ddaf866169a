// Stand-in for AndroidPdfViewer's ScrollHandle type (not served by any registry here): only passed as null.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
