// Stand-in for the app's push server, for local testing only.
// Accepts framed "<name=value>" messages over TCP, answers LOGIN and LIFE frames, and pushes
// a MESSAGE frame to the connections of USERID for every "USERID SENDER TEXT" line on stdin.
// Run: java stubs/PushServer.java PORT   (listens on 127.0.0.1:PORT)
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
	static final Map<String, Set<Client>> clientsByUser = new ConcurrentHashMap<>();
	static final Map<String, Integer> sentCounts = new ConcurrentHashMap<>();

	static class Client {
		final Socket socket;
		final DataOutputStream out;
		String userId;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		// Frame: int length of what follows, 5 header bytes, UTF-8 payload, 1 closing byte.
		synchronized void send(String payload) throws IOException {
			byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length + 6);
			out.write(new byte[5]);
			out.write(bytes);
			out.write(0);
			out.flush();
		}

		// Moves this connection to newUserId (null: drop it from the map).
		void register(String newUserId) {
			synchronized (clientsByUser) {
				if (userId != null) clientsByUser.computeIfPresent(userId, (id, set) -> set.remove(this) && set.isEmpty() ? null : set);
				userId = newUserId;
				if (userId != null) clientsByUser.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(this);
			}
		}

		void drop() {
			register(null);
			try { socket.close(); } catch (IOException ignored) { }
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + port + "; type USERID SENDER TEXT to push a message");
		Thread console = new Thread(PushServer::readConsole);
		console.setDaemon(true);
		console.start();
		while (true) {
			Client client = new Client(server.accept());
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Client client) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(client.socket.getInputStream()))) {
			while (true) {
				int length = in.readInt();
				if (length < 6 || length > (1 << 20)) throw new IOException("bad frame length " + length);
				in.readFully(new byte[5]);
				byte[] payload = new byte[length - 6];
				in.readFully(payload);
				in.readByte();
				String text = new String(payload, StandardCharsets.UTF_8);
				System.out.println("received: " + text);
				Map<String, String> fields = parse(text);
				String command = fields.get("cmd"), userId = fields.getOrDefault("userid", "");
				if ("LOGIN".equals(command)) {
					client.register(userId);
					client.send("<cmd=LOGIN><userid=" + userId + "><status=10>");
				} else if ("LIFE".equals(command)) {
					client.send("<cmd=LIFE><userid=" + userId + ">");
				}
			}
		} catch (IOException e) {
			System.out.println("connection closed" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
		} finally {
			client.drop();
		}
	}

	// Reads "<name=value>" segments until the first malformed one.
	static Map<String, String> parse(String payload) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (int pos = 0; pos < payload.length() && payload.charAt(pos) == '<'; ) {
			int equals = payload.indexOf('=', pos);
			if (equals < 0 || payload.indexOf('>', pos) < equals) break;
			int end = payload.indexOf('>', equals);
			fields.put(payload.substring(pos + 1, equals), payload.substring(equals + 1, end));
			pos = end + 1;
		}
		return fields;
	}

	static void readConsole() {
		Scanner lines = new Scanner(System.in, StandardCharsets.UTF_8);
		while (lines.hasNextLine()) {
			String[] parts = lines.nextLine().stripLeading().split("\\s+", 3);
			if (parts.length < 3) { System.out.println("usage: USERID SENDER TEXT"); continue; }
			int count = sentCounts.merge(parts[0], 1, Integer::sum), delivered = 0;
			String message = "<cmd=MESSAGE><msg=" + parts[2] + "><username=" + parts[1] + "><count=" + count + ">";
			for (Client client : List.copyOf(clientsByUser.getOrDefault(parts[0], Set.of()))) {
				try { client.send(message); delivered++; } catch (IOException e) { client.drop(); }
			}
			System.out.println("message " + count + " for " + parts[0] + " delivered to " + delivered + " connection(s)");
		}
	}
}
