/*
 * Wraps one page of a Document as a native page handle, opened from the document's native context
 * and passed to a native call by every public method. A caller opens the page, may start loading
 * with a LoadCallback, checks readiness and dimensions, renders regions into new Bitmaps, and
 * finally unloads or closes it.
 */
package jp.welmevik.DjVu;

import android.graphics.Bitmap;

public class Page {
	long mPage;
	
	public Page(Document document, int pageNum) {
		mPage = jniOpen(document.getContext(), pageNum);
		// A zero handle means the native open failed, so construction fails rather than leaving an
		// unusable page.
		if(mPage == 0) {
			throw new RuntimeException("Cannot open page.");
		}
	}
	
	public void close() {
		jniClose(mPage);
		// Reset so later calls pass zero instead of the already closed handle.
		mPage = 0;
	}
	
	public int getWidth() {
		return jniGetWidth(mPage);
	}
	
	public int getHeight() {
		return jniGetHeight(mPage);
	}
	
	public int getDpi() {
		return jniGetDpi(mPage);
	}
	
	public boolean isImageDimensionReady() {
		return jniIsImageDimensionReady(mPage);
	}
	
	public boolean isRendererReady() {
		return jniIsRendererReady(mPage);
	}
	
	public void load(LoadCallback callback) {
		jniLoad(mPage, callback);
	}
	
	public void unload() {
		jniUnload(mPage);
		// Unloading also drops the page's cached data.
		purgeCache();
	}
	
	public void purgeCache() {
		jniPurgeCache(mPage);
	}
	
	public Bitmap render(int left, int top, int width, int height, int unitSize, int dpi, Bitmap.Config config) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);
		// The native renderer fills the new width-by-height bitmap, so render(0, 0, 100, 200, ...)
		// yields a 100×200 bitmap; any nonzero result is a failure, and the bitmap is recycled
		// before throwing to free its memory at once.
		int result = jniRender(mPage, left, top, bitmap, unitSize, dpi);
		if(result != 0) {
			bitmap.recycle();
			throw new RuntimeException("Rendering failed.");
		}
		return bitmap;
	}
	
	private native static long jniOpen(long context, int pageNum);
	private native static void jniClose(long page);
	private native static int jniGetWidth(long page);
	private native static int jniGetHeight(long page);
	private native static int jniGetDpi(long page);
	private native static boolean jniIsImageDimensionReady(long page);
	private native static boolean jniLoad(long page, LoadCallback callback);
	private native static boolean jniUnload(long page);
	private native static boolean jniPurgeCache(long page);
	private native static boolean jniIsRendererReady(long page);
	private native static int jniRender(long page, int left, int top, Bitmap bitmap, int unitSize, int dpi);
	
	public interface LoadCallback {
		public abstract boolean onUpdate(Page page, int total, String message);
		public abstract void onLoadFinished(Page page, boolean result, String message);
	}
}
