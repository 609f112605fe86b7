/*
 * Runs the game's screen flow on top of BaseScreen: a timed splash sequence, a level-select screen
 * with two linked Rotor tracks, and play rounds driven by a five-phase state machine. During the
 * splash, nextStateIndex moves lastKey through steps 0 to 5 while drawScene draws the matching
 * step, including a random tumbling animation whose parameters initGameScreen works out in
 * advance. In play, updateGameObjects applies a phase requested in state2 on its next call, runs
 * that phase's entry actions once, then ticks it; drawPlay and drawOverlay draw the same phases
 * from the shared fields state, time2, timeLeft, lives and score. createActor counts some shot
 * types in shotCount and onActorDone counts them back down, so a round is won once none remain.
 * Progress goes to and comes back from savedLevel and savedScore through GameHelper's record
 * calls.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends BaseScreen
{
	/**
	 * Full round timer in milliseconds; the timer bar, the end-of-round point conversion and
	 * addTime all scale against it.
	 */
	public static long timeLimit = 30000L;
	
	/**
	 * HUD positions in screen pixels, set by initHudMetrics by dividing constants by
	 * GameConfig.baseTimer, so they shrink as image 15 gets wider.
	 */
	public static int hudOffset;
	public static int counterX;
	public static int counterMargin;
	public static int stackX;
	public static int bottomMargin;
	
	/**
	 * Result and score panel geometry, fixed in the constructor from the screen size.
	 */
	private static int panelWidth;
	private static int panelHeight;
	private static int headerHeight;
	private static int bodyHeight;
	
	public static GameScene instance;
	
	private Rotor trackLeft;
	private Rotor trackRight;
	private Sprite currentActor;
	
	public int scoreBonus;
	public int roundScore;
	
	/**
	 * Milliseconds left on the round timer; it counts down only in phase 2 while timerRunning is
	 * set.
	 */
	public long timeLeft;
	/**
	 * elapsedTime stamp taken on every phase entry, and again during phase 3's tallying; every
	 * phase delay is measured from it.
	 */
	public long time2;
	/**
	 * Play phase: 1 level intro, 2 playing, 3 round won, 4 round failed, 5 game finished.
	 */
	public int state;
	/**
	 * Requested next phase, zero for none; it is applied at the start of the following
	 * updateGameObjects call, so entry actions run one frame after the request.
	 */
	public int state2;
	/**
	 * When set, the next updateGameObjects runs the current phase's entry actions instead of
	 * ticking it.
	 */
	public boolean state2ChangePending = true;
	public boolean timerRunning = false;
	
	/**
	 * Last Dialog reported through onActorDone; the round is not counted as won while it is still
	 * busy.
	 */
	public Dialog pendingActor;
	/**
	 * Shots still outstanding: raised by createActor for some shot types, lowered by onActorDone.
	 */
	public int shotCount;
	
	/**
	 * Set 400 ms after entering phase 3 or 4; until then the result panel grows and shows no text.
	 */
	private boolean introDone;
	
	// splash screen layout
	int iconH;
	int pieceH;
	int headerH;
	int bannerH;
	int textH;
	int spacing;
	int textX;
	int iconW0;
	int iconW1;
	int logoW;
	int midW;
	int logoY;
	int piecesY;
	int textY;
	int bannerY;
	
	// splash screen swing animation
	int arcLen;
	/**
	 * Direction of travel of the tumbling pair, in the Rotor angle units where 100000 is a full
	 * turn.
	 */
	int arcAngle;
	int arcPeriod;
	/**
	 * Angle each half swing turns through; arcLen is that half swing's length in ticks.
	 */
	int arcSweep;
	int swingOffX;
	int swingOffY;
	/**
	 * Start point of the swing; drawScene moves away from it by speedX and speedY per full swing.
	 */
	int endOffX;
	int endOffY;
	int y0;
	int x0;
	int halfW;
	int chordLen;
	int speedX;
	int speedY;
	
	/**
	 * Pixels an inactive track must keep from each screen edge in checkTrack.
	 */
	private int edgeMargin = 10;
	
	public GameScene(TwinSpin game)
	{
		super(game);
		instance = this;
		// Square panel two thirds of the shorter side, with header and footer a sixth each and the
		// body the rest; 240x320 gives 160, headers 26, body 108.
		panelWidth = (Math.min(screenWidth, screenHeight) << 1) / 3;
		panelHeight = panelWidth;
		headerHeight = panelHeight / 6;
		bodyHeight = panelHeight - (headerHeight << 1);
		initHudMetrics();
	}
	
	private static void initHudMetrics()
	{
		// the world scale is derived from the width of image 15
		GameHelper.loadImage(15);
		GameConfig.baseTimer = 270000 / GameHelper.getImageWidth(15);
		GameHelper.unloadImage(15);
		// With image 15 at 90 pixels wide, baseTimer is 3000, giving counterX 30, counterMargin
		// 26, stackX 16, bottomMargin 6 and hudOffset 26.
		counterX = 90000 / GameConfig.baseTimer;
		counterMargin = 80000 / GameConfig.baseTimer;
		stackX = 50000 / GameConfig.baseTimer;
		bottomMargin = 20000 / GameConfig.baseTimer;
		hudOffset = 80000 / GameConfig.baseTimer;
	}
	
	public final void run()
	{
		try
		{
			// Resource 82 is read as a flat sequence, so reads must keep this order and these
			// widths; closeResource runs even when a read fails, and super.run goes on with
			// whatever values were already set.
			GameHelper.openResource(82);
			Level.cols = GameHelper.readByte();
			Level.rows = GameHelper.readByte();
			Level.seed = GameHelper.readShort();
			Level.totalTime = GameHelper.readLong();
			Dialog.flags = GameHelper.readInt();
			Dialog.width = GameHelper.readInt();
			Dialog.height = GameHelper.readInt();
			Dialog.kind = GameHelper.readByte();
			Dialog.bouncing = GameHelper.readFlag();
			Dialog.bounceForce = GameHelper.readInt();
			Dialog.timer = GameHelper.readByte();
			Dialog.loop = GameHelper.readFlag();
			Dialog.finish = GameHelper.readFlag();
			Dialog.stop = GameHelper.readFlag();
			Dialog.maxHp = GameHelper.readByte();
			Dialog.curHp = GameHelper.readByte();
			Dialog.killScore = GameHelper.readUShort();
			Dialog.shotScore = GameHelper.readUShort();
			Dialog.curSpeed = GameHelper.readInt();
			Dialog.maxSpeed = GameHelper.readInt();
			Dialog.accel = GameHelper.readInt();
			Dialog.decel = GameHelper.readInt();
		}
		catch(IOException err)
		{
			err.printStackTrace();
		}
		finally
		{
			GameHelper.closeResource();
		}
		super.run();
	}
	
	public final Sprite getCurrentActor()
	{
		return currentActor;
	}
	
	public final void setCurrentActor(Sprite actor)
	{
		currentActor = actor;
	}
	
	public final void initGameScreen()
	{
		super.initGameScreen();
		// These five images stay loaded until onEnterState releases them.
		GameHelper.loadImage(32);
		GameHelper.loadImage(69);
		GameHelper.loadImage(33);
		GameHelper.loadImage(55);
		GameHelper.loadImage(24);
		
		iconH = GameHelper.getImageHeight(33);
		pieceH = GameHelper.getImageHeight(32);
		headerH = iconH + pieceH + 8;
		bannerH = GameHelper.getImageHeight(24);
		textH = GameHelper.getFontHeight(Font.getDefaultFont());
		
		// Leftover height is split into four gaps; at height 320 with icon 40, piece 30, banner 50
		// and text 16, spacing is 44, so logoY 44, piecesY 92, textY 166 and bannerY 226.
		spacing = (screenHeight - (headerH + bannerH + textH)) / 4;
		
		iconW0 = GameHelper.getImageWidth(32);
		iconW1 = GameHelper.getImageWidth(69);
		// Pair width is the two piece widths summed, scaled by 112/115.
		midW = ((iconW0 + iconW1) * 0x70) / 0x73;
		logoW = GameHelper.getImageWidth(33);
		
		logoY = spacing;
		piecesY = logoY + iconH + 8;
		textY = piecesY + pieceH + spacing;
		bannerY = textY + textH + spacing;
		
		// pick a random swing until its total duration fits the splash step
		while (true)
		{
			arcAngle = GameHelper.nextRandom() % 100000;
			int quarter = arcAngle % 25000;
			// Rejects directions within 2000 units of a quarter-turn multiple, keeping the path
			// away from the screen axes.
			if (quarter >= 2000 && quarter <= 23000)
			{
				arcPeriod = GameHelper.nextRandom() % 3333 + 8333 - 1666;
				// Sweep is 50000 minus twice the direction, wrapped into one turn: direction 10000
				// gives 30000, direction 30000 gives 90000.
				arcSweep = (((25000 - arcAngle) << 1) + 100000) % 100000;
				// Ticks per half swing; a 30000 sweep with period 8000 gives 375.
				arcLen = Math.abs(arcSweep) * 100 / arcPeriod;
				y0 = piecesY + pieceH / 2;
				x0 = screenWidth / 2;
				halfW = midW / 2;
				chordLen = (Rotor.getCosFromAngle(arcSweep / 2) << 1) * halfW / 1000;
				speedX = Rotor.getSinFromAngle(arcAngle) * chordLen / 1000;
				speedY = Rotor.getCosFromAngle(arcAngle) * chordLen / 1000;
				
				// Pixel distance along each axis until the pair has left the screen in its
				// direction of travel.
				int distY = speedY > 0 ? screenHeight - y0 + pieceH / 2 : -y0 - pieceH / 2;
				int distX = speedX < 0 ? x0 - screenWidth - midW / 2 : x0 + midW / 2;
				
				int scrollSteps;
				if (speedY == 0)
				{
					// scrollSteps is twice the whole number of swings before leaving; when both
					// axes move, the nearer exit wins.
					scrollSteps = 2 * (distX / speedX);
				}
				else if (speedX == 0)
				{
					scrollSteps = 2 * (distY / speedY);
				}
				else
				{
					scrollSteps = 2 * Math.min(distX / speedX, distY / speedY);
				}
				
				// A pair that would leave within one swing still gets a full swing of two halves.
				if (scrollSteps == 0)
				{
					scrollSteps = 2;
				}
				
				// Total ticks of the animation; 375 per half swing over 8 halves gives 3000.
				int arcEnd = arcLen * scrollSteps;
				swingOffX = Rotor.getSinFromAngle(arcSweep / 2 + arcAngle - 25000) * halfW / 2 / 1000;
				swingOffY = Rotor.getCosFromAngle(arcSweep / 2 + arcAngle - 25000) * halfW / 2 / 1000;
				// The start is set half the travel back from the centre, so after arcEnd ticks the
				// pair arrives exactly at x0 and y0, where step 2 draws it at rest.
				endOffX = x0 - speedX * scrollSteps / 2;
				endOffY = y0 + speedY * scrollSteps / 2;
				
				// Only totals from 1500 to 5000 are kept, as step 1's duration; otherwise the loop
				// draws new random values.
				if (arcEnd <= 5000 && arcEnd >= 1500)
				{
					GameConfig.frameDurations[1] = arcEnd;
					return;
				}
			}
		}
	}
	
	public final void drawScene(Graphics g)
	{
		super.drawScene(g);
		String levelText = GameHelper.pickString(GameConfig.PARTNERSHIP_LABELS);
		textX = (screenWidth - GameHelper.getStringWidth(g.getFont(), levelText)) / 2;
		
		// lastKey is the splash step here, advanced by nextStateIndex.
		switch(lastKey)
		{
			case 0:
			{
				// Banner slides from the right edge to its centred spot over step 0; with width
				// 240 and bannerX 70, halfway gives 240 - 170/2 = 155. Pieces stay hidden since
				// lastKey is 0.
				int bannerX = centerX - (GameHelper.getImageWidth(24) >> 1);
				drawSplashScene(g, screenWidth + (bannerX - screenWidth) * tickCounter / GameConfig.frameDurations[lastKey], x0 - halfW / 2 - (midW >> 2), y0 - (pieceH >> 1), x0 + halfW / 2 + (midW >> 2) - iconW1, y0 - (pieceH >> 1), lastKey == 2);
				return;
			}
			case 1:
			{
				int cx, cy, ox, oy;
				
				// In the first half of each 2*arcLen cycle (cx,cy) is the pivot and the other
				// piece swings around it at radius halfW; in the second half the pivot swaps, so
				// the pair tumbles end over end along its path.
				if (tickCounter % (2 * arcLen) < arcLen)
				{
					int angle = 25000 + arcAngle - tickCounter % arcLen * arcSweep / arcLen + arcSweep / 2;
					cx = endOffX + swingOffX + speedX * (tickCounter / 2 / arcLen);
					cy = endOffY - swingOffY - speedY * (tickCounter / 2 / arcLen);
					ox = cx + Rotor.getSinFromAngle(angle) * halfW / 1000;
					oy = cy - Rotor.getCosFromAngle(angle) * halfW / 1000;
				}
				else
				{
					int angle = arcAngle - 25000 + tickCounter % arcLen * arcSweep / arcLen - arcSweep / 2;
					ox = endOffX - swingOffX + speedX + speedX * (tickCounter / 2 / arcLen);
					oy = endOffY + swingOffY - speedY - speedY * (tickCounter / 2 / arcLen);
					cx = ox + Rotor.getSinFromAngle(angle) * halfW / 1000;
					cy = oy - Rotor.getCosFromAngle(angle) * halfW / 1000;
				}
				
				// Direction decides which point gets image 32 on the left and which gets image 69.
				if (arcAngle > 25000)
				{
					drawSplashScene(g, centerX - (GameHelper.getImageWidth(24) >> 1), cx - (midW >> 2), cy - (pieceH >> 1), ox + (midW >> 2) - iconW1, oy - (pieceH >> 1), true);
					return;
				}
				drawSplashScene(g, centerX - (GameHelper.getImageWidth(24) >> 1), ox - (midW >> 2), oy - (pieceH >> 1), cx + (midW >> 2) - iconW1, cy - (pieceH >> 1), true);
				return;
			}
			case 2:
				// Step 2: pieces at rest on either side of x0, the end point of the step 1 path.
				drawSplashScene(g, centerX - (GameHelper.getImageWidth(24) >> 1), x0 - halfW / 2 - (midW >> 2), y0 - (pieceH >> 1), x0 + halfW / 2 + (midW >> 2) - iconW1, y0 - (pieceH >> 1), lastKey == 2);
				return;
			case 4:
			{
				// Step 4: flat colour, centred image 55 and a label at the bottom-right corner;
				// step 3 draws nothing beyond the base scene.
				String cornerText = GameHelper.pickString(GameConfig.COPYRIGHT_LABELS);
				GameHelper.setGraphicsColor(g, 6070788);
				g.fillRect(0, 0, getWidth(), getHeight());
				GameHelper.drawImageTransformed(g, 55, centerX - (GameHelper.getImageWidth(55) >> 1), centerY - (GameHelper.getImageHeight(55) >> 1), 0);
				int tw = GameHelper.getStringWidth(g.getFont(), cornerText);
				int th = GameHelper.getFontHeight(g.getFont());
				GameHelper.drawText(g, cornerText, screenWidth - tw, screenHeight - th, 0, 0, 0, 1);
				return;
			}
			case 5:
				GameConfig.drawBackground(g, 255, 255, 255);
				drawBackground(g);
				MenuRenderer.drawIcon(g);
				break;
			default:
				break;
		}
	}
	
	public final byte nextStateIndex()
	{
		boolean next = false;
		
		// Steps 0, 1, 2 and 4 last frameDurations[step] ms or end on any key; step 3 falls to
		// default and passes at once.
		switch(lastKey)
		{
			case 0:
			case 1:
			case 2:
			case 4:
				tickCounter += frameDelta;
				if (tickCounter < GameConfig.frameDurations[lastKey] && keysPressed == 0)
				{
					break;
				}
				next = true;
				break;
			case 5:
				// Step 5 waits for the sound choice: bit 0x20 turns music on, bit 0x40 turns it
				// off.
				if ((keysPressed & 0x20) != 0)
				{
					clearKeys();
					MenuRenderer.resetMenu();
					GameConfig.musicOn = true;
					next = true;
				}
				if ((keysPressed & 0x40) != 0)
				{
					clearKeys();
					MenuRenderer.resetMenu();
					GameConfig.musicOn = false;
					next = true;
				}
				break;
			default:
				next = true;
				break;
		}
		
		if (next)
		{
			tickCounter = 0;
			// Reaching step 5 opens the sound menu; moving past it returns 2 to leave the splash,
			// every other call returns 0.
			lastKey++;
			if (lastKey == 5)
			{
				showMessage(MenuRenderer.buildMenu(GameHelper.pickString(GameConfig.SOUND_LABELS), viewWidth, font));
				pushInput((byte)2);
			}
			else if (lastKey >= 5)
			{
				return 2;
			}
		}
		return 0;
	}
	
	private void drawSplashScene(Graphics g, int bannerX, int leftX, int leftY, int rightX, int rightY, boolean showPieces)
	{
		String levelText = GameHelper.pickString(GameConfig.PARTNERSHIP_LABELS);
		GameConfig.drawBackground(g, 255, 255, 255);
		// Logo drawn twice meeting at centerX, the right copy with transform 1.
		GameHelper.drawImageTransformed(g, 33, centerX - logoW, logoY, 0);
		GameHelper.drawImageTransformed(g, 33, centerX, logoY, 1);
		GameHelper.drawImageTransformed(g, 24, bannerX, bannerY, 0);
		GameHelper.drawText(g, levelText, textX, textY, 0, 0, 0, 0);
		
		if (showPieces)
		{
			GameHelper.drawImageTransformed(g, 32, leftX, leftY, 0);
			GameHelper.drawImageTransformed(g, 69, rightX, rightY, 0);
		}
	}
	
	public final void onEnterState()
	{
		super.onEnterState();
		// Releases the images initGameScreen loaded.
		GameHelper.unloadImage(32);
		GameHelper.unloadImage(69);
		GameHelper.unloadImage(33);
		GameHelper.unloadImage(55);
		GameHelper.unloadImage(24);
	}
	
	private void createTracks()
	{
		// Tracks are built once and kept; each holds the other as partner.
		if(trackLeft == null)
		{
			trackLeft = new Rotor(1);
			trackRight = new Rotor(0);
			trackLeft.partner = trackRight;
			trackRight.partner = trackLeft;
		}
	}
	
	public final void enterPlay()
	{
		super.enterPlay();
		createTracks();
		// Phase 1 is marked pending and updated at once, so the round is set up before the first
		// draw.
		state = 1;
		state2ChangePending = true;
		updateGameObjects();
	}
	
	private void initRoundState(int level)
	{
		// Out-of-range levels fall back to the first level.
		if(level < 0 || level >= Level.getCount())
		{
			level = 0;
		}
		
		keysTapped = 0;
		
		pendingActor = null;
		shotCount = 0;
		timeLeft = timeLimit;
		this.level = level;
		lives = 3;
		removeAllObjects();
		scene.loadLevel(level);
		roundScore = 0;
		scoreBonus = 0;
		clearActors();
		
		timerRunning = false;
		moveMode = 0;
	}
	
	public final boolean isRoundFinished()
	{
		// super.state is BaseScreen's own state, separate from this class's phase field.
		return super.state == 3 && shotCount <= 0;
	}
	
	private boolean isTimeUp()
	{
		// Either condition sends phase 2 to phase 4.
		return timeLeft <= 0L || lives == 0;
	}
	
	protected final void clearActors()
	{
		// The current actor is removed and deactivated before the base class drops the rest.
		if(currentActor != null)
		{
			removeObject(currentActor);
			currentActor.deactivate();
		}
		super.removeAllObjects();
	}
	
	public final Sprite createActor(int type)
	{
		Sprite actor = null;
		
		// Only the low byte picks the kind; an unlisted value throws below. Types 0, 1 and 51 need
		// createTracks to have run.
		switch(type & 0xFF)
		{
			// Type 0 makes the left track the active actor; type 1 makes the right one the actor
			// and the left passive; both tracks end up added either way.
			case 0:
				trackLeft.setActive(true);
				actor = trackLeft;
				addObject(trackRight);
				break;
			case 1:
				trackLeft.setActive(false);
				actor = trackRight;
				addObject(trackLeft);
				break;
			case 10:
			case 12:
			case 13:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 30:
				++shotCount;
				// fall through: these shots also count towards the round
			case 11:
			case 16:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			{
				Dialog shotActor = new Dialog();
				shotActor.setType(type);
				actor = shotActor;
				break;
			}
			case 40:
			case 41:
			{
				Bonus bonusActor = new Bonus();
				bonusActor.setType(type);
				actor = bonusActor;
				break;
			}
			case 50:
			case 52:
			case 53:
			case 54:
			case 55:
			{
				Scene itemActor = new Scene();
				itemActor.setType(type);
				actor = itemActor;
				break;
			}
			case 51:
			{
				// Type 51 adds both tracks as passive objects alongside a new Scene item.
				trackLeft.setActive(false);
				addObject(trackRight);
				addObject(trackLeft);
				Scene itemActor2 = new Scene();
				itemActor2.setType(type);
				actor = itemActor2;
				break;
			}
			default:
				break;
		}
		
		if(actor == null)
		{
			throw new RuntimeException(new StringBuffer().append("no type actor \'").append(type).append("\' defined").toString());
		}
		else
		{
			addObject(actor);
			return actor;
		}
	}
	
	public final void drawPlay(Graphics g)
	{
		if(menuMode != 0)
		{
			super.drawPlay(g);
			return;
		}
		switch(state)
		{
			case 1:
			{
				// For the first 2000 ms the level label crosses a black screen before play is
				// shown.
				long el = elapsedTime - time2;
				if (el < 2000L)
				{
					GameHelper.setGraphicsColor(g, 0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					
					String levelText = new StringBuffer().append(GameHelper.pickString(GameConfig.LEVEL_LABELS)).append(" ").append(level + 1).toString();
					long totalWidth = screenWidth + g.getFont().stringWidth(levelText);
					long offset;
					if (el < 500L)
					{
						// With total width = screen + text, startX moves from screenWidth to
						// centred and then to minus the text width: width 240 and text 60 give
						// total 300, so at 500 ms the offset is 150 and startX is 90 = (240-60)/2.
						offset = el * totalWidth / 2L / 500L;
					}
					else if (el < 1500L)
					{
						offset = totalWidth / 2L;
					}
					else
					{
						offset = (el - 500L - 1000L) * totalWidth / 2L / 500L + totalWidth / 2L;
					}
					int startX = screenWidth - (int)offset;
					int startY = screenHeight / 2;
					
					GameHelper.setGraphicsColor(g, 0xFFFFFF);
					GameHelper.drawText(g, levelText, startX, startY, 0xFF, 0xFF, 0xFF, 0);
					return;
				}
				super.drawPlay(g);
				// The wipe opens over 800 ms after the label, matching the 2800 ms switch to phase
				// 2.
				drawWipe(g, elapsedTime - time2 - 2000L, 800L);
				return;
			}
			case 2:
				super.drawPlay(g);
				return;
			case 3:
				super.drawPlay(g);
				drawResultPanel(g, false);
				// The wipe closes only in the last second of phase 3, when time and lives are both
				// used up and the level change follows.
				if (timeLeft <= 0L && lives <= 0)
				{
					drawWipe(g, 1000L - (elapsedTime - time2), 1000L);
					return;
				}
				break;
			case 4:
				super.drawPlay(g);
				drawResultPanel(g, true);
				// From 3000 to 4000 ms the wipe closes, ending as phase 4 switches at 4000 ms.
				if (elapsedTime >= time2 + 3000L)
				{
					drawWipe(g, 1000L - (elapsedTime - time2 - 3000L), 1000L);
					return;
				}
				break;
			case 5:
				drawScorePanel(g);
				break;
			default:
				break;
		}
	}
	
	private void drawScorePanel(Graphics g)
	{
		GameHelper.setGraphicsColor(g, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Black screen with a centred panel: yellow header, white body with score label and score,
		// yellow footer.
		int panelX = (screenWidth - panelWidth) / 2;
		int panelY = (screenHeight - panelHeight) / 2;
		GameHelper.setGraphicsColor(g, 0x00FFFF00);
		g.fillRect(panelX, panelY, panelWidth, headerHeight);
		GameHelper.drawCenteredText(g, GameHelper.pickString(GameConfig.WIN_MESSAGES), centerX, panelY + (headerHeight - GameHelper.getFontHeight(g.getFont())) / 2, 0, 0, 0, 0);
		GameHelper.setGraphicsColor(g, 0x00FFFFFF);
		g.fillRect(panelX, panelY + headerHeight, panelWidth, bodyHeight);
		GameHelper.drawCenteredText(g, GameHelper.pickString(GameConfig.SCORE_LABELS), centerX, panelY + headerHeight + 5, 0, 0, 0, 0);
		GameHelper.drawCenteredText(g, new StringBuffer().append("").append(score).toString(), centerX, panelY + headerHeight + GameHelper.getFontHeight(g.getFont()) + 10, 0, 0, 0, 0);
		GameHelper.setGraphicsColor(g, 0x00FFFF00);
		g.fillRect(panelX, panelY + headerHeight + bodyHeight, panelWidth, headerHeight);
	}
	
	private void drawResultPanel(Graphics g, boolean isFail)
	{
		int scale = 100;
		if(!introDone)
		{
			// Panel grows from 0 to full size over 400 ms; at 200 ms scale is 50 and width 40.
			scale = (int)(((elapsedTime - time2) * 100L) / 400L);
		}
		
		int gap = 10;
		int lineH = GameHelper.getFontHeight(g.getFont());
		int h1 = lineH + gap;
		int h2 = lineH + gap;
		int h3 = (lineH << 1) + 15;
		int totalH = h1 + h2 + h3;
		int panelX = (screenWidth - (80 * scale / 100)) / 2;
		int panelY = (screenHeight - (totalH * scale / 100)) / 2;
		GameHelper.setGraphicsColor(g, 0x000000);
		g.fillRect(panelX, panelY, (80 * scale / 100), (h1 * scale / 100));
		GameHelper.setGraphicsColor(g, 0x00FFFFFF);
		g.fillRect(panelX, panelY + (h1 * scale / 100), (80 * scale / 100), (h2 * scale / 100));
		GameHelper.setGraphicsColor(g, 0x000000);
		g.fillRect(panelX, panelY + (h1 * scale / 100) + (h2 * scale / 100), (80 * scale / 100), (h3 * scale / 100));
		
		if(introDone)
		{
			int y = panelY + 5;
			GameHelper.drawCenteredText(g, GameHelper.pickString(isFail ? GameConfig.LOSE_MESSAGES : GameConfig.SCORE_LABELS), centerX, y, 255, 255, 255, 0);
			y += lineH + 10;
			GameHelper.drawCenteredText(g, new StringBuffer().append("").append(score).toString(), centerX, y, 0, 0, 0, 0);
			y += lineH + 10;
			if(isFail)
			{
				// Matches the 300 taken from score on entering phase 4.
				GameHelper.drawCenteredText(g, "-300", centerX, y, 255, 255, 255, 0);
			}
			else
			{
				GameHelper.drawCenteredText(g, new StringBuffer().append("+").append(roundScore).toString(), centerX, y, 255, 255, 0, 0);
				y += lineH + 5;
				GameHelper.drawCenteredText(g, new StringBuffer().append("+").append(scoreBonus).toString(), centerX, y, 255, 0, 0, 0);
			}
		}
	}
	
	private void drawWipe(Graphics g, long cur, long total)
	{
		// cur 0 covers the whole screen, cur equal to total covers nothing; halfway leaves a
		// centred hole half the screen in each dimension.
		int w = (int)(cur * screenWidth / total);
		int h = (int)(cur * screenHeight / total);
		GameHelper.setGraphicsColor(g, 0x000000);
		drawBorders(g, (screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
	}
	
	// fills everything outside the given rectangle
	private static void drawBorders(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(0, 0, screenWidth, y);
		g.fillRect(0, y + h, screenWidth, screenHeight - y - h);
		// Side strips span only the hole's height so the four rectangles do not overlap.
		g.fillRect(0, y, x, h);
		g.fillRect(x + w, y, screenWidth - x - w, h);
	}
	
	public final void drawOverlay(Graphics g)
	{
		drawStackIcons(g);
		drawTimerBar(g);
		drawShotCount(g);
	}
	
	private void drawShotCount(Graphics g)
	{
		int iw = GameHelper.getImageWidth(34);
		int ih = GameHelper.getImageHeight(34);
		int x = counterX;
		int y = screenHeight - counterMargin - bottomMargin - ih;
		// Count is centred over icon 34, just above the life icons.
		GameHelper.drawImageTransformed(g, 34, x - (iw >> 1), y - (ih >> 1), 0);
		String numStr = new StringBuffer().append("").append(shotCount).toString();
		int tw = GameHelper.getStringWidth(g.getFont(), numStr);
		int th = GameHelper.getFontHeight(g.getFont());
		GameHelper.drawText(g, numStr, x - (tw >> 1) + 1, y - (th >> 1), 0, 0, 0, 2);
	}
	
	private void drawStackIcons(Graphics g)
	{
		int iw = GameHelper.getImageWidth(35);
		int ih = GameHelper.getImageHeight(35);
		int x = stackX;
		int y = screenHeight - bottomMargin - ih;
		// One icon per remaining life, each one icon width further right.
		for(int i = 0; i < lives; ++i)
		{
			GameHelper.drawImageTransformed(g, 35, x - (iw >> 1), y - (ih >> 1), 0);
			x += iw;
		}
	}
	
	private void drawTimerBar(Graphics g)
	{
		// blink the empty bar while the round-failed screen is shown
		if(state == 4 && timeLeft <= 0L && (elapsedTime % 500L) >= 250L)
		{
			return;
		}
		
		int h0 = 5;
		int off = hudOffset;
		int iw = GameHelper.getImageWidth(54);
		int ih = GameHelper.getImageHeight(54);
		GameHelper.drawImageTransformed(g, 54, off - (iw >> 1), off - (ih >> 1), 0);
		// Bar spans from the icon's right edge to hudOffset from the screen's right edge.
		int left = off + (iw >> 1);
		int top = off - (ih >> 1);
		int w = screenWidth - hudOffset - left;
		
		GameHelper.setGraphicsColor(g, 0x00FF0000);
		g.fillRect(left, top, w, h0);
		
		long rem = timeLeft;
		// Yellow fill shrinks with time left: w 200 and 15000 of 30000 ms give fillW 99.
		int fillW = (int)((w - 2) * rem / timeLimit);
		
		GameHelper.setGraphicsColor(g, 0x00FFFF00);
		g.fillRect(left, top, fillW, h0);
		
		GameHelper.setGraphicsColor(g, 0x00000000);
		g.drawRect(left, top, w, h0);
	}
	
	public final byte updateGameObjects()
	{
		// A pending request switches the phase and stops music before the entry actions run.
		if(state2 != 0)
		{
			GameHelper.stopMusic();
			state = state2;
			state2ChangePending = true;
			state2 = 0;
		}
		
		if(state2ChangePending)
		{
			keysTapped = 0;
			// time2 marks the phase start for every delay below.
			time2 = elapsedTime;
			switch(state)
			{
				case 1:
					initRoundState(level);
					super.updateGameObjects();
					break;
				case 2:
					timeLeft = timeLimit;
					moveMode = 2;
					break;
				case 3:
					// Phase 3 entry: win music and zeroed round tallies for the result panel.
					GameHelper.loadResource(77);
					GameHelper.playMusic(77, false);
					roundScore = 0;
					scoreBonus = 0;
					introDone = false;
					break;
				case 4:
					GameHelper.loadResource(78);
					GameHelper.playMusic(78, false);
					score -= 300;
					introDone = false;
					break;
				case 5:
					GameHelper.loadResource(76);
					GameHelper.playMusic(76, false);
					pushInput((byte)1);
					insertScore(score);
					// Clearing savedLevel drops any saved game, so canGoBack turns false.
					savedLevel = -1;
					GameHelper.saveRecord();
					break;
				default:
					break;
			}
			state2ChangePending = false;
		}
		else
		{
			state2 = 0;
			switch(state)
			{
				case 1:
					super.updateGameObjects();
					// 2800 ms is the 2000 ms label plus the 800 ms wipe.
					if(elapsedTime > time2 + 2800L)
					{
						state2 = 2;
					}
					break;
				case 2:
					scrollSpeed = 300;
					super.updateGameObjects();
					if(isRoundFinished())
					{
						// The round ends only once the last reported shot's Dialog is no longer
						// busy.
						if(pendingActor == null || !pendingActor.isBusy())
						{
							state2 = 3;
						}
					}
					else
					{
						if(isTimeUp())
						{
							state2 = 4;
						}
						else if(timerRunning)
						{
							timeLeft -= frameDelta;
						}
					}
					break;
				case 3:
					if(!introDone)
					{
						if(elapsedTime >= time2 + 400L)
						{
							introDone = true;
						}
					}
					else if(timeLeft > 0L)
					{
						// convert the remaining time into points
						long dt = frameDelta * 10;
						// Time drains ten times faster than real time, capped at what is left.
						if(dt > timeLeft)
						{
							dt = timeLeft;
						}
						
						// Each full timer is worth at most 300 points: frameDelta 50 drains 500
						// ms, adding 500*300/30000 = 5.
						int add = (int)(dt * 10L * 30L / timeLimit);
						roundScore += add;
						score += add;
						timeLeft -= dt;
						if(timeLeft <= 0L)
						{
							// Restamp so the life bonus starts a second after draining ends.
							time2 = elapsedTime;
						}
					}
					else if(lives > 0)
					{
						if(elapsedTime > time2 + 1000L)
						{
							time2 = elapsedTime;
							// Each second one spare life becomes 100 bonus points.
							scoreBonus += 100;
							score += 100;
							--lives;
						}
					}
					else if(elapsedTime > time2 + 1000L)
					{
						// After one more second the next level starts, or phase 5 follows the last
						// level.
						++level;
						if(level >= Level.getCount())
						{
							state2 = 5;
						}
						else
						{
							state2 = 1;
						}
					}
					break;
				case 4:
					if(!introDone)
					{
						if(elapsedTime >= time2 + 400L)
						{
							introDone = true;
						}
					}
					else if(elapsedTime > time2 + 4000L)
					{
						// Level is unchanged, so phase 1 replays the failed level.
						state2 = 1;
					}
					break;
				case 5:
					if(elapsedTime > time2 + 1000L)
					{
						// After a one-second guard, key bit 0x10 leaves play by returning 2.
						if((keysPressed & 0x10) != 0)
						{
							clearKeys();
							return 2;
						}
					}
					break;
				default:
					break;
			}
		}
		return 0;
	}
	
	public final void onActorDone(Dialog actor)
	{
		// Recording the actor lets phase 2 wait for it to finish before declaring the round won.
		--shotCount;
		pendingActor = actor;
	}
	
	public final void enterLevelSelect()
	{
		super.enterLevelSelect();
		GameHelper.loadImage(47);
		GameHelper.loadImage(51);
		GameHelper.loadImage(75);
		GameHelper.loadImage(71);
		createTracks();
		removeAllObjects();
		moveMode = 0;
		Sprite actor = createActor(1);
		updateCamera();
		// World positions are screen pixels times GameConfig.baseTimer; the actor is centred for
		// updateCamera, then taken out of the object list and moved to the bottom.
		actor.setPosition(screenWidth * GameConfig.baseTimer / 2, screenHeight * GameConfig.baseTimer / 2);
		removeObject(actor);
		actor.deactivate();
		super.removeAllObjects();
		actor.setPosition(screenWidth * GameConfig.baseTimer / 2, screenHeight * GameConfig.baseTimer - actor.height);
	}
	
	public final void drawMenu(Graphics g)
	{
		super.drawMenu(g);
		Enumeration enumActors = objects.elements();
		while(enumActors.hasMoreElements())
		{
			Sprite a = (Sprite)enumActors.nextElement();
			a.renderAnimation(g, elapsedTime, frameDelta);
		}
	}
	
	public final byte updateMenu()
	{
		updateObjects(elapsedTime, frameDelta);
		// When trackRight.active2 is set, trackLeft is tested, otherwise trackRight; on a hit the
		// tested track is adjusted and the other ticks.
		if (trackRight.active2)
		{
			if (checkTrack(trackLeft) >= 0)
			{
				trackLeft.adjustPosition(frameDelta, 0, 0);
				trackRight.onTick(elapsedTime);
			}
		}
		else if (checkTrack(trackRight) >= 0)
		{
			trackRight.adjustPosition(frameDelta, 0, 0);
			trackLeft.onTick(elapsedTime);
		}
		return super.updateMenu();
	}
	
	public final int checkTrack(Rotor track)
	{
		// In base state 2 an inactive track hits (0) when it comes within edgeMargin of a screen
		// edge, else -1; otherwise the background tile test decides.
		if(super.state == 2)
		{
			if(!track.active2)
			{
				if(toScreenX(track.getLeft()) < edgeMargin || toScreenX(track.getRight()) > screenWidth - edgeMargin)
				{
					return 0;
				}
				if(toScreenY(track.getTop()) < edgeMargin || toScreenY(track.getBottom()) > screenHeight - edgeMargin)
				{
					return 0;
				}
			}
			return -1;
		}
		return Background.getInstance().getCollidingTile(track);
	}
	
	public final void exitLevelSelect()
	{
		super.exitLevelSelect();
		GameHelper.unloadImage(47);
		GameHelper.unloadImage(51);
		GameHelper.unloadImage(75);
		GameHelper.unloadImage(71);
	}
	
	public final void addTime()
	{
		// Adds a quarter of the limit, capped: 25000 plus 7500 becomes 30000.
		timeLeft += timeLimit / 4L;
		if(timeLeft > timeLimit)
		{
			timeLeft = timeLimit;
		}
	}
	
	public static int interpolate(long time, long duration, int from, int to)
	{
		if (duration == 0L)
		{
			return from;
		}
		
		// The phase makes one full turn a duration. At time = duration / 4 the angle is 25000 + 25000 =
		// 50000, halfway between to and from.
		int angle = (int)(time * 100000L / duration) % 100000 + 25000;
		// With sine in -1000..1000 the result runs to at time 0, from at half the duration: from
		// 0, to 100, duration 1000 give 100, 50 and 0 at 0, 250 and 500.
		return (int)((Rotor.getSinFromAngle(angle) + 1000L) * (to - from) / 2000L) + from;
	}
	
	public final void exitPlay()
	{
		// Leaving play once the timer has moved from full costs 300 points.
		if(state == 2 && timeLeft != timeLimit)
		{
			score -= 300;
		}
		// Progress is saved unless the game is finished.
		if (state != 5)
		{
			saveProgress();
		}
		super.exitPlay();
	}
	
	private void saveProgress()
	{
		savedLevel = level;
		savedScore = score;
		// After a successful save the record is read back.
		if (GameHelper.saveRecord())
		{
			GameHelper.loadRecord();
		}
	}
	
	private void loadProgress()
	{
		GameHelper.loadRecord();
		level = savedLevel;
		score = savedScore;
	}
	
	public final void onBack()
	{
		// A new game starts from the first level with no score.
		score = 0;
		level = 0;
	}
	
	public final void onConfirm()
	{
		loadProgress();
	}
	
	public final boolean canGoBack()
	{
		// True only while a saved game exists.
		return savedLevel != -1;
	}
	
	public final String[] buildMainItems()
	{
		return super.buildMainItems();
	}
	
	public final String getLevelTitle()
	{
		if (state == 2 && timeLeft != timeLimit)
		{
			// the penalty text holds "100" as a placeholder for the amount
			String text = GameHelper.pickString(GameConfig.QUIT_PENALTY_TEXTS);
			// The first "100" in the text is swapped for "300", the amount exitPlay takes.
			int idx = text.indexOf("100");
			String amount = "000300".substring("000300".length() - 3);
			String msg = new StringBuffer().append(text.substring(0, idx)).append(amount).append(text.substring(idx + 3)).toString();
			return new StringBuffer().append(super.getLevelTitle()).append(" ").append(msg).toString();
		}
		return super.getLevelTitle();
	}
	
	public final void rebuildMenus()
	{
		super.rebuildMenus();
		// The saved-game entry is hidden when nothing is saved.
		quitItems[1] = savedLevel == -1 ? null : GameHelper.pickString(GameConfig.SAVED_GAME_LABELS);
	}
}
