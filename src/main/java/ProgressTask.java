/*
 * Timer task that, when its target is a page loader, raises the browser's progress toward a cap
 * set by the load type, then refreshes the loader's view; any exception is swallowed.
 */
import java.util.TimerTask;

final class ProgressTask extends TimerTask {
    private Object target = null;
    private byte phase = 0;

    public ProgressTask(Object target) {
        super();
        this.target = target;
    }

    public final void run() {
        try {
            if (target instanceof PageLoader) {
                PageLoader loader = (PageLoader) target;
                // Load type -1 or a missing browser skips the progress update, but the view is
                // still refreshed below.
                if (loader.loadType != -1 && loader.browser != null) {
                    loader.browser.progressTarget = 100;
                    int current = loader.browser.progress;
                    // Each type adds a fixed step up to its ceiling: for type 1 at 56, one tick
                    // gives min(62, 60) = 60, and later ticks stay there.
                    switch (loader.loadType) {
                    case 0:
                        loader.browser.progress = Math.min(current + 4, 20);
                        break;
                    case 1:
                        loader.browser.progress = Math.min(current + 6, 60);
                        break;
                    case 2:
                        loader.browser.progress = Math.min(current + 4, 90);
                        break;
                    case 3:
                        loader.browser.progress = Math.min(current + 4, 100);
                        break;
                    }
                }
                loader.refreshView();
            }
        } catch (Exception e) {
        }
    }
}
