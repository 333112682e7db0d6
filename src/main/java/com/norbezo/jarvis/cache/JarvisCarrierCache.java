package com.norbezo.jarvis.cache;

import android.content.Context;
import android.os.Environment;

import com.jakewharton.DiskLruCache;
import com.norbezo.jarvis.utils.JarvisMemUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Disk store for JarvisDecodeCarrier objects, built on DiskLruCache with one value per key and
 * written with Java serialization.
 */
public class JarvisCarrierCache {

    private static final String TAG = "JarvisCarrierCache";

    // 3pp Disk Cache
    private DiskLruCache mDiskCache;
    // Disk Default Size
    private static final int DISK_DEFAULT_SIZE = 1024 * 1024 * 2;
    // Disk Cache directory
    private File diskCacheDir;
    // Max Disk Cache Size
    private int diskCacheSize;
    // Disk Cache Version
    private static final int APP_VERSION = 1;
    // Disk Cache number of values per key
    private static final int VALUE_COUNT = 1;

    /**
     * Set by getDiskCacheDir. The constructor reads it to pick the size, so the directory must be
     * resolved first.
     */
    private boolean externalCache = false;

    /**
     * Basic Jarvis Cache Implementation - its mission is to store the decode carriers on disk
     * for the later usages.
     *
     * The cache will be created on the currentApplication's external storage if available,
     * otherwise it'll be create on the Application's cache dir. The given maximum size is only
     * used for the external cache.
     *
     * @param ctx     Original {@code Context} - Application Context is preferred to save memory leaks.
     * @param diskCacheName   Cache subdir's name
     * @param maxSize   Max size of the external disk cache
     */
    public JarvisCarrierCache(Context ctx, String diskCacheName, int maxSize){
        // Creates a new subdirectory in Application's Default cache dir.
        this.diskCacheDir = getDiskCacheDir(ctx, diskCacheName);

        // Be sure it's a valid dir
        if(!diskCacheDir.isDirectory())
            diskCacheDir.mkdirs();


        // Internal storage always gets DISK_DEFAULT_SIZE, 1024 * 1024 * 2 = 2,097,152 bytes.
        // maxSize applies only to the external cache.
        this.diskCacheSize = externalCache ? maxSize : DISK_DEFAULT_SIZE;

        // Opening failures are only printed here; the cache stays closed and each call tries
        // to open it again.
        try {
            openDiskCache();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void openDiskCache() throws IOException {

        // DiskLruCache discards existing entries when APP_VERSION differs from the one on disk.
        // Finally Creates the Cache Object
        this.mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
    }

    private boolean writeCarrierToFile(JarvisDecodeCarrier data, DiskLruCache.Editor entry) throws IOException, FileNotFoundException {
        // Get a stream pointing to the file pointed by this editor
        ObjectOutputStream oos = null;
        // A copy made by cloneForSave is written, never the caller's object. getCarrier reverses
        // this with restoreAfterSave.
        data = JarvisDecodeCarrier.cloneForSave(data);
        boolean result = false;
        try {
            // Index 0 is the only value slot, since VALUE_COUNT is 1.
            oos = new ObjectOutputStream(entry.newOutputStream(0));
            // Writes the carrier and close the stream
            oos.writeObject(data);
            // True only once writeObject has completed. Any failure throws instead, and the stream
            // is closed either way.
            result = true;
        } finally {
            // More Safety Than Sorry
            if (oos != null)
                oos.close();
        }

        return result;
    }

    /**
     * Create a subdirectory of default disk cache dir - if external storage is available and it is mounted
     * then this cache dir will be located on its external storage, otherwise the folder will be created
     * on the context cache folder (internal storage).
     *
     * @param ctx       Original {@code Context}
     * @param uniqueName  Simple Name of the directory
     *
     * @return  The disk cache {@link java.io.File} object.
     */
    private File getDiskCacheDir(Context ctx, String uniqueName) {

        // Given the state of the external storage, pick the right disk cache path
        String cachePath = "";
        // Internal storage is used only when external storage is both unmounted and removable. In
        // every other case the external cache dir is used.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && JarvisMemUtils.isExternalStorageRemovable()) {
            cachePath = ctx.getCacheDir().getPath();
            externalCache = false;
        } else {
            cachePath = JarvisMemUtils.getExternalCacheDir(ctx).getPath();
            externalCache = true;
        }

        return new File(cachePath + File.separator + uniqueName);

    }

    public void put(String key, JarvisDecodeCarrier data) {
        DiskLruCache.Editor entry = null;
        try {

            // The cache is reopened here because clearCache's delete() closes it. containsKey,
            // getCarrier and clearCache do the same.
            if(mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // Create a new entry greedy kind of editor.
            entry = mDiskCache.edit(key);

            // edit returns null while another edit of the same key is open, and the write is then
            // skipped.
            if (entry != null) {

                // Write the carrier to File and check for errors
                if (writeCarrierToFile(data, entry)) {
                    // Flushes cache to file
                    mDiskCache.flush();
                    // Confirm writing commit
                    entry.commit();
                } else {
                    // Abort writing because of error
                    entry.abort();
                }

            }
        } catch (IOException ioe) {
            // A failed write is aborted so no partial entry is published. Errors never leave put,
            // even a failing abort.
            try {
                if (entry != null) {
                    entry.abort();
                }
            } catch (IOException ieo) {

            }
        }
    }

    /**
     * Get the carrier from disk cache
     *
     * @param key   The key of the entry
     *
     * @return  The carrier linked to the given key
     */
    public JarvisDecodeCarrier getCarrier(String key, boolean orig) {

        DiskLruCache.Snapshot snapshot = null;

        JarvisDecodeCarrier ret = null;

        try {

            if(mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // Get the entry pointed by key
            snapshot = mDiskCache.get(key);

            // Returns null for a missing key, and also when reading or deserializing fails.
            if (snapshot == null)
                return null;

            // Get the stream to the entry's data
            InputStream in = snapshot.getInputStream(0);

            if (in != null) {
                ObjectInputStream ois = new ObjectInputStream(in);
                ret = (JarvisDecodeCarrier) ois.readObject();
                // orig is passed straight to restoreAfterSave, the counterpart of cloneForSave in
                // put.
                ret.restoreAfterSave(orig);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {

            // The snapshot holds open streams, so it is closed on every path.
            if (snapshot != null)
                snapshot.close();

        }

        return ret;
    }

    public boolean containsKey(String key) {

        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;

        try {

            if(mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // Get the entry pointed by key
            snapshot = mDiskCache.get(key);
            // A whole snapshot is opened and closed just to test whether the key is present.
            contained = (snapshot != null) ? true : false;

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {

            if (snapshot != null)
                snapshot.close();


        }

        return contained;
    }

    /**
     * Deletes the whole disk cache.
     */
    public void clearCache() {
        try {

            if(mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // delete() removes the cache contents and closes the cache. The next call reopens it
            // through the isClosed check.
            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the Disk Cache folder
     *
     * @return  Disk Cache Folder
     */
    public File getCacheFolder() {
        return this.diskCacheDir; // the folder the disk cache opens, or would open, in
    }
}
