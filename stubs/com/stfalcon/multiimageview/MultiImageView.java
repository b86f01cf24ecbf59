// Stand-in for MultiImageView (com.stfalcon): a small working replacement. An ImageView that
// draws up to four added bitmaps side by side in one shape: one fills the view, two split it
// left and right, three put one on the left and two stacked on the right, four fill the quarters.
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends ImageView {

    public enum Shape {
        RECTANGLE, CIRCLE
    }

    private static final int MAX_IMAGES = 4;

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private Shape shape = Shape.RECTANGLE;

    public MultiImageView(Context context) {
        super(context);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a bitmap after those already shown. A fifth and later bitmaps are ignored. */
    public void addImage(Bitmap bitmap) {
        if (bitmaps.size() < MAX_IMAGES) {
            bitmaps.add(bitmap);
            invalidate();
        }
    }

    public void clear() {
        bitmaps.clear();
        invalidate();
    }

    public void setShape(Shape shape) {
        this.shape = shape;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmaps.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float middleX = (left + right) / 2;
        float middleY = (top + bottom) / 2;

        canvas.save();
        if (shape == Shape.CIRCLE) {
            clipPath.reset();
            clipPath.addCircle(middleX, middleY, Math.min(right - left, bottom - top) / 2, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        int count = bitmaps.size();
        if (count == 1) {
            drawCropped(canvas, bitmaps.get(0), new RectF(left, top, right, bottom));
        } else {
            drawCropped(canvas, bitmaps.get(0), new RectF(left, top, middleX, count == 4 ? middleY : bottom));
            if (count == 2) {
                drawCropped(canvas, bitmaps.get(1), new RectF(middleX, top, right, bottom));
            } else {
                drawCropped(canvas, bitmaps.get(1), new RectF(middleX, top, right, middleY));
                drawCropped(canvas, bitmaps.get(2), new RectF(middleX, middleY, right, bottom));
                if (count == 4) {
                    drawCropped(canvas, bitmaps.get(3), new RectF(left, middleY, middleX, bottom));
                }
            }
        }
        canvas.restore();
    }

    /** Draws the centre of bitmap that has the proportions of target, scaled to fill target. */
    private void drawCropped(Canvas canvas, Bitmap bitmap, RectF target) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect source;
        if (width * target.height() > height * target.width()) {
            int cropWidth = Math.round(height * target.width() / target.height());
            int x = (width - cropWidth) / 2;
            source = new Rect(x, 0, x + cropWidth, height);
        } else {
            int cropHeight = Math.round(width * target.height() / target.width());
            int y = (height - cropHeight) / 2;
            source = new Rect(0, y, width, y + cropHeight);
        }
        canvas.drawBitmap(bitmap, source, target, paint);
    }
}
