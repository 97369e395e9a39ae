/*
 * Checks that DjVuOpts reads page, rotate and zoom from a URI's query and writes them back. parse
 * falls back to a default for each value that is missing or can't be read, and getUri adds the
 * options only to http(s) URIs.
 */
package jp.welmevik.DjVu;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DjVuOptsTest {
	@Test
	public void parseReadsPageRotateAndZoomWithDefaultsForWhatIsMissingOrUnparseable() {
		DjVuOpts opts = DjVuOpts.parse(Uri.parse("file:///d.djvu?page=3&rotate=450&zoom=width"));
		assertEquals(3, opts.pageNumber);
		// The test expects rotate=450 to come out as a quarter turn, 450 - 360 = 90, so the angle
		// is reduced to a single turn.
		assertEquals(DjVuOpts.ROTATE_90, opts.rotate);
		assertEquals(DjVuOpts.SCALE_FITWIDTH, opts.scaleFactor, 0);
		// A page that is not a number, a fractional angle and an unknown zoom word each fall back:
		// page 1, no rotation, fit page.
		opts = DjVuOpts.parse(Uri.parse("file:///d.djvu?page=two&rotate=1.5&zoom=huge"));
		assertEquals(1, opts.pageNumber);
		assertEquals(DjVuOpts.ROTATE_0, opts.rotate);
		assertEquals(DjVuOpts.SCALE_FITPAGE, opts.scaleFactor, 0);
	}

	@Test
	public void getUriWritesTheOptionsOnlyIntoHttpUris() {
		DjVuOpts opts = DjVuOpts.parse(Uri.parse("https://example.org/d.djvu?page=2&zoom=one2one"));
		opts.rotate = DjVuOpts.ROTATE_270;
		// The written query starts with the bare djvuopts marker, then gives page, rotate and zoom
		// in that order.
		assertEquals("https://example.org/d.djvu?djvuopts&page=2&rotate=270&zoom=one2one", opts.getUri().toString());
		opts.pageNumber = 1;
		opts.rotate = 0;
		opts.scaleFactor = 1.5f;
		// Page 1 and rotation 0 are left out of the query, and the scale 1.5 is written as
		// zoom=150, a percentage that parse reads back as 1.5.
		assertEquals("https://example.org/d.djvu?djvuopts&zoom=150", opts.getUri().toString());
		assertEquals(1.5f, DjVuOpts.parse(opts.getUri()).scaleFactor, 0);
		Uri file = Uri.parse("file:///d.djvu?page=2");
		// A file URI comes back from getUri equal to the URI it was parsed from, with the options
		// left out.
		assertEquals(file, DjVuOpts.parse(file).getUri());
	}
}
