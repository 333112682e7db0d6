/*
 * Wraps one compiled, flag-laden pattern and its matcher over a given text.
 */
package com.norbezo.chiveon;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a pattern over a whole HTML page, ignoring case and letting "." span lines.
 */
public class Regex {

	private Matcher matcher;

	public Regex(String text, String pattern) {
		// MULTILINE makes ^ and $ match at every line break.
		matcher = Pattern.compile(pattern,
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(text);
	}

	public Matcher getMatcher() {
		return matcher;
	}

}
