package net.dorrovel.ddl.android.support.file;

/**
 * 获取URL的方法
 * 
 */
public enum FileLocationMethod {
	/**
	 * 小头像
	 */
	avatar_small,
	/**
	 * 大头像
	 */
	avatar_large,
	/**
	 * 缩略图
	 */
	picture_thumbnail,
	/**
	 * 中等图
	 */
	picture_bmiddle,
	/**
	 * 大图
	 */
	picture_large,
	/**
	 * 表情图
	 */
	emotion,
	/**
	 * The order of these constants fixes each ordinal(), so inserting one here shifts every later
	 * ordinal.
	 */
	cover,
	/**
	 * 地图上的图
	 */
	map,
	/**
	 * gif的图
	 */
	GIF;
}
