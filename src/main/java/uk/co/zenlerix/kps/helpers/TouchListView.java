package uk.co.zenlerix.kps.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import uk.co.zenlerix.passwordsafe.R;

/**
 * ListView whose rows can be dragged by a handle as a floating window image; on release it reports
 * a drop or a remove to the hooked listeners.
 */
public class TouchListView extends ListView {
	
	private final int touchSlop;
	private GestureDetector gestureDetector;

    private int upperScrollBound;
    private int lowerScrollBound;
    private int listHeight;
    
    private int hoverPosition;			// LayoutPosition of favourite currently being held
    int startPosition;					// LayoutPosition of favourite first held before drag
	
    private int touchOffsetY; 	
    private int screenOffsetY;				// Initial Y position of areas being dragged
    
	private WindowManager windowManager;	// WindowManager that places drag on top of program
	Rect hitRect = new Rect();				// Instatiate rect to stop repeat creation

	private WindowManager.LayoutParams layoutParams;
	ImageView floatingView;					// ImageView that is the drag view
    private Bitmap dragBitmap;				// Draw bitmap to be used or modifed
    
    private int hiddenHeight = ViewGroup.LayoutParams.WRAP_CONTENT;			// Normal height of the item views
    private int dropSpaceHeight = 110;		// Height of the gap opened at the drop position
    
    private int dragHandleId = R.id.dragger;			// Drag handle id
	private int dragBackgroundColor = 0;
	private int removeMode = -1;			// 0 enables the fling detector, 1 and 2 enable drag to remove
	
	private DropListener dropListener;				// To hook drop listener events
	RemoveListener removeListener;			// To hook remove items
    
    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }
    
    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    
    // Set params for drop
    public final void setDragParams(int removedHeight, int handleId) {
        this.hiddenHeight = removedHeight;
        // The drop gap is always 110 pixels, whatever removedHeight is.
        this.dropSpaceHeight = 110;
        this.dragHandleId = handleId;
    }

    // Intercept touch before children are notified of down event
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// The fling detector is built lazily on the first intercepted event, and only when
		// removeMode is 0 and a remove listener is set; once built it is kept.
		if ( removeListener != null && gestureDetector == null && removeMode == 0 )	// If fling to remove is enabled
			gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());	//Init gesturedetector with listener
	
		if (dropListener != null){ // If either of the listeners has been hooked in
			switch(e.getAction()){				// Check down touch action
			
	        case MotionEvent.ACTION_DOWN:	// On touch down

                int x = (int) e.getX();		// Get touch X and touch Y
                int y = (int) e.getY();
                
                int itemPosition = pointToPosition(x, y);			// Get item's layout position
                if (itemPosition == INVALID_POSITION) 		// End if invalid position
                    break;
                
                // Get child under point    
                ViewGroup item = (ViewGroup) getChildAt(itemPosition - getFirstVisiblePosition());
                
                // Store (point to view top) offsets for proper screen positioning
                touchOffsetY = y - item.getTop(); 									//Touch offset on view = Y - view.top
                // Converts list Y to screen Y. With the list top at raw 200 and a touch at local
                // 50 (raw 250), the offset is 200.
                screenOffsetY = ((int) e.getRawY()) - y;							//Screen offset = raw Y - Y 

                // Find handle id
                View dragHandle = item.findViewById(dragHandleId);
                if (dragHandle == null || dragHandle.getVisibility() != View.VISIBLE)
                    break;
                
                // Check coordinates are inside hitbox of drag handle
	            Rect hitRect = this.hitRect;
                
	            hitRect.left = dragHandle.getLeft();
                hitRect.right = dragHandle.getRight();
                hitRect.top = dragHandle.getTop();
                hitRect.bottom = dragHandle.getBottom();
                
                // Only the touch X is checked here: it must lie strictly between the handle's left
                // and right edges.
                if (hitRect.left < x && x < hitRect.right) {	// If touch is inside drag handle	
                    item.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                    
                    // Releases any earlier floating view and bitmap first, so at most one drag
                    // window exists.
                    removeFloatingView();
                    
                    layoutParams = new WindowManager.LayoutParams();
                    layoutParams.gravity = Gravity.TOP;
                    
                    layoutParams.x = 0;
                    // Touch Y minus the offset within the row gives the row's top, so the image
                    // starts exactly over the row.
                    layoutParams.y = y - touchOffsetY + screenOffsetY;
                     
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    // NOT_TOUCHABLE lets touches pass through the floating window, so this list
                    // keeps receiving the drag events.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                       | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                       | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                       | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.windowAnimations = 0;

                    ImageView v = new ImageView(getContext());				// Float view
                    v.setBackgroundColor(dragBackgroundColor);				// Set background color
                    v.setImageBitmap(bitmap);								// Take as picture of item
                    // Kept so removeFloatingView can recycle it when the drag ends.
                    dragBitmap = bitmap;									// Save bitmap to recycle at end
                    
                    windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE); 				// Add system to new layer
                    windowManager.addView(v, layoutParams);													// Add layer
                    floatingView = v;						// Means successfully made floating view
                    
                    hoverPosition = itemPosition;			// Update hoverPosition and startPosition for drag listener
                    startPosition = hoverPosition;
                    
                    // Configure scroll bounds
                    listHeight = getHeight();			
                    int touchSlop = this.touchSlop;
                    // Height 900, touch at 100, slop 16 gives upper = min(84, 300) = 84 and lower
                    // = max(116, 600) = 600. A drag that starts near an edge must move past the
                    // slop before it scrolls.
                    upperScrollBound = Math.min(y - touchSlop, listHeight / 3);		// Upper scroll triggered if under touch Y or height/3
                    lowerScrollBound  = Math.max(y + touchSlop, listHeight * 2 /3);	// Lower scroll triggered if above touch Y or height*2/3
                    // Returns without calling super, so this DOWN is not intercepted.
                    return false;
                }    

                // With no floating view, onTouchEvent passes every event to normal ListView
                // handling.
                floatingView = null;
                break;
			
			default:
				break;
        	}		
		}
		
		return super.onInterceptTouchEvent(e);
	}
	
	/**
	 * Sets every child back to hiddenHeight and VISIBLE. With replaceAdapter, the adapter is set
	 * again first and the scroll position restored. The loop stops at the first index that has no
	 * child, even after a layout pass.
	 */
	private void resetItemViews(boolean replaceAdapter) {
        for (int i = 0; ; i++) {				// For all children
            View v = getChildAt(i);				// Attempt to get child at pos i
            
            if (v == null) {				// If no more children	        	
            	if (replaceAdapter) { // Replace adapter to redo item views
	                int position = getFirstVisiblePosition(); // Save listview position
	                // Read before setAdapter, which resets the scroll.
	                int y = getChildAt(0).getTop();
	                setAdapter(getAdapter());

	                setSelectionFromTop(position, y); // Restore position
            	}

                layoutChildren(); // Re-layout children and try again
                
                // Try again to set child
                v = getChildAt(i);
                if (v == null) { // If null still, then break
                    break;
                }
            }

            // Reset visiblity
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = hiddenHeight;
            v.setLayoutParams(params);
            v.setVisibility(View.VISIBLE);
        }
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (gestureDetector != null)			// Hand touches to listeners
        	gestureDetector.onTouchEvent(e);
        
        boolean dispatchTouchEvent = true;
        if (dropListener != null && floatingView != null) { // If a hook is set and a view is being dragged
        	// Check touch action then handle
        	switch (e.getAction()) {
        	
        	case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            	int x = (int) e.getX();				// Get touch X and Y
            	int y = (int) e.getY();
            	
            	// Alpha fades across the outer half. With removeMode 1, width 400 and x 300, alpha
            	// = 100 / 200 = 0.5. With removeMode 2 and x 100, alpha is also 0.5.
            	float alpha = 1;	// Slowly fade in remove dragging
                int width = floatingView.getWidth();
                if (removeMode == 1) {
                	if (x > width / 2)
            			alpha = ((float)(width - x)) / (width / 2);
                	layoutParams.alpha = alpha;
                } else if (removeMode == 2) {
                	if (x < width / 2)
                		alpha = ((float) x) / (width / 2);
                	layoutParams.alpha = alpha;
                }
	
            	// Apply new transparency, Y position based on view offset
                layoutParams.y = y - touchOffsetY + screenOffsetY;
                windowManager.updateViewLayout(floatingView, layoutParams);
	
                // Top of the dragged image in list coordinates, less 32. For y 300 and touch
                // offset 40, cur is 228.
                int cur = y - touchOffsetY - 32; // Remove last offset

                // Find the item under the dragged view
                Rect rect = hitRect;
                int overPosition = -1;
                    
                for (int i = getChildCount() - 1; i >= 0; i--) {		// Loop items 
                    View v = getChildAt(i);								// Get item i        
                    v.getHitRect(rect);									// Update rect to item position
                    // Apply hit rect y changes
                    if (rect.contains(0, cur)) { // Y coordinate is within current
                        overPosition = i + getFirstVisiblePosition();								//  Convert list pos to layout pos
                        break;														// Break if an item found
                    }
                }
                
                if (overPosition >= 0) {
                    // Rows at or before the start row count one further down. With start 3, a hit
                    // on row 3 gives 4 and a hit on row 1 gives 2.
                    if (overPosition <= startPosition)								// If before or on start, offset position
                        overPosition++;	
                } else if (cur < 0) {							// If above the list
                	// Dragging above the list targets slot 0. Below the last row no row is hit,
                	// overPosition stays -1 and nothing changes.
                	overPosition = 0;						// Set hover position to 0
                }
	
                if (overPosition >= 0) {
                	
                	// Rows are only resized on DOWN or when the target slot changes, not on every
                	// MOVE.
                	if (e.getAction() == MotionEvent.ACTION_DOWN || overPosition != hoverPosition) {
		                hoverPosition = overPosition;									// Save layout position
		                int newPos = hoverPosition - getFirstVisiblePosition();	// Convert layout pos to list position
		                
		                // First visible 0, start 2, hover 5 gives newPos 6, so the gap opens under
		                // child 5.
		                if (hoverPosition > startPosition)					// If after start, change new position to allow for hidden first
		                    newPos++;
		
		                View draggedView = getChildAt(startPosition - getFirstVisiblePosition());
		                
		                for (int i = 0; ; i++) {								
		                    View v = getChildAt(i);								// Attempt to get child at pos i
		                    
		                    if (v == null)							// If no more children, break
		                        break;
		
		                    int state = View.VISIBLE;				// View visible
		                    int height = hiddenHeight;				// Height equal to hidden size
		                    
		                    // The dragged row stays in the layout at 1 pixel and INVISIBLE.
		                    if (v.equals(draggedView)) {		// Get view from adapter
		                        // Hide dragged view but leave it in layout
		                        state = View.INVISIBLE;
		                        height = 1;
		                    } else if (i == newPos - 1 && hoverPosition < getCount() - 1) { // If view is just above the drop position
		                        // Expand height for a drop space
		                        state = View.VISIBLE;
		                        height = dropSpaceHeight;
		                    }
		                    
		                    // Reset layout params
		                    ViewGroup.LayoutParams params = v.getLayoutParams();
		                    params.height = height;
		                    v.setLayoutParams(params);
		                    v.setVisibility(state);
		                }
                	}
	
		            // Check for auto scroll
		            int scrollMode = 0;
		            
		            // Once the finger has been below the top third, the tighter bound set on DOWN
		            // is dropped for listHeight/3.
		            if (y >= listHeight / 3) {			// If touch Y >= listHeight/3, update upperBound to listHeight/3
		                upperScrollBound = listHeight / 3;
		            }
		            
		            if (y <= listHeight * 2 / 3) {		// If touch Y <= listHeight*2/3, update lowerBound to listHeight*2/3
		                lowerScrollBound = listHeight * 2 / 3;
		            }
		            
		            if (y > lowerScrollBound) {		// If touch Y > lowerBound, scroll down
		                // Scroll down rapidly if nearer bottom third
		                scrollMode = (y > (listHeight + lowerScrollBound) / 2) ? 16 : 4;
		            } else if (y < upperScrollBound) {// If touch Y < upperBound, scroll up
		                // Scroll up rapidly if nearer top third
		                scrollMode = (y < upperScrollBound / 2) ? -16 : -4;
		            }
		            
		            if (scrollMode != 0) {	
		                // Only scroll listview if needed
		                
		                int listViewPos = pointToPosition(0, listHeight / 2);			// Get listview pos at center Y
		                // The centre point can fall between rows. Retry lower by the divider
		                // height plus 64.
		                if (listViewPos == ListView.INVALID_POSITION) {					// If invalid position retry 64 below center Y
		                    listViewPos = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
		                }
		                
		                View v = getChildAt(listViewPos - getFirstVisiblePosition()); // Get view at list position
		                if (v != null) {
		                    int position = v.getTop(); 								// Get position of that view
		                    // Moves the centre row up by scrollMode pixels. Negative values scroll
		                    // the other way.
		                    setSelectionFromTop(listViewPos, position - scrollMode);
		                }
		            }
	            }
	            break;
	            
	        case MotionEvent.ACTION_UP:
	        case MotionEvent.ACTION_CANCEL: 
	        	
	            // Read before removeFloatingView, which nulls floatingView.
	            Rect r = hitRect;
	            floatingView.getDrawingRect(r);	
	            
	            removeFloatingView();
	            
                // In mode 1 a release past three quarters of the width removes the row: width 400
                // needs x > 300. In mode 2 the release must be left of the first quarter, x < 100
                // for width 400.
                if (removeMode == 1 && e.getX() > (r.left + (r.width() * 3 / 4))) {
                    if (removeListener != null) {
                    	removeListener.remove(startPosition);
                    }
                    
                    // Reset listview source
                    resetItemViews(true);
                } else if (removeMode == 2 && e.getX()  < (r.left + (r.width() / 4))) {
                    if (removeListener != null) {
                    	removeListener.remove(startPosition);
                    }
                    
                    // Reset listview source
                    resetItemViews(true);
                } else {
                	// Drop is only reported when hoverPosition lies within the adapter range.
                	if (dropListener != null && hoverPosition >= 0 && hoverPosition < getCount()) {
	                    dropListener.drop(startPosition, hoverPosition);
	                }
	
                	// Reset listview source
                	resetItemViews(false);
                }

                break;

            default:
                break;
            }
        } else 
        	dispatchTouchEvent = super.onTouchEvent(e);		// Else just pass touch to children

        return dispatchTouchEvent;
    }
    
	// Current floating view is stopped and recycled
	final void removeFloatingView() {
	    // Each part is released only if present, so calling this with no drag active does nothing.
	    if (floatingView != null) {
	        // Dereference and recycle floating view
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(floatingView);
	        floatingView.setImageDrawable(null);
	        floatingView = null;
	    }

	    // Recycle bitmap if not null
	    if (dragBitmap != null) {
	        // Recycled after the ImageView has dropped it.
	        dragBitmap.recycle();
	        dragBitmap = null;
	    }
	}
	
	public final void setDropListener(DropListener onDrop) {
	    dropListener = onDrop;
	}
	
	public final void setRemoveListener(RemoveListener onRemove) {
	    removeListener = onRemove;
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
