/*
 * Keeps one TLS socket to a coordinator server open on a background thread and logs in with a
 * token. Pushed text messages are relayed as package-scoped broadcasts and to registered Handlers.
 * connect stores the target, ends the old thread through disconnect, and starts ConnectServer.
 * ConnectServer loops: it waits for network, opens and verifies the socket, sends the token and
 * expects "ACK", then reads frames until an error closes the socket and it reconnects. A heartbeat
 * on its own HandlerThread sends "HB". If the reader thread sees no "OK" within 10 seconds, the
 * heartbeat closes the socket, which forces that reconnect. Frames are a 4-byte native-order
 * length followed by the payload.
 */
package com.valsabex.driver.entity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerConnectionService extends Service {
	public static final String SERVER_ADDRESS_BUNDLE_KEY = "SERVER_ADDRESS";
	public static final String SERVER_PORT_BUNDLE_KEY = "SERVER_PORT";
	public static final String LOGIN_TOKEN_BUNDLE_KEY = "LOGIN_TOKEN";
	public static final String MESSAGE_DATA_BUNDLE_KEY = "MESSAGE";
	
	/**
	 * Value put in the MESSAGE broadcast's extras when the server refuses the login token.
	 */
	public static final String MESSAGE_INVALID_LOGIN_TOKEN = "INVALID_LOGIN_TOKEN";
	
	public static final String MESSAGE_BROADCAST_ACTION = "com.valsabex.driver.ACTION.SERVER_MESSAGE";
	public static final String CONNECTED_BROADCAST_ACTION = "com.valsabex.driver.ACTION.SERVER_CONNECTED";
	public static final String DISCONNECTED_BROADCAST_ACTION = "com.valsabex.driver.ACTION.SERVER_DISCONNECTED";
	
	/**
	 * Message.what codes that registered Handlers receive.
	 */
	public static final int MESSAGE_RECEIVED = 1;
	public static final int INVALID_LOGIN_TOKEN = 2;
	
	private final IBinder mBinder = new ServerConnectionServiceBinder();
	
	/**
	 * Exit flag for the ConnectServer loop. disconnect sets it, and connect resets it before
	 * starting the new thread.
	 */
	private boolean mIsDestroyed = false;
	private String mServerAddress;
	private int mServerPort;
	private String mLoginToken;
	private boolean mIsConnected = false;
	/**
	 * Monitor shared by the heartbeat and reader threads. The reader sets mHeartBeatReply and
	 * notifies on it.
	 */
	private Object mReceivedHBReplyToken = new Object();
	private boolean mHeartBeatReply = false;
	/**
	 * Seconds between heartbeats. Each heartbeat can also wait up to 10 s for its reply.
	 */
	private int KEEP_ALIVE_SECONDS = 20;
	
	/**
	 * Visited newest first. A handler whose send throws is removed.
	 */
	private ArrayList<Handler> mHandlers = new ArrayList<Handler>();
	
	Thread mConnectThread = null;
	private Socket mSocket;
	private Handler mHeartBeatHandler; 
	private Runnable mHeartBeatRunnable = new Runnable() {
		public void run() {
			if (mSocket != null && mSocket.isConnected())
			{
				try
				{
					// Reset before sending so that only an "OK" arriving after this "HB" counts.
					mHeartBeatReply = false;
					sendString("HB", mOutputStream);
					synchronized (mReceivedHBReplyToken) {
						try {
							// Returns early when notified, otherwise after 10000 ms. A false flag
							// then means no "OK" came in time.
							mReceivedHBReplyToken.wait(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!mHeartBeatReply)
					{
						closeCurrentSocket();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					//closing socket will cause readString in ConnectServer to throw exception
					//then socket will be re-established
					closeCurrentSocket();
				}
			}
			
			// Reschedules itself even with no socket, so heartbeats start again once a connection
			// is up. Only onDestroy stops it, by removing the callback.
			mHeartBeatHandler.postDelayed(mHeartBeatRunnable, KEEP_ALIVE_SECONDS * 1000);
		}
	};
	
	//Sending and receiving buffer
	private BufferedInputStream mInputStream = null;
	private BufferedOutputStream mOutputStream = null;
	
	public class ServerConnectionServiceBinder extends Binder {
		public ServerConnectionService getService (){
			return ServerConnectionService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("ServerConnectionService", "ON BIND");
		return mBinder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ServerConnectionService", "STARTED");
		
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				String address = extras.getString(SERVER_ADDRESS_BUNDLE_KEY);
				int port = extras.getInt(SERVER_PORT_BUNDLE_KEY);
				String loginToken = extras.getString(LOGIN_TOKEN_BUNDLE_KEY);
				
				// Reconnects only when the token changed or no connection is live, so repeated
				// starts with the same token keep a working socket.
				if (!loginToken.equals(mLoginToken) || !IsConnected())
				{
					connect(address, port, loginToken);
				}
			}
		}
		// START_STICKY lets the system recreate a killed service with a null intent. The check
		// above ignores that intent, so no connection is made until the next start.
		return START_STICKY;
	}
	
	public void onCreate() {
		super.onCreate();
		Log.d("ServerConnectionService", "CREATED");
		// The heartbeat writes to the socket and waits for the reply: it runs on its own thread.
		HandlerThread heartBeatThread = new HandlerThread("ServerConnectionService.HeartBeat");
		heartBeatThread.start();
		mHeartBeatHandler = new Handler(heartBeatThread.getLooper());
		mHeartBeatHandler.postDelayed(mHeartBeatRunnable, KEEP_ALIVE_SECONDS * 1000);
    }
    
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ServerConnectionService", "DESTROYED");
		// Stops the heartbeat and ends its thread before the connection is torn down.
		mHeartBeatHandler.removeCallbacks(mHeartBeatRunnable);
		mHeartBeatHandler.getLooper().quit();
		disconnect();
	}
	
	
	public boolean IsConnected()
	{
		return mIsConnected;
	}
	
	
	public void connect(String address, int port, String loginToken)
	{
		mServerAddress = address;
		mServerPort = port;
		mLoginToken = loginToken;
		
		// Tears down the previous socket and thread. The flag is reset afterwards so the new loop
		// can run. This blocks the caller for about a second when an old thread exists.
		disconnect();
		
		mIsDestroyed = false;
		mConnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ConnectServer();
			}
		});
		mConnectThread.start();
	}

	
	public void disconnect() {
		mIsDestroyed = true;
		
		closeCurrentSocket();
		if (mConnectThread != null)
		{
			try {
				// Gives the connect thread a second to see mIsDestroyed before it is interrupted.
				// The interrupt ends its 5-second sleeps, where it returns.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (mConnectThread != null && mConnectThread.isAlive())
		{
			mConnectThread.interrupt();
		}
	}
	
	
	public void closeCurrentSocket()
	{
		// Cleared even if the socket was already closed.
		mIsConnected = false;
		try {
			if (mSocket != null && !mSocket.isClosed())
			{
				// The output stream first: a TLS socket's refuses to flush once the socket is closed.
				mOutputStream.close();
				mInputStream.close();
				mSocket.close();
				
				// Broadcast only when this call closed a still-open socket, so repeated calls
				// announce one disconnect.
				Intent intent = new Intent(DISCONNECTED_BROADCAST_ACTION);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	public void registerCallbackHandler(Handler handler)
	{
		mHandlers.add(handler);
	}
	
	
	public void removeCallbackHandler(Handler handler)
	{
		mHandlers.remove(handler);
	}
	
	
	public boolean hasInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	
	
	private static final int SEND_BUFFER_SIZE = 4096;	
	/**
	 * Synchronized because the heartbeat thread and the reader thread, when it sends "ACK", both
	 * write. This keeps their frames from interleaving. For example, "HB" is written as 4 bytes
	 * holding 2 in native byte order, then its 2 bytes.
	 */
	private synchronized void sendString(String text, BufferedOutputStream outputStream) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.nativeOrder());
        buff.putInt(data.length);
        byte[] sizeData =  buff.array();
        
        outputStream.write(sizeData);
        outputStream.flush();

        outputStream.write(data);
        outputStream.flush();
    }
	
	/**
	 * Returns null when the stream ends, when the length is 0, or when it exceeds SEND_BUFFER_SIZE
	 * * 250 = 1,024,000 bytes. ConnectServer treats a null or empty result as a closed socket.
	 */
	private String readString(BufferedInputStream inputStream) throws IOException {
        byte[] data = new byte[4];
        String s = null;

        int byteRead = inputStream.read(data, 0, data.length);
        if (byteRead > 0) {
            // One read may return part of a frame: the rest is read until it is whole.
            new DataInputStream(inputStream).readFully(data, byteRead, data.length - byteRead);
            ByteBuffer buff = ByteBuffer.allocate(4);
            buff.order(ByteOrder.nativeOrder());
            buff.put(data);
            int size = buff.getInt(0);
            
            if (size != 0 && size <= SEND_BUFFER_SIZE * 250)
            {
            	data = new byte[size];
                new DataInputStream(inputStream).readFully(data);
                s = new String(data);
            }
        }
        return s;
    }
	
	
	private void ConnectServer()
	{
		// mIsDestroyed is checked only between steps. A blocked read ends when disconnect closes
		// the socket.
		while(!mIsDestroyed)
		{
			if (!hasInternetConnection())
			{
				try {
					// Polls for a network every 5 seconds.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// disconnect() ends this thread; connect() may have started the next one already
					return;
				}
				
				continue;
			}
			
			if (mSocket == null || mSocket.isClosed())
			{
				try {
					// The login token goes over TLS, to the server whose certificate names mServerAddress.
					mSocket = SSLSocketFactory.getDefault().createSocket(mServerAddress, mServerPort);
					// SSLSocketFactory checks the certificate chain but not the host name, so the
					// name is checked here. On a mismatch the socket is closed and the exception
					// leads to the retry below.
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mServerAddress, ((SSLSocket) mSocket).getSession())) {
						mSocket.close();
						throw new SSLPeerUnverifiedException(mServerAddress);
					}
					mInputStream = new BufferedInputStream(mSocket.getInputStream());
					mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
					
					// Login handshake: one token frame, then one reply. Any reply other than "ACK"
					// reports an invalid token and leaves the loop with no retry.
					sendString(mLoginToken, mOutputStream);
					String readStr = readString(mInputStream);
					if (!readStr.equals("ACK"))
					{
						// invalid login token
						sendInvalidLoginTokenMessage();
						break;
					}
				}
				catch (Exception io) { 
				 	io.printStackTrace();
					try {
						// Any failure to connect or log in waits 5 seconds and tries again.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						// disconnect() ends this thread; connect() may have started the next one already
						return;
					}
					
					continue;
				}
				
				// Set and broadcast only after the handshake succeeds.
				mIsConnected = true;
				Intent intent = new Intent(CONNECTED_BROADCAST_ACTION);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
			
			try {
				// Blocks until the next frame arrives.
				String receivedText = readString(mInputStream);
				if (receivedText != null && !receivedText.equals("")) {
					if (receivedText.equals("OK") )
					{
						//heartbeat reply
						synchronized (mReceivedHBReplyToken) {
							mHeartBeatReply = true;
							mReceivedHBReplyToken.notify();
						}
					}
					else
					{							
						// Each frame other than "OK" is acknowledged, including "PING", which is
						// not passed on.
						sendString("ACK", mOutputStream);
						if (!receivedText.equalsIgnoreCase("PING"))
						{
							sendReceivedMessage(receivedText);
						}
					}
				}
				else
				{
					//socket has been closed
					closeCurrentSocket();
				}
			}
			catch (Exception io)
			{ 
				io.printStackTrace();
				//socket error, close it so that ConnectServer reconnects
				closeCurrentSocket();
			}
		}
		
		// Runs once the loop ends, from break or mIsDestroyed, and marks that no connect thread is
		// running.
		closeCurrentSocket();
		mConnectThread = null;		
	}
	
	/**
	 * Reports the refusal in two ways: a broadcast carrying MESSAGE_INVALID_LOGIN_TOKEN, and an
	 * INVALID_LOGIN_TOKEN message with an empty bundle to each handler.
	 */
	private void sendInvalidLoginTokenMessage()
	{
		Intent intent = new Intent(MESSAGE_BROADCAST_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(MESSAGE_DATA_BUNDLE_KEY, MESSAGE_INVALID_LOGIN_TOKEN);
		sendBroadcast(intent);
		
		// Counting down lets remove(i) drop a failing handler without skipping the next one.
		for (int i=mHandlers.size() -1; i>=0; i--)
		{
			Handler handler = null;
			try
			{
				handler = mHandlers.get(i);
				Message msg = handler.obtainMessage(INVALID_LOGIN_TOKEN);
				Bundle bundle = new Bundle();
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				mHandlers.remove(i);
			}
		}
	}
	
	/**
	 * Sends the text as a broadcast extra and, to each handler, as MESSAGE_RECEIVED with the text
	 * under MESSAGE_DATA_BUNDLE_KEY.
	 */
	private void sendReceivedMessage(final String receivedText)
	{			
		Intent intent = new Intent(MESSAGE_BROADCAST_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(MESSAGE_DATA_BUNDLE_KEY, receivedText);
		sendBroadcast(intent);
		
		for (int i=mHandlers.size() -1; i>=0; i--)
		{
			Handler handler = null;
			try
			{
				handler = mHandlers.get(i);
				Message msg = handler.obtainMessage(MESSAGE_RECEIVED);
				Bundle bundle = new Bundle();
				bundle.putString(MESSAGE_DATA_BUNDLE_KEY, receivedText);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				mHandlers.remove(i);
			}
		}				
	}
}
