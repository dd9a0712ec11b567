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
 * forced, otherwise the theme's own.
 */
public class NavbarAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavbarItem> items;
    // the foreground colour, or null to keep the theme's
    private Integer foreground = null;

    public NavbarAdapter(Context context, ArrayList<NavbarItem> items, boolean isTv, boolean forceDark, boolean forceLight)
    {
        this.context = context;
        this.items = items;
        if(isTv || forceLight)
        {
            foreground = Color.WHITE;
        }
        else if(forceDark)
        {
            foreground = Color.parseColor("#212121");
        }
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

        text.setText(item.getText());
        icon.setImageResource(item.getDrawable());
        divider.setVisibility(item.getIsDivider() ? View.VISIBLE : View.GONE);

        if(foreground != null)
        {
            text.setTextColor(foreground);
            icon.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
            // a faint line in the foreground colour (alpha 40 of 255)
            divider.setBackgroundColor(Color.argb(40, Color.red(foreground), Color.green(foreground), Color.blue(foreground)));
        }

        return row;
    }
}
