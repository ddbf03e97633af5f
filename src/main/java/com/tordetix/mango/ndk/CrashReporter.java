/*
 * Posts Java stack traces and native .dmp files to AppInfo.crashReportUrl, and supplies blocking
 * HTTP and file-write helpers. httpGet and httpPost both go through request, which sends a POST
 * only when a body is given and throws on any status outside 200 to 299. Java crashes are reported
 * synchronously. Dump files are uploaded one by one on a background thread, and each is deleted
 * only after its own upload succeeds.
 */
package com.tordetix.mango.ndk;

import android.util.Log;

import com.tordetix.mango.AppInfo;
import com.tordetix.mango.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends crash reports to AppInfo.crashReportUrl, and the plain HTTP and file helpers that
 * HttpEngine and SoundPlayer use.
 */
public class CrashReporter
{
	/**
	 * A failure is only printed; the file is then missing or partial.
	 */
	public static void writeFile(File file, byte[] data)
	{
		// try-with-resources closes the stream whether or not the write throws.
		try (FileOutputStream fos = new FileOutputStream(file))
		{
			fos.write(data);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public static byte[] httpGet(String url, Map<String,String> headers) throws IOException
	{
		// A null body makes request leave the method at the connection's default, GET.
		return request(url, null, headers);
	}
	
	public static byte[] httpPost(String url, byte[] data, Map<String,String> headers) throws IOException
	{
		return request(url, data, headers);
	}
	
	/**
	 * Returns the response body; a status that is not 2xx throws.
	 */
	protected static byte[] request(String url, byte[] data, Map<String,String> headers) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			if(headers != null)
			{
				for(Map.Entry<String,String> e : headers.entrySet())
					conn.setRequestProperty(e.getKey(), e.getValue());
			}
			if(data != null)
			{
				conn.setRequestMethod("POST");
				// setDoOutput must come before getOutputStream, or the connection will not open a
				// body stream.
				conn.setDoOutput(true);
				try (OutputStream os = conn.getOutputStream())
				{
					os.write(data);
				}
			}
			// getResponseCode sends the request if it has not been sent yet. For example, 404 or
			// 500 throws here, while 200 and 204 fall through.
			int status = conn.getResponseCode();
			if(status < 200 || status > 299)
				throw new IOException("HTTP " + status + " from " + url);
			try (InputStream is = conn.getInputStream())
			{
				return StreamUtils.readAllBytes(is);
			}
		}
		finally
		{
			// In finally, so the connection is released on every exit, including the non-2xx
			// throw.
			conn.disconnect();
		}
	}
	
	/**
	 * Runs on the calling thread, since the process exits right after; a failure is only logged.
	 */
	public static void reportJavaCrash(Throwable ex)
	{
		try
		{
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// The trace goes as a UTF-8 body with no extra headers. Any exception on the way lands
			// in the catch below.
			httpPost(AppInfo.crashReportUrl, trace.toString().getBytes("UTF-8"), null);
		}
		catch(Exception e)
		{
			Log.e("Mango", "crash report failed: " + e);
		}
	}
	
	/**
	 * Each *.dmp file in dir is deleted once the server has taken it; the others stay for the next
	 * start.
	 */
	public static void uploadNativeDumpAsync(final File dir)
	{
		new Thread(() -> {
			// listFiles returns null when dir does not exist or is not a directory, which ends the
			// thread quietly.
			File[] dumps = dir.listFiles((d, name) -> name.endsWith(".dmp"));
			if(dumps == null)
				return;
			for(File dump : dumps)
			{
				try
				{
					httpPost(AppInfo.crashReportUrl, StreamUtils.readFileBytes(dump), null);
					// Reached only when httpPost returned normally, which means a 2xx status. The
					// delete result is not checked.
					dump.delete();
				}
				catch(Exception e)
				{
					// Catching per file lets the remaining dumps still be tried.
					Log.e("Mango", "dump upload failed: " + dump + " " + e);
				}
			}
		}, "CrashReporter.Upload").start();
	}
}
