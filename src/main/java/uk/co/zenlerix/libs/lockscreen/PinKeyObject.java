package uk.co.zenlerix.libs.lockscreen;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * One keypad key: its value, cell bounds and face bitmap.
 */
class PinKeyObject {
    private Bitmap bitmap;
    private Rect _rect;
    private String value;
    public Rect Touched = new Rect();
    public Rect Inner = new Rect();

    public PinKeyObject(String value,Rect r,Bitmap b) {
        _rect = r;
        this.value = value;
        bitmap = b;
    }
    public String getValue(){
        return value;
    }

    public Bitmap getBitmap(){
        return bitmap;
    }
    public Rect getRect(){
        return  _rect;
    }

    public Point getCenter(){
        int ixpos = _rect.right - (_rect.right - _rect.left)/2;
        int iypos = _rect.bottom - (_rect.bottom -  _rect.top)/2;
        return new Point(ixpos,iypos);
    }

    /**
     * Returns the value when a 10x10 box ending at the touch overlaps a 120x120 square around the
     * cell centre, cut to the cell so that it never reaches a smaller pad's next key, else "". The
     * caller subtracts half the bitmap size, which is added back here.
     */
    public String HitTest(int x,int y){
        int xpos = x - 10 + getBitmap().getWidth()/2;
        int ypos = y - 10 + getBitmap().getHeight()/2;
        int ixpos = _rect.right - (_rect.right - _rect.left)/2;
        int iypos = _rect.bottom - (_rect.bottom -  _rect.top)/2;
        // For example, centre (200,300) gives Inner (140,240)-(260,360).
        Inner = new Rect(ixpos - 60,iypos - 60,ixpos + 60,iypos + 60);
        Inner.intersect(_rect);
        Touched = new Rect(xpos,ypos,xpos + 10,ypos + 10);
        return  (Rect.intersects(Inner, Touched)) ? value : "";
    }
}
