/*
 * Runs a two-fighter game as a state machine held in the state byte: tick reacts to this frame's
 * keys for the current state, updateScene advances timers and loading for it, and setState
 * switches state, resets stepTimer and picks music through applyState. In the battle state,
 * updateBattle runs AI, fighter updates, hit resolution through checkCollisions, resolveHit and
 * applyAttack, position clamping, effects and the camera, then steps a phase counter from intro
 * through round end, scoring and nextTurn. Ownership bits, bought items, difficulty and
 * per-fighter records live in a record store reached through GeometryUtil, and onSmsResult turns
 * delivered messages into unlocks that it saves at once. The AI table must be read by loadTable,
 * which loading state 3 does, before updateAi runs.
 */
package src;

import app.sms.pay.api.SmsListener;
import app.sms.SmsSender;
import app.render.Flags;
import app.render.GeometryUtil;
import app.render.KeyState;
import app.render.SoundPlayer;
import app.render.Viewport;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Implements SmsListener through onSmsResult, and shares both Fighter objects, the Viewport and
 * the host screen with every handler below, so most methods work by mutating these fields rather
 * than returning values.
 */
public class GameCanvas implements Flags, GameData, SmsListener {
	GameScreen host;
	Viewport view;
	SoundPlayer midi = new SoundPlayer();
	public int chargeTimer;
	public boolean charging = false;
	public boolean flashWhite = false;
	public boolean blackout = false;
	public boolean dimmed = false;
	public Fighter player = new Fighter(this);
	public Fighter opponent = new Fighter(this);
	public int mapIndex;
	/**
	 * Current screen state; tick and updateScene both switch on it, and it should only be changed
	 * through setState so stepTimer is reset and music follows.
	 */
	byte state = 1;
	byte matchMode;
	byte difficulty;
	byte savedDifficulty;
	int cardIndex;
	/**
	 * Opponent order for match modes 1 and 3, read as deck[cardIndex]; shuffleDeck fills it
	 * according to deckMask.
	 */
	byte[] deck = new byte[5];
	byte phase;
	int phaseTimer;
	int stepTimer;
	int stepLimit;
	int timeLeft;
	int ticks;
	byte leftWins;
	byte rightWins;
	boolean frozen;
	boolean fightersPaused;
	/**
	 * Frames of hit stop still to run; updateBattle sets frozen while this is above zero and
	 * counts it down once per frame.
	 */
	int freezeFrames = 0;
	/**
	 * Shared guard counter set to 12 by resetMatch; applyHit lowers it when the human side guards
	 * and raises it when the AI side guards, breaking the guard at 0 or 24.
	 */
	public int guardMeter;
	SmsSender sms = null;
	/**
	 * Message progress: set to 0 before a purchase screen opens, 1 once a message is queued, and 3
	 * or 2 by onSmsResult for delivered or not.
	 */
	byte smsState = 0;
	byte smsKind;
	byte extraKey;
	byte unlocks;
	byte coins;
	/**
	 * Screen that opened the purchase screen; handleSmsChoice reads it together with smsKind to
	 * decide where the back key leads.
	 */
	byte returnScreen;
	int hintScroll;
	int currentTrack;
	int idleTicks;
	public int menuIndex = 0;
	/**
	 * Input lockout counter for the main menu; a move sets it to -1 and handleMainMenu counts it
	 * back up to 3.
	 */
	public int repeatDelay = 10;
	boolean menuScrollDown;
	boolean repeatBlock;
	public byte itemA;
	public byte itemC;
	public byte itemB;
	public byte itemD;
	public int pauseMenuIndex;
	public int mainCursor;
	public int settingCursor;
	/**
	 * Training options in order: player gauge, player AI, opponent gauge and opponent AI mode; the
	 * first three wrap over 0..1 and the last over 0..3.
	 */
	public int[] settingValues = new int[4];
	public boolean playerGaugeNormal;
	public boolean playerAi;
	public boolean opponentGaugeNormal;
	public int opponentAiMode;
	byte recordFighter;
	byte recordMode;
	int helpPage;
	int choice;
	int cardCursor;
	int oppCursor;
	/**
	 * Ownership bit set indexed by fighter: bit i set means fighter i can be picked, as tested by
	 * isOwned; shuffleDeck and dealCards only handle the values 1, 15, 17 and 31.
	 */
	byte deckMask;
	/**
	 * One bit per fighter whose alternate colour has been earned; handleCardChoice allows the
	 * colour toggle only where the bit is set.
	 */
	byte collected;
	byte stage = 0;
	boolean choosing;
	boolean instantRound;
	boolean playerAltColor;
	boolean opponentAltColor;
	int storyScroll;
	int repeatKey;
	int repeatTicks;
	// resource ids loaded one per frame while loading
	byte[] preloadIds = { 51, 52, 53, 3, 5, 6, 7, 8, 9, 10, 50, 48, 47 };
	public int subState;
	int pendingCard;
	int newColorFighter;
	int maxCombo;
	int carriedHp;
	int carriedGauge;
	int defeatedCount;
	int totalTime;
	int elapsed;
	boolean leftWon;
	boolean rightWon;
	boolean rankOk;
	boolean pendingPress;
	byte savedSubState;
	boolean pendingTrans;
	int lifeBonus;
	int timeBonus;
	int streakBonus;
	int perfectBonus;
	int roundScore;
	int totalScore;
	byte rankIndex;
	boolean timerOn;
	public int crossTicks;
	public int crossCount;
	boolean crossing;
	int distance;
	/**
	 * Ten effect slots of six ints each, filled by addEffect and advanced by updateEffects; a slot
	 * with index 2 equal to 0 is free.
	 */
	public int[][] effects = new int[10][6];
	/**
	 * AI weights indexed as [difficulty][range][situation][option]; loadTable allocates and fills
	 * it, and probability sums across the last index.
	 */
	byte[][][][] probTable;
	byte rankSlots = 10;
	/**
	 * First record index of the ranking area; fighter id owns rankSlots consecutive ints from
	 * saveOffset + rankSlots * id, so fighter 2 uses indices 32 to 41.
	 */
	byte saveOffset = 12;
	int[][] ranking = new int[5][rankSlots];

	/**
	 * Builds the SMS sender first and returns straight away if its class is not found; otherwise
	 * it sets up the view, loads the first resources, enters state 2 and reads saved progress.
	 */
	public GameCanvas(GameScreen host, Viewport view) {
		try {
			sms = new SmsSender(this);
			sms.setPrefix("sms://");
		} catch (ClassNotFoundException ex) {
			return;
		}
		this.host = host;
		this.view = view;
		// The stage is 352 wide and the visible window 240, so the centred scroll of 56 matches
		// resetMatch, which computes 176 - 240 / 2 = 56.
		view.setBounds(0, 0, 352, 220);
		view.setScroll(56, 0);
		view.setOffset(0, 80);
		view.setSize(240, 240);
		loadResource(101);
		setState((byte) 2);
		loadResource(49);
		loadSave();
	}

	/**
	 * Resets stepTimer to 0 for the new state; callers that need a different start value, such as
	 * -1 before state 8, must assign it after this call.
	 */
	public void setState(byte state) {
		this.state = state;
		stepTimer = 0;
		// In a mirror match entering the loading state, the opponent takes the colour opposite to
		// the player's so the two fighters differ on screen.
		if (player.character == opponent.character && state == 8) {
			opponent.altColor = !player.altColor;
		}
		applyState();
	}

	/**
	 * Chooses music for the state just entered: opponent-specific tracks for states 4 and 5, track
	 * 5 for states 7 and 22 and for volume opened from menu entry 7, and releases the player while
	 * loading a battle.
	 */
	void applyState() {
		switch (state) {
			case 4:
				if (menuIndex == 7) {
					playTrack(5);
					break;
				}
				playTrack(opponent.character);
				break;
			case 5:
				playTrack(opponent.character);
				break;
			case 7:
			case 22:
				playTrack(5);
				break;
			case 8:
				midi.releasePlayer();
				break;
			default:
				break;
		}
	}

	/**
	 * Replays only when the track changes or the same track has no resource loaded; track 3, for
	 * example, builds the path "/datas/03.mid".
	 */
	void playTrack(int track) {
		if (track != currentTrack || track == currentTrack && midi.resourceName == null) {
			currentTrack = track;
			midi.playMidi(new StringBuffer().append("/datas/0").append(track).append(".mid").toString());
		}
	}

	/**
	 * Per-frame input handler; it runs before or alongside updateScene and only reacts to presses,
	 * while timed transitions belong to updateScene.
	 */
	public void tick() {
		// Pending key changes are committed only while input is enabled and discarded otherwise,
		// so every justPressed check below sees a consistent snapshot for this frame.
		if (KeyState.enabled) {
			KeyState.commitPending();
		} else {
			KeyState.clearPending();
		}
		switch (state) {
			case 0:
				handleMainMenu();
				break;
			case 4:
				handleVolume();
				break;
			case 5:
				if (matchMode == 5 && KeyState.justPressed(1)) {
					returnToMenu();
				}
				// Pausing and stage selection are blocked in demo mode and during the tutorial; a
				// paused host also forces the pause menu here.
				if (matchMode != 5 && phase != 7) {
					if (KeyState.justPressed(65536) || host.isPaused()) {
						pauseMenuIndex = 0;
						setState((byte) 9);
					}
					if (KeyState.justPressed(131072)) {
						setState((byte) 10);
					}
				}
				// During the tutorial one key restarts both fighters' moves and advances a step,
				// the other skips straight to a normal match.
				if (phase == 7) {
					if (KeyState.justPressed(65536)) {
						player.setMove(player.character, true, true);
						opponent.setMove(opponent.character, false, false);
						nextTutorialStep();
					} else if (KeyState.justPressed(131072)) {
						endTutorial();
					}
				}
				if (KeyState.justPressed(1) && matchMode == 4) {
					settingCursor = 0;
					setState((byte) 18);
				}
				// Human fight input is read only while the round is live, the player is not AI
				// driven and no hit stop is in progress.
				if (phase == 2 && !playerAi && !frozen) {
					handleFightInput();
				}
				break;
			case 6:
				handleCardChoice();
				break;
			case 7:
				if (!KeyState.justPressed(131073) && !host.isPaused()) {
					break;
				}
				returnToMenu();
				break;
			case 9:
				handlePauseMenu();
				break;
			case 10:
				handleStageSelect();
				break;
			case 11:
				handleHelp();
				break;
			case 12:
				if (KeyState.justPressed(1)) {
					stepTimer = 100;
				}
				break;
			// Continue screen after a loss in mode 1; returnScreen is set every frame so a
			// purchase started here comes back here.
			case 14:
				returnScreen = 14;
				if (KeyState.justPressed(65536)) {
					// With the extra key owned and the countdown still running, confirming resets
					// the score, plays frame 28 and jumps the timer to 100 so updateScene restarts
					// the battle once the player is in state 28.
					if (extraKey == 1 && stepTimer < 100) {
						totalScore = 0;
						player.setFrame((byte) 28, false, false);
						stepTimer = 100;
						break;
					}
					if (extraKey == 0) {
						smsState = 0;
						smsKind = 3;
						setState((byte) 27);
					}
					break;
				}
				// Setting 99 lets updateScene reach 100 on the next frame, play frame 32 and then
				// fall through to the menu at 120.
				if (KeyState.justPressed(131072)) {
					stepTimer = 99;
				}
				break;
			case 15:
			case 16:
			case 17:
			case 20:
				if (KeyState.justPressed(131072)) {
					returnToMenu();
				}
				break;
			case 18:
				handleTrainingSettings();
				break;
			case 19:
				handleShop();
				break;
			// Music prompt after loading: one key turns music on at volume 2, the other sets
			// volume 0, and both continue to state 7.
			case 21:
				if (KeyState.justPressed(65536)) {
					midi.volume = 2;
					midi.applyVolume();
					setState((byte) 7);
					break;
				}
				if (KeyState.justPressed(131072)) {
					midi.volume = 0;
					midi.applyVolume();
					setState((byte) 7);
				}
				break;
			case 23:
				if (KeyState.justPressed(131072)) {
					returnToMenu();
				}
				break;
			// Difficulty choice for mode 1: confirming resets the run, shuffles the deck, faces
			// deck[0] first and saves the chosen difficulty as the new default.
			case 25:
				if (KeyState.justPressed(327712)) {
					totalScore = 0;
					playerGaugeNormal = true;
					playerAi = false;
					opponentGaugeNormal = true;
					opponentAiMode = 0;
					matchMode = 1;
					cardIndex = 0;
					instantRound = false;
					shuffleDeck();
					opponent.character = deck[0];
					openCharacterSelect();
					timerOn = true;
					difficulty = (byte) choice;
					savedDifficulty = difficulty;
					writeSave();
				} else if (KeyState.justPressed(131072)) {
					returnToMenu();
				} else if (KeyState.justPressed(16400)) {
					choice--;
				} else if (KeyState.justPressed(32832)) {
					choice++;
				}
				// Adding 3 before the modulo keeps the index in 0..2 when it steps below zero: -1
				// becomes 2.
				choice = (choice + 3) % 3;
				break;
			case 27:
				handleSmsChoice();
				break;
			case 28:
				handleBuyItem();
				break;
			case 30:
				handleExit();
				break;
			default:
				break;
		}
	}

	/**
	 * Clears training options, colour choices and AI flags, then goes to state 22, which
	 * updateScene turns into the main menu after ten frames.
	 */
	void returnToMenu() {
		menuIndex = 0;
		for (int i = 0; i < 4; i++) {
			settingValues[i] = 0;
		}
		host.stepFrame = 0;
		setState((byte) 22);
		playerAltColor = false;
		opponentAltColor = false;
		player.altColor = false;
		opponent.altColor = false;
		playerAi = false;
		rankOk = false;
		idleTicks = 0;
	}

	/**
	 * Moves the cursor, wraps it over the host's text count and, once the lockout has passed,
	 * starts the chosen entry; paid entries open the purchase screen while their item byte is
	 * zero.
	 */
	void handleMainMenu() {
		if (KeyState.justPressed(4100) && !repeatBlock) {
			menuIndex--;
			idleTicks = 0;
			// With -1 the counter below passes through 0, 1 and 2 while blocked and unblocks only
			// on the tick it reaches 3, so four ticks ignore input.
			repeatDelay = -1;
			menuScrollDown = false;
		}
		if (KeyState.justPressed(8448) && !repeatBlock) {
			menuIndex++;
			idleTicks = 0;
			repeatDelay = -1;
			menuScrollDown = true;
		}
		// ignore input for a few frames after moving the cursor
		if (repeatDelay < 3) {
			repeatDelay++;
			repeatBlock = true;
		} else {
			repeatBlock = false;
		}
		// Adding textCount before the modulo wraps -1 to the last entry.
		menuIndex = (menuIndex + host.textCount) % host.textCount;
		if ((KeyState.justPressed(262176) || KeyState.justPressed(65536)) && !repeatBlock) {
			switch (menuIndex) {
				case 0:
					totalScore = 0;
					playerGaugeNormal = true;
					playerAi = false;
					opponentGaugeNormal = true;
					opponentAiMode = 0;
					matchMode = 0;
					// Quick match: dealCards picks random owned fighters for both sides and the
					// battle loads straight away using the stored difficulty.
					dealCards();
					setState((byte) 8);
					stepTimer = -1;
					timerOn = true;
					difficulty = savedDifficulty;
					break;
				case 1:
					if (itemB == 0) {
						smsState = 0;
						smsKind = 1;
						returnScreen = 0;
						setState((byte) 27);
						break;
					}
					setState((byte) 25);
					break;
				case 2:
					if (itemA == 0) {
						smsState = 0;
						smsKind = 1;
						returnScreen = 0;
						setState((byte) 27);
						break;
					}
					playerGaugeNormal = true;
					playerAi = false;
					opponentGaugeNormal = true;
					opponentAiMode = 0;
					// Mode 2 carries health and gauge from fight to fight; state 8 adds 20 health
					// each time, capped at maximum.
					carriedHp = 100;
					carriedGauge = 240;
					defeatedCount = 0;
					matchMode = 2;
					instantRound = false;
					openCharacterSelect();
					dealCards();
					timerOn = false;
					difficulty = 2;
					break;
				case 3:
					if (itemC == 0) {
						smsState = 0;
						smsKind = 1;
						returnScreen = 0;
						setState((byte) 27);
						break;
					}
					playerGaugeNormal = true;
					playerAi = false;
					opponentGaugeNormal = true;
					opponentAiMode = 0;
					// Mode 3 sums elapsed seconds over the whole run into totalTime, which
					// recordMatch keeps as a best time.
					totalTime = 0;
					cardIndex = 0;
					matchMode = 3;
					instantRound = false;
					shuffleDeck();
					opponent.character = deck[0];
					openCharacterSelect();
					timerOn = true;
					difficulty = 2;
					break;
				case 4:
					if (itemD == 0) {
						smsState = 0;
						smsKind = 1;
						returnScreen = 0;
						setState((byte) 27);
						break;
					}
					// Training turns off normal gauges so updateBattle pins both at 400, and
					// instantRound makes character selection ask for an opponent too.
					playerGaugeNormal = false;
					playerAi = false;
					opponentGaugeNormal = false;
					opponentAiMode = 0;
					matchMode = 4;
					instantRound = true;
					openCharacterSelect();
					timerOn = false;
					difficulty = savedDifficulty;
					break;
				case 5:
					// Records screen starts at the first fighter and mode after reading every
					// ranking row from storage.
					recordFighter = 0;
					recordMode = 0;
					loadRanking();
					setState((byte) 19);
					break;
				case 6:
					helpPage = 0;
					setState((byte) 11);
					break;
				case 7:
					setState((byte) 4);
					choice = difficulty;
					break;
				case 8:
					setState((byte) 23);
					break;
				case 9:
					exitGame();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Maps index 0, 1 or 2 to a product code string; any other index throws.
	 */
	private String smsNumber(int i) {
		return (new String[] { "YOUR_PRODUCT_CODE_1", "YOUR_PRODUCT_CODE_2", "YOUR_PRODUCT_CODE_3" })[i];
	}

	/**
	 * Purchase screen: confirm queues a message whose code follows smsKind, back returns to a
	 * screen chosen by smsKind and returnScreen, and the other keys scroll the text.
	 */
	void handleSmsChoice() {
		// A new message is refused while one is already queued or after delivery, so repeated
		// presses cannot queue a second one.
		if (KeyState.justPressed(65536) && smsState != 1 && smsState != 3) {
			switch (smsKind) {
				case 0:
					sms.enqueue("95883", smsNumber(0), null);
					smsState = 1;
					break;
				case 1:
					sms.enqueue("95883", smsNumber(0), null);
					smsState = 1;
					break;
				case 2:
					sms.enqueue("95883", smsNumber(1), null);
					smsState = 1;
					break;
				case 3:
					sms.enqueue("95883", smsNumber(1), null);
					smsState = 1;
					break;
				case 4:
					sms.enqueue("95883", smsNumber(2), null);
					smsState = 1;
					break;
				case 5:
					// Kind 5 uses a different number and code and leaves smsState unchanged.
					sms.enqueue("170073", "YOUR_PRODUCT_CODE_4", null);
					break;
				default:
					break;
			}
		} else if (KeyState.justPressed(131072)) {
			host.scrollY = 0;
			switch (smsKind) {
				case 0:
					switch (returnScreen) {
						case 6:
							setState((byte) 0);
							break;
						case 10:
							setState((byte) 10);
							break;
						default:
							break;
					}
					break;
				case 1:
					switch (returnScreen) {
						case 0:
							setState((byte) 0);
							break;
						case 10:
							setState((byte) 10);
							break;
						default:
							break;
					}
					break;
				case 2:
					switch (returnScreen) {
						case 6:
							setState((byte) 0);
							break;
						case 10:
							setState((byte) 10);
							break;
						default:
							break;
					}
					break;
				case 3:
					// From the continue screen, returning there only makes sense after delivery;
					// otherwise the player goes back to the menu.
					if (returnScreen == 14) {
						if (smsState != 3) {
							setState((byte) 0);
							break;
						}
						setState((byte) 14);
					}
					break;
				case 4:
					switch (returnScreen) {
						case 10:
							setState((byte) 10);
							break;
						case 28:
							setState((byte) 19);
							break;
						default:
							break;
					}
					break;
				case 5:
					setState((byte) 0);
					break;
				default:
					break;
			}
		} else if (KeyState.justPressed(4100)) {
			// Scrolling moves in steps of 125 between 0 and -125, so the text has two positions.
			if (host.scrollY < 0) {
				host.scrollY += 125;
			}
		} else if (KeyState.justPressed(8448) && host.scrollY > -125) {
			host.scrollY -= 125;
		}
	}

	/**
	 * Fills deck with distinct fighters for the owned set: masks 1, 15 and 17 place fighter 0,
	 * fighters 0 to 3, or fighters 0 and 4 in random order, and mask 31 places all five; other
	 * masks leave deck untouched.
	 */
	void shuffleDeck() {
		int i = 0;
		switch (deckMask) {
			case 1:
				while (i < 1) {
					int pick = GeometryUtil.randomInt(1);
					int j;
					// Rejection sampling: a duplicate sets j to -1 so j no longer equals i and the
					// pick is redrawn; with deck[0] = 2, a new pick of 2 is thrown away.
					for (j = 0; j < i; j++) {
						if (pick == deck[j]) {
							j = -1;
							break;
						}
					}
					if (j == i) {
						deck[i] = (byte) pick;
						i++;
					}
				}
				return;
			case 15:
				while (i < 4) {
					// Mask 15 has bits 0 to 3 set, so the pool is the first four fighters and only
					// the first four deck slots are filled.
					int pick = GeometryUtil.randomInt(4);
					int[] pool = { 0, 1, 2, 3 };
					int j;
					for (j = 0; j < i; j++) {
						if (pool[pick] == deck[j]) {
							j = -1;
							break;
						}
					}
					if (j == i) {
						deck[i] = (byte) pool[pick];
						i++;
					}
				}
				return;
			case 17:
				while (i < 2) {
					int pick = GeometryUtil.randomInt(2);
					// Mask 17 has bits 0 and 4 set; after those two slots are placed, the break
					// falls into the loop below, which fills the last three slots from all five
					// fighters without repeats.
					int[] pool = { 0, 4 };
					int j;
					for (j = 0; j < i; j++) {
						if (pool[pick] == deck[j]) {
							j = -1;
							break;
						}
					}
					if (j == i) {
						deck[i] = (byte) pool[pick];
						i++;
					}
				}
				break;
			case 31:
				break;
			default:
				return;
		}
		// Continues from slot i, so for mask 31 it fills all five slots and for mask 17 only slots
		// 2 to 4.
		while (i < 5) {
			int pick = GeometryUtil.randomInt(5);
			int j;
			for (j = 0; j < i; j++) {
				if (pick == deck[j]) {
					j = -1;
					break;
				}
			}
			if (j == i) {
				deck[i] = (byte) pick;
				i++;
			}
		}
	}

	/**
	 * Four-entry pause menu: resume, help, volume and quit; back also resumes the battle.
	 */
	void handlePauseMenu() {
		if (KeyState.justPressed(4100)) {
			pauseMenuIndex--;
		} else if (KeyState.justPressed(8448)) {
			pauseMenuIndex++;
		} else if (KeyState.justPressed(327712)) {
			switch (pauseMenuIndex) {
				case 0:
					setState((byte) 5);
					break;
				case 1:
					helpPage = 0;
					setState((byte) 11);
					break;
				case 2:
					setState((byte) 4);
					choice = difficulty;
					break;
				case 3:
					returnToMenu();
					break;
				default:
					break;
			}
		} else if (KeyState.justPressed(131072)) {
			setState((byte) 5);
		}
		// Wraps to 0..3 after any move, so -1 becomes 3.
		pauseMenuIndex = (pauseMenuIndex + 4) % 4;
	}

	/**
	 * Stage menu with four entries gated by host.modeUnlocked; locked entries open the purchase
	 * screen with their own message kind, unlocked ones go to state 30.
	 */
	void handleStageSelect() {
		if (KeyState.justPressed(4100)) {
			mainCursor--;
		} else if (KeyState.justPressed(8448)) {
			mainCursor++;
		} else if (KeyState.justPressed(327712)) {
			if (!host.modeUnlocked[mainCursor]) {
				switch (mainCursor) {
					case 0:
						smsState = 0;
						smsKind = 0;
						returnScreen = 10;
						setState((byte) 27);
						break;
					case 1:
						smsState = 0;
						smsKind = 1;
						returnScreen = 10;
						setState((byte) 27);
						break;
					case 2:
						smsState = 0;
						smsKind = 2;
						returnScreen = 10;
						setState((byte) 27);
						break;
					case 3:
						smsState = 0;
						// Entry 3 uses kind 4, the same kind the records screen uses when no coins
						// are left.
						smsKind = 4;
						returnScreen = 10;
						setState((byte) 27);
						break;
					default:
						break;
				}
			} else {
				switch (mainCursor) {
					case 0:
						setState((byte) 30);
						break;
					case 1:
						setState((byte) 30);
						break;
					case 2:
						setState((byte) 30);
						break;
					case 3:
						setState((byte) 30);
						break;
					default:
						break;
				}
			}
		}
		// Checked apart from the chain above, so back resets the cursor and resumes the battle
		// even in a frame where another key was handled.
		if (KeyState.justPressed(131072)) {
			mainCursor = 0;
			setState((byte) 5);
		}
		mainCursor = (mainCursor + 4) % 4;
	}

	/**
	 * Six rows: four adjustable options, then restart character selection and quit; the options
	 * feed the match flags every frame.
	 */
	void handleTrainingSettings() {
		if (KeyState.justPressed(4100)) {
			settingCursor--;
		} else if (KeyState.justPressed(8448)) {
			settingCursor++;
		}
		settingCursor = (settingCursor + 6) % 6;
		if (settingCursor < 4) {
			if (KeyState.justPressed(16400)) {
				settingValues[settingCursor]--;
			} else if (KeyState.justPressed(32832)) {
				settingValues[settingCursor]++;
			}
		}
		// Flags are read before the values wrap, and then the values are wrapped so the next frame
		// sees them in range.
		playerGaugeNormal = settingValues[0] == 0;
		playerAi = settingValues[1] != 0;
		opponentGaugeNormal = settingValues[2] == 0;
		opponentAiMode = settingValues[3];
		// The AI mode wraps over four values and the others over two, so stepping below 0 on any
		// of them lands on its top value.
		for (int i = 0; i < 4; i++) {
			if (i == 3) {
				settingValues[i] = (settingValues[i] + 4) % 4;
			} else {
				settingValues[i] = (settingValues[i] + 2) % 2;
			}
		}
		if (KeyState.justPressed(131072) || KeyState.justPressed(1)) {
			setState((byte) 5);
		}
		// Only the last two rows react to confirm; the option rows change with the side keys
		// alone.
		if (KeyState.justPressed(65536) || KeyState.justPressed(262176)) {
			if (settingCursor == 4) {
				openCharacterSelect();
			}
			if (settingCursor == 5) {
				returnToMenu();
			}
		}
	}

	/**
	 * Records screen: one key pair cycles the mode row over 0..1, the other cycles the fighter
	 * over 0..4, and confirm spends a coin or asks to buy more.
	 */
	void handleShop() {
		if (KeyState.justPressed(4100)) {
			recordMode--;
		} else if (KeyState.justPressed(8448)) {
			recordMode++;
		} else if (KeyState.justPressed(16400)) {
			recordFighter--;
		} else if (KeyState.justPressed(32832)) {
			recordFighter++;
		}
		recordFighter = (byte) ((recordFighter + 5) % 5);
		recordMode = (byte) ((recordMode + 2) % 2);
		if (KeyState.justPressed(131072)) {
			returnToMenu();
		} else if (KeyState.justPressed(65536)) {
			// A coin leads to the confirm screen in state 28, where handleBuyItem clears the
			// chosen fighter's records.
			if (coins > 0) {
				setState((byte) 28);
			} else {
				// With no coins left, bit 3 of unlocks is cleared (masking with 7 keeps bits 0 to
				// 2), stage entry 3 is locked again and a kind 4 purchase is offered, which
				// returns here through returnScreen 28.
				unlocks &= 7;
				host.modeUnlocked[3] = false;
				smsState = 0;
				smsKind = 4;
				returnScreen = 28;
				setState((byte) 27);
				writeSave();
			}
		}
	}

	/**
	 * Confirming wipes both the cached and stored records of the chosen fighter, spends one coin
	 * and saves the new count.
	 */
	void handleBuyItem() {
		if (KeyState.justPressed(65536)) {
			clearRank(recordFighter);
			coins--;
			setState((byte) 19);
			writeSave();
		} else if (KeyState.justPressed(131072)) {
			setState((byte) 19);
		}
	}

	void handleExit() {
		if (KeyState.justPressed(131072)) {
			setState((byte) 10);
		}
	}

	void exitGame() {
		host.stop();
	}

	/**
	 * Back returns to the main menu when help was opened from menu entry 6 and to the pause menu
	 * otherwise; pages wrap over HELP_TEXTS.
	 */
	void handleHelp() {
		if (KeyState.justPressed(131072)) {
			if (menuIndex == 6) {
				returnToMenu();
			} else {
				setState((byte) 9);
			}
		}
		if (KeyState.justPressed(4100)) {
			helpPage--;
		} else if (KeyState.justPressed(8448)) {
			helpPage++;
		}
		helpPage = (helpPage + GameData.HELP_TEXTS.length) % GameData.HELP_TEXTS.length;
	}

	void handleVolume() {
		// At volume 0 the current track is forgotten, so playTrack reloads the file when volume is
		// raised again.
		if (midi.volume <= 0) {
			currentTrack = -1;
		}
		// Volume stays within 0..4; applyState is called after a change so the right track is
		// replayed.
		if (KeyState.justPressed(16400)) {
			if (midi.volume > 0) {
				midi.volume--;
			}
			applyState();
		} else if (KeyState.justPressed(32832)) {
			if (midi.volume < 4) {
				midi.volume++;
			}
			applyState();
		}
		midi.applyVolume();
		if (KeyState.justPressed(65536)) {
			if (menuIndex == 7) {
				returnToMenu();
			} else {
				setState((byte) 9);
			}
		}
	}

	/**
	 * Prepares one round: full health caps, opponent bonus health in modes 1 and 3, cleared flags,
	 * timer 99, starting moves and phase 1.
	 */
	void resetMatch() {
		player.maxHp = 100;
		if (matchMode != 1 && matchMode != 3) {
			opponent.maxHp = 100;
		} else {
			// The bonus grows with the opponent's place in the run, so the third opponent gets 100
			// + OPPONENT_HP_BONUS[2].
			opponent.maxHp = 100 + GameData.OPPONENT_HP_BONUS[cardIndex];
		}
		frozen = false;
		fightersPaused = false;
		leftWon = false;
		rightWon = false;
		phaseTimer = 0;
		elapsed = 0;
		// The large values keep these counters past their limits, so charging stays off and the
		// clash timer stays idle until something lowers them.
		chargeTimer = 10000;
		charging = false;
		flashWhite = false;
		crossTicks = 10000;
		blackout = false;
		freezeFrames = 0;
		maxCombo = 0;
		dimmed = false;
		guardMeter = 12;
		timeLeft = 99;
		player.setMove(player.character, true, true);
		opponent.setMove(opponent.character, false, false);
		phase = 1;
		// Centres the camera on the stage; with a 240-wide view this gives 56.
		view.offsetX = 176 - view.width / 2;
	}

	/**
	 * Starts character selection with both cursors at 0, the player step active and no colour
	 * changes.
	 */
	void openCharacterSelect() {
		cardCursor = 0;
		oppCursor = 0;
		choosing = true;
		storyScroll = 0;
		setState((byte) 6);
		playerAltColor = false;
		opponentAltColor = false;
	}

	/**
	 * Two steps: the player card is chosen while choosing is true, and the opponent card only
	 * afterwards and only when instantRound is set; the back key undoes the second step or leaves.
	 */
	void handleCardChoice() {
		if (choosing) {
			// -1 marks that no opponent is highlighted while the player card is still being
			// picked.
			oppCursor = -1;
			if (KeyState.justPressed(4100) || KeyState.justPressed(16400)) {
				cardCursor--;
				cardCursor = (cardCursor + 5) % 5;
				playerAltColor = false;
				storyScroll = 0;
			}
			if (KeyState.justPressed(8448) || KeyState.justPressed(32832)) {
				cardCursor++;
				cardCursor = (cardCursor + 5) % 5;
				playerAltColor = false;
				storyScroll = 0;
			}
			if (KeyState.justPressed(327712)) {
				if (isOwned(cardCursor)) {
					// With instantRound the player's pick is only remembered in cardCursor;
					// player.character is set together with the opponent in the second step.
					if (instantRound) {
						choosing = false;
						oppCursor = 0;
					} else {
						player.character = (byte) cardCursor;
						// Mode 1 shows the 80-frame screen of state 12 before loading; other modes
						// load the battle at once.
						if (matchMode == 1) {
							setState((byte) 12);
						} else {
							setState((byte) 8);
							stepTimer = -1;
						}
					}
					if (playerAltColor) {
						player.altColor = true;
					}
				} else {
					// Unowned cards open the purchase screen: fighter 4 uses kind 2, any other
					// fighter kind 0, and backing out returns to the menu.
					if (cardCursor != 4) {
						smsState = 0;
						smsKind = 0;
					} else {
						smsState = 0;
						smsKind = 2;
					}
					returnScreen = 6;
					setState((byte) 27);
				}
			}
			// The colour toggle needs the earned-colour bit for the highlighted fighter.
			if (KeyState.justPressed(1) && (collected >> cardCursor & 1) != 0) {
				playerAltColor = !playerAltColor;
			}
		} else {
			if (KeyState.justPressed(4100) || KeyState.justPressed(16400)) {
				oppCursor--;
				oppCursor = (oppCursor + 5) % 5;
				storyScroll = 0;
				opponentAltColor = false;
			}
			if (KeyState.justPressed(8448) || KeyState.justPressed(32832)) {
				oppCursor++;
				oppCursor = (oppCursor + 5) % 5;
				storyScroll = 0;
				opponentAltColor = false;
			}
			if (KeyState.justPressed(327712)) {
				if (isOwned(oppCursor)) {
					player.character = (byte) cardCursor;
					opponent.character = (byte) oppCursor;
					setState((byte) 8);
					stepTimer = -1;
					if (opponentAltColor) {
						opponent.altColor = true;
					}
				} else {
					if (oppCursor != 4) {
						smsState = 0;
						smsKind = 0;
					} else {
						smsState = 0;
						smsKind = 2;
					}
					returnScreen = 6;
					setState((byte) 27);
				}
			}
			// The opponent may not toggle colour on the same card the player picked, since
			// setState already gives mirror matches opposite colours.
			if (KeyState.justPressed(1) && (collected >> oppCursor & 1) != 0 && oppCursor != cardCursor) {
				opponentAltColor = !opponentAltColor;
			}
		}
		if (KeyState.justPressed(131072)) {
			if (!choosing) {
				choosing = true;
			} else {
				returnToMenu();
			}
		}
	}

	/**
	 * Enters the battle state and fills both gauges to 240; callers run resetMatch first so
	 * positions and timers are ready.
	 */
	void startBattle() {
		setState((byte) 5);
		player.gauge = 240;
		player.energyTimer = 0;
		opponent.gauge = 240;
		opponent.energyTimer = 0;
	}

	/**
	 * Tests one bit of deckMask; with mask 17 (binary 10001) only fighters 0 and 4 are owned.
	 */
	boolean isOwned(int i) {
		return (deckMask >> i & 1) != 0;
	}

	/**
	 * Applies one frame of human input to the player: busy states allow only a follow-up action or
	 * clash mashing, neutral and walking states allow movement, dashes, jumps and attacks, and
	 * held direction keys then walk or steer.
	 */
	void handleFightInput() {
		// States 0, 1, 2, 6 and 16 are the ones that accept normal commands; every other state
		// lands in this busy branch.
		if (player.state != 1 && player.state != 2 && player.state != 0 && player.state != 16 && player.state != 6) {
			if (player.state == -5) {
				if (KeyState.justPressed(262176)) {
					player.startAction((byte) -7, 6);
				}
			} else if (crossing && KeyState.justPressed(263072)) {
				// mash buttons to win the clash
				if (crossCount < GameData.CLASH_PRESSES[difficulty]) {
					crossCount++;
				} else {
					// Reaching CLASH_PRESSES[difficulty] presses wins the clash: the opponent is
					// put in frame 22, both are pushed 8 apart and the screen flashes.
					player.setFrame((byte) 0, false, true);
					opponent.setFrame((byte) 22, false, true);
					pushApart(player, opponent, 8);
					pushApart(opponent, player, 8);
					crossing = false;
					flashWhite = true;
				}
			}
		} else {
			// The state chosen depends on facing: moving the way the player faces is state 1,
			// moving away is state 2.
			if (KeyState.justPressed(16400)) {
				if (!player.facingRight) {
					setMove(player, (byte) 1, false, true);
				}
				if (player.facingRight) {
					setMove(player, (byte) 2, false, true);
				}
				// double tap starts a dash
				if (isRepeatKey(16400)) {
					player.setFrame((byte) -19, false, true);
					if (player.facingRight) {
						player.launch(5, 5, -18);
					} else {
						player.launch(5, 5, 18);
					}
				} else {
					// The first press only starts the window; a second press of the same key
					// before repeatTicks reaches 5 is the dash above.
					startRepeat(16400);
				}
			}
			if (KeyState.justPressed(32832)) {
				if (!player.facingRight) {
					setMove(player, (byte) 2, false, true);
				}
				if (player.facingRight) {
					setMove(player, (byte) 1, false, true);
				}
				if (isRepeatKey(32832)) {
					player.setFrame((byte) -19, false, true);
					if (player.facingRight) {
						player.launch(5, 5, 18);
					} else {
						player.launch(5, 5, -18);
					}
				} else {
					startRepeat(32832);
				}
			}
			if (KeyState.justPressed(4100)) {
				jump(player, 0);
			}
			// A diagonal jump comes from its own key or from a direction held while the jump key
			// is pressed; the sign of the jump matches facing so 7 always jumps forward.
			if (KeyState.justPressed(8) || KeyState.isDown(32832) && KeyState.justPressed(4100)) {
				if (player.facingRight) {
					jump(player, 7);
				} else {
					jump(player, -7);
				}
			}
			if (KeyState.justPressed(2) || KeyState.isDown(16400) && KeyState.justPressed(4100)) {
				if (!player.facingRight) {
					jump(player, 7);
				} else {
					jump(player, -7);
				}
			}
			// Holding the combo key keeps calling startComboAttack, which picks the next hit of
			// the chain from comboCount.
			if (KeyState.justPressed(262176) || KeyState.isDown(262176)) {
				startComboAttack(player);
			}
			if (KeyState.justPressed(128)) {
				player.startAction((byte) 11, 3);
			}
			if (KeyState.justPressed(256)) {
				player.startAction((byte) 12, 4);
			}
			if (KeyState.justPressed(512)) {
				player.startAction((byte) 13, 5);
			}
		}
		// Counts frames since the last direction press up to 5, which closes the double-tap
		// window.
		if (repeatTicks < 5) {
			repeatTicks++;
		}
		// Walking moves 5 pixels per frame while held, and applyRepeatSteer keeps the walk state
		// matched to facing as it changes.
		if (KeyState.isDown(16400)) {
			applyRepeatSteer(16400);
			if (player.state == 1 || player.state == 2) {
				player.x -= 5;
			}
		}
		if (KeyState.isDown(32832)) {
			applyRepeatSteer(32832);
			if (player.state == 1 || player.state == 2) {
				player.x += 5;
			}
		}
		// Releasing both direction keys while walking or in state 6 returns the player to frame 0.
		if ((player.state == 1 || player.state == 2 || player.state == 6) && !KeyState.isDown(16400)
				&& !KeyState.isDown(32832)) {
			player.setFrame((byte) 0, false, true);
		}
	}

	/**
	 * True for a second press of the same key within five frames of startRepeat.
	 */
	boolean isRepeatKey(int key) {
		return repeatTicks < 5 && repeatKey == key;
	}

	void startRepeat(int key) {
		repeatTicks = 0;
		repeatKey = key;
	}

	/**
	 * Only neutral and walking states are steered, so attacks and jumps are not interrupted by a
	 * held key.
	 */
	void applyRepeatSteer(int key) {
		if (player.state == 0 || player.state == 16 || player.state == 1 || player.state == 2) {
			if (key == 16400 && !player.facingRight) {
				setMove(player, (byte) 1, false, true);
			}
			if (key == 16400 && player.facingRight) {
				setMove(player, (byte) 2, false, true);
			}
			if (key == 32832 && !player.facingRight) {
				setMove(player, (byte) 2, false, true);
			}
			if (key == 32832 && player.facingRight) {
				setMove(player, (byte) 1, false, true);
			}
		}
	}

	/**
	 * Jumps use fixed launch values and state -4; direction 0 is straight up, positive and
	 * negative values drift sideways.
	 */
	void jump(Fighter fighter, int direction) {
		fighter.launch(20, 4, direction);
		fighter.setFrame((byte) -4, false, true);
	}

	/**
	 * Stops music while the host is paused and restarts it otherwise; called at the start of every
	 * updateScene.
	 */
	public void updateMusic() {
		if (host.isPaused()) {
			midi.stopMusic();
		} else {
			midi.restartIfStopped();
			midi.startIfIdle();
		}
	}

	/**
	 * Timed per-state logic: menu idling, splash and loading sequences, the battle itself, and
	 * screens that hold for a set number of frames before moving on.
	 */
	public void updateScene() {
		updateMusic();
		switch (state) {
			case 0:
				// start a demo match after idling in the menu
				if (idleTicks < 100) {
					idleTicks++;
					break;
				}
				// After 100 idle frames a demo match starts with both sides AI driven; fighter 4
				// joins the random pool only once the extra key is owned.
				idleTicks = 0;
				matchMode = 5;
				playerGaugeNormal = true;
				playerAi = true;
				opponentGaugeNormal = true;
				opponentAiMode = 0;
				timerOn = true;
				if (extraKey == 1) {
					player.character = (byte) GeometryUtil.randomInt(5);
					opponent.character = (byte) GeometryUtil.randomInt(5);
				} else {
					player.character = (byte) GeometryUtil.randomInt(4);
					opponent.character = (byte) GeometryUtil.randomInt(4);
				}
				player.altColor = GeometryUtil.randomInt(2) == 0;
				opponent.altColor = GeometryUtil.randomInt(2) == 0;
				setState((byte) 8);
				stepTimer = -1;
				break;
			// Splash in state 1 lasts until stepTimer reaches 17, then swaps resource 100 for 101
			// and moves to state 2, which lasts 20 frames.
			case 1:
				stepLimit = 17;
				if (stepTimer >= stepLimit) {
					releaseResource(100);
					loadResource(101);
					stepLimit = 20;
					setState((byte) 2);
				}
				stepTimer++;
				break;
			case 2:
				stepLimit = 20;
				stepTimer++;
				if (stepTimer >= stepLimit) {
					releaseResource(101);
					setState((byte) 3);
				}
				break;
			// Loads one preload id per frame so no single frame does all the loading, then reads
			// the AI table and asks about music.
			case 3:
				if (stepTimer < preloadIds.length) {
					loadResource(preloadIds[stepTimer]);
					stepTimer++;
					break;
				}
				loadTable("/datas/ai.dat");
				setState((byte) 21);
				break;
			case 5:
				updateBattle();
				break;
			// Ending screen returns to the menu once stepTimer passes 240, or earlier from a key
			// in tick.
			case 7:
				if (stepTimer > 240) {
					returnToMenu();
				}
				stepTimer++;
				break;
			// Callers set stepTimer to -1, so loading happens at frames 15, 20 and 25 and the
			// round starts once stepTimer reaches 30; the stage map follows the opponent's
			// character.
			case 8:
				if (stepTimer == 15) {
					loadResource(0);
				} else if (stepTimer == 20) {
					loadResource(1);
				} else if (stepTimer == 25) {
					mapIndex = opponent.character;
					loadResource(4);
				} else if (stepTimer >= 30) {
					resetMatch();
					startBattle();
					// The very first fight of mode 1 on difficulty 0 runs the tutorial in phase 7
					// with the player's gauge pinned full.
					if (matchMode == 1 && difficulty == 0 && cardIndex == 0) {
						phase = 7;
						subState = 0;
						playerGaugeNormal = false;
					} else {
						// Modes 2 and 4 skip the intro animation; mode 4 also starts in the live
						// phase at once.
						if (matchMode != 2 && matchMode != 4) {
							player.introduce(opponent);
							opponent.introduce(player);
							phase = 0;
						} else {
							player.setFrame((byte) 0, false, true);
							opponent.setFrame((byte) 0, false, true);
						}
						if (matchMode == 4) {
							phase = 2;
						}
						if (matchMode == 2) {
							// Carried health gains 20 and is capped: 90 carried becomes 110 and is
							// cut back to 100.
							player.hp = carriedHp + 20;
							player.gauge = carriedGauge;
							if (player.hp > player.maxHp) {
								player.hp = player.maxHp;
							}
						}
					}
				}
				// Round wins are cleared on every loading frame, so each new match starts from 0
				// to 0.
				leftWins = 0;
				rightWins = 0;
				stepTimer++;
				break;
			case 12:
				if (stepTimer < 80) {
					stepTimer++;
					break;
				}
				setState((byte) 8);
				stepTimer = -1;
				break;
			case 13:
				if (stepTimer < 140) {
					stepTimer++;
					break;
				}
				loadResource(46);
				setState((byte) 26);
				break;
			case 14:
				if (stepTimer < 120) {
					stepTimer++;
					if (stepTimer == 100) {
						player.setFrame((byte) 32, false, false);
					}
				} else if (player.state == 28) {
					setState((byte) 8);
					stepTimer = -1;
				} else {
					returnToMenu();
				}
				// The player keeps animating on the continue screen so the frames set by tick play
				// out.
				player.update(opponent);
				break;
			// Lets the menu wait ten frames: stepTimer 0 to 9 only count, and at 10 the menu
			// opens.
			case 22:
				if (stepTimer > 9) {
					setState((byte) 0);
				}
				stepTimer++;
				break;
			case 26:
				if (stepTimer < 30) {
					stepTimer++;
					break;
				}
				// After a completed run, the player's fighter earns its alternate colour if it was
				// new, which leads to the unlock screen of state 20 instead of the menu.
				releaseResource(46);
				newColorFighter = -1;
				if ((collected >> player.character & 1) == 0) {
					collected |= 1 << player.character;
					newColorFighter = player.character;
				}
				writeSave();
				if (newColorFighter > -1) {
					setState((byte) 20);
					break;
				}
				returnToMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * Awards progress after a run: marks the player's colour and, by stage and difficulty, adds
	 * fighter 1, then 3, then 4 to deckMask, recording the new fighter in pendingCard; the result
	 * is always saved.
	 */
	void applyCardEffect() {
		pendingCard = -1;
		newColorFighter = -1;
		if ((collected >> player.character & 1) == 0) {
			collected |= 1 << player.character;
			newColorFighter = player.character;
		}
		switch (stage) {
			case 0:
				stage++;
				deckMask |= 2;
				pendingCard = 1;
				if (newColorFighter != -1) {
					setState((byte) 20);
				}
				break;
			case 1:
				// Stage 1 advances only above difficulty 0 and stage 2 only on difficulty 2, so
				// harder settings unlock more fighters.
				if (difficulty > 0) {
					stage++;
					deckMask |= 8;
					pendingCard = 3;
					setState((byte) 20);
					break;
				}
				if (newColorFighter != -1) {
					setState((byte) 20);
					break;
				}
				returnToMenu();
				break;
			case 2:
				if (difficulty == 2) {
					stage++;
					deckMask |= 0x10;
					pendingCard = 4;
					setState((byte) 20);
					break;
				}
				if (newColorFighter != -1) {
					setState((byte) 20);
					break;
				}
				returnToMenu();
				break;
			case 3:
				if (newColorFighter != -1) {
					setState((byte) 20);
					break;
				}
				returnToMenu();
				break;
			default:
				break;
		}
		writeSave();
	}

	/**
	 * Heals 2 per frame while not being hit, capped at maximum health.
	 */
	void regenFighter(Fighter fighter) {
		if (!fighter.hit) {
			fighter.hp += 2;
		}
		if (fighter.hp >= fighter.maxHp) {
			fighter.hp = fighter.maxHp;
		}
	}

	/**
	 * One battle frame: pinned gauges, training regen, demo timeout, tutorial checks, AI, fighter
	 * updates, collisions and clamping, then hit stop, the round phase machine and the charge
	 * flag.
	 */
	void updateBattle() {
		if (!playerGaugeNormal) {
			player.gauge = 400;
		}
		if (!opponentGaugeNormal) {
			opponent.gauge = 400;
		}
		if (matchMode == 4) {
			regenFighter(player);
			regenFighter(opponent);
		}
		// The demo forces AI control and returns to the menu after 300 frames.
		if (matchMode == 5) {
			playerAi = true;
			if (stepTimer < 300) {
				stepTimer++;
			} else {
				returnToMenu();
			}
		}
		if (!frozen) {
			if (phase == 7) {
				// tutorial steps
				switch (subState) {
					// Each tutorial step waits for its condition and then calls markCheckDone; the
					// step only advances later, once the opponent is idle again.
					case 0:
						if (player.state == 0 && pendingPress) {
							pendingPress = false;
							markCheckDone();
						}
						break;
					case 1:
						if (player.state == 0 && pendingPress) {
							pendingPress = false;
							markCheckDone();
						}
						break;
					case 2:
						// Steps 2 and 3 complete on state -20 with negative and positive drift,
						// meaning a dash in each direction.
						if (player.state == -20 && player.driftSpeed < 0) {
							markCheckDone();
						}
						break;
					case 3:
						if (player.state == -20 && player.driftSpeed > 0) {
							markCheckDone();
						}
						break;
					// Only jump keys are passed on in step 4; reaching state -5 pauses both
					// fighters until step 5's key resumes them.
					case 4:
						if (KeyState.justPressed(4100) || KeyState.justPressed(8) || KeyState.justPressed(2)) {
							handleFightInput();
						}
						if (player.state == -5) {
							subState++;
							fightersPaused = true;
						}
						break;
					case 5:
						if (KeyState.justPressed(262176)) {
							handleFightInput();
							fightersPaused = false;
						}
						if (player.state == 0) {
							markCheckDone();
						}
						break;
					// The opponent walks in until state -18 is reached, which completes the step.
					case 6:
						if (KeyState.justPressed(262176) || KeyState.isDown(262176)) {
							handleFightInput();
						}
						if (opponent.state == 0) {
							setMove(opponent, (byte) 1, false, true);
						}
						if (opponent.state == 1) {
							stepForward(opponent);
						}
						if (opponent.state == -18) {
							markCheckDone();
						}
						break;
					case 7:
						if (KeyState.justPressed(128) && !opponent.hit) {
							handleFightInput();
						}
						if (opponent.state == 16) {
							markCheckDone();
						}
						break;
					case 8:
						if (KeyState.justPressed(256) && !opponent.hit) {
							handleFightInput();
						}
						if (opponent.state == 16) {
							markCheckDone();
						}
						break;
					case 9:
						if (KeyState.justPressed(512) && !opponent.hit) {
							handleFightInput();
						}
						if (opponent.state == 16) {
							markCheckDone();
						}
						break;
					// Step 10 completes when the opponent is in frame 22, and a player caught in
					// frame 22 is put straight back into a clash.
					case 10:
						if (KeyState.justPressed(263072)) {
							handleFightInput();
						}
						if (opponent.state == 22) {
							markCheckDone();
						}
						if (player.state == 22) {
							startCrossing();
						}
						break;
					case 11:
						handleFightInput();
						if (opponent.state == 0) {
							setMove(opponent, (byte) 2, false, true);
						}
						if (opponent.state == 2) {
							stepBack(opponent);
						}
						if (opponent.state == 22) {
							markCheckDone();
						}
						break;
					// Pause step: after 20 frames the saved step is restored and nextTutorialStep
					// moves past it, so a finished step 3 leads to step 4.
					case 30:
						if (stepTimer < 20) {
							stepTimer++;
							break;
						}
						subState = savedSubState;
						nextTutorialStep();
						break;
					default:
						break;
				}
				// Walking is handled every tutorial frame; holding the step's direction flags
				// pendingPress, and the step completes once the player is back in state 0.
				if (KeyState.isDown(16400) || KeyState.isDown(32832) || player.state == 1 || player.state == 2) {
					handleFightInput();
					if (subState == 0 && KeyState.isDown(16400) || subState == 1 && KeyState.isDown(32832)) {
						pendingPress = true;
					}
				}
				// The switch to the pause step waits for the opponent to be idle, knocked out of a
				// clash or in state 16, and refills its health.
				if (pendingTrans && (opponent.state == 0 || opponent.state == 22 || opponent.state == 16)) {
					savedSubState = (byte) subState;
					subState = 30;
					stepTimer = 0;
					opponent.hp = opponent.maxHp;
					pendingTrans = false;
				}
			}
			// In training the opponent follows opponentAiMode: 1 is full AI, 2 keeps backing away,
			// 3 jumps in place and 0 stands still; other modes always use the AI.
			if (phase == 2) {
				if (matchMode == 4) {
					switch (opponentAiMode) {
						case 1:
							updateAi(opponent, player);
							break;
						case 2:
							if (opponent.state == 0) {
								setMove(opponent, (byte) 2, false, true);
							}
							if (opponent.state != 2 && opponentAiMode != 0 && opponent.state != 1 && opponent.state != 0) {
								break;
							}
							stepBack(opponent);
							break;
						case 3:
							if (opponent.state != 0 && opponent.state != 2 && opponent.state != 1) {
								break;
							}
							jump(opponent, 0);
							break;
						default:
							break;
					}
				} else {
					updateAi(opponent, player);
				}
				if (playerAi) {
					updateAi(player, opponent);
				}
			}
			// Fighter updates can be held during the tutorial while collisions, clamping and the
			// camera still run.
			if (!fightersPaused) {
				opponent.update(player);
				player.update(opponent);
			}
			// Collisions come after movement and before the knockout checks, so a hit landed this
			// frame can end the round this frame; clamping runs after overlap pushes so nobody is
			// left outside the stage.
			checkCollisions();
			updateCrossing();
			if (phase == 2 && matchMode != 4) {
				player.checkKnockout(opponent);
				opponent.checkKnockout(player);
			}
			if (phase == 2 || phase == 7) {
				resolveOverlap();
			}
			faceOpponents();
			clampFighter(player, opponent);
			clampFighter(opponent, player);
			updateEffects();
			if (phase != 0) {
				updateCamera();
			}
		}
		// Counted after the frame's work, so freezeFrames of 3 from a guard break freeze the next
		// three frames.
		if (freezeFrames > 0) {
			frozen = true;
			freezeFrames--;
		} else {
			frozen = false;
		}
		switch (phase) {
			// Intro phases: phase 0 waits 30 frames, phase 1 waits 20 more before enabling both
			// fighters.
			case 0:
				if (phaseTimer < 30) {
					phaseTimer++;
					break;
				}
				phaseTimer = 0;
				phase = 1;
				player.setFrame((byte) 0, false, true);
				opponent.setFrame((byte) 0, false, true);
				break;
			case 1:
				if (phaseTimer < 20) {
					phaseTimer++;
					break;
				}
				phaseTimer = 0;
				phase = 2;
				player.active = true;
				opponent.active = true;
				break;
			case 2:
				updateTimer();
				if (player.hp > 0 && opponent.hp > 0) {
					// time out: compare remaining health ratios
					if (timeLeft <= 0) {
						// Health is compared as a share of maximum: 60 of 100 gives 720 and 70 of
						// 120 gives 700, so the player wins; equal shares count for nobody.
						if (player.hp * 1200 / player.maxHp > opponent.hp * 1200 / opponent.maxHp) {
							leftWins++;
							leftWon = true;
						} else if (player.hp * 1200 / player.maxHp < opponent.hp * 1200 / opponent.maxHp) {
							rightWins++;
							rightWon = true;
						}
						phaseTimer = 0;
						phase = 6;
						player.active = false;
						opponent.active = false;
					}
					break;
				}
				// Knockouts compare raw health; training never ends a round this way.
				if (matchMode != 4) {
					if (player.hp > opponent.hp) {
						leftWins++;
						leftWon = true;
					} else if (player.hp < opponent.hp) {
						rightWins++;
						rightWon = true;
					}
					phaseTimer = 0;
					phase = 3;
					player.active = false;
					opponent.active = false;
				}
				break;
			// Waits for the loser to reach state 26, then rates the winner by its last combo once
			// the win frame is accepted; when both fell, rank 6 is used.
			case 3:
				if (player.state == 26) {
					if (opponent.hp > 0) {
						if (opponent.trySetFrame((byte) 28)) {
							rankFighter(opponent);
						}
						break;
					}
					if (opponent.state == 26) {
						rankIndex = 6;
						phase = 4;
					}
					break;
				}
				if (opponent.state == 26 && player.trySetFrame((byte) 28)) {
					rankFighter(player);
				}
				break;
			// Health and gauge are stored every frame of this phase so mode 2 carries the latest
			// values.
			case 4:
				carriedHp = player.hp;
				carriedGauge = player.gauge;
				if (phaseTimer < 15) {
					phaseTimer++;
					break;
				}
				// Ranks 4 to 6 are scored after one more wait; a knockout rank 0 to 3 or a timeout
				// rank 7 first checks the winner's health, showing rank 4 for full and 5 for under
				// 20 before scoring.
				if (rankIndex >= 4 && rankIndex != 7) {
					scoreRound();
				} else if (leftWon) {
					if (player.hp == player.maxHp) {
						rankIndex = 4;
					} else if (player.hp < 20) {
						rankIndex = 5;
					} else {
						scoreRound();
					}
				} else if (rightWon) {
					if (opponent.hp == opponent.maxHp) {
						rankIndex = 4;
					} else if (opponent.hp < 20) {
						rankIndex = 5;
					} else {
						scoreRound();
					}
				} else {
					scoreRound();
				}
				phaseTimer = 0;
				break;
			// Holds the score display for 50 frames before the next round or match end.
			case 5:
				if (phaseTimer < 50) {
					phaseTimer++;
					break;
				}
				nextTurn();
				break;
			// Timeout pose: winner frame 28 and loser 27, or both 27 on a draw, before moving to
			// phase 4 with rank 7 or 6.
			case 6:
				if (leftWon) {
					if (player.trySetFrame((byte) 28) && opponent.trySetFrame((byte) 27)) {
						rankIndex = 7;
						phase = 4;
					}
					break;
				}
				if (rightWon) {
					if (player.trySetFrame((byte) 27) && opponent.trySetFrame((byte) 28)) {
						rankIndex = 7;
						phase = 4;
					}
					break;
				}
				if (player.trySetFrame((byte) 27) && opponent.trySetFrame((byte) 27)) {
					rankIndex = 6;
					phase = 4;
				}
				break;
			default:
				break;
		}
		if (!playerGaugeNormal) {
			player.gauge = 400;
		}
		// Charging stays on for the frames it takes chargeTimer to climb to 7.
		if (chargeTimer < 7) {
			charging = true;
			chargeTimer++;
		} else {
			charging = false;
		}
	}

	/**
	 * Only flags completion; updateBattle moves to the pause step once the opponent is idle.
	 */
	void markCheckDone() {
		pendingTrans = true;
	}

	/**
	 * Ignored during the pause step; entering step 10 starts a clash, 11 ends it and lets the
	 * opponent back off, and 12 finishes the tutorial.
	 */
	void nextTutorialStep() {
		if (subState != 30) {
			subState++;
			switch (subState) {
				case 10:
					startCrossing();
					break;
				case 11:
					crossing = false;
					if (player.state == 21) {
						idleMove(player);
					}
					opponent.setFrame((byte) 2, false, true);
					break;
				case 12:
					endTutorial();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Ends the tutorial by restoring the gauge and starting a normal round with intros.
	 */
	void endTutorial() {
		crossing = false;
		playerGaugeNormal = true;
		resetMatch();
		startBattle();
		player.introduce(opponent);
		opponent.introduce(player);
		phase = 0;
	}

	/**
	 * Scores a finished round: wins in modes 0 and 1 earn points, mode 3 adds elapsed time, mode 2
	 * counts defeats up to 999, and other cases go straight to nextTurn.
	 */
	void scoreRound() {
		if (leftWon) {
			if (matchMode != 1 && matchMode != 0) {
				if (matchMode == 3) {
					totalTime += elapsed;
					phase = 5;
				} else if (matchMode == 2) {
					defeatedCount++;
					if (defeatedCount >= 999) {
						defeatedCount = 999;
					}
					phase = 5;
				} else {
					nextTurn();
				}
			} else {
				// On difficulty 1 health 80 and 40 seconds left give 4000 + 800; difficulty 0
				// scales by 7/10 and difficulty 2 by 3/2.
				if (difficulty == 0) {
					lifeBonus = player.hp * 50 * 7 / 10;
					timeBonus = timeLeft * 20 * 7 / 10;
				} else if (difficulty == 1) {
					lifeBonus = player.hp * 50;
					timeBonus = timeLeft * 20;
				} else if (difficulty == 2) {
					lifeBonus = player.hp * 50 * 3 / 2;
					timeBonus = timeLeft * 20 * 3 / 2;
				}
				// The best combo n adds n * (n - 1), so a 5-hit combo adds 20, and full health
				// adds 2000.
				streakBonus = maxCombo * (maxCombo - 1);
				if (player.hp == player.maxHp) {
					perfectBonus = 2000;
				} else {
					perfectBonus = 0;
				}
				roundScore = lifeBonus + timeBonus + streakBonus + perfectBonus;
				totalScore += roundScore;
				phase = 5;
			}
		} else if (matchMode == 3) {
			totalTime += elapsed;
			phase = 5;
		} else {
			nextTurn();
		}
	}

	/**
	 * Saves the player's stats, then mode 2 ends after one round while other modes need two round
	 * wins; otherwise the next round starts.
	 */
	void nextTurn() {
		recordMatch(player.character);
		if (matchMode == 2) {
			if (leftWins >= 1) {
				onMatchWon();
			} else {
				onMatchLost();
			}
		} else if (leftWins >= 2) {
			onMatchWon();
		} else if (rightWins >= 2) {
			onMatchLost();
		} else {
			resetMatch();
		}
	}

	void onMatchWon() {
		opponent.altColor = false;
		switch (matchMode) {
			case 0:
				returnToMenu();
				break;
			case 1:
				// Each mask has its own run length: 15 allows four opponents and 17 two, while 1
				// goes straight to the ending since cardIndex is never below 0.
				switch (deckMask) {
					case 1:
						if (cardIndex < 0) {
							cardIndex++;
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						setState((byte) 13);
						break;
					case 15:
						if (cardIndex < 3) {
							cardIndex++;
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						setState((byte) 13);
						break;
					case 17:
						if (cardIndex < 1) {
							cardIndex++;
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						setState((byte) 13);
						break;
					// Mask 31 runs all five deck entries before the ending screen.
					case 31:
						if (cardIndex < 4) {
							cardIndex++;
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						setState((byte) 13);
						break;
					default:
						break;
				}
				break;
			case 2:
				// Mode 2 keeps going with a new random owned opponent after every win.
				dealCards();
				setState((byte) 8);
				stepTimer = -1;
				break;
			case 3:
				switch (deckMask) {
					case 1:
						if (cardIndex < 0) {
							cardIndex++;
							dealCards();
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						rankOk = false;
						setState((byte) 16);
						break;
					case 15:
						if (cardIndex < 3) {
							cardIndex++;
							dealCards();
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						rankOk = false;
						setState((byte) 16);
						break;
					case 17:
						if (cardIndex < 1) {
							cardIndex++;
							dealCards();
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						rankOk = false;
						setState((byte) 16);
						break;
					case 31:
						if (cardIndex < 4) {
							cardIndex++;
							dealCards();
							opponent.character = deck[cardIndex];
							setState((byte) 8);
							stepTimer = -1;
							break;
						}
						// The full five-fighter run stores its best time: rankOk skips the play,
						// win and time counters so only records are updated, and it is cleared
						// again at once.
						rankOk = true;
						recordMatch(player.character);
						rankOk = false;
						setState((byte) 16);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	void onMatchLost() {
		opponent.altColor = false;
		switch (matchMode) {
			case 0:
				returnToMenu();
				break;
			case 1:
				// Places the player at the middle of the 240-wide view for the continue screen.
				player.x = view.offsetX + 120;
				player.setFrame((byte) 27, false, false);
				setState((byte) 14);
				break;
			case 2:
				setState((byte) 15);
				break;
			case 3:
				setState((byte) 17);
				break;
			default:
				break;
		}
	}

	/**
	 * Rerolls until an owned fighter comes up: mode 0 picks both sides, other modes only the
	 * opponent; unhandled masks leave the characters unchanged.
	 */
	void dealCards() {
		if (matchMode == 0) {
			switch (deckMask) {
				case 1:
					player.character = (byte) GeometryUtil.randomInt(1);
					while (!isOwned(player.character)) {
						player.character = (byte) GeometryUtil.randomInt(1);
					}
					opponent.character = (byte) GeometryUtil.randomInt(1);
					while (!isOwned(opponent.character)) {
						opponent.character = (byte) GeometryUtil.randomInt(1);
					}
					return;
				case 15:
					player.character = (byte) GeometryUtil.randomInt(4);
					while (!isOwned(player.character)) {
						player.character = (byte) GeometryUtil.randomInt(4);
					}
					opponent.character = (byte) GeometryUtil.randomInt(4);
					while (!isOwned(opponent.character)) {
						opponent.character = (byte) GeometryUtil.randomInt(4);
					}
					return;
				case 17:
					// Mask 17 picks among 0 and 1 first and then falls through, so the final pick
					// from all five fighters decides.
					player.character = (byte) GeometryUtil.randomInt(2);
					while (!isOwned(player.character)) {
						player.character = (byte) GeometryUtil.randomInt(2);
					}
					opponent.character = (byte) GeometryUtil.randomInt(2);
					while (!isOwned(opponent.character)) {
						opponent.character = (byte) GeometryUtil.randomInt(2);
					}
					break;
				case 31:
					break;
				default:
					return;
			}
			player.character = (byte) GeometryUtil.randomInt(5);
			while (!isOwned(player.character)) {
				player.character = (byte) GeometryUtil.randomInt(5);
			}
			opponent.character = (byte) GeometryUtil.randomInt(5);
			while (!isOwned(opponent.character)) {
				opponent.character = (byte) GeometryUtil.randomInt(5);
			}
			return;
		}
		switch (deckMask) {
			case 1:
				opponent.character = (byte) GeometryUtil.randomInt(1);
				while (!isOwned(opponent.character)) {
					opponent.character = (byte) GeometryUtil.randomInt(1);
				}
				return;
			case 15:
				opponent.character = (byte) GeometryUtil.randomInt(4);
				while (!isOwned(opponent.character)) {
					opponent.character = (byte) GeometryUtil.randomInt(4);
				}
				return;
			case 17:
				opponent.character = (byte) GeometryUtil.randomInt(2);
				while (!isOwned(opponent.character)) {
					opponent.character = (byte) GeometryUtil.randomInt(2);
				}
				break;
			case 31:
				break;
			default:
				return;
		}
		opponent.character = (byte) GeometryUtil.randomInt(5);
		while (!isOwned(opponent.character)) {
			opponent.character = (byte) GeometryUtil.randomInt(5);
		}
	}

	/**
	 * Rates the winner by last combo: 50 or more gives 3, 25 or more 2, 8 or more 1, else 0; a
	 * combo of 30 gives 2.
	 */
	void rankFighter(Fighter fighter) {
		if (fighter.lastCombo >= 50) {
			rankIndex = 3;
		} else if (fighter.lastCombo >= 25) {
			rankIndex = 2;
		} else if (fighter.lastCombo >= 8) {
			rankIndex = 1;
		} else {
			rankIndex = 0;
		}
		phase = 4;
	}

	/**
	 * The clock drops one second every 11 frames (ticks 0 to 10 count, the 11th resets), so 99
	 * seconds last 1089 frames; elapsed counts the same seconds.
	 */
	void updateTimer() {
		if (timeLeft > 0 && timerOn) {
			if (ticks < 10) {
				ticks++;
			} else {
				elapsed++;
				timeLeft--;
				ticks = 0;
			}
		}
	}

	void updateCrossing() {
		if (crossing) {
			if (crossTicks < 20) {
				// Over 20 clash frames the player is pulled left and the opponent right by 2
				// pixels on alternating frames.
				if (crossTicks % 2 == 0) {
					player.x -= 2;
				} else {
					opponent.x += 2;
				}
				crossTicks++;
			} else {
				// If the player has not mashed enough by the end, the player loses the clash.
				player.setFrame((byte) 22, false, true);
				opponent.setFrame((byte) 0, false, true);
				pushApart(player, opponent, 8);
				pushApart(opponent, player, 8);
				crossing = false;
				flashWhite = true;
			}
			if (player.x > opponent.x) {
				player.facingRight = false;
			} else {
				player.facingRight = true;
			}
			if (opponent.x > player.x) {
				opponent.facingRight = false;
			} else {
				opponent.facingRight = true;
			}
		}
	}

	/**
	 * Locks both fighters into frame 21 and shows effect 9 at their midpoint; updateEffects keeps
	 * it looping until crossing ends.
	 */
	void startCrossing() {
		crossing = true;
		crossTicks = 0;
		crossCount = 0;
		player.setFrame((byte) 21, false, false);
		opponent.setFrame((byte) 21, false, false);
		addEffect(9, (player.x + opponent.x) / 2, 155, player.facingRight);
	}

	/**
	 * Touching attack boxes of two basic attacks (moveIndex below 3) start a clash; hits are then
	 * resolved both ways before their follow-up damage.
	 */
	void checkCollisions() {
		if (GeometryUtil.intersects(player.attackLeft, player.attackTop, player.attackRight, player.attackBottom,
				opponent.attackLeft, opponent.attackTop, opponent.attackRight, opponent.attackBottom)
				&& player.moveIndex < 3 && opponent.moveIndex < 3) {
			startCrossing();
		}
		resolveHit(player, opponent);
		resolveHit(opponent, player);
		applyAttack(player, opponent);
		applyAttack(opponent, player);
	}

	/**
	 * Three paths: a melee hit when the attacker is attacking, the defender can be hit and has
	 * recovered for 6 frames and the boxes meet; a projectile hit when the effect box meets the
	 * body; otherwise a pending hitKind 3 becomes a launch.
	 */
	void resolveHit(Fighter attacker, Fighter defender) {
		if (attacker.isAttacking && defender.hittable && defender.recoveryTimer >= 6
				&& GeometryUtil.intersects(attacker.attackLeft, attacker.attackTop, attacker.attackRight,
						attacker.attackBottom, defender.bodyLeft, defender.bodyTop, defender.bodyRight,
						defender.bodyBottom)) {
			// hitLanded lets one swing hit only once, except for the kinds below that clear it
			// again.
			if (!attacker.hitLanded) {
				if (attacker.comboActive) {
					// The combo chain counts 0, 1, 2 and then resets, matching the three attacks
					// startComboAttack picks from.
					if (attacker.comboCount < 2) {
						attacker.comboCount++;
						attacker.comboHitLanded = true;
					} else {
						attacker.comboCount = 0;
						attacker.comboActive = false;
					}
				}
				// A guarding defender in state 6 takes the guarded path unless the attack is type
				// 9.
				if (defender.state == 6 && attacker.attackType != 9) {
					applyHit(attacker, defender, true, 0, 0, 0, 0);
				} else {
					attacker.hitLanded = true;
					if (defender.x < attacker.x) {
						defender.facingRight = true;
					} else {
						defender.facingRight = false;
					}
					defender.hit = true;
					defender.hitKind = attacker.attackType;
					switch (defender.hitKind) {
						case 0:
							beginHit(attacker, defender);
							if (!defender.isLaunched && defender.altitude <= 0) {
								defender.setFrame((byte) 14, false, true);
								pushApart(defender, attacker, 8);
								break;
							}
							defender.setFrame((byte) -17, false, true);
							defender.launch(10, 3, -4);
							pushApart(defender, attacker, 8);
							break;
						case 2:
							beginHit(attacker, defender);
							defender.setFrame((byte) -17, false, true);
							defender.altitude += 6;
							defender.launch(10, 3, -4);
							pushApart(defender, attacker, 8);
							break;
						// Kind 3 clears hitLanded so the hit repeats every frame; applyAttack
						// deals its damage and lift while it lasts.
						case 3:
							defender.setFrame((byte) 14, false, true);
							attacker.hitLanded = false;
							break;
						// Kinds 4 and 5 start an effect path (5 or 10) at the defender and freeze
						// it; applyAttack finishes the damage once the path has advanced far
						// enough.
						case 4:
							countHit(attacker);
							addHitEffects(attacker, defender);
							attacker.effectFrame = -1;
							attacker.pathIndex = 5;
							attacker.effectFacingRight = defender.effectFacingRight;
							attacker.effectMoving = true;
							attacker.effectStep = 0;
							attacker.offsetX = defender.x;
							attacker.offsetY = defender.y - 20;
							defender.setFrame((byte) 14, false, false);
							break;
						case 5:
							countHit(attacker);
							addHitEffects(attacker, defender);
							attacker.effectFrame = -1;
							attacker.pathIndex = 10;
							attacker.effectFacingRight = defender.effectFacingRight;
							attacker.effectMoving = true;
							attacker.effectStep = 0;
							attacker.offsetX = defender.x;
							attacker.offsetY = defender.y + 8;
							defender.setFrame((byte) 14, false, false);
							break;
						// Kind 8 launches the defender and turns into kind 3 so the following
						// frames keep hitting.
						case 8:
							attacker.canMove = false;
							attacker.setFrame((byte) 31, true, false);
							defender.setFrame((byte) -17, false, true);
							attacker.attackType = 3;
							defender.hitKind = attacker.attackType;
							defender.launch(20, 4, -8);
							attacker.hitLanded = false;
							break;
						// Kind 9 only catches a grounded defender, placing it 13 pixels in front
						// of the attacker before launching it.
						case 9:
							if (!defender.isLaunched) {
								attacker.onTop = true;
								defender.onTop = false;
								attacker.canMove = false;
								attacker.setFrame((byte) 31, false, false);
								defender.setFrame((byte) 29, false, false);
								defender.x = attacker.facingRight ? attacker.x + 13 : attacker.x - 13;
								defender.launch(8, 4, -4);
							}
							break;
						default:
							break;
					}
				}
			}
		} else if (GeometryUtil.intersects(attacker.effectLeft, attacker.effectTop, attacker.effectRight,
				attacker.effectBottom, defender.bodyLeft, defender.bodyTop, defender.bodyRight, defender.bodyBottom)
				&& attacker.projectileActive && defender.hittable) {
			// The effect is placed inside the overlap of the two boxes.
			int left = attacker.effectLeft > defender.bodyLeft ? attacker.effectLeft : defender.bodyLeft;
			int right = attacker.effectRight < defender.bodyRight ? attacker.effectRight : defender.bodyRight;
			int top = attacker.effectTop > defender.bodyTop ? attacker.effectTop : defender.bodyTop;
			int bottom = attacker.effectBottom < defender.bodyBottom ? attacker.effectBottom
					: defender.bodyBottom;
			if (defender.state == 6) {
				applyHit(attacker, defender, false, left, right, top, bottom);
			} else {
				defender.hit = true;
				defender.knockedBack = true;
				switch (attacker.projectileType) {
					// Projectile types: 0 hits once and vanishes, 1 hits every frame with a final
					// extra hit at the last path step, 2 launches, and 3 turns into type 1 after
					// the first contact.
					case 0:
						attacker.projectileActive = false;
						applyDamage(attacker, defender, GeometryUtil.between(left, right),
								GeometryUtil.between(top, bottom));
						if (defender.isLaunched) {
							defender.setFrame((byte) -17, false, true);
							defender.launch(10, 3, -4);
							pushApart(defender, attacker, 8);
							break;
						}
						defender.setFrame((byte) 14, false, true);
						pushApart(defender, attacker, 8);
						break;
					case 1:
						defender.x = defender.facingRight ? defender.x - 2 : defender.x + 2;
						applyDamage(attacker, defender, GeometryUtil.between(left, right),
								GeometryUtil.between(top, bottom));
						// The last path step deals damage a second time through the direct
						// subtraction and ends the projectile.
						if (attacker.effectStep == GameData.effectPaths[attacker.pathIndex].length - 1) {
							defender.setFrame((byte) -17, false, true);
							defender.launch(10, 3, -4);
							defender.altitude += 6;
							defender.hp -= attacker.damage;
							attacker.projectileActive = false;
							break;
						}
						defender.setFrame((byte) 14, false, true);
						break;
					case 2:
						attacker.projectileActive = false;
						defender.setFrame((byte) -17, false, true);
						defender.altitude += 6;
						defender.launch(10, 3, -4);
						applyDamage(attacker, defender, GeometryUtil.between(left, right),
								GeometryUtil.between(top, bottom));
						break;
					case 3:
						attacker.projectileActive = true;
						defender.setFrame((byte) 14, false, true);
						defender.altitude = 0;
						defender.y = 195;
						applyDamage(attacker, defender, GeometryUtil.between(left, right),
								GeometryUtil.between(top, bottom));
						attacker.startEffect(7, defender.x, attacker.offsetY, attacker.facingRight);
						attacker.projectileType = 1;
						break;
					default:
						break;
				}
			}
		} else if (defender.hitKind == 3) {
			// A kind 3 hit that no longer overlaps ends by launching the defender.
			defender.hit = true;
			defender.setFrame((byte) -17, false, true);
			defender.hitKind = -1;
			defender.launch(10, 3, -4);
			defender.altitude += 6;
		}
	}

	/**
	 * Guarded hit: updates the shared guard meter, pushes the defender back 5, shows a guard
	 * effect and gives the defender gauge.
	 */
	void applyHit(Fighter attacker, Fighter defender, boolean fast, int left, int right, int top, int bottom) {
		// A guard break stuns with stunTimer -1 and three frozen frames; from 12, twelve blocked
		// hits on the human side reach 0.
		if (defender.human) {
			guardMeter--;
			if (guardMeter == 0) {
				defender.setFrame((byte) 22, false, true);
				defender.stunTimer = -1;
				freezeFrames = 3;
			}
		} else {
			guardMeter++;
			if (guardMeter == 24) {
				defender.setFrame((byte) 22, false, true);
				defender.stunTimer = -1;
				freezeFrames = 3;
			}
		}
		defender.skillReady = true;
		pushApart(defender, attacker, 5);
		// The third combo hit against an unbroken guard recoils the attacker and pushes the
		// defender 13 further.
		if (attacker.moveIndex == 2 && defender.stunTimer != -1) {
			attacker.setFrame((byte) 22, false, true);
			pushApart(defender, attacker, 13);
			addHitEffect(attacker, defender, 10);
		} else if (fast) {
			addHitEffect(attacker, defender, 8);
		} else {
			addEffect(8, GeometryUtil.between(left, right), GeometryUtil.between(top, bottom),
					attacker.facingRight);
		}
		if (attacker.attackType != 3) {
			attacker.hitLanded = true;
		}
		// Basic hits give 3 or 4; special moves give a third of their damage plus one, so 12
		// damage gives 5.
		int gain = 0;
		switch (attacker.moveIndex) {
			case 0:
				gain = 3;
				break;
			case 1:
				gain = 3;
				break;
			case 2:
				gain = 4;
				break;
			case 3:
			case 4:
			case 5:
				gain = attacker.attackDamage / 3 + 1;
				break;
			case 6:
				gain = 3;
				break;
			default:
				break;
		}
		if (difficulty == 2 && !defender.human) {
			defender.gauge += gain * 2;
		} else {
			defender.gauge += gain;
		}
	}

	/**
	 * Follow-up damage for multi-frame hit kinds while the defender is flagged as hit.
	 */
	void applyAttack(Fighter attacker, Fighter defender) {
		if (defender.hit) {
			defender.locked = false;
			switch (defender.hitKind) {
				case 3:
					beginHit(attacker, defender);
					pushApart(defender, attacker, attacker.pushDistance);
					defender.altitude += attacker.liftAmount;
					break;
				// Kind 4 holds the defender until effectStep 10, dimming the screen at step 7,
				// then deals damage and launches.
				case 4:
					if (attacker.effectStep < 10) {
						defender.setFrame((byte) 14, false, false);
						if (attacker.effectStep == 7) {
							dimmed = true;
						}
						break;
					}
					if (defender.x > attacker.x) {
						defender.facingRight = false;
					} else {
						defender.facingRight = true;
					}
					defender.takeDamageFrom(attacker);
					addEffect(0, defender.x, defender.y - 30, attacker.facingRight);
					defender.hitKind = -1;
					defender.setFrame((byte) -17, false, false);
					defender.launch(10, 3, -4);
					break;
				// Kind 5 blacks out the screen until effectStep 5, then deals damage the same way.
				case 5:
					if (attacker.effectStep < 5) {
						defender.setFrame((byte) 14, false, false);
						blackout = true;
						break;
					}
					if (defender.x > attacker.x) {
						defender.facingRight = false;
					} else {
						defender.facingRight = true;
					}
					defender.takeDamageFrom(attacker);
					addEffect(0, defender.x, defender.y - 30, attacker.facingRight);
					defender.hitKind = -1;
					defender.setFrame((byte) -17, false, false);
					defender.launch(10, 3, -4);
					break;
				// Kind 9 deals its damage only on animation step 8.
				case 9:
					if (attacker.animStep == 8) {
						defender.takeDamageFrom(attacker);
						defender.knockedBack = true;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Projectile damage: takes health directly, counts the hit, shows the projectile effect plus a
	 * spark for effect kinds below 8, and adds gauge.
	 */
	void applyDamage(Fighter attacker, Fighter defender, int x, int y) {
		defender.hp -= attacker.damage;
		countHit(attacker);
		addEffect(attacker.projectileEffect, x, y, attacker.facingRight);
		if (attacker.projectileEffect < 8) {
			addEffect(0, x, y, attacker.facingRight);
		}
		addHitGauge(attacker, defender);
	}

	/**
	 * Melee hit bundle: combo count, damage, effects and gauge in that order.
	 */
	void beginHit(Fighter attacker, Fighter defender) {
		countHit(attacker);
		defender.takeDamageFrom(attacker);
		addHitEffects(attacker, defender);
		addHitGauge(attacker, defender);
	}

	// gauge gain for both fighters after a hit
	void addHitGauge(Fighter attacker, Fighter defender) {
		int pointA = 0;
		int pointD = 0;
		switch (attacker.moveIndex) {
			case 0:
				pointA = 8;
				pointD = 12;
				break;
			case 1:
				pointA = 10;
				pointD = 15;
				break;
			case 2:
				pointA = 13;
				pointD = 19;
				break;
			case 3:
			case 4:
			case 5:
				// Special moves give the attacker nothing and the defender one and a half times
				// the damage, so 20 damage gives 30.
				pointD = attacker.attackDamage * 3 / 2;
				break;
			case 6:
				pointA = 8;
				pointD = 12;
				break;
			default:
				break;
		}
		// On difficulty 2 each AI side gains double, whether attacking or defending.
		if (difficulty == 2) {
			if (!attacker.human) {
				attacker.gauge += pointA * 2;
			} else {
				attacker.gauge += pointA;
			}
			if (!defender.human) {
				defender.gauge += pointD * 2;
			} else {
				defender.gauge += pointD;
			}
		} else {
			attacker.gauge += pointA;
			defender.gauge += pointD;
		}
	}

	/**
	 * maxCombo only follows the human side, so scoreRound rewards the player's own combos.
	 */
	void countHit(Fighter fighter) {
		fighter.combo++;
		if (fighter.human && fighter.combo > maxCombo) {
			maxCombo = fighter.combo;
		}
		fighter.lastCombo = fighter.combo;
		fighter.comboTimer = 0;
	}

	/**
	 * Only neutral and walking fighters turn to face the other, so attacks and jumps keep their
	 * direction.
	 */
	void faceOpponents() {
		if (player.state == 0 || player.state == 16 || player.state == 1 || player.state == 2) {
			if (player.x > opponent.x) {
				player.facingRight = false;
			} else {
				player.facingRight = true;
			}
		}
		if (opponent.state == 0 || opponent.state == 16 || opponent.state == 1 || opponent.state == 2) {
			if (opponent.x > player.x) {
				opponent.facingRight = false;
			} else {
				opponent.facingRight = true;
			}
		}
	}

	// pushes a away from d; at the stage edge d is pushed instead
	void pushApart(Fighter a, Fighter d, int value) {
		// While d is moving with an effect, a is pushed freely; otherwise a fighter within 15
		// pixels of a stage edge stays put and d is pushed the other way.
		if (d.effectMoving) {
			if (a.x > d.x) {
				a.x += value;
			} else {
				a.x -= value;
			}
		} else if (a.x > d.x) {
			if (a.x >= view.boundWidth - 15) {
				d.x -= value;
			} else {
				a.x += value;
			}
		} else if (a.x <= 15) {
			d.x += value;
		} else {
			a.x -= value;
		}
	}

	/**
	 * Overlap is resolved only when both may move, and lastX records positions after it.
	 */
	void resolveOverlap() {
		if (player.canMove && opponent.canMove) {
			if (GeometryUtil.intersects(opponent.bodyLeft, opponent.bodyTop, opponent.bodyRight, opponent.bodyBottom,
					player.bodyLeft, player.bodyTop, player.bodyRight, player.bodyBottom)) {
				separateActors();
			}
			player.lastX = player.x;
			opponent.lastX = opponent.x;
		}
	}

	/**
	 * Each side is pushed half the overlap: a right edge of 130 and left edge of 120 move each
	 * fighter 5.
	 */
	void separateActors() {
		if (player.x <= opponent.x) {
			pushApart(opponent, player, (player.bodyRight - opponent.bodyLeft) / 2);
			pushApart(player, opponent, (player.bodyRight - opponent.bodyLeft) / 2);
		} else {
			pushApart(player, opponent, (opponent.bodyRight - player.bodyLeft) / 2);
			pushApart(opponent, player, (opponent.bodyRight - player.bodyLeft) / 2);
		}
	}

	/**
	 * Centres the view on the midpoint of the fighters, then calls moveClamped.
	 */
	void updateCamera() {
		view.offsetX = (player.x + opponent.x) / 2 - view.width / 2;
		view.moveClamped(0, 0);
	}

	/**
	 * Keeps a inside the view and stage, refreshes its boxes after all moves, and tidies the
	 * values other code relies on: health floor, gauge and combo caps, stun count and combo reset.
	 */
	void clampFighter(Fighter a, Fighter b) {
		if (phase != 0) {
			// Screen edges only apply when the fighters are 210 or more apart on a 240-wide view,
			// so the camera cannot keep both visible.
			if (a.x <= view.offsetX + 15 && Math.abs(b.x - a.x) >= view.width - 30) {
				a.x = view.offsetX + 15;
			} else if (a.x >= view.offsetX + view.width - 15 && Math.abs(b.x - a.x) >= view.width - 30) {
				a.x = view.offsetX + view.width - 15;
			}
			// The stage limits apply whatever the distance, 15 pixels inside each bound.
			if (a.x < view.boundLeft + 15) {
				a.x = view.boundLeft + 15;
			}
			if (a.x > view.boundLeft + view.boundWidth - 15) {
				a.x = view.boundLeft + view.boundWidth - 15;
			}
		}
		a.updateAttackBox();
		a.updateBodyBox();
		if (a.isFinished) {
			addEffectPair(a.x, a.y + 4);
			a.isFinished = false;
		}
		if (a.hp <= 0) {
			a.hp = 0;
		}
		if (a.stunTimer < 10) {
			a.stunTimer++;
		}
		// When a is back in neutral or a knockout or timeout pose, the other side's combo ends.
		if (a.state == 0 || a.state == 16 || a.state == 26 || a.state == 27) {
			blackout = false;
			b.combo = 0;
		}
		if (a.gauge >= 400) {
			a.gauge = 400;
		}
		if (a.combo >= 999) {
			a.combo = 999;
		}
		// keep both fighters on either side of the middle while clashing
		if (crossing) {
			// With fighters at 100 and 140 the midpoint is 120, so they are set to 100 and 140, 20
			// on each side.
			int boundary = (player.x + opponent.x) / 2;
			if (player.x < boundary) {
				player.x = boundary - 20;
			} else {
				player.x = boundary + 20;
			}
			if (opponent.x < boundary) {
				opponent.x = boundary - 20;
			} else {
				opponent.x = boundary + 20;
			}
		}
	}

	/**
	 * AI for one fighter by its state: state -5 may follow up, neutral states wait 4 frames before
	 * choosing, walking keeps going 3 frames before choosing again.
	 */
	void updateAi(Fighter a, Fighter d) {
		int roll = GeometryUtil.randomPercent();
		switch (a.state) {
			case -5:
				// Uses distance from the last chooseMove; the follow-up chance is 5, 10 or 15
				// percent as the fighters get closer.
				if (distance > 100) {
					if (roll < 5) {
						a.startAction((byte) -7, 6);
					}
					break;
				}
				if (distance > 50) {
					if (roll < 10) {
						a.startAction((byte) -7, 6);
					}
					break;
				}
				if (roll < 15) {
					a.startAction((byte) -7, 6);
				}
				break;
			case 0:
			case 16:
				if (a.aiTicks < 4) {
					a.aiTicks++;
					break;
				}
				chooseMove(a, d);
				break;
			case 1:
				if (a.aiTicks < 3) {
					stepForward(a);
					a.aiTicks++;
					break;
				}
				chooseMove(a, d);
				break;
			case 2:
				if (a.aiTicks < 3) {
					stepBack(a);
					a.aiTicks++;
					break;
				}
				chooseMove(a, d);
				break;
			default:
				break;
		}
	}

	/**
	 * Measures the distance, then usually picks by range; right after combo states 8 or 9 against
	 * a hit defender it continues the combo 70 percent of the time.
	 */
	void chooseMove(Fighter a, Fighter d) {
		distance = Math.abs(a.x - d.x);
		int roll = GeometryUtil.randomPercent();
		if (a.lastAiState != 9 && a.lastAiState != 8) {
			chooseMoveByDistance(a, d);
		} else if (d.hit) {
			if (roll < 70) {
				startComboAttack(a);
				a.lastAiState = a.state;
			} else {
				chooseMoveByDistance(a, d);
			}
		} else {
			chooseMoveByDistance(a, d);
		}
	}

	/**
	 * Over 100 pixels is range 0, over 50 range 1, and closer is range 2.
	 */
	void chooseMoveByDistance(Fighter a, Fighter d) {
		if (distance > 100) {
			chooseAction(a, d, 0);
		} else if (distance > 50) {
			chooseAction(a, d, 1);
		} else {
			chooseAction(a, d, 2);
		}
	}

	// picks the situation column of the AI table from the other fighter's state
	void chooseAction(Fighter a, Fighter d, int range) {
		// Situation 1 when the other fighter walks forward, is in combo states 8 to 10, or is
		// airborne or dashing with drift zero or along its facing; situation 2 when it walks back,
		// is in state 6, or drifts against its facing; situations 3 and 4 for special moves 11 and
		// 12 or 13; 0 otherwise.
		if (d.state != 1 && d.state != 8 && d.state != 9 && d.state != 10
				&& (d.state != -4 && d.state != -5 && d.state != -19 && d.state != -20
						|| (!d.facingRight || d.driftSpeed < 0) && (d.facingRight || d.driftSpeed > 0))) {
			if (d.state != 2 && d.state != 6 && (d.state != -4 && d.state != -5 && d.state != -19 && d.state != -20
					|| (!d.facingRight || d.driftSpeed >= 0) && (d.facingRight || d.driftSpeed <= 0))) {
				if (d.state == 11) {
					applyAction(a, range, 3);
				} else if (d.state != 12 && d.state != 13) {
					applyAction(a, range, 0);
				} else {
					applyAction(a, range, 4);
				}
			} else {
				applyAction(a, range, 2);
			}
		} else {
			applyAction(a, range, 1);
		}
	}

	/**
	 * Compares one roll with running sums of the table row: with weights 20 and 10, a roll of 25
	 * passes option 0 and falls under 30, so the fighter steps back; a roll past the sum of
	 * options 0 to 10 idles.
	 */
	void applyAction(Fighter a, int range, int situation) {
		int roll = GeometryUtil.randomPercent();
		if (roll < probability(range, situation, 0)) {
			setMove(a, (byte) 1, false, true);
			stepForward(a);
			a.aiTicks = 0;
		} else if (roll < probability(range, situation, 1)) {
			stepBack(a);
			setMove(a, (byte) 2, false, true);
			a.aiTicks = 0;
		} else if (roll < probability(range, situation, 2)) {
			a.setFrame((byte) -19, false, true);
			a.launch(5, 5, 18);
		} else if (roll < probability(range, situation, 3)) {
			a.setFrame((byte) -19, false, true);
			a.launch(5, 5, -18);
		} else if (roll < probability(range, situation, 4)) {
			jump(a, 7);
		} else if (roll < probability(range, situation, 5)) {
			jump(a, 0);
		} else if (roll < probability(range, situation, 6)) {
			jump(a, -7);
		} else if (roll < probability(range, situation, 7)) {
			startComboAttack(a);
		} else if (roll < probability(range, situation, 8)) {
			a.startAction((byte) 11, 3);
		} else if (roll < probability(range, situation, 9)) {
			a.startAction((byte) 12, 4);
		} else if (roll < probability(range, situation, 10)) {
			a.startAction((byte) 13, 5);
		} else {
			idleMove(a);
			a.aiTicks = 0;
		}
		// Recorded so chooseMove can tell whether a combo hit was just started.
		a.lastAiState = a.state;
	}

	// cumulative probability of the options up to and including the given one
	int probability(int range, int situation, int option) {
		// Sums option weights 0 through option; the table must be loaded first.
		int sum = 0;
		for (int l = 0; l < option + 1; l++) {
			sum += probTable[difficulty][range][situation][l];
		}
		return sum;
	}

	/**
	 * Changing frames only on a new state keeps held keys from restarting the same animation every
	 * frame.
	 */
	void setMove(Fighter a, byte newState, boolean hasHitbox, boolean hittable) {
		if (a.state != newState) {
			a.setFrame(newState, hasHitbox, hittable);
			a.locked = hasHitbox;
		}
	}

	void idleMove(Fighter f) {
		setMove(f, (byte) 0, false, true);
	}

	/**
	 * Moves 5 pixels in the facing direction; stepBack moves 5 the other way.
	 */
	void stepForward(Fighter f) {
		if (!f.facingRight) {
			f.x -= 5;
		} else {
			f.x += 5;
		}
	}

	void stepBack(Fighter f) {
		if (!f.facingRight) {
			f.x += 5;
		} else {
			f.x -= 5;
		}
	}

	/**
	 * Chooses the next hit of the three-part chain from comboCount and marks the combo active
	 * until resolveHit sees whether it lands.
	 */
	void startComboAttack(Fighter f) {
		switch (f.comboCount) {
			case 0:
				f.startAction((byte) 8, 0);
				break;
			case 1:
				f.startAction((byte) 9, 1);
				break;
			case 2:
				f.startAction((byte) 10, 2);
				break;
			default:
				break;
		}
		f.idleTimer = 0;
		f.comboActive = true;
		f.comboHitLanded = false;
	}

	public void loadResource(int code) {
		host.loadResource(code);
	}

	public void releaseResource(int sound) {
		host.releaseResource(sound);
	}

	/**
	 * Advances active effects; a finished one frees its slot, except the clash effect, which loops
	 * while crossing and ends as soon as crossing stops.
	 */
	void updateEffects() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][2] == 1) {
				if (effects[i][3] < GameData.EFFECT_FRAMES[effects[i][5]].length - 1) {
					effects[i][3]++;
				} else {
					if (effects[i][5] == 9 && crossing) {
						effects[i][2] = 1;
					} else {
						effects[i][2] = 0;
					}
					effects[i][0] = (player.x + opponent.x) / 2;
					effects[i][3] = 0;
				}
				if (effects[i][5] == 9 && !crossing) {
					effects[i][2] = 0;
				}
			}
		}
	}

	/**
	 * Effect kinds below 8 also get the common spark, kind 0.
	 */
	void addHitEffects(Fighter a, Fighter d) {
		byte kind = a.hitEffect;
		addHitEffect(a, d, kind);
		if (kind < 8) {
			addHitEffect(a, d, 0);
		}
	}

	/**
	 * Places the effect in the middle of the overlap of attack and body boxes.
	 */
	void addHitEffect(Fighter a, Fighter d, int kind) {
		int left = a.attackLeft > d.bodyLeft ? a.attackLeft : d.bodyLeft;
		int right = a.attackRight < d.bodyRight ? a.attackRight : d.bodyRight;
		int top = a.attackTop > d.bodyTop ? a.attackTop : d.bodyTop;
		int bottom = a.attackBottom < d.bodyBottom ? a.attackBottom : d.bodyBottom;
		addEffect(kind, GeometryUtil.between(left, right), GeometryUtil.between(top, bottom), a.facingRight);
	}

	// stores an effect in the first free slot: x, y, active, frame, mirrored, kind
	void addEffect(int kind, int x, int y, boolean facingRight) {
		// Frame -1 lets the first update show frame 0; when all ten slots are busy the effect is
		// dropped.
		int j = 0;
		while (j < effects.length) {
			if (effects[j][2] != 0) {
				j++;
				continue;
			}
			effects[j][0] = x;
			effects[j][1] = y;
			effects[j][2] = 1;
			effects[j][3] = -1;
			effects[j][4] = facingRight ? 0 : 1;
			effects[j][5] = kind;
			break;
		}
	}

	/**
	 * Two copies of effect 11, one each way, at a fighter's feet when its finishing flag is set.
	 */
	void addEffectPair(int x, int y) {
		addEffect(11, x, y, false);
		addEffect(11, x, y, true);
	}

	/**
	 * Reads 540 bytes, which is 3 * 3 * 5 * 12, into the table in difficulty, range, situation and
	 * option order.
	 */
	void loadTable(String path) {
		probTable = new byte[3][3][5][12];
		try {
			byte[] buffer = new byte[540];
			InputStream in = new Object().getClass().getResourceAsStream(path);
			in.read(buffer);
			ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
			DataInputStream din = new DataInputStream(bin);
			for (int i = 0; i < 3; i++) { // difficulty
				for (int j = 0; j < 3; j++) { // distance
					for (int k = 0; k < 5; k++) { // situation
						for (int l = 0; l < 12; l++) { // option
							probTable[i][j][k][l] = din.readByte();
						}
					}
				}
			}
			din.close();
			bin.close();
			in.close();
			return;
		} catch (Exception ex) {
			// On failure the error is printed and the table keeps whatever was read, zeros beyond
			// that.
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the store with room for 62 entries; when openStore reports 1, defaults are written:
	 * difficulty 1, fighter 0 owned, every other byte and all records zero.
	 */
	void initRecordStore() {
		// a freshly created store gets default values
		if (GeometryUtil.openStore("BS001", saveOffset + rankSlots * 5) == 1) {
			GeometryUtil.writeByte((byte) 1, 1);
			GeometryUtil.writeByte((byte) 1, 2);
			GeometryUtil.writeByte((byte) 0, 3);
			GeometryUtil.writeByte((byte) 0, 4);
			GeometryUtil.writeByte((byte) 0, 5);
			GeometryUtil.writeByte((byte) 0, 6);
			GeometryUtil.writeByte((byte) 0, 7);
			GeometryUtil.writeByte((byte) 0, 8);
			GeometryUtil.writeByte((byte) 0, 9);
			GeometryUtil.writeByte((byte) 0, 10);
			GeometryUtil.writeByte((byte) 0, 11);
			for (int j = saveOffset; j < saveOffset + 5 * rankSlots + 1; j++) {
				GeometryUtil.writeInt(0, j);
			}
			return;
		}
	}

	void closeRecordStore() {
		GeometryUtil.closeStore();
	}

	/**
	 * Byte layout shared with loadSave: 1 difficulty, 2 deckMask, 3 collected, 4 stage, 5 to 8 the
	 * four items, 9 extraKey, 10 unlocks, 11 coins; both methods must keep the same order.
	 */
	void writeSave() {
		initRecordStore();
		GeometryUtil.writeByte(savedDifficulty, 1);
		GeometryUtil.writeByte(deckMask, 2);
		GeometryUtil.writeByte(collected, 3);
		GeometryUtil.writeByte(stage, 4);
		GeometryUtil.writeByte(itemA, 5);
		GeometryUtil.writeByte(itemC, 6);
		GeometryUtil.writeByte(itemB, 7);
		GeometryUtil.writeByte(itemD, 8);
		GeometryUtil.writeByte(extraKey, 9);
		GeometryUtil.writeByte(unlocks, 10);
		GeometryUtil.writeByte(coins, 11);
		closeRecordStore();
	}

	void loadSave() {
		initRecordStore();
		difficulty = GeometryUtil.readByte(1);
		savedDifficulty = difficulty;
		deckMask = GeometryUtil.readByte(2);
		collected = GeometryUtil.readByte(3);
		stage = GeometryUtil.readByte(4);
		itemA = GeometryUtil.readByte(5);
		itemC = GeometryUtil.readByte(6);
		itemB = GeometryUtil.readByte(7);
		itemD = GeometryUtil.readByte(8);
		extraKey = GeometryUtil.readByte(9);
		unlocks = GeometryUtil.readByte(10);
		coins = GeometryUtil.readByte(11);
		closeRecordStore();
	}

	/**
	 * Per-fighter ints from the fighter's base: +0 matches, +1 wins, +2 seconds played, +3, +4 and
	 * +6 best score on difficulty 0, 1 and 2, +5 best run time, +7 most defeats, +9 best combo.
	 */
	void recordMatch(byte id) {
		initRecordStore();
		int i = saveOffset + rankSlots * id;
		// With rankOk set only the best values are checked, and a lost mode 2 fight is not counted
		// as a match.
		if (!rankOk && (!rightWon || matchMode != 2)) {
			GeometryUtil.writeInt(GeometryUtil.readInt(i) + 1, i);
		}
		if (!rankOk && leftWon) {
			GeometryUtil.writeInt(GeometryUtil.readInt(i + 1) + 1, i + 1);
		}
		if (!rankOk && timerOn) {
			GeometryUtil.writeInt(GeometryUtil.readInt(i + 2) + elapsed, i + 2);
		}
		if (matchMode == 1 || matchMode == 0) {
			if (difficulty == 0) {
				if (totalScore > GeometryUtil.readInt(i + 3)) {
					GeometryUtil.writeInt(totalScore, i + 3);
				}
			} else if (difficulty == 1) {
				if (totalScore > GeometryUtil.readInt(i + 4)) {
					GeometryUtil.writeInt(totalScore, i + 4);
				}
			} else if (difficulty == 2 && totalScore > GeometryUtil.readInt(i + 6)) {
				GeometryUtil.writeInt(totalScore, i + 6);
			}
		}
		// A stored 0 means no time yet, so any first time is kept.
		if (matchMode == 3 && rankOk
				&& (totalTime < GeometryUtil.readInt(i + 5) || GeometryUtil.readInt(i + 5) == 0)) {
			GeometryUtil.writeInt(totalTime, i + 5);
		}
		if (matchMode == 2 && defeatedCount > GeometryUtil.readInt(i + 7)) {
			GeometryUtil.writeInt(defeatedCount, i + 7);
		}
		if (matchMode != 4 && maxCombo > GeometryUtil.readInt(i + 9)) {
			GeometryUtil.writeInt(maxCombo, i + 9);
		}
		closeRecordStore();
	}

	/**
	 * Copies all five fighters' rows into ranking for the records screen.
	 */
	void loadRanking() {
		initRecordStore();
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < rankSlots; j++) {
				ranking[i][j] = GeometryUtil.readInt(saveOffset + i * rankSlots + j);
			}
		}
		closeRecordStore();
	}

	/**
	 * Clears one fighter's row both in the cache and in storage.
	 */
	void clearRank(int i) {
		initRecordStore();
		for (int j = 0; j < rankSlots; j++) {
			ranking[i][j] = 0;
		}
		for (int j = saveOffset + i * rankSlots; j < saveOffset + i * rankSlots + rankSlots; j++) {
			GeometryUtil.writeInt(0, j);
		}
		closeRecordStore();
	}

	/**
	 * On delivery applies the unlock for the current smsKind and saves it, then sets smsState to
	 * 3; on failure it sets 2.
	 */
	public void onSmsResult(String inboxno, String address, String messagepart, boolean delivered) {
		if (delivered) {
			switch (smsKind) {
				case 0:
					// 0xe sets bits 1 to 3, so fighters 1, 2 and 3 become owned.
					deckMask |= 0xe;
					unlocks |= 1;
					writeSave();
					break;
				case 1:
					itemB = 1;
					itemA = 1;
					itemC = 1;
					itemD = 1;
					unlocks |= 2;
					writeSave();
					break;
				case 2:
					deckMask |= 0x10;
					extraKey = 1;
					unlocks |= 4;
					writeSave();
					break;
				case 3:
					extraKey = 1;
					deckMask |= 0x10;
					unlocks |= 4;
					writeSave();
					break;
				case 4:
					unlocks |= 8;
					// Kind 4 restores five coins and bit 3, which handleShop clears when coins run
					// out.
					coins = 5;
					writeSave();
					break;
				case 5:
					writeSave();
					break;
				default:
					break;
			}
			smsState = 3;
		} else {
			smsState = 2;
		}
	}
}
