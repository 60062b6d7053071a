/*
 * Fills convex outlines on a Canvas row by row. Each fill copies its vertices into the shared
 * edgeBuffer and finds the vertex with the smallest Y. It then walks one edge forward and one edge
 * backward around the vertex list, stepping each edge's X in 16.16 fixed point and drawing a
 * fillRect between them for each row. When an edge runs out, the outer loop loads the next edge
 * from the current row. The thin fills draw 1px rows and set the colour on every call; the thick
 * fills draw 2px blocks two rows at a time and share currentColor to skip repeated setColor calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Canvas that draws the game graphics. The routines here fill triangles and
// quadrilaterals by walking their left and right edges row by row, either in
// 1px rows or in widened 2px rows.
class GameMidlet extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static int stateValue;
    private static int currentColor; // last colour passed to setColor by the thick fills

    // ═══════════════════════════════════════════════════════════════════
    // SCANLINE TRIANGLE FILL
    // Uses 16.16 fixed-point, direct fillRect, NO drawLine calls
    // ═══════════════════════════════════════════════════════════════════
    private static int[] edgeBuffer = new int[8]; // reusable vertex buffer (x, y pairs)

    /**
     * Draws one 1px fillRect per row, from the top vertex's row down to the lowest vertex or row
     * 300, whichever comes first. Only the bottom is clamped; rows are not clipped in X and the
     * top row is used as given.
     */
    private static void fillTriangle(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int color) {
        // Quick bounds check — entirely off screen?
        if ((x0 < 0 && x1 < 0 && x2 < 0) || (y0 < 0 && y1 < 0 && y2 < 0) ||
        (x0 >= 240 && x1 >= 240 && x2 >= 240) || (y0 >= 300 && y1 >= 300 && y2 >= 300)) {
            // Reached only when every vertex lies beyond the same side of the 240 by 300 area, so
            // a triangle that crosses a border is still drawn.
            return;
        }
        
        // Even slots hold X and odd slots hold Y, so vertex k sits at 2k and 2k+1; all the index
        // arithmetic below relies on this layout.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        
        // Find the topmost vertex and the lowest Y
        int minY = Integer.MAX_VALUE, maxY = 0;
        // minIdx keeps the Y slot (an odd index) of the top vertex; because the test is strict, a
        // tie goes to the earlier vertex.
        int minIdx = 1;
        for (int i = 1; i < 6; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        
        // Scan lines using the two edges from topmost vertex
        int leftX = 0, rightX = 0;
        int leftDX = 0, rightDX = 0; // fixed-point 16.16
        int leftRemain = 0, rightRemain = 0;
        // The left walker moves forward through the slots (1, 3, 5, then back to 1) and the right
        // walker moves backward (1, 5, 3), so together they trace both sides down from the top
        // vertex.
        int li = minIdx, ri = minIdx; // Y slots of the current edge ends
        
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // When all vertices share one Y, nothing is drawn and setColor is skipped.
        if (screenMaxY > minY) {
            g.setColor(color); // set once
        }
        
        int curY = minY;
        // Each pass reloads whichever edge is exhausted, then draws rows until either edge runs
        // out. A horizontal edge gets a row count of 0 and is replaced on the next pass.
        while (curY < screenMaxY) {
            // Advance left edge
            if (leftRemain == 0) {
                // Find next left edge endpoint
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 6) li = 1;
                int toY = edgeBuffer[li];
                int toX = edgeBuffer[li - 1];
                // Rows are counted from curY rather than from the edge's start, since an edge
                // begins at the row where the previous one ended.
                leftRemain = toY - curY;
                if (leftRemain > 0) {
                    // For example, fromX 10 and toX 20 over 5 rows give (10 << 16) / 5 = 131072,
                    // which is 2px per row.
                    leftDX = ((toX - fromX) << 16) / leftRemain;
                } else { leftDX = 0; }
                // The slope is taken over the full edge before the count is cut, so drawing stops
                // at row 300 without bending the edge; toY 320 from curY 290 leaves 10 rows.
                if (toY > 300) leftRemain = 300 - curY;
                leftX = fromX << 16;
            }
            
            // Advance right edge
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                // Stepping back from slot 1 gives -1, which wraps to 5, the Y of the last vertex.
                ri -= 2; if (ri < 0) ri = 5;
                int toY = edgeBuffer[ri];
                int toX = edgeBuffer[ri - 1];
                rightRemain = toY - curY;
                if (rightRemain > 0) {
                    rightDX = ((toX - fromX) << 16) / rightRemain;
                } else { rightDX = 0; }
                if (toY > 300) rightRemain = 300 - curY;
                rightX = fromX << 16;
            }
            
            // Draw scanline
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                // The span runs inclusively from the forward edge's X to the backward edge's X,
                // both truncated to whole pixels.
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx, curY, spanW, 1); // direct fillRect
                leftX += leftDX;
                rightX += rightDX;
                leftRemain--;
                rightRemain--;
                curY++;
            }
        }
    }
    
    // ═══════════════════════════════════════════════════════════════════
    // SCANLINE QUAD FILL (single scanline pass over four vertices)
    // ═══════════════════════════════════════════════════════════════════
    private static void fillQuad(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int x3, int y3, int color) {
        // Same all-on-one-side rejection as fillTriangle, over four vertices.
        if ((x0 < 0 && x1 < 0 && x2 < 0 && x3 < 0) || (y0 < 0 && y1 < 0 && y2 < 0 && y3 < 0) ||
        (x0 >= 240 && x1 >= 240 && x2 >= 240 && x3 >= 240) || (y0 >= 300 && y1 >= 300 && y2 >= 300 && y3 >= 300)) {
            return;
        }
        
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        edgeBuffer[6] = x3; edgeBuffer[7] = y3;
        
        int minY = Integer.MAX_VALUE, maxY = 0;
        int minIdx = 1;
        // Edges join consecutive slots, so the walk expects the four vertices to be listed in
        // order around the outline.
        for (int i = 1; i < 8; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        if (screenMaxY > minY) g.setColor(color);
        
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 8) li = 1;
                int toY = edgeBuffer[li];
                int toX = edgeBuffer[li - 1];
                leftRemain = toY - curY;
                if (leftRemain > 0) leftDX = ((toX - fromX) << 16) / leftRemain;
                else leftDX = 0;
                if (toY > 300) leftRemain = 300 - curY;
                leftX = fromX << 16;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                // With four vertices, the backward walk from slot 1 wraps from -1 to 7, then moves
                // on to 5 and then 3.
                ri -= 2; if (ri < 0) ri = 7;
                int toY = edgeBuffer[ri];
                int toX = edgeBuffer[ri - 1];
                rightRemain = toY - curY;
                if (rightRemain > 0) rightDX = ((toX - fromX) << 16) / rightRemain;
                else rightDX = 0;
                if (toY > 300) rightRemain = 300 - curY;
                rightX = fromX << 16;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx, curY, spanW, 1);
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--; curY++;
            }
        }
    }

    // Thick scanline triangle — same as fillTriangle but 2px tall, widened rows,
    // without the off-screen check
    private static void fillTriangleThick(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int color) {
        // There is no off-screen rejection here, so vertices far outside the screen still have
        // every row walked down to 300.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        int minY = Integer.MAX_VALUE, maxY = 0;
        int minIdx = 1;
        for (int i = 1; i < 6; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // setColor is skipped when currentColor already holds this colour, so consecutive thick
        // fills in one colour set it only once.
        if (color != currentColor && screenMaxY > minY) { g.setColor(color); currentColor = color; }
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 6) li = 1;
                int toY = edgeBuffer[li], toX = edgeBuffer[li - 1];
                int dy = toY - curY;
                // The per-row slope is found first and used to offset the start. It is then
                // doubled, because each loop step covers two rows.
                leftDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                leftX = fromX << 16;
                // A left edge moving left starts one row's step further left, so the first 2px
                // block reaches the leftmost X of its two rows.
                if (leftDX < 0) leftX += leftDX;
                leftDX = leftDX * 2;
                // This rounds up to whole two-row steps: dy 5 gives 3 steps covering 6 rows, so
                // the last block can cover one row past the edge's end.
                leftRemain = (dy + 1) >> 1;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                ri -= 2; if (ri < 0) ri = 5;
                int toY = edgeBuffer[ri], toX = edgeBuffer[ri - 1];
                int dy = toY - curY;
                rightDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                rightX = fromX << 16;
                if (rightDX > 0) rightX += rightDX; // only shift right when slope is positive
                rightDX = rightDX * 2;
                rightRemain = (dy + 1) >> 1;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                // With sx 10 and spanW 5 (pixels 10 to 14), the block covers pixels 8 to 15: two
                // past the left end and one past the right end.
                g.fillRect(sx - 2, curY, spanW + 3, 2); // 2px tall, widened 2px on each side to fill gaps
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--;
                // When dy is odd, curY ends one row past the edge's end Y, and the next edge
                // counts its rows from that later row.
                curY += 2;
            }
        }
    }

    // Thick scanline quad — same as fillQuad but 2px tall, widened rows,
    // without the off-screen check
    private static void fillQuadThick(Graphics g, int x0, int y0, int x1, int y1,
    int x2, int y2, int x3, int y3, int color) {
        // Uses the same two-row scheme as fillTriangleThick, walking four vertex slots.
        edgeBuffer[0] = x0; edgeBuffer[1] = y0;
        edgeBuffer[2] = x1; edgeBuffer[3] = y1;
        edgeBuffer[4] = x2; edgeBuffer[5] = y2;
        edgeBuffer[6] = x3; edgeBuffer[7] = y3;
        int minY = Integer.MAX_VALUE, maxY = 0;
        int minIdx = 1;
        for (int i = 1; i < 8; i += 2) {
            if (edgeBuffer[i] < minY) { minY = edgeBuffer[i]; minIdx = i; }
            if (edgeBuffer[i] > maxY) maxY = edgeBuffer[i];
        }
        int leftRemain = 0, rightRemain = 0;
        int leftX = 0, rightX = 0, leftDX = 0, rightDX = 0;
        int li = minIdx, ri = minIdx;
        int screenMaxY = maxY;
        if (screenMaxY > 300) screenMaxY = 300;
        // currentColor is shared with fillTriangleThick, so a colour already set by either one
        // lets the other skip setColor.
        if (color != currentColor && screenMaxY > minY) { g.setColor(color); currentColor = color; }
        int curY = minY;
        while (curY < screenMaxY) {
            if (leftRemain == 0) {
                int fromX = edgeBuffer[li - 1];
                li += 2; if (li >= 8) li = 1;
                int toY = edgeBuffer[li], toX = edgeBuffer[li - 1];
                int dy = toY - curY;
                leftDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                leftX = fromX << 16;
                if (leftDX < 0) leftX += leftDX; // only shift left when slope is negative
                leftDX = leftDX * 2;
                // The row count is taken after any clamp to 300, so dy 7 gives 4 steps covering 8
                // rows.
                leftRemain = (dy + 1) >> 1;
            }
            if (rightRemain == 0) {
                int fromX = edgeBuffer[ri - 1];
                ri -= 2; if (ri < 0) ri = 7;
                int toY = edgeBuffer[ri], toX = edgeBuffer[ri - 1];
                int dy = toY - curY;
                rightDX = dy > 0 ? ((toX - fromX) << 16) / dy : 0;
                if (toY > 300) dy = 300 - curY;
                rightX = fromX << 16;
                if (rightDX > 0) rightX += rightDX; // only shift right when slope is positive
                rightDX = rightDX * 2;
                rightRemain = (dy + 1) >> 1;
            }
            while (leftRemain > 0 && rightRemain > 0) {
                int sx = leftX >> 16;
                int spanW = (rightX >> 16) - sx + 1;
                g.fillRect(sx - 2, curY, spanW + 3, 2); // 2px tall, widened 2px on each side to fill gaps
                leftX += leftDX; rightX += rightDX;
                leftRemain--; rightRemain--;
                curY += 2;
            }
        }
    }
}
