// one download: where from, how far it got, and the file it writes
final class DownloadTask {
    String url = null;
    String referer = null;
    String cookie = null;
    String fileName = null;
    // 0 running, 1 stopped, 2 done, 3 failed, 4 waiting
    byte status = 4;
    byte options = 2;
    int downloaded = 0;
    int totalLength = -1;
    int speed = 0;
    long startTime = 0L;
    DownloadFile file = null;
}
