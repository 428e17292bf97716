/*
 * Shows a scrollable list of browser actions with the key bound to each and lets the user rebind
 * them. Each entry pairs a name with a two-short array: slot 0 is a fixed action code and slot 1
 * the assigned key, where a positive value is one key, -1000 minus a key means '#' followed by
 * that key, and -1111 means none. Pressing a key, or '#' then a key, finds the entry holding that
 * binding and swaps it with the selected entry's, so a binding moves rather than being copied.
 * Static lookups map between pressed keys, action codes, names and the characters shown for a
 * binding.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements CommandListener {
	/**
	 * Used only on CANCEL to bring the settings screen back.
	 */
	private Display display;
	/**
	 * Supplies the list font and the message shown on OK.
	 */
	private AppConfig settings;
	/**
	 * selectedIndex is an entry index; scrollOffset is in pixels from the top of the list, so the
	 * first visible row is scrollOffset / rowHeight.
	 */
	private int selectedIndex = 0, scrollOffset = 0;
	private Font font = null;
	private int rowHeight = 0;
	/**
	 * Set by a lone '#', so the next key is read as '#' plus that key; a pending '#' older than
	 * 50000 ms is dropped.
	 */
	private boolean hashPending = false;
	private long hashPressedTime;

	/**
	 * Each entry is {name, short[]{action code, assigned key}}; shared by all instances and the
	 * static lookups.
	 */
	public static Object[] entries;

	public MenuCanvas(Display display, AppConfig settings) {
		this.display = display;
		this.settings = settings;
		// Entries must exist before the first paint or key press.
		ensureLoaded();
		this.font = this.settings.uiFont;
		this.rowHeight = this.font.getHeight() + 1;
		setFullScreenMode(false);
		addCommand(new Command(WebClient.commandNames[2], Command.OK, 1));
		addCommand(new Command(WebClient.menuLabels[0], Command.HELP, 1));
		addCommand(new Command(WebClient.commandNames[7], Command.CANCEL, 2));
		setCommandListener(this);
	}

	/**
	 * Builds defaults and calls loadSettings only when nothing is built yet; later calls do
	 * nothing.
	 */
	public static void ensureLoaded() {
		if (entries == null) {
			buildEntries();
			SettingsStore.loadSettings();
		}
	}

	/**
	 * Replaces the whole array with defaults, so any unsaved rebinding is lost. Digits and star
	 * start bound to themselves, the later actions to '#' plus a key (-1048 is '#0'), and -1111
	 * leaves an action unbound.
	 */
	private static void buildEntries() {
		Vector s = new Vector();

		s.addElement(new Object[] { "Start Page",
				new short[] { Canvas.KEY_NUM0, Canvas.KEY_NUM0 } });
		s.addElement(new Object[] { "Quick Menu ",
				new short[] { Canvas.KEY_NUM1, Canvas.KEY_NUM1 } });
		s.addElement(new Object[] { "Move Up",
				new short[] { Canvas.KEY_NUM2, Canvas.KEY_NUM2 } });
		s.addElement(new Object[] { "Switch Tabs",
				new short[] { Canvas.KEY_NUM3, Canvas.KEY_NUM3 } });
		s.addElement(new Object[] { "Page Up",
				new short[] { Canvas.KEY_NUM4, Canvas.KEY_NUM4 } });
		s.addElement(new Object[] { "Confirmation ",
				new short[] { Canvas.KEY_NUM5, Canvas.KEY_NUM5 } });
		s.addElement(new Object[] { "Page Down",
				new short[] { Canvas.KEY_NUM6, Canvas.KEY_NUM6 } });
		s.addElement(new Object[] { "Back",
				new short[] { Canvas.KEY_NUM7, Canvas.KEY_NUM7 } });
		s.addElement(new Object[] { "Move Down",
				new short[] { Canvas.KEY_NUM8, Canvas.KEY_NUM8 } });
		s.addElement(new Object[] { "Forward",
				new short[] { Canvas.KEY_NUM9, Canvas.KEY_NUM9 } });
		s.addElement(new Object[] { "Refresh",
				new short[] { Canvas.KEY_STAR, Canvas.KEY_STAR } });
		s.addElement(new Object[] { "Enter New URL",
				new short[] { -1001, -1048 } });
		s.addElement(new Object[] { "New Backgrd Tab ",
				new short[] { -1002, -1049 } });
		s.addElement(new Object[] { "Bookmarks",
				new short[] { -1003, -1050 } });
		s.addElement(new Object[] { "Previous Tab ",
				new short[] { -1004, -1051 } });
		s.addElement(new Object[] { "Bookmark It",
				new short[] { -1005, -1052 } });
		s.addElement(new Object[] { "Search",
				new short[] { -1006, -1053 } });
		s.addElement(new Object[] { "Close Tab ",
				new short[] { -1007, -1054 } });
		s.addElement(new Object[] { "File Explorer",
				new short[] { -1008, -1055 } });
		s.addElement(new Object[] { "Copy ",
				new short[] { -1009, -1056 } });
		s.addElement(new Object[] { "Page Top/Bottom",
				new short[] { -1010, -1057 } });
		s.addElement(new Object[] { "No Images / Standards ",
				new short[] { -1011, -1042 } });
		s.addElement(new Object[] { "Toggle Full-screen",
				new short[] { -1012, -1035 } });
		s.addElement(new Object[] { "Basic Settings ",
				new short[] { -1013, -1111 } });
		s.addElement(new Object[] { "Main Menu ",
				new short[] { -1014, -1111 } });
		s.addElement(new Object[] { "Page Info ",
				new short[] { -1015, -1111 } });
		s.addElement(new Object[] { "Clear History ",
				new short[] { -1016, -1111 } });
		s.addElement(new Object[] { "Download Manager ",
				new short[] { -1017, -1111 } });
		s.addElement(new Object[] { "Night Mode Switch ",
				new short[] { -1018, -1111 } });
		s.addElement(new Object[] { "Rotate",
				new short[] { -1019, -1111 } });
		s.addElement(new Object[] { "Save Image ",
				new short[] { -1020, -1111 } });
		s.addElement(new Object[] { "Open Pre-Loaded Link",
				new short[] { -1021, -1111 } });

		entries = new Object[s.size()];
		s.copyInto(entries);
		s.removeAllElements();
	}
	/**
	 * Calls saveSettings and the browser's applyKeyBindings, skipped while no entries exist.
	 */
	private static void refreshEntries() {
		if (entries != null && entries.length > 0) {
			SettingsStore.saveSettings();
			WebClient.browser.applyKeyBindings();
		}
	}

		public static void rebuildEntries() {
			buildEntries();
			refreshEntries();
		}

		/**
		 * Assigned key of an entry, or -1111, the unbound marker, for a bad index or an empty
		 * list.
		 */
		private static short getCodeAt(int idx) {
			if (entries == null || entries.length <= 0) return -1111;
			if (idx < 0 || idx > entries.length - 1) return -1111;
			return ((short[]) ((Object[]) entries[idx])[1])[1];
		}

		private static void setCodeAt(short code, int idx) {
			if (entries == null || entries.length <= 0) return;
			if (idx < 0 || idx > entries.length - 1) return;
			((short[]) ((Object[]) entries[idx])[1])[1] = code;
		}

		// -1111 means no key assigned; values below zero are '#' followed by a key
		private static char[] codeToChars(short code) {
			if (code == -1111) {
				return null;
			}
			// A positive code is one key: 53 shows as "5".
			if (code > 0) {
				return new char[] { (char) code };
			} else {
				// -1048 gives -(-48) = 48, so "#0"; -1042 gives '*', so "#*".
				return new char[] { '#', (char) (-(code + 1000)) };
			}
		}

		/**
		 * Linear search on the assigned-key slot; the first match wins, and null means no entry
		 * holds that key.
		 */
		public static String nameForCode(short code) {
			int i = 0;
			boolean found = false;
			if (entries == null || entries.length <= 0) return null;
			for (i = 0; i < entries.length; i++) {
				if (code == ((short[]) ((Object[]) entries[i])[1])[1]) {
					found = true;
					break;
				}
			}
			if (found) {
				return (String) ((Object[]) entries[i])[0];
			} else {
				return null;
			}
		}

		/**
		 * Maps a pressed key to the action bound to it: with negative set, 48 becomes -1048, the
		 * '#0' form, which by default belongs to Enter New URL, so -1001 is returned; -9999 means
		 * no entry holds the key.
		 */
		public static short indexToCode(int idx, boolean negative) {
			short n = 0, res = (short) idx;
			boolean found = false;
			if (negative) {
				n = (short) -idx;
				res = (short) (n - 1000);
			}
			// n is reused as the loop index, so after the break it names the matching entry.
			for (n = 0; entries != null && n < entries.length; n++) {
				if (getCodeAt(n) == res) {
					found = true;
					break;
				}
			}
			if (found) {
				return getAltCodeAt(n);
			}
			return -9999;
		}

		/**
		 * Action code of an entry, or -9999 for a bad index or an empty list.
		 */
		private static short getAltCodeAt(int idx) {
			if (entries == null || entries.length <= 0) return -9999;
			if (idx < 0 || idx > entries.length - 1) return -9999;
			return ((short[]) ((Object[]) entries[idx])[1])[0];
		}

		/**
		 * Runs the other way: a number from the second column of keyMap, say 2, gives action
		 * -1001, then the entry with that action, then its key as display chars, "#0" by default.
		 * Null when the number is not in keyMap, no entry has the action, or the action is
		 * unbound.
		 */
		public static char[] charsForKeyCode(short key) {
			boolean found = false, found2 = false;
			short code = 0;
			for (int i = 0; i < keyMap.length; i++) {
				if (key == keyMap[i][1]) {
					found = true;
					code = keyMap[i][0];
					break;
				}
			}
			if (!found) {
				return null;
			}
			int x = 0;
			for (x = 0; x < MenuCanvas.entries.length; x++) {
				if (getAltCodeAt(x) == code) {
					found2 = true;
					break;
				}
			}
			if (found2) {
				char[] codeChars = codeToChars(getCodeAt(x));
				if (codeChars != null) {
					return codeChars;
				}
			}
			return null;
		}

		/**
		 * Pairs of {action code, number}; charsForKeyCode searches by the second column.
		 */
		private static short[][] keyMap;

		static {
			WebClient.texts[12].charAt(0);
			keyMap = new short[][] {
					{ Canvas.KEY_NUM0, 1 },
					{ -1001, 2 },
					{ -1003, 4 },
					{ -1006, 5 },
					{ Canvas.KEY_STAR, 14 },
					{ Canvas.KEY_NUM9, 11 },
					{ Canvas.KEY_NUM7, 12 },
					{ -1005, 13 },
					{ -1004, 22 },
					{ -1007, 24 },
					{ -1009, 30 },
					{ -1015, 33 },
					{ -1008, 44 },
					{ -1017, 45 },
					{ -1013, -100 },
					{ Canvas.KEY_NUM1, 102 },
					{ Canvas.KEY_NUM3, 21 }, };
		}

		/**
		 * Fills the background, then draws each row whose top lies above the view's bottom edge,
		 * shifted up by scrollOffset.
		 */
		protected final void paint(Graphics graphics) {
			if (entries == null) {
				return;
			}
			graphics.setColor(0xEEF4F8);
			graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
			for (int i = 0; i < entries.length; i++) {
				int y = (i * rowHeight), x = 0;
				if ((y - 1) < (scrollOffset + this.getHeight())) {
					y -= scrollOffset;
					int nwidth = AppConfig.screenWidth, nheight = rowHeight + 1;
					if (i == selectedIndex) {
						graphics.setColor(0x2F63D8);
						graphics.fillRect(x, y - 1, nwidth, nheight + 1);
					}
					short code = ((short[]) ((Object[]) entries[i])[1])[1];
					char[] codeChars = codeToChars(code);
					String nameStr = (String) ((Object[]) entries[i])[0];
					x += 2;
					y += 1;
					// Badges are as wide as the text "State": with a width of 30, one key gets a
					// 27-pixel box and a pair like "#0" gets two 13-pixel boxes.
					int fwidth = font.stringWidth("State");
					nheight--;
					int step = codeChars != null ? codeChars.length : 1;
					for (int charIdx = 0; charIdx < step; charIdx++) {
						graphics.setColor(0x2A303F);
						int rwidth, rheight = nheight - 4;
						if (step < 2) {
							rwidth = fwidth - 3;
						} else {
							rwidth = ((fwidth - 2) / 2) - 1;
						}
						// Two overlapping rectangles give the box clipped corners.
						graphics.fillRect(x, y + 1, rwidth, rheight);
						graphics.fillRect(x + 1, y, rwidth - 2, rheight + 2);
						graphics.setColor(0xFFFFFF);
						graphics.setFont(font);
						if (codeChars == null) {
							graphics.drawString("Empty", x + (rwidth / 2), y, Graphics.HCENTER | Graphics.TOP);
						} else
							graphics.drawString(
									new String(codeChars, charIdx, 1),
									x + (rwidth / 2), y, Graphics.HCENTER | Graphics.TOP);
						x += rwidth + 1;
					}
					// The name starts after the badge area whatever the number of boxes.
					x = fwidth + 5;
					if (i == selectedIndex) {
						graphics.setColor(0xFFFFFF);
					} else {
						graphics.setColor(0x2A303F);
					}
					graphics.drawString(" " + nameStr, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		/**
		 * OK saves and applies; HELP rebuilds defaults and also saves them through refreshEntries;
		 * CANCEL calls loadSettings and returns to the settings screen.
		 */
		public final void commandAction(Command command, Displayable displayable) {
			if (command.getCommandType() == Command.OK) {
				refreshEntries();
				settings.showMessage(WebClient.menuLabels[3], this.settings);
			} else if (command.getCommandType() == Command.HELP) {
				buildEntries();
				refreshEntries();
				repaint();
			} else if (command.getCommandType() == Command.CANCEL) {
				SettingsStore.loadSettings();
				display.setCurrent(settings);
			}
		}

		protected final void keyPressed(int k) {
			int key = k;
			// Captures the pending '#' before it is cleared below, so the key after '#' is still
			// read as a pair.
			boolean afterHash = hashPending;
			if (System.currentTimeMillis() - hashPressedTime > 50000L) {
				afterHash = hashPending = false;
			}
			// '#' starts a two-key combination
			if (!hashPending && k == KEY_POUND) {
				hashPending = true;
				hashPressedTime = System.currentTimeMillis();
				return;
			}
			hashPending = false;
			// Negative codes become game actions; positive codes stay raw, so digit keys (48 to
			// 57) never match the directions.
			k = k > 0 ? k : getGameAction(k);
			if (k == DOWN) {
				moveSelection(1);
			} else if (k == UP) {
				moveSelection(-1);
			} else if (k == LEFT) {
				scrollPage(-1);
			} else if (k == RIGHT) {
				scrollPage(1);
			} else if (key > 0) {
				// Rebinding: the pressed key, or '#' plus key as -key-1000 ('#','#' gives -1035),
				// is looked up among assigned keys, and its holder swaps keys with the selected
				// entry. With Back selected on '7' and '0' pressed, Start Page gets '7' and Back
				// gets '0'. A key no entry holds changes nothing.
				boolean found = false;
				int j = 0;
				if (afterHash) {
					j += -key - 1000;
				} else {
					j += key;
				}
				for (int i = 0; i < entries.length; i++) {
					if (getCodeAt(i) == j) {
						found = true;
						j = i;
						break;
					}
				}
				if (found) {
					if (j != selectedIndex) {
						if (j >= 0 && j <= entries.length - 1 && selectedIndex >= 0 && selectedIndex <= entries.length - 1) {
							short code = getCodeAt(j);
							setCodeAt(getCodeAt(selectedIndex), j);
							setCodeAt(code, selectedIndex);
						}
					}
				}
			}
			clampScroll();
			repaint();
		}

		/**
		 * Brings the selected row into view by putting it at the top: with rowHeight 15, a
		 * 300-pixel view and row 25, the row ends at 390 > 300, so scrollOffset becomes 375.
		 */
		private void clampScroll() {
			if (selectedIndex * rowHeight < scrollOffset) {
				scrollOffset = selectedIndex * rowHeight;
			}
			if ((selectedIndex * rowHeight + rowHeight) > (this.getHeight() + scrollOffset)) {
				scrollOffset = selectedIndex * rowHeight;
			}
		}

		private int pointerStartY = 0;

		protected final void pointerPressed(int x, int y) {
			pointerStartY = y;
		}

		private boolean dragging = false;

		protected final void pointerDragged(int x, int y) {
			dragging = true;
		}

		/**
		 * A tap, or a drag of at most 15 pixels, selects the row under the finger: rowHeight 15,
		 * scrollOffset 150 and y 40 give row 10 + 2 = 12. A longer drag pages once, forward when
		 * the finger moved down.
		 */
		protected final void pointerReleased(int x, int y) {
			if (!dragging || Math.abs(y - pointerStartY) <= 15) {
				int row = y / rowHeight, old = selectedIndex;
				selectedIndex = (scrollOffset / rowHeight) + row;
				if (selectedIndex > entries.length - 1) {
					// a tap below the last row keeps the row chosen
					selectedIndex = old;
					dragging = false;
					return;
				} else {
					// A negative row wraps to the last entry.
					if (selectedIndex < 0) {
						selectedIndex = entries.length - 1;
					}
				}
				clampScroll();
				repaint();
			} else {
				int dir = (y - pointerStartY) > 1 ? 1 : -1;
				scrollPage(dir);
			}
			dragging = false;
		}

		/**
		 * Wraps at both ends; the caller repaints.
		 */
		private void moveSelection(int direction) {
			if (direction == -1) {
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = entries.length - 1;
				}
			} else if (direction == 1) {
				selectedIndex++;
				if (selectedIndex > entries.length - 1) {
					selectedIndex = 0;
				}
			}
		}

		/**
		 * Selects the row one screenful from the first visible one. Going below 0 jumps to the
		 * first row of the last whole page: 32 rows of 15 in a 300-pixel view give 480 / 300 = 1,
		 * times 20, so row 20. Going past the end wraps to row 0.
		 */
		private void scrollPage(int direction) {
			if (direction == -1 || direction == 1) {
				int row = scrollOffset / rowHeight;
				int rows = this.getHeight() / rowHeight;
				row = direction == -1 ? row - rows : row + rows;
				selectedIndex = row;
				if (selectedIndex < 0) {
					selectedIndex = (entries.length * rowHeight / this.getHeight())
							* this.getHeight() / rowHeight;
				} else if (selectedIndex > entries.length - 1) {
					selectedIndex = 0;
				}
				clampScroll();
				repaint();
			}
		}
	}
