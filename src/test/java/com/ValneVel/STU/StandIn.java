package com.ValneVel.STU;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/** Runs stubs/TabletStandIn.java for a test, over TLS on a loopback port or behind a socat pseudo-terminal. */
final class StandIn implements AutoCloseable {
	static {
		System.setProperty("javax.net.ssl.trustStore", "target/standin.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	final Path dir;
	final Process process;
	final String port;

	private StandIn(boolean tls, String... options) throws Exception {
		dir = Files.createTempDirectory("standin");
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().get(), "stubs/TabletStandIn.java"));
		command.addAll(tls ? List.of("tls", "0") : List.of("serial"));
		command.addAll(List.of("screen=" + dir.resolve("screen.png"), "pen=" + dir.resolve("pen.txt")));
		command.addAll(Arrays.asList(options));
		if (!tls) command = List.of("socat", "pty,raw,echo=0,link=" + dir.resolve("tty"), "EXEC:\"" + String.join(" ", command) + "\"");
		process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		String line;
		while ((line = err.readLine()) != null && !line.startsWith("standin: ready")) System.err.println(line);
		if (line == null) throw new IllegalStateException("stand-in did not start");
		// For TLS the port is the ready line's last word, so "standin: ready on port 40123" gives
		// "40123".
		port = tls ? line.substring(line.lastIndexOf(' ') + 1) : dir.resolve("tty").toString();
		new Thread(() -> err.lines().forEach(System.err::println)).start();
	}

	static StandIn tls(String... options) throws Exception { return new StandIn(true, options); }

	static StandIn serial(String... options) throws Exception { return new StandIn(false, options); }

	TlsDevice device() { return new TlsDevice("localhost", Integer.parseInt(port)); }

	/** Appends a line to the pen file that the stand-in follows. */
	void pen(String line) throws Exception {
		Files.writeString(dir.resolve("pen.txt"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	BufferedImage screen() throws Exception { return ImageIO.read(dir.resolve("screen.png").toFile()); }

	@Override
	public void close() {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}

	/** An ITabletHandler that queues every argument it is called with. */
	static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
	static final ITabletHandler recorder = (ITabletHandler)Proxy.newProxyInstance(StandIn.class.getClassLoader(),
		new Class<?>[] { ITabletHandler.class }, (proxy, method, args) -> {
			// Records the first argument of each callback whose name starts with on. hashCode and
			// equals get answers so the proxy can be added to and removed from handler
			// collections.
			if (method.getName().startsWith("on")) received.add(args[0]);
			return method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null;
		});

	/** The next object of the given type that the recorder received. */
	static <T> T next(Class<T> type) throws InterruptedException {
		for (;;) {
			// Objects of other types are skipped and dropped; ten seconds with nothing queued
			// fails the test.
			Object o = received.poll(10, TimeUnit.SECONDS);
			if (o == null) throw new AssertionError("no " + type.getSimpleName() + " received");
			if (type.isInstance(o)) return type.cast(o);
		}
	}
}
