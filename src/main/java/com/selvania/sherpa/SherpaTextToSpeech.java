/*
 * A text-to-speech engine that also carries a string of words, set at construction and replaceable
 * through setWords, so the text travels with the engine.
 */
package com.selvania.sherpa;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class SherpaTextToSpeech extends TextToSpeech {

	private String words;
	
	public SherpaTextToSpeech(Context context, OnInitListener listener, String theWords) {
		super(context, listener);
		words = theWords;
	}
	
	public String getWords() {
		return words;
		
	}
	
	public void setWords(String value) {
		words = value;
	}
}
