/*
 * Mutable pair of integer x and y coordinates, both 0 unless set.
 */
package cysaren;

final class IntPoint {
    public int xPos = 0;
    public int yPos = 0;

    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.xPos = x;
        this.yPos = y;
    }

    public final void set(int x, int y) {
        this.xPos = x;
        this.yPos = y;
    }
}
