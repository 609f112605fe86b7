import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScene extends Scene
{
	/**
	 * Round length in ms, compared against frameTime steps. It is used as a divisor, so it must
	 * not be zero.
	 */
	public static long timeLimit = 30000L;
	
	public static int hudOffset;
	public static int counterX;
	public static int counterMargin;
	public static int stackX;
	public static int bottomMargin;
	
	private static int panelWidth;
	private static int panelHeight;
	private static int headerHeight;
	private static int bodyHeight;
	
	public static GameScene instance;
	
	private Track trackLeft;
	private Track trackRight;
	private Actor currentActor;
	
	public int scoreBonus;
	public int roundScore;
	
	public long timeLeft;
	public long time2;
	public int state;
	public int state2;
	public boolean state2ChangePending = true;
	public boolean timerRunning = false;
	
	public ShotActor pendingActor;
	public int shotCount;
	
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
	int arcAngle;
	int arcPeriod;
	int arcSweep;
	int swingOffX;
	int swingOffY;
	int endOffX;
	int endOffY;
	int y0;
	int x0;
	int halfW;
	int chordLen;
	int speedX;
	int speedY;
	
	private int edgeMargin = 10;
	
	public GameScene(TwinSpin game)
	{
		super(game);
		instance = this;
		// Square panel two thirds of the shorter side. 240x320 gives 160, with a 26 px header and
		// footer and a 108 px body.
		panelWidth = (Math.min(screenWidth, screenHeight) << 1) / 3;
		panelHeight = panelWidth;
		headerHeight = panelHeight / 6;
		bodyHeight = panelHeight - (headerHeight << 1);
		initHudMetrics();
	}
	
	private static void initHudMetrics()
	{
		// the world scale is derived from the width of image 15
		Gfx.loadImage(15);
		// The world scale is inversely proportional to the width of image 15, so the HUD metrics
		// below end up proportional to that width. For width 90, timeScale is 3000, counterX is
		// 30, counterMargin 26, stackX 16, bottomMargin 6 and hudOffset 26. A zero width would
		// divide by zero.
		Config.timeScale = 270000 / Gfx.imageWidth(15);
		Gfx.unloadImage(15);
		counterX = 90000 / Config.timeScale;
		counterMargin = 80000 / Config.timeScale;
		stackX = 50000 / Config.timeScale;
		bottomMargin = 20000 / Config.timeScale;
		hudOffset = 80000 / Config.timeScale;
	}
	
	public final void run()
	{
		try
		{
			// The fields are read in this fixed order and must match the layout of resource 82. On
			// an IOException, the fields read so far keep their new values and the rest stay as
			// they were. The resource is still closed and super.run() still runs.
			Gfx.openResource(82);
			Levels.cols = Gfx.readByte();
			Levels.rows = Gfx.readByte();
			Levels.seed = Gfx.readShort();
			Levels.totalTime = Gfx.readLong();
			ShotActor.flags = Gfx.readInt();
			ShotActor.width = Gfx.readInt();
			ShotActor.height = Gfx.readInt();
			ShotActor.kind = Gfx.readByte();
			ShotActor.bouncing = Gfx.readFlag();
			ShotActor.bounceForce = Gfx.readInt();
			ShotActor.timer = Gfx.readByte();
			ShotActor.loop = Gfx.readFlag();
			ShotActor.finish = Gfx.readFlag();
			ShotActor.stop = Gfx.readFlag();
			ShotActor.maxHp = Gfx.readByte();
			ShotActor.curHp = Gfx.readByte();
			ShotActor.killScore = Gfx.readUShort();
			ShotActor.shotScore = Gfx.readUShort();
			ShotActor.curSpeed = Gfx.readInt();
			ShotActor.maxSpeed = Gfx.readInt();
			ShotActor.accel = Gfx.readInt();
			ShotActor.decel = Gfx.readInt();
		}
		catch(IOException err)
		{
			err.printStackTrace();
		}
		finally
		{
			Gfx.closeResource();
		}
		super.run();
	}
	
	public final Actor getCurrentActor()
	{
		return currentActor;
	}
	
	public final void setCurrentActor(Actor actor)
	{
		currentActor = actor;
	}
	
	public final void initSplash()
	{
		super.initSplash();
		Gfx.loadImage(32);
		Gfx.loadImage(70);
		Gfx.loadImage(33);
		Gfx.loadImage(56);
		Gfx.loadImage(24);
		
		iconH = Gfx.imageHeight(33);
		pieceH = Gfx.imageHeight(32);
		headerH = iconH + pieceH + 8;
		bannerH = Gfx.imageHeight(24);
		textH = Gfx.fontHeight(Font.getDefaultFont());
		
		// Splits the free height into four equal gaps, above the logo, below the pieces, below the
		// text and below the banner. headerH already includes the 8 px between logo and pieces.
		spacing = (screenHeight - (headerH + bannerH + textH)) / 4;
		
		iconW0 = Gfx.imageWidth(32);
		iconW1 = Gfx.imageWidth(70);
		// About 97% of the two widths combined: 50 + 50 gives 100 * 112 / 115 = 97.
		midW = ((iconW0 + iconW1) * 0x70) / 0x73;
		logoW = Gfx.imageWidth(33);
		
		logoY = spacing;
		piecesY = logoY + iconH + 8;
		textY = piecesY + pieceH + spacing;
		bannerY = textY + textH + spacing;
		
		// pick a random swing until its total duration fits the splash step
		while (true)
		{
			// Angles here run 0 to 99999 per full turn, with 25000 a quarter, and Track.sin and
			// Track.cos results are divided by 1000, so they are used as values scaled by 1000.
			// The loop only ends through the return below; each failed try draws new random
			// values.
			arcAngle = Gfx.random() % 100000;
			int quarter = arcAngle % 25000;
			// Rejects directions within 2000 of a multiple of 25000, which keeps speedX and speedY
			// away from near-zero values that would make the step counts below very large.
			if (quarter >= 2000 && quarter <= 23000)
			{
				arcPeriod = Gfx.random() % 3333 + 8333 - 1666;
				// Wraps the sweep into 0..99999. For example, arcAngle 10000 gives (30000 +
				// 100000) % 100000 = 30000, and with arcPeriod 8000 arcLen is 30000 * 100 / 8000 =
				// 375 ms per swing.
				arcSweep = (((25000 - arcAngle) << 1) + 100000) % 100000;
				arcLen = Math.abs(arcSweep) * 100 / arcPeriod;
				y0 = piecesY + pieceH / 2;
				x0 = screenWidth / 2;
				halfW = midW / 2;
				chordLen = (Track.cos(arcSweep / 2) << 1) * halfW / 1000;
				speedX = Track.sin(arcAngle) * chordLen / 1000;
				speedY = Track.cos(arcAngle) * chordLen / 1000;
				
				int distY = speedY > 0 ? screenHeight - y0 + pieceH / 2 : -y0 - pieceH / 2;
				int distX = speedX < 0 ? x0 - screenWidth - midW / 2 : x0 + midW / 2;
				
				int scrollSteps;
				if (speedY == 0)
				{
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
				
				if (scrollSteps == 0)
				{
					// Uses at least one full back-and-forth when the pieces start too near the
					// edge for a whole step.
					scrollSteps = 2;
				}
				
				int arcEnd = arcLen * scrollSteps;
				swingOffX = Track.sin(arcSweep / 2 + arcAngle - 25000) * halfW / 2 / 1000;
				swingOffY = Track.cos(arcSweep / 2 + arcAngle - 25000) * halfW / 2 / 1000;
				endOffX = x0 - speedX * scrollSteps / 2;
				endOffY = y0 + speedY * scrollSteps / 2;
				
				// Accepts only a total swing time of 1500 to 5000 ms, which becomes the duration
				// of splash step 1.
				if (arcEnd <= 5000 && arcEnd >= 1500)
				{
					Config.stateDurations[1] = arcEnd;
					return;
				}
			}
		}
	}
	
	public final void paintSplash(Graphics g)
	{
		super.paintSplash(g);
		String levelText = Gfx.getText(Config.TEXT_SPLASH);
		textX = (screenWidth - Gfx.textWidth(g.getFont(), levelText)) / 2;
		
		switch(subState)
		{
			case 0:
			{
				int bannerX = screenMidX - (Gfx.imageWidth(24) >> 1);
				// The banner slides from the right edge to its centred x over the step's duration.
				// The pieces stay hidden because subState is 0 here.
				drawSplashScene(g, screenWidth + (bannerX - screenWidth) * subStateTime / Config.stateDurations[subState], x0 - halfW / 2 - (midW >> 2), y0 - (pieceH >> 1), x0 + halfW / 2 + (midW >> 2) - iconW1, y0 - (pieceH >> 1), subState == 2);
				return;
			}
			case 1:
			{
				int cx, cy, ox, oy;
				
				// Every arcLen ms the pivot switches between the two pieces. The offset advances
				// by one speed step per 2 * arcLen ms.
				if (subStateTime % (2 * arcLen) < arcLen)
				{
					int angle = 25000 + arcAngle - subStateTime % arcLen * arcSweep / arcLen + arcSweep / 2;
					cx = endOffX + swingOffX + speedX * (subStateTime / 2 / arcLen);
					cy = endOffY - swingOffY - speedY * (subStateTime / 2 / arcLen);
					ox = cx + Track.sin(angle) * halfW / 1000;
					oy = cy - Track.cos(angle) * halfW / 1000;
				}
				else
				{
					int angle = arcAngle - 25000 + subStateTime % arcLen * arcSweep / arcLen - arcSweep / 2;
					ox = endOffX - swingOffX + speedX + speedX * (subStateTime / 2 / arcLen);
					oy = endOffY + swingOffY - speedY - speedY * (subStateTime / 2 / arcLen);
					cx = ox + Track.sin(angle) * halfW / 1000;
					cy = oy - Track.cos(angle) * halfW / 1000;
				}
				
				if (arcAngle > 25000)
				{
					drawSplashScene(g, screenMidX - (Gfx.imageWidth(24) >> 1), cx - (midW >> 2), cy - (pieceH >> 1), ox + (midW >> 2) - iconW1, oy - (pieceH >> 1), true);
					return;
				}
				drawSplashScene(g, screenMidX - (Gfx.imageWidth(24) >> 1), ox - (midW >> 2), oy - (pieceH >> 1), cx + (midW >> 2) - iconW1, cy - (pieceH >> 1), true);
				return;
			}
			case 2:
				drawSplashScene(g, screenMidX - (Gfx.imageWidth(24) >> 1), x0 - halfW / 2 - (midW >> 2), y0 - (pieceH >> 1), x0 + halfW / 2 + (midW >> 2) - iconW1, y0 - (pieceH >> 1), subState == 2);
				return;
			case 4:
			{
				String cornerText = Gfx.getText(Config.TEXT_CORNER);
				Gfx.setColor(g, 6070788);
				g.fillRect(0, 0, getWidth(), getHeight());
				Gfx.drawImage(g, 56, screenMidX - (Gfx.imageWidth(56) >> 1), screenMidY - (Gfx.imageHeight(56) >> 1), 0);
				int tw = Gfx.textWidth(g.getFont(), cornerText);
				int th = Gfx.fontHeight(g.getFont());
				Gfx.drawText(g, cornerText, screenWidth - tw, screenHeight - th, 0, 0, 0, 1);
				return;
			}
			case 5:
				Config.clearScreen(g, 255, 255, 255);
				paintPlayfield(g);
				Menu.paint(g);
				break;
			default:
				break;
		}
	}
	
	public final byte updateSplash()
	{
		boolean next = false;
		
		switch(subState)
		{
			case 0:
			case 1:
			case 2:
			case 4:
				subStateTime += frameTime;
				// Any key skips the current splash step. Step 3 falls to default and passes in a
				// single frame.
				if (subStateTime < Config.stateDurations[subState] && keys == 0)
				{
					break;
				}
				next = true;
				break;
			case 5:
				// 0x20 turns sound on and 0x40 turns it off. Either one closes the prompt and ends
				// the splash.
				if ((keys & 0x20) != 0)
				{
					clearKeys();
					Menu.close();
					Config.soundOn = true;
					next = true;
				}
				if ((keys & 0x40) != 0)
				{
					clearKeys();
					Menu.close();
					Config.soundOn = false;
					next = true;
				}
				break;
			default:
				next = true;
				break;
		}
		
		if (next)
		{
			subStateTime = 0;
			subState++;
			if (subState == 5)
			{
				showPopup(Menu.create(Gfx.getText(Config.TEXT_SOUND_PROMPT), menuFont, yesNoLabels));
				setMenuMode((byte)2);
			}
			else if (subState >= 5)
			{
				return 2;
			}
		}
		return 0;
	}
	
	private void drawSplashScene(Graphics g, int bannerX, int leftX, int leftY, int rightX, int rightY, boolean showPieces)
	{
		String levelText = Gfx.getText(Config.TEXT_SPLASH);
		Config.clearScreen(g, 255, 255, 255);
		Gfx.drawImage(g, 33, screenMidX - logoW, logoY, 0);
		Gfx.drawImage(g, 33, screenMidX, logoY, 1);
		Gfx.drawImage(g, 24, bannerX, bannerY, 0);
		Gfx.drawText(g, levelText, textX, textY, 0, 0, 0, 0);
		
		if (showPieces)
		{
			Gfx.drawImage(g, 32, leftX, leftY, 0);
			Gfx.drawImage(g, 70, rightX, rightY, 0);
		}
	}
	
	public final void unloadSplash()
	{
		super.unloadSplash();
		Gfx.unloadImage(32);
		Gfx.unloadImage(70);
		Gfx.unloadImage(33);
		Gfx.unloadImage(56);
		Gfx.unloadImage(24);
	}
	
	private void createTracks()
	{
		if(trackLeft == null)
		{
			// Tracks are created once, paired with each other, and reused across rounds.
			trackLeft = new Track(1);
			trackRight = new Track(0);
			trackLeft.pair = trackRight;
			trackRight.pair = trackLeft;
		}
	}
	
	public final void onEnter()
	{
		super.onEnter();
		createTracks();
		state = 1;
		state2ChangePending = true;
		updateState();
	}
	
	private void initRoundState(int level)
	{
		// An out-of-range level falls back to 0.
		if(level < 0 || level >= Levels.count())
		{
			level = 0;
		}
		
		lastKey = 0;
		
		pendingActor = null;
		shotCount = 0;
		timeLeft = timeLimit;
		this.level = level;
		// Each round starts with 3 stack items. Reaching 0 fails the round, and any left at the
		// end pay a bonus.
		stack = 3;
		resetWorld();
		mapView.setLevel(level);
		roundScore = 0;
		scoreBonus = 0;
		clearActors();
		
		timerRunning = false;
		nextPlayState = 0;
	}
	
	public final boolean isRoundFinished()
	{
		// Uses <= 0 so the check still holds if onActorDone decrements more often than createActor
		// increments.
		return playState == 3 && shotCount <= 0;
	}
	
	private boolean isTimeUp()
	{
		return timeLeft <= 0L || stack == 0;
	}
	
	protected final void clearActors()
	{
		if(currentActor != null)
		{
			removeActor(currentActor);
			disposeActor(currentActor);
		}
		super.clearActors();
	}
	
	public final Actor createActor(int type)
	{
		Actor actor = null;
		
		// Only the low byte selects the actor kind; init still receives the full type. Any
		// unlisted kind throws.
		switch(type & 0xFF)
		{
			// Both tracks end up in the actor list; only the returned one is the requested track.
			case 0:
				trackLeft.setActive(true);
				actor = trackLeft;
				addActor(trackRight);
				break;
			case 1:
				trackLeft.setActive(false);
				actor = trackRight;
				addActor(trackLeft);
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
				ShotActor shotActor = new ShotActor();
				shotActor.init(type);
				actor = shotActor;
				break;
			}
			case 40:
			case 41:
			{
				BonusActor bonusActor = new BonusActor();
				bonusActor.init(type);
				actor = bonusActor;
				break;
			}
			case 50:
			case 52:
			case 53:
			case 54:
			case 55:
			{
				ItemActor itemActor = new ItemActor();
				itemActor.init(type);
				actor = itemActor;
				break;
			}
			case 51:
			{
				trackLeft.setActive(false);
				addActor(trackRight);
				addActor(trackLeft);
				ItemActor itemActor2 = new ItemActor();
				itemActor2.init(type);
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
			addActor(actor);
			return actor;
		}
	}
	
	public final void paintState(Graphics g)
	{
		if(transition != 0)
		{
			super.paintState(g);
			return;
		}
		switch(state)
		{
			case 1:
			{
				// The level caption slides in during the first 500 ms, holds until 1500 ms and
				// slides out by 2000 ms. With totalWidth 300 the offset at 250 ms is 75. After
				// that the wipe opens over 800 ms, ending at 2800 ms, when updateState moves to
				// state 2.
				long el = time - time2;
				if (el < 2000L)
				{
					Gfx.setColor(g, 0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					
					String levelText = new StringBuffer().append(Gfx.getText(Config.TEXT_LEVEL)).append(" ").append(level + 1).toString();
					long totalWidth = screenWidth + g.getFont().stringWidth(levelText);
					long offset;
					if (el < 500L)
					{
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
					
					Gfx.setColor(g, 0xFFFFFF);
					Gfx.drawText(g, levelText, startX, startY, 0xFF, 0xFF, 0xFF, 0);
					return;
				}
				super.paintState(g);
				drawWipe(g, time - time2 - 2000L, 800L);
				return;
			}
			case 2:
				super.paintState(g);
				return;
			case 3:
				super.paintState(g);
				drawResultPanel(g, false);
				if (timeLeft <= 0L && stack <= 0)
				{
					drawWipe(g, 1000L - (time - time2), 1000L);
					return;
				}
				break;
			case 4:
				super.paintState(g);
				drawResultPanel(g, true);
				if (time >= time2 + 3000L)
				{
					drawWipe(g, 1000L - (time - time2 - 3000L), 1000L);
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
		Gfx.setColor(g, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int panelX = (screenWidth - panelWidth) / 2;
		int panelY = (screenHeight - panelHeight) / 2;
		Gfx.setColor(g, 0x00FFFF00);
		g.fillRect(panelX, panelY, panelWidth, headerHeight);
		Gfx.drawTextCentered(g, Gfx.getText(Config.TEXT_FINAL_TITLE), screenMidX, panelY + (headerHeight - Gfx.fontHeight(g.getFont())) / 2, 0, 0, 0, 0);
		Gfx.setColor(g, 0x00FFFFFF);
		g.fillRect(panelX, panelY + headerHeight, panelWidth, bodyHeight);
		Gfx.drawTextCentered(g, Gfx.getText(Config.TEXT_SCORE), screenMidX, panelY + headerHeight + 5, 0, 0, 0, 0);
		Gfx.drawTextCentered(g, new StringBuffer().append("").append(score).toString(), screenMidX, panelY + headerHeight + Gfx.fontHeight(g.getFont()) + 10, 0, 0, 0, 0);
		Gfx.setColor(g, 0x00FFFF00);
		g.fillRect(panelX, panelY + headerHeight + bodyHeight, panelWidth, headerHeight);
	}
	
	private void drawResultPanel(Graphics g, boolean isFail)
	{
		int scale = 100;
		if(!introDone)
		{
			// The panel grows from nothing to full size over 400 ms, the same time after which
			// updateState sets introDone. At 200 ms the scale is 50.
			scale = (int)(((time - time2) * 100L) / 400L);
		}
		
		int gap = 10;
		int lineH = Gfx.fontHeight(g.getFont());
		int h1 = lineH + gap;
		int h2 = lineH + gap;
		int h3 = (lineH << 1) + 15;
		int totalH = h1 + h2 + h3;
		int panelX = (screenWidth - (80 * scale / 100)) / 2;
		int panelY = (screenHeight - (totalH * scale / 100)) / 2;
		Gfx.setColor(g, 0x000000);
		g.fillRect(panelX, panelY, (80 * scale / 100), (h1 * scale / 100));
		Gfx.setColor(g, 0x00FFFFFF);
		g.fillRect(panelX, panelY + (h1 * scale / 100), (80 * scale / 100), (h2 * scale / 100));
		Gfx.setColor(g, 0x000000);
		g.fillRect(panelX, panelY + (h1 * scale / 100) + (h2 * scale / 100), (80 * scale / 100), (h3 * scale / 100));
		
		if(introDone)
		{
			int y = panelY + 5;
			Gfx.drawTextCentered(g, Gfx.getText(isFail ? Config.TEXT_FAILED : Config.TEXT_SCORE), screenMidX, y, 255, 255, 255, 0);
			y += lineH + 10;
			Gfx.drawTextCentered(g, new StringBuffer().append("").append(score).toString(), screenMidX, y, 0, 0, 0, 0);
			y += lineH + 10;
			if(isFail)
			{
				Gfx.drawTextCentered(g, "-300", screenMidX, y, 255, 255, 255, 0);
			}
			else
			{
				Gfx.drawTextCentered(g, new StringBuffer().append("+").append(roundScore).toString(), screenMidX, y, 255, 255, 0, 0);
				y += lineH + 5;
				Gfx.drawTextCentered(g, new StringBuffer().append("+").append(scoreBonus).toString(), screenMidX, y, 255, 0, 0, 0);
			}
		}
	}
	
	private void drawWipe(Graphics g, long cur, long total)
	{
		// cur / total is the fraction of the screen left uncovered in the middle. At 0 the whole
		// screen is black; at total nothing is covered.
		int w = (int)(cur * screenWidth / total);
		int h = (int)(cur * screenHeight / total);
		Gfx.setColor(g, 0x000000);
		drawBorders(g, (screenWidth - w) / 2, (screenHeight - h) / 2, w, h);
	}
	
	// fills everything outside the given rectangle
	private static void drawBorders(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(0, 0, screenWidth, y);
		g.fillRect(0, y + h, screenWidth, screenHeight - y - h);
		g.fillRect(0, y, x, h);
		g.fillRect(x + w, y, screenWidth - x - w, h);
	}
	
	public final void paintOverlay(Graphics g)
	{
		drawStackIcons(g);
		drawTimerBar(g);
		drawShotCount(g);
	}
	
	private void drawShotCount(Graphics g)
	{
		int iw = Gfx.imageWidth(35);
		int ih = Gfx.imageHeight(35);
		int x = counterX;
		int y = screenHeight - counterMargin - bottomMargin - ih;
		Gfx.drawImage(g, 35, x - (iw >> 1), y - (ih >> 1), 0);
		String numStr = new StringBuffer().append("").append(shotCount).toString();
		int tw = Gfx.textWidth(g.getFont(), numStr);
		int th = Gfx.fontHeight(g.getFont());
		Gfx.drawText(g, numStr, x - (tw >> 1) + 1, y - (th >> 1), 0, 0, 0, 2);
	}
	
	private void drawStackIcons(Graphics g)
	{
		int iw = Gfx.imageWidth(36);
		int ih = Gfx.imageHeight(36);
		int x = stackX;
		int y = screenHeight - bottomMargin - ih;
		for(int i = 0; i < stack; ++i)
		{
			Gfx.drawImage(g, 36, x - (iw >> 1), y - (ih >> 1), 0);
			x += iw;
		}
	}
	
	private void drawTimerBar(Graphics g)
	{
		// blink the empty bar while the round-failed screen is shown
		if(state == 4 && timeLeft <= 0L && (time % 500L) >= 250L)
		{
			return;
		}
		
		int h0 = 5;
		int off = hudOffset;
		int iw = Gfx.imageWidth(55);
		int ih = Gfx.imageHeight(55);
		Gfx.drawImage(g, 55, off - (iw >> 1), off - (ih >> 1), 0);
		int left = off + (iw >> 1);
		int top = off - (ih >> 1);
		int w = screenWidth - hudOffset - left;
		
		Gfx.setColor(g, 0x00FF0000);
		g.fillRect(left, top, w, h0);
		
		long rem = timeLeft;
		// The yellow fill is proportional to the time left. With w = 200 and half the time left,
		// it is 198 * 15000 / 30000 = 99. timeLimit must not be zero.
		int fillW = (int)((w - 2) * rem / timeLimit);
		
		Gfx.setColor(g, 0x00FFFF00);
		g.fillRect(left, top, fillW, h0);
		
		Gfx.setColor(g, 0x00000000);
		g.drawRect(left, top, w, h0);
	}
	
	public final byte updateState()
	{
		// state2 holds a requested state. Applying it stops sound and marks entry, so the entry
		// actions run once on this call and the per-frame logic runs from the next call.
		if(state2 != 0)
		{
			Gfx.stopSound();
			state = state2;
			state2ChangePending = true;
			state2 = 0;
		}
		
		if(state2ChangePending)
		{
			lastKey = 0;
			time2 = time;
			switch(state)
			{
				case 1:
					initRoundState(level);
					super.updateState();
					break;
				case 2:
					timeLeft = timeLimit;
					nextPlayState = 2;
					break;
				case 3:
					Gfx.prepareSound(78);
					Gfx.playSound(78, false);
					roundScore = 0;
					scoreBonus = 0;
					introDone = false;
					break;
				case 4:
					Gfx.prepareSound(79);
					Gfx.playSound(79, false);
					// Failing costs 300 points, the same amount shown as "-300" on the failed
					// panel.
					score -= 300;
					introDone = false;
					break;
				case 5:
					Gfx.prepareSound(77);
					Gfx.playSound(77, false);
					setMenuMode((byte)1);
					recordScore(score);
					savedLevel = -1;
					Gfx.saveData();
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
					super.updateState();
					if(time > time2 + 2800L)
					{
						state2 = 2;
					}
					break;
				case 2:
					hudTimer = 300;
					super.updateState();
					if(isRoundFinished())
					{
						if(pendingActor == null || !pendingActor.isFinished())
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
							timeLeft -= frameTime;
						}
					}
					break;
				case 3:
					if(!introDone)
					{
						if(time >= time2 + 400L)
						{
							introDone = true;
						}
					}
					else if(timeLeft > 0L)
					{
						// convert the remaining time into points
						long dt = frameTime * 10;
						if(dt > timeLeft)
						{
							dt = timeLeft;
						}
						
						int add = (int)(dt * 10L * 30L / timeLimit);
						roundScore += add;
						score += add;
						timeLeft -= dt;
						if(timeLeft <= 0L)
						{
							time2 = time;
						}
					}
					else if(stack > 0)
					{
						// Each stack item left over pays 100 points, one per second, before the
						// level advances.
						if(time > time2 + 1000L)
						{
							time2 = time;
							scoreBonus += 100;
							score += 100;
							--stack;
						}
					}
					else if(time > time2 + 1000L)
					{
						++level;
						if(level >= Levels.count())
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
						if(time >= time2 + 400L)
						{
							introDone = true;
						}
					}
					else if(time > time2 + 4000L)
					{
						// A failed round goes back to state 1 without incrementing level, so the
						// same level restarts.
						state2 = 1;
					}
					break;
				case 5:
					if(time > time2 + 1000L)
					{
						// For the first second keys are ignored, so a key held from play does not
						// dismiss the score screen.
						if((keys & 0x10) != 0)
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
	
	public final void onActorDone(ShotActor actor)
	{
		--shotCount;
		pendingActor = actor;
	}
	
	public final void loadGraphics()
	{
		super.loadGraphics();
		Gfx.loadImage(48);
		Gfx.loadImage(52);
		Gfx.loadImage(76);
		Gfx.loadImage(72);
		createTracks();
		resetWorld();
		nextPlayState = 0;
		Actor actor = createActor(1);
		centerView();
		actor.setPosition(screenWidth * Config.timeScale / 2, screenHeight * Config.timeScale / 2);
		// Clears through super.clearActors so the override does not also remove and dispose
		// currentActor.
		removeActor(actor);
		disposeActor(actor);
		super.clearActors();
		actor.setPosition(screenWidth * Config.timeScale / 2, screenHeight * Config.timeScale - actor.halfHeight);
	}
	
	public final void paintActors(Graphics g)
	{
		super.paintActors(g);
		Enumeration enumActors = super.actors.elements();
		while(enumActors.hasMoreElements())
		{
			Actor a = (Actor)enumActors.nextElement();
			a.draw(g, time, frameTime);
		}
	}
	
	public final byte updateGame()
	{
		updateWorld(time, frameTime);
		// Only one track is advanced per frame. The other has its time set to the current time.
		if (trackRight.reversed)
		{
			if (checkTrack(trackLeft) >= 0)
			{
				trackLeft.advance(frameTime, 0, 0);
				trackRight.setTime(time);
			}
		}
		else if (checkTrack(trackRight) >= 0)
		{
			trackRight.advance(frameTime, 0, 0);
			trackLeft.setTime(time);
		}
		return super.updateGame();
	}
	
	public final int checkTrack(Track track)
	{
		// While playState is 2, returns 0 when a non-reversed track comes within edgeMargin pixels
		// of a screen edge, and -1 otherwise. In other play states the level rules decide.
		if(playState == 2)
		{
			if(!track.reversed)
			{
				if(toScreenX(track.left()) < edgeMargin || toScreenX(track.right()) > screenWidth - edgeMargin)
				{
					return 0;
				}
				if(toScreenY(track.top()) < edgeMargin || toScreenY(track.bottom()) > screenHeight - edgeMargin)
				{
					return 0;
				}
			}
			return -1;
		}
		return Levels.rules().check(track);
	}
	
	public final void unloadGraphics()
	{
		super.unloadGraphics();
		Gfx.unloadImage(48);
		Gfx.unloadImage(52);
		Gfx.unloadImage(76);
		Gfx.unloadImage(72);
	}
	
	public final void addTime()
	{
		// Adds a quarter of the limit, capped at the limit. With 30000, that is +7500.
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
		
		// The phase wraps every half duration. At time = duration / 4 the angle is 25000 + 25000 =
		// 50000.
		int angle = (int)(time * 100000L / duration) % 50000 + 25000;
		return (int)((Track.sin(angle) + 1000L) * (to - from) / 1000L) + from;
	}
	
	public final void onPause()
	{
		// Pausing mid-round once the timer has moved costs 300 points, which getPauseMessage
		// announces.
		if(state == 2 && timeLeft != timeLimit)
		{
			score -= 300;
		}
		// Progress is not saved from the final score screen, where savedLevel was set to -1.
		if (state != 5)
		{
			saveProgress();
		}
		super.onPause();
	}
	
	private void saveProgress()
	{
		savedLevel = level;
		savedScore = score;
		if (Gfx.saveData())
		{
			Gfx.loadData();
		}
	}
	
	private void loadProgress()
	{
		Gfx.loadData();
		level = savedLevel;
		score = savedScore;
	}
	
	public final void resetScore()
	{
		score = 0;
		level = 0;
	}
	
	public final void restoreState()
	{
		loadProgress();
	}
	
	public final boolean hasSavedState()
	{
		// A savedLevel of -1 means there is no saved game, which also hides the Continue item.
		return savedLevel != -1;
	}
	
	public final String[] getMenuLabels()
	{
		return super.getMenuLabels();
	}
	
	public final String getPauseMessage()
	{
		if (state == 2 && timeLeft != timeLimit)
		{
			// the penalty text holds "100" as a placeholder for the amount
			String text = Gfx.getText(Config.TEXT_PENALTY);
			// TEXT_PENALTY must contain "100", or substring throws.
			int idx = text.indexOf("100");
			// Takes the last three characters, "300".
			String amount = "000300".substring("000300".length() - 3);
			String msg = new StringBuffer().append(text.substring(0, idx)).append(amount).append(text.substring(idx + 3)).toString();
			return new StringBuffer().append(super.getPauseMessage()).append(" ").append(msg).toString();
		}
		return super.getPauseMessage();
	}
	
	public final void updateMainMenu()
	{
		super.updateMainMenu();
		menuItems[1] = savedLevel == -1 ? null : Gfx.getText(Config.TEXT_CONTINUE);
	}
}
