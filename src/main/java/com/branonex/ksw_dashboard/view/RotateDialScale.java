/*
 * Draws a rotary gauge as a custom view: a background image, an idle track image, a wedge of the
 * active track image sized to the current value, and a pointer image rotated about the view
 * center. Callers set a target with setScaleValue, which clamps it to 0..maxScaleDegree. A Handler
 * task ticking every 50 ms eases the shown value toward that target, refreshes an optional
 * TextView, requests a redraw and recomputes the pointer angle. The direction setting picks
 * whether the wedge and pointer grow clockwise or counterclockwise, and also the text format.
 * Images are decoded in loadBitmaps, so changes made through the setters need reloadResources to
 * show.
 */
package com.branonex.ksw_dashboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.branonex.ksw_dashboard.R;

import java.text.DecimalFormat;

public class RotateDialScale extends View {
    private int centerX;
    private int centerY;
    private Bitmap arcBitmap;
    private RectF arcRect;
    private Canvas bitmapCanvas;
    private BitmapDrawable pointerDrawable;
    private TextView valueView;
    private Bitmap backgroundBitmap = null;
    private Bitmap pointerBitmap = null;
    private Bitmap processNormalBitmap;
    private Bitmap processCurBitmap;
    private Paint foregroundPaint;
    private Paint rectPaint;
    /**
     * Rotation in degrees applied to the pointer image in onDraw; the refresh task overwrites it
     * on every tick from scaleDegree and startAngle.
     */
    protected float pointerAngle = 495;
    /**
     * Places the arc start in onDraw and, through onSizeChanged, sets startAngle; the layout
     * attribute at index 2 can override it.
     */
    private int angleOffset = 54;
    /**
     * Pointer reference angle, 180 until onSizeChanged sets it to 270 minus angleOffset, which is
     * 216 with the default offset of 54.
     */
    private float startAngle = 180;
    /**
     * Value currently shown, which the refresh task moves toward targetDegree; both use the same
     * units as maxScaleDegree.
     */
    private float scaleDegree = 270;
    private float targetDegree;
    private float maxScaleDegree = 260;
    /**
     * Every test compares against 1, so any other value takes the clockwise branches.
     */
    private int direction = 1;
    private boolean flag = false;
    private int backgroundResId = R.drawable.dsp_yuan_;
    private int pointerResId = R.drawable.dsp_zhizhen_;
    private int processNormalResId = R.drawable.dsp_yuan_n;
    private int processCurResId = R.drawable.dsp_yuan_d;
    private Typeface typeface = null;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Eases toward the target every tick: under 1 degree it snaps, within 2 it halves the
            // gap, otherwise it moves a fifth of the gap, upward at least 1 degree so that a gap
            // between 2 and 2.5 does not round to a step of 0. For example, 80 toward 100 steps by
            // round(20/5)=4 to 84, and 100 toward 80 steps by floor(-20/5)=-4 to 96.
            if (scaleDegree != targetDegree) {
                if (Math.abs(targetDegree - scaleDegree) < 1) {
                    scaleDegree = targetDegree;
                } else if (Math.abs(targetDegree - scaleDegree) <= 2) { //相差2以内减半移动
                    scaleDegree = scaleDegree + (targetDegree - scaleDegree) / 2;
                } else {
                    if (targetDegree > scaleDegree) { //相差2以上先快后慢
                        scaleDegree += Math.max(1, Math.round((targetDegree - scaleDegree) / 5.0));
                    } else {
                        scaleDegree += (float) Math.floor((targetDegree - scaleDegree) / 5.0);
                    }
                }

                Log.i("RotateDialScale", "run: scaleVale = " + targetDegree + " , mScaleDegree = " + scaleDegree);
                updateText();
                postInvalidate();
            }
            // With startAngle 216, counterclockwise maps 100 to 216-100=116 and 250 to
            // 360-250+216=326; clockwise maps 100 to 360-216+100=244 and 250 to 250-216=34.
            if (direction == 1) { //0为顺时针，1为逆时针
                if (scaleDegree < startAngle) {
                    pointerAngle = startAngle - scaleDegree;
                } else {
                    pointerAngle = 360 - scaleDegree + startAngle;
                }
            } else {
                if (scaleDegree < startAngle) {
                    pointerAngle = 360 - startAngle + scaleDegree;
                } else {
                    pointerAngle = scaleDegree - startAngle;
                }
            }
            
            // The task reposts itself every 50 ms while the view is attached, so the pointer angle
            // is recomputed even when the value is not changing.
            handler.postDelayed(refreshTask, 50);
        }
    };
    private Handler handler;
    private ChangeListener changeListener = null;

    public RotateDialScale(Context context) {
        this(context, null);
    }

    public RotateDialScale(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateDialScale(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Loaded once here and applied to the value TextView in setmTvCur.
        typeface = Typeface.createFromAsset(context.getAssets(),"fonts/ARIAL.TTF");

        // Attributes are read by position within the RotateDialScale styleable, so indices 0 to 6
        // must match its declared order; absent ones keep the field defaults.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RotateDialScale);

        backgroundResId = array.getResourceId(0, backgroundResId);
        pointerResId = array.getResourceId(1, pointerResId);
        processNormalResId = array.getResourceId(4, processNormalResId);
        processCurResId = array.getResourceId(5, processCurResId);
        direction = array.getInt(6, direction);
        angleOffset = array.getInt(2, angleOffset);
        maxScaleDegree = array.getFloat(3, maxScaleDegree);
        array.recycle();

        Log.i("RotateDialScale", "RotateDialScale: iDirection = " + direction);

        // Bitmaps are loaded before the first tick is posted, because onDraw uses them without
        // null checks.
        loadBitmaps();
        startRefreshLoop();
    }

    private void startRefreshLoop() {
        // A Handler built with no Looper binds to the constructing thread's Looper, and the
        // refresh task and its text updates run on that thread.
        handler = new Handler();
        // 启动定时刷新
        handler.postDelayed(refreshTask, 50);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single chain of ticks, since the constructor already posted one
        // and a plain repost would run two in parallel.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 50);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick chain for the detached view; onAttachedToWindow starts it again.
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Decodes the four images from the current resource ids and rebuilds the paints and offscreen
     * buffer, which is why reloadResources reuses it.
     */
    protected void loadBitmaps() {
        backgroundBitmap = BitmapFactory.decodeResource(this.getResources(), backgroundResId);

        pointerBitmap = BitmapFactory.decodeResource(this.getResources(), pointerResId);
        pointerDrawable = new BitmapDrawable(pointerBitmap);

        processNormalBitmap = BitmapFactory.decodeResource(this.getResources(), processNormalResId);
        processCurBitmap = BitmapFactory.decodeResource(this.getResources(), processCurResId);

        rectPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // SRC_OUT keeps the active image only outside the drawn arc and SRC_IN only inside it;
        // onDraw draws the complementary arc for direction 1 to match.
        if (direction == 1) {
            rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        } else {
            rectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // The offscreen buffer and arc bounds follow the active image size, not the view size.
        arcBitmap = Bitmap.createBitmap(processCurBitmap.getWidth(), processCurBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(arcBitmap);
        arcRect = new RectF(0, 0, processCurBitmap.getWidth(),processCurBitmap.getHeight());
    }

    void updateText() {
        if (direction == 1) {
            if (valueView != null) {
                // Scales the value to 0.0..8.0 with one decimal; with maxScaleDegree 260, a value
                // of 130 gives 130*8000/260/1000 = 4.0.
                valueView.setText(new DecimalFormat("0.0").format(scaleDegree * 8000 / maxScaleDegree / 1000.0f));
            }
        } else {
            if (valueView != null) {
                // Other directions show the value truncated to a whole number.
                valueView.setText("" + (int) scaleDegree);
            }
        }
    }

    /**
     * Needed after any resource or direction setter, because those setters only store values that
     * loadBitmaps reads.
     */
    public void reloadResources() {
        loadBitmaps();
        postInvalidate();
    }

    public float getmMaxScaleDegree(){
        return this.maxScaleDegree;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // All images are drawn unscaled at the top-left corner; only the pointer is stretched to
        // the view bounds.
        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
        canvas.drawBitmap(processNormalBitmap, 0, 0, null);

        // At 0 no active wedge is drawn, so only the idle track shows.
        if(scaleDegree>0&&scaleDegree<=maxScaleDegree) {
            // Clearing is required because the buffer keeps earlier frames' pixels.
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (direction == 1) { //0为顺时针，1为逆时针
                // With offset 54 the arc starts at 126 degrees and sweeps 360 minus the value;
                // SRC_OUT keeps the leftover wedge ending at 126, so a value of 90 shows the
                // active image from 36 to 126 degrees.
                bitmapCanvas.drawArc(arcRect, 180 - angleOffset, 360 - scaleDegree, true, foregroundPaint);
            } else {
                // The wedge starts at angleOffset and sweeps the value clockwise, and SRC_IN shows
                // the active image only inside it.
                bitmapCanvas.drawArc(arcRect, angleOffset, scaleDegree, true, foregroundPaint);
            }
            bitmapCanvas.drawBitmap(processCurBitmap, 0, 0, rectPaint);

            canvas.drawBitmap(arcBitmap, 0, 0, null);
        }

        canvas.save();
        // save and restore keep the rotation from affecting anything drawn on this canvas
        // afterward.
        canvas.rotate(pointerAngle, centerX, centerY);
        pointerDrawable.setBounds(0, 0, this.getWidth(), this.getHeight());
        pointerDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);

        // getWidth can still be 0 during the first measure; onSizeChanged recomputes the center
        // once the size is known.
        centerX = this.getWidth() / 2;
        centerY = this.getHeight() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);

        Log.i("RotateDialScale", "onSizeChanged: getWidth() = " + this.getWidth());
        Log.i("RotateDialScale", "onSizeChanged: getHeight() = " + this.getHeight());

        this.centerX = this.getWidth() / 2;
        this.centerY = this.getHeight() / 2;
        // Pointer angles computed before the first size change use the initial startAngle of 180.
        this.startAngle = 360 - angleOffset -90;
    }

    public void setBackgroundDrawable(int resId) {
        this.backgroundResId = resId;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setPointerDraw(int resId) {
        this.pointerResId = resId;
    }

    public void setProcessCurDrawable(int resId) {
        this.processCurResId = resId;
    }

    public void setProcessNormalDrawable(int resId) {
        this.processNormalResId = resId;
    }

    /**
     * Only sets the target, which the refresh task animates toward. NaN becomes 0 and values are
     * clamped, so 300 with the default maximum of 260 becomes 260 and -5 becomes 0.
     */
    public void setScaleValue(float scaleValue) {
        if(Float.isNaN(scaleValue)) {
            scaleValue = 0.0f;
        }

        Log.i("RotateDialScale", "setScaleValue: scaleValue = " + scaleValue);

        if (scaleValue < 0) {
            scaleValue = 0;
        } else if (scaleValue > maxScaleDegree) {
            scaleValue = maxScaleDegree;
        }

        targetDegree = scaleValue;
    }

    /**
     * Null is accepted; updateText skips text updates while no view is set.
     */
    public void setmTvCur(TextView mTvCur) {
            this.valueView = mTvCur;
        if(this.valueView != null){
            this.valueView.setTypeface(typeface);
        }
    }

    public interface ChangeListener {
    }
}
