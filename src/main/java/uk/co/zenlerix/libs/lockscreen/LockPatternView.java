/*
 * Draws a 3x3 pattern lock, turns a drag across its bulbs into a password string and hands it to a
 * listener when the finger lifts. Bulbs are laid out on the first draw that finds none. Each touch
 * move lights every Off bulb it crosses, appends it to SelectedBulbs and vibrates, while onDraw
 * strokes a path through the selected centres to the finger. The password joins the selected
 * bulbs' fragments in touch order. SetPatternLockIncorrect flashes the selection in the error
 * colour on a background thread, ignoring touches, then resets every bulb to Off.
 */
package uk.co.zenlerix.libs.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.EventListener;

import uk.co.zenlerix.passwordsafe.R;

public class LockPatternView extends View {
    /**
     * Filled by SetupBulbs when empty at draw time, so the grid follows the view size seen by that
     * draw.
     */
    ArrayList<BulbObject> Bulbs = new ArrayList<BulbObject>();
    Paint mPaint = new Paint();
    /**
     * Cleared while a DoHighlight flash runs so onTouchEvent ignores input until the reset
     * completes.
     */
    private boolean _cantouch = true;
    /**
     * Kept in entry order, which sets both the drawn path and the password.
     */
    private ArrayList<BulbObject> SelectedBulbs = new ArrayList<BulbObject>();
    onLockSwipeCompleteListener lsc;
    /**
     * The last move position, drawn as the path's tail; set to null on lift so the line ends at
     * the last bulb.
     */
    Point CurrentPoint;
    private int HighlightLineColor;
    private int ErrorHighlightLineColor;
    private int BackGroundColor;
    /**
     * Both are set true in the constructor; false would hide the path or the bulbs in onDraw.
     */
    private Boolean VisiblePattern;
    private Boolean VisibleBulbs;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        // Chains with the library's style attribute as the default style so theme values reach the
        // three-argument constructor.
        this(context, attrs, R.attr.ZenlerixLockScreenStyle);
    }

    public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();
        int defaulthighlightlinecolor = res.getColor(R.color.default_highlightlinecolor);
        int defaulterrorhighlightlinecolor = res.getColor(R.color.default_errorhighlightlinecolor);
        int defaultbackgroundcolor = res.getColor(R.color.default_backgroundcolor);

        // Colour indices 0-2 must follow the attribute order in ZenlerixLockScreenStyle. Resource
        // colours are the fallback.
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ZenlerixLockScreenStyle, defStyle, R.style.Widget_ZenlerixLockScreen);

        HighlightLineColor = a.getColor(0,defaulthighlightlinecolor);
        ErrorHighlightLineColor = a.getColor(1,defaulterrorhighlightlinecolor);
        BackGroundColor = a.getColor(2 ,defaultbackgroundcolor);

        VisiblePattern = true;
        VisibleBulbs = true;

        a.recycle();

        // Paint set-up is skipped in the layout editor preview; the stroke width of 20 sets the
        // pattern line's thickness.
        if (!isInEditMode()) {
            setFocusable(true);
            mPaint.setAntiAlias(true);
            mPaint.setTextSize(25);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(HighlightLineColor);
            mPaint.setStrokeWidth(20);
        }


    }

    /**
     * Splits the view into a 3x3 grid of cells inset by 2 px, one bulb per cell. MaxX and MaxY
     * stop each loop after three cells, so pixels left by integer division never form a fourth row
     * or column. For a 300x300 view the cells are 100 px and the first bulb's rect is (2,2,98,98).
     * With a zero size no bulbs are made, and the next draw tries again.
     */
    private void SetupBulbs() {
        int CountX = 3;
        int CountY = 3;
        int AreaX = getWidth() / CountX;
        int AreaY = getHeight() / CountY;
        int Counter = 0;
        int MaxX = CountX;
        int MaxY = CountY;
        for (int y = 0; y < getHeight() - (AreaY / 2); y += AreaY) {
            for (int x = 0; x < getWidth(); x += AreaX) {
                // Each bulb contributes a fixed three-character fragment to the pattern password
                String pf = "a!b3s(j1)6f7g5|4lds8*&*&hdhk&*5513)ojhs79843g23iouf".substring(Counter, Counter + 3);
                Counter += 3;
                // The index is Counter after its increment, so the nine bulbs get 3, 6, up to 27;
                // onTouchEvent checks only that HitTest's result is not negative.
                BulbObject bo = new BulbObject(getContext(), Counter, new Rect(x + 2, y + 2, x + AreaX - 2, y + AreaY - 2), pf);
                Bulbs.add(bo);
                MaxX--;
                if(MaxX == 0){
                    break;
                }
            }
            MaxX = CountX;
            MaxY--;
            if (MaxY == 0){
                break;
            }
        }

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BackGroundColor);

        // The view has a size by the time it draws, so the grid is built here.
        if (Bulbs.size() == 0) {
            SetupBulbs();
        }

        try {
            // The path starts at the first selected centre, so lineTo there adds a zero-length
            // segment.
            if (SelectedBulbs.size() > 0) {
                Point p = SelectedBulbs.get(0).getCenter();
                Path path = new Path();
                path.moveTo(p.x, p.y);
                for (BulbObject bo : SelectedBulbs) {
                    path.lineTo(bo.getCenter().x, bo.getCenter().y);
                }
                if (CurrentPoint != null) {
                    path.lineTo(CurrentPoint.x, CurrentPoint.y);
                }
                if(VisiblePattern) {
                    canvas.drawPath(path, mPaint);
                }
            }
            if(VisibleBulbs) {
                for (BulbObject bo : Bulbs) {
                    // Each bitmap is centred in its cell: a 96-px cell at left 2 with a 60-px
                    // bitmap draws at 2 + (48 - 30) = 20.
                    canvas.drawBitmap(bo.getBitmap(), bo.getRect().left + (bo.getRect().width() / 2 - bo.getBitmap().getWidth() / 2), bo.getRect().top + (bo.getRect().height() / 2 - bo.getBitmap().getHeight() / 2), null);
                }
            }
        } catch (Exception e) {
            // A drawing failure is printed and the frame keeps what was drawn so far.
            e.printStackTrace();
        }
    }

    public void Vibrate() {
        // Gives a 20 ms pulse for each newly lit bulb.
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        long milliseconds = 20;
        vibrator.vibrate(milliseconds);
    }

    /**
     * Joins fragments in selection order; with three-character fragments a four-bulb pattern gives
     * a 12-character password.
     */
    private String getPassword() {
        StringBuilder sb = new StringBuilder();
        for (BulbObject bo : SelectedBulbs) {
            sb.append(bo.getPasswordFragment());
        }
        return sb.toString();
    }

    /**
     * Shows the selection in the given line colour and bulb type for 500 ms, then clears the
     * selection, sets every bulb Off and restores the previous colour. The pause runs on a new
     * thread so the UI thread does not block, and that thread redraws through postInvalidate.
     * _cantouch stays false for the whole run, so no new pattern can start.
     */
    private void DoHighlight(final int HighLightLineColour, eBulbType NewType) {
        class OneShotTask implements Runnable {
            int HighlightLineColour;
            int OriginalHighlightLineColour;
            eBulbType _newtype;

            OneShotTask(int HColour, eBulbType bt) {
                HighlightLineColour = HColour;
                _newtype = bt;
            }

            public void run() {
                _cantouch = false;
                // Read when the task runs, so the colour in use before the flash is the one
                // restored.
                OriginalHighlightLineColour  = mPaint.getColor();
                mPaint.setColor(HighlightLineColour);
                for(BulbObject bo : SelectedBulbs){
                    bo.setType(_newtype);
                }
                postInvalidate();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The reset follows the pause whether or not the sleep was interrupted.
                SelectedBulbs.clear();
                for(BulbObject bo : Bulbs){
                    bo.setType(eBulbType.Off);
                }
                mPaint.setColor(OriginalHighlightLineColour);
                postInvalidate();
                _cantouch = true;
            }
        }
        Thread thread = new Thread(new OneShotTask(HighLightLineColour, NewType));
        thread.start();
    }

    /**
     * Flashes the current pattern as Error bulbs in the error line colour, then clears it.
     */
    public void SetPatternLockIncorrect(){
        DoHighlight(ErrorHighlightLineColor, eBulbType.Error);
    }

    /**
     * Resets at once on the calling thread, with no flash and no touch lock.
     */
    public void ClearPattern(){
        SelectedBulbs.clear();
        for(BulbObject bo : Bulbs){
            bo.setType(eBulbType.Off);
        }
        invalidate();
    }

    /**
     * Consumes every event. Down turns all bulbs Off and starts a new selection; move hit-tests
     * each bulb and lights any Off bulb under the finger; up reports the password and bulb count
     * when a listener is set and something was selected. The selection stays drawn after up until
     * the next down, ClearPattern or SetPatternLockIncorrect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_cantouch) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (BulbObject bo : Bulbs) {
                    bo.setType(eBulbType.Off);
                }
                SelectedBulbs = new ArrayList<BulbObject>();
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if ((lsc != null) && SelectedBulbs.size() > 0) {
                    lsc.LockSwipeComplete(getPassword(), SelectedBulbs.size());
                }
                CurrentPoint = null;
                invalidate();
            } else {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Keeps parents such as scroll containers from taking over the drag while a
                    // pattern is drawn.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    for (BulbObject b : Bulbs) {
                        int Result = b.HitTest((int) event.getX() - b.getBitmap().getWidth() / 2, (int) event.getY() - b.getBitmap().getHeight() / 2);
                        if (Result >= 0) {
                            // Along with HitTest's Off check, this keeps a bulb from entering
                            // SelectedBulbs twice in one pattern.
                            if (b.getType() != eBulbType.On) {
                                b.setType(eBulbType.On);
                                SelectedBulbs.add(b);
                                Vibrate();
                            }
                        }
                    }
                    CurrentPoint = new Point((int) event.getX(), (int) event.getY());
                }
                invalidate();
            }
        }
        return true;
    }

    public void setOnLockSwipeCompleteListener(onLockSwipeCompleteListener l) {
        lsc = l;
    }

    /**
     * Called on lift with the joined fragments and the number of bulbs selected.
     */
    public interface onLockSwipeCompleteListener extends EventListener {
        void LockSwipeComplete(String password, int length);
    }




}
