package fr.velsara.commons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

	@Test
	public void loadsTheImageOffTheUiThreadAndKeepsItOnFailure() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(new int[] {0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFF000000, 0xFFFFFFFF, 0xFF808080}, 3, 2,
				Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger answered = new AtomicInteger();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			boolean found = x.getRequestURI().getPath().equals("/a.png");
			x.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			if (found) {
				x.getResponseBody().write(png.toByteArray());
			}
			x.close();
			answered.incrementAndGet();
		});
		http.start();
		try {
			String base = "http://127.0.0.1:" + http.getAddress().getPort();
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			ImageView view = new ImageView(activity);
			ImageUtils.loadImage(activity, view, base + "/a.png");
			for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertEquals(3, shown.getWidth());
			assertEquals(2, shown.getHeight());
			assertEquals(0xFF0000FF, shown.getPixel(1, 0));

			ImageUtils.loadImage(activity, view, base + "/missing.png");
			for (int i = 0; i < 500 && answered.get() < 2; i++) {
				Thread.sleep(10);
			}
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
		} finally {
			http.stop(0);
		}
	}
}
