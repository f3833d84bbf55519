/*
 * A HashMap copied once from a SharedPreferences file at open(). put and remove then commit each
 * change to the file before they update memory, so entries outlast the process, and a later open()
 * of the same name reads the latest commits.
 */
package com.calrolin.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A map loaded from the SharedPreferences file of its name; put and remove write through to it.
 */
public class PersistentMap<K, V> extends HashMap<K, V> {
	private final SharedPreferences prefs;

	private PersistentMap(SharedPreferences prefs, Map<K, V> stored) {
		super(stored);
		this.prefs = prefs;
	}

	@SuppressWarnings("unchecked")
	public static PersistentMap<String, String> open(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return new PersistentMap<String, String>(prefs, (Map<String, String>) prefs.getAll());
	}

	@Override
	public V put(K key, V value) {
		// Key and value are stored through String.valueOf, so a null becomes the text null.
		// commit() writes synchronously before the in-memory map changes.
		prefs.edit().putString(String.valueOf(key), String.valueOf(value)).commit();
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		prefs.edit().remove(String.valueOf(key)).commit();
		return super.remove(key);
	}
}
