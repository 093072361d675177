/*
 * Two-level cache: an in-memory LRU of bitmaps and a DiskLruCache in a named subdirectory. The
 * factory methods build an ImageCacheParams and the private constructor calls init, which opens
 * either cache according to the params flags. Add methods write to memory first, then to disk,
 * skipping a layer that already holds the entry. Get methods read one layer each, so callers fall
 * back from memory to disk themselves. Either cache field can be null, and each method that uses
 * one checks it first. Static helpers build file paths in the fixed subdirectories through
 * DiskLruCache.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageCache {
    /**
     * 内存缓存的大小
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5;  // 5MB
    private static final int MB = 1024*1024;
    /**
     * 磁盘缓存的大小
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
    /**
     * Disk budget for the received-file cache that createCache(Context) builds.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE_FILE = 1024 * 1024 * 200; // 200MB
    /**
     * 是否开启内存缓存
     */
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    /**
     * 是否开启磁盘缓存
     */
    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    /**
     * 是否在程序启动时清理磁盘缓存
     */
    private static final boolean DEFAULT_CLEAR_DISK_CACHE_ENABLED = false;
    /**
     * 内存缓存的实例
     */
    private LruCache<String, Bitmap> mLruCache;
    /**
     * Null when disk caching is off or openCache could not open the directory.
     */
    private DiskLruCache mDiskLruCache;
    /**
     * Subdirectory names and extensions passed to DiskLruCache's path helpers below.
     */
    public static final String CAHE_DIR_IMAGE = "image";
    public static final String CAHE_DIR_VIOCE = "vioce";
    public static final String CAHE_DIR_FILE = "fileRec";
    public static final String CAHE_DIR_TEMP = "temp";
    public static final String EXTENSION_VIOCE = ".amr";
    public static final String EXTENSION_IMAGE = ".jpg";
    /**
     * Per-cache settings. Only cacheDir must be supplied; every other field starts from the class
     * defaults.
     */
    public static class ImageCacheParams {
        /**
         * 内存缓存的大小
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        /**
         * 磁盘缓存的大小
         */
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        /**
         * 磁盘缓存的目录名
         */
        public String cacheDir;
        /**
         * 压缩的图片质量
         */
        public int commpressQuaity = 80;
        /**
         * 压缩的图片尺寸
         */
        public int commpressSize = -1;
        /**
         * 图片压缩格式
         */
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        /**
         * 是否使用内存缓存
         */
        public boolean isMemCache = DEFAULT_MEM_CACHE_ENABLED;
        /**
         * 是否使用磁盘缓存
         */
        public boolean isDiskCache = DEFAULT_DISK_CACHE_ENABLED;
        /**
         * 是否在程序启动时清理磁盘缓存
         */
        public boolean isClearDiskCacheOnStart = DEFAULT_CLEAR_DISK_CACHE_ENABLED;
        public ImageCacheParams(String cacheDir) {
            this.cacheDir = cacheDir;
        }
    }
    public static ImageCache createCache(Context context,
            ImageCacheParams cacheParams) {
        return new ImageCache(context, cacheParams);
    }
    public static ImageCache createCache(Context context,
            String cacheDir) {
        return new ImageCache(context, new ImageCacheParams(cacheDir));
    }
    public static ImageCache createCache(Context context) {
    	// Received-file cache with a 200 MB disk budget in place of the 20 MB default.
    	ImageCacheParams params = new ImageCacheParams(CAHE_DIR_FILE);
    	params.diskCacheSize = DEFAULT_DISK_CACHE_SIZE_FILE;
        return new ImageCache(context,params);
    }
    private ImageCache(Context context, ImageCacheParams cacheParams) {
    	init(context, cacheParams);
    }
   
    /**
     * 初始化cache资源
     */
    private void init(Context context, ImageCacheParams cacheParams) {
    	if(cacheParams.isDiskCache){
    		 
    		 File cacheDir = DiskLruCache.getDiskCacheDir(context, cacheParams.cacheDir);
    		 mDiskLruCache = DiskLruCache.openCache(context, cacheDir, cacheParams.diskCacheSize,cacheParams.isClearDiskCacheOnStart);
    		 // On failure the user sees a toast and the instance is still built, working from
    		 // memory only.
    		 if(mDiskLruCache == null){
     			Toast.makeText(context, "磁盘空间不足，无法查看文件", Toast.LENGTH_SHORT).show();
     		}
    		 // Clearing happens after the open and only if the open succeeded.
    		 if (cacheParams.isClearDiskCacheOnStart && mDiskLruCache!=null) {
                 mDiskLruCache.clearCache();
             }
        }
        if (cacheParams.isMemCache) {
            mLruCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Entries are weighed in bytes, so memCacheSize (5 MB by default) is a byte
                    // budget, not an entry count.
                    return BitmapUtils.getBitmapSize(value);
                }
            };
        }
    }
    /**
     * 将查询到的图片加入到LruCache中
     */
    public void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (null != mLruCache) {
        	// A reference comparison skips re-putting the same Bitmap instance under its key.
        	if(mLruCache.get(key)!= bitmap){
        		 mLruCache.put(key, bitmap);
        	}
           
        }
    }
    public static boolean isExistCache(Context context,String key){
    	return  DiskLruCache.isExistCache(context,key);
    }
    /**
     * 移除已缓存的图片
     */
    public void removeBitmapFromMemCache(String key) {
        if (mLruCache != null && key!=null) {
            mLruCache.remove(key);
        }
    }
    
    public void addBitmapToCache(String key,Bitmap bitmap){
    	// Null or empty keys and null bitmaps are ignored.
    	if(key!=null && bitmap!=null && !"".equals(key)){
    		if(mLruCache!=null && mLruCache.get(key)!= bitmap){
           		mLruCache.put(key, bitmap);
           	 }
           	 // An existing disk entry is never overwritten; only missing keys are written.
           	 if(mDiskLruCache!=null&& mDiskLruCache.get(key) == null){
           		mDiskLruCache.put(key, bitmap);
           	 }
    	}
           	 
    }
    public void addFileToCache(String key,InputStream input) throws IOException{
    	addFileToCache(key,input, null);
    }
    public void addFileToCache(String key,InputStream input,FileUtils.UpdateProgress updateProgress) throws IOException{
    	// When the key already exists on disk, the stream is neither read nor closed here.
    	if(input!=null && mDiskLruCache!=null && mDiskLruCache.get(key) == null){
    		mDiskLruCache.put(key, input,updateProgress);
    	}
    }
    /**
     * 从缓存中获取图片
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mLruCache!=null && key!=null ? mLruCache.get(key) : null;
    }
    
    public Bitmap getBitmapFromDiskCache(String key){
    	return mDiskLruCache!=null&& key!=null ? mDiskLruCache.get(key) : null;
    }
    
    public String getFileFromDiskCache(String fileName){
    	return mDiskLruCache!=null? mDiskLruCache.getFileRec(fileName):null;
    }
    public String getFileFromDiskCache(Context context,String cachePath,String fileName){
    	// Static lookup by cache directory and name, independent of this instance's caches.
    	return  DiskLruCache.getFileRec(context, cachePath, fileName);
    }
    /**
     * 清除缓存
     */
    public void clearCache() {
        // Empties memory, then disk, for whichever layers exist.
        if (mLruCache != null) {
            mLruCache.evictAll();
        }
        if(mDiskLruCache != null){
        	mDiskLruCache.clearCache();
        }
    }
    /**
     * 获取临时cache路径
     * @param context
     * @return
     */
    public static final File getTempCachePath(Context context){
    	// The temp path gets a ".jpg" extension and no file name of its own.
    	return  DiskLruCache.getCachePath(context, CAHE_DIR_TEMP, null,EXTENSION_IMAGE);
    }
    
    public static final File getFileCachePath(Context context,String fileName){
    	return  DiskLruCache.getCachePath(context, CAHE_DIR_FILE, fileName, "");
    }
    public static final File getPhotoCachePath(Context context,String photoName){
    	return  DiskLruCache.getCachePath(context, CAHE_DIR_IMAGE, photoName, EXTENSION_IMAGE);
    }
    
    /**获取收藏到图库图片的存储路径
     * @param context
     * @param photoName
     * @return
     */
    public static final File getGalleryCachePath(Context context,String photoName){
    	// Differs from getPhotoCachePath only by passing null instead of ".jpg" as the extension.
    	return  DiskLruCache.getCachePath(context, CAHE_DIR_IMAGE, photoName, null);
    }
    public static final File getVioceCachePath(Context context,String vioceName){
    	return  DiskLruCache.getCachePath(context, CAHE_DIR_VIOCE, vioceName, EXTENSION_VIOCE);
    }

}
