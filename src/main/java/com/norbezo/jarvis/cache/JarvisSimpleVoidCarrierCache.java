/*
 * A carrier cache that keeps nothing: contains is always false, get always returns null, and put
 * and clear do nothing, so every lookup misses.
 */
package com.norbezo.jarvis.cache;

public class JarvisSimpleVoidCarrierCache extends JarvisSimpleCarrierCache{

	public JarvisSimpleVoidCarrierCache(int type) {
		super(null, type, 0.0f);
	}

	@Override
	public boolean contains(JarvisDecodeCarrier carrier) {
		return false;
	}

	@Override
	public JarvisDecodeCarrier get(JarvisDecodeCarrier carrier) {
		return null;
	}

	@Override
	public void put(JarvisDecodeCarrier carrier, boolean onlyDisk) {
		/*NOP*/
	}

	@Override
	public void clear() {
		/*NOP*/
	}
}
