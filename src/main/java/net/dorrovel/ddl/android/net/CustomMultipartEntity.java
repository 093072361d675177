/*
 * Makes writing a multipart body report progress: writeTo gives the superclass a
 * CountingOutputStream around the real stream, which adds each write's length to a running total
 * and passes that total to the listener.
 */
package net.dorrovel.ddl.android.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 可报告上传进度的MultipartEntity：写出时累计已写字节数并通知监听器
 */
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(HttpMultipartMode mode, String boundary,
			Charset charset, ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// Each call wraps the stream in a new counter, so every writeTo reports from zero again.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	public static interface ProgressListener {
		/**
		 * 已写出的字节数（包括头部）
		 */
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		public CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The total grows only after the underlying write returns, so a write that throws is
			// not counted.
			this.transferred += len;
			// A null listener is allowed; bytes are then counted but reported to no one.
			if (listener != null) {
				this.listener.transferred(this.transferred);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			if (listener != null) {
				this.listener.transferred(this.transferred);
			}
		}
	}
}
