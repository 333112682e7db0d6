/*
 * Keeps mDiskCache, a single DiskLruCache, opened lazily. The constructor picks the directory and
 * size and tries to open it, and put, getBitmap, containsKey and clearCache each reopen it first
 * when it is missing or closed. Writes go through an Editor that is committed only after a
 * successful compress. Reads decode through JarvisImageDecoder in two passes over one buffered
 * stream. IO errors never escape the public methods: they leave the entry unwritten, or return
 * null or false.
 */
package com.norbezo.jarvis.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.DiskLruCache;
import com.norbezo.jarvis.utils.JarvisMemUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Disk store for bitmaps, built on DiskLruCache with one value per key, written compressed with
 * the given format and quality. Keys must be valid DiskLruCache keys (JarvisSimpleBitmapCache
 * passes MD5 hex strings).
 */
public class JarvisBitmapCache {

    // 3pp Disk Cache
    private DiskLruCache mDiskCache;
    // Disk Default Size, used on internal storage
    private static final int DISK_DEFAULT_SIZE = 1024 * 1024 * 2;
    /**
     * DiskLruCache wipes an existing cache whose journal records a different app version, so
     * raising this drops every stored bitmap.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, so index 0 is the only stream used in put and getBitmap.
     */
    private static final int VALUE_COUNT = 1;

    private File diskCacheDir;
    private int diskCacheSize;
    private Bitmap.CompressFormat format;
    private int quality;

    /**
     * Set by getDiskCacheDir, which must run before the size is picked.
     */
    private boolean externalCache = false;

    /**
     * Like JarvisCarrierCache: the cache lives on the external storage when available, otherwise
     * in the Application's cache dir; maxSize is only used for the external cache.
     *
     * @param ctx     Original {@code Context} - Application Context is preferred.
     * @param diskCacheName   Cache subdir's name
     * @param maxSize   Max size of the external disk cache
     * @param format    Compression used to store the bitmaps
     * @param quality   Compression quality, 0-100 (ignored by lossless formats)
     */
    public JarvisBitmapCache(Context ctx, String diskCacheName, int maxSize, Bitmap.CompressFormat format, int quality) {
        this.diskCacheDir = getDiskCacheDir(ctx, diskCacheName);
        if (!diskCacheDir.isDirectory())
            diskCacheDir.mkdirs();

        // Internal storage gets DISK_DEFAULT_SIZE, which is 1024 * 1024 * 2 = 2,097,152 bytes.
        this.diskCacheSize = externalCache ? maxSize : DISK_DEFAULT_SIZE;
        this.format = format;
        this.quality = quality;

        // Opening failures are only printed here; the cache stays closed and each call tries
        // to open it again.
        try {
            openDiskCache();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    private void openDiskCache() throws IOException {
        // Opening an existing directory reads its journal, so bitmaps written in earlier runs stay
        // available.
        this.mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheSize);
    }

    private File getDiskCacheDir(Context ctx, String uniqueName) {
        String cachePath;
        // Internal storage only when external storage is both unmounted and removable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && JarvisMemUtils.isExternalStorageRemovable()) {
            cachePath = ctx.getCacheDir().getPath();
            externalCache = false;
        } else {
            cachePath = JarvisMemUtils.getExternalCacheDir(ctx).getPath();
            externalCache = true;
        }

        // For cache dir /x and name "thumbs" this gives /x/thumbs.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Writes the compressed bitmap; a failed write is aborted and never leaves put.
     */
    public void put(String key, Bitmap data) {
        // Declared outside the try so the catch can abort a half-done edit.
        DiskLruCache.Editor entry = null;
        try {
            // clearCache's delete() closes the cache, so every call reopens it when needed.
            if (mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // null while another edit of the same key is open: the write is skipped.
            entry = mDiskCache.edit(key);
            if (entry != null) {
                // Closed in finally so the file handle is released even when compress throws.
                OutputStream out = entry.newOutputStream(0);
                boolean written;
                try {
                    written = data.compress(format, quality, out);
                } finally {
                    out.close();
                }

                // compress returns false when it cannot encode; abort then drops the partial file
                // so no reader sees it.
                if (written)
                    entry.commit();
                else
                    entry.abort();
            }
        } catch (IOException ioe) {
            try {
                // Only reached when an IO step failed; a second failure while aborting is
                // swallowed.
                if (entry != null)
                    entry.abort();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Decodes the stored bitmap for the given target size (null: full size); orig decodes at
     * original quality without density scaling. Null when missing or unreadable.
     */
    public Bitmap getBitmap(String key, JarvisImageSize size, boolean orig) {
        DiskLruCache.Snapshot snapshot = null;
        Bitmap ret = null;

        try {
            if (mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            // Null when the key has no committed entry.
            snapshot = mDiskCache.get(key);
            if (snapshot == null)
                return null;

            // The mark covers the whole entry, so reset() rewinds after the bounds pass.
            BufferedInputStream in = new BufferedInputStream(snapshot.getInputStream(0), JarvisMemUtils.IO_BUFFER_SIZE);
            in.mark(Integer.MAX_VALUE);
            // The first pass consumes part of the stream to build decode options for size.
            BitmapFactory.Options options = JarvisImageDecoder.getBitmapOptionsForImageDecoding(in, size);
            in.reset();
            // Decodes from the rewound start using those options.
            ret = JarvisImageDecoder.decodeLocalStream(in, orig, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the snapshot releases the entry's file, which the decoded bitmap no longer
            // needs.
            if (snapshot != null)
                snapshot.close();
        }

        return ret;
    }

    public boolean containsKey(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;

        try {
            if (mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            snapshot = mDiskCache.get(key);
            // Opening a snapshot is the presence test; an IO failure reports false.
            contained = snapshot != null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (snapshot != null)
                snapshot.close();
        }

        return contained;
    }

    /**
     * Deletes the whole disk cache; the next call reopens it.
     */
    public void clearCache() {
        try {
            // Opened first so that delete() always has an instance through which to remove the
            // directory's files.
            if (mDiskCache == null || mDiskCache.isClosed())
                openDiskCache();

            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
