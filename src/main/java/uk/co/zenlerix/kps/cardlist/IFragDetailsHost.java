/*
 * Callbacks that a host gives the card-details fragment: a visibility check, picture changes for
 * EditItemDialog, updating the shown icon, name and group, and access to the folder list and
 * toolbar.
 */
package uk.co.zenlerix.kps.cardlist;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import uk.co.zenlerix.kps.folderlist.FragFolderList;

public interface IFragDetailsHost {
	public void clickChangePicture(EditItemDialog dialog, View v);

	public Boolean isVisible(fragCardDetails fd);

	public void SetNewIcon(Drawable drawable);

	public void SetNewName(String name, String group);

	public FragFolderList getFolderList();

	public Toolbar getToolbar();
}
