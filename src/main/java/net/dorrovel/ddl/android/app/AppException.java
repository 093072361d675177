package net.dorrovel.ddl.android.app;

/**
 * 全局异常处理：记录崩溃信息，然后交给原来的默认处理器。
 */
public class AppException extends Exception implements Thread.UncaughtExceptionHandler {
	private static final long serialVersionUID = 1L;

	private static AppException instance;

	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppException() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Never chain to another instance of this handler (it would log twice).
		if (mDefaultHandler instanceof AppException) {
			mDefaultHandler = ((AppException) mDefaultHandler).mDefaultHandler;
		}
	}

	/**
	 * 获取APP异常崩溃处理对象. One instance, so calling this again (a new AppContext) does not
	 * chain the handler to itself.
	 */
	public static synchronized AppException getAppExceptionHandler() {
		if (instance == null) {
			instance = new AppException();
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		AppLogger.e("uncaught exception in thread " + thread.getName(), ex);
		AppLogger.saveLog("crash: " + ex);
		// The previous handler ends the process (or, under a test runner, reports the failure).
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
