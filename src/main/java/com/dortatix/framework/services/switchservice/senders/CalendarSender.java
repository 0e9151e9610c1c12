/*
 * Collects calendar events from the device's calendar provider and sends them as one item, leaving
 * out events whose account type matches an account registered with AccountManager. getItemCount
 * must run first: it fills mCount, which getNextItem compares with transferred to decide whether
 * to send events and when to send the finishing message. Each getNextItem call works on a new
 * thread and reports through the returned Promise, passing the item to a, the finishing message to
 * d and any exception to c.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarSender extends SwitchItemSender {

	/**
	 * Sum of per-calendar event counts from getItemCount; each call adds to it rather than
	 * resetting it.
	 */
	public int mCount = 0;

	public CalendarSender(Context context, String targetName) {

		super(context, targetName);
		mCtx = context;

	}

	public Context mCtx = null;
	/**
	 * Number of events already packed into items; getNextItem stops sending events once this
	 * reaches mCount.
	 */
	public int transferred = 0;

	@Override
	public int getCount() {
		return mCount;

	}

	/**
	 * Returns the account types, not names, of every account AccountManager reports, in the order
	 * reported, with duplicates kept.
	 */
	public static List<String> getAccounts(Context mContext) {
		AccountManager manager = AccountManager.get(mContext);
		Account[] accounts = manager.getAccounts();

		List<String> possibleEmails = new ArrayList<String>();

		for (int i = 0; i < accounts.length; i++) {
			possibleEmails.add(accounts[i].type);

		}

		return possibleEmails;
	}

	/**
	 * Returns one {calendar_id, amount} entry per calendar and adds each amount to mCount. Any
	 * failure is logged, and the array keeps whatever was built before it.
	 */
	@Override
	public JSONArray getItemCount() {

		JSONArray fullCount = new JSONArray();

		try {

			ContentResolver cr = mCtx.getContentResolver();

			String[] eventsWhereString = { Events.CALENDAR_ID,
					"COUNT(" + Events.CALENDAR_ID + ") as amount" };

			List<String> accounts = getAccounts(mCtx);

			for (int i = 0; i < accounts.size(); i++) {
				// Each type is single-quoted so the joined list forms SQL string literals inside
				// the NOT IN clause.
				accounts.set(i, "'" + accounts.get(i) + "'");
			}

			// The grouping clause is carried inside the selection text, so each row holds a
			// calendar id with that calendar's event count in column 1.
			Cursor cursor = cr
					.query(Events.CONTENT_URI,
							eventsWhereString,
							Events.ACCOUNT_TYPE
									+ " NOT IN"
									+ " ("
									+ TextUtils.join(",", accounts)
									+ ")))"
									+ " GROUP BY ("
									+ "(" + Events.CALENDAR_ID, null, null);

			while (cursor.moveToNext()) {

				try {

					int amount = cursor.getInt(1);

					JSONObject switchFile = new JSONObject();
					switchFile.put(Events.CALENDAR_ID, cursor.getString(0));
					switchFile.put("amount", amount);

					mCount += amount;

					fullCount.put(switchFile);

				} catch (Exception e) {
					Logger.e(
							"[CalendarSender] getItemCount - wasn't able to retrieve the data from the Events table");
				}

			}

			if (!cursor.isClosed()) {
				cursor.close();
			}

		} catch (Exception e) {
			Logger.e(
					"[CalendarSender] getItemCount - error. " + e.getMessage());
		}

		return fullCount;

	}

	/**
	 * Columns copied into each sent event; all are read with getString, so numeric columns arrive
	 * as text.
	 */
	public String[] eventFields = { Events.CALENDAR_ID, Events.TITLE,
			Events.ORGANIZER, Events.EVENT_LOCATION, Events.DESCRIPTION,
			Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE,
			Events.EVENT_END_TIMEZONE, Events.DURATION, Events.ALL_DAY,
			Events.RRULE, Events.RDATE, Events.AVAILABILITY,
			Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_SEE_GUESTS };

	@Override
	public String getName() {

		return "calendar";
	}

	/**
	 * For example, with mCount 10 and 10 matching events, one call sends an item with amount 10,
	 * raises transferred to 10 and then sends the finishing message with amount 10. With mCount 0,
	 * a call only sends the finishing message with amount 0.
	 */
	@Override
	public Promise getNextItem(int bufferSize, final JSONObject options) {

		final Promise pr = new Promise();

		Logger.e("[CalendarSender] getNextItem - buffer size: " + bufferSize);

		Thread processThread = new Thread(new Runnable() {

			@Override
			public void run() {
				int amount = 0;
				JSONObject values = new JSONObject();
				JSONObject fileContent = new JSONObject();
				JSONArray eventsArray = new JSONArray();
				List<String> possibleEmails = getAccounts(mCtx);
				try {

					if (transferred < mCount) {

						ContentResolver cr = mCtx.getContentResolver();

						Cursor cursor;
						cursor = cr
								.query(Events.CONTENT_URI, null, null, null,
										null);

						values.put("type", "calendar");
						values.put("meta", new JSONObject());
						values.put("amount", 0);

						if (cursor != null) {

							while (cursor.moveToNext()) {

								String type = cursor.getString(cursor
										.getColumnIndex("account_type"));
								// Applies the same account-type filter as getItemCount, but in
								// Java on every row, since this query has no selection.
								if (!possibleEmails.contains(type)) {

									JSONObject calendarValues = new JSONObject();

									amount++;

									for (int i = 0; i < eventFields.length; i++) {
										// A missing or unreadable column is logged and left out of
										// that event's object instead of failing the whole item.
										try {
											calendarValues
													.put(eventFields[i],
															cursor.getString(cursor
																	.getColumnIndex(eventFields[i])));

										} catch (Exception e) {
											Logger.e(
													"[CalendarSender] "
															+ "Failed to retrieve value "
															+ eventFields[i]
															+ e.getClass()
																	.getSimpleName());
										}

									}

									eventsArray.put(calendarValues);

								}
							}

							if (!cursor.isClosed()) {
								cursor.close();
							}

							Logger.e(
									"[CalendarSender] getNextItem - sent event. details");
							fileContent.put("details", eventsArray);
							fileContent.put("amount", amount);

							values.put("amount", amount);
							pr.a(new DatabaseSwitchItem(values, fileContent));

							// Updated after the item is passed on, so the check below sees the new
							// total in the same call.
							transferred += amount;
						}

					}

					// If the cursor was null, transferred is unchanged and no finishing message
					// goes out unless it had already reached mCount.
					if (transferred >= mCount) {

						Logger.e(
								"[CalendarSender] getNextItem - sent resolve. count: "
										+ amount);

						JSONObject finishingMessage = new JSONObject();
						finishingMessage.put("type",
								SwitchErrorCode.FINISHED);

						finishingMessage.put("amount", transferred);

						pr.d(finishingMessage);

					}

				} catch (Exception e) {

					Logger.e("[CalendarSender] Exception in ",
							e.getClass().getSimpleName());
					pr.c(e);
				}
			}

		});
		processThread.start();

		return pr;

	}

}
