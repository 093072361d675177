package net.dorrovel.ddl.android.support.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.net.HttpRequest;

/**
 * 文件下载HTTP助手类：把url下载到本地文件
 */
public class FileDownloaderHttpHelper {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * 下载进度
	 */
	public static interface DownloadListener {
		/**
		 * @param progress 已下载字节数
		 * @param fileSize 文件总字节数（未知时为-1）
		 */
		void pushProgress(int progress, int fileSize);
	}

	/**
	 * Downloads url (GET with the app's client) into savePath. The data goes to a ".temp" file
	 * that is renamed to savePath when complete, so savePath only ever holds a whole file. The
	 * listener hears the progress and, last, (size, size) once savePath exists.
	 */
	public static boolean download(String url, String savePath,
			DownloadListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Object> map = HttpRequest.DownLoad(url, params, null);
		if (map == null || map.get("stream") == null) {
			return false;
		}
		long len = (Long) map.get("len");
		InputStream in = (InputStream) map.get("stream");
		File file = new File(savePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		File temp = new File(savePath + ".temp");
		FileOutputStream out = null;
		int total = 0;
		boolean succ = false;
		try {
			out = new FileOutputStream(temp);
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				total += n;
				if (listener != null) {
					listener.pushProgress(total, (int) len);
				}
			}
			out.close();
			out = null;
			// A known length must match; otherwise the file is incomplete.
			succ = (len < 0 || total == len) && temp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			try {
				in.close();
			} catch (IOException e) {
			}
			if (!succ) {
				temp.delete();
			}
		}
		if (succ && listener != null) {
			listener.pushProgress(total, total);
		}
		return succ;
	}
}
