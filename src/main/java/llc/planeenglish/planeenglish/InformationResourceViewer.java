/*
 * Shows one learning resource passed in the intent, choosing a view from the resource's kind and,
 * for attachments, from the attachment type. The views are a local PDF rendered page by page into
 * the image view, an image, an audio player, an embedded video page, a web page, or a remote PDF
 * downloaded to the cache and shown in a PDF viewer. A local PDF is opened once in onCreate. Its
 * descriptor, renderer and currently open page are kept in fields that the paging methods reuse
 * and onDestroy closes. Failures inside a display branch go to showError, which puts a red warning
 * image in place of the content.
 */
package llc.planeenglish.planeenglish;

import app.model.Attachment2;
import app.model.Resource;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.chrisbanes.photoview.PhotoView;
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.generator.SpeechState;

public class InformationResourceViewer extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Content views, all looked up in onCreate before any branch uses them. showError hides the
     * web, audio and description views and shows the image view.
     */
    private WebView webView;
    private AudioSenseiPlayerView audioPlayer;
    private PhotoView imageView;
    private ScrollView descriptionLayout;
    private TextView descriptionView;
    private TextView toolbarTitle;
    private ImageView toolbarBackButton;

    /* pdf views */
    private LinearLayout controlLayout;
    /**
     * Shows the one-based position and the total, for example "3 / 10".
     */
    private TextView pageCounter;
    private ImageView pageBackButton;
    private ImageView pageForwardButton;
    private PDFView pdfView;
    private ProgressBar pdfLoadingBar;

    /* pdf management */
    private ParcelFileDescriptor fileDescriptor;
    /**
     * The PDF fields are set only by the PDF attachment branch of onCreate and released in
     * onDestroy.
     */
    private File pdfFile;
    private PdfRenderer pdfRenderer;
    /**
     * PdfRenderer allows only one page open at a time, so this page is closed before the next one
     * opens.
     */
    private PdfRenderer.Page currentPage;
    private int pageCount = 0;
    /**
     * Starts at -1 so the first showNextPage call moves it to 0, the first page.
     */
    private int pageIndex = -1;

    /**
     * Static accessors that let the inner LoadPdfTask reach the loading bar and PDF view of a
     * given viewer.
     */
    static ProgressBar getPdfLoadingBar(InformationResourceViewer viewer) {
        return viewer.pdfLoadingBar;
    }

    static PDFView getPdfView(InformationResourceViewer viewer) {
        return viewer.pdfView;
    }

    /**
     * Static wrappers the page buttons call to step one page forward or back.
     */
    static void nextPage(InformationResourceViewer viewer) {
        viewer.showNextPage();
    }

    static void previousPage(InformationResourceViewer viewer) {
        viewer.showPreviousPage();
    }

    /**
     * Wraps around. With 5 pages, index 4 goes to 0 and -1 goes to 0. With 0 pages the test -1 <
     * -1 fails, the index becomes 0, and openPage throws, which renderPage turns into the error
     * view.
     */
    private void showNextPage() {
        if(pageIndex < pageCount-1) pageIndex++; else pageIndex = 0; // rollover
        renderPage();
    }

    /**
     * Wraps the other way. With 5 pages, index 0 goes to 4.
     */
    private void showPreviousPage() {
        if(pageIndex > 0) pageIndex--; else pageIndex = pageCount-1; // rollover
        renderPage();
    }

    /**
     * Opens the page at pageIndex, rasterizes it into a bitmap, hands the bitmap to Glide for the
     * image view and updates the counter. Any failure along the way shows the error view instead.
     */
    private void renderPage() {

        try

        {
            // The previous page has to be closed before openPage, or the renderer refuses to open
            // another page.
            if(currentPage != null && pageIndex >= 0) currentPage.close();
            currentPage = pdfRenderer.openPage(pageIndex);
            // The bitmap matches the page's own width and height, so rendering with no clip and no
            // transform fills it one pixel per point.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            Glide.with(this)
                    .load(bitmap)
                    .into(imageView);

            pageCounter.setText(String.format("%d / %d", pageIndex + 1, pageCount));
        }

        catch (Exception exception)

        {
            exception.printStackTrace();
            // Covers page opening, bitmap allocation and rendering alike.
            showError();
        }
    }

    /**
     * Puts the warning drawable, tinted opaque red, in the image view and makes that view visible.
     * It also hides the web view, audio player and description panel.
     */
    private void showError() {
        Glide.with(this)
                .load(R.drawable.warning)
                .into(imageView);
        imageView.setColorFilter(Color.argb(255, 255, 0, 0));
        imageView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        audioPlayer.setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.GONE);
    }

    /**
     * Downloads a remote PDF off the main thread and shows it in pdfView. onPreExecute shows the
     * loading bar, doInBackground downloads, and onPostExecute either displays the file or only
     * hides the bar. Because the AsyncTask is raw, its parameters and result are plain Objects and
     * are cast.
     */
    class LoadPdfTask extends AsyncTask {

        protected File downloadPdf(String... params) { // temporarily cache the file we download
            String pdfUrl = params[0];
            // The cache file name is fixed, so each download overwrites the previous one.
            File pdfFile = new File(getCacheDir(), "cached_pdf.pdf");
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try { // downloads a pdf with the URL
                URL url = new URL(pdfUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // Any status other than 200 returns null before a file is written, so showPdf only
                // hides the loading bar.
                if (conn.getResponseCode() != 200) {
                    return null;
                }
                inputStream = conn.getInputStream();
                fileOutputStream = new FileOutputStream(pdfFile);
                // Copies in 4096-byte chunks. read returns -1 at end of stream, and only the
                // bytesRead bytes of each chunk are written.
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.close();
                inputStream.close();
                return pdfFile;
            }
            catch (Exception exception) { // if we can't download
                exception.printStackTrace();
                return null;
            }
            finally {
                // Runs on every exit, including the early non-200 return. Close errors are
                // swallowed so they cannot replace the returned value, and the connection is
                // always disconnected.
                try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception ignored) { }
                try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) { }
                if (conn != null) conn.disconnect();
            }
        }

        protected void showPdf(File file) { // if we downloaded file result object
            if (file != null && file.exists()) {
                getPdfView(InformationResourceViewer.this).setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Loads with vertical scrolling, no page snapping and no night mode. The loading
                // bar is hidden whether or not a file arrived, but the PDF view is shown only for
                // a real file.
                getPdfView(InformationResourceViewer. this).fromFile(file)
                        .swipeHorizontal(false)
                        .pageSnap(false)
                        .nightMode(false)
                        .load();
                getPdfLoadingBar(InformationResourceViewer.this).setVisibility(View.GONE);
                getPdfView(InformationResourceViewer.this).setVisibility(View.VISIBLE);
            } else { // nothing downloaded, just hide the loading bar
                getPdfLoadingBar(InformationResourceViewer.this).setVisibility(View.GONE);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because the caller passes a String[] as the varargs array itself,
            // so params is that same String[].
            return downloadPdf((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the File from downloadPdf, or null when the download failed.
            showPdf((File) result);
        }

        @Override
        protected void onPreExecute() { // we are about to download a pdf
            super.onPreExecute();
            getPdfLoadingBar(InformationResourceViewer.this).setVisibility(View.VISIBLE);
            getPdfView(InformationResourceViewer.this).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up every view, then reads the Resource stored under "embedded_link" and branches on
     * its kind. If the extras or that entry are missing, the exception is only logged here and the
     * error view is not shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_resource_viewer);
        webView = findViewById(R.id.information_resource_web_view);
        imageView = findViewById(R.id.information_resource_image_view);
        audioPlayer = findViewById(R.id.information_resource_audio_player);
        descriptionLayout = findViewById(R.id.information_resource_description_layout);
        descriptionView = findViewById(R.id.information_resource_description);
        toolbarTitle = findViewById(R.id.information_resource_toolbar_title);

        /* pdf init */
        controlLayout = findViewById(R.id.information_resource_pdf_control_layout);
        pageCounter = findViewById(R.id.information_resource_pdf_control_page_counter);
        pageBackButton = findViewById(R.id.information_resource_pdf_control_page_back);
        pageForwardButton = findViewById(R.id.information_resource_pdf_control_page_forward);
        toolbarBackButton = findViewById(R.id.information_resource_toolbar_back);
        pdfView = findViewById(R.id.pdfView);
        pdfLoadingBar = findViewById(R.id.pdfLoading);

        // The toolbar arrow behaves like the system back button.
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        try {
            Resource content = (Resource) getIntent().getExtras().getSerializable("embedded_link");
            switch(content.kind) {
                case EXTERNAL_RESOURCE:
                    // For EXTERNAL_RESOURCE, value is a key into SpeechState.attachments. An unknown
                    // key shows nothing.
                    if(SpeechState.attachments.containsKey(content.value)) {
                        Attachment2 attachment = (Attachment2) SpeechState.attachments.get(content.value);
                        // The description panel appears only for a non-empty description. A
                        // non-empty displayTitle replaces the toolbar title.
                        if(attachment.description != null && !attachment.description.isEmpty()) {
                            descriptionView.setText(attachment.description);
                            descriptionLayout.setVisibility(View.VISIBLE);
                        }
                        if(attachment.displayTitle != null && !attachment.displayTitle.isEmpty()) toolbarTitle.setText(attachment.displayTitle);
                        // Each type branch catches its own exceptions and shows the error view, so
                        // a failing branch does not reach the outer catch.
                        switch(attachment.type) {
                            case PDF:
                                try {
                                    // A null owner or "ARSim Lessons" maps to
                                    // <filesDir>/resources/<source>. Any other owner uses the
                                    // station's directory. A station with directory "abc" and
                                    // source "chart.pdf" gives <filesDir>/abc/resources/chart.pdf.
                                    // An unknown station throws and shows the error.
                                    String baseDirectory = ((attachment.owner == null || attachment.owner.equals("ARSim Lessons"))) ? String.format("%s/resources/%s", getFilesDir(), attachment.source) : String.format("%s/%s/resources/%s", getFilesDir(), PlaneEnglish.dataStore.findInstitution(attachment.owner).folder, attachment.source);
                                    pdfFile = new File(baseDirectory);
                                    // The descriptor and renderer stay in fields so paging can
                                    // reuse them and onDestroy can close them.
                                    fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                    pdfRenderer = new PdfRenderer(fileDescriptor);
                                    pageCount = pdfRenderer.getPageCount();
                                    // Starting from index -1, this renders the first page before
                                    // the buttons are wired.
                                    showNextPage();
                                    pageBackButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            previousPage(InformationResourceViewer.this);
                                        }
                                    });
                                    pageForwardButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            nextPage(InformationResourceViewer.this);
                                        }
                                    });
                                    controlLayout.setVisibility(View.VISIBLE);
                                    // FIT_XY stretches the page bitmap to the image view's bounds
                                    // without keeping its aspect ratio.
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    imageView.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    showError();
                                    exception.printStackTrace();
                                }
                                break;
                            case IMAGE:
                                try {
                                    // Uses the same owner-to-directory rule as the PDF case.
                                    String baseDirectory = ((attachment.owner == null || attachment.owner.equals("ARSim Lessons"))) ? String.format("%s/resources/%s", getFilesDir(), attachment.source) : String.format("%s/%s/resources/%s", getFilesDir(), PlaneEnglish.dataStore.findInstitution(attachment.owner).folder, attachment.source);
                                    File file = new File(baseDirectory);
                                    Glide.with(this).load(file).into(imageView);
                                    imageView.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    showError();
                                    exception.printStackTrace();
                                }
                                break;
                            case AUDIO:
                                try {
                                    String baseDirectory = ((attachment.owner == null || attachment.owner.equals("ARSim Lessons"))) ? String.format("%s/resources/%s", getFilesDir(), attachment.source) : String.format("%s/%s/resources/%s", getFilesDir(), PlaneEnglish.dataStore.findInstitution(attachment.owner).folder, attachment.source);
                                    // The audio target is the plain file path parsed as a Uri.
                                    audioPlayer.setAudioTarget(Uri.parse(baseDirectory));
                                    audioPlayer.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    showError();
                                    exception.printStackTrace();
                                }
                                break;
                            case YOUTUBE:
                                try {
                                    boolean enableJavaScript = true;
                                    // In the template, %s%% becomes a number followed by a literal
                                    // percent sign, so with "100" both width and height come out
                                    // as "100%".
                                    String urlEntry = "<html><body><iframe width=\"%s%%\" height=\"%s%%\" src=\"%s\" frameborder=\"0\" title=\"PlaneEnglish Video Player\" allow=\"accelerometer;  autoplay; encrypted-media; gyroscope;\" allowfullscreen></iframe></body></html>";
                                    String embed = "embed/";
                                    // Rewrites a watch link to its embed form, so
                                    // ".../watch?v=abc" becomes ".../embed/abc".
                                    String url = attachment.source.replace("watch?v=", embed);
                                    String percentage = "100";
                                    String htmlContent = String.format(urlEntry, percentage, percentage, url);
                                    // JavaScript is enabled because the embedded player page needs
                                    // it to run in the WebView.
                                    webView.getSettings().setJavaScriptEnabled(enableJavaScript);
                                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                                    webView.loadData(htmlContent, "text/html", "utf-8");
                                    webView.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    showError();
                                    exception.printStackTrace();
                                }
                                break;
                            case URL:
                                try {
                                    // Opens the attachment's source directly as a page address.
                                    webView.loadUrl(attachment.source);
                                    webView.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    showError();
                                    exception.printStackTrace();
                                }
                            default:
                                break;
                        }
                    }
                    break;
                case LINK:
                    try {
                        boolean enableJavaScript = true;
                        webView.getSettings().setJavaScriptEnabled(enableJavaScript);
                        // Any value containing ".pdf" anywhere, including in a query string, takes
                        // the download path. Every other value opens in the web view.
                        if(content.value.contains(".pdf")) {
                            webView.setVisibility(View.GONE);
                            pdfView.setVisibility(View.VISIBLE);
                            // A new task is created each time because an AsyncTask instance can be
                            // executed only once.
                            new LoadPdfTask().execute(new String[]{content.value});
                        } else {
                            webView.setVisibility(View.VISIBLE);
                            pdfView.setVisibility(View.GONE);
                            webView.loadUrl(content.value);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        showError();
                    }
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops audio, then closes the page before the renderer and the renderer before the
     * descriptor, because a renderer cannot be closed while a page is open. Errors are swallowed
     * so super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if(audioPlayer != null) audioPlayer.stop();
            if(currentPage != null) currentPage.close();
            if(pdfRenderer != null) pdfRenderer.close();
            if(fileDescriptor != null) fileDescriptor.close();
        } catch (Exception exception) {
        }
        super.onDestroy();
    }
}
