/*
 * Reads the screen's pixel width, height and density, derives a half-sized recording area from
 * them, and can rescale width and height in place. Every result is an int array ordered width,
 * height, dpi.
 */
package co.beldavel.easy_streaming;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil{

    public static int[] getDisplayDimension(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi };
    }

    /**
     * Halves only the longer axis, e.g. 1920x1080 becomes 960x1080 and 1080x1920 becomes 1080x960;
     * a square screen counts as portrait and loses half its height, and dpi passes through.
     */
    public static int[] getRecordingDimension(int[] display_dims){
        int width = display_dims[0], height = display_dims[1];
        int dpi = display_dims[2];
        boolean is_landscape = width > height;

        width = (int) ((is_landscape ? .5 : 1.) * width);
        height = (int) ((is_landscape ? 1. : .5) * height);

        return new int[]{width, height, dpi};
    }

    public static int[] getRecordingDimension(Context context){
        return getRecordingDimension(getDisplayDimension(context));
    }

    /**
     * risky
     * 함수내부 변수들을 직접 변경
     */
    public static int[] setDimensionScaleInPlace(int[] display_dims, double scale){
        // Changes the caller's array. Dpi at index 2 stays unscaled, and the cast truncates, e.g.
        // 1081 * 0.5 gives 540.
        display_dims[0] = (int) (display_dims[0] * scale);
        display_dims[1] = (int) (display_dims[1] * scale);
        return display_dims;
    }


}
