/*
 * Robolectric tests of DownloadService against a minimal HTTP server on a local socket. Each test
 * builds the service and calls onHandleIntent directly on the test thread. It then checks every
 * result code, and a copy of each bundle, sent to the ResultReceiver. The server answers every
 * request with the same 20000 random bytes, a Checksum header that is wrong the first time only,
 * and a File-Size header unless sendSize is off.
 */
package fr.velsara.commons.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * Filled with seed 7 before each test, so the content is the same on every run.
	 */
	private final byte[] body = new byte[20000];
	/**
	 * Counted on the server thread across all requests of a test, so only the first answer carries
	 * the wrong checksum.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private final List<Integer> codes = new ArrayList<>();
	private final List<Bundle> results = new ArrayList<>();
	/**
	 * Bound to port 0 so the system picks a free port, which download reads back.
	 */
	private ServerSocket http;
	/**
	 * Turned off to leave out the File-Size header.
	 */
	private boolean sendSize = true;

	@Before
	public void serve() throws Exception {
		new Random(7).nextBytes(body);
		// Hex MD5 of the body, padded to 32 digits: without the padding a digest starting with a
		// zero byte would lose its leading zeros.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
		// A raw server: com.sun's HttpServer would send the header names as File-size and Checksum.
		http = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// Loops until stop closes the socket; accept then throws, and the loop ends.
			while (!http.isClosed()) {
				try (Socket s = http.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Skips the request line and headers up to the blank line; what was asked for
					// is not looked at.
					while (!in.readLine().isEmpty()) {
					}
					// The first answer names a wrong checksum: the file then fails its check once.
					String head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length
							+ "\r\nChecksum: " + (requests.incrementAndGet() == 1 ? "0123" : md5)
							+ (sendSize ? "\r\nFile-Size: " + body.length : "") + "\r\n\r\n";
					s.getOutputStream().write(head.getBytes("UTF-8"));
					s.getOutputStream().write(body);
				} catch (Exception e) {
					// the client went away, or the server is closed
				}
			}
		}).start();
	}

	@After
	public void stop() throws Exception {
		http.close();
	}

	/**
	 * A fileSize above 0 is put in the intent; -1 leaves it out, so the service must find the size
	 * elsewhere.
	 */
	private DownloadService download(int fileSize) {
		Intent intent = new Intent().putExtra("url", "http://127.0.0.1:" + http.getLocalPort() + "/file.bin")
				.putExtra("output", "file.bin")
				.putExtra("receiver", new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int code, Bundle data) {
						codes.add(code);
						results.add(data == null ? null : new Bundle(data)); // the service reuses its bundle
					}
				});
		if (fileSize > 0) {
			intent.putExtra("fileSize", fileSize);
		}
		// create runs the service's onCreate, and onHandleIntent is then called synchronously
		// instead of on the service's worker thread.
		DownloadService service = Robolectric.buildIntentService(DownloadService.class, intent).create().get();
		service.onHandleIntent(intent);
		return service;
	}

	@Test
	public void downloadsWithProgressAndStartsAgainWhenChecksumIsWrong() throws Exception {
		DownloadService service = download(-1);
		// error > 0 means some result came before the integrity error; equal first and last
		// indexes mean the check failed only once, so the retry passed.
		int error = codes.indexOf(DownloadService.FILE_INTEGRITY_ERROR);
		assertTrue(error > 0);
		assertEquals(error, codes.lastIndexOf(DownloadService.FILE_INTEGRITY_ERROR));
		// The toast text, in French, speaks of starting again.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("recommencer"));
		float last = 0;
		// After the error only progress results follow, each higher than the one before.
		// totalBytes is the body size, and downloaded matches the percent within one byte: at 50,
		// 50 * 20000 / 100 gives 10000 bytes.
		for (int i = error + 1; i < codes.size(); i++) {
			assertEquals(DownloadService.DOWNLOAD_PROGRESS, (int) codes.get(i));
			float progress = results.get(i).getFloat("progress");
			assertTrue(progress > last);
			assertEquals(body.length, results.get(i).getInt("totalBytes"));
			assertEquals(Math.min(progress, 100) * body.length / 100, results.get(i).getInt("downloaded"), 1);
			last = progress;
		}
		// The last progress is exactly 100, and the saved file equals the body byte for byte.
		assertEquals(100, last, 0);
		assertArrayEquals(body, Files.readAllBytes(new File(service.getFilesDir(), "file.bin").toPath()));
	}

	@Test
	public void sizeComesFromIntentElseFromHeaderElseError() throws Exception {
		// With no header and no fileSize, the service sends only HTTP_UNKNOWN_ERROR and writes no
		// file.
		sendSize = false;
		DownloadService service = download(-1);
		assertEquals(1, codes.size());
		assertEquals(DownloadService.HTTP_UNKNOWN_ERROR, (int) codes.get(0));
		assertFalse(new File(service.getFilesDir(), "file.bin").exists());

		codes.clear();
		results.clear();
		// Same server, still no header, but the size is now in the intent. The first download used
		// up the wrong-checksum answer, so this one ends with progress at every byte.
		download(body.length);
		assertEquals(DownloadService.DOWNLOAD_PROGRESS, (int) codes.get(codes.size() - 1));
		assertEquals(body.length, results.get(results.size() - 1).getInt("downloaded"));
	}

	@Test
	public void unreachableServerIsAnErrorNotACompleteFile() throws Exception {
		// Closed before downloading, so the connection is refused: the only result must be
		// HTTP_UNKNOWN_ERROR, with no progress.
		http.close();
		download(body.length);
		assertEquals("[" + DownloadService.HTTP_UNKNOWN_ERROR + "]", codes.toString());
	}
}
