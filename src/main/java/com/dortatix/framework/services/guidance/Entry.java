/*
 * Holds one step of a guided walkthrough: the on-screen name to look for, the instruction text,
 * the step's order and type, and flags for next buttons, skippable texts and match mode. The
 * JSON-driven constructor starts each entry in SEARCHING with 10 scroll attempts. Callers then
 * change the state, the attempts and the next-button flag through setters. Parceling carries only
 * the name, text, entry number and scroll attempts, so the two Parcel methods must keep one field
 * order.
 */
package com.dortatix.framework.services.guidance;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.util.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Entry implements Parcelable {
    /**
     * Starts as SEARCHING in the JSON constructor and changes only through setState.
     */
    public EntryState mState;
    public String mName;
    /**
     * Stays null when no skippable array is given, and isSkippableStep treats null as not
     * skippable.
     */
    public ArrayList<String> mSkippableTexts;
    public String mText;
    public boolean mHasNextButton;
    /**
     * No constructor sets this, so it reads false until setIsNextButtonPerformed is called.
     */
    public boolean mIsNextPerformed;
    public boolean mIsFirstStep;
    public int mEntryNumber;
    /**
     * A value of -1 means not configured; Guidance passes -1 when the key is absent, and
     * isOrderedSwitch logs on it.
     */
    public int mEntryOrderNumber;
    /**
     * Set to 10 by the JSON constructor, or read back from a parcel.
     */
    public int mScrollAttempts;
    public EntryType mType;
    /**
     * When true, matching the entry name may use a substring test instead of an exact match,
     * exposed through shouldUseContain.
     */
    public boolean mElementContainEntryName;
    public boolean mShouldForceMaxWidth;

    public enum EntryType {
        TextView,
        Switch,
        ListView,
        SeekBar,
        Button,
        TextViewAndSwitch,
        SkippableSwitch,
        LGSwitch,
        LGSkippableSwitch,
        ImageButton,
        FullScreen,
        OrderedSwitch
    }

    public enum EntryState {
        SEARCHING,
        FOUND,
    }

    /**
     * getString on the skippable array can throw JSONException, which propagates to the caller
     * with no entry built.
     */
    public Entry(String name, String text, int entryNumber, EntryType type, boolean hasNextButton, JSONArray skippableText, boolean elementContainEntryName, boolean isFirstStep, int entryOrderNumber, boolean shouldForceMaxWidth) throws JSONException {
        mName = name;
        mState = EntryState.SEARCHING;
        mScrollAttempts = 10;
        mText = text;
        mEntryNumber = entryNumber;
        mType = type;
        mHasNextButton = hasNextButton;
        mElementContainEntryName = elementContainEntryName;
        mIsFirstStep = isFirstStep;
        mEntryOrderNumber = entryOrderNumber;
        mShouldForceMaxWidth = shouldForceMaxWidth;
        // A null array leaves the list null, while an empty array gives an empty list that
        // isSkippableStep still counts as configured.
        if (skippableText != null) {
            mSkippableTexts = new ArrayList<>();
            for (int i = 0; i < skippableText.length(); i++) {
                mSkippableTexts.add(skippableText.getString(i));
            }
        }
    }

    /**
     * Reads name, text, entry number and scroll attempts in exactly the order writeToParcel writes
     * them; every other field keeps its Java default, so mState and mType are null and the order
     * number is 0.
     */
    public Entry(Parcel in) {
        mName = in.readString();
        mText = in.readString();
        mEntryNumber = in.readInt();
        mScrollAttempts = in.readInt();
    }

    public static final Creator<Entry> CREATOR = new Creator<Entry>() {
        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    public EntryState getState() {
        return mState;
    }

    public String getName() {
        return mName;
    }

    public int getEntryNumber() {
        return mEntryNumber;
    }

    public int getEntryOrderNumber() {
        return mEntryOrderNumber;
    }

    public ArrayList<String> getSkippableTexts() {
        return mSkippableTexts;
    }

    public String getText() {
        return mText;
    }

    public EntryType getType() {
        return mType;
    }

    public int getScrollAttempts() {
        return mScrollAttempts;
    }

    public void setState(EntryState state) {
        mState = state;
    }

    public void setScrollAttempts(int scrollAttempts) {
        mScrollAttempts = scrollAttempts;
    }

    public boolean shouldUseContain() {
        return mElementContainEntryName;
    }

    public boolean isFirstStep() { return mIsFirstStep; }

    public boolean hasNextButton() { return mHasNextButton; }

    public void setIsNextButtonPerformed(boolean isNextButtonPerformed) {
        mIsNextPerformed = isNextButtonPerformed;
    }

    public boolean isNextButtonPerformed() { return mIsNextPerformed; }

    public boolean shouldForceMaxWidth() { return mShouldForceMaxWidth; }

    /**
     * Only skippable entry types that are configured with skippable texts count as skippable steps.
     */
    public boolean isSkippableStep() {
        // For example, an OrderedSwitch with an empty list is skippable, but a Switch that has
        // texts is not.
        return mSkippableTexts!= null
            && (mType.equals(EntryType.LGSkippableSwitch) ||
                mType.equals(EntryType.SkippableSwitch) ||
                mType.equals(EntryType.OrderedSwitch));
    }
    /**
     * Logs a warning when the entry order number was not configured.
     */
    public boolean isOrderedSwitch() {
        // The log is only diagnostic; the result depends on mType alone.
        if(-1 ==  mEntryOrderNumber)
            Logger.log("[Entry] (isOrderedSwitch) called when mEntryOrderNumber is not configured!");

        return mType.equals(EntryType.OrderedSwitch);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order must match the Parcel constructor's read order.
        parcel.writeString(mName);
        parcel.writeString(mText);
        parcel.writeInt(mEntryNumber);
        parcel.writeInt(mScrollAttempts);
    }
}
