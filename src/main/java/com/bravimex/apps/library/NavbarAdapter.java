package com.bravimex.apps.library;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows for the navbar list: icon, text and, above the first item of a new block, a divider line.
 * The foreground is white on TV (dark navbar) or when light is forced, near black when dark is
 * forced, otherwise the theme's own. An item's own colour tints its icon.
 */
public class NavbarAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavbarItem> items;
    private boolean isTv;
    private boolean forceDark;
    private boolean forceLight;

    public NavbarAdapter(Context context, ArrayList<NavbarItem> items, boolean isTv, boolean forceDark, boolean forceLight)
    {
        this.context = context;
        this.items = (items == null) ? new ArrayList<NavbarItem>() : items;
        this.isTv = isTv;
        this.forceDark = forceDark;
        this.forceLight = forceLight;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public NavbarItem getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if(row == null)
        {
            row = LayoutInflater.from(context).inflate(R.layout.navbar_row, parent, false);
        }

        NavbarItem item = items.get(position);
        View divider = row.findViewById(R.id.nav_row_divider);
        ImageView icon = (ImageView) row.findViewById(R.id.nav_row_icon);
        TextView text = (TextView) row.findViewById(R.id.nav_row_text);

        // the foreground colour, or null to keep the theme's
        Integer foreground = null;
        if(isTv || forceLight)
        {
            foreground = Color.WHITE;
        }
        else if(forceDark)
        {
            foreground = Color.parseColor("#212121");
        }

        text.setText(item.getText());
        if(foreground != null)
        {
            text.setTextColor(foreground);
        }

        if(item.getDrawable() != 0)
        {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(item.getDrawable());
        }
        else
        {
            icon.setVisibility(View.INVISIBLE);
        }

        // an item's own colour wins over the foreground for the icon
        Integer iconTint = parseColor(item.getColor());
        if(iconTint == null)
        {
            iconTint = foreground;
        }
        if(iconTint != null)
        {
            icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        else
        {
            icon.clearColorFilter();
        }

        divider.setVisibility(item.getIsDivider() ? View.VISIBLE : View.GONE);
        if(foreground != null)
        {
            // a faint line in the foreground colour (alpha 40 of 255)
            divider.setBackgroundColor(Color.argb(40, Color.red(foreground), Color.green(foreground), Color.blue(foreground)));
        }

        return row;
    }

    private static Integer parseColor(String color)
    {
        if(color == null || color.trim().length() == 0 || color.contentEquals("0"))
        {
            return null;
        }
        try
        {
            return Color.parseColor(color.trim());
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
