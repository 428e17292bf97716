/*
 * Runs the MIDlet lifecycle. The first startApp builds the shared config, browser and download
 * manager, loads the settings and statistics, and shows the main screen. It then probes the
 * network on a first start, or otherwise opens the home page and checks for an update when one is
 * due. A later startApp only shows the screen again. destroyApp stops downloads, saves the
 * settings, adds the minutes used, and writes the statistics and the last update check to slot
 * one, in the order startApp reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet the host starts: it makes the main screen and the browser, loads the settings and opens the start page
public final class WebClient extends MIDlet {
    /**
     * Static so other classes can reach them; PageBuilder, for one, checks activeView before
     * refreshing.
     */
    static AppConfig config = null;
    static BrowserManager browser = null;
    static View activeView = null;
    /**
     * Set by pauseApp and cleared by startApp.
     */
    boolean paused = false;
    // when this run began, for the usage time the statistics count in minutes
    private long started = 0L;

    /**
     * Looked up by position; index 6 labels the site bar link that PageRenderer adds.
     */
    static final String[] commandNames = { "Exit", "Back", "OK", "Go", "Refresh", "Forward", "Start Page", "Cancel",
            "Enter New URL", "Check Update", "Download Manager", "Shortcut Keys" };
    static final String[] menuLabels = { "Default", "Later", "", "Saved", "", "Download" };
    static final String[] texts = { "Error", "Retry", "Back", "", "", "", "", "", "", "", "", "", "#" };
    static final String[] statusMessages = { "Connecting...", "Receiving", "Sending", "", "Waiting..." };
    static final String[] updateMessages = { "", "Download", "No update is available.", "A new version is available.",
            "The update check failed.", "An optional update is available.", "Update" };
    static final String[] networkMessages = { "", "", "", "", "", "", "The network is ready.", "The network is not available." };

    protected final void startApp() {
        paused = false;
        // Null only on the first startApp of the process, so setup runs once.
        if (config == null) {
            KeyMapping.detect();
            MenuCanvas.ensureLoaded();
            config = new AppConfig(this);
            browser = new BrowserManager(config);
            activeView = browser;
            config.downloads = new DownloadManager(config, browser);
            // no saved settings yet: the first start, which probes the network
            boolean first = !SettingsStore.loadSettings();
            if (first) {
                SettingsStore.resetSettings();
            }
            try {
                // Slot one holds the statistics followed by a long, the same order destroyApp
                // writes them in.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(SettingsStore.loadSlotOne()));
                PageLoader.loadStats(in);
                SettingsStore.lastUpdateCheck = in.readLong();
            } catch (Exception e) {
            }
            AppConfig.usageCount++;
            started = System.currentTimeMillis();
            config.refreshCommands();
            Display.getDisplay(this).setCurrent(config);
            if (first) {
                config.probe();
            } else {
                browser.navigate(config.homeUrl, null);
                // Checks only once updateInterval milliseconds have passed since the last recorded
                // check.
                if (System.currentTimeMillis() - SettingsStore.lastUpdateCheck >= SettingsStore.updateInterval) {
                    config.checkUpdate(true);
                }
            }
        } else {
            Display.getDisplay(this).setCurrent(config);
        }
    }

    protected final void pauseApp() {
        paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
        config.downloads.stopRunning();
        SettingsStore.saveSettings();
        // Minutes are cut down, so a run of 90 seconds adds 1.
        AppConfig.usageTime += (int) ((System.currentTimeMillis() - started) / 60000L);
        // Restarting the clock means a second destroyApp call counts only the time since this one.
        started = System.currentTimeMillis();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            PageLoader.saveStats(out);
            out.writeLong(SettingsStore.lastUpdateCheck);
            SettingsStore.saveSlotOne(bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    final void exit() {
        // Saves through destroyApp first, then tells the host the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
