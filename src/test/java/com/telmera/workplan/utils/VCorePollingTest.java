/*
 * Runs the module's VCore poller against a local HTTP server that answers /vcore with a fixed JSON
 * body. Setup builds the activity, creates the module and listens for the poller's result event,
 * all before any test starts polling. The tests check the fields of a successful answer and of a
 * failed connection, and check that configurations with bad values produce no events. The After
 * step stops polling before it stops the server.
 */
package com.telmera.workplan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvemex.workplan.Events;
import com.cyvemex.workplan.WorkplanActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCorePollingTest {
	private HttpServer server;
	private UtilsModule module;
	private Events results;

	@Before
	public void startAppAndServer() throws Exception {
		// The activity comes first because the KrollProxy constructor reads TiApplication's
		// current activity when the module is created.
		Robolectric.buildActivity(WorkplanActivity.class).setup();
		module = new UtilsModule();
		results = Events.listen(module, UtilsModule.VCORE_POLLER_RESULT);
		// Port 0 lets the system pick a free port, so tests read it back from getAddress(); a
		// backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vcore", exchange -> {
			byte[] body = "{\"speed\":42}".getBytes(StandardCharsets.UTF_8);
			// A fixed length (12 bytes here) sends a Content-Length header rather than a chunked
			// body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		module.stopPollingVCore();
		server.stop(0);
	}

	/**
	 * Builds the dict the way JavaScript would pass an options object: keys url, requestTimeout
	 * and httpSocketCount.
	 */
	private static KrollDict config(String url, int requestTimeout, int httpSocketCount) {
		KrollDict config = new KrollDict();
		config.put("url", url);
		config.put("requestTimeout", requestTimeout);
		config.put("httpSocketCount", httpSocketCount);
		return config;
	}

	@Test
	public void pollsTheUrlAndReportsEachAnswerUntilStopped() {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vcore";
		module.startPollingVCore(config(url, 2000, 2));
		Map<String, Object> first = results.await(1);
		assertEquals(url, first.get("url"));
		assertEquals(200, first.get("statusCode"));
		assertEquals("{\"speed\":42}", first.get("response"));
		// A successful poll puts no error key in the event.
		assertNull(first.get("error"));
		// Waiting for a second result shows that polling repeats instead of stopping after one
		// answer.
		results.await(2);

		module.stopPollingVCore();
		// The count taken after stopping makes the next event, count + 1, the first one from the
		// new poll.
		int count = results.received.size();
		server.stop(0);
		// The stopped server's port now refuses connections, so this poll must fail.
		String closed = "http://127.0.0.1:" + server.getAddress().getPort() + "/vcore";
		module.startPollingVCore(config(closed, 2000, 1));
		Map<String, Object> failure = results.await(count + 1);
		// A failed request reports status 0, and its error text names the exception.
		assertEquals(0, failure.get("statusCode"));
		assertTrue(((String) failure.get("error")).contains("Exception"));
	}

	@Test
	public void invalidConfigurationIsIgnored() throws Exception {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vcore";
		// These three configurations fail one check each: negative timeout, zero sockets, and a
		// string that is not a URL.
		module.startPollingVCore(config(url, -1, 1));
		module.startPollingVCore(config(url, 1000, 0));
		module.startPollingVCore(config("not a url", 1000, 1));
		// The pause gives a wrongly started poller time to report before the check.
		Thread.sleep(300);
		assertTrue(results.received.isEmpty());

		// The earlier rejections leave the module able to start with a valid configuration.
		module.startPollingVCore(config(url, 1000, 1));
		assertEquals(200, results.await(1).get("statusCode"));
	}
}
