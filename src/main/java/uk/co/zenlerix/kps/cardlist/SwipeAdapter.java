/*
 * Serves one fragCardDetails page per card ID to a ViewPager, in the order the IDs were added with
 * AddItem. getItem builds a fresh page from the ID at a position. instantiateItem and destroyItem
 * keep a map from position to the live page, so getFragment can reach the page currently shown at
 * that position.
 */
package uk.co.zenlerix.kps.cardlist;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.zenlerix.kps.helpers.Utils;

public class SwipeAdapter extends FragmentPagerAdapter {
	/**
	 * Holds only pages that are currently instantiated, keyed by pager position rather than card
	 * ID; entries are dropped in destroyItem, so lookups for off-screen positions return null.
	 */
	private HashMap<Integer, fragCardDetails> map = new HashMap<Integer, fragCardDetails>();
    private final List<Integer> items = new ArrayList<Integer>();
    FragmentManager fm;

    public SwipeAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    public void AddItem(int Item) {
    	items.add(Item);
    }

    public int getItemID(int Position) {
    	return items.get(Position);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListFragment getItem(int position) {
        return fragCardDetails.newInstance(items.get(position));
    }

    public fragCardDetails getFragment(int key) {
        return map.get(key);
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment already held by the FragmentManager instead of
        // calling getItem, so registering here covers both new and restored pages.
        fragCardDetails f = (fragCardDetails) super.instantiateItem(container, position);
        map.put(position, f);
        Utils.Log("CREATED", String.valueOf(position));
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container,position,object);
        map.remove(position);
        Utils.Log("DESTROYED", String.valueOf(position));
    }

}
