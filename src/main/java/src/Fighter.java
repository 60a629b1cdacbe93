package src;

import app.render.AnimatedSprite;
import app.render.GeometryUtil;
import app.render.Viewport;

public class Fighter extends AnimatedSprite implements GameData {
	
	GameCanvas owner;

	boolean hitLanded;           // flag de "recebeu hit / stun"
	
	byte hitKind;           // próximo estado da máquina após transição
	
	byte[][][] animFrames;    // animações: [estado][frames][valores extras]
	boolean isDead;
	boolean active; // está carregando energia?

	public int effectX, effectY; // posição de efeito especial

	byte character;               // personagem escolhido

	int state, maxHp, minY; // estado atual / vida inicial / limite Y

	int gauge, energyTimer;  // energia e timer
	
	int hitboxLeft, hitboxTop;

	// Uso geral
	boolean isMoving = false;
	int idleTimer;
	int cooldown;
	int comboTimer;
	

	// Controle ataque
	boolean isAttacking;
	byte attackDamage;
	byte attackType, attackRange;
	int moveIndex;
	int maxEnergy;
	boolean hit;
	boolean comboActive;
	boolean chargeStarted;

	// Controle animação
	boolean isAirborne;
	int recoveryTimer;
	boolean hasPendingMove;
	boolean isShaking;

	// Movimento

	boolean isRecovering = false;
	int altitude;
	int comboCount;
	int hp, maxHealth;
	boolean facingRight2;
	boolean human, isFinished, isReady;
	int phase;
	boolean canMove, locked, isGuarding;
	boolean projectileActive;
	int hitLeft2, hitTop2, hitRight2, hitBottom2;
	int pathIndex;
	int hitboxIndex, frameCounter, energyCounter;
	int offsetX, offsetY, velocityY, accelY, accelX;
	int[] mouIds = { 95, 86, 76, 92, 108 };
	int[] flIds = { 65, 66, 50, 50, 53 };
	byte[][] transitions;
	int projectileEffect;
	int damage, projectileType;

	boolean isHit, isCharging;
	public int shakeAmplitude, shakeDecay, shakeSpeed;
	int combo, lastCombo, aiTicks, lastAiState, lastX, stunTimer;
	boolean altColor, onTop, skillReady, knockedBack, comboBlink, skillBlink;

	Fighter(GameCanvas owner) {
		this.isMoving = false;
		this.isRecovering = false;
		this.maxHealth = 100;
		this.isFinished = false;
		this.phase = 1;
		this.hitLanded = false;
		this.canMove = true;
		this.maxEnergy = 1000;
		this.owner = owner;
	}

	void resetSprites() {
		setModules(GeometryUtil.loadModuleTable(this.mouIds[this.character], 5, "/datas/" + this.character + ".mou"));
		GeometryUtil.finishLoading();
	}

	void loadFrames() {
		setFrameData(GeometryUtil.loadFrameTable(this.flIds[this.character], 4, "/datas/" + this.character + ".fl",
				"/datas/" + this.character + ".frm"));
		GeometryUtil.finishLoading();
	}

	void loadAnimation() {
		this.animFrames = characterAnimations[character];
	}

	void initTransitions() {
		// [próximo estado, hasHitbox (0/1), hasSecondHitbox (0/1)]
		this.transitions = (new byte[][] {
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
		});
	}

	public void setFrame(byte newState, boolean force, boolean resetValues) {
		this.hasHitbox = force;

		this.isAttacking = this.hasHitbox;

		this.hittable = resetValues;
		this.state = newState;
		this.animStep = 0;

		if (this.state == 0) {
			this.hitKind = -1;
			this.hitLanded = false;
			this.canMove = true;
			this.isRecovering = false;
			this.hit = false;
			if (!this.isAirborne) {
				this.comboCount = 0;
			}
		}
		this.frameIndex = this.animFrames[Math.abs(this.state)][this.animStep][0];
	}

	boolean trySetFrame(byte newState) {
		if (this.state == 0 || this.state == 2 || this.state == 1
				|| this.state == 6) {
			setFrame(newState, false, false);
		}
		return this.state == newState;
	}

	void setMove(byte index, boolean facingRight, boolean backToBack) {
		this.hitboxIndex = -1;
		this.phase = 0;

		this.moveIndex = 10;
		this.maxHealth = 100;
		this.hp = this.maxHp;
		this.frameIndex2 = 100000;
		this.isFinished = false;
		this.character = index;
		this.human = backToBack;

		this.facingRight = facingRight;
		this.loadFrames();
		this.loadAnimation();
		this.initTransitions();
		this.altitude = 0;
		if (backToBack) {
			this.setOrigin(136, 195);
		} else {
			this.setOrigin(216, 195);
		}
		this.minY = -1000000;

		setFrame((byte) 0, false, true);
		updateAnimation();
	}

	void introduce(Fighter player) {

		short displaceX[] = { 45, 135, 69, -90, 45 };
		short displaceY[] = { 200, 0, 0, 0, 200 };

		if (this.human) {

			this.setOrigin(176 - displaceX[this.character],
					(int) displaceY[this.character]);
		} else {
			this.setOrigin(176 + displaceX[this.character],
					(int) displaceY[this.character]);
		}
		this.altitude = displaceY[this.character];
		setFrame((byte) 3, false, false);
		update(player);
	}

	int frameIndex2;

	public void drawFront(Viewport viewport) {

		if (this.isMoving && this.hitboxIndex > -1) {

			for (int i = 2; i < frameData[this.hitboxIndex].length; i++) {

				drawPart(viewport, this.frameData[this.hitboxIndex][i][0],
						this.frameData[this.hitboxIndex][i][1], this.offsetX,
						this.frameData[this.hitboxIndex][i][2], this.offsetY
								+ this.frameData[this.hitboxIndex][i][3],
						this.facingRight2);

			}
		}
	}

	public void advanceEffect() {
		if (this.isMoving) {
			if (this.isRecovering) {
				this.offsetY -= this.velocityY;
				if (this.offsetY < 195) {
					this.velocityY -= this.accelY;
					this.offsetX += this.accelX;
					if (this.frameIndex2 < effectPaths[this.pathIndex].length - 1) {
						this.frameIndex2++;
					} else {
						this.frameIndex2 = 0;
					}
					this.hitboxIndex = effectPaths[this.pathIndex][this.frameIndex2][0];
				} else {
					this.offsetY = 195 + 6;
					this.hitboxIndex = effectPaths[this.pathIndex][effectPaths[this.pathIndex].length - 1][0];
				}

			} else if (this.frameIndex2 < effectPaths[this.pathIndex].length) {

				if (this.facingRight2) {
					this.offsetX += effectPaths[this.pathIndex][this.frameIndex2][1];

				} else {
					this.offsetX -= effectPaths[this.pathIndex][this.frameIndex2][1];
				}
				this.hitboxIndex = effectPaths[this.pathIndex][this.frameIndex2][0];
				this.offsetY += effectPaths[this.pathIndex][this.frameIndex2][2];

				this.frameIndex2++;
			} else {

				this.owner.stuck = false;
				this.owner.bonus = false;

				this.isMoving = false;
				this.projectileActive = false;
			}
		}
	}

	public void updateHitboxes() {
		if (this.hitboxIndex > -1) {
			if (this.facingRight) {
				this.hitLeft2 = this.offsetX
						+ this.frameData[this.hitboxIndex][1][0];
				this.hitRight2 = this.offsetX
						+ this.frameData[this.hitboxIndex][1][2];

			} else {
				this.hitLeft2 = this.offsetX
						- this.frameData[this.hitboxIndex][1][2];
				this.hitRight2 = this.offsetX
						- this.frameData[this.hitboxIndex][1][0];

			}
			this.hitTop2 = this.frameData[this.hitboxIndex][1][1] + this.offsetY;
			this.hitBottom2 = this.frameData[this.hitboxIndex][1][3] + this.offsetY;
		} else {

			this.hitTop2 = 0;
			this.hitBottom2 = 0;
			this.hitRight2 = 0;
			this.hitLeft2 = 0;

		}
	}

	public void startBlockFrom(Fighter enemy) {
		this.hp -= enemy.attackDamage;
	}

	void updateAnimation() {
		try {

			if (this.state < -1 && this.state > -100) {
				if (this.animFrames[-this.state].length == 1) {
					this.frameIndex = this.animFrames[-this.state][0][0];

				} else {

					if (this.animStep < this.animFrames[-this.state].length) {
						this.frameIndex = this.animFrames[-this.state][this.animStep][0];
						this.animStep++;
					} else {

						setFrame(this.transitions[-this.state][0],
								this.transitions[-this.state][1] == 1,
								this.transitions[-this.state][2] == 1);
						if (this.state >= 0) {
							return;
						}
					}
				}

				this.altitude += this.shakeAmplitude;
				this.shakeAmplitude -= this.shakeDecay;

				if (this.facingRight) {
					this.x += this.shakeSpeed;
				} else {
					this.x -= this.shakeSpeed;
				}

				if (this.shakeAmplitude <= -this.shakeDecay) {
					if (this.hasPendingMove) {
						this.hasPendingMove = false;
						setFrame(this.transitions[-this.state][0],
								this.transitions[-this.state][1] == 1,
								this.transitions[-this.state][2] == 1);
					}
				
				}
				if (this.altitude <= 0) {
					this.isFinished = true;
					this.altitude = 0;
					this.isShaking = false;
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

						if (this.animFrames[this.state][this.animStep][2] < 0) {
							if (this.altitude <= 0) {
								this.isFinished = true;
							}
						}
					}
					this.frameIndex = this.animFrames[this.state][this.animStep][0];
					this.animStep++;
				} else {
					setFrame(this.transitions[this.state][0],
							this.transitions[this.state][1] == 1,
							this.transitions[this.state][2] == 1);
					updateAnimation();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void update(Fighter enemy) {

		if (this.state == 2 && (enemy.isAttacking || enemy.isMoving)) {
			setFrame((byte) 6, false, true);
		}
		if (this.state == 6 && (!enemy.isAttacking && !enemy.isMoving)) {
			setFrame((byte) 0, false, true);
		}

		if (this.state == 0 && this.altitude > 0) {

			setFrame((byte) -17, false, true);
			moveClamped(10, 3, -4);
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
				this.energyTimer++;
			} else {
				this.energyTimer = 0;
				this.gauge += 2;
			}
		}

		this.y = 195 - this.altitude;

		updateAttackBox();
		updateBodyBox();

		advanceEffect();
		updateHitboxes();

	}

	void react(Fighter enemy) {
		if ((this.hp <= 0) && (this.state != -23) && (this.state != -24)) {

			this.owner.freezeFrames = 5;
			setFrame((byte) -23, false, false);
			moveClamped(15, 3, -6);
			startCounter();

			this.hit = false; // reseta bloqueio
			enemy.hasHitbox = false; // desativa hitbox inimiga caso esteja ativo
			enemy.hitLanded = true; // inimigo levou hit
			this.hitKind = -1; // próximo estado padrão
			enemy.attackType = -1; // tipo de ataque resetado
		}
	}

	void startCounter() {
		this.isRecovering = true;
		this.isMoving = true; // indica que o projétil está em movimento
		this.velocityY = 18; // velocidade vertical inicial
		this.accelY = 3; // desaceleração vertical por frame
		this.accelX = this.facingRight ? -2 : 2; // deslocamento horizontal da posição atual
		this.frameIndex2 = 0; // reinicia o índice de frame do projétil
		this.offsetX = this.x; // posição inicial X é a do próprio lutador
		this.offsetY = this.y - this.velocityY; // posição inicial Y considerando velocidade vertical
		this.pathIndex = this.character; // indica o caminho ou tipo do projétil
		advanceEffect(); // atualiza posição e frame do projétil
	}

	void moveClamped(int shakeAmplitude, int shakeDecay, int shakeSpeed) {
		this.hasPendingMove = true;

		this.isShaking = true;
		this.shakeAmplitude = shakeAmplitude;
		this.shakeDecay = shakeDecay;
		this.shakeSpeed = shakeSpeed;
	}

	void startAction(byte state2, int moveId) {
		if ((moveId <= 2) || (moveId >= 6)
				|| (!this.isMoving && this.gauge >= 80)) {
			setFrame(state2, true, true);
			this.moveIndex = moveId;
			this.isAttacking = true;

			this.attackDamage = GameData.moveTable[this.character][moveId][0];
			this.attackType = GameData.moveTable[this.character][moveId][1];
			this.attackRange = GameData.moveTable[this.character][moveId][2];

			this.hitboxLeft = GameData.moveTable[this.character][moveId][3];
			this.hitboxTop = GameData.moveTable[this.character][moveId][4];

			if (this.attackType == 4 || this.attackType == 5) {
				this.canMove = false;
			}

			byte effectIndex = GameData.moveTable[this.character][moveId][5];

			if (effectIndex > -1) {
				startEffect(GameData.effectSpawns[effectIndex][0],
						this.facingRight ? this.x
								+ GameData.effectSpawns[effectIndex][1] : this.x
								- GameData.effectSpawns[effectIndex][1], this.y
								- GameData.effectSpawns[effectIndex][2], this.facingRight);
			}

			if (moveId > 2 && moveId < 6) {
				this.owner.frameCounter = -1;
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
		this.pathIndex = animIndex;
		this.facingRight2 = facingRight;
		this.isMoving = true;
		this.projectileActive = true;
		this.frameIndex2 = 0;
		this.offsetX = startX;
		this.offsetY = startY;
		this.damage = GameData.moveTable[this.character][this.moveIndex][0];
		this.projectileType = GameData.moveTable[this.character][this.moveIndex][1];
		this.projectileEffect = GameData.moveTable[this.character][this.moveIndex][2];
	}

}
