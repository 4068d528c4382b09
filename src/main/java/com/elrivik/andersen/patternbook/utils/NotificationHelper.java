/*
 * Wraps the system NotificationManager, fetched once from the application context at construction,
 * and supplies builders for new notifications. Callers build a Notification from getNewBuilder().
 * They then post it with managerNotify and remove it with managerCancel, using the same integer
 * id.
 */
package com.elrivik.andersen.patternbook.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elrivik.andersen.patternbook.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper for building system notifications
 */
@Singleton
public class NotificationHelper
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    private NotificationManager _notificationManager;

    //--------------------------------------------------
    // CONSTRUCTION  - DI
    //--------------------------------------------------
    @Inject
    public NotificationHelper()
    {
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public Notification.Builder getNewBuilder()
    {
        // Returns a new builder on each call, tied to the application context.
        return new Notification.Builder(MainApplication.getAppContext());
    }

    @SuppressWarnings("deprecation")
    public void managerNotify(int id, Notification notification)
    {
        // Posting again with an id that is still shown replaces that notification.
        _notificationManager.notify(id, notification);
    }

    public void managerCancel(int id)
    {
        _notificationManager.cancel(id);
    }
}
