package uk.co.zenlerix.kps.Lockscreen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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

import uk.co.zenlerix.kps.Attr;
import uk.co.zenlerix.kps.Color;
import uk.co.zenlerix.kps.Style;
import uk.co.zenlerix.kps.Styleable;

/**
 * Lock grid of 3 by 3 cells. Each cell joins the pattern once per gesture. On release the listener
 * receives the cells' codes joined in order, and the cell count.
 */
public class LockPatternView extends View {

	// Used to store patterns
	ArrayList<Cell> cells = new ArrayList<Cell>();
	// Paint used to drawing lines
	Paint paint = new Paint();
	// Listener for when the pattern has been completed
	PatternListener listener;
	
	// Color of drawn line, error colour, background of view
	private int lineColor, errorColor, backgroundColor;
	
	// Are we currently able to input data, last point touched, and current pattern
	boolean inputEnabled = true;
	Point lastPoint;
	ArrayList<Cell> pattern = new ArrayList<Cell>();
	
	// Create look pattern with set attr
	public LockPatternView(Context context, AttributeSet attrs) {
		this(context, attrs, Attr.lockPatternStyle);
	}
	
	// Create lock pattern view with a default style
	public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Get resources and try load theme colours
		Resources r = getResources();
		
		// Theme colours, used when the attributes give no value.
		int l = r.getColor(Color.lockLine);
		int e = r.getColor(Color.lockError);
		int b = r.getColor(Color.lockBackground);
		// Obtain values from theme if attr exist
		TypedArray a = context.obtainStyledAttributes(attrs, Styleable.LockPatternView, defStyle, Style.LockPatternView);
		// Find any custom color styles
		lineColor = a.getColor(0, l);
		errorColor = a.getColor(1, e);
		backgroundColor = a.getColor(2, b);
		a.recycle();
		
		// In edit mode the paint is left unset; onDraw only fills blue there.
		if (!this.isInEditMode()) {
			setFocusable(true);
			
			paint.setAntiAlias(true);
			paint.setTextSize(25);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(lineColor);
			paint.setStrokeWidth(20);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.isInEditMode()) {
			canvas.drawColor(0xFF0000FF);
		} else {
			canvas.drawColor(backgroundColor);

			// Setup cells (one time thing)
			if (cells.size() == 0) {
				// Find width and height of the cell
				int w = this.getWidth() / 3;
				int h = this.getHeight() / 3;

				// Pattern that represents each cell
				String r = "a!b3s(j1)6f7g5|4lds8*&*&hdhk&*5513)ojhs79843g23iouf";

				// Make container & paint objects out of loop
				Cell c;

				// Y
				int s = 0;
				int k = 3;
				// Cells are built on the first draw from the size at that time. Later size changes
				// do not rebuild them. j and k cap the grid at 3 per row and 3 rows.
				for (int y = 0; y < this.getHeight() - (h / 2); y += h) {
					// X
					int j = 3;
					// Width 300 gives w 100 and cells at x 0, 100, 200, each inset 2 pixels, e.g.
					// (2,2,98,98). Cell n from 0 takes characters 3n to 3n+2 of r; s is the
					// running end index.
					for (int x = 0; x < this.getWidth(); x += w) {

						// Each cell takes the next three characters as its code
						c = new Cell(this.getContext(), s += 3, new Rect(x + 2,
								y + 2, x + w - 2, y + h - 2), r.substring(s
								- 3, s));

						cells.add(c);
						if (--j == 0)
							break;
					}
					if (--k == 0)
						break;
				}
			}

			try {
				// Draw lines
				Point p;
				// Path runs from the first cell through every selected cell, then to the finger if
				// it is still down.
				if (pattern.size() > 0) {

					p = pattern.get(0).getCenter();
					Path path = new Path();

					path.moveTo(p.x, p.y);
					for (Cell cell: pattern) {
						path.lineTo(cell.getCenter().x, cell.getCenter().y);
					}
					
					if (lastPoint != null)
						path.lineTo(lastPoint.x, lastPoint.y);
					canvas.drawPath(path, paint);
				}

				// Draw points over pattern
				for (Cell cell : cells) {
					// Each cell bitmap is centred in its bounds.
					canvas.drawBitmap(
							cell.getBitmap(),
							cell.getBounds().left + (cell.getBounds().width() / 2 - cell.getBitmap().getWidth() / 2),
							cell.getBounds().top+(cell.getBounds().height() / 2 - cell.getBitmap().getHeight() / 2), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getPatternString() {
		StringBuilder sb = new StringBuilder();
		for (Cell cell : pattern) {
			sb.append(cell.getCode());
		}

		return sb.toString();
	}

	/**
	 * The error animation runs on its own thread.
	 */
	public final void showError() {
		// Run error animator
		new Thread(
				new ErrorAnimator(this, errorColor, CellState.Error))
				.start();
	}

	public final void clearPattern() {
		pattern.clear();
		for (Cell cell : cells) // Clear all cells to 0 color
			cell.setState(CellState.Off);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (inputEnabled) {
			// DOWN clears all cells and starts a new pattern. Returning true keeps MOVE and UP
			// coming here.
			if (event.getAction() == MotionEvent.ACTION_DOWN) { // Pressed
				for (Cell cell : cells) // Clear all cells to 0 color
					cell.setState(CellState.Off);
				
				pattern = new ArrayList<Cell>(); // Reset pattern
				invalidate(); // Draw calls onDraw
				return true; // Handled event
			} else if (event.getAction() == MotionEvent.ACTION_UP) { // Released
				if (listener != null)
					listener.onPatternEntered(getPatternString(), pattern.size());

				// Cleared so the trailing line stops at the last cell.
				lastPoint = null;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) { // Move pos
				// Don't handle as scrollview
				this.getParent().requestDisallowInterceptTouchEvent(true);

				// Find if clicked on cell
				for (Cell cell : cells) {
					// The touch is shifted by half the bitmap size before the hit test. Cells
					// already On are skipped, so no cell repeats.
					if (cell.hitTest((int) event.getX()- (cell.getBitmap().getWidth()/2), (int) event.getY() - (cell.getBitmap().getHeight()/2)) >= 0
							&& cell.getState() != CellState.On) {

						cell.setState(CellState.On);
						pattern.add(cell);

						// Vibrate the screen so user knows something happened
						((Vibrator) this.getContext().getSystemService(
								Context.VIBRATOR_SERVICE)).vibrate(20);
					}
				}

				lastPoint = new Point((int) event.getX(), (int) event.getY());
			}

			invalidate(); // Draw again
		}

		// Returns true even while input is disabled, so touches are never handed on.
		return true;
	}

	public final void setOnPatternListener(PatternListener listener) {
		this.listener = listener;
	}
}
