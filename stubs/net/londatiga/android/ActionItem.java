// Stand-in for the QuickAction library's ActionItem: one entry (title, icon, id) of a QuickAction popup.
// A clickable item reports clicks; a sticky one keeps the popup open after a click.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private String title;
    private Drawable icon;
    private int actionId = -1;
    private boolean sticky;
    private boolean clickable;

    public ActionItem() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }
}
