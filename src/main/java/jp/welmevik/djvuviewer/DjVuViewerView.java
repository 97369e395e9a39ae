/*
 * Shows a DjVu document one page at a time in an Android view, with pinch zoom, drag, fling,
 * double-tap zoom steps and sideways page turns. Every gesture and controller callback updates one
 * shared state: the current page's top-left corner in view pixels (mPosX, mPosY) and mScaleFactor.
 * calculateNewPageCoordinates then rebuilds the rectangles of the current, previous and next
 * pages, and onDraw paints them. Animation is a single Runnable that reposts itself every 15 ms to
 * step fling, scale and move targets until each is within a small threshold. Bounce back then
 * clamps the page into the view. onDraw synchronizes on the controller, so a controller must be
 * attached before the view draws.
 */
package jp.welmevik.djvuviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.welmevik.DjVu.DjVuViewController;
import jp.welmevik.DjVu.DjVuViewController.PageContext;

public class DjVuViewerView extends View implements DjVuViewController.ViewCallback, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	DjVuViewController mController;
	ScaleGestureDetector mScaleDetector;
	GestureDetector mGestureDetector;
	boolean mScrollingByTouch;
	int mDisplayDpi;
	/**
	 * Pixels in one centimetre, set in the constructor. It sets the minimum gap between pages, the
	 * pinch span below which the focus is not corrected, and part of the page-turn trigger
	 * distance.
	 */
	float mUILengthUnit;
	/**
	 * View coordinates of the current page's top-left corner. The page is drawn from here with a
	 * size of page size times mScaleFactor.
	 */
	float mPosX = 0f, mPosY = 0f;
	float mScaleFactor = 1f;
	RectF mRect, mRectPrev, mRectNext;
	/**
	 * Last page size seen with loaded metrics. Pages whose metrics are not loaded yet are laid out
	 * with this size.
	 */
	int mDefaultWidth, mDefaultHeight;
	/**
	 * -1 means a turn to the previous page is armed, +1 the next page, 0 none.
	 * calculateNewPageCoordinates sets it and startPageTransition consumes it.
	 */
	int mPageTransitionReady;
	/**
	 * True from a page switch until the animation settles. While true, no further turn is armed.
	 */
	boolean mPageTransitionOnGoing;
	/**
	 * Fling speeds are in pixels per animation tick. Frictions are per-second decrements along the
	 * fling direction.
	 */
	float mFlingStartTime, mFlingSpeedX, mFlingSpeedY, mFlingFrictX, mFlingFrictY;
	boolean mFlingAnimation;
	boolean mScaleAnimation, mMoveAnimation;
	/**
	 * Focus point that stays fixed on screen while the scale changes.
	 */
	float mScaleFx, mScaleFy;
	float mDestScaleFactor, mDestX, mDestY;
	boolean mToolbarsShown = true;
	
	
	/**
	 * State waiting to be applied at the next onSizeChanged.
	 */
	ViewState mRestoredState;
	
	public static class ViewState {
		float mPosX, mPosY;
		float mScaleFactor;
		boolean mToolbarsShown;
	}
	/**
	 * Stores the position relative to the view centre so it survives a resize. For example, width
	 * 1000 and mPosX 100 store -400; after a resize to width 600, onSizeChanged restores mPosX as
	 * -400 + 300 = -100. getWidth()/2 uses integer division.
	 */
	public ViewState getViewState() {
		ViewState state = new ViewState();
		state.mPosX = mPosX - getWidth()/2;
		state.mPosY = mPosY - getHeight()/2;
		state.mScaleFactor = mScaleFactor;
		state.mToolbarsShown = mToolbarsShown;
		
		return state;
	}
	/**
	 * Only records the state. onSizeChanged applies it.
	 */
	public void restoreViewState(ViewState state) {
		Log.i("DjVuViewerView", "restoreViewState");
		mRestoredState = state;
	}
	public DjVuViewerView(Context context) {
		this(context, null);
	}
	public DjVuViewerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DjVuViewerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// onTouchEvent passes every event to this scale detector before the gesture detector.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mGestureDetector = new GestureDetector(context.getApplicationContext(), this);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		mDisplayDpi = metrics.densityDpi;
		// density*160 is pixels per inch, and dividing by 2.54 gives pixels per centimetre.
		// Density 2 gives 320/2.54, about 126 px.
		mUILengthUnit = metrics.density * 160 / 2.54f;
	}
	public void attachController(DjVuViewController controller) {
		mController = controller;
		mController.setViewCallback(this);
	}
	/**
	 * Unregisters this view from the controller, clears the reference and returns the controller
	 * to the caller.
	 */
	public DjVuViewController detachController() {
		mController.removeViewCallback();
		DjVuViewController controller = mController;
		mController = null;
		return controller;
	}
	public DjVuViewController getController() {
		return mController;
	}
	@Override
	public void onPageDimensionDetermined(DjVuViewController controller, PageContext pageCtx) {
		// New page metrics change every rectangle, so the layout is rebuilt and the scale snaps to
		// fit without animation.
		calculateNewPageCoordinates();
		calculateAndApplyFitRatio(true);
	}
	@Override
	public void onPageImageUpdated(DjVuViewController controller, PageContext pageCtx) {
		invalidate();
	}
	@Override
	public void onDocumentBeingClosed(DjVuViewController controller) {
	}
	@Override
	public void onDocumentClosed(DjVuViewController controller) {
		invalidate();
	}
	@Override
	public void onException(DjVuViewController controller, Exception e) {
		invalidate();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i("DjVuViewerView", String.format("onSizeChanged: w=%d h=%d oldw=%d oldh=%d", w, h, oldw, oldh));
		// Pending state is applied only once, when the view gets its new size, because it is
		// stored relative to the view centre.
		if(mRestoredState != null) {
			mPosX = mRestoredState.mPosX + getWidth()/2;
			mPosY = mRestoredState.mPosY + getHeight()/2;
			mScaleFactor = mRestoredState.mScaleFactor;
			mToolbarsShown = mRestoredState.mToolbarsShown;
			showToolbars(mToolbarsShown);
			// Stops running animations so their targets, computed for the old size, no longer move
			// the page.
			mScaleAnimation = mMoveAnimation = mFlingAnimation = false;
			calculateNewPageCoordinates();
			invalidate();
			mRestoredState = null;
		}
		// Runs on every size change so the page is re-centred or clamped for the new dimensions.
		startBounceBackAnimation();
	}
	
	
	/**
	 * ズームファクタを画面に収まるように
	 * @param immediately 即時UI反映 アニメ無し
	 */
	void calculateAndApplyFitRatio(boolean immediately) {
		float newScaleFactor = calculateFitScaleFactor();
		
		// ファクタ算出に成功したもののみ
		if(newScaleFactor > 0) {
			if(immediately) {
				mScaleFactor = newScaleFactor;
				startBounceBackAnimation();
			} else {
				startScaleAnimation(newScaleFactor);
			}
		}
	}
	/**
	 * Scales around whatever focus mScaleFx/mScaleFy last held.
	 */
	public void startScaleAnimation(float factor) {
		mDestScaleFactor = factor;
		mScaleAnimation = true;
		startAnimationThread();
	}
	public void startScaleToXY(float x, float y, float factor) {
		mScaleFx = x;
		mScaleFy = y;
		
		// Moves the tapped point toward the view centre. With width 1000, tap x 800 and mPosX 0,
		// the target is -300, which shifts the content left 300 px so the tap lands at 500. Each
		// animation tick rescales this target around the focus.
		mDestX = mPosX + (getWidth()/2) - x;
		mDestY = mPosY + (getHeight()/2) - y;
		mMoveAnimation = true;
		startScaleAnimation(factor);
	}
	/**
	 * Builds candidate zoom stops (1, current, fit, width-fit, physical size and the maximum),
	 * sorts them and picks the one after the current scale.
	 */
	public void startTapScaleToXY(float x, float y) {
		PageContext page = getPageContext();
		List<Float> scales = new ArrayList<Float>();
		scales.add(1.0f);
		scales.add(mScaleFactor);
		if(page != null && page.isMetricsLoaded()) {
			scales.add(calculateFitScaleFactor(page));
			scales.add(calculateHorzFitScaleFactor(page));
			if(page.getDpi() > 0) {
				scales.add(calculateRealScaleFactor());
			}
		}
		scales.add(SCALE_MAXIMUM);
		Collections.sort(scales);
		
		// Walks from the top and removes any stop within 0.1 of its lower neighbour. For example,
		// [0.5, 1.0, 1.05, 2.0] becomes [0.5, 1.0, 2.0].
		for(int i = scales.size()-1; i >= 1; i--) {
			float f = scales.get(i);
			float fPrev = scales.get(i-1);
			if(f <= fPrev + 0.1f) {
				scales.remove(i);
			}
		}
		for(int i = 0; i < scales.size(); i++) {
			float f = scales.get(i);
			Log.i("Scales", String.format("%d/%d, %f", i+1, scales.size(), f));
		}
		
		
		// If the current scale matches stop i within 0.1, the next stop is taken, wrapping to the
		// smallest. Otherwise the first stop above the current scale is taken. With stops [0.5,
		// 1.0, 2.0], scale 1.0 goes to 2.0 and scale 2.0 wraps to 0.5.
		int idx = 0;
		for(int i = 0; i < scales.size(); i++) {
			float f = scales.get(i);
			if(mScaleFactor > f - 0.1f && mScaleFactor < f + 0.1f) {
				idx = (i+1) % scales.size();
				break;
			} else if(mScaleFactor < f) {
				idx = i;
				break;
			}
		}
		
		Log.i("Scale", String.format("%f->%f", mScaleFactor, scales.get(idx)));
		startScaleToXY(x, y, scales.get(idx));
	}
	public void scroll(float dx, float dy) {
		// A manual scroll stops any running animation before moving the page.
		cancelAnimation();
		mPosX += dx;
		mPosY += dy;
		calculateNewPageCoordinates();
		invalidate();
	}
	public void fling(float xPixelsPerSec, float yPixelsPerSec) {
		mFlingStartTime = System.nanoTime();
		// Converts velocity to pixels per 15 ms tick. For example, 2000 px/s becomes 30 px per
		// tick.
		mFlingSpeedX = xPixelsPerSec * ANIMATION_INTERVAL_MS / 1000;
		mFlingSpeedY = yPixelsPerSec * ANIMATION_INTERVAL_MS / 1000;
		float totalDist = (float)Math.sqrt(mFlingSpeedX * mFlingSpeedX + mFlingSpeedY * mFlingSpeedY);
		float dx = mFlingSpeedX / totalDist;
		float dy = mFlingSpeedY / totalDist;
		// Friction opposes the motion along the unit direction. A 30 px/tick horizontal fling
		// slows as 30 - 300t and reaches zero after 0.1 s.
		mFlingFrictX = -FRICTION_DEACCELERATION_PER_SEC * dx;
		mFlingFrictY = -FRICTION_DEACCELERATION_PER_SEC * dy;
		mFlingAnimation = true;
		calculateNewPageCoordinates();
		invalidate();
		// If the page is already out of bounds, bounce back starts a move animation and clears the
		// fling.
		startBounceBackAnimation();
	}

	PageContext getPageContext() {
		return mController == null ? null : mController.getCurrentPage();
	}
	float calculateHorzFitScaleFactor(PageContext page) {
		int w = page != null && page.isMetricsLoaded()
				? page.getWidth() : mDefaultWidth;
		
		// Gives the view width divided by the page width, or -1 when the width is unknown. A 1080
		// px view and a 2160 px page give 0.5.
		return w == 0 ? -1f : (float) getWidth() / w;
	}
	float calculateVertFitScaleFactor(PageContext page) {
		int h = page != null && page.isMetricsLoaded()
				? page.getHeight() : mDefaultHeight;
		
		return h == 0 ? -1f : (float) getHeight() / h;
	}
	float calculateFitScaleFactor(PageContext page) {
		// The smaller ratio fits the whole page. The result is -1 unless both ratios are positive.
		float f = Math.min(calculateHorzFitScaleFactor(page), calculateVertFitScaleFactor(page));
		return f > 0 ? f : -1f;
	}
	float calculateFitScaleFactor() {
		return calculateFitScaleFactor(getPageContext());
	}
	float calculateRealScaleFactor() {
		PageContext pageCtx = getPageContext();
		// Shows the page at its physical size. A 320 dpi screen and a 600 dpi page give about
		// 0.533.
		return pageCtx == null ? 1f : (float)mDisplayDpi / pageCtx.getDpi();
	}
	public float getMinScaleFactor() {
		// Allows shrinking to fit but never raises the lower bound above 1. When fit is unknown
		// this returns -1, so clamping then has no effective lower limit.
		return Math.min(1f, calculateFitScaleFactor());
	}
	public float getMaxScaleFactor() {
		PageContext pageCtx = getPageContext();
		if(pageCtx == null) {
			return 1f;
		} else {
			// ピンチアプトが動作を続けるようにfitに追従するように
			float f = Math.max(SCALE_MAXIMUM, calculateFitScaleFactor());
			// DPIが分かる場合は実寸表示まで拡大可能
			if(pageCtx.getDpi() > 0) {
				f = Math.max(f, calculateRealScaleFactor());
			}
			return f;
		}
	}
	float normalizeScaleFactor(float f) {
		float fMin = getMinScaleFactor();
		float fMax = getMaxScaleFactor();
		// Clamps f into [getMinScaleFactor, getMaxScaleFactor].
		return Math.max(fMin, Math.min(f, fMax));
	}
	public RectF getViewRect() {
		// Gives the visible area relative to the current page's corner, in view pixels that are
		// not divided by the scale.
		return new RectF(-mPosX, -mPosY, getWidth() - mPosX, getHeight() - mPosY);
	}
	public void setScaleFactor(float f) {
		mScaleFactor = f;
		startBounceBackAnimation();
	}
	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Reads and draws the three pages while holding the controller's lock. Code that also
		// synchronizes on the controller cannot change them between these calls.
		synchronized(mController) {
			drawPage(canvas, mController.getCurrentPage(), mRect);
			drawPage(canvas, mController.getPreviousPage(), mRectPrev);
			drawPage(canvas, mController.getNextPage(), mRectNext);
		}
	}
	void drawPage(Canvas canvas, PageContext pageCtx, RectF rcDst) {
		
		// A null rectangle means the page has no size yet, so nothing is drawn.
		if(rcDst != null) {
			
			// DjVuライブラリに描画を任せる部分
			float scaledPageWidth = rcDst.width(), scaledPageHeight = rcDst.height();
			boolean drawnCorrectly = false;
			if(pageCtx != null) {
				// The source rectangle covers the whole scaled page, placed at the destination's
				// top-left corner.
				int drawResult = pageCtx.draw(canvas, rcDst.left, rcDst.top, new RectF(0f, 0f, scaledPageWidth, scaledPageHeight), scaledPageWidth, scaledPageHeight);
				// 成功したのは、戻り値が1以上の場合
				drawnCorrectly = drawResult > 0;
			}
			
			Paint paint = new Paint();
			// A drawing result of 0 or less leaves a translucent grey fill as a placeholder. The
			// black border is drawn in either case.
			if(!drawnCorrectly) {
				// Bitmapableが返りません...
				paint.setColor(Color.argb(75, 0, 0, 0));
				paint.setStrokeWidth(1);
				canvas.drawRect(rcDst, paint);
			}
			
			// 枠を描画
			paint.setColor(Color.argb(255, 0, 0, 0));
			paint.setStrokeWidth(1);
			paint.setStyle(Style.STROKE);
			canvas.drawRect(rcDst, paint);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		// While a pinch is in progress, the gesture detector is skipped and the event is consumed.
		if(!mScaleDetector.isInProgress()) {
			
			if(!mGestureDetector.onTouchEvent(ev)) {
				
				final int action = ev.getAction();
				switch(action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Ends a finger drag by clamping the page back into view.
					if(mScrollingByTouch) {
						startBounceBackAnimation();
						mScrollingByTouch = false;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				default:
					break;
				}
				return false;
			}
		}
		
		return true;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// onTouchEvent returns this true for ACTION_DOWN, so the view keeps receiving the rest of
		// the gesture.
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		fling(velocityX, velocityY);
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		((DjVuViewerActivity)getContext()).pickDjVu();
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Distances are old position minus new, so they are negated to make the content follow the
		// finger. The flag lets ACTION_UP trigger bounce back.
		mScrollingByTouch = true;
		scroll(-distanceX, -distanceY);
		return true;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			// getScaleFactor is the change since the previous event, so it multiplies the current
			// scale.
			float scaleFactor = mScaleFactor * detector.getScaleFactor();
			
			// ピンチの幅がUI lengthより短い場合は、位置の補正を行わない。
			if(detector.isInProgress() && mUILengthUnit < detector.getCurrentSpan()) {
				// Prevents division by zero. The formula keeps the point under the fingers fixed:
				// focus 500, position 100 and scale going from 1 to 2 give 500 + (-400)*2 = -300.
				if(mScaleFactor > 0) {
					cancelAnimation();
					mScaleFx = detector.getFocusX();
					mScaleFy = detector.getFocusY();
					mPosX = mScaleFx + (mPosX - mScaleFx) * scaleFactor / mScaleFactor;
					mPosY = mScaleFy + (mPosY - mScaleFy) * scaleFactor / mScaleFactor;
				}
			}
			mScaleFactor = scaleFactor;
			
			calculateNewPageCoordinates();
			invalidate();
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			startBounceBackAnimation();
		}
	}

	float getHorizontalGapBetweenPages() {
		// The gap is half the spare horizontal width, but at least one centimetre, so a page wider
		// than the view still gets a 1 cm gap. With no current page the gap is Integer.MAX_VALUE.
		return mRect == null ? Integer.MAX_VALUE : Math.max((getWidth() - mRect.width())/2, mUILengthUnit);
	}
	RectF getPageRect(PageContext pageCtx, float x, float y, float factor) {
		int w, h;
		if(pageCtx != null && pageCtx.isMetricsLoaded()) {
			w = pageCtx.getWidth();
			h = pageCtx.getHeight();
			// As a side effect, records the size used later for pages without metrics.
			mDefaultWidth = w;
			mDefaultHeight = h;
		} else {
			w = mDefaultWidth;
			h = mDefaultHeight;
		}
		float sw = w * factor;
		float sh = h * factor;

		// Returns null when either dimension is zero.
		return sw == 0 || sh == 0 ? null : new RectF(x, y, x + sw, y + sh);
	}
	void calculateNewPageCoordinates() {
		// Clears the old layout first, so early returns leave no stale rectangles or armed page
		// turn.
		mRect = mRectPrev = mRectNext = null;
		mPageTransitionReady = 0;
		if(mController == null)
			return;
		
		int nPageTotalCount = mController.getPageCount();
		if(nPageTotalCount == 0)
			return;
		float horizontalGapBetweenPages;
		int nCurrentPage;
		
		
		PageContext pageCtx = mController.getCurrentPage();
		mRect = getPageRect(pageCtx, mPosX, mPosY, mScaleFactor);
		if(mRect == null) {
			return;
		}
		horizontalGapBetweenPages = getHorizontalGapBetweenPages();
		
		nCurrentPage = mController.getCurrentPageNumber();
		// Page numbers start at 1: only page 1 has no previous page and only the last page has no
		// next.
		if(nCurrentPage > 1) {
			PageContext pageCtxPrev = mController.getPreviousPage();
			
			mRectPrev = getPageRect(pageCtxPrev, 0, 0, mScaleFactor);
			if(mRectPrev != null) {
				// The previous page sits to the left of the current one with a gap, and its top is
				// aligned with the current page's top.
				float offsetX = mRect.left - horizontalGapBetweenPages - mRectPrev.width(), offsetY = mRectPrev.top + mPosY;
				mRectPrev.offsetTo(offsetX, offsetY);
				if(!mPageTransitionOnGoing)
					if(mRect.left > horizontalGapBetweenPages + mUILengthUnit/2)
						mPageTransitionReady = -1;
			}
		}
		if(nCurrentPage < nPageTotalCount) {
			PageContext pageCtxNext = mController.getNextPage();
			mRectNext = getPageRect(pageCtxNext, 0, 0, mScaleFactor);
			if(mRectNext != null) {
				// The next page is placed the same way on the right.
				float offsetX = mRect.right + horizontalGapBetweenPages, offsetY = mRectNext.top + mPosY;
				mRectNext.offsetTo(offsetX, offsetY);
				if(!mPageTransitionOnGoing)
					if(mRect.right + horizontalGapBetweenPages + mUILengthUnit/2 < getWidth())
						mPageTransitionReady = +1;
			}
		}
		// Saves the current layout as pending state so the next onSizeChanged reapplies it
		// relative to the centre.
		restoreViewState(getViewState());
	}
	void startPageTransition() {
		// No page turn happens while a pinch is in progress.
		if(mPageTransitionReady != 0 && !mScaleDetector.isInProgress()) {
			if(mPageTransitionReady == -1) {
				mController.moveToPreviousPage();
				// Takes over the neighbour's rectangle so the image does not jump, then lets
				// bounce back slide it into place. The next-page branch does the same.
				mPosX = mRectPrev.left;
				mPosY = mRectPrev.top;
				mRectNext = mRect;
				mRect = mRectPrev;
				mRectPrev = null;
				mPageTransitionOnGoing = true;
				mPageTransitionReady = 0;
				startBounceBackAnimation();
			} else if(mPageTransitionReady == +1) {
				mController.moveToNextPage();
				mPosX = mRectNext.left;
				mPosY = mRectNext.top;
				mRectPrev = mRect;
				mRect = mRectNext;
				mRectNext = null;
				mPageTransitionOnGoing = true;
				mPageTransitionReady = 0;
				startBounceBackAnimation();
			}
		}
	}
	static final long ANIMATION_INTERVAL_MS = 15;
	/**
	 * Equal to 1/8192.
	 */
	static final float ANIM_DELTA = 0x1p-13f;				// これ以下の倍率変化はアニメーション不要
	static final float ANIM_POS_DELTA = 1/32f;				// これ以下の座標変化はアニメーション不要
	static final float SCALE_MAXIMUM = 2f;					// 最大倍率
	static final float FRICTION_DEACCELERATION_PER_SEC = 300;	// 減衰加速度
	final Runnable mAnimationRunnable = new Runnable() {
		@Override
		public void run() {
			if(mFlingAnimation) {
				// Seconds elapsed since the fling started.
				float t = (System.nanoTime() - mFlingStartTime) / (1000 * 1000 * 1000);
				float spdX = mFlingSpeedX + mFlingFrictX * t;
				float spdY = mFlingSpeedY + mFlingFrictY * t;
				mPosX += spdX;
				mPosY += spdY;
				calculateNewPageCoordinates();
				
				// Ends the fling once either axis's speed product is no longer positive, meaning
				// friction has brought that component to zero or reversed it.
				if(mFlingSpeedX * spdX <= 0 || mFlingSpeedY * spdY <= 0) {
					cancelAnimation();
				}
			}
			if(mScaleAnimation) {
				// The geometric mean halves the log distance each tick. Going from 1 to 4 gives 2,
				// 2.83, 3.36 and so on, and the scale snaps to the target once within ANIM_DELTA.
				float newScaleFactor = (float) Math.sqrt(mScaleFactor * mDestScaleFactor);
				mScaleAnimation = shouldDoScaleAnimation(newScaleFactor);
				if(!mScaleAnimation) {
					newScaleFactor = mDestScaleFactor;
				}
				// Rescales both the position and the move target around the focus, so the focus
				// stays fixed and the target keeps its relation to it.
				mPosX = mScaleFx + (mPosX - mScaleFx) * newScaleFactor / mScaleFactor;
				mPosY = mScaleFy + (mPosY - mScaleFy) * newScaleFactor / mScaleFactor;
				mDestX = mScaleFx + (mDestX - mScaleFx) * newScaleFactor / mScaleFactor;
				mDestY = mScaleFy + (mDestY - mScaleFy) * newScaleFactor / mScaleFactor;
				mScaleFactor = newScaleFactor;
				
				// Recomputes the bounds target for the new scale, which can start a move
				// animation.
				calculateMoveBounceBack();
			}
			if(mMoveAnimation) {
				// Halves the remaining distance each tick. Going from 0 to -300 gives -150, -225
				// and so on, and it stops once closer than 1/32 px.
				mPosX = (mPosX + mDestX)/2;
				mPosY = (mPosY + mDestY)/2;
				mMoveAnimation = shouldDoXMoveAnimation() || shouldDoYMoveAnimation();
				calculateNewPageCoordinates();
			}
			invalidate();
			if(mFlingAnimation || mMoveAnimation || mScaleAnimation) {
				postDelayed(mAnimationRunnable, ANIMATION_INTERVAL_MS);
			} else {
				// The animation has settled. If the page is still out of bounds, another round
				// starts.
				mPageTransitionOnGoing = false;
				if(shouldBounceBack()) {
					startBounceBackAnimation();
				}
			}
		}
	};
	
	void startAnimationThread() {
		// Removing before posting keeps at most one tick pending.
		removeCallbacks(mAnimationRunnable);
		postDelayed(mAnimationRunnable, ANIMATION_INTERVAL_MS);
	}
	/**
	 * Only clears the flags. The next tick then does not repost itself.
	 */
	void cancelAnimation() {
		mPageTransitionOnGoing = false;
		mScaleAnimation = false;
		mMoveAnimation = false;
		mFlingAnimation = false;
	}
	boolean shouldDoScaleAnimation() {
		return shouldDoScaleAnimation(mScaleFactor);
	}
	boolean shouldDoScaleAnimation(float scaleFactor) {
		return Math.abs(scaleFactor - mDestScaleFactor) >= ANIM_DELTA;
	}
	boolean shouldDoXMoveAnimation() {
		return Math.abs(mPosX - mDestX) >= ANIM_POS_DELTA;
	}
	boolean shouldDoYMoveAnimation() {
		return Math.abs(mPosY - mDestY) >= ANIM_POS_DELTA;
	}
	boolean shouldBounceBack() {
		return shouldDoScaleAnimation() || shouldDoXMoveAnimation() || shouldDoYMoveAnimation();
	}
	void calculateScaleBounceBack() {
		PageContext pageCtx = getPageContext();
		if(pageCtx != null) {
			Log.i("view", "calculateScaleBounceBack()");
			// The scale target is the current scale clamped into range. Nothing happens without a
			// current page.
			mDestScaleFactor = normalizeScaleFactor(mScaleFactor);
			mScaleAnimation = shouldDoScaleAnimation();
			if(mMoveAnimation || mScaleAnimation) {
				mFlingAnimation = false;
			}
		}
	}
	void calculateMoveBounceBack() {
		calculateNewPageCoordinates();
		if(mRect == null) {
			return;
		}
		
		float pageWidth = mRect.width();
		float pageHeight = mRect.height();
		float canvasWidth = getWidth();
		float canvasHeight = getHeight();
		// A page smaller than the view is centred, and a larger one must cover the view edge to
		// edge. With view width 1000, a 600 px page needs mPosX 200, and a 1500 px page is kept
		// between -500 and 0.
		float marginX = Math.max(0, (canvasWidth - pageWidth)/2);
		float marginY = Math.max(0, (canvasHeight - pageHeight)/2);
		
		float destX = mPosX;
		float destY = mPosY;
		
		if(mPosX > marginX) {
			destX = marginX;
		} else if(mPosX < canvasWidth - pageWidth - marginX) {
			destX = canvasWidth - pageWidth - marginX;
		}
		if(mPosY > marginY) {
			destY = marginY;
		} else if(mPosY < canvasHeight - pageHeight - marginY) {
			destY = canvasHeight - pageHeight - marginY;
		}
		mDestX = destX;
		mDestY = destY;
		mMoveAnimation = shouldDoXMoveAnimation() || shouldDoYMoveAnimation();
		if(mMoveAnimation || mScaleAnimation) {
			mFlingAnimation = false;
		}
	}
	void calculateBounceBack() {
		calculateScaleBounceBack();
		calculateMoveBounceBack();
	}
	void startBounceBackAnimation() {
		// Computing targets first also runs calculateNewPageCoordinates, which arms
		// mPageTransitionReady for startPageTransition.
		calculateBounceBack();
		startPageTransition();
		startAnimationThread();
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		final int action = e.getAction();
		// The pointer index comes from the action bits, and its id is then passed to getX and
		// getY.
		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		final int pointerId = e.getPointerId(pointerIndex);
		startTapScaleToXY(e.getX(pointerId), e.getY(pointerId));
		return true;
	}
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A single tap toggles full screen.
		mToolbarsShown = !mToolbarsShown;
		showToolbars(mToolbarsShown);
		return true;
	}
	void showToolbars(boolean bShow) {
		// Requires the view to be hosted in an Activity. Hiding switches the window to full
		// screen, and showing forces it out of full screen.
		Window window = ((Activity)getContext()).getWindow();
		if(!bShow) {
			window.clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.addFlags(LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.addFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
