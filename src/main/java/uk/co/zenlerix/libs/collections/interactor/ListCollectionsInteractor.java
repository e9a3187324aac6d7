package uk.co.zenlerix.libs.collections.interactor;

import java.util.List;

/**
 * Interactor over a List: items are read by index and an item's id is its position.
 */
public class ListCollectionsInteractor<E> implements ICollectionsInteractor<E> {

    private final List<E> content;

    public ListCollectionsInteractor(List<E> content) {
        this.content = content;
    }

    @Override
    public E getItem(int position) {
        return content.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
