/*
 * Lets the user preview and choose the typeface, text size and style for one kind of item named by
 * the TargetType extra: folder, group header, card, field or title. onCreate reads that target's
 * three settings from SettingsStore, shows them on the preview text, the size and style seek bars
 * and their labels, then turns the ViewPager to the matching font. The pager, seek bar and
 * OK/Cancel listeners are each built with this activity, and the package-visible save methods
 * write a value back to whichever setting targetType picks.
 */
package uk.co.zenlerix.kps.Fonts;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.zenlerix.kps.Helpers.FontUtils;
import uk.co.zenlerix.kps.Helpers.SettingsStore;
import uk.co.zenlerix.kps.Helpers.TimeoutActivity;
import uk.co.zenlerix.kps.IdResources;
import uk.co.zenlerix.kps.LayoutResources;
import uk.co.zenlerix.kps.StringIds;

public class FontPreference extends TimeoutActivity {

	ViewPager pager = null;
	FontPagerAdapter fontAdapter = null;

	TextView previewText;
	SeekBar sizeBar;
	TextView sizeLabel;
	SeekBar styleBar;
	TextView styleLabel;
	FontItem monoFont;
	String targetType;
	TimeoutActivity activity;
	SettingsStore settings;

	public void onCreate(Bundle savedInstanceState) {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.u);
		activity = this;

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		settings = new SettingsStore(this);

		sizeLabel = (TextView) this.findViewById(IdResources.ap);
		styleLabel = (TextView) this.findViewById(IdResources.aq);

		previewText = (TextView) this.findViewById(IdResources.bh);

		sizeBar = (SeekBar) this.findViewById(IdResources.ba);
		styleBar = (SeekBar) this.findViewById(IdResources.bb);

		// Every branch below calls equalsIgnoreCase on this value, so the activity must be started
		// with a TargetType extra; a value matching none of the five names keeps each default.
		targetType = this.getIntent().getStringExtra("TargetType");
		monoFont = new FontItem("", "MonoSpace", "MONOSPACE");

		fontAdapter = new FontPagerAdapter(this, inflater);

		pager = (ViewPager) findViewById(IdResources.aM);
		pager.setAdapter(fontAdapter);

		pager.setOnPageChangeListener(new PagerPageListener(this));

		sizeBar.setOnSeekBarChangeListener(new SizeSeekListener(this));
		styleBar.setOnSeekBarChangeListener(new StyleSeekListener(this));

		((Button) findViewById(IdResources.S)).setOnClickListener(new OkClickListener(this));
		((Button) findViewById(IdResources.M)).setOnClickListener(new CancelClickListener(this));

		int typeStyle = Typeface.NORMAL;

		if (targetType.equalsIgnoreCase("folder")) {
			typeStyle = settings.getFolderFontStyle();
		} else {
			if (targetType.equalsIgnoreCase("groupheader")) {
				typeStyle = settings.getGroupHeaderFontStyle();
			} else {
				if (targetType.equalsIgnoreCase("card")) {
					typeStyle = settings.getCardFontStyle();
				} else {
					if (targetType.equalsIgnoreCase("field")) {
						typeStyle = settings.getFieldFontStyle();
					} else {
						if (targetType.equalsIgnoreCase("title")) {
							typeStyle = settings.getTitleFontStyle();
						}
					}
				}
			}
		}

		// Style goes on before the typeface is loaded at the end, because setPreviewTypeface reads
		// the style back from the style bar's progress.
		this.setPreviewStyle(typeStyle);

		int typeSize = 20;

		if (targetType.equalsIgnoreCase("folder")) {
			typeSize = settings.getFolderFontSize();
		} else {
			if (targetType.equalsIgnoreCase("groupheader")) {
				typeSize = settings.getGroupHeaderFontSize();
			} else {
				if (targetType.equalsIgnoreCase("card")) {
					typeSize = settings.getCardFontSize();
				} else {
					if (targetType.equalsIgnoreCase("field")) {
						typeSize = settings.getFieldFontSize();
					} else {
						if (targetType.equalsIgnoreCase("title")) {
							typeSize = settings.getTitleFontSize();
						}
					}
				}
			}
		}

		// Stored sizes become seek bar progress: 24 gives (24 - 10) / 2 = 7, the default 20 gives
		// 5, and an odd 25 truncates to 7 as well, so it shows as 24.
		typeSize -= 10;
		typeSize /= 2;

		// the seek bar is zero based; the text size is progress * 2 + 10
		this.setPreviewSize(typeSize);

		String typeTypeface = "|DEFAULT";

		if (targetType.equalsIgnoreCase("folder")) {
			typeTypeface = settings.getFolderFont();
		} else {
			if (targetType.equalsIgnoreCase("groupheader")) {
				typeTypeface = settings.getGroupHeaderFont();
			} else {
				if (targetType.equalsIgnoreCase("card")) {
					typeTypeface = settings.getCardFont();
				} else {
					if (targetType.equalsIgnoreCase("field")) {
						typeTypeface = settings.getFieldFont();
					} else {
						if (targetType.equalsIgnoreCase("title")) {
							typeTypeface = settings.getTitleFont();
						}
					}
				}
			}
		}

		// String.split takes a regular expression in which a bare bar matches the empty string, so
		// the bar is swapped for a broken bar and split on that; a broken bar already in the value
		// would split too.
		String[] typefaceInfo = typeTypeface.replace("|", "¦").split("¦");
		String name = typefaceInfo[0];
		// The stored value needs text after its separator, since split drops trailing empty parts
		// and index 1 would then be out of range.
		String path = typefaceInfo[1];

		this.setPreviewTypeface(FontUtils.loadTypeface(name, path, activity));

		// set view pager to current font
		for (int i = 0; i < fontAdapter.getCount(); i++) {
			// There is no break, so with several matches the last one is shown; with no match the
			// pager stays on its first page.
			FontItem font = fontAdapter.fonts.get(i);
			if (font.file.equalsIgnoreCase(name)
					&& font.systemName.equalsIgnoreCase(path)) {
				pager.setCurrentItem(i);
			}
		}
	}

	/**
	 * Each target test is separate, so exactly the matching setting is written and an unknown
	 * target saves nothing; saveFontStyle and saveTypeface dispatch the same way.
	 */
	void saveFontSize(int size) {
		if (targetType.equalsIgnoreCase("folder")) {
			settings.setFolderFontSize(size);
		}
		if (targetType.equalsIgnoreCase("groupheader")) {
			settings.setGroupHeaderFontSize(size);
		}
		if (targetType.equalsIgnoreCase("card")) {
			settings.setCardFontSize(size);
		}
		if (targetType.equalsIgnoreCase("field")) {
			settings.setFieldFontSize(size);
		}
		if (targetType.equalsIgnoreCase("title")) {
			settings.setTitleFontSize(size);
		}
	}

	void saveFontStyle(int style) {
		if (targetType.equalsIgnoreCase("folder")) {
			settings.setFolderFontStyle(style);
		}
		if (targetType.equalsIgnoreCase("groupheader")) {
			settings.setGroupHeaderFontStyle(style);
		}
		if (targetType.equalsIgnoreCase("card")) {
			settings.setCardFontStyle(style);
		}
		if (targetType.equalsIgnoreCase("field")) {
			settings.setFieldFontStyle(style);
		}
		if (targetType.equalsIgnoreCase("title")) {
			settings.setTitleFontStyle(style);
		}
	}

	/**
	 * Joins name and path with a bar, the format onCreate splits when reading the setting back;
	 * all five cached faces are then cleared, not only the one for this target.
	 */
	void saveTypeface(String name, String path) {
		String value = name + "|" + path;
		if (targetType.equalsIgnoreCase("folder")) {
			settings.setFolderFont(value);
		}
		if (targetType.equalsIgnoreCase("groupheader")) {
			settings.setGroupHeaderFont(value);
		}
		if (targetType.equalsIgnoreCase("card")) {
			settings.setCardFont(value);
		}
		if (targetType.equalsIgnoreCase("field")) {
			settings.setFieldFont(value);
		}
		if (targetType.equalsIgnoreCase("title")) {
			settings.setTitleFont(value);
		}

		// drop the cached typefaces so they are loaded again
		FontUtils.titleTypeface = null;
		FontUtils.folderTypeface = null;
		FontUtils.groupHeaderTypeface = null;
		FontUtils.fieldTypeface = null;
		FontUtils.cardTypeface = null;
	}

	/**
	 * Typeface style constants run 0 to 3 (NORMAL, BOLD, ITALIC, BOLD_ITALIC), so the style bar's
	 * progress serves directly as the style.
	 */
	private void setPreviewTypeface(Typeface tf) {
		// The chosen style is kept on the new face.
		previewText.setTypeface(tf, styleBar.getProgress());
	}

	/**
	 * Takes progress, not a text size: progress 7 gives 7 * 2 + 10 = 24, which sets the bar back
	 * to (24 - 10) / 2 = 7, the preview to 24 scaled pixels and the label to "24".
	 */
	private void setPreviewSize(int size) {
		size *= 2;
		size += 10;

		sizeBar.setProgress((size - 10) / 2);
		previewText.setTextSize(size);
		sizeLabel.setText(String.valueOf(size));
	}

	/**
	 * Keeps the current face and changes only its style, then moves the style bar to the same
	 * value, which is what lets setPreviewTypeface treat the bar's progress as the style.
	 */
	final void setPreviewStyle(int style) {
		previewText.setTypeface(previewText.getTypeface(), style);
		styleBar.setProgress(style);

		switch (style) {
		// NORMAL and any value other than the three listed constants get the default label.
		default:
			styleLabel.setText(StringIds.an);
			break;
		case Typeface.BOLD:
			styleLabel.setText(StringIds.h);
			break;
		case Typeface.ITALIC:
			styleLabel.setText(StringIds.Z);
			break;
		case Typeface.BOLD_ITALIC:
			styleLabel.setText(StringIds.i);
			break;
		}
	}

}
