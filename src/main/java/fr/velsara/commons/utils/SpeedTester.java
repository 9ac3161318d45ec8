/*
 * Records elapsed milliseconds between named steps and writes them as one block to the Android log
 * at end(). begin() sets the zero point for both the running total and the per-step gap, so it
 * must run before step() or end(); the shared instance from getInstance() is begun at creation.
 */
package fr.velsara.commons.utils;

import android.util.Log;

public class SpeedTester {
	
	private static final boolean AUTOSTART_DEFAULT = false;
	
	public static SpeedTester instance = null;

	private String title;
	private String log;
	private long firstTime;
	private long beginTime;
	private long previousStep;

	public SpeedTester(String title) {
		this(title, AUTOSTART_DEFAULT);
	}

	public SpeedTester(String title, boolean begin) {
		this.title = title;
		this.log = "";
		this.firstTime = System.nanoTime();
		if (begin) {
			begin();
		}
	}

	public static SpeedTester getInstance() {
		if (instance == null) {
			instance = new SpeedTester("Full benchmark !", true);
		} 
		return instance;
	}

	public void begin() {
		this.beginTime = System.nanoTime();
		this.previousStep = this.beginTime;
	}

	public void step(String text) {
		long current = System.nanoTime();
		// Nanoseconds times 0.000001 gives milliseconds: a 2,500,000 ns gap gives 3 here by
		// rounding, but 2 for timestep, which truncates.
		long time = Math.round(1 * 0.000001d * (current - beginTime));
		long timestep = (long) (1 * 0.000001d * (current - previousStep));
		previousStep = current;
		log += "> " + time + " (+ " + timestep + ") | " + text + "\n";
	}
	
	public void end() {
		long current = System.nanoTime();
		long total = Math.round(1 * 0.000001d * (current - beginTime));
		log = "\n\n=========================================\nSpeedTester : " + this.title + "\n-----------------------------------------\n"
				+ log + "\n-----------------------------------------\n>> Total time : "
				+ total + "\n=========================================\n\n";
		Log.i("Benchmark", log);
	}
}
