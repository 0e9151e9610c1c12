/*
 * Accepts one incoming socket connection on a locally chosen port and reads a stream of
 * length-prefixed items from it, answering each with a 4-byte result code. run() registers the
 * progress listener and connects. It then loops, pulling items with getNextItemFromSocket and
 * handing each to the subclass's handleSwitchItem on mCallsExecutor, along with mProgressPromise
 * so the handler can report progress. The loop ends when stop() clears mRun, which happens on the
 * finishing message, a framing error or any read failure; stop also sends the final code and
 * closes both sockets. mPromise receives the "initiated" and "progress" JSON events, and the run
 * completes once the received count reaches the total announced by the finishing message.
 */
package com.dortatix.framework.services.switchservice.receivers;

import android.content.Context;

import com.dortatix.framework.services.switchservice.SocketUtils;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getName, which is sent as the "type" in the initiated event, plus
 * handleSwitchItem and getCount; getCount is compared with mTotalCount to decide completion.
 */
abstract public class SwitchItemReceiver extends SwitchReceiver implements Runnable {

	public Context mContext = null;

	public Promise mPromise = null;

	/**
	 * Zero until connectToSocket fills it from SocketUtils.findPort; notifyInitiated reports this
	 * value to the peer side.
	 */
	public int mPortNumber = 0;

	/**
	 * Accept timeout in milliseconds: if no peer connects within 5 s, accept throws,
	 * connectToSocket returns false and run exits without reading anything.
	 */
	public static final int SERVER_SOCKET_TIMEOUT = 5000;

	public ServerSocket mTargetSocket;

	// to override in implementation
	public abstract String getName();

	/**
	 * Item total announced in the finishing message; it stays 0 until then, and 0 disables the
	 * count-based completion check in notifyProgress.
	 */
	public int mTotalCount = 0;

	/**
	 * Shared with every handleSwitchItem call; whatever a handler triggers on it arrives at
	 * notifyProgress through the listener that run registers.
	 */
	public Promise mProgressPromise = new Promise();

	public SwitchItemReceiver(Context context, Promise promise) {

		mContext = context;

		mPromise = promise;

		int numberOfCores = Runtime.getRuntime().availableProcessors();

		// With an unbounded LinkedBlockingQueue the pool only adds threads beyond the core size
		// when the queue is full, which never happens, so items are handled by a single worker in
		// the order they were read.
		mCallsExecutor = new ThreadPoolExecutor(1, 2 * numberOfCores, 60,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	}

	/**
	 * Returns false on any failure, including the accept timeout; on success mSocket, mIS and mOS
	 * are set and ready for readBytes and signalResult.
	 */
	private boolean connectToSocket() {
		boolean ans = true;

		try {

			Logger.e("[SwitchItemReceiver] Target device Trying to log in");

			mTargetSocket = new ServerSocket();
			// Reuse-address is set before findPort is called because the option only takes effect
			// if set before the socket is bound.
			mTargetSocket.setReuseAddress(true);

			Logger.e("[SwitchItemReceiver] Target device Binding...");

			mPortNumber = SocketUtils.findPort(mTargetSocket);
			mTargetSocket.setSoTimeout(SERVER_SOCKET_TIMEOUT);

			Logger.e(
					"[SwitchItemReceiver] Target device Waiting for target...");

			// The initiated event goes out before accept blocks, so the peer can learn the port it
			// must connect to.
			notifyInitiated();

			mSocket = mTargetSocket.accept();

			Logger.e("[SwitchItemReceiver] SwitchItemReceiver Connected");

			mIS = new BufferedInputStream(mSocket.getInputStream());
			mOS = new BufferedOutputStream(mSocket.getOutputStream());

		} catch (Exception e) {
			Logger.e("[SwitchItemReceiver] connectToSocket - Exception while trying to connectToSocket "
					+ e.toString());
			ans = false;
		}

		return ans;
	}

	/**
	 * Wire format per item: a little-endian int holding the full item length, which counts both
	 * 4-byte headers, then a little-endian int meta length, the meta JSON, and the content JSON
	 * filling the rest. For example, a full length of 100 with meta length 20 gives total 8 after
	 * the headers and 28 after the meta, then a 72-byte content read. Returns null on the
	 * finishing message, on a parse failure or on any error, so run must check for null.
	 */
	private DatabaseSwitchItem getNextItemFromSocket() {

		SwitchErrorCode errorCode = SwitchErrorCode.OK;
		int total;
		DatabaseSwitchItem item = null;
		byte[] sizeBuffer = new byte[4];
		byte[] metaSizeBuffer = new byte[4];

		try {

			Logger.e(
					"[SwitchItemReceiver] getNextItemFromSocket - got next item");
			total = 0;

			// read the item size
			sizeBuffer = readBytes(sizeBuffer.length);
			int readFromBuffer = sizeBuffer.length;
			total += readFromBuffer;

			ByteBuffer wrapped = ByteBuffer.wrap(sizeBuffer); // big-endian by
																// default
			wrapped.order(ByteOrder.LITTLE_ENDIAN);
			int full_buffer_length = wrapped.getInt();

			Logger.e(
					"[SwitchItemReceiver] getNextItemFromSocket - got length "
							+ full_buffer_length);

			// A zero or negative length is treated as a protocol error and ends the session.
			if (full_buffer_length > 0) {

				// read the item meta size
				metaSizeBuffer = readBytes(metaSizeBuffer.length);
				int readMetaSize = metaSizeBuffer.length;
				total += readMetaSize;
				ByteBuffer wrapped_meta_size = ByteBuffer.wrap(metaSizeBuffer); // big-endian
																				// by
																				// default
				wrapped_meta_size.order(ByteOrder.LITTLE_ENDIAN);
				int meta_length = wrapped_meta_size.getInt();

				Logger.e(
						"[SwitchItemReceiver] getNextItemFromSocket - got length of meta "
								+ meta_length);

				// Guards the later content read: the meta must fit in what remains after the 8
				// header bytes, so full_buffer_length - total can never go negative. Any full
				// length below 8 fails here for every non-negative meta length.
				if (meta_length < 0
						|| meta_length > full_buffer_length - total) {
					Logger.e(
							"[SwitchItemReceiver] getNextItemFromSocket - invalid meta length "
									+ meta_length);
					stop(SwitchErrorCode.GENERAL_ERROR);
					return null;
				}

				// read the item meta
				Logger.e(
						"[SwitchItemReceiver] getNextItemFromSocket - started reading meta ");

				byte[] metaBuffer = readBytes(meta_length);

				total += metaBuffer.length;

				Logger.e(
						"[SwitchItemReceiver] getNextItemFromSocket - got meta ");

				// Decoded with the platform default charset, as is the content below.
				String metas = new String(metaBuffer);

				Logger.e(
						"[SwitchItemReceiver] getNextItemFromSocket - start reading buffer ");

				// check if this is the finishing event
				if (isDone(new JSONObject(metas))) {
					stop(SwitchErrorCode.FINISHED);
					return null;
				}

				// read the item files
				byte[] full_buffer = readBytes(full_buffer_length - total);

				Logger.e(
						"[SwitchItemReceiver] getNextItemFromSocket read files "
								+ full_buffer.length);

				String full_buffer_string = new String(full_buffer);

				try {

					item = new DatabaseSwitchItem(new JSONObject(metas),
							new JSONObject(full_buffer_string));
				} catch (JSONException e) {

					Logger.e(
							"[SwitchItemReceiver] getNextItemFromSocket - Exception while trying to parse JSON"
									+ e.toString());
					errorCode = SwitchErrorCode.GENERAL_ERROR;

				}

				// Each item is acknowledged with its code. On a JSON error the code is
				// GENERAL_ERROR and item stays null, but mRun is untouched, so the loop goes on to
				// the next item.
				signalResult(errorCode);

			} else {

				stop(SwitchErrorCode.GENERAL_ERROR);
			}

		} catch (Exception e) {
			Logger.e(
					"[SwitchItemReceiver] Exception (receiveFiles): "
							+ e.toString());
			// EOF, socket errors and malformed meta JSON all end the session here.
			stop(SwitchErrorCode.GENERAL_ERROR);
		}

		return item;
	}

	/**
	 * Blocks until exactly length bytes arrive, since a single read may return fewer, and throws
	 * EOFException if the stream ends first. A length of 0 returns an empty array without reading.
	 */
	private byte[] readBytes(int length) throws IOException {
		// Buffer and chunk sizes are capped at 8192, so a large declared length does not allocate
		// its full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[Math.min(length, 8192)];
		int remaining = length;
		while (remaining > 0) {
			int read = mIS.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read == -1) {
				throw new EOFException("stream ended with " + remaining
						+ " bytes left to read");
			}
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	/**
	 * Recognizes the finishing message by a "type" equal to FINISHED's name and stores its
	 * "amount" in mTotalCount. Throws JSONException when "type" is absent, or when a finishing
	 * message lacks "amount".
	 */
	private boolean isDone(JSONObject intent) throws JSONException {
		boolean isDone = false;

		Logger.e("[SwitchItemReceiver] checking if done");
		if (intent.getString("type").equals(
				SwitchErrorCode.FINISHED.name())) {

			Logger.e("[SwitchItemReceiver] mTotalCount is "
					+ intent.getInt("amount"));

			mTotalCount = intent.getInt("amount");

			isDone = true;

			Logger.e("[SwitchItemReceiver] done, send response to source device");

		}

		return isDone;
	}

	private boolean isRunning() {
		return mRun;
	}

	private void notifyInitiated() {
		JSONObject sendRes = new JSONObject();

		try {
			sendRes.put("name", "initiated");
			sendRes.put("data", new JSONObject());
			// The event passed to mPromise.a has the form
			// {"name":"initiated","data":{"port":mPortNumber,"type":getName()}}.
			sendRes.getJSONObject("data").put("port", mPortNumber);
			sendRes.getJSONObject("data").put("type",
					getName());
			Logger.e(
					"[SwitchFileReceiver] Initiated event: " + sendRes
							+ " from: " + getName());

			mPromise.a(sendRes);

		} catch (JSONException e) {

			Logger.e(
					"[SwitchItemSender] notifyInitiated - Exception "
							+ e.toString());
		}

	}

	@Override
	public void run() {

		// listen for progress
		mProgressPromise.b(new Promise.TriggerListener() {

			@Override
			public void onTrigger(Object args) {

				notifyProgress((JSONObject) args);

			}

		});

		// If connecting fails the thread ends here and no items are read.
		if (!connectToSocket()) {
			return;
		}

		// Reading stays on this thread while handling runs on mCallsExecutor, so reading the next
		// item does not wait for the previous one to be handled.
		while (isRunning()) {
			// get the next item
			final DatabaseSwitchItem item = getNextItemFromSocket();

			if (null != item) {

				mCallsExecutor.execute(new Runnable() {

					@Override
					public void run() {

						Logger.e(
								"[SwitchItemReceiver] - run - handling item: "
										+ item.getMetaData());

						handleSwitchItem(item, mProgressPromise);
					}
				});

			}

		}

	}

	/**
	 * Passes
	 * {"name":"progress","data":{"progressInfo":{<options.type>:{"receivedItems":getCount()}}}} to
	 * mPromise.a. It then passes FINISHED to mPromise.d when getCount() equals a nonzero
	 * mTotalCount or options carries isFinished true. For example, after a finishing message with
	 * amount 3, the trigger at which getCount() returns 3 completes the run.
	 */
	private void notifyProgress(JSONObject options) {

		Logger.e("[SwitchItemReceiver] notifyProgress started, " + options);

		JSONObject sendRes = new JSONObject();

		JSONObject progress = new JSONObject();

		try {

			progress.put("progressInfo", new JSONObject());
			progress.getJSONObject("progressInfo").put(
					options.getString("type"), new JSONObject());

			progress
					.getJSONObject("progressInfo")
					.getJSONObject(options.getString("type"))
					.put("receivedItems", getCount());

			Logger.e(
					"[SwitchItemReceiver] notifyProgress sending progress: "
							+ getCount());

			sendRes.put("name", "progress");

			sendRes.put("data", progress);

			mPromise.a(sendRes);

		} catch (JSONException e) {
			Logger.e(
					"[SwitchItemReceiver] Exception while trying to post progress "
							+ e.toString());
		}

		Logger.e("[SwitchItemReceiver] comparing mTotalCount: " + mTotalCount
				+ " to getCount(): " + getCount());

		boolean isFinished = false;
		try {
			// A missing or non-boolean isFinished throws and is swallowed, which leaves false.
			isFinished = options.getBoolean("isFinished");
		} catch (Exception e) {
		}

		// check if finished
		if ((mTotalCount != 0 && mTotalCount == getCount())
				|| isFinished) {

			mPromise.d(SwitchErrorCode.FINISHED);

			Logger.e("[SwitchItemReceiver] notifyProgress finished, closing ");
		}

	}

	/**
	 * Sends the code's ordinal as a 4-byte little-endian int, so the wire value depends on the
	 * declaration order of SwitchErrorCode. Write failures, including mOS still being null before
	 * a connection, are only logged.
	 */
	private void signalResult(SwitchErrorCode errorCode) {

		try {

			int errorCodeInt = errorCode.ordinal();
			byte[] efc = ByteBuffer.allocate(4)
					.order(ByteOrder.LITTLE_ENDIAN).putInt(errorCodeInt)
					.array();

			mOS.write(efc, 0, efc.length);

			mOS.flush();

			Logger.e(
					"[SwitchItemReceiver] signal result -  result sent "
							+ errorCode);

		} catch (Exception e) {
			Logger.e("[SwitchItemReceiver] Exception in signalResult -"
					+ e.toString());
		}

	}

	/**
	 * Clearing mRun ends the run loop once the current read returns. The result code is written
	 * before the sockets are closed so it can still reach the peer.
	 */
	public void stop(SwitchErrorCode errorCode) {
		mRun = false;

		signalResult(errorCode);

		try {
			if ((mSocket != null) && !mSocket.isClosed()) {
				mSocket.close();
				mSocket = null;
			}
			if ((mTargetSocket != null) && !mTargetSocket.isClosed()) {
				mTargetSocket.close();
				mTargetSocket = null;
			}

		} catch (IOException e) {
			Logger.e(
					"[SwitchFileReceiver] stop, closing socket has error, "
							+ e.toString());

		}

	}

	public ThreadPoolExecutor mCallsExecutor;

	public BufferedInputStream mIS;

	public BufferedOutputStream mOS;

	public boolean mRun = true;

	public Socket mSocket;

	/**
	 * Called on a worker thread of mCallsExecutor for each received item; its return value is not
	 * used here.
	 */
	public abstract SwitchErrorCode handleSwitchItem(
			DatabaseSwitchItem detailedSwitchItem, Promise progressPromise);

	public abstract int getCount();

}
