/*
 * Builds the view for one row: either a list row (group header, card, folder, favourites or ICE
 * entry) or a detail row for a single field of a card, picked by the item's type. The
 * four-argument constructor inflates a layout by type, and setupFields then fills it. Along the
 * way setFieldData, loadBitmap, setSortButton and setActionButton change views inside that layout.
 * _Text and _Title are set during setupFields and then read by setText, setTitle and
 * setActionButton, so they only point at valid views after setupFields has run. The action
 * button's click listener runs ExecuteCommand, which can dial, email, open a web address or toggle
 * an alarm. Toggling an alarm asks the owning adapter to rebuild its rows.
 */
package uk.co.zenlerix.kps.folderlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.helpers.fonts.FontHelper;
import uk.co.zenlerix.kps.helpers.imaging.BitmapWorkerTask;
import uk.co.zenlerix.kps.helpers.imaging.ImageViewerActivity_;
import uk.co.zenlerix.passwordsafe.R;

public class SafeItemLayout extends LinearLayout {

    // ====================================================================================
    // Members
    // ====================================================================================
    private TextView _Text;
    /**
     * Holds the detail row's title view. It stays null for list-row types, and setTitle then does
     * nothing.
     */
    private TextView _Title;
    /**
     * Holds the context passed to the item constructor. It is used for preferences, icons and
     * starting activities, and stays null if one of the three standard constructors is used.
     */
    private Context c = null;
    /**
     * Holds the adapter that created this row. ExecuteCommand calls notifyDataSetChanged on it
     * after an alarm toggle, so it must be non-null for alarm rows.
     */
    private SafeItemListAdapter sla = null;
    /**
     * Holds the SafeItem's ID, copied in setupFields. It is returned by getId and checked in
     * setSortButton.
     */
    private int _id;

    // ====================================================================================
    // Constructor
    // ====================================================================================
    public SafeItemLayout(Context context) {
        this(context, null);
    }

    // ====================================================================================
    // Constructor
    // ====================================================================================
    public SafeItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // ====================================================================================
    // Constructor
    // ====================================================================================
    public SafeItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // ====================================================================================
    // Constructor
    // ====================================================================================
    public SafeItemLayout(Context context, SafeItem si, SafeItemListAdapter adapter) {
        // Builds a row for one item. The layout must be inflated before checkLargeIcons and
        // setupFields, because both look up child views with findViewById.
        super(context);

        this.sla = adapter;
        c = context;
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // GROUP, CARD, FOLDER, FAVES and ICE share the list-row layout. Every other type is a card
        // field and gets the detail layout. Only the list types other than GROUP resize their
        // icon.
        switch (si.getType()) {
            case GROUP:
                li.inflate(R.layout.safeitem, this);
                break;
            case CARD:
                li.inflate(R.layout.safeitem, this);
                checkLargeIcons();
                break;
            case FOLDER:
                li.inflate(R.layout.safeitem, this);
                checkLargeIcons();
                break;
            case FAVES:
                li.inflate(R.layout.safeitem, this);
                checkLargeIcons();
                break;
            case ICE:
                li.inflate(R.layout.safeitem, this);
                checkLargeIcons();
                break;
            default:
                li.inflate(R.layout.edititemviewdetail, this);
                break;
        }
        // Fills the views in the layout that was just inflated. This needs c and sla, which are
        // already set above.
        setupFields(si);
    }

    /**
     * Sizes the row's ItemImage square from the intrinsic height of the "image1" icon. The
     * large-icons preference scales it by 1.5. For example, a height of 48 gives 48x48 normally
     * and 72x72 with large icons. A fractional result is truncated by the int cast, so 45 gives
     * 67.
     */
    private void checkLargeIcons() {

        Drawable icon = Utils.GetIcon(c, "image1");
        int width = icon.getIntrinsicHeight();

        double bigs = width * 1.5;
        int large = (int) bigs;

        ImageView iv = (ImageView) findViewById(R.id.ItemImage);

        int Size;

        if (WalletPrefsHelper.Current(c).getLargeIcons()) {
            Size = large;
        } else {
            Size = width;
        }

        LayoutParams lp = new LayoutParams(Size, Size);
        lp.setMargins(4, 5, 5, 5);
        iv.setLayoutParams(lp);
    }

    // ====================================================================================
    // setupFields
    // ====================================================================================
    public void setupFields(SafeItem si) {
        // Stores the ID first so setSortButton, which runs later in this switch, can test it.
        _id = si.getID();
        switch (si.getType()) {
            case GROUP:
                findViewById(R.id.groupLayout).setVisibility(VISIBLE);
                findViewById(R.id.itemLayout).setVisibility(GONE);
                // The expander shows the expand image while the group is collapsed and the
                // collapse image while it is open.
                if (!si.getGroupExpanded()) {
                    ((ImageView) findViewById(R.id.expander)).setImageResource(R.drawable.expand);
                } else {
                    ((ImageView) findViewById(R.id.expander)).setImageResource(R.drawable.collapse);
                }
                TextView tv = (TextView) findViewById(R.id.txtGroupName);
                tv.setText(si.getGroupName());
                tv.setTextSize(WalletPrefsHelper.Current(c).getGroupHeaderFontSize());
                FontHelper.GroupFont(tv);
                break;
            case CARD:
                findViewById(R.id.groupLayout).setVisibility(GONE);
                // When groups are shown, a card is visible only if its group is expanded. When
                // groups are off, every card is visible whatever its stored state.
                if (WalletPrefsHelper.Current(c).getShowGroups()) {
                    if (si.getGroupExpanded()) {
                        findViewById(R.id.itemLayout).setVisibility(VISIBLE);
                    } else {
                        findViewById(R.id.itemLayout).setVisibility(GONE);
                    }
                } else {
                    findViewById(R.id.itemLayout).setVisibility(VISIBLE);
                }
                _Text = (TextView) findViewById(R.id.ItemName);
                _Text.setShadowLayer(0, 0, 0, getResources().getColor(R.color.LightGrey));
                _Text.setTextSize(WalletPrefsHelper.Current(c).getCardFontSize());
                FontHelper.CardTitle(_Text);
                // Concatenating with "" turns a null name into the text "null", so setText never
                // skips the update.
                setText("" + si.getName());
                setIcon(si.getIcon(c, DataHelper.Current));
                setSortButton(si);
                break;
            case FOLDER:
                findViewById(R.id.groupLayout).setVisibility(GONE);
                findViewById(R.id.itemLayout).setVisibility(VISIBLE);
                _Text = (TextView) findViewById(R.id.ItemName);
                _Text.setShadowLayer(1.5f, 1, 1, getResources().getColor(R.color.LightGrey));
                _Text.setTextSize(WalletPrefsHelper.Current(c).getFolderFontSize());
                FontHelper.FolderFont(_Text);
                setText("" + si.getName());
                setIcon(si.getIcon(c, DataHelper.Current));
                setSortButton(si);
                break;
            case FAVES:
                findViewById(R.id.groupLayout).setVisibility(GONE);
                findViewById(R.id.itemLayout).setVisibility(VISIBLE);
                _Text = (TextView) findViewById(R.id.ItemName);
                _Text.setShadowLayer(1.5f, 1, 1, getResources().getColor(R.color.LightGrey));
                _Text.setTextSize(WalletPrefsHelper.Current(c).getFolderFontSize());
                FontHelper.FolderFont(_Text);
                setText("" + si.getName());
                setIcon(si.getIcon(c, DataHelper.Current));
                setSortButton(si);
                break;
            case ICE:
                findViewById(R.id.groupLayout).setVisibility(GONE);
                findViewById(R.id.itemLayout).setVisibility(VISIBLE);
                _Text = (TextView) findViewById(R.id.ItemName);
                _Text.setShadowLayer(1.5f, 1, 1, getResources().getColor(R.color.LightGrey));
                _Text.setTextSize(WalletPrefsHelper.Current(c).getFolderFontSize());
                FontHelper.FolderFont(_Text);
                setText("" + si.getName());
                setIcon(si.getIcon(c, DataHelper.Current));
                setSortButton(si);
                break;
            case PICTURE:
                // setFieldData ends by hiding itemPicture. The picture view therefore has to be
                // made visible after that call, which is why the order here matters. The tag holds
                // the item ID as a string so the click handler can pass it to the image viewer.
                _Text = (TextView) findViewById(R.id.DetailTitle);
                setFieldData(si, "");
                final ImageView ItemPicture = (ImageView) findViewById(R.id.itemPicture);
                ItemPicture.setVisibility(VISIBLE);
                ItemPicture.setTag(String.valueOf(si.getID()));
                break;

            case FULL_DATE:
                _Text = (TextView) this.findViewById(R.id.DetailTitle);

                Calendar cal = Calendar.getInstance();

                // A stored value of "0" means no date. The field shows a blank value and nothing
                // is parsed.
                if (si.getValue().equals("0")) {
                    setFieldData(si, "");
                    break;
                }

                // The value holds epoch milliseconds, shown in the device's long date format. If
                // parsing fails, cal still holds the current time from getInstance. The value is
                // then overwritten with that time and the field is left blank. For example, "abc"
                // is replaced by the current milliseconds.
                try {
                    cal.setTimeInMillis(Long.parseLong(si.getValue()));

                    java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(c);

                    setFieldData(si, df.format(cal.getTime()));

                } catch (Exception nfe) {
                    si.setValue(String.valueOf(cal.getTimeInMillis()));
                    setFieldData(si, "");
                }
                break;
            case MONTH_YEAR:
                _Text = (TextView) this.findViewById(R.id.DetailTitle);

                // An empty month/year value defaults to the current time. It is stored back on the
                // item before it is formatted.
                if (si.getValue().equals("")) {
                    si.setValue(String.valueOf(new Date().getTime()));
                }

                // The pattern gives the full month name and a four-digit year, such as "March
                // 2024". It uses the default locale of the JVM, not the Android date settings.
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");

                Calendar monthCal = Calendar.getInstance();

                try {
                    monthCal.setTimeInMillis(Long.parseLong(si.getValue()));

                    setFieldData(si, sdf.format(monthCal.getTime()));

                } catch (Exception nfe) {
                    si.setValue(String.valueOf(monthCal.getTimeInMillis()));
                    setFieldData(si, "");
                }
                break;
            case ALARM:
                _Text = (TextView) this.findViewById(R.id.DetailTitle);

                Calendar al = Calendar.getInstance();

                // Like the full-date case, "0" means no alarm. setActionButton later parses that
                // "0" as a time in the past and hides the button.
                if (si.getValue().equals("0")) {
                    setFieldData(si, "");
                    break;
                }

                // Shows the long date followed by the time in the device's time format. An
                // unparseable value is replaced by the current time, as in the full-date case.
                try {
                    al.setTimeInMillis(Long.parseLong(si.getValue()));

                    java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(c);
                    java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(c);

                    setFieldData(si, df.format(al.getTime()) + " " + tf.format(al.getTime()));

                } catch (Exception nfe) {
                    si.setValue(String.valueOf(al.getTimeInMillis()));
                    setFieldData(si, "");
                }
                break;
            case CHECKBOX:
                setFieldData(si, si.getValue());
                break;
            default:
                setFieldData(si, si.getValue());
                break;
        }
    }

    // ====================================================================================
    // setFieldData
    // ====================================================================================
    private void setFieldData(SafeItem si, String DisplayValue) {
        // Looks up the detail views on every call. This points _Text at DetailText even when
        // setupFields had just pointed it at DetailTitle.
        _Title = (TextView) this.findViewById(R.id.DetailTitle);
        _Text = (TextView) this.findViewById(R.id.DetailText);
        CheckBox _Check = (CheckBox) findViewById(R.id.chkBoolean);

        // A checkbox field shows only the checkbox, labelled with the field name. Every other type
        // hides the checkbox and shows the title and text.
        if (si.getType() == eFieldType.CHECKBOX) {
            _Title.setVisibility(GONE);
            _Text.setVisibility(GONE);
            _Check.setVisibility(VISIBLE);
            _Check.setText("" + si.getName());

            FontHelper.FieldContents(_Check);

            // Only the exact value "1" counts as checked. Anything else, including "true" or an
            // empty string, leaves the box unchecked.
            if (si.getValue().equals("1")) {
                _Check.setChecked(true);
            } else {
                _Check.setChecked(false);
            }
        } else {
            _Title.setVisibility(VISIBLE);
            _Text.setVisibility(VISIBLE);
            _Check.setVisibility(GONE);
        }

        final ImageView pic = (ImageView) findViewById(R.id.itemPicture);
        // Starts the asynchronous image load. A tap opens the image viewer with the view's tag,
        // which setupFields sets to the item ID after this method returns.
        if (si.getType() == eFieldType.PICTURE) {
            ProgressBar pg;
            pg = (ProgressBar) findViewById(R.id.imgProgress);

            loadBitmap(si, pic, pg);

            pic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(c, ImageViewerActivity_.class);
                    intent.putExtra("Image", v.getTag().toString());
                    c.startActivity(intent);
                }
            });
        }

        _Title.setTextSize(WalletPrefsHelper.Current(c).getTitleFontSize());
        _Text.setTextSize(WalletPrefsHelper.Current(c).getFieldFontSize());
        _Check.setTextSize(WalletPrefsHelper.Current(c).getTitleFontSize());

        FontHelper.FieldTitle(_Text);
        FontHelper.FieldContents(_Title);

        setTitle("" + si.getName());

        // Masks the value with asterisks and a vibrate icon only when shake mode is on, the item's
        // image ID equals Flags.SHAKE_ON, and the value is not empty. An empty value is never
        // masked.
        if (si.getShakeMode() && si.getImageId() == Flags.SHAKE_ON && !si.getValue().equals("")) {
            setText(" * * * * * * * *");

            Drawable d = getResources().getDrawable(R.drawable.vibrate);

            _Text.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        } else {
            setText("" + DisplayValue);
            // Clears any vibrate icon left from an earlier masked display.
            _Text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Hides the picture for every type here. The PICTURE case in setupFields turns it back on
        // afterwards.
        pic.setVisibility(GONE);

        // Runs last because it reads _Text's content to decide whether an action is possible.
        setActionButton(si);
    }


// *********************************************************************************************************************
// Async Image Load
// *********************************************************************************************************************


    public void loadBitmap(SafeItem si, ImageView imageView, ProgressBar pg) {
        // Loads only on Honeycomb or later. Below that, the view keeps whatever drawable the
        // layout gave it. The view's current drawable must be a BitmapDrawable, because its bitmap
        // becomes the placeholder that is wrapped with the task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Bitmap mPlaceHolderBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            // Starts a new task only when cancelPotentialWork allows it. Putting the AsyncDrawable
            // on the view first lets later calls find this task through getBitmapWorkerTask.
            if (cancelPotentialWork(si.getID(), imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, si, pg);
                final BitmapWorkerTask.AsyncDrawable asyncDrawable =
                        new BitmapWorkerTask.AsyncDrawable(mPlaceHolderBitmap, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(si.getID());
            }
        }
    }

    /**
     * Returns false when the view already has a task for the same item ID, so no second load
     * starts. When the task is for another ID, it is cancelled and this returns true, as it also
     * does when the view has no task.
     */
    public static boolean cancelPotentialWork(int data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final int bitmapData = bitmapWorkerTask.data;
            if (bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds the task through the view's drawable. Returns null for a null view or when the
     * drawable is not an AsyncDrawable.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapWorkerTask.AsyncDrawable) {
                final BitmapWorkerTask.AsyncDrawable asyncDrawable = (BitmapWorkerTask.AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }


    // *********************************************************************************************************************
    // Sort Button
    // *********************************************************************************************************************
    public void setSortButton(SafeItem si) {
        // Returns early when the inflated layout has no dragger view.
        ImageView Sorter = (ImageView) findViewById(R.id.dragger);
        if (Sorter == null) {
            return;
        }

        // Items with the ids -5 and -6 can never be sorted
        if (_id == Flags.FAVES | _id == Flags.ICE) {
            Sorter.setVisibility(View.GONE);
            return;
        }

        // Outside the fixed entries, the handle is shown only while the item is in sort mode.
        if (si.getSortMode()) {
            Sorter.setVisibility(VISIBLE);
        } else {
            Sorter.setVisibility(GONE);
        }
        return;
    }

    // *********************************************************************************************************************
    // Action Button
    // *********************************************************************************************************************
    public void setActionButton(SafeItem si) {

        // Find the sort button
        final ImageView Sorter = (ImageView) findViewById(R.id.dragger);
        if (Sorter == null) {
            return;
        }

        // Find the action icon
        final ImageView ActionButton = (ImageView) findViewById(R.id.iconButton);
        if (ActionButton == null) {
            return;
        }

        // If the sort button is visible then the icon is not
        if (si.getSortMode()) {
            ActionButton.setVisibility(GONE);
            Sorter.setVisibility(VISIBLE);
            return;
        }

        Sorter.setVisibility(GONE);

        // Hides the action when the displayed text is empty, so blank fields offer nothing to act
        // on.
        if (this._Text.getText().equals("")) {
            ActionButton.setVisibility(GONE);
            return;
        }

        switch (si.getType()) {
            case PHONE_NUMBER:
                ActionButton.setVisibility(VISIBLE);
                ActionButton.setImageResource(R.drawable.image64);
                // The item is stored in the tag, and the listener reads it back at click time
                // instead of capturing si.
                ActionButton.setTag(si);
                // Pressing the icon dials the number
                ActionButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        ExecuteCommand((SafeItem) ActionButton.getTag());
                    }
                });
                break;
            case EMAIL_ADDRESS:
                ActionButton.setVisibility(VISIBLE);
                ActionButton.setImageResource(R.drawable.image16);
                ActionButton.setTag(si);
                ActionButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        ExecuteCommand((SafeItem) ActionButton.getTag());
                    }
                });
                break;
            case WEB_SITE:
                ActionButton.setVisibility(VISIBLE);
                ActionButton.setImageResource(R.drawable.image27);
                ActionButton.setTag(si);
                ActionButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        ExecuteCommand((SafeItem) ActionButton.getTag());
                    }
                });
                break;
            case ALARM:
                // The alarm toggle is shown only for alarms still in the future. An image ID of 0
                // shows the off icon, and any other value shows the on icon. A value that is not a
                // number makes parseLong throw here.
                if (Long.parseLong(si.getValue()) > Calendar.getInstance().getTimeInMillis()) {
                    ActionButton.setVisibility(VISIBLE);
                    if (si.getImageId() == 0) {
                        ActionButton.setImageResource(R.drawable.alarmoff);
                    } else {
                        ActionButton.setImageResource(R.drawable.alarmon);
                    }
                    ActionButton.setTag(si);
                    ActionButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            ExecuteCommand((SafeItem) ActionButton.getTag());
                        }
                    });
                } else {
                    ActionButton.setVisibility(GONE);
                }
                break;
            default:
                ActionButton.setVisibility(GONE);
                break;
        }
    }

    // *********************************************************************************************************************
    // ExecuteCommand
    // *********************************************************************************************************************
    protected void ExecuteCommand(SafeItem si) {

        // An alarm toggles its image ID between 0 and 1 and saves the item. It then asks the
        // adapter to rebuild its rows so the icon changes. The other three types pass the value to
        // the matching Utils helper. Any other type does nothing.
        switch (si.getType()) {
            case ALARM:
                if (si.getImageId() == 0) {
                    si.setImageId(1);
                } else {
                    si.setImageId(0);
                }
                SafeItem.UpdateItem(si);
                sla.notifyDataSetChanged();
                break;
            case PHONE_NUMBER:
                Utils.DialNumber(getContext(), si.getValue());
                break;
            case EMAIL_ADDRESS:
                Utils.sendEmail(getContext(), si.getValue(), "", "", false);
                break;
            case WEB_SITE:
                Utils.launchURL(getContext(), si.getValue());
                break;
        }
    }

    // *********************************************************************************************************************
    // setTitle
    // *********************************************************************************************************************
    public void setTitle(String words) {
        // Does nothing when no title view is bound or words is null.
        if (_Title != null) {
            if (words != null) {
                _Title.setText(words);
            }
        }
    }

    // *********************************************************************************************************************
    // setText
    // *********************************************************************************************************************
    public void setText(String words) {
        if (_Text != null) {
            if (words != null) {
                // Normalises Windows line breaks for display, so "a\r\nb" becomes "a\nb". A lone
                // "\r" is left as it is.
                _Text.setText(words.replace("\r\n", "\n"));
            }
        }
    }

    // *********************************************************************************************************************
    // setIcon
    // *********************************************************************************************************************
    public void setIcon(Drawable bullet) {
        // Skips layouts without an ItemImage, and drops any exception thrown while setting the
        // drawable.
        try {
            ImageView Icon = (ImageView) findViewById(R.id.ItemImage);
            if (Icon != null) {
                Icon.setImageDrawable(bullet);
            }
        } catch (Exception e) {
        }
    }

    // *********************************************************************************************************************
    // getId
    // *********************************************************************************************************************
    @Override
    public int getId() {
        // Returns the item's ID, not the view ID set by the framework, so callers can map a row
        // back to its SafeItem.
        return _id;
    }
}
