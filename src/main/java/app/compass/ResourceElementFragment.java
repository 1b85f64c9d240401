/*
 * Shows one lesson resource (a web page, a YouTube video, a PDF, an image or an audio file) chosen
 * from quizItem.hint and the lesson's answer map. onViewCreated resolves the hint into a Resource
 * whose kind picks the display path. It also builds an Attachment2 whose type is inferred from the
 * referent text and records it in SpeechState.attachments. Remote PDFs stream into pdfView through
 * StreamLoadTask. Local PDFs are rendered page by page with PdfRenderer into imageView, with the
 * page index, page count, open page, renderer and descriptor shared by the page methods and
 * onDestroy. Most failures fall back to showWarningImage.
 */
package app.compass;

import app.model.Assignment;
import app.model.Attachment2;
import app.model.FacilityRecord;
import app.model.Resource;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.chrisbanes.photoview.PhotoView;
import com.rygelouv.audiosensei.player.AudioSenseiPlayerView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import llc.planeenglish.planeenglish.PlaneEnglish;
import llc.planeenglish.planeenglish.R;

import app.generator.SpeechState;

/**
 * 'embedded resource' component to show a .pdf, an image (.png), an audio
 * file (.mp3), a YouTube video or a web page
 */
public class ResourceElementFragment extends BaseQuizFragment {

    private TextView descriptionText;
    private WebView webView;
    private PDFView pdfView;
    private PhotoView imageView;
    private File pdfFile;
    /**
     * Number of pages in the open local PDF; 0 until one is opened.
     */
    private int pageCount = 0;
    // -1 until the first page has been opened
    private int pageIndex = -1;
    private LinearLayout controlLayout;
    private ImageView nextButton, previousButton;
    /**
     * The single page PdfRenderer has open; it must be closed before another page is opened or the
     * renderer is closed.
     */
    private PdfRenderer.Page currentPage;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor pdfDescriptor;
    private TextView pageCounter;
    private AudioSenseiPlayerView audioPlayer;
    private ScrollView descriptionScroll;
    /**
     * Lesson whose answers map can supply the resource named by quizItem.hint.
     */
    private Assignment lessonContent;

    public ResourceElementFragment(FacilityRecord facility, Assignment lessonContent, Handler uiHandler) {
        super(facility, uiHandler);
        this.lessonContent = lessonContent;
    }

    /**
     * Steps forward with wrap-around. With 3 pages the index goes from -1 to 0 on the first call,
     * then 1, 2 and back to 0. With 0 pages the first call sets 0, openPage fails, and renderPage
     * shows the warning image.
     */
    private void goToNextPage() {
        if (pageIndex < (pageCount - 1)) {
            pageIndex++;
        } else {
            pageIndex = 0;
        }
        this.renderPage();
    }

    /**
     * Steps back with wrap-around: with 3 pages, index 0 goes to 2.
     */
    private void goToPreviousPage() {
        if (pageIndex > 0) {
            pageIndex -= 1;
        } else {
            pageIndex = pageCount - 1;
        }
        renderPage();
    }

    /**
     * Renders the page at pageIndex into a bitmap of the page's size and hands it to Glide for
     * imageView. The counter is 1-based, so index 0 of 3 reads "1 / 3".
     */
    private void renderPage() {
        try {
            // PdfRenderer allows only one open page at a time, so the previous one is closed
            // first; openPage would otherwise throw IllegalStateException.
            if (currentPage != null) {
                if (pageIndex >= 0) {
                    currentPage.close();
                }
            }
            currentPage = pdfRenderer.openPage(pageIndex);
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            Glide.with(this).load(bitmap).into(imageView);
            pageCounter.setText(String.format("%d / %d", 1 + pageIndex, pageCount));
        } catch (Exception e) {
            e.printStackTrace();
            this.showWarningImage();
        }
    }

    /**
     * Shows the warning drawable tinted opaque red and hides the web, audio and description views
     * so they cannot cover it.
     */
    private void showWarningImage() {
        Glide.with(this).load(R.drawable.warning).into(imageView);
        imageView.setColorFilter(Color.argb(255, 255, 0, 0));
        imageView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        audioPlayer.setVisibility(View.GONE);
        descriptionScroll.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_content_element, container, false);

        webView = (WebView) root.findViewById(R.id.information_resource_web_view);
        pdfView = (PDFView) root.findViewById(R.id.pdfView);

        imageView = (PhotoView) root.findViewById(R.id.information_resource_image_view);
        audioPlayer = (AudioSenseiPlayerView) root.findViewById(R.id.information_resource_audio_player);
        descriptionScroll = root.findViewById(R.id.information_resource_description_layout);
        descriptionText = (TextView) root.findViewById(R.id.information_resource_description);
        controlLayout = root.findViewById(R.id.information_resource_pdf_control_layout);
        pageCounter = root.findViewById(R.id.information_resource_pdf_control_page_counter);
        previousButton = root.findViewById(R.id.information_resource_pdf_control_page_back);
        nextButton = root.findViewById(R.id.information_resource_pdf_control_page_forward);

        return root;
    }

    @Override
    public void onDestroy() {
        // Releases in dependency order: the page before its renderer, and the renderer before the
        // descriptor it reads. Exceptions are swallowed so super.onDestroy still runs.
        try {
            if (audioPlayer != null) {
                this.audioPlayer.stop();
            }
            if (currentPage != null) {
                this.currentPage.close();
            }
            if (this.pdfRenderer != null) {
                this.pdfRenderer.close();
            }
            if (this.pdfDescriptor != null) {
                this.pdfDescriptor.close();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        // A fragment the system recreates has no lesson content. It shows nothing until the
        // recreated host starts the lesson again and replaces it.
        if (this.lessonContent == null) {
            return;
        }

        Resource info = null;
        String referent = null;

        // Resolution order: first the answers map, keyed by the hint with every "%" removed
        // ("%intro%" looks up "intro"); then SpeechState.resourcePaths, keyed by the hint up to
        // its first dot; otherwise the hint itself.
        if (this.lessonContent.answers != null && this.lessonContent.answers.containsKey(quizItem.hint.replace("%", ""))) {
            // The map value is cast to Resource and its value becomes the referent. The new
            // Resource built from it is LINK unless it is an https address containing "youtube".
            info = (Resource) this.lessonContent.answers.get(quizItem.hint.replace("%", ""));
            referent = info.value;

            if (info.value.contains("https:")) {
                if (info.value.contains("youtube")) {
                    info = new Resource(info.value, info.value);
                    info.kind = Resource.ResourceType.EXTERNAL_RESOURCE;
                } else {
                    info = new Resource(info.value, info.value);
                    info.kind = Resource.ResourceType.LINK;
                }
            } else {
                info = new Resource(info.value, info.value);
                info.kind = Resource.ResourceType.LINK;
            }
        } else if (quizItem.hint.contains(".") && SpeechState.resourcePaths.containsKey(quizItem.hint.substring(0, quizItem.hint.indexOf(".")))) {
            info = new Resource(quizItem.hint, quizItem.hint.substring(0, quizItem.hint.indexOf(".")));
            info.kind = Resource.ResourceType.EXTERNAL_RESOURCE;
            referent = quizItem.hint;
        } else {
            // Same https and youtube rule as the answers branch, applied to the hint itself.
            if (quizItem.hint.contains("https:")) {
                if (quizItem.hint.contains("youtube")) {
                    info = new Resource(quizItem.hint, quizItem.hint);
                    info.kind = Resource.ResourceType.EXTERNAL_RESOURCE;
                } else {
                    info = new Resource(quizItem.hint, quizItem.hint);
                    info.kind = Resource.ResourceType.LINK;
                }
            } else {
                info = new Resource(quizItem.hint, quizItem.hint);
                info.kind = Resource.ResourceType.LINK;
            }
            referent = quizItem.hint;
        }

        // The referent's text decides the attachment type, separately from info.kind. The checks
        // use contains, so the first match in the order https, .pdf, .mp3, .png wins; a referent
        // with none of these keeps whatever type the Attachment2 constructor gives.
        Attachment2 resource = new Attachment2(referent);
        resource.source = referent;

        if (referent.contains("https:")) {
            if (referent.contains("youtube") || referent.contains("youtu.be")) {
                if (referent.contains("youtu.be")) {
                    // A youtu.be host is replaced by youtube.com/embed, and the rest of the
                    // address is kept.
                    resource.source = referent.replace("youtu.be", "youtube.com/embed");
                }
                resource.type = Attachment2.AttachmentType.YOUTUBE;
            } else {
                resource.type = Attachment2.AttachmentType.URL;
            }
        } else if (referent.contains(".pdf")) {
            resource.type = Attachment2.AttachmentType.PDF;
        } else if (referent.contains(".mp3")) {
            resource.type = Attachment2.AttachmentType.AUDIO;
        } else if (referent.contains(".png")) {
            resource.type = Attachment2.AttachmentType.IMAGE;
        }

        // Registered under info.value before display; the EXTERNAL_RESOURCE branch then looks up
        // that same key.
        SpeechState.attachments.put(info.value, resource);

        try {
            // A null kind makes this switch throw NullPointerException, which the outer catch
            // logs.
            switch (info.kind) {
                case LINK:
                    try {
                        // A referent containing youtu.be but not youtube gets kind LINK yet type
                        // YOUTUBE, so it is embedded here.
                        if (resource.type == Attachment2.AttachmentType.YOUTUBE) {
                            // "%%" in the format yields a literal "%", giving a width and height
                            // of 100%. The source is used as given, without the watch?v= rewrite
                            // done in the EXTERNAL_RESOURCE branch.
                            String frameBody = String.format("<html><body><iframe width=\"100%%\" height=\"100%%\" src=\"%s\" frameborder=\"0\" title=\"Aerolingo Video Player\" allow=\"accelerometer;  autoplay; encrypted-media; gyroscope;\" allowfullscreen></iframe></body></html>", resource.source);
                            // JavaScript is enabled for the embedded player; loadData shows the
                            // generated page directly instead of fetching an address.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webView.loadData(frameBody, "text/html", "utf-8");
                            webView.setVisibility(View.VISIBLE);
                        } else {
                            webView.getSettings().setJavaScriptEnabled(true);
                            // A LINK whose value contains .pdf goes to pdfView instead of the
                            // WebView, fetched by a background task.
                            if (info.value.contains(".pdf")) {
                                webView.setVisibility(View.GONE);
                                pdfView.setVisibility(View.VISIBLE);
                                new StreamLoadTask().execute(new String[]{info.value});
                            } else {
                                webView.setVisibility(View.VISIBLE);
                                webView.loadUrl(info.value);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.showWarningImage();
                    }
                    break;
                case EXTERNAL_RESOURCE:
                    // The description scroll appears only for a non-empty description, ahead of
                    // the type-specific view.
                    if (SpeechState.attachments.containsKey(info.value)) {
                        if (resource.description != null && !resource.description.isEmpty()) {
                            this.descriptionText.setText(resource.description);
                            this.descriptionScroll.setVisibility(View.VISIBLE);
                        }
                        switch (resource.type) {
                            case YOUTUBE:
                                try {
                                    // watch?v= is rewritten to embed/ so the iframe is given the
                                    // embed form of the address.
                                    String frameBody = String.format("<html><body><iframe width=\"100%%\" height=\"100%%\" src=\"%s\" frameborder=\"0\" title=\"Aerolingo Video Player\" allow=\"accelerometer;  autoplay; encrypted-media; gyroscope;\" allowfullscreen></iframe></body></html>", resource.source.replace("watch?v=", "embed/"));
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                                    webView.loadData(frameBody, "text/html", "utf-8");
                                    webView.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    this.showWarningImage();
                                    e.printStackTrace();
                                }
                                break;

                            case URL:
                                try {
                                    webView.loadUrl(resource.source);
                                    webView.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    this.showWarningImage();
                                    e.printStackTrace();
                                }
                                break;

                            case IMAGE:
                                try {
                                    // Any owner other than that literal selects a per-data-set
                                    // folder, filesDir/<folder>/resources/<source>. Otherwise the
                                    // path is filesDir/resources/<source>.
                                    String path = resource.owner != null && !resource.owner.equals("ARSim Lessons") ?
                                            String.format("%s/%s/resources/%s", getContext().getFilesDir(), PlaneEnglish.dataStore.findInstitution(resource.owner).folder, resource.source) :
                                            String.format("%s/resources/%s", getContext().getFilesDir(), resource.source);

                                    File imageFile = new File(path);
                                    Glide.with(this).load(imageFile).into(imageView);
                                    imageView.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    this.showWarningImage();
                                    e.printStackTrace();
                                }
                                break;

                            case AUDIO:
                                try {
                                    // Audio and PDF paths come from SpeechState.resourcePaths under the
                                    // currentKey prefix before the first dot, not from the
                                    // referent.
                                    String audioFilePath = SpeechState.resourcePaths.get(quizItem.hint.substring(0, quizItem.hint.indexOf(".")));
                                    audioPlayer.setAudioTarget(Uri.parse(audioFilePath));
                                    audioPlayer.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    this.showWarningImage();
                                    e.printStackTrace();
                                }
                                break;

                            case PDF:
                                try {
                                    //NOTE: each PDF file is associated with referene
                                    String pdfFilePath = SpeechState.resourcePaths.get(quizItem.hint.substring(0, quizItem.hint.indexOf(".")));

                                    // Any PDF opened before is released in the same order as in
                                    // onDestroy. pageIndex goes back to -1 so goToNextPage opens
                                    // page 0.
                                    if (currentPage != null) {
                                        currentPage.close();
                                        currentPage = null;
                                    }
                                    if (pdfRenderer != null) {
                                        pdfRenderer.close();
                                    }
                                    if (pdfDescriptor != null) {
                                        pdfDescriptor.close();
                                    }
                                    pageIndex = -1;

                                    pdfFile = new File(pdfFilePath);
                                    // A missing file makes ParcelFileDescriptor.open throw
                                    // FileNotFoundException, and a null path from resourcePaths
                                    // makes new File throw NullPointerException; the catch below
                                    // handles both.
                                    pdfDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                                    pdfRenderer = new PdfRenderer(pdfDescriptor);
                                    pageCount = pdfRenderer.getPageCount();

                                    // renderPage catches its own errors, so the controls below are
                                    // still wired and shown even if the first page fails.
                                    goToNextPage();

                                    previousButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            goToPreviousPage();
                                        }
                                    });

                                    nextButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            goToNextPage();
                                        }
                                    });

                                    controlLayout.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    this.showWarningImage();
                                    e.printStackTrace();
                                }
                                break;

                            default:
                                break;
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves lessonContent null, so onViewCreated shows nothing. The system recreates the fragment
     * through this constructor.
     */
    public ResourceElementFragment() {
    }

    /**
     * Fetches a remote PDF: doInBackground opens the stream on a worker thread, and onPostExecute,
     * on the main thread, hands it to pdfView or shows the warning image.
     */
    class StreamLoadTask extends AsyncTask {

        /**
         * Returns a buffered stream only for an HTTP 200 response. Other codes disconnect and
         * return null, and an IOException, including a malformed URL, also returns null. On
         * success the connection stays open because pdfView still reads from the stream.
         */
        protected InputStream openStream(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() == 200) {
                    return new BufferedInputStream(connection.getInputStream());
                }
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showStream(InputStream stream) {
            // A null stream means the fetch failed. pdfView is hidden here because
            // showWarningImage does not hide it.
            if (stream == null) {
                pdfView.setVisibility(View.GONE);
                showWarningImage();
                return;
            }
            pdfView.fromStream(stream).load();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute receives a String[] as its whole varargs array, so params is that String[]
            // and the cast holds.
            return this.openStream((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.showStream((InputStream) result);
        }
    }
}
