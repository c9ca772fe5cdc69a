/*
 * Runs a 50 ms loop on a Handler that reads MainActivity.speedValue, moves currentValue part of
 * the way toward it, clamps it, refreshes the km/h text and asks for a redraw. onDraw then turns
 * that value into a needle angle. The loop starts in the constructor, is restarted on attach and
 * stops on detach or release, so a view that is built but never attached keeps ticking until
 * release is called.
 */
package com.branonex.ksw_dashboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.branonex.ksw_dashboard.MainActivity;
import com.branonex.ksw_dashboard.R;

/**
 * Speedometer: draws its dial and a needle turned to the speed, and shows km/h in the TextView it
 * is given. It eases toward MainActivity.speedValue, which holds 20 times km/h. Its value, dial and
 * sweep are its own; only the maximum is shared, since MainActivity sets it before inflating its
 * pages. Reads dial, pointer and total scale from the MyQAnalogClock attributes.
 */
public class MyQAnalogClock2 extends View {
    /**
     * This is static, so the clamp in every instance's tick and every onDraw read whatever
     * setMaxSpeed stored last. The value is in km/h.
     */
    private static int maxSpeed = 240;

    /**
     * Degrees of sweep; the styled attribute at index 2 overrides it.
     */
    private int totalScale = 240;
    private int dialDrawableId = R.drawable.ksw_1280x480_shisu_biaopan;
    private int pointerDrawableId = R.drawable.ksw_1280x480_shisu_zhizhen;
    private Bitmap dialBitmap;
    private Bitmap pointerBitmap;
    /** The speed in twentieths of km/h, like MainActivity.speedValue. */
    private float currentValue = 0.0f;
    private TextView valueText;
    /**
     * The Handler is created on the constructing thread, so the loop and every change to
     * currentValue run on that thread's looper.
     */
    private Handler handler = new Handler();
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            // The static is re-read on each tick; nothing notifies the view when it changes.
            float target = MainActivity.speedValue;
            if (currentValue != target) {
                // Snaps under 1 away, halves gaps up to 2, else steps a fifth (rising at least 1),
                // as MyQAnalogClock.
                if (Math.abs(currentValue - target) < 1.0f) {
                    currentValue = target;
                } else if (Math.abs(currentValue - target) <= 2.0f) {
                    currentValue += (target - currentValue) / 2.0f;
                } else if (target > currentValue) {
                    // Example: moving from 0 toward 1760 (88 km/h), the gap is over 2 and rising,
                    // so the step is round(1760 / 5) = 352. The text then reads round(17.6) = 18.
                    currentValue += (float) Math.max(1, Math.round((target - currentValue) / 5.0));
                } else {
                    // When falling, the floor of a negative fifth always moves by at least 1. From
                    // 3 toward 0, floor(-0.6) = -1 gives 2. The halving branch then gives 1 and
                    // 0.5, and the snap gives 0.
                    currentValue += (float) Math.floor((target - currentValue) / 5.0);
                }
                // With a maximum of 240 the value stops at 4800, so a target of 250 km/h still
                // shows 240.
                currentValue = Math.max(0.0f, Math.min(currentValue, maxSpeed * 20.0f));
                if (valueText != null) {
                    valueText.setText("" + Math.round(currentValue / 20.0f));
                }
                // A redraw is requested only when the value moved. A steady speed costs no
                // drawing.
                invalidate();
            }
            // The runnable is reposted whether or not the value changed, so only removeCallbacks
            // ends the loop.
            handler.postDelayed(this, 50);
        }
    };

    public MyQAnalogClock2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read by index: 0 for the dial, 1 for the pointer and 2 for the scale.
        // When attrs is null or an attribute is absent, the field defaults stay.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyQAnalogClock);
        dialDrawableId = a.getResourceId(0, dialDrawableId);
        pointerDrawableId = a.getResourceId(1, pointerDrawableId);
        totalScale = a.getInt(2, totalScale);
        a.recycle();
        // Both bitmaps are decoded once here. onDraw takes its size and pivot from dialBitmap.
        dialBitmap = BitmapFactory.decodeResource(getResources(), dialDrawableId);
        pointerBitmap = BitmapFactory.decodeResource(getResources(), pointerDrawableId);
        // Ticking begins here, before the view is attached.
        handler.postDelayed(tickRunnable, 50);
    }

    /** Sets the top of the scale of every speedometer, those already shown and those to come. */
    public static void setMaxSpeed(int speed) {
        maxSpeed = speed;
    }

    /** The needle's sweep in degrees from 0 to the maximum, centred on the dial's top. */
    public void setTotalScale(int iTotalScale) {
        totalScale = iTotalScale;
        invalidate();
    }

    public void setmDialDrawableId(int mDialDrawableId) {
        dialDrawableId = mDialDrawableId;
        // The dial is decoded again so that the next onDraw gets both the new art and its new
        // centre.
        dialBitmap = BitmapFactory.decodeResource(getResources(), dialDrawableId);
        invalidate();
    }

    public void setmTvCur(TextView tvCur) {
        // May stay null; the tick then skips the text and still moves the needle.
        valueText = tvCur;
    }

    /** Stops following the speed. */
    public void release() {
        handler.removeCallbacks(tickRunnable);
    }

    /** Pages that the pager lays out again follow the speed again. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first stops the constructor's loop and this post from running as two copies,
        // which would step twice every 50 ms.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, 50);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops the loop, so a destroyed page no longer holds a pending tick.
        release();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = dialBitmap.getWidth() / 2.0f;
        float centerY = dialBitmap.getHeight() / 2.0f;
        canvas.drawBitmap(dialBitmap, 0, 0, null);
        canvas.save();
        // The angle is the fraction of the maximum times the sweep, minus half the sweep. Zero
        // sits at -totalScale/2 and the maximum at +totalScale/2. Example: 88 km/h out of 240 with
        // a 240° sweep gives 88 - 120 = -32°.
        canvas.rotate(currentValue / 20.0f / maxSpeed * totalScale - totalScale / 2.0f, centerX, centerY);
        // The pointer bitmap is drawn with its own centre on the dial's centre, so it turns about
        // that point.
        canvas.drawBitmap(pointerBitmap, centerX - pointerBitmap.getWidth() / 2.0f,
                centerY - pointerBitmap.getHeight() / 2.0f, null);
        // Restoring keeps the rotation from reaching anything drawn on this canvas afterwards.
        canvas.restore();
    }
}
