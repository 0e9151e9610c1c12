package com.dortatix.framework.services.transfer.filetype;

import android.provider.CallLog;

/** A call log entry as it is listed: its id and number. */
public class CallLogItem {

    /** In the order of CallLog.Calls.TYPE, so that type t is values()[t - 1]. */
    public enum CallLogType {
        Incoming(CallLog.Calls.INCOMING_TYPE),
        Outgoing(CallLog.Calls.OUTGOING_TYPE),
        Missed(CallLog.Calls.MISSED_TYPE),
        Voicemail(CallLog.Calls.VOICEMAIL_TYPE),
        Rejected(CallLog.Calls.REJECTED_TYPE),
        Blocked(CallLog.Calls.BLOCKED_TYPE),
        AnsweredExternally(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE);

        public final int value;

        CallLogType(int value) {
            this.value = value;
        }
    }

    private final String id;
    private final String number;

    public CallLogItem(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
