/*
 * Gives position-based access to a collection's items and ids, with a factory that picks a List
 * implementation for List content and a generic one otherwise.
 */
package uk.co.zenlerix.libs.collections.interactor;

import java.util.Collection;
import java.util.List;

public interface ICollectionsInteractor<E> {
    E getItem(int position);
    long getItemId(int position);

    class Factory {
        public static <E> ICollectionsInteractor<E> getInteractor(Collection<E> content) {
            if (content instanceof List) {
                return new ListCollectionsInteractor<>((List<E>) content);
            } else {
                return new GenericCollectionsInteractor<>(content);
            }
        }
    }
}
