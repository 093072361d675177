package net.dorrovel.ddl.android.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 应用程序配置：保存在应用 files 目录下的 properties 文件中，程序重启后仍然有效。
 */
public class AppConfig {
	private final static String APP_CONFIG = "config";

	private static AppConfig appConfig;

	private Context mContext;

	private AppConfig(Context context) {
		this.mContext = context;
	}

	/**
	 * One instance per context: a new context (e.g. a restarted AppContext) gets a new instance
	 * over the same file.
	 */
	public static synchronized AppConfig getAppConfig(Context context) {
		if (appConfig == null || appConfig.mContext != context) {
			appConfig = new AppConfig(context);
		}
		return appConfig;
	}

	private File getConfigFile() {
		return new File(mContext.getFilesDir(), APP_CONFIG);
	}

	/**
	 * Reads the whole store from the file; an absent or unreadable file gives empty properties.
	 */
	public synchronized Properties getProperties() {
		Properties props = new Properties();
		File file = getConfigFile();
		if (!file.exists()) {
			return props;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			props.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return props;
	}

	/**
	 * Merges the given properties into the store and writes it back.
	 */
	public synchronized void setProperties(Properties properties) {
		Properties props = getProperties();
		props.putAll(properties);
		save(props);
	}

	public String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	/**
	 * A null value removes the key (Properties cannot hold null).
	 */
	public synchronized void setProperty(String key, String value) {
		Properties props = getProperties();
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		save(props);
	}

	public synchronized void remove(String... keys) {
		Properties props = getProperties();
		for (String key : keys) {
			props.remove(key);
		}
		save(props);
	}

	private void save(Properties props) {
		File dir = mContext.getFilesDir();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getConfigFile());
			props.store(fos, null);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 红色高亮，与 AppContext.highLightRed 相同
	 */
	public static String highLightRed(String value) {
		return "<font color=-65536>" + value + "</font>";
	}
}
