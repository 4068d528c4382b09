/*
 * Asks the user whether usage tracking may run and stores the answer as a boolean preference: the
 * confirm button saves true and the cancel button saves false. The last dialog shown is kept so
 * that repeated calls do not stack a second prompt on one still visible.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Support class for TrackerService to abstract the logic for various parts
 * of the service.
 */
@Singleton
public class TrackerServiceUtils {
    private AlertUtils _alertUtils;
    private PreferencesService _preferenceService;

    // Prefs bundle and selectors used to store Analytics enabled or disabled state
    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    /**
     * Null until showEnableUsageTrackerPrompt first runs.
     */
    private AlertDialog _usagePromptDialog;

    @Inject
    public TrackerServiceUtils(com.elrivik.andersen.patternbook.utils.AlertUtils alertUtils,
                               PreferencesService preferenceService) {
        _alertUtils = alertUtils;
        _preferenceService = preferenceService;
    }

    public void showEnableUsageTrackerPrompt(Activity activity) {
        // A new dialog is built only when none has been shown yet or the previous one has closed,
        // so calling this again while the prompt is visible does nothing.
        if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.opt_out_usage_title));
            builder.setMessage(activity.getResources().getString(R.string.opt_out_usage_message));
            builder.setPositiveButton(R.string.play_button_text,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _preferenceService.setBoolean(R.string.usage_tracker_enabled_key, true);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _preferenceService.setBoolean(R.string.usage_tracker_enabled_key, false);
                        }
                    });
            // show() creates, displays and returns the dialog in one step, so the reference stored
            // here is the one the check above tests.
            _usagePromptDialog = builder.show();
            // Touching outside no longer dismisses it, so the prompt cannot be closed that way
            // without an answer being stored.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }

}
