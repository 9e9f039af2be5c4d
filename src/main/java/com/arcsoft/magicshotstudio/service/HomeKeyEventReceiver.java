/*
 * Turns ACTION_CLOSE_SYSTEM_DIALOGS broadcasts into listener callbacks: the "reason" extra
 * "homekey" calls onHomePressed and "recentapps" calls onHomeLongPressed. A listener must be set
 * with setHomeKeyListener before broadcasts arrive, or each one is only logged.
 */
package com.arcsoft.magicshotstudio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arcsoft.magicshotstudio.utils.ArcLog;

public class HomeKeyEventReceiver extends BroadcastReceiver
{

    public static final String tag = HomeKeyEventReceiver.class.getSimpleName();

    public static final String SYSTEM_REASON = "reason";

    public static final String SYSTEM_HOME_KEY = "homekey";

    public static final String SYSTEM_RECENT_APPS = "recentapps";

    HomeKeyListener mHomeListener = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        if (mHomeListener == null)
        {
            ArcLog.d(tag, "mHomeListener is null");
        }
        else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        {
            String reason = intent.getStringExtra(SYSTEM_REASON);
            // Broadcasts without a reason extra, or with any other reason, get no callback.
            if (reason != null)
            {
                if (reason.equals(SYSTEM_HOME_KEY))
                {
                    mHomeListener.onHomePressed();
                }
                else if (reason.equals(SYSTEM_RECENT_APPS))
                {
                    mHomeListener.onHomeLongPressed();
                }
            }
        }
    }

    public void setHomeKeyListener(HomeKeyListener lst)
    {
        mHomeListener = lst;
    }

    /**
     * Callbacks run on whatever thread delivers onReceive for this receiver.
     */
    public interface HomeKeyListener
    {
        void onHomePressed();

        void onHomeLongPressed();
    }

}
