package com.bravimex.apps.library;

import java.util.ArrayList;

/**
 * One row of a NativeListDialog. The tag is what the selection listener uses; the rest is display.
 */
public class NativeListItem {

    private int iconRes;
    private String iconUrl;
    private String title;
    private String detail;
    private String message;
    private String actionTitle;
    private int actionColor;
    private String actionMessage;
    private String tag;
    private int progressPercent = -1;
    private ArrayList<NativeListItemOverflow> overflowItems = new ArrayList<>();

    // icon from a drawable resource (0 = no icon)
    public NativeListItem(int iconRes, String title, String detail, String message, String actionTitle, String actionColorOrMessage, String unused, String tag) {
        this.iconRes = iconRes;
        setFields(title, detail, message, actionTitle, actionColorOrMessage, tag);
    }

    // icon from a URL, an assets:// path or a data: URI (null = no icon)
    public NativeListItem(String iconUrl, String title, String detail, String message, String actionTitle, String actionColorOrMessage, String unused, String tag) {
        this.iconUrl = iconUrl;
        setFields(title, detail, message, actionTitle, actionColorOrMessage, tag);
    }

    private void setFields(String title, String detail, String message, String actionTitle, String actionColorOrMessage, String tag) {
        this.title = title;
        this.detail = detail;
        this.message = message;
        this.actionTitle = actionTitle;
        this.tag = tag;

        // a colour ("#RRGGBB") tints the action title, anything else is a line shown under it
        actionColor = NativeListDialog.parseColor(actionColorOrMessage, 0);
        if (actionColor == 0) {
            actionMessage = actionColorOrMessage;
        }
    }

    // 0 to 100 shows a progress bar, anything else hides it
    public void setProgressPercent(int percent) {
        progressPercent = percent;
    }

    public void addOverflowItem(NativeListItemOverflow overflowItem) {
        overflowItems.add(overflowItem);
    }

    public int getIconRes() { return iconRes; }
    public String getIconUrl() { return iconUrl; }
    public String getTitle() { return title; }
    public String getDetail() { return detail; }
    public String getMessage() { return message; }
    public String getActionTitle() { return actionTitle; }
    public int getActionColor() { return actionColor; }
    public String getActionMessage() { return actionMessage; }
    public String getTag() { return tag; }
    public int getProgressPercent() { return progressPercent; }
    public ArrayList<NativeListItemOverflow> getOverflowItems() { return overflowItems; }
}
