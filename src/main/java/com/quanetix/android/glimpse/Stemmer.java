package com.quanetix.android.glimpse;

import opennlp.tools.stemmer.PorterStemmer;

import java.util.Locale;

/** Porter stem of a word, for Glimpse look-ups. */
public class Stemmer {
	private final String stem;

	public Stemmer(String word) {
		stem = new PorterStemmer().stem(word.toLowerCase(Locale.US));
	}

	public String toString() {
		return stem;
	}
}
