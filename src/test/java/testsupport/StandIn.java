package testsupport;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in journal service (stubs/server, stubserver.StandInServer) once per test JVM,
 * in a JVM of its own, on the address "www.galrirex.com" resolves to here (the hosts file decides),
 * and stops it when this JVM exits.
 */
public final class StandIn {
	private static String address;

	private StandIn() {
	}

	/** Starts the server unless it already answers; returns the address it listens on. */
	public static synchronized String start() {
		if (address != null) return address;
		try {
			String host = InetAddress.getByName("www.galrirex.com").getHostAddress();
			if (!answers(host)) {
				File base = new File(System.getProperty("basedir", System.getProperty("user.dir")));
				File log = new File(System.getProperty("java.io.tmpdir"), "stand-in-server-" + host + ".log");
				ProcessBuilder pb = new ProcessBuilder(
						new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
						System.getProperty("java.class.path"), "stubserver.StandInServer", host,
						new File(base, "stubs/server-data.json").getPath());
				pb.environment().put("STAND_IN_EXIT_ON_EOF", "1");
				pb.redirectErrorStream(true).redirectOutput(log);
				Process process = pb.start();
				long deadline = System.currentTimeMillis() + 60000;
				while (!answers(host)) {
					if (!process.isAlive() || System.currentTimeMillis() > deadline)
						throw new IllegalStateException("stand-in server did not start; see " + log);
					Thread.sleep(200);
				}
			}
			address = host;
			return address;
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server: " + e, e);
		}
	}

	private static boolean answers(String host) {
		for (int port : new int[] {80, 81, 443}) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 500);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
