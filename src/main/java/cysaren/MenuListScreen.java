/*
 * Shows the text hints the server returns for one stock and one chart period as a pageable list of
 * coloured lines. save() writes the stock code and period as the request, and getRequestType()
 * asks for type 805 until a reply has been taken. load() reads the reply, checks it still matches
 * the stock and period shown, and appends a blue dated header plus wrapped white lines for each of
 * up to two hints. Changing the period through command "08" or handleKey resets the list with
 * onModelChanged() and starts a new load; command "05" opens a ChartPanel for the same period.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuListScreen extends MenuScreen
{
    /**
     * Index in items of the first row drawn; onAction moves it by whole pages and scrollTo sets it
     * directly.
     */
    private int scrollOffset = 0;
    /**
     * Chart period code: 0 day, 1 week, 2 month, and 100 to 103 the 5, 15, 30 and 60 minute lines,
     * matching the titles in paintContent.
     */
    private short lineType = 0;
    /**
     * OwnedValueLabel rows, each carrying its colour in value and its text in label.
     */
    private Vector items = new Vector();

    MenuListScreen(BaseScreen parent, short lineType)
    {
        super(parent);
        this.lineType = lineType;
        this.scrollOffset = 0;
        this.returnToPrevious = true;
        // When CommonUtil.running is set, the soft-key labels come from buildButtons; otherwise
        // only the left label is set here.
        if(CommonUtil.running)
        {
            this.buildButtons();
        }
        else
        {
            this.confirmLabel = "菜单";
        }
    }

    protected final void paintContent(Graphics g)
    {
        // Any lineType outside the listed codes is titled as a daily line.
        String typeName = "日线";
        if(this.lineType == 1)
        {
            typeName = "周线";
        }
        else if(this.lineType == 2)
        {
            typeName = "月线";
        }
        else if(this.lineType == 100)
        {
            typeName = "5分钟线";
        }
        else if(this.lineType == 101)
        {
            typeName = "15分钟线";
        }
        else if(this.lineType == 102)
        {
            typeName = "30分钟线";
        }
        else if(this.lineType == 103)
        {
            typeName = "60分钟线";
        }

        int index;
        // Until a reply has supplied the name, the title shows the stock code through a CellValue,
        // and the " - period" suffix is placed after the code's formatted width.
        if(this.model.name.length() != 0)
        {
            g.setColor(CommonUtil.colorYellow);
            g.drawString((new StringBuffer()).append(this.model.name).append(" - ").append(typeName).toString(), titleIconWidth, CommonUtil.lineSpacingTop, 20);
        }
        else
        {
            CellValue cell;
            (cell = new CellValue()).kind = this.model.stockCode;
            cell.type = -2;
            cell.amount = this.model.stockCode;
            cell.draw(g, titleIconWidth, CommonUtil.lineSpacingTop, 20);
            g.drawString((new StringBuffer()).append(" - ").append(typeName).toString(), 
                titleIconWidth + CommonUtil.font.stringWidth(cell.formatValue()), CommonUtil.lineSpacingTop, 20);
        }

        int size = this.items.size();
        index = 0;

        // Draws at most pageRows items starting at scrollOffset, each one bar height lower and 1
        // pixel below its row line.
        for(int row = 0; row < pageRows && (index = this.scrollOffset + row) < size; ++row)
        {
            OwnedValueLabel item = (OwnedValueLabel)this.items.elementAt(index);
            g.setColor(item.value);
            g.drawString(item.label, 0, CommonUtil.lineSpacingTop + (barHeight) * (row + 1) + 1, 20);
        }
    }

    protected final void onAction(int keyCode)
    {
        // Up and down page through items and are never passed to the superclass; with pageRows
        // items or fewer they do nothing.
        if(keyCode != CommonUtil.keyUp && keyCode != CommonUtil.keyDown)
        {
            super.onAction(keyCode);
        }
        else
        {
            int size = this.items.size();
            if(size > pageRows)
            {
                int previous = this.scrollOffset;
                // Paging wraps. With 25 items and 10 rows, down goes 0, 10, then 15 (clamped so
                // the last page is full), then back to 0. Up from 0 goes to 15, then 5, then 0
                // (clamped rather than wrapped because the previous offset was above 0).
                if(keyCode == CommonUtil.keyUp)
                {
                    this.scrollOffset -= pageRows;
                    if(this.scrollOffset < 0)
                    {
                        if(previous > 0)
                        {
                            this.scrollOffset = 0;
                        }
                        else
                        {
                            this.scrollOffset = size - pageRows;
                        }
                    }
                }
                else
                {
                    this.scrollOffset += pageRows;
                    if(this.scrollOffset >= size)
                    {
                        this.scrollOffset = 0;
                    }
                    else if(this.scrollOffset + pageRows >= size)
                    {
                        this.scrollOffset = size - pageRows;
                    }
                }

                // The repaint and scroll-pane sync happen only when the offset moved.
                if(previous != this.scrollOffset)
                {
                    if(touchScrolling)
                    {
                        this.scrollPane.setSelected(this.scrollOffset);
                    }

                    MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                    return;
                }
            }
        }
    }

    protected final void handleInput(String command)
    {
        // The chart opens only when the session has not expired or model.isInSpecialList() or
        // model.isSzBShare() holds; otherwise "05" falls through to the superclass.
        if((!sessionExpired || this.model.isInSpecialList() || this.model.isSzBShare()) && command.equals("05"))
        {
            // The chart gets this screen's parent rather than this screen, and copies the current
            // period.
            ChartPanel chart = new ChartPanel(this.parent);
            chart.period = (byte)this.lineType;
            chart.setModel(this.model);
            MainCanvas.instance.setScreen(chart);
        }
        else
        {
            if(command.equals("08"))
            {
                // cycle day -> week -> month -> 5/15/30/60 minutes -> day
                if(this.lineType == 2)
                {
                    this.lineType = (short)100;
                }
                else if(this.lineType == 103)
                {
                    this.lineType = (short)0;
                }
                else
                {
                    ++this.lineType;
                }

                // The list is cleared before the loader starts, so rows of the old period do not
                // remain.
                this.onModelChanged();
                this.startLoader();
                MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
                return;
            }

            super.handleInput(command);
            return;
        }
    }

    public final int getSelectedIndex()
    {
        // Encodes the period with a trailing 1: week gives 1001 and the 30-minute line gives
        // 102001.
        return this.lineType * 1000 + 1;
    }

    protected final void onModelChanged()
    {
        // Clearing closing makes getRequestType ask for 805 again.
        this.busy = false;
        this.closing = false;
        this.scrollOffset = 0;
        this.items.removeAllElements();
        this.updateSoftKeys();
        // The scroll range is reset to the now empty list.
        this.setScrollRange(0, this.items.size());
    }

    public final boolean load(DataInputStream stream, LoadState loadResult)
    {
        try
        {
            int stockCode = stream.readInt();
            short type = stream.readShort();
            // A reply for another stock or period is ignored without reading further, so a late
            // answer to an earlier request does not replace the current list.
            if(stockCode == this.model.stockCode && type == this.lineType)
            {
                byte flags = stream.readByte();
                // Bit 7 of flags marks an error reply and bit 0 marks that a name and two hints
                // follow; with both clear the reply is accepted and nothing changes.
                if((flags & 128) == 0)
                {
                    if((flags & 1) != 0)
                    {
                        this.model.name = CommonUtil.readString(stream);
                        // The stock code and the name just read are passed to
                        // CommonUtil.addRecent.
                        CommonUtil.addRecent(this.model.stockCode, this.model.name);
                        int date = stream.readInt();
                        String hint = CommonUtil.readString(stream);
                        // A hint block is added only for a positive date and non-empty text.
                        if(date > 0 && hint.length() > 0)
                        {
                            String dateText;
                            // Day, week and month periods show the last four digits as two groups,
                            // so 12345678 gives 56/78. Minute periods print date / 1000000 then
                            // three two-digit groups, giving 12/34:56:78; each later group goes
                            // through CommonUtil.padNumber with width 2.
                            if(this.lineType < (short)100)
                            {
                                dateText = (new StringBuffer()).append(String.valueOf(date % 10000 / 100)).append('/').append(CommonUtil.padNumber(date % 100, 2)).toString();
                            }
                            else
                            {
                                dateText = (new StringBuffer()).append(String.valueOf(date / 1000000)).append('/').append(CommonUtil.padNumber(date % 1000000 / 10000, 2)).append(':').append(CommonUtil.padNumber(date % 10000 / 100, 2)).append(':').append(CommonUtil.padNumber(date % 100, 2)).toString();
                            }

                            String header = (new StringBuffer()).append(dateText).append(" 明日提示").toString();
                            // The header row is blue and the hint rows white; the header is the
                            // date followed by " 明日提示" (tomorrow's hint).
                            OwnedValueLabel headerItem = new OwnedValueLabel(this, CommonUtil.colorBlue, header);
                            this.items.addElement(headerItem);
                            Vector wrapped = new Vector();
                            wrapText(hint, wrapped);

                            for(int i = 0; i < wrapped.size(); ++i)
                            {
                                OwnedValueLabel line = new OwnedValueLabel(this, CommonUtil.colorWhite, (String)wrapped.elementAt(i));
                                this.items.addElement(line);
                            }
                        }

                        // The second hint is read and laid out the same way as the first.
                        date = stream.readInt();
                        String secondHint = CommonUtil.readString(stream);
                        if(date > 0 && secondHint.length() > 0)
                        {
                            String dateText;
                            if(this.lineType < (short)100)
                            {
                                dateText = (new StringBuffer()).append(String.valueOf(date % 10000 / 100)).append('/').append(CommonUtil.padNumber(date % 100, 2)).toString();
                            }
                            else
                            {
                                dateText = (new StringBuffer()).append(String.valueOf(date / 1000000)).append('/').append(CommonUtil.padNumber(date % 1000000 / 10000, 2)).append(':').append(CommonUtil.padNumber(date % 10000 / 100, 2)).append(':').append(CommonUtil.padNumber(date % 100, 2)).toString();
                            }

                            String header = (new StringBuffer()).append(dateText).append(" 明日提示").toString();
                            OwnedValueLabel headerItem = new OwnedValueLabel(this, CommonUtil.colorBlue, header);
                            this.items.addElement(headerItem);
                            Vector wrapped = new Vector();
                            wrapText(secondHint, wrapped);

                            for(int i = 0; i < wrapped.size(); ++i)
                            {
                                OwnedValueLabel line = new OwnedValueLabel(this, CommonUtil.colorWhite, (String)wrapped.elementAt(i));
                                this.items.addElement(line);
                            }
                        }

                        // Setting closing makes getRequestType return 0 from now on, and
                        // loadResult.done reports the load as finished.
                        this.setScrollRange(this.scrollOffset, this.items.size());
                        this.closing = true;
                        loadResult.done = true;
                    }

                    return true;
                }
                else
                {
                    // An error reply is read as code, detail and message in that order, the load
                    // is marked done and dialog 101 is shown over the parent; busy stays set until
                    // onModelChanged or save clears it.
                    this.busy = true;
                    short errorCode = stream.readShort();
                    String detail = CommonUtil.readString(stream);
                    this.message = CommonUtil.readString(stream);
                    this.closing = true;
                    loadResult.done = true;
                    showDialog(this.parent, 101, this.message, errorCode, detail);
                    return true;
                }
            }
            else
            {
                return true;
            }
        }
        catch(Exception e)
        {
            // Read failures are swallowed and reported as handled, keeping any rows already
            // appended.
            return true;
        }
    }

    public final void save(DataOutputStream stream)
    {
        try
        {
            // Writes the stock code as an int, then the period as a short: the same pair load()
            // compares against the reply.
            this.busy = false;
            stream.writeInt(this.model.stockCode);
            stream.writeShort(this.lineType);
        }
        catch(Exception e) {}
    }

    public final int getKind()
    {
        return 6;
    }

    public final short getRequestType()
    {
        // 805 while waiting for a reply, 0 once load has set closing.
        return (short)(this.closing ? 0 : 805);
    }

    protected final void scrollTo(int offset)
    {
        // Repaints only when the offset actually changes.
        if(this.scrollOffset != offset)
        {
            this.scrollOffset = offset;
            MainCanvas.instance.repaintArea(0, 0, screenWidth, screenHeight);
        }
    }

    protected final void buildButtons()
    {
        this.confirmLabel = "菜";
        this.cancelLabel = "返";
        // Six touch buttons: the two soft keys at the ends and, between them, codes 1, 'e', 'g'
        // and 'h'; computeButtonWidth is called once the array is filled.
        this.buttons = new ListItem2[6];
        this.buttons[0] = new ListItem2(this, CommonUtil.keySoftLeft, "菜");
        this.buttons[1] = new ListItem2(this, 1, "键");
        this.buttons[2] = new ListItem2(this, 'e', "操");
        this.buttons[3] = new ListItem2(this, 'g', "行");
        this.buttons[4] = new ListItem2(this, 'h', "即");
        this.buttons[5] = new ListItem2(this, CommonUtil.keySoftRight, "返");
        this.computeButtonWidth();
    }

    public final boolean handleKey(int keyCode)
    {
        // 15201-15203 select day/week/month, 15204-15207 the minute line types 100-103
        if(keyCode >= 15201 && keyCode <= 15207)
        {
            short type;
            if(keyCode <= 15203)
            {
                type = (short)(keyCode - 15201);
            }
            else
            {
                type = (short)(keyCode - 15204 + 100);
            }

            // startLoader runs even when the period is unchanged, but the list and the closing
            // flag are reset only on a change.
            if(this.lineType != type)
            {
                this.lineType = type;
                this.onModelChanged();
            }

            this.startLoader();
            return true;
        }

        return super.handleKey(keyCode);
    }
}
