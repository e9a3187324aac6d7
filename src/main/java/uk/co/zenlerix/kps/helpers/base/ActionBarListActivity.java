/*
 * Gives an AppCompatActivity the list helpers of ListActivity. getListView finds the list in the
 * current content on first use and caches it, wiring the optional empty view and item clicks once.
 * setListAdapter and getListAdapter both go through it. onContentChanged clears the cache so the
 * next call looks the list up in the new layout. Subclasses override onListItemClick to react to
 * taps.
 */
package uk.co.zenlerix.kps.helpers.base;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * An AppCompatActivity with the list methods of ListActivity. The layout holds a ListView with
 * the id @android:id/list and may hold a view with the id @android:id/empty.
 */
public class ActionBarListActivity extends AppCompatActivity {

    private ListView mListView;

    public ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
            if (mListView == null) {
                // Fails at once instead of returning null, so setListAdapter and getListAdapter
                // never work on a null list.
                throw new RuntimeException("The content must have a ListView whose id is android.R.id.list");
            }
            View empty = findViewById(android.R.id.empty);
            if (empty != null) {
                mListView.setEmptyView(empty);
            }
            // Registered once per lookup, so each tap reaches onListItemClick exactly once.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
        }
        return mListView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    public ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        // A ListView with header or footer views wraps the adapter it was given; this hands back
        // the adapter the caller set.
        if (adapter instanceof HeaderViewListAdapter) {
            return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // A new content view brings a new list.
        mListView = null;
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
