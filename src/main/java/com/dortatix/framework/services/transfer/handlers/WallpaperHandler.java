package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import app.common.util.log.Logger;

import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the wallpaper image as a file, like a media file, and sets it as the home screen
 * wallpaper, and as the lock screen's too when the item says "lockScreen".
 */
public class WallpaperHandler extends MultimediaHandler {

    public boolean lockScreen;

    public WallpaperHandler(JSONObject item) throws JSONException {
        super(item);
        this.lockScreen = item.getJSONObject("details").optBoolean("lockScreen");
    }

    @Override
    public boolean hasWritePermission(Context context) {
        return PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(Manifest.permission.SET_WALLPAPER);
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Wallpaper;
    }

    /** Closes the received file and, if it is whole, sets it as the wallpaper. */
    public TransferableContentItemStatus setWallpaper(Context context, String path) {
        TransferableContentItemStatus status = closeOutputStream(context, getSize(), path);
        if (status != TransferableContentItemStatus.Ok) {
            return status;
        }
        int which = WallpaperManager.FLAG_SYSTEM | (lockScreen ? WallpaperManager.FLAG_LOCK : 0);
        try (FileInputStream image = new FileInputStream(path)) {
            WallpaperManager.getInstance(context).setStream(image, null, true, which);
            return TransferableContentItemStatus.Ok;
        } catch (Exception e) {
            Logger.log("[WallpaperHandler] (setWallpaper) Exception: " + e);
            return TransferableContentItemStatus.GeneralError;
        }
    }
}
