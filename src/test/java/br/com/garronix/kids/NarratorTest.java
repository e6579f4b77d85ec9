/*
 * Checks what Narrator reports once the speech engine has initialised (a failed init, no pt-BR
 * language, or a current pt-BR voice that needs the network) and whether it still speaks in the
 * first and last cases.
 */
package br.com.garronix.kids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NarratorTest {
    private static final Locale BRAZIL = new Locale("pt", "BR");

    /**
     * Makes a Narrator with a listener that ignores events, takes the engine it just created as
     * the last instance, optionally sets its current voice, then fires the init callback with the
     * given result.
     */
    private static Narrator started(int result, Voice current) {
        Narrator narrator = new Narrator(RuntimeEnvironment.getApplication(), (id, event, start, end) -> {});
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (current != null) tts.setVoice(current);
        shadowOf(tts).getOnInitListener().onInit(result);
        return narrator;
    }

    @Test
    public void statusTellsWhySpeechIsMissingOrNeedsTheNetwork() {
        // A failed init reports unavailable and refuses to speak.
        Narrator failed = started(TextToSpeech.ERROR, null);
        assertEquals("unavailable", failed.status());
        assertFalse(failed.speak("Oi", 1f, "a", false));
        // A working engine without pt-BR reports missing-language.
        assertEquals("missing-language", started(TextToSpeech.SUCCESS, null).status());

        Voice network = new Voice("rede", BRAZIL, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Collections.emptySet());
        ShadowTextToSpeech.addLanguageAvailability(BRAZIL);
        ShadowTextToSpeech.addVoice(network);
        // A current network voice still speaks but is reported as ready-network-voice.
        Narrator remote = started(TextToSpeech.SUCCESS, network);
        assertEquals("ready-network-voice", remote.status());
        assertTrue(remote.speak("Oi", 1f, "b", false));
    }
}
