/*
 * Handles a single media file for transfer over a ZeroMQ socket and leaves the chunked read, write
 * and close work to TransferHandler. It is built either from an explicit id, path, name and size,
 * or from a JSON item whose "details" object supplies them. Both socket directions are enabled,
 * and after an output stream is closed the gallery is refreshed for the received file.
 */
package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dortatix.framework.services.transfer.Transfer;
import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.zeromq.ZMQ;

import org.json.JSONException;
import org.json.JSONObject;

public class MultimediaHandler extends TransferHandler {

    /**
     * The JSON item this handler was parsed from, which getItemJsonObject returns; it is null when
     * the explicit-value constructor is used.
     */
    public JSONObject item;
    public String filePath;

    public MultimediaHandler(String id, String filePath, String name, long size) {
        super(id, name, size);
        this.filePath = filePath;
    }

    public MultimediaHandler(JSONObject item) throws JSONException {
        super(null, null, 0);
        JSONObject details = item.getJSONObject("details");
        String path = details.getString("path");
        // A path starting with "file:" goes through parseIOSPathToAndroidPath; any other path is
        // kept as given. A missing details key throws JSONException before item is stored.
        this.filePath = (path.startsWith("file:")) ? TransferHandlerUtils.parseIOSPathToAndroidPath(path) : path;
        super.setId(details.getString("id"));
        super.setName(details.getString("name"));
        super.setSize(details.getLong("size"));
        this.item = item;
    }

    @Override
    public boolean shouldWriteToSocket() {
        return true;
    }

    @Override
    public boolean shouldReadFromSocket() {
        return true;
    }

    @Override
    public boolean hasWritePermission(Context context) {
        // Below API 23 the permission is granted at install time, so this returns true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE));

        } else {
            return true;
        }
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) throws Exception {
        // Received media is written through the socket chunk methods, so a direct item write is
        // treated as an error.
        throw new Exception("Multimedia handler should not write items");
    }

    @Override
    public Transfer.SupportedTypes getHandlerContentType() {
        // Always reports Images, whatever file this handler carries.
        return Transfer.SupportedTypes.Images;
    }

    @Override
    public JSONObject getItemJsonObject() {
        return this.item;
    }

    @Override
    public int getNumberOfChunks() {
        // The chunk count from TransferHandler is a long and is cast down to int here.
        final long totalChunks = super.getNumberOfChunks();
        return (int)totalChunks;
    }

    @Override
    public String getFilePath() {
        return this.filePath;
    }

    @Override
    public FileInputStream getReadStream(String md5AndMimeType) throws FileNotFoundException {
        return super.getReadStream(md5AndMimeType);
    }

    @Override
    public boolean prepareFileOutputStream(String md5AndMimeType) {
       return super.prepareFileOutputStream(md5AndMimeType);
    }

    @Override
    public TransferableContentItemStatus closeOutputStream(Context context, long chunkNumber, String md5AndMime) {
        TransferableContentItemStatus status = super.closeOutputStream(context, chunkNumber, md5AndMime);
        // The gallery refresh runs after the stream is closed, whatever status the close returned.
        TransferHandlerUtils.refreshGallery(context, md5AndMime);
        return status;
    }

    @Override
    public TransferableContentItemStatus writeStreamToSocket(FileInputStream fileReadStream, long chunkNumber, int sizeOfSegment, String md5AndMimeType, ZMQ.Socket loadListener, EventCallback eventCallback) {
        final TransferableContentItemStatus status = super.writeStreamToSocket(fileReadStream, chunkNumber, sizeOfSegment, md5AndMimeType, loadListener, eventCallback);
        return status;
    }

    @Override
    public TransferableContentItemStatus writeChunksFromSocket(Context context, byte[] bytesRead) {
        final TransferableContentItemStatus status = super.writeChunksFromSocket(context,bytesRead);
        return status;
    }
}
