/*
 * Receives lottery result broadcasts and hands them to registered listeners. The static receivers
 * list is filled and emptied by MyNumbers through AddBroadcastReceiver, RemoveBroadcastReceiver
 * and Dispose. Because it is static, a receiver instance created by the system still reaches
 * listeners added from the plugin. onReceive matches the action against NSEVENTS plus one suffix,
 * turns that event's list extra into JSON text with getResults, and calls every listener with a
 * payload of result and type.
 */
package com.cysaza.swisslotto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpc_events extends BroadcastReceiver
{
    /**
     * An action is NSEVENTS followed by one EVENT_ suffix, and each RF constant is the extra key
     * read for that action, e.g. NSEVENTS + EVENT_TRIO pairs with RFTRIO.
     */
    public static final String NSEVENTS = "com.cysaza.swisslotto.events";
    public static final String EVENT_SWISSLOTTO = ".swisslotto";
    public static final String RFSWISSLOTTO = "rfswisslotto";

    public static final String EVENT_EUROMILLION = ".euromillion";
    public static final String RFEUROMILLION = "rfeuromillion";
    public static final String EVENT_TRIO = ".trio";
    public static final String RFTRIO = "rftrio";
    public static final String EVENT_BANCO = ".banco";
    public static final String RFBANCO = "rfbanco";
    public static final String EVENT_JASS = ".jass";
    public static final String RFJASS = "rfjass";
    public static final String EVENT_JOKER = ".joker";
    public static final String RFJOKER = "rfjoker";
    public static final String EVENT_SUPERSTAR = ".superstar";
    public static final String RFSUPERSTAR = "rfsuperstar";

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while onReceive iterates, since each
     * loop walks a snapshot.
     */
    private static CopyOnWriteArrayList<rpc_receiver> receivers = new CopyOnWriteArrayList<rpc_receiver>();
    public rpc_events()
    {
        super();
    }

    /**
     * indexOf uses equals, which rpc_receiver does not override, so only the very same object is
     * refused; distinct listeners with equal names are all kept.
     */
    public static void AddBroadcastReceiver(rpc_receiver sReceiver)
    {
        if( rpc_events.receivers.indexOf( sReceiver ) == -1 )
        {
            rpc_events.receivers.add(sReceiver);
        }
    }

    /**
     * Matches names ignoring case, e.g. "Draw" removes a listener registered as "draw"; eventName
     * must not be null because toLowerCase is called on it.
     */
    public static void RemoveBroadcastReceiver(String  eventName)
    {
        rpc_receiver sReceiver = null;
        for ( rpc_receiver r : rpc_events.receivers )
        {
            if( r.GetEventName().toLowerCase().equals(eventName.toLowerCase()) )
            {
                sReceiver = r;
                break;
            }
        }

        if ( sReceiver != null && rpc_events.receivers.indexOf( sReceiver ) > -1 )
        {
            rpc_events.receivers.remove( sReceiver );
        }
    }

    /**
     * Positions 0 to 3 of an entry become the fields id, numbers, plus and star. An empty or
     * missing position leaves its field out, and the objects are wrapped as {"numbers":[...]}
     * text.
     */
    private String getResults( Intent intent, String rfkey )
    {
        JSONArray array = new JSONArray();
        try
        {
            ArrayList<String> arrayList = intent.getStringArrayListExtra(rfkey);
            if (arrayList != null)
            {

                Iterator<String> iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    // each entry actually holds a list: id, numbers, plus, star
                    ArrayList<String> s = (ArrayList<String>) (Object) iterator.next();
                    Object[] d = s.toArray();

                    JSONObject jsonObject = new JSONObject();
                    // accumulate acts like put here, since each key is set at most once on a fresh
                    // object.
                    if (d.length > 0 && !d[0].equals("")) {
                        jsonObject.accumulate("id", Integer.parseInt(d[0].toString()));
                    }
                    if (d.length > 1 && !d[1].equals("")) {
                        // Pieces are split on semicolons, empty pieces are dropped and
                        // non-integers are kept as text, so "3;;x;12" becomes [3,"x",12].
                        String[] numbers = d[1].toString().split(";");
                        JSONArray numberArray = new JSONArray();
                        for (String n : numbers) {
                            if (!n.equals("")) {
                                try {
                                    numberArray.put(Integer.parseInt(n));
                                } catch (Exception e) {
                                    numberArray.put(n);
                                }
                            }
                        }
                        jsonObject.accumulate("numbers", numberArray);
                    }

                    if (d.length > 2 && !d[2].equals("")) {
                        // plus must parse as an integer; a bad value throws to the catch, which
                        // makes the whole result null.
                        jsonObject.accumulate("plus", Integer.parseInt(d[2].toString()));
                    }

                    if (d.length > 3 && !d[3].equals("")) {

                        // With a semicolon star becomes an array, otherwise a single number: "2;9"
                        // gives [2,9], "7" gives 7. Unlike numbers, every piece here must be an
                        // integer or the whole result is null.
                        if (d[3].toString().indexOf(";") > -1) {
                            JSONArray starArray = new JSONArray();
                            for (String n : d[3].toString().split(";")) {
                                starArray.put(Integer.parseInt(n));
                            }

                            jsonObject.accumulate("star", starArray);
                        }
                        else
                        {
                            jsonObject.accumulate("star", Integer.parseInt(d[3].toString()));
                        }
                    }

                    array.put(jsonObject);
                }
            }

            // With no extra under rfkey the result is {"numbers":[]}; null only comes from a
            // logged exception.
            return new JSONObject().accumulate("numbers",array).toString();


        }
        catch ( Exception e )
        {
            Log.e( "ERROR", e.toString() );
            return null;
        }
    }

    @Override
    public void onReceive( Context context, Intent intent )
    {
        try{
            JSONObject r = new JSONObject();

            // Only the block whose action matches fills r; for any other action r stays empty, but
            // listeners are still called. result is stored as a string, so the page receives the
            // JSON as text inside the payload.
            if( intent.getAction().equals( NSEVENTS + EVENT_SWISSLOTTO ) ) {
                r.put( "result", getResults( intent, RFSWISSLOTTO ) );
                r.put( "type", NSEVENTS + EVENT_SWISSLOTTO );
            }

            if( intent.getAction().equals( NSEVENTS + EVENT_EUROMILLION ) ) {
                r.put("result",getResults(intent, RFEUROMILLION));
                r.put( "type", NSEVENTS + EVENT_EUROMILLION );
            }
            if( intent.getAction().equals( NSEVENTS + EVENT_TRIO ) ) {
                r.put( "result", getResults( intent, RFTRIO ) );
                r.put( "type", NSEVENTS + EVENT_TRIO );
            }

            if( intent.getAction().equals( NSEVENTS + EVENT_BANCO ) ) {
                r.put( "result", getResults( intent, RFBANCO ) );
                r.put( "type", NSEVENTS + EVENT_BANCO );
            }

            if( intent.getAction().equals( NSEVENTS + EVENT_JASS ) ) {
                r.put( "result", getResults( intent, RFJASS ) );
                r.put( "type", NSEVENTS + EVENT_JASS );
            }

            if( intent.getAction().equals( NSEVENTS + EVENT_JOKER ) ) {
                r.put( "result", getResults( intent, RFJOKER ) );
                r.put( "type", NSEVENTS + EVENT_JOKER );
            }

            if( intent.getAction().equals( NSEVENTS + EVENT_SUPERSTAR ) ) {
                r.put("result", getResults(intent, RFSUPERSTAR));
                r.put( "type", NSEVENTS + EVENT_SUPERSTAR );
            }

            // Every listener gets the same payload whatever its name; the name only selects which
            // JS event is fired.
            for ( rpc_receiver rpc : rpc_events.receivers ) {
                rpc.onReceive(context, intent, r);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }



    }

    public static void Dispose()
    {
        rpc_events.receivers.clear();
    }
}
