// finishes sending a loader's request off its thread; the answer counts only for the session it was sent in
final class RequestThread extends Thread {
    private final PageLoader loader;
    private final short session;

    RequestThread(PageLoader loader) {
        this.loader = loader;
        this.session = loader.sessionId;
    }

    public final void run() {
        byte result = 0;
        try {
            if (loader.requestStream != null) {
                loader.requestStream.close();
            }
            result = loader.connection.getResponseCode() > 0 ? (byte) 1 : (byte) 0;
        } catch (Throwable e) {
            result = 0;
        }
        if (loader.sessionId == session) {
            loader.sendResult = result;
        }
    }
}
