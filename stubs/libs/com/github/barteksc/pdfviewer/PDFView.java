// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer, not served by any registry here; the
// served fork needs native PDFium and androidx): load() opens the asset and throws when it is missing or not a
// PDF; the view then shows a line of text (name, page count, size). It does not render the PDF.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String documentName;
    private int byteCount;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context) {
        super(context);
        init();
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public int getPageCount() {
        return pageCount;
    }

    private void loadAsset(String assetName, int defaultPage) {
        byte[] bytes;
        try (InputStream in = getContext().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open PDF asset " + assetName, e);
        }
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        int header = content.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IllegalStateException("Asset " + assetName + " is not a PDF");
        }
        int pages = 0;
        // Pages are counted from "/Type /Page" text in the raw bytes, with a minimum of 1, so
        // pages inside compressed object streams are not seen. The library takes the count from
        // PDFium instead.
        Matcher m = PAGE.matcher(content);
        while (m.find()) pages++;
        documentName = assetName;
        byteCount = bytes.length;
        pageCount = Math.max(pages, 1);
        currentPage = Math.max(0, Math.min(defaultPage, pageCount - 1));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (documentName == null) return;
        String line = "PDF: " + documentName + ", page " + (currentPage + 1) + "/" + pageCount + ", " + byteCount + " bytes";
        canvas.drawText(line, getWidth() / 2f, getHeight() / 2f, textPaint);
    }

    /** Collects the viewer options; load() opens the document. */
    public class Configurator {
        private final String assetName;
        private boolean enableSwipe = true;
        private boolean swipeHorizontal;
        private boolean enableDoubletap = true;
        private int defaultPage;
        private boolean annotationRendering;
        private String password;
        private ScrollHandle scrollHandle;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator enableSwipe(boolean enable) {
            this.enableSwipe = enable;
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            this.swipeHorizontal = horizontal;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            this.enableDoubletap = enable;
            return this;
        }

        public Configurator defaultPage(int page) {
            this.defaultPage = page;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            this.annotationRendering = enable;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        /** Opens the asset; throws IllegalStateException when it is missing or not a PDF. */
        public void load() {
            // Loads on the calling thread and throws, whereas the library decodes on a background
            // task and passes failures to its error listener. The password, swipe, double-tap,
            // annotation and scroll-handle options are stored but never read.
            loadAsset(assetName, defaultPage);
        }
    }
}
