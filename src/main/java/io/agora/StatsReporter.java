/*
 * Uploads log items to an HTTP URL from a background thread. addStatsItem queues an item under the
 * list lock and wakes the Sender thread, which takes the head item, drops the rest, and posts it
 * outside the lock as a multipart form. A static counter caps the items accepted across all
 * instances at five; the sixth call stops the reporter, clearing the queue and ending the thread's
 * loop. Send failures are swallowed, so callers never see them.
 */
package io.agora;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public class StatsReporter
{
	private Sender sender;
	private boolean stop;
	private final LinkedList<String> list;
	private String url;

	public StatsReporter(String url)
	{
		stop = false;
		list = new LinkedList<String>();
		this.url = url;
		sender = new Sender();
		// The sender thread starts at construction and loops until stop is set.
		new Thread(sender).start();
	}

	public void stop()
	{
		if(stop)
			return;
		stop = true;
		synchronized(list)
		{
			list.clear();
			// Notifying wakes a Sender blocked in wait, so it rechecks stop at once and exits.
			list.notifyAll();
		}
	}

	protected static final int sender_max = 5;
	/**
	 * Shared and never reset, and it grows even on rejected calls. Calls that see 0 to 4 queue
	 * their item. The sixth sees 5 >= 5 and stops the reporter, as does every later call.
	 */
	protected static int sender_total = 0;
	public void addStatsItem(String stats)
	{
		if(stats == null)
			return;

		// once sender_max items have been queued, the reporter stops for good
		if(sender_total++ >= sender_max)
		{
			stop();
			return;
		}

		synchronized(list)
		{
			list.add(stats);
			list.notifyAll();
		}
	}

	private class Sender implements Runnable
	{
		@Override
		public void run()
		{
			while(!stop)
			{
				String stats = null;
				synchronized(list)
				{
					if(list.isEmpty())
					{
						try
						{
							// The wait is bounded at 1000 ms, so stop is rechecked by continue
							// even without a notify.
							list.wait(1000);
						}
						catch(InterruptedException e)
						{
						}
						continue;
					}
					// only the first queued item is sent, the rest are dropped
					stats = new String(list.get(0));
					list.clear();
				}
				send(stats);
			}
		}
	}

	private void send(String stats)
	{
		try
		{
			postData(url, stats.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			return;
		}
	}

	private static void postData(String address, byte[] data)
	{
		HttpURLConnection conn = null;
		try
		{
			int read;
			InputStream is;
			OutputStream os;

			// The body is built in memory first so its exact size can be sent as Content-Length.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 + data.length);
			DataOutputStream dos = new DataOutputStream(bos);

			String boundaryStr = "aGoRaSiG";
			dos.writeBytes("--" + boundaryStr + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"data\"; filename=\"log\"" + "\r\n");
			dos.writeBytes("Content-Type: application/octet-stream" + "\r\n\r\n");
			dos.write(data);
			dos.writeBytes("\r\n--" + boundaryStr + "--" + "\r\n");

			URL url = new URL(address);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundaryStr);
			conn.setRequestProperty("Content-Length", "" + bos.size());
			os = conn.getOutputStream();
			os.write(bos.toByteArray());
			os.flush();

			is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			while ((read = is.read()) != -1)
				b.append((char)read);
			dos.close();
		}
		catch (IOException e)
		{
			return;
		}
		finally
		{
			// Releases the streams and the connection, whether the post went through or not.
			if (conn != null)
				conn.disconnect();
		}
	}
}
