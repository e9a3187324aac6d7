/*
 * Accessors for one entry in a folder list: its id, UID, parent, name, value, type, image, group
 * name and expansion state, sort position and mode, trash flag, and created/modified times.
 * Several setters take boxed Integer or Boolean while the matching getters return primitives.
 */
package uk.co.zenlerix.kps.folderlist;

import uk.co.zenlerix.kps.helpers.enums.eFieldType;

public interface IsafeItem {
    long getCreated();
    boolean getGroupExpanded();
    String getGroupName();
    int getID();
    Integer getImageId();
    long getModified();
    String getName();
    Integer getParent();
    int getSort();
    boolean getSortMode();
    boolean getTrashed();
    eFieldType getType();
    String getUID();
    String getValue();
    void setCreated(long created);
    void setGroupExpanded(boolean groupExpanded);
    void setGroupName(String groupName);
    void setID(Integer id);
    void setImageId(Integer imageId);
    void setModified(long modified);
    void setName(String name);
    void setParent(Integer parent);
    void setSort(Integer sort);
    void setSortMode(Boolean sortMode);
    void setTrashed(boolean trashed);
    void setType(eFieldType type);
    void setUID(String uid);
    void setValue(String value);
}
