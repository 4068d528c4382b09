/*
 * Shows alert dialogs against the application's current activity, chiefly a warning before a
 * download over a metered connection. createAlertBuilder supplies a builder bound to that
 * activity, or null. The warning method builds its dialog on the UI thread and runs the caller's
 * positive or negative Runnable according to the button chosen. The three fields are filled by
 * injection after construction, so the methods need a fully injected instance.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{

    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    public AlertUtils()
    {
    }

    /**
     * Returns null after logging an error when MainApplication reports no current activity;
     * callers must handle that null.
     */
    public AlertDialog.Builder createAlertBuilder()
    {

        Activity contextActivity;
        AlertDialog.Builder builder = null;

        contextActivity = MainApplication.getCurrentActivity();
        if (contextActivity != null)
        {
            builder = new AlertDialog.Builder(contextActivity);
        } else
        {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }

        return builder;
    }

    /**
     * positiveRunnable must be non-null, while negativeRunnable may be null. The dialog appears
     * only when the stored preference is false and the network is metered; otherwise
     * positiveRunnable runs at once on the calling thread, whereas after a dialog choice either
     * Runnable runs inside the UI-thread task.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable,
                                                          final Runnable negativeRunnable)
    {

        if (!_preferencesService.getBoolean(R.string.preference_never_warned_about_cellular_download, false)
                && _networkUtils.isNetworkMetered())
        {
            // Android views must be used on the UI thread, so the dialog is built inside a task
            // handed to ThreadUtils for that thread.
            _threadUtils.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {

                    AlertDialog.Builder builder = createAlertBuilder();
                    // With no activity to attach to, the case is treated as a cancel, so the
                    // caller's negative path still runs.
                    if (builder == null)
                    {
                        if (negativeRunnable != null)
                        {
                            negativeRunnable.run();
                        }
                        return;
                    }

                    builder.setTitle(R.string.warning_over_metered_connection_title);
                    builder.setMessage(R.string.warning_over_metered_connection_message);
                    // Non-cancelable, so the back key and outside touches do not dismiss it and
                    // the user must pick one of the three buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.download,
                            new android.content.DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNeutralButton(R.string.warning_metered_neutral,
                            new android.content.DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    // Storing true makes the opening condition false on later
                                    // calls, so later downloads skip the dialog and proceed
                                    // directly.
                                    _preferencesService.setBoolean(R.string.preference_never_warned_about_cellular_download, true);
                                    positiveRunnable.run();
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new android.content.DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                    if (negativeRunnable != null)
                                    {
                                        negativeRunnable.run();
                                    }

                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });
        } else
        {
            positiveRunnable.run();
        }
    }
}
