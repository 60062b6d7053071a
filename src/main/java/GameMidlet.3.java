/*
 * Renders a model stored as one flat int array onto a screen area whose tests bound x to 0..240
 * and y to 0..300, with the centre at (120,150). drawModel first rotates every vertex by yaw and
 * pitch and pushes it back by cameraDistance. It writes view-space coordinates into angles and
 * projected screen coordinates into ballVelocityX. It then walks the face records: the first quad
 * is drawn through fillBaseQuad and fillBaseTriangle with no winding test, and every later
 * triangle or quad goes through fillTriangle and fillQuad after a winding test. Faces with
 * vertices closer than view depth 4096 are cut at that depth, and a bit mask picks the pieces to
 * draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All fields and drawModel are static, so the drawing path reads no Canvas instance state, and the
 * Graphics to draw on is passed in as an argument. Every call to drawModel rewrites the shared
 * scratch arrays, so calls must not overlap.
 */
class GameMidlet extends Canvas implements Runnable
{
    private static byte buffer[];
    /**
     * Angle lookup whose index is masked to 0..511, so one full turn is 512 steps. drawModel reads
     * the cosine as the entry 128 steps (a quarter turn) further on. For example, yaw 500 reads
     * sine at 500 and cosine at (628 & 511) = 116. The table must hold at least 512 entries.
     */
    private static int sinTable[];
    private static int count;
    /**
     * drawModel sets this to -1 at the start of each model and does not read it itself.
     */
    private static int currentColor;
    /**
     * Added to every vertex's depth before the near-plane test, in the same units as pz, where the
     * plane sits at 524288. A larger value moves the whole model further from the viewer and
     * shrinks its projection.
     */
    private static int cameraDistance;
    /**
     * drawModel uses this array as screen-coordinate scratch: x at offset v and y at v+1, for
     * vertex offsets v = 3*i. It needs at least 3*vertexCount entries. For a vertex closer than
     * the near plane, only the x slot is set, to Integer.MIN_VALUE, and the y slot keeps whatever
     * it held before.
     */
    private static int ballVelocityX[];
    /**
     * drawModel fills this with each vertex's view-space x, y and z (the rotated values shifted
     * down by 7), using the same stride of 3 as the screen array. Only faces with at least one
     * vertex before the near plane read it back.
     */
    private static int angles[];
    /**
     * Scratch copy of the view-space triples of the face being clipped. Vertex k's x, y and z sit
     * at 3k, 3k+1 and 3k+2, so the depths of vertices 0 to 3 are at 2, 5, 8 and 11. Triangles use
     * only the first nine slots. Every clipped face overwrites it.
     */
    private static int clipBuffer[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    // Projects a model's vertices and draws its faces, clipping them against the near plane
    private static void drawModel(Graphics graphics, int data[], int pitch, int yaw, int offsetX, int offsetY, int reserved)
    {
        // Local aliases for the static scratch arrays. Both use stride 3, so a vertex offset read
        // from a face record indexes screen and view directly.
        int screen[] = ballVelocityX;
        int view[] = angles;
        // Pitch terms are the table entry shifted right by 8 and yaw terms are shifted right by 2.
        // Together with the shift by 8 after the first yaw product and the final shift by 7, these
        // shifts fix the integer scale of px, py and pz.
        int sinPitch = sinTable[pitch & 0x1ff] >> 8;
        int cosPitch = sinTable[pitch + 128 & 0x1ff] >> 8;
        int sinYaw = sinTable[yaw & 0x1ff] >> 2;
        int cosYaw = sinTable[yaw + 128 & 0x1ff] >> 2;
        // Layout of data: data[0] holds the offset of the two counts, data[1] the offset of the
        // first vertex triple, data[2] the offset of the first face record and data[3] the offset
        // of the first face colour.
        int header = data[0];
        int vertexCount = data[header + 0];
        // faceCount includes the first quad, which is handled before the loop, so the loop below
        // starts at face 1.
        int faceCount = data[header + 1];
        currentColor = -1;
        int vertexOffset = data[1];
        int remaining = vertexCount;
        int index = 0;
        // Each vertex is three ints x, y, z. Subtracting offsetX and offsetY makes that point the
        // pivot for the yaw rotation.
        while (remaining > 0)
        {
            int x = data[vertexOffset + 0] - offsetX;
            int y = data[vertexOffset + 1] - offsetY;
            // Yaw rotates the x-y plane. px becomes the horizontal screen axis, and rotated is the
            // axis that pitch later tilts against height. Only rotated is shifted down by 8 here,
            // because the pitch step multiplies it by a table term again.
            int rotated = x * sinYaw - y * cosYaw >> 8;
            int px = x * cosYaw + y * sinYaw;
            // Height is scaled up by 64 before pitch mixes it with rotated.
            int z = data[vertexOffset + 2] << 6;
            int py = rotated * cosPitch + z * sinPitch;
            // cameraDistance only shifts depth, so the near-plane test below depends on it
            // directly.
            int pz = rotated * sinPitch - z * cosPitch + cameraDistance;
            // Shifting right by 7 puts the near plane at view z 4096, because 524288 >> 7 = 4096.
            // Every clip formula below uses that 4096 as its cut depth.
            view[index + 0] = px >> 7;
            view[index + 1] = py >> 7;
            view[index + 2] = pz >> 7;
            // Vertices closer than the near plane are marked as not projectable
            if (pz < 524288)
            {
                screen[index + 0] = Integer.MIN_VALUE;
            }
            else
            {
                // Perspective divide with focal length 240 and centre (120,150). Example: px =
                // 262144 and pz = 524288 give 262144*240/524288 = 120, plus 120 = 240, which is
                // the right border used by the bounds tests. pz is at least 524288 on this path,
                // so the divisor is never zero.
                screen[index + 0] = px * 240 / pz + 120;
                screen[index + 1] = py * 240 / pz + 150;
            }
            remaining--;
            index += 3;
            vertexOffset += 3;
        }
        // Faces and colours each run in order from their own offsets, one colour int per face.
        int faceOffset = data[2];
        int colorIndex = data[3];
        // The first face record is five ints: a leading word that is not read here, then four
        // vertex offsets, which is why faceOffset then advances by 5.
        int baseV0 = data[faceOffset + 1];
        int baseV1 = data[faceOffset + 2];
        int baseV2 = data[faceOffset + 3];
        int baseV3 = data[faceOffset + 4];
        faceOffset += 5;
        // Vertex offsets are used as array indices as they stand, so face records must store 3*i
        // for vertex i. screen[v] is x and screen[v+1] is y.
        int baseX0 = screen[baseV0 + 0];
        int baseY0 = screen[baseV0 + 1];
        int baseX1 = screen[baseV1 + 0];
        int baseY1 = screen[baseV1 + 1];
        int baseX2 = screen[baseV2 + 0];
        int baseY2 = screen[baseV2 + 1];
        int baseX3 = screen[baseV3 + 0];
        int baseY3 = screen[baseV3 + 1];
        // The first face is always a quad and is drawn without a backface test
        if (baseX0 != Integer.MIN_VALUE && baseX1 != Integer.MIN_VALUE && baseX2 != Integer.MIN_VALUE && baseX3 != Integer.MIN_VALUE)
        {
            // Trivial reject: the quad is drawn unless all four corners lie left of 0, above 0,
            // right of 240 or below 300. A corner exactly on a border counts as inside, and faces
            // that are only partly on screen pass.
            if ((baseX0 >= 0 || baseX1 >= 0 || baseX2 >= 0 || baseX3 >= 0) && (baseY0 >= 0 || baseY1 >= 0 || baseY2 >= 0 || baseY3 >= 0)
                    && (baseX0 <= 240 || baseX1 <= 240 || baseX2 <= 240 || baseX3 <= 240)
                    && (baseY0 <= 300 || baseY1 <= 300 || baseY2 <= 300 || baseY3 <= 300))
            {
                fillBaseQuad(graphics, baseX0, baseY0, baseX1, baseY1, baseX2, baseY2, baseX3, baseY3, data[colorIndex]);
            }
        }
        else
        {
            // One bit per vertex that lies before the near plane
            int clipped = 0;
            // Bit k is set when vertex k is closer than the plane. For example, only vertices 0
            // and 1 being too close gives 1|2 = 3. A mask of 15 means the whole face is too close
            // and nothing is drawn.
            if (baseX0 == Integer.MIN_VALUE) clipped |= 1;
            if (baseX1 == Integer.MIN_VALUE) clipped |= 2;
            if (baseX2 == Integer.MIN_VALUE) clipped |= 4;
            if (baseX3 == Integer.MIN_VALUE) clipped |= 8;
            if (clipped != 15)
            {
                // Screen values of near vertices are not usable, so the view-space triples are
                // copied here for the edge intersections.
                clipBuffer[0] = view[baseV0 + 0];
                clipBuffer[1] = view[baseV0 + 1];
                clipBuffer[2] = view[baseV0 + 2];
                clipBuffer[3] = view[baseV1 + 0];
                clipBuffer[4] = view[baseV1 + 1];
                clipBuffer[5] = view[baseV1 + 2];
                clipBuffer[6] = view[baseV2 + 0];
                clipBuffer[7] = view[baseV2 + 1];
                clipBuffer[8] = view[baseV2 + 2];
                clipBuffer[9] = view[baseV3 + 0];
                clipBuffer[10] = view[baseV3 + 1];
                clipBuffer[11] = view[baseV3 + 2];
                switch (clipped)
                {
                    // Only vertex 0 is too close. The edges 0-1 and 0-3 are cut at depth 4096, and
                    // the visible five-sided part c01, v1, v2, v3, c03 is drawn in two pieces.
                    case 1:
                        {
                            // The point where edge 0-1 crosses z 4096 is x0 + (4096 - z0)*(x0 -
                            // x1)/(z0 - z1), projected at depth 4096 as x*240 >> 12, plus 120.
                            // Example: v0 (100, 0, 2048) and v1 (300, 0, 6144) give span -4096,
                            // then 2048*(-200)/(-4096) = 100, so x = 200 and screen x = 48000 >>
                            // 12 = 11, plus 120 = 131.
                            int span0 = clipBuffer[2] - clipBuffer[5];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            // Second cut point, on edge 0-3, found with the same formula against
                            // vertex 3's slots 9 to 11.
                            int span1 = clipBuffer[2] - clipBuffer[11];
                            int cx1 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span1) * 240 >> 12) + 150;
                            // Triangle v2, v3, c03 and quad c03, c01, v1, v2 together cover the
                            // visible pentagon, both in this face's colour.
                            fillBaseTriangle(graphics, baseX2, baseY2, baseX3, baseY3, cx1, cy1, data[colorIndex]);
                            fillBaseQuad(graphics, cx1, cy1, cx0, cy0, baseX1, baseY1, baseX2, baseY2, data[colorIndex]);
                            break;
                        }
                    // Only vertex 1 is too close. Cut points on edges 1-0 and 1-2 give triangle
                    // v0, c10, v3 and quad c10, c12, v2, v3.
                    case 2:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            int cx1 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150;
                            fillBaseTriangle(graphics, baseX0, baseY0, cx0, cy0, baseX3, baseY3, data[colorIndex]);
                            fillBaseQuad(graphics, cx0, cy0, cx1, cy1, baseX2, baseY2, baseX3, baseY3, data[colorIndex]);
                            break;
                        }
                    // Vertices 0 and 1 are too close. Cuts on edges 0-3 and 1-2 leave one quad:
                    // c03, c12, v2, v3.
                    case 3:
                        {
                            int span0 = clipBuffer[2] - clipBuffer[11];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            fillBaseQuad(graphics, cx0, cy0, ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150, baseX2, baseY2, baseX3,
                                    baseY3, data[colorIndex]);
                            break;
                        }
                    // Only vertex 2 is too close. Cuts on edges 2-1 and 2-3 give triangle v0, v1,
                    // c21 and quad c21, c23, v3, v0.
                    case 4:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            int cx1 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150;
                            fillBaseTriangle(graphics, baseX0, baseY0, baseX1, baseY1, cx0, cy0, data[colorIndex]);
                            fillBaseQuad(graphics, cx0, cy0, cx1, cy1, baseX3, baseY3, baseX0, baseY0, data[colorIndex]);
                            break;
                        }
                    // Vertices 1 and 2 are too close. Cuts on edges 1-0 and 2-3 leave quad c10,
                    // c23, v3, v0.
                    case 6:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            fillBaseQuad(graphics, cx0, cy0, ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150, baseX3, baseY3, baseX0,
                                    baseY0, data[colorIndex]);
                            break;
                        }
                    // Only vertex 3 stays visible. Cuts on edges 0-3 and 2-3 leave triangle v3,
                    // c03, c23.
                    case 7:
                        {
                            int span0 = clipBuffer[2] - clipBuffer[11];
                            int cx0 = ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[8] - clipBuffer[11];
                            fillBaseTriangle(graphics, baseX3, baseY3, cx0, cy0,
                                    ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 3 is too close. Cuts on edges 3-2 and 3-0 give triangle v1, v2,
                    // c32 and quad c32, c30, v0, v1.
                    case 8:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            int cx1 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120;
                            int cy1 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150;
                            fillBaseTriangle(graphics, baseX1, baseY1, baseX2, baseY2, cx0, cy0, data[colorIndex]);
                            fillBaseQuad(graphics, cx0, cy0, cx1, cy1, baseX0, baseY0, baseX1, baseY1, data[colorIndex]);
                            break;
                        }
                    // Vertices 0 and 3 are too close. Cuts on edges 3-2 and 0-1 leave quad c01,
                    // v1, v2, c32.
                    case 9:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[2] - clipBuffer[5];
                            fillBaseQuad(graphics, ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 >> 12) + 150, baseX1, baseY1, baseX2,
                                    baseY2, cx0, cy0, data[colorIndex]);
                            break;
                        }
                    // Only vertex 2 stays visible. Cuts on edges 3-2 and 1-2 leave triangle v2,
                    // c32, c12.
                    case 11:
                        {
                            int span0 = clipBuffer[11] - clipBuffer[8];
                            int cx0 = ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[5] - clipBuffer[8];
                            fillBaseTriangle(graphics, baseX2, baseY2, cx0, cy0,
                                    ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Vertices 2 and 3 are too close. Cuts on edges 2-1 and 3-0 leave quad v0, v1,
                    // c21, c30.
                    case 12:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            fillBaseQuad(graphics, baseX0, baseY0, baseX1, baseY1, cx0, cy0,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 1 stays visible. Cuts on edges 2-1 and 0-1 leave triangle v1,
                    // c21, c01.
                    case 13:
                        {
                            int span0 = clipBuffer[8] - clipBuffer[5];
                            int cx0 = ((clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[2] - clipBuffer[5];
                            fillBaseTriangle(graphics, baseX1, baseY1, cx0, cy0,
                                    ((clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Only vertex 0 stays visible. Cuts on edges 1-0 and 3-0 leave triangle v0,
                    // c10, c30.
                    case 14:
                        {
                            int span0 = clipBuffer[5] - clipBuffer[2];
                            int cx0 = ((clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 >> 12) + 120;
                            int cy0 = ((clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 >> 12) + 150;
                            int span1 = clipBuffer[11] - clipBuffer[2];
                            fillBaseTriangle(graphics, baseX0, baseY0, cx0, cy0,
                                    ((clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 >> 12) + 120,
                                    ((clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 >> 12) + 150, data[colorIndex]);
                            break;
                        }
                    // Any mask without a case above draws nothing for this face.
                    default:
                        break;
                }
            }
        }
        // Moves on to the second face's colour. colorIndex and face then advance together, one
        // step per face.
        colorIndex++;
        int face = 1;
        while (face < faceCount)
        {
            // A leading word of 0 marks a triangle with three vertex offsets. Any other value
            // marks a quad with four. The word is consumed either way.
            if (data[faceOffset + 0] == 0)
            {
                // Triangle face
                faceOffset++;
                int v0 = data[faceOffset + 0];
                int v1 = data[faceOffset + 1];
                int v2 = data[faceOffset + 2];
                // A triangle record is therefore four ints and a quad record five, counting the
                // leading word.
                faceOffset += 3;
                int x0 = screen[v0 + 0];
                int y0 = screen[v0 + 1];
                int x1 = screen[v1 + 0];
                int y1 = screen[v1 + 1];
                int x2 = screen[v2 + 0];
                int y2 = screen[v2 + 1];
                if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE)
                {
                    // Winding test: the face is drawn when (x1-x0)*(y2-y1) - (y1-y0)*(x2-x1) <= 0,
                    // with y pointing down. Example: (0,0), (1,0), (0,1) gives 1*1 - 0*(-1) = 1,
                    // so it is culled, and the reverse order gives -1, so it is drawn. Zero-area
                    // faces pass. The bounds test then rejects triangles lying wholly past one
                    // border.
                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0 && (x0 >= 0 || x1 >= 0 || x2 >= 0)
                            && (y0 >= 0 || y1 >= 0 || y2 >= 0) && (x0 <= 240 || x1 <= 240 || x2 <= 240)
                            && (y0 <= 300 || y1 <= 300 || y2 <= 300))
                    {
                        fillTriangle(graphics, x0, y0, x1, y1, x2, y2, data[colorIndex]);
                    }
                }
                else
                {
                    // Same per-vertex bit mask as for quads. 7 means all three vertices are too
                    // close.
                    int clipped = 0;
                    if (x0 == Integer.MIN_VALUE) clipped |= 1;
                    if (x1 == Integer.MIN_VALUE) clipped |= 2;
                    if (x2 == Integer.MIN_VALUE) clipped |= 4;
                    if (clipped != 7)
                    {
                        // Only nine slots are filled, and no triangle case reads slots 9 to 11.
                        clipBuffer[0] = view[v0 + 0];
                        clipBuffer[1] = view[v0 + 1];
                        clipBuffer[2] = view[v0 + 2];
                        clipBuffer[3] = view[v1 + 0];
                        clipBuffer[4] = view[v1 + 1];
                        clipBuffer[5] = view[v1 + 2];
                        clipBuffer[6] = view[v2 + 0];
                        clipBuffer[7] = view[v2 + 1];
                        clipBuffer[8] = view[v2 + 2];
                        switch (clipped)
                        {
                            // Only vertex 0 is too close. The cut on edge 0-1 is made first so the
                            // winding test can run on c01, v1, v2, and the second cut is only
                            // computed if that test passes.
                            case 1:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    // Same intersection as in the first quad, but / 4096 rounds
                                    // toward zero where >> 12 rounds toward negative infinity. For
                                    // negative x the two can differ by one pixel.
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (y2 - y1) - (y1 - cy0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[2] - clipBuffer[8];
                                        int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        // First piece c01, v1, v2 is drawn unless it lies wholly
                                        // past one border.
                                        if ((cx0 >= 0 || x1 >= 0 || x2 >= 0) && (cy0 >= 0 || y1 >= 0 || y2 >= 0)
                                                && (cx0 <= 240 || x1 <= 240 || x2 <= 240)
                                                && (cy0 <= 300 || y1 <= 300 || y2 <= 300))
                                        {
                                            fillTriangle(graphics, cx0, cy0, x1, y1, x2, y2, data[colorIndex]);
                                        }
                                        // The second piece uses the opposite test: if c01, c02 and
                                        // v2 all lie past the same border, break leaves the switch
                                        // and the piece is skipped.
                                        if (cx0 < 0 && cx1 < 0 && x2 < 0 || cy0 < 0 && cy1 < 0 && y2 < 0
                                                || cx0 > 240 && cx1 > 240 && x2 > 240
                                                || cy0 > 300 && cy1 > 300 && y2 > 300)
                                        {
                                            break;
                                        }
                                        // Triangles c01, v1, v2 and c02, c01, v2 together cover
                                        // the visible quad c01, v1, v2, c02.
                                        fillTriangle(graphics, cx1, cy1, cx0, cy0, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 is too close. The winding test runs on v0, c10, v2,
                            // then the cut on edge 1-2 gives pieces v0, c10, c12 and v0, c12, v2.
                            case 2:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (y2 - cy0) - (cy0 - y0) * (x2 - cx0) <= 0)
                                    {
                                        int span1 = clipBuffer[5] - clipBuffer[8];
                                        int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        if ((x0 >= 0 || cx0 >= 0 || cx1 >= 0) && (y0 >= 0 || cy0 >= 0 || cy1 >= 0)
                                                && (x0 <= 240 || cx0 <= 240 || cx1 <= 240)
                                                && (y0 <= 300 || cy0 <= 300 || cy1 <= 300))
                                        {
                                            fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                        }
                                        // Rejects the second piece v0, c12, v2 when all three of
                                        // its points lie past one border.
                                        if (x0 < 0 && cx1 < 0 && x2 < 0 || y0 < 0 && cy1 < 0 && y2 < 0
                                                || x0 > 240 && cx1 > 240 && x2 > 240
                                                || y0 > 300 && cy1 > 300 && y2 > 300)
                                        {
                                            break;
                                        }
                                        fillTriangle(graphics, x0, y0, cx1, cy1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 1 are too close. Only triangle c02, c12, v2 remains,
                            // and its winding and bounds tests are combined into one condition.
                            case 3:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[8];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0
                                            && (cx0 >= 0 || cx1 >= 0 || x2 >= 0) && (cy0 >= 0 || cy1 >= 0 || y2 >= 0)
                                            && (cx0 <= 240 || cx1 <= 240 || x2 <= 240)
                                            && (cy0 <= 300 || cy1 <= 300 || y2 <= 300))
                                    {
                                        fillTriangle(graphics, cx0, cy0, cx1, cy1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 is too close. The winding test runs on v0, v1, c21,
                            // then the cut on edge 2-0 gives pieces v0, v1, c21 and c20, v0, c21.
                            case 4:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[8] - clipBuffer[2];
                                        int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                        if ((x0 >= 0 || x1 >= 0 || cx0 >= 0) && (y0 >= 0 || y1 >= 0 || cy0 >= 0)
                                                && (x0 <= 240 || x1 <= 240 || cx0 <= 240)
                                                && (y0 <= 300 || y1 <= 300 || cy0 <= 300))
                                        {
                                            fillTriangle(graphics, x0, y0, x1, y1, cx0, cy0, data[colorIndex]);
                                        }
                                        // Rejects the second piece c20, v0, c21 when all three
                                        // points lie past one border.
                                        if (x0 < 0 && cx1 < 0 && cx0 < 0 || y0 < 0 && cy1 < 0 && cy0 < 0
                                                || x0 > 240 && cx1 > 240 && cx0 > 240
                                                || y0 > 300 && cy1 > 300 && cy0 > 300)
                                        {
                                            break;
                                        }
                                        fillTriangle(graphics, cx1, cy1, x0, y0, cx0, cy0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 2 are too close. Cuts on edges 0-1 and 2-1 leave
                            // triangle c01, v1, c21.
                            case 5:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[5];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (cy1 - y1) - (y1 - cy0) * (cx1 - x1) <= 0
                                            && (cx0 >= 0 || x1 >= 0 || cx1 >= 0) && (cy0 >= 0 || y1 >= 0 || cy1 >= 0)
                                            && (cx0 <= 240 || x1 <= 240 || cx1 <= 240)
                                            && (cy0 <= 300 || y1 <= 300 || cy1 <= 300))
                                    {
                                        fillTriangle(graphics, cx0, cy0, x1, y1, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 1 and 2 are too close. Cuts on edges 1-0 and 2-0 leave
                            // triangle v0, c10, c20.
                            case 6:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[2];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0
                                            && (x0 >= 0 || cx0 >= 0 || cx1 >= 0) && (y0 >= 0 || cy0 >= 0 || cy1 >= 0)
                                            && (x0 <= 240 || cx0 <= 240 || cx1 <= 240)
                                            && (y0 <= 300 || cy0 <= 300 || cy1 <= 300))
                                    {
                                        fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Masks 1 to 6 all have cases and 7 is excluded, while this branch
                            // needs at least one marked vertex, so this default is not reached.
                            default:
                                break;
                        }
                    }
                }
            }
            else
            {
                // Quad face
                faceOffset++;
                int v0 = data[faceOffset + 0];
                int v1 = data[faceOffset + 1];
                int v2 = data[faceOffset + 2];
                int v3 = data[faceOffset + 3];
                // A quad record is the leading word plus four vertex offsets.
                faceOffset += 4;
                int x0 = screen[v0 + 0];
                int y0 = screen[v0 + 1];
                int x1 = screen[v1 + 0];
                int y1 = screen[v1 + 1];
                int x2 = screen[v2 + 0];
                int y2 = screen[v2 + 1];
                int x3 = screen[v3 + 0];
                int y3 = screen[v3 + 1];
                if (x0 != Integer.MIN_VALUE && x1 != Integer.MIN_VALUE && x2 != Integer.MIN_VALUE
                        && x3 != Integer.MIN_VALUE)
                {
                    // The winding test uses only the first three corners, so quads are expected to
                    // be planar and convex on screen. The bounds test uses all four corners.
                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0
                            && (x0 >= 0 || x1 >= 0 || x2 >= 0 || x3 >= 0)
                            && (y0 >= 0 || y1 >= 0 || y2 >= 0 || y3 >= 0)
                            && (x0 <= 240 || x1 <= 240 || x2 <= 240 || x3 <= 240)
                            && (y0 <= 300 || y1 <= 300 || y2 <= 300 || y3 <= 300))
                    {
                        fillQuad(graphics, x0, y0, x1, y1, x2, y2, x3, y3, data[colorIndex]);
                    }
                }
                else
                {
                    // Same four-bit mask as for the first quad. 15 draws nothing.
                    int clipped = 0;
                    if (x0 == Integer.MIN_VALUE) clipped |= 1;
                    if (x1 == Integer.MIN_VALUE) clipped |= 2;
                    if (x2 == Integer.MIN_VALUE) clipped |= 4;
                    if (x3 == Integer.MIN_VALUE) clipped |= 8;
                    if (clipped != 15)
                    {
                        clipBuffer[0] = view[v0 + 0];
                        clipBuffer[1] = view[v0 + 1];
                        clipBuffer[2] = view[v0 + 2];
                        clipBuffer[3] = view[v1 + 0];
                        clipBuffer[4] = view[v1 + 1];
                        clipBuffer[5] = view[v1 + 2];
                        clipBuffer[6] = view[v2 + 0];
                        clipBuffer[7] = view[v2 + 1];
                        clipBuffer[8] = view[v2 + 2];
                        clipBuffer[9] = view[v3 + 0];
                        clipBuffer[10] = view[v3 + 1];
                        clipBuffer[11] = view[v3 + 2];
                        switch (clipped)
                        {
                            // Same cuts and pieces as mask 1 of the first quad. Here the winding
                            // test on c01, v1, v2 comes first, and the pieces are passed to the
                            // fill calls without a bounds test.
                            case 1:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[5];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - cx0) * (y2 - y1) - (y1 - cy0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[2] - clipBuffer[11];
                                        int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x2, y2, x3, y3, cx1, cy1, data[colorIndex]);
                                        fillQuad(graphics, cx1, cy1, cx0, cy0, x1, y1, x2, y2, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 is too close. The winding test runs on v0, c10, v2,
                            // then the pieces are triangle v0, c10, v3 and quad c10, c12, v2, v3.
                            case 2:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (y2 - cy0) - (cy0 - y0) * (x2 - cx0) <= 0)
                                    {
                                        int span1 = clipBuffer[5] - clipBuffer[8];
                                        int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x0, y0, cx0, cy0, x3, y3, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x2, y2, x3, y3, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 1 are too close. Quad c03, c12, v2, v3 is drawn if
                            // c03, c12, v2 pass the winding test.
                            case 3:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[11];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0)
                                    {
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x2, y2, x3, y3, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 is too close. The winding test runs on v0, v1, c21,
                            // then the pieces are triangle v0, v1, c21 and quad c21, c23, v3, v0.
                            case 4:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[8] - clipBuffer[11];
                                        int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                        fillTriangle(graphics, x0, y0, x1, y1, cx0, cy0, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x3, y3, x0, y0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 1 and 2 are too close. Quad c10, c23, v3, v0 is drawn if
                            // v0, c10, c23 pass the winding test.
                            case 6:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[11];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0)
                                    {
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x3, y3, x0, y0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 3 remains. Triangle v3, c03, c23 is drawn if c03, c23,
                            // v3 pass the winding test.
                            case 7:
                                {
                                    int span0 = clipBuffer[2] - clipBuffer[11];
                                    int cx0 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[9]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[10]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[8] - clipBuffer[11];
                                    int cx1 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[9]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[10]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y3 - cy1) - (cy1 - cy0) * (x3 - cx1) <= 0)
                                    {
                                        fillTriangle(graphics, x3, y3, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 3 is too close, so v0, v1 and v2 are all on screen and
                            // the winding test uses them unchanged.
                            case 8:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[11] - clipBuffer[2];
                                        int cx1 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                        int cy1 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                        // Triangle v1, v2, c32 and quad c32, c30, v0, v1 cover the
                                        // visible part.
                                        fillTriangle(graphics, x1, y1, x2, y2, cx0, cy0, data[colorIndex]);
                                        fillQuad(graphics, cx0, cy0, cx1, cy1, x0, y0, x1, y1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 0 and 3 are too close. Quad c01, v1, v2, c32 is drawn if
                            // c01, v1, v2 pass the winding test.
                            case 9:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[2] - clipBuffer[5];
                                    int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx1) * (y2 - y1) - (y1 - cy1) * (x2 - x1) <= 0)
                                    {
                                        fillQuad(graphics, cx1, cy1, x1, y1, x2, y2, cx0, cy0, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 2 remains. Triangle v2, c32, c12 is drawn if c32, c12,
                            // v2 pass the winding test.
                            case 11:
                                {
                                    int span0 = clipBuffer[11] - clipBuffer[8];
                                    int cx0 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[6]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[7]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[5] - clipBuffer[8];
                                    int cx1 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[6]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[7]) / span1) * 240 / 4096 + 150;
                                    if ((cx1 - cx0) * (y2 - cy1) - (cy1 - cy0) * (x2 - cx1) <= 0)
                                    {
                                        fillTriangle(graphics, x2, y2, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Vertices 2 and 3 are too close. The winding test runs on v0, v1,
                            // c21, and only then is the cut on edge 3-0 computed, inline, for quad
                            // v0, v1, c21, c30.
                            case 12:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    if ((x1 - x0) * (cy0 - y1) - (y1 - y0) * (cx0 - x1) <= 0)
                                    {
                                        int span1 = clipBuffer[11] - clipBuffer[2];
                                        fillQuad(graphics, x0, y0, x1, y1, cx0, cy0,
                                                (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120,
                                                (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150,
                                                data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 1 remains. Triangle v1, c21, c01 is drawn if c01, v1,
                            // c21 pass the winding test.
                            case 13:
                                {
                                    int span0 = clipBuffer[8] - clipBuffer[5];
                                    int cx0 = (clipBuffer[6] + (4096 - clipBuffer[8]) * (clipBuffer[6] - clipBuffer[3]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[7] + (4096 - clipBuffer[8]) * (clipBuffer[7] - clipBuffer[4]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[2] - clipBuffer[5];
                                    int cx1 = (clipBuffer[0] + (4096 - clipBuffer[2]) * (clipBuffer[0] - clipBuffer[3]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[1] + (4096 - clipBuffer[2]) * (clipBuffer[1] - clipBuffer[4]) / span1) * 240 / 4096 + 150;
                                    if ((x1 - cx1) * (cy0 - y1) - (y1 - cy1) * (cx0 - x1) <= 0)
                                    {
                                        fillTriangle(graphics, x1, y1, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Only vertex 0 remains. Triangle v0, c10, c30 is drawn if it passes
                            // the winding test.
                            case 14:
                                {
                                    int span0 = clipBuffer[5] - clipBuffer[2];
                                    int cx0 = (clipBuffer[3] + (4096 - clipBuffer[5]) * (clipBuffer[3] - clipBuffer[0]) / span0) * 240 / 4096 + 120;
                                    int cy0 = (clipBuffer[4] + (4096 - clipBuffer[5]) * (clipBuffer[4] - clipBuffer[1]) / span0) * 240 / 4096 + 150;
                                    int span1 = clipBuffer[11] - clipBuffer[2];
                                    int cx1 = (clipBuffer[9] + (4096 - clipBuffer[11]) * (clipBuffer[9] - clipBuffer[0]) / span1) * 240 / 4096 + 120;
                                    int cy1 = (clipBuffer[10] + (4096 - clipBuffer[11]) * (clipBuffer[10] - clipBuffer[1]) / span1) * 240 / 4096 + 150;
                                    if ((cx0 - x0) * (cy1 - cy0) - (cy0 - y0) * (cx1 - cx0) <= 0)
                                    {
                                        fillTriangle(graphics, x0, y0, cx0, cy0, cx1, cy1, data[colorIndex]);
                                    }
                                    break;
                                }
                            // Any other mask draws nothing for this face.
                            default:
                                break;
                        }
                    }
                }
            }
            // The record offset has already moved past this face, so only the face counter and the
            // colour offset advance here, keeping colour n matched to face n.
            face++;
            colorIndex++;
        }
    }
}
