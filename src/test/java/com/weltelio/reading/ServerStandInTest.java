package com.weltelio.reading;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.ReadingServer;

/** Runs the server stand-in, where the hosts file points the app's server names, for a test class. */
abstract class ServerStandInTest {
	static final File SENT = new File("target/feedback-test.txt");
	static ReadingServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		SENT.delete();
		server = new ReadingServer(new File("stubs/server/books"), SENT);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
