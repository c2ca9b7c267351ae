package cysaren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The network loader of one screen, its host. A pass posts one HTTP request to
 * BaseScreen.serverUrl: a login block first when the host's type is 2 or the pass only
 * reconnects (request type 0), then the host's request block. Each block is a RecordHeader (type
 * = block type, 0 for login; value = payload length) and its payload; the reply carries the same
 * blocks in the same order, each handed to readLoginResponse or load on a stream of its own.
 * Type 3 posts the host's raw form body and hands the whole reply to load.
 *
 * Passes repeat every getRetries() seconds while the request type stays non-zero and the host has
 * not marked the reply done; a load that returns false asks again at once. A failure shows the
 * network-error dialog when the host is on screen, and is retried later otherwise.
 */
final class LoadState extends Thread {
	BaseScreen host;
	boolean stopped;
	/** Set by the host's load when the reply is complete: no further pass. */
	boolean done;

	public final void run() {
		while (!this.stopped) {
			BaseScreen screen = this.host;
			if (screen == null) {
				return;
			}
			short request = screen.getRequestType();
			short type = screen.getType();
			// A login block goes first for type-2 hosts and for reconnect-only passes.
			boolean login = type == 2 || request == 0;
			boolean again = false;
			screen.startProgress();
			try {
				if (type == 3) {
					// Type 3 sends no framing and no login; the whole reply goes to load.
					again = !screen.load(new DataInputStream(new ByteArrayInputStream(post(body(screen, false, request), "application/x-www-form-urlencoded"))), this);
				} else {
					DataInputStream reply = new DataInputStream(new ByteArrayInputStream(post(body(screen, login, request), "application/octet-stream")));
					RecordHeader header = new RecordHeader();
					if (login) {
						screen.readLoginResponse(block(reply, header, (short) 0), this);
					}
					// After a stop, the request block is not handed to load even when it has
					// arrived.
					if (request != 0 && !this.stopped) {
						again = !screen.load(block(reply, header, request), this);
					}
				}
			} catch (Exception e) {
				screen.stopProgress();
				// After a failure, a host that is not on screen falls through to the wait below
				// and is retried.
				screen.cancelOnly = false;
				if (this.stopped) {
					return;
				}
				if (MainCanvas.instance.current == screen) {
					MainCanvas.instance.setScreen(new MessagePage(screen, 200, "网络连接失败，请检查网络设置后重试。"));
					return;
				}
			}
			screen.stopProgress();
			MainCanvas.instance.repaintArea(0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
			// A done reply or a request type that has become 0 ends the thread.
			if (this.done || screen.getRequestType() == 0) {
				return;
			}
			// getRetries() * 5 sleeps of 200 ms make getRetries() seconds; 3 gives 15 sleeps.
			// stopped is checked between sleeps.
			for (int wait = again ? 0 : screen.getRetries() * 5; wait > 0 && !this.stopped; wait--) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** The request body: the framed login and request blocks, or for type 3 the host's raw body. */
	private static byte[] body(BaseScreen screen, boolean login, short request) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		RecordHeader header = new RecordHeader();
		if (screen.getType() == 3) {
			screen.save(out);
			return bytes.toByteArray();
		}
		if (login) {
			header.type = 0;
			header.value = BaseScreen.getRequestSize();
			header.write(out);
			screen.writeLoginRequest(out);
		}
		if (request != 0) {
			header.type = request;
			// The header length must equal what save writes, which is why getKind returns that
			// byte count.
			header.value = screen.getKind();
			header.write(out);
			screen.save(out);
		}
		return bytes.toByteArray();
	}

	/** Reads the next reply block, which must be of the given type, as a stream of its own. */
	private static DataInputStream block(DataInputStream reply, RecordHeader header, short type) throws IOException {
		header.type = -1;
		header.read(reply);
		// A negative length is rejected before the array is allocated.
		if (header.type != type || header.value < 0) {
			throw new IOException("unexpected block " + header.type);
		}
		byte[] payload = new byte[header.value];
		// readFully throws when the reply is shorter than the announced length.
		reply.readFully(payload);
		return new DataInputStream(new ByteArrayInputStream(payload));
	}

	private static byte[] post(byte[] body, String contentType) throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(BaseScreen.serverUrl);
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			// read returns -1 at the end of the reply, which ends the loop.
			for (int n; (n = in.read(chunk)) > 0;) {
				reply.write(chunk, 0, n);
			}
			in.close();
			return reply.toByteArray();
		} finally {
			// The connection is closed on every path, including a non-OK status.
			connection.close();
		}
	}
}
