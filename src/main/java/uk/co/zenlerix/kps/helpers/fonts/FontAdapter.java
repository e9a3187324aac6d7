/*
 * Shows each font in a ViewPager, one page per font. The list is loaded once from
 * FontHelper.GetFonts when the adapter is built, and each page is inflated only when needed, with
 * the font's name and six samples drawn in that font. The inflated view itself serves as the page
 * key, so isViewFromObject compares by identity and destroyItem removes that same object.
 */
package uk.co.zenlerix.kps.helpers.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import uk.co.zenlerix.passwordsafe.R;

public class FontAdapter extends PagerAdapter {
	
	Context context;
	LayoutInflater li;
	public List<FontItem> list = null;
	
	public FontAdapter(Context ctx, LayoutInflater linflt)
	{
		context=ctx;
		li=linflt;
		
		// Built-in system entries come first, then scanned fonts sorted by name; fonts found by a
		// later scan appear only in a newly built adapter.
		list=FontHelper.GetFonts(ctx);
	}
	
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public void finishUpdate(View arg0) {
		
	}
	
	/**
	 * Size is passed to setTextSize(float), which takes scaled pixels.
	 */
	private void SetUpFont(View v,Typeface tf,int textId,int Size)
	{
		TextView tv = (TextView)v.findViewById(textId);
		tv.setText(R.string.FontSample);
		tv.setTypeface(tf);
		tv.setTextSize(Size);
	}
	
	@Override
	public Object instantiateItem(View collection, int position) {

        FontItem f = list.get(position);
		View v= li.inflate(R.layout.fontsample, null);
		TextView tv = (TextView)v.findViewById(R.id.FontName);
		tv.setText(f.Name);
        // A font that fails to load falls back to Typeface.DEFAULT, so the page still renders.
        Typeface tf = FontHelper.getTypeFace(f.PackageName,f.Path,context);
        SetUpFont(v,tf,R.id.Font10,10);
        SetUpFont(v,tf,R.id.Font12,12);
        SetUpFont(v,tf,R.id.Font14,14);
        SetUpFont(v,tf,R.id.Font16,16);
        SetUpFont(v,tf,R.id.Font18,18);
        SetUpFont(v,tf,R.id.Font20,20);
		
		((ViewPager) collection).addView(v);
		return v;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}
	
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void startUpdate(View arg0) {
		
	}

}
