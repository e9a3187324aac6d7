package uk.co.zenlerix.libs.collections.interactor;

import java.util.Collection;
import java.util.Iterator;

/**
 * Interactor over any Collection: an item is found by walking the collection's iterator to the position, and its
 * id is its position.
 */
public class GenericCollectionsInteractor<E> implements ICollectionsInteractor<E> {

    private final Collection<E> content;

    public GenericCollectionsInteractor(Collection<E> content) {
        this.content = content;
    }

    @Override
    public E getItem(int position) {
        if (position < 0 || position >= content.size()) {
            throw new IndexOutOfBoundsException("Position " + position + ", size " + content.size());
        }
        Iterator<E> it = content.iterator();
        for (int i = 0; i < position; i++) {
            it.next();
        }
        return it.next();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
