/*
 * Shows an image centered at its aspect ratio and fills the leftover margins with one bitmap drawn
 * three times. One copy is stretched into the image band and two mirrored copies fill the bands
 * above and below, or left and right. setImageSize and setBitmapBlur store state and call
 * updateLayout. updateLayout does nothing until both the view and the image have positive sizes,
 * and onSizeChanged calls it again. It sizes the child ImageView and builds the three matrices,
 * and onDraw paints only once mirrorReady is set.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.ForegroundImageView;
import com.norvenia.photolab.utils.Utils;

public class MirrorImageViewContainer extends FrameLayout {

    private static final String TAG = Utils.getTag(MirrorImageViewContainer.class);
    private ForegroundImageView imageView;
    private Bitmap bitmap;
    private Matrix topMatrix = new Matrix();
    private Matrix bottomMatrix = new Matrix();
    private Matrix centerMatrix = new Matrix();
    private RectF srcRect = new RectF();
    private RectF dstRect = new RectF();
    private boolean mirrorReady;
    /**
     * Size of the image to fit, set by setImageSize; separate from the size of bitmap.
     */
    private int imageWidth;
    private int imageHeight;
    private double imageAspect;
    private double viewAspect;
    /**
     * When true, the child is cleared and collapsed to 0x0.
     */
    private boolean resetImage;

    public MirrorImageViewContainer(Context context) {
        super(context);
        init();
    }

    public MirrorImageViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MirrorImageViewContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // FrameLayout skips onDraw by default, and without this call the mirrored copies would
        // never be painted.
        setWillNotDraw(false);
        imageView = new ForegroundImageView(getContext());
        imageView.setSupportForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.default_selector, null));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(false);
        addView(imageView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageSize(int width, int height, boolean resetImage) {
        // Acts only when the size or the flag changes.
        if (imageWidth != width || imageHeight != height || this.resetImage != resetImage) {
            if (resetImage) {
                imageView.setImageDrawable(null);
            }
            this.resetImage = resetImage;
            imageWidth = width;
            imageHeight = height;
            updateLayout();
            invalidate();
        }
    }

    public void setBitmapBlur(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Cleared so the matrices built for the previous bitmap are not used until updateLayout
        // rebuilds them; a null bitmap leaves it false.
        mirrorReady = false;
        updateLayout();
        invalidate();
    }

    private void updateLayout() {
        if (getHeight() > 0 && getWidth() > 0
                && imageWidth > 0 && imageHeight > 0) {
            FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            viewAspect = getMeasuredWidth() / (double) getMeasuredHeight();
            imageAspect = imageWidth / (double) imageHeight;
            // An image that is wider than the view, relative to its height, leaves margins above
            // and below. E.g. with a view of 1080x1080 (aspect 1.0) and an image of 1920x1080
            // (about 1.78), the child becomes 1080 wide and ceil(607.5) = 608 tall.
            if (imageAspect > viewAspect) {
                layoutVertical();
            } else {
                layoutHorizontal();
            }

            if (resetImage) {
                imageLayoutParams.width = 0;
                imageLayoutParams.height = 0;
            } else if (imageAspect > viewAspect) {
                imageLayoutParams.width = getMeasuredWidth();
                imageLayoutParams.height = (int) Math.ceil(imageLayoutParams.width / imageAspect);
            } else {
                imageLayoutParams.height = getMeasuredHeight();
                imageLayoutParams.width = (int) Math.ceil(imageLayoutParams.height * imageAspect);
            }
            // Diagnostic message, not logged
            String calcMessage = "calc: " + (imageAspect > viewAspect ? "V" : "H") + "; " + imageLayoutParams.width + "x" + imageLayoutParams.height + "; imageAsp=" + imageAspect + "; viewAsp=" + viewAspect + "; View=" + getWidth() + "x" + getHeight() + "; Drawable=" + imageWidth + "x" + imageHeight;
            imageView.setLayoutParams(imageLayoutParams);
            // Measures the child at the exact computed size right away, before the next layout
            // pass.
            imageView.measure(MeasureSpec.makeMeasureSpec(imageLayoutParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageLayoutParams.height, MeasureSpec.EXACTLY));
            imageView.setLayoutParams(imageLayoutParams);
        } else {
            // Diagnostic message, not logged
            String skippedMessage = "calc skipped: View=" + getWidth() + "x" + getHeight() + "; Drawable=" + imageWidth + "x" + imageHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The copies are drawn before the children, so they sit behind the image view; a recycled
        // bitmap is skipped because drawing one throws.
        if (bitmap != null && !bitmap.isRecycled() && mirrorReady) {
            canvas.drawBitmap(bitmap, centerMatrix, null);
            canvas.drawBitmap(bitmap, topMatrix, null);
            canvas.drawBitmap(bitmap, bottomMatrix, null);
        }
        super.onDraw(canvas);
    }

    private void layoutVertical() {
        if (bitmap != null) {
            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            int vw = getWidth();
            int vh = getHeight();
            // ivw is the image band height on screen; ch adds one after rounding up and mh
            // subtracts one after rounding down. With vw 1080 and aspect 1920/1080, ivw is 607.5,
            // ch is 609 and mh is 606.
            double ivw = (float) (vw / imageAspect);
            int ch = (int) Math.ceil(ivw) + 1;
            int mh = (int) Math.floor(ivw) - 1;
            srcRect.set(0, 0, bw, bh);
            dstRect.set(0, 0, vw, ch);
            // Places the first copy one mh above the centered band: the offset is (1080-606)/2 -
            // 606 = -369, so the copy spans -369..240.
            dstRect.offset(0f, (vh - mh) / 2f - mh);
            float t2 = dstRect.bottom;
            topMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            // Flipping about the bitmap's middle row mirrors the copy, so its edge row meets the
            // same row of the center copy.
            topMatrix.preScale(1f, -1f, 0f, bh / 2f);
            dstRect.set(0, 0, vw, ch);
            dstRect.offset(0f, (vh - mh) / 2f + mh);
            float b1 = dstRect.top;
            bottomMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            bottomMatrix.preScale(1f, -1f, 0f, bh / 2f);
            // The center copy fills exactly between the two mirrors, 240..843 in the example, so
            // no gap is left.
            dstRect.set(0, t2, vw, b1);
            centerMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            mirrorReady = true;
        }
    }

    /**
     * Same scheme turned sideways for images narrower than the view: topMatrix holds the left copy
     * and bottomMatrix the right one, both flipped across x.
     */
    private void layoutHorizontal() {
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int vw = getWidth();
            int vh = getHeight();
            double ivh = (float) (vh * imageAspect);
            int cw = (int) Math.ceil(ivh) + 1;
            int mw = (int) Math.floor(ivh) - 1;
            srcRect.set(0, 0, w, h);
            dstRect.set(0, 0, cw, vh);
            dstRect.offset((vw - mw) / 2f - mw, 0f);
            float t2 = dstRect.right;
            topMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            topMatrix.preScale(-1f, 1f, w / 2f, 0f);
            dstRect.set(0, 0, cw, vh);
            dstRect.offset((vw - mw) / 2f + mw, 0f);
            float b1 = dstRect.left;
            bottomMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            bottomMatrix.preScale(-1f, 1f, w / 2f, 0f);
            dstRect.set(t2, 0, b1, vh);
            centerMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
            mirrorReady = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds once the view has a real size, because earlier calls were skipped while its
        // width or height was 0.
        updateLayout();
    }
}
