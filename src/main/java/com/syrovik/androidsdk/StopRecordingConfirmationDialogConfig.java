/*
 * Keeps the four string resources of the stop-recording confirmation and builds an AlertDialog
 * from them. buildDialog wires the buttons to the caller's actions through run. run skips a null
 * action and logs, rather than throws, any exception an action raises. DEFAULT_CONFIG gives the
 * SDK's own texts, and a host app can pass its own resource ids instead.
 */
package com.syrovik.androidsdk;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.log.ZLog;

import io.reactivex.functions.Action;

/**
 * The texts of the dialog that asks before a recording is stopped, and the dialog itself.
 */
public class StopRecordingConfirmationDialogConfig {
    public static final StopRecordingConfirmationDialogConfig DEFAULT_CONFIG = new StopRecordingConfirmationDialogConfig(
            R.string.stop_recording_title, R.string.stop_recording_message, R.string.stop, R.string.cancel);

    @StringRes
    private final int titleResId;
    @StringRes
    private final int messageResId;
    @StringRes
    private final int positiveButtonResId;
    @StringRes
    private final int negativeButtonResId;

    public StopRecordingConfirmationDialogConfig(@StringRes int titleResId, @StringRes int messageResId,
                                                 @StringRes int positiveButtonResId, @StringRes int negativeButtonResId) {
        this.titleResId = titleResId;
        this.messageResId = messageResId;
        this.positiveButtonResId = positiveButtonResId;
        this.negativeButtonResId = negativeButtonResId;
    }

    /**
     * A dialog that runs positiveAction when the user confirms and negativeAction, if any, when
     * they decline. Opened by the back button, it also runs negativeAction when dismissed.
     */
    @NonNull
    public static Dialog buildDialog(@NonNull Context context, @NonNull StopRecordingConfirmationDialogConfig config,
                                     @NonNull Action positiveAction, @Nullable Action negativeAction, boolean isBackPressed) {
        // With isBackPressed false, back and outside taps cannot cancel the dialog. A button press
        // dismisses rather than cancels it, so declining runs negativeAction once, not twice.
        return new AlertDialog.Builder(context)
                .setTitle(config.titleResId)
                .setMessage(config.messageResId)
                .setCancelable(isBackPressed)
                .setOnCancelListener(dialog -> run(negativeAction))
                .setPositiveButton(config.positiveButtonResId, (dialog, which) -> run(positiveAction))
                .setNegativeButton(config.negativeButtonResId, (dialog, which) -> run(negativeAction))
                .create();
    }

    /**
     * Catching here stops an action's failure from escaping the dialog's click handler, and the
     * error is only logged.
     */
    private static void run(@Nullable Action action) {
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                ZLog.e(e);
            }
        }
    }
}
