/*
 * Stand-in for the OBCS server, which can't be had here. It is not the real server: it plays only
 * what the client library sends and expects, so the library's jobs can run on one machine.
 * Every frame is the magic FA CC, a type byte and a big-endian 2-byte length of the body.
 * Connect_Request (1) is answered by Connect_Confirm (2); a data frame (9) is passed on unchanged
 * to the connection of its destination app id, or refused (0x10) when that app is not connected;
 * on stop every client gets Disconnect_Request (0x0B).
 */
package com.wellelia.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OBCSServerStub {
	private static final int MAGIC = 0xFACC;
	private static final int CONNECT_REQUEST = 1;
	private static final int CONNECT_CONFIRM = 2;
	private static final int DATA = 9;
	private static final int DISCONNECT_REQUEST = 0x0B;
	private static final int TRANSACTION_REFUSED = 0x10;
	private static final int CAUSE_ID_NOT_KNOWN = 2;

	private final ServerSocket serverSocket;
	private final Map<Short, Client> clients = new HashMap<Short, Client>();
	private short nextSocketId = 1;

	public OBCSServerStub(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		Thread acceptThread = new Thread(() -> {
			try {
				while (true) {
					new Client(serverSocket.accept()).start();
				}
			} catch (IOException e) {
				// The server socket was closed by stop().
			}
		}, "OBCSServerStub-accept");
		acceptThread.start();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			print("closing the server socket failed: " + e);
		}
		ArrayList<Client> connected;
		synchronized (clients) {
			connected = new ArrayList<Client>(clients.values());
			clients.clear();
		}
		for (Client client : connected) {
			print("disconnect app " + client.appId);
			client.send(frame(DISCONNECT_REQUEST, new byte[0]));
			client.close();
		}
		print("stopped");
	}

	private static byte[] frame(int type, byte[] body) {
		byte[] frame = new byte[5 + body.length];
		frame[0] = (byte) (MAGIC >> 8);
		frame[1] = (byte) MAGIC;
		frame[2] = (byte) type;
		frame[3] = (byte) (body.length >> 8);
		frame[4] = (byte) body.length;
		System.arraycopy(body, 0, frame, 5, body.length);
		return frame;
	}

	private static short shortAt(byte[] body, int offset) {
		return (short) (((body[offset] & 0xFF) << 8) | (body[offset + 1] & 0xFF));
	}

	private static void print(String line) {
		System.out.println("OBCSServerStub: " + line);
	}

	/** One connected client, read on its own thread. */
	private class Client extends Thread {
		private final Socket socket;
		private final DataOutputStream out;
		private Short appId;

		Client(Socket socket) throws IOException {
			super("OBCSServerStub-client");
			this.socket = socket;
			out = new DataOutputStream(socket.getOutputStream());
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					if (in.readUnsignedShort() != MAGIC) {
						print("frame without magic code, closing the connection");
						break;
					}
					int type = in.readUnsignedByte();
					byte[] body = new byte[in.readUnsignedShort()];
					in.readFully(body);
					if (type == CONNECT_REQUEST && body.length == 2) {
						connectRequest(shortAt(body, 0));
					} else if (type == DATA && body.length >= 15) {
						data(body);
					}
				}
			} catch (IOException e) {
				// The client closed the connection, or stop() closed it.
			}
			synchronized (clients) {
				if (appId != null && clients.get(appId) == this) {
					clients.remove(appId);
					print("disconnect app " + appId);
				}
			}
			close();
		}

		private void connectRequest(short requestedAppId) {
			short socketId;
			synchronized (clients) {
				if (clients.containsKey(requestedAppId)) {
					print("refused connect of app " + requestedAppId + ": already connected");
					send(frame(CONNECT_CONFIRM, new byte[] { 1, 0, 0 }));
					close();
					return;
				}
				appId = requestedAppId;
				clients.put(appId, this);
				socketId = nextSocketId++;
			}
			print("connect app " + appId + ", socket id " + socketId);
			send(frame(CONNECT_CONFIRM, new byte[] { 0, (byte) (socketId >> 8), (byte) socketId }));
		}

		private void data(byte[] body) {
			short sourceApp = shortAt(body, 3);
			short destApp = shortAt(body, 7);
			short type = shortAt(body, 11);
			Client dest;
			synchronized (clients) {
				dest = clients.get(destApp);
			}
			if (dest != null) {
				print("forward message " + type + " from app " + sourceApp + " to app " + destApp);
				dest.send(frame(DATA, body));
			} else {
				print("refused message " + type + " from app " + sourceApp + ": app " + destApp + " not connected");
				// cause, then the refused frame's frame id and six shorts: its body without the crc.
				byte[] refused = new byte[15];
				refused[0] = CAUSE_ID_NOT_KNOWN;
				System.arraycopy(body, 0, refused, 1, 2);
				System.arraycopy(body, 3, refused, 3, 12);
				send(frame(TRANSACTION_REFUSED, refused));
			}
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				print("sending to app " + appId + " failed: " + e);
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				print("closing the connection of app " + appId + " failed: " + e);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java com.wellelia.stubs.OBCSServerStub PORT");
			System.exit(2);
		}
		OBCSServerStub server = new OBCSServerStub(Integer.parseInt(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.start();
		print("listening on port " + server.getPort());
	}
}
