package net.dorrovel.ddl.android.support.file;

import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.utils.DiskLruCache;
import net.dorrovel.ddl.android.utils.ImageCache;

/**
 * 文件管理：网络文件在本地缓存中的路径
 */
public class FileManager {

	/**
	 * Local cache file for a download key (e.g. "itemId_itemType"), in the image cache dir.
	 * The file itself may not exist yet.
	 */
	public static String getFilePathFromUrl(String url) {
		return DiskLruCache.createFilePath(AppContext.getInstance(),
				ImageCache.CAHE_DIR_IMAGE, url.replace("/", "_"));
	}
}
