/*
 * Stand-in for the AndroidPdfViewer library's PDFView. The library is served, but it needs the
 * native pdfium libraries, which the Robolectric host cannot load. This small working view
 * renders a PDF's pages with the platform PdfRenderer into a scrolling list (down, or across
 * with swipeHorizontal), opening at the default page. A stream is copied to a cache file first,
 * off the main thread, because PdfRenderer reads from a seekable file. On a host without the
 * platform renderer (Robolectric), it shows no pages.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class PDFView extends RelativeLayout {

    private static final String TAG = "PDFView";

    private final RecyclerView pageList;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private File streamCopy;
    private boolean nightMode;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageList = new RecyclerView(context);
        pageList.setAdapter(new PageAdapter());
        addView(pageList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(() -> file, false);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(() -> {
            File copy = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
            try (InputStream in = stream; OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return copy;
        }, true);
    }

    public class Configurator {
        private final Callable<File> source;
        private final boolean copied;
        private int defaultPage;
        private boolean swipeHorizontal;
        private boolean pageSnap;
        private boolean nightMode;

        private Configurator(Callable<File> source, boolean copied) {
            this.source = source;
            this.copied = copied;
        }

        /** The page shown first, counted from 0. */
        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        /** Pages side by side, scrolled across, instead of one under another. */
        public Configurator swipeHorizontal(boolean horizontal) {
            swipeHorizontal = horizontal;
            return this;
        }

        /** A scroll settles with one page filling the view. */
        public Configurator pageSnap(boolean snap) {
            pageSnap = snap;
            return this;
        }

        /** Pages drawn with their colours inverted. */
        public Configurator nightMode(boolean night) {
            nightMode = night;
            return this;
        }

        /** Opens the document off the main thread and shows it when ready. */
        public void load() {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    File file = source.call();
                    main.post(() -> show(file, this));
                } catch (Exception e) {
                    Log.e(TAG, "cannot read the document", e);
                }
            }, TAG).start();
        }
    }

    private void show(File file, Configurator options) {
        close();
        if (options.copied) streamCopy = file;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.e(TAG, "cannot open " + file, e);
            close();
        }
        nightMode = options.nightMode;
        pageList.setLayoutManager(new LinearLayoutManager(getContext(),
                options.swipeHorizontal ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
        snapHelper.attachToRecyclerView(options.pageSnap ? pageList : null);
        pageList.getAdapter().notifyDataSetChanged();
        if (renderer != null && options.defaultPage > 0) {
            pageList.scrollToPosition(Math.min(options.defaultPage, renderer.getPageCount() - 1));
        }
    }

    private void close() {
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "closing", e);
        }
        renderer = null;
        descriptor = null;
        if (streamCopy != null) streamCopy.delete();
        streamCopy = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        pageList.getAdapter().notifyDataSetChanged();
        super.onDetachedFromWindow();
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setAdjustViewBounds(true);
            int gap = (int) (4 * getResources().getDisplayMetrics().density);
            image.setPadding(gap, gap, gap, gap);
            image.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(image) { };
        }

        /** Renders the page at the list's width, on white, as PDF pages have no background. */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView image = (ImageView) holder.itemView;
            int width = pageList.getWidth() > 0 ? pageList.getWidth()
                    : getResources().getDisplayMetrics().widthPixels;
            try (PdfRenderer.Page page = renderer.openPage(position)) {
                int height = Math.max(1, width * page.getHeight() / page.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                image.setImageBitmap(bitmap);
            }
            image.setColorFilter(nightMode ? new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})) : null);
        }
    }
}
