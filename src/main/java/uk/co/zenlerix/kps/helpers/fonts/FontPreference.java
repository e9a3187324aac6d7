/*
 * Lets the user pick font, size and style for the one label kind named by the TargetType extra
 * ("folder", "groupheader", "card", "field" or "title"). Once the views are bound, it fills a
 * pager with FontAdapter, shows the saved choice on a demo text, and updates the demo when the
 * page or either seek bar changes. OK writes size, style and font to WalletPrefsHelper for that
 * kind and clears FontHelper's cached faces so labels reload them; Cancel just finishes.
 */
package uk.co.zenlerix.kps.helpers.fonts;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;

import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class FontPreference extends TimeoutActivity{
	
	@Extra("TargetType") String TargetType;
	
	ViewPager vp;
	CirclePageIndicator cp;
	@SystemService LayoutInflater li;
	TextView textdemo;
	TextView sizelabel;
	SeekBar sbSize;
	SeekBar sbStyle;
	TextView stylelabel;
	FontAdapter fa=null;
	TimeoutActivity me;
	/**
	 * The font that OK saves; it starts as the monospace system entry and is replaced whenever a
	 * page is selected.
	 */
	FontItem fi;
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The layout must be set here because AfterViews looks up its views by id.
		setContentView(R.layout.fontpref);
	}
	
	@AfterViews
	public void AfterViews(){
		vp=(ViewPager)findViewById(R.id.vp);
		cp=(CirclePageIndicator)findViewById(R.id.cp);
		sbSize=(SeekBar)findViewById(R.id.sbSize);
		sbStyle=(SeekBar)findViewById(R.id.sbStyle);
		sizelabel=(TextView)findViewById(R.id.sizelabel);
		stylelabel=(TextView)findViewById(R.id.stylelabel);
		textdemo=(TextView)findViewById(R.id.textdemo);
		me=this;

        fi = new FontItem("","MonoSpace","MONOSPACE");
		
		fa=new FontAdapter(this,li);
		vp.setAdapter(fa);
		cp.setViewPager(vp);
		
		// The indicator forwards page changes. The work is posted to the demo view, so the font
		// loads on the UI thread after this callback has returned.
		cp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(final int position){
				textdemo.post(new Runnable(){
					@Override
					public void run(){
                        fi = fa.list.get(position);
                        setFont(FontHelper.getTypeFace(fi, me));
					}
				});
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
		});
		
		sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar paramSeekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar paramSeekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int Value,
					boolean fromUser) {
				setSize(Value);
			}
		});
		
		sbStyle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar paramSeekBar) {				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar paramSeekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int Value,
					boolean fromUser) {
				setStyle(Value);				
			}
		});
		
		((Button)findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				// Size is saved from the label, which holds the scaled size, not the seek bar's
				// raw progress.
				setDefaultSize(Integer.parseInt(sizelabel.getText().toString()));
				setDefaultStyle(sbStyle.getProgress());
                setDefaultFont(fi.PackageName,fi.Path);
				me.finish();
			}
		});
		
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View paramView) {
				me.finish();
				
			}
		});
		
		// Style is set before the font because setFont(Typeface) reuses sbStyle's progress. The
		// stored size is scaled, so it is turned back into seek bar progress: 20 becomes 5.
		setStyle(getDefaultStyle());
		setSize(ConvertSizeDown(getDefaultSize()));
		setFont(getDefaultFont());
	}

	
	private void setDefaultSize(int Size)
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		if(TargetType.equalsIgnoreCase("folder")) wp.setFolderFontSize(Size);
		if(TargetType.equalsIgnoreCase("groupheader")) wp.setGroupHeaderFontSize(Size);
		if(TargetType.equalsIgnoreCase("card")) wp.setCardFontSize(Size);
		if(TargetType.equalsIgnoreCase("field")) wp.setFieldFontSize(Size);
		if(TargetType.equalsIgnoreCase("title")) wp.setTitleFontSize(Size);
	}
	
	private void setDefaultStyle(int Style)
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		if(TargetType.equalsIgnoreCase("folder")) wp.setFolderFontStyle(Style);
		if(TargetType.equalsIgnoreCase("groupheader")) wp.setGroupHeaderFontStyle(Style);
		if(TargetType.equalsIgnoreCase("card")) wp.setCardFontStyle(Style);
		if(TargetType.equalsIgnoreCase("field")) wp.setFieldFontStyle(Style);
		if(TargetType.equalsIgnoreCase("title")) wp.setTitleFontStyle(Style);
		
	}
	private String getDefaultFont()
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		return (TargetType.equalsIgnoreCase("folder") ? wp.getFolderFont() :
			(TargetType.equalsIgnoreCase("groupheader") ? wp.getGroupHeaderFont() :
				(TargetType.equalsIgnoreCase("card") ? wp.getCardFont() :
					(TargetType.equalsIgnoreCase("field") ? wp.getFieldFont() :
						(TargetType.equalsIgnoreCase("title") ? wp.getTitleFont() : "@@DEFAULT")))));
			
	}
	
	private void setDefaultFont(String PackageName, String fontpath)
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		// Joined with "@@", the separator FontHelper splits on, so an empty package and "SERIF"
		// become "@@SERIF".
		String font=PackageName+"@@"+fontpath;
		if(TargetType.equalsIgnoreCase("folder")) wp.setFolderFont(font);
		if(TargetType.equalsIgnoreCase("groupheader")) wp.setGroupHeaderFont(font);
		if(TargetType.equalsIgnoreCase("card")) wp.setCardFont(font);
		if(TargetType.equalsIgnoreCase("field")) wp.setFieldFont(font);
		if(TargetType.equalsIgnoreCase("title")) wp.setTitleFont(font);
		// All five caches are cleared, not only the one for TargetType; the next label of each
		// kind reloads its face and style from preferences.
		FontHelper._FolderFont=null;
		FontHelper._CardTitle=null;
		FontHelper._FieldContents=null;
		FontHelper._GroupFont=null;
		FontHelper._FieldTitle=null;
	}
	
	private int getDefaultSize()
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		return (TargetType.equalsIgnoreCase("folder") ? wp.getFolderFontSize() :
			(TargetType.equalsIgnoreCase("groupheader") ? wp.getGroupHeaderFontSize() :
				(TargetType.equalsIgnoreCase("card") ? wp.getCardFontSize() :
					(TargetType.equalsIgnoreCase("field") ? wp.getFieldFontSize() :
						(TargetType.equalsIgnoreCase("title") ? wp.getTitleFontSize() : 20)))));
			
	}
	
	private int getDefaultStyle()
	{
		WalletPrefsHelper wp=WalletPrefsHelper.Current(this.getApplicationContext());
		return (TargetType.equalsIgnoreCase("folder") ? wp.getFolderFontStyle() :
			(TargetType.equalsIgnoreCase("groupheader") ? wp.getGroupHeaderFontStyle() :
				(TargetType.equalsIgnoreCase("card") ? wp.getCardFontStyle() :
					(TargetType.equalsIgnoreCase("field") ? wp.getFieldFontStyle() :
						(TargetType.equalsIgnoreCase("title") ? wp.getTitleFontStyle() : Typeface.NORMAL)))));
			
	}
	
	private void setFont(String f)
	{
		String[] ss= f.replace("|","@@").split("@@");
		String PackageName=ss[0];
		String Path=ss[1];
		setFont(FontHelper.getTypeFace(PackageName, Path,me));
		for(int x=0;x<fa.getCount();x++)
		{
			FontItem ff= fa.list.get(x);
			if(ff.PackageName.equalsIgnoreCase(PackageName) && ff.Path.equalsIgnoreCase(Path)) vp.setCurrentItem(x);
		}
	}
	
	private void setFont(Typeface tf){
		// The chosen style is kept on the new face.
		textdemo.setTypeface(tf, sbStyle.getProgress());
	}
	
	
	/**
	 * Maps seek bar progress to text size in steps of two from 10; progress 5 gives 20.
	 */
	private int ConvertSizeUp(int size)
	{
		return (size * 2) + 10;
	}
	
	/**
	 * Inverse of ConvertSizeUp using integer division, so an odd size rounds down: 21 gives 5,
	 * which redisplays as 20.
	 */
	private int ConvertSizeDown(int size)
	{
		return (size - 10) / 2;
	}
	
	private void setSize(int progress){
		int size = ConvertSizeUp(progress);
		// Needed when called from code; when called from the seek bar listener it sets the value
		// the bar already has.
		sbSize.setProgress(progress);
		textdemo.setTextSize(size);
		sizelabel.setText(String.valueOf(size));
	}
	
	/**
	 * Progress doubles as the Typeface style value: NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3. Any
	 * other value is labelled Normal.
	 */
	private void setStyle(int style){
		textdemo.setTypeface(textdemo.getTypeface(), style);
		sbStyle.setProgress(style);
		switch (style) {
		case Typeface.BOLD:
			stylelabel.setText(R.string.Bold);
			break;
		case Typeface.ITALIC:
			stylelabel.setText(R.string.Italic);
			break;
		case Typeface.BOLD_ITALIC:
			stylelabel.setText(R.string.BoldItalic);
			break;
		default:
			stylelabel.setText(R.string.Normal);
		}
		
	}

}
