/*
 * Supplies the backup pages to a ViewPager. Types keeps the destinations in the order they were
 * added and gives the page count and titles, while getItem builds each fragment from its bare
 * position. Mode is passed through to the Google Drive and Dropbox fragments.
 */
package uk.co.zenlerix.kps.backup;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.backup.drive.FragGDrive;
import uk.co.zenlerix.kps.backup.dropbox.FragDropbox;
import uk.co.zenlerix.kps.backup.sd.FragSD;
import uk.co.zenlerix.kps.backup.skydrive.FragSkyDrive;
import uk.co.zenlerix.kps.backup.wifi.FragWiFi;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

public class BackupTypeAdapter extends FragmentStatePagerAdapter {
	private Context context;
	private final List<eBackupType> Types = new ArrayList<>();
	private int Mode = 0;

	public BackupTypeAdapter(FragmentManager fm, Context context, int Mode) {
		super(fm);
		this.context = context;
		this.Mode = Mode;
	}

	public void AddItem(eBackupType Item) {
		Types.add(Item);
	}

	public void ClearItems() {
		Types.clear();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returns the object's index in Types, or -1 when it is not listed.
		return Types.indexOf(object);
	}

	public eBackupType getItemID(int Position) {
		return Types.get(Position);
	}

	@Override
	public int getCount() {
		return Types.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// In the Lite build every position yields the SD page; the activity adds only SD then, so
		// there is one page.
		if (Utils.isLite(context)) {
			// Only 1 Page in the Lite version
			fragment = FragSD.newInstance();
		} else {
			// This switch ignores Types and uses fixed positions, so it matches only the
			// activity's adding order; positions above 4 return null.
			switch (position) {
			case 0:
				fragment = FragGDrive.newInstance(Mode);
				break;
			case 1:
				fragment = FragDropbox.newInstance(Mode);
				break;
			case 2:
				fragment = FragSkyDrive.newInstance();
				break;
			case 3:
				fragment = FragSD.newInstance();
				break;
			case 4:
				fragment = FragWiFi.newInstance();
				break;
			}
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int pos) {
		String title = null;
		// Unlike getItem, the title comes from the enum stored at this position.
		switch (Types.get(pos)) {
		case DROPBOX:
			title = context.getString(R.string.bk_Dropbox);
			break;
		case SD:
			title = context.getString(R.string.bk_SDCard);
			break;
		case WIFI:
			title = context.getString(R.string.bk_WIFI);
			break;
		case GDRIVE:
			title = context.getString(R.string.bk_GDrive);
			break;
		case SKYDRIVE:
			title = context.getString(R.string.bk_SkyDrive);
			break;
		}
		return title;
	}
}
