/*
 * Declares only a callback interface through which an upload reports bytes sent, waiting for the
 * server's reply, and completion.
 */
package net.dorrovel.ddl.android.support.file;

/**
 * 文件上传HTTP助手类
 * 
 */
public class FileUploaderHttpHelper {

	public static interface ProgressListener {

		/**
		 * 当前已传输字节大小(包括文件头和正文)
		 * 
		 * @param transferedBytes
		 */
		void transferred(long transferedBytes);
		
		/**
		 * 等待服务器端响应
		 */
		void waitServerResponse();

		/**
		 * 传输完成
		 */
		void completed();

	};

}
