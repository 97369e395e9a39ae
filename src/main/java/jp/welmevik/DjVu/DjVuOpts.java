/*
 * Holds viewer settings for one document address (a page number, a quarter-turn rotation index and
 * a scale) and converts them to and from URI query parameters. parse builds an instance from the
 * page, rotate and zoom parameters. getUri writes the settings back for http and https addresses,
 * replacing any existing query with a "?djvuopts" marker followed by the parameters. For other
 * schemes, getUri returns the stored Uri unchanged.
 */
package jp.welmevik.DjVu;

import android.net.Uri;
import android.util.Log;

public class DjVuOpts
{

    /**
     * Rotation is stored as a quarter-turn index from 0 to 3, not in degrees; parse divides
     * degrees by 90 and getUri multiplies by 90 again.
     */
    public static final int ROTATE_0 = 0;
    public static final int ROTATE_90  = 1;
    public static final int ROTATE_180 = 2;
    public static final int ROTATE_270 = 3;
    
    /**
     * The negative values are mode codes, while a positive scaleFactor is a plain factor where 1.0
     * means 100 percent; getUri tells the two apart by sign.
     */
    public static final float SCALE_ONE2ONE = -1.0f;
    public static final float SCALE_FITWIDTH = -2.0f;
    public static final float SCALE_FITPAGE = -3.0f;
    public static final float SCALE_STRETCH = -4.0f;
    
    public int pageNumber = 1;
    public int rotate = ROTATE_0;
    public float scaleFactor = SCALE_FITPAGE;
    
    public Uri uri;
    
    /**
     * Reads the page, rotate and zoom query parameters; a positive zoom number is a percent, as
     * getUri writes it. Anything missing or unparseable falls back to page 1, no rotation and
     * fit-page.
     */
    public static DjVuOpts parse(Uri uri) {
        Log.i("DjVuOpts",String.format("Parsing URI: %s",uri.toString()));
        DjVuOpts opts = new DjVuOpts();
        opts.uri = uri;
        opts.pageNumber = parseInt(uri.getQueryParameter("page"), 1);
        // For example, rotate=270 gives 270 % 360 = 270 and then 270 / 90 = 3, which is
        // ROTATE_270, and rotate=450 wraps to 90 and gives 1; integer division drops remainders,
        // so 100 gives 1.
        opts.rotate = (parseInt(uri.getQueryParameter("rotate"),0) % 360) / 90;
        String zoomStr = uri.getQueryParameter("zoom");
        // Any other zoom text goes to the final branch, so zoom=150 becomes 1.5f, while zoom=0, a
        // negative number or a non-number falls back to fit-page.
        if ("one2one".equals(zoomStr))
            opts.scaleFactor = SCALE_ONE2ONE;
        else if ("width".equals(zoomStr))
            opts.scaleFactor = SCALE_FITWIDTH;
        else if("page".equals(zoomStr))
            opts.scaleFactor = SCALE_FITPAGE;
        else if("stretch".equals(zoomStr))
            opts.scaleFactor = SCALE_STRETCH;
        else
            opts.scaleFactor = parseInt(zoomStr, 0) > 0 ? parseInt(zoomStr, 0) / 100.0f : SCALE_FITPAGE;
        return opts;
    }

    /**
     * Returns defValue when val is null or Integer.parseInt rejects it, so callers never see a
     * parse exception.
     */
    static int parseInt(String val,int defValue) {
        if (val != null) {
            try {
                defValue = Integer.parseInt(val);
            } catch(Exception ex) {
                //Do nothing
            }
        }
        return defValue;
    }
    
    /**
     * Copies the fields one by one; the copy and the original then refer to the same Uri object.
     */
    public DjVuOpts duplicate() {
        DjVuOpts opts = new DjVuOpts();
        opts.uri = uri;
        opts.pageNumber = pageNumber;
        opts.rotate = rotate;
        opts.scaleFactor = scaleFactor;
        return opts;
    }
    
    public boolean hasUri() {
        return uri != null;
    }
    
    /**
     * uri must be set (see hasUri). For example, page 3, ROTATE_90 and scale 1.5 on an https
     * address give "?djvuopts&page=3&rotate=90&zoom=150".
     */
    public Uri getUri() {
        Uri ret;
        String scheme = uri.getScheme();
        if (scheme.equals("http") || scheme.equals("https")) {
            StringBuilder sb = new StringBuilder("?djvuopts");
            if (pageNumber != 1)
                sb.append(String.format("&page=%d",pageNumber));
            if (rotate != ROTATE_0)
                sb.append(String.format("&rotate=%d", rotate * 90));
            // The cast truncates, so a scale of 1.234 is written as zoom=123.
            if (scaleFactor > 0.0f)
                sb.append(String.format("&zoom=%d", (int)(scaleFactor * 100.0f)));
            else if (scaleFactor == SCALE_ONE2ONE)
                sb.append("&zoom=one2one");
            else if (scaleFactor == SCALE_FITWIDTH)
                sb.append("&zoom=width");
            else if (scaleFactor == SCALE_FITPAGE)
                sb.append("&zoom=page");
            else if(scaleFactor == SCALE_STRETCH)
                sb.append("&zoom=stretch");
            String urlExt = sb.toString();
            // Fit-page still appends "&zoom=page", so the marker is dropped only when page is 1,
            // there is no rotation and the scale is neither positive nor one of the four modes.
            if (urlExt.equals("?djvuopts"))
                urlExt = "";
            String urlStr = uri.toString();
            // Everything from the first '?' onward is cut off, so earlier options are replaced
            // rather than stacked.
            int k = urlStr.indexOf('?');
            if (k >= 0)
                urlStr = urlStr.substring(0,k);
            Log.i("DjVuOpts",String.format("Creating URI: %s",urlStr + urlExt));
            ret = Uri.parse(urlStr + urlExt);
        } else {
            ret = uri;
        }
        return ret;
        
    }
    
}
