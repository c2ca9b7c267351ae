/*
 * Two seconds after starting, starts the host's ticker loader, creates the notice screen if
 * absent, and ten seconds later starts its loader.
 */
package cysaren;

final class PollThread extends Thread {
    private final MainCanvas host;

    PollThread(MainCanvas host) {
        this.host = host;
    }

    public final void run() {
        try {
            Thread.sleep(2000);
            host.ticker.startLoader();
            if (host.noticeScreen == null) {
                host.noticeScreen = new NoticeScreen();
            }
            Thread.sleep(10000);
            host.noticeScreen.startLoader();
        } catch (Exception e) {
        }
    }
}
