/*
 * Keeps a bounded map in insertion order: keys lists the entries from the oldest to the newest,
 * and values holds the data. Every add() keeps the two in step by trimming from the front of keys.
 * Index reads and iteration both go through keys, so they follow that order.
 */
package com.norbezo.jarvis.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A map that keeps at most max entries: adding past max drops the oldest one. Entries are read by
 * their insertion order, e.g. get(size() - 1) is the newest value; iterating gives the values from
 * the oldest to the newest.
 */
public class CircularHashMap<K, V> implements Iterable<V>, Serializable {
	private static final long serialVersionUID = -2868297406343637514L;

	private final int max;
	private final ArrayList<K> keys = new ArrayList<K>();
	private final HashMap<K, V> values = new HashMap<K, V>();

	public CircularHashMap(int max) {
		this.max = max;
	}

	/**
	 * Adding a key already present replaces its value and makes it the newest entry.
	 */
	public void add(K key, V value) {
		// Removing the key first moves a repeated key to the end instead of listing it twice; with
		// max 3 and keys a, b, c, add(a) gives b, c, a.
		if (values.containsKey(key))
			keys.remove(key);
		values.put(key, value);
		keys.add(key);

		// A loop rather than a single check also covers max below 1: with max 0 every add leaves
		// the map empty.
		while (keys.size() > max)
			values.remove(keys.remove(0));
	}

	public V get(int index) {
		return values.get(keys.get(index));
	}

	public int size() {
		return keys.size();
	}

	@Override
	public Iterator<V> iterator() {
		final Iterator<K> it = keys.iterator();

		return new Iterator<V>() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public V next() {
				return values.get(it.next());
			}
		};
	}
}
