package com.valsabex.driver.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the phone's network connectivity. While listening, every connectivity broadcast updates
 * the state and sends each registered handler its message code; the handler reads getState().
 */
public class NetworkConnectivityListener {

    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    private Context mContext;
    private State mState = State.UNKNOWN;
    private boolean mListening = false;
    private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private final ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mListening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            mState = noConnectivity ? State.NOT_CONNECTED : State.CONNECTED;

            for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
                Handler target = entry.getKey();
                target.sendMessage(Message.obtain(target, entry.getValue()));
            }
        }
    }

    /**
     * Starts listening for connectivity changes. The state starts from the current active
     * network. A second call while listening does nothing.
     */
    public synchronized void startListening(Context context) {
        if (!mListening) {
            mContext = context;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(mReceiver, filter);

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            mState = (networkInfo != null && networkInfo.isConnected()) ? State.CONNECTED : State.NOT_CONNECTED;
            mListening = true;
        }
    }

    /**
     * Stops listening. The state goes back to UNKNOWN; registered handlers are kept for the next
     * startListening.
     */
    public synchronized void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mState = State.UNKNOWN;
            mListening = false;
        }
    }

    /**
     * The handler receives a message whose what is the given code on every connectivity change.
     */
    public void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public State getState() {
        return mState;
    }
}
