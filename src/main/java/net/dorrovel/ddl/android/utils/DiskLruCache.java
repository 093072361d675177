/*
 * Caches bitmaps and streamed files on disk, naming each file after its key. The directory comes
 * from getDiskCacheDir: the external storage root when SystemUtils reports it valid, otherwise the
 * app cache dir. An instance can only be made through openCache. It keeps an access-ordered map
 * from key to file path, plus running counts of entries and bytes. The bitmap put and get lock
 * that map and update it, and both put overloads then call flushCache. flushCache evicts either
 * the least recently used map entries or the oldest-modified entries in the static cachePath
 * directory. getDiskCacheDir sets cachePath, so it must run before any directory-based eviction.
 */
package net.dorrovel.ddl.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dorrovel.ddl.android.app.AppLogger;

/**
 * 磁盘缓存管理类 采用原始文件I/O方式 统一缓存/图片/文本/超链接地址类 该类包括一种策略, 最近使用的链接地址文件最后修改时间将被更新(以便保持使用频率统计)
 * 根据读取和修改次序保存最近使用过的文件，包括读取和写入次序
 * 
 * 
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";

	/**
	 * Static and shared by every instance. It is assigned only in getDiskCacheDir and read by
	 * flushCacheDir, which gets a null path if getDiskCacheDir has never run.
	 */
	private static String cachePath;

	/**
	 * 包含缓存的目录
	 */
	private final File mCacheDir;

	/**
	 * 缓存对象中缓存条目的数量
	 */
	private int cacheSize = 0;

	/**
	 * 缓存对象中被缓存的字节数
	 */
	private long cacheByteSize = 0;

	/**
	 * 缓存对象中缓存条目数量的最大值
	 */
	private final int maxCacheItemSize = 64; // 64 item default

	/**
	 * 缓存对象中被缓存字节的最大值
	 */
	private final int oneMegabyte = 1024 * 1024;
	/**
	 * Defaults to 5 * 1,048,576 = 5,242,880 bytes. The constructor overwrites it with the value
	 * passed to openCache.
	 */
	private long maxCacheByteSize = 5 * oneMegabyte; // 5MB default

	/**
	 * 压缩参数
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * Read by writeBitmapToFile. 100 is the highest quality Bitmap.compress accepts, and PNG
	 * output ignores it.
	 */
	private int mCompressQuality = 100;

	/**
	 * Set once by the constructor. It picks the eviction strategy in flushCache and decides
	 * whether containsKey trusts the in-memory map.
	 */
	private boolean isClearCacheOnStart = false;

	/**
	 * DiskLruCache常量
	 */
	private static final int INITIAL_CAPACITY = 32;
	/**
	 * These are constructor arguments for the map below. Its third argument, true, makes the map
	 * access-ordered: each get moves a key to the end, so iteration starts at the least recently
	 * used key, which flushCacheMap relies on.
	 */
	private static final float LOAD_FACTOR = 0.75f;
	/**
	 * Caps how many entries one flushCache pass deletes, so a single put can leave the cache still
	 * above its limits.
	 */
	private static final int MAX_REMOVALS = 4;
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	@SuppressWarnings("unused")
	private static final String CACHE_FILENAME_SUFFIX = "_fix";

	/**
	 * 缓存对象
	 */
	private final Map<String, String> mLinkedHashMap = Collections
			.synchronizedMap(new LinkedHashMap<String, String>(
					INITIAL_CAPACITY, LOAD_FACTOR, true));

	/**
	 * 缓存文件名过滤器
	 */
	private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
		// Accepts only names starting with "cache_", the prefix getDiskCacheDir gives each cache
		// directory. flushCacheDir passes this filter to FileUtils.getDirSize to count bytes.
		@Override
		public boolean accept(File dir, String filename) {
			return filename.startsWith(CACHE_FILENAME_PREFIX);
		}
	};

	private final static String PATH_ROOT = "/ddl/cache";

	/**
	 * <br/>
	 * 方法描述：构造函数 通过openCache()创建实例
	 * 
	 * @param cacheDir
	 * @param maxByteSize
	 * @param isClearCacheOnStart
	 * 
	 */
	private DiskLruCache(File cacheDir, long maxByteSize,
			boolean isClearCacheOnStart) {
		// Reached only from openCache, so its directory and space checks run before any instance
		// exists.
		mCacheDir = cacheDir;
		maxCacheByteSize = maxByteSize;
		this.isClearCacheOnStart = isClearCacheOnStart;
	}

	/**
	 * 创建一个新的DiskLruCache类的对象，并返回它
	 * 
	 * @param context
	 * @param file
	 * @param maxByteSize
	 * @param isClearCacheOnStart
	 * @return the cache
	 */
	public static synchronized DiskLruCache openCache(Context context,
			File file, long maxByteSize, boolean isClearCacheOnStart) {
		AppLogger.saveLog(file.getAbsolutePath());
		try {
			// mkdirs reports failure by returning false, not by throwing, so the isDirectory test
			// below is what catches a failed creation.
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			AppLogger.saveLog(e.getMessage());
		}
		AppLogger.saveLog("WTF!!!!!!!!!!!!!!!!");
		AppLogger.saveLog("   ||   isDirectory:" + file.isDirectory()
				+ "   ||  canWrite:" + file.canWrite() + "  ||  "
				+ SystemUtils.getSDRoot());
		AppLogger.saveLog("    ||  UsableSpace:"
				+ getUsableSpace(SystemUtils.getSDRoot()) + "   || maxByteSize:"
				+ maxByteSize);
		// Returns null unless the directory exists, is writable, and has free space under
		// SystemUtils.getSDRoot() strictly greater than maxByteSize. Space is measured at that
		// root, not at file, so callers must handle a null cache.
		if ((!file.isDirectory() || !file.canWrite() || getUsableSpace(SystemUtils
				.getSDRoot()) <= maxByteSize)) {
			return null;
		}

		AppLogger.saveLog("it is right!!!!!!!!!!!!!!!!");
		return new DiskLruCache(file, maxByteSize, isClearCacheOnStart);
	}

	/**
	 * 获取给定目录的可用空间
	 * 
	 * @param path
	 * @return The space available in bytes
	 */
	public static long getUsableSpace(String path) {
		// A null path counts as zero free space, so openCache then returns null for any
		// non-negative maxByteSize.
		if (path == null) {
			return 0;
		}
		StatFs stats = new StatFs(path);
		// Both factors are cast to long before multiplying: 4,096-byte blocks times 1,000,000 free
		// blocks is 4,096,000,000, which would overflow an int.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * <br/>
	 * 方法描述：向缓存中加入一个Bitmap图片
	 * 
	 * @param key
	 * @param data
	 * 
	 */
	public void put(String key, Bitmap data) {
		synchronized (mLinkedHashMap) {
			// A key that is already mapped is not rewritten. The whole write, record and evict
			// sequence holds the map lock, so concurrent bitmap puts for one key write the file
			// once.
			if (mLinkedHashMap.get(key) == null) {
				try {
					// createFilePath创建了一个完整缓存文件（绝对路径）
					final String file = createFilePath(mCacheDir, key);
					if (writeBitmapToFile(data, file)) {
						put(key, file);
						// Eviction runs after the new file is recorded, so its bytes count toward
						// the limits. In map mode the just-added key is last in access order and
						// is evicted last.
						flushCache();
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				} catch (IOException e) {
					Log.e(TAG, "Error in put: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * <br/>
	 * 方法描述：写流到内部存储（文件中)，增加缓存文件和缓存大小
	 * 
	 * @param key
	 * @param inputStream
	 * 
	 */
	public void put(String key, InputStream inputStream,
			FileUtils.UpdateProgress updateProgress) throws IOException {

		try {
			// createFilePath()这一步在调用者部位创建一个缓存文件的路径
			// file指完整的文件路径
			String file = createFilePath(mCacheDir, "temp");
			// A ".dsf" key goes to the encrypting writer with every ".dsf" removed from the name
			// passed along. Both writers get the path built from "temp", and flushCache runs only
			// when the writer reports success. This overload neither takes the map lock nor
			// records the key, so only directory-based eviction sees what it writes.
			if (key.endsWith(".dsf")) {
				if (FileUtils.writeEncryptStreamToFile(inputStream, file,
						key.replace(".dsf", ""), updateProgress)) {
					flushCache();
				}
			} else {
				if (FileUtils.writeStreamToFile(inputStream, file, key,
						updateProgress)) {
					flushCache();
				}
			}
		} catch (IOException e) {
			// The IOException is rethrown unchanged, so callers of this overload see failures,
			// while the bitmap put logs and swallows them.
			throw e;
		}
	}

	/**
	 * <br/>
	 * 方法描述：保存新文件路径，增加缓存文件和缓存大小
	 * 
	 * @param key
	 * @param file
	 * 
	 */
	private void put(String key, String file) {
		mLinkedHashMap.put(key, file);
		// cacheSize is recomputed from the map, while cacheByteSize grows by the file's length,
		// read after the file was written.
		cacheSize = mLinkedHashMap.size();
		cacheByteSize += new File(file).length();
	}

	/**
	 * <br/>
	 * 方法描述：当文件大小超过最大值时删除一定数量的文件
	 * 
	 */
	private void flushCache() {
		// Map mode evicts only entries this instance recorded. Directory mode scans the whole
		// cachePath directory.
		if (isClearCacheOnStart) {
			flushCacheMap();
		} else {
			flushCacheDir();
		}
	}

	/**
	 * <br/>
	 * 方法描述：删除一定数量的文件
	 * 
	 */
	private void flushCacheMap() {
		int removals = 0;
		while (removals < MAX_REMOVALS
				&& (cacheSize > maxCacheItemSize || cacheByteSize > maxCacheByteSize)) {
			// The first entry of the access-ordered map is the least recently used one. The loop
			// stops after four removals, or once the count is at most 64 and the bytes are within
			// the limit. Example: 66 entries under the byte limit lose exactly two.
			final Map.Entry<String, String> eldestEntry = mLinkedHashMap
					.entrySet().iterator().next();
			final File eldestFile = new File(eldestEntry.getValue());
			long eldestFileSize = eldestFile.length();
			mLinkedHashMap.remove(eldestEntry.getKey());
			// The size was read before delete because length() of a deleted file is 0.
			eldestFile.delete();
			cacheSize = mLinkedHashMap.size();
			cacheByteSize -= eldestFileSize;
			removals++;
		}
	}

	/**
	 * <br/>
	 * 方法描述：删除一定数量的文件
	 * 
	 */
	private void flushCacheDir() {
		int removals = 0;
		File[] files = new File(cachePath).listFiles();
		// The byte total is recomputed from disk over names starting with "cache_", replacing the
		// running count.
		cacheByteSize = FileUtils.getDirSize(new File(cachePath),
				cacheFileFilter);
		int length = files.length;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				// Sorts ascending by last-modified time, so index 0 is the oldest and is removed
				// first.
				return object1.lastModified() > object2.lastModified() ? 1
						: (object1.lastModified() == object2.lastModified() ? 0
								: -1);
			}
		});
		// At most four entries are removed and at least one is kept: with three entries, only the
		// two oldest can go. The array holds every entry in cachePath, including unprefixed ones
		// such as .nomedia, while the byte total counts only prefixed ones.
		while (removals < MAX_REMOVALS && removals < length - 1
				&& cacheByteSize > maxCacheByteSize) {
			final File eldestFile = files[removals];
			long eldestFileSize = FileUtils.getDirSize(eldestFile, null);
			cacheByteSize -= eldestFileSize;
			FileUtils.deleteDir(eldestFile);
			removals++;
		}
	}

	/**
	 * <br/>
	 * 方法描述：通过键/常量得到一个缓存图片数据
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public Bitmap get(String key) {
		synchronized (mLinkedHashMap) {
			final String file = mLinkedHashMap.get(key);
			if (file != null) {
				if (new File(file).exists()) {
					// 更新最后修改时间
					FileUtils.updateLastModifyTime(file);
					// decodeFile returns null when the file cannot be decoded, so a null result
					// here does not prove a cache miss.
					return BitmapFactory.decodeFile(file);
				} else {
					// 如果文件不存在则移除该条目
					mLinkedHashMap.remove(key);
				}
			} else {
				// 创建文件路径
				final String existingFile = createFilePath(mCacheDir, key);
				// A file left on disk by an earlier run is added to the map on its first request,
				// so the map fills lazily from disk.
				if (new File(existingFile).exists()) {
					// 更新最后修改时间
					FileUtils.updateLastModifyTime(existingFile);
					put(key, existingFile);
					return BitmapFactory.decodeFile(existingFile);
				}
			}
			return null;
		}
	}

	/**
	 * <br/>
	 * 方法描述：返回路径
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public String getFileRec(String key) {
		// Example: key "report.dsf" looks for "report" in this cache's directory. A zero-length
		// file is deleted and treated as absent.
		final String file = key.endsWith(".dsf") ? key.replace(".dsf", "") : key;
		final String existingFile = createFilePath(file);
		final File metaFile = new File(existingFile);
		if (metaFile.exists()) {
			if (metaFile.length() > 0) {
				return existingFile;
			} else {
				FileUtils.deleteFile(metaFile);
			}
		}
		return null;
	}

	/**
	 * <br/>
	 * 方法描述：返回路径
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public static String getFileRec(Context context, String unique, String key) {
		// Does the same lookup as the instance version, but without stripping ".dsf" and inside
		// getDiskCacheDir's directory, which also resets the static cachePath.
		final String existingFile = createFilePath(context, unique, key);
		final File metaFile = new File(existingFile);
		if (metaFile.exists()) {
			if (metaFile.length() > 0) {
				return existingFile;
			} else {
				FileUtils.deleteFile(metaFile);
			}
		}
		return null;
	}

	/**
	 * <br/>
	 * 方法描述：判断key是多处包含
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public boolean containsKey(String key) {

		boolean contained = false;
		// 判断缓存对象是否包含key
		if (mLinkedHashMap.containsKey(key) && isClearCacheOnStart) {
			contained = true;
		} else {
			// 若缓存文件存在--->put(key, existingFile)
			final String existingFile = createFilePath(mCacheDir, key);
			if (new File(existingFile).exists()) {
				put(key, existingFile);
				contained = true;
			}
		}
		return contained;
	}

	/**
	 * <br/>
	 * 方法描述： 清理缓存项
	 * 
	 */
	public void clearCache() {
		DiskLruCache.clearCache(mCacheDir);
	}

	/**
	 * <br/>
	 * 方法描述： 清理缓存项
	 * 
	 * @param context
	 * @param uniqueName
	 */
	public static void clearCache(Context context, String uniqueName) {
		// Resolves the directory through getDiskCacheDir, so this also updates cachePath and may
		// create .nomedia.
		File cacheDir = getDiskCacheDir(context, uniqueName);
		clearCache(cacheDir);
	}

	/**
	 * <br/>
	 * 方法描述：清理缓存项
	 * 
	 * @param cacheDir
	 * 
	 */
	private static void clearCache(File cacheDir) {
		// The entries are named by their keys, so all of them go; a directory never created has
		// none.
		final File[] files = cacheDir.listFiles();
		// Deletes only direct children. File.delete fails on a non-empty subdirectory, which is
		// then left in place.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * <br/>
	 * 方法描述：探测缓存路径，返回一个文件 如果有SD卡，用SD卡存储缓存，没有则用内存
	 * 
	 * @param context
	 * @return The cache dir
	 * 
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		// 探测缓存路径
		cachePath = SystemUtils.isSDValid() ? getExternalStorageCacheDir()
				: context.getCacheDir().getPath();
		// File.separator ---> "/"；
		// 在缓存目录中创建.nomedia文件
		try {
			// A .nomedia file in the root tells Android's media scanner to skip these files.
			// Failure to create it is only logged.
			File file = new File(cachePath + File.separator + ".nomedia");
			if (!file.exists())
				file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 给目录加标示 ---> 加了"cache_"前缀
		String path = CACHE_FILENAME_PREFIX + uniqueName;
		// The returned directory is not created here. Example: uniqueName "thumb" gives
		// <root>/cache_thumb.
		File file = new File(cachePath + File.separator + path);
		return file;
	}

	/**
	 * <br/>
	 * 方法描述：是否存在缓存
	 * 
	 * @param context
	 * @param uniqueName
	 * @return
	 * 
	 */
	public static boolean isExistCache(Context context, String uniqueName) {
		String cacheRoot;
		// Picks the root the same way as getDiskCacheDir, but leaves cachePath and .nomedia
		// untouched.
		boolean SDValid = SystemUtils.isSDValid();
		if (SDValid) {
			cacheRoot = getExternalStorageCacheDir();
		} else {
			cacheRoot = context.getCacheDir().getPath();
		}
		String path = CACHE_FILENAME_PREFIX + uniqueName;
		return new File(cacheRoot + File.separator + path).exists();
	}

	/**
	 * 方法描述：获取外部存缓存的目录
	 * 
	 * @return The cache dir
	 */
	@SuppressWarnings("unused")
	public static final String getExternalStorageCacheDir() {
		File path = new File(SystemUtils.getSDRoot() + PATH_ROOT);
		if (!path.exists()) {
			// A failed mkdirs is not reported, so the returned path may not exist.
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}

	/**
	 * <br/>
	 * 方法描述：拼接缓存文件路径，去除key中的"*"
	 * 
	 * @param cacheDir
	 * @param key
	 * @return
	 * 
	 */
	public static String createFilePath(File cacheDir, String key) {
		// Example: key "a*b.jpg" in /x gives "/x/ab.jpg". No other characters are altered.
		return cacheDir.getAbsolutePath() + File.separator
				+ key.replace("*", "");
	}

	/**
	 * <br/>
	 * 方法描述：获得文件缓存路径
	 * 
	 * @param context
	 * @param rootPath
	 * @param key
	 * @param postfix
	 * @return
	 * 
	 */
	public final static File getCachePath(Context context, String rootPath,
			String key, String postfix) {
		File path = getDiskCacheDir(context, rootPath);
		if (!path.exists()) {
			// mkdir creates only the last level, so the root chosen by getDiskCacheDir must
			// already exist.
			path.mkdir();
		}
		if (null == key) {
			// Example: a null key with postfix ".jpg" gives <dir>/<current millis>.jpg, so two
			// calls within one millisecond share a name.
			key = String.valueOf(System.currentTimeMillis());
		}
		if (postfix != null) {
			key += postfix;
		}
		String filepath = createFilePath(path, key);

		return new File(filepath);
	}

	/**
	 * <br/>
	 * 方法描述：创建文件路径
	 * 
	 * @param key
	 * @return
	 * 
	 */
	public String createFilePath(String key) {
		return createFilePath(mCacheDir, key);
	}

	/**
	 * <br/>
	 * 方法描述：创建文件路径
	 * 
	 * @param context
	 * @param uniqueName
	 * @param key
	 * @return
	 * 
	 */
	public static String createFilePath(Context context, String uniqueName,
			String key) {
		final File cacheDir = getDiskCacheDir(context, uniqueName);
		return createFilePath(cacheDir, key);
	}

	/**
	 * <br/>
	 * 方法描述：设置压缩参数
	 * 
	 * @param compressFormat
	 * @param quality
	 * 
	 */
	public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		// Applies only to later bitmap puts; files already written keep their format.
		mCompressQuality = quality;
	}

	/**
	 * <br/>
	 * 方法描述：创建一个缓存文件，即获取文件
	 * 
	 * @param bitmap
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws FileNotFoundException
	 * 
	 */
	// 通过bitmap、file参数来获取OutputStream，并把bitmap写进输出流中
	private boolean writeBitmapToFile(Bitmap bitmap, String file)
			throws IOException, FileNotFoundException {
		OutputStream out = null;
		try {
			// Uses an 8 KB buffer. The stream is closed in finally even when compress throws, and
			// the method returns compress's own success flag.
			out = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
