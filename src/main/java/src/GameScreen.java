/*
 * Drives the game's main loop on its own thread and draws every screen of the game onto a 240×320
 * MIDP Canvas. The constructor builds the GameCanvas logic object around the shared Viewport,
 * takes its sound player and both fighters from it, and then starts the thread. Each pass ticks
 * and updates that logic, repaints synchronously, and sleeps so that a pass lasts about 100 ms.
 * paint copies the screen id and step counters from the logic object, then drawCurrentScreen picks
 * the draw method for that id. Sprite arrays are filled by loadResource and some are dropped by
 * releaseResource, so a screen's resources must be loaded before it is shown.
 */
package src;

import app.render.Flags;
import app.render.Frame;
import app.render.AnimatedSprite;
import app.render.GeometryUtil;
import app.render.KeyState;
import app.render.SoundPlayer;
import app.render.SpriteDrawer;
import app.render.Viewport;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, GameData, Flags {
  /**
   * Logic object that owns the screen id, timers, cursors, scores and effects that the draw
   * methods read. Some draw methods also write back to it, such as storyScroll, flashWhite and
   * guardMeter.
   */
  GameCanvas       state;

  /**
   * Used to end the application when the loop exits, and for platformRequest in openUrl.
   */
  GameMIDlet        midlet;

  /**
   * Same object as state.player, so changes made by the logic show up here without copying.
   */
  public Fighter    player1;

  public Fighter    player2;

  /**
   * Charge animations built by loadResource(9) from chargeSprites. drawSplashParticles places
   * them, and drawBattle advances them by one frame per paint while charging.
   */
  AnimatedSprite    effect1;

  AnimatedSprite    effect2;

  Font              font            = Font.getFont(Font.FACE_MONOSPACE,
      Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Set by stop(); run checks it once per pass, so the loop ends after the pass already in
   * progress.
   */
  private boolean   stopRequested;

  /**
   * Cycles 0..59, advanced once per paint. Many blinks test frameCounter % 4 < 2, so they switch
   * state every two painted frames.
   */
  int               frameCounter    = 0;

  /**
   * Copy of state.state taken at the start of each paint; drawCurrentScreen switches on it.
   */
  public byte       screenId;

  /**
   * Copies of state.stepTimer and state.stepLimit taken in each paint. drawProgressBar divides by
   * stepLimit, so it must be non-zero on that screen.
   */
  public int        stepTimer;

  public int        stepLimit;

  /**
   * Graphics of the paint call in progress. It is reassigned at every paint and is only meant for
   * drawing during paint.
   */
  Graphics          graphics;

  SpriteDrawer      painter         = new SpriteDrawer();

  /**
   * Viewport shared with GameCanvas. It is resized to 240×320 on every paint, and its offsetX is
   * borrowed and restored by drawMap.
   */
  Viewport          stage           = new Viewport();

  /**
   * One-element arrays filled by loadResource(0) and loadResource(1) and handed to each fighter
   * through setSprites.
   */
  Frame[]           player1Sprites  = new Frame[1];

  Frame[]           player2Sprites   = new Frame[1];

  /**
   * The sprite sets below stay null until loadResource loads them by id; for example menuSprites
   * comes from id 52 and surfaceSprites from id 10.
   */
  Frame[]           effectSprites;

  Frame[]           mapSprites;

  Frame[]           numberSprites;

  Frame[]           hitSprites;

  Frame[]           fightSprites;

  Frame[]           headSprites;

  Frame[]           chargeSprites;

  Frame[]           surfaceSprites;

  Frame[]           wordSprites;

  Frame[]           menuSprites;

  Frame             vsSprite;

  Frame[]           chainSprites;

  Frame             smallNumberSprite;

  Frame[]           gamepassSprites;

  Frame             loadingSprite;

  Frame[]           keySprites;

  Frame             muzhiSprite;

  /**
   * Copied from state.mapIndex by loadResource(4). It picks the map tables and the per-map extras
   * in drawMap and drawBattle.
   */
  int               mapId;

  SoundPlayer       sound;

  Background        background      = new Background(new Random());

  /**
   * Four unlock options; index i matches bit i of state.unlocks in drawModeList.
   */
  String[]          modeNames       = { "三名角色", "所有模式", "无限续关|及强力隐藏角色",
      "人物清档"                  };

  String            message         = "";

  /**
   * Only ever set to true, from drawModeList, once the matching unlock bit is seen.
   */
  boolean[]         modeUnlocked    = new boolean[modeNames.length];

  /**
   * Length of MENU_TEXTS, used as the modulus that lets menu labels wrap around in drawLogoPanel.
   */
  int               textCount       = MENU_TEXTS.length;

  // 当前光点轨迹序号
  int               trackIndex;

  /**
   * Step counter inside the current introPhase. It is reset to 0 at each change of phase.
   */
  int               stepFrame;

  /**
   * Last point reached by the intro dot, reused as the centre of the sparkle in phase 1.
   */
  int               drawX, drawY;

  byte              introPhase;                           // 0 沿轨迹移动 1 闪光 2 停留

  /**
   * Particle state as rows of {x, y, sprite variant}. It is created on the first
   * drawBurstParticles call and never recreated, so the first caller's count fixes its size.
   */
  int[][]           burstPoints;

  /**
   * Vertical drift of the opening logo, summed over time by drawFlyingLogo and reset to 0 at
   * opening step 30.
   */
  int               slideOffset;

  /**
   * Horizontal scroll of the backdrop strip. It runs 0..58 and wraps, matching the 59 px spacing
   * of its tiles.
   */
  int               scrollOffset    = 0;


  /**
   * Receives the line count that drawWrappedText returns to drawHint.
   */
  int               textWidth;

  /**
   * Shift of the patterned background. It steps by 4 from 0 to 172, then wraps to 0.
   */
  int               stripeOffset    = 0;

  /**
   * Horizontal positions of the two sliding heads on the versus screen.
   */
  int               slideX1, slideX2;

  int               bgOffset;

  /**
   * Ten charge-screen particles, each {sprite variant 0..1, x, y}.
   */
  int[][]           particles       = new int[10][3];

  int               particleX, particleY;

  /**
   * Map 1 flash cycle: frames shown so far, the random length of the cycle, and which of five 60
   * px columns flashes.
   */
  public int        flashCount;

  public int        flashLimit;

  public int        flashColumn;

  /**
   * Vertical offset added to the unlock description text in drawUnlock.
   */
  public int        scrollY         = 0;

  Frame[]           logoSprites     = new Frame[3];

  Frame[]           loadingSprites  = new Frame[3];

  boolean           paused          = false;

  /**
   * Shared frame count for drawTextSlide, so only one text slide can run at a time.
   */
  int               slideFrame      = 0;

  /**
   * state has to exist before its midi, player and opponent fields are read. The thread starts
   * last, so run only sees fields that are already set.
   */
  public GameScreen(GameMIDlet midlet) {
    this.midlet = midlet;
    state = new GameCanvas(this, stage);
    sound = state.midi;
    player1 = state.player;
    player2 = state.opponent;
    startThread();
  }

  /**
   * Called after each raw image is decoded in loadImage, to free the input buffer before the next
   * file is read.
   */
  void collectGarbage() {
    System.gc();
    Thread.yield();
  }

  /**
   * Each pass lets the logic step first, then paints the result. Any exception ends the loop, and
   * both this and stop() lead to destroyApp.
   */
  public void run() {
    try {
      while (!stopRequested) {
        long startTime = currentTime();
        state.tick();
        state.updateScene();
        // serviceRepaints blocks until paint has run, so the frame shows the state of this very
        // tick before the next one starts.
        repaint();
        serviceRepaints();
        long endTime = currentTime();
        // Pads the pass to 100 ms; a 30 ms pass sleeps 70 ms, and a pass of 100 ms or more does
        // not sleep at all.
        if (endTime - startTime < 100L) {
          Thread.sleep(100L - (endTime - startTime));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();

    }
    midlet.destroyApp(true);
  }

  /**
   * graphics must be set before clearScreen and the draw methods use it, and the counters are
   * copied so that one frame reads consistent values.
   */
  public void paint(Graphics g) {
    graphics = g;
    painter.setGraphics(graphics);
    graphics.setFont(font);
    clearScreen();
    screenId = state.state;
    stepTimer = state.stepTimer;
    stepLimit = state.stepLimit;
    if (frameCounter < 59)
      frameCounter++;
    else
      frameCounter = 0;
    drawCurrentScreen();
  }

  /**
   * Size and clip are reset on every paint because several screens narrow the clip. Ids with no
   * case, such as 24 and 29, leave only the black screen from clearScreen.
   */
  public void drawCurrentScreen() {
    stage.setPainter(painter);
    stage.setSize(240, 320);
    painter.setViewport(stage);
    graphics.setClip(0, 0, 240, 320);
    switch (screenId) {
      case 0:
        drawIntro();
        break;
      case 1:
        drawSplash();
        break;
      case 2:
        drawProgressBar();
        break;
      case 3:
        drawDataLoading();
        break;
      case 4:
        drawSettings();
        break;
      case 5:
        drawBattle();
        break;
      case 6:
        drawSelectCharacter();
        break;
      case 7:
        drawOpening();
        break;
      case 8:
        drawVsScreen();
        break;
      case 9:
        drawMainMenu();
        break;
      case 10:
        drawModeList();
        break;
      case 11:
        drawReadyPrompt();
        break;
      case 12:
        drawGripHint();
        break;
      case 13:
        drawGamePass();
        break;
      case 14:
        drawLose();
        break;
      case 15:
        drawChallengeText();
        break;
      case 16:
        drawUsedTime();
        break;
      case 17:
        drawFail();
        break;
      case 18:
        drawSettingsMenu();
        break;
      case 19:
        drawRecord();
        break;
      case 20:
        drawColorNotice();
        break;
      case 21:
        drawSoundQuestion();
        break;
      case 22:
        drawFade();
        break;
      case 23:
        drawCredits();
        break;
      case 25:
        drawDifficulty();
        break;
      case 26:
        drawMuzhiHint();
        break;
      case 27:
        drawUnlock();
        break;
      case 28:
        drawClearConfirm();
        break;
      case 30:
        drawPurchaseNotice();
        break;
      default:
        break;
    }
  }

  /**
   * Lays out text on a fixed 20 px character grid. It fits maxColumns = rowWidth / 20 characters
   * per row, with rows 21 px apart. With rowWidth 200 and 23 characters, rows of 10, 10 and 3 are
   * drawn and 2 is returned. With exactly 20 characters the empty last row is skipped but 2 is
   * still returned. rowWidth must be at least 20, or the division by maxColumns throws.
   */
  int drawWrappedText(String s, int x, int y, int rowWidth, int color) {
    graphics.setColor(color);
    int maxColumns = rowWidth / 20;
    int lines = s.length() / maxColumns;
    for (int i = 0; i <= lines; i++) {
      int curColumns = i == lines ? s.length() % maxColumns : maxColumns;
      if (curColumns != 0)
        graphics.drawSubstring(s, i * maxColumns, curColumns, x + rowWidth % 20
            / 2, y + i * 21, 0x14);
    }
    return lines;
  }

  /**
   * Key codes are only recorded in KeyState here; the logic reads them on its next tick.
   */
  public void keyPressed(int keyCode) {
    KeyState.pressKey(keyCode);
  }

  public void keyReleased(int keyCode) {
    KeyState.releaseKey(keyCode);
  }


  /**
   * Requires loadResource(100) and must not run after releaseResource(100), which nulls
   * logoSprites.
   */
  public void drawSplash() {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 240, 320);

    painter.drawFrame(logoSprites[2], 120, 160, 0, 3);

  }

  /**
   * Fills a red box the size of loadingSprites[0], then covers it in black from a cut line that
   * moves down as stepTimer grows. loadingSprites[1] is drawn at the cut and [0] on top. Requires
   * loadResource(101).
   */
  public void drawProgressBar() {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 240, 320);
    int chainWidth = loadingSprites[0].width();
    int chainHeight = loadingSprites[0].height() + 100;
    // Subtraction binds tighter than >>, so this is (240 - width) / 2, which centres the sprite.
    int chainX = 240 - chainWidth >> 1;
    int chainY = (320 - chainHeight >> 1) + 45;
    graphics.setClip(chainX, chainY, chainWidth, chainHeight - 100);
    graphics.setColor(0xFC0C11);
    graphics.fillRect(chainX, chainY, chainWidth, chainHeight - 100);
    graphics.setColor(0x000000);
    // Cut offset = stepTimer * 2 * chainHeight / stepLimit. With a 60 px sprite (chainHeight 160)
    // at step 25 of 100, that is 80 px, and the clip keeps the black fill inside the sprite box.
    graphics.fillRect(chainX, chainY + stepTimer * 2 * chainHeight / stepLimit,
        chainWidth, 32 + chainHeight
            - (chainY + stepTimer * 2 * chainHeight / stepLimit));

    graphics.drawImage(loadingSprites[1].image, chainX, chainY + stepTimer * 2
        * chainHeight / stepLimit, 0x14);

    graphics.drawImage(loadingSprites[0].image, chainX, chainY, 0x14);


  }

  void drawMuzhiHint() {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, 240, 320);
    // Any exception from drawing the sprite is caught and ignored, which leaves the plain white
    // screen.
    try {
      painter.drawFrame(muzhiSprite, 120, 160, 0, 3);
    } catch (Exception e) {
      e.toString();

    }

  }

  /**
   * Progress comes from state.stepTimer over the number of preload ids, not from the copied
   * stepTimer. At 50% the two-pixel bar runs 43 of its 86 px from x 52.
   */
  public void drawDataLoading() {
    int percent = state.stepTimer * 100 / state.preloadIds.length;
    graphics.setColor(0xF9E2AA);
    painter.drawFrame(loadingSprite, 50, 286, 0, 0x14);
    graphics.drawString("数据读取" + percent + "%", 96, 282,
        0x21);
    graphics.setColor(0x41BBDA);
    graphics.drawLine(52, 289, 52 + percent * 86 / 100, 289);
    graphics.setColor(0x1F5DBA);
    graphics.drawLine(52, 290, 52 + percent * 86 / 100, 290);
    // Each LOADING_CHAIN_LAYOUT row is {sprite, transform, x, y}. The transform value also picks
    // the drift direction: rows with 0, 2, 3 or 7 move up to 50 px as percent goes from 0 to 100,
    // and the others stay put.
    for (int i = 0; i < LOADING_CHAIN_LAYOUT.length; i++) {
      int dx = 0;
      int dy = 0;
      switch (LOADING_CHAIN_LAYOUT[i][1]) {
        case 0:
          dx = -(percent * 50) / 100;
          dy = (percent * 50) / 100;
          break;
        case 2:
          dy = (percent * 50) / 100;
          break;
        case 3:
          dx = (percent * 50) / 100;
          dy = -(percent * 50) / 100;
          break;
        case 7:
          dx = (percent * 50) / 100;
          break;
        default:
          break;
      }
      painter.drawFrame(chainSprites[LOADING_CHAIN_LAYOUT[i][0]], LOADING_CHAIN_LAYOUT[i][2] + dx,
          LOADING_CHAIN_LAYOUT[i][3] + dy, LOADING_CHAIN_LAYOUT[i][1], 0x14);
    }
  }

  public void drawSoundQuestion() {
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("是否开启声音？", 120, 160, 0x21);
    drawBottomBar();
    drawBackButton();
  }

  /**
   * Shows the help page chosen by state.helpPage. The two arrow sprites shift by one pixel in
   * opposite directions every two frames.
   */
  public void drawReadyPrompt() {
    drawScrollBg();
    drawLongText(HELP_TEXTS[state.helpPage], 20, 25, 200, 0xFFFB99);
    if (frameCounter % 4 < 2) {
      painter.drawFrame(surfaceSprites[10], 111, 292, 6, 0x14);
      painter.drawFrame(surfaceSprites[10], 118, 292, 5, 0x14);
    } else {
      painter.drawFrame(surfaceSprites[10], 111, 293, 6, 0x14);
      painter.drawFrame(surfaceSprites[10], 118, 291, 5, 0x14);
    }
    drawFrameCorners();
    drawBackButton();
  }

  /**
   * Draws one character per 20 px cell, with rows 25 px apart. A '|' forces a line break:
   * ignoreCount is raised so that the next character lands at column 0. With 10 columns, a '|' at
   * index 3 adds 10 - 3 - 1 = 6, and index 4 then maps to cell 10, which is row 1, column 0. A '|'
   * that already falls at a row start lowers ignoreCount by one, so it takes no cell. Any
   * exception, including one from a rowWidth under 20, is swallowed.
   */
  void drawLongText(String s, int x, int y, int rowWidth, int color) {
    int lineHeight = 0x14;
    int gap = 5;
    try {
      int maxColumns = rowWidth / 20;
      int padding = rowWidth % 20;
      StringBuffer buffer = new StringBuffer(s);
      graphics.setColor(color);
      int ignoreCount = 0;
      for (int i = 0; i < buffer.length(); i++) {
        Character curWord = new Character(buffer.charAt(i));
        // '|' 强制换行
        if (curWord.equals(new Character('|')) || curWord == null) {
          if ((i + ignoreCount) % maxColumns == 0) {
            ignoreCount--;
          } else {
            ignoreCount += maxColumns - (i + ignoreCount) % maxColumns - 1;
          }
        } else {
          graphics.drawString(String.valueOf(curWord), x + padding / 2
              + (ignoreCount + i) % maxColumns * 0x14, y
              + (lineHeight + gap) * ((ignoreCount + i) / maxColumns), 0x14);
        }
      }
    } catch (Exception e) {

    }
  }

  /**
   * Same layout as drawLongText, but with a 2 px gap, so rows are 22 px apart instead of 25.
   */
  void drawTextLines(String s, int x, int y, int rowWidth, int color) {
    int lineHeight = 0x14;
    int gap = 2;
    try {
      int maxColumns = rowWidth / 20;
      int padding = rowWidth % 20;
      StringBuffer buffer = new StringBuffer(s);
      graphics.setColor(color);
      int ignoreCount = 0;
      for (int i = 0; i < buffer.length(); i++) {
        Character curWord = new Character(buffer.charAt(i));
        if (curWord.equals(new Character('|')) || curWord == null) {
          if ((i + ignoreCount) % maxColumns == 0) {
            ignoreCount--;
          } else {
            ignoreCount += maxColumns - (i + ignoreCount) % maxColumns - 1;
          }
        } else {
          graphics.drawString(String.valueOf(curWord), x + padding / 2
              + (ignoreCount + i) % maxColumns * 0x14, y
              + (lineHeight + gap) * ((ignoreCount + i) / maxColumns), 0x14);
        }
      }
    } catch (Exception e) {

    }
  }


  /**
   * Pause menu with four items 35 px apart. The item at state.pauseMenuIndex gets the highlight
   * plate and a bright colour, the rest a dim one.
   */
  void drawMainMenu() {
    drawScrollBg();
    drawFrameCorners();

    String pauseMenu[] = { "继续游戏", "帮    助", "设    置", "回主菜单" };
    for (int i = 0; i < pauseMenu.length; i++) {
      if (state.pauseMenuIndex == i) {
        painter.drawFrame(surfaceSprites[14], 120,
            68 + 35 * i + 50 - 20, 0, 0x21);
        graphics.setColor(0xFFFB99);
        // frameCounter % 4 gives 0..3, which maps to sprites 15, 16, 17 and then 16 again, so the
        // highlight pulses back and forth.
        if (frameCounter % 4 == 3) {
          painter.drawFrame(surfaceSprites[16], 120, 72 + 35 * i + 50 - 20,
              0, 0x21);
        } else {
          painter.drawFrame(surfaceSprites[15 + frameCounter % 4], 120,
              72 + 35 * i + 50 - 20, 0, 0x21);
        }
      } else {
        painter.drawFrame(surfaceSprites[13], 120, 68 + 35 * i + 50 - 20,
            0, 0x21);
        graphics.setColor(0x9B9735);
      }
      graphics.drawString(pauseMenu[i], 120,
          60 + 35 * i + 50 + 2 - 20, 0x21);
    }

    drawBottomBar();
    drawBackButton();
  }

  void drawModeList() {
    drawScrollBg();
    drawFrameCorners();
    // The label is rebuilt every frame from bit i of state.unlocks. Item 3 is pushed down one
    // extra 25 px row, below the others.
    for (int i = 0; i < modeNames.length; i++) {
      if ((state.unlocks & 1 << i) != 0) {
        modeUnlocked[i] = true;
        message = "已开启" + modeNames[i];
      } else {
        message = "开启" + modeNames[i];
      }
      if (state.mainCursor == i) {
        if (i == 3)
          drawTextLines(message, 30, (i + 1) * 25 + 40, 200, 0xFFFB99);
        else
          drawTextLines(message, 30, i * 25 + 40, 200, 0xFFFB99);
      } else {
        if (i == 3)
          drawTextLines(message, 30, (i + 1) * 25 + 40, 200, 0x9B9735);
        else
          drawTextLines(message, 30, i * 25 + 40, 200, 0x9B9735);
      }
    }
    graphics.setColor(0xFFFB99);
    drawLeftButton("继续");
    drawRightButton("返回");
  }

  void drawPurchaseNotice() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("本功能已购买", 120, 160, 0x21);
    drawRightButton("返回");
  }


  void drawGripHint() {
    drawFrameCorners();
    // Brightness grows by 0x111111 per step, a grey level 0x11 higher each time, and reaches white
    // at step 15 (15 × 0x111111 = 0xFFFFFF); larger products are clamped to white. Each later line
    // starts 20 steps after the previous one, so at step 25 the first line is white and the second
    // is 0x555555.
    graphics.setColor((state.stepTimer) * 0x111111 <= 0xffffff ? (state.stepTimer) * 0x111111 : 0xffffff);
    graphics.drawString("握紧武器", 120, 115, 0x28);
    if (state.stepTimer > 20) {
      graphics.setColor((state.stepTimer - 20) * 0x111111 <= 0xffffff ? (state.stepTimer - 20) * 0x111111 : 0xffffff);
      graphics.drawString("挑战对手", 120, 145, 0x24);
    }
    if (state.stepTimer > 40) {
      graphics.setColor((state.stepTimer - 40) * 0x111111 <= 0xffffff ? (state.stepTimer - 40) * 0x111111 : 0xffffff);
      graphics.drawString("这是你唯一的选择", 120, 175, 0x21);
    }
    if (state.stepTimer > 60) {
      graphics.setColor((state.stepTimer - 60) * 0x111111 <= 0xffffff ? (state.stepTimer - 60) * 0x111111 : 0xffffff);
      graphics.drawString("你的命运", 120, 205, 0x21);
    }
  }

  /**
   * Draws the player's character art from GAMEPASS_LAYOUT rows {sprite, transform, x, y}, offset
   * by (32, 50). During the first 10 steps, black bars above and below shrink by 7 px per step.
   */
  void drawGamePass() {

    painter.drawFrame(gamepassSprites[6], 32, 95, 0, 0x14);
    for (int i = 0; i < GAMEPASS_LAYOUT[player1.character].length; i++) {
      painter.drawFrame(gamepassSprites[GAMEPASS_LAYOUT[player1.character][i][0]],
          GAMEPASS_LAYOUT[player1.character][i][2] + 32, GAMEPASS_LAYOUT[player1.character][i][3] + 50,
          GAMEPASS_LAYOUT[player1.character][i][1], 0x14);
    }
    if (state.stepTimer < 10) {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 95, 240, (10 - state.stepTimer) * 7);
      graphics.fillRect(0, 108 + state.stepTimer * 7 + 50, 240, 63);
      graphics.setColor(0x874968);
      graphics.fillRect(0, 45 + (10 - state.stepTimer) * 7 + 50, 240, 1);
      graphics.fillRect(0, 108 + state.stepTimer * 7 + 50, 240, 1);
    } else {
      graphics.setColor(0x874968);
      graphics.fillRect(0, 95, 240, 1);
      graphics.fillRect(0, 221, 240, 1);
    }
    // After step 10 the message rises 2 px per step from the bottom, clipped to the band between y
    // 95 and 221. At difficulty 2 the last line is left out.
    if (state.stepTimer > 10) {
      graphics.setClip(0, 95, 240, 126);
      String s[] = { "祝贺你", "", "击败了所有对手", "", "请挑战更高难度" };
      graphics.setColor(0xFFFB99);
      if (state.difficulty == 2) {
        for (int i = 0; i < s.length - 1; i++) {
          graphics.drawString(s[i], 120, 320 - (state.stepTimer - 10) * 2
              + i * 20, 0x11);
        }
      } else {
        for (int i = 0; i < s.length; i++) {
          graphics.drawString(s[i], 120, 320 - (state.stepTimer - 10) * 2
              + i * 20, 0x11);
        }
      }
    }
  }

  void drawLose() {
    drawScrollBg();
    drawFrameCorners();
    player1.draw(stage);
    // The countdown digit (99 - stepTimer) / 10 runs from 9 at step 0 down to 0 for steps 90..99.
    // From step 100 the digit and prompt are no longer drawn.
    if (state.stepTimer < 100) {
      drawSmallNumber((99 - state.stepTimer) / 10, 106, 60);
      graphics.setColor(0xFFFB99);
      graphics.drawString("游戏失败", 120, 150, 0x21);
      graphics.drawString("是否继续挑战?", 120, 170, 0x21);
    }

    drawBottomBar();
    drawBackButton();
  }

  void drawChallengeText() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    if (state.defeatedCount > 0) {
      graphics.drawString("祝贺你", 120, 150, 0x21);
      graphics.drawString("击败", 120, 170, 0x21);
      graphics.drawString(state.defeatedCount + "名对手", 120, 190, 0x21);
    } else {
      graphics.drawString("不要气馁，", 120, 150, 0x21);
      graphics.drawString("继续来挑战吧！", 120, 170, 0x21);
    }
    drawBackButton();

  }

  void drawUsedTime() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("祝贺你", 120, 140, 0x21);
    graphics.drawString("本次用时", 120, 160, 0x21);
    drawTime(state.totalTime, 137, 175);

    drawBackButton();
  }

  void drawFail() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("挑战失败", 120, 160, 0x21);
    graphics.drawString("游戏结束", 120, 180, 0x21);
    drawBackButton();
  }

  /**
   * Six rows 60 px apart, scrolled by deltaY so that the selected row stays in view. Cursor 0
   * gives 0, cursors 1..4 give (1 - cursor) × 60, and cursor 5 gives (2 - 5) × 60 = -180, the same
   * as cursor 4, so the view stops moving on the last row.
   */
  void drawSettingsMenu() {
    drawScrollBg();
    int deltaY = 0;
    if (state.settingCursor == 0) {
      deltaY = 0;
    } else if (state.settingCursor == 5) {
      deltaY = deltaY + (-state.settingCursor + 2) * 60;
    } else {
      deltaY = deltaY + (-state.settingCursor + 1) * 60;
    }
    String supportMode[] = { "玩家能量", "玩家智能", "电脑能量", "电脑智能", "选择人物", "回主菜单" };
    String supportModeOption[][] = { { "正常", "", "无限" }, { "手动", "", "智能" },
        { "正常", "", "无限" }, { "静止", "智能", "防御", "跳跃" } };
    for (int i = 0; i < supportMode.length; i++) {
      if (i == state.settingCursor) {
        painter.drawFrame(surfaceSprites[10], 117, 22 + i * 60 + deltaY, 0,
            0x14);
        graphics.setColor(0xFFFCDF);
      } else {
        graphics.setColor(0xBCA800);
      }
      graphics.drawString(supportMode[i], 57, 20 + i * 60 + deltaY, 0x14);
    }
    // Only the first four rows have options. Rows 0..2 hold {option, blank, option}, and value v
    // highlights the columns where j / 2 == v, so v 1 marks column 2 and the arrow sits at 56 + v
    // × 80. Row 3 has four options 40 px apart, with the arrow at 56 + v × 40.
    for (int i = 0; i < supportModeOption.length; i++) {
      for (int j = 0; j < supportModeOption[i].length; j++) {

        if (i == 3) {
          painter.drawFrame(surfaceSprites[10], 39 + state.settingValues[i] * 40 + 32 - 15, 40 + i * 60 + deltaY, 6, 0x14);
          if (i == state.settingCursor) {
            if (j == state.settingValues[i]) {
              if (frameCounter % 4 < 2) {
                graphics.setColor(0xFF2626);
              } else {
                graphics.setColor(0xFFFFFF);
              }
            } else {
              graphics.setColor(0xFFFCDF);
            }
          } else {
            if (j == state.settingValues[i]) {
              graphics.setColor(0xC60033);
            } else {
              graphics.setColor(0xBCA800);
            }
          }
        } else {
          painter.drawFrame(surfaceSprites[10], 39 + state.settingValues[i] * 80 + 32 - 15, 40 + i * 60 + deltaY, 6, 0x14);
          if (i == state.settingCursor) {
            if (j / 2 == state.settingValues[i]) {
              if (frameCounter % 4 < 2) {
                graphics.setColor(0xFFFFFF);
              } else {
                graphics.setColor(0xFF2626);
              }
            } else {
              graphics.setColor(0xFFFCDF);
            }
          } else {
            if (j / 2 == state.settingValues[i]) {
              graphics.setColor(0xC60033);
            } else {
              graphics.setColor(0xBCA800);
            }
          }
        }
        graphics.drawString(supportModeOption[i][j], 10 + j * 40
            + 32, 50 + i * 60 + deltaY, 0x14);
      }
    }
    drawFrameCorners();

    drawBackButton();

    // The bottom bar only appears when the cursor is on one of the last two rows, which have no
    // options.
    if (state.settingCursor > 3)
      drawBottomBar();
  }

  /**
   * Shows one fighter's stored record. mode 0 shows total time and three scores, one per
   * difficulty; any other mode shows fastest time, record[7], best combo and a total. A fighter
   * that state.isOwned rejects gets a placeholder portrait, and index 4 is shown with a generic
   * label unless extraKey is 1.
   */
  void drawRecord() {
    drawScrollBg();
    drawFrameCorners();
    byte fighterIndex = state.recordFighter;
    byte mode = state.recordMode;
    int[] record = state.ranking[fighterIndex];
    painter.drawFrame(surfaceSprites[2], 32, 23, 0, 0x14);
    if (!state.isOwned(fighterIndex)) {
      painter.drawFrame(surfaceSprites[9], 34, 24, 0, 0x14);
    } else {
      painter.drawFrame(headSprites[fighterIndex], 34, 24, 0, 0x14);
    }
    graphics.setColor(0xFFFB99);
    if (state.extraKey == 1) {
      graphics.drawString(FIGHTER_NAMES[fighterIndex], 112, 30, 0x14);
    } else if (fighterIndex == 4) {
      graphics.drawString("隐藏角色", 112, 30, 0x14);
    } else
      graphics.drawString(FIGHTER_NAMES[fighterIndex], 112, 30, 0x14);
    graphics.drawString("胜率", 112, 50, 0x14);
    // A record with no games played is divided by 10 instead of 0; record {20, 5, ...} shows 5 ×
    // 100 / 20 = 25.
    int played = record[0];
    if (played <= 0)
      played = 10;
    drawNumber(record[1] * 100 / played, 178,
        58, 0x18);
    drawDigit(10, 178, 58);
    if (mode == 0) {
      graphics.drawString("战斗总时", 25, 90, 0x14);
      // Totals of 59940 seconds or more replace the time with a fixed text.
      if (record[2] >= 59940)
        graphics.drawString("拇指达人", 125, 90, 0x14);
      else
        drawTime(record[2], 176, 94);
      graphics.drawString("最高分数", 25, 120, 0x14);
      graphics.drawString(DIFFICULTY_NAMES[0], 25, 150, 0x14);
      drawNumber(record[3], 184, 154, 0x18);
      graphics.drawString(DIFFICULTY_NAMES[1], 25, 180, 0x14);
      drawNumber(record[4], 184, 184, 0x18);
      graphics.drawString(DIFFICULTY_NAMES[2], 25, 210, 0x14);
      drawNumber(record[6], 184, 214, 0x18);
    } else {
      graphics.drawString("最快时间", 25, 90, 0x14);
      drawTime(record[5], 176, 94);

      graphics.drawString("生存斩杀", 25, 120, 0x14);
      drawNumber(record[7], 184, 124, 0x18);

      graphics.drawString("最高连击", 25, 161, 0x14);
      // Best combo is drawn with 18 px hit digits, right-aligned so that the last digit sits at x
      // 139, for up to three digits.
      if (record[9] < 10) {
        drawHitDigit(record[9], 139, 152);
      } else if (record[9] < 100) {
        drawHitDigit(record[9] / 10, 121, 152);
        drawHitDigit(record[9] % 10, 139, 152);
      } else {
        drawHitDigit(record[9] / 100, 103, 152);
        drawHitDigit(record[9] % 100 / 10, 121, 152);
        drawHitDigit(record[9] % 10, 139, 152);
      }
      painter.drawFrame(hitSprites[11], 162, 158, 0, 0x14);
      graphics.drawString("总斩杀", 25, 211, 0x14);
      drawScore(record[1], 192, 203);
    }
    if (frameCounter % 4 < 2) {
      painter.drawFrame(surfaceSprites[10], 19, 24, 0, 0x14);
      painter.drawFrame(surfaceSprites[10], 94, 24, 2, 0x14);
      painter.drawFrame(surfaceSprites[10], 111, 270, 5, 0x14);
      painter.drawFrame(surfaceSprites[10], 118, 270, 6, 0x14);
    } else {
      painter.drawFrame(surfaceSprites[10], 20, 24, 0, 0x14);
      painter.drawFrame(surfaceSprites[10], 93, 24, 2, 0x14);
      painter.drawFrame(surfaceSprites[10], 111, 271, 5, 0x14);
      painter.drawFrame(surfaceSprites[10], 118, 269, 6, 0x14);
    }
    drawLeftButton("清档");
    drawBackButton();
  }

  void drawClearConfirm() {
    drawScrollBg();
    drawFrameCorners();

    // The prompt is only drawn while state.coins is positive; otherwise only the buttons appear.
    if (state.coins > 0) {
      drawLongText("是否清除人物档案您当前还有" + state.coins + "次机会。", 20, 100, 200,
          0xFFFB99);
    }
    drawBottomBar();
    drawBackButton();
  }

  // 以 分:秒 形式绘制秒数
  void drawTime(int time, int timeX, int timeY) {
    // Minutes are drawn only when time is 60 or more, right-aligned 26 px left of timeX, and
    // seconds are right-aligned at timeX with no zero padding. For 125 s that means 2 near timeX -
    // 26 and 5 at timeX. Cell 11 of the digit strip is drawn after each number.
    if (time / 60 > 0) {
      drawNumber(time / 60, timeX - 26, timeY, 0x18);
      drawDigit(11, timeX - 26, timeY - 3);
    }
    drawNumber(time % 60, timeX, timeY, 0x18);
    drawDigit(11, timeX, timeY - 3);
    drawDigit(11, timeX + 6, timeY - 3);
  }

  void drawColorNotice() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    // A newColorFighter of -1 or less means there is nothing to announce, and only the back button
    // is drawn.
    if (state.newColorFighter > -1) {
      graphics.drawString(FIGHTER_NAMES[state.newColorFighter] + "新颜色开启", 120, 180, 0x21);
      graphics.drawString("选人画面0键切换颜色", 120, 200, 0x21);
    }
    drawBackButton();
  }


  /**
   * Runs a three-phase loop for the title dot. Phase 0 steps through one point of the current path
   * per frame, offset by (32, 5). Phase 1 shows four sparkle frames plus one still frame. Phase 2
   * waits 30 frames, then picks a random path and starts again. The menu panels are drawn
   * afterwards.
   */
  public void drawIntro() {
    drawBackdrop(0);
    painter.drawFrame(menuSprites[9], 34, 6, 0, 0x14);
    // 光点移动轨迹
    int[][][] positions = {
      {{8,39},{12,36},{17,34},{21,33},{24,31},{28,29},{31,27},{35,25},{38,23}},
      {{30,57},{30,62},{30,67},{30,72},{30,77},{30,82},{30,87},{30,92},{30,97},{30,102},{30,107}},
      {{52,33},{56,33},{60,31},{64,32},{68,32},{72,31},{76,31},{80,30},{84,29},{88,28},{91,27}},
      {{121,32},{125,33},{129,34},{134,34},{139,34},{142,32},{143,27},{144,24},{145,20},{146,16},{146,12}}
    };
    if (introPhase == 0) {
      if (stepFrame < positions[trackIndex].length) {
        drawX = positions[trackIndex][stepFrame][0] + 32;
        drawY = positions[trackIndex][stepFrame][1] + 5;
        painter.drawFrame(menuSprites[12], drawX, drawY, 0, 3);
        stepFrame++;
      } else {
        stepFrame = 0;
        introPhase = 1;
      }
    } else if (introPhase == 1) {
      if (stepFrame < 5) drawSparkle(stepFrame % 4, drawX, drawY);
      else if (stepFrame == 5) painter.drawFrame(menuSprites[12], drawX, drawY, 0, 3);
      else {
        stepFrame = 0;
        introPhase = 2;
      }
      stepFrame++;
    } else {
      if (stepFrame < 30) {
        stepFrame++;
      } else {
        trackIndex = GeometryUtil.randomInt(4);
        stepFrame = 0;
        introPhase = 0;
      }
    }
    // While a menu move is animating, repeatDelay picks the slide step, counted backwards when
    // scrolling down, so that the panels slide the right way.
    if (state.repeatBlock) {
      if (state.menuScrollDown)
        drawLogoPanel(3 - state.repeatDelay);
      else
        drawLogoPanel(state.repeatDelay);
    } else {
      drawLogoPanel(0);
    }

    drawBottomBar();
  }

  /**
   * Draws three panels from MENU_PANEL_LAYOUT[slideStep] rows {sprite, x, y, label offset},
   * highlighting the third. Adding textCount before the modulus keeps the index non-negative: with
   * 5 labels, menuIndex 0 and offset 0, (0 - 2 + 0 + 5) % 5 = 3. While scrolling up the base is
   * menuIndex - 1, otherwise menuIndex - 2.
   */
  public void drawLogoPanel(int slideStep) {
    for (int i = 0; i < 3; i++) {
      painter.drawFrame(surfaceSprites[MENU_PANEL_LAYOUT[slideStep][i][0]], MENU_PANEL_LAYOUT[slideStep][i][1] + 32 - 28,
          MENU_PANEL_LAYOUT[slideStep][i][2] + 80, 0, 0x14);
      if (i == 2) graphics.setColor(0xFFFB99);
      else graphics.setColor(0x9B9735);
      String drawText;
      if (state.repeatBlock) {
        if (state.menuScrollDown) drawText = MENU_TEXTS[(state.menuIndex - 2 + MENU_PANEL_LAYOUT[slideStep][i][3] + textCount) % textCount];
        else drawText = MENU_TEXTS[(state.menuIndex - 1 + MENU_PANEL_LAYOUT[slideStep][i][3] + textCount) % textCount];
      } else {
        drawText = MENU_TEXTS[(state.menuIndex - 2 + MENU_PANEL_LAYOUT[slideStep][i][3] + textCount) % textCount];
      }
      graphics.drawString(drawText, MENU_PANEL_LAYOUT[slideStep][i][1] + 37 + 32 + 5,
          MENU_PANEL_LAYOUT[slideStep][i][2] + 18 + 80 + 2 + 3, 0x21);
    }
  }

  /**
   * Moves each particle 40 px per call, up for direction 0 or left for direction 1 (drawn with
   * transform 5). A particle that passes -regionW / 2 on its axis respawns in a 40 px band at the
   * far edge of the region, with a fresh sprite variant 14 or 15. Positions carry over between
   * screens; only respawns use the region given in the current call.
   */
  public void drawBurstParticles(int burstX, int burstY, int regionW, int regionH, int direction, int particleCount) {
      if (burstPoints == null) {
          burstPoints = new int[particleCount][3];

          for (int i = 0; i < burstPoints.length; i++) {
              burstPoints[i][0] = GeometryUtil.randomRange(burstX, burstX + regionW);
              burstPoints[i][1] = GeometryUtil.randomRange(burstY, burstY + regionH);
              burstPoints[i][2] = GeometryUtil.randomInt(2);
          }
      }
      int speed = 40;

      for (int i = 0; i < burstPoints.length; i++) {
          if (direction == 0) {
              painter.drawFrame(menuSprites[14 + burstPoints[i][2]], burstPoints[i][0], burstPoints[i][1], 0, 0x14);
              burstPoints[i][1] -= speed;
          } else if (direction == 1) {
              painter.drawFrame(menuSprites[14 + burstPoints[i][2]], burstPoints[i][0], burstPoints[i][1], 5, 0x14);
              burstPoints[i][0] -= speed;
          }

          if ((burstPoints[i][1] <= -regionW / 2 && direction == 0) || (burstPoints[i][0] <= -regionW / 2 && direction == 1)) {
              if (direction == 0) {
                  burstPoints[i][0] = GeometryUtil.randomRange(burstX, burstX + regionW);
                  burstPoints[i][1] = GeometryUtil.randomRange(burstY + regionH - 20, burstY + regionH + 20);
              } else {
                  burstPoints[i][0] = GeometryUtil.randomRange(burstX + regionW - 20, burstX + regionW + 20);
                  burstPoints[i][1] = GeometryUtil.randomRange(burstY, burstY + regionH);
              }
              burstPoints[i][2] = GeometryUtil.randomInt(2);
          }
      }
  }

  /**
   * Frames 0..3 alternate menu sprites 10 and 11 with different transforms and offsets around (x,
   * y); any other value draws nothing.
   */
  void drawSparkle(int frame, int x, int y) {
    switch (frame) {
      case 0:
        painter.drawFrame(menuSprites[10], x - 9, y - 6, 0, 0x14);
        break;
      case 1:
        painter.drawFrame(menuSprites[11], x - 6, y - 7, 2, 0x14);
        break;
      case 2:
        painter.drawFrame(menuSprites[10], x - 6, y - 9, 5, 0x14);
        break;
      case 3:
        painter.drawFrame(menuSprites[11], x - 6, y - 7, 0, 0x14);
        break;
      default:
        break;
    }
  }

  /**
   * Timeline keyed on stepTimer. Below 8, a sparkle sits at the centre. From 8 to 29, five
   * sparkles 72° apart orbit it, turning 20° per step, with a radius that grows by 5 per step
   * (each offset is divided by 256). Step 30 flashes white and resets slideOffset. From 31 to 239,
   * particles rise while the logo drifts and five caption pairs slide in. Black bars cover the top
   * and bottom 50 px after step 30.
   */
  public void drawOpening() {
    graphics.setClip(0, 0, 240, 320);
    int maxOpen = 5;
    if (stepTimer < 8) {
      painter.drawFrame(surfaceSprites[0], 0, 0, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 176, 0, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 0, 220, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 176, 220, 0, 0x14);
      drawSparkle(stepTimer % 4, 120, 160);
    } else if (stepTimer < 30) {
      painter.drawFrame(surfaceSprites[0], 0, 0, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 176, 0, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 0, 220, 0, 0x14);
      painter.drawFrame(surfaceSprites[0], 176, 220, 0, 0x14);
      for (int i = 0; i < 5; i++) {
        drawSparkle((i + stepTimer) % 4, 120 + (stepTimer - 8) * maxOpen * GeometryUtil.cos(i * 72 - 20 * stepTimer) / 256,
            160 + (stepTimer - 8) * maxOpen * GeometryUtil.sin(i * 72 - 20 * stepTimer) / 256);
      }
    } else if (stepTimer == 30) {
      fillScreen(0xffffff);
      slideOffset = 0;
    } else if (stepTimer < 240) {
      drawBurstParticles(0, 0, 240, 320, 0, 20);
      // Each 40-step block has 10 steps where the logo moves, followed by 30 steps where it holds
      // still while a caption pair slides. Pairs 0, 2 and 4 enter from x -120 at 30 px per step
      // with a left anchor and stop at 0 by step 4 of the block; pairs 1 and 3 enter from 360 with
      // a right anchor (0x18) and stop at 240.
      if (stepTimer < 40) {
        drawFlyingLogo(30);
      } else if (stepTimer < 70) {
        drawFlyingLogo(stepTimer + 1);
        graphics.setColor(0xFFFB99);
        if (stepTimer < 44) {
          graphics.drawString(OPENING_TEXTS[0][0], -120 + (stepTimer - 40) * 30, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[0][1], -120 + (stepTimer - 40) * 30, 190, 0x14);
        } else {
          graphics.drawString(OPENING_TEXTS[0][0], 0, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[0][1], 0, 190, 0x14);
        }
      } else if (stepTimer < 80) {
        drawFlyingLogo(70);
      } else if (stepTimer < 110) {
        drawFlyingLogo(stepTimer + 1);
        graphics.setColor(0xFFFB99);
        if (stepTimer < 84) {
          graphics.drawString(OPENING_TEXTS[1][0], 360 - (stepTimer - 80) * 30, 136, 0x18);
          graphics.drawString(OPENING_TEXTS[1][1], 360 - (stepTimer - 80) * 30, 190, 0x18);
        } else {
          graphics.drawString(OPENING_TEXTS[1][0], 240, 136, 0x18);
          graphics.drawString(OPENING_TEXTS[1][1], 240, 190, 0x18);
        }
      } else if (stepTimer < 120) {
        drawFlyingLogo(110);
      } else if (stepTimer < 150) {
        drawFlyingLogo(stepTimer + 1);
        graphics.setColor(0xFFFB99);
        if (stepTimer < 124) {
          graphics.drawString(OPENING_TEXTS[2][0], -120 + (stepTimer - 120) * 30, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[2][1], -120 + (stepTimer - 120) * 30, 190, 0x14);
        } else {
          graphics.drawString(OPENING_TEXTS[2][0], 0, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[2][1], 0, 190, 0x14);
        }
      } else if (stepTimer < 160) {
        drawFlyingLogo(150);
      } else if (stepTimer < 190) {
        drawFlyingLogo(stepTimer + 1);
        graphics.setColor(0xFFFB99);
        if (stepTimer < 164) {
          graphics.drawString(OPENING_TEXTS[3][0], 360 - (stepTimer - 160) * 30, 136, 0x18);
          graphics.drawString(OPENING_TEXTS[3][1], 360 - (stepTimer - 160) * 30, 190, 0x18);
        } else {
          graphics.drawString(OPENING_TEXTS[3][0], 240, 136, 0x18);
          graphics.drawString(OPENING_TEXTS[3][1], 240, 190, 0x18);
        }
      } else if (stepTimer < 200) {
        drawFlyingLogo(190);
      } else if (stepTimer < 230) {
        drawFlyingLogo(stepTimer + 1);
        graphics.setColor(0xFFFB99);
        if (stepTimer < 204) {
          graphics.drawString(OPENING_TEXTS[4][0], -120 + (stepTimer - 200) * 30, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[4][1], -120 + (stepTimer - 200) * 30, 190, 0x14);
        } else {
          graphics.drawString(OPENING_TEXTS[4][0], 0, 136, 0x14);
          graphics.drawString(OPENING_TEXTS[4][1], 0, 190, 0x14);
        }
      } else {
        drawFlyingLogo(230);
      }
    }
    graphics.setColor(0x000000);
    if (stepTimer > 30) {
      graphics.fillRect(0, 0, 240, 50);
      graphics.fillRect(0, 270, 240, 50);
    }
  }

  /**
   * Adds (stepTimer - startStep + 1) × 4 to slideOffset on each call. A fixed startStep makes the
   * logo speed up: from 31 to 39 with startStep 30 it moves 8, 12 ... 40 px, 216 px in all.
   * Passing stepTimer + 1 adds 0, which holds it still.
   */
  void drawFlyingLogo(int startStep) {
    slideOffset = slideOffset + (stepTimer - startStep + 1) * 4;
    for (int i = 0; i < OPENING_LOGO_LAYOUT.length; i++) {
      painter.drawFrame(menuSprites[OPENING_LOGO_LAYOUT[i][0]], OPENING_LOGO_LAYOUT[i][2] + 32, OPENING_LOGO_LAYOUT[i][3]
          + slideOffset + 50, OPENING_LOGO_LAYOUT[i][1], 0x14);
    }
  }

  /**
   * offset shifts the whole backdrop vertically. The dark fill starts 80 px below it, six strip
   * tiles 59 px apart scroll with scrollOffset, and the parts in BACKDROP_LAYOUT are placed at (x
   * + 32, y + offset + 50). The Background layer is drawn only when offset is 0.
   */
  public void drawBackdrop(int offset) {
    graphics.setColor(0x001B2C);
    graphics.fillRect(0, offset + 80, stage.width, stage.height);
    if (scrollOffset < 58)
      scrollOffset++;
    else
      scrollOffset = 0;
    for (int i = 0; i < 6; i++) {
      painter.drawFrame(menuSprites[7], -scrollOffset + i * 59, offset, 0, 0x14);
    }
    if (offset == 0) {
      background.render(graphics, 120, 80, -80, 80, -1, 1, 12, 50, 240, 320, 50, 0x14);
    }
    for (int i = 0; i < BACKDROP_LAYOUT.length; i++) {
      painter.drawFrame(menuSprites[BACKDROP_LAYOUT[i][0]], BACKDROP_LAYOUT[i][2] + 32, BACKDROP_LAYOUT[i][3]
          + offset + 50, BACKDROP_LAYOUT[i][1], 0x14);
    }
  }


  public void drawFade() {
    if (stepTimer < 10) {
      drawBurstParticles(0, 0, 240, 320, 0, 20);
      // The offset goes from 198 at step 0 down to 0 at step 9, so the backdrop slides up into
      // place; from step 10 the screen is plain white.
      drawBackdrop(220 - (stepTimer + 1) * 22);
    } else {
      fillScreen(0xffffff);
    }
  }

  /**
   * Draws the selection grid with a frame for the player's cursor and, once choosing is false, a
   * frame for the opponent's cursor as well. Heads 5..9 are the alternate-colour portraits. One of
   * them is shown for the player's pick when alt colour is on, for the opponent's pick when its
   * alt colour is on, or when both picked the same fighter while the player keeps normal colours,
   * so the two portraits differ.
   */
  public void drawSelectCharacter() {
    drawScrollBg();
    drawFrameCorners();
    for (int i = 0; i < SELECT_SLOTS.length; i++) {
      painter.drawFrame(surfaceSprites[2], SELECT_SLOTS[i][0], SELECT_SLOTS[i][1] - 20, 0, 0x14);
      if (state.cardCursor == i) {
        painter.drawFrame(surfaceSprites[3], SELECT_SLOTS[i][0] - 6, SELECT_SLOTS[i][1] - 6 - 20, 0, 0x14);
      }
      if (!state.choosing) {
        if (i == state.cardCursor) {
          painter.drawFrame(surfaceSprites[1], SELECT_SLOTS[i][0], SELECT_SLOTS[i][1] - 20, 0, 0x14);
        }
        if (state.oppCursor == i) {
          painter.drawFrame(surfaceSprites[4], SELECT_SLOTS[i][0] - 6, SELECT_SLOTS[i][1] - 6 - 20, 0, 0x14);
        }
      }
      if (!state.isOwned(i)) {
        painter.drawFrame(surfaceSprites[9], SELECT_SLOTS[i][0] + 2, SELECT_SLOTS[i][1] + 1 - 20, 0, 0x14);
      } else if ((state.playerAltColor && i == state.cardCursor && i != state.oppCursor) ||
          (state.opponentAltColor && i == state.oppCursor) ||
          (!state.playerAltColor && i == state.cardCursor && i == state.oppCursor && !state.choosing)) {
        painter.drawFrame(headSprites[i + 5], SELECT_SLOTS[i][0] + 1, SELECT_SLOTS[i][1] + 1 - 20, 0, 0x14);
      } else {
        painter.drawFrame(headSprites[i], SELECT_SLOTS[i][0] + 1, SELECT_SLOTS[i][1] + 1 - 20, 0, 0x14);
      }
    }
    int rollImgToBottomHeight = 115;
    int rollWidth = 200;
    int maxLines = 0;

    // 角色介绍向上滚动
    graphics.setClip(20, 180, rollWidth, rollImgToBottomHeight);
    // The story of the fighter under the active cursor scrolls up from the bottom of a 200×115
    // window at y 180. Index 4 has a story only when extraKey is 1. When nothing is drawn,
    // maxLines stays 0.
    if (state.choosing) {
      if (state.extraKey == 1) {
        maxLines = drawWrappedText(FIGHTER_STORIES[state.cardCursor], 20, 180 + rollImgToBottomHeight - state.storyScroll, rollWidth, 0xFFFB99);
      } else {
        if (state.cardCursor < 4) {
          maxLines = drawWrappedText(FIGHTER_STORIES[state.cardCursor], 20, 180 + rollImgToBottomHeight - state.storyScroll, rollWidth, 0xFFFB99);
        }
      }
    } else {
      if (state.extraKey == 1) {
        maxLines = drawWrappedText(FIGHTER_STORIES[state.oppCursor], 20, 180 + rollImgToBottomHeight - state.storyScroll, rollWidth, 0xFFFB99);
      } else {
        if (state.oppCursor < 4) {
          maxLines = drawWrappedText(FIGHTER_STORIES[state.oppCursor], 20, 180 + rollImgToBottomHeight - state.storyScroll, rollWidth, 0xFFFB99);
        }
      }
    }
    // Scrolls 2 px per frame and wraps once the text has fully left the window; three returned
    // lines wrap at (3 + 1) × 20 + 115 = 195.
    if (state.storyScroll < (maxLines + 1) * 20 + rollImgToBottomHeight) {
      state.storyScroll += 2;
    } else {
      state.storyScroll = 0;
    }
    graphics.setClip(0, 0, 240, 320);
    drawBottomBar();
    drawBackButton();
  }


  /**
   * Scrolls the text up by state.hintScroll inside a 200 px wide window at (20, 20).
   */
  void drawHint(String hint) {
    graphics.setClip(0x14, 0x14, 200, 0x118);
    textWidth = drawWrappedText(hint, 0x14, 20 - state.hintScroll, 200, 0xFFFB99);
  }

  /**
   * Three copies of surface tile 0, 176 px apart, are drawn at the top and at y 208. Together they
   * cover the 240 px width at every shift from 0 to 172.
   */
  void drawScrollBg() {
    if (stripeOffset < 171) {
      stripeOffset += 4;
    } else {
      stripeOffset = 0;
    }
    painter.drawFrame(surfaceSprites[0], stripeOffset, 208, 0, 0x14);
    painter.drawFrame(surfaceSprites[0], stripeOffset - 176, 208,
        0, 0x14);
    painter.drawFrame(surfaceSprites[0], stripeOffset + 176, 208,
        0, 0x14);
    painter.drawFrame(surfaceSprites[0], stripeOffset, 0, 0, 0x14);
    painter.drawFrame(surfaceSprites[0], stripeOffset - 176, 0, 0,
        0x14);
    painter.drawFrame(surfaceSprites[0], stripeOffset + 176, 0, 0,
        0x14);
  }

  /**
   * Each FRAME_LAYOUT row picks surfaceSprites[row[0] + 5] and passes columns 1..3, with 100 added
   * to the last, to drawTransformed.
   */
  void drawFrameCorners() {
    for (int i = 0; i < FRAME_LAYOUT.length; i++) {
      painter.drawTransformed(surfaceSprites[FRAME_LAYOUT[i][0] + 5], 0, 0,
          surfaceSprites[FRAME_LAYOUT[i][0] + 5].width(), surfaceSprites[FRAME_LAYOUT[i][0] + 5].height(),
          FRAME_LAYOUT[i][1], FRAME_LAYOUT[i][2], FRAME_LAYOUT[i][3] + 100);
    }
  }

  void drawBottomBar() {
    painter.drawFrame(surfaceSprites[11], 0, 320, 0, 0x24);
  }

  void drawBackButton() {
    painter.drawFrame(surfaceSprites[12], 240, 320, 0,
        0x28);
  }

  /**
   * A black 40×20 box at the bottom left is cleared first so that the label stays readable. 0x24
   * is Graphics.BOTTOM | Graphics.LEFT, anchored at the screen's bottom-left corner.
   */
  void drawLeftButton(String text) {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 300, 40, 20);
    graphics.setColor(0xFFFB99);
    graphics.drawString(text, 0, 320, 0x24);
  }

  void drawRightButton(String text) {
    graphics.setColor(0x000000);
    graphics.fillRect(200, 300, 40, 20);
    graphics.setColor(0xFFFB99);
    graphics.drawString(text, 200, 320, 0x24);
  }

  /**
   * Steps 0..6 slide the heads 28 px per step toward each other: the player's head from the right
   * at y 135, the opponent's mirrored head from the left at y 185. At step 7 the VS sprite appears
   * and the screen flashes white. The slide positions are reset only when a step of 0 or less is
   * seen.
   */
  void drawVsScreen() {
    drawBurstParticles(0, 100, 240, 120, 1, 20);
    int counter = state.stepTimer;
    if (counter < 7) {
      if (counter <= 0) {
        slideX1 = 0;
        slideX2 = 240;
      }
      slideX1 += 28;
      slideX2 -= 28;
    } else {
      painter.drawFrame(vsSprite, 120, 160, 0, 0x3);
    }
    if (player1.altColor)
      painter.drawFrame(headSprites[player1.character + 5],
          slideX2, 135, 0, 0x3);
    else
      painter.drawFrame(headSprites[player1.character], slideX2, 135, 0, 0x3);
    if (player2.altColor)
      painter.drawFrame(headSprites[player2.character + 5],
          slideX1, 185, 2, 0x3);
    else
      painter.drawFrame(headSprites[player2.character], slideX1, 185, 2, 0x3);
    // bgOffset steps by 2 from 0 to 30 and wraps. The chain rows at y 100 and y 220 use it with
    // opposite signs, so they scroll in opposite directions.
    if (bgOffset < 29)
      bgOffset += 2;
    else
      bgOffset = 0;
    for (int i = 0; i < 10; i++) {
      painter.drawFrame(chainSprites[0], -bgOffset + i * 30, 100, 5,
          0x14);
      painter.drawFrame(chainSprites[0], -30 + bgOffset + i * 30, 220,
          5, 0x14);
    }
    drawFrameCorners();

    if (counter == 7) {
      fillScreen(0xffffff);
    }
  }

  /**
   * Layers are drawn in order: background (charge screen, one-frame white flash, dim colour,
   * red/white KO flash when either hp is 0 or less in phase 3, or else the map), shadows,
   * fighters, optional blackout, fighter effects, crossing marker, hit effects, charge animation,
   * map-3 extras, phase overlay, combo counters and HUD. Effects are drawn after the blackout, so
   * they stay visible on it.
   */
  void drawBattle() {
    if (state.charging) {
      drawSplashParticles();
    } else if (state.flashWhite) {
      fillScreen(0xffffff);
      // Clearing the flag here limits the flash to exactly one painted frame.
      state.flashWhite = false;
    } else if (state.dimmed) {
      fillScreen(0x54254B);
    } else if (state.phase == 3) {
      if (player1.hp <= 0 || player2.hp <= 0) {
        if (frameCounter % 4 < 2)
          graphics.setColor(0xffffff);
        else
          graphics.setColor(0xff0000);
        graphics.fillRect(0, 0, 240, 320);
      }

    } else {
      drawMap();
    }
    // A recoveryTimer of 0 on either fighter paints over the whole background in light blue for
    // that frame.
    if (player1.recoveryTimer == 0 || player2.recoveryTimer == 0) {
      fillScreen(0xB3C8EC);
    }
    drawPlayerShadow(player1);
    drawPlayerShadow(player2);

    // Whichever fighter is drawn second appears in front.
    if (player1.onTop) {
      player1.draw(stage);
      player2.draw(stage);
    } else {
      player2.draw(stage);
      player1.draw(stage);
    }
    if (state.blackout) {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
    }

    player1.drawEffect(stage);
    player2.drawEffect(stage);

    if (state.crossing) {
      int centerX = (player1.x + player2.x) / 2;
      if (frameCounter % 2 == 0)
        stage.drawSprite(fightSprites[12], stage.screenX(centerX), 115, 0,
            Graphics.TOP | Graphics.HCENTER);
      else {
        stage.drawSprite(fightSprites[13], stage.screenX(centerX), 115, 0,
            Graphics.TOP | Graphics.HCENTER);
        stage.drawSprite(fightSprites[14], stage.screenX(centerX) - 16, 117, 0,
            Graphics.TOP | Graphics.HCENTER);
        stage.drawSprite(fightSprites[14], stage.screenX(centerX) + 16, 117, 0x2,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    drawEffects();

    // Each animation advances one frame per paint while charging, and a frame is drawn only while
    // its index is within the animation's frame data.
    if (state.charging) {
      if (effect1.frameIndex < effect1.frameData.length) {
        effect1.draw(stage);
      }
      effect1.frameIndex++;

      if (effect2.frameIndex < effect2.frameData.length) {
        effect2.draw(stage);
      }
      effect2.frameIndex++;
    }

    // Seven tiles on a diagonal 36 px apart are drawn only on map 3, and only in normal play
    // without any overlay colour.
    if (!state.charging && !state.flashWhite && !state.blackout && !state.dimmed && state.phase != 3 && mapId == 3) {
      int[][] meteors = {
          {75, 3}, {111, 39}, {147, 75},
          {183, 111}, {219, 147}, {255, 183},
          {39, -33},
      };

      for (int i = 0; i < meteors.length; i++) {
          painter.drawFrameIfVisible(
              mapSprites[3], meteors[i][0], meteors[i][1], 0
          );
      }
    }
    int phaseTimer = state.phaseTimer;
      switch (state.phase) {
        // Phase 1 is the round intro. The words drop 2 px per step, a light flash comes at step
        // 18, and after that the two word parts spread apart diagonally by 4 px per step.
        case 1:
          if (phaseTimer < 5) {
            painter.drawFrame(wordSprites[3], 120, 168 + 2 * phaseTimer, 0, 0x21);
          } else if (phaseTimer < 10) {
            painter.drawFrame(wordSprites[2], 122, 162 + 2 * (phaseTimer - 5), 0, 0x21);
          } else if (phaseTimer < 15) {
            painter.drawFrame(wordSprites[0], 107, 113 + 2 * (phaseTimer - 10), 0, 0x14);
            painter.drawFrame(wordSprites[1], 109, 131 + 2 * (phaseTimer - 10), 0, 0x14);
          } else if (phaseTimer < 18) {
            painter.drawFrame(wordSprites[0], 107, 123, 0, 0x14);
            painter.drawFrame(wordSprites[1], 109, 141, 0, 0x14);
          } else {
            if (phaseTimer == 18) {
              graphics.setColor(0xEDF7FF);
              graphics.fillRect(0, 0, 240, 320);
            }
            painter.drawFrame(wordSprites[0], 107 - (phaseTimer - 17) * 4 - 7, 107 + (phaseTimer - 17) * 4 + 10 + 6 + 5, 0, 0x14);
            painter.drawFrame(wordSprites[1], 109 + (phaseTimer - 17) * 4 + 7, 125 - (phaseTimer - 17) * 4 + 10 + 6 - 5, 0, 0x14);
          }
          break;

        case 2:
          if (state.matchMode == 4) {
            // The text slides left 4 px per frame from x 240 for 150 frames, then restarts.
            drawTextSlide("按０键进入设置菜单", 150, 4, 0, 50, 0xffffff, 0xff, 240);
          }
          break;

        case 4:
          // The two rank words start (4 - phaseTimer) × 25 px from the centre, 100 px at step 0,
          // converge, flash white at step 4 and then hold.
          if (phaseTimer < 4) {
            int interv = 25;
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][0]], 120 - (4 - phaseTimer) * interv, 155, 0, 0xa);
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][1]], 120 + (4 - phaseTimer) * interv, 165, 0, 0x6);
          } else if (phaseTimer == 4) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][0]], 126, 155, 0, 0xa);
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][1]], 114, 165, 0, 0x6);
          } else {
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][0]], 124, 155, 0, 0xa);
            painter.drawFrame(wordSprites[POWER_WORD_PAIRS[state.rankIndex][1]], 116, 165, 0, 0x6);
          }
          break;

        // The result panel depends on matchMode. Modes 0 and 1 list the bonuses and scores, mode 2
        // shows the defeat count, and mode 3 shows the round time and total time.
        case 5:
          switch (state.matchMode) {
            case 0:
            case 1: {
              stage.drawShadowText("生命奖励", 20, 20, 0x14, 0xFFFB99, 0);
              drawNumber(state.lifeBonus, 140, 109, 0x14);
              stage.drawShadowText("时间奖励", 20, 50, 0x14, 0xFFFB99, 0);
              drawNumber(state.timeBonus, 140, 139, 0x14);

              int scoreDigitX;
              // Combo digits are 18 px apart, and scoreDigitX ends up just past the last digit so
              // that the label follows the number.
              if (state.maxCombo < 10) {
                drawHitDigit(state.maxCombo, 20, 152);
                scoreDigitX = 38;
              } else if (state.maxCombo < 100) {
                drawHitDigit(state.maxCombo / 10, 20, 152);
                drawHitDigit(state.maxCombo % 10, 38, 152);
                scoreDigitX = 56;
              } else {
                drawHitDigit(state.maxCombo / 100, 20, 152);
                drawHitDigit(state.maxCombo % 100 / 10, 38, 152);
                drawHitDigit(state.maxCombo % 10, 56, 152);
                scoreDigitX = 74;
              }
              stage.drawSprite(hitSprites[11], scoreDigitX + 2, 78, 0, 0x14);
              drawNumber(state.streakBonus, 140, 169, 0x14);

              stage.drawShadowText("完美奖励", 20, 110, 0x14, 0xFFFB99, 0);
              drawNumber(state.perfectBonus, 140, 199, 0x14);

              stage.drawShadowText("本局得分", 20, 140, 0x14, 0xFFFB99, 0);
              drawNumber(state.roundScore, 140, 229, 0x14);
              stage.drawShadowText("总分", 20, 170, 0x14, 0xFFFB99, 0);
              drawNumber(state.totalScore, 140, 259, 0x14);
              break;
            }

            case 2: {
              int scoreX = 200;
              int scoreY = 20;
              int defeated = state.defeatedCount;
              // The count is right-aligned in 20 px steps ending at x 180, for up to three digits.
              if (defeated < 10) {
                stage.drawSprite(numberSprites[defeated], scoreX - 20, scoreY, 0, 0x14);
              } else if (defeated < 100) {
                stage.drawSprite(numberSprites[defeated / 10], scoreX - 40, scoreY, 0, 0x14);
                stage.drawSprite(numberSprites[defeated % 10], scoreX - 20, scoreY, 0, 0x14);
              } else {
                stage.drawSprite(numberSprites[defeated / 100], scoreX - 60, scoreY, 0, 0x14);
                stage.drawSprite(numberSprites[defeated % 100 / 10], scoreX - 40, scoreY, 0, 0x14);
                stage.drawSprite(numberSprites[defeated % 10], scoreX - 20, scoreY, 0, 0x14);
              }
              stage.drawSprite(wordSprites[6], scoreX, scoreY - 10, 0, 0x14);
              break;
            }

            case 3:
              stage.drawShadowText("本局时间", 20, 80, 0x14, 0xFFFB99, 0);
              drawTime(state.elapsed, 150, 168);

              stage.drawShadowText("总时间", 20, 120, 0x14, 0xFFFB99, 0);
              drawTime(state.totalTime, 150, 208);
              break;

            default:
              break;
          }
          break;
        // Phase 7 shows a tutorial key prompt picked by subState, plus fixed labels for the next
        // page and for skipping.
        case 7:
          switch (state.subState) {
            case 0:
              drawKey(4, 120, 60, 0);
              break;
            case 1:
              drawKey(6, 120, 60, 0);
              break;
            case 2:
              drawKey(4, 100, 60, 0);
              drawKey(10, 120, 59, 0x1);
              drawKey(4, 140, 60, 0);
              break;
            case 3:
              drawKey(6, 100, 60, 0);
              drawKey(10, 120, 59, 0x1);
              drawKey(6, 140, 60, 0);
              break;
            case 4:
              drawKey(1, 90, 60, 0);
              stage.drawShadowText(",", 105, 60, 0x21, 0xFFFB99, 0);
              drawKey(2, 120, 60, 0);
              stage.drawShadowText(",", 135, 60, 0x21, 0xFFFB99, 0);
              drawKey(3, 150, 60, 0);
              break;
            case 5:
              drawKey(5, 120, 60, 0);
              break;

            case 6:
              stage.drawShadowText("击中对手", 120, 40, 0x21, 0xFFFB99, 0);
              drawKey(5, 80, 60, 0);
              drawKey(10, 100, 59, 0x1);
              drawKey(5, 120, 60, 0);
              drawKey(10, 140, 59, 0x1);
              drawKey(5, 160, 60, 0);
              break;

            case 7:
              drawKey(7, 120, 60, 0);
              break;
            case 8:
              drawKey(8, 120, 60, 0);
              break;
            case 9:
              drawKey(9, 120, 60, 0);
              break;
            case 10:
              drawKey(5, 120, 60, 0);
              break;
            case 11:
              stage.drawShadowText("对方防御时候击打对方", 120, 50, 0x11, 0xFFFB99, 0);
              stage.drawShadowText("可以将对方破防", 120, 70, 0x11, 0xFFFB99, 0);
              break;
            case 30:
              stage.drawShadowText("输入正确", 120, 50, 0x11, 0xFFFB99, 0);
              break;
            default:
              break;
          }
          stage.drawShadowText("下页", 0, 200, 0x24, 0xFFFB99, 0);
          stage.drawShadowText("跳过", 240, 200, 0x28, 0xFFFB99, 0);
          break;
        default:
          break;

      }

    // comboTimer is advanced here, once per painted frame, while a combo above 1 is on screen.
    if (player1.combo > 1) {
      drawComboCount(player1, 0);
      player1.comboTimer++;
    }
    if (player2.combo > 1) {
      drawComboCount(player2, 1);
      player2.comboTimer++;
    }

    if (state.matchMode == 5 && frameCounter % 4 < 2) {
      stage.drawShadowText("自动演示，按０键结束", 120, 60, 0x21, 0xffffff, 0xff);
    }
    drawHud();
  }

  void fillScreen(int c) {
    graphics.setColor(c);
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * On charge step 0 it places both fighters' effects at their effect offset, mirrored by facing,
   * and seeds ten particles. Each frame the particles drift 10 px left over a dark red fill. A
   * banner of six tiles, 91 px apart in two mirrored rows, slides in 90 px per step: x is -180,
   * -90 and then 0 on steps 0..2.
   */
  void drawSplashParticles() {
    if (state.chargeTimer == 0) {
      if (player1.chargeStarted) {
        effect1.x = player1.facingRight ? player1.x
            + player1.effectX : player1.x - player1.effectX;
        effect1.y = player1.y - player1.effectY;
        effect1.frameIndex = 0;
        player1.chargeStarted = false;
      }
      if (player2.chargeStarted) {
        effect2.x = player2.facingRight ? player2.x
            + player2.effectX : player2.x - player2.effectX;
        effect2.y = player2.y - player2.effectY;
        effect2.frameIndex = 0;
        player2.chargeStarted = false;
      }

      particleX = -270;
      particleY = 135;
      for (int i = 0; i < particles.length; i++) {
        particles[i][0] = GeometryUtil.randomInt(2);
        particles[i][1] = GeometryUtil.randomInt(240);
        particles[i][2] = GeometryUtil.randomInt(300);
      }
    }
    stage.setColor(0x4F0000);
    stage.fillRect(0, 0, 240, 320);
    for (int i = 0; i < particles.length; i++) {
      stage.drawSprite(chargeSprites[particles[i][0] + 2], particles[i][1],
          particles[i][2], 0, Graphics.TOP | Graphics.LEFT);
      particles[i][1] -= 10;
    }
    if (state.chargeTimer < 3) {
      particleX = particleX + 90;
      stage.setClip(0, 0, stage.width, stage.height);
    } else {
      // From step 3 the clip closes in by 8 px from both top and bottom per step, so the 50 px
      // banner shrinks to 2 px by step 6.
      stage.setClip(0, particleY + (state.chargeTimer - 3)
          * 8, stage.width, 50
          - (state.chargeTimer - 3) * 8 * 2);
    }
    stage.drawSprite(chargeSprites[1], particleX, particleY, 0,
        Graphics.TOP | Graphics.LEFT);
    stage.drawSprite(chargeSprites[1], particleX, particleY + 25, 1,
        Graphics.TOP | Graphics.LEFT);
    stage.drawSprite(chargeSprites[1], particleX + 91,
        particleY, 0, Graphics.TOP | Graphics.LEFT);
    stage.drawSprite(chargeSprites[1], particleX + 91,
        particleY + 25, 1, Graphics.TOP | Graphics.LEFT);
    stage.drawSprite(chargeSprites[1], particleX + 182,
        particleY, 0, Graphics.TOP | Graphics.LEFT);
    stage.drawSprite(chargeSprites[1], particleX + 182,
        particleY + 25, 1, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Half-width = body width / 2 - altitude / 6 + 5, so the shadow shrinks as the fighter rises. A
   * 40 px body at altitude 30 gives 20 - 5 + 5 = 20, an ellipse 40 px wide and 6 px tall at ground
   * y 192.
   */
  void drawPlayerShadow(Fighter player) {
    graphics.setColor(0x000000);
    int width = Math.abs(player.bodyLeft - player.bodyRight) / 2 - player.altitude / 6 + 5;
    graphics.fillArc(stage.screenX(player.x - width), stage.screenY(192), width * 2, 6, 0, 360);
  }

  // 按视差层绘制地图
  void drawMap() {
    // The camera offset is saved because each layer temporarily replaces stage.offsetX; it must be
    // restored at the end, since the fighters and effects drawn later use the same stage.
    int transX = stage.offsetX;
    graphics.setColor(MAP_BG_COLORS[mapId]);
    graphics.fillRect(-stage.offsetX, stage.top, stage.boundWidth, 195);
    for (int i = 0; i < MAP_LAYERS[mapId].length; i++) {
      // Parallax factors are twelfths of the camera offset: 12 moves with the camera, 6 at half
      // speed, 0 stays fixed. With the camera at 120, a factor of 3 gives 30.
      stage.offsetX = MAP_PARALLAX[mapId][i] * transX / 12;
      // Layer type 0 places each listed tile at {x, y, transform}. Type 1 repeats one sprite in a
      // grid of [2] rows by [3] columns starting at the first tile, stepping by the sprite's size.
      // Type 2 animates, showing entry frameCounter % count as {sprite, x, y, -, transform}, where
      // a sprite of -1 draws nothing.
      switch (MAP_LAYERS[mapId][i][0]) {
        case 0:
          for (int k = 0; k < MAP_TILES[mapId][i].length; k++) {
            painter.drawFrameIfVisible(mapSprites[MAP_LAYERS[mapId][i][1]], MAP_TILES[mapId][i][k][0],
                MAP_TILES[mapId][i][k][1], MAP_TILES[mapId][i][k][2]);
          }
          break;
        case 1:
          for (int j = 0; j < MAP_LAYERS[mapId][i][2]; j++) {
            for (int k = 0; k < MAP_LAYERS[mapId][i][3]; k++) {
              painter.drawFrameIfVisible(mapSprites[MAP_LAYERS[mapId][i][1]], MAP_TILES[mapId][i][0][0] + k
                  * mapSprites[MAP_LAYERS[mapId][i][1]].width(), MAP_TILES[mapId][i][0][1] + j
                  * mapSprites[MAP_LAYERS[mapId][i][1]].height(),
                  MAP_TILES[mapId][i][0][2]);
            }
          }
          break;
        case 2: {
          int tileFrame = frameCounter % MAP_TILES[mapId][i].length;
          if (MAP_TILES[mapId][i][tileFrame][0] > -1) {
            painter.drawFrameIfVisible(mapSprites[MAP_TILES[mapId][i][tileFrame][0]],
                MAP_TILES[mapId][i][tileFrame][1], MAP_TILES[mapId][i][tileFrame][2],
                MAP_TILES[mapId][i][tileFrame][4]);
          }
          break;
        }

        default:
          break;
      }
    }
    // On map 1 the flash plays sprites 13 and 14 over four frames at one of five columns 60 px
    // apart, then waits until flashCount reaches a random limit before picking a new column.
    if (mapId == 1) {
      if (flashCount >= flashLimit) {
        flashLimit = GeometryUtil.randomRange(8, 16);
        flashColumn = GeometryUtil.randomInt(5);
        flashCount = 0;
      } else {
        stage.offsetX = 3 * transX / 12;
        if (flashCount == 0) {
          painter.drawFrameIfVisible(mapSprites[13], -5 + 60 * flashColumn, 61, 0);
        } else if (flashCount == 1) {
          painter.drawFrameIfVisible(mapSprites[14], -3 + 60 * flashColumn, 62, 0);
        } else if (flashCount == 2) {
          painter.drawFrameIfVisible(mapSprites[13], -5 + 60 * flashColumn, 61, 0);
        } else if (flashCount == 3) {
          painter.drawFrameIfVisible(mapSprites[14], -3 + 60 * flashColumn, 62, 0);
        }
        flashCount++;
      }
    }
    stage.offsetX = transX;
  }

  /**
   * Health bars are hp × 84 / maxHp px long; 50 of 100 hp gives 42 px. The left bar grows
   * rightward from x 3, the right bar leftward toward x 237, and each gets a light top edge and a
   * dark bottom edge.
   */
  void drawHud() {
    int rectMaxLength = 84;
    int barHeight = 8;
    int leftBarX = 3;
    int rightBarEnd = 237;
    int barY = 7;

    // 血条
    painter.drawFrame(fightSprites[0], 0, 0, 2, 0x14);
    painter.drawFrame(fightSprites[0], fightSprites[0].width(), 0, 0,
        0x14);
    graphics.setColor(0xFFFC00);
    graphics.fillRect(leftBarX, barY + 1,
        player1.hp * rectMaxLength / player1.maxHp,
        barHeight);
    graphics.fillRect(rightBarEnd - player2.hp * rectMaxLength
        / player2.maxHp, barY + 1,
        player2.hp * rectMaxLength / player2.maxHp, barHeight);

    graphics.setColor(0xFFFECD);
    graphics.drawLine(leftBarX, barY, leftBarX + player1.hp
        * rectMaxLength / player1.maxHp, barY);
    graphics.drawLine(rightBarEnd - player2.hp * rectMaxLength
        / player2.maxHp, barY, rightBarEnd, barY);

    graphics.drawLine(leftBarX, barY, leftBarX, barY + barHeight + 1);
    graphics.drawLine(rightBarEnd - player2.hp * rectMaxLength
        / player2.maxHp, barY, rightBarEnd - player2.hp * rectMaxLength
        / player2.maxHp, barY + barHeight + 1);

    graphics.setColor(0x938A0B);
    graphics.drawLine(leftBarX, barY + barHeight + 1, leftBarX
        + player1.hp * rectMaxLength
        / player1.maxHp, barY + barHeight + 1);
    graphics.drawLine(rightBarEnd
        - player2.hp * rectMaxLength
        / player2.maxHp, barY + barHeight + 1, rightBarEnd, barY
        + barHeight + 1);
    graphics.drawLine(leftBarX + player1.hp * rectMaxLength
        / player1.maxHp, barY, leftBarX + player1.hp
        * rectMaxLength / player1.maxHp, barY + barHeight + 1);
    graphics.drawLine(rightBarEnd, barY, rightBarEnd, barY + barHeight
        + 1);
    painter.drawFrame(fightSprites[8], 86, 45, 0, 0x14);
    drawPlayerHead(player1, 66);
    drawPlayerHead(player2, 152);
    graphics.setColor(0x00F0FF);
    // The guard meter is 62 px long at a value of 24; values above 24 overrun the bar.
    graphics.fillRect(88, 47, state.guardMeter * 62 / 24, 3);
    if (state.timerOn) {
      drawSmallNumber(state.timeLeft / 10, 104, 4);
      drawSmallNumber(state.timeLeft % 10, 116, 4);
    } else {
      drawSmallNumber(0, 104, 4);
      drawSmallNumber(0, 116, 4);
    }

    // 能量条
    int gaugeMaxLength = 57;
    int gaugeHeight = 4;
    int leftGaugeX = 35;
    int rightGaugeEnd = 205;
    int gaugeY = 308;
    // Each 80 points of gauge is one level. The bar shows the remainder, except that exactly 400
    // shows it full. 200 gives level 2 and a bar of 40 × 57 / 80 = 28 px.
    int gauge1;
    if (player1.gauge == 400) {
      gauge1 = 80;
    } else {
      gauge1 = player1.gauge % 80;
    }
    int gauge2;
    if (player2.gauge == 400) {
      gauge2 = 80;
    } else {
      gauge2 = player2.gauge % 80;
    }
    painter.drawFrame(fightSprites[7], 0, 289, 0, 0x14);
    painter.drawFrame(fightSprites[7], 120, 289, 2,
        0x14);
    graphics.setColor(0x1F68E0);
    graphics.fillRect(leftGaugeX, gaugeY + 1, gauge1
        * gaugeMaxLength / 80, gaugeHeight);
    graphics.fillRect(rightGaugeEnd - gauge2 * gaugeMaxLength / 80,
        gaugeY + 1, gauge2 * gaugeMaxLength / 80, gaugeHeight);
    graphics.setColor(0x8FFFEB);
    graphics.drawLine(leftGaugeX, gaugeY, leftGaugeX + gauge1
        * gaugeMaxLength / 80, gaugeY);
    graphics.drawLine(rightGaugeEnd - gauge2 * gaugeMaxLength / 80,
        gaugeY, rightGaugeEnd, gaugeY);
    graphics.drawLine(leftGaugeX, gaugeY, leftGaugeX, gaugeY
        + gaugeHeight + 1);
    graphics.drawLine(rightGaugeEnd - gauge2 * gaugeMaxLength / 80,
        gaugeY, rightGaugeEnd - gauge2 * gaugeMaxLength / 80,
        gaugeY + gaugeHeight + 1);
    graphics.setColor(0x0F0047);
    graphics.drawLine(leftGaugeX, gaugeY + gaugeHeight + 1, leftGaugeX
        + gauge1 * gaugeMaxLength
        / 80, gaugeY
        + gaugeHeight + 1);
    graphics.drawLine(rightGaugeEnd
        - gauge2 * gaugeMaxLength
        / 80, gaugeY + gaugeHeight + 1, rightGaugeEnd, gaugeY
        + gaugeHeight + 1);
    graphics.drawLine(leftGaugeX + gauge1 * gaugeMaxLength / 80,
        gaugeY, leftGaugeX + gauge1 * gaugeMaxLength
            / 80,
        gaugeY + gaugeHeight + 1);
    graphics.drawLine(rightGaugeEnd, gaugeY, rightGaugeEnd, gaugeY
        + gaugeHeight + 1);
    // When at least one level is stored, the level digit alternates every two frames with
    // fightSprites[level].
    if (player1.gauge / 80 > 0 && frameCounter % 4 < 2) {
      painter.drawFrame(fightSprites[player1.gauge / 80],
          1, 297, 0, 0x14);
    } else {
      drawSmallNumber(player1.gauge / 80, 1, 299);
    }
    if (player2.gauge / 80 > 0 && frameCounter % 4 < 2) {
      painter.drawFrame(fightSprites[player2.gauge / 80],
          220, 297, 0, 0x14);
    } else {
      drawSmallNumber(player2.gauge / 80, 222, 299);
    }

    // 头像
    if (player1.altColor)
      painter.drawFrame(headSprites[player1.character + 5], 0,
          20, 0, 0x14);
    else
      painter.drawFrame(headSprites[player1.character], 0, 20, 0, 0x14);
    if (player2.altColor)
      painter.drawFrame(headSprites[player2.character + 5],
          188, 20, 2, 0x14);
    else
      painter.drawFrame(headSprites[player2.character],
          188, 20, 2, 0x14);
    // Two round-win markers per side; the right side fills its outer marker at x 167 first.
    if (state.leftWins > 0) {
      painter.drawFrame(fightSprites[6], 61, 20, 0, 0x14);
    } else {
      painter.drawFrame(fightSprites[15], 61, 20, 0, 0x14);
    }
    if (state.leftWins > 1) {
      painter.drawFrame(fightSprites[6], 74, 20, 0, 0x14);
    } else {
      painter.drawFrame(fightSprites[15], 74, 20, 0, 0x14);
    }
    if (state.rightWins > 0) {
      painter.drawFrame(fightSprites[6], 167, 20, 0, 0x14);

    } else {
      painter.drawFrame(fightSprites[15], 167, 20, 0, 0x14);
    }
    if (state.rightWins > 1) {
      painter.drawFrame(fightSprites[6], 154, 20, 0, 0x14);
    } else {
      painter.drawFrame(fightSprites[15], 154, 20, 0, 0x14);
    }
  }

  /**
   * While recoveryTimer is under 6 it draws the split head sprites, 1 px apart per step until step
   * 3, and sets the shared guard meter to 12 at step 5. Otherwise skillReady toggles the blink on
   * each paint and is then cleared, so the logic has to set it again every tick to keep the blink
   * going.
   */
  void drawPlayerHead(Fighter player, int x) {
    if (player.recoveryTimer < 6) {
      if (player.recoveryTimer < 3) {
        painter.drawFrame(fightSprites[10], x,
            41 + player.recoveryTimer, 0, 0x14);
        painter.drawFrame(fightSprites[11], x + 10,
            41 - player.recoveryTimer, 0, 0x14);
      } else {
        painter.drawFrame(fightSprites[10], x, 43, 0, 0x14);
        painter.drawFrame(fightSprites[11], x + 10,
            39, 0, 0x14);
      }
      if (player.recoveryTimer == 5)
        state.guardMeter = 12;
    } else {
      if (player.skillReady)
        player.skillBlink = !player.skillBlink;
      else
        player.skillBlink = false;
      if (player.skillBlink) {
        painter.drawFrame(fightSprites[10], x, 41, 0,
            0x14);
        painter.drawFrame(fightSprites[11], x + 10,
            41, 0, 0x14);
      } else {
        painter.drawFrame(fightSprites[9], x, 41, 0, 0x14);
      }
      player.skillReady = false;
    }
  }

  void drawSmallNumber(int num, int x, int y) {
    // num must be 0..9, since numberSprites holds ten frames.
    painter.drawFrame(numberSprites[num], x, y, 0, 0x14);
  }

  // 从数字条图中裁出一位
  void drawDigit(int num, int x, int y) {
    // The clip cuts an 8×9 cell and the strip is shifted left by num × 8, so digit 3 draws the
    // strip at x - 24. Resetting the clip to the full stage afterwards drops any clip the caller
    // had set.
    painter.graphics.setClip(x, y, 8, 9);

    painter.drawFrame(smallNumberSprite, x - num * 8, y, 0, 0x14);

    painter.graphics.setClip(0, 0, stage.width, stage.height);
  }

  /**
   * Anchor 20 (0x14) lays digits rightward from numX in 9 px steps, while 0x18 right-aligns them
   * so that the last digit starts at numX - 9. Any other anchor draws nothing. num must be
   * non-negative, because a '-' character would fail Integer.valueOf.
   */
  void drawNumber(int num, int numX, int numY, int anchor) {
    String numStr = String.valueOf(num);
    if (anchor == 20) {
      for (int i = 0; i < numStr.length(); i++) {
        drawDigit(Integer.valueOf(String.valueOf(numStr.charAt(i))), numX + i
            * 9, numY);
      }
    } else if (anchor == 0x18) {
      for (int i = 0; i < numStr.length(); i++) {
        drawDigit(Integer.valueOf(String.valueOf(numStr.charAt(i))), numX - (numStr.length() - i)
            * 9, numY);
      }
    }
  }

  /**
   * Right-aligns the digits of num in 16 px steps ending at numX, using the hit digit sprites.
   */
  void drawScore(int num, int numX, int numY) {
    String numStr = String.valueOf(num);
    for (int i = 0; i < numStr.length(); i++) {
      drawHitDigit(Integer.valueOf(String.valueOf(numStr.charAt(i))), numX
          - (numStr.length() - i) * 16, numY);
    }
  }

  /**
   * With still 0 the key icon bobs 1 px every two frames; any other value draws it fixed.
   */
  void drawKey(int keyIndex, int x, int y, int still) {
    if (still == 0) {
      if (frameCounter % 4 < 2)
        stage.drawSprite(keySprites[keyIndex], x, y, 0, 0x21);
      else
        stage.drawSprite(keySprites[keyIndex], x, y + 1, 0, 0x21);
    } else stage.drawSprite(keySprites[keyIndex], x, y, 0, 0x21);


  }

  /**
   * comboBlink toggles each paint while comboTimer is 0, otherwise it stays true. The player side
   * (0) lays digits rightward from x 2 with the label after them; the other side right-aligns
   * digits ending at x 186 with the label at a fixed spot.
   */
  void drawComboCount(Fighter player, int side) {
    if (player.comboTimer == 0) {
      player.comboBlink = !player.comboBlink;
    } else
      player.comboBlink = true;
    if (side == 0) {
      int labelX;
      if (player.combo < 10) {
        drawHitDigit(player.combo, 2, 130);
        labelX = 20;
      } else if (player.combo < 100) {
        drawHitDigit(player.combo / 10, 2, 130);
        drawHitDigit(player.combo % 10, 20, 130);
        labelX = 38;
      } else {
        drawHitDigit(player.combo / 100, 2, 130);
        drawHitDigit(player.combo % 100 / 10, 20, 130);
        drawHitDigit(player.combo % 10, 38, 130);
        labelX = 56;
      }
      if (!player.comboBlink)
        painter.drawFrame(hitSprites[10], labelX, 134, 0,
            0x14);
      else
        painter.drawFrame(hitSprites[11], labelX + 2, 136, 0, 0x14);
    } else {
      if (player.combo < 10) {
        drawHitDigit(player.combo, 186, 130);
      } else if (player.combo < 100) {
        drawHitDigit(player.combo / 10, 168, 130);
        drawHitDigit(player.combo % 10, 186, 130);
      } else {
        drawHitDigit(player.combo / 100, 150, 130);
        drawHitDigit(player.combo % 100 / 10, 168, 130);
        drawHitDigit(player.combo % 10, 186, 130);
      }
      if (!player.comboBlink)
        painter.drawFrame(hitSprites[10], 207, 134, 0, 0x14);
      else
        painter.drawFrame(hitSprites[11], 209, 136, 0, 0x14);
    }
  }

  void drawHitDigit(int digit, int x, int y) {
    painter.drawFrame(hitSprites[digit], x, y, 0, 0x14);
  }

  /**
   * Handles state.effects rows shaped {x, y, active, frame, flipped, kind}; only rows with active
   * == 1 are drawn. EFFECT_FRAMES[kind][frame] picks a part list in EFFECT_PARTS whose rows are
   * {sprite, column 1, dx, dy}; when flipped is set, dx is subtracted, which mirrors the effect
   * horizontally.
   */
  void drawEffects() {
    int[][] effects = state.effects;
    for (int i = 0; i < effects.length; i++) {
      if (effects[i][2] == 1) {
        byte effect = EFFECT_FRAMES[effects[i][5]][effects[i][3]];
        if (effects[i][4] == 0) {
          for (int j = 0; j < EFFECT_PARTS[effect].length; j++) {
            painter.drawFrameInBounds(effectSprites[EFFECT_PARTS[effect][j][0]], 0, 0,
                effectSprites[EFFECT_PARTS[effect][j][0]].width(), effectSprites[EFFECT_PARTS[effect][j][0]].height(),
                EFFECT_PARTS[effect][j][1], EFFECT_PARTS[effect][j][2] + effects[i][0],
                EFFECT_PARTS[effect][j][3] + effects[i][1]);
          }

        } else {
          for (int j = 0; j < EFFECT_PARTS[effect].length; j++) {
            painter.drawFrameFlipped(effectSprites[EFFECT_PARTS[effect][j][0]], 0, 0,
                effectSprites[EFFECT_PARTS[effect][j][0]].width(), effectSprites[EFFECT_PARTS[effect][j][0]].height(),
                EFFECT_PARTS[effect][j][1], effects[i][0] - EFFECT_PARTS[effect][j][2],
                EFFECT_PARTS[effect][j][3] + effects[i][1]);
          }
        }

        // Kind 0 also scatters 20 red one-pixel marks within about ±10 px of the effect, shifted
        // into screen space by the stage offsets.
        if (effects[i][5] == 0) {
          stage.setColor(0xFF0000);
          for (int j = 0; j < 20; j++) {
            int randomX = GeometryUtil.randomInt(20) - 10;
            int randomY = GeometryUtil.randomInt(20) - 10;
            stage.drawLine(effects[i][0] + randomX
                - stage.offsetX, effects[i][1] + randomY
                - stage.offsetY, effects[i][0]
                + randomX - stage.offsetX, effects[i][1]
                + randomY - stage.offsetY);
          }
        }
      }
    }
  }

  public void drawCredits() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("内容提供：", 40, 64, 0x14);
    graphics.drawString("蓝海互动", 35, 85, 0x14);
    drawBackButton();
  }

  public void drawSettings() {
    drawScrollBg();
    drawFrameCorners();
    painter.drawFrame(surfaceSprites[14], 120, 80, 0, 0x11);
    graphics.setColor(0xFFFB99);
    graphics.drawString("游戏设置", 120, 84, 0x11);
    graphics.drawString("音量", 40, 150, 0x14);
    // Four volume bars 14 px apart; bar i is lit while i is at most sound.volume.
    for (int i = 1; i < 5; i++) {
      if (i <= sound.volume) {
        graphics.setColor(0x32CCBF);
      } else {
        graphics.setColor(0x004E62);
      }
      graphics.fillRect(85 + (i - 1) * 14, 150, 6, 14);
    }
    drawBottomBar();
  }

  public void drawDifficulty() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    graphics.drawString("难度", 72, 160, 0x14);
    if (frameCounter % 4 < 2) {
      painter.drawFrame(surfaceSprites[10], 122, 162, 0, 0x18);
      painter.drawFrame(surfaceSprites[10], 162, 162, 2, 0x14);
    } else {
      painter.drawFrame(surfaceSprites[10], 121, 162, 0, 0x18);
      painter.drawFrame(surfaceSprites[10], 163, 162, 2, 0x14);
    }
    graphics.drawString(DIFFICULTY_NAMES[state.choice], 142, 160, 0x11);
    drawBottomBar();
    drawBackButton();
  }

  /**
   * smsState 0 shows the description for smsKind scrolled by scrollY in a clip from y 100 to 225,
   * with 140 px rows of 7 characters; states 1, 2 and 3 show in-progress, failed (with retry) and
   * done. In each of cases 1..3 the inner switch tests smsState again, which there equals the
   * outer case, so a single text is drawn.
   */
  public void drawUnlock() {
    drawScrollBg();
    drawFrameCorners();
    graphics.setColor(0xFFFB99);
    switch (state.smsState) {
      case 0:
        graphics.setClip(0, 100, 240, 125);
        switch (state.smsKind) {
          case 0:
            drawLongText("永久开启三名强力战士,"
                + "烈焰之华莱士、霹雳之斯巴达克和圣女贞德，使用全新角色去体验热血沸腾的战斗，"
                + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;
          case 1:
            drawLongText("永久开启游戏所有选项，其中包括世界之旅、生存极限、时间挑战和潜心修炼四大游戏模式，"
                + "让您随心所欲体验紧张刺激的战斗快感，"
                + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;
          case 2:
            drawLongText("开启超强的第五人，" + "并奖励无限续关，"
                + "使您再无通关困扰，任意继续游戏，更能够选用超强战士让自己立于不败之地，" + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;
          case 3:
            drawLongText("开启无限续关，" + "并奖励超强的第五名战士，"
                + "使您再无通关困扰，任意继续游戏，更能够选用超强战士让自己立于不败之地，" + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;
          case 4:
            drawLongText("获得5次清空人物档案的机会，"
                + "失误带来的遗憾将不复存在，创造辉煌的完美档案，" + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;
          case 5:
            drawLongText("恭喜通关，" + "您的得分为9999，"
                + "是否上传积分与其他高手进行分数比较，" + "您将看到自己在所有玩家中的排名，" + "资费贰元，不含通信费。", 50, 100 + scrollY, 140, 0xFFFB99);
            break;

          default:
            break;
        }
        graphics.setClip(0, 0, 240, 320);
        if (frameCounter % 4 < 2) {
          painter.drawFrame(surfaceSprites[10], 111, 292, 6, 0x14);
          painter.drawFrame(surfaceSprites[10], 118, 292, 5, 0x14);
        } else {
          painter.drawFrame(surfaceSprites[10], 111, 293, 6, 0x14);
          painter.drawFrame(surfaceSprites[10], 118, 291, 5, 0x14);
        }
        drawLeftButton("继续");
        drawRightButton("游戏");
        break;
      case 1:
        switch (state.smsState) {
          case 0:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          case 1:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          case 2:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          case 3:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          case 4:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          case 5:
            graphics.drawString("开启中", 120, 160, 0x21);
            break;
          default:
            break;
        }

        break;



      case 2:
        switch (state.smsState) {
          case 0:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          case 1:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          case 2:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          case 3:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          case 4:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          case 5:
            graphics.drawString("开启失败", 120, 160, 0x21);
            break;
          default:
            break;
        }

        drawLeftButton("再试");
        drawRightButton("返回");


        break;
      case 3:
        switch (state.smsState) {
          case 0:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          case 1:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          case 2:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          case 3:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          case 4:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          case 5:
            graphics.drawString("开启成功", 120, 160, 0x21);
            break;
          default:
            break;
        }
        drawRightButton("返回");

        break;
      default:
        break;

    }
  }
  /**
   * Loads the sprite set for an id; ids with no case do nothing. A fighter's sheet is loaded
   * before loadModules and setSprites, which hand it to the fighter. Head sprites 0..4 are normal
   * and 5..9 alternate-colour, matching the + 5 used by the draw code.
   */
  public void loadResource(int resourceID) {
    Image image;
    switch (resourceID) {
      case 0:
        // Alternate colours are built by GeometryUtil.decodeImage from the sheet plus the matching
        // .dat file; normal colours use the raw sheet read by loadImage.
        if (player1.altColor) {
          image = GeometryUtil.decodeImage(
              "/image/" + resourceName(player1.character),
              "/image/0" + player1.character + ".dat",
              FIGHTER_IMAGE_SIZES[player1.character], FIGHTER_DATA_SIZES[player1.character],
              (byte) 4);
          player1Sprites[0] = new Frame(image, image.getWidth(),
              image.getHeight());
        } else {
          player1Sprites[0] = loadImage(resourceName(player1.character),
              FIGHTER_IMAGE_SIZES[player1.character]);
        }
        player1.loadModules();
        player1.setSprites(player1Sprites);
        break;

      case 1:
        if (player2.altColor) {
          image = GeometryUtil.decodeImage(
              "/image/" + resourceName(player2.character),
              "/image/0" + player2.character + ".dat",
              FIGHTER_IMAGE_SIZES[player2.character], FIGHTER_DATA_SIZES[player2.character],
              (byte) 4);
          player2Sprites[0] = new Frame(image, image.getWidth(),
              image.getHeight());
        } else {
          player2Sprites[0] = loadImage(resourceName(player2.character),
              FIGHTER_IMAGE_SIZES[player2.character]);
        }
        player2.loadModules();
        player2.setSprites(player2Sprites);
        break;

      case 3:
        effectSprites = loadSprites("effect", 19);
        break;

      case 4:
        // mapId is set here so the size table row and the draw tables in drawMap refer to the same
        // map. Each row lists the byte count of every file in that map's folder, in order.
        mapId = state.mapIndex;
        int rawNumber[] = { 11, 16, 10, 12, 18 };
        int rawFileSize[][] = {
            { 428, 1437, 1191, 1014, 224, 1034, 178, 660, 874, 221, 320 },
            { 988, 929, 193, 234, 235, 206, 271, 1216, 500, 177, 156, 363, 369,
                415, 345, 1205 },
            { 1445, 746, 1379, 1975, 2770, 680, 1384, 1227, 1113, 525 },
            { 707, 764, 318, 202, 1879, 202, 1206, 252, 209, 204, 216, 906 },
            { 403, 1150, 638, 496, 297, 294, 269, 279, 213, 201, 207, 208, 712,
                520, 345, 196, 1060, 455 } };
        mapSprites = loadSpritesSized(
            "map/0" + String.valueOf(mapId),
            rawNumber[mapId], rawFileSize[mapId]);
        break;

      case 5:
        numberSprites = loadSprites("number", 10);
        break;
      case 6:
        fightSprites = loadSprites("fightsurface", 16);
        break;
      case 7:
        headSprites = new Frame[10];
        for (int i = 0; i < 5; i++) {
          headSprites[i] = loadThumb("head/" + resourceName(i));
        }
        short[] altHeadImageSizes = { 853, 1131, 988, 1087, 682 };
        short[] altHeadPaletteSizes = { 86, 89, 77, 200, 68 };
        for (int i = 0; i < 5; i++) {
          image = GeometryUtil.decodeImage("/image/head/" + resourceName(i),
              "/image/head/0" + i + ".dat", altHeadImageSizes[i],
              altHeadPaletteSizes[i], (byte) 0);
          headSprites[5 + i] = new Frame(image,
              image.getWidth(), image.getHeight());
        }
        break;

      case 8:
        hitSprites = loadSprites("hits", 12);
        break;

      case 9:
        chargeSprites = loadSprites("charge", 4);
        int effectModules[][] = { { 0, 56, 17, 20, 10 }, { 0, 24, 0, 32, 28 },
            { 0, 31, 30, 5, 22 }, { 0, 29, 30, 1, 19 }, { 0, 24, 50, 7, 7 },
            { 0, 8, 31, 13, 12 }, { 0, 8, 51, 11, 5 }, { 0, 4, 30, 4, 27 },
            { 0, 0, 30, 3, 19 }, { 0, 0, 0, 24, 26 }, { 0, 56, 3, 27, 12 },
            { 0, 84, 0, 18, 33 }, { 0, 85, 33, 17, 23 }, { 0, 34, 28, 26, 12 },
            { 0, 65, 28, 20, 20 }, { 0, 52, 42, 13, 13 }, { 0, 36, 41, 15, 16 }, };
        int effectFrames[][][] = { { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 9, 0, -12, -16 } },
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 0, -17, -13 },
                { 7, 0, -4, -40 }, { 0, 0, 15, 4 }, { 14, 0, 0, -20 },
                { 14, 5, 20, 0 }, { 14, 3, 0, 20 }, { 14, 6, -20, 0 } },
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 5, 13, -17 },
                { 7, 5, 40, -4 }, { 0, 5, -4, 15 }, { 16, 0, -15, -15 },
                { 16, 5, 16, -15 }, { 16, 3, 16, 16 }, { 16, 6, -15, 16 } },
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 1, 3, 17, 13 },
                { 7, 3, 4, 40 }, { 0, 3, -15, -4 }, { 15, 0, -7, -6 } },
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 12, 0, 1, -17 },
                { 11, 0, -17, -17 }, { 10, 0, 16, 5 }, { 8, 0, -4, -37 } },
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 13, 0, 23, 10 },
                { 3, 0, 0, 8 }, { 5, 0, -21, 9 }, { 4, 0, 22, -25 },
                { 6, 0, -31, -13 }, { 2, 0, -8, -50 } } };
        // Both effects share the same frames and tables but keep separate positions and frame
        // indexes.
        effect1 = new AnimatedSprite();
        effect1.setData(chargeSprites, effectModules, effectFrames);
        effect2 = new AnimatedSprite();
        effect2.setData(chargeSprites, effectModules, effectFrames);
        break;

      case 10:
        surfaceSprites = loadSprites("surface", 18);
        break;
      case 46:
        muzhiSprite = loadThumb("muzhi.thumb");
        break;
      case 47:
        keySprites = loadSprites("keys", 11);
        break;
      case 48:
        gamepassSprites = loadSprites("gamepass", 7);
        break;
      case 49:
        loadingSprite = loadThumb("loading.thumb");
        chainSprites = loadSprites("chain", 2);
        break;
      case 50:
        vsSprite = loadThumb("vs.thumb");
        break;
      case 51:
        wordSprites = loadSprites("word", 12);
        break;
      case 52:
        menuSprites = loadSprites("menu", 18);
        break;
      case 53:
        smallNumberSprite = loadThumb("smallnumber.thumb");
        break;
      case 100:
        loadLogos();
        break;
      case 101:
        loadCharacters();
        break;
      default:
        break;
    }

  }

  /**
   * Reads exactly rawFileSize bytes, so the size must match the file. A short file pads the tail
   * with -1 - 4 per byte, and a long one is cut off. Any exception prints the name and returns
   * null, which the caller stores as is.
   */
  Frame loadImage(String name, int rawFileSize) {
    try {
      InputStream is = getClass().getResourceAsStream("/image/" + name);
      byte imgData[] = new byte[rawFileSize];
      // 资源文件中每个字节都加了 4
      for (int j = 0; j < imgData.length; j++) {
        imgData[j] = (byte) (is.read() - 4);
      }
      Image img = Image.createImage(imgData, 0, imgData.length);
      is.close();
      collectGarbage();
      return new Frame(img, img.getWidth(), img.getHeight());
    } catch (Exception err) {
      System.out.println("create Image error " + name);
      return null;
    }
  }

  /**
   * Loads files 00.thumb, 01.thumb and so on from the pack folder; rawFileSize needs at least
   * rawNumber entries.
   */
  Frame[] loadSpritesSized(String pack, int rawNumber, int[] rawFileSize) {
    Frame resource[] = new Frame[rawNumber];
    for (int i = 0; i < rawNumber; i++) {
      resource[i] = loadImage(pack + "/" + resourceName(i), rawFileSize[i]);
    }
    return resource;
  }

  Frame[] loadSprites(String pack, int rawNumber) {
    Frame resource[] = new Frame[rawNumber];
    for (int i = 0; i < rawNumber; i++) {
      resource[i] = loadThumb(pack + "/" + resourceName(i));
    }
    return resource;
  }

  /**
   * Files logo0.thumb to logo2.thumb; drawSplash uses the third.
   */
  void loadLogos() {
    for (int i = 0; i < 3; i++) {
      logoSprites[i] = loadThumb("logo" + i + ".thumb");
    }
  }

  /**
   * Uses files 01..03 from the 60 folder, so index 0 of the array holds file 01.
   */
  void loadCharacters() {
    for (int i = 0; i < 3; i++) {
      loadingSprites[i] = loadThumb("60/" + resourceName(i + 1));
    }
  }

  /**
   * Ids 100 and 101 drop the arrays themselves, not just their entries, so their screens and their
   * load ids must not be used after release.
   */
  public void releaseResource(int resourceID) {

    switch (resourceID) {
      case 46:
        muzhiSprite = null;
        GeometryUtil.release();
        break;
      case 100:
        for (int i = 0; i < 3; i++) {
          logoSprites[i] = null;
        }
        logoSprites = null;
        break;
      case 101:
        for (int i = 0; i < 3; i++) {
          loadingSprites[i] = null;
        }
        loadingSprites = null;
        break;
      default:
        break;
    }
  }

  /**
   * Pads indexes below 10 to two digits: 7 gives "07.thumb", 12 gives "12.thumb".
   */
  String resourceName(int resourceIndex) {
    String resourceName;
    if (resourceIndex < 10) {
      resourceName = "0" + resourceIndex;
    } else {
      resourceName = "" + resourceIndex;
    }
    return resourceName + ".thumb";
  }

  public Frame loadThumb(String path) {
    return GeometryUtil.loadFrame("/image/" + path);
  }

  /**
   * The next paint copies these values back from state, so they only last until then.
   */
  public void setSize(int stepTimer, int stepLimit) {
    this.stepTimer = stepTimer;
    this.stepLimit = stepLimit;
  }

  public void clearScreen() {
    graphics.setColor(0x000000);
    graphics.fillRect(0, 0, 240, 320);
  }

  public void startThread() {
    new Thread(this).start();
  }

  /**
   * Only requests the stop; run notices it after the current pass and then calls destroyApp.
   */
  public void stop() {
    stopRequested = true;
  }

  protected long currentTime() {
    return System.currentTimeMillis();
  }

  /**
   * The flag is only kept for isPaused.
   */
  public void hideNotify() {
    paused = true;
  }

  public void showNotify() {
    paused = false;
  }

  public boolean isPaused() {
    return paused;
  }


  /**
   * Text x = startX + actionStart - slideFrame × moveLength, moving one step per call. After
   * slideFrames calls the counter wraps to 0 and that call draws nothing.
   */
  public void drawTextSlide(String showText, int slideFrames, int moveLength,
      int startX, int startY, int fontColor, int shadowColor, int actionStart) {
    if (slideFrame < slideFrames) {
      stage.drawShadowText(showText, startX + actionStart
          - slideFrame * moveLength, startY, 0x14, fontColor,
          shadowColor);
      slideFrame++;
    } else {
      slideFrame = 0;
    }
  }


  /**
   * Whether or not platformRequest reports that the app must exit first, the sound player is
   * released, the loop is stopped and the app is destroyed; any exception is ignored.
   */
  public void openUrl(String url) {
    try {
      if (midlet.platformRequest(url)) {
        state.midi.releasePlayer();
        stop();
        midlet.destroyApp(true);
      } else {
        state.midi.releasePlayer();
        stop();
        midlet.destroyApp(true);
      }
    } catch (Exception e) {}
  }


}
