/*
 * Axis-aligned rectangle stored by its four edges, with width and height derived as differences.
 * The overlap tests treat right and bottom as exclusive, while contains treats all four edges as
 * inclusive.
 */
package cysaren;

import javax.microedition.lcdui.Graphics;

public final class Rect
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect()
    {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
    }

    public Rect(int left, int top, int right, int bottom)
    {
        this.left = 0;
        this.top = 0;
        this.right = 0;
        this.bottom = 0;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void copyFrom(Rect other)
    {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
    }

    public final boolean intersects(int left, int top, int right, int bottom)
    {
        // Strict comparisons: (0,0,10,10) and (10,0,20,10) share only an edge and do not
        // intersect.
        return left < this.right && top < this.bottom && right > this.left && bottom > this.top;
    }

    public final boolean intersects(Rect other)
    {
        return this.intersects(other.left, other.top, other.right, other.bottom);
    }

    public final void set(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final void draw(Graphics g)
    {
        // Graphics.drawRect outlines width+1 by height+1 pixels, so the outline reaches the right
        // and bottom edges.
        g.drawRect(this.left, this.top, this.right - this.left, this.bottom - this.top);
    }

    public final boolean contains(int x, int y)
    {
        // Edges count as inside: (10,10) is contained in (0,0,10,10), even though that rectangle
        // does not intersect one starting at x 10.
        return this.left <= x && x <= this.right && this.top <= y && y <= this.bottom;
    }

    public final void inset(int dx, int dy)
    {
        this.left += 2;
        this.right -= 2;
        this.top += 2;
        this.bottom -= 2;
    }

    public final IntPoint center()
    {
        // Integer halving rounds down for non-negative sizes: (0,0,5,5) centres at (2,2).
        return new IntPoint(this.left + this.width() / 2, this.top + this.height() / 2);
    }

    public final int width()
    {
        return this.right - this.left;
    }

    public final int height()
    {
        return this.bottom - this.top;
    }

    public final String toString()
    {
        return (new StringBuffer()).append("CRect is left: ").append(this.left).append(" top: ").append(this.top).append(" right: ").append(this.right)
            .append(" bottom: ").append(this.bottom).toString();
    }
}
