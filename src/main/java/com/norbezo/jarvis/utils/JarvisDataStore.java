/*
 * Persists a HashMap with Java serialisation in the app's private files. init() reads the map
 * back, and each put() rewrites the whole file. Each subclass gets its own file, because the file
 * name is the runtime class name.
 */
package com.norbezo.jarvis.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * A map kept across restarts in a private app file named after the store's class. mContext must
 * be set before init() runs.
 */
public class JarvisDataStore<K, V> {

	protected Context mContext;
	protected HashMap<K, V> data = new HashMap<K, V>();

	/**
	 * Loads the saved map. A missing or unreadable file leaves the map empty.
	 */
	@SuppressWarnings("unchecked")
	protected void init() {
		try (ObjectInputStream in = new ObjectInputStream(mContext.openFileInput(getFileName()))) {
			data = (HashMap<K, V>) in.readObject();
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			// Any other failure, such as a file that no longer deserialises, is logged and the map
			// stays empty.
			e.printStackTrace();
		}
	}

	/**
	 * Stores the value and saves the whole map.
	 */
	public void put(K key, V value) {
		data.put(key, value);

		// MODE_PRIVATE overwrites the file, so the newest map replaces the saved one; a failed
		// write is only logged and the value stays in memory.
		try (ObjectOutputStream out = new ObjectOutputStream(mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE))) {
			out.writeObject(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getFileName() {
		return getClass().getName();
	}
}
