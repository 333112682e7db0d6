/*
 * Singleton store mapping gallery ids to a starred flag. Stars are set per gallery, and the
 * starred ids are collected by scanning every stored entry.
 */
package com.norbezo.chiveon;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;
import com.norbezo.chiveon.provider.TheChive;
import com.norbezo.jarvis.utils.JarvisDataStore;

import java.util.ArrayList;
import java.util.Map;

@EBean(scope = Scope.Singleton)
public class GalleryStore extends JarvisDataStore<Integer, Boolean> {

	public void setGalleryStar(TheChive.Gallery gallery, boolean star) {

		put(gallery.getId(), star);

	}

	public ArrayList<Integer> getStarredGalleryIds() {

		ArrayList<Integer> res = new ArrayList<Integer>();

		// Galleries unstarred with false stay stored but are left out, and the order follows the
		// map's iteration.
		for (Map.Entry<Integer, Boolean> e : data.entrySet()) {

			if (e.getValue().booleanValue()) {

				res.add(e.getKey());

			}

		}

		return res;

	}

}
