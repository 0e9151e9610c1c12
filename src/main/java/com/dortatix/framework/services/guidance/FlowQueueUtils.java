package com.dortatix.framework.services.guidance;

import app.text.format.helpers.MessageFormatter;
import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Queue;

/**
 * Helpers that read the head of the guide queue; the head is always the step being performed, and
 * most return a fallback value instead of throwing on a null or empty queue.
 */
public class FlowQueueUtils {

    // Returns the current entry or null in case of error.
    public static Entry getCurrentEntry(Queue<Entry> entryList) {
        // peek() returns null on an empty queue, so this guard covers both a null and an empty
        // queue.
        if (entryList != null && entryList.peek() != null) {
            return entryList.element();
        }
        Logger.log("[FlowQueueUtils] (getCurrentEntry) element not found returning null");
        return null;
    }

    // Returns the current entry name or empty string in case of error.
    public static String getCurrentEntryName(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().getName();
        }
        Logger.log("[FlowQueueUtils] (getCurrentEntryName) element not found returning empty string");
        return "";
    }

    // Returns the current entry instructions or empty string in case of error.
    public static String getCurrentInstructions(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().getText();
        }
        Logger.log("[FlowQueueUtils] (getCurrentInstructions) element not found returning empty string");
        return "";
    }

    // Returns the current entry state or null in case of error.
    public static Entry.EntryState getCurrentEntryState(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().getState();
        }
        Logger.log("[FlowQueueUtils] (getCurrentEntryState) element not found returning null");
        return null;
    }

    // Returns the current entry type or null in case of error.
    public static Entry.EntryType getCurrentEntryType(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().getType();
        }
        Logger.log("[FlowQueueUtils] (getCurrentEntryType) element not found returning null");
        return null;
    }

    // Returns the current entry scroll attempts or 0 in case of error.
    public static int getCurrentScrollAttempts(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().getScrollAttempts();
        }
        Logger.log("[FlowQueueUtils] (getCurrentScrollAttempts) element not found returning 0");
        return 0;
    }

    // Returns the current entry hasNextButton or false in case of error.
    public static boolean getCurrentHasNextButton(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            return entryList.element().hasNextButton();
        }
        Logger.log("[FlowQueueUtils] (getCurrentHasNextButton) element not found returning false");
        return false;
    }

    // Returns true if entry is skippable step.
    public static boolean isSkippableStep(Queue<Entry> entryList) {
        // Same guard as getCurrentEntry: a null or empty queue reaches the false fallback.
        if (entryList != null && entryList.peek() != null) {
            return entryList.element().isSkippableStep();
        }
        Logger.log("[FlowQueueUtils] (isSkippableStep) element not found returning false");
        return false;
    }

    // Returns the current entry skippable texts or null if there are none.
    public static ArrayList<String> getSkippableTexts(Queue<Entry> entryList) {
        if (entryList != null && entryList.size() > 0 && entryList.element().getSkippableTexts() != null) {
            return entryList.element().getSkippableTexts();
        }
        Logger.log("[FlowQueueUtils] (getSkippableTexts) doesn't contains skippableTexts");
        return null;
    }


    // Poll the current entry or null in case of error.
    public static  Entry pollSkippedEntry(Queue<Entry> entryList){
        if (entryList != null && entryList.size() > 0) {
            // Removes the head so the next step becomes current; null only when the queue is null
            // or empty.
            return entryList.poll();
        }
        Logger.log("[FlowQueueUtils] (pollSkippedEntry) element not found returning null");
        return null;
    }

    /**
     * With contain matching, "Mobile data usage" matches entry "Data usage"; otherwise the texts
     * must be equal ignoring case. A null sentText never matches.
     */
    public static boolean isTextMatchesCurrentEntry(Queue<Entry> entryList, String sentText){
        if (entryList != null && entryList.size() != 0) {
            String currentEntryName = getCurrentEntryName(entryList);
            if (shouldUseContain(entryList)) {
                if (sentText != null && (sentText.toLowerCase().contains(currentEntryName.toLowerCase()) ||
                        sentText.equalsIgnoreCase(currentEntryName))) {
                    return true;
                }
            } else if (currentEntryName.equalsIgnoreCase(sentText)) {
                return true;
            }
        }
        return false;
    }

    // return if currentEntry should use contain
    public static boolean shouldUseContain(Queue<Entry> entryList) {
        if (entryList != null && entryList.size() > 0 && entryList.element().shouldUseContain())
            return true;
        else {
            return false;
        }
    }

    // return if currentEntry should use ForceMaxWidth
    public static boolean shouldForceMaxWidth(Queue<Entry> entryList) {
        // A null or empty queue reaches the false fallback.
        if (entryList != null && entryList.peek() != null)
            return entryList.element().shouldForceMaxWidth();
        else {
            Logger.log("[FlowQueueUtils] (shouldForceMaxWidth) element not found returning false");
            return false;
        }
    }

    // return if current entry is the first step in current execution flow
    public static boolean isFirstStep(Queue<Entry> entryList) {
        if (entryList != null && entryList.size() > 0)
            return entryList.element().isFirstStep();
        else {
            return false;
        }
    }

    // return if current entry has a next button that was already performed
    public static boolean isNextButtonPerformed(Queue<Entry> entryList) {
        // The performed flag counts only for steps that declare a next button; a stale flag on
        // other steps is ignored.
        if (entryList != null && entryList.size() > 0) {
            if(entryList.element().hasNextButton())
                return entryList.element().isNextButtonPerformed();
        }
        return false;
    }

    public static void setIsNextButtonPerformed(Queue<Entry> entryList, boolean isNextButtonPerformed) {
        // Exceptions are caught and logged so the caller is not interrupted when marking the next
        // button.
        try {
            if (entryList != null && entryList.size() > 0 && entryList.element().hasNextButton()) {
                entryList.element().setIsNextButtonPerformed(isNextButtonPerformed);
            }
        } catch (Exception e) {
            Logger.log(MessageFormatter.format("[FlowQueueUtils] (setIsNextButtonPerformed) Exception: ", e));
        }
    }

    // return current entry order number or -1 to mark an invalid entry (not Ordered Switch or an error occurred)
    public static int getEntryOrderNumber(Queue<Entry> entryList) {
        // -1 is returned for a null or empty queue, or when the entry itself carries the default.
        if (entryList != null && entryList.peek() != null) {
            return entryList.element().getEntryOrderNumber();
        }
        Logger.log("[FlowQueueUtils] (getEntryOrderNumber) element not found returning -1");
        return -1;
    }

    public static boolean isOrderedSwitch(Queue<Entry> entryList) {
        if (entryList != null && entryList.peek() != null) {
            return entryList.element().isOrderedSwitch();
        }
        Logger.log("[FlowQueueUtils] (isOrderedSwitch) element not found returning false");
        return false;
    }

}
