/*
 * On each timer tick, enters the scroll state, scrolls the session back by half of viewport[3],
 * then refreshes the active view.
 */
import java.util.TimerTask;

final class AutoSaveTask extends TimerTask {
    private final AppConfig session;

    AutoSaveTask(AppConfig cfg) {
        session = cfg;
    }

    public final void run() {
        AppConfig.currentState = AppConfig.scrollState;
        AppConfig.scrollBy(session, -(AppConfig.viewport[3] / 2));
        WebClient.activeView.refresh();
    }
}
