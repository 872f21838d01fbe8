// Stands in for com.twilio.chat.ErrorInfo of the Twilio Chat SDK (not served): status and message of a failure.
package com.twilio.chat;

public class ErrorInfo {
    private final int status;
    private final String message;

    public ErrorInfo(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
