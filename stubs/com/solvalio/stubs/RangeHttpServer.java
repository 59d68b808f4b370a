package com.solvalio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a web server: serves one file on the loopback interface, answers HEAD and GET,
 * honours "Range: bytes=a-b" with 206 Partial Content (or ignores it when told to, answering 200
 * with the whole file), and counts the body bytes it sends.
 */
public class RangeHttpServer implements Runnable {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final ServerSocket socket;
	private final File file;
	private final boolean honourRange;
	private long bytesSent;

	public RangeHttpServer(File file, boolean honourRange) throws IOException {
		this.file = file;
		this.honourRange = honourRange;
		this.socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "RangeHttpServer");
		t.setDaemon(true);
		t.start();
	}

	public URL getUrl() throws IOException {
		return new URL("http", socket.getInetAddress().getHostAddress(), socket.getLocalPort(), "/" + file.getName());
	}

	public synchronized long getBytesSent() {
		return bytesSent;
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try {
				Socket client = socket.accept();
				try {
					serve(client);
				} finally {
					client.close();
				}
			} catch (IOException e) {
				// the socket was closed, or the client went away
			}
		}
	}

	/**
	 * The request path is never read, so every request gets this file; a suffix range such as
	 * bytes=-500 fails the pattern and gets 200 with the whole file, where a range-serving web
	 * server returns the last bytes with 206.
	 */
	private void serve(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
		String request = in.readLine();
		if (request == null)
			return;
		String range = null;
		for (String line; (line = in.readLine()) != null && line.length() > 0;)
			if (line.toLowerCase().startsWith("range:"))
				range = line.substring(6).trim();
		long length = file.length();
		long start = 0, end = length - 1;
		boolean partial = false;
		Matcher m = range == null ? null : RANGE.matcher(range);
		if (honourRange && m != null && m.matches()) {
			start = Long.parseLong(m.group(1));
			if (m.group(2).length() > 0)
				end = Math.min(end, Long.parseLong(m.group(2)));
			partial = true;
		}
		OutputStream out = client.getOutputStream();
		String head = (partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n") + "Content-Length: " + (end - start + 1)
				+ "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n"
				+ (partial ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "") + "\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		if (!request.startsWith("HEAD")) {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				byte[] buf = new byte[(int) (end - start + 1)];
				raf.seek(start);
				raf.readFully(buf);
				out.write(buf);
				synchronized (this) {
					bytesSent += buf.length;
				}
			} finally {
				raf.close();
			}
		}
		out.flush();
	}
}
