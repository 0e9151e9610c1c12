/*
 * Reads the device call log through the content resolver and packages it as JSON for a switch
 * transfer. getItemCount runs a quick synchronous query only for the row count and caches it in
 * mCount, which getCount later returns. getNextItem starts a background thread that queries every
 * call-log row, tallies rows by call type and builds one JSON object per call. It then hands a
 * DatabaseSwitchItem, followed by a finishing message typed SwitchErrorCode.FINISHED, to the
 * returned Promise, or hands it the exception if anything throws.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;

import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class CallLogSender extends SwitchItemSender {

	/**
	 * Kept from the constructor; both queries use this context's content resolver, including the
	 * one run on the worker thread.
	 */
	public Context mCtx = null;

	public CallLogSender(Context context, String targetName) {
		super(context, targetName);

		mCtx = context;

	}

	@Override
	public int getCount() {

		return mCount;
	}

	/**
	 * Set only by getItemCount, so getCount returns 0 until getItemCount has succeeded at least
	 * once.
	 */
	public int mCount = 0;

	@Override
	public JSONArray getItemCount() {

		// Holds at most one object of the form {"amount": n}. It stays empty when the query throws
		// or returns a null cursor, so callers must handle an empty array.
		JSONArray fullCount = new JSONArray();

		try {

			Cursor cursor = mCtx.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, new String[] {}, null, null,
					null);

			if (cursor != null) {

				try {
					JSONObject callLogCount = new JSONObject();

					// Only the row count is read from this cursor; no column values are used.
					mCount = cursor.getCount();

					callLogCount.put("amount", mCount);

					fullCount.put(callLogCount);
				} catch (Exception e) {
					Logger.e(
							"[CallLogSender] getItemCount - error receiving count from "
									+ CallLog.CONTENT_URI);
				}

			}

			// Closing sits outside the inner try, so the cursor is released even when building the
			// JSON fails.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			Logger.e(
					"[CallLogSender] getItemCount - error. " + e.getMessage());
		}

		return fullCount;
	}

	@Override
	public String getName() {

		return "callLog";
	}

	@Override
	public Promise getNextItem(int bufferSize, final JSONObject options) {

		// Returned at once, before any data exists; results reach it later from the worker thread
		// started below.
		final Promise pr = new Promise();

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject fileContent = new JSONObject();
				JSONObject values = new JSONObject();

				try {

					fileContent.put("type", "callLog");
					fileContent.put("meta", new JSONObject());

					// A null projection returns all columns, so each getColumnIndex lookup below
					// can find its named column.
					Cursor cs = mCtx.getContentResolver().query(
							CallLog.Calls.CONTENT_URI, null, null, null, null);

					// When the query returns a null cursor, nothing at all is passed to pr.
					if (cs != null) {

						int amount;
						amount = cs.getCount();
						values.put("amount", amount);
						fileContent.put("amount", amount);

						// get relevant columns to help extract the data
						int iNumber = cs.getColumnIndex(CallLog.Calls.NUMBER);
						int iType = cs.getColumnIndex(CallLog.Calls.TYPE);
						int iDate = cs.getColumnIndex(CallLog.Calls.DATE);
						int iDuration = cs
								.getColumnIndex(CallLog.Calls.DURATION);
						// Stays 0 and is never read before Honeycomb, where the PRESENTATION key
						// is also left out of each call object.
						int iPresentation = 0;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							iPresentation = cs
									.getColumnIndex(CallLog.Calls.PRESENTATION);
						}

						int iCachedName = cs
								.getColumnIndex(CallLog.Calls.CACHED_NAME);
						int iCachedNumberLabel = cs
								.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);

						int iCachedNumberType = cs
								.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);

						// count the numbers by call type
						int outgoing = 0;
						int incoming = 0;
						int missed = 0;

						// blocked calls are counted by the type value 6
						int blocked = 0;

						String iNumberV;
						String iNumberToAdd;
						JSONArray callLogsToSend = new JSONArray();

						while (cs.moveToNext()) {

							// get the number
							iNumberV = cs.getString(iNumber);

							// use -2 when the number is missing
							if (iNumberV != null) {
								iNumberToAdd = iNumberV;
							} else {
								iNumberToAdd = "-2";
							}

							// get the call type
							String callType = cs.getString(iType);

							// get the date
							String callDate = cs.getString(iDate);

							// get the duration
							String iDurationV = cs.getString(iDuration);

							// get the number presentation
							String iPresentationV = "";

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								iPresentationV = cs.getString(iPresentation);

							}

							String iCachedNameV = cs.getString(iCachedName);

							// get the cached number label and number type
							String iCachedNumberLabelV = cs
									.getString(iCachedNumberLabel);
							String iCachedNumberTypeV = cs
									.getString(iCachedNumberType);

							// Rows are tallied by their numeric type. For example, rows with types
							// 1, 1 and 3 give incoming 2, missed 1 and outgoing 0. Types matching
							// no case still appear in details and amount but in none of the four
							// totals. A null or non-numeric type makes parseInt throw, which ends
							// the loop and reaches the catch below.
							switch (Integer.parseInt(callType)) {

							case CallLog.Calls.OUTGOING_TYPE:
								outgoing = outgoing + 1;
								break;

							case CallLog.Calls.INCOMING_TYPE:
								incoming = incoming + 1;
								break;

							case CallLog.Calls.MISSED_TYPE:
								missed = missed + 1;
								break;

							case CallLog.Calls.BLOCKED_TYPE:
								blocked = blocked + 1;
								break;

							}

							JSONObject sendCall = new JSONObject();

							sendCall.put(CallLog.Calls.NUMBER, iNumberToAdd);
							sendCall.put(CallLog.Calls.TYPE,
									Integer.parseInt(callType));
							sendCall.put(CallLog.Calls.DATE, callDate);
							sendCall.put(CallLog.Calls.DURATION, iDurationV);
							sendCall.put(CallLog.Calls.CACHED_NAME,
									iCachedNameV);
							sendCall.put(CallLog.Calls.CACHED_NUMBER_LABEL,
									iCachedNumberLabelV);

							sendCall.put(CallLog.Calls.CACHED_NUMBER_TYPE,
									iCachedNumberTypeV);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								sendCall.put(CallLog.Calls.PRESENTATION,
										iPresentationV);

							}

							callLogsToSend.put(sendCall);

						}

						if (cs != null && !cs.isClosed()) {
							cs.close();
						}

						// amount is the cursor's row count taken before iteration, so it equals
						// the number of entries in details once the loop finishes.
						Logger.e(
								"[CallLogSender] getNextItem sending data event. Count: "
										+ amount);

						fileContent.put("amount", amount);
						values.put("outgoing", outgoing);
						values.put("incoming", incoming);
						values.put("missed", missed);
						values.put("blocked", blocked);
						values.put("details", callLogsToSend);

						// The data item goes to pr before the finishing message, and both carry
						// the same amount.
						pr.a(new DatabaseSwitchItem(fileContent, values));

						JSONObject finishingMessage = new JSONObject();
						finishingMessage.put("amount", amount);
						finishingMessage.put("type",
								SwitchErrorCode.FINISHED);

						Logger.e("[CallLogSender] getNextItem resolving.");

						pr.d(finishingMessage);

					}

				} catch (Exception e) {
					Logger.e(
							"[CallLogSender] getNextItem Exception in getting call logs: "
									+ e.toString());
					// Any failure in the query, cursor reads or JSON building ends here, and the
					// exception is passed to pr.
					pr.c(e);
				}

			}

		});

		thread.start();

		return pr;

	}

}
