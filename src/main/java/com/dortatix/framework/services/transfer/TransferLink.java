/*
 * Runs both ends of a ZeroMQ link that moves content items between two devices on a LAN. The
 * receiving end binds a PULL socket on linkServerPort and a PUSH socket on the next port. A pool
 * thread then reads frames, splits off a 38-character header of hex type, chunk indicator and
 * uuid, hands each uuid's chunks to a TransferHandler kept in receivingItemsMap, and answers each
 * finished item or batch on the feedback socket. The sending end connects PUSH and PULL sockets to
 * those two ports and groups a transfer event's items by type. It sends each group as one batched
 * array frame or item by item, while a feedback thread turns the receiver's answers into
 * transferResult events. Both ends report to callers through Promise emitters carrying named JSON
 * events, and a close event or a received close control item stops the loops and releases the
 * sockets.
 */
package com.dortatix.framework.services.transfer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dortatix.framework.services.transfer.handlers.ContactHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandler;
import com.dortatix.framework.services.transfer.handlers.TransferHandlerUtils;
import com.dortatix.framework.services.transfer.handlers.WallpaperHandler;

import app.res.ids.promise.Promise;
import app.common.util.log.Logger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links two devices over LAN with push/pull sockets and transfers content items between them.
 */
public class TransferLink {

    /**
     * Used for the Wi-Fi system service when reading the local address, and passed to every
     * handler that writes or checks received items.
     */
    public final Context mContext;

    /**
     * The one details object that startLinkServerOverLAN fills with type, address and port;
     * getLinkDetails hands out this same instance.
     */
    public final TransferLinkDetails serverLinkDetails = new TransferLinkDetails();
    /**
     * Maps the uuid of each item still being received to its handler. It is created lazily by
     * getReceivingItemHandler, and an entry is removed when the item's end chunk arrives or its
     * batch has been written.
     */
    public ConcurrentHashMap<String, TransferHandler> receivingItemsMap;

    /**
     * At most one feedback thread exists; initTargetFeedbackThread creates it only while this is
     * null, and closeSockets sets it back to null.
     */
    public Thread targetFeedbackThread;
    /**
     * Uuids whose reception failed on this end or was reported failed by the other end. It is
     * created lazily by addItemToErrorSet, and this code never removes entries, so later chunks of
     * a listed uuid keep being dropped.
     */
    public HashSet<String> errorItemsSet;
    /**
     * Status recorded by the receive loop for each failed uuid, read back when that uuid's end
     * chunk arrives; only the receive loop thread touches it.
     */
    public final HashMap<String, TransferableContentItemStatus> errorItemsStatus = new HashMap<>();
    /**
     * Volatile because the close handlers clear it from other threads while the feedback loop
     * reads it between receives.
     */
    public volatile boolean targetFeedbackThreadKeepRunning;
    /**
     * Cache of the sending end's sockets keyed by their tcp address string, filled by getSocket
     * and emptied by closeSockets.
     */
    public HashMap<String, ZMQ.Socket> sockets;
    /** The link server receives on this port and sends its feedback on the next one. */
    public static int linkServerPort = 5555;

    /**
     * Only stores the context; sockets, maps and threads are all created later, on first use.
     */
    public TransferLink(Context context) {
        mContext = context;

        targetFeedbackThread = null;
        targetFeedbackThreadKeepRunning = false;
    }


    /**
     * Chunk indicators carried in the message header.
     */
    public enum ChunkIndicator {
        /**
         * The receiver compares each constant's name with the header's second character, so every
         * name must stay a single character.
         */
        B,  // [ first chunk with the item metadata ]
        D,  // [ data chunk ]
        E,  // [ end of item ]
        A,  // [ batched array of items ]
        L,  // [ data chunk ]
        V;  // [ ignored chunk ]
    }


    /**
     * Reflects the server address only after startLinkServerOverLAN has returned, because that
     * method fills the object at its end.
     */
    public TransferLinkDetails getLinkDetails() {
        return serverLinkDetails;
    }


    /**
     * Note: Currently supports only LAN connections
     */
    public Promise startLinkServer(TransferLinkConnectionType[] preferredTypes) {
        Logger.debug("[TransferLink] (startLinkServer)");

        // Find the most preferred supported connection type
        TransferLinkConnectionType linkServerType = null;

        // An empty preference list means LAN; with a non-empty list LAN is chosen only if listed,
        // so for example {BLUETOOTH} alone would leave the type null.
        if (preferredTypes.length == 0)
            linkServerType = TransferLinkConnectionType.LAN;

        // LAN is the only type this loop can pick, so the order of the preferences does not
        // matter.
        for (TransferLinkConnectionType type : preferredTypes) {
            if (TransferLinkConnectionType.LAN == type)
                linkServerType = type;
        }

        // Rejected at once, without opening any socket.
        if (linkServerType == null) {
            Promise aPromise = new Promise();
            aPromise.reject("None of the preferred types are supported");
            return aPromise;
        }

        // Start a server on the chosen interface
        Promise startPromise = null;
        // Reached only with LAN chosen, so the LAN server is the one that starts.
        startPromise = startLinkServerOverLAN();

        return startPromise;
    }


    /**
     * Only the LAN type is accepted; any other type gets a promise that is already rejected.
     */
    public Promise linkDevice(final TransferLinkDetails linkDetails) {
        Promise connectionPromise;

        // Checked before any thread or context is created.
        if (TransferLinkConnectionType.LAN != linkDetails.type) {
            Promise aPromise = new Promise();
            aPromise.reject("Only LAN connection is currently supported");
            return aPromise;
        }
        connectionPromise = linkDeviceOverLAN(linkDetails);
        return connectionPromise;
    }


    /**
     * Returns at once; a new thread creates the link's context, installs the listener for caller
     * events and emits ready. Each later transfer or close event runs in the listener, on whatever
     * thread triggers it.
     */
    private Promise linkDeviceOverLAN(final TransferLinkDetails dataDetails) {

        final Promise linkDevicePromise = new Promise();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every socket that getSocket creates for this link comes from this context, so
                // the cached sockets in the sockets map all share it.
                final ZContext aktCtx = new ZContext();

                // The listener must be in place before ready is emitted, so a caller reacting to
                // ready can trigger events straight away.
                linkDevicePromise.setTriggerListener(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object payload) {
                        JSONObject objectPayload = (JSONObject) payload;

                        Promise transferPromise = null;

                        // optString yields an empty string when the payload has no name, which
                        // falls into the ignore branch below.
                        String eventName = objectPayload.optString("name");
                        if (eventName.equals("close")) {
                            Logger.info("[TransferLink] (transferPromise:close) ");
                            // Sends the close control item over the cached data socket; only after
                            // that send succeeds does the done listener release the sockets.
                            transferPromise = transferControl(aktCtx, dataDetails, objectPayload, linkDevicePromise);
                            transferPromise.fail(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object p) {
                                    Logger.info("[TransferLink] (transferPromise:close) Failed!!!!");
                                }
                            });
                            transferPromise.done(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object param) {
                                    Logger.info("[TransferLink] (transferPromise:close) Done!");
                                    // The sockets stay open until the control item has gone out,
                                    // because closing them first would drop the close command.
                                    closeSockets();
                                }
                            });
                            return;
                        }

                        // Any event other than close or transfer is ignored here.
                        if (!eventName.equals("transfer"))
                            return;

                        // Sends the payload's notification array to the other device; results also
                        // come back as transferResult events from the feedback thread.
                        transferPromise = transferAsSource(aktCtx, dataDetails, objectPayload, linkDevicePromise);
                        transferPromise.fail(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object p) {
                                Logger.info("[TransferLink] (transferPromise) Failed!!!!");
                            }
                        });
                        transferPromise.done(new Promise.TriggerListener() {
                            @Override
                            public void onTrigger(Object param) {
                                Logger.info("[TransferLink] (transferPromise) Done!");
                            }
                        });
                    }
                });

                // A JSONException from put is swallowed, so a ready event is always emitted even
                // if building it failed.
                JSONObject readyEvent = new JSONObject();
                try {
                    readyEvent.put("name", "ready");
                    readyEvent.put("data", new JSONObject());
                } catch (JSONException jsonException) {
                }

                // Tells the caller the link thread is set up and events can be triggered.
                linkDevicePromise.emit(readyEvent);
            }
        }).start();

        return linkDevicePromise;
    }



    /**
     * Binds the receiving and the feedback sockets on the LAN and starts the receive loop.
     *
     * @return Promise - emitter for the events of the link server.
     */
    private Promise startLinkServerOverLAN(){

        // Binding happens on the calling thread, so a port already in use fails here, before any
        // promise is returned.
        Logger.debug("[TransferLink] (startLinkServerOverLAN):");
        final Promise emitter = new Promise();

        // Owns both server sockets; closing it on the receive thread releases the ports.
        final ZContext zContext = new ZContext();

        // Source devices push item frames to this socket.
        final ZMQ.Socket inSocket = zContext.createSocket(SocketType.PULL);
        String address = "tcp://*:" + linkServerPort;
        inSocket.bind(address);
        // With a 10000 ms receive timeout, recv returns null about every 10 seconds when idle, and
        // the loop just waits again.
        inSocket.setReceiveTimeOut(10000);
        // Wakes the receive loop, which then closes the sockets: they may only be used on its thread
        final ZMQ.CancellationToken closing = inSocket.createCancellationToken();

        // Feedback answers go out on linkServerPort + 1; with 5555 that is 5556, where the
        // source's feedback PULL socket connects.
        final ZMQ.Socket outSocket = zContext.createSocket(SocketType.PUSH);
        address = "tcp://*:" + (linkServerPort + 1);

        outSocket.bind(address);

        // Lets the caller stop the server by triggering a close event; only the name close is
        // acted on.
        emitter.setTriggerListener(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object param) {
                JSONObject objectParam = (JSONObject) param;
                String eventName = objectParam.optString("name");

                // The sockets are not closed here, because they may only be used on the receive
                // thread; cancelling the token makes that thread close them.
                if (eventName.equals("close")) {
                    Logger.info("[TransferLink] (startLinkServerOverLAN) On Close");
                    // Wakes a recv blocked on the token so the loop ends at once instead of after
                    // the receive timeout.
                    closing.cancel();
                    targetFeedbackThreadKeepRunning = false; // stop waiting on target feedback
                }
            }
        });

        JSONObject readyEvent = new JSONObject();
        try {
            readyEvent.put("name", "ready");
            readyEvent.put("data", new JSONObject());
        } catch (JSONException jsonException) {
        }
        // Emitted before the receive loop is submitted and before serverLinkDetails is filled.
        emitter.emit(readyEvent);

        // A one-element array so the anonymous Runnable can change the counter; it names the
        // threads Transfer 1, Transfer 2 and so on as the loop resubmits itself.
        final int[] threadsCount = {1};

        // The receive loop runs on a pool thread and resubmits itself after an exception
        ExecutorService threadPool = initThreadPool(2);
        // Two threads let a resubmitted loop start while the old run is still unwinding; the break
        // after each resubmit means only one loop reads the socket at a time.
        threadPool.execute(new Runnable() {

            @Override
            public void run() {

                // The counter is incremented on every run, so each resubmitted loop gets a new
                // name.
                String transferThreadName = "Transfer" + ' ' + threadsCount[0]++;
                Thread.currentThread().setName(transferThreadName);
                int counter = 0;
                // Nothing in this code interrupts the thread, so the loop ends only through the
                // close return or the break in the catch.
                while (!Thread.currentThread().isInterrupted()) {

                    try {
                        String itemStr = "[TransferLink] (startLinkServerOverLAN) recv at " + System.currentTimeMillis() ;
                        // Blocks until a frame, the receive timeout or a cancel. A cancel from the
                        // close listener ends the wait with an exception that the catch treats as
                        // a normal close.
                        byte[] msg = inSocket.recv(0, closing);
                        counter += 1;
                        Logger.debug( "[TransferLink] (startLinkServerOverLAN) recv " + (counter) + " done at:" + System.currentTimeMillis());
                        // A null frame means the receive timeout ran out; the counter was already
                        // increased for it.
                        if (msg == null) {
                            Logger.debug("[TransferLink] (startLinkServerOverLAN) recv null continue");
                            continue;
                        }
                        // Header: type (1 hex char), chunk indicator (1 char), uuid (36 chars)
                        String uuid_and_chunkID = new String(Arrays.copyOf(msg, 38));
                        // Arrays.copyOf pads with zero bytes if the frame is shorter than 38. The
                        // first character is parsed as one hex digit, so type is 0 to 15, and a
                        // non-hex character throws and restarts the loop through the catch; for
                        // example a header starting with "aB" gives type 10 and indicator B.
                        int type = Integer.parseInt(uuid_and_chunkID.substring(0, 1), 16);
                        String chunkIndicator = uuid_and_chunkID.substring(1, 2);

                        String itemContent = "";
                        // The text after the header is decoded only for metadata chunks or JSON
                        // types; other data chunks keep an empty itemContent and are passed on as
                        // raw bytes.
                        if (ChunkIndicator.B.name().equals(chunkIndicator) || TransferHandlerUtils.isJsonType(type)) {
                            itemContent = new String(msg).substring(38);
                        }

                        // Control items are checked before the V and error-set checks; a control
                        // item whose content is not close falls through and is handled like any
                        // other item.
                        if (type == Transfer.SupportedTypes.Control.ordinal()) {
                            Logger.debug("[TransferLink] Recieved Control item:" + itemContent);

                            // The command is the whole text after the 38-character header.
                            if (itemContent.equals("close")) {
                                JSONObject jObjEvent = new JSONObject();
                                jObjEvent.put("name", "close");
                                // Triggering the close event runs the same close handling as a
                                // caller's close: the token is cancelled and the feedback flag
                                // cleared.
                                emitter.trigger(jObjEvent);
                                // Closed on this thread, the one that owns the sockets, before the
                                // promise resolves, so the ports are free once a listener sees the
                                // resolve.
                                zContext.close();
                                emitter.resolve(null);
                                return;
                            }
                        }


                        // The 36 characters after type and indicator; with a short frame, padding
                        // zero bytes become part of this string.
                        String uuid = uuid_and_chunkID.substring(2);
                        String logMsg = "[TransferLink] (startLinkServerOverLAN) Handling uuid: " +  uuid + " Chunk: " + chunkIndicator + " Type: " + type + " Thread: " + Thread.currentThread().getName();
                        // V chunks are dropped without any response or change to the maps.
                        if (ChunkIndicator.V.name().equals(chunkIndicator)) {
                            Logger.debug("[TransferLink] (startLinkServerOverLAN) Ignoring current chunk: " + chunkIndicator);
                            continue;
                        }

                        boolean isArray = false;
                        // An A chunk carries a whole JSON array of items of one type in a single
                        // frame.
                        if (ChunkIndicator.A.name().equals(chunkIndicator)) {
                            isArray = true;
                        }

                        // errorItemsSet stays null until the first failure, so the null check
                        // skips this block until then.
                        if (errorItemsSet !=null && errorItemsSet.contains(uuid)) {
                            // Only the end chunk of a failed item is answered, so the source gets
                            // one result per item rather than one per dropped chunk.
                            if (ChunkIndicator.E.name().equals(chunkIndicator)) {
                                // Last chunk of a failed item, respond to client with the item's error status
                                TransferableContentItemStatus errorStatus = errorItemsStatus.get(uuid);
                                sendItemArrivedResponse(outSocket, type, ChunkIndicator.E,
                                        errorStatus != null ? errorStatus : TransferableContentItemStatus.GeneralError, uuid, null);
                            }
                            Logger.info("[TransferLink] (startLinkServerOverLAN) map of ERROR contains this UUID - IGNORING!: ");
                            continue;
                        }

                        TransferHandler handler;
                        TransferableContentItemStatus itemArrivedStatus;

                        // If no stream was opened by this point it should be the first chunk
                        boolean isFirstChunk = (handler = getReceivingItemHandler(uuid)) == null;
                        if (isFirstChunk) {
                            // For a single item this only prepares the handler and stores it; for
                            // an array it also writes every item before returning.
                            itemArrivedStatus = handleFirstChunk(uuid, type, itemContent, isArray, emitter);

                            // An array is finished in one frame, so it is answered at once with
                            // every uuid it lists, not only the header uuid.
                            if (isArray) {
                                // An accepted array was handled, respond to client
                                try {
                                    // Parsed again from the same text handleFirstChunk used; if
                                    // that fails only the answer is skipped, and the status is
                                    // still checked below.
                                    JSONArray itemsArray = new JSONArray(itemContent);
                                    ArrayList<String> uuids = getUUIDsFromArray(itemsArray);
                                    sendItemArrivedResponse(outSocket, type, ChunkIndicator.A, itemArrivedStatus, uuid, uuids);
                                } catch (JSONException e) {
                                    Logger.info("[TransferLink] (startLinkServerOverLAN) parsing batched data as array failed ");
                                }
                            }
                        } else {
                            // Later chunks go to the stored handler, which writes data, finishes
                            // the file or writes a non-streamed item depending on the indicator.
                            itemArrivedStatus = handleReceivedItem(handler, chunkIndicator, msg, emitter);
                            // The end chunk finishes the item, so its answer is sent and its
                            // handler removed; a later frame with the same uuid would start a new
                            // item.
                            if (ChunkIndicator.E.name().equals(chunkIndicator)) {
                                // This means this is the last chunk for the current active item
                                sendItemArrivedResponse(outSocket, type, ChunkIndicator.E, itemArrivedStatus, uuid, null);
                                removeUuidItemFromMap(uuid);
                            }
                        }

                        // Handle possible server side item arrived status
                        if (itemArrivedStatus != null) {
                            // Only these two statuses count as failure; other statuses returned
                            // here leave the uuid active.
                            boolean generalErrorOrMissingPermission = itemArrivedStatus == TransferableContentItemStatus.GeneralError ||
                                    itemArrivedStatus == TransferableContentItemStatus.MissingPermission;

                            if (generalErrorOrMissingPermission) {
                                Logger.info( "[TransferLink] (startLinkServerOverLAN) Item arrived error status: " + itemArrivedStatus.name() + " item: " + itemContent);
                                // Handler is null for a first chunk, so writing is stopped only
                                // for items that were already streaming.
                                if (handler != null) {
                                    // Make sure to stop any writing action
                                    handler.setShouldStopWritingChunks(true);
                                }


                                // Recorded so the remaining chunks are skipped and the end chunk
                                // is answered with this status.
                                addItemToErrorSet(uuid);
                                errorItemsStatus.put(uuid, itemArrivedStatus);
                                // After an end chunk the handler has already left the map, so this
                                // then finds nothing; for a failed data chunk it deletes the
                                // partial media file.
                                removeItemFromTargetDevice(uuid);
                            }
                        }
                    } catch (Exception e) {
                        // The close's cancellation is no failure (and JeroMQ's toString throws for it)
                        if (closing.isCancellationRequested()) {
                            // Runs for both the caller's close and the cancelled recv: the sockets
                            // are released on their own thread.
                            zContext.close();
                            // The close ends once the ports are free, so the server can open again at once
                            emitter.resolve(null);
                        } else {
                            // Any other exception, such as a malformed header or a JSON failure,
                            // is logged and the loop restarts.
                            Logger.info("[TransferLink] (startLinkServerOverLAN) Exception: " + e);
                            // Resubmits this same Runnable, which gets the next thread name; the
                            // break below ends the current run so two loops never read together.
                            threadPool.execute(this);
                        }
                        break;
                    }
                }
            }
        });

        // getIpAddress packs the IPv4 address into an int whose lowest byte is the first octet.
        WifiInfo connectionInfo = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String hostAddress;
        try {
            hostAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(connectionInfo.getIpAddress()).array()).getHostAddress();
        } catch (UnknownHostException e) {
            // Rejects the emitter, but the receive loop already started keeps running, and the
            // address is left empty.
            emitter.reject(null);
            Logger.info("[TransferLink] (startLinkServerOverLAN) Failed to get ipAddress " + e);
            hostAddress = "";
        }
        // Filled last, so getLinkDetails reports the server only after this method returns.
        serverLinkDetails.type = TransferLinkConnectionType.LAN;
        serverLinkDetails.address = hostAddress;
        serverLinkDetails.port = linkServerPort;
        return emitter;
    }



    /**
     * Starts the thread that listens to the target device feedback and emits a transfer result
     * event for each received feedback.
     */
    private void initTargetFeedbackThread(final ZMQ.Socket inSocket, final Promise emitter) {

        // A second call while a thread exists does nothing, so the socket and emitter passed then
        // are ignored and the first thread keeps its own.
        if (targetFeedbackThread == null) {
            targetFeedbackThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The flag is read between receives; since getSocket gives the PULL socket a
                    // 10 second timeout, a stop is noticed within about one timeout.
                    while (targetFeedbackThreadKeepRunning) {
                        try {
                            String type, chunkIndicator, uuidsStr;
                            // Null on timeout, and the check below skips it.
                            byte[] feedbackAsBytes = inSocket.recv(0);
                            // A usable answer needs more than type, indicator and status, so at
                            // least one uuid character must follow them.
                            if (feedbackAsBytes == null || feedbackAsBytes.length <= 3) {
                                continue;
                            }
                            String feedbackStr = new String(feedbackAsBytes);
                            // Type and indicator are read only for the log line; every answer
                            // leads to the same transferResult event.
                            type = feedbackStr.substring(0, 1);
                            chunkIndicator = feedbackStr.substring(1, 2);
                            // The status is one decimal digit at index 2.
                            String statusStr = feedbackStr.substring(2, 3);
                            TransferableContentItemStatus status;
                            try {
                                // The digit indexes TransferableContentItemStatus.values(); a
                                // digit outside the enum or a non-digit becomes GeneralError
                                // instead of dropping the answer.
                                status = TransferableContentItemStatus.values()[Integer.parseInt(statusStr)];
                            } catch (Exception e) {
                                Logger.info("[TransferLink] (initTargetFeedbackThread-run) failed to parse status, sending as GeneralError, Exception: " + e);
                                status = TransferableContentItemStatus.GeneralError;
                            }

                            uuidsStr = feedbackStr.substring(3);
                            // Splits on commas and whitespace, matching sendItemArrivedResponse;
                            // "aA2u1, u2" gives status values()[2] and uuids u1 and u2.
                            String[] array = uuidsStr.split("[\\s,]+");
                            ArrayList<String> uuids = new ArrayList<>(Arrays.asList(array));

                            Logger.debug("[TransferLink] (initTargetFeedbackThread-run) received feedback type:" + type + " chunkIndicator:" + chunkIndicator + " status:" + statusStr + " uuidsStr:" + uuidsStr);
                            // One transferResult event goes to the caller's emitter for every
                            // answer, with one entry per uuid.
                            sendTransferResultEvent(emitter, uuids, status);
                        } catch (Exception e) {
                            // A parse failure skips only this answer; the loop keeps going.
                            Logger.info("[TransferLink] (initTargetFeedbackThread-run) failed to parse target device response: " + e);
                        }
                    }
                }
            });
            Logger.info("[TransferLink] (initTargetFeedbackThread) starting feedback thread");
            // Set before start so the loop's first check already sees true.
            targetFeedbackThreadKeepRunning = true;
            targetFeedbackThread.start();
        }
    }


    /**
     * A fixed pool keeps its threads until shut down, and this code never shuts it down.
     */
    private ExecutorService initThreadPool(int tempThreadPoolSize) {
        //Creates a thread pool that reuses a fixed number of threads
        return Executors.newFixedThreadPool(tempThreadPoolSize);
    }


    /**
     * Writes a data chunk to the given socket.
     */
    public boolean writeNextChunk(ZMQ.Socket outSocket, byte[] data) {
        // A null socket reports failure instead of throwing, so the handler's stream callback can
        // pass whatever socket it has.
        if (outSocket != null) {
            // Flag 2 is ZeroMQ's SNDMORE, so data frames are parts of a multipart message that the
            // next send with flag 0, the end chunk from writeLastChunk, completes.
            return outSocket.send(data, 2);
        } else {
            return false;
        }
    }


    /**
     * Never returns null: a null socket, a timeout or an exception all give an empty array, which
     * callers must expect.
     */
    public byte[] readNextChunk(ZMQ.Socket inSocket) {

        // A null socket skips the receive entirely and falls through to the empty result.
        if (inSocket != null) {

            try {
                // Blocks up to the socket's receive timeout, 10 seconds for PULL sockets from
                // getSocket.
                byte[] receivedChunk = inSocket.recv(0);
                if (receivedChunk != null) {
                    return receivedChunk;
                }
            } catch (Exception e) {
                Logger.info("[TransferLink] (readNextChunk) Exception, failed to read next chunk " + e);
            }
        }
        // An empty array rather than null; substring calls on it throw, as in
        // handleResponseFromTargetDevice.
        return new byte[0];
    }


    /**
     * Handles the first chunk of an accepted item or of an accepted batched array.
     */
    private TransferableContentItemStatus handleFirstChunk(String uuid, int type, String itemContent, boolean isArray, Promise emitter) {
        // Stays GeneralError whenever parsing or writing throws, and the receive loop then marks
        // the uuid as failed.
        TransferableContentItemStatus itemArrivedStatus = TransferableContentItemStatus.GeneralError;
        // Arrays and single items take different paths because an array is written completely here
        // while a single item is only prepared.
        if (isArray) {
            try {
                // Received an accept array status.
                TransferHandler arrayHandler;
                JSONArray newJSONArray;
                // The numeric type from the header indexes the enum; a value past its last
                // constant throws and ends in GeneralError.
                Transfer.SupportedTypes contentType = Transfer.SupportedTypes.values()[type];
                newJSONArray = new JSONArray(itemContent);
                Logger.info("[TransferLink] (handleFirstChunk) ARRAY Accepted: " + newJSONArray.toString());
                // One handler covers every item in the array.
                arrayHandler = TransferHandlerUtils.getMatchingHandlerForArray(contentType, newJSONArray);

                // This will write the accepted array synchronously.
                receivingItemsMap.put(uuid, arrayHandler);
                // The map holds the handler only while this write runs on the receive thread; the
                // write returns the array's final status.
                itemArrivedStatus = arrayHandler.writeContentItem(mContext);

                // Removed right away so the array uuid never stays active; the end chunk path is
                // not used for arrays.
                removeUuidItemFromMap(uuid);

                // The itemsArrived event carries the received array itself, since no single item
                // JSON exists.
                sendItemsArrivedEvent(null, newJSONArray, itemArrivedStatus, emitter);

            } catch (Exception e) {
                Logger.info("[TransferLink] (handleFirstChunk) Exception Failed to convert accepted byte array to JSONArray: " + itemContent);
            }
        } else {
            try {
                // Received an accept item status. Expecting Json item.
                TransferHandler handler;
                // Must be a JSON object; the empty content of a non-B chunk for an unseen uuid
                // throws here.
                JSONObject newJSONObject = new JSONObject(itemContent);

                // Picks the handler from the item's JSON; prepareReceivedItem treats a null
                // handler as unable to write.
                handler = TransferHandlerUtils.getMatchingHandler(mContext, newJSONObject);
                // For streamed items this also opens the output file, so the file exists before
                // any data chunk arrives.
                boolean canWriteItem = prepareReceivedItem(handler);

                // Returned before the map put, so the uuid has no handler; the loop then lists it
                // as failed and removeItemFromTargetDevice finds nothing to delete.
                if (!canWriteItem) {
                    // Respond client with missing permission status
                    return TransferableContentItemStatus.MissingPermission;
                }
                // From here the uuid's later chunks find this handler through
                // getReceivingItemHandler.
                receivingItemsMap.put(uuid, handler);
                Logger.info("[TransferLink] (handleFirstChunk) ITEM Accepted: " + newJSONObject.toString());
                // A missing status field counts as 1, and a 1 is only logged: the item is still
                // accepted with Ok.
                int curItemStatus = newJSONObject.optInt("status", 1);

                if (curItemStatus == 1) {
                    Logger.info("[TransferLink] (handleFirstChunk) Current accepted item has status ERROR: " + itemContent);
                }
                // Always assume that the item was Ok on this point
                itemArrivedStatus = TransferableContentItemStatus.Ok;
            } catch (Exception e) {
                Logger.info("[TransferLink] (handleFirstChunk) Exception Failed to handle first chunk: " + itemContent);
            }
        }

        return itemArrivedStatus;
    }



    /**
     * Returns GeneralError when nothing applies: an exception, a streamed item without path or
     * output stream, or an indicator other than D, L or E for a streamed item.
     */
    private TransferableContentItemStatus handleReceivedItem(TransferHandler handler, String chunkIndicator, byte[] data, Promise emitter) {

        // Default for every branch that sets no status.
        TransferableContentItemStatus status = TransferableContentItemStatus.GeneralError;
        try {

            // The path matters only for streamed items; others leave it null.
            String filePath = handler.shouldReadFromSocket() ? handler.getFilePath() : null;


            // Items that are not read from the socket are written in one go
            if (!handler.shouldReadFromSocket()) {
                status = handler.writeContentItem(mContext);
                sendItemsArrivedEvent(handler.getItemJsonObject(), null, status, emitter);
            } else if (filePath != null && handler.getDataOutputStream() != null) {
                // D and L are both treated as data chunks.
                if (ChunkIndicator.D.name().equals(chunkIndicator) || ChunkIndicator.L.name().equals(chunkIndicator)) {
                    // got a data chunk
                    status = handler.writeChunksFromSocket(mContext, data);
                } else if (ChunkIndicator.E.name().equals(chunkIndicator)) {
                    // A wallpaper item's finished file goes to setWallpaper; other handlers close
                    // the output stream, passing the expected size and the path.
                    if (handler instanceof WallpaperHandler) {
                        status = ((WallpaperHandler) handler).setWallpaper(mContext, filePath);
                        Logger.info("[TransferLink] (handleReceivedItem) WallpaperHandler is setting... status: " + status);
                    } else {
                        status = handler.closeOutputStream(mContext, handler.getSize(), filePath);
                        Logger.info("[TransferLink] (handleReceivedItem) file is saving... status: " + status);
                    }
                    // Reported only on the end chunk, so one itemsArrived event goes out per
                    // streamed item, not per data chunk.
                    sendItemsArrivedEvent(handler.getItemJsonObject(), null, status, emitter);
                }
            }
        } catch (Exception e) {
            Logger.info("[TransferLink] (handleReceivedItem) Exception: " + e);
            status = TransferableContentItemStatus.GeneralError;
        }
        return status;
    }

    /**
     * True only if a handler exists and either reads nothing from the socket, or has write
     * permission and prepared its output stream; any exception gives false.
     */
    private boolean prepareReceivedItem(TransferHandler handler) {

        // False covers a null handler, so a failed handler lookup is reported as MissingPermission
        // by handleFirstChunk.
        boolean canPrepare = false;

        try {
            if (handler != null) {
                // Only streamed items need the permission check and an open stream before data
                // arrives.
                if (handler.shouldReadFromSocket()) {
                    boolean hasPermission = handler.hasWritePermission(mContext);
                    if (hasPermission) {
                        canPrepare = handler.prepareFileOutputStream(handler.getFilePath());
                    } else {
                        Logger.info("[TransferLink] (prepareReceivedItem) missing permission for received item");
                    }
                } else {
                    // Written in one go at its last chunk, where the handler checks its permission
                    canPrepare = true;
                }
            }
        } catch (Exception e) {
            Logger.info("[TransferLink] (prepareReceivedItem) Exception: " + e);
        }
        return canPrepare;
    }


    /**
     * Sends the status with SNDMORE and the uuid with flag 0, so both arrive as one two-part
     * message; only the second send's result is returned.
     */
    private boolean sendStatusResponse(ZMQ.Socket outSocket, byte[] statusAsBytes, byte[] uuidAsBytes) {
        outSocket.send(statusAsBytes, 2);
        // Append the uuid
        return outSocket.send(uuidAsBytes, 0);
    }


    /**
     * Expects receivingItemsMap to exist; its callers run after getReceivingItemHandler, which
     * creates it.
     */
    private boolean removeUuidItemFromMap(String uuid) {
        // An empty or unknown uuid returns false without touching the map.
        if (uuid != null && uuid.length() >0 && receivingItemsMap.containsKey(uuid)) {
            TransferHandler handler = receivingItemsMap.remove(uuid);
            if (handler != null) {
                return true;
            }
        }

        return false;
    }



    /**
     * Expects one decimal status digit followed by the uuid; an empty read makes substring throw,
     * which is logged and ignored.
     */
    private void handleResponseFromTargetDevice(TransferHandler handler, ZMQ.Socket sourceSocket) {
        try {
            // readNextChunk gives an empty array on timeout, which the catch below absorbs.
            String itemArrivedResponse = new String(readNextChunk(sourceSocket));
            // First char is StatusResponse, remaining is uuid itself.
            String statusStr = itemArrivedResponse.substring(0, 1);
            String uuidStr = itemArrivedResponse.substring(1);
            // The digit indexes the status enum, so "3" followed by a uuid gives values()[3].
            TransferableContentItemStatus status = TransferableContentItemStatus.values()[Integer.parseInt(statusStr)];
            Logger.info("handleErrorResponseFromTargetDevice status: " + statusStr + ", uuid: " + uuidStr);
            // A failed item is marked and its handler told to stop, so no further chunks of it are
            // written.
            if (status == TransferableContentItemStatus.GeneralError||
                    status == TransferableContentItemStatus.MissingPermission) {
                addItemToErrorSet(uuidStr);
                handler.setShouldStopWritingChunks(true);
            }
        } catch (Exception e) {
            Logger.info("[TransferLink] (handleResponseFromTargetDevice) failed to handle response from target device " + e);
        }
    }


    /**
     * Runs after the close control item was sent, releasing everything the sending side opened.
     */
    private void closeSockets() {
        // The feedback loop sees this only after its current recv returns, up to its 10 second
        // timeout.
        targetFeedbackThreadKeepRunning = false; // stop waiting on target feedback
        if (sockets != null) {
            for(Map.Entry<String, ZMQ.Socket> entry : sockets.entrySet()) {
                ZMQ.Socket socketValue = entry.getValue();
                // Null values are skipped, though getSocket never stores null.
                if (socketValue != null) {
                    socketValue.close();
                }
            }
            // Cleared so the next getSocket creates fresh sockets rather than returning closed
            // ones.
            sockets.clear();
        }
        // Cleared so a later transfer's initTargetFeedbackThread builds and starts a new thread.
        targetFeedbackThread = null;
    }


    /**
     * Wraps handleControlItem so its resolve or reject reaches the caller through a new promise.
     */
    private Promise transferControl(ZContext aktCtx, final TransferLinkDetails dataDetails, JSONObject sourceObject, Promise emitter) {
        Logger.debug("[TransferLink] (transferControl) handleItemPromise Socket:" + "tcp://" + dataDetails.address + ":" + dataDetails.port);
        Promise  ctrlPromise = new Promise();
        // The event name is sent as the command, and the link thread calls this only for close.
        String controlCMD = sourceObject.optString("name");
        // Reuses the cached PUSH socket for the data port, so the control item follows any item
        // frames already queued on it.
        Promise controlItemPromise = handleControlItem(controlCMD, getSocket(aktCtx, "tcp://" + dataDetails.address + ":" + dataDetails.port, true));
        controlItemPromise.done(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object param) {
                Logger.debug("[TransferLink] (transferControl) controlItemPromise succeeded");
                ctrlPromise.resolve(param);
            }
        });
        controlItemPromise.fail(new Promise.TriggerListener() {
            @Override
            public void onTrigger(Object param) {
                Logger.debug("[TransferLink] (transferControl) controlItemPromise failed to handle " + controlCMD);
                ctrlPromise.reject(param);
            }
        });
        return ctrlPromise;
    }


    /**
     * The command goes as one complete frame, so the receiver reads it as the content after the
     * header.
     */
    private Promise handleControlItem(String ctrlCmd, ZMQ.Socket outSocket) {

        Logger.info("[TransferLink] (handleControlItem) Sending control item to target:" + ctrlCmd);
        Promise promise = new Promise();

        // The type is the Control constant's ordinal as hex, the indicator B and the content the
        // command; the receiver checks the type before anything else.
        byte[] ctrlItemsAsBytes = TransferHandlerUtils.getCombinedByteArray(
                Integer.toHexString(Transfer.SupportedTypes.Control.ordinal()), "00000000-0000-0000-0000-000000000000", ChunkIndicator.B.name(), ctrlCmd);

        // Resolves with true or rejects with false depending only on whether the send call
        // succeeded.
        if (outSocket.send(ctrlItemsAsBytes, 0)) {
            promise.resolve(true);
        } else {
            promise.reject(false);
        }
        return promise;
    }


    /**
     * Each item's or array's done and fail listeners settle the same returned promise. If
     * notification is missing or yields no groups, the loop never runs and nothing here settles
     * it.
     */
    private Promise transferAsSource(ZContext aktCtx, final TransferLinkDetails dataDetails, JSONObject sourceObject, Promise emitter) {

        Promise transferAsSrcPromise = new Promise();

            ConcurrentHashMap <Transfer.SupportedTypes, JSONArray> currentDeviceItems = null;
            // Each group holds items of one type, so each type can be sent either batched or one
            // by one.
            currentDeviceItems = groupJSONArrayByTypes(sourceObject.optJSONArray("notification"));

            // iterate over all  types of data
            for (final Transfer.SupportedTypes contentType : currentDeviceItems.keySet()) {

                // socket for sending the items
                ZMQ.Socket outSocket = getSocket(aktCtx, "tcp://" + dataDetails.address + ":" + dataDetails.port, true);

                // The feedback address is the data port plus one, matching the server's outSocket
                // bind.
                String targetFeedbackAdderess = "tcp://" + dataDetails.address + ":" + (dataDetails.port + 1);
                // Cached per address, so every type shares one feedback socket and one feedback
                // thread.
                ZMQ.Socket targetFeedbackSocket = getSocket(aktCtx, targetFeedbackAdderess, false);

                // start target response thread
                initTargetFeedbackThread(targetFeedbackSocket, emitter);

                // The group for this type is never null, because the grouping creates an array
                // before adding items.
                JSONArray jsonArray = currentDeviceItems.get(contentType);
                boolean batchTransfer = false;
                // HandlerMapping gives the handler class for the type; a type without one is
                // skipped.
                Class<?> clazzHandler = TransferHandlerUtils.HandlerMapping.get(contentType);
                try {
                    // The continue stays inside the for loop, so only this type is skipped.
                    if (clazzHandler == null) {
                        Logger.info("[TransferLink] (transferAsSource) handler is null for contentType: " + contentType + " Skipping!");
                        continue;
                    }
                    // Invoked with a null receiver, so canTransferBatches must be a static method;
                    // any reflection failure leaves batchTransfer false and the items go one by
                    // one.
                    Method canTransferBatchesMethod = clazzHandler.getMethod("canTransferBatches");
                    // If a certain item can't transfer in a batch chunk, it will be transferred sequentially.
                    batchTransfer = (Boolean) canTransferBatchesMethod.invoke(null);
                } catch (Exception e) {
                    Logger.info("[TransferLink] (transferAsSource) failed to get canTransferBatches method" + e);
                }

                // The whole group goes in one A frame, and the receiver writes and answers it in
                // one go.
                if (batchTransfer) {
                    // Resolving here means the array frame was handed to the socket; the
                    // receiver's result comes later through the feedback thread.
                    Promise handleSentArrayPromise = sendArrayToTarget(jsonArray, contentType, outSocket);
                    handleSentArrayPromise.done(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object param) {
                            Logger.debug("[TransferLink] (transferAsSource) handleSentArrayPromise onDone");
                            transferAsSrcPromise.resolve(null);
                        }
                    });
                    handleSentArrayPromise.fail(new Promise.TriggerListener() {
                        @Override
                        public void onTrigger(Object param) {
                            transferAsSrcPromise.reject(null);
                        }
                    });

                } else {
                    // Iterate over items and send them one by one
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        try {

                            // A non-object entry throws, and the catch below skips only that
                            // entry.
                            final JSONObject contentItem = jsonArray.getJSONObject(i);

                            // Sends the item's metadata, data and end chunks on the shared socket,
                            // one item after another.
                            Promise handleItemPromise = sendItemToTarget(contentItem, outSocket);
                            // A resolved item promise also resolves the shared promise, even when
                            // it carries the uuid of a failed end chunk.
                            handleItemPromise.done(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object param) {
                                    transferAsSrcPromise.resolve(null);
                                }
                            });

                            // Rejections come from a stream error or an exception while sending.
                            handleItemPromise.fail(new Promise.TriggerListener() {
                                @Override
                                public void onTrigger(Object param) {
                                    Logger.debug("[TransferLink] (transferAsSource) handleItemPromise failed to handle " + contentItem);
                                    transferAsSrcPromise.reject(null);
                                }
                            });
                            Logger.debug("contentItem: " + contentItem.toString());

                        } catch (Exception e) {
                            Logger.info("[TransferLink] (transferAsSource) failed to handle item " + e);

                        }
                    }
                }
            }
        return transferAsSrcPromise;
    }

    /**
     * Writes the last chunk for the current uuid.
     */
    private String[] writeLastChunk(int type, String uuid, ZMQ.Socket outSocket) {
        // The end chunk has no content, only type, uuid and the E indicator.
        byte[] chunkAsBytes = TransferHandlerUtils.getCombinedByteArray(Integer.toHexString(type), uuid, ChunkIndicator.E.name(), null);
        boolean res = false;

        // A null socket sends nothing and the item is reported as GeneralError.
        if (outSocket != null) {
            // Append last chunk indicator
            res = outSocket.send(chunkAsBytes, 0);
        }
        // Reflects only whether the frame was handed to the socket, not whether the other device
        // stored the item.
        TransferableContentItemStatus status = res ? TransferableContentItemStatus.Ok : TransferableContentItemStatus.GeneralError;

        // Tuple of uuid, status ordinal as text and E, which the callers in sendItemToTarget read
        // by index.
        return new String[]{uuid, String.valueOf(status.ordinal()), ChunkIndicator.E.name()};
    }

    /**
     * Resolves with a list holding the uuid when the end frame failed and with null on success. It
     * rejects on a stream error or an exception, and nothing settles it when no handler matches.
     */
    private Promise sendItemToTarget(JSONObject item, final ZMQ.Socket outSocket) {

        final Promise sendItemPromise = new Promise();

        try {


            // optString gives an empty string when the item has no uuid, and that empty value is
            // then used in the header.
            final String uuid = item.optString("uuid");

            final ArrayList<String> uuids = new ArrayList<>();
            uuids.add(uuid);

            Logger.info("[TransferLink] (SendItemToTarget) ITEM to send: " + item.toString());
            // getInt throws for a missing type, so the catch rejects with null.
            final int currentSenderType = item.getInt("type");

            // Send item metaData in the chunk with ChunkIndicator B to prepare client stream.
            // Create the combined byte array of UUID + content
            byte[] itemJsonAsArray = TransferHandlerUtils.getCombinedByteArray(Integer.toHexString(currentSenderType), uuid, ChunkIndicator.B.name(), item.toString());

            Logger.info("[TransferHandler] (writeStreamToSocket) sending B");

            // A failed metadata send is only logged; the data and end chunks are still sent.
            boolean ok = outSocket.send(itemJsonAsArray, 0);
            if (!ok) {
                Logger.info("[TransferHandler] (writeStreamToSocket) send B failed!");
            }

            // Chosen from the same item JSON the receiver will use to pick its own handler.
            TransferHandler handler = TransferHandlerUtils.getMatchingHandler(mContext, item);

            // With no matching handler only the metadata chunk has gone out and nothing here
            // settles the promise.
            if (handler != null) {

                // Streamed items send their data through the callback; others go straight to the
                // end chunk.
                if (handler.shouldWriteToSocket()) {
                    // The callbacks run from inside writeStreamToSocket and write to the same
                    // outSocket.
                    TransferHandler.EventCallback eventCallback = new TransferHandler.EventCallback() {
                        @Override
                        public void onChunkAvailable(byte[] readBytes, int readBytesSize) {
                            // And now write until last chunk
                            writeNextChunk(outSocket, readBytes);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            Logger.info("[TransferLink] (SendItemToTarget) onError: " + errorMsg);
                            sendItemPromise.reject(uuids);
                        }

                        @Override
                        public void onDone(TransferableContentItemStatus statusTargetOK) {
                            // we are done
                            String[] returnedTuple = writeLastChunk(currentSenderType, uuid, outSocket);
                            // The tuple's second entry is the send status as an ordinal string.
                            String statusTarget = returnedTuple[1];
                            String chunkIndicatorRet = returnedTuple[2];
                            Logger.info("[TransferLink] (SendItemToTarget) onDone chunkIndicator: " + chunkIndicatorRet);
                            // The third entry of writeLastChunk's tuple is always E.
                            if (chunkIndicatorRet.equals(ChunkIndicator.E.name())) {
                                int statusCode = Integer.parseInt(statusTarget);
                                // Holds the uuid when the end frame failed and is null when it was
                                // sent.
                                ArrayList<String> emptyList = statusCode != TransferableContentItemStatus.Ok.ordinal() ? uuids : null;
                                sendItemPromise.resolve(emptyList);
                            }
                        }
                    };


                    // The handler reads its file from the path, passing the size, type and uuid,
                    // and reports each chunk, an error or completion through the callback.
                    handler.writeStreamToSocket(handler.getReadStream(handler.getFilePath()), handler.getSize(), currentSenderType, uuid, outSocket, eventCallback);
                } else {
                    // Write last chunk
                    String[] returnedTuple = writeLastChunk(currentSenderType, uuid, outSocket);
                    // Same status handling as the streamed case: the uuid list on failure, null on
                    // success.
                    String statusStr = returnedTuple[1];
                    int statusCode = Integer.parseInt(statusStr);
                    if (statusCode != TransferableContentItemStatus.Ok.ordinal()) {
                        sendItemPromise.resolve(uuids);
                    } else {
                        sendItemPromise.resolve(null);
                    }
                }
            }
        } catch (Exception e) {
            Logger.info("[TransferLink] (handleSentItem) Exception: " + e);
            sendItemPromise.reject(null);
        }

        return sendItemPromise;
    }


    /**
     * Sends the whole array as one A frame. It rejects with the uuid list on an exception, and
     * otherwise the finally block resolves with the list.
     */
    private Promise sendArrayToTarget(JSONArray jsonArray, Transfer.SupportedTypes contentType, final ZMQ.Socket outSocket) {


        // Stays null only if getUUIDsFromArray itself throws.
        ArrayList<String> uuids = null;

        Promise sendArrPromise = new Promise();

        // Set once the failure was reported, so the array is not resolved afterwards
        boolean failed = false;

        try {
            // Uuids are gathered before sending so both rejection and resolve can report them.
            uuids = getUUIDsFromArray(jsonArray);
            // Contact items get extra fields added to the same array before it is serialized and
            // sent.
            if (contentType.equals(Transfer.SupportedTypes.Contacts)) {
                ContactHandler.AddContactsFields(mContext, jsonArray);
            }
            Logger.info("[TransferLink] (handleSentArray) ARRAY " + jsonArray.length() + ":items to send: " + jsonArray.toString());
            byte[] itemsArrayAsBytes = null;
            // The frame's header uses the first item's uuid, which the receiver uses as the
            // array's key and echoes back with all uuids; an empty array makes getJSONObject(0)
            // throw and the promise rejects with an empty list.
            itemsArrayAsBytes = TransferHandlerUtils.getCombinedByteArray(
                    Integer.toHexString(contentType.ordinal()),
                    jsonArray.getJSONObject(0).getString("uuid"),
                    ChunkIndicator.A.name(), jsonArray.toString());


            // One frame with flag 0, since the array has no data chunks.
            boolean ok = outSocket.send(itemsArrayAsBytes, 0);
            Logger.info("[TransferLink] (handleSentArray) array sent waiting for response " + ok);
            if (!ok) {
                sendArrPromise.reject(uuids);
            }
        } catch (Exception e) {
            // Setting failed keeps the finally block from resolving a promise this branch has
            // already rejected.
            sendArrPromise.reject(uuids);
            failed = true;
            Logger.info("[TransferLink] (handleSentArray) Exception: " + e);
            return sendArrPromise;

        } finally {
            // Runs on every path; it resolves with the uuids unless the exception branch set
            // failed.
            if (!failed) {
                sendArrPromise.resolve(uuids);
            }
        }

        return sendArrPromise;

    }


    /**
     * For example "3E2" followed by a uuid gives the list 3, E, 2 and the uuid.
     */
    private ArrayList<String> parseItemArrivedResponse(byte[] itemArrivedRes) {
        ArrayList<String> errorResponse = null;

        // Null for a missing or empty answer, so callers must tell null from an empty list.
        if (itemArrivedRes == null || itemArrivedRes.length == 0) {
            return errorResponse;
        }

        // Decoded with the platform default charset, the same one the server uses when encoding.
        String itemArrivedStr = new String(itemArrivedRes);


        // The list stays empty on any parse failure, because all four substrings are taken before
        // anything is added; "0E" fails at the status substring.
        errorResponse = new ArrayList<>();
        try {
            // 0 is type
            String type = itemArrivedStr.substring(0, 1);
            // Next is <ChunkIndicator>
            String chunkIndicator = itemArrivedStr.substring(1, 2);
            // Next is <status>
            String statusStr = itemArrivedStr.substring(2, 3);
            // then <uuid> goes
            String uuidStr = itemArrivedStr.substring(3);

            errorResponse.add(type);
            errorResponse.add(chunkIndicator);
            errorResponse.add(statusStr);
            errorResponse.add(uuidStr);
        } catch (Exception e) {
            Logger.info("[TransferLink] (parseItemArrivedResponse) Exception: " + e);
        }
        return errorResponse;
    }


    /**
     * Creates the set on first use, so it stays null until the first failure.
     */
    private void addItemToErrorSet(String uuid) {
        // If the set does not exist yet we create it
        if (errorItemsSet == null) {
            errorItemsSet = new HashSet<>();
        }

        errorItemsSet.add(uuid);
    }


    /**
     * Get an existing socket connection with the EP or create and return new one
     */
    private ZMQ.Socket getSocket(ZContext aktCtx, String address, boolean isNonBlocking) {

        // Returns the cached socket for the address or creates one and caches it.
        ZMQ.Socket socket = null;

        // The cache is created on first use and survives closeSockets, which only empties it.
        if (sockets == null)
            sockets = new HashMap<>();

        // Looked up by address alone, so a cached socket is returned even if isNonBlocking differs
        // from the call that created it.
        if (sockets.containsKey(address)) {
            socket = sockets.get(address);

        } else {
            // True gives a PUSH socket for sending, false a PULL socket for feedback.
            socket = aktCtx.createSocket(isNonBlocking ? SocketType.PUSH : SocketType.PULL);
            socket.connect(address);
            // Only PULL sockets get the 10 second timeout, so their recv returns null instead of
            // blocking forever.
            if (!isNonBlocking) {
                // 10 seconds timeout
                socket.setReceiveTimeOut(10000);
            }
            // Cached only after connect, so a failed connect throws and leaves nothing in the
            // cache.
            sockets.put(address, socket);
        }
        return socket;
    }


    /**
     * Group the given array to JSON arrays which are mapped to their type.
     * @param jsonArray
     * @return Concurrent HashMap with the arrays belonging to each of the contentItem types
     */
    private ConcurrentHashMap<Transfer.SupportedTypes, JSONArray> groupJSONArrayByTypes(JSONArray jsonArray) {
        // Groups items of equal type in their original order; items of types 2, 5, 2 give a group
        // for type 2 with the first and third items and one for type 5 with the second.
        ConcurrentHashMap<Transfer.SupportedTypes, JSONArray> hashMap = new ConcurrentHashMap<>();

        try {
            // A null array gives an empty map, and transferAsSource then sends nothing.
            if (jsonArray == null)
                return hashMap;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject itemJson = jsonArray.getJSONObject(i);
                // The numeric type indexes SupportedTypes.values(), so 2 selects the enum's third
                // constant.
                Transfer.SupportedTypes type = Transfer.SupportedTypes.values()[itemJson.getInt("type")];

                // A new group is created only for the first item of each type.
                if (!hashMap.containsKey(type)) {
                    hashMap.put(type, new JSONArray());
                }
                hashMap.get(type).put(itemJson);
            }
        } catch (JSONException e) {
            // A JSON error ends the grouping, and only the groups built so far are returned.
            Logger.info("[TransferLink] (sortJSONArrayByTypes) Exception: " + e);

        }
        return hashMap;
    }


    /**
     * Items without a uuid are logged and left out, so the list can be shorter than the array; a
     * null array gives an empty list.
     */
    private ArrayList<String> getUUIDsFromArray(JSONArray jsonArray) {
        ArrayList<String> uuids = new ArrayList<>();

        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                // getString throws for a missing uuid, and the catch skips that index only.
                uuids.add(object.getString("uuid"));
            } catch (Exception e) {
                Logger.info("[TransferLink] (getUUIDsFromArray) failed to get uuid from index: " + i + " Exception: " + e);
            }
        }

        return uuids;
    }

    /**
     * Emits a transferResult event with the given status for each of the uuids.
     * @return false if there were no uuids or the event could not be built
     */
    public boolean sendTransferResultEvent(Promise resultEmitter, ArrayList<String> uuids, TransferableContentItemStatus itemsArrivedStatus) {

        JSONArray dataArr = new JSONArray();
        try {

            // Nothing is emitted for a null or empty list.
            if (uuids == null || uuids.size() == 0) {
                Logger.info("[TransferLink] (sendTransferResultEvent) Ignoring empty uuid!");
                return false;
            }

            for (String uuid : uuids) {
                JSONObject dataJson = new JSONObject();
                dataJson.put("uuid", uuid);
                // A null status is reported as GeneralError's ordinal, so every entry carries a
                // number.
                dataJson.put("transferStatus", itemsArrivedStatus != null ? itemsArrivedStatus.ordinal() : TransferableContentItemStatus.GeneralError.ordinal());
                // Append the current event details
                dataArr.put(dataJson);
            }

            Logger.info("[TransferLink] (sendTransferResultEvent) Sending event: " + dataArr.toString());

            // The event holds name transferResult and data, an array of objects each with uuid and
            // transferStatus.
            JSONObject aktEvent = new JSONObject();
            aktEvent.put("name", "transferResult");
            aktEvent.put("data", dataArr);

            // send the event to the current emitter
            resultEmitter.emit(aktEvent);
        } catch (JSONException e) {
            Logger.info("[TransferLink] (sendTransferResultEvent) failed to build event " + e);
            return false;
        }

        return true;
    }


    /**
     * Exactly one of itemJson and itemsArray is expected to be non-null; data becomes a
     * one-element array or the given array.
     */
    private void sendItemsArrivedEvent(final JSONObject itemJson, JSONArray itemsArray, TransferableContentItemStatus status, Promise resultEmitter) {

        JSONObject event = new JSONObject();

        try {
            // One of itemJson/itemArray arguments is ACTUAL, the other is null
            if (itemJson != null) {
                // Writes the status into the caller's own item JSON, so the handler's object
                // carries it afterwards.
                itemJson.put("status", status.ordinal());
            }

            // If a put throws, the event is emitted anyway with whatever fields were set.
            event.put("name", "itemsArrived");
            // Append the current event details
            event.put("data", itemJson != null ? new JSONArray().put(itemJson) : itemsArray);

        } catch (JSONException e) {
            Logger.info("[TransferLink] (sendItemsArrivedEvent) failed to send items arrived event " + e);
        }

        Logger.info("[TransferLink] (sendItemsArrivedEvent) Sending itemsArrived event");

        // Emitted on the receive thread that handled the chunk or array.
        resultEmitter.emit(event);
    }

    /**
     * Getter for receiving item's handler.
     * @param uuid - previously received uuid.
     * @return TransferHandler
     */
    private TransferHandler getReceivingItemHandler(String uuid) {
        // Null means the uuid has no item being received.
        TransferHandler handler = null;
        // Creating the map here makes sure it exists before handleFirstChunk and
        // removeUuidItemFromMap use it.
        if (receivingItemsMap == null) {
            // Initialize the map if needed
            receivingItemsMap = new ConcurrentHashMap<>();
        }

        // Null for a uuid never seen, already finished or rejected.
        handler = receivingItemsMap.get(uuid);
        return handler;
    }


    /**
     * Builds one feedback frame of hex type, indicator, status ordinal and uuids, which
     * initTargetFeedbackThread on the source parses.
     */
    private boolean sendItemArrivedResponse(ZMQ.Socket outSocket, int type, ChunkIndicator chunkInd,
                                            TransferableContentItemStatus status, String itemUUID, ArrayList<String> uuidsList) {

        // A single item is answered with its own uuid; an array with the list below.
        String uuidsStr = itemUUID;
        // Used for arrays, so every uuid in the batch gets a result, not just the header uuid.
        if (uuidsList != null) {
            // Strip the brackets of the list representation
            String listStr = uuidsList.toString();
            // A list of u1 and u2 prints as "[u1, u2]", and removing the brackets gives "u1, u2".
            uuidsStr = listStr.substring(1, listStr.length() - 1);
        }
        // Type 10, indicator A, status ordinal 2 and uuids u1 and u2 give "aA2u1, u2"; the source
        // reads the status as one digit at index 2.
        String statusResponse = Integer.toHexString(type) + chunkInd.name() + status.ordinal() + uuidsStr;

        Logger.info("[TransferLink] (sendItemArrivedResponse) sending feedback uuids " + uuidsStr);
        // Send the complete msg together as received by the source device
        return outSocket.send(statusResponse.getBytes(), 0);
    }

    /**
     * Deletes the partly received file for media types and forgets the item's handler.
     */
    private void removeItemFromTargetDevice(String itemUUID) {

        // No handler means nothing was stored, as after a rejected first chunk or a completed end
        // chunk.
        TransferHandler handler = getReceivingItemHandler(itemUUID);
        if (handler == null)
            return;

        try {
            // Only these four content types are written as files that need deleting.
            Transfer.SupportedTypes type = handler.getHandlerContentType();
            // Other types lose only their map entry.
            if (Transfer.SupportedTypes.Images.equals(type) || Transfer.SupportedTypes.Audio.equals(type) ||
                    Transfer.SupportedTypes.Video.equals(type) || Transfer.SupportedTypes.Documents.equals(type)) {
                handler.removeFileFromDevice(handler.getFilePath());
            }

            // Removed after any file deletion so the uuid has no active handler.
            receivingItemsMap.remove(itemUUID);
        } catch (Exception e) {
            Logger.info("[TransferLink] (removeItemFromTargetDevice) failed to remove item " + e);
        }
    }

}
