package jp.welmevik.DjVu;

import android.content.res.AssetManager;

/**
 * Wraps a native document handle. A handle of 0 means the open failed, and the constructors throw
 * rather than return such an object.
 */
public class Document {
	static {
		// Runs once when the class is first used, so the native methods below are bound before any
		// jni call.
		System.loadLibrary("djvujni");
	}
	
	String mFileNameOrUri;
	long mDocument;
	
	/**
	 * Only loadFromAsset uses this; it sets both fields itself.
	 */
	private Document() {
	}
	
	/**
	 * Opens a document from a file name or URI.
	 * @param fileNameOrUri File name or URI
	 */
	public Document(String fileNameOrUri) {
		mFileNameOrUri = fileNameOrUri;
		mDocument = jniOpen(mFileNameOrUri);
		if(mDocument == 0) {
			throw new RuntimeException(String.format("Cannot load %s.", fileNameOrUri));
		}
	}
	
	/**
	 * Opens a document from assets.
	 * @param assets Asset manager
	 * @param assetFileName Filename in assets
	 * @return Loaded document
	 */
	public static Document loadFromAsset(AssetManager assets, String assetFileName) {
		Document document = new Document();
		// The "@asset@" prefix tags an asset-backed document. save() passes this whole string to
		// saveAs as the target name.
		document.mFileNameOrUri = "@asset@" + assetFileName;
		document.mDocument = jniOpenAsset(assets, assetFileName);
		if(document.mDocument == 0) {
			throw new RuntimeException(String.format("Cannot load specified asset: %s.", assetFileName));
		}
		return document;
	}
	
	/**
	 * Closes this document.
	 */
	public void close() {
		jniClose(mDocument);
	}
	
	/**
	 * Gets the native-side document context.
	 * @return Document context
	 */
	public long getContext() {
		return mDocument;
	}
	
	/**
	 * Gets page count of this document.
	 * @return Page count
	 */
	public int getPageCount() {
		return jniGetPageCount(mDocument);
	}
	
	/**
	 * Gets a page.
	 * @param pageNum Page number
	 * @return Page object
	 */
	public Page loadPage(int pageNum) {
		return new Page(this, pageNum);
	}
	
	/**
	 * Saves this document as a new file.
	 * @param fileName New file name
	 * @return Succeeded to save
	 */
	public boolean saveAs(String fileName) {
		// The native side returns 0 on success; any other code becomes false.
		return jniSaveAs(mDocument, fileName) == 0;
	}
	
	/**
	 * Saves this document.
	 * @return Succeeded to save
	 */
	public boolean save() {
		// Writes to the name the document was opened with, including any "@asset@" prefix.
		return saveAs(getFileNameOrUriIfAvailable());
	}

	private native static long jniOpen(String fileNameOrUri);
	private native static long jniOpenAsset(AssetManager assets, String assetFileName);
	private native static void jniClose(long document);
	private native static int jniGetPageCount(long document);
	private native static int jniSaveAs(long document, String newFileName);
	private native static int jniSetProperty(long document, String property, String value);
	
	/**
	 * Sets a property.
	 * @param property Property name
	 * @param value Property value
	 * @return Succeeded to set
	 */
	public boolean setProperty(String property, String value) {
		return jniSetProperty(mDocument, property, value) == 0;
	}
	
	/**
	 * Gets the file name or URI of this document.
	 * @return File name or URI
	 */
	public String getFileNameOrUriIfAvailable() {
		return mFileNameOrUri;
	}
}
