/*
 * Speaks Brazilian Portuguese text through Android's TextToSpeech engine. The engine starts
 * asynchronously: onInit later sets the language, picks the best offline pt-BR voice and publishes
 * a status string. Until that status starts with "ready", speak and stop do nothing. Once
 * initialised, utterance progress is passed to the Listener as short event names tagged with the
 * caller's utterance id.
 */
package br.com.garronix.kids;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.Locale;

final class Narrator {
    /**
     * Event is "start", "end", "error", "stop" or "word"; start and end are character offsets only
     * for "word" and 0 otherwise.
     */
    interface Listener { void onEvent(String id, String event, int start, int end); }

    private static final Locale PT_BR = new Locale("pt", "BR");
    private final TextToSpeech tts;
    private final Listener listener;
    /**
     * Moves from "loading" to "unavailable", "missing-language", "ready" or "ready-network-voice";
     * volatile because it is written in the init callback and read by callers.
     */
    private volatile String status = "loading";

    Narrator(Context context, Listener listener) {
        this.listener = listener;
        tts = new TextToSpeech(context.getApplicationContext(), this::onInit);
    }

    private void onInit(int result) {
        if (result != TextToSpeech.SUCCESS) {
            status = "unavailable";
            return;
        }
        int language = tts.setLanguage(PT_BR);
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            status = "missing-language";
            return;
        }
        Voice selected = null;
        try {
            // A null voice set or an engine exception lands in the catch, which leaves no voice
            // selected. Among local pt-BR voices the highest getQuality wins, and a tie keeps the
            // first one found.
            for (Voice voice : tts.getVoices()) {
                Locale locale = voice.getLocale();
                if (PT_BR.getLanguage().equals(locale.getLanguage()) && "BR".equals(locale.getCountry())
                        && !voice.isNetworkConnectionRequired()
                        && (selected == null || voice.getQuality() > selected.getQuality())) {
                    selected = voice;
                }
            }
        } catch (RuntimeException ignored) {}
        if (selected != null) tts.setVoice(selected);
        // With no voice picked, the engine's current voice decides the status;
        // "ready-network-voice" still allows speech, since speak checks only the "ready" prefix.
        status = selected != null || voiceIsLocal() ? "ready" : "ready-network-voice";
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { listener.onEvent(id, "start", 0, 0); }
            @Override public void onDone(String id) { listener.onEvent(id, "end", 0, 0); }
            @Override public void onError(String id) { listener.onEvent(id, "error", 0, 0); }
            @Override public void onStop(String id, boolean interrupted) { listener.onEvent(id, "stop", 0, 0); }
            // Start and end index into the text actually passed to speak, which may be the
            // 3000-char truncation.
            @Override public void onRangeStart(String id, int start, int end, int frame) {
                listener.onEvent(id, "word", start, end);
            }
        });
    }

    private boolean voiceIsLocal() {
        try {
            Voice active = tts.getVoice();
            return active != null && !active.isNetworkConnectionRequired();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    String status() { return status; }

    boolean speak(String text, float rate, String id, boolean append) {
        if (!status.startsWith("ready") || text == null) return false;
        // Longer text is cut at 3000 chars rather than rejected.
        String clean = text.length() > 3000 ? text.substring(0, 3000) : text;
        // Clamped to 0.5 to 1.6, so 2.0 becomes 1.6 and 0.2 becomes 0.5.
        tts.setSpeechRate(Math.max(0.5f, Math.min(1.6f, rate)));
        Bundle options = new Bundle();
        options.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        // QUEUE_FLUSH drops anything queued or playing, while append adds after it; the id is
        // returned in every progress event.
        return tts.speak(clean, append ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, options, id)
                == TextToSpeech.SUCCESS;
    }

    void stop() { if (status.startsWith("ready")) tts.stop(); }

    /**
     * Does not change status, so status() can still report ready afterwards.
     */
    void shutdown() { tts.shutdown(); }
}
