/*
 * Stores and loads Java-serialized objects as files in the app's private files directory, and
 * deletes them one at a time or by name prefix. One shared instance is created on the first
 * getCacheManger call and keeps that call's Context. saveCacheObject, readCacheObject,
 * isExitsCacheData and cleanObjectCache all resolve names in that same directory, so a name
 * written by one is found by the others. getCacheFileName builds such names from keys. I/O
 * failures are printed and turned into false or null rather than thrown.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 缓存管理器
 */
public class CacheManger {

    /**
     * The Context passed by the first caller is held for as long as the static instance lives, and
     * nothing here ever resets that instance.
     */
    private Context mContext;
    private static CacheManger cacheManger;
    private final String CACHE_PREFIX = "cache_";

    private CacheManger(Context mContext) {
        this.mContext = mContext;
    }

    public static CacheManger getCacheManger(Context mContext) {
        // Creation is lazy and unsynchronized. Later calls ignore their Context argument and
        // return the first instance.
        if (cacheManger == null) {
            cacheManger = new CacheManger(mContext);
        }
        return cacheManger;
    }
    
    public void cleanObjectCache(String filename){
    	File dir=mContext.getFilesDir();
    	File file=new File(dir,filename);
    	// The name is resolved in getFilesDir(), the same directory openFileOutput writes to. A
    	// missing file is skipped, and a failed delete is not reported.
    	if(file.exists()){
    		file.delete();
    	}
    }
    
    /**
	 * 清楚缓存文件件中指定前缀的数据
	 * @param cacheFolder
	 */
	public void cleanCacheFolder(File cacheFolder, String... paramPrefixs) {
		// A null folder, a missing folder or a path that is not a directory makes this method do
		// nothing.
		if (cacheFolder==null || !cacheFolder.isDirectory()) {
			return;
		}
		// Only direct children are examined. FileUtils.fileStartFilter, given the prefixes,
		// decides which names match.
		for (File cacheFile : cacheFolder.listFiles()) {
			if (!cacheFile.exists()) {
				continue;
			}
			// 只清除指定前缀的文件
			if (FileUtils.fileStartFilter(cacheFile.getName(), paramPrefixs)) {
				cacheFile.delete();
			}
		}
	}

    /**
     * 保存缓存
     * 
     * @param ser
     * @param file
     */
    public boolean saveCacheObject(Serializable ser, String file) {
        boolean suc = false;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name, so a write that fails partway
            // can leave a truncated file while the method returns false.
            fos = mContext.openFileOutput(file, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            // suc becomes true only after both writeObject and flush succeed. Any exception, such
            // as NotSerializableException, leaves it false.
            suc = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return suc;
    }
    
    /**
     * 保存缓存
     * 
     * @param ser
     * @param file
     */
    public static boolean savaCacheObject(Serializable ser, File file) {
        boolean suc = false;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Unlike saveCacheObject, this static variant writes to any given File and replaces
            // its contents. The parent directory must already exist, or FileOutputStream throws
            // and false is returned.
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            suc = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return suc;
    }

    /**
     * 读取缓存
     * 
     * @param file
     * @return
     */
    public Serializable readCacheObject(String file) {
        // 判断文件是否存在
        if (!isExitsCacheData(file)) {
            // An absent file returns null without opening a stream.
            return null;
        }
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Serializable obj = null;
        try {
            fis = mContext.openFileInput(file);
            ois = new ObjectInputStream(fis);
            obj = (Serializable) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // 反序列化失败 - 删除缓存文件
            if (e instanceof InvalidClassException) {
                File data = mContext.getFileStreamPath(file);
                data.delete();
            }
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

    /**
     * 判断缓存数据是否存在
     * 
     * @param cacheFile
     * @return
     */
    public boolean isExitsCacheData(String cacheFile) {
        File file = mContext.getFileStreamPath(cacheFile);
        return file.exists();
    }

    /**
     * 判断缓存数据是否可读取
     * 
     * @param cacheFile
     * @return
     */
    public boolean isReadCacheData(String cacheFile) {
        // Answers by deserializing the whole object, so it costs as much as readCacheObject and
        // can delete an incompatible file as a side effect.
        return readCacheObject(cacheFile) != null;
    }

    public String getCacheFileName(String... keys) {
        StringBuilder cacheFileBuilder = new StringBuilder(CACHE_PREFIX);
        for (String key : keys) {
            // Example: keys "team" and "42" give "cache_team_42_", and no keys give "cache_". Keys
            // are not escaped, so the single key "a_b" and the keys "a", "b" both give
            // "cache_a_b_".
            cacheFileBuilder.append(key).append("_");
        }
        return cacheFileBuilder.toString();
    }
}
