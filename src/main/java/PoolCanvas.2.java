/*
 * A pool game canvas whose state all lives in static fields. These fields are shared by the
 * drawing code, the staged loader and the release code. paintScreen draws the overlay for the
 * current actionCode, and in several branches it also counts down actionTimer and moves actionCode
 * on, so repainting advances the turn and result flow. loadResources is called once per step, 0 to
 * 8. Step 7 sizes its arrays from roadMap, which only step 2 fills, so the steps must run in
 * order. releaseResources drops everything the steps created.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all instances of this canvas see and change the same game state.
 */
class PoolCanvas extends Canvas implements Runnable
{
  public static MIDlet                        midlet;
  private static byte[]                       resourceBytes;
  public static TextRenderer                  textRenderer;
  /**
   * Left null until loadSinTable runs in load step 3; releaseResources clears it again.
   */
  private static int[]                        sinTable;
  /**
   * Holds 1032 entries: eight 128-entry runs filled in load step 6, plus 8 values copied to
   * indexes 1024 to 1031.
   */
  private static short[]                      arcTable;
  public static int                           gameMode;
  public static int                           difficulty;
  public static int                           aiLevel;
  /**
   * Chooses the paintScreen branch. Branches 13, 14, 15, 18, 19 and 31 write a new value here, so
   * a single paint can hand control to the next state.
   */
  private static int                          actionCode;
  /**
   * Decremented once per paint in states 13, 14, 15 and 31, which move on only when it reaches
   * exactly zero. It must be positive on entry, because a value of zero would go negative and
   * never match.
   */
  private static int                          actionTimer;
  private static int                          aimOffset;
  private static int                          lastPlayer;
  /**
   * Takes only 0 or 1 and is flipped with ^= 1. It picks text indexes such as 3 + currentPlayer
   * and the stats slot 10 + currentPlayer.
   */
  public static int                           currentPlayer;
  private static int                          actionCounter;
  public static int                           actualActionCode;
  private static int                          ballCount;
  /**
   * Slots 10 and 11 keep the highest ballCount reached by player 0 and player 1, updated when a
   * turn ends in state 13.
   */
  public static int[]                         stats;
  private static int[]                        doorCount = { 0, 0 };
  private static int                          aimDy;
  private static int                          aimDx;
  private static int                          roadDelay;
  private static int                          count;
  public static int                           clothColor;
  private static char[]                       digitBuffer;
  public static int                           language;
  private static int                          loadError;
  private static int                          resultType;
  private static int                          loadStage;
  private static int                          extraState;
  private static int[]                        bucketHeads;
  private static int                          shotResult;
  private static int                          nextTurnFlag;
  private static int                          nextTurnStep;
  private static boolean                      stateFlag;
  private static int[]                        ballStates;
  /**
   * Holds 16 rows of 27 ints. Columns 18, 19 and 20 of row 0 give the x, y and side used by state
   * 11, and column 21 of rows 0 and 5 is tested in states 13 and 14.
   */
  private static int[][]                      ballPositions;
  private static short[][]                    frames;
  private static int[]                        ballVelocityX;
  private static int[]                        angles;
  /**
   * Only its low two bits are read, in state 14, to decide whether to re-rack and swap players.
   */
  private static int                          frameCount;
  /**
   * Filled from pooltable.bin in load step 2. roadMap[0] is an index: roadMap[roadMap[0]] sets the
   * array size in step 7, roadMap[roadMap[0] + 1] is the copy length, and roadMap[3] is the copy
   * offset.
   */
  private static int[]                        roadMap;
  private static Image                        backBuffer;
  private static Graphics                     backGraphics;
  private static Image[]                      ballImages;
  private static byte[]                       ballData;
  private static Image                        logoImage;
  private static byte[]                       overlayInfo;
  private static byte[]                       iconData;
  private static byte[]                       spinJumpData;
  private static byte[]                       hudData;
  private static Image                        leftImage;
  private static Image                        rightImage;
  private static Image                        cursorImage;
  private static Image                        bgImage;
  private static Image                        cueBallImage;
  public static Image                         heartImage;
  private static Image                        iconsImage;
  private static Image                        cueImage;
  private static Image                        helpImage;
  private static Image                        lifeImage;
  private static Image                        pointerImage;
  private static Image                        hudImage;
  private static Image[]                      characterImages;
  private static Image                        cameraImage;
  private static int[]                        angleTable;
  private static short[]                      fontWidths;
  private static short[]                      fontOffsets;
  /**
   * Passed as six values to TextRenderer.drawResults in state 16.
   */
  private static int[]                        scoreValues = new int[6];
  private static int                          resultIndex;
  // Table cloth colour for each language index
  private static int[]                        clothColors = { 41088, 3174560, 9466016, 12582912 };

  /**
   * Draws the layer for the current actionCode over whatever the caller has already painted. Most
   * branches reset the clip to the full 240 x 300 area first, because earlier branches and calls
   * leave narrower clips behind.
   */
  private static void paintScreen(Graphics graphics)
  {
    switch (actionCode)
    {
    case 1:
      // Outside gameMode 1, or when the player has not changed, state 1 draws nothing.
      if (gameMode == 1)
      {
        if (currentPlayer != lastPlayer)
        {
          graphics.setClip(0, 0, 240, 300);
          TextRenderer.drawText(graphics, 3 + currentPlayer, 120, 75);
        }
      }
      break;

    case 3:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(leftImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 4:
    {
      // The side panel is the right 50 pixels. The clip starts 4 pixels further left at x = 186
      // and is 54 wide, so the right-anchored pointer tiles drawn at x = 190 stay visible.
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      // color is 0, so each channel is 0 and the scaled colours built from them below are also
      // black.
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);
      
      // Ten tiles at y = 0, 32, ..., 288 cover the 300-pixel height. Drawing from the bottom up
      // lets the upper tiles overlap the lower ones.
      for(int i=9; i>=0; i--)
    	  graphics.drawImage(pointerImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
  
      graphics.drawImage(cursorImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      int ballWidth = 40;
      int ballHeight = 40;
      // Clipping away the bottom line height plus one keeps the cue and its shaft out of the
      // footer row drawn afterwards.
      graphics.setClip(0, 0, 240, 300 - (TextRenderer.lineHeights[0] + 1));
  
      graphics.setColor(0xFF0000);
      // With ballX = 195 and ballWidth = 40, this marker starts at x = 207 and y = 60 + 40 + 2 +
      // 60 = 162, and is 16 pixels wide and 1 high.
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2, 0 | Graphics.LEFT | Graphics.TOP);
  
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawFooter(graphics);
      TextRenderer.drawOverlay(graphics);
  
      // Either shows one frame of lifeImage or, when roadDelay and count are both zero, shows the
      // aim point.
      if (roadDelay != 0 || count != 0)
      {
        int mx = 0;
        int my = ballY - (spinJumpData[1] & 0xff);
        int palt = 0;
  
        // Frame choice: count non-zero takes the frame at byte offset 8, centred over the ball; a
        // negative roadDelay takes offset 4, aligned to the ball's right edge; otherwise offset 0,
        // aligned to its left edge.
        if (count != 0)
        {
          palt = 8;
          mx = ballX + (ballWidth >> 1) - ((spinJumpData[1] & 0xff) >> 1);
        }
        else if (roadDelay < 0)
        {
          palt = 4;
          mx = ballX + ballWidth - (spinJumpData[1] & 0xff);
        }
        else
        {
          mx = ballX;
        }
  
        // The clip is the size of one frame, given by bytes 0 and 1. The whole sheet is then drawn
        // shifted back by that frame's offset bytes, so only the chosen frame shows.
        graphics.setClip(mx, my, spinJumpData[0] & 0xff, spinJumpData[1] & 0xff);
        graphics.drawImage(lifeImage, mx - (spinJumpData[palt + 2] & 0xff), my - (spinJumpData[palt + 3] & 0xff),
            0 | Graphics.LEFT | Graphics.TOP);
      }
      else
      {
        // Each aim step moves the dot 2 pixels from the ball centre, with y rising as aimDy grows.
        // For example, aimDx = 3 and aimDy = 5 give x = 195 + 20 - 1 + 6 = 220 and y = 60 + 20 -
        // 10 = 70.
        int crosshairX = ballX + (ballWidth >> 1) - 1 + (aimDx << 1);
        int crosshairY = ballY + ((ballHeight >> 1) - 0) - (aimDy << 1);
        graphics.setColor(0x000000);
        graphics.fillRect(crosshairX - 1, crosshairY - 1, 3, 3);
      }
    }
    break;

    // Same layout as state 4, but it uses bgImage, draws edge lines on both sides of the panel and
    // has no aim dot or lifeImage frame.
    case 5:
    {
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);

      for(int i=9; i>=0; i--)
    	  graphics.drawImage(pointerImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
  
      graphics.drawImage(bgImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.setColor((red >> 1), (green >> 1), (red >> 1));
      graphics.drawLine(240 - panelWidth, 0, 240 - panelWidth, panelHeight);
      graphics.drawLine(240 - 1, 0, 240 - 1, panelHeight);
  
      int ballWidth = 40;
      int ballHeight = 40;
      
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      graphics.setClip(0, 0, 240, 300 - (TextRenderer.lineHeights[0] + 1));
  
      graphics.setColor(0xFF0000);
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2, 0 | Graphics.LEFT | Graphics.TOP);
  
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawFooter(graphics);
      TextRenderer.drawOverlay(graphics);
  
      break;
    }
    // Like state 5, but the shaft and cue move down by aimOffset / 4, which truncates toward zero:
    // aimOffset 40 gives 10 pixels and aimOffset 3 gives 0. The clip here is not narrowed, so the
    // shaft may reach the footer area.
    case 6:
    {
      int panelWidth = 50;
      int panelHeight = 300;
      int offsetY = 0;
      int color = 0x00000000;
  
      int red = (color >> 16) & 0xFF;
      int green = (color >> 8) & 0xFF;
      int blue = (color >> 0) & 0xFF;
  
      graphics.setColor(color);
      graphics.setClip(240 - panelWidth - 4, 0, panelWidth + 4, panelHeight);
      graphics.fillRect(240 - panelWidth, 0, panelWidth, panelHeight);
      
      for(int i=9; i>=0; i--)
    	  graphics.drawImage(pointerImage, 240 - panelWidth, 0+i*32, Graphics.TOP | Graphics.RIGHT);

      int ballX = 195;
      int ballY = (90);
      ballY -= 30;
      
      graphics.drawImage(bgImage, 240 - (panelWidth >> 1) - 4, ballY + 40 + 30, Graphics.VCENTER | Graphics.RIGHT);
      graphics.setColor((red >> 1), (green >> 1), (red >> 1));
      graphics.drawLine(240 - panelWidth, 0, 240 - panelWidth, panelHeight);
      graphics.drawLine(240 - 1, 0, 240 - 1, panelHeight);
  
      int ballWidth = 40;
      int ballHeight = 40;
      
      graphics.drawImage(cueBallImage, ballX, ballY, 0 | Graphics.LEFT | Graphics.TOP);

      graphics.setClip(0, 0, 240, 300);
      graphics.setColor(0xFF0000);
      graphics.fillRect(ballX + (ballWidth >> 1) - 8, ballY + ballHeight + 2 + 60, 16, 1);
  
      graphics.setColor((red * 3) >> 2, (green * 3) >> 2, (blue * 3) >> 2);
      graphics.fillRect(ballX + (ballWidth >> 1) - 3 + 2, ballY + ballHeight + 2 + aimOffset / 4 + 4, 6, 128);
  
      graphics.drawImage(cueImage, ballX + (ballWidth >> 1) - 3, ballY + ballHeight + 2 + aimOffset / 4, 0 | Graphics.LEFT | Graphics.TOP);
  
      TextRenderer.drawFooter(graphics);
      break;
    }
    case 7:
    case 8:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 11:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(leftImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);

      // The square is skipped when gameMode is 0 and player 1 is on, or while loadStage is
      // non-zero.
      if ((gameMode == 0 && currentPlayer == 1) || loadStage != 0)
      {
        break;
      }
      int cueX = ballPositions[0][18];
      int cueY = ballPositions[0][19];
      int cueLength = ballPositions[0][20];
      graphics.setGrayScale(255);
      // The offsets -3 and cueLength + 2 put the outer calls three pixels beyond the first and
      // last columns cueX and cueX + cueLength - 1, so the frame is symmetric around the square.
      drawVerticalBracket(graphics, cueX - 3, cueY, cueLength, -1);
      drawVerticalBracket(graphics, cueX + cueLength + 2, cueY, cueLength, 1);
      drawHorizontalBracket(graphics, cueX, cueY - 3, cueLength, -1);
      drawHorizontalBracket(graphics, cueX, cueY + cueLength + 2, cueLength, 1);
      break;

    case 13:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 0, 120, 75);

      // The message stays on screen until the timer runs out; only the paint on which it reaches
      // zero runs the turn-end logic below.
      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // Except in gameMode 3 or difficulty 1, the turn passes: the run length is kept as a best
      // score if it beats the stored one, then reset, and the player flips.
      if (gameMode != 3 && difficulty != 1)
      {
        if (ballCount > stats[(10 + currentPlayer)])
        {
          stats[(10 + currentPlayer)] = ballCount;
        }
        ballCount = 0;
        currentPlayer ^= 1;
      }

      // shotResult values below 5 end in state 0, with nextTurnFlag set for the first-level cases.
      // Value 5 either re-spots and continues when aiLevel is 2, or shows state 15 for 50 paints.
      if (shotResult < 5)
      {
        if (aiLevel == 0)
        {
          if (shotResult == 1 || shotResult == 2 || shotResult == 3)
          {
            nextTurnFlag = 1;
            nextTurnStep = 0;
            actionCode = 0;
          }
          else if (shotResult == 4)
          {
            if (gameMode != 3 && difficulty != 1)
            {
              nextTurnFlag = 1;
              nextTurnStep = 0;
            }
            startNextTurn();
            actionCode = 0;
          }
        }
        else
        {
          startNextTurn();
          actionCode = 0;
        }
      }
      else if (shotResult == 5)
      {
        if (aiLevel == 2)
        {
          respotBalls();
          // When row 0's column 21 is zero after re-spotting, the game moves on to a new turn and
          // shotResult becomes 4.
          if (ballPositions[0][21] == 0)
          {
            startNextTurn();
            shotResult = 4;
          }
          actionCode = 0;
        }
        else
        {
          actionTimer = 50;
          actionCode = 15;
        }
      }
      break;

    case 14:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 7, 120, 75);

      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // The turn passes unconditionally here. The branch taken then depends on aiLevel and, for
      // gameMode 0 with player 1, on the frame counter.
      ballCount = 0;
      currentPlayer ^= 1;
      if (aiLevel == 0)
      {
        setupRack();
        nextTurnFlag = 1;
        nextTurnStep = 0;
        shotResult = 4;
        actionCode = 0;
      }
      else if (aiLevel == 2)
      {
        if (ballPositions[5][21] == 0)
        {
          respotBalls();
        }
        startNextTurn();
        shotResult = 4;
        actionCode = 0;
      }
      else if (gameMode == 0 && currentPlayer == 1)
      {
        // Trace of frameCount: 1 re-racks without swapping, 2 and 3 re-rack and flip the player
        // back, and 4 (low bits 0) neither re-racks nor changes shotResult.
        frameCount++;
        if ((frameCount & 3) != 0)
        {
          setupRack();
          if ((frameCount & 3) != 1)
          {
            lastPlayer = currentPlayer;
            currentPlayer ^= 1;
          }
          shotResult = 4;
        }
        actionCode = 0;
      }
      else
      {
        // All other cases open the three-item menu of state 28 with the cursor reset.
        actionCounter = 0;
	    actionCode = 28;
        loadStage = 0;
      }
      break;

    case 15:
      graphics.setClip(0, 0, 240, 300);
      if (gameMode != 3)
      {
        // gameMode 0 shows text 48 or 49 for the current player; other modes show 1 or 2. gameMode
        // 3 shows no text but still waits out the timer.
        int imageOffset = (gameMode == 0) ? (48 + currentPlayer) : (1 + currentPlayer);
        TextRenderer.drawText(graphics, imageOffset, 120, 75);
      }

      actionTimer--;
      if (actionTimer != 0)
      {
        break;
      }

      // resultType is 2 only when gameMode is 0 and player 0 is current, and 1 otherwise. It is
      // set before computeResults, which fills the values state 16 shows.
      if (gameMode == 0 && currentPlayer == 0)
      {
        resultType = 2;
      }
      else
      {
        resultType = 1;
      }
      computeResults();

      actionCode = 16;
      break;

    case 16:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawResults(graphics, difficulty, actionCounter, scoreValues, resultIndex);
      break;

    case 17:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 6, 120, 75);
      TextRenderer.drawDetails(graphics);
      break;

    case 18:
      // States 18 and 19 lay out the text once and reset the page counter, then move to 20 or 21,
      // so the layout is not redone on every paint.
      TextRenderer.layoutText(actualActionCode, 232);
      actionCounter = 0;
      actionCode = 20;
      break;

    case 19:
      TextRenderer.layoutText(actualActionCode, 232);
      actionCounter = 0;
      actionCode = 21;

      break;

    case 20:
    case 21:
      graphics.setClip(0, 0, 240, 300);
      // States 20 and 21 share this page drawing and differ only in the final flag, which is true
      // for 20.
      TextRenderer.drawTextPage(graphics, actualActionCode, actionCounter, 4, 16, 232, (actionCode == 20));
      break;

    case 22:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 41, 120, 75);
      break;

    case 24:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawTextBlock(graphics, actualActionCode, 4, 16, 232);
      break;

    case 25:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawList(graphics, actionCounter, 4, 232);
      break;

    case 26:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 3 + currentPlayer, 120, 75);
      TextRenderer.drawText(graphics, 5, 120, 75 + TextRenderer.lineHeights[1] + 4);
      TextRenderer.drawFooter(graphics);
      break;

    case 27:
      graphics.setClip(0, 0, 240, 300);
      // The menu's second text index is 23 when aiLevel is 0 and 9 otherwise; both menus have two
      // entries.
      if (aiLevel == 0)
      {
        TextRenderer.drawMenu(graphics, 8, 23, 2, actionCounter);
      }
      else
      {
        TextRenderer.drawMenu(graphics, 8, 9, 2, actionCounter);
      }
      break;

    case 28:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawMenu(graphics, 11 + currentPlayer, 13, 3, actionCounter);
      break;

    case 29:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawMenu(graphics, 16 + currentPlayer, 18, 2, actionCounter);
      break;

    case 30:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawMenu(graphics, 20, 18, 2, actionCounter);
      break;

    case 31:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 21, 120, 75);
      // The message closes after its timer reaches zero and returns to state 0.
      actionTimer--;
      if (actionTimer == 0)
      {
        actionCode = 0;
      }
      break;

    case 32:
      graphics.setClip(0, 0, 240, 300);
      graphics.drawImage(cameraImage, 2, 299, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawImage(rightImage, 238, 299, Graphics.RIGHT | Graphics.BOTTOM);
      break;

    case 33:
      graphics.setClip(0, 0, 240, 300);
      TextRenderer.drawText(graphics, 22, 120, 0);
      TextRenderer.drawFooter(graphics);
      break;

    default:
      break;
    }
  }

  // Loads one group of resources for the given loading step
  private static void loadResources(int loadLanguage, boolean i)
  {
    midlet.getAppProperty("UNITYFORCELANGUAGE");
    // Collecting before each step lowers the heap in use before that step's large allocations.
    System.gc();

    try
    {
      switch (loadLanguage)
      {
      case 0:

        // Sixteen ball images are built from one data sheet with different palette indexes:
        // indexes 0 to 8 come from the solid sheet and palette, and slots 9 to 15 from the stripe
        // sheet with indexes 0 to 6.
        ballImages = new Image[16];
        byte[] thisData = readBytes("/solid.png", 1809);
        byte[] paletteData = readBytes("/solidpal.bin", 233);
        for (int index = 0; index < 9; index++)
        {
          ballImages[index] = createImageFromBytes(thisData, paletteData, 1809, index);
        }
        // Dropping both arrays and collecting before reading the stripe sheet means only one sheet
        // and palette are held at a time.
        thisData = null;
        paletteData = null;
        System.gc();

        thisData = readBytes("/stripe.png", 1894);
        paletteData = readBytes("/stripepal.bin", 183);
        for (int index = 0; index < 7; index++)
        {
          ballImages[9 + index] = createImageFromBytes(thisData, paletteData, 1894, index);
        }
        thisData = null;
        paletteData = null;
        System.gc();

        ballData = readBytes("/balls.bin", 128);
        break;

      case 1:

        // The off-screen buffer matches the 240 x 300 area that paintScreen clips to.
        backBuffer = Image.createImage(240, 300);
        backGraphics = backBuffer.getGraphics();
        break;

      case 2:

        characterImages = new Image[4];
        characterImages[0] = Image.createImage("/wall_side.png");
        characterImages[1] = Image.createImage("/wall_corner.png");
        characterImages[2] = Image.createImage("/wall_brick.png");
        characterImages[3] = Image.createImage("/wall_window.png");

        // The language-specific table is copied over part of the main table. The language field
        // must be set before this step, and a destination or length that is out of range throws,
        // which ends up as loadError.
        roadMap = readIntResource("/pooltable.bin", 4224);
        System.arraycopy(readIntResource("/tc" + language + ".bin", 480), 0, roadMap, roadMap[3],
            roadMap[roadMap[0] + 1]);
        break;

      case 3:
        // The boolean false makes loadLocalizedImages load the spin and power images here; step 4
        // passes true to load the HUD pair.
        loadSinTable();
        angleTable = readIntResource("/chal.bin", 2748);
        cueImage = Image.createImage("/cue.png");
        rightImage = Image.createImage("/gm.png");
        leftImage = Image.createImage("/gs.png");
        loadLocalizedImages(TextRenderer.languageIndex, false);
        break;

      case 4:
        lifeImage = Image.createImage("/spinjump.png");
        spinJumpData = readBytes("/spinjump.bin", 12);
        pointerImage = Image.createImage("/rip.png");
        loadLocalizedImages(TextRenderer.languageIndex, true);
        heartImage = Image.createImage("/mys.png");
        helpImage = Image.createImage("/9balls.png");
        cameraImage = Image.createImage("/cam.png");
        break;

      case 5:
        // icons2.png is chosen only when aiLevel is non-zero and difficulty is not 1.
        if (aiLevel != 0 && difficulty != 1)
        {
          iconsImage = Image.createImage("/icons2.png");
        }
        else
        {
          iconsImage = Image.createImage("/icons.png");
        }
        iconData = readBytes("/icons.bin", 12);
        cueBallImage = Image.createImage("/cueball.png");
        break;

      case 6:
        paletteData = readBytes("/shadpals.bin", 48);
        // One shadow sheet with palette index language builds logoImage.
        logoImage = createImageFromBytes(readBytes("/shadow.png", 288), paletteData, 288, language);
        paletteData = null;
        overlayInfo = readBytes("/shadow.bin", 100);
        arcTable = new short[1032];
        // Pairs atanData[0..1], [2..3], ..., [14..15] each fill a 128-entry run starting at m = 0,
        // 128, ..., 896, and atanData[24..31] goes into indexes 1024 to 1031.
        final short[] atanData = readShortResource("/atan.bin", 64);
        System.arraycopy(atanData, 24, arcTable, 1024, 8);
        int n = 0;
        int m = 0;
        while (n < 16)
        {
          fillArcTable(atanData, atanData[n], m, atanData[n + 1]);
          n += 2;
          m += 128;
        }
        // A language outside 0 to 3 throws ArrayIndexOutOfBoundsException here, which the catch
        // below turns into loadError = 1.
        clothColor = clothColors[language];
        break;

      case 7:
      case 8:
        fontWidths = new short[300];
        fontOffsets = new short[300];
        // Reads the count stored in roadMap, so this step fails with an exception, and so sets
        // loadError, unless step 2 has already loaded roadMap.
        final int n2 = roadMap[roadMap[0] + 0];
        ballVelocityX = new int[n2 * 3];
        angles = new int[n2 * 3];
        digitBuffer = new char[6];
        bucketHeads = new int[64];
        frames = new short[24][51];
        ballPositions = new int[16][27];
        ballStates = new int[16];
        System.gc();
        break;

      default:
        break;
      }
    }
    catch (Exception ex)
    {
      loadError = 1;
    }
  }

  /**
   * Maps language 0 to 4 to a file suffix. Any other value leaves i2 at 0, so nothing loads and
   * the fields keep their previous images. The flag selects the spin and power pair (false) or the
   * HUD image with its 12 data bytes (true).
   */
  public static void loadLocalizedImages(int language, boolean i)
  {
    int i2 = 0;
    String suffix = "_en";
    switch (language)
    {
    case 0:
      suffix = "_en";
      i2 = 12;
      break;

    case 1:
      suffix = "_fr";
      i2 = 12;
      break;

    case 2:
      suffix = "_de";
      i2 = 12;
      break;

    case 3:
      suffix = "_it";
      i2 = 12;
      break;

    case 4:
      suffix = "_es";
      i2 = 12;
      break;

    default:
      break;
    }

    if (i2 != 0)
    {
      try
      {
        if (!i)
        {
          cursorImage = Image.createImage("/spin" + suffix + ".png");
          bgImage = Image.createImage("/power" + suffix + ".png");
        }
        else
        {
          hudImage = Image.createImage("/hud" + suffix + ".png");
          hudData = readBytes("/hud" + suffix + ".bin", i2);
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  /**
   * Nulls every resource field and then runs the collector. It indexes into ballImages and
   * characterImages directly, so load steps 0 and 2 must have completed first, or a
   * NullPointerException follows.
   */
  private static void releaseResources(boolean i)
  {
    for (int n = 0; n < 16; n++)
    {
      ballImages[n] = null;
    }
    ballImages = null;
    ballData = null;
    backGraphics = null;
    backBuffer = null;
    characterImages[0] = null;
    characterImages[1] = null;
    characterImages[2] = null;
    characterImages[3] = null;
    characterImages = null;
    roadMap = null;
    sinTable = null;
    angleTable = null;
    cueImage = null;
    rightImage = null;
    leftImage = null;
    cursorImage = null;
    bgImage = null;
    lifeImage = null;
    spinJumpData = null;
    pointerImage = null;
    hudImage = null;
    hudData = null;
    heartImage = null;
    helpImage = null;
    cameraImage = null;
    iconsImage = null;
    iconData = null;
    cueBallImage = null;
    logoImage = null;
    overlayInfo = null;
    arcTable = null;
    fontWidths = null;
    fontOffsets = null;
    ballVelocityX = null;
    angles = null;
    digitBuffer = null;
    bucketHeads = null;
    frames = null;
    ballPositions = null;
    ballStates = null;
    System.gc();
  }
}
