/*
 * Wraps a MIDP canvas so subclasses get translated key actions, turned pointer coordinates and a
 * shared Renderer through the empty on* hooks. Each key event goes through translateKey, which
 * tries digit keys, then the host's key name, then fixed raw codes, then getGameAction. While no
 * key repeat has been seen, a press on hosts without repeat events (or device types -1 and 4) arms
 * an 800 ms timer; each arming replaces the last one, and a release or repeat cancels it. In
 * offscreen mode paint draws into one shared image with the host sizes swapped and then blits it
 * turned by a Sprite; getWidth and getHeight report that image only while painting is true.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class KeyCanvas extends Canvas {
	/**
	 * Shared by every instance: created on the first paint, then pointed at each paint's Graphics
	 * and detached again when paint ends.
	 */
	private static Renderer painter = null;
	/**
	 * One turned page image for all instances; paint drops and rebuilds it when the host size
	 * changes, and releaseBuffer frees it.
	 */
	private static Image offscreenBuffer = null;

	/** True when using buffered/sprite-rotation mode. */
	protected boolean useOffscreen = false;
	/**
	 * Set from SettingsStore.rotation when the object is built; paint calls updateTransform again,
	 * so a changed setting shows on the next repaint.
	 */
	protected int transform = updateTransform();

	/**
	 * Host height and width recorded when the buffer was built; paint compares them with the live
	 * size, and upright painting sets them back to 0.
	 */
	private int fixedHeight = 0;
	private int fixedWidth = 0;
	/**
	 * True only inside paint, where getWidth and getHeight switch to the page's turned size.
	 */
	private boolean painting = false;

	public int dirtyFlags = 0;

	/**
	 * Set once the host is seen to repeat keys; nothing here clears it, and from then on no press
	 * arms the hold timer.
	 */
	private static boolean repeatSeen = false;
	public static int lastKeyCode = 0;
	private static Timer holdTimer = null;
	/**
	 * 0 released, 1 pressed, 2 repeating.
	 */
	private byte keyState = 0;

	/**
	 * Rotation 0 picks TRANS_ROT90, any other value TRANS_ROT270; the result is stored as well as
	 * returned.
	 */
	private int updateTransform() {
		return transform = SettingsStore.rotation == 0 ? 
				Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
	}


	private static void cancelHoldTimer() {
		if (holdTimer != null) {
			holdTimer.cancel();
			holdTimer = null;
		}
	}

	protected void keyPressed(int keyCode) {
		// A new press while the previous key is still marked down also sets repeatSeen, and drops
		// the pending timer and state.
		if (!repeatSeen && this.keyState != 0) {
			repeatSeen = true;
			cancelHoldTimer();
			this.keyState = 0;
		}

		// Exceptions from translation or the hook are swallowed, so the timer step below still
		// runs.
		try {
			this.keyState = 1;
			onKeyPress(translateKeyFor(this, keyCode));
		} catch (Exception e) {
		}

		if (!repeatSeen && (!hasRepeatEvents() || KeyMapping.deviceType == -1 || 
				KeyMapping.deviceType == 4)) {
			lastKeyCode = keyCode;
			cancelHoldTimer();
			holdTimer = new Timer();
			holdTimer.schedule(new HoldTimerTask(this), 800);
		}
	}

	protected void keyReleased(int keyCode) {
		try {
			// State and timer are cleared before the hook runs, so an exception in translation or
			// the hook cannot leave the key marked as held.
			this.keyState = 0;
			cancelHoldTimer();
			onKeyRelease(translateKeyFor(this, keyCode));
		} catch (Exception e) {
		}
	}

	protected void keyRepeated(int keyCode) {
		try {
			// A real repeat event turns off the timer-based hold for the rest of the run.
			repeatSeen = true;
			this.keyState = 2;
			cancelHoldTimer();
			onKeyRepeat(translateKeyFor(this, keyCode));
		} catch (Exception e) {
		}
	}

	/**
	 * Hooks receive the code from translateKey, not the raw key code.
	 */
	protected void onKeyPress(int action) {
	}

	protected void onKeyRelease(int action) {
	}

	protected void onKeyRepeat(int action) {
	}

	public int getWidth() {
		// the turned size is the page's, while it is drawn: the host asks it to tell full screen from a normal canvas, and gets the canvas's own
		if (useOffscreen && painting) {
			// Before the first buffer exists, the swapped host sizes stand in for it.
			if (offscreenBuffer == null) {
				return super.getHeight();
			}
			return offscreenBuffer.getWidth();
		}
		if (fixedWidth > 0) {
			return fixedWidth;
		}
		return super.getWidth();
	}

	public int getHeight() {
		if (useOffscreen && painting) {
			if (offscreenBuffer == null) {
				return super.getWidth();
			}
			return offscreenBuffer.getHeight();
		}
		if (fixedHeight > 0) {
			return fixedHeight;
		}
		return super.getHeight();
	}

	public static void releaseBuffer() {
		offscreenBuffer = null;
	}

	private static void drawWithPainter(Graphics graphics) {
		if (painter == null) {
			painter = new Renderer(graphics);
		} else {
			painter.setGraphics(graphics);
		}
	}

	/**
	 * Draws either straight onto the screen or into the turned buffer that is then blitted;
	 * painting stays true for the whole call so onRender sees page sizes.
	 */
	protected void paint(Graphics graphics) {
		painting = true;
		if (useOffscreen) {
			updateTransform();
			if (offscreenBuffer != null
					&& (fixedHeight != super.getHeight() || fixedWidth != super
							.getWidth())) {
				offscreenBuffer = null;
			}
			if (offscreenBuffer == null) {
				try {
					// The buffer swaps the host sizes, so a 240x320 canvas gets a 320x240 image; a
					// negative size falls back to the clip. If creation fails the buffer stays
					// null and getGraphics below throws into the handler that leaves offscreen
					// mode.
					int w = fixedHeight = super.getHeight(), h = fixedWidth = super
							.getWidth();
					if (h < 0)
						h = graphics.getClipHeight();
					if (w < 0)
						w = graphics.getClipWidth();
					offscreenBuffer = Image.createImage(w, h);
				} catch (Exception ignored) {
				}
			}

			try {
				Graphics offGraphics = offscreenBuffer.getGraphics();
				drawWithPainter(offGraphics);
				int w = offscreenBuffer.getWidth();
				int h = offscreenBuffer.getHeight();
				offGraphics.setClip(0, 0, w, h);

				try {
					onRender(painter);
				} catch (Exception ignored) {
				}

				// The clip uses the canvas's own size: the buffer height h is the host width, so a
				// 320x240 image gives a 240x320 clip.
				graphics.setClip(0, 0, h, w);
				// A fresh Sprite each paint draws the image turned by transform, with its
				// reference pixel at the canvas origin.
				Sprite sprite = new Sprite(offscreenBuffer);
				sprite.setTransform(transform);
				sprite.defineReferencePixel(0, 0);
				sprite.setPosition(0, 0);
				sprite.paint(graphics);
			} catch (Throwable e) {
				// Any failure, a missing buffer included, sends this canvas back to upright
				// drawing.
				useOffscreen = false;
				offscreenBuffer = null;
			}
		} else {
			// upright again: the canvas has the display's own size
			fixedWidth = fixedHeight = 0;
			drawWithPainter(graphics);
			try {
				onRender(painter);
			} catch (Throwable ignored) {
			}
		}
		// The painter holds no Graphics between paints.
		if (painter != null)
			painter.setGraphics(null);
		painting = false;
	}
	protected void onRender(Renderer renderer) {
	}
	public final void markDirty() {
		// 30 sets bits 2, 4, 8 and 16; nothing in this class clears dirtyFlags, so repaintIfDirty
		// repaints until other code resets them.
		dirtyFlags |= 30;
		repaint();
	}
	public final void repaintIfDirty() {
		if (dirtyFlags != 0) {
			repaint();
		}
	}
	public final void repaintNow() {
		repaint();
	}
	/**
	 * Turns a touch point into page coordinates by undoing the paint rotation: with ROT90 and a
	 * 240-wide canvas, (40,100) becomes (100,200); with ROT270 and a 320-high canvas, (40,100)
	 * becomes (220,40).
	 */
	private int[] mapPoint(int x, int y) {
		int[] result = new int[2];
		if (useOffscreen) {
			if (transform == Sprite.TRANS_ROT90) {
				result[0] = y;
				result[1] = super.getWidth() - x;
			} else {
				result[0] = super.getHeight() - y;
				result[1] = x;
			}
		} else {
			result[0] = x;
			result[1] = y;
		}
		return result;
	}

	protected void pointerPressed(int x, int y) {
		int[] pt = mapPoint(x, y);
		onPointerPress(pt[0], pt[1]);
	}

	protected void pointerReleased(int x, int y) {
		int[] pt = mapPoint(x, y);
		onPointerRelease(pt[0], pt[1]);
	}

	protected void pointerDragged(int x, int y) {
		int[] pt = mapPoint(x, y);
		onPointerDrag(pt[0], pt[1]);
	}

	protected void onPointerPress(int x, int y) {
	}

	protected void onPointerRelease(int x, int y) {
	}

	protected void onPointerDrag(int x, int y) {
	}
	/**
	 * Names map to the game action values UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, and soft keys
	 * to -6 and -7; when nothing matches, the raw code is returned.
	 */
	private int translateKey(int k) {
		if (isDigitKey(k)) {
			return k;
		}
		String name = null;
		try {
			name = getKeyName(k);
		} catch (Exception ignored) {
		}
		// -99999 marks a key that could not be mapped
		if (name != null) {
			int coreKey;
			if (KeyMapping.isUnmappedKeyName(name)) {
				coreKey = -99999;
			} else {
				String keyName = name.toLowerCase();
				if (keyName.equals("sk2(left)")) {
					coreKey = -6;
				} else if (keyName.equals("sk1(right)")) {
					coreKey = -7;
				} else if (keyName.indexOf("soft") != -1
						&& (keyName.charAt(keyName.length() - 1) == '1'
								|| keyName.startsWith("left"))) {
					// A left-soft name gives -6 unless the raw code is already -7, which is kept;
					// the right-soft case below mirrors this.
					coreKey = k != -7 ? -6 : -7;
				} else if (keyName.indexOf("soft") != -1
						&& (keyName.charAt(keyName.length() - 1) == '2'
								|| keyName.startsWith("right")
								|| keyName.charAt(keyName.length() - 1) == '4')) {
					coreKey = k != -6 ? -7 : -6;
				} else if (keyName.equals("clear")) {
					coreKey = -8;
				} else if (keyName.equals("select")
						|| keyName.equals("ok")
						|| keyName.equals("send")
						|| keyName.equals("fire")
						|| keyName.equals("navi-center")
						|| keyName.equals("start")
						|| keyName.equals("enter")) {
					coreKey = 8;
				} else if (keyName.equals("up") || keyName.equals("navi-up")
						|| keyName.equals("up arrow") || keyName.equals("\u2191")) {
					coreKey = 1;
				} else if (keyName.equals("down") || keyName.equals("navi-down")
						|| keyName.equals("down arrow") || keyName.equals("\u2193")) {
					coreKey = 6;
				} else if (keyName.equals("left") || keyName.equals("navi-left")
						|| keyName.equals("left arrow") || keyName.equals("sideup")
						|| keyName.equals("\u2190")) {
					coreKey = 2;
				} else if (keyName.equals("right") || keyName.equals("navi-right")
						|| keyName.equals("right arrow") || keyName.equals("sidedown")
						|| keyName.equals("\u2192")) {
					coreKey = 5;
				} else {
					coreKey = -99999;
				}
			}
			if (coreKey != -99999) {
				return coreKey;
			}
		}

		// Letters pass through; -11 gives 0 on device type 0 and stays -11 on type 3, and -22
		// gives 0 on type 2; then groups of raw codes collapse to -6, -7, 8 and -8, and -11, -16,
		// -19 and -204 to -10000. On type 3, -22 and -20 skip their groups and fall through to
		// game actions.
		int mapped = (k >= 'a' && k <= 'z' || k >= 'A' && k <= 'Z') ? k : (k == -11 && KeyMapping.deviceType == 0 ? 0
				: (k == -11 && KeyMapping.deviceType == 3 ? -11 : (k == -22 && KeyMapping.deviceType == 2 ? 0
						: (k == -6
								|| k == -21
								|| k == 21
								|| k == -202
								|| k == 57345
								|| k == 113
								|| k == 65
								|| k == 66 ? -6 : (k == -7
								|| (k == -22 && KeyMapping.deviceType != 3)
								|| k == 22
								|| k == -203
								|| k == 57346
								|| k == 68
								|| k == 67
								|| k == 112
								|| k == 106 ? -7 : (k == -5 || k == -10
								|| (k == -20 && KeyMapping.deviceType != 3)
								|| k == 20 || k == 23 
								|| k == -14 || k == -26
								|| k == -200 || k == 13 ? 8 : (k == -8 || k == 8 
								? -8
								: (k == -11 || k == -16
										|| k == -19
										|| k == -204 ? -10000
										: -99999))))))));

		if (mapped != -99999) {
			return mapped;
		}

		int action;
		if ((action = keyToGameAction(k)) != 0) {
			return action;
		}
		return k;
	}

	public static boolean isDigitKey(int key) {
		return key >= '0' && key <= '9'|| key == KEY_STAR || key == KEY_POUND;
	}

	/**
	 * Letters, -8, -11, '!', '?', '+', ',' and '-' are kept as they are; other codes go through
	 * getGameAction, whose exceptions give 0, and 0 sends translateKey back to the raw code.
	 */
	private int keyToGameAction(int key) {
		if (key >= 'a' && key <= 'z' || key >= 'A' && key <= 'Z' 
				|| key == -8 || key == -11 || key == 33 
				|| key == 63 || key >= 43 && key <= 45) {
			return key;
		}
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (Exception ignored) {
		}
		return action;
	}

	static int translateKeyFor(KeyCanvas c, int k) {
		return c.translateKey(k);
	}
}
