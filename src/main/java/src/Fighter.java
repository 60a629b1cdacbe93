/*
 * Runs one fighter's animation, movement, attacks and secondary effect, with update called once
 * per tick against the opponent. A state number selects a row of animFrames by its magnitude.
 * Non-negative states step through frames and apply per-step x and altitude offsets, while states
 * below -1 fly a ballistic arc driven by riseSpeed and gravity. When an animation ends, its
 * transitions row gives the next state and the hitbox and hittable flags. startAction reads the
 * move's numbers from moveTable and may start an effect whose offset walks an effectPaths row in
 * advanceEffect, and update sets screen y to 195 minus altitude.
 */
package src;

import app.render.AnimatedSprite;
import app.render.GeometryUtil;
import app.render.Viewport;

public class Fighter extends AnimatedSprite implements GameData {
	
	/**
	 * Canvas whose freezeFrames, chargeTimer, blackout and dimmed fields this fighter writes
	 * during actions and effects.
	 */
	GameCanvas owner;

	boolean hitLanded;           // o golpe atual já acertou
	
	byte hitKind;           // tipo do golpe recebido (-1 = nenhum)
	
	/**
	 * Element 0 of each step is the frame index; elements 1 and 2, when present, are the
	 * horizontal shift along the facing and the altitude change.
	 */
	byte[][][] animFrames;    // animações: [estado][frames][valores extras]
	boolean isDead;
	boolean active; // está carregando energia?

	public int effectX, effectY; // posição de efeito especial

	byte character;               // personagem escolhido

	/**
	 * Negative values below -1 mark airborne animations, which read their rows at the state's
	 * magnitude.
	 */
	int state, maxHp, minY; // estado atual / vida inicial / limite Y

	int gauge, energyTimer;  // energia e timer
	
	int pushDistance, liftAmount;

	// Uso geral
	boolean effectMoving = false;
	/**
	 * Counts to 5 in states 0, 1 and 2, after which combo counters are cleared; any other state
	 * except 8 and 9 pushes it to 10000.
	 */
	int idleTimer;
	int cooldown;
	int comboTimer;
	

	// Controle ataque
	boolean isAttacking;
	byte attackDamage;
	byte attackType, hitEffect;
	int moveIndex;
	int maxEnergy;
	boolean hit;
	boolean comboActive;
	boolean chargeStarted;

	// Controle animação
	boolean comboHitLanded;
	int recoveryTimer;
	/**
	 * Set by launch so that one transition fires when the arc passes its apex.
	 */
	boolean hasPendingMove;
	boolean isLaunched;

	// Movimento

	boolean effectArcing = false;
	/**
	 * Height above the ground line, zero when standing.
	 */
	int altitude;
	int comboCount;
	int hp, maxHealth;
	boolean effectFacingRight;
	boolean human, isFinished, isReady;
	int phase;
	boolean canMove, locked, isGuarding;
	boolean projectileActive;
	int effectLeft, effectTop, effectRight, effectBottom;
	int pathIndex;
	int effectFrame, frameCounter, energyCounter;
	int offsetX, offsetY, velocityY, accelY, accelX;
	/**
	 * Both tables are indexed by character, so character must stay within 0 to 4.
	 */
	int[] moduleCounts = { 95, 86, 76, 92, 108 };
	int[] frameCounts = { 65, 66, 50, 50, 53 };
	byte[][] transitions;
	int projectileEffect;
	int damage, projectileType;

	boolean isHit, isCharging;
	/**
	 * Arc parameters set by launch: riseSpeed is added to altitude and drops by gravity each
	 * airborne tick, and driftSpeed moves x along the facing.
	 */
	public int riseSpeed, gravity, driftSpeed;
	int combo, lastCombo, aiTicks, lastAiState, lastX, stunTimer;
	boolean altColor, onTop, skillReady, knockedBack, comboBlink, skillBlink;

	Fighter(GameCanvas owner) {
		// Defaults only; character data is loaded later by setMove.
		this.effectMoving = false;
		this.effectArcing = false;
		this.maxHealth = 100;
		this.isFinished = false;
		this.phase = 1;
		this.hitLanded = false;
		this.canMove = true;
		this.maxEnergy = 1000;
		this.owner = owner;
	}

	void loadModules() {
		// The module count comes from moduleCounts, so character 2 reads 76 from /datas/2.mou.
		setModules(GeometryUtil.loadModuleTable(this.moduleCounts[this.character], 5, "/datas/" + this.character + ".mou"));
		GeometryUtil.finishLoading();
	}

	void loadFrames() {
		// Character 2 loads 50 frames from /datas/2.fl and /datas/2.frm.
		setFrameData(GeometryUtil.loadFrameTable(this.frameCounts[this.character], 4, "/datas/" + this.character + ".fl",
				"/datas/" + this.character + ".frm"));
		GeometryUtil.finishLoading();
	}

	void loadAnimation() {
		this.animFrames = characterAnimations[character];
	}

	/**
	 * Rows are indexed by state magnitude, and a row naming its own state loops that animation, as
	 * rows 1, 2, 6 and 26 do. The knockout chain runs -23 to -24, then 25, and ends looping in 26.
	 */
	void initTransitions() {
		// [próximo estado, hasHitbox (0/1), hittable (0/1)]
		this.transitions = new byte[][] {
				{ 0, 0, 1 },
				{ 1, 0, 1 },
				{ 2, 0, 1 },
				{ 0, 0, 0 },
				{ -5, 0, 1 },
				{ 0, 0, 1 },
				{ 6, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 0, 0, 1 },
				{ 16, 0, 0 },
				{ 0, 0, 1 },
				{ -18, 0, 1 },
				{ 15, 0, 0 },
				{ -20, 0, 1 },
				{ 0, 0, 1 },
				{ 21, 0, 0 },
				{ 0, 0, 1 },
				{ -24, 0, 0 },
				{ 25, 0, 0 },
				{ 26, 0, 0 },
				{ 26, 0, 0 },
				{ 27, 0, 0 },
				{ 28, 0, 0 },
				{ -17, 0, 1 },
				{ -17, 0, 1 },
				{ 0, 0, 1 },
				{ 33, 0, 0 },
				{ 33, 0, 0 }
		};
	}

	public void setFrame(byte newState, boolean hasHitbox, boolean hittable) {
		this.hasHitbox = hasHitbox;

		this.isAttacking = this.hasHitbox;

		this.hittable = hittable;
		this.state = newState;
		this.animStep = 0;

		if (this.state == 0) {
			this.hitKind = -1;
			this.hitLanded = false;
			this.canMove = true;
			this.effectArcing = false;
			this.hit = false;
			if (!this.comboHitLanded) {
				this.comboCount = 0;
			}
		}
		// The magnitude lets a negative airborne state share the animation row of its positive
		// number.
		this.frameIndex = this.animFrames[Math.abs(this.state)][this.animStep][0];
	}

	/**
	 * The state changes only from 0, 1, 2 or 6, and then without a hitbox or hittable flag; the
	 * result is also true when the fighter was already in newState.
	 */
	boolean trySetFrame(byte newState) {
		if (this.state == 0 || this.state == 2 || this.state == 1
				|| this.state == 6) {
			setFrame(newState, false, false);
		}
		return this.state == newState;
	}

	void setMove(byte character, boolean facingRight, boolean human) {
		// An effectFrame of -1 hides the effect and zeroes its box.
		this.effectFrame = -1;
		this.phase = 0;

		this.moveIndex = 10;
		this.maxHealth = 100;
		this.hp = this.maxHp;
		this.effectStep = 100000;
		this.isFinished = false;
		this.character = character;
		this.human = human;

		this.facingRight = facingRight;
		this.loadFrames();
		this.loadAnimation();
		this.initTransitions();
		this.altitude = 0;
		// The human side starts at origin (136, 195) and the other side at (216, 195).
		if (human) {
			this.setOrigin(136, 195);
		} else {
			this.setOrigin(216, 195);
		}
		this.minY = -1000000;

		setFrame((byte) 0, false, true);
		// Applies the first step of state 0, so frameIndex and position are set before the first
		// update.
		updateAnimation();
	}

	void introduce(Fighter enemy) {

		// Per character; displaceY doubles as the starting altitude, so characters 0 and 4 begin
		// 200 high, and once state 3 ends in state 0, update turns that height into a fall.
		short displaceX[] = { 45, 135, 69, -90, 45 };
		short displaceY[] = { 200, 0, 0, 0, 200 };

		if (this.human) {

			// Mirrored around x 176, so character 3 on the human side gets 176 - (-90) = 266.
			this.setOrigin(176 - displaceX[this.character],
					displaceY[this.character]);
		} else {
			this.setOrigin(176 + displaceX[this.character],
					displaceY[this.character]);
		}
		this.altitude = displaceY[this.character];
		setFrame((byte) 3, false, false);
		update(enemy);
	}

	int effectStep;

	public void drawEffect(Viewport viewport) {

		if (this.effectMoving && this.effectFrame > -1) {

			// Rows from index 2 are drawn parts; row 1 holds the box that updateEffectBox reads.
			for (int i = 2; i < frameData[this.effectFrame].length; i++) {

				drawPart(viewport, this.frameData[this.effectFrame][i][0],
						this.frameData[this.effectFrame][i][1], this.offsetX,
						this.frameData[this.effectFrame][i][2], this.offsetY
								+ this.frameData[this.effectFrame][i][3],
						this.effectFacingRight);

			}
		}
	}

	public void advanceEffect() {
		if (this.effectMoving) {
			// Arcing mode: offsetY climbs by velocityY while velocityY drops by accelY and the
			// frames cycle through the path. With startKoEffect's 18 and 3, the moves are 18, 15,
			// 12 and so on until offsetY is no longer above 195, where it stays at 201 on the last
			// path frame.
			if (this.effectArcing) {
				this.offsetY -= this.velocityY;
				if (this.offsetY < 195) {
					this.velocityY -= this.accelY;
					this.offsetX += this.accelX;
					if (this.effectStep < effectPaths[this.pathIndex].length - 1) {
						this.effectStep++;
					} else {
						this.effectStep = 0;
					}
					this.effectFrame = effectPaths[this.pathIndex][this.effectStep][0];
				} else {
					this.offsetY = 195 + 6;
					this.effectFrame = effectPaths[this.pathIndex][effectPaths[this.pathIndex].length - 1][0];
				}

			} else if (this.effectStep < effectPaths[this.pathIndex].length) {

				if (this.effectFacingRight) {
					this.offsetX += effectPaths[this.pathIndex][this.effectStep][1];

				} else {
					this.offsetX -= effectPaths[this.pathIndex][this.effectStep][1];
				}
				this.effectFrame = effectPaths[this.pathIndex][this.effectStep][0];
				this.offsetY += effectPaths[this.pathIndex][this.effectStep][2];

				this.effectStep++;
			} else {

				// After the last step the effect ends and the owner's blackout and dimmed flags
				// are cleared.
				this.owner.blackout = false;
				this.owner.dimmed = false;

				this.effectMoving = false;
				this.projectileActive = false;
			}
		}
	}

	public void updateEffectBox() {
		if (this.effectFrame > -1) {
			// Row 1 of the effect frame holds left, top, right and bottom relative to the offset;
			// facing left negates these and swaps left with right.
			if (this.facingRight) {
				this.effectLeft = this.offsetX
						+ this.frameData[this.effectFrame][1][0];
				this.effectRight = this.offsetX
						+ this.frameData[this.effectFrame][1][2];

			} else {
				this.effectLeft = this.offsetX
						- this.frameData[this.effectFrame][1][2];
				this.effectRight = this.offsetX
						- this.frameData[this.effectFrame][1][0];

			}
			this.effectTop = this.frameData[this.effectFrame][1][1] + this.offsetY;
			this.effectBottom = this.frameData[this.effectFrame][1][3] + this.offsetY;
		} else {

			this.effectTop = 0;
			this.effectBottom = 0;
			this.effectRight = 0;
			this.effectLeft = 0;

		}
	}

	public void takeDamageFrom(Fighter enemy) {
		// There is no clamp, so hp can drop below zero; checkKnockout tests hp <= 0.
		this.hp -= enemy.attackDamage;
	}

	void updateAnimation() {
		try {

			// State -1 matches neither branch and leaves the animation untouched.
			if (this.state < -1 && this.state > -100) {
				if (this.animFrames[-this.state].length == 1) {
					this.frameIndex = this.animFrames[-this.state][0][0];

				} else {

					if (this.animStep < this.animFrames[-this.state].length) {
						this.frameIndex = this.animFrames[-this.state][this.animStep][0];
						this.animStep++;
					} else {

						// A finished airborne animation follows its transition, and if that
						// reaches a ground state the arc physics is skipped.
						setFrame(this.transitions[-this.state][0],
								this.transitions[-this.state][1] == 1,
								this.transitions[-this.state][2] == 1);
						if (this.state >= 0) {
							return;
						}
					}
				}

				// Example launch(10, 3, -4): altitude goes 10, 17, 21, 22, 20 while riseSpeed
				// reaches -5, so the pending transition fires on tick five. It then goes 15, 7, -4
				// and lands on tick eight, and the negative driftSpeed moves the fighter backward.
				this.altitude += this.riseSpeed;
				this.riseSpeed -= this.gravity;

				if (this.facingRight) {
					this.x += this.driftSpeed;
				} else {
					this.x -= this.driftSpeed;
				}

				if (this.riseSpeed <= -this.gravity) {
					if (this.hasPendingMove) {
						this.hasPendingMove = false;
						setFrame(this.transitions[-this.state][0],
								this.transitions[-this.state][1] == 1,
								this.transitions[-this.state][2] == 1);
					}
				
				}
				// Landing clamps altitude to 0; from -17 this gives -18 at the apex and then 15,
				// which leads to 16 and back to 0.
				if (this.altitude <= 0) {
					this.isFinished = true;
					this.altitude = 0;
					this.isLaunched = false;
					setFrame(this.transitions[-this.state][0],
							this.transitions[-this.state][1] == 1,
							this.transitions[-this.state][2] == 1);

				}
			} else if (this.state >= 0) {
				if (this.animStep < this.animFrames[this.state].length) {

					if (this.animFrames[this.state][this.animStep].length > 1) {
						if (this.facingRight) {

							this.x += this.animFrames[this.state][this.animStep][1];
						} else {

							this.x -= this.animFrames[this.state][this.animStep][1];
						}
						this.altitude += this.animFrames[this.state][this.animStep][2];

						// Only a descending step sets isFinished; altitude is not clamped here.
						if (this.animFrames[this.state][this.animStep][2] < 0) {
							if (this.altitude <= 0) {
								this.isFinished = true;
							}
						}
					}
					this.frameIndex = this.animFrames[this.state][this.animStep][0];
					this.animStep++;
				} else {
					// The recursion shows the new state's first step in the same tick instead of
					// spending a tick on the switch.
					setFrame(this.transitions[this.state][0],
							this.transitions[this.state][1] == 1,
							this.transitions[this.state][2] == 1);
					updateAnimation();
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the tick keeps whatever was changed before the
			// error.
			e.printStackTrace();
		}
	}

	void update(Fighter enemy) {

		// Guard reaction: state 2 becomes 6 while the enemy attacks or has an effect moving, and 6
		// returns to 0 once both stop.
		if (this.state == 2 && (enemy.isAttacking || enemy.effectMoving)) {
			setFrame((byte) 6, false, true);
		}
		if (this.state == 6 && (!enemy.isAttacking && !enemy.effectMoving)) {
			setFrame((byte) 0, false, true);
		}

		// An idle fighter above the ground is put into the falling state -17 with a fixed arc.
		if (this.state == 0 && this.altitude > 0) {

			setFrame((byte) -17, false, true);
			launch(10, 3, -4);
		}

		// update idle/guard timer
		if ((this.state == 0 || this.state == 1 || this.state == 2)) {
			if (this.idleTimer < 5) this.idleTimer++;
			else {
				this.comboCount = 0;
				this.comboActive = false;
			}
		} else if (!(this.state == 8 || this.state == 9)) {
			this.idleTimer = 10000;
			this.comboCount = 0;
			this.comboActive = false;
		}

		// update animation
		updateAnimation();

		if (this.recoveryTimer < 6) {
			this.recoveryTimer++;
		}

		// charging energy
		if (this.active) {
			if (this.energyTimer < 10) {
				// energyTimer runs from 0 to 10, so gauge gains 2 every 11 ticks while charging.
				this.energyTimer++;
			} else {
				this.energyTimer = 0;
				this.gauge += 2;
			}
		}

		// Derived after the animation step, so altitude changes from this tick show up before the
		// boxes are refreshed.
		this.y = 195 - this.altitude;

		updateAttackBox();
		updateBodyBox();

		advanceEffect();
		updateEffectBox();

	}

	void checkKnockout(Fighter enemy) {
		// Excluding -23 and -24 makes this fire once per knockout.
		if ((this.hp <= 0) && (this.state != -23) && (this.state != -24)) {

			this.owner.freezeFrames = 5;
			setFrame((byte) -23, false, false);
			launch(15, 3, -6);
			startKoEffect();

			this.hit = false; // sai da reação ao golpe
			enemy.hasHitbox = false; // desativa hitbox inimiga caso esteja ativo
			enemy.hitLanded = true; // o golpe do inimigo não acerta mais
			this.hitKind = -1; // nenhum golpe recebido pendente
			enemy.attackType = -1; // tipo de ataque resetado
		}
	}

	void startKoEffect() {
		// Uses the arcing mode of advanceEffect with a per-character path; the immediate advance
		// moves offsetY 18 more, so the effect starts 36 above y.
		this.effectArcing = true;
		this.effectMoving = true; // indica que o projétil está em movimento
		this.velocityY = 18; // velocidade vertical inicial
		this.accelY = 3; // desaceleração vertical por frame
		this.accelX = this.facingRight ? -2 : 2; // deslocamento horizontal da posição atual
		this.effectStep = 0; // reinicia o índice de frame do projétil
		this.offsetX = this.x; // posição inicial X é a do próprio lutador
		this.offsetY = this.y - this.velocityY; // posição inicial Y considerando velocidade vertical
		this.pathIndex = this.character; // indica o caminho ou tipo do projétil
		advanceEffect(); // atualiza posição e frame do projétil
	}

	void launch(int riseSpeed, int gravity, int driftSpeed) {
		// updateAnimation consumes this flag for one transition at the apex, and clears isLaunched
		// on landing.
		this.hasPendingMove = true;

		this.isLaunched = true;
		this.riseSpeed = riseSpeed;
		this.gravity = gravity;
		this.driftSpeed = driftSpeed;
	}

	void startAction(byte newState, int moveId) {
		// Moves up to 2 and from 6 are always allowed; moves 3 to 5 are specials that need 80
		// gauge and no effect in motion.
		if ((moveId <= 2) || (moveId >= 6)
				|| (!this.effectMoving && this.gauge >= 80)) {
			setFrame(newState, true, true);
			// moveIndex is set before startEffect, which reads moveTable through it.
			this.moveIndex = moveId;
			this.isAttacking = true;

			this.attackDamage = GameData.moveTable[this.character][moveId][0];
			this.attackType = GameData.moveTable[this.character][moveId][1];
			this.hitEffect = GameData.moveTable[this.character][moveId][2];

			this.pushDistance = GameData.moveTable[this.character][moveId][3];
			this.liftAmount = GameData.moveTable[this.character][moveId][4];

			// Attack types 4 and 5 lock movement until the fighter returns to state 0.
			if (this.attackType == 4 || this.attackType == 5) {
				this.canMove = false;
			}

			byte effectIndex = GameData.moveTable[this.character][moveId][5];

			// Index -1 means no effect. The spawn x offset is mirrored, so a fighter at x 100
			// facing left with offset 30 spawns it at 70.
			if (effectIndex > -1) {
				startEffect(GameData.effectSpawns[effectIndex][0],
						this.facingRight ? this.x
								+ GameData.effectSpawns[effectIndex][1] : this.x
								- GameData.effectSpawns[effectIndex][1], this.y
								- GameData.effectSpawns[effectIndex][2], this.facingRight);
			}

			// Specials cost 80 gauge, set the owner's freezeFrames to 7 and take effectX and
			// effectY from specialOffsets at moveId minus 3.
			if (moveId > 2 && moveId < 6) {
				this.owner.chargeTimer = -1;
				this.owner.freezeFrames = 7;
				this.recoveryTimer = 0;
				this.chargeStarted = true;
				this.effectX = specialOffsets[this.character][moveId - 3][0];
				this.effectY = specialOffsets[this.character][moveId - 3][1];
				this.gauge -= 80;

			}
		}
	}

	// incializar secundária e efeitos

	void startEffect(int animIndex, int startX, int startY, boolean facingRight) {
		// Damage, type and effect are copied from moveTable through moveIndex, which must already
		// name the move that spawned the effect.
		this.pathIndex = animIndex;
		this.effectFacingRight = facingRight;
		this.effectMoving = true;
		this.projectileActive = true;
		this.effectStep = 0;
		this.offsetX = startX;
		this.offsetY = startY;
		this.damage = GameData.moveTable[this.character][this.moveIndex][0];
		this.projectileType = GameData.moveTable[this.character][this.moveIndex][1];
		this.projectileEffect = GameData.moveTable[this.character][this.moveIndex][2];
	}

}
