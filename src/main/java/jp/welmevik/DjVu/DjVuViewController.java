/*
 * Opens a DjVu document on a dedicated worker thread that runs its own Looper, and keeps a window
 * of three PageContexts (previous, current and next) taken from a fixed-size ring cache. Page
 * loading, closing and purging are posted to that worker. Progress and errors are relayed to the
 * ViewCallback through mHandler, which belongs to the thread that constructed the controller. Each
 * PageContext renders its page into a bitmap whose pixel count is capped by mMaxImageBlockSize,
 * and guards its bitmaps by locking on itself so that draw and recycling do not overlap. Callers
 * load a document (which starts the worker), move through pages, and call closeDocument, which
 * stops the worker before pages and the document are released.
 */
package jp.welmevik.DjVu;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class DjVuViewController
{

    /**
     * Every method is invoked from a task posted to mHandler, so it runs on the thread that
     * created the controller, not on the worker.
     */
    public static interface ViewCallback {
        void onPageDimensionDetermined(final DjVuViewController controller,final PageContext page);
        void onPageImageUpdated(final DjVuViewController controller,final PageContext page);
        void onDocumentBeingClosed(final DjVuViewController controller);
        void onDocumentClosed(final DjVuViewController controller);
        void onException(final DjVuViewController controller, Exception ex);
    }

    /**
     * Inner class: it reads the controller's mPageCount, mDoc and mMaxImageBlockSize, and posts
     * its work through the controller's worker.
     */
    public class PageContext {
        int mPageNumber;
        Page mPage;
        /**
         * Slot BMPIDX_FULL holds the whole page rendered at mInitWidth x mInitHeight; slot
         * BMPIDX_VIEW is drawn on top of it by draw, positioned from mLastDrawn.
         */
        Bitmap[] mBmps = new Bitmap[2];
        int mWidth,mHeight,mDpi;
        int mInitWidth,mInitHeight;
        int mLastFullWidth,mLastFullHeight;
        Rect mLastDrawn;
        /**
         * Becomes true when a load finishes successfully, and false again whenever the full bitmap
         * slot is recycled; while it is true, loadPageInternal and restartLoading skip rendering.
         */
        boolean mOnceLoadedCorrectly;
        /**
         * Written from other threads and read inside the worker's load callback, so it is
         * volatile.
         */
        volatile boolean mStopLoading;

        static final int BMPIDX_FULL = 0;
        static final int BMPIDX_VIEW = 1;
        
        PageContext(int pageNumber) {
            // Page numbers outside 1..mPageCount fall back to page 1. The load is queued on the
            // worker right away, and nothing is queued if no worker is running.
            mPageNumber = pageNumber < 1 || pageNumber > mPageCount ? 1 : pageNumber;
            loadPage();
        }

        // PUBLIC メソッド群
        public int getWidth() {return mWidth;}
        public int getHeight() {return mHeight;}
        public int getDpi() {return mDpi;}
        public boolean isMetricsLoaded() {return mWidth != 0;}
        /**
         * The reset is queued behind the tasks already waiting on the worker, so a load that is
         * running or queued sees the stop flag, and loads queued later run normally.
         */
        public void cancelLoading() {
            mStopLoading = true;
            postToWorkerThread(new Runnable(){public void run() {mStopLoading = false;}});
        }

        /**
         * srcRect is given in the coordinates of a page that is srcFullWidth x srcFullHeight; it
         * is scaled to bitmap pixels. Returns 0 when there is no full bitmap, 1 when only the full
         * bitmap was drawn, and 2 when the view bitmap was drawn too.
         */
        public int draw(Canvas canvas, float xCanvas, float yCanvas, RectF srcRect,float srcFullWidth,float srcFullHeight) {
            canvas.save();
            try {
                float rx, ry;
                RectF dst = new RectF(srcRect);
                // dst keeps the size of srcRect but moves to the canvas position, and the clip
                // keeps both bitmaps inside it.
                dst.offsetTo(xCanvas, yCanvas);
                canvas.clipRect(dst);
                // Holds the same lock as setBitmap and recycleBitmap, so a bitmap cannot be
                // recycled while it is being drawn.
                synchronized(this) {
                    Bitmap bmp = mBmps[BMPIDX_FULL];
                    if (bmp == null) {
                        return 0;
                    }
                    // Example: a 1000-pixel-wide bitmap with srcFullWidth 2000 gives rx 0.5, so
                    // srcRect.left 400 maps to bitmap column 200; a non-positive full size leaves
                    // the ratio at 1.
                    rx = srcFullWidth > 0 ? bmp.getWidth() / srcFullWidth : 1.0f;
                    ry = srcFullHeight > 0 ? bmp.getHeight() / srcFullHeight : 1.0f;
                    RectF src = new RectF(srcRect);
                    src.left *= rx;
                    src.top *= ry;
                    src.right *= rx;
                    src.bottom *= ry;
                    drawBitmap(canvas, bmp,src,dst,null);

                    bmp = mBmps[BMPIDX_VIEW];
                    if (bmp == null || mLastFullWidth == 0 || mLastFullHeight == 0) {
                        return 1;
                    }
                    // mLastDrawn was recorded against a page size of mLastFullWidth x
                    // mLastFullHeight, so it is rescaled to the current full size; the zero checks
                    // above keep these divisions finite.
                    rx = srcFullWidth / mLastFullWidth;
                    ry = srcFullHeight / mLastFullHeight;
                    RectF rect = new RectF(mLastDrawn);
                    rect.left *= rx;
                    rect.top *= ry;
                    rect.right *= rx;
                    rect.bottom *= ry;
                    // Moves dst by how far the rescaled view rectangle sits from srcRect's origin,
                    // so the view bitmap lands at its place on the page.
                    dst.offset(rect.left - srcRect.left, rect.top - srcRect.top);
                    drawBitmap(canvas, bmp,null,dst,null);
                }
            } finally {
                canvas.restore();
            }
            return 2;
        }
        
        // Internal methods
        void drawBitmap(Canvas canvas, Bitmap bmp, RectF src, RectF dst, Paint paint) {
            // roundOut widens to whole pixels, so partly covered edge pixels are still taken from
            // the bitmap.
            Rect srci = new Rect();
            src.roundOut(srci);
            canvas.drawBitmap(bmp, srci, dst, paint);
        }
        
        /**
         * Storing the same instance again does nothing; otherwise the old bitmap is recycled
         * before the new one takes its slot.
         */
        void setBitmap(int bitmapIndex,Bitmap bmp) {
            synchronized(this) {
                if (mBmps[bitmapIndex] != bmp) {
                    recycleBitmap(bitmapIndex);
                    mBmps[bitmapIndex] = bmp;
                }
            }
        }
        
        /**
         * Unloads the page's data but keeps the Page object and both bitmaps.
         */
        void purgeCacheInternal() {
            if (mPage != null) {
                Log.i("PageContext", "Purging DjVu.Page cache...");
                mPage.unload();
            }
        }
        
        void recycleBitmap(int bitmapIndex) {
            synchronized(this) {
                if (mBmps[bitmapIndex] != null) {
                    Log.i("PageContext", "Recycling Bitmap instance...");
                    mBmps[bitmapIndex].recycle();
                    mBmps[bitmapIndex] = null;
                }
                // Runs even when the slot was already empty, so recycling the full slot always
                // forces a fresh render on the next restartLoading.
                if (bitmapIndex == BMPIDX_FULL) {
                    mOnceLoadedCorrectly = false;
                }
            }
        }

        void recycleAllBitmaps() {
            for(int i = 0;i < mBmps.length;i++) {
                recycleBitmap(i);
            }
        }
        
        /**
         * Runs on the worker, or directly from closeDocumentInternal after the worker has stopped.
         * It leaves the context with no Page, no bitmaps and zero metrics, so isMetricsLoaded and
         * isValidPage both report false.
         */
        void closeInternal() {
            if (mPage != null) {
                Log.i("PageContext", "Unloading DjVu.Page instance...");
                mStopLoading = true;
                // Locks on the page, as loadPageInternal does around load, so unload and close
                // wait for any load in progress to release it.
                synchronized(mPage) {
                    mPage.unload();
                    mPage.close();
                }
                mPage = null;
            }
            recycleAllBitmaps();
            mDpi = mHeight = mWidth = 0;
            mStopLoading = false;
        }
        
        /**
         * close, loadPage and purgeCache only queue work on the worker; if no worker is running
         * the request is dropped.
         */
        public void close() {
            postToWorkerThread(new Runnable() {public void run() {closeInternal();}});
        }
        
        public void loadPage() {
            postToWorkerThread(new Runnable() {public void run() {loadPageInternal();}});
        }
        
        /**
         * Reloads only if no load has finished since the full bitmap was last recycled.
         */
        public void restartLoading() {
            if (!mOnceLoadedCorrectly)
                loadPage();
        }
        
        public void purgeCache() {
            postToWorkerThread(new Runnable() {public void run() {purgeCacheInternal();}});
        }
        
        public boolean isValidPage() {
            return mPage != null;
        }
        
        /**
         * Runs on the worker. The Page is fetched from mDoc on first use and then kept for
         * reloads.
         */
        void loadPageInternal() {
            if (!mOnceLoadedCorrectly) {
                Log.i(String.format("Page %d", mPageNumber),"Loading image...");
                synchronized(this) {
                    mPage = (mPage == null ? mDoc.loadPage(mPageNumber) : mPage);
                }
                synchronized(mPage) {
                    mPage.load(new Page.LoadCallback() {
                        boolean mFirstUpdate = true;
                        // The first update reads the metrics, reports the dimensions and computes
                        // the render size; each later update renders the full bitmap and reports
                        // it. Once the controller is finalizing or this page was cancelled, it
                        // renders nothing and returns false to the Page instead of true.
                        public boolean onUpdate(Page source, int bps, String chunk) {
                            if (!mFinalization && !mStopLoading) {
                                if (mFirstUpdate) {
                                    loadMetrics();
                                    onPageDimensionDetermined(DjVuViewController.this,PageContext.this);
                                    calculateInitialSize();
                                    mFirstUpdate = false;
                                } else {
                                    loadFullPageImage();
                                    onPageImageUpdated(DjVuViewController.this,PageContext.this);
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                        public void onLoadFinished(Page source, boolean succeeded, String error) {
                            // On success the bitmap is rendered and the page marked as loaded even
                            // when stopped, so a later findOrNew can reuse it; only the
                            // notification is skipped.
                            if (succeeded) {
                                loadFullPageImage();
                                mOnceLoadedCorrectly = true;
                                if (!mStopLoading) {
                                    onPageImageUpdated(DjVuViewController.this,PageContext.this);
                                }
                                Log.i(String.format("Page %d", mPageNumber),"Image loaded.");
                            } else {
                                Log.i(String.format("Page %d", mPageNumber),"Image load canceled.");
                            }
                        }
                    });
                    // Cleared after load returns, so a cancel aimed at this load does not also
                    // stop the next one.
                    mStopLoading = false;
                }
            } else {
                Log.i(String.format("Page %d", mPageNumber),"Reusing cached image.");
            }
        }

        void loadMetrics() {
            mWidth = mPage.getWidth();
            mHeight = mPage.getHeight();
            mDpi = mPage.getDpi();
        }

        /**
         * Finds the smallest whole divider that brings the pixel count within mMaxImageBlockSize,
         * rounding each side up. Example: 4000x3000 with the default cap gives 4000x3000 at
         * divider 1, 2000x1500 (3,000,000) at divider 2, and 1334x1000 (1,334,000) at divider 3,
         * where the loop stops.
         */
        void calculateInitialSize() {
            int w,h;
            for(int divider = 1;;divider++) {
                w = (mWidth + divider - 1) / divider;
                h = (mHeight + divider - 1) / divider;
                if (w * h <= mMaxImageBlockSize)
                    break;
                // Also stops once either side has shrunk to 1, even if the cap is still exceeded.
                if (w == 1 || h == 1)
                    break;
            }
            mInitWidth = w;
            mInitHeight = h;
        }
            
        void loadFullPageImage() {
            // The render's output size and region both equal the initial size, in the RGB_565
            // pixel format.
            setBitmap(BMPIDX_FULL, mPage.render(0,0,mInitWidth,mInitHeight,mInitWidth,mInitHeight,Bitmap.Config.RGB_565));
            try {Thread.sleep(0);}catch(InterruptedException ex) {
            }
         }

    }

    /**
     * Bound to the Looper of the thread that constructs the controller; all ViewCallback calls are
     * posted here.
     */
    Handler mHandler = new Handler();
    Document mDoc;
    DjVuOpts mOpts;
    /**
     * Index 0 is the previous page, 1 the current and 2 the next; an entry is null past either end
     * of the document.
     */
    PageContext[] mPageContexts = new PageContext[3];
    /**
     * 2,097,152 pixels, that is 2048 x 1024.
     */
    final int DEFAULT_MAX_IMAGE_BLOCK_SIZE = 2097152; 
    int mMaxImageBlockSize;
    /**
     * Ring of cached contexts; mCacheTop is the slot findOrNew replaces next, moving round modulo
     * the length.
     */
    PageContext[] mCache;
    ViewCallback mViewCallback;
    int mPageCount;
    int mPageNumber;
    int mCacheTop = 0;
    Thread mWorkerThread;
    Handler mWorkerHandler;
    /**
     * Set only while finishWorkerThread runs, so load callbacks on the worker stop rendering
     * during shutdown.
     */
    volatile boolean mFinalization;
    
    /**
     * findOrNew indexes the cache modulo cachedPageCount, so it must be at least 1; a non-positive
     * maxBlockSize selects the default cap.
     */
    public DjVuViewController(int cachedPageCount,int maxBlockSize) {
        mMaxImageBlockSize = maxBlockSize <= 0 ? DEFAULT_MAX_IMAGE_BLOCK_SIZE : maxBlockSize;
        mCache = new PageContext[cachedPageCount];
    }

    public void setViewCallback(ViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    public void removeViewCallback() {
        mViewCallback = null;
    }
    
    /**
     * These relays check mViewCallback when the posted task runs, not when it is posted, so
     * removeViewCallback also drops reports still waiting in the queue.
     */
    void onPageDimensionDetermined(final DjVuViewController controller,final PageContext page) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewCallback != null) 
                    mViewCallback.onPageDimensionDetermined(controller, page);
            }
        });
    }

    void onPageImageUpdated(final DjVuViewController controller,final PageContext page) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewCallback != null)
                    mViewCallback.onPageImageUpdated(controller, page);
            }
        });
    }

    void onDocumentBeingClosed(final DjVuViewController controller) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewCallback != null) 
                    mViewCallback.onDocumentBeingClosed(controller);
            }
        });
    }

    void onDocumentClosed(final DjVuViewController controller) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewCallback != null) 
                    mViewCallback.onDocumentClosed(controller);
            }
        });
    }

    void onException(final DjVuViewController controller,final Exception ex) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mViewCallback != null) 
                    mViewCallback.onException(controller, ex);
            }
        });
    }
    
    public int getPageCount() {
        return mPageCount;
    }

    public int getCurrentPageNumber() {
        return mPageNumber;
    }

    public PageContext getCurrentPage() {
        return mPageContexts[1];
    }
    
    public PageContext getNextPage() {
        return mPageContexts[2];
    }

    public PageContext getPreviousPage() {
        return mPageContexts[0];
    }

    /**
     * Example: on page 5 of 10 the window 4,5,6 becomes 5,6,7. The old previous page, which leaves
     * the window, and the old current page are cancelled first, and the new next page comes from
     * findOrNew, which gives null past the last page.
     */
    public void moveToNextPage() {
        if (mPageNumber < mPageCount) {
            synchronized(this) {
                if (mPageContexts[0] != null) mPageContexts[0].cancelLoading();
                if (mPageContexts[1] != null) mPageContexts[1].cancelLoading();
                mPageContexts[0] = mPageContexts[1];
                mPageContexts[1] = mPageContexts[2];
                mPageContexts[2] = findOrNew(mPageNumber + 2);
                mPageNumber++;
            }
        }
    }

    /**
     * The mirror of moveToNextPage: on page 5 the window 4,5,6 becomes 3,4,5, and on page 2 the
     * new previous entry is null.
     */
    public void moveToPreviousPage() {
        if (mPageNumber > 1) {
            synchronized(this) {
                if (mPageContexts[2] != null) mPageContexts[2].cancelLoading();
                if (mPageContexts[1] != null) mPageContexts[1].cancelLoading();
                mPageContexts[2] = mPageContexts[1];
                mPageContexts[1] = mPageContexts[0];
                mPageContexts[0] = findOrNew(mPageNumber - 2);
                mPageNumber--;
            }
        }
    }

    /**
     * Returns false, without running the task, when no worker is running.
     */
    boolean postToWorkerThread(Runnable r) {
        if (mWorkerHandler == null) {
            return false;
        } else {
            mWorkerHandler.post(r);
            return true;
        }
    }
    
    /**
     * Reuses a running worker. Otherwise it starts one whose Looper runs until finishWorkerThread
     * quits it, and the first task is posted before the loop begins. It returns once the worker's
     * handler is set, so the next post or finishWorkerThread reaches that worker.
     */
    void startWorkerThread(final Runnable runnable) {
        if (!postToWorkerThread(runnable)) {
            mWorkerThread = new Thread(new Runnable() {
                public void run() {
                    Log.i("Worker-thread","Starting...");
                    Looper.prepare();
                    synchronized(DjVuViewController.this) {
                        mWorkerHandler = new Handler();
                        DjVuViewController.this.notifyAll();
                    }
                    if (runnable != null)
                        mWorkerHandler.post(runnable);
                    Looper.loop();
                    Log.i("Worker-thread","Ended.");
                }
            });
            mWorkerThread.start();
            synchronized(this) {
                while (mWorkerHandler == null)
                    try {wait();}catch(InterruptedException ex) {}
            }
        }
    }
    
    /**
     * Sets the finalization flag first so load callbacks stop rendering. The join waits until the
     * worker's loop has ended, and the fields are reset so a later load starts a fresh worker.
     */
    void finishWorkerThread() {
        if (mWorkerHandler != null) {
            Log.i("finishWorkerThread", "Waiting for worker-thread finishing...");
            mFinalization = true;
            // Quitting the Looper discards the tasks still queued on the worker, so queued loads
            // or closes never run.
            mWorkerHandler.getLooper().quit();
            try {
                mWorkerThread.join();
                Log.i("finishWorkerThread", "Confirmed: worker-thread finished.");
            } catch(Exception ex) {
                Log.e("finishWorkerThread", ex.toString());
            }
            mWorkerHandler = null;
            mWorkerThread = null;
            mFinalization = false;
        }
    }
    
    /**
     * The worker is stopped first, so pages and the document are released on the calling thread
     * with no load running beside them.
     */
    public void closeDocument() {
        finishWorkerThread();
        closeDocumentInternal();
    }
    
    /**
     * Closes every cached context directly instead of posting, then closes the document between
     * the "being closed" and "closed" notifications.
     */
    void closeDocumentInternal() {
        synchronized (this) {
            for(int i = 0;i < mCache.length;i++) {
                if (mCache[i] != null) {
                    mCache[i].closeInternal();
                    mCache[i] = null;
                }
            }
            if (mDoc != null) {
                onDocumentBeingClosed(this);
                mDoc.close();
                mDoc = null;
                onDocumentClosed(this);
            }
        }
    }


    /**
     * A file URI gives its path directly; any other URI is looked up through the content resolver
     * and its "_data" column. Any exception leaves the result null, and the cursor is closed
     * either way.
     */
    File getFileFromUri(Context context,Uri androidFileUri) {
        File file = null;
        Cursor cur = null;
        try {
            if (androidFileUri.getScheme().equals("file"))
                file = new File(androidFileUri.getPath());
            else {
                cur = context.getContentResolver().query(androidFileUri, null, null, null, null);
                cur.moveToFirst();
                file = new File(cur.getString(cur.getColumnIndex("_data")));
            }
        } catch (Exception ex) {
            // do nothing
        } finally {
            if (cur != null) cur.close();
        }
        return file;
    }

    /**
     * http and https addresses are passed on as text for the Document to open; other schemes are
     * resolved to a local absolute path.
     */
    String getFileNameOrUri(Context context,Uri djVuUri) {
        String fileNameOrUri;
        String scheme = djVuUri.getScheme().toLowerCase(Locale.US);
        if (scheme.equals("http") || scheme.equals("https")) {
            fileNameOrUri = djVuUri.toString();
        } else {
            fileNameOrUri = getFileFromUri(context, djVuUri).getAbsolutePath();
        }
        return fileNameOrUri;
    }
    
    /**
     * Reverses getFileNameOrUri: strings with an http, https or file prefix are parsed as URIs,
     * and anything else is treated as a plain path.
     */
    public Uri getFileUri() {
        Uri uri = null;
        if (mDoc != null) {
            String fn = mDoc.getFileNameOrUriIfAvailable();
            if (fn != null) {
                if (fn.startsWith("http://") ||
                    fn.startsWith("https://") ||
                    fn.startsWith("file://")) {
                    uri = Uri.parse(fn);
                } else {
                    uri = Uri.fromFile(new File(fn));
                }
            }
        }
        return uri;
    }

    /**
     * The copy carries the page now shown, so it can reopen the document at the same place.
     */
    public DjVuOpts getDjVuOpts() {
        DjVuOpts o = mOpts.duplicate();
        o.pageNumber = mPageNumber;
        return o;
    }
    
    public void loadDocument(Context context, final Uri djVuUri) {
        loadDocument(context, djVuUri, null);
    }

    /**
     * Options passed in are copied, so later changes by the caller do not reach the controller;
     * otherwise they come from the URI's query. Opening runs on the worker, and failures reach
     * onException.
     */
    public void loadDocument(Context context, final Uri djVuUri, final DjVuOpts djVuOpts) {
        // Resolved on the calling thread before the worker starts.
        final String fileNameOrUri = getFileNameOrUri(context, djVuUri);
        mOpts = djVuOpts != null ? djVuOpts.duplicate() : DjVuOpts.parse(djVuUri);
        startWorkerThread(new Runnable() {
            public void run() {
                try {
                    loadDocumentInternal(new Document(fileNameOrUri));
                } catch (Exception ex) {
                    onException(DjVuViewController.this,ex);
                }
            }
        });
    }
    
    /**
     * Assets carry no query parameters, so the defaults apply.
     */
    public void loadDocumentFromAsset(final AssetManager assetManager,final String assetFileName) {
        mOpts = new DjVuOpts();
        startWorkerThread(new Runnable() {
            public void run() {
                try {
                    loadDocumentInternal(Document.loadFromAsset(assetManager, assetFileName));
                } catch (Exception ex) {
                    onException(DjVuViewController.this,ex);
                }
            }
       });
    }

    public void loadDocument(final Document doc, final DjVuOpts djVuOpts) {
        mOpts = djVuOpts != null ? djVuOpts.duplicate() : new DjVuOpts();
        startWorkerThread(new Runnable() {
            public void run() {
                try {
                    loadDocumentInternal(doc);
                } catch (Exception ex) {
                    onException(DjVuViewController.this,ex);
                }
            }
        });
    }
    
    // Caller should care for ensuring controlling of worker thread mHandler
    void loadDocumentInternal(final Document doc) {
        int pageNumber;

        Log.i("loadDocumentInternal","Unloading the previous document instance...");
        // Runs on the worker. The previous document and all cached pages are released first.
        // Example: a requested page 12 in a 10-page document is clamped to page 1, which gives the
        // window null, 1, 2.
        closeDocumentInternal();
        if (doc == null) {
            Log.i("loadDocumentInternal","Unloading document instance...");
            closeDocumentInternal();
        } else {
            synchronized(this) {
                mDoc = doc;
                mPageCount = mDoc.getPageCount();
                pageNumber = mOpts.pageNumber;
                pageNumber = 1 <= pageNumber && pageNumber <= mPageCount ? pageNumber : 1;
                // The current page is created first, so it takes a cache slot and queues its load
                // ahead of its neighbours.
                mPageContexts[1] = findOrNew(pageNumber);
                mPageNumber = pageNumber;
                mPageContexts[2] = findOrNew(pageNumber + 1);
                mPageContexts[0] = findOrNew(pageNumber - 1);
            }
        }
    }
    
    /**
     * A cached context for the page is reused, and its load restarts only if needed. Otherwise the
     * slot at mCacheTop is taken over: its old context is closed on the worker, and the new
     * context queues its own load. Example: with 5 slots and mCacheTop 4, slot 4 is reused and
     * mCacheTop wraps to 0.
     */
    PageContext findOrNew(int pageNumber) {
        if (1 <= pageNumber && pageNumber <= mPageCount) {
            for(int i = 0;i < mCache.length;i++) {
                PageContext p = mCache[i];
                if (p != null && p.mPageNumber == pageNumber) {
                    p.restartLoading();
                    return p;
                }
            }
            if (mCache[mCacheTop] != null)
                mCache[mCacheTop].close();
            PageContext p = mCache[mCacheTop] = new PageContext(pageNumber);
            mCacheTop = (mCacheTop + 1) % mCache.length;
            return p;
        } else {
            return null;
        }
    }
    
    /**
     * Unloads the page data of every cached context while holding the controller lock, keeping
     * their bitmaps.
     */
    void purgeCacheInternal() {
        synchronized(this) {
            for(int i = 0;i < mCache.length;i++) {
                PageContext page = mCache[i];
                if (page != null)
                    page.purgeCacheInternal();
            }
        }
    }
    
    /**
     * Queues the purge on the worker, so it does not overlap page loads; it does nothing if no
     * worker is running.
     */
    public void purgeCache() {
        postToWorkerThread(new Runnable() {
            @Override public void run() {
                purgeCacheInternal();
            }});
    }
}
