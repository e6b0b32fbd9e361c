/*
 * Holds the archive URL and expected MD5 read from the server's menu reply.
 */
package com.soltarix.android.nativemenu;

public final class MenuInfo{

	public String appUrl;
	public String appMd5;

}
