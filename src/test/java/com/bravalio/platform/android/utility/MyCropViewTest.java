/*
 * Checks MyCropView's square crop box against a picture whose every pixel encodes its own
 * position, so the colour at a crop's first pixel tells where in the picture the crop began. Each
 * test makes one synthetic drag and then reads getCropedImage, comparing the crop's size or its
 * first pixel with what the drag should leave.
 */
package com.bravalio.platform.android.utility;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCropViewTest {
    private MyCropView view;

    /**
     * A 400x300 picture whose pixel at (x, y) is rgb(x / 2, y / 2, 0). It is wider than the
     * screen, so the view shows it at (0, 20) with a 300x300 box at (50, 20).
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MyCropView(activity);
        activity.setContentView(view);
        int[] pixels = new int[400 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                // Halving keeps every channel in range (399 / 2 = 199, 299 / 2 = 149), and each
                // colour step spans two pixels, so a colour maps back to an even picture
                // coordinate.
                pixels[y * 400 + x] = Color.rgb(x / 2, y / 2, 0);
            }
        }
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.setPixels(pixels, 0, 400, 0, 0, 400, 300);
        view.setBitmap(picture);
    }

    /**
     * Sends a down and a move with one shared timestamp and no up, so the crop is read as the view
     * stands right after the move.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
    }

    @Test
    public void cornerDragShrinksTheBoxAndTheCropIsTheSquareUnderIt() {
        // The top-left corner 40 down: the box becomes 260x260 at (90, 60), (90, 40) in the picture.
        drag(50, 20, 50, 60);

        Bitmap cropped = view.getCropedImage();

        assertEquals(260, cropped.getWidth());
        assertEquals(260, cropped.getHeight());
        // Picture pixel (90, 40) holds rgb(90 / 2, 40 / 2, 0), which is rgb(45, 20, 0).
        assertEquals(Color.rgb(45, 20, 0), cropped.getPixel(0, 0));
    }

    @Test
    public void cornerDraggedBelowTheMinimumCropsTheMinimumSquare() {
        // Moving the corner 250 down would leave a 50-pixel box, well under the 126-pixel side the
        // view keeps as its minimum.
        drag(50, 20, 50, 270);

        assertEquals(126, view.getCropedImage().getWidth());
    }

    @Test
    public void boxDraggedPastTheEdgeStaysInsideThePicture() {
        // The drag is horizontal, so the box's top stays at picture y 0, and the first pixel is
        // picture (100, 0), which holds rgb(100 / 2, 0 / 2, 0).
        drag(200, 170, 900, 170);

        // The box stops at the right edge: its left side at 400 - 300.
        assertEquals(Color.rgb(50, 0, 0), view.getCropedImage().getPixel(0, 0));
    }
}
