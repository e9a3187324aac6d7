/*
 * Shows one row of a template list, picking its layout and styling from the item's type. The
 * constructor inflates a row layout, resizes the icon for cards and folders, and then calls
 * setupFields. setupFields fills a group header, a card or folder row, or a field-detail row,
 * reading font sizes and icon size from WalletPrefsHelper. The _Text and _Title views are looked
 * up during setup, so the setText and setTitle calls made later only reach views that exist in the
 * chosen layout.
 */
package uk.co.zenlerix.kps.templatelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontHelper;
import uk.co.zenlerix.passwordsafe.R;

public class TemplateItemLayout extends LinearLayout
{

    private final Context context;
    private TextView _Title;
    private TextView _Text;
    private int _id;

    public TemplateItemLayout(Context context, TemplateItem item,
            TemplateItemListAdapter adapter)
    {
        super(context);

        this.context = context;
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // GROUP, CARD and FOLDER share the safeitem layout, which holds both a group header and an
        // item row; setupFields shows one of them. Every other type, such as a field, gets the
        // detail layout, where ItemImage, groupLayout and itemLayout are not expected.
        switch (item.getType())
        {
        case GROUP:
            inflater.inflate(R.layout.safeitem, this);
            break;
        case CARD:
            inflater.inflate(R.layout.safeitem, this);
            checkLargeIcons();
            break;
        case FOLDER:
            inflater.inflate(R.layout.safeitem, this);
            checkLargeIcons();
            break;
        default:
            inflater.inflate(R.layout.edittemplateitemviewdetail, this);
            break;
        }
        setupFields(item);

    }

    /**
     * Sizes the row icon from the intrinsic height of the "image1" icon. With the large-icons
     * preference on it scales by 1.5 and truncates, so a 48 px icon becomes 72 by 72; otherwise it
     * stays 48 by 48.
     */
    private void checkLargeIcons()
    {
        Drawable icon = Utils.GetIcon(context, "image1");
        int size = icon.getIntrinsicHeight();
        LinearLayout.LayoutParams params = null;
        double biggerSize = size * 1.5;
        int iconSize = (int) biggerSize;

        ImageView itemImage = (ImageView) findViewById(R.id.ItemImage);

        if (WalletPrefsHelper.Current(context).getLargeIcons())
            params = new LinearLayout.LayoutParams(iconSize, iconSize);
        else
            params = new LinearLayout.LayoutParams(size, size);

        // LayoutParams margins are in pixels, so they do not scale with screen density.
        params.setMargins(4, 5, 5, 5);

        itemImage.setLayoutParams(params);

    }

    public void setupFields(TemplateItem item)
    {
        _id = item.getID();
        // Must run after the constructor has inflated the layout, since every branch finds its
        // views by ID.
        switch (item.getType())
        {
        case GROUP:
            findViewById(R.id.groupLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.itemLayout).setVisibility(View.GONE);
            // A collapsed group shows the expand image and an expanded one shows the collapse
            // image, so the icon names the action a tap would take.
            if (!item.getGroupExpanded())
                ((ImageView) findViewById(R.id.expander))
                        .setImageResource(R.drawable.expand);
            else
                ((ImageView) findViewById(R.id.expander))
                        .setImageResource(R.drawable.collapse);
            TextView tv = ((TextView) findViewById(R.id.txtGroupName));
            tv.setText(item.getGroupName());
            tv.setTextSize(WalletPrefsHelper.Current(context)
                    .getGroupHeaderFontSize());
            FontHelper.GroupFont(tv);
            break;
        case CARD:
            findViewById(R.id.groupLayout).setVisibility(View.GONE);
            // With groups shown, a card's row follows its group's expanded state, which the
            // adapter copies onto cards in addItem. With groups off, every card row is visible.
            if (WalletPrefsHelper.Current(context).getShowGroups())
            {
                if (item.getGroupExpanded())
                    findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.itemLayout).setVisibility(View.GONE);
            }
            else
                findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
            // _Text has to be bound before setText below, because setText does nothing while _Text
            // is null.
            _Text = (TextView) findViewById(R.id.ItemName);
            _Text.setShadowLayer(0, 0, 0, R.color.LightGrey);
            _Text.setTextSize(WalletPrefsHelper.Current(context)
                    .getCardFontSize());
            FontHelper.CardTitle(_Text);

            setText("" + item.getName());
            setIcon(item.getIcon(context, DataHelper.Current));
            setSortButton(item);

            break;
        case FOLDER:
            findViewById(R.id.groupLayout).setVisibility(View.GONE);
            findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
            _Text = (TextView) findViewById(R.id.ItemName);
            _Text.setShadowLayer(1.5f, 1f, 1f, context.getResources().getColor(R.color.LightGrey));
            _Text.setTextSize(WalletPrefsHelper.Current(context)
                    .getFolderFontSize());
            FontHelper.FolderFont(_Text);

            setText("" + item.getName());
            setIcon(item.getIcon(context, DataHelper.Current));
            setSortButton(item);
            break;
        // Field types have no group or item row to switch; their data goes into the detail layout.
        default:
            setFieldData(item);
            setSortButton(item);

        }

    }

    private void setFieldData(TemplateItem item)
    {
        _Title = (TextView) findViewById(R.id.TemplateDetailTitle);
        _Text = (TextView) findViewById(R.id.DetailText);

        _Title.setVisibility(View.VISIBLE);

        ImageView pic = (ImageView) findViewById(R.id.imgicon);

        // INVISIBLE, unlike GONE, keeps the vibrate icon's space, so titles line up whether or not
        // the icon shows.
        if (item.getImageId() == Flags.SHAKE_ON)
            ((ImageView) findViewById(R.id.imgvibrate))
                    .setVisibility(View.VISIBLE);
        else
            ((ImageView) findViewById(R.id.imgvibrate))
                    .setVisibility(View.INVISIBLE);
        pic.setImageResource(item.getType().getIconID());

        _Title.setTextSize(WalletPrefsHelper.Current(context)
                .getFieldFontSize());

        setTitle("" + item.getName());
        FontHelper.FieldTitle(_Title);

    }

    /**
     * The dragger view may be missing from a layout, hence the null check; the handle shows only
     * while the item is flagged for sort mode.
     */
    public void setSortButton(TemplateItem item)
    {
        ImageView sorter = ((ImageView) findViewById(R.id.dragger));
        if (sorter != null)
        {
            if (item.getSortMode())
                sorter.setVisibility(View.VISIBLE);
            else
                sorter.setVisibility(View.GONE);
        }
    }

    /**
     * Set Title for the item
     * 
     * @param text
     *            Title
     */
    public void setTitle(String text)
    {
        // For group, card and folder rows _Title is never bound, so this call has no effect on
        // them.
        if ((_Title != null) && (text != null))
        {
            _Title.setText(text);
        }
    }

    /**
     * Set Text for the item
     * 
     * @param text
     *            Text
     */
    public void setText(String text)
    {
        if ((_Text != null) && (text != null))
        {

            // Windows-style CRLF line endings become plain LF, so "a\r\nb" is shown as two lines.
            _Text.setText(text.replace("\r\n", "\n"));
        }
    }

    /**
     * Set icon for the item
     * 
     * @param icon
     *            icon
     */
    public void setIcon(Drawable icon)
    {
        ImageView itemImage = (ImageView) findViewById(R.id.ItemImage);
        if (itemImage != null)
        {
            itemImage.setImageDrawable(icon);
        }
    }

    /**
     * Overrides View.getId to return the template item's ID, not the view's resource ID.
     */
    @Override
    public int getId()
    {
        return _id;
    }

}
