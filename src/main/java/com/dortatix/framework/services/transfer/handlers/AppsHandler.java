/*
 * Represents an installed app as a transfer item that carries no bytes. It reports zero chunks,
 * refuses both socket directions, and its stream methods return only null or false. It is built
 * either from a local ApplicationData or from a received JSON item whose "details" supply the
 * package id, label, size and system flag. On the receiving side, writeContentItem installs
 * nothing. Instead, createShortcutForApp pins a home-screen shortcut that opens the app's Play
 * Store page. It uses ShortcutManager on API 26 and above and the legacy launcher broadcast below
 * that.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;
import com.dortatix.framework.services.transfer.filetype.ApplicationData;
import com.dortatix.framework.services.transfer.filetype.FileTypeUtils;

import app.common.util.log.Logger;

import java.io.FileInputStream;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsHandler extends TransferHandler {

    /**
     * Set by both constructors; its icon is the one drawn on the shortcut in createShortcutForApp.
     */
    public ApplicationData applicationData;
    public Drawable appIcon;
    /**
     * Filled only by the JSON constructor; an instance built from ApplicationData keeps the
     * default false.
     */
    public boolean isSystemApp;
    /**
     * The received JSON item, returned unchanged by getItemJsonObject; it stays null when the
     * handler was built from ApplicationData.
     */
    public JSONObject item;

    public AppsHandler(ApplicationData application) {
        // The package id becomes the transfer id, the label the display name and the app size the
        // item size.
        super(application.getPackageId(), application.getLabel(), application.getSize());
        this.applicationData = application;
    }

    /**
     * Used for received items; getJSONObject/getBoolean/getString/getLong throw if "details" or
     * any of its four keys is missing, so a partial item fails construction. The icon comes from
     * the optional "iconBase64".
     */
    public AppsHandler(JSONObject objectData) throws JSONException {
        // Nothing can be parsed before the mandatory super call, so it gets placeholders that the
        // setters below overwrite.
        super(null, null, 0);
        JSONObject details = objectData.getJSONObject("details");
        this.isSystemApp = details.getBoolean("isSystemApp");
        this.setId(details.getString("packageId"));
        this.setName(details.getString("label"));
        this.setSize(details.getLong("size"));
        this.item = objectData;
        // Rebuilds ApplicationData from the parsed values, so both constructors leave the object
        // that createShortcutForApp reads its icon from.
        this.applicationData = new ApplicationData(getId(), getName(), getSize(),
                FileTypeUtils.base64StringToDrawable(details.optString("iconBase64")));
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        return Transfer.SupportedTypes.Apps;
    }

    @Override
    public int getNumberOfChunks() {
        // An app has no file payload to split; the shortcut is built from metadata alone.
        return 0;
    }

    @Override
    public boolean shouldWriteToSocket() {
        // Together with shouldReadFromSocket, this declares no byte stream in either direction,
        // which matches the stream methods below returning only null or false.
        return false;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return false;
    }

    @Override
    public JSONObject getItemJsonObject() {
        return item;
    }

    @Override
    public String getFilePath() throws Exception {
        // An app item has no backing file, so asking for its path is treated as a caller error.
        throw new Exception(AppsHandler.class.getSimpleName() + " should not use getFilePath method");
    }

    @Override
    public FileInputStream getReadStream(String filePath) {
        return null;
    }

    @Override
    public boolean prepareFileOutputStream(String filePath) {
        return false;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream istream, long streamSize, int numberOfChunks, String serverAddress, ZMQ.Socket connectionType, EventCallback callback) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] bufferData) {
        return null;
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long size, String hash) {
        return null;
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        // Maps the shortcut result to a status: true gives Ok, false gives GeneralError.
        return createShortcutForApp(context) ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 the permission is granted at install time.
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On the legacy path this returns true as soon as the broadcast is sent, whether or not a
     * launcher acts on it. On API 26 and above it returns what requestPinShortcut reports, and
     * false when pinning is unavailable.
     */
    public boolean createShortcutForApp(Context context) {
        Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // since API version 26 (Android O) we have to use a ShortcutManager
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported()) {
                // The shortcut id is the package id, so every request for the same app uses the
                // same id.
                ShortcutInfo info = new ShortcutInfo.Builder(context, this.getId())
                        .setShortLabel(this.getName())
                        .setLongLabel(this.getName())
                        .setIcon(Icon.createWithBitmap(TransferHandlerUtils.drawableToBitmap(applicationData.getAppIcon())))
                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getId())))
                        .build();
                // create a PendingIntent and use it as a listener
                Intent pintent = shortcutManager.createShortcutResultIntent(info);
                // Request code 0; apps targeting API 31 and above must pass FLAG_IMMUTABLE or
                // FLAG_MUTABLE.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, pintent, PendingIntent.FLAG_IMMUTABLE);
                // The PendingIntent's sender is the callback the system fires with the result
                // intent once the user confirms the pin.
                return shortcutManager.requestPinShortcut(info, pi.getIntentSender());
            } else {
                // Reached when the service is missing or the launcher cannot pin, so
                // writeContentItem then reports GeneralError.
                Logger.error("[AppsHandler] (createShortcutForApp) Shortcut is not supported by current launcher");
                return false;
            }
        } else {
            // no ShortcutManager (Android version is below O)
            // use legacy way of creating shortcuts
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + this.getId()));
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getName());
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, TransferHandlerUtils.drawableToBitmap(applicationData.getAppIcon()));
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Asks the launcher not to add a second copy when an identical shortcut already
            // exists.
            addIntent.putExtra("duplicate", false);
            context.sendBroadcast(addIntent);
            return true;
        }
    }

}
