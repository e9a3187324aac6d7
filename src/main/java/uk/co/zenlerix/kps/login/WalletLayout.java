/*
 * A list row that inflates walletlistitem into itself and fills its title and icon from a Wallet's
 * name and image resource.
 */
package uk.co.zenlerix.kps.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zenlerix.passwordsafe.R;

public class WalletLayout extends LinearLayout{
	private Wallet w;
	private TextView _Title;
	private ImageView _Icon;
	private final Context c;

	public WalletLayout(Context context, Wallet w) {
		super(context);
		this.c = context;
		this.w = w;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.walletlistitem, this);

		// This must run after inflate, because findViewById searches the children just inflated
		// into this layout.
		SetupViews();
	}
	
	private void SetupViews() {
		_Title = (TextView) findViewById(R.id.txtWalletName);
		_Icon = (ImageView) findViewById(R.id.imgWalletIcon);
		setTitle(w.getWalletName());
		setIcon(c.getResources().getDrawable(w.getImageID()));
	}
	
	private void setTitle(String words) {
		_Title.setText(words);
	}
	
	private void setIcon(Drawable img) {
		_Icon.setImageDrawable(img);
	}
}
