/*
 * Singleton-scoped store that maps image ids to a starred flag and can list the ids currently
 * starred.
 */
package com.norbezo.chiveon;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.api.Scope;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.utils.JarvisDataStore;

import java.util.ArrayList;
import java.util.Map;

@EBean(scope = Scope.Singleton)
public class ImageStore extends JarvisDataStore<Integer, Boolean> {

    public void setGalleryStar(ImageProvider.Image image, boolean star){
        // Overwrites any earlier flag for the same id, so unstarring stores false rather than
        // removing the entry.
        put(image.getId(), star);
    }
    
    /**
     * return a list of ids of the currently starred images 
     */
    public ArrayList<Integer> getStarredImageIds(){
        ArrayList<Integer> list = new ArrayList<Integer>();
        // Entries stored as false are skipped, so the result holds only ids whose flag is true, in
        // the map's iteration order.
        for(Map.Entry<Integer, Boolean> entry : data.entrySet()){
            if(entry.getValue()){
                list.add(entry.getKey());
            }           
        }
        
        return list;
    }
}
