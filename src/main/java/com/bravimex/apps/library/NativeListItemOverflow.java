package com.bravimex.apps.library;

/**
 * A secondary choice shown under a NativeListItem. Choosing it reports an item carrying this tag.
 */
public class NativeListItemOverflow {

    private String title;
    private String tag;
    private String detail;
    private String icon;

    // icon is a URL, an assets:// path, a data: URI or null
    public NativeListItemOverflow(String title, String tag, String detail, String icon) {
        this.title = title;
        this.tag = tag;
        this.detail = detail;
        this.icon = icon;
    }

    public String getTitle() { return title; }
    public String getTag() { return tag; }
    public String getDetail() { return detail; }
    public String getIcon() { return icon; }
}
