/*
 * Holds request parameters and writes them as a URL-encoded form string, or reads such a string
 * back. HttpClient uses toUrl both for the GET query and for the POST body.
 */
package com.calrolin.android.model;

import com.calrolin.android.utils.Cutil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in the order they were added; toUrl and parse turn them into "k=v&k=v" and
 * back, URL-encoded.
 */
public class Params {
	/**
	 * LinkedHashMap keeps insertion order, so toUrl writes keys in the order they were added;
	 * adding a key again replaces its value but keeps its first place.
	 */
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public Params() {
	}

	/**
	 * putAll follows the HashMap's iteration order, which is not the order its values were put in.
	 */
	public Params(HashMap<String, String> values) {
		map.putAll(values);
	}

	public void addParameter(String key, String value) {
		map.put(key, value);
	}

	public Map<String, String> getMap() {
		return map;
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * A null value is written as an empty one.
	 */
	public String toUrl() {
		StringBuilder url = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// The & goes before every pair but the first, e.g. a=1 and b="x y" give a=1&b=x+y.
			if (url.length() > 0) {
				url.append('&');
			}
			url.append(Cutil.urlEncode(entry.getKey())).append('=')
					.append(Cutil.urlEncode(entry.getValue() == null ? "" : entry.getValue()));
		}
		return url.toString();
	}

	public static Params parse(String url) {
		Params params = new Params();
		// Empty pieces from && or a trailing & are skipped. A piece with no = gets an empty value,
		// and only the first = splits, so "a&b=1=2" parses to a="" and b="1=2".
		for (String pair : url.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				params.addParameter(decode(eq < 0 ? pair : pair.substring(0, eq)),
						eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
