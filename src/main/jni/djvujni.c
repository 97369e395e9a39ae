/*
 * djvujni: the native side of jp.welmevik.DjVu (Utils, Document, Page) over DjVuLibre's ddjvuapi.
 * Handles are pointers cast to jlong; 0 means failure. Each document has its own context, and
 * all calls come from the controller's single worker thread, so messages are handled inline.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <libdjvu/ddjvuapi.h>

typedef struct {
	ddjvu_context_t *context;
	ddjvu_document_t *document;
	char *pages; /* "-pages=..." for later saves, or NULL */
} jni_document;

typedef struct {
	jni_document *document;
	ddjvu_page_t *page;
	int pageno, width, height, dpi;
} jni_page;

static jobject app_context;

/* Pops every pending message; the last error text goes to error. Returns how many concern page. */
static int handle_messages(jni_document *d, ddjvu_page_t *page, char *error, size_t size)
{
	const ddjvu_message_t *msg;
	int count = 0;
	while ((msg = ddjvu_message_peek(d->context))) {
		if (msg->m_any.tag == DDJVU_ERROR && error)
			snprintf(error, size, "%s", msg->m_error.message);
		if (page && msg->m_any.page == page)
			count++;
		ddjvu_message_pop(d->context);
	}
	return count;
}

static void close_document(jni_document *d)
{
	if (d->document)
		ddjvu_document_release(d->document);
	ddjvu_context_release(d->context);
	free(d->pages);
	free(d);
}

/* Waits until the document's directory is decoded; closes it and gives 0 when it fails. */
static jlong finish_open(jni_document *d)
{
	if (!d->document) {
		close_document(d);
		return 0;
	}
	while (!ddjvu_document_decoding_done(d->document)) {
		ddjvu_message_wait(d->context);
		handle_messages(d, NULL, NULL, 0);
	}
	if (ddjvu_document_decoding_error(d->document)) {
		close_document(d);
		return 0;
	}
	return (jlong)(intptr_t)d;
}

/* Reads a java.io.InputStream to its end and closes it; NULL (exception cleared) on failure. */
static char *read_stream(JNIEnv *env, jobject in, unsigned long *length)
{
	jclass cls = (*env)->GetObjectClass(env, in);
	jmethodID read = (*env)->GetMethodID(env, cls, "read", "([B)I");
	jmethodID close = (*env)->GetMethodID(env, cls, "close", "()V");
	jbyteArray chunk = (*env)->NewByteArray(env, 65536);
	char *data = NULL;
	jint n;
	*length = 0;
	while ((n = (*env)->CallIntMethod(env, in, read, chunk)) >= 0 && !(*env)->ExceptionCheck(env)) {
		data = realloc(data, *length + n + 1);
		(*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)data + *length);
		*length += n;
	}
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, in, close);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		free(data);
		return NULL;
	}
	return data ? data : calloc(1, 1);
}

/* Opens a document whose bytes come from a Java stream, as stream 0 of the document. */
static jlong open_stream(JNIEnv *env, jobject in)
{
	unsigned long length;
	char *data;
	jni_document *d;
	if ((*env)->ExceptionCheck(env) || !in) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	if (!(data = read_stream(env, in, &length)))
		return 0;
	d = calloc(1, sizeof *d);
	d->context = ddjvu_context_create("djvujni");
	d->document = ddjvu_document_create(d->context, NULL, 1);
	if (d->document) {
		ddjvu_stream_write(d->document, 0, data, length);
		ddjvu_stream_close(d->document, 0, 0);
	}
	free(data);
	return finish_open(d);
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Utils_jniSetContext(JNIEnv *env, jclass cls, jobject context)
{
	if (app_context)
		(*env)->DeleteGlobalRef(env, app_context);
	app_context = (*env)->NewGlobalRef(env, context);
	return 0;
}

/* An absolute file path, or an http(s) URL whose document is fetched into memory first. */
JNIEXPORT jlong JNICALL Java_jp_welmevik_DjVu_Document_jniOpen(JNIEnv *env, jclass cls, jstring fileNameOrUri)
{
	const char *name = (*env)->GetStringUTFChars(env, fileNameOrUri, NULL);
	jni_document *d;
	if (!strncmp(name, "http://", 7) || !strncmp(name, "https://", 8)) {
		jclass type = (*env)->FindClass(env, "java/net/URL");
		jobject url = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;)V"), fileNameOrUri);
		(*env)->ReleaseStringUTFChars(env, fileNameOrUri, name);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return 0;
		}
		return open_stream(env, (*env)->CallObjectMethod(env, url, (*env)->GetMethodID(env, type, "openStream", "()Ljava/io/InputStream;")));
	}
	d = calloc(1, sizeof *d);
	d->context = ddjvu_context_create("djvujni");
	d->document = ddjvu_document_create_by_filename_utf8(d->context, name, 1);
	(*env)->ReleaseStringUTFChars(env, fileNameOrUri, name);
	return finish_open(d);
}

JNIEXPORT jlong JNICALL Java_jp_welmevik_DjVu_Document_jniOpenAsset(JNIEnv *env, jclass cls, jobject assets, jstring name)
{
	jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assets), "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
	return open_stream(env, (*env)->CallObjectMethod(env, assets, open, name));
}

JNIEXPORT void JNICALL Java_jp_welmevik_DjVu_Document_jniClose(JNIEnv *env, jclass cls, jlong handle)
{
	close_document((jni_document *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Document_jniGetPageCount(JNIEnv *env, jclass cls, jlong handle)
{
	return ddjvu_document_get_pagenum(((jni_document *)(intptr_t)handle)->document);
}

/* Writes a bundled document to a temporary file beside the target, then moves it into place, so
 * that a document can be saved onto the file it is read from. */
JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Document_jniSaveAs(JNIEnv *env, jclass cls, jlong handle, jstring newFileName)
{
	jni_document *d = (jni_document *)(intptr_t)handle;
	const char *name = (*env)->GetStringUTFChars(env, newFileName, NULL);
	char *temp = malloc(strlen(name) + 8);
	const char *options[1] = { d->pages };
	ddjvu_job_t *job;
	mode_t mask = umask(0);
	int fd, result = 1;
	FILE *file;
	umask(mask);
	sprintf(temp, "%s.XXXXXX", name);
	if ((fd = mkstemp(temp)) >= 0) {
		fchmod(fd, 0666 & ~mask);
		file = fdopen(fd, "wb");
		if ((job = ddjvu_document_save(d->document, file, d->pages ? 1 : 0, options))) {
			while (!ddjvu_job_done(job)) {
				ddjvu_message_wait(d->context);
				handle_messages(d, NULL, NULL, 0);
			}
			result = ddjvu_job_error(job);
			ddjvu_job_release(job);
		}
		if (fclose(file) || (!result && rename(temp, name)))
			result = 1;
		if (result)
			unlink(temp);
	}
	free(temp);
	(*env)->ReleaseStringUTFChars(env, newFileName, name);
	return result;
}

/* Only "pages" (which pages later saves write) is taken. */
JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Document_jniSetProperty(JNIEnv *env, jclass cls, jlong handle, jstring property, jstring value)
{
	jni_document *d = (jni_document *)(intptr_t)handle;
	const char *name = (*env)->GetStringUTFChars(env, property, NULL), *text;
	int unknown = strcmp(name, "pages") || !value;
	(*env)->ReleaseStringUTFChars(env, property, name);
	if (unknown)
		return 1;
	text = (*env)->GetStringUTFChars(env, value, NULL);
	free(d->pages);
	d->pages = malloc(strlen(text) + 8);
	sprintf(d->pages, "-pages=%s", text);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return 0;
}

JNIEXPORT jlong JNICALL Java_jp_welmevik_DjVu_Page_jniOpen(JNIEnv *env, jclass cls, jlong document, jint pageNum)
{
	jni_document *d = (jni_document *)(intptr_t)document;
	jni_page *p;
	if (pageNum < 1 || pageNum > ddjvu_document_get_pagenum(d->document))
		return 0;
	p = calloc(1, sizeof *p);
	p->document = d;
	p->pageno = pageNum;
	return (jlong)(intptr_t)p;
}

static void release_page(jni_page *p)
{
	if (p->page) {
		ddjvu_job_stop(ddjvu_page_job(p->page));
		ddjvu_page_release(p->page);
		p->page = NULL;
	}
}

JNIEXPORT void JNICALL Java_jp_welmevik_DjVu_Page_jniClose(JNIEnv *env, jclass cls, jlong handle)
{
	release_page((jni_page *)(intptr_t)handle);
	free((jni_page *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Page_jniGetWidth(JNIEnv *env, jclass cls, jlong handle)
{
	return ((jni_page *)(intptr_t)handle)->width;
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Page_jniGetHeight(JNIEnv *env, jclass cls, jlong handle)
{
	return ((jni_page *)(intptr_t)handle)->height;
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Page_jniGetDpi(JNIEnv *env, jclass cls, jlong handle)
{
	return ((jni_page *)(intptr_t)handle)->dpi;
}

JNIEXPORT jboolean JNICALL Java_jp_welmevik_DjVu_Page_jniIsImageDimensionReady(JNIEnv *env, jclass cls, jlong handle)
{
	return ((jni_page *)(intptr_t)handle)->width > 0;
}

JNIEXPORT jboolean JNICALL Java_jp_welmevik_DjVu_Page_jniIsRendererReady(JNIEnv *env, jclass cls, jlong handle)
{
	jni_page *p = (jni_page *)(intptr_t)handle;
	return p->page && ddjvu_page_decoding_status(p->page) == DDJVU_JOB_OK;
}

/* Renders the part of the page scaled to full that starts at rect's corner, as ARGB ints. */
static int render(jni_page *p, ddjvu_rect_t *full, ddjvu_rect_t *rect, uint32_t *pixels)
{
	static unsigned int masks[4] = { 0xff0000, 0xff00, 0xff, 0xff000000 };
	ddjvu_format_t *format = ddjvu_format_create(DDJVU_FORMAT_RGBMASK32, 4, masks);
	int ok;
	ddjvu_format_set_row_order(format, 1);
	ddjvu_format_set_y_direction(format, 1);
	ok = ddjvu_page_render(p->page, DDJVU_RENDER_COLOR, full, rect, format, rect->w * 4, (char *)pixels);
	ddjvu_format_release(format);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_jp_welmevik_DjVu_Page_jniLoad(JNIEnv *env, jclass cls, jlong handle, jobject callback)
{
	jni_page *p = (jni_page *)(intptr_t)handle;
	jclass type = (*env)->GetObjectClass(env, callback);
	jmethodID onUpdate = (*env)->GetMethodID(env, type, "onUpdate", "(Ljp/welmevik/DjVu/Page;ILjava/lang/String;)Z");
	jmethodID onLoadFinished = (*env)->GetMethodID(env, type, "onLoadFinished", "(Ljp/welmevik/DjVu/Page;ZLjava/lang/String;)V");
	char error[512] = "Decoding failed.";
	int updates = 0, done;
	if (!p->page)
		p->page = ddjvu_page_create_by_pageno(p->document->document, p->pageno - 1);
	for (;;) {
		int news = handle_messages(p->document, p->page, error, sizeof error), update;
		done = ddjvu_page_decoding_done(p->page);
		if (updates == 0) {
			if ((update = ddjvu_page_get_width(p->page) > 0)) {
				p->width = ddjvu_page_get_width(p->page);
				p->height = ddjvu_page_get_height(p->page);
				p->dpi = ddjvu_page_get_resolution(p->page);
			}
		} else {
			/* Later updates only when the page can render by now. */
			ddjvu_rect_t one = { 0, 0, 1, 1 };
			uint32_t pixel;
			update = news && !done && render(p, &one, &one, &pixel);
		}
		if (update) {
			jboolean go = (*env)->CallBooleanMethod(env, callback, onUpdate, NULL, (jint)++updates, NULL);
			if ((*env)->ExceptionCheck(env)) {
				release_page(p);
				return JNI_FALSE;
			}
			if (!go) {
				release_page(p);
				(*env)->CallVoidMethod(env, callback, onLoadFinished, NULL, JNI_FALSE, (*env)->NewStringUTF(env, "Stopped."));
				return JNI_FALSE;
			}
		}
		if (done)
			break;
		ddjvu_message_wait(p->document->context);
	}
	done = ddjvu_page_decoding_status(p->page) == DDJVU_JOB_OK;
	if (!done)
		release_page(p);
	(*env)->CallVoidMethod(env, callback, onLoadFinished, NULL, done ? JNI_TRUE : JNI_FALSE, done ? NULL : (*env)->NewStringUTF(env, error));
	return done ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_jp_welmevik_DjVu_Page_jniRender(JNIEnv *env, jclass cls, jlong handle, jint left, jint top, jobject bitmap, jint unitSize, jint dpi)
{
	jni_page *p = (jni_page *)(intptr_t)handle;
	jclass type = (*env)->GetObjectClass(env, bitmap);
	jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
	jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
	ddjvu_rect_t full = { 0, 0, unitSize, dpi }, rect = { left, top, w, h };
	uint32_t *pixels;
	jintArray array;
	if (!p->page || w <= 0 || h <= 0)
		return 1;
	pixels = malloc((size_t)w * h * 4);
	if (!render(p, &full, &rect, pixels)) {
		free(pixels);
		return 1;
	}
	array = (*env)->NewIntArray(env, w * h);
	(*env)->SetIntArrayRegion(env, array, 0, w * h, (jint *)pixels);
	free(pixels);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "setPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
	(*env)->DeleteLocalRef(env, array);
	return (*env)->ExceptionCheck(env) ? 1 : 0;
}

JNIEXPORT jboolean JNICALL Java_jp_welmevik_DjVu_Page_jniUnload(JNIEnv *env, jclass cls, jlong handle)
{
	release_page((jni_page *)(intptr_t)handle);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_welmevik_DjVu_Page_jniPurgeCache(JNIEnv *env, jclass cls, jlong handle)
{
	ddjvu_cache_clear(((jni_page *)(intptr_t)handle)->document->context);
	return JNI_TRUE;
}
