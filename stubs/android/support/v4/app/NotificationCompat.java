// Stand-in for the support library's NotificationCompat (not in the support-v4 r6 jar): its Builder delegates to Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat
{
    public static class Builder
    {
        private final Notification.Builder _builder;

        public Builder(Context context)
        {
            _builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon)
        {
            _builder.setSmallIcon(icon);
            return this;
        }

        public Builder setOngoing(boolean ongoing)
        {
            _builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContent(RemoteViews views)
        {
            _builder.setContent(views);
            return this;
        }

        public Builder setTicker(CharSequence tickerText)
        {
            _builder.setTicker(tickerText);
            return this;
        }

        public Notification build()
        {
            return _builder.build();
        }
    }
}
