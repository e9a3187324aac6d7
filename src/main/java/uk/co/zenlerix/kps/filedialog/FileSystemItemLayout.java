/*
 * Row view for one list entry: it inflates the row layout into itself and shows the item's name
 * and icon resource.
 */
package uk.co.zenlerix.kps.filedialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zenlerix.passwordsafe.R;

public class FileSystemItemLayout extends LinearLayout {

	private TextView _Text;
	private ImageView _Image;
	private FileSystemItem item;

	public FileSystemItemLayout(Context context) {
		this(context, null);
	}

	public FileSystemItemLayout(Context context, AttributeSet attrs) {
		this(context, null, 0);
	}

	public FileSystemItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor inflates and fills the row; the other three leave it empty with no
	 * item.
	 */
	public FileSystemItemLayout(Context context, FileSystemItem item, LayoutInflater li) {
		super(context);
		this.item = item;
		li.inflate(R.layout.file_dialog_row, this);
		setupFields();
	}

	/**
	 * Must run after inflation, since both views are looked up in the inflated row.
	 */
	private void setupFields() {
		_Text = (TextView) findViewById(R.id.txtItemName);
		_Image = (ImageView) findViewById(R.id.fdrowimage);

		_Text.setText(item.getItemName());
		_Image.setImageResource(item.getIcon());
	}
}
