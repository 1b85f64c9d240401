package com.google.firebase.functions;

import android.net.Uri;

import com.google.firebase.LocalBackend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import llc.planeenglish.planeenglish.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the two cloud callables the app names, computed on the device from the request.
 * The AI service behind "aviationGPT" can't be had: the reply is put together from the request's
 * query (an ATC readback or request is checked word by word against the expected words; an
 * instruction is passed on; a chat question is answered from its topic's material, with a link
 * to the page it comes from, else with its key terms). "tts" gives a WAV
 * (8 kHz, 8-bit, mono) of one tone per word, its length following the words and the rate, its
 * height the voice and the pitch (semitones), as the map of byte values the caller decodes.
 */
final class LocalCallables {
    private static final Pattern TALKING_WITH = Pattern.compile("talking with (.+?)\\. The pilot is expected to respond with: '(.*)' and ", Pattern.DOTALL);
    private static final Pattern TRANSCRIPTION = Pattern.compile("The transcription of the pilot's response is: '(.*)'\\. Respond", Pattern.DOTALL);
    private static final Pattern INSTRUCTIONS = Pattern.compile("issue these instructions, as written here: (.*)", Pattern.DOTALL);
    private static final Set<String> COMMON_WORDS = new HashSet<>(Arrays.asList(
            "what", "when", "where", "which", "does", "should", "would", "could", "about", "there",
            "their", "have", "with", "that", "this", "from", "your", "into", "then", "than", "them", "they"));
    private static final int SAMPLE_RATE = 8000;

    private LocalCallables() {}

    static Map<String, Object> aviationGpt(Map<String, Object> request) {
        String query = request.get("query") == null ? "" : request.get("query").toString();
        String systemPrompt = request.get("system_prompt") == null ? "" : request.get("system_prompt").toString();
        String text;
        Matcher atc = TALKING_WITH.matcher(query);
        Matcher instructions = INSTRUCTIONS.matcher(query);
        if (atc.find()) {
            String callsign = atc.group(1).startsWith("an aircraft with an unclear callsign") ? "Aircraft calling" : atc.group(1);
            Matcher heard = TRANSCRIPTION.matcher(query);
            if (!heard.find()) {
                text = callsign + ", no reply received, how do you read?";
            } else {
                Set<String> heardWords = new HashSet<>(words(heard.group(1)));
                List<String> missing = new ArrayList<>();
                for (String word : new LinkedHashSet<>(words(atc.group(2))))
                    if (!heardWords.contains(word)) missing.add(word);
                boolean readback = systemPrompt.toLowerCase(Locale.US).contains("read back");
                text = callsign + ", " + (missing.isEmpty() ? (readback ? "readback correct." : "roger.")
                        : "say again " + String.join(" ", missing) + ".");
            }
        } else if (instructions.find()) {
            text = "Request not fully understood. " + instructions.group(1).trim();
        } else {
            Set<String> terms = new LinkedHashSet<>();
            for (String word : words(query))
                if (word.length() > 3 && !COMMON_WORDS.contains(word) && terms.size() < 5) terms.add(word);
            Map<String, Object> answer = fromMaterial(String.valueOf(request.get("agent_id")), terms);
            if (answer != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("data", answer);
                return result;
            }
            int asked = request.get("history") instanceof List ? ((List<?>) request.get("history")).size() : 1;
            text = String.format(Locale.US, "You asked: \"%s\" (question %d of this conversation). No AI model is connected here, so this reply only gathers the key terms of your question: %s.",
                    query.trim(), Math.max(asked, 1), terms.isEmpty() ? "none found" : String.join(", ", terms));
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("text", text);
        Map<String, Object> result = new HashMap<>();
        result.put("data", payload);
        return result;
    }

    /**
     * The answer from the topic's material (stubs/data/ai/<agent_id>.json: a title and its pages):
     * the sentences of the page sharing most terms with the question, those sentences that share
     * any, with a link to that page of the material's PDF, which the local server makes from the
     * same file. Null when the topic has no material or no page shares a term.
     */
    private static Map<String, Object> fromMaterial(String agent, Set<String> terms) {
        JSONObject material;
        JSONArray pages;
        try (InputStream in = LocalBackend.openSeed("ai/" + agent + ".json")) {
            if (in == null) return null;
            material = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            pages = material.getJSONArray("pages");
        } catch (Exception e) {
            return null;
        }
        int bestPage = -1, bestCount = 0;
        List<String> best = new ArrayList<>();
        for (int page = 0; page < pages.length(); page++) {
            List<String> matching = new ArrayList<>();
            int count = 0;
            for (String sentence : pages.optString(page).split("(?<=\\.)\\s+")) {
                int shared = 0;
                for (String word : new HashSet<>(words(sentence))) if (terms.contains(word)) shared++;
                if (shared > 0) matching.add(sentence);
                count += shared;
            }
            if (count > bestCount) {
                bestPage = page;
                bestCount = count;
                best = matching;
            }
        }
        if (bestPage < 0) return null;
        Uri server = Uri.parse(LocalBackend.context().getString(R.string.PREF_LICENSES_ENDPOINT));
        Map<String, Object> title = new HashMap<>();
        title.put("stringValue", material.optString("title") + ", page " + (bestPage + 1));
        Map<String, Object> link = new HashMap<>();
        link.put("stringValue", server.getScheme() + "://" + server.getEncodedAuthority() + "/material/" + agent + ".pdf?page=" + bestPage);
        Map<String, Object> action = new HashMap<>();
        action.put("title", title);
        action.put("actionLink", link);
        Map<String, Object> payload = new HashMap<>();
        payload.put("text", String.join(" ", best));
        payload.put("data", action);
        return payload;
    }

    static Map<String, Object> tts(Map<String, Object> request) {
        String text = request.get("text") == null ? "" : request.get("text").toString();
        double rate = Math.max(0.25, Math.min(4.0, number(request.get("rate"), 1.0)));
        double pitch = Math.max(-20.0, Math.min(20.0, number(request.get("pitch"), 0.0)));
        double base = (150 + Math.floorMod(String.valueOf(request.get("voice")).hashCode(), 100)) * Math.pow(2, pitch / 12);

        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            double frequency = base * (1 + 0.1 * Math.floorMod(word.hashCode(), 5));
            int length = (int) ((0.08 + 0.06 * word.length()) / rate * SAMPLE_RATE), gap = (int) (0.05 / rate * SAMPLE_RATE);
            for (int i = 0; i < length; i++) {
                double fade = Math.min(1.0, Math.min(i, length - i) / (0.01 * SAMPLE_RATE));
                samples.write((int) (128 + 60 * fade * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
            }
            for (int i = 0; i < gap; i++) samples.write(128);
        }
        byte[] wav = wav(samples.toByteArray());

        Map<String, Object> audioContent = new HashMap<>();
        for (int i = 0; i < wav.length; i++) audioContent.put(String.valueOf(i), wav[i] & 0xFF);
        Map<String, Object> payload = new HashMap<>();
        payload.put("audioContent", audioContent);
        Map<String, Object> result = new HashMap<>();
        result.put("data", payload);
        return result;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.US).split("[^a-z0-9]+"))
            if (!word.isEmpty()) words.add(word);
        return words;
    }

    private static double number(Object value, double otherwise) {
        try {
            return Double.parseDouble(value.toString().replace("f", ""));
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** The samples behind a 44-byte PCM WAV header. */
    private static byte[] wav(byte[] samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        littleEndian(out, 36 + samples.length, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        littleEndian(out, 16, 4);
        littleEndian(out, 1, 2);            // PCM
        littleEndian(out, 1, 2);            // mono
        littleEndian(out, SAMPLE_RATE, 4);
        littleEndian(out, SAMPLE_RATE, 4);  // bytes per second
        littleEndian(out, 1, 2);            // bytes per frame
        littleEndian(out, 8, 2);            // bits per sample
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        littleEndian(out, samples.length, 4);
        out.write(samples, 0, samples.length);
        return out.toByteArray();
    }

    private static void littleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xFF);
    }
}
