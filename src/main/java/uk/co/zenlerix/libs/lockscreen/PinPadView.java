/*
 * Draws a 3x4 keypad of bitmap keys and keeps the PIN typed on it: a digit appends to CurrentPin,
 * cancel removes the last character, and ok only reports. Each press vibrates and, when a listener
 * is set, passes the updated PIN with a matching KeyEvent for a digit, ENTER or DEL. Keys are
 * rebuilt on a size change, when randomising is set, and on a draw that finds none. Randomising
 * shuffles only the ten digits, so cancel and ok keep the bottom corners.
 */
package uk.co.zenlerix.libs.lockscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Random;

import uk.co.zenlerix.passwordsafe.R;

public class PinPadView extends View {
    /**
     * Null or empty until the view has a size; every rebuild replaces the list.
     */
    ArrayList<PinKeyObject> Keys;
    Paint mPaint = new Paint();
    private Boolean RandomizeButtons = false;
    /**
     * Replaceable with setCurrentPin; the listener gets the value after each press is applied.
     */
    private String CurrentPin = "";
    /**
     * Kept for bitmap lookup; getBitmap falls back to getContext when it is null.
     */
    private Context c;
    onKeyPressListener pcl;
    private int BackGroundColor;


    public PinPadView(Context context) {
        this(context, null);
    }

    public PinPadView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.ZenlerixPinPadStyle);
    }

    public PinPadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c = context;

        int defaultbackgroundcolor  = getResources().getColor(R.color.default_pinpadbackgroundcolor);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ZenlerixPinPadStyle, defStyle, R.style.Widget_ZenlerixPinPad);
        // Index 0 is the first attribute of ZenlerixPinPadStyle; the resource colour is the
        // fallback.
        BackGroundColor = a.getColor(0,defaultbackgroundcolor);
        a.recycle();

        // Paint and key set-up are skipped in the layout editor preview.
        if (!isInEditMode()) {
            setFocusable(true);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(25);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.CYAN);
            mPaint.setStrokeWidth(20);
            // The size is still zero here, so this yields no keys; onSizeChanged builds them at
            // layout.
            SetupKeys();
        }
    }

    /**
     * Rebuilds at once so the new order shows; with randomising on, every rebuild, including one
     * from a size change, draws a fresh shuffle.
     */
    public void setRandomizeButtons(Boolean b){
        RandomizeButtons = b;
        SetupKeys();
    }
    /**
     * Sets the PIN the next key press builds on, without redrawing.
     */
    public void setCurrentPin(String s) {
        CurrentPin = s;
    }

    private Bitmap getBitmap(String id) {
        if (c == null) {
            c = getContext();
        }
        // Looks up the drawable named key_ plus the key value, such as key_7 or key_cancel, by
        // name at run time.
        return BitmapFactory.decodeResource(c.getResources(), c.getResources().getIdentifier("key_"+id, "drawable", c.getPackageName()));
    }

    /**
     * Moves one random remaining element at a time into a new list, so every order is equally
     * likely; the list passed in ends empty.
     */
    private ArrayList<String> ShuffleStrings(ArrayList<String> source) {
        ArrayList<String> shuffledList = new ArrayList<String>();
        Random generator = new Random();
        int position;
        while (source.size() > 0) {
            position = generator.nextInt(source.size());
            shuffledList.add(source.get(position));
            source.remove(position);
        }
        return shuffledList;
    }

    private ArrayList<String> getKeyList() {
        ArrayList<String> keyList = new ArrayList<String>();
        keyList.add("1");
        keyList.add("2");
        keyList.add("3");
        keyList.add("4");
        keyList.add("5");
        keyList.add("6");
        keyList.add("7");
        keyList.add("8");
        keyList.add("9");
        keyList.add("0");
        // Only the digits are shuffled, before cancel and ok are inserted.
        if(RandomizeButtons) {
            keyList = ShuffleStrings(keyList);
        }
        // cancel goes in at index 9 after the first nine digits and ok at index 11 after the last,
        // so the bottom row reads cancel, last digit, ok; unshuffled that is cancel, 0, ok.
        keyList.add(9, "cancel");
        keyList.add(11, "ok");
        return keyList;
    }

    /**
     * Keys are taken from the list one per cell, row by row, each cell width/3 by height/4 and
     * inset 2px. Spare pixels of a width that is not a multiple of 3 get no fourth column.
     */
    private void SetupKeys() {
        Keys = new ArrayList<PinKeyObject>();
        int Counter = 0;
        ArrayList<String> KeyList = getKeyList();
        int CountX = 3;
        int CountY = 4;
        int AreaX = getWidth() / CountX;
        int AreaY = getHeight() / CountY;
        // Stopping half a cell before the bottom gives four rows even when the height is not a
        // multiple of 4: for height 402, AreaY is 100 and y runs 0, 100, 200, 300.
        for (int y = 0; y < getHeight() - (AreaY / 2); y += AreaY) {
            for (int x = 0; x < AreaX * CountX; x += AreaX) {
                // Counter runs 0 to 11 across the cells in row order, matching positions in
                // getKeyList.
                final String K = KeyList.get(Counter);
                PinKeyObject bo = new PinKeyObject(K, new Rect(x + 2, y + 2, x + AreaX - 2, y + AreaY - 2), getBitmap(K));
                Keys.add(bo);
                Counter++;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            // The layout editor preview shows a plain red fill in place of keys.
            canvas.drawColor(Color.RED);
        } else {
            canvas.drawColor(BackGroundColor);

            // Keys are built on the first draw that finds none, once the view has a size, and
            // again in onSizeChanged.
            if (Keys == null || Keys.size() == 0) {
                SetupKeys();
            }

            for (PinKeyObject bo : Keys) {
                // Each key bitmap is centred in its cell with the same half-size offsets as the
                // pattern bulbs.
                canvas.drawBitmap(bo.getBitmap(), bo.getRect().left + (bo.getRect().width() / 2 - bo.getBitmap().getWidth() / 2), bo.getRect().top + (bo.getRect().height() / 2 - bo.getBitmap().getHeight() / 2), null);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keys built for the old size would be drawn and hit-tested in the wrong cells.
        SetupKeys();
    }

    public void Vibrate() {
        // Gives a 20 ms pulse for each key press.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        long milliseconds = 20;
        vibrator.vibrate(milliseconds);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a down press acts on keys; other actions are consumed and just redraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Keeps parents from intercepting the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            for (PinKeyObject b : Keys) {
                final String Result = b.HitTest((int) event.getX() - b.getBitmap().getWidth() / 2, (int) event.getY() - b.getBitmap().getHeight() / 2);
                // Key is identified by value length: digit (1), "ok" (2), "cancel" (other)
                switch (Result.length()) {
                    case 0:
                        break;
                    case 1:
                        // The digit is appended before the listener is called, so the listener
                        // sees the PIN including it.
                        CurrentPin = CurrentPin + Result;
                        Vibrate();
                        if (pcl != null) {
                            // Key codes 0 to 9 are consecutive, so KEYCODE_0 plus the digit gives
                            // the matching code: pressing 7 yields KEYCODE_7.
                            pcl.KeyPressed(CurrentPin, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_0 + Integer.parseInt(Result)));
                        }
                        break;
                    case 2:
                        Vibrate();
                        if (pcl != null) {
                            // ok leaves the PIN unchanged and reports it with ENTER.
                            pcl.KeyPressed(CurrentPin,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));
                        }
                        break;
                    default:
                        // On an empty PIN, cancel still vibrates and reports DEL, and the PIN
                        // stays empty.
                        if (CurrentPin.length() > 0) {
                            CurrentPin = CurrentPin.substring(0, CurrentPin.length() - 1);
                        }
                        Vibrate();
                        if (pcl != null) {
                            pcl.KeyPressed(CurrentPin,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
                        }
                        break;
                }

            }
        }
        invalidate();
        return true;
    }

    public void setOnKeyPressListener(onKeyPressListener l) {
        pcl = l;
    }

    /**
     * Called for each press with the PIN after the press and a down KeyEvent for the key.
     */
    public interface onKeyPressListener extends EventListener {
        void KeyPressed(String pin, KeyEvent k);
    }
}
