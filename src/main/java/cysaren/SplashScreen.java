/*
 * Shows the startup screen while a connection is tried. The constructor starts an UpdateThread and
 * a ConnectThread and asks for data. Until login data arrives, the image held in backgroundImage
 * fills the screen if one exists. Otherwise the description is wrapped into lines and paged with
 * the up and down keys. A login response marks the screen dismissed and shortens the ConnectThread
 * countdown, and that thread then calls resetScroll and onResume. load stores a newly received
 * image with its counter, loadAdImage reads it back, and save writes the request whose length
 * getKind reports.
 */
package cysaren;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
  extends BaseScreen
{
  private String hintText = "欢迎使用操盘手";
  private Vector items = new Vector();
  private static String description = "手机操盘手行情版，行情永不离线，不错过每一秒行情；手机操盘手决策版，明确提示买卖时机，不错过每一个机会。操盘手全国统一客服热线：400-000-0000";
  private ConnectThread connectThread;
  /**
   * Network mode at construction; onAction restores it when leaving, undoing flips that
   * ConnectThread made to the shared value.
   */
  private int netMode = CommonUtil.recordCount;
  /**
   * Set by readLoginResponse and read by ConnectThread through isDismissed.
   */
  private boolean dismissed = false;
  /**
   * Index of the first visible wrapped line; key paging keeps it a multiple of pageRows.
   */
  private int scrollOffset = 0;
  

  public SplashScreen()
  {
    new UpdateThread(this).start();
    reconnect = true;
    allowKeyboard = false;
    confirmLabel = "";
    cancelLabel = "取消";
    // Same mapping as ConnectThread: 0 shows the wap message, anything else the net message.
    if (CommonUtil.recordCount == 0) {
      MainCanvas.instance.ticker.statusText = "正在尝试cmwap/uniwap连接网络...";
    } else {
      MainCanvas.instance.ticker.statusText = "正在尝试cmnet/uninet连接网络...";
    }
    connectThread = new ConnectThread(this);
    connectThread.start();
    startLoader();
  }
  


  public final void refresh()
  {
    super.refresh();
    // Re-wraps the description on every refresh and sizes the scroll range to the line count.
    wrapText(description, items);
    setScrollRange(0, items.size());
  }
  


  protected final void resetScroll()
  {
    super.resetScroll();
    if (connectThread != null)
    {
      // 999 is past the thread's limit of 99 and is not a multiple of 20, so its loop ends after
      // the current sleep without another retry.
      connectThread.elapsed = 999;
      connectThread = null;
    }
    MainCanvas.instance.ticker.statusText = "";
    // Once data exists the image is dropped, so paintScreen takes the base painting path.
    if (CommonUtil.hasData) {
      backgroundImage = null;
    }
  }
  
  public final void paintScreen(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if ((backgroundImage != null) && (!CommonUtil.hasData))
    {
      paintContent(g);
      // Built from the clip's left, top, right and bottom edges; the backdrop is redrawn only when
      // the clip touches the strip below screenHeight.
      Rect clip = new Rect(
      g.getClipX(), 
      g.getClipY(), 
      g.getClipX() + g.getClipWidth(), 
      g.getClipY() + g.getClipHeight());
      if (clip.intersects(0, screenHeight, screenWidth, screenHeight + barHeight)) {
        paintBackdrop(g);
      }
      paintProgress(g);
    } else {
      super.paintScreen(g);
    }
  }
  



  protected final void paintContent(Graphics g)
  {
    if ((backgroundImage != null) && (!CommonUtil.hasData))
    {
      int imageWidth = backgroundImage.getWidth();
      int imageHeight = backgroundImage.getHeight();
      
      // Centers the image: screenWidth 240 and imageWidth 200 give paintX 20; vertically it
      // centers over screenHeight plus barHeight.
      int paintX = (screenWidth - imageWidth) / 2;
      int paintY = (screenHeight + barHeight - imageHeight) / 2;
      // Anchor 20 is TOP|LEFT; the 40 used below is BOTTOM|RIGHT, pinning the label to the
      // bottom-right corner.
      g.drawImage(backgroundImage, paintX, paintY, 20);
      
      g.setColor(CommonUtil.colorYellow);
      g.drawString("取消", screenWidth, screenHeight, 40);
    }
    else {
      g.setFont(CommonUtil.font);
      g.setColor(CommonUtil.colorYellow);
      g.drawString(hintText, titleIconWidth, CommonUtil.lineSpacingTop, 20);
      g.setColor(CommonUtil.colorWhite);
      int size = items.size();
      
      // Draws at most pageRows lines starting at scrollOffset, stopping early at the end of
      // the list.
      int i = 0; for (int line = scrollOffset; (i < pageRows) && (line < size); i++)
      {
        // Row i sits one bar below the title: barHeight 20 and lineSpacingTop 2 put row 0 at 22.
        int paintY = barHeight * (i + 1) + CommonUtil.lineSpacingTop;
        String str = (String)items.elementAt(line);
        g.drawString(str, 0, paintY, 20);
        line++;
      }
    }
  }
  


  protected final void paintConnecting(Graphics g) {}
  


  protected final void onAction(int keyCode)
  {
    // 42 and 35 are the MIDP codes for the star and pound keys.
    if ((keyCode == CommonUtil.keySoftLeft) || 
      (keyCode == CommonUtil.keySoftRight) || 
      (keyCode == 42) || 
      (keyCode == 35) || 
      (keyCode == CommonUtil.keyFire))
    {



      CommonUtil.recordCount = netMode;
      resetScroll();
      MainCanvas.instance.selectStartScreen();
    } else if ((keyCode == CommonUtil.keyUp) || (keyCode == CommonUtil.keyDown))
    {
      int size = items.size();
      
      // Paging only happens when the text is longer than one page.
      if (size > pageRows) {
        int oldOffset = scrollOffset;
        if (keyCode == CommonUtil.keyUp) {
          scrollOffset -= pageRows;
          if (scrollOffset < 0) {
            // Wraps to the last page's start: 23 lines with pageRows 10 give 22 / 10 * 10 = 20.
            scrollOffset = (size - 1) / pageRows * pageRows;
          }
        } else {
          scrollOffset += pageRows;
          // Wraps past the end to the top: 20 + 10 = 30 is at least 23, so 0.
          if (scrollOffset >= size) {
            scrollOffset = 0;
          }
        }
        if (oldOffset != scrollOffset) {
          if (touchScrolling) {
            scrollPane.setSelected(scrollOffset);
          }
          MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
      }
    }
  }
  


  public final short getType()
  {
    // 0 once data exists, 2 before.
    return (short)(CommonUtil.hasData ? 0 : 2);
  }
  


  public final boolean load(DataInputStream dis, LoadState state)
  {
    RecordStoreCache store = null;
    try
    {
      // Header: counter, two skipped shorts, then the image length.
      int newCounter = dis.readInt();
      dis.readShort();
      dis.readShort();
      int imageSize = dis.readInt();
      
      // The store is replaced only for a new counter with a non-empty image; otherwise the header
      // alone is read and success is still reported.
      if ((counter != newCounter) && (imageSize > 0)) {
        RecordStoreCache.deleteStore(imagePrefix);
        store = RecordStoreCache.create(imagePrefix);
        store.clearRecord("adimgdata");
        
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Reads in chunks of at most 1024 bytes, smaller for small images.
        byte[] chunk = new byte[Math.min(imageSize, 1024)];
        int remaining = imageSize;
        while (remaining > 0) {
          int count = dis.read(chunk, 0, Math.min(remaining, chunk.length));
          // A short stream stops the copy, and the record then stores the shorter actual length.
          if (count <= 0) {
            break;
          }
          received.write(chunk, 0, count);
          remaining -= count;
        }
        byte[] imageData = received.toByteArray();
        DataWriter writer = new DataWriter();
        
        // Record layout: name, counter, image size, image offset, image bytes
        writer = new DataWriter();
        writer.writeUTF("adimgdata");
        writer.writeInt(newCounter);
        writer.writeInt(imageData.length);
        
        // Adds 4 for the offset int itself, so the offset points at the first image byte.
        int offset = writer.toByteArray().length + 4;
        writer.writeInt(offset);
        writer.writeBytes(imageData);
        writer.buffer.close();
        store.save("adimgdata", writer.buffer.toByteArray());
        store.close();
        writer.close();
      }
      
      // Reported as done whether or not an image was stored; an exception skips this and returns
      // false.
      state.done = true;
      return true;
    } catch (Exception e) {} finally {
      // A store opened above is closed even when the image is cut short.
      if (store != null) {
        store.close();
      }
    }
    return false;
  }
  
  public final void save(DataOutputStream dos) {
    try {
      // Fixed part: short, int and two shorts, 10 bytes in all, followed by the name string.
      dos.writeShort(0);
      dos.writeInt(counter);
      dos.writeShort(screenWidth);
      dos.writeShort(((Displayable)MainCanvas.instance).getHeight());
      // Falls back to statusMessage when no user name is set.
      if ((CommonUtil.userName == null) || (CommonUtil.userName.length() == 0))
        CommonUtil.writeString(dos, CommonUtil.statusMessage);
      else
        CommonUtil.writeString(dos, CommonUtil.userName);
    } catch (Exception e) {}
  }
  
  public final int getKind() {
    if ((CommonUtil.userName == null) || (CommonUtil.userName.length() == 0)) {
      // 10 covers the fixed fields written by save.
      return 10 + CommonUtil.stringDataSize(CommonUtil.statusMessage);
    }
    return 10 + CommonUtil.stringDataSize(CommonUtil.userName);
  }
  
  public final short getRequestType()
  {
    return 3101;
  }
  


  protected final void readLoginResponse(DataInputStream dis, LoadState state)
  {
    super.readLoginResponse(dis, state);
    
    // Reacts only while this screen is showing and login data exists.
    if ((MainCanvas.instance.current == this) && (CommonUtil.hasData)) {
      if (connectThread != null) {
        // 97 leaves ticks 98 and 99, neither a multiple of 20, so the thread stops retrying and
        // then sees dismissed.
        connectThread.elapsed = 97;
      }
      dismissed = true;
      // Swaps the soft labels so only the confirm label shows.
      confirmLabel = "确定";
      cancelLabel = "";
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
  }
  



  /**
   * Sets the first visible line directly and repaints only on change.
   */
  protected final void scrollTo(int keyCode)
  {
    if (scrollOffset != keyCode) {
      scrollOffset = keyCode;
      MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
    }
  }
  


  /**
   * Acts only if this screen is still current, so a late call after leaving does nothing.
   */
  protected final void onResume()
  {
    if (MainCanvas.instance.current == this) {
      MainCanvas.instance.selectStartScreen();
    }
  }
  

  /**
   * Reads the record in the layout load writes; restoring counter lets load skip an unchanged
   * image.
   */
  static void loadAdImage(SplashScreen screen)
  {
    if (RecordStoreCache.recordStoreExists(imagePrefix))
    {
      RecordStoreCache store = null;
      try {
        store = RecordStoreCache.create(imagePrefix);
        byte[] imageData = store.read("adimgdata");
        if (imageData != null) {
          ByteReader reader = new ByteReader("", imageData);
          reader.readString();
          counter = reader.readInt();
          int imageSize = reader.readInt();
          int imageOffset = reader.readInt();
          // The image is used only when the stored size equals the bytes after the offset.
          if ((imageSize > 0) && (imageSize == imageData.length - imageOffset)) {
            backgroundImage = Image.createImage(imageData, imageOffset, imageSize);
          }
          reader.close();
        }
      } catch (Exception e) {}finally
      {
        if (store != null) {
          store.close();
        }
      }
      
      ((Canvas)MainCanvas.instance).repaint();
    }
  }
  
  /**
   * Lets ConnectThread read the private dismissed flag.
   */
  static boolean isDismissed(SplashScreen screen) {
    return screen.dismissed;
  }
}
