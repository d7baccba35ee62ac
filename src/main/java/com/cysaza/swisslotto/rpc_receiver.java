/*
 * Holds one listener's event name and gives rpc_events a three-argument onReceive to call; by
 * default it forwards to the empty two-argument one, and MyNumbers overrides it to pass the
 * payload on.
 */
package com.cysaza.swisslotto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class rpc_receiver extends BroadcastReceiver
{
    private String eventName;
    public   rpc_receiver( String eventName )
    {
        this.eventName = eventName;
    }

    public String GetEventName()
    {
        return this.eventName;
    }

    public void onReceive( Context context, Intent intent )
    {

    }

    public void onReceive( Context context, Intent intent, JSONObject DataResult )
    {
        this.onReceive(context, intent);
    }
}
