/*
 * Runs a screen on top of BaseScreen with three phases: an opening sequence, a level-select menu
 * showing the rotor pair, and play. The opening is stepped by lastKey through nextStateIndex and
 * drawScene and ends with a language list and a sound prompt; its stage 1 animation is planned
 * once in initGameScreen from random rotation and travel values. Play is a state machine in
 * updateGameObjects, where state2 values 1 to 5 are level intro, playing, round won tally, round
 * lost and game won. A change asked for through nextState takes effect at the start of the next
 * call, and drawPlay and drawOverlay render by the same state2. Score, level and the savedLevel
 * marker carry over between games through exitPlay, onConfirm and the record calls.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends BaseScreen {

	public GameScreen2(TwinSpin midlet) {
		super(midlet);
		current = this;
		// Panels are square, two thirds of the shorter screen side, with a top and bottom bar each
		// a sixth of it; a 240x320 screen gives panelW 160, barH 26 and panelBodyH 108.
		panelW = ((Math.min(screenWidth, screenHeight) << 1) / 3);
		panelH = panelW;
		barH = panelW / 6;
		panelBodyH = panelH - (barH << 1);
		GameHelper.loadImage(15);
		// Image 15 is loaded only to measure its width, and the HUD offsets below divide by
		// baseTimer, so they grow with that width: a width of 90 gives baseTimer 3000, centerX3
		// 26, badgeX 30, rowY 16 and bottomMargin 6.
		GameConfig.baseTimer = (270000 / GameHelper.getImageWidth(15));
		GameHelper.unloadImage(15);
		centerX3 = 80000 / GameConfig.baseTimer;
		badgeX = 90000 / GameConfig.baseTimer;
		badgeOffset = 80000 / GameConfig.baseTimer;
		rowY = 50000 / GameConfig.baseTimer;
		bottomMargin = 20000 / GameConfig.baseTimer;
	}

	public final void run() {
		super.run();
	}

	public final Sprite getFocusActor() {
		return this.focusActor;
	}

	public final void setFocusActor(Sprite sprite) {
		this.focusActor = sprite;
	}

	public final void initGameScreen() {
		super.initGameScreen();
		// These images serve the opening sequence and are released again in onEnterState.
		GameHelper.loadImage(32);
		GameHelper.loadImage(69);
		GameHelper.loadImage(33);
		GameHelper.loadImage(55);
		GameHelper.loadImage(24);
		leftIconSize = GameHelper.getImageHeight(33);
		rightIconSize = GameHelper.getImageHeight(32);
		topRowH = leftIconSize + rightIconSize + 8;
		titleH = GameHelper.getImageHeight(24);
		fontH = GameHelper.getFontHeight(Font.getDefaultFont());
		// From the top, the layout is the pair of image 33 at rowLeft, the actor row at rowTop,
		// the label at lowerTop and image 24 at labelY; gap is a quarter of the height the fixed
		// parts leave over.
		gap = (screenHeight - (topRowH + titleH + fontH)) / 4;
		icon32W = GameHelper.getImageWidth(32);
		icon69W = GameHelper.getImageWidth(69);
		// trackLen is 112/115 of the two actor images' widths together; widths 40 and 50 give 87.
		trackLen = (icon32W + icon69W) * 112 / 115;
		icon33W = GameHelper.getImageWidth(33);
		rowLeft = gap;
		rowTop = rowLeft + leftIconSize + 8;
		lowerTop = rowTop + rightIconSize + gap;
		labelY = lowerTop + fontH + gap;
		// pick random trajectories until one has an acceptable duration
		while (true) {
			// Angles use 100000 units for a full turn, so 25000 is a quarter turn; phases within
			// 2000 units of a quarter-turn multiple are rejected and drawn again.
			phase = GameHelper.nextRandom() % 100000;
			int quarterPhase = phase % 25000;
			if (quarterPhase >= 2000 && quarterPhase <= 23000) {
				// For a non-negative random value, speed falls between 6667 and 9999.
				this.speed = (((GameHelper.nextRandom() % 3333) + 8333) - 1666);
				// phaseDelta mirrors phase about the quarter turn: phase 10000 gives (100000 +
				// 30000) % 100000 = 30000, and phase 40000 gives 70000.
				phaseDelta = ((100000 + ((25000 - phase) << 1)) % 100000);
				// ticksPerStep is the number of ticks one sweep through phaseDelta takes at this
				// speed; 30000 at speed 8000 gives 375.
				ticksPerStep = Math.abs(this.phaseDelta) * 100 / speed;
				centerY2 = rowTop + (rightIconSize / 2);
				centerX2 = screenWidth / 2;
				radius = trackLen / 2;
				// stepScale is twice the cosine of half of phaseDelta times radius, with the trig
				// results scaled by 1000. dx and dy split it along phase, and the pair moves by
				// that vector once per two-sweep cycle.
				stepScale = (Rotor.getCosFromAngle(this.phaseDelta / 2) << 1) * radius / 1000;
				dx = Rotor.getSinFromAngle(this.phase) * stepScale / 1000;
				dy = Rotor.getCosFromAngle(this.phase) * stepScale / 1000;
				// Both limits carry the same sign as dx and dy, so each quotient below is a cycle
				// count towards the screen edge.
				int yLimit = dy > 0 ? (screenHeight - centerY2 + (rightIconSize / 2)) : (-centerY2 - (rightIconSize / 2));
				int xLimit = dx < 0 ? (centerX2 - screenWidth - (trackLen / 2)) : (centerX2 + (trackLen / 2));
				// Each cycle has two sweeps, so steps is twice the smaller cycle count; a zero
				// result is raised to 2 so that duration is not zero.
				int steps = dy == 0 ? 2 * (xLimit / dx) : (dx == 0 ? 2 * (yLimit / dy) : 2 * Math.min(xLimit / dx, yLimit / dy));
				if (steps == 0) {
					steps = 2;
				}
				int duration = ticksPerStep * steps;
				offsetX = Rotor.getSinFromAngle(this.phaseDelta / 2 + this.phase - 25000) * radius / 2 / 1000;
				this.offsetY = Rotor.getCosFromAngle(phaseDelta / 2 + phase - 25000) * radius / 2 / 1000;
				// The start point is set back by half the travel, so the path crosses the screen
				// centre halfway through the animation.
				startX = centerX2 - dx * steps / 2;
				startY = centerY2 + dy * steps / 2;
				// Only durations from 1500 to 5000 are kept; any other draw repeats the loop, so
				// frameDurations[1] is only ever set within that range.
				if (duration <= 5000 && duration >= 1500) {
					GameConfig.frameDurations[1] = duration;
					return;
				}
			}
		}
	}

	public final void drawScene(Graphics g) {
		super.drawScene(g);
		if (dialogOpen) {
			GameConfig.drawBackground(g, 0, 0, 0);
			drawBackground(g);
			MenuRenderer.drawMenu(g);
			return;
		}
		String label = GameHelper.pickString(GameConfig.PARTNERSHIP_LABELS);
		this.titleX = (screenWidth - GameHelper.getStringWidth(
				g.getFont(), label)) / 2;
		switch (this.lastKey) {
			case 0 :
				// Stage 0 slides image 24 from the right screen edge to its centred anchor as
				// tickCounter reaches frameDurations[0]; width 240 and anchor 90 put it at 240 +
				// (90 - 240) / 2 = 165 halfway.
				int titleIconAnchor = centerX - (GameHelper.getImageWidth(24) >> 1);
				int slideX = screenWidth
						+ (titleIconAnchor - screenWidth) * this.tickCounter
						/ GameConfig.frameDurations[this.lastKey];
				// lastKey is 0 here, so the last argument is false and the actors are not drawn
				// yet.
				drawActorRow(g, slideX, centerX2 - radius / 2
						- (trackLen >> 2), centerY2 - (rightIconSize >> 1),
						centerX2 + radius / 2 + (trackLen >> 2) - icon69W,
						centerY2 - (rightIconSize >> 1),
						this.lastKey == 2);
				break;

			case 4 :
				String copyright = GameHelper.pickString(GameConfig.COPYRIGHT_LABELS);
				GameHelper.setGraphicsColor(g, 6070788);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				GameHelper.drawImageTransformed(g, 55, centerX
						- (GameHelper.getImageWidth(55) >> 1), centerY
						- (GameHelper.getImageHeight(55) >> 1),
						0);
				int cw = GameHelper.getStringWidth(g.getFont(),
						copyright);
				int ch = GameHelper.getFontHeight(g.getFont());
				GameHelper.drawText(g, copyright, screenWidth - cw,
						screenHeight - ch, 0, 0, 0, 1);
				break;

			case 1 :
				int localX1;
				int localY1;
				int localX2;
				int localY2;
				// Each cycle of 2 * ticksPerStep ticks has two sweeps. In the first, the end at
				// localX1 stays put and the other end swings around it through phaseDelta; in the
				// second, the roles swap. tickCounter / 2 / ticksPerStep counts the finished
				// cycles, each adding dx and dy.
				if (this.tickCounter % (2 * ticksPerStep) < ticksPerStep) {
					int angle = 25000 + phase - tickCounter % ticksPerStep * phaseDelta  / ticksPerStep + phaseDelta / 2;
					localX1 = startX + offsetX + this.dx * (tickCounter / 2 / ticksPerStep);
					localY1 = startY - offsetY - this.dy * (tickCounter / 2 / ticksPerStep);
					localX2 = localX1 + Rotor.getSinFromAngle(angle) * radius / 1000;
					localY2 = localY1 - Rotor.getCosFromAngle(angle) * radius / 1000;
				} else {
					int angle = (phase - 25000) + tickCounter % ticksPerStep * phaseDelta / ticksPerStep - phaseDelta / 2;
					localX2 = startX - offsetX + this.dx + this.dx * (this.tickCounter / 2 / this.ticksPerStep);
					localY2 = startY + this.offsetY - this.dy - this.dy * (this.tickCounter / 2 / this.ticksPerStep);
					localX1 = localX2 + Rotor.getSinFromAngle(angle) * radius / 1000;
					localY1 = localY2 - Rotor.getCosFromAngle(angle) * radius / 1000;
				}
				// Which actor image goes at which end depends on whether phase is past the quarter
				// turn.
				if (this.phase > 25000) {
					drawActorRow(g, centerX - (GameHelper
							.getImageWidth(24) >> 1), localX1
							- (trackLen >> 2), localY1 - (rightIconSize >> 1), localX2
							+ (trackLen >> 2) - icon69W, localY2 - (rightIconSize >> 1), true);
				} else {
					drawActorRow(g, centerX - (GameHelper
							.getImageWidth(24) >> 1), localX2
							- (trackLen >> 2), localY2 - (rightIconSize >> 1), localX1
							+ (trackLen >> 2) - icon69W, localY1 - (rightIconSize >> 1), true);
				}
				break;

			// Stage 2 shows both actors at rest, side by side about centerX2.
			case 2 :
				drawActorRow(g, centerX
						- (GameHelper.getImageWidth(24) >> 1), centerX2 - radius / 2
						- (trackLen >> 2), centerY2 - (rightIconSize >> 1), centerX2
						+ radius / 2 + (trackLen >> 2) - this.icon69W,
						centerY2 - (rightIconSize >> 1), this.lastKey == 2);
				break;

			case 5 :
				GameConfig.drawBackground(g, 0xFF, 0xFF, 0xFF);
				drawBackground(g);
				MenuRenderer.drawIcon(g);
		}
	}

	/**
	 * Returns 2 only once the sound choice has moved lastKey past 5; every other path returns 0.
	 */
	public final byte nextStateIndex() {
		boolean advanceState;
		// While the language list is open, key bits 0x30 take the highlighted entry as the
		// language, save it, close the list and open the sound prompt as stage 5.
		if (dialogOpen) {
			MenuRenderer.pickItem(keysPressed, frameDelta);
			pushInput((byte) 7);
			if ((keysPressed & 0x30) != 0) {
				GameConfig.language = (byte) MenuRenderer.cursor;
				GameHelper.saveRecord();
				clearKeys();
				dialogOpen = false;
				GameConfig.languageInvalid = false;
				this.lastKey = 5;
				showMessage(MenuRenderer.buildMenu(GameHelper
						.pickString(GameConfig.SOUND_LABELS),
						viewWidth, font));
				pushInput((byte) 2);
			}
			return 0;
		}
		switch (this.lastKey) {
			case 5 :
				advanceState = false;
				// 0x30 turns music on and 0x40 leaves it off. If both are set, the later test runs
				// last and musicOn ends up false.
				if ((keysPressed & 0x30) != 0) {
					popInput();
					MenuRenderer.resetMenu();
					GameHelper.loadResource(79);
					GameConfig.musicOn = true;
					GameHelper.playMusic(79, true);
					advanceState = true;
				}
				if ((keysPressed & 0x40) != 0) {
					GameHelper.loadResource(79);
					popInput();
					MenuRenderer.resetMenu();
					GameConfig.musicOn = false;
					advanceState = true;
				}
				break;
			case 4 :
			case 2 :
			case 1 :
			case 0 :
				// Timed stages end when tickCounter reaches that stage's frameDurations entry or
				// when any key bit is set.
				tickCounter += frameDelta;
				if (tickCounter >= GameConfig.frameDurations[this.lastKey] || keysPressed != 0) {
					advanceState = true;
				} else {
					advanceState = false;
				}
				break;
			// lastKey 3 has no case here or in drawScene, so it is skipped on the next call.
			default :
				advanceState = true;
				break;
		}
		if (advanceState) {
			this.tickCounter = 0;
			this.lastKey += 1;
			// If stage 5 is reached while the language is marked invalid, the language list opens
			// first, and the sound prompt follows only after a pick.
			if (this.lastKey == 5 && GameConfig.languageInvalid) {
				this.levelItems = new String[GameConfig.LANGUAGE_NAMES.length];
				for (int k = 0; k < this.levelItems.length; k++) {
					this.levelItems[k] = GameConfig.LANGUAGE_NAMES[k];
				}
				MenuRenderer.showList(this.levelItems, this.gameX,
						this.gameY, this.viewWidth,
						this.viewHeight, 5, this.font, 0xFF, 0xFF,
						0xFF, 0, true);
				dialogOpen = true;
				return 0;
			}
			if (this.lastKey == 5) {
				showMessage(MenuRenderer.buildMenu(GameHelper
						.pickString(GameConfig.SOUND_LABELS),
						viewWidth, font));
				pushInput((byte) 2);
				return 0;
			}
			if (this.lastKey >= 5) {
				return 2;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Draws the shared frame of the opening stages: image 33 twice, the second with transform 1,
	 * meeting at centerX; image 24 at labelY; and the label at lowerTop. The two actor images are
	 * added only when cross is true.
	 */
	private void drawActorRow(Graphics g, int titleImageX, int leftActorX,
			int leftActorY, int rightActorX,
			int rightActorY, boolean cross) {
		String label = GameHelper.pickString(GameConfig.PARTNERSHIP_LABELS);
		GameConfig.drawBackground(g, 0xFF, 0xFF, 0xFF);
		GameHelper.drawImageTransformed(g, 33, centerX - icon33W,
				rowLeft, 0);
		GameHelper.drawImageTransformed(g, 33, centerX, rowLeft,
				1);
		GameHelper.drawImageTransformed(g, 24, titleImageX, labelY, 0);
		GameHelper.drawText(g, label, this.titleX, lowerTop, 0, 0, 0, 0);
		if (cross) {
			GameHelper.drawImageTransformed(g, 32, leftActorX, leftActorY, 0);
			GameHelper.drawImageTransformed(g, 69, rightActorX, rightActorY, 0);
		}
	}

	/**
	 * Releases the images that initGameScreen loaded.
	 */
	public final void onEnterState() {
		super.onEnterState();
		GameHelper.unloadImage(32);
		GameHelper.unloadImage(69);
		GameHelper.unloadImage(33);
		GameHelper.unloadImage(55);
		GameHelper.unloadImage(24);
	}

	/**
	 * Creates the rotor pair only on the first call and links each rotor as the other's partner;
	 * later calls keep the same pair.
	 */
	private void ensureNodes() {
		if (nodeA == null) {
			nodeA = new Rotor(1);
			nodeB = new Rotor(0);
			nodeA.partner = nodeB;
			nodeB.partner = nodeA;
		}
	}

	public final void enterPlay() {
		super.enterPlay();
		// Calling updateGameObjects here runs the state 1 entry at once, so the level is loaded
		// before the first frame is drawn.
		ensureNodes();
		this.state2 = 1;
		this.stateEntering = true;
		updateGameObjects();
	}

	public final boolean isFinished() {
		// pendingActors counts the counted dialogs not yet closed; the round can finish only when
		// it is down to zero.
		return this.state == 3 && this.pendingActors <= 0;
	}

	protected final void updateCamera() {
		if (this.focusActor != null) {
			setTargetXFrom(this.focusActor);
			setTargetYFrom(this.focusActor);
		}
		super.updateCamera();
	}

	/**
	 * Only the low byte of s picks the type, but setType receives the full s.
	 */
	public final Sprite createActor(int s) {
		Sprite actor;
		switch (s & 255) {
			// Types 0 and 1 set nodeA's active flag, return one rotor and add its partner as well,
			// so both rotors join the scene.
			case 0 :
				this.nodeA.setActive(true);
				actor = this.nodeA;
				addObject(this.nodeB);
				break;
			case 1 :
				this.nodeA.setActive(false);
				actor = this.nodeB;
				addObject(this.nodeA);
				break;
			case 10 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 30 :
				// These types add one to pendingActors and then fall through to build a Dialog
				// like the uncounted types; onDialogClosed takes the count back down.
				pendingActors++;
			case 11 :
			case 16 :
			case 22 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
			case 27 :
			case 28 :
			case 29 :
			case 31 :
			case 32 :
			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
			case 38 :
				Dialog dialog = new Dialog();
				dialog.setType(s);
				actor = dialog;
				break;
			case 40 :
			case 41 :
				Bonus bonus = new Bonus();
				bonus.setType(s);
				actor = bonus;
				break;
			case 50 :
			case 52 :
			case 53 :
			case 54 :
			case 55 :
				Scene scene = new Scene();
				scene.setType(s);
				actor = scene;
				break;
			// Type 51 adds both rotors, with nodeA inactive, next to the scene it returns.
			case 51 :
				this.nodeA.setActive(false);
				addObject(this.nodeB);
				addObject(this.nodeA);
				Scene scene2 = new Scene();
				scene2.setType(s);
				actor = scene2;
				break;
			default :
				actor = null;
		}
		// Unknown types end in a RuntimeException instead of a null actor.
		if (actor == null) {
			throw new RuntimeException("no type actor '"
					+ s + "' defined");
		}
		addObject(actor);
		return actor;
	}

	public final void drawPlay(Graphics g) {
		if (menuMode != 0) {
			super.drawPlay(g);
			return;
		}
		switch (this.state2) {
			case 1 :
				// The level label crosses a black screen in three parts. From 0 to 500 ms it
				// slides in from the right edge. Until 1500 ms it rests at screenWidth - travel /
				// 2, which is centred because travel is the screen width plus the text width. By
				// 2000 ms it has slid out to minus the text width.
				long elapsed = this.elapsedTime - this.stateStartTime;
				if (elapsed < 2000L) {
					GameHelper.setGraphicsColor(g, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					String levelLabel = GameHelper
							.pickString(GameConfig.LEVEL_LABELS)
							+ " " + (this.level + 1);
					long travel = screenWidth + g.getFont()
							.stringWidth(levelLabel);
					int textX;
					if (elapsed < 500L) {
						textX = screenWidth - (int) (elapsed * travel / 2L / 500L);
					} else if (elapsed < 1500L) {
						textX = screenWidth
								- (int) ((travel / 2L));
					} else {
						textX = screenWidth - (int) ((elapsed - 500L - 1000L) * travel / 2L / 500L
										+ travel / 2L);
					}
					GameHelper.setGraphicsColor(g, 0xFFFFFF);
					GameHelper.drawText(g, levelLabel, textX, screenHeight
							/ 2, 0xFF, 0xFF, 0xFF, 0);
					return;
				}
				super.drawPlay(g);
				// After 2000 ms the play view opens through drawWipe over 800 ms;
				// updateGameObjects switches to state 2 at 2800 ms.
				drawWipe(g, this.elapsedTime - this.stateStartTime - 2000L, 800L);
				return;

			case 2 :
				super.drawPlay(g);
				return;

			case 3 :
				super.drawPlay(g);
				drawRoundBanner(g, false);
				// The view closes over one second once both the time tally and the lives bonus
				// are used up.
				if (this.timeLeft <= 0L && this.lives <= 0) {
					drawWipe(g, 1000L - (this.elapsedTime - this.stateStartTime), 1000L);
				}
				return;

			case 4 :
				super.drawPlay(g);
				drawRoundBanner(g, true);
				// The lost banner stays for 3000 ms, then the view closes over 1000 ms, which
				// matches the 4000 ms after which updateGameObjects restarts the level.
				if (this.elapsedTime >= this.stateStartTime + 3000L) {
					drawWipe(g, 1000L - (this.elapsedTime - this.stateStartTime - 3000L), 1000L);
				}
				return;

			case 5 :
				GameHelper.setGraphicsColor(g, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The game-won panel is centred: a yellow top bar holds the win message, the white
				// body holds the score label and score, and a yellow bottom bar closes it.
				int panelX = (screenWidth - panelW) / 2;
				int panelY = (screenHeight - panelH) / 2;
				GameHelper.setGraphicsColor(g, 0xFFFF00);
				g.fillRect(panelX, panelY, panelW, barH);
				GameHelper.drawCenteredText(g, GameHelper.pickString(GameConfig.WIN_MESSAGES), centerX, panelY + (barH - GameHelper.getFontHeight(g.getFont())) / 2, 0, 0, 0, 0);
				GameHelper.setGraphicsColor(g, 0xFFFFFF);
				g.fillRect(panelX, panelY + barH, panelW, panelBodyH);
				GameHelper.drawCenteredText(g, GameHelper
						.pickString(GameConfig.SCORE_LABELS), centerX,
						panelY + barH + 5, 0, 0, 0, 0);
				GameHelper.drawCenteredText(g,
						"" + this.score, centerX, panelY
								+ barH
								+ GameHelper.getFontHeight(g.getFont())
								+ 10, 0, 0, 0, 0);
				GameHelper.setGraphicsColor(g, 0xFFFF00);
				g.fillRect(panelX, panelY + barH + panelBodyH, panelW,
						barH);
		}
	}

	/**
	 * Blacks out everything outside a centred hole that is elapsed / duration of the screen in
	 * each direction, using four bands above, below, left and right of it. At 0 the screen is all
	 * black; on 240x320, halfway leaves a 120x160 hole at (60, 80).
	 */
	private static void drawWipe(Graphics g, long elapsed, long duration) {
		int fillW = (int) (elapsed * screenWidth / duration);
		int fillH = (int) (elapsed * screenHeight / duration);
		GameHelper.setGraphicsColor(g, 0);
		int fillX = (screenWidth - fillW) / 2;
		int fillY = (screenHeight - fillH) / 2;
		g.fillRect(0, 0, screenWidth, fillY);
		g.fillRect(0, fillY + fillH, screenWidth, screenHeight - fillY
				- fillH);
		g.fillRect(0, fillY, fillX, fillH);
		g.fillRect(fillX + fillW, fillY, screenWidth - fillX
				- fillW, fillH);
	}

	private void drawRoundBanner(Graphics g, boolean lose) {
		// Until introShown is set, the banner grows from nothing over 400 ms; at 200 ms progress
		// is 50.
		int progress = introShown ? 100 : 
				(int) ((elapsedTime - stateStartTime) * 100L / 400L);
		int rowH = GameHelper.getFontHeight(g.getFont());
		int row0H = rowH + 10;
		int row1H = rowH + 10;
		int row2H = (rowH << 1) + 15;
		int ty = row0H + row1H + row2H;
		// At full size the bands are 140 pixels wide and centred: left is (screenWidth - 80) / 2,
		// and the bands start 30 pixels left of it.
		int left = (screenWidth - progress * 80 / 100) / 2;
		int top = (screenHeight - ty * progress / 100) / 2;
		GameHelper.setGraphicsColor(g, 0);
		g.fillRect(left - 30, top, 60 + progress * 80 / 100, row0H * progress / 100);
		GameHelper.setGraphicsColor(g, 0xFFFFFF);
		g.fillRect(left - 30, top + row0H * progress / 100, 60 + progress * 80 / 100, row1H * progress / 100);
		GameHelper.setGraphicsColor(g, 0);
		g.fillRect(left - 30, top + row0H * progress / 100 + row1H * progress / 100, 60 + progress * 80 / 100, row2H * progress / 100);
		// Text is drawn only after the growth, with the message on the first black band, the score
		// on the white band, and the gains or the penalty on the last band.
		if (introShown) {
			int y0 = top + 5;
			GameHelper.drawCenteredText(g, GameHelper
					.pickString(lose ? GameConfig.LOSE_MESSAGES
							: GameConfig.SCORE_LABELS),
					centerX, y0, 0xFF, 0xFF, 0xFF, 0);
			y0 += rowH + 10;
			GameHelper.drawCenteredText(g, "" + this.score, centerX, y0, 0, 0, 0, 0);
			y0 += rowH + 10;
			if (lose) {
				// The -300 matches the deduction made when state 4 is entered.
				GameHelper.drawCenteredText(g, "-300", centerX, y0, 0xFF,
						0xFF, 0xFF, 0);
			} else {
				GameHelper.drawCenteredText(g, "+" + this.roundCoins, centerX,
						y0, 0xFF, 0xFF, 0, 0);
				y0 += rowH + 5;
				GameHelper.drawCenteredText(g, "+" + this.roundBonus, centerX,
						y0, 0xFF, 0, 0, 0);
			}
		}
	}

	public final void drawOverlay(Graphics g) {
		int iconW = GameHelper.getImageWidth(35);
		int iconH = GameHelper.getImageHeight(35);
		int iconX = rowY;
		int iconY = screenHeight - bottomMargin - iconH;
		// One life icon is drawn per remaining life, from rowY rightwards along the bottom.
		for (int i = 0; i < lives; i++) {
			GameHelper.drawImageTransformed(g, 35, iconX - (iconW >> 1), iconY - (iconH >> 1), 0);
			iconX += iconW;
		}
		// The timer bar blinks only after a round is lost on time, showing for 250 ms of every 500
		// ms; in every other case it is drawn steadily.
		if (this.state2 != 4 || this.timeLeft > 0L
				|| this.elapsedTime % 500L < 250L) {
			iconW = GameHelper.getImageWidth(54);
			iconH = GameHelper.getImageHeight(54);
			GameHelper.drawImageTransformed(g, 54, centerX3 - (iconW >> 1),
					centerX3 - (iconH >> 1), 0);
			int sx = centerX3 + (iconW >> 1);
			int barW = screenWidth - centerX3 - sx;
			GameHelper.setGraphicsColor(g, 0xFF0000);
			g.fillRect(sx, centerX3 - (iconH >> 1), barW, 5);
			// The yellow fill is the share of roundTimeMs still left, out of barW - 2; half the
			// time on a 100-pixel bar gives 49.
			int innerW = (int) (this.timeLeft * (barW - 2) / roundTimeMs);
			GameHelper.setGraphicsColor(g, 0xFFFF00);
			g.fillRect(sx, centerX3 - (iconH >> 1), innerW, 5);
			GameHelper.setGraphicsColor(g, 0);
			g.drawRect(sx, centerX3 - (iconH >> 1), barW, 5);
		}
		iconW = GameHelper.getImageWidth(34);
		iconH = GameHelper.getImageHeight(34);
		iconX = badgeX;
		iconY = screenHeight - badgeOffset - bottomMargin - iconH;
		GameHelper.drawImageTransformed(g, 34, iconX - (iconW >> 1), iconY - (iconH >> 1), 0);
		// The badge shows how many counted dialogs are still open.
		String pendingText = "" + this.pendingActors;
		GameHelper.drawText(g, pendingText, iconX - (GameHelper.getStringWidth(g.getFont(), pendingText) >> 1) + 1, iconY - (GameHelper.getFontHeight(g.getFont()) >> 1), 0, 0, 0, 2);
	}

	public final byte updateGameObjects() {
		// A change requested on one call is applied here on the next: music stops, sound resources
		// are released, and the new state's entry actions run on this same call. Per-frame logic
		// waits for later calls.
		if (this.nextState != 0) {
			GameHelper.stopMusic();
			GameHelper.unloadResource(77);
			GameHelper.unloadResource(78);
			GameHelper.unloadResource(76);
			this.state2 = this.nextState;
			this.stateEntering = true;
			this.nextState = 0;
		}
		if (this.stateEntering) {
			keysTapped = 0;
			this.stateStartTime = this.elapsedTime;
			switch (this.state2) {
				case 1 :
					int targetLevel = this.level;
					// An out-of-range level starts over at level 0.
					if (targetLevel < 0 || targetLevel >= Level.getCount()) {
						targetLevel = 0;
					}
					keysTapped = 0;
					this.dialog = null;
					this.pendingActors = 0;
					this.timeLeft = roundTimeMs;
					this.level = targetLevel;
					// Each level begins with three lives and the full round time; the timer does
					// not run until timerStarted is set.
					this.lives = 3;
					removeAllObjects();
					this.scene.loadLevel(targetLevel);
					this.roundCoins = 0;
					this.roundBonus = 0;
					updateCamera();
					this.timerStarted = false;
					this.moveMode = 0;
					super.updateGameObjects();
					break;

				case 2 :
					this.timeLeft = roundTimeMs;
					this.moveMode = 2;
					break;

				case 4 :
					GameHelper.loadResource(78);
					GameHelper.playMusic(78, false);
					// Each lost round costs 300 points. level is unchanged, so the same level is
					// replayed.
					this.score -= 300;
					this.introShown = false;
					break;

				case 5 :
					GameHelper.loadResource(76);
					GameHelper.playMusic(76, false);
					pushInput((byte) 1);
					// insertScore runs with the final score before the saved game marker is
					// cleared.
					insertScore(this.score);
					// -1 marks that no saved game exists, which turns off canGoBack and the
					// Continue item.
					savedLevel = -1;
					GameHelper.saveRecord();
					break;

				case 3 :
					GameHelper.loadResource(77);
					GameHelper.playMusic(77, false);
					this.roundCoins = 0;
					this.roundBonus = 0;
					this.introShown = false;
					break;
			}
			this.stateEntering = false;
		} else {
			this.nextState = 0;
			switch (this.state2) {
				case 1 :
					super.updateGameObjects();
					// 2800 ms is the 2000 ms label plus the 800 ms wipe drawn in drawPlay.
					if (this.elapsedTime > this.stateStartTime + 2800L) {
						this.nextState = 2;
					}
					break;

				case 2 :
					scrollSpeed = 300;
					super.updateGameObjects();
					if (isFinished()) {
						// A finished round still waits until the last closed dialog is no longer
						// busy.
						if (this.dialog == null || !this.dialog.isBusy()) {
							this.nextState = 3;
						}
					} else if (this.timeLeft <= 0L
							|| this.lives == 0) {
						this.nextState = 4;
					} else if (this.timerStarted) {
						// The timer runs down only once the first swap has started it.
						this.timeLeft -= this.frameDelta;
					}
					break;

				case 3 :
					if (!this.introShown) {
						if (this.elapsedTime >= this.stateStartTime + 400L) {
							this.introShown = true;
						}
					} else if (this.timeLeft > 0L) {
						// Remaining time drains ten times faster than real time, and a full
						// roundTimeMs pays 300 points: with frameDelta 50, dt is 500 and each
						// frame adds 500 * 300 / 30000 = 5.
						long dt = this.frameDelta * 10;
						if (dt > this.timeLeft) {
							dt = this.timeLeft;
						}
						long bonus = dt * 10L * 30L / roundTimeMs;
						this.roundCoins = (int) (this.roundCoins + bonus);
						this.score = (int) (this.score + bonus);
						this.timeLeft -= dt;
						if (this.timeLeft <= 0L) {
							// Resetting stateStartTime when the time runs out starts the
							// one-second spacing used for the lives bonus.
							this.stateStartTime = this.elapsedTime;
						}
					} else if (this.lives > 0) {
						// Each remaining life turns into 100 points, one per second.
						if (this.elapsedTime > this.stateStartTime + 1000L) {
							this.stateStartTime = this.elapsedTime;
							this.roundBonus += 100;
							this.score += 100;
							this.lives -= 1;
						}
					} else if (this.elapsedTime > this.stateStartTime + 1000L) {
						this.level += 1;
						if (this.level >= Level.getCount()) {
							this.nextState = 5;
						} else {
							this.nextState = 1;
						}
					}
					break;

				case 4 :
					if (!this.introShown) {
						if (this.elapsedTime >= this.stateStartTime + 400L) {
							this.introShown = true;
						}
					} else if (this.elapsedTime > this.stateStartTime + 4000L) {
						this.nextState = 1;
					}
					break;

				case 5 :
					// The game-won panel ignores keys for its first second, then key bit 0x10
					// leaves it and returns 2.
					if (this.elapsedTime > this.stateStartTime + 1000L
							&& (keysPressed & 0x10) != 0) {
						popInput();
						return 2;
					}
					break;
			}
		}
		return 0;
	}

	public final void onDialogClosed(Dialog dialog) {
		// The closed dialog is kept so the round-end check can wait while it is busy.
		this.pendingActors--;
		this.dialog = dialog;
	}

	public final void enterLevelSelect() {
		super.enterLevelSelect();
		GameHelper.loadImage(47);
		GameHelper.loadImage(51);
		GameHelper.loadImage(75);
		GameHelper.loadImage(71);
		ensureNodes();
		removeAllObjects();
		moveMode = 0;
		Sprite actor = createActor(1);
		flushAdded();
		// World coordinates are screen pixels times baseTimer. The actor is first centred so that
		// the camera centres on the middle of the screen, then dropped to the bottom edge, and the
		// camera is not recomputed after the drop.
		actor.setPosition(screenWidth * GameConfig.baseTimer / 2, screenHeight * GameConfig.baseTimer / 2);
		setTargetXFrom(actor);
		setTargetYFrom(actor);
		super.updateCamera();
		actor.setPosition(screenWidth * GameConfig.baseTimer / 2, screenHeight * GameConfig.baseTimer - actor.height);
	}

	public final void drawMenu(Graphics g) {
		super.drawMenu(g);
		Enumeration e = this.objects.elements();
		while (e.hasMoreElements()) {
			Sprite actor = (Sprite) e.nextElement();
			actor.renderAnimation(g, this.elapsedTime, this.frameDelta);
		}
	}

	public final byte updateMenu() {
		updateObjects(this.elapsedTime, this.frameDelta);
		// The rotor checked is the partner of the one whose active2 flag is set: nodeA when
		// nodeB's flag is set, otherwise nodeB. On a hit the checked rotor's position is adjusted
		// and the other one ticks.
		if (this.nodeB.active2) {
			if (checkCollision(this.nodeA) >= 0) {
				this.nodeA.adjustPosition(this.frameDelta, 0, 0);
				this.nodeB.onTick(this.elapsedTime);
			}
		} else if (checkCollision(this.nodeB) >= 0) {
			this.nodeB.adjustPosition(this.frameDelta, 0, 0);
			this.nodeA.onTick(this.elapsedTime);
		}
		return super.updateMenu();
	}

	public final int checkCollision(Rotor rotor) {
		// In state 2, a rotor counts as a hit (0) only when active2 is clear and it is not wholly
		// inside the screen less margin pixels on each side; -1 means no hit. Other states use the
		// background tile result.
		if (this.state == 2) {
			if (rotor.active2
					|| toScreenX(rotor.getLeft()) >= margin && toScreenX(rotor.getRight()) <= screenWidth - margin
							&& toScreenY(rotor.getTop()) >= margin && toScreenY(rotor.getBottom())
							<= screenHeight - margin) {
				return -1;
			}
			return 0;
		}
		return Background.getInstance().getCollidingTile(rotor);
	}

	public final void exitLevelSelect() {
		super.exitLevelSelect();
		// Releases the images that enterLevelSelect loaded.
		GameHelper.unloadImage(47);
		GameHelper.unloadImage(51);
		GameHelper.unloadImage(75);
		GameHelper.unloadImage(71);
	}

	public final void addTime() {
		// Adds a quarter of the round time, capped at the full length: 25000 ms left becomes 32500
		// and is cut back to 30000.
		this.timeLeft += (roundTimeMs / 4L);

		if (this.timeLeft > roundTimeMs) {
			this.timeLeft = roundTimeMs;
		}
	}

	// sine-based oscillation driven by time over the given period
	public static int oscillate(long time, long period, int from, int to) {
		// A zero period would divide by zero below, so it yields from directly.
		if (period == 0L) {
			return from;
		}
		// The angle argument makes one full turn a period, from 25000 to 124999, so the result
		// starts at to, reaches from at half the period and comes back; the sine plus 1000 spans
		// 0 to 2000.
		return (int) ((Rotor.getSinFromAngle((int) (time * 100000L / period) % 100000 + 25000) + 1000L) * (to - from) / 2000L) + from;
	}

	public final void exitPlay() {
		// Releases the three sound resources that the round states load.
		GameHelper.unloadResource(77);
		GameHelper.unloadResource(78);
		GameHelper.unloadResource(76);
		// Leaving after the timer has started costs the same 300 points that getLevelTitle
		// announces. A timer still at full length costs nothing.
		if (this.state2 == 2 && this.timeLeft != roundTimeMs) {
			this.score -= 300;
		}
		// Progress is stored only for an unfinished game: the level index goes into savedLevel,
		// and the record is reloaded if the save succeeded.
		if (this.state2 != 5) {
			savedLevel = this.level;
			savedScore = this.score;
			if (GameHelper.saveRecord()) {
				GameHelper.loadRecord();
			}
		}
		super.exitPlay();
	}

	public final void onBack() {
		// Starting a new game discards the saved level and score.
		this.score = 0;
		this.level = 0;
	}

	public final void onConfirm() {
		// Continuing reloads the record and resumes at the saved level and score.
		GameHelper.loadRecord();
		this.level = savedLevel;
		this.score = savedScore;
	}

	public final boolean canGoBack() {
		return savedLevel != -1;
	}

	public final String[] buildMainItems() {
		return super.buildMainItems();
	}

	public final String getLevelTitle() {
		if (this.state2 == 2 && this.timeLeft != roundTimeMs) {
			String penaltyText = GameHelper.pickString(GameConfig.QUIT_PENALTY_TEXTS);
			int indexOf = penaltyText.indexOf("100");
			// The first 100 in the text is replaced by the last three characters of 000300, which
			// are 300, to match the deduction in exitPlay.
			String penalty = "000300".substring("000300".length() - 3);
			String message = penaltyText.substring(0, indexOf) + penalty
					+ penaltyText.substring(indexOf + 3);
			return super.getLevelTitle() + " " + message;
		}
		return super.getLevelTitle();
	}

	public final void rebuildMenus() {
		super.rebuildMenus();
		// The saved-game item is null when no saved game exists.
		this.quitItems[1] = savedLevel == -1 ? null : GameHelper.pickString(GameConfig.SAVED_GAME_LABELS);
	}

	private int icon32W;
	private int icon33W;
	private int icon69W;

	/**
	 * The rotor pair created by ensureNodes, each the other's partner.
	 */
	private Rotor nodeA;
	private Rotor nodeB;
	private Sprite focusActor;

	/**
	 * elapsedTime when state2 was entered; state 3 also resets it to time the steps of its tally.
	 */
	private long stateStartTime;
	/**
	 * Milliseconds left in the round; addTime caps it at roundTimeMs, and its ratio to roundTimeMs
	 * sets the bar fill.
	 */
	private long timeLeft;
	private int roundCoins;
	private int roundBonus;

	/**
	 * Full round length in milliseconds, also the base of the time tally and the timer bar.
	 */
	public static long roundTimeMs = 30000L;
	public static GameScreen2 current;
	/**
	 * HUD offsets set in the constructor from baseTimer.
	 */
	private static int centerX3;
	private static int badgeX;
	private static int badgeOffset;
	private static int rowY;
	private static int bottomMargin;

	private static int panelW;
	private static int panelH;
	private static int barH;
	private static int panelBodyH;

	/**
	 * Play state: 1 level intro, 2 playing, 3 round won tally, 4 round lost, 5 game won.
	 */
	public int state2;
	/**
	 * Requested next state; 0 means none, and updateGameObjects applies any other value on its
	 * next call.
	 */
	private int nextState;

	private Dialog dialog;
	private int pendingActors;
	/**
	 * Starts true so that the first updateGameObjects call runs the entry actions of the current
	 * state.
	 */
	private boolean stateEntering = true;
	/**
	 * Set 400 ms after entering state 3 or 4; the banner grows until then and shows its text
	 * after.
	 */
	private boolean introShown;
	/**
	 * timeLeft counts down in state 2 only while this is set; each level intro clears it.
	 */
	public boolean timerStarted = false;
	/**
	 * True while the language list is open during the opening sequence.
	 */
	private boolean dialogOpen = false;

	/**
	 * Path values for the stage 1 animation, chosen in initGameScreen and read by drawScene.
	 */
	private int offsetX;
	private int offsetY;
	private int centerY2;
	private int centerX2;
	private int dx;
	private int dy;

	private int stepScale;
	private int titleX;

	private int startY;
	private int startX;

	private int lowerTop;
	private int rowTop;
	private int rowLeft;

	private int labelY;
	private int trackLen;

	private int gap;
	private int fontH;

	private int ticksPerStep;
	private int radius;
	private int topRowH;

	private int speed;
	private int phaseDelta;
	/**
	 * Direction of travel in angle units, where 100000 is a full turn.
	 */
	private int phase;

	private int leftIconSize;
	private int rightIconSize;
	private int titleH;

	/**
	 * Border in pixels used by checkCollision in state 2.
	 */
	private int margin = 10;
}
