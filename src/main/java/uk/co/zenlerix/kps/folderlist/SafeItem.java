/*
 * Holds one row of the Items table in memory and moves it to and from the database. Create
 * decrypts Name, GroupName and Value on read, and insertItem, restoreItem and UpdateItem encrypt
 * them on write. The static readers run SQL on DataHelper.Current's database and build each
 * instance through Create. List queries return the "{IMG}" placeholder for some rows, and getValue
 * fetches the real encoded image only when it is asked for. insertItem, UpdateItem and DeleteItem
 * set the wallet's data-changed flag, and updating or deleting alarm items also updates the Alarms
 * table and the scheduled alarm.
 */
package uk.co.zenlerix.kps.folderlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.alarms.AlarmHelper;
import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Instances sort by name through compareTo, and toString shows the name, so a list of items can be
 * sorted and displayed directly.
 */
public class SafeItem implements Comparable<SafeItem>, IsafeItem {

	private String _GroupName;
	private Integer _ImageId;
	private int _ID;
	/**
	 * Defaults to -1 until a stored sort position is loaded or set.
	 */
	private Integer _Sort = -1;
	private Integer _Parent;
	private eFieldType _Type;
	private String _Value;
	private String _Name;
	private String _Uid;
	private long _Created;
	private long _Modified;
	private boolean _Trashed;
	/**
	 * Starts expanded, so a new group shows its contents until it is collapsed.
	 */
	private boolean _GroupExpanded = true;
	private Boolean _SortMode = false;
	private Boolean _ShakeMode = false;

	public SafeItem() {
		super();
	}
		
		
	/**
	 * Builds a group header item that is not yet stored, with a fresh UID and equal created and
	 * modified times.
	 */
	public SafeItem(String GroupName, int ParentID, boolean isExpanded){
		_GroupName = GroupName;
		_GroupExpanded = isExpanded;
		_Parent = ParentID;
		_Type = eFieldType.GROUP;
		_Uid = UUID.randomUUID().toString();
		_Created = Calendar.getInstance().getTimeInMillis();
		_Modified = _Created;
		_Trashed = false;
	}
	
	public boolean getGroupExpanded(){
		return _GroupExpanded;
	}
	
	public void setGroupExpanded(boolean b){
		_GroupExpanded = b;
	}
	
	public boolean getSortMode(){
		return _SortMode;
	}
	public void setSortMode(Boolean b){
		_SortMode = b;
	}
	
	public int getID(){
		return _ID;
	}
	public void setID(Integer Id){
		_ID = Id;
	}

	public eFieldType getType(){
		return _Type;
	}
	public void setType(eFieldType Id){
		_Type = Id;
	}

	public Integer getParent(){
		return _Parent;
	}
	public void setParent(Integer Id){
		_Parent = Id;
	}

	/**
	 * A null value is turned into "" so callers never get null. For a picture that still holds the
	 * placeholder, GetImage replaces _Value with the stored data, so only the first call queries
	 * the database. If that load fails, the placeholder is returned.
	 */
	public String getValue(){
		if (_Value == null){
			_Value = "";
		}
		
		if ((_Value.equals("{IMG}")) && (_Type == eFieldType.PICTURE)){
			//Get the image if we can 
			GetImage();
		}
		
		return _Value;
	}
	public void setValue(String Value){
		_Value = Value;
	}

	public String getGroupName(){
		return ((_GroupName == null) ? "" : _GroupName);
	}
	public void setGroupName(String Value){
		_GroupName = Value;
	}

	/**
	 * Group headers are the only items that cannot be selected.
	 */
	public boolean getSelectable(){
		return (_Type != eFieldType.GROUP);
	}

	public String getName(){
		return _Name;
	}
	public void setName(String text){
		_Name = text;
	}

	public Integer getImageId() {
		return _ImageId;
	}
	
	public void setImageId(Integer t){
		_ImageId = t;
	}

	public int getSort(){
		return _Sort;
	}
	public void setSort(Integer Id){
		_Sort = Id;
	}
	
	public Boolean getShakeMode(){
		return _ShakeMode;
	}
	public void setShakeMode(Boolean v){
		_ShakeMode = v;
	}
	
	public Drawable getIcon(Context c, DataHelper data){
		return Utils.LoadIcon(c, data, _ImageId);
	}
	
	public String getUID(){
		return _Uid;
	}
	public void setUID(String v){
		_Uid = v;
	} 

	public long getCreated(){
		return _Created;
	}
	public void setCreated(long v){
		_Created = v;
	} 
	
	public long getModified(){
		return _Modified;
	}
	public void setModified(long v){
		_Modified = v;
	} 
	
	public boolean getTrashed(){
		return _Trashed;
	}
	public void setTrashed(boolean v){
		_Trashed = v;
	} 
	
	/**
	 * The cursor must already be on a row. A picture whose stored value is the placeholder keeps
	 * it undecrypted, so list loading does not decode image data.
	 */
	public static SafeItem Create(Cursor c) {
		SafeItem SI = new SafeItem();

		SI.setID(c.getInt(c.getColumnIndex("ID")));
		SI.setParent(c.getInt(c.getColumnIndex("ParentID")));
		SI.setImageId(c.getInt(c.getColumnIndex("ImageID")));
		SI.setType(Utils.findFieldType(c.getInt(c.getColumnIndex("Type"))));
		SI.setSort(c.getInt(c.getColumnIndex("Sort")));
		SI.setGroupExpanded((c.getInt(c.getColumnIndex("GroupExpanded")) == 0) ? false : true);
		SI.setName(Encryption.Current.decrypt(c.getString(c.getColumnIndex("Name"))));
		SI.setGroupName(Encryption.Current.decrypt(c.getString(c.getColumnIndex("GroupName"))));
		SI.setTrashed((c.getInt(c.getColumnIndex("Trashed")) == 0) ? false : true);
		SI.setCreated(c.getLong(c.getColumnIndex("Created")));
		SI.setModified(c.getLong(c.getColumnIndex("Modified")));
		SI.setUID(c.getString(c.getColumnIndex("Uid")));

		if ((SI.getType() == eFieldType.PICTURE) && (c.getString(c.getColumnIndex("Value")).equalsIgnoreCase("{IMG}")))
		{
			SI.setValue("{IMG}");
		}
		else
		{
			SI.setValue(Encryption.Current.decrypt(c.getString(c.getColumnIndex("Value"))));
		}

		return SI;
	}

	/**
	 * Names are stored encrypted, so the name filter runs in Java on each decrypted name rather
	 * than in SQL. Only untrashed folders and cards are returned. The match is a case-insensitive
	 * substring test, so an empty search returns them all. On any exception the error is printed
	 * and the items gathered so far are returned.
	 */
	public static List<SafeItem> GetItems(String search) {
		ArrayList<SafeItem> Items = new ArrayList<SafeItem>();
		
		try {

			Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Uid,Created,Modified,Trashed,CASE WHEN Type=7 THEN '{IMG}' ELSE Value END as 'Value',Sort,GroupName,GroupExpanded FROM Items WHERE ((Type=?) OR (Type=?)) AND Trashed=0", new String[] {String.valueOf(eFieldType.FOLDER.getValue()),String.valueOf(eFieldType.CARD.getValue())});
			if (c.moveToFirst()) {
				do {
					String Name = Encryption.Current.decrypt(c.getString(c.getColumnIndex("Name")));
					
					if (Name.toLowerCase().contains(search.toLowerCase())){
						Items.add(SafeItem.Create(c));
					}
					
				} while (c.moveToNext());
			}
			
			if (!c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
            e.printStackTrace();
		}

		return Items;
	}

	public static List<SafeItem> GetDeepItems(String search) {
		ArrayList<SafeItem> Items = new ArrayList<SafeItem>();

		// Covers type values 1 to 20. For type 7 the query returns the placeholder in place of the
		// stored value.
		Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Uid,Created,Modified,Trashed,CASE WHEN Type=7 THEN '{IMG}' ELSE Value END as 'Value',Sort,GroupName,GroupExpanded FROM Items WHERE ((Type>=1) AND (Type<=20)) AND Trashed=0", null);
		
		DateFormat df = android.text.format.DateFormat.getLongDateFormat(DataHelper.Current.context);
		Calendar cal = Calendar.getInstance();
		
		if (c.moveToFirst()) {
			do {
				// Concatenating with "" keeps toLowerCase from failing when decrypt returns null;
				// a null result becomes the text "null".
				String Name = "" + Encryption.Current.decrypt(c.getString(c.getColumnIndex("Name")));
				String Value = "" + Encryption.Current.decrypt(c.getString(c.getColumnIndex("Value")));
				
				try{
					int t = c.getInt(c.getColumnIndex("Type"));
					
					// Date values are stored as milliseconds, search on their displayed form
					if ((t == eFieldType.FULL_DATE.getValue()) || ((t == eFieldType.MONTH_YEAR.getValue()) && (Value.length() > 0) )){
						// A full date is always parsed, but a month-year date is parsed only when
						// it is not empty. If parsing fails, Value is blanked, so that row can
						// match only on its name.
						cal.setTimeInMillis(Long.parseLong(Value));
						Value = df.format(cal.getTime());
					}
				}catch (Exception e){
					Value = "";
				}

				// An item is kept when the search text appears in its name or in its displayed
				// value, ignoring case.
				if (Name.toLowerCase().contains(search.toLowerCase()) || Value.toLowerCase().contains(search.toLowerCase())){
					Items.add(SafeItem.Create(c));
				}
				
			} while (c.moveToNext());
		}
		
		if (!c.isClosed()) {
			c.close();
		}

		return Items;
	}
	/**
	 * Three cases: the favourites marker lists items whose encrypted value equals the encrypted
	 * "Fave" or "FaveIce", the ICE marker does the same for "Ice" or "FaveIce", and any other ID
	 * lists that parent's untrashed children. These matches hold only if encrypt gives the same
	 * output for the same text.
	 */
	public static List<SafeItem> GetItems(Integer ParentID, Boolean ShowFavourites) {

		if (!DataHelper.IsAvailable()){
			// The new instance is never used directly; the rest of the method reads
			// DataHelper.Current.
			@SuppressWarnings("unused")
			DataHelper data = new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(),true);
		}

		ArrayList<SafeItem> Items = new ArrayList<SafeItem>();
		Cursor c = null;
		if (ParentID == Flags.FAVES){
			c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Items WHERE (Type=100 OR TYPE=0) AND (Value=? OR Value=?) AND Trashed=0 ORDER BY SORT", new String[] {Encryption.Current.encrypt("Fave"),Encryption.Current.encrypt("FaveIce")});
		} else if (ParentID == Flags.ICE){
			c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Items WHERE (Type=100 OR TYPE=0) AND (Value=? OR Value=?) AND Trashed=0 ORDER BY SORT", new String[] {Encryption.Current.encrypt("Ice"),Encryption.Current.encrypt("FaveIce")});
		} else {
			c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Uid,Created,Modified,Trashed,CASE WHEN Type=7 THEN '{IMG}' ELSE Value END as 'Value',Sort,GroupName,GroupExpanded FROM Items WHERE ParentId=? AND Trashed=0", new String[] { Integer.toString(ParentID) });
		}

		if (c.moveToFirst()) {
			// At the root, the virtual favourites and ICE entries go at the front. They are added
			// only when the query returned at least one row.
			if (ParentID == 0) {
				if (ShowFavourites){
					Items.add(FavFolder(DataHelper.Current.context));
				}
				if (WalletPrefsHelper.Current(DataHelper.Current.context).getIce()){
					Items.add(IceFolder(DataHelper.Current.context));
				}
			}
			
			do {
				Items.add(SafeItem.Create(c));
			} while (c.moveToNext());
		}
		
		if (!c.isClosed()) {
			c.close();
		}

		return Items;
	}
	
	/**
	 * Builds a virtual ICE folder that is never stored. It uses Flags.ICE as its ID, -1 as its
	 * parent, the name and icon from wallet preferences, and a new UID on each call.
	 */
	private static SafeItem IceFolder(Context c)
	{
		SafeItem s = new SafeItem();
		
		s._GroupName = "";
		s._GroupExpanded = true;
		s._ID = Flags.ICE;
		s._Sort = -1;
		
		s._ImageId = WalletPrefsHelper.Current(c).getIceIcon(); 
		
		s._Type = eFieldType.ICE;
		s._Name = WalletPrefsHelper.Current(c).getIceName();
		s._Parent = -1;
		s._Value  = "";
		s._Uid = UUID.randomUUID().toString();
		s._Created = Calendar.getInstance().getTimeInMillis();
		s._Modified = s._Created;
		s._Trashed = false;
		
		return s;
 	}
    /**
     * Builds the favourites counterpart of IceFolder, keyed by Flags.FAVES.
     */
    private static SafeItem FavFolder(Context c)
    {
    	SafeItem s = new SafeItem();
    	
    	s._GroupName = "";
    	s._GroupExpanded = true;
    	s._ID = Flags.FAVES;
    	s._Sort = -1;
    	
    	s._ImageId = WalletPrefsHelper.Current(c).getFaveIcon();
    	
    	s._Type = eFieldType.FAVES;
    	s._Name = WalletPrefsHelper.Current(c).getFaveName();
    	s._Parent = -1;
    	s._Value  = "";
		s._Uid = UUID.randomUUID().toString();
		s._Created = Calendar.getInstance().getTimeInMillis();
		s._Modified = s._Created;
		s._Trashed = false;
    	
    	return s;
    }

	/**
	 * Unlike the list queries, this reads the real Value column, so a picture comes back with its
	 * data. It returns null when no row has that ID, and the finally block closes the cursor on
	 * both paths.
	 */
	public static SafeItem GetItem(Integer ID) {
		
		if (!DataHelper.IsAvailable()){
			@SuppressWarnings("unused")
			DataHelper data = new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(),true);
		}
		
		Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Items WHERE ID=?", new String[] { Integer.toString(ID) });

		try {
			if (c.moveToFirst()) {
				return SafeItem.Create(c);
			} else {
				return null;
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Reloads and decrypts this item's stored value by _ID. Any exception shows a toast and leaves
	 * _Value as it was.
	 */
	public void GetImage(){
		try{
			
			Cursor c = DataHelper.Current.db().rawQuery("SELECT Value FROM Items WHERE ID=?", new String[] { Integer.toString(_ID) });

			if (c.moveToFirst()) {
				_Value = Encryption.Current.decrypt(c.getString(0));
			}
			
			if (!c.isClosed()) {
				c.close();
			}
			
	    }catch (Exception e){
	    	Toast.makeText(App.Current, "Unable to load Image. It is probably too large", Toast.LENGTH_LONG).show();
	    }
	}
	
	public static ArrayList<String> GetGroups() {
		return getField("GroupName");
	}

	public static ArrayList<String> GetTitles() {
		return getField("Name");
	}

	/**
	 * UNION merges the item and template values. The decrypted strings are then sorted in natural
	 * String order, where capitals sort before lowercase. If sorting throws, the list is returned
	 * unsorted.
	 */
	private static ArrayList<String> getField(String fieldName) {
		// Unique values of the field from the items and the templates, joined without duplicates.
				
		ArrayList<String> mArrayList = new ArrayList<String>();

		if (!DataHelper.IsAvailable()){
			@SuppressWarnings("unused")
			DataHelper data = new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName() ,true);
		}
		
		Cursor c = 
		DataHelper.Current.db().rawQuery("SELECT DISTINCT " + fieldName + " FROM Items " +
										 "UNION " +
										 "SELECT " + fieldName + " FROM Templates", null);
		
		if (c.moveToFirst()) {
			do {
				mArrayList.add(Encryption.Current.decrypt(c.getString(0)));
			} while (c.moveToNext());
		}
		
		if (!c.isClosed()) {
			c.close();
		}

		try{
			Collections.sort(mArrayList);
		}catch (Exception e){
		}
		
		return mArrayList;
	}

	/**
	 * Example with a 200 by 200 target: a 1600 by 1200 image is wider than tall, so the size is
	 * round(1200/200) = 6; a 900 by 1600 image gives round(900/200) = round(4.5) = 5. An image no
	 * larger than the target keeps 1. A very narrow image can round down to 0, which BitmapFactory
	 * treats as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    if (height > reqHeight || width > reqWidth) {
	
	        // Scale by the ratio of the shorter side
	        if (width > height){
	        	inSampleSize = Math.round((float) height / (float) reqHeight);
	        }else{
	        	inSampleSize = Math.round((float) width / (float) reqWidth);
	        }
	    }
	    return inSampleSize;
	}	

	/**
	 * Fetches the stored value first, so the picture is decoded from database data even when
	 * _Value is not the placeholder.
	 */
	public Bitmap forceGetPicture(){
		GetImage();
		return getPicture();
	}
	
	/**
	 * The first pass decodes only the bounds, which sets the size used to pick a sample size for
	 * about 200 pixels. The second pass decodes the scaled bitmap. Any failure, including bad
	 * Base64, returns null.
	 */
	public Bitmap getPicture(){

		byte[] b;
		Bitmap bBitmap = null;
		
		try{
			b = Base64.decode(this.getValue());

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length,options);

			options.inSampleSize = calculateInSampleSize(options, 200, 200);
			
			options.inJustDecodeBounds = false;
			bBitmap = BitmapFactory.decodeByteArray(b, 0, b.length, options);
		}catch (Exception e){
			//Unable to decode for some reason!
		}
		
		return bBitmap;
	}
	
	
	public static Integer insertItem(int ParentID, int ImageID, String Name, eFieldType Type, String Value, int Sort, String GroupName) {
		
		SafeItem s = new SafeItem();
		
		s.setID(-1); //Will be set appropriately by insertItem below
		s.setParent(ParentID);
		s.setImageId(ImageID);
		s.setType(Type);
		s.setSort(Sort);
		s.setGroupExpanded(true);
		s.setName(Name);
		s.setValue(Value);
		s.setGroupName(GroupName);
		// These values are not what gets stored: the overload below binds a fresh UID and the
		// current time for both timestamps.
		s._Uid = UUID.randomUUID().toString();
		s._Created = Calendar.getInstance().getTimeInMillis();
		s._Modified = s._Created;
		s._Trashed = false;
		
		return insertItem(s);
	}
	
	/**
	 * Binding positions follow the column list. Uid, Created and Modified are generated here
	 * rather than taken from s. The return value is the new row ID from executeInsert, cast to
	 * int, and is -1 when the insert fails.
	 */
	public static Integer insertItem(IsafeItem s) {
		
		SQLiteStatement insertStmt = DataHelper.Current.db().compileStatement("INSERT INTO ITEMS (ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?);");

		insertStmt.bindLong(1, s.getParent());
		insertStmt.bindLong(2, s.getImageId());
		insertStmt.bindString(3, Encryption.Current.encrypt(s.getName()));
		insertStmt.bindLong(4, s.getType().getValue());
		insertStmt.bindString(5, Encryption.Current.encrypt( s.getValue()));
		insertStmt.bindLong(6, s.getSort());
		insertStmt.bindString(7, Encryption.Current.encrypt(s.getGroupName()));
		insertStmt.bindLong(8, s.getGroupExpanded() ? 1 : 0);
		insertStmt.bindString(9, UUID.randomUUID().toString());
		insertStmt.bindLong(10, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(11, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(12, s.getTrashed() ? 1 : 0);
		
		int result = (int) insertStmt.executeInsert();
		insertStmt.close();

		//Something has changed in the wallet, so assume it needs saving.
		WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
		
		return result;
	}

	/**
	 * Re-inserts an item with its original ID and UID, so references to that ID still resolve.
	 * Created and Modified are reset to now. Unlike insertItem, it does not set the data-changed
	 * flag.
	 */
	public static Integer restoreItem(IsafeItem s) {
		
		SQLiteStatement insertStmt = DataHelper.Current.db().compileStatement("INSERT INTO ITEMS (ID,ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");

		insertStmt.bindLong(1, s.getID());
		insertStmt.bindLong(2, s.getParent());
		insertStmt.bindLong(3, s.getImageId());
		insertStmt.bindString(4, Encryption.Current.encrypt(s.getName()));
		insertStmt.bindLong(5, s.getType().getValue());
		insertStmt.bindString(6, Encryption.Current.encrypt( s.getValue()));
		insertStmt.bindLong(7, s.getSort());
		insertStmt.bindString(8, Encryption.Current.encrypt(s.getGroupName()));
		insertStmt.bindLong(9, s.getGroupExpanded() ? 1 : 0);
		insertStmt.bindString(10, s.getUID());
		insertStmt.bindLong(11, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(12, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(13, s.getTrashed() ? 1 : 0);
		
		int result = (int) insertStmt.executeInsert();
		insertStmt.close();

		return result;
	}

	/**
	 * Sets the expanded state on every item with the same parent and group name. The default
	 * group's label maps to an empty stored name, which is bound unencrypted. Any other name is
	 * compared in encrypted form.
	 */
	public static void UpdateGroupExpanded(SafeItem s) {
		SQLiteStatement updateStmt = DataHelper.Current.db().compileStatement("UPDATE Items Set GroupExpanded=? WHERE ParentId=? AND GroupName=?;");
		String GG;
		String DG = DataHelper.Current.context.getString(R.string.DefaultGroup);
		
		if (s.getGroupName().equalsIgnoreCase(DG))
		{
			GG = "";
		}
		else
		{
			GG = s.getGroupName();
		}
		

		updateStmt.bindLong(1, s.getGroupExpanded() ? 1 : 0);
		updateStmt.bindLong(2, s.getParent());

		// An empty group name is bound as "" rather than encrypted.
		if (GG.equalsIgnoreCase("")) {
			updateStmt.bindString(3, "");
		} else {
			updateStmt.bindString(3, Encryption.Current.encrypt(GG));
		}

		updateStmt.execute();
		updateStmt.close();
	}

	/**
	 * Rewrites every column of the row by ID, keeping Created and setting Modified to now. If the
	 * SQL throws, the transaction ends without being marked successful, so the update is rolled
	 * back.
	 */
	public static void UpdateItem(SafeItem s) {
		DataHelper.Current.db().beginTransaction();
		SQLiteStatement updateStmt = null;
		try{
			updateStmt = DataHelper.Current.db().compileStatement("UPDATE Items Set ParentId=?,ImageId=?,Name=?,Type=?,Value=?,Sort=?,GroupName=?,GroupExpanded=?,Uid=?,Created=?,Modified=?,Trashed=? WHERE ID=?;");

			updateStmt.bindLong(1, s.getParent());
			updateStmt.bindLong(2, s.getImageId());
			updateStmt.bindString(3, Encryption.Current.encrypt(s.getName()));
			updateStmt.bindLong(4, s.getType().getValue());
			updateStmt.bindString(5, Encryption.Current.encrypt(s.getValue()));
			updateStmt.bindLong(6, s.getSort());
			updateStmt.bindString(7, Encryption.Current.encrypt(s.getGroupName()));
			updateStmt.bindLong(8, s.getGroupExpanded() ? 1 : 0);
			updateStmt.bindString(9, s.getUID());
			updateStmt.bindLong(10, s.getCreated());
			updateStmt.bindLong(11, Calendar.getInstance().getTimeInMillis());
			updateStmt.bindLong(12, s.getTrashed() ? 1 : 0);

			updateStmt.bindLong(13, s.getID());
			updateStmt.execute();
			
				// SetAlarm catches its own exceptions, so a failure there does not roll back the
				// item update.
				if (s.getType() == eFieldType.ALARM) {
					SetAlarm(s);
				}

			DataHelper.Current.db().setTransactionSuccessful();
			
			
			//Something has changed in the wallet, so assume it needs saving.
			WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
			
		} catch (Exception e){
			Log.e("SafeItem", "Unable to Update");
			e.printStackTrace();
		} finally {
			// A failed update is rolled back, and the transaction never stays open.
			if (updateStmt != null) updateStmt.close();
			DataHelper.Current.db().endTransaction();
		}
	}

	/**
	 * Any existing alarm is removed first. When the image id is 1 and Value, read as milliseconds,
	 * is in the future, an Alarms row is written and an alarm scheduled. A past time leaves no
	 * alarm. A value that is not a number throws, is caught, and also leaves the alarm deleted.
	 */
	private static void SetAlarm(SafeItem s) {
		try {
			if (s.getImageId() == 1) {
				DeleteAlarm(s); // Best to delete the old one first, Incase something has changed.

				if (Long.parseLong(s.getValue()) > java.util.Calendar.getInstance().getTimeInMillis()) {
					SetUpAlarm(s);

					AlarmHelper.SetAlarm(DataHelper.Current.context, Long.parseLong(s.getValue()), s.getID(), s.getName(), PrefsHelper.Current(DataHelper.Current.context).getWalletName(),true);
				}
			} else{
				DeleteAlarm(s);
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Alarms row reuses the item ID as _id, so DeleteAlarm can find it by item. The alarm time
	 * is stored as plain text. The message is encrypted with a separate Encryption instance, not
	 * Encryption.Current.
	 */
	private static void SetUpAlarm(SafeItem s){

		Encryption en = new Encryption(128);
		en.setPassword("MyAlarms");
		
		SQLiteStatement insertStmt = DataHelper.Current.db().compileStatement("INSERT INTO ALARMS (_id, AlarmTime, AlarmMessage,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?);");

		insertStmt.bindLong(1, s.getID());
		insertStmt.bindString(2, s.getValue());
		insertStmt.bindString(3, en.encrypt(s.getName()));
		insertStmt.bindString(4, UUID.randomUUID().toString());
		insertStmt.bindLong(5, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(6, Calendar.getInstance().getTimeInMillis());
		insertStmt.bindLong(7, 0);
		
		insertStmt.executeInsert();
		insertStmt.close();
	}
	
	private static void DeleteAlarm(SafeItem s){
		// Delete the old one
		SQLiteStatement deleteStmt = DataHelper.Current.db().compileStatement("DELETE FROM Alarms WHERE _id=?");
		deleteStmt.bindLong(1, s.getID());
		deleteStmt.execute();
		deleteStmt.close();

		// Calling AlarmHelper with time 0 and false cancels the scheduled alarm for this item ID.
		AlarmHelper.SetAlarm(DataHelper.Current.context, 0L, s.getID(), s.getName(), PrefsHelper.Current(DataHelper.Current.context).getWalletName(),false);
		Utils.Log("Stop alarm",s.getName());
	}
	
	/**
	 * One compiled DELETE statement is reused for the whole subtree, all inside a single
	 * transaction.
	 */
	public void DeleteItem() {
		SQLiteDatabase db = DataHelper.Current.db();
		SQLiteStatement s =  db.compileStatement("DELETE FROM Items WHERE ID=?");
		
		DataHelper.Current.db().beginTransaction();
		doDelete(this,s);
		
		s.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		
		//Something has changed in the wallet, so assume it needs saving.
		WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
	}
	
	/**
	 * Deletes the row and then recurses depth-first into its children, found by ParentId. The
	 * parent row is already gone when its children are queried, which does not matter because the
	 * query matches on ParentId alone.
	 */
	private void doDelete(SafeItem s, SQLiteStatement st){
		st.bindLong(1, s.getID());
		st.execute();
		
		if (s.getType() == eFieldType.ALARM) {
			DeleteAlarm(s);
		}
	
		List<SafeItem> Items = SafeItem.GetItems(s.getID(), false);
		
		for(SafeItem child: Items){
			doDelete(child,st);
		}
	}

	/**
	 * Returns the raw name, which can be null for an item whose name was never set.
	 */
	@Override
	public String toString() {
		return _Name;
	}
	
	/**
	 * Compares names with a Collator for the default locale at tertiary strength, so case and
	 * accent differences still affect the order.
	 */
	@Override
	public int compareTo(SafeItem another) {
		  Collator collator = Collator.getInstance();
		    collator.setStrength(Collator.TERTIARY);
		    return collator.compare(this._Name, another._Name);
	}


}
