package cysaren;

/**
 * Background thread that calls tickRepeat every 150 ms until stopped is set.
 */
final class RepeatTimer extends Thread {
    /**
     * Timer stopped flag
     * 定时器停止标志
     */
    boolean stopped;
    
    /**
     * Parent scroll bar reference
     * 父滚动条引用
     */
    private final ScrollBar owner;

    /**
     * RepeatTimer constructor
     * RepeatTimer构造函数
     * 
     * @param scrollBar 父滚动条
     */
    RepeatTimer(ScrollBar scrollBar) {
        this.owner = scrollBar;
        this.stopped = false;
    }

    public final void run() {
        try {
            // 循环直到停止，每150ms触发一次滚动
            while (!this.stopped) {
                Thread.sleep(150L);
                ScrollBar.tickRepeat(this.owner);
            }
        } catch (Exception e) {
            // Ignore interruption/sleep failure
        }
    }
}
