package com.Garvorix.Shockbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs the replacement server (stubs/server) on a free loopback port, as the README's command does,
 * and points Network at it through the shockbox.server setting.
 */
public class StubServerProcess implements AutoCloseable {
	private final Process process;
	final String url;

	public StubServerProcess() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/server/StubServer.java", String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (line == null || !line.startsWith("StubServer on")) {
			throw new IllegalStateException("stub server did not start: " + line);
		}
		new Thread(() -> {
			try {
				while (out.readLine() != null) { }
			} catch (Exception e) { }
		}).start();
		url = "http://127.0.0.1:" + port;
		System.setProperty("shockbox.server", url);
	}

	/** Asks the server directly, as a test's view of what reached it. */
	String get(String path) throws Exception {
		return Network.httpGET(url + path, null, null);
	}

	@Override
	public void close() {
		System.setProperty("shockbox.server", ShockboxTestCase.NO_SERVER);
		process.destroy();
	}
}
