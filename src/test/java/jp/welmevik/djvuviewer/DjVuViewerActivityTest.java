package jp.welmevik.djvuviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import jp.welmevik.DjVu.DjVuViewController;
import jp.welmevik.DjVu.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DjVuViewerActivityTest {
	ActivityController<DjVuViewerActivity> mActivity;
	DjVuViewController mController;
	DjVuViewerView mView;

	void start(Intent intent) {
		mActivity = Host.start(intent);
		mView = Host.view(mActivity.get());
		mController = mView.getController();
		Host.waitFor(() -> Host.image(mController.getCurrentPage()) != null);
	}

	@After
	public void finish() {
		if (mActivity != null)
			mActivity.pause().stop().destroy();
	}

	@Test
	public void plainLaunchShowsPageOneOfTheBundledDocumentFittedWithItsNeighbour() {
		start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(3, mController.getPageCount());
		assertEquals(1, mController.getCurrentPageNumber());
		Bitmap page = Host.image(mController.getCurrentPage());
		assertNotNull(page);
		// Page 1 is a red rectangle on white paper.
		int middle = page.getPixel(page.getWidth() / 2, page.getHeight() / 2), corner = page.getPixel(2, 2);
		assertTrue(Integer.toHexString(middle), Color.red(middle) > 180 && Color.green(middle) < 90 && Color.blue(middle) < 90);
		assertTrue(Integer.toHexString(corner), Color.red(corner) > 230 && Color.green(corner) > 230 && Color.blue(corner) > 230);
		// Fitted: the whole page lies on the screen, touching two of its sides.
		assertTrue(mView.mRect.toString(), mView.mRect.left >= -0.5f && mView.mRect.top >= -0.5f
				&& mView.mRect.right <= mView.getWidth() + 0.5f && mView.mRect.bottom <= mView.getHeight() + 0.5f);
		assertTrue(Math.abs(mView.mRect.width() - mView.getWidth()) < 1 || Math.abs(mView.mRect.height() - mView.getHeight()) < 1);
		assertNotNull(mView.mRectNext);
		assertTrue(mView.mRectNext.left >= mView.mRect.right);
	}
}
