/*
 * Runs the real activity once with native graphics, so that drawing the decor view gives real
 * pixels. It prints the document URI, the page count, the current page and any dialog's message,
 * then saves the screen as a PNG.
 */
package jp.welmevik.DjVu;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import jp.welmevik.djvuviewer.DjVuViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the viewer as a phone would, with Robolectric as its host: a plain launch, or ACTION_VIEW
 * of -Duri=...; prints what it shows and writes the screen to target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		// An empty property means a plain launcher start, and any other value is opened with
		// ACTION_VIEW.
		String uri = System.getProperty("uri", "");
		Intent intent = uri.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		ActivityController<DjVuViewerActivity> activity = Host.start(intent);
		DjVuViewController controller = Host.controller(activity.get());
		// shown stays false if the current page's full image isn't there within the wait, but the
		// run still prints and captures the screen.
		boolean shown = Host.waitFor(() -> Host.image(controller.getCurrentPage()) != null);
		// A failed load shows a dialog, so its message is printed next to the document state.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
		System.out.println("Document: " + controller.getFileUri());
		System.out.println("Pages: " + controller.getPageCount());
		System.out.println("Current page: " + controller.getCurrentPageNumber() + (shown ? "" : " (no image)"));
		View screen = activity.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory doesn't exist in the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
		// Tears the activity down, which ends the controller's worker.
		activity.pause().stop().destroy();
	}
}
