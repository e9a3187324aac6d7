/*
 * Supplies rows for a wallet list. It reads the wallets from disk once at construction and keeps
 * them in a list that callers change directly through AddItem, RemoveItem and ClearItems. Rows are
 * chosen by position.
 */
package uk.co.zenlerix.kps.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.libs.collections.view.ICollectionsAdapterViewFactory;

public class WalletListAdapter<T> implements ICollectionsAdapterViewFactory<T> {
	private List<Wallet> Wallets = new ArrayList<>();
	private Context c;
	
	public WalletListAdapter(Context context) {
		c = context;
		Wallets = Wallet.getWallets(context);
	}
	
	/**
	 * This returns the live list, so changes made through it affect the rows shown.
	 */
	public List<Wallet> AllWallets() {
		return Wallets;
	}
	
	public void AddItem(Wallet w) {
		Wallets.add(w);
	}
	
	public void RemoveItem(Wallet w) {
		Wallets.remove(w);
	}
	
	public void ClearItems() {
		Wallets.clear();
	}
	
	public Wallet getWallet(int Position) {
		return Wallets.get(Position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent, T item, LayoutInflater inflater, Context context) {
		// convertView, item and the context parameter are ignored; each call builds a new
		// WalletLayout with the constructor's context.
		Wallet w = Wallets.get(position);
		return new WalletLayout(c, w);
	}

}
