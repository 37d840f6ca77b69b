/*
 * Logs bytes index through index+length-1 of b at debug level as space-separated upper-case hex
 * pairs.
 */
package com.evvorio.utils;

import android.util.Log;

/**
 * 字节数据工具
 */
public class BytesImpl {
	//以十六进制记录数据日志
	public static void DebugHex(String tag, byte[] b, int index, int length){
		StringBuilder hs = new StringBuilder();
		for (int n = index; n < index+length; n++) {
			hs.append(String.format("%02X ", b[n] & 0xff));
		}
		Log.d(tag, hs.toString());
	}
}
