package cysaren;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical scroll bar with arrow buttons, a draggable thumb and page clicks on the track. Every
 * index change is reported through owner.scrollTo.
 */
public final class ScrollBar {
    /**
     * Arrow button size (width and height)
     * 箭头按钮大小（宽高）
     */
    public static int arrowSize = 12;
    
    /**
     * Minimum thumb length
     * 最小滑块长度
     */
    private static int minThumbLength = 3;

    /**
     * Spacing of the thumb lines and rounding unit of the thumb length
     * 滑块纹理间距及滑块长度的取整单位
     */
    private static int scrollStep = 3;
    
    /**
     * Track area rectangle
     * 轨道区域矩形
     */
    public Rect trackArea = new Rect();
    
    /**
     * Owner screen
     * 所属屏幕
     */
    private BaseScreen owner = null;
    
    /**
     * Flag indicating whether clamp to end is allowed
     * 是否允许滚动到底部标志
     */
    public boolean clampToEnd = false;
    
    /**
     * Up arrow button rectangle
     * 上箭头按钮矩形
     */
    private Rect upArrow = new Rect();
    
    /**
     * Down arrow button rectangle
     * 下箭头按钮矩形
     */
    private Rect downArrow = new Rect();
    
    /**
     * Thumb rectangle
     * 滑块矩形
     */
    private Rect thumb = new Rect();
    
    /**
     * Thumb length in pixels
     * 滑块长度（像素）
     */
    private int thumbLength = minThumbLength;
    
    /**
     * Currently selected index
     * 当前选中索引
     */
    private int selectedIndex = 0;
    
    /**
     * Total item count
     * 总项目数量
     */
    private int itemCount = 0;
    
    /**
     * Visible items count
     * 可见项目数量
     */
    private int visibleCount = 1;
    
    /**
     * Is up arrow pressed
     * 上箭头是否按下
     */
    private boolean upPressed = false;
    
    /**
     * Is down arrow pressed
     * 下箭头是否按下
     */
    private boolean downPressed = false;
    
    /**
     * Is thumb being dragged
     * 滑块是否被拖动
     */
    private boolean thumbPressed = false;
    
    /**
     * Drag offset from top of thumb
     * 拖动时距离滑块顶部的偏移量
     */
    private int dragOffset = 0;
    
    /**
     * Is repeating action active (long press)
     * 是否处于连续操作状态（长按）
     */
    private boolean repeating = false;
    
    /**
     * Repeat timer for continuous scrolling
     * 连续滚动的重复定时器
     */
    private RepeatTimer repeatTimer = null;

    /**
     * Scroll bar constructor
     * 滚动条构造函数
     * 
     * @param owner 所属屏幕
     */
    public ScrollBar(BaseScreen owner) {
        this.owner = owner;
    }

    /**
     * Check if scroll bar is active (being interacted with)
     * 检查滚动条是否处于活动状态
     * 
     * @return 是否活动
     */
    public final boolean isActive() {
        return upPressed || downPressed || thumbPressed;
    }

    /**
     * Paint scroll bar
     * 绘制滚动条
     * 
     * @param g Graphics object
     */
    public final void paint(Graphics g) {
        // 填充背景
        g.setColor(0);
        // Fill first and outline after, so the border stays visible over the background.
        Rect rect = trackArea;
        g.fillRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
        
        // 绘制区域矩形
        g.setColor(CommonUtil.colorDarkRed);
        trackArea.draw(g);
        
        // 绘制按钮矩形
        upArrow.draw(g);
        downArrow.draw(g);
        
        // 绘制滑块
        thumb.draw(g);
        
        // 绘制滑块纹理（水平线）
        for (int y = thumb.top + scrollStep; y < thumb.bottom; y += scrollStep) {
            g.drawLine(thumb.left, y, thumb.right, y);
        }
        
        // 绘制箭头
        int[] xPoints = new int[3];
        int[] yPoints = new int[3];
        // The arrow triangles are inset 20% horizontally and 25% vertically; with arrowSize 12
        // that is 2 and 3 pixels.
        int insetX = (arrowSize * 20) / 100;
        int insetY = (arrowSize * 25) / 100;
        
        // 上箭头
        yPoints[0] = yPoints[1] = upArrow.bottom - insetY;
        yPoints[2] = upArrow.top + insetY;
        xPoints[0] = upArrow.left + insetX;
        xPoints[1] = upArrow.right - insetX;
        xPoints[2] = upArrow.left + arrowSize / 2;
        g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
        g.drawLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
        g.drawLine(xPoints[2], yPoints[2], xPoints[0], yPoints[0]);
        
        // 下箭头
        yPoints[0] = yPoints[1] = downArrow.top + insetY;
        yPoints[2] = downArrow.bottom - insetY;
        g.drawLine(xPoints[0], yPoints[0], xPoints[1], yPoints[1]);
        g.drawLine(xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
        g.drawLine(xPoints[2], yPoints[2], xPoints[0], yPoints[0]);
    }

    /**
     * Layout scroll bar
     * 布局滚动条
     */
    public final void layout() {
        // trackArea must be set before layout; the arrow boxes are cut from its top and bottom
        // ends.
        upArrow.copyFrom(trackArea);
        upArrow.bottom = upArrow.top + arrowSize;
        downArrow.copyFrom(trackArea);
        downArrow.top = downArrow.bottom - arrowSize;
        updateThumb();
    }

    /**
     * Update thumb position and length
     * 更新滑块位置和长度
     */
    private void updateThumb() {
        // Below two positions, or with a track no longer than the minimum, the thumb keeps the
        // whole track rectangle and thumbLength stays 0.
        thumbLength = 0;
        thumb.copyFrom(trackArea);
        
        if (itemCount <= 1 || visibleCount <= 0) {
            return;
        }
        
        int minThumb = arrowSize / 2;
        if (minThumb < minThumbLength) {
            minThumb = minThumbLength;
        }
        
        int trackHeight = downArrow.top - upArrow.bottom;
        if (trackHeight <= minThumb) {
            return;
        }
        
        // Length is proportional to visible/(positions+visible-1) and rounded down to a multiple
        // of scrollStep. Track 100, visible 5 and 16 positions give 500/20 = 25, which becomes 24.
        thumbLength = (int) (((long) trackHeight * visibleCount) / (itemCount + visibleCount - 1) / scrollStep * scrollStep);
        if (thumbLength < minThumb) {
            thumbLength = minThumb;
        }
        
        if (thumbLength <= 0) {
            return;
        }
        
        if (itemCount <= 1 || visibleCount <= 0) {
            return;
        }
        
        int trackLen = downArrow.top - upArrow.bottom;
        // Top moves linearly from the top of the track at index 0 to the bottom at the last
        // position, then is clamped to the track.
        int newTop = upArrow.bottom + (int) ((long) (trackLen - thumbLength) * selectedIndex) / (itemCount - 1);
        
        if (newTop < upArrow.bottom) {
            newTop = upArrow.bottom;
        } else if (newTop > downArrow.top - thumbLength) {
            newTop = downArrow.top - thumbLength;
        }
        
        thumb.top = newTop;
        thumb.bottom = newTop + thumbLength;
    }

    /**
     * Set scroll range
     * 设置滚动范围
     * 
     * @param current 当前选中索引
     * @param total 总项目数
     * @param visible 可见项目数
     */
    public final void setRange(int current, int total, int visible) {
        selectedIndex = current;
        itemCount = total;
        visibleCount = visible;
        // Without clampToEnd, itemCount becomes the number of scroll positions: 8 rows with 3
        // visible give 6.
        if (!clampToEnd) {
            itemCount -= visibleCount - 1;
        }
        updateThumb();
    }

    /**
     * Set selected index
     * 设置选中索引
     * 
     * @param index 新索引
     */
    public final void setSelected(int index) {
        selectedIndex = index;
        updateThumb();
    }

    /**
     * Step up (move selection up)
     * 向上步进（选择向上移动）
     */
    private void stepUp() {
        if (selectedIndex > 0) {
            selectedIndex--;
            updateThumb();
            owner.scrollTo(selectedIndex);
        }
    }

    /**
     * Step down (move selection down)
     * 向下步进（选择向下移动）
     */
    private void stepDown() {
        if (selectedIndex < itemCount - 1) {
            selectedIndex++;
            updateThumb();
            owner.scrollTo(selectedIndex);
        }
    }

    /**
     * Handle mouse press
     * 处理鼠标按下
     * 
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void onPress(int x, int y) {
        // Checked in order: thumb, then up arrow, then down arrow. A track click above or below
        // the thumb pages by visibleCount.
        if (thumb.contains(x, y)) {
            // 点击滑块
            thumbPressed = true;
            dragOffset = y - thumb.top;
            return;
        }
        
        if (upArrow.contains(x, y)) {
            // 点击上箭头
            stepUp();
            upPressed = true;
            startRepeat();
            repeating = true;
            return;
        }
        
        if (downArrow.contains(x, y)) {
            // 点击下箭头
            stepDown();
            downPressed = true;
            startRepeat();
            repeating = true;
            return;
        }
        
        if (y < thumb.top) {
            // Page up
            int newIndex = selectedIndex - visibleCount;
            if (newIndex < 0) {
                newIndex = 0;
            }
            if (selectedIndex != newIndex) {
                selectedIndex = newIndex;
                updateThumb();
                owner.scrollTo(selectedIndex);
            }
            return;
        }
        
        if (y > thumb.bottom) {
            // Page down
            int newIndex = selectedIndex + visibleCount;
            if (newIndex >= itemCount) {
                newIndex = itemCount - 1;
            }
            if (selectedIndex != newIndex) {
                selectedIndex = newIndex;
                updateThumb();
                owner.scrollTo(selectedIndex);
            }
        }
    }

    /**
     * Handle mouse drag
     * 处理鼠标拖动
     * 
     * @param x X coordinate
     * @param y Y coordinate
     */
    public final void onDrag(int x, int y) {
        if (thumbPressed) {
            int dragY = y - dragOffset;
            if (thumbLength <= 0 || itemCount <= 1 || visibleCount <= 0) {
                return;
            }
            
            int trackLen = downArrow.top - upArrow.bottom;
            if (trackLen <= thumbLength) {
                return;
            }
            
            // Maps the dragged thumb top back onto 0..itemCount-1 over the free track length; the
            // long math avoids int overflow.
            int newIndex = (int) (((long) (itemCount - 1) * (dragY - upArrow.bottom)) / (trackLen - thumbLength));
            if (newIndex < 0) {
                newIndex = 0;
            } else if (newIndex >= itemCount) {
                newIndex = itemCount - 1;
            }
            
            if (selectedIndex != newIndex) {
                selectedIndex = newIndex;
                updateThumb();
                owner.scrollTo(selectedIndex);
            }
            return;
        }
        
        // While an arrow is held, sliding off it pauses auto-repeat and sliding back on restarts
        // it.
        if (upPressed) {
            // 上箭头按下状态
            if (upArrow.contains(x, y)) {
                if (!repeating) {
                    startRepeat();
                    repeating = true;
                }
            } else if (repeating) {
                stopRepeat();
                repeating = false;
            }
            return;
        }
        
        if (downPressed) {
            // 下箭头按下状态
            if (downArrow.contains(x, y)) {
                if (!repeating) {
                    startRepeat();
                    repeating = true;
                }
            } else if (repeating) {
                stopRepeat();
                repeating = false;
            }
        }
    }

    /**
     * Handle mouse release
     * 处理鼠标释放
     */
    public final void onRelease() {
        if (repeating) {
            stopRepeat();
            repeating = false;
        }
        if (upPressed || downPressed || thumbPressed) {
            upPressed = false;
            downPressed = false;
            thumbPressed = false;
        }
    }

    /**
     * Start repeat timer for continuous scrolling
     * 启动连续滚动的重复定时器
     */
    private void startRepeat() {
        repeatTimer = new RepeatTimer(this);
        repeatTimer.start();
    }

    /**
     * Stop repeat timer
     * 停止重复定时器
     */
    protected final void stopRepeat() {
        // The thread is stopped only through its flag. It may finish its current sleep and tick
        // once more before exiting.
        if (repeatTimer != null && repeatTimer.isAlive()) {
            repeatTimer.stopped = true;
            repeatTimer = null;
        }
    }

    /**
     * Repeat tick (called by timer thread)
     * 重复定时器心跳（由定时器线程调用）
     * 
     * @param sb Scroll bar instance
     */
    static void tickRepeat(ScrollBar sb) {
        // Runs on the timer thread, not the UI thread, and steps one index per tick.
        if (sb.upPressed) {
            sb.stepUp();
        } else if (sb.downPressed) {
            sb.stepDown();
        }
    }
}
