/*
 * Timer task that reports the last key code, translated for its owner canvas, to the browser as
 * held.
 */
import java.util.TimerTask;

final class HoldTimerTask extends TimerTask {
	private final KeyCanvas owner;

	HoldTimerTask(KeyCanvas owner) {
		this.owner = owner;
	}

	public final void run() {
		WebClient.browser.onKeyHeld(
				KeyCanvas.translateKeyFor(owner, KeyCanvas.lastKeyCode));
	}
}
