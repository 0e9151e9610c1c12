/*
 * Sends items from a subclass-supplied source to a remote host over a TCP socket, one framed item
 * at a time, and waits for a 4-byte reply after each. After initSender stores the result promise,
 * metadata and port, run connects, posts an "initiated" event and asks getNextItem for a promise.
 * Each event of that promise delivers one item to sendFilesToSocket, and its done value becomes a
 * final metadata-only item. Every send writes a length-prefixed frame built by wrapItem and reads
 * a code through getResponseCode. The sender then stops on FINISHED or on an error, or posts
 * progress otherwise; once mRun is cleared, later sends are skipped.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.Context;

import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * How it's work:
 * - Sending data from db
 * - Waiting for response_code from host
 *      - Continue or finish if needed
 *
 **/


public abstract class SwitchItemSender extends SwitchSender implements Runnable{

    /**
     * Milliseconds, used as both the connect timeout and the read timeout, so getResponseCode
     * waits at most 30 s per read before its failure path.
     */
    public static final int CLIENT_SOCKET_TIMEOUT = 30 * 1000;
    /**
     * Passed to getNextItem as its count argument; how many records make up one item is up to the
     * subclass.
     */
    public static final int BUFFER_COUNT_TO_TRANSFER = 500;
    /**
     * Replaced in run by the promise from getNextItem; the placeholder made in the constructor
     * only receives the listeners when connecting fails.
     */
    public Promise mPromiseGetData;
    public Context mContext = null;
    /**
     * Resolved with {errorCode} when the transfer ends, and posted with initiated and progress
     * events; resolveWithErrorCode and the notify methods call it without a null check.
     */
    public Promise mPromise;
    public JSONObject mMeta;

    public String mTargetAddress;
    public int mPortNumber = 0;
    public Socket mSocket = null;
    /**
     * Cleared by stop; once false, sendFilesToSocket skips writing and closeSocketWithError
     * returns without resolving.
     */
    public boolean mRun = true;
    /**
     * Running sum of the "amount" meta field of each item the host acknowledged with neither
     * FINISHED nor an error; reported as sentItems in progress events.
     */
    public int mTransferredCount = 0;

    /**
     * Every reply status in send order, including null when the read failed.
     */
    public List<SwitchErrorCode> mListOfResponse = new ArrayList<SwitchErrorCode>();
    /**
     * Incremented after each item event, even when a stopped sender wrote nothing; read here only
     * for logging.
     */
    public int mCountOfChunks = 0;
    public BufferedInputStream mIS;
    public BufferedOutputStream mOS;

    /**
     * Port and result promise are not set here, so initSender or setPromise must run before run.
     */
    public SwitchItemSender(Context context, String ip){
        mContext = context;
        mTargetAddress = ip;
        mPromiseGetData = new Promise(); //For the item reading
    }

    /**
     *  Stops the sender, closes the socket and resolves with OK
     **/
    private void closeSocketAndFinish() {
        Logger.e("[closeSocketAndFinish] finished handling socket, closing");
        // Acts only on an open socket; if close throws, the sender is already stopped but the
        // promise is left unresolved.
        if (mSocket != null && !mSocket.isClosed()) {
            try {
                stop();
                mSocket.close();
                resolveWithErrorCode(SwitchErrorCode.OK);
            } catch (Exception e) {
                Logger.e("[closeSocketAndFinish] Exception while trying to close socket " + e.toString());
            }
        }
    }

    /**
     *  Stops the sender, closes the socket and resolves with GENERAL_ERROR, once
     **/
    private synchronized void closeSocketWithError() {
        // Makes this a no-op after either close path, so the done handler's unconditional call
        // does not resolve a second time when FINISHED already arrived.
        if (isStopped()) {
            return;
        }
        stop();
        try {
            mSocket.close();
        } catch (Exception e) {
            Logger.e("[closeSocketWithError] Exception while trying to close socket " + e.toString());
        }
        // Reached even when close threw, so the error result is always reported on this path.
        resolveWithErrorCode(SwitchErrorCode.GENERAL_ERROR);
    }


    @Override
    public void initSender(Promise promise, JSONObject meta, int portNumber) {
        mPromise = promise;
        mMeta = meta;
        mPortNumber = portNumber;
    }

    /**
     *    Init sender:
     *      1 . connect to socket
     *      2 . notify initiated
     *      3 . start writing
     *      3 . Set promise on success/fail
     *      4 . listen to receiving an event
     **/

    @Override
    public void run() {
        Logger.e("[SwitchItemSender] started run");
        // On failure the result promise gets GENERAL_ERROR, and the listeners below are still
        // attached to the constructor's placeholder promise.
        if (connectToSocket()) {
            notifyInitiated();
            mPromiseGetData = getNextItem(BUFFER_COUNT_TO_TRANSFER, mMeta);
        } else {
            resolveWithErrorCode(SwitchErrorCode.GENERAL_ERROR);
            Logger.e("[SwitchItemSender] could not connect to socket " + mPortNumber);
        }

        mPromiseGetData.onEvent(new Promise.TriggerListener() {
            public void onTrigger(Object resolveValue) {
                Logger.e("[SwitchItemSender] got items");
                DatabaseSwitchItem toSend = (DatabaseSwitchItem) resolveValue;
                sendFilesToSocket(toSend);
                mCountOfChunks++;

            }
        });

        mPromiseGetData.done(new Promise.TriggerListener() {
            public void onTrigger(Object resolveValue) {
                try {
                    Logger.e("[SwitchItemSender] Finished sending, sending Finished");
                    DatabaseSwitchItem switchItem =
                            new DatabaseSwitchItem((JSONObject) resolveValue, new JSONObject());
                    sendFilesToSocket(switchItem);
                } catch (Exception e) {
                    Logger.e("[SwitchItemSender] Exception while trying to send done " + e.toString());
                }
                // If the host answered the final item with FINISHED, the sender is already stopped
                // and this returns at once; any other outcome resolves GENERAL_ERROR.
                closeSocketWithError();
            }
        });
    }

    @Override
    public void setPromise(String event, Promise promise){}

    public void setPromise(Promise promise) {
        mPromise = promise;
    }

    @Override
    public abstract Promise getNextItem(final int count, JSONObject meta);

    public abstract String getName();

    /**
     * Opening socket transfer to the remote client
     * write to socket -> write data
     *
     **/

    private boolean connectToSocket() {
        boolean status;

        try {
            mSocket = new Socket();
            mSocket.setReuseAddress(true);
            mSocket.connect(new InetSocketAddress(mTargetAddress, mPortNumber), CLIENT_SOCKET_TIMEOUT);
            mSocket.setSoTimeout(CLIENT_SOCKET_TIMEOUT);
            // Both streams are buffered, so socketWrite must flush before the reply is awaited, or
            // the bytes may never leave.
            mOS = new BufferedOutputStream(mSocket.getOutputStream());
            mIS = new BufferedInputStream(mSocket.getInputStream());
            Logger.e("[SwitchItemSender] connectToSocket - connected to:" + mTargetAddress + " in port:" + mPortNumber);
            status = true;
        } catch (Exception e) {
            Logger.e("[SwitchItemSender] connectToSocket - Failed connecting to:" + mTargetAddress + " in port:" + mPortNumber + " Exception: " + e.toString());
            // Any connect failure returns false; mSocket then holds a socket that never connected.
            status = false;
        }

        return status;
    }

    /**
     * Send single item to remote client using the socket.
     * @param item
     */
    private void sendFilesToSocket(DatabaseSwitchItem item) {
        // Holding the lock keeps one write-and-reply exchange at a time and ties the mRun check to
        // the close paths.
        synchronized(this) {
            if(!isStopped()) {
                Logger.e("[SwitchItemSender] sendFilesToSocket - writing sent item number " + mCountOfChunks);
                socketWrite(item);
                // The branch below rests on the host's reply alone, not on the result of
                // socketWrite.
                SwitchErrorCode status = getResponseCode();
                // A null status from a failed read, or an error reply, ends the transfer with an
                // error.
                if (status == SwitchErrorCode.FINISHED) {
                    closeSocketAndFinish();
                } else if (status == null || status == SwitchErrorCode.GENERAL_ERROR) {
                    closeSocketWithError();
                } else {
                    try {
                        // Each item the host acknowledged must carry "amount"; if it is missing,
                        // the JSONException path closes as finished and resolves OK.
                        mTransferredCount += item.getMetaData().getInt("amount");
                        notifyProgress(item.getMetaData());
                    } catch (JSONException e) {
                        closeSocketAndFinish();
                        Logger.e("[SwitchItemSender] Exception while trying to parse " + e.toString());
                    }
                }
                Logger.e("[SwitchItemSender] sendFilesToSocket - got answer from target " + status);

                mListOfResponse.add(status);
            }
        }
    }

    /**
     * Writing to socket
     * @param item item
     * @return OK, or GENERAL_ERROR if writing failed
     */

    private SwitchErrorCode socketWrite(DatabaseSwitchItem item) {

        byte[] toSend = wrapItem(item);
        SwitchErrorCode status = SwitchErrorCode.OK;
        try {
            int i;
            int bufferSize = 8192;
            Logger.e("[SwitchItemSender] socketWrite - Started writing bytes " + toSend.length + " Should be transferred");

            // Writes whole 8192-byte slices while more than 8192 remain, leaving 1 to 8192 bytes
            // for the last write: 20000 bytes go as 0–8192, 8192–16384, then 3616 from 16384,
            // while exactly 8192 skips the loop.
            for (i = 0; toSend.length - i > bufferSize; i = i + bufferSize) {
                Logger.e("[SwitchItemSender] socketWrite - write bytes " + i + " " + (i + bufferSize));
                mOS.write(toSend, i, bufferSize);
                mOS.flush();
            }

            Logger.e("[SwitchItemSender] socketWrite - write bytes " + i + " " + (toSend.length));
            mOS.write(toSend, i, toSend.length - i);
            mOS.flush();

        } catch (Exception e){
            Logger.e("[SwitchItemSender] socketWrite - Exception in writing items " + e.toString());
            status = SwitchErrorCode.GENERAL_ERROR;
        }
        return status;
    }


    @Override
    public abstract int getCount();

    @Override
    public abstract JSONArray getItemCount();
    /**
     *
     *  This method wraps the item as: total size, meta size (both little-endian ints),
     *  then the meta bytes and the data bytes
     *
     **/
    private byte[] wrapItem(DatabaseSwitchItem item) {

        // With these empty defaults, an encoding failure yields a header-only frame with totalSize
        // 8 and metaSize 0.
        byte[] metaBuf = new byte[0];
        byte[] dataBuf = new byte[0];

        try {
            metaBuf = item.getMetaData().toString().getBytes("utf-8");
            dataBuf = item.getData().toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("[SwitchItemSender] Exception during wrapItem " + e.toString());
        }

        int metaSize = metaBuf.length;
        int dataSize = dataBuf.length;

        // The total includes the two 4-byte headers, so 20 meta bytes and 100 data bytes give 128.
        int totalSize = Integer.SIZE / 8 * 2 + dataSize + metaSize;
        byte[] ret = new byte[totalSize];

        // Low byte first: 128 is written as 0x80, 0, 0, 0, so the host must read both headers as
        // little-endian.
        ret[0] = (byte) totalSize;
        ret[1] = (byte) (totalSize >> 8);
        ret[2] = (byte) (totalSize >> 16);
        ret[3] = (byte) (totalSize >> 24);

        ret[4] = (byte) metaSize;
        ret[5] = (byte) (metaSize >> 8);
        ret[6] = (byte) (metaSize >> 16);
        ret[7] = (byte) (metaSize >> 24);

        // Meta starts right after the header at offset 8 and data at 8 + metaSize, for example at
        // offset 28 after 20 meta bytes.
        System.arraycopy(metaBuf, 0, ret, 8, metaSize);
        System.arraycopy(dataBuf, 0, ret, 8 + metaSize, dataSize);
        Logger.e("[SwitchItemSender] wrapped item to byte array");

        return ret;
    }

    /**
     * Getting response from the remote client
     * can be: - continue - finished - error
     *
     * The response is a little-endian int holding the ordinal of a SwitchErrorCode
     */

    private SwitchErrorCode getResponseCode() {
        SwitchErrorCode status = null;
        boolean run = true;
        byte[] buf = new byte[4];
        int size;
        int run_times = 0;

        try {
            do {
                // A read may return fewer bytes than asked, so the offset run_times advances until
                // all 4 arrive; end of stream at any point leaves status null.
                size = mIS.read(buf, run_times, 4 - run_times);
                if (size == -1) {
                    break;
                }
                run_times += size;
            } while (run_times < 4);

            if (size == -1 || run_times > 4) {
                run = false;
            }

            if (run) {
                ByteBuffer bb = ByteBuffer.wrap(buf);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                int response = bb.getInt();
                // The int indexes SwitchErrorCode by declaration order, so bytes 2, 0, 0, 0 select
                // values()[2]; an out-of-range value or a read timeout throws, is caught below and
                // yields null.
                status = SwitchErrorCode.values()[response];
                Logger.e("[SwitchItemSender] getResponseCode got " + status);

            }


        } catch (Exception e) {
            Logger.e("[SwitchItemSender] Exception in getRseponseCode " + e.toString());
        }

        return status;
    }

    /***
     * Resolving promise and pass the error code for errors handling on upper layer
     * @param errorCode
     ***/
    private void resolveWithErrorCode(SwitchErrorCode errorCode) {
        JSONObject details = new JSONObject();
        try {
            // The upper layer receives the ordinal as well, so reordering SwitchErrorCode changes
            // what both the host replies and this result mean.
            details.put("errorCode", errorCode.ordinal());
            Logger.e("[resolveWithErrorCode] notifying done of: " + getName());

        } catch (JSONException e) {
            Logger.e("[SwitchItemSender] resolveWithErrorCode Exception in parsing JSON " + e.toString());
        }

        mPromise.resolve(details);
    }

    private void notifyInitiated() {

        //e = {name: "initiated", data: {<name>: {sentItems: 0, totalItems: ""}}}

        JSONObject data = new JSONObject();
        JSONObject event = new JSONObject();
        try {
            // Keyed by getName(), whereas progress events are keyed by the item's meta "type".
            data.put(getName(), new JSONObject());
            data.getJSONObject(getName()).put("sentItems", 0);
            data.getJSONObject(getName()).put("totalItems", getCount());
            event.put("name", "initiated");
            event.put("data", data);
            mPromise.post(event);
        } catch (JSONException e) {
            Logger.e("[SwitchItemSender] Exception while trying to post progress " + e.toString());
        }
    }

    /***
     * Notifying front end with progress
     *
     * @param meta meta details
     ***/

    private void notifyProgress(JSONObject meta) {
        //e = {name: "progress", data: {<type>: {sentItems: "", totalItems: ""}}}

        JSONObject data = new JSONObject();
        JSONObject event = new JSONObject();
        try {
            // If the meta has no "type", this throws, and the progress event is skipped and only
            // logged.
            data.put(meta.getString("type"), new JSONObject());
            data.getJSONObject(meta.getString("type")).put("sentItems", mTransferredCount);
            data.getJSONObject(meta.getString("type")).put("totalItems", getCount());
            event.put("name", "progress");
            event.put("data", data);
            mPromise.post(event);
        } catch (JSONException e) {
            Logger.e("[SwitchItemSender] Exception while trying to post progress " + e.toString());
        }
    }

    /***
     * Marks the sender as stopped, so no further items are sent
     ***/

    private void stop(){
        // Every read and write of mRun happens under this object's lock, directly in the
        // synchronized methods or through closeSocketAndFinish, which is reached only from inside
        // sendFilesToSocket.
        mRun = false;
    }

    /***
     * Whether the sender was stopped
     ***/

    private boolean isStopped(){
        return !mRun;
    }
}
