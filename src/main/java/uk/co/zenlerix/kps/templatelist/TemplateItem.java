/*
 * Models one row of the Templates table, which can be a folder, card, group or field, and holds
 * the static routines that read and write that table through the database from DataHelper.Current.
 * Name and GroupName are decrypted on read and encrypted on write with Encryption.Current. Every
 * query turns each cursor row into an object through Create(Cursor). Rows form a tree through
 * ParentId: createCard copies a template and its direct children into Items, createFromCard copies
 * a card the other way, and DeleteItem marks a row and all of its descendants as trashed. Several
 * of the write methods also raise the WalletPrefsHelper data-changed flag.
 */
package uk.co.zenlerix.kps.templatelist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.zenlerix.kps.folderlist.IsafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

public class TemplateItem implements Comparable<TemplateItem>, IsafeItem {
	private String _Name;
	private String _GroupName;
	private Integer _ImageId;
	private Integer _Parent;
	private eFieldType _Type;
	private Integer _Sort;
	private int _ID;
	private boolean _GroupExpanded;
	private boolean _Trashed;
	private String _Uid;
	private long _Modified;
	private long _Created;
	private Boolean _SortMode = false;
	
	public boolean getSortMode() {
		return _SortMode;
	}
	public void setSortMode(Boolean b) {
		_SortMode = b;
	}
	public boolean getGroupExpanded() {
		return _GroupExpanded;
	}
	public void setGroupExpanded(boolean b) {
		_GroupExpanded = b;
	}

	public TemplateItem() {
		
	}
	/**
	 * Builds a new GROUP entry with a fresh UUID and equal Created and Modified times. Name,
	 * ImageId and Sort stay null, so they must be set before the object is written, because the
	 * insert methods unbox them.
	 */
	public TemplateItem(String GroupName, int ParentID, boolean IsExpanded) {
		_GroupName = GroupName;
		_GroupExpanded = IsExpanded;
		_Parent=ParentID;
		_Type=eFieldType.GROUP;
		_Uid=UUID.randomUUID().toString();
		_Created = Calendar.getInstance().getTimeInMillis();
		_Modified = _Created;
		_Trashed=false;
	}

	public int getID() { return _ID; }
	public void setID(Integer Id) { _ID = Id; }
	
	public eFieldType getType() { return _Type; }
	public void setType(eFieldType value) { _Type = value; }
	public Integer getParent() { return _Parent; }
	public void setParent(Integer value) {_Parent = value;}
	
	
	/**
	 * Never returns null; a null group name comes back as "", so callers can compare it and
	 * encrypt it without a check.
	 */
	public String getGroupName() { return (_GroupName==null ? "" : _GroupName); }
	public void setGroupName(String value) { _GroupName=value; }
	
	public String getName() { return _Name; }
	public void setName(String text) { _Name = text; }
	
	/**
	 * Templates keep no value: getValue always gives "" and setValue discards its argument.
	 */
	public String getValue() { return ""; }
	public void setValue(String text) { }
	
	public Integer getImageId() { return _ImageId; }
	public void setImageId(Integer t) { _ImageId=t; }
	
	public int getSort() { return _Sort; }
	public void setSort(Integer Id) { _Sort = Id; }
	
	public Drawable getIcon(Context c, DataHelper data) {
		return Utils.LoadIcon(c,data, _ImageId);
	}

	/**
	 * Gives the group names used in both Items and Templates, decrypted and sorted.
	 */
	public static ArrayList<String> GetGroups() {
    	return getField("GroupName");
    }    

    private static ArrayList<String>getField(String fieldName) {
    	ArrayList<String> mArrayList = new ArrayList<String>();
    	
    	// DISTINCT and UNION compare the stored column values, so decryption only happens
    	// afterwards, in Java.
    	Cursor c = DataHelper.Current.db().rawQuery("SELECT DISTINCT "+ fieldName +" FROM Items UNION SELECT "+ fieldName +" FROM Templates", null);
        
        // Checking moveToFirst before the do/while makes an empty result give an empty list rather
        // than read a missing row.
        if (c.moveToFirst()) do {
        	mArrayList.add(Encryption.Current.decrypt(c.getString(0)));
        	c.isAfterLast();
        } while (c.moveToNext());
        if (!c.isClosed()) c.close();
        // Any exception thrown while sorting is swallowed, and the list is then returned in query
        // order.
        try {
        Collections.sort(mArrayList);
        } catch (Exception e) { }
        return mArrayList;
    }        
    
	/**
	 * Maps the cursor's current row. The cursor must already be on a row and must carry every
	 * column read here. The integer flags count any non-zero value as true, so GroupExpanded=2
	 * gives true.
	 */
	public static TemplateItem Create(Cursor c) {
		TemplateItem SI = new TemplateItem();
		SI.setID(c.getInt(c.getColumnIndex("ID")));	
		SI.setParent(c.getInt(c.getColumnIndex("ParentID")));
		SI.setImageId(c.getInt(c.getColumnIndex("ImageID")));
		SI.setType(Utils.findFieldType(c.getInt(c.getColumnIndex("Type"))));
		SI.setSort(c.getInt(c.getColumnIndex("Sort")));
		SI.setGroupExpanded(c.getInt(c.getColumnIndex("GroupExpanded"))==0 ? false : true);
		
		SI.setName(Encryption.Current.decrypt(c.getString(c.getColumnIndex("Name"))));
		SI.setGroupName(Encryption.Current.decrypt(c.getString(c.getColumnIndex("GroupName"))));
		
		SI.setTrashed(c.getInt(c.getColumnIndex("Trashed"))==0 ? false : true);
		SI.setCreated(c.getLong(c.getColumnIndex("Created")));
		SI.setModified(c.getLong(c.getColumnIndex("Modified")));
		SI.setUID(c.getString(c.getColumnIndex("Uid")));	
		return SI;
	}
	// Folders and cards, regardless of parent, whose name contains the search text
	public static List<TemplateItem> GetItems(String search) {
		ArrayList<TemplateItem> Items = new ArrayList<TemplateItem>();
		
		Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Templates "+
			"WHERE ((Type=?) or (Type=?)) AND Trashed=0",new String[] { String.valueOf(eFieldType.FOLDER.getValue()),String.valueOf(eFieldType.CARD.getValue()) });
		
		if(c.moveToFirst()) { 
            do {   
            	String Name =Encryption.Current.decrypt(c.getString(c.getColumnIndex("Name")));
            	if (Name.toLowerCase().contains(search.toLowerCase())) Items.add(Create(c));
            } while(c.moveToNext()); 
        }
        
        if (c!=null && !c.isClosed()) c.close();
		return Items;
	}		

	/**
	 * Gives only the direct, non-trashed children of ParentID. There is no ORDER BY, so the order
	 * is whatever the database returns.
	 */
	public static List<TemplateItem> GetItems(Integer ParentID) {		
		ArrayList<TemplateItem> Items = new ArrayList<TemplateItem>();
		
		Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Templates WHERE ParentId=? AND Trashed=0",new String[] { Integer.toString(ParentID) });
		
        if (c.moveToFirst()) { 
            do {                     	
            	Items.add(Create(c));
            } while(c.moveToNext()); 
        }        
        if (c!=null && !c.isClosed()) c.close();
		return Items;
	}

	/**
	 * Unlike GetItems, this also finds trashed rows. It returns null when no row has the ID, and
	 * the finally block closes the cursor on both paths.
	 */
	public static TemplateItem GetItem(Integer ID) {		
		Cursor c = DataHelper.Current.db().rawQuery("SELECT ID,ParentId,ImageId,Name,Type,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed FROM Templates WHERE ID=?",new String[] { Integer.toString(ID) });		
		try {
        if (c.moveToFirst()) return Create(c); else return null;
		} finally {
		  if (c!=null && !c.isClosed()) c.close();
		}
	}
	
	// Group (Folder) Functions
	public static void UpdateGroupExpanded(TemplateItem s) {
		// Changes every template row that shares this parent and group name, not just one row.
		SQLiteStatement updateStmt = DataHelper.Current.db().compileStatement("UPDATE Templates Set GroupExpanded=? WHERE ParentId=? AND GroupName=?;");
		
		// Checks against the global default group name, not the user's version
		String DG = DataHelper.Current.context.getString(R.string.DefaultGroup);
		String GG;
		// A name equal to the default group, ignoring case, is stored as a plain "". Any other
		// name is stored encrypted, as the binding below shows.
		if (s.getGroupName().equalsIgnoreCase(DG)) GG = ""; 
		else GG = s.getGroupName();
		
		updateStmt.bindLong(1,s.getGroupExpanded()==true?1:0);		
		updateStmt.bindLong(2, s.getParent()); 				
		if (GG.equalsIgnoreCase(""))
		{
			updateStmt.bindString(3,"");
		}
		else
		{
			updateStmt.bindString(3,Encryption.Current.encrypt(GG));
		}
				
		updateStmt.execute();
		updateStmt.close();
	}

	/**
	 * Ignores the object's own ID, UID and timestamps. It writes a new UUID, the current time for
	 * Created and Modified, and an empty Value. It returns the new row id cast to int and does not
	 * update s.
	 */
	public static Integer insertItem(IsafeItem s) {
		SQLiteStatement st = DataHelper.Current.db().compileStatement("INSERT INTO Templates (ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?);");							
        
		st.bindLong(1, s.getParent());
		st.bindLong(2, s.getImageId());
		st.bindString(3, Encryption.Current.encrypt(s.getName()));
	    st.bindLong(4, s.getType().getValue());
	    st.bindString(5, "");
	    st.bindLong(6, s.getSort());
	    st.bindString(7, Encryption.Current.encrypt(s.getGroupName()));
	    st.bindLong(8, s.getGroupExpanded()==true?1:0);	
		st.bindString(9, UUID.randomUUID().toString());
		st.bindLong(10, Calendar.getInstance().getTimeInMillis());
        st.bindLong(11, Calendar.getInstance().getTimeInMillis());
        st.bindLong(12, s.getTrashed()==true?1:0);
	    int result = (int)st.executeInsert();
			    
	    st.close();
	    WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
	    return result;
	}
	
	// Reinsert an item keeping its ID and UID
	public static Integer restoreItem(IsafeItem s) {
		// Keeps the given ID and UID, but Created and Modified are reset to now. Value is the
		// encrypted getValue(), so other IsafeItem kinds can carry a real value here. The
		// data-changed flag is not raised.
		SQLiteStatement st = DataHelper.Current.db().compileStatement("INSERT INTO TEMPLATES (ID,ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");							
        st.bindLong(1, s.getID());
        st.bindLong(2, s.getParent());
		st.bindLong(3, s.getImageId());
		st.bindString(4, Encryption.Current.encrypt(s.getName()));
	    st.bindLong(5, s.getType().getValue());
	    st.bindString(6, Encryption.Current.encrypt(s.getValue()));
	    st.bindLong(7, s.getSort());
	    st.bindString(8, Encryption.Current.encrypt(s.getGroupName()));
	    st.bindLong(9, s.getGroupExpanded()==true?1:0);	
		st.bindString(10, s.getUID());
		st.bindLong(11, Calendar.getInstance().getTimeInMillis());
        st.bindLong(12, Calendar.getInstance().getTimeInMillis());
        st.bindLong(13, s.getTrashed()==true?1:0);
	    int result = (int)st.executeInsert();
	    st.close();
	    return result;
	}	

	/**
	 * Copies this template into Items under ParentFolder as an expanded, untrashed row, and
	 * returns its new id. The card and its child inserts share one transaction, so they commit
	 * together.
	 */
	public int createCard(int ParentFolder) {
		// Create card and return ID of new card
		DataHelper.Current.db().beginTransaction();
		
		SQLiteStatement st = DataHelper.Current.db().compileStatement("INSERT INTO Items (ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?);");							        
		st.bindLong(1, ParentFolder);
		st.bindLong(2, this.getImageId());
		st.bindString(3, Encryption.Current.encrypt(this.getName()));
	    st.bindLong(4, this.getType().getValue());
	    st.bindString(5, "");
	    st.bindLong(6, this.getSort());
	    st.bindString(7, Encryption.Current.encrypt(this.getGroupName()));
	    st.bindLong(8, 1);	
		st.bindString(9, UUID.randomUUID().toString());
		st.bindLong(10, Calendar.getInstance().getTimeInMillis());
        st.bindLong(11, Calendar.getInstance().getTimeInMillis());
        st.bindLong(12, 0);
        int p = (int)st.executeInsert();	    
        
        // Insert any children
        List<TemplateItem> children = GetItems(this.getID());
	    for (TemplateItem s : children) {
	    	s.setID(-1);
	    	s.setParent(p);
	    	s.setTrashed(false);
	    	s.setUID(UUID.randomUUID().toString());
	    	s.setCreated(Calendar.getInstance().getTimeInMillis());
	    	s.setModified(s.getCreated());
	    	s.setID(SafeItem.insertItem(s));
	    }
	    
	    DataHelper.Current.db().setTransactionSuccessful();
    	DataHelper.Current.db().endTransaction();
    	
	    st.close();
	    return p;	
	}

	/**
	 * Does the reverse of createFromCard's counterpart: it copies card CardID and its children
	 * into Templates. The new template sits at ParentId 0 and is not trashed. Nothing happens when
	 * the card does not exist.
	 */
	public static void createFromCard(int CardID) {
		SafeItem si = SafeItem.GetItem(CardID);
    	if(si!=null) {
		DataHelper.Current.db().beginTransaction();
		
		SQLiteStatement st = DataHelper.Current.db().compileStatement("INSERT INTO Templates (ParentId,ImageId,Name,Type,Value,Sort,GroupName,GroupExpanded,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?,?,?,?,?,?,?);");							        
		st.bindLong(1, 0);
		st.bindLong(2, si.getImageId());
		st.bindString(3, Encryption.Current.encrypt(si.getName()));
	    st.bindLong(4, si.getType().getValue());
	    st.bindString(5, "");
	    st.bindLong(6, si.getSort());
	    st.bindString(7, Encryption.Current.encrypt(si.getGroupName()));
	    st.bindLong(8, si.getGroupExpanded()==true?1:0);	
		st.bindString(9, UUID.randomUUID().toString());
		st.bindLong(10, Calendar.getInstance().getTimeInMillis());
        st.bindLong(11, Calendar.getInstance().getTimeInMillis());
        st.bindLong(12, 0);
        int p = (int)st.executeInsert();
	    
	    List<SafeItem> children = SafeItem.GetItems(si.getID(), false);
	    for (SafeItem s : children) {
	    	s.setID(-1);
	    	s.setParent(p);
	    	s.setTrashed(false);
	    	s.setUID(UUID.randomUUID().toString());
	    	s.setCreated(Calendar.getInstance().getTimeInMillis());
	    	s.setModified(s.getCreated());
	    	// insertItem writes its own UUID and timestamps, so only the parent and the trashed
	    	// flag set above reach the child row. insertItem also raises the data-changed flag for
	    	// each child.
	    	s.setID(TemplateItem.insertItem(s));
	    }
	    DataHelper.Current.db().setTransactionSuccessful();
    	DataHelper.Current.db().endTransaction();	    
	    st.close();
	    WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
    	}
	}
	
	/**
	 * Overwrites every column of the row with this ID. Modified is always set to now, and Value is
	 * always cleared to "".
	 */
	public static void UpdateItem(TemplateItem s) {
		SQLiteStatement updateStmt = DataHelper.Current.db().compileStatement("UPDATE Templates Set ParentId=?,ImageId=?,Name=?,Type=?,Value=?,Sort=?,GroupName=?,GroupExpanded=?,Uid=?,Created=?,Modified=?,Trashed=? WHERE ID=?;");
		updateStmt.bindLong(1, s.getParent());
		updateStmt.bindLong(2, s.getImageId());
	    updateStmt.bindString(3, Encryption.Current.encrypt(s.getName()));
	    updateStmt.bindLong(4, s.getType().getValue());
	    updateStmt.bindString(5, "");
	    updateStmt.bindLong(6, s.getSort());
	    updateStmt.bindString(7, Encryption.Current.encrypt(s.getGroupName()));
	    updateStmt.bindLong(8, s.getGroupExpanded()==true?1:0);
	    updateStmt.bindString(9, s.getUID());
	    updateStmt.bindLong(10, s.getCreated());
	    updateStmt.bindLong(11, Calendar.getInstance().getTimeInMillis());
	    updateStmt.bindLong(12, s.getTrashed()==true?1:0);
	    updateStmt.bindLong(13, s.getID());		
		updateStmt.execute();		
		updateStmt.close();	
		WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
	}
	
	/**
	 * Soft delete: the row and its whole subtree are only marked Trashed=1, inside one
	 * transaction. That transaction commits the marks together.
	 */
	public void DeleteItem() {
		SQLiteDatabase db = DataHelper.Current.db();
		// Items are only marked as trashed
		String sql = "Update Templates Set Trashed=1 WHERE ID=?";
		SQLiteStatement s = db.compileStatement(sql);
	
		DataHelper.Current.db().beginTransaction();
		
		doDelete(this,s);
			
		s.close();
		
		db.setTransactionSuccessful();
		db.endTransaction();
		WalletPrefsHelper.Current(DataHelper.Current.context).setDataChanged(true);
	}
	
	/**
	 * Depth-first. The row is marked first and then each child is visited, all with the same
	 * compiled statement rebound to each id. GetItems skips rows already trashed, so an
	 * already-trashed subtree is not walked again. For example, folder 5 holding card 9 with field
	 * 12 is marked in the order 5, 9, 12.
	 */
	private void doDelete(TemplateItem s,SQLiteStatement deleteStmt) {
		// First mark the object as trashed
		deleteStmt.bindLong(1, s.getID());
		deleteStmt.execute();
		// if it has children then find them and delete them also
		List<TemplateItem> Items = GetItems(s.getID());		
		for (TemplateItem child : Items) {	
			// Recurse with the same statement
			doDelete(child,deleteStmt);
		}		
	}

	@Override
	public String toString() {
		return _Name; 
	}
	
	/**
	 * Uses a locale-aware Collator made on each call. TERTIARY strength keeps case and accent
	 * differences, so "a" and "A" never compare equal.
	 */
	@Override
	public int compareTo(TemplateItem other) {
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.TERTIARY); // a != A
		return collator.compare(this._Name, other._Name);
	}
	
		@Override
		public String getUID() { return _Uid; }
		@Override
		public void setUID(String s) { _Uid = s; 	}
		
		@Override
		public long getCreated() { return _Created; }
		@Override
		public void setCreated(long s) { _Created = s; }
		
		@Override
		public long getModified() { return _Modified; }
		@Override
		public void setModified(long s) { _Modified = s; }
		
		@Override
		public boolean getTrashed() { return _Trashed; }
		@Override
		public void setTrashed(boolean s) { _Trashed = s; }
}
