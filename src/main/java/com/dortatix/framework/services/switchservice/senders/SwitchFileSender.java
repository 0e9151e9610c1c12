/*
 * Streams a queue of files to a peer over one TCP socket, one item at a time, and waits for a
 * 4-byte acknowledgement after each item before queuing the next. Callers must call getItemCount
 * first, which rebuilds all session state and totals per type the amounts FilesLister reports.
 * They then register one promise per type with setPromise, set the port with initSender, and
 * execute run. run connects, turns FilesLister's per-type file lists into mSendItems and drives
 * them through mPromiseGetData: nextItem posts an item, the onNext handler sends it, and each
 * acknowledged send calls nextItem again, so the queue advances only on success. Per-type promises
 * receive "initiated" and "progress" events and are resolved with an error-code ordinal when the
 * session ends.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.Context;

import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.FileSwitchItem;
import com.dortatix.framework.services.switchservice.items.FileType;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * SwitchFileSender
 * Goals:
 * Send files to the other side - read from the FilesLister, send it, while targetReceiver is taking it
 *
 *
 */
public class SwitchFileSender extends SwitchSender implements Runnable {
    /**
     * Milliseconds, used both as the connect timeout and as the socket read timeout, so an ack
     * that does not arrive within 30 seconds makes getResponseCode return null.
     */
    public static final int CLIENT_SOCKET_TIMEOUT = 30000;
    /**
     * Bytes read from a file and written to the socket in each pass of socketWrite's loop, with a
     * flush after every pass.
     */
    public static final int BUFFER_SIZE = 32768;

    /**
     * Set by initSender(Promise, JSONObject, int) and combined with mTargetAddress in
     * connectToSocket, so it must be set before run.
     */
    public int mPortNumber = 0;
    public Socket mSocket = null;
    // delivers the items to send, one at a time
    public Promise mPromiseGetData;
    /**
     * Queue of JSON entries with size, path, amount and type, filled by prepareSendItems and read
     * in order by nextItem through mCurrentItemIndex.
     */
    public JSONArray mSendItems;
    /**
     * Cleared by stop(); once false, sendFilesToSocket skips every further item, so nothing is
     * written after the socket is closed.
     */
    public boolean mRun = true;
    /**
     * Only read for the log line in sendFilesToSocket.
     */
    public int mCountOfChunks = 0;
    public String mTargetAddress;


    /**
     * Index of the next mSendItems entry to post; nextItem advances it before posting.
     */
    public int mCurrentItemIndex = 0;
    public BufferedOutputStream mOS;
    public BufferedInputStream mIS;
    /**
     * Per-type channel for "initiated" and "progress" events and the final result; it is created
     * by initSender, so setPromise must come after getItemCount.
     */
    public HashMap<String, Promise> mPromises;
    /**
     * Per-type totals of the "amount" values reported by FilesLister, summed in getItemCount; used
     * as totalItems in the "initiated" event and by getCount.
     */
    public HashMap<String, Integer> mCount;
    /**
     * Per-type sum of the "amount" of acknowledged items; only types with a registered promise are
     * seeded with zero, and sendFilesToSocket treats an unseeded type as an error.
     */
    public HashMap<String, Integer> mTransferredCount;
    /**
     * sendFilesToSocket appends each ack result here, including null when no valid ack was read.
     */
    public List<SwitchErrorCode> mListOfResponse;

    /**
     * Type-to-file-list map from FilesLister, read once per run after the socket connects.
     */
    public Map<String, ArrayList<FileType>> mMeta;
    /**
     * Holds the instance returned by getInstance.
     */
    public static SwitchFileSender mSwitchFileSender = null;

    public SwitchFileSender(Context pContext, String pTargetAddress) {
        // The context argument is not stored; only the target address is kept.
        mTargetAddress = pTargetAddress;
    }

    /***
     * getInstance - make public singleton instance
     * @param pContext
     * @param pTargetAddress
     * @return SwitchFileSender instance
     */
    public static SwitchFileSender getInstance(Context pContext, String pTargetAddress) {
        // Only the first call creates the instance, so the target address passed on later calls is
        // ignored while the instance exists.
        if (mSwitchFileSender == null) {
            mSwitchFileSender = new SwitchFileSender(pContext, pTargetAddress);

        }
        return mSwitchFileSender;
    }

    /***
     * initSender - sets the port of the target receiver
     * @param pPromise - not used
     * @param pJSONParams - not used
     * @param pPortNumber
     */
    @Override
    public void initSender(Promise pPromise, JSONObject pJSONParams, int pPortNumber) {
        mPortNumber = pPortNumber;
    }

    /***
     * getNextItem - not used by the file sender
     * @param pItemNumber
     * @param pJSONParams
     * @return a promise resolved with null
     */
    @Override
    public Promise getNextItem( int pItemNumber, JSONObject pJSONParams) {
        return Promise.resolved(null);
    }


    /***
     * getItemCount
     * @return count of file items
     */
    @Override
    public JSONArray getItemCount() {
        Logger.e("[SwitchFileSender] getItemCount start");
        // Resets the item index, data promise, promise map, counts and response list, so any
        // promise registered with setPromise before this call is dropped.
        initSender();
        JSONArray result = FilesLister.getInstance().getCount();
        for (int i=0;i< result.length(); i++) {
            try {
                JSONObject tmpJSONObject = result.getJSONObject(i);
                String type = tmpJSONObject.getString("type");
                JSONArray amount = tmpJSONObject.getJSONArray("data");
                if (!mCount.containsKey(type)) {
                    mCount.put(type, 0);
                }
                // Entries of the same type are summed, using only the first object of each "data"
                // array: amounts 3 and 4 for one type give 7. On a JSONException the entry is
                // logged and the loop moves on to the next one.
                mCount.put(type, amount.getJSONObject(0).getInt("amount") + mCount.get(type));
           } catch (JSONException ex) {
               Logger.e("[SwitchFileSender] getItemCount error" + ex.toString());
           }
        }
        Logger.e("[SwitchFileSender] getItemCount end, " + mCount.toString());
        return result;
    }

    /***
     * setPromise
     */
    @Override
    public void setPromise(String pType, Promise pPromise) {
        // A second call for the same type replaces the earlier promise; mPromises is null until
        // getItemCount has run.
        mPromises.put(pType, pPromise);
    }

    /***
     * run
     */
    @Override
    public void run() {
        Logger.e("[SwitchFileSender] started run");

        // When the connection fails, the promises are resolved with an error and nothing is sent.
        if (connectToSocket()) {
            // Files are listed only after the socket is up, and the progress counters are seeded
            // before the "initiated" events go out.
            mMeta = FilesLister.getInstance().getFiles();
            prepareSendItems();
            notifyInitiated();
        } else {
            resolveWithErrorCode( SwitchErrorCode.GENERAL_ERROR);
            Logger.e("[SwitchFileSender] could not connect to socket " + mPortNumber);
            return;
        }

        // Each posted item is sent from this handler; sendFilesToSocket calls nextItem after a
        // successful ack, which posts the next item and keeps the chain going.
        mPromiseGetData.onNext(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object value) {
                Logger.e("[SwitchFileSender] got items");
                FileSwitchItem value1 = (FileSwitchItem) value;
                sendFilesToSocket(value1);
                mCountOfChunks ++;
            }
        });
        // nextItem resolves mPromiseGetData once the queue is empty. This handler then builds a
        // closing item of type FINISHED and sends it like any file, so that the receiver's
        // FINISHED reply closes the session.
        mPromiseGetData.onFinish(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object value) {
                try {
                    // send something and then close
                    Logger.e("[SwitchFileSender] Finished sending, sending Finished");
                    JSONObject tmpDataObject = new JSONObject();
                    tmpDataObject.put("type", SwitchErrorCode.FINISHED);
                    // getTotalSent sums mTransferredCount, so with 5 and 2 acknowledged for two
                    // types the marker carries 7.
                    tmpDataObject.put("amount", getTotalSent());
                    // A size of 0 makes the total length written by getItemMetaBuffer cover only
                    // the header.
                    tmpDataObject.put("size", 0);
                    tmpDataObject.put("path", "");
                    FileSwitchItem tmpFileSwitchItem = new FileSwitchItem(tmpDataObject);

                    sendFilesToSocket(tmpFileSwitchItem);
                } catch (JSONException e) {
                    Logger.e("[SwitchFileSender] Exception while trying to send done " + e.toString());
                }
            }
        });
        // Starts the queue by posting the first entry; with no entries it resolves the data
        // promise at once.
        nextItem();
    }

    /**
     * notifyInitiated
     */
    private void notifyInitiated() {
        // Posts one event per registered type, shaped as
        // {"name":"initiated","data":{type:{"sentItems":0,"totalItems":n}}}, with n taken from
        // mCount; a type missing from mCount reports 0.
        Iterator it = mPromises.entrySet().iterator();
        while (it.hasNext()) {
            JSONObject tmpProgressPromiseObject = new JSONObject();
            JSONObject tmpProgressData = new JSONObject();
            String type = (String)((Map.Entry)it.next()).getKey();
            try {
                tmpProgressData.put(type, new JSONObject());
                tmpProgressData.getJSONObject(type).put("sentItems", 0);
                tmpProgressData.getJSONObject(type).put("totalItems", getCount(type));
                tmpProgressPromiseObject.put("name",  "initiated");
                tmpProgressPromiseObject.put("data", tmpProgressData);
                mPromises.get(type).post(tmpProgressPromiseObject);
            } catch (JSONException e) {
                Logger.e("[SwitchFileSender] Exception while trying to post progress " + e.toString());
            }
        }

    }


    /**
     * notifyProgress
     */
    private void notifyProgress(JSONObject pJSONObject) {
        Logger.e("[SwitchFileSender] notifyProgress start");
        JSONObject tmpProgressData = new JSONObject();
        JSONObject tmpProgressPromiseObject = new JSONObject();
        try {
            String type = pJSONObject.getString("type");
            // totalItems here is the number of FileType entries listed for the type in mMeta,
            // while sentItems is the running sum of their amounts from mTransferredCount.
            int totalitems = mMeta.get(type).size();
            tmpProgressData.put(type, new JSONObject());
            tmpProgressData.getJSONObject(pJSONObject.getString("type")).put("sentItems", mTransferredCount.get(type));
            tmpProgressData.getJSONObject(pJSONObject.getString("type")).put("totalItems", totalitems);
            tmpProgressPromiseObject.put("name",  "progress");
            tmpProgressPromiseObject.put("data", tmpProgressData);
            Logger.e("[SwitchFileSender] notifyProgress event fired, " + tmpProgressData);
            // Posted only to the promise of the item's own type.
            mPromises.get(type).post(tmpProgressPromiseObject);
        } catch (JSONException e) {
            Logger.e("[SwitchFileSender] Exception while trying to post progress " + e.toString());
        }
    }

    /***
     * prepareSendItems - builds the list of items to send from the files meta
     */
    private void prepareSendItems() {
        Logger.e("[SwitchFileSender] prepareSendItems started");
        // Both are rebuilt on each run, so progress restarts at zero.
        mSendItems = new JSONArray();
        mTransferredCount = new HashMap<>();
        // initiate progress counters
        Iterator it = mPromises.entrySet().iterator();
        // Only types with a registered promise are queued, in the map's iteration order; within a
        // type, files keep the order of the mMeta list.
        while (it.hasNext()) {
            String type = (String)((Map.Entry)it.next()).getKey();
            JSONObject tmpJSONObject;
            if (!mTransferredCount.containsKey(type)) {
                mTransferredCount.put(type, 0);
            }
            try {
                ArrayList<FileType> tmpList = mMeta.get(type);
                Iterator tmpListIT = tmpList.iterator();
                while (tmpListIT.hasNext()) {
                    FileType next = (FileType) tmpListIT.next();
                    tmpJSONObject = new JSONObject();
                    tmpJSONObject.put("size", next.getSize());
                    tmpJSONObject.put("path", next.getAbsolutePath());
                    tmpJSONObject.put("amount", next.getAmount());
                    tmpJSONObject.put("type", type);
                    mSendItems.put(tmpJSONObject);
                }
            } catch (JSONException e) {
                Logger.e("[SwitchFileSender] Exception while trying to post progress " + e.toString());
            }
        }
        Logger.e("[SwitchFileSender] prepareSendItems finished, mSendItems: " + mSendItems);
    }

    /***
     * getTotalSent
     * @return total amount of items sent to the other side
     */
    private int getTotalSent() {
        Iterator it = mTransferredCount.entrySet().iterator();
        int result = 0;
        while (it.hasNext()) {
            result += (int) ((Map.Entry)it.next()).getValue();
        }
        return result;
    }


    /***
     * resolveWithErrorCode
     * @param pErrorCode
     */
    private void resolveWithErrorCode(SwitchErrorCode pErrorCode) {
        JSONObject tmpMessage = new JSONObject();
            try {
                // Receivers get the enum ordinal, the same numbering getResponseCode uses when it
                // decodes acks.
                tmpMessage.put("errorCode", pErrorCode.ordinal());
            } catch (JSONException e) {
                Logger.e("[SwitchFileSender] resolveWithErrorCode Exception in parsing JSON " + e.toString());
            }
        // The same message object is resolved into every registered promise.
        Iterator it = mPromises.entrySet().iterator();
        while (it.hasNext()) {
            ((Map.Entry<String, Promise>)it.next()).getValue().resolve(tmpMessage);
        }

    }

    /***
     * sendFilesToSocket - Handles socket with target
     * The target sends ack once it got the data
     */
    private void sendFilesToSocket(FileSwitchItem pItem) {
        JSONObject json;
        SwitchErrorCode result;
        // Serializes each write and its ack read, so the header, body and ack of two items never
        // interleave on the socket.
        synchronized (this) {
            // After stop(), items that are still posted are dropped without writing.
            if (!isStopped()) {
                Logger.e("[SwitchFileSender] sendFilesToSocket - writing sent item number " + mCountOfChunks);
                SwitchErrorCode tmpWriteResult = socketWrite(pItem);
                // wait for the target's ack of received files or failures
                result = (tmpWriteResult == SwitchErrorCode.OK) ? getResponseCode() : tmpWriteResult;
                // A FINISHED reply ends the session normally, whatever item was sent.
                if (result == SwitchErrorCode.FINISHED) {
                    // Go to clean and close
                    closeSocketAndFinish();
                } else if (tmpWriteResult != SwitchErrorCode.OK || result == null
                        || !mTransferredCount.containsKey(pItem.getMetaData().optString("type"))) {
                    // The write failed, no ack arrived, or the final marker was not answered
                    // with FINISHED: the session ends with an error.
                    closeSocketWithError(SwitchErrorCode.GENERAL_ERROR);
                } else {
                    // update progress
                    try {
                        json = pItem.getMetaData();
                        String type = json.getString("type");
                        // Progress is counted by each item's "amount", not by the number of items
                        // sent. A type that was not seeded in prepareSendItems ends the session
                        // with an error above.
                        mTransferredCount.put(type, (int)mTransferredCount.get(type) + json.getInt("amount"));
                        notifyProgress(json);
                    } catch (JSONException e) {
                        closeSocketAndFinish();
                        Logger.e("[SwitchFileSender] Exception while trying to parse " + e.toString());
                    }
                    // The next entry is requested only after progress is recorded, so a failed or
                    // unacknowledged item stops the queue.
                    nextItem();
                }
                Logger.e("[SwitchFileSender] sendFilesToSocket - got answer from target " + result);
                // Recorded on every path, including the finishing and error paths.
                mListOfResponse.add(result);
                mCountOfChunks ++;
            }
        }
    }

    /***
     * socketWrite - write item to socket
     * @param pItemToSend
     */
    private SwitchErrorCode socketWrite(FileSwitchItem pItemToSend) {
        FileInputStream tmpFileInputStream = null;
        SwitchErrorCode tmpFileSendingSuccess = SwitchErrorCode.OK;

        // combine item metaData
        byte[] tmpByteBuf = getItemMetaBuffer(pItemToSend);
        try {
            // send wrapped item to target
            Logger.e("[SwitchFileSender] socketWrite - Started writing file metaBuffer, bytes " + tmpByteBuf.length  + " Should be transferred");
            // The header is written and flushed before any file bytes, so the receiver can read
            // the lengths first.
            mOS.write(tmpByteBuf, 0, tmpByteBuf.length);
            mOS.flush();

            // For an item without a file only the header goes out, and OK is returned.
            if (pItemToSend.getFile() == null) {
                return tmpFileSendingSuccess;
            }
            Logger.e("[SwitchFileSender] socketWrite - Started writing file, bytes " + pItemToSend.getMetaData().get("size")   + " Should be transferred");

            // send item buffer to target
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;

            tmpFileInputStream = new FileInputStream(pItemToSend.getFile());
            long start = System.nanoTime();
            // read returns -1 at end of file; each chunk of up to BUFFER_SIZE bytes is written and
            // flushed at once.
            while ((count = tmpFileInputStream.read(buffer)) > 0) {
                long time = System.nanoTime() - start;

                start = System.nanoTime();
                mOS.write(buffer, 0, count);
                final long time1 = System.nanoTime() - start;
                start = System.nanoTime();
                mOS.flush();
                final long time2 = System.nanoTime() - start;

            }
        } catch (Exception ex) {
            Logger.e("[SwitchFileSender] socketWrite - Exception in writing items " + ex.toString());
            // Any failure, whether in the header write, opening the file or a chunk write, is
            // reported as GENERAL_ERROR, and the caller then closes with an error.
            tmpFileSendingSuccess = SwitchErrorCode.GENERAL_ERROR;
        } finally {
            try {
                // The file stream is closed on every path; a failure to close is only logged.
                if (tmpFileInputStream != null) {
                    tmpFileInputStream.close();
                }
            } catch (Exception ex2) {
                Logger.e("[SwitchFileSender] socketWrite - Exception in closing FileInputStream " + ex2.toString());
            }
        }
        return tmpFileSendingSuccess;
    }

    /***
     * closeSocketAndFinish - Happens when FINISHED event arrives
     */
    private void closeSocketAndFinish() {
        Logger.e("[closeSocketAndFinish] finished handling socket, closing");
        // The promises are resolved with OK only when the socket exists and is still open, and
        // only after close returns.
        if (mSocket != null) {
            if (!mSocket.isClosed()) {
                try {
                    stop();
                    mSocket.close();
                    resolveWithErrorCode(SwitchErrorCode.OK);
                } catch (Exception e) {
                    Logger.e("[closeSocketAndFinish] Exception while trying to close socket " + e.toString());
                }
            }
        }
    }


    /***
     * closeSocketWithError - stops the sender, closes the socket and resolves with pErrorCode
     */
    private void closeSocketWithError(SwitchErrorCode pErrorCode) {
        // Stopping first makes sendFilesToSocket ignore items posted later; the promises are
        // resolved even when closing fails.
        stop();
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (Exception e) {
            Logger.e("[closeSocketWithError] Exception while trying to close socket " + e.toString());
        }
        resolveWithErrorCode(pErrorCode);
    }

    /***
     * connectToSocket - to port mPortNumber
     * @return true if connected
     */
    private boolean connectToSocket() {
        boolean result = true;
        try {
            // Each call makes a fresh socket; the same timeout limits the connect and every later
            // read.
            mSocket = new Socket();
            mSocket.setReuseAddress(true);
            mSocket.connect(new InetSocketAddress(mTargetAddress, mPortNumber), CLIENT_SOCKET_TIMEOUT);
            mSocket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            // Writes on these buffered streams reach the network only on flush, which socketWrite
            // does after the header and after each chunk.
            mOS = new BufferedOutputStream(mSocket.getOutputStream());
            mIS = new BufferedInputStream(mSocket.getInputStream());
            Logger.e("[SwitchFileSender] connectToSocket - connected to:" + mTargetAddress + " in port:" + mPortNumber);
        } catch (Exception e) {
            // Any exception, including a connect timeout, gives false.
            result = false;
            Logger.e("[SwitchFileSender] connectToSocket - Failed connecting to:" + mTargetAddress + " in port:" + mPortNumber + " Exception: " + e.toString());
        }
        return result;
    }

    /***
     * getItemMetaBuffer - prepares the wrapped buffer - total size - size of metadata - metadata (byte array)
     * e.g. for 15 bytes metadata(header) and 1000 bytes for item(file)
     * 12 byte array: 8 bytes for 1027 (12+15+1000)
     *                 4 bytes for 15
     * byte array: 15 bytes of metadata
     * byte array: 1000 bytes of file content (not done in this method)
     * @param pItem
     * @return byte array ready for sending through socket
     */
    private byte[] getItemMetaBuffer(FileSwitchItem pItem) {

        // If encoding fails, the metadata stays empty and its length field is 0.
        byte[] itemBytes = new byte[0];
        JSONObject json = pItem.getMetaData();
        try {
            itemBytes = json.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("[SwitchFileSender] Exception during getItemMetaBuffer " + e.toString());
        }
        long itemSize = 0;
        try {
            // A missing "size" leaves itemSize at 0, so the total length covers only the header.
            itemSize = json.getLong("size");
        } catch (JSONException e) {
            Logger.e("[SwitchFileSender] Exception during getItemMetaBuffer " + e.toString());
        }
        byte[] sizeBytes = new byte[4]; // item metaData size
        byte[] sizeItem = new byte[8];  // total size
        long totalLength = itemBytes.length + sizeItem.length + sizeBytes.length + itemSize;
        // Little-endian: the 1027 in the method's example becomes 03 04 00 00 00 00 00 00.
        sizeItem[0] = (byte) (totalLength);
        sizeItem[1] = (byte) (totalLength >> 8);
        sizeItem[2] = (byte) (totalLength >> 16);
        sizeItem[3] = (byte) (totalLength >> 24);
        sizeItem[4] = (byte) (totalLength >> 32);
        sizeItem[5] = (byte) (totalLength >> 40);
        sizeItem[6] = (byte) (totalLength >> 48);
        sizeItem[7] = (byte) (totalLength >> 56);

        // Also little-endian: a 15-byte metadata length becomes 0F 00 00 00.
        sizeBytes[0] = (byte) (itemBytes.length);
        sizeBytes[1] = (byte) (itemBytes.length >> 8);
        sizeBytes[2] = (byte) (itemBytes.length >> 16);
        sizeBytes[3] = (byte) (itemBytes.length >> 24);

        // create single sized byte array
        byte[] result = new byte[sizeItem.length + sizeBytes.length + itemBytes.length];

        // The layout is the 8-byte total, then the 4-byte metadata length, then the metadata, so
        // the example yields a 27-byte array.
        System.arraycopy(sizeItem, 0, result, 0, sizeItem.length);
        System.arraycopy(sizeBytes, 0, result, sizeItem.length, sizeBytes.length);
        System.arraycopy(itemBytes, 0, result, sizeItem.length + sizeBytes.length, itemBytes.length);
        Logger.e("[SwitchFileSender] wrapped item to byte array");
        return result;
    }

    // stop current sender
    private void stop() {
        // Checked by sendFilesToSocket before each write.
        mRun = false;
    }

    // return true if sender has been stopped
    private boolean isStopped() {
        return !mRun;
    }

    /***
     * nextItem - get one item from mSendItems and continue to next item
     */
    private void nextItem() {
        Logger.e("[SwitchFileSender] nextItem start mCurrentItemIndex: " + mCurrentItemIndex + " , mSendItems length: " + mSendItems.length());
        // The index is advanced before posting, so if post runs the send handler and it calls
        // nextItem again, that call sees the next entry.
        if (mCurrentItemIndex < mSendItems.length()) {
            try {
                JSONObject tmpFileSwitchItemObject = (JSONObject) mSendItems.get(mCurrentItemIndex);
                FileSwitchItem tmpFileSwitchItem = new FileSwitchItem(tmpFileSwitchItemObject);
                mCurrentItemIndex++;
                mPromiseGetData.post(tmpFileSwitchItem);

            } catch (JSONException e) {
                Logger.e("[SwitchFileSender] nextItem failed to get next item: " + e);

            }
        } else {
            // With every entry taken, the data promise is resolved, which ends the item stream for
            // the onFinish handler registered in run.
            mPromiseGetData.resolve(null);
        }
    }

    /**
     * Shared reset used by getItemCount; it creates the maps and the promise that every other
     * method relies on.
     */
    private void initSender() {
        mCurrentItemIndex = 0;
        mPromiseGetData = new Promise();
        mPromises = new HashMap<>();
        mCount = new HashMap<>();
        mListOfResponse = new ArrayList<>();
        mRun = true;
        mCountOfChunks = 0;
        mCurrentItemIndex = 0;
    }

    /***
     * handleFileItemCount - maps each type of the getItemCount array to its data, also adding it to pTotalCount
     * @param pItemCountArray
     * @param pTotalCount
     * @return object of type to data
     */
    public static JSONObject handleFileItemCount(JSONArray pItemCountArray, JSONObject pTotalCount) {
        // Each entry's "data" array is stored under its type in both the result and pTotalCount,
        // replacing any earlier value, so for duplicate types the last one wins. Entries that fail
        // to parse are skipped silently.
        JSONObject result = new JSONObject();
        for (int i = 0; i< pItemCountArray.length(); i++) {
           try {
                JSONObject tmpJSONObject = null;
                tmpJSONObject = pItemCountArray.getJSONObject(i);
                String type = tmpJSONObject.getString("type");
               JSONArray data = tmpJSONObject.getJSONArray("data");
               result.put(type, data);
               pTotalCount.put(type, data);
           } catch (JSONException ex) {

           }

        }
        return result;
    }

    /***
     * getCount
     * @return number of items of all types
     */
    @Override
    public int getCount() {
        // Sums the per-type amounts from getItemCount: 3 for one type and 4 for another give 7.
        Iterator it = mCount.entrySet().iterator();
        int result = 0;
        while (it.hasNext()) {
            result += (int) ((Map.Entry)it.next()).getValue();
        }
        return result;
    }

    private int getCount(String pType) {
        // Unknown types count as 0, so notifyInitiated can report a type that FilesLister did not
        // return.
        if (mCount.containsKey(pType)) {
            return mCount.get(pType);
        } else {
            return 0;
        }
    }

    // getResponseCode from receiver target
    private SwitchErrorCode getResponseCode() {
        // Each ack is exactly 4 bytes; the loop keeps reading until all four have arrived or the
        // stream ends, since one read may return fewer bytes.
        byte[] codeBuffer = new byte[4];
        int read = 0;
        int currentRead = 0;
        SwitchErrorCode result = null;
        try {
            while ((currentRead = mIS.read(codeBuffer, read, codeBuffer.length - read)) != -1) {
                read += currentRead;
                if (read >= codeBuffer.length) {
                    break;
                }
            }
            // On end of stream the result stays null; a socket timeout or any other exception is
            // caught and also yields null.
            if ((currentRead != -1) && (read <= codeBuffer.length)) {
                // read bytes
                ByteBuffer bb = ByteBuffer.wrap(codeBuffer);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                // Little-endian, so bytes 02 00 00 00 give 2, which is taken as a SwitchErrorCode
                // ordinal; a value outside the enum throws, is logged and yields null.
                int ackCode = bb.getInt();
                result = SwitchErrorCode.values()[ackCode];
                Logger.e("[SwitchFileSender] getResponseCode got " + result);
            }
        } catch (Exception ex) {
            Logger.e("[SwitchFileSender] Exception in getRseponseCode " + ex.toString());
        }
        return result;
    }
}
