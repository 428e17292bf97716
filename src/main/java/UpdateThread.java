/**
 * Sends stats, clears them only when sending reports success, and calls clearBusy even after any
 * error.
 */
final class UpdateThread extends Thread {
	public final void run() {
		try {
			if (PageLoader.sendStats()) {
				PageLoader.clearStats();
			}
		} catch (Throwable ignored) {
		} finally {
			PageLoader.clearBusy((byte) 0);
		}
	}
}
