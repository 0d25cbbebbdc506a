/*
 * Stand-in for Apache Cordova's CallbackContext. The real Cordova Android framework needs androidx
 * and the Android Gradle build, which these machines lack; this keeps the answer for the page side.
 */
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private volatile boolean finished;
    private volatile boolean success;
    private volatile Object message;

    public CallbackContext(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void success(JSONObject message) {
        finish(true, message);
    }

    public void error(String message) {
        finish(false, message);
    }

    /**
     * Records only. Cordova sends it to the page and ignores repeats.
     */
    private void finish(boolean success, Object message) {
        this.message = message;
        this.success = success;
        this.finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getMessage() {
        return message;
    }
}
