/*
 * Traces the outline of an ellipse inscribed in a rectangle with an integer midpoint algorithm,
 * one step at a time. The constructor derives half-axes, even-size parity offsets and a starting
 * state from the rectangle. Each step call runs one state of a small state machine and writes four
 * mirrored points into the caller's IntPoints through plotPoints, until step returns true.
 */
package cysaren;

public final class EllipsePlotter {
    private static int STATE_INIT = 0;
    private static int STATE_REGION_ONE = 1;
    private static int STATE_REGION_TWO = 2;
    private static int STATE_DONE = 3;
    private static int STATE_REGION_THREE = 4;
    private int state;
    private int halfWidth;
    private int halfHeight;
    private long aSquared;
    private long bSquared;
    private long areaTerm;
    private int x;
    private int y;
    private int widthParity;
    private int heightParity;
    private IntPoint center = new IntPoint();
    private long decisionP;
    private long decisionQ;

    public EllipsePlotter(Rect rect) {
        int width = rect.width();
        int height = rect.height();

        // Half-dimensions of the bounding box
        this.halfWidth = (width - 1) >> 1;
        this.halfHeight  = (height - 1) >> 1;

        // 1 for even dimensions, 0 for odd ones
        this.widthParity  = ((width + 1) & 1);
        // For width 8, halfWidth is 3 and widthParity 1, so plotPoints spans columns 3 - x to 4 +
        // x; width 7 gives 3 - x to 3 + x.
        this.heightParity  = ((height + 1) & 1);

        // Top-left corner of the bounding box
        this.center.set(rect.left, rect.top);

        this.x = 0;
        this.y = this.halfHeight ;

        this.aSquared = this.halfWidth * this.halfWidth;
        this.bSquared = this.halfHeight  * this.halfHeight ;
        this.areaTerm = this.aSquared * this.bSquared;
        // Region one decision value bSquared - aSquared * halfHeight + aSquared / 2; for halfWidth
        // 3 and halfHeight 2 it is 4 - 18 + 4 = -10, so the first move keeps y.
        this.decisionP = (this.bSquared - this.aSquared * this.halfHeight ) +
                   (this.aSquared >> 1);

        if ((width <= 0) || (height <= 0)) {
            this.state = STATE_DONE;
        } else {
            if ((width > 2) && (height > 2)) {
                if ((halfWidth + widthParity) == 0 || (halfHeight + heightParity) == 0) {
                    this.state = STATE_DONE;
                } else {
                    this.state = STATE_INIT;
                }
            } else {
                // A rectangle two pixels or less wide or tall skips the midpoint regions and is
                // walked by region three.
                this.state = STATE_REGION_THREE;
            }
        }
    }

    final boolean step(IntPoint topLeft, IntPoint topRight, IntPoint bottomLeft,
                       IntPoint bottomRight) {
        if (this.state == STATE_REGION_ONE) {
            // A non-negative decision value means the midpoint lies outside the ellipse, so y also
            // moves down one row.
            if (this.decisionP >= 0) {
                if (this.y > 0) {
                    this.decisionP += (this.bSquared * ((this.x << 1) + 3)) +
                                (this.aSquared * (2 - (this.y << 1)));
                    this.y--;
                }
            } else {
                this.decisionP += (this.bSquared * ((this.x << 1) + 3));
            }

            this.x++;
            boolean done = plotPoints(topLeft, topRight, bottomLeft, bottomRight);

            if (this.state == STATE_DONE) {
                // plotPoints marks the outline done once y reaches 0; while x is still short of
                // halfWidth, region one keeps emitting points.
                if (this.x < this.halfWidth) {
                    this.state = STATE_REGION_ONE;
                    return false;
                }
            }

            // Once aSquared * y <= bSquared * (x + 1) the slope is steeper than one, so region two
            // takes over with its own decision value.
            if ((this.aSquared * this.y) <= (this.bSquared * (this.x + 1)) &&
                !done) {
                this.state = STATE_REGION_TWO;
                this.decisionQ = -this.areaTerm +
                           (this.bSquared * this.x * this.x) +
                           (this.aSquared * (this.y - 1) * (this.y - 1));
            }

            return done;
        } else if (this.state == STATE_REGION_TWO) {
            // Region two always lowers y and advances x only while the decision value is negative.
            if (this.decisionQ < 0) {
                this.decisionQ += ((this.aSquared * (3 - (this.y << 1))) +
                                  (this.bSquared * ((this.x << 1) + 2)));
                this.x++;
            } else {
                this.decisionQ += (this.aSquared * (3 - (this.y << 1)));
            }

            this.y--;

            return plotPoints(topLeft, topRight, bottomLeft, bottomRight);
        } else if (this.state == STATE_REGION_THREE) {
            boolean done = plotPoints(topLeft, topRight, bottomLeft, bottomRight);

            // Move to next row
            if (this.halfWidth == 0) {
                this.y--;
            } else {
                this.x++;
                if (this.x > (this.halfWidth + this.widthParity)) {
                    done = true;
                } else {
                    this.state = STATE_REGION_THREE;
                    done = false;
                }
            }

            return done;
        } else if (this.state == 0) {
            this.state = STATE_REGION_ONE;

            return plotPoints(topLeft, topRight, bottomLeft, bottomRight);
        }

        plotPoints(topLeft, topRight, bottomLeft, bottomRight);

        return true;
    }

    /**
     * Sets the four symmetric points for the current x,y position.
     * Returns true once the outline is complete.
     */
    private boolean plotPoints(IntPoint topLeft,
                               IntPoint topRight, IntPoint bottomLeft, IntPoint bottomRight) {

        // Left and top coordinates
        int left = this.halfWidth - this.x + this.center.xPos;
        int top = this.halfHeight - this.y + this.center.yPos;

        // Right and bottom coordinates (parity offset for even sizes)
        int right = this.center.xPos + (this.halfWidth+ this.widthParity + this.x);
        int bottom = this.center.yPos + (this.halfHeight + this.heightParity + this.y);

        topLeft.set(left, top);
        topRight.set(right, top);
        bottomLeft.set(left, bottom);
        bottomRight.set(right, bottom);

        // Check if we've completed drawing the arc
        if (this.y <= 0) {
            this.state = STATE_DONE;

            // With an even height the top and bottom rows stay distinct at y = 0, so false is
            // returned although the state is done, leaving completion to a later step call.
            if ((this.heightParity != 0) && (top <= bottom)) {
                return false;
            }

            return true;
        }

        return false;
    }
}
