/*
 * Bridges JavaScript calls into native Android work for a Cordova web app. execute dispatches on
 * the action string. It can gather device, telephony, account and app-version details into one
 * JSON object, check whether a companion package is installed, start activities by explicit
 * component, or register and remove named event listeners. Listeners are rpc_receiver objects kept
 * in the static list of rpc_events. When rpc_events handles a broadcast it calls each one, and the
 * anonymous subclass built here turns that call into fireEvent, which posts a
 * window.mynumbers.fireEvent script to the web view. onDestroy empties that shared list.
 */
package com.cysaza.swisslotto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MyNumbers extends CordovaPlugin
{
    /**
     * Error text sent back when addEventListener or removeEventListener gets a null or empty name.
     */
    public static final String EVENTNAME_ERROR = "Event name null or empty.";
    /**
     * Starts the component named by package and class with an explicit intent; the ComponentName
     * alone picks the target, the RUN action string only travels with it.
     */
    private void _runAction( final String packageName, final String className)
    {
        Intent intent = new Intent( "android.intent.action.RUN" );
        intent.setComponent( new ComponentName (packageName,  className ) );
        cordova.getActivity().startActivity( intent );
    }

    /**
     * Same explicit launch as _runAction, but through startActivityForResult with request code 0,
     * so the calling activity is told when the started one finishes.
     */
    private void _runActionForResult( final String packageName, final String className)
    {
        Intent intent = new Intent( "android.intent.action.RUN" );
        intent.setComponent( new ComponentName (packageName,  className ) );
        cordova.getActivity().startActivityForResult( intent, 0 );
    }

    /**
     * getPackageInfo either returns or throws NameNotFoundException, so reaching the assignment
     * below means the package was found; the returned info itself is never used.
     */
    private boolean IsInstalled( String packageName )
    {
        PackageManager pm = cordova.getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Returns the release codename, turning any failure into an empty string.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    private String GetOsCode()
    {
        try
        {
            return android.os.Build.VERSION.CODENAME;
        }
        catch ( Exception e )
        {
            return "";
        }
    }

    /**
     * Gives the API level as decimal text, e.g. SDK_INT 19 becomes "19", so the sdk field is
     * always a string.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    @NonNull
    private String GetOsSDK()
    {
        try {
            return String.valueOf(android.os.Build.VERSION.SDK_INT);
        }
        catch ( Exception e )
        {
            return "";
        }
    }

    /**
     * Uses the name of the first account of the default type. With no account, GetAccount returns
     * null and reading account.name throws, so the catch returns the same fixed fallback address
     * as for an empty name.
     */
    @TargetApi( Build.VERSION_CODES.ECLAIR )
    private String GetOwnerEmail( Context context )
    {
        try
        {
            AccountManager accountManager = AccountManager.get(context);
            Account account = this.GetAccount( accountManager, null);//-> API 5 needed
            return !account.name.equals("") ? account.name : "noreply@android.google.com";
        }
        catch ( Exception e )
        {
            return "noreply@android.google.com";
        }
    }

    /**
     * Returns the first account of AccountType, or of the default type when AccountType is null;
     * null when none exist or the lookup throws, e.g. SecurityException when account access is not
     * granted.
     */
    @Nullable
    @TargetApi( Build.VERSION_CODES.ECLAIR )
    private Account GetAccount( AccountManager accountManager, String AccountType )
    {
        try
        {

            Account[] accounts =  accountManager.getAccountsByType( AccountType != null ? AccountType : "com.google");//API 5 needed...
            return accounts.length > 0 ? accounts[0] : null;
        }
        catch ( SecurityException e )
        {
            return null;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    @Nullable
    @TargetApi( Build.VERSION_CODES.ECLAIR )
    private Account GetWhatsAppAccount( Context context )
    {
        AccountManager accountManager = AccountManager.get( context );
        return this.GetAccount( accountManager, "com.whatsapp" );
    }

    /**
     * An account whose name is exactly the fixed string compared below gives null; any other name
     * is returned as the number.
     */
    @Nullable
    @TargetApi( Build.VERSION_CODES.ECLAIR )
    private String GetWhatsAppNumber( Context context )
    {
        Account account = this.GetWhatsAppAccount( context );
        return account != null && !account.name.equals( "WhatsApp" ) ? account.name : null;
    }

    /**
     * Each telephony getter returns null on a null manager or on any exception, such as
     * SecurityException without phone-state permission, so execute can fall back or store nothing.
     */
    @Nullable
    private String GetDeviceId( TelephonyManager manager )
    {
        try
        {
            return manager != null ? manager.getDeviceId() : null;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    @Nullable
    private String GetSubscriberId( TelephonyManager manager )
    {
        try
        {
            return manager != null ? manager.getSubscriberId() : null;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    @Nullable
    private String GetSimSerialNumber( TelephonyManager manager )
    {
        try
        {
            return manager != null ? manager.getSimSerialNumber() : null;
        }
        catch ( Exception e )
        {
            return null;
        }
    }


    /**
     * Tries three sources in order, moving on when one gives null or an empty string: line-1
     * number, then voicemail number, then GetWhatsAppNumber. Any exception ends the chain with
     * null, even if a later source could have answered.
     */
    @Nullable
    private String GetLine1Number( CordovaActivity activity, TelephonyManager telephonyManager )
    {
        try
        {
            String number =  telephonyManager != null ? telephonyManager.getLine1Number() : null;
            if( number == null || number.equals( "" ) )
            {
                number = telephonyManager != null ? telephonyManager.getVoiceMailNumber() : null;
                if( number == null || number.equals( "" ) )
                {
                    number = this.GetWhatsAppNumber( activity.getBaseContext() );
                }
            }

            return number;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Reads this app's own package info; -1 signals that the lookup failed.
     */
    public int GetVersionCode( CordovaActivity activity )
    {
        try {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same lookup as GetVersionCode but yields versionName, or null on failure.
     */
    @Nullable
    public String GetVersionName( CordovaActivity activity )
    {
        try
        {
            PackageManager manager = activity.getPackageManager();
            PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        }
        catch ( Exception e )
        {
            return null;
        }
    }

    /**
     * Returns true when an action is handled and false on a failing branch or JSONException.
     * Actions that do not return early (runAction, runActionForResult, getResults and unknown
     * names) reach success("Success") at the end, so the page gets success as soon as the activity
     * is started; getResults returns no data itself, it only launches like runActionForResult.
     */
    @Override
    public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        try
        {
            if ( action.equals("getMobileInformations"))
            {
                JSONObject r = new JSONObject();
                CordovaActivity activity = (CordovaActivity)cordova.getActivity();
                TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                // When GetDeviceId gives null, the ANDROID_ID setting is used instead, so did has
                // a second source.
                String did = this.GetDeviceId( manager );
                if( did == null )
                {
                    did = android.provider.Settings.System.getString(activity.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
                }

                // Keys are short codes read by the page. org.json put with a null value stores
                // nothing, so a missing key means the helper returned null.
                r.put( "did", did);
                r.put( "sid", this.GetSubscriberId( manager ) );
                r.put( "ln", this.GetLine1Number( activity, manager ) );

                r.put( "frpn", Build.FINGERPRINT );
                r.put( "on", manager.getNetworkOperatorName() );
                r.put( "osr", Build.VERSION.RELEASE );
                r.put( "email", this.GetOwnerEmail( activity.getBaseContext() ) );
                r.put( "sdk", this.GetOsSDK());
                r.put( "osc", this.GetOsCode() );
                r.put( "vn", this.GetVersionName( activity ));
                // vc is -1 when the version lookup failed.
                r.put( "vc", this.GetVersionCode( activity ));
                r.put( "sim", this.GetSimSerialNumber( manager ));

                callbackContext.success( r );
                return true;
            }

            if ( action.equals("isMyNumbersInstalled" ))
            {
                // Success without data means the companion package is present; error with an empty
                // message, plus false, means it is not.
                if( this.IsInstalled( "com.cysaza.swisslotto.addon.mynumbers" ))
                {
                    callbackContext.success();
                    return true;
                }else
                {
                    callbackContext.error("");
                    return false;
                }
            }


            if ( action.equals("runAction"))
            {
                // The first argument is an object with optional intent (package name) and rpc
                // (class name); a missing key becomes null and is passed on as is.
                final JSONObject jsonObject = args.getJSONObject(0);

                final String intent = jsonObject.has("intent") ? jsonObject.getString("intent") : null;
                final String rpc =  jsonObject.has("rpc") ? jsonObject.getString("rpc") : null;

                _runAction( intent, rpc);
            }

            if ( action.equals("runActionForResult"))
            {
                final JSONObject jsonObject = args.getJSONObject(0);

                final String intent = jsonObject.has("intent") ? jsonObject.getString("intent") : null;
                final String rpc =  jsonObject.has("rpc") ? jsonObject.getString("rpc") : null;

                _runActionForResult( intent, rpc);
            }



            if ( action.equals( "getResults"))
            {
                final JSONObject jsonObject = args.getJSONObject(0);

                final String intent = jsonObject.has("intent") ? jsonObject.getString("intent") : null;
                final String rpc = jsonObject.has("rpc") ? jsonObject.getString("rpc") : null;

                _runActionForResult(intent, rpc);
            }

            if (action.equals("addEventListener"))
            {
                //Add Event Listener
                String eventName = args.getString(0);
                if (eventName != null && !eventName.isEmpty())
                {
                    // The anonymous rpc_receiver first runs the base two-argument onReceive, then
                    // forwards the payload built by rpc_events to the page under this listener's
                    // own name.
                    rpc_receiver newEvent = new rpc_receiver( eventName )
                    {
                        @Override
                        public void onReceive(Context context, Intent intent, JSONObject DataResult)
                        {
                            super.onReceive( context, intent );
                            try
                            {
                                // MyNumbers.this is needed because plain this is the receiver
                                // here; a JSONException is only printed, so the loop in rpc_events
                                // goes on to the next listener.
                                MyNumbers.this.fireEvent(GetEventName(), DataResult);
                            }
                            catch ( JSONException e )
                            {
                                e.printStackTrace();
                            }
                        }
                    };

                    // AddBroadcastReceiver skips only the same object, and each call here makes a
                    // new one, so calling addEventListener twice with one name registers two
                    // listeners.
                    rpc_events.AddBroadcastReceiver( newEvent );
                    callbackContext.success();
                    return true;
                }
                else
                {
                    //Error
                    callbackContext.error( MyNumbers.EVENTNAME_ERROR );
                    return false;
                }
            }


            if (action.equals("removeEventListener"))
            {
                //Unregister Event
                String eventName = args.getString(0);
                if (eventName != null && !eventName.isEmpty())
                {
                    // Removes only the first listener whose name matches, ignoring case; a second
                    // listener with that name stays registered.
                    rpc_events.RemoveBroadcastReceiver(eventName);

                    callbackContext.success();
                    return true;
                }
                else
                {
                    //Error
                    callbackContext.error( MyNumbers.EVENTNAME_ERROR );
                    return false;
                }

            }
            callbackContext.success("Success");
        }
        catch ( JSONException e )
        {
            // Any JSONException from reading args ends in error "Failed" and false.
            callbackContext.error("Failed");
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        // The list is static and its listeners hold MyNumbers.this, so clearing it before the base
        // teardown stops them outliving this plugin.
        rpc_events.Dispose();
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void sendJavascript(final String javascript)
    {
        // Posting to the web view's own view runs the script on its UI thread; KITKAT and later
        // use sendJavascript, older releases load a javascript: URL.
        webView.getView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.sendJavascript(javascript);
                }
                else
                {
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        });
    }

    /**
     * The event name goes through JSONObject.quote so it becomes a valid JS string literal, and
     * the result is inlined as JSON text. For event "draw" and result {"a":1} the script is
     * window.mynumbers.fireEvent( "draw", {"a":1} ); a null result becomes {}.
     */
    protected void fireEvent( String event, JSONObject result ) throws JSONException
    {

        String str = null;
        if( result != null )
        {
            str = String.format("window.mynumbers.fireEvent( %s, %s );", JSONObject.quote( event ),
                    result.toString());
        }
        else
        {
            str = String.format("window.mynumbers.fireEvent( %s, {} );", JSONObject.quote( event ) );
        }

        this.sendJavascript(str);

    }

}
