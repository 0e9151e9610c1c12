package com.dortatix.framework.services.device;

/**
 * One answer of the device service: a value and its error code. Until a getter or setter reports
 * success, the code stays generalError.
 */
public class Result {
    private Object mAnswer;
    private Types.ErrorCode mErrorCode = Types.ErrorCode.generalError;

    public Object getAnswer() {
        return mAnswer;
    }

    public void setAnswer(Object answer) {
        mAnswer = answer;
    }

    public Types.ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(Types.ErrorCode errorCode) {
        mErrorCode = errorCode;
    }
}
