/*
 * Runs HTTP requests for native code, keyed by integer ids. Native code calls create with its own
 * handle to get an id, may set headers, then starts a GET or POST; each start runs the transfer on
 * a new thread through CrashReporter's helpers and reports the outcome by calling
 * onHttpRequestOver with that handle. Native code reads the body with getResponseData and ends
 * with free. Every lookup quietly ignores ids that are unknown or already freed.
 */
package com.tordetix.mango.ndk;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpEngine
{
	/**
	 * Ids start at 1 and go up by one per create, so 0 is never handed out.
	 */
	protected static AtomicInteger idGen = new AtomicInteger(1);
	protected static Map<Integer,HttpRequest> requests = new Hashtable<Integer,HttpRequest>();
	
	public static void cancel(int id)
	{
		HttpRequest request = requests.get(id);
		if(request!=null)
			request.cancel();
	}
	
	public static int create(long nativeHandle)
	{
		int id = idGen.getAndIncrement();
		requests.put(id, new HttpRequest(id, nativeHandle));
		return id;
	}
	
	/**
	 * Cancels as well as removes, so a transfer still in flight finishes without calling back into
	 * native code.
	 */
	public static void free(int id)
	{
		HttpRequest request = requests.remove(id);
		if(request!=null)
			request.cancel();
	}
	
	public static void get(int id, String url)
	{
		HttpRequest request = requests.get(id);
		if(request!=null)
			request.startGet(url);
	}
	
	/**
	 * Returns null for an unknown id, and also before a successful transfer has stored its body.
	 */
	public static byte[] getResponseData(int id)
	{
		HttpRequest request = requests.get(id);
		if(request!=null)
			return request.response;
		else
			return null;
	}
	
	/**
	 * Takes the native handle rather than the id, and is called on the request's worker thread.
	 */
	public static native void onHttpRequestOver(long nativeHandle, boolean success);
	
	public static void post(int id, String url, byte[] data)
	{
		HttpRequest request = requests.get(id);
		if(request!=null)
			request.startPost(url, data);
	}
	
	public static void setHeader(int id, String key, String value)
	{
		HttpRequest request = requests.get(id);
		if(request!=null)
			request.setHeader(key, value);
	}
	
	protected static class HttpRequest
	{
		/**
		 * Hashtable, so a null key or value throws NullPointerException.
		 */
		protected Map<String,String> headers = new Hashtable<String,String>();
		protected long nativeHandle;
		/**
		 * Only suppresses the callback; the network call still runs to the end. It is read and set
		 * under the request's lock, so once cancel returns the callback cannot fire.
		 */
		protected boolean cancelled = false;
		protected byte response[];
		protected int requestId;
		
		/**
		 * The body is stored before the callback, so native code can read it through
		 * getResponseData from inside that callback. The callback runs while holding this
		 * request's monitor, so a cancel on another thread waits until it returns.
		 */
		private void runGet(String url)
		{
			try
			{
				response = CrashReporter.httpGet(url, headers);
				synchronized(this)
				{
					if(!cancelled)
						HttpEngine.onHttpRequestOver(nativeHandle, true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				synchronized(this)
				{
					if(!cancelled)
						HttpEngine.onHttpRequestOver(nativeHandle, false);
				}
			}
		}
		
		private void runPost(String url, byte[] requestBytes)
		{
			try
			{
				response = CrashReporter.httpPost(url, requestBytes, headers);
				synchronized(this)
				{
					if(!cancelled)
						HttpEngine.onHttpRequestOver(nativeHandle, true);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				synchronized(this)
				{
					if(!cancelled)
						HttpEngine.onHttpRequestOver(nativeHandle, false);
				}
			}
		}
		
		public HttpRequest(int requestId, long nativeHandle)
		{
			this.requestId = requestId;
			this.nativeHandle = nativeHandle;
		}
		
		public synchronized void cancel()
		{
			cancelled = true;
		}
		
		public void startGet(String url)
		{
			// Each call starts a separate named thread and returns at once.
			new Thread(()->{runGet(url);}, "HttpEngine.Request").start();
		}
		
		public void startPost(String url, byte[] data)
		{
			new Thread(()->{runPost(url, data);}, "HttpEngine.Request").start();
		}
		
		public void setHeader(String key, String value)
		{
			headers.put(key, value);
		}
	}
}
