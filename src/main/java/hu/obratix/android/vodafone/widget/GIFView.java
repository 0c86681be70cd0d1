/*
 * A view that draws the preloader drawable at its intrinsic size, centred in the space it gets. It
 * asks for the image's size when measured and recomputes the bounds on every draw, so a size
 * change needs no extra handling.
 */
package hu.obratix.android.vodafone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import hu.obratix.android.vodafone.R;

/**
 * The loading indicator shown in a loader wrapper: draws the preloader image centred.
 */
public class GIFView extends View {

    private Drawable mImage;

    public GIFView(Context context) {
        super(context);
        mImage = context.getResources().getDrawable(R.drawable.preloader);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize asks for the intrinsic size but yields to the parent: for a 64-wide image,
        // AT_MOST 40 gives 40 and EXACTLY 100 gives 100.
        setMeasuredDimension(resolveSize(mImage.getIntrinsicWidth(), widthMeasureSpec), resolveSize(mImage.getIntrinsicHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Splits the leftover space evenly: a 100-wide view and a 64-wide image give left 18. In a
        // view narrower than the image the offset goes negative and the image is clipped on both
        // sides.
        int left = (getWidth() - mImage.getIntrinsicWidth()) / 2;
        int top = (getHeight() - mImage.getIntrinsicHeight()) / 2;
        mImage.setBounds(left, top, left + mImage.getIntrinsicWidth(), top + mImage.getIntrinsicHeight());
        mImage.draw(canvas);
    }
}
