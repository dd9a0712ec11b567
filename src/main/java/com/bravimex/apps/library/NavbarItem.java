/*
 * Holds one navigation entry: label, tag, optional color and icon name, and divider and ad flags.
 * NavbarFragment matches clicks by tag and sets dividers while building its list.
 */
package com.bravimex.apps.library;

public class NavbarItem {

    private String text;
    private String color;
    private int drawable;
    private String tag;
    private String icon;
    private boolean isDivider = false;
    private boolean isAd = false;

    /**
     * Takes a drawable resource directly and leaves the icon name null.
     */
    public NavbarItem(String text, int drawable, String color, String tag)
    {
        this.text = text;
        this.icon = null;
        this.color = color;
        this.tag = tag;
        this.drawable = drawable;
    }

    public NavbarItem(String text, String icon, String color, String tag)
    {
        this.text = text;
        this.icon = icon;
        this.color = color;
        this.tag = tag;
        // The drawable is resolved once from the icon name at construction.
        this.drawable = IconSetter.GetIconResource(this.icon);
    }

    public void setIsAd(boolean newState)
    {
        isAd = newState;
    }

    public boolean getIsAd()
    {
        return isAd;
    }

    public String getIcon()
    {
        return icon;
    }

    public String getTag()
    {
        return tag;
    }

    public String getText()
    {
        return text;
    }

    public int getDrawable()
    {
        return drawable;
    }

    public String getColor()
    {
        return color;
    }

    public boolean getIsDivider()
    {
        return isDivider;
    }

    public void setIsDivider(boolean isDivider)
    {
        this.isDivider = isDivider;
    }
}
