/*
 * Builds a text-to-speech request address from a text and a language code.
 */
package com.solnolia.app.googleread.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The translate text-to-speech address that speaks a text in a language.
 */
public class TtsUrlBuilder {

    private static final String TTS_URL = "http://translate.google.com/translate_tts?ie=UTF-8&tl=";

    public static String build(String text, String language) {
        try {
            // Underscores become hyphens, so a locale such as en_US is sent as en-US; only the
            // text is percent-encoded, as UTF-8.
            return TTS_URL + language.replace('_', '-') + "&q=" + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
