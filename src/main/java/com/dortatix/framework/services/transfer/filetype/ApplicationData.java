package com.dortatix.framework.services.transfer.filetype;

import android.graphics.drawable.Drawable;

/** An installed application as it is listed and restored: id, label, size and icon. */
public class ApplicationData {

    private final String packageId;
    private final String label;
    private final long size;
    private final Drawable appIcon;

    public ApplicationData(String packageId, String label, long size, Drawable appIcon) {
        this.packageId = packageId;
        this.label = label;
        this.size = size;
        this.appIcon = appIcon;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }
}
