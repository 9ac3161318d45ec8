package fr.velsara.commons.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunnableStoppableTest {

	@Test
	public void stopEndsAPollingLoop() throws Exception {
		RunnableStoppable r = new RunnableStoppable() {
			@Override
			public void run() {
				while (isRunning()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
		Thread.sleep(50);
		assertTrue(t.isAlive() && r.isRunning());
		r.stop();
		t.join(2000);
		assertFalse(t.isAlive() || r.isRunning());
	}
}
