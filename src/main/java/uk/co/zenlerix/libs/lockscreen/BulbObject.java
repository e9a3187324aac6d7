/*
 * Holds one pattern-lock bulb: its cell rectangle, display state, index and the password fragment
 * it adds when selected. The state decides which shared bitmap is drawn. HitTest reports the index
 * only while the bulb is Off and a touch box meets a 60x60 square around the cell centre, so a lit
 * bulb cannot be picked twice.
 */
package uk.co.zenlerix.libs.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

class BulbObject {
    private eBulbType BulbType = eBulbType.Off;
    private Rect _rect;
    private Context c;
    private int Index;
    public Rect Touched = new Rect();
    public Rect Inner = new Rect();
    private String PasswordFragment;

    public BulbObject(Context c,int Index,Rect r,String PasswordFragment) {
        _rect = r;
        this.c = c;
        this.Index = Index;
        this.PasswordFragment = PasswordFragment;
    }

    public void setType(eBulbType bt) {
        BulbType = bt;
    }
    public eBulbType getType(){
        return  BulbType;
    }
    public int getIndex(){
        return Index;
    }
    public Bitmap getBitmap(){
        return BulbType.getBitmap(c);
    }
    public String getPasswordFragment(){
        return PasswordFragment;
    }
    public Rect getRect(){
        return  _rect;
    }

    /**
     * The centre is the right edge minus half the width, so Rect(2,2,98,98) gives (50,50).
     */
    public Point getCenter(){
        int ixpos = _rect.right - (_rect.right - _rect.left)/2;
        int iypos = _rect.bottom - (_rect.bottom -  _rect.top)/2;
        return new Point(ixpos,iypos);
    }

    /**
     * The caller subtracts half the bitmap size and this adds it back, so Touched is the 10x10 box
     * ending at the raw touch point: a touch at (60,60) gives (50,50,60,60), which meets Inner
     * (20,20,80,80) for a centre at (50,50). Inner and Touched stay readable as public fields
     * after the call.
     */
    public int HitTest(int x,int y){
        int xpos = x - 10 + BulbType.getBitmap(c).getWidth()/2;
        int ypos = y - 10 + BulbType.getBitmap(c).getHeight()/2;
        int ixpos = _rect.right - (_rect.right - _rect.left)/2;
        int iypos = _rect.bottom - (_rect.bottom -  _rect.top)/2;
        Inner = new Rect(ixpos - 30,iypos - 30,ixpos + 30,iypos + 30);
        Touched = new Rect(xpos,ypos,xpos + 10,ypos + 10);
        return (BulbType == eBulbType.Off) && (Rect.intersects(Inner, Touched)) ? Index : -1;
    }
}
