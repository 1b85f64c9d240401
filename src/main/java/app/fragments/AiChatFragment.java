/*
 * Runs a chat screen that sends a typed or example question, with earlier stored questions, to the
 * Firebase callable function aviationGPT and shows the questions and replies in a RecyclerView.
 * onCreateView binds the views, then onViewCreated sets up prefs, the speech engine and the click
 * handlers, and sendQuery and onInit depend on that order. The messages list is shared with
 * AiChatAdapter, and chatHistory maps each question to its reply and is saved as JSON in shared
 * preferences. A reply may carry an action title and link, which go into actionTitles and
 * actionLinks keyed by the reply text. PdfLoadTask downloads a PDF off the main thread and opens
 * it at a page number taken from its URL.
 */
package app.fragments;

import app.model.Attributes;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import llc.planeenglish.planeenglish.Adapters.AiChatAdapter;
import llc.planeenglish.planeenglish.MainActivityDashboard;
import llc.planeenglish.planeenglish.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.Volley;

/**
 * Implements OnInitListener so that the TextToSpeech engine built in onViewCreated calls back into
 * onInit here.
 */
public class AiChatFragment extends Fragment implements TextToSpeech.OnInitListener {

    private Context context;
    private EditText inputField;
    private ImageView sendButton;
    private RecyclerView chatList;
    private TextView firstExample;
    private TextView secondExample;
    private TextView thirdExample;
    private TextView fourthExample;
    private LinearLayout examplesLayout;
    private RequestQueue service;
    private String query;
    private LinearLayoutManager layoutManager;

    /**
     * Maps each question to its reply. A question holds an empty reply until the function answers,
     * and at the start of each send the stored JSON copy replaces this map if one exists.
     */
    private HashMap chatHistory = new HashMap<String,String>();
    /**
     * Shared by reference with AiChatAdapter. Each reply is inserted just after the last copy of
     * its question.
     */
    private ArrayList messages = new ArrayList<String>();
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private TextToSpeech speech;
    public PDFView pdfView;
    private AiChatAdapter chatAdapter;
    public ConstraintLayout chatLayout;
    /**
     * Keyed by reply text and filled only when a reply carries both a title and an actionLink.
     * actionTitles below is filled the same way.
     */
    public HashMap actionLinks = new HashMap<String, String>();
    public HashMap actionTitles = new HashMap<String,String>();
    private FirebaseFunctions functions;
    /**
     * The page that PdfLoadTask opens at. loadPdf parses it from the URL, and it keeps its old
     * value when a URL has no page.
     */
    private int pageNumber = 0;
    private ProgressBar progressBar;
    private final int historyLimit = 3;
    private Attributes config;


    /**
     * config.second is sent as system_prompt and config.third as agent_id. The first four of
     * config.entries fill the example prompts. config is kept in the arguments too, so onCreate
     * takes it back when the system recreates the fragment through the no-argument constructor.
     */
    public AiChatFragment(Attributes config){
        this.config = config;
        Bundle arguments = new Bundle();
        arguments.putSerializable("config", config);
        setArguments(arguments);
    }

    public AiChatFragment() {}

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_q_and_a_i, container, false);
        inputField = (EditText) v.findViewById(R.id.user_input);
        sendButton = (ImageView) v.findViewById(R.id.send_message);
        chatList = (RecyclerView) v.findViewById(R.id.chat_list);
        firstExample = (TextView)v.findViewById(R.id.first_example);
        secondExample = (TextView)v.findViewById(R.id.second_example);
        thirdExample = (TextView)v.findViewById(R.id.third_example);
        fourthExample = (TextView)v.findViewById(R.id.fourth_example);
        examplesLayout = (LinearLayout)v.findViewById(R.id.exmaples_layout);
        // Uses the context saved in onAttach, which runs before onCreateView.
        service = Volley.newRequestQueue(context.getApplicationContext());
        functions = FirebaseFunctions.getInstance();
        pdfView = v.findViewById(R.id.webView);
        chatLayout = v.findViewById(R.id.chat_layout);
        progressBar = v.findViewById(R.id.qai_progress);


        return v;
    }

    /**
     * doInBackground opens the stream off the main thread, and onPostExecute passes it to the PDF
     * view on the main thread. The progress bar is shown from onPreExecute until showPdf.
     */
    public class PdfLoadTask extends AsyncTask {
        protected InputStream openStream(String... params){
            String url = params[0];
            try {
                URL urlConnection = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) urlConnection.openConnection();
                int responseCode = conn.getResponseCode();
                // Only a 200 response returns a stream. Any other code, or any exception, gives
                // null.
                if (responseCode == 200) {
                    return new BufferedInputStream(conn.getInputStream());
                } else {
                    return null;
                }
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        protected void showPdf(InputStream input){
            // On null the PDF view keeps what it showed before, but the progress bar is still
            // hidden.
            if (null != input){
                pdfView.fromStream(input).defaultPage(pageNumber).load();

            }
            progressBar.setVisibility(View.GONE);

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String[] that loadPdf passes to execute, so this cast holds for that
            // caller.
            return openStream((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPdf((InputStream)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    public void loadPdf(String url){
        progressBar.setVisibility(View.VISIBLE);
        try {
            // The number is everything after the last page=, so it parses only when page= ends the
            // URL. A URL ending in page=12 sets pageNumber to 12, while page=12&x=1 throws, the
            // exception is swallowed, and pageNumber stays as it was.
            if (url.contains("page=")){
                String pageNo = url.substring(url.lastIndexOf("page="));
                pageNumber = Integer.parseInt(url.substring(url.lastIndexOf("page=")+5));
            }
        } catch (Exception e){

        }
        try {
            // A new task is made on each call because an AsyncTask can run only once. Any
            // exception from execute is swallowed.
            new PdfLoadTask().execute(new String[]{url});
        } catch (Exception e){

        }
    }

    /**
     * Returns false when it hid a visible PDF view and true when nothing was shown.
     */
    public boolean hidePdfView(){
        if (pdfView.getVisibility() == View.VISIBLE){
            pdfView.setVisibility(View.GONE);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends whatever is in query, so callers set query first. The views from onCreateView and
     * prefs from onViewCreated must already exist.
     */
    private void sendQuery() throws JSONException {
        progressBar.setVisibility(View.VISIBLE);
        inputField.getText().clear();
        final Gson gson = new Gson();
        examplesLayout.setVisibility(View.GONE);

        try {

            // When a stored map exists, it replaces the in-memory chatHistory, so questions from
            // earlier sessions go into the history. If parsing fails, the current map is kept.
            if (!prefs.getString(getString(R.string.PREF_AI_CHAT_HISTORY),"").isEmpty()){
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                String history = prefs.getString(getString(R.string.PREF_AI_CHAT_HISTORY),"");
                chatHistory = new Gson().fromJson(history,type);
            }

        } catch (Exception e){

        }

        // The question is added with an empty reply before the call, so it goes into the history
        // that is sent and appears in the list at once.
        chatHistory.put(query, "");
        messages.add(query);
        // asked holds this question for the callback, because query can be overwritten by another
        // send before the reply arrives.
        final String asked = query;

        JSONObject dataObject;
        JSONArray dataArray = new JSONArray();
        // Each question becomes one user-role entry, and replies are not sent. With two stored
        // questions and one new one, history holds three entries in the map's iteration order.
        for (Object m_ : chatHistory.entrySet()) {
            Map.Entry m = (Map.Entry) m_;
            String chatKey = (String)m.getKey();
            String chatVal = (String)m.getValue();
            dataObject = new JSONObject();
            dataObject.put("content",chatKey);
            dataObject.put("role","user");
            dataArray.put(dataObject);
        }
        String d = dataArray.toString();
        Map<String, Object> data = new HashMap<>();
        data.put("query", query);
        data.put("product","ARSim");
        data.put("system_prompt",config.second);
        data.put("agent_id",config.third);
        data.put("history",dataArray);

        // The adapter is built on the first send. Later sends only refresh it, because it shares
        // the messages list.
        if (chatAdapter == null){
            setupChatList();
        } else {
            chatAdapter.notifyDataSetChanged();
        }

        chatList.setVisibility(View.VISIBLE);

        functions.getHttpsCallable("aviationGPT")
             .call(data)
             .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                 @Override
                 public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                     progressBar.setVisibility(View.GONE);
                     // On success the reply text is read from data.text in the result. Any missing
                     // key or wrong type throws inside the try, and the question keeps its empty
                     // reply.
                     if (task.isSuccessful()) {
                         Map<String,Object> dataMap = null;
                         try {
                             HttpsCallableResult result = task.getResult();
                             Map result_obj = (Map)result.getData();
                             dataMap = (Map) result_obj.get("data");
                             String text = (String)dataMap.get("text");
                             // The optional nested data holds title and actionLink, each a map
                             // with a stringValue entry. The action is stored only when both are
                             // present.
                             if (dataMap.get("data") == null  || !(dataMap.get("data") instanceof HashMap)){

                             } else {
                                 HashMap actionObj = (HashMap) dataMap.get("data");
                                 if (actionObj.get("title") == null || actionObj.get("actionLink") == null){

                                 } else {
                                     HashMap titleObj = (HashMap) actionObj.get("title");
                                     HashMap linkObj = (HashMap) actionObj.get("actionLink");
                                     String titleStr = titleObj.get("stringValue").toString();
                                     String linkStr = linkObj.get("stringValue").toString();
                                     actionTitles.put(text, titleStr);
                                     actionLinks.put(text, linkStr);
                                 }
                             }

                             // The reply replaces the empty placeholder and the whole map is saved
                             // as JSON. apply writes asynchronously.
                             chatHistory.put(asked,text);
                             // Inserting after lastIndexOf(asked) keeps the reply under its
                             // question even when other messages came in meanwhile. For example,
                             // messages [a, b] with asked a becomes [a, reply, b].
                             messages.add(messages.lastIndexOf(asked) + 1, text);
                             String json = gson.toJson(chatHistory);
                             prefs.edit().putString(getString(R.string.PREF_AI_CHAT_HISTORY),json).apply();

                             chatAdapter.notifyDataSetChanged();
                             chatList.smoothScrollToPosition(messages.size() - 1);
                         } catch (Exception e){
                             dataMap = null;
                         }
                     } else {
                         // On failure the question is removed from both chatHistory and messages,
                         // and the error text is shown if there is one.
                         Exception e = task.getException();
                         chatHistory.remove(asked);
                         messages.remove(messages.lastIndexOf(asked));
                         chatAdapter.notifyDataSetChanged();
                         if (e != null) {
                             Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                         }
                     }
                 }
             });
    }

    /**
     * Called once, from sendQuery. The adapter also receives this fragment.
     */
    private void setupChatList(){
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        chatAdapter = new AiChatAdapter(context, messages, this);
        chatList.setLayoutManager(layoutManager);
        chatList.setAdapter(chatAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Casts the host to MainActivityDashboard and hides the back button that onViewCreated
        // showed.
        MainActivityDashboard a = (MainActivityDashboard)this.getActivity();
        a.hideBackButton();
        stopSpeech();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the request queue made in onCreateView and releases the speech engine made in
        // onViewCreated. Both are made again each time the view is built.
        service.stop();
        speech.shutdown();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (Attributes) getArguments().getSerializable("config");
    }

    public void speak(String text) {
        // Any current speech is cut off. QUEUE_FLUSH also drops queued text, and the text itself
        // is used as the utterance ID.
        if (speech.isSpeaking()) {
            speech.stop();
        }

        Bundle params = new Bundle();
        // Plays on the music stream at half volume.
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,0.5f);
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, params, text);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Speech stops when the fragment leaves the screen, but the engine stays alive until
        // onDestroyView.
        stopSpeech();
    }

    public void stopSpeech(){
        // speech is null before onViewCreated, so this check lets onStop and onDestroy call
        // stopSpeech at any point.
        if (speech != null) {
            if (speech.isSpeaking()) {
                speech.stop();
            }
        }
    }

    @Override
    public void onInit(int status) {
        // The rate is stored as a string and parsed, so a value of "1.0" gives normal speed. This
        // relies on prefs, which onViewCreated assigns just after it creates the engine.
        String speechRate = prefs.getString(getString(R.string.PREF_SPEECH_RATE_KEY),getString(R.string.PREF_DEFAULT_SPEECH_RATE_NORMAL));
        speech.setSpeechRate(Float.parseFloat(speechRate));
        String effectsPref = prefs.getString(getString(R.string.PREF_ATC_EFFECTS_KEY),getString(R.string.PREF_ATC_EFFECTS_DEFAULT));
        // Any effects setting other than none lowers the pitch to 0.8.
        if (!effectsPref.equals("none")){
            speech.setPitch(0.8f);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        MainActivityDashboard a = (MainActivityDashboard)this.getActivity();
        a.showBackButton();
        // Created here because it needs the attached context. onInit runs once the engine is
        // ready.
        speech = new TextToSpeech(context,this);
        prefs = context.getSharedPreferences(getString(R.string.PE_PREFERENCES),Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        AiChatFragment fragment = this;

        // Example slot i shows entry i with a dash in front, or is hidden when config has i or
        // fewer entries. Two entries show the first two slots and hide the other two.
        if (config.entries.size() > 0){
            firstExample.setText("-"+config.entries.get(0));
        }else {
            firstExample.setVisibility(View.GONE);
        }
        if (config.entries.size() > 1){
            secondExample.setText("-"+config.entries.get(1));
        }else {
            secondExample.setVisibility(View.GONE);
        }
        if (config.entries.size() > 2){
            thirdExample.setText("-"+config.entries.get(2));
        }else {
            thirdExample.setVisibility(View.GONE);
        }
        if (config.entries.size() > 3){
            fourthExample.setText("-"+config.entries.get(3));
        }else {
            fourthExample.setVisibility(View.GONE);
        }
        // Empty input is ignored. Otherwise speech stops and the text is sent, and JSON errors are
        // rethrown as unchecked exceptions.
        sendButton.setOnClickListener(view1 -> {
            if (inputField.getText() != null && !inputField.getText().toString().isEmpty()){
                query = inputField.getText().toString();
                try {
                    fragment.stopSpeech();
                    fragment.sendQuery();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Example clicks send the entry text without the dash. A hidden slot cannot be clicked, so
        // its index always exists here.
        firstExample.setOnClickListener(view1 -> {
            query = (String) config.entries.get(0);
            try {
                fragment.sendQuery();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        secondExample.setOnClickListener(view1 -> {
            query = (String) config.entries.get(1);
            try {
                fragment.sendQuery();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        thirdExample.setOnClickListener(view1 -> {
            query = (String) config.entries.get(2);
            try {
                fragment.sendQuery();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        fourthExample.setOnClickListener(view1 -> {
            query = (String) config.entries.get(3);
            try {
                fragment.sendQuery();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
