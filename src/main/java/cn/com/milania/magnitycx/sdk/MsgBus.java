/*
 * Wraps the support library's LocalBroadcastManager as an in-process message bus. Receivers
 * subscribe to one or more action strings, and the post methods send an Intent whose action is the
 * message name, carrying zero, one or two extras under tags the caller chooses. getInstance lazily
 * builds the shared instance using the application object as its context.
 */
package cn.com.milania.magnitycx.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.milania.magnitycx.MagApplication;

public class MsgBus {

    private static MsgBus mInstance;
    private static LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Synchronized, so two threads calling it at the same time cannot each create a separate
     * instance.
     */
    public static synchronized MsgBus getInstance()
    {
        if(mInstance==null)
        {
            mInstance=new MsgBus(MagApplication.getInstance());
        }
        return mInstance;
    }

    /**
     * Each new instance reassigns the static manager field, but LocalBroadcastManager.getInstance
     * returns the same per-process manager every time.
     */
    public MsgBus(Context context)
    {
        mLocalBroadcastManager=LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public void register(BroadcastReceiver receiver,String msg)
    {
        IntentFilter filter=new IntentFilter();
        filter.addAction(msg);
        mLocalBroadcastManager.registerReceiver(receiver,filter);
    }

    /**
     * All the actions go into one filter, so a single receiver gets every listed message, and one
     * unregister call removes it from all of them.
     */
    public void register(BroadcastReceiver receiver,String[] messages)
    {
        IntentFilter filter=new IntentFilter();
        for(String msg:messages)
        {
            filter.addAction(msg);
        }
        mLocalBroadcastManager.registerReceiver(receiver,filter);
    }

    public  void unregister(BroadcastReceiver receiver)
    {
        mLocalBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * sendBroadcast only queues the Intent; receivers run later on the main thread, not inside
     * this call.
     */
    public void postEmptyMsg(String msg)
    {
        Intent intent=new Intent(msg);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg,String tag,int value)
    {
        Intent intent=new Intent(msg);
        intent.putExtra(tag,value);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg,String tag,String value)
    {
        Intent intent=new Intent(msg);
        intent.putExtra(tag,value);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void postMsg(String msg,String tag,Parcelable value)
    {
        Intent intent=new Intent(msg);
        intent.putExtra(tag,value);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers must read each extra back with the same tag string and type used here, for example
     * getIntExtra(tag2, default) for value2.
     */
    public void postMsg(String msg,String tag1,Parcelable value1,String tag2,int value2)
    {
        Intent intent=new Intent(msg);
        intent.putExtra(tag1,value1);
        intent.putExtra(tag2,value2);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
