/*
 * A plain enum of request kinds with no fields or methods.
 */
package net.dorrovel.ddl.android.net;

/**
 * HTTP请求方法
 */
public enum HttpMethod {
    Post, Get, Get_AVATAR_File, Get_PICTURE_FILE
}
