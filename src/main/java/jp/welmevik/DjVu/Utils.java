/*
 * Loads the djvujni native library and passes an Android Context to native code.
 */
package jp.welmevik.DjVu;

import android.content.Context;

public class Utils {
	static {
		System.loadLibrary("djvujni");
	}
	
	public static void setContext(Context context) {
		jniSetContext(context);
	}
	private native static int jniSetContext(Context context);
}
