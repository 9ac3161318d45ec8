package fr.velsara.commons.utils;

/**
 * Classe pour contrôler l'arrêt d'un <i>thread</i> ou d'une fonction executée
 * de manière asychrone.
 * 
 */
public abstract class RunnableStoppable implements Runnable {

	/**
	 * stop() only clears this flag and interrupts nothing. run() has to poll isRunning() to exit;
	 * volatile, so a worker thread sees the change made on another thread.
	 */
	protected volatile boolean doRun;

	public RunnableStoppable() {
		this.doRun = true;
	}

	/**
	 * Demande l'arrêt du <i>thread</i>.
	 */
	public void stop() {
		doRun = false;
	}

	/**
	 * Indique si la partie doit avancer. (Concrètement, c'est un getter sur
	 * {@link #doRun}.
	 * 
	 * @return Vrai si ça doit évoluer
	 */
	public boolean isRunning() {
		return doRun;
	}

}
