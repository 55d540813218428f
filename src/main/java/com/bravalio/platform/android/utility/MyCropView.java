/*
 * Interactive square crop box over a bitmap. setBitmap places the bitmap unscaled, centred when it
 * fits the screen or at a fixed origin when it does not, and starts a square box, side equal to
 * the bitmap's shorter side, centred on it. ACTION_DOWN picks a corner or the interior; each move
 * resizes the box from that corner or slides it, clamped to the bitmap bound and a minimum side,
 * then redraws. getCropedImage maps the box to bitmap pixels by subtracting the bitmap's screen
 * origin, which holds because the bitmap is drawn one screen pixel per bitmap pixel.
 */
package com.bravalio.platform.android.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class MyCropView extends View {

    // Bounding box of bitmap
    // Intialized when we receive the bitmap to crop
    private RectF mBmpBound;
    /**
     * Origin used when the bitmap is larger than the screen in either direction; it is then drawn
     * from (BMP_LEFT, BMP_TOP) at full size and may run past the screen edge.
     */
    private static final float BMP_TOP = 20.f;
    private static final float BMP_LEFT = 0.f;

    // The Image Bitmap
    private Bitmap mBmpToCrop;

    /**
     * Default display size in pixels, read once in init; setBitmap uses it to choose between
     * centring and the fixed origin.
     */
    private float screenWidth=0;
    private float screenHeight=0;

    // The 4 corners + 1 center to capture touch input
    private static final int POS_TOP_LEFT = 0;
    private static final int POS_TOP_RIGHT = 1;
    private static final int POS_BOTTOM_LEFT = 2;
    private static final int POS_BOTTOM_RIGHT = 3;
    /**
     * Handle codes stored in touchPos; the -1 that detectTouchPosition returns for other points
     * matches no case in onActionMove, so such a drag changes nothing.
     */
    private static final int POS_CENTER = 8;

    // Last detected position of touch event
    private PointF mLastPoint;
    // The corner on which user touch
    private int touchPos;
    // Length of a corner line
    private static final float BORDER_CORNER_LENGTH = 63.f;

    // Tolerance around the border that still counts as a touch on it
    private static final float TOUCH_FIELD = 60.f;

    // bounding box of the border
    private RectF mBorderBound;
    /**
     * Starting box from setBitmap; mBorderBound is built as a separate rectangle so dragging
     * leaves this one unchanged.
     */
    private RectF mDefaultBorderBound;

    /**
     * Cached size of mBorderBound; centre moves rebuild right and bottom from it and the fix
     * methods compare it with MIN_BORDER_LENGTH, so it must be refreshed after every edge change.
     */
    private float mBorderWidth, mBorderHeight;

    /**
     * Side of the starting square, equal to the bitmap's shorter side, e.g. 300 for a 500x300
     * bitmap.
     */
    private float default_border_rect_width = 0.f;
    private float default_border_rect_height = 0.f;

    private Paint mBmpPaint;
    private Paint mBorderPaint, mGuidelinePaint;
    private static final float BORDER_LINE_WIDTH = 6.0f;
    // Grey background
    private Paint mBgPaint;


    /**
     * Needs an Activity because init reads the screen size through its window manager; nothing is
     * drawn until setBitmap is called.
     */
    public MyCropView(Activity activity) {
        super(activity);
        mLastPoint = new PointF();
        init(activity);
    }

    private void init(Activity activity)
    {
    	WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

        mBmpPaint = new Paint();
        mBmpPaint.setAntiAlias(true);
        mBmpPaint.setFilterBitmap(true);

        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.parseColor("#AAFFFFFF"));
        mBorderPaint.setStrokeWidth(BORDER_LINE_WIDTH);

        mGuidelinePaint = new Paint();
        mGuidelinePaint.setColor(Color.parseColor("#AAFFFFFF"));
        mGuidelinePaint.setStrokeWidth(1.0f);

        mBgPaint = new Paint();
        mBgPaint.setColor(Color.parseColor("#B0000000"));
        // setAlpha replaces the colour's own alpha, so the dim layer ends up at alpha 150.
        mBgPaint.setAlpha(150);
    }

    /**
     * Turns the box into bitmap coordinates by subtracting the bitmap's on-screen origin, then
     * cuts a square of the shorter box side. Example on a 1080x1920 screen with a 500x300 bitmap:
     * the bitmap sits at (290, 810) and the starting box at (390, 810) with side 300, giving left
     * 100 and top 0; since 300 reaches the bitmap height the side drops by 10, so a 290x290 square
     * from (100, 0) is returned.
     */
    public Bitmap getCropedImage() {
    	int left = (int)(mBorderBound.left - mBmpBound.left);
        int top = (int)(mBorderBound.top - mBmpBound.top);
        int width = (int)mBorderWidth;
        int height = (int)mBorderHeight;

        // If the box would run past the bitmap, that axis falls back to the whole bitmap from
        // offset 0.
        if(left + width > mBmpToCrop.getWidth()) {
        	left = 0;
        	width = mBmpToCrop.getWidth();
        }

        if(top + height > mBmpToCrop.getHeight()) {
        	top = 0;
        	height = mBmpToCrop.getHeight();
        }

        if(left<0) left = 0;
        if(top<0) top = 0;
        
        int wORh = width > height ? height : width;
        if(wORh>=mBmpToCrop.getWidth()||wORh>=mBmpToCrop.getHeight()){
        	wORh-=10;
        }
        Bitmap ret=null;
        try {
        	ret = Bitmap.createBitmap(
                	mBmpToCrop, left,top,
                        wORh, wORh);
        }catch (OutOfMemoryError e){
        	e.printStackTrace();
        }

        // Without a copy the picture is kept. With one it is given up, and the view draws nothing.
        if(ret != null && ret != mBmpToCrop) {
            mBmpToCrop.recycle();
            mBmpToCrop = null;
        }
        
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn in this order so the guide lines and dim layer sit over the bitmap; nothing is
        // drawn before setBitmap or after a crop has recycled the bitmap.
        if(mBmpToCrop != null) {
            canvas.drawBitmap(mBmpToCrop, null, mBmpBound, mBmpPaint);

            // Draw the Border
            canvas.drawRect(mBorderBound.left, mBorderBound.top,
                    mBorderBound.right, mBorderBound.bottom,
                    mBorderPaint);

            // Draw the guidlines
            drawGuidlines(canvas);

            // Draw the grey area
            drawBackground(canvas);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            setLastPosition(event);
            getParent().requestDisallowInterceptTouchEvent(true);
            touchPos = detectTouchPosition(event.getX(), event.getY());
            break;

        case MotionEvent.ACTION_MOVE:
            onActionMove(event.getX(), event.getY());

            setLastPosition(event);
        }

        return true;
    }

    /**
     * A null bitmap is logged and ignored, leaving any earlier bitmap and box in place.
     */
    public void setBitmap(Bitmap bitmap) {
    	if(bitmap==null){
    		Log.e("TAG", "bitmap is null");
    		return;
    	}
        this.mBmpToCrop = bitmap;

        if(mBmpToCrop.getWidth() >= mBmpToCrop.getHeight()) {
            default_border_rect_width = mBmpToCrop.getHeight();
            default_border_rect_height = mBmpToCrop.getHeight();
        } else {
            default_border_rect_width = mBmpToCrop.getWidth();
            default_border_rect_height = mBmpToCrop.getWidth();
        }
        mBmpBound = new RectF();
        
        // Larger-than-screen bitmaps are not scaled; they start at the fixed origin and can extend
        // off screen.
        if(mBmpToCrop.getWidth() > screenWidth || mBmpToCrop.getHeight() > screenHeight){
        	mBmpBound.left = BMP_LEFT;
	        mBmpBound.top = BMP_TOP;
	        mBmpBound.right = mBmpBound.left + mBmpToCrop.getWidth();
	        mBmpBound.bottom = mBmpBound.top + mBmpToCrop.getHeight();
        }else{
        	// Centring keeps the bound exactly the bitmap's size, e.g. 500 wide on a 1080 screen
        	// gives left 290 and right 790.
        	mBmpBound.left = (screenWidth - mBmpToCrop.getWidth())/2;
	        mBmpBound.top = (screenHeight - mBmpToCrop.getHeight())/2;
	        mBmpBound.right = screenWidth - mBmpBound.left;
	        mBmpBound.bottom = screenHeight - mBmpBound.top;
        }

        // Intialize
        mDefaultBorderBound = new RectF();
        // Centres the square on the bitmap bound: (290 + 790 - 300) / 2 = 390 for the example
        // above.
        mDefaultBorderBound.left = (mBmpBound.left
                + mBmpBound.right
                - default_border_rect_width)/2;
        mDefaultBorderBound.top = (mBmpBound.top
                + mBmpBound.bottom
                - default_border_rect_height)/2;

        mDefaultBorderBound.right = mDefaultBorderBound.left + default_border_rect_width;
        mDefaultBorderBound.bottom = mDefaultBorderBound.top + default_border_rect_height;

        mBorderBound = new RectF();
        mBorderBound.left = mDefaultBorderBound.left;
        mBorderBound.top = mDefaultBorderBound.top;
        mBorderBound.right = mDefaultBorderBound.right;
        mBorderBound.bottom = mDefaultBorderBound.bottom;

        // Initialize height and weight
        getBorderEdgeLength();

        this.invalidate();
    }

    private void getBorderEdgeLength() {
        mBorderWidth = mBorderBound.width();
        mBorderHeight = mBorderBound.height();
    }

    private void setLastPosition(MotionEvent event) {
        mLastPoint.x = event.getX();
        mLastPoint.y = event.getY();
    }

    /**
     * The interior is tested first: a point more than TOUCH_FIELD inside every edge moves the box.
     * Otherwise a corner is hit within a band from TOUCH_FIELD outside to BORDER_CORNER_LENGTH
     * inside each edge. For a box from x 390 to 690 the interior is strictly between 450 and 630,
     * and the left corners strictly between 330 and 453. Points on an edge away from the corners
     * return -1.
     */
    private int detectTouchPosition(float x, float y) {
        // Inside the border, away from the corners: move the whole box

        int pos = -1;
        if(x>(mBorderBound.left + TOUCH_FIELD)
                && x<(mBorderBound.right - TOUCH_FIELD)
                && y>(mBorderBound.top + TOUCH_FIELD)
                && y<(mBorderBound.bottom - TOUCH_FIELD)) {
            pos = POS_CENTER;
        } else {
            if(x>(mBorderBound.left - TOUCH_FIELD)
                    && x<(mBorderBound.left + BORDER_CORNER_LENGTH)) {
                if(y>(mBorderBound.top - TOUCH_FIELD)
                        && y<(mBorderBound.top + BORDER_CORNER_LENGTH)) { // Dectected top-left corner
                    return POS_TOP_LEFT;
                } else if(y>(mBorderBound.bottom - BORDER_CORNER_LENGTH)
                        && y<(mBorderBound.bottom + TOUCH_FIELD)) {// Detected bottom-left corner
                    return POS_BOTTOM_LEFT;
                }
            }

            if(x>(mBorderBound.right - BORDER_CORNER_LENGTH)
                    && x<(mBorderBound.right + TOUCH_FIELD)) {
                if(y>(mBorderBound.top - TOUCH_FIELD)
                        && y<(mBorderBound.top + BORDER_CORNER_LENGTH)) { // Dectected top-right corner
                    return POS_TOP_RIGHT;
                } else if(y>(mBorderBound.bottom - BORDER_CORNER_LENGTH)
                        && y<(mBorderBound.bottom + TOUCH_FIELD)) {// Detected bottom-right corner
                    return POS_BOTTOM_RIGHT;
                }
            }
        }

        return pos;
    }

    /**
     * Each corner drag applies one delta to both of its edges, so the box stays square; the delta
     * is the x step when the bitmap bound is no wider than it is tall, else the y step. Signs make
     * dragging outwards grow the box, e.g. for top-right on a tall bitmap moving right by 10
     * raises the top by 10 and moves the right edge out by 10. An edge moves only while the other
     * edge of that corner is still strictly inside the bitmap bound.
     */
    private void onActionMove(float x, float y) {
        float deltaX = x - mLastPoint.x;
        float deltaY = y - mLastPoint.y;

        // Adjust the corner
        switch(touchPos) {
        case POS_TOP_LEFT:
            if(mBmpBound.width() <= mBmpBound.height())
            {
                if(mBorderBound.left > mBmpBound.left) {
                    resetTop(deltaX);
                }

                if(mBorderBound.top > mBmpBound.top) {
                    resetLeft(deltaX);
                }
            }
            else
            {
                if(mBorderBound.left > mBmpBound.left) {
                    resetTop(deltaY);
                }

                if(mBorderBound.top > mBmpBound.top) {
                    resetLeft(deltaY);
                }
            }
            break;
        case POS_TOP_RIGHT:
            if(mBmpBound.width() <= mBmpBound.height())
            {
                if(mBorderBound.right < mBmpBound.right) {
                    resetTop(-deltaX);
                }

                if(mBorderBound.top > mBmpBound.top) {
                    resetRight(deltaX);
                }
            }
            else
            {
                if(mBorderBound.right < mBmpBound.right) {
                    resetTop(deltaY);
                }

                if(mBorderBound.top > mBmpBound.top) {
                    resetRight(-deltaY);
                }
            }
            break;
        case POS_BOTTOM_LEFT:
            if(mBmpBound.width() <= mBmpBound.height())
            {
                if(mBorderBound.left > mBmpBound.left) {
                    resetBottom(-deltaX);
                }

                if(mBorderBound.bottom < mBmpBound.bottom) {
                    resetLeft(deltaX);
                }
            }
            else
            {
                if(mBorderBound.left > mBmpBound.left) {
                    resetBottom(deltaY);
                }

                if(mBorderBound.bottom < mBmpBound.bottom) {
                    resetLeft(-deltaY);
                }
            }
            break;
        case POS_BOTTOM_RIGHT:
            if(mBmpBound.width() <= mBmpBound.height())
            {
                if(mBorderBound.right < mBmpBound.right) {
                    resetBottom(deltaX);
                }

                if(mBorderBound.bottom < mBmpBound.bottom) {
                    resetRight(deltaX);
                }
            }
            else
            {
                if(mBorderBound.right < mBmpBound.right) {
                    resetBottom(deltaY);
                }

                if(mBorderBound.bottom < mBmpBound.bottom) {
                    resetRight(deltaY);
                }
            }
            break;
        // Translates the box without resizing: left and top are clamped so the box stays within
        // the bitmap bound, then right and bottom are rebuilt from the cached size.
        case POS_CENTER:
            // Move the square
            mBorderBound.left += deltaX;

            if(mBorderBound.left < mBmpBound.left)
                mBorderBound.left = mBmpBound.left;
            if(mBorderBound.left > mBmpBound.right - mBorderWidth)
                mBorderBound.left = mBmpBound.right - mBorderWidth;

            mBorderBound.top += deltaY;
            if(mBorderBound.top < mBmpBound.top)
                mBorderBound.top = mBmpBound.top;
            if(mBorderBound.top > mBmpBound.bottom - mBorderHeight)
                mBorderBound.top = mBmpBound.bottom - mBorderHeight;

            mBorderBound.right = mBorderBound.left + mBorderWidth;
            mBorderBound.bottom = mBorderBound.top + mBorderHeight;

            break;
        }
        this.invalidate();
    }

    /**
     * Each reset moves one edge, measures the box so the fix step sees the new size, clamps the
     * edge, then measures again because clamping may have moved it.
     */
    private void resetLeft(float deltaX) {
        mBorderBound.left +=deltaX;
        getBorderEdgeWidth();
        getBorderEdgeHeight();
        fixBorderLeft();
        getBorderEdgeLength();
    }

    private void resetTop(float deltaY) {
        mBorderBound.top += deltaY;
        getBorderEdgeWidth();
        getBorderEdgeHeight();
        fixBorderTop();
        getBorderEdgeLength();
    }

    private void resetRight(float deltaX) {
        mBorderBound.right += deltaX;
        getBorderEdgeWidth();
        getBorderEdgeHeight();
        fixBorderRight();
        getBorderEdgeLength();
    }

    private void resetBottom(float deltaY) {
        mBorderBound.bottom += deltaY;
        getBorderEdgeWidth();
        getBorderEdgeHeight();
        fixBorderBottom();
        getBorderEdgeLength();
    }

    /**
     * Smallest allowed side; at 126 the two 63-deep corner zones along one edge just meet.
     */
    private static final float MIN_BORDER_LENGTH = 126.f;
    /**
     * The bitmap clamp runs before the size check, and the size check uses the width measured
     * before the clamp; e.g. with right at 690, dragging left to 600 gives width 90, so left is
     * reset to 564.
     */
    private void fixBorderLeft() {
        if(mBorderBound.left < mBmpBound.left)
            mBorderBound.left = mBmpBound.left;
        if(mBorderWidth < MIN_BORDER_LENGTH)
            mBorderBound.left = mBorderBound.right - MIN_BORDER_LENGTH;
    }

    private void fixBorderTop() {
        if(mBorderBound.top < mBmpBound.top)
            mBorderBound.top = mBmpBound.top;
        if(mBorderHeight < MIN_BORDER_LENGTH)
            mBorderBound.top = mBorderBound.bottom - MIN_BORDER_LENGTH;
    }

    private void fixBorderRight() {
        if(mBorderBound.right > mBmpBound.right)
            mBorderBound.right = mBmpBound.right;
        if(mBorderWidth < MIN_BORDER_LENGTH)
            mBorderBound.right = mBorderBound.left + MIN_BORDER_LENGTH;
    }

    private void fixBorderBottom() {
        if(mBorderBound.bottom > mBmpBound.bottom)
            mBorderBound.bottom = mBmpBound.bottom;
        if(mBorderHeight < MIN_BORDER_LENGTH)
            mBorderBound.bottom = mBorderBound.top + MIN_BORDER_LENGTH;
    }

    private void getBorderEdgeWidth() {
        mBorderWidth = mBorderBound.width();
    }

    private void getBorderEdgeHeight() {
        mBorderHeight = mBorderBound.height();
    }

    /**
     * Splits the box into thirds with two vertical and two horizontal lines in the thin guideline
     * paint.
     */
    private void drawGuidlines(Canvas canvas) {
        // The two vertical lines
        float one_third_width = mBorderBound.width() / 3.0f;
        float vertical_x = mBorderBound.left + one_third_width;

        canvas.drawLine(vertical_x, mBorderBound.top,
                vertical_x, mBorderBound.bottom,
                mGuidelinePaint);
        vertical_x = mBorderBound.right - one_third_width;
        canvas.drawLine(vertical_x, mBorderBound.top,
                vertical_x, mBorderBound.bottom,
                mGuidelinePaint);

        // The two horizontal lines
        float one_third_height = mBorderBound.height() / 3.0f;
        float horizontal_y = mBorderBound.top + one_third_height;

        canvas.drawLine(mBorderBound.left, horizontal_y,
                mBorderBound.right, horizontal_y,
                mGuidelinePaint);
        horizontal_y = mBorderBound.bottom - one_third_height;
        canvas.drawLine(mBorderBound.left, horizontal_y,
                mBorderBound.right, horizontal_y,
                mGuidelinePaint);
    }
    /**
     * Half of BORDER_LINE_WIDTH: the stroke is centred on the box edge, so the dim layer starts
     * where the stroke's outer half ends.
     */
    private static final float EXTRA_BG_AREA = 3.0f;
    /**
     * Dims the bitmap outside the box with four bands: full-width strips above and below, and side
     * strips spanning only the box's height, so no area is painted twice.
     */
    private void drawBackground(Canvas canvas) {
        float left = mBorderBound.left - EXTRA_BG_AREA;
        float top = mBorderBound.top - EXTRA_BG_AREA;
        float right = mBorderBound.right + EXTRA_BG_AREA;
        float bottom = mBorderBound.bottom + EXTRA_BG_AREA;

        canvas.drawRect(mBmpBound.left, mBmpBound.top, mBmpBound.right, top, mBgPaint);
        canvas.drawRect(mBmpBound.left, top, left, bottom, mBgPaint);
        canvas.drawRect(right, top, mBmpBound.right, bottom, mBgPaint);
        canvas.drawRect(mBmpBound.left, bottom, mBmpBound.right, mBmpBound.bottom, mBgPaint);
    }

}
