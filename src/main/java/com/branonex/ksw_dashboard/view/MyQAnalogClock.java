/*
 * Draws a dial bitmap with a rotating pointer that shows either engine rpm or vehicle speed, both
 * taken from `MainActivity` static fields. A Handler tick every 50 ms compares the shown value
 * with the source value. In rpm mode it eases toward the source and refreshes the optional text
 * view; in speed mode it snaps to the source. Either change triggers a redraw. `onDraw` clamps the
 * value to `maxValue`, maps it to a rotation angle and draws the pointer over the dial. Mode,
 * scale and maximum are static, so they are shared by all instances and changed by XML attributes,
 * the static setters and the stored "maxSpeed" setting.
 */
package com.branonex.ksw_dashboard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.branonex.ksw_dashboard.MainActivity;
import com.branonex.ksw_dashboard.R;
import com.branonex.ksw_dashboard.SysVarClient;

import java.text.DecimalFormat;

public class MyQAnalogClock extends View {

    private static boolean rotatingSpeedEnabled = true;
    private static SysVarClient sysVarHelper;
    /**
     * Degrees the pointer sweeps from zero to `maxValue`.
     */
    private static int totalScale = 240;
    /**
     * Angle at which zero sits, measured counter-clockwise from the pointer bitmap's unrotated
     * direction.
     */
    private static int deviationScale = 150;
    private static int maxSpeed = 240;
    private static int maxRotatingSpeed = 8000;
    /**
     * Value at full sweep. The constructor sets it to 8000 in rpm mode, then replaces it with the
     * stored "maxSpeed" entry in either mode.
     */
    private static float maxValue = maxSpeed;

    Bitmap pointerBitmap;
    Bitmap dialBitmap;
    int dialHeight;
    int dialWidth;
    BitmapDrawable pointerDrawable;
    BitmapDrawable dialDrawable;
    int pointerHeight;
    int pointerWidth = 0;
    int centerX;
    int centerY;
    int speedLimit = 100;
    int rpmLimit = 100;
    /**
     * Value the pointer currently shows, in source units; the ticker moves it and `onDraw` clamps
     * it.
     */
    float currentValue = 0.0f;
    int dialDrawableId = R.drawable.ksw_1280x480_shisu_biaopan;
    int pointerDrawableId = R.drawable.ksw_1280x480_shisu_zhizhen;

    Handler handler;
    Paint paint;
    private Runnable tickRunnable = new Runnable() {
        public void run() {
            if (rotatingSpeedEnabled) {
                if (currentValue != MainActivity.rpmValue) {
                    // Rpm mode eases toward MainActivity.rpmValue. It snaps when under 1 away,
                    // halves gaps up to 2, and otherwise steps a fifth of the gap, rising at least
                    // 1 so that a gap between 2 and 2.5 does not stall. For example, 0 heading to
                    // 1000 moves to 200.
                    if (Math.abs(currentValue - MainActivity.rpmValue) < 1.0f) {
                        currentValue = MainActivity.rpmValue;
                    } else if (Math.abs(currentValue - MainActivity.rpmValue) <= 2.0f) {
                        currentValue += (MainActivity.rpmValue - currentValue) / 2.0f;
                    } else if (MainActivity.rpmValue > currentValue) {
                        currentValue += Math.max(1, Math.round((MainActivity.rpmValue - currentValue) / 5.0));
                    } else {
                        // Falling, `floor` of a negative fifth steps at least 1 down; for example,
                        // 1000 heading to 0 moves to 800.
                        currentValue += (float) Math.floor((MainActivity.rpmValue - currentValue) / 5.0);
                    }
                    updateText();
                    postInvalidate();
                }
            } else if (currentValue != MainActivity.speedValue) {
                currentValue = MainActivity.speedValue;
                postInvalidate();
            }
            // Reposts itself, so ticking continues until `stopTicker` removes it.
            handler.postDelayed(tickRunnable, 50);
        }
    };
    private TextView valueText;

    public MyQAnalogClock(Context context) {
        this(context, null);
    }

    public MyQAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public MyQAnalogClock(Context context, AttributeSet attrs, int defStyle) {//读取表盘的自定义属性
        super(context, attrs, defStyle);
        // Each new instance replaces the shared client that the static setters persist through.
        sysVarHelper = new SysVarClient(context.getApplicationContext());

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyQAnalogClock);
        // Attribute indices 0–4 are read as dial id, pointer id, total scale, deviation and mode.
        // The current static value is the fallback, so an instance without the attribute inherits
        // the last setting.
        rotatingSpeedEnabled = a.getBoolean(4, rotatingSpeedEnabled);
        Log.i("MyQAnalogClock1", "MyQAnalogClock: bIsRotatingSpeed = " + rotatingSpeedEnabled);
        if (rotatingSpeedEnabled) {
            dialDrawableId = R.drawable.ksw_1280x480_zhuansu_biaopan;
            pointerDrawableId = R.drawable.ksw_1280x480_zhuansu_zhizhen;
            maxValue = maxRotatingSpeed;
        }
        // XML-supplied drawables override the mode defaults chosen just above.
        dialDrawableId = a.getResourceId(0, dialDrawableId);
        pointerDrawableId = a.getResourceId(1, pointerDrawableId);
        totalScale = a.getInt(2, totalScale);
        deviationScale = a.getInt(3, deviationScale);
        Log.i("MyQAnalogClock1", "MyQAnalogClock: iTotalScale = " + totalScale);
        Log.i("MyQAnalogClock1", "MyQAnalogClock: iDeviationScale = " + deviationScale);
        a.recycle();

        // If the stored value is missing or unreadable, the value chosen above is kept.
        maxValue = sysVarHelper.getInt("maxSpeed", (int) maxValue);
        // Bitmaps are decoded before the ticker starts, so any redraw it triggers has a dial and
        // pointer to draw.
        loadBitmaps();
        startTicker();
    }

    public static void setbIsRotatingSpeed(boolean isRotatingSpeed) {
        rotatingSpeedEnabled = isRotatingSpeed;
    }

    /**
     * Persists the value under "iTotalScale"; the constructor reads back only "maxSpeed".
     */
    public static void setTotalScale(int iTotalScale) {
        totalScale = iTotalScale;
        if (sysVarHelper != null) {
            sysVarHelper.putString("iTotalScale", "" + totalScale);
        }
        Log.i("MyQAnalogClock1", "setTotalScale: iTotalScale = " + totalScale);
    }

    /**
     * Takes effect for every instance at once and is stored so the next constructed view reads it
     * back.
     */
    public static void setMaxSpeed(int speed) {
        maxSpeed = speed;
        maxValue = maxSpeed;
        if (sysVarHelper != null) {
            sysVarHelper.putString("maxSpeed", "" + maxSpeed);
        }
    }

    /**
     * Overwrites the shared `maxValue` whatever the current mode, and is not stored.
     */
    public static void setMaxRotatingSpeed(int rotatingSpeed) {
        maxRotatingSpeed = rotatingSpeed;
        maxValue = maxRotatingSpeed;
    }

    public static void setDeviationScale(int iDeviationScale) {
        deviationScale = iDeviationScale;
    }

    public void loadBitmaps() {//从资源文件中加载表盘和指针的图片

        pointerBitmap = BitmapFactory.decodeResource(getResources(), pointerDrawableId);
        pointerDrawable = new BitmapDrawable(pointerBitmap);

        dialBitmap = BitmapFactory.decodeResource(getResources(), dialDrawableId);
        dialDrawable = new BitmapDrawable(dialBitmap);

        dialWidth = dialBitmap.getWidth();
        dialHeight = dialBitmap.getHeight();

        // The center is taken from the dial bitmap, not the view size, so drawing is anchored at
        // the view's top-left.
        centerX = dialWidth / 2;
        centerY = dialHeight / 2;

        paint = new Paint();
        paint.setColor(Color.BLUE);


    }

    public void startTicker() {
        // The Handler binds to the constructing thread's looper, so ticks run on that thread.
        handler = new Handler();
        handler.postDelayed(tickRunnable, 50);
    }

    void updateText() {
        if (valueText != null) {
            // Shows the value in thousands with one decimal; for example, 2500 displays as "2.5".
            valueText.setText(new DecimalFormat("0.0").format(currentValue / 1000.0f));
        }
    }

    public void stopTicker() {
        if (handler != null) {
            if (tickRunnable != null) {
                handler.removeCallbacks(tickRunnable);
                // Clearing the runnable means later ticks cannot repost it.
                tickRunnable = null;
            }
            handler = null;
        }
    }

    protected void onDraw(Canvas canvas) { //绘制刻度和指针
        super.onDraw(canvas);
        Log.i("MyQAnalogClock1", "onDraw: fadongjizhuansu = " + currentValue);
        Log.i("MyQAnalogClock1", "onDraw: iMaxValue = " + maxValue);
        Log.i("MyQAnalogClock1", "onDraw: iTotalScale = " + totalScale);
        // Clamping writes back into `currentValue`, so the ticker resumes easing from the clamped
        // value; the cast drops any fraction of `maxValue`.
        if (currentValue < 0.0f) {
            currentValue = 0.0f;
        } else if (currentValue > maxValue) {
            currentValue = (int) maxValue;
        }
        // With the defaults 240 and 150, half of max gives 120, which is within the deviation, so
        // the angle is 360 - 150 + 120 = 330. Full scale gives 240 - 150 = 90. Values outside 0 to
        // `totalScale` leave the angle at 0.
        float fRotateAngle = (currentValue / maxValue) * totalScale;
        float fAngle = 0.0f;
        if (fRotateAngle >= 0.0f && fRotateAngle <= deviationScale) {
            fAngle = (360.0f - deviationScale) + fRotateAngle;
        } else if (fRotateAngle > deviationScale && fRotateAngle <= totalScale) {
            fAngle = fRotateAngle - deviationScale;
        }

        // With the center at half the dial size, these bounds cover the dial bitmap's own area
        // from the origin.
        dialDrawable.setBounds(centerX - (dialWidth / 2), centerY - (dialHeight / 2), (dialWidth / 2) + centerX, (dialHeight / 2) + centerY);
        dialDrawable.draw(canvas);

        pointerWidth = pointerDrawable.getIntrinsicWidth();
        pointerHeight = pointerDrawable.getIntrinsicHeight();

        // Save and restore confine the rotation to the pointer, so later drawing is not rotated.
        canvas.save();
        canvas.rotate(fAngle, centerX, centerY);
        pointerDrawable.setBounds(centerX - (pointerWidth / 2), centerY - (pointerHeight / 2), (pointerWidth / 2) + centerX, (pointerHeight / 2) + centerY);
        pointerDrawable.draw(canvas);
        canvas.restore();
    }

    /**
     * Bitmaps are decoded once in the constructor, so a new id shows only after `loadBitmaps` runs
     * again.
     */
    public void setmDialDrawableId(int mDialDrawableId) {
        dialDrawableId = mDialDrawableId;
    }

    public void setmPointerDrawableId(int mPointerDrawableId) {
        pointerDrawableId = mPointerDrawableId;
    }

    /**
     * The text view is updated only by rpm-mode ticks.
     */
    public void setmTvCur(TextView tvCur) {
        valueText = tvCur;

    }

}
