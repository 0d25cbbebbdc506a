/*
 * Shows an indeterminate progress dialog when the page calls the showSpinner action, and dismisses
 * it when an onPageFinished message is posted to the plugins. Both steps run on the activity's UI
 * thread and share the single spinner field. Show skips creating a second dialog while one is
 * visible, and hide clears the field so the next show builds a fresh one.
 */
package com.garvino.cordova.spinner;

import android.app.ProgressDialog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows a spinner while the webView loads a page it kept, and hides it when the page has finished.
 */
public class SpinnerPlugin extends CordovaPlugin {
    /**
     * Holds the current dialog, or null after hiding; it is only read and written inside UI-thread
     * runnables.
     */
    private ProgressDialog spinner;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showSpinner")) {
            showSpinner();
            return true;
        }
        // The plugin manager turns false into an "Invalid action" error answer.
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if("onPageFinished".equals(id)) {
            hideSpinner();
        }
        return null;
    }

    private void showSpinner() {
        cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // A dialog the user cancelled still leaves the field set, so isShowing
                        // lets a new one replace it.
                        if (spinner == null || !spinner.isShowing()) {
                            // Indeterminate and cancelable, so a tap or back closes it.
                            spinner = ProgressDialog.show(cordova.getActivity(), null, null, true, true);
                        }
                    }
                });
    }

    private void hideSpinner() {
        cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (spinner != null) {
                            spinner.dismiss();
                            spinner = null;
                        }
                    }
                });
    }
}
