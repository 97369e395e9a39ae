/*
 * Drives DjVuViewerActivity end to end under Robolectric. It starts the activity with launcher,
 * file, http and content intents, and sends synthetic touch events to the page view. It then
 * checks the controller's page state and the view's fields mPosX, mPosY, mScaleFactor, mRect and
 * mRectNext. start always destroys the previous activity first, and finish also runs after each
 * test, so only one activity and worker are alive at a time. The three pages of the bundled
 * document are told apart by colour.
 */
package jp.welmevik.djvuviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.WindowManager.LayoutParams;

import com.sun.net.httpserver.HttpServer;

import jp.welmevik.DjVu.DjVuViewController;
import jp.welmevik.DjVu.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DjVuViewerActivityTest {
	/**
	 * Set by start. The view and controller fields below belong to this activity.
	 */
	ActivityController<DjVuViewerActivity> mActivity;
	DjVuViewController mController;
	DjVuViewerView mView;

	void start(Intent intent) {
		// Destroys any earlier activity first, so its worker has ended before the new one starts.
		finish();
		mActivity = Host.start(intent);
		mView = Host.view(mActivity.get());
		mController = mView.getController();
	}

	/** The shown page and its neighbours are in: no later page size resets the zoom. */
	boolean loaded() {
		// A missing neighbour at either end of the document is allowed, but every page that exists
		// must have its image.
		for (DjVuViewController.PageContext page : new DjVuViewController.PageContext[] { mController.getPreviousPage(), mController.getCurrentPage(), mController.getNextPage() })
			if (page != null && Host.image(page) == null)
				return false;
		// At least a current page is needed, so an empty or failed document never counts as
		// loaded.
		return mController.getCurrentPage() != null;
	}

	void show(Intent intent) {
		start(intent);
		Host.waitFor(this::loaded);
	}

	void view(String uri) {
		show(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/** Which page of the bundled document the current image shows, told by its colour: red 1, green 2, blue 3. */
	int shownPage() {
		Bitmap image = Host.image(mController.getCurrentPage());
		int c = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		// Samples the centre pixel. Red (230, 40, 40), for example, passes 230 > 140 on both tests
		// and gives 1. A colour that matches none of the three gives 0.
		return r > g + 100 && r > b + 100 ? 1 : g > r + 80 && g > b + 60 ? 2 : b > r + 100 && b > g + 80 ? 3 : 0;
	}

	/** Sends one touch event of one or more fingers, given as x, y pairs, to the page view. */
	void touch(int action, long downTime, float... xy) {
		// Values come in pairs, so an odd count leaves the last value unused.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0, 1, ... in the order of the pairs.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = coords[i].size = 1;
		}
		// Every event of a gesture shares downTime and takes the current time as its event time.
		// The 10 ms idle after each event lets posted handlers run.
		mView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
		Host.idle(10);
	}

	void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	void doubleTap(float x, float y) {
		tap(x, y);
		// The taps are 100 ms apart so the second counts as a double tap. The 2000 ms after it let
		// the zoom animation finish.
		Host.idle(100);
		tap(x, y);
		Host.idle(2000);
	}

	/** Drags the page sideways, holds it still, lets go and waits until it has settled. */
	void drag(float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, fromX, 235);
		// Five moves in steps of one fifth: dragging from 250 to 100 passes 220, 190, 160, 130 and
		// 100.
		for (int i = 1; i <= 5; i++)
			touch(MotionEvent.ACTION_MOVE, down, fromX + (toX - fromX) * i / 5, 235);
		Host.idle(300);
		touch(MotionEvent.ACTION_MOVE, down, toX, 235);
		touch(MotionEvent.ACTION_UP, down, toX, 235);
		Host.waitFor(this::loaded);
	}

	/** Two fingers on the line y = 235, symmetric about x = 160, moving from one span to another. */
	void pinch(float... spans) {
		long down = SystemClock.uptimeMillis();
		// The first span places the fingers. For spans 200, 240 and 310 they start at 60 and 260
		// and end at 5 and 315.
		float s = spans[0] / 2;
		touch(MotionEvent.ACTION_DOWN, down, 160 - s, 235);
		// Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this is the second finger
		// going down. The lifts use the last half-span left in s.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 160 - s, 235, 160 + s, 235);
		for (float span : spans)
			touch(MotionEvent.ACTION_MOVE, down, 160 - (s = span / 2), 235, 160 + s, 235);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 160 - s, 235, 160 + s, 235);
		touch(MotionEvent.ACTION_UP, down, 160 - s, 235);
		Host.idle(2000);
	}

	/** The page point, in unscaled page pixels, that lies under the given point of the view. */
	float[] pagePointAt(float x, float y) {
		// The inverse of view = pos + page * scale, on each axis.
		return new float[] { (x - mView.mPosX) / mView.mScaleFactor, (y - mView.mPosY) / mView.mScaleFactor };
	}

	boolean fullscreen() {
		return (mActivity.get().getWindow().getAttributes().flags & LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** Stands for another app's provider: a content URI maps to the file named by its path. */
	public static class PickerProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A single row in the _data column, holding the URI's path, which the app reads to
			// turn the content URI into a file path.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			cursor.addRow(new Object[] { uri.getPath() });
			return cursor;
		}
		/**
		 * The same type the picker intent asks for.
		 */
		@Override public String getType(Uri uri) { return "image/vnd.djvu"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void finish() {
		// Null when no test has started an activity, or when this has already run once.
		if (mActivity != null)
			mActivity.pause().stop().destroy();
		mActivity = null;
	}

	@Test
	public void plainLaunchShowsPageOneOfTheBundledDocumentFittedWithItsNeighbour() {
		show(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(3, mController.getPageCount());
		assertEquals(1, mController.getCurrentPageNumber());
		// Page 1 is a red rectangle on white paper.
		assertEquals(1, shownPage());
		int corner = Host.image(mController.getCurrentPage()).getPixel(2, 2);
		assertTrue(Integer.toHexString(corner), Color.red(corner) > 230 && Color.green(corner) > 230 && Color.blue(corner) > 230);
		// Fitted: the whole page lies on the screen, touching two of its sides.
		assertTrue(mView.mRect.toString(), mView.mRect.left >= -0.5f && mView.mRect.top >= -0.5f
				&& mView.mRect.right <= mView.getWidth() + 0.5f && mView.mRect.bottom <= mView.getHeight() + 0.5f);
		// Fitted means one dimension fills the view to within one pixel.
		assertTrue(Math.abs(mView.mRect.width() - mView.getWidth()) < 1 || Math.abs(mView.mRect.height() - mView.getHeight()) < 1);
		assertNotNull(mView.mRectNext);
		// The next page is laid out to the right of the current one.
		assertTrue(mView.mRectNext.left >= mView.mRect.right);
	}

	@Test
	public void viewOfAFileUriOpensAtItsPageOrAtPageOneWhenOutOfRange() throws Exception {
		String uri = Uri.fromFile(Host.bundledCopy()).toString();
		// The page query selects page 2. page=4 is beyond the three pages, so the document opens
		// at page 1 instead.
		view(uri + "?page=2");
		assertEquals(3, mController.getPageCount());
		assertEquals(2, mController.getCurrentPageNumber());
		assertEquals(2, shownPage());
		view(uri + "?page=4");
		assertEquals(1, mController.getCurrentPageNumber());
		assertEquals(1, shownPage());
	}

	@Test
	public void viewOfAnHttpUrlOpensTheFetchedDocument() throws Exception {
		HttpServer server = Host.serveBundled();
		try {
			view("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.djvu?page=3");
			assertEquals(3, mController.getPageCount());
			assertEquals(3, shownPage());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void unresolvableUriShowsTheLoadingFailedDialog() {
		// No provider serves this authority, so no page ever loads. start is used instead of show
		// so that the test doesn't wait for images.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://jp.welmevik.nobody/doc.djvu")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("Loading failed", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		// The message names the URI and includes the exception's text.
		assertTrue(message, message.contains("content://jp.welmevik.nobody/doc.djvu") && message.contains("Exception"));
	}

	@Test
	public void longPressPicksADocumentWhoseContentUriLoadsAndACancelledChooserLoadsNothing() throws Exception {
		show(new Intent(Intent.ACTION_MAIN));
		Uri bundled = mController.getFileUri();
		// Registered under the authority that the result URI below uses.
		Robolectric.setupContentProvider(PickerProvider.class, "jp.welmevik.files");
		// Cancelled first: the bundled document must stay. Then OK: the picked document must load.
		for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, down, 160, 235);
			// Holding for 1000 ms counts as a long press, which starts the chooser that wraps a
			// GET_CONTENT picker.
			Host.idle(1000);
			touch(MotionEvent.ACTION_UP, down, 160, 235);
			Intent chooser = shadowOf(mActivity.get()).getNextStartedActivityForResult().intent;
			Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
			assertEquals("image/vnd.djvu", picker.getType());
			String path = Host.bundledCopy().getPath();
			// The content URI is the authority, then the temporary file's path, then page=3. The
			// provider maps it back to that path, so the document opens as a file URI at page 3.
			shadowOf(mActivity.get()).receiveResult(chooser, result, new Intent().setData(Uri.parse("content://jp.welmevik.files" + path + "?page=3")));
			if (result == Activity.RESULT_OK)
				Host.waitFor(() -> loaded() && mController.getCurrentPageNumber() == 3);
			assertEquals(result == Activity.RESULT_OK ? Uri.parse("file://" + path) : bundled, mController.getFileUri());
		}
		assertEquals(3, shownPage());
	}

	@Test
	public void draggingPastAnEdgeTurnsToTheNextOrPreviousPageUpToTheLast() {
		show(new Intent(Intent.ACTION_MAIN));
		// A leftward drag from 250 to 100 past the edge turns to the next page.
		drag(250, 100);
		assertEquals(2, mController.getCurrentPageNumber());
		assertEquals(2, shownPage());
		drag(250, 100);
		assertEquals(3, mController.getCurrentPageNumber());
		assertEquals(3, shownPage());
		// On the last page no next page is laid out, and a further leftward drag stays on page 3.
		assertNull(mView.mRectNext);
		drag(250, 100);
		assertEquals(3, mController.getCurrentPageNumber());
		drag(100, 250);
		assertEquals(2, mController.getCurrentPageNumber());
		assertEquals(2, shownPage());
	}

	@Test
	public void doubleTapStepsThroughZoomPresetsAndPinchZoomsAboutItsFocusWithinBounds() {
		show(new Intent(Intent.ACTION_MAIN));
		float fit = mView.mScaleFactor;
		// Fit page, 1, real size (160 dpi screen, 100 dpi page), the maximum 2, then back to fit.
		float[] presets = { 1f, 1.6f, 2f, fit };
		float[] tapped = pagePointAt(200, 300);
		for (float preset : presets) {
			doubleTap(200, 300);
			assertEquals(preset, mView.mScaleFactor, 0.001f);
		}
		// At 1 the tapped point of the page stayed under the finger (the position is within bounds there).
		doubleTap(200, 300);
		float[] after = pagePointAt(200, 300);
		assertEquals(tapped[0], after[0], 0.5f);
		assertEquals(tapped[1], after[1], 0.5f);

		float scale = mView.mScaleFactor;
		float[] focus = pagePointAt(160, 235);
		// The span grows from 200 to 310, about 1.55 times, and the zoom must grow by more than
		// 1.2. The page point under the focus at 160, 235 must stay where it was.
		pinch(200, 240, 310);
		assertTrue(mView.mScaleFactor > scale * 1.2f);
		after = pagePointAt(160, 235);
		assertEquals(focus[0], after[0], 0.5f);
		assertEquals(focus[1], after[1], 0.5f);

		// Pinched in below fitting, zoom and position bounce back to the fitted page.
		pinch(320, 280, 175);
		pinch(320, 280, 175);
		assertEquals(fit, mView.mScaleFactor, 0.001f);
		assertEquals(0, mView.mRect.left, 0.5f);
		assertEquals(mView.getHeight() - mView.mRect.bottom, mView.mRect.top, 0.5f);

		// The scale change is animated, so the check waits 2000 ms.
		mView.setScaleFactor(1f);
		Host.idle(2000);
		assertEquals(1f, mView.mScaleFactor, 0.001f);
	}

	@Test
	public void singleTapTogglesFullscreen() {
		show(new Intent(Intent.ACTION_MAIN));
		assertFalse(fullscreen());
		// The 1000 ms idle lets the double-tap timeout pass, so the tap counts as a single tap.
		tap(160, 235);
		Host.idle(1000);
		assertTrue(fullscreen());
		tap(160, 235);
		Host.idle(1000);
		assertFalse(fullscreen());
		// Leaving fullscreen also sets FORCE_NOT_FULLSCREEN on the window.
		assertTrue((mActivity.get().getWindow().getAttributes().flags & LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
	}

	@Test
	public void rotationKeepsDocumentPageZoomAndPositionAboutTheCentre() {
		show(new Intent(Intent.ACTION_MAIN));
		drag(250, 100);
		doubleTap(200, 300);
		// The position is saved relative to the view's centre so that it can be compared after the
		// view's size changes.
		float scale = mView.mScaleFactor, x = mView.mPosX - mView.getWidth() / 2, y = mView.mPosY - mView.getHeight() / 2;
		int width = mView.getWidth();
		RuntimeEnvironment.setQualifiers("+land");
		// After switching to landscape, the same controller must survive the configuration change
		// with its page, zoom and centre-relative position.
		mActivity.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Host.idle(2000);
		// The new height must be within 50 px of the old width.
		assertEquals(mView.getHeight() + " high", width, mView.getHeight(), 50);
		assertEquals(mController, Host.view(mActivity.get()).getController());
		assertEquals(2, mController.getCurrentPageNumber());
		assertEquals(scale, mView.mScaleFactor, 0.001f);
		assertEquals(x, mView.mPosX - mView.getWidth() / 2, 0.5f);
		assertEquals(y, mView.mPosY - mView.getHeight() / 2, 0.5f);
	}

	@Test
	public void nfcBeamSendsTheApplicationRecordOrTheHttpUriWithPageRotateAndZoom() throws Exception {
		show(new Intent(Intent.ACTION_MAIN));
		// With the bundled document, and with a file URI, the message carries the application
		// record, whose payload is the package name.
		NdefRecord record = mActivity.get().createNdefMessage(null).getRecords()[0];
		assertEquals("jp.welmevik.djvuviewer", new String(record.getPayload(), "US-ASCII"));
		view(Uri.fromFile(Host.bundledCopy()).toString());
		record = mActivity.get().createNdefMessage(null).getRecords()[0];
		assertEquals("jp.welmevik.djvuviewer", new String(record.getPayload(), "US-ASCII"));

		HttpServer server = Host.serveBundled();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.djvu";
			// Over http the message carries the document's URI. After turning to page 2 it
			// includes page, rotate and zoom behind the djvuopts marker.
			view(url + "?zoom=width&rotate=90");
			drag(250, 100);
			Uri beamed = Uri.parse(url + "?djvuopts&page=2&rotate=90&zoom=width");
			assertEquals(beamed, mActivity.get().createNdefMessage(null).getRecords()[0].toUri());
			// Recreated from its saved state, the activity beams the same.
			mActivity.recreate();
			assertEquals(beamed, mActivity.get().createNdefMessage(null).getRecords()[0].toUri());
		} finally {
			server.stop(0);
		}
	}
}
