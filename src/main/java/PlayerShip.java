/*
 * Runs the player's ship and its two wingmen in fixed point, where a position shifted right by 10
 * gives pixels, so 1024 is one pixel. Each tick updateShip dispatches on Stage.gameMode: modes 0
 * and 5 run the flight state machine in mode, move two 54-slot ring buffers of shots and resolve
 * collisions, while modes 1, 3, 4 and 6 run a turret, a confined area, an escape run and an orbit
 * around missileTarget. Nearly all state is static, so the player, primaryShip and secondaryShip
 * share mode, the shot buffers and the timers, while each wingman keeps its own state array driven
 * by updateAI and setWingmanState. paintShip, drawTrail and drawShots draw what the update left,
 * and applyMode copies startMode and the saved fields into the live game, so those must be set
 * before it runs.
 */
import javax.microedition.lcdui.Graphics;

final class PlayerShip extends Actor {
  /**
   * Flight state shared by every instance: 0 runs updatePlayer, 1 plays the firing animation and
   * returns to 0 when it ends, 2 plays the form switch, 50 plays the death animation and moves on
   * to 51, which waits for the effect sprite to finish.
   */
  static int mode;
  
  /**
   * Raised by 10 on each countdown tick that counts as a pass of the camera target; applyMode
   * overwrites it with savedScore.
   */
  static int score;
  
  static int combo;
  
  /**
   * Player x at the previous tick, written at the end of updateShip and again in the countdown
   * check; the countdown crossing test and the bounce in avoidWalls both compare it with posX.
   */
  private static int prevX;
  
  /**
   * Vertical counterpart of prevX, used by the bounce in avoidWalls to undo the last vertical
   * step.
   */
  static int prevY;
  
  /**
   * Game mode that applyMode copies into Stage.gameMode before placing the ship.
   */
  static byte startMode;
  
  /**
   * Health, facing, counter and score snapshot that applyMode copies back into the live fields.
   */
  static int savedHealth;
  
  static boolean savedFacing;
  
  static int savedCounter;
  
  static int savedScore;
  
  /**
   * Set by saveCheckpoint once the GameCanvas counters have been copied.
   */
  static boolean stateSaved;
  
  static int pendingBonus;
  
  /**
   * On boss stages the fire key only works while this is true.
   */
  static boolean fireUnlocked;
  
  static int counter;
  
  /**
   * In game mode 1 with loadVersion 1 the beam can start only while this is nonzero, and zero
   * forces beamState back to 0.
   */
  static int beamAvailable;
  
  /**
   * Single box reused by the game mode 1 beam on each tick it is active; allocated on first use
   * with five columns, of which the first four are written.
   */
  private static int[][] beamBox = null;
  
  /**
   * Set to 1024 whenever updateMovement starts a horizontal turn.
   */
  static int accel;
  
  /**
   * Vertical speed in fixed point; each tick with vertical input adds or subtracts 1024, clamped
   * to -maxDrop and maxRise, and it drops to zero as soon as no vertical input is present, so
   * there is no deceleration.
   */
  static int verticalSpeed;
  
  static int cruiseSpeed;
  
  /**
   * Magnitude limits for negative and positive verticalSpeed; for example a maxDrop of 4096 is
   * reached after four ticks of holding the key.
   */
  static int maxDrop;
  
  static int maxRise;
  
  /**
   * Scales collision damage as dashCount * 20 / 100 with integer division, so 50 gives 10 and
   * values below 5 give 0.
   */
  static int dashCount;
  
  /**
   * Shortens the auto-fire interval of the right-facing form and of the wingmen to 7 - bonusTier
   * ticks; shieldTimer does the same for the left-facing form. A value of 2 gives a volley every 5
   * ticks.
   */
  static int bonusTier;
  
  static int shieldTimer;
  
  /**
   * Cooldown for game mode 1; a beam start sets it to 10 and a bomb volley to -10, and a new
   * volley needs it to be exactly 0.
   */
  static int shotCooldown;
  
  /**
   * Four cooldowns decremented once per tick in game modes 0 and 5: slots 0 and 1 gate the two
   * cannon launches for 60 ticks, slots 2 and 3 the two bomb drops for 70 ticks.
   */
  static int[] weaponCooldowns;
  
  /**
   * Lowered by takeDamage, which never lets it go below zero; reaching zero starts the death mode
   * outside boss stages.
   */
  static int health;
  
  /**
   * Grace counter for game mode 3: reset to 30 while the ship stays inside the area, decremented
   * while it is outside, and a stage reset follows once it drops below zero.
   */
  static int outOfBoundsTimer;
  
  // Ring buffer (54 slots) of the player's trail shots.
  static short trailHead;
  
  /**
   * Oldest live slot; the buffer is empty when this equals trailHead, and appending stops when
   * head + 1 would equal it, so at most 53 shots are live.
   */
  static short trailTail;
  
  /**
   * Ticks left before the next auto-fire volley of two shots; it counts down in updatePlayer.
   */
  static short stepCooldown;
  
  /**
   * Parallel arrays indexed by ring slot, holding each trail shot's fixed point position and
   * whether it can still hit; the wingmen and the orbit shots of game mode 6 write into the same
   * arrays.
   */
  static boolean[] trailActive;
  
  static int[] trailX;
  
  static int[] trailY;
  
  // Ring buffer (54 slots) of the shots fired in the other form.
  static short shotHead;
  
  /**
   * Oldest live shot slot, with the same empty and full rules as trailTail.
   */
  static short shotTail;
  
  /**
   * Per-slot flag and fixed point position of each left-form shot; a deactivated shot stays in the
   * ring until the tail passes it.
   */
  static boolean[] shotActive;
  
  static int[] shotX;
  
  static int[] shotY;
  
  /**
   * Lockout after calling the wingmen: set to 750 and counted down on each tick of updatePlayer,
   * and the call key is ignored until it reaches zero.
   */
  static short dashTimer;
  
  /**
   * Ticks until the wingmen are sent away; the tick it reaches zero calls dismissWingmen.
   */
  private static short wingmenTimer;
  
  /**
   * Counts down a 70-tick firing cycle; no new shot is fired while it is positive, and paintShip
   * hides the overlay while it is still 70.
   */
  static int fireTimer;
  
  /**
   * Angle in degrees for the turret of game mode 1 and the orbit of game mode 6; the sine and
   * cosine helpers are divided by 1000, so their results are taken as thousandths. Game mode 1
   * keeps it within 0 to 360 and game mode 6 within 0 to 359.
   */
  static int heading;
  
  /**
   * Length in pixels of the probe that updateEscape marched toward escapeTarget, always a multiple
   * of 16; paintShip draws one dash per 15 pixels of it.
   */
  static int beamLength;
  
  /**
   * Escape countdown of game mode 4: reset to 105 on every tick with a clear path and decremented
   * otherwise; reaching 0 enters mission 164 and sets it to -1, and a negative value resets the
   * stage on the next tick.
   */
  static int escapeTimer = 0;
  
  /**
   * Reusable start and end angles, in degrees, of the arc the ship covers as seen from
   * escapeTarget.
   */
  private static int[] shadowArc = null;
  
  static Actor homeTarget = null;
  
  /**
   * Actor whose bounds the ship must stay inside in game mode 3; applyMode also places the ship 16
   * pixels below it.
   */
  static Enemy enemyBeamTarget = null;
  
  /**
   * Actor that the escape run of game mode 4 measures arcs, distance and the guide line against.
   */
  static Enemy escapeTarget = null;
  
  /**
   * Actor the ship circles in game mode 6 at a radius of 128 pixels and that the homing shots are
   * aimed at.
   */
  static Enemy missileTarget = null;
  
  static int[] directionOrder = new int[] { 3, 1, 6, 5, 2, 7, 0 };
  
  static int[] defaultDirectionOrder = new int[] { 3, 1, 6, 5, 2, 7, 0 };
  
  /**
   * Ticks left before takeDamage may shake the camera again; each shake sets it to 10.
   */
  static int shakeCooldown;
  
  /**
   * Set to 20 by takeDamage only when it is zero, so a running flash is not restarted.
   */
  static int flashTimer;
  
  /**
   * Chooses between the two forms: true uses the trail buffer, the cannons, the wingman call and
   * the leg drawing, false uses the shot buffer, bombs, wall damage and the ground marker.
   * updateTransform flips it.
   */
  static boolean facingRight = true;
  
  /**
   * Set once the death effect sprite has finished; the next update consumes it to reset the stage,
   * and paintShip draws neither the ship nor the effect while it is set.
   */
  static boolean deathFlag;
  
  /**
   * Side of the last cannon launch, -1 or 1; shifted left by 14 it gives a launch offset of 16
   * pixels to that side.
   */
  private static int shieldSide;
  
  /**
   * Beam state of game mode 1: 0 when idle, 2 while the beam fires and hurts overlapping enemies.
   */
  static int beamState;
  
  /**
   * Beam charge from 0 to 50: it drains by one on each tick the beam is on and refills by
   * frameCounter % 2, one unit every second frame, so an empty charge needs 100 frames to fill and
   * a full one lasts 50 ticks.
   */
  static int beamEnergy;
  
  static byte startLevel;
  
  /**
   * Set by applyMode for game mode 6; the first orbit tick on frame 0 clears it and restarts the
   * animation, and while it is set steering and firing are ignored.
   */
  static boolean locked;
  
  /**
   * When true the ship steers itself toward autoTargetX and autoTargetY with an 8 pixel dead zone
   * instead of reading keys, and every weapon input is ignored.
   */
  static boolean retreating = false;
  
  /**
   * Point the ship steers to while retreating; autoTargetX is compared with posX, but autoTargetY
   * is compared with Stage.cameraTarget, not with posY.
   */
  static int autoTargetX;
  
  static int autoDelay;
  
  static int autoTargetY;
  
  /**
   * Leg limbs animated with the body; updateLegs places them on the hit boxes tagged 1.
   */
  Limb leftLeg = null;
  
  Limb rightLeg = null;
  
  /**
   * Scratch box returned by markerBounds; each call overwrites it, so callers must use the result
   * before calling again.
   */
  private int[][] boundsBuffer = new int[1][4];
  
  /**
   * Player constructor: type 0 and variant -1 through the general constructor.
   */
  PlayerShip(int x, int y, int stage, int attack) {
    this(0, x, y, stage, attack, -1);
  }
  
  PlayerShip(int type, int x, int y, int stage, int attack, int variant) {
    super(type, x, y, stage, attack, variant);
  }
  
  /**
   * Switches the flight state; a negative value or the current one is ignored, so animations are
   * not restarted. Bit 0x400 of flags is cleared on every real change, and modes 1, 2 and 50 reset
   * player.state[0] so the horizontal animation state starts over.
   */
  final void setMode(int newMode) {
    if (newMode < 0)
      return; 
    if (newMode == mode)
      return; 
    this.flags &= 0xFFFFFBFF;
    mode = newMode;
    switch (newMode) {
      case 0:
        setAnimation(0);
        return;
      case 1:
        setAnimation(10);
        player.state[0] = 0;
        return;
      case 2:
        setAnimation(9);
        player.state[0] = 0;
        return;
      // Death: the effect sprite switches to sprite set 36 from its first frame, and the ship
      // animation is 17 in game mode 6 and 8 in the others.
      case 50:
        this.sprite.frameSet = GameCanvas.sprites[36];
        this.sprite.setAnimation((short)0);
        this.sprite.restart();
        player.state[0] = 0;
        if (6 == Stage.gameMode) {
          setAnimation(17);
          return;
        } 
        setAnimation(8);
        break;
      default:
        break;
    } 
  }
  
  /**
   * Normal flight tick for mode 0. The order matters: a pending form switch ends the tick early,
   * the countdown check uses prevX before it is overwritten, firing in the right-facing form ends
   * the tick before any movement, the vertical step comes before updateMovement, and weapons and
   * auto-fire come last so they launch from the moved position.
   */
  private void updatePlayer() {
    if (shakeCooldown > 0)
      shakeCooldown--; 
    // A queued form switch shows message 128 or 129 for 60 ticks, chosen by the current facing,
    // and starts mode 2; nothing else runs this tick.
    if (modeSwitchPending) {
      modeSwitchPending = false;
      GameCanvas.messageTimer = 60;
      GameCanvas.messageId = facingRight ? 128 : 129;
      setMode(2);
      return;
    } 
    // During a countdown a pass of the camera target is counted only while it is in state[1] 0;
    // its state[2] records whether the previous tick counted.
    if (Stage.countdownActive) {
      if (cameraTarget.state[1] == 0) {
        int[][] bossBox = cameraTarget.buildHitBoxes();
        int[] bounds = getBounds();
        // Horizontal distance to the boss is measured in whole pixels; the player must be within
        // 32 pixels and inside the boss box, or have crossed it since the last tick (prevX on one
        // side, x on the other).
        if (((this.posX - cameraTarget.target.posX > 0) ? (this.posX - cameraTarget.target.posX) : -(this.posX - cameraTarget.target.posX)) >> 10 <= 32 && bounds[1] >= bossBox[0][1] && bounds[1] < bossBox[0][3] && ((this.posX <= bossBox[0][2] && this.posX >= bossBox[0][0]) || (prevX <= bossBox[0][0] && this.posX >= bossBox[0][2]) || (this.posX <= bossBox[0][0] && prevX >= bossBox[0][2]))) {
          // Each counted tick adds 10 to score and takes one from Stage.lives, so staying in the
          // box over several ticks repeats both.
          score += 10;
          cameraTarget.state[2] = 1;
          Stage.lives--;
        } else if (1 == cameraTarget.state[2] && ((this.posX - cameraTarget.target.posX > 0) ? (this.posX - cameraTarget.target.posX) : -(this.posX - cameraTarget.target.posX)) >> 10 <= 32 && bounds[1] >= bossBox[0][1] - 1024 && bounds[1] <= bossBox[0][3] + 1024 && ((this.posX <= bossBox[0][2] && this.posX >= bossBox[0][0]) || (prevX <= bossBox[0][0] && this.posX >= bossBox[0][2]) || (this.posX <= bossBox[0][0] && prevX >= bossBox[0][2]))) {
          score += 10;
          cameraTarget.state[2] = 1;
          Stage.lives--;
        } else {
          cameraTarget.state[2] = 0;
        } 
      } else {
        cameraTarget.state[2] = 0;
      } 
      // prevX holds this tick's position for the crossing test on the next tick.
      prevX = this.posX;
    } 
    if (dashTimer > 0)
      dashTimer--; 
    // Calling the wingmen needs key mask 128, no countdown, an expired dashTimer, the right-facing
    // form and no retreat; on boss stages it also needs levelStarting and bit 0x8 of
    // Stage.cooldown, the same bit callWingmen checks.
    if (GameCanvas.isHeld(128L, 128L) && !Stage.countdownActive && dashTimer == 0 && facingRight && !retreating && (!Stage.bossStage || Stage.levelStarting) && (!Stage.bossStage || (Stage.cooldown & 0x8) != 0)) {
      // Arms the camera timer, locks the call for 750 ticks and schedules dismissWingmen 300 ticks
      // later.
      Stage.cameraTimer = 153;
      dashTimer = 750;
      wingmenTimer = 300;
      callWingmen();
      Sound.queueSound(8219, 1);
    } 
    // While a firing cycle runs, 70 - fireTimer is the tick count since the shot; when it equals
    // half the duration of sprite set 38 animation 0 and waiting is set, a second bullet spawns.
    // For a 20-tick animation that is 10 ticks in, at fireTimer 60.
    if (fireTimer > 0) {
      fireTimer--;
      if (waiting && 70 - fireTimer == GameCanvas.sprites[38].duration(0) / 2) {
        Actor bullet = new Actor(15, this.posX, this.posY, 38, 4);
        bullet.setAnimation(0);
        bullet.state[0] = 0;
        Stage.addObject(bullet);
        Sound.queueSound(8207, 1);
      } 
    } else if (GameCanvas.isHeld(2L, 2L) && !retreating && (!Stage.bossStage || fireUnlocked)) {
      if (facingRight) {
        fireTimer = 70;
        setMode(1);
        Actor bullet = new Actor(15, this.posX, this.posY, 38, 4);
        bullet.setAnimation(0);
        bullet.state[0] = 0;
        Stage.addObject(bullet);
        waiting = true;
        Sound.queueSound(8207, 1);
        return;
      } 
      fireTimer = 70;
      Actor bullet = new Actor(15, this.posX, this.posY, 38, 4);
      bullet.setAnimation(0);
      bullet.state[0] = 0;
      Stage.addObject(bullet);
      waiting = true;
      Sound.queueSound(8207, 1);
    } 
    // Pre-decrement, so dismissWingmen runs exactly on the tick the counter reaches zero and not
    // again while it stays zero.
    if (wingmenTimer > 0 && --wingmenTimer == 0)
      dismissWingmen(); 
    // Key mask 131076 lowers verticalSpeed, moving the ship toward smaller y, up the screen; in a
    // retreat the same happens while autoTargetY is more than 8 pixels below Stage.cameraTarget.
    // This branch restarts the legs on animations 0 and 1 and advances them one step.
    if ((retreating && autoTargetY + 8192 < Stage.cameraTarget) || (!retreating && GameCanvas.isHeld(131076L, 131076L))) {
      this.leftLeg.setAnimation((short)0);
      this.rightLeg.setAnimation((short)1);
      this.leftLeg.update();
      this.rightLeg.update();
    } 
    if ((retreating && autoTargetY + 8192 < Stage.cameraTarget) || (!retreating && GameCanvas.isDown(131076L, 131076L))) {
      // Speeds up by 1024 per tick toward negative y.
      verticalSpeed -= 1024;
      // The legs move on to loop animations 2 and 3 only after the takeoff animations finish. With
      // key steering this condition always holds; while retreating it needs autoTargetX to lie no
      // more than 8 pixels left of posX.
      if (!retreating || autoTargetX + 8192 >= this.posX || (!retreating && GameCanvas.isDown(32784L, 32784L) && (!retreating || autoTargetX - 8192 <= this.posX)) || (!retreating && GameCanvas.isDown(65600L, 65600L))) {
        if (this.leftLeg.isFinished())
          this.leftLeg.setAnimation((short)2); 
        if (this.rightLeg.isFinished())
          this.rightLeg.setAnimation((short)3); 
      } 
      if (verticalSpeed < -maxDrop)
        verticalSpeed = -maxDrop; 
    } else if ((retreating && autoTargetY - 8192 > Stage.cameraTarget) || (!retreating && GameCanvas.isDown(262400L, 262400L))) {
      if ((verticalSpeed += 1024) > maxRise)
        verticalSpeed = maxRise; 
    } else {
      // Without vertical input the speed resets at once.
      verticalSpeed = 0;
    } 
    // The camera and ship only move while the result stays inside the vertical limits: above 48
    // pixels from the top, unless the stage-exit transition is running, and above the frame height from the
    // bottom.
    if ((verticalSpeed < 0 && (Stage.cameraTarget + verticalSpeed > 49152 || Stage.transitionActive)) || (verticalSpeed > 0 && Stage.cameraTarget + verticalSpeed < (GameCanvas.screenHeight - GameCanvas.sprites[this.spriteSet].frameHeight(0) << 10) - 48)) {
      Stage.cameraTarget += verticalSpeed;
      this.posY += verticalSpeed;
    } 
    // Horizontal input is handled in updateMovement, which changes state[0], accel and the
    // animations but never posX.
    updateMovement();
    // Cannon launch in the right-facing form while fewer than two cannons exist. On boss stages it
    // also needs bit 0x2 of Stage.cooldown and levelStarting, otherwise the slot loop is skipped
    // and nothing launches. The first of slots 0 and 1 with a zero cooldown is held for 60 ticks
    // and sets the side: slot 0 gives -1, slot 1 gives 1.
    if (!retreating && GameCanvas.isHeld(16416L, 16416L) && Stage.cannonCount < 2 && facingRight) {
      boolean valid = false;
      if (!Stage.bossStage || ((Stage.cooldown & 0x2) != 0 && Stage.levelStarting))
        for (int i = 0; i < 2; i++) {
          if (weaponCooldowns[i] == 0) {
            weaponCooldowns[i] = 60;
            valid = true;
            if (i == 0) {
              shieldSide = -1;
              break;
            } 
            shieldSide = 1;
            break;
          } 
        }  
      if (valid) {
        // The shield actor starts 16 pixels to the chosen side and 32 pixels toward larger y; it
        // takes the target of Stage.playerShadow only when that shadow is in state[0] 1, and
        // otherwise starts without a target.
        Actor circlingShield = new Actor(70, player.posX + (shieldSide << 14), player.posY + 32768, 8, 11, 0);
        circlingShield.setAnimation(28);
        Stage.addObject(circlingShield);
        circlingShield.state[0] = 2;
        circlingShield.state[6] = 0;
        circlingShield.state[2] = 12288;
        if (Stage.playerShadow.state[0] == 1) {
          circlingShield.target = Stage.playerShadow.target;
        } else {
          circlingShield.target = null;
        } 
        // Ten-point trail history with every point set to the screen-pixel position of part 2 of
        // the current frame of sprite set 8 plus the frame step, so the trail starts collapsed at
        // the launch point. The part position uses the actor's flip bits combined with the
        // frame's.
        circlingShield.trailX = new int[1][];
        circlingShield.trailY = new int[1][];
        circlingShield.trailX[0] = new int[10];
        circlingShield.trailY[0] = new int[10];
        short spriteFrame = GameCanvas.sprites[8].frameIndices[circlingShield.frame][circlingShield.frameIndex];
        int flip = circlingShield.flags ^ GameCanvas.sprites[8].flipFlags[circlingShield.frame][circlingShield.frameIndex];
        short module = GameCanvas.sprites[8].partLists[spriteFrame][2];
        int partX = GameCanvas.sprites[8].getPartX(module, spriteFrame, 2, flip);
        int partY = GameCanvas.sprites[8].getPartY(module, spriteFrame, 2, 0, flip);
        for (int j = 0; j <= 9; j++) {
          circlingShield.trailX[0][j] = (circlingShield.posX >> 10) + partX + GameCanvas.sprites[8].stepX[circlingShield.frame][circlingShield.frameIndex];
          circlingShield.trailY[0][j] = (circlingShield.posY >> 10) + partY + GameCanvas.sprites[8].stepY[circlingShield.frame][circlingShield.frameIndex];
        } 
        Sound.queueSound(8210, 1);
      } 
    } 
    // Bomb drop in the left-facing form while fewer than two bombs exist; on boss stages it also
    // needs levelStarting. Slots 2 and 3 are tried in order and the first free one is held for 70
    // ticks.
    if (!retreating && GameCanvas.isHeld(16416L, 16416L) && Stage.bombCount < 2 && !facingRight && (!Stage.bossStage || Stage.levelStarting)) {
      boolean valid = false;
      for (int i = 2; i < 4; i++) {
        if (weaponCooldowns[i] == 0) {
          weaponCooldowns[i] = 70;
          valid = true;
          break;
        } 
      } 
      if (valid) {
        Actor bomb = new Actor(70, player.posX, player.posY, 8, 4, 2);
        bomb.setAnimation(27);
        Stage.addObject(bomb);
        bomb.state[0] = 0;
        // state[3] gets the y a quarter of viewHeight above the ship, with the low 10 bits cleared
        // to round to a whole pixel; it is the same offset paintShip uses for the marker and
        // markerBounds uses for its box.
        bomb.state[3] = player.posY - (Stage.viewHeight / 4 & ~0x3ff);
        bomb.state[2] = 5120;
        // The impact sound is requested only while the marker has not been touched.
        Stage.dropImpactSound = !Stage.markerTouched;
        Sound.queueSound(8205, 1);
      } 
    } 
    if (stepCooldown > 0)
      stepCooldown--; 
    // Auto-fire runs while an enemy is in sight, and on boss stages only with bit 0x1 of
    // Stage.cooldown. The overlay animation advances first, and its two anchor points on the
    // current frame give the muzzle offsets of the two shots.
    if (Stage.enemyInSight && (!Stage.bossStage || (Stage.cooldown & 0x1) != 0)) {
      this.overlay.update();
      if (stepCooldown <= 0 && (!Stage.bossStage || (Stage.cooldown & 0x1) != 0)) {
        for (int j = 0; j < 2; j++) {
          short lx = this.overlay.frameSet.pointX[this.overlay.frameSet.frameAt(this.overlay.anim, this.overlay.animFrame)][j];
          short ly = this.overlay.frameSet.pointY[this.overlay.frameSet.frameAt(this.overlay.anim, this.overlay.animFrame)][j];
          // The right-facing form writes into the trail buffer; when the buffer is full the shot
          // is dropped.
          if (facingRight) {
            short next = (short)((trailHead + 1) % 54);
            if (next != trailTail) {
              // keep the buffer ordered by height: shift higher entries up by one slot
              short slot = trailHead;
              short olderSlot = (short)((trailHead - 1 + 54) % 54);
              // Shifts entries whose y is greater than posY one slot toward the head so the new
              // shot lands before them; the walk stops at the tail.
              for (; slot != trailTail && trailY[olderSlot] > this.posY; slot = olderSlot, olderSlot = (short)((olderSlot - 1 + 54) % 54)) {
                trailX[slot] = trailX[olderSlot];
                trailY[slot] = trailY[olderSlot];
                trailActive[slot] = trailActive[olderSlot];
              } 
              trailX[slot] = this.posX + (lx << 10);
              // Spawn y is posY minus the height of sprite set 17 frame 13, plus 25 pixels, plus
              // the anchor y; the left form uses the same formula.
              trailY[slot] = this.posY + (-GameCanvas.sprites[17].frameHeight(13) << 10) + 25600 + (ly << 10);
              trailActive[slot] = true;
              trailHead = next;
              // In this branch facingRight is true, so the delay is 7 - bonusTier; with bonusTier
              // 2 the next volley comes 5 ticks later. The cooldown does not stop the second
              // anchor in the same loop, so each volley has two shots.
              stepCooldown = (short)(facingRight ? (7 - bonusTier) : (7 - shieldTimer));
            } 
            continue;
          } 
          // The left-facing form appends to the shot buffer at the head without ordering, and here
          // the delay works out to 7 - shieldTimer.
          short next = (short)((shotHead + 1) % 54);
          if (next != shotTail) {
            shotX[shotHead] = this.posX + (lx << 10);
            shotY[shotHead] = this.posY + (-GameCanvas.sprites[17].frameHeight(13) << 10) + 25600 + (ly << 10);
            shotActive[shotHead] = true;
            shotHead = next;
            stepCooldown = (short)(facingRight ? (7 - bonusTier) : (7 - shieldTimer));
          } 
        } 
      } 
    } 
  }
  
  /**
   * Horizontal state machine in state[0]: 0 idle, -1 for key mask 32784 and 1 for key mask 65600;
   * retreat steering picks -1 when autoTargetX lies more than 8 pixels left of posX and 1 when
   * more than 8 pixels right. Each direction plays a start animation (2 or 3) and then a loop (6
   * or 7); reversing first plays the return animation and switches only when it ends.
   */
  private void updateMovement() {
    if ((retreating && autoTargetX + 8192 < this.posX) || (!retreating && GameCanvas.isDown(32784L, 32784L))) {
      if (this.state[0] == 0) {
        // The turret animation is left alone on stage index 9.
        if (9 != Stage.stageIndex)
          shipTurret.setAnimation(1); 
        this.state[0] = -1;
        setAnimation(2);
        this.overlay.setAnimation((short)3);
        this.leftLeg.setAnimation((short)4);
        this.rightLeg.setAnimation((short)5);
        // accel is reset to 1024 at every turn start.
        accel = 1024;
      } else if (this.state[0] == -1) {
        if (isAnimFinished()) {
          setAnimation(6);
          this.overlay.setAnimation((short)7);
          this.leftLeg.setAnimation((short)12);
          this.rightLeg.setAnimation((short)13);
        } 
      } else if (this.state[0] == 1) {
        setAnimation(5);
        this.leftLeg.setAnimation((short)10);
        this.rightLeg.setAnimation((short)11);
        if (isAnimFinished()) {
          if (9 != Stage.stageIndex)
            shipTurret.setAnimation(1); 
          this.state[0] = -1;
          setAnimation(2);
          this.overlay.setAnimation((short)3);
          this.leftLeg.setAnimation((short)4);
          this.rightLeg.setAnimation((short)5);
          accel = 1024;
        } 
      } 
    } else if ((retreating && autoTargetX - 8192 > this.posX) || (!retreating && GameCanvas.isDown(65600L, 65600L))) {
      if (this.state[0] == 0) {
        if (9 != Stage.stageIndex)
          shipTurret.setAnimation(1); 
        this.state[0] = 1;
        this.overlay.setAnimation((short)4);
        this.leftLeg.setAnimation((short)6);
        this.rightLeg.setAnimation((short)7);
        setAnimation(3);
        accel = 1024;
      } else if (this.state[0] == 1) {
        if (isAnimFinished()) {
          setAnimation(7);
          this.overlay.setAnimation((short)8);
          this.leftLeg.setAnimation((short)14);
          this.rightLeg.setAnimation((short)15);
        } 
      } else if (this.state[0] == -1) {
        setAnimation(4);
        this.leftLeg.setAnimation((short)8);
        this.rightLeg.setAnimation((short)9);
        if (isAnimFinished()) {
          if (9 != Stage.stageIndex)
            shipTurret.setAnimation(1); 
          this.state[0] = 1;
          setAnimation(3);
          this.overlay.setAnimation((short)4);
          this.leftLeg.setAnimation((short)6);
          this.rightLeg.setAnimation((short)7);
          accel = 1024;
        } 
      } 
    } else {
      // Released: the return animation toward idle plays (4 from -1, 5 from 1); from state 0 the
      // current animation is kept.
      if (this.state[0] == -1) {
        this.overlay.setAnimation((short)5);
        setAnimation(4);
        this.leftLeg.setAnimation((short)8);
        this.rightLeg.setAnimation((short)9);
      } else if (this.state[0] == 1) {
        this.overlay.setAnimation((short)6);
        setAnimation(5);
        this.leftLeg.setAnimation((short)10);
        this.rightLeg.setAnimation((short)11);
      } 
      // Once the animation finishes the ship is idle again, even when it already was. The idle leg
      // animation 16 is applied only while the ship is not climbing, so the climb legs are not cut
      // off.
      if (isAnimFinished()) {
        this.state[0] = 0;
        setAnimation(0);
        shipTurret.setAnimation(0);
        this.overlay.setAnimation((short)2);
        if ((!retreating || autoTargetY + 8192 >= Stage.cameraTarget) && (retreating || !GameCanvas.isDown(131076L, 131076L))) {
          if (this.leftLeg.isFinished())
            this.leftLeg.setAnimation((short)16); 
          if (this.rightLeg.isFinished())
            this.rightLeg.setAnimation((short)16); 
        } 
      } 
    } 
  }
  
  /**
   * Per-tick entry point, dispatched on Stage.gameMode; prevX is refreshed after every branch so
   * the next tick can measure this tick's horizontal step.
   */
  final void updateShip() {
    switch (Stage.gameMode) {
      case 0:
      case 5:
        // A running fade-out counts down and shows the menu once the counter goes below zero.
        if (Stage.fadeOut && --Stage.fadeTimer < 0) {
          Stage.fadeOut = false;
          Stage.menuVisible = true;
        } 
        for (int i = 0; i < 4; i++) {
          if (weaponCooldowns[i] > 0)
            weaponCooldowns[i]--; 
        } 
        // Labelled block: the death sequence breaks out of it after resetting the stage, skipping
        // shot movement, collisions and wall checks, while placeTurret still runs.
        tick: {
          switch (mode) {
            case 0:
              updatePlayer();
              break;
            case 1:
              updateLegs();
              if (isAnimFinished())
                setMode(0); 
              if (Stage.countdownActive)
                cameraTarget.state[2] = 0; 
              break;
            case 2:
              updateTransform();
              break;
            // No break: the first death tick falls into mode 51 so the effect sprite is positioned
            // and advanced at once. When the effect ends deathFlag is set, and the next tick
            // resets the stage and opens submenu 9 on screen 116 with a transition countdown of 8.
            case 50:
              if (isAnimFinished())
                setMode(51); 
            case 51:
              this.sprite.setPosition(this.posX - Stage.cameraX >> 10, this.posY - Stage.cameraY >> 10);
              this.sprite.update();
              if (deathFlag) {
                deathFlag = false;
                Stage.resetStage();
                GameScreens.openSubmenu(9);
                GameCanvas.setScreen(116);
                GameCanvas.transitionCountdown = 8;
                break tick;
              } 
              if (this.sprite.isFinished())
                deathFlag = true; 
              break;
            default:
              break;
          } 
          // trail shots rise by 25 pixels per tick and expire above the camera
          if (trailHead != trailTail)
            for (short slot = trailTail; slot != trailHead; slot = (short)((slot + 1) % 54)) {
              trailY[slot] = trailY[slot] - 25600;
              // The tail jumps past the first entry found more than the height of sprite set 17
              // frame 13 above the camera top, which drops every entry before it as well.
              if (trailY[slot] < Stage.cameraY - (GameCanvas.sprites[17].heights[13] << 10))
                trailTail = (short)((slot + 1) % 54); 
            }  
          if (shotHead != shotTail)
            for (short slot = shotTail; slot != shotHead; slot = (short)((slot + 1) % 54)) {
              shotY[slot] = shotY[slot] - 25600;
              if (shotY[slot] < Stage.cameraY - (GameCanvas.sprites[17].heights[13] << 10))
                shotTail = (short)((slot + 1) % 54); 
              // Left-form shots are also switched off when a solid tile (value 1) lies at their
              // position or 16 pixels above it.
              if (shotActive[slot] && (Stage.tileAt(shotX[slot] >> 10, shotY[slot] >> 10) == 1 || 
                Stage.tileAt(shotX[slot] >> 10, shotY[slot] - 16384 >> 10) == 1))
                shotActive[slot] = false; 
            }  
          checkCollisions();
          // Ten missile slots: a missile in state[1] 0 or 1 with a target and not yet exploding
          // (state[0] other than 1) is checked first against the target's shadow, which makes it
          // explode without damage and keep its target, and then against the target itself.
          for (int i = 0; i < 10; i++) {
            if (Stage.missileObjects[i] != null && (
              0 == Stage.missileObjects[i].state[1] || 1 == Stage.missileObjects[i].state[1]) && Stage.missileObjects[i].target != null && 1 != Stage.missileObjects[i].state[0]) {
              int[][] hits = Stage.missileObjects[i].buildHitBoxes();
              int size = Stage.missileObjects[i].getPointCount();
              if (null != ((Enemy)Stage.missileObjects[i].target).shadow && 
                boxesOverlap(((Enemy)Stage.missileObjects[i].target).shadow.buildHitBoxes(), ((Enemy)Stage.missileObjects[i].target).shadow.getPointCount(), hits, size)) {
                // Explosion: state[0] 1, sprite set 35 animation 1 from its first tick, then one
                // advanceFrame.
                Stage.missileObjects[i].state[0] = 1;
                Stage.missileObjects[i].spriteSet = 35;
                Stage.missileObjects[i].setAnimation(1);
                Stage.missileObjects[i].frameIndex = 0;
                // frameIndex is written twice; frameTick is set once.
                Stage.missileObjects[i].frameIndex = 0;
                Stage.missileObjects[i].frameTick = 0;
                Stage.missileObjects[i].animDone = false;
                Stage.missileObjects[i].advanceFrame();
                continue;
              } 
              // A hit deals hit(1000, 1) and clears the target, except when the target is in
              // state[1] 28 and the missile in state[6] 2, where the missile passes through
              // unchanged.
              if (boxesOverlap(hits, size, 
                  Stage.missileObjects[i].target.buildHitBoxes(), Stage.missileObjects[i].target.getPointCount()) && (
                28 != Stage.missileObjects[i].target.state[1] || 2 != Stage.missileObjects[i].state[6])) {
                ((Enemy)Stage.missileObjects[i].target).hit(1000, 1);
                Stage.missileObjects[i].target = null;
                Stage.missileObjects[i].state[0] = 1;
                Stage.missileObjects[i].spriteSet = 35;
                Stage.missileObjects[i].setAnimation(1);
                Stage.missileObjects[i].frameIndex = 0;
                Stage.missileObjects[i].frameIndex = 0;
                Stage.missileObjects[i].frameTick = 0;
                Stage.missileObjects[i].animDone = false;
                Stage.missileObjects[i].advanceFrame();
              } 
            } 
          } 
          // Runs after the collisions and before prevX is updated, so the bounce can use the
          // previous tick's position.
          avoidWalls();
        } 
        placeTurret();
        break;
      // Turret mode: loadVersion 1 selects the beam weapon, any other value the bomb volley; the
      // heading turns 5 degrees per tick with the two side keys.
      case 1:
        // While the beam is on, the HUD sprite plays animation 0, switches to animation 1 whenever
        // it finishes, and sound 8208 is queued every tick; while off, only the cooldown counts
        // down.
        if (Stage.loadVersion == 1)
          if (beamState == 0) {
            if (shotCooldown > 0)
              shotCooldown--; 
          } else {
            hudSprite.update();
            if (hudSprite.isFinished())
              hudSprite.setAnimation((short)1); 
            Sound.queueSound(8208, 1);
          }  
        // Key mask 65600 turns 5 degrees one way and 32784 the other; the wrap tests let heading
        // reach 360 but never go above it or below 0.
        if (GameCanvas.isDown(65600L, 65600L) && (heading -= 5) < 0)
          heading += 360; 
        if (GameCanvas.isDown(32784L, 32784L) && (heading += 5) > 360)
          heading -= 360; 
        if (Stage.loadVersion == 1) {
          // The beam starts only with a zero cooldown, a nonzero beamAvailable and frameCounter
          // not past frameLimit; when it cannot start, running out of either one switches it off.
          if (GameCanvas.isDown(16416L, 16416L) && shotCooldown == 0 && beamAvailable != 0 && Stage.frameCounter <= Stage.frameLimit) {
            if (Stage.loadVersion == 1) {
              hudSprite.setAnimation((short)0);
              hudSprite.restart();
              this.overlay.restart();
              beamState = 2;
              shotCooldown = 10;
            } 
          } else if (beamAvailable == 0 || Stage.frameCounter >= Stage.frameLimit) {
            beamState = 0;
          } 
        } else {
          if (shotCooldown > 0)
            shotCooldown--; 
          // Bomb volley: one bomb at the ship plus three shells starting at the bottom of the
          // world, the side ones 3/5 of the bomb width to each side and 5/3 of its height further
          // down, each given the ship's y in state[1]. With a 20 pixel wide, 12 pixel tall bomb
          // frame the side shells start 12 pixels out and 20 pixels lower.
          if (GameCanvas.isHeld(16416L, 16416L) && shotCooldown == 0) {
            int bombHeight = GameCanvas.sprites[1].heights[0] << 10;
            int bombWidth = GameCanvas.sprites[1].widths[0] << 10;
            shotCooldown = -10;
            Actor bomb;
            Stage.addObject(bomb = new Actor(3, player.posX, player.posY, 33, 4));
            // activeBomb keeps the last bomb launched.
            activeBomb = bomb;
            Actor centerShell = new Actor(2, player.posX, Stage.worldHeight, 1, 20);
            centerShell.setAnimation(0);
            centerShell.state[0] = 0;
            centerShell.state[1] = player.posY;
            centerShell.state[2] = 3;
            Stage.addObject(centerShell);
            Actor leftShell = new Actor(2, player.posX - bombWidth * 3 / 5, Stage.worldHeight + bombHeight * 5 / 3, 1, 20);
            leftShell.setAnimation(0);
            leftShell.state[0] = 0;
            leftShell.state[1] = player.posY;
            leftShell.state[2] = 3;
            Stage.addObject(leftShell);
            Actor rightShell = new Actor(2, player.posX + bombWidth * 3 / 5, Stage.worldHeight + bombHeight * 5 / 3, 1, 20);
            rightShell.setAnimation(0);
            rightShell.state[0] = 0;
            rightShell.state[1] = player.posY;
            rightShell.state[2] = 3;
            Stage.addObject(rightShell);
          } 
        } 
        // The overlay follows the ship on screen while the beam variant is loaded.
        if (Stage.loadVersion == 1) {
          this.overlay.setPosition(this.posX - Stage.cameraX >> 10, this.posY - Stage.cameraY >> 10);
          this.overlay.update();
          if (beamState != 0) {
            if (--beamEnergy < 0)
              beamEnergy = 0; 
          } else if ((beamEnergy += Stage.frameCounter % 2) > 50) {
            beamEnergy = 50;
          } 
          // The beam stops on the tick the fire key is released or the charge is empty.
          if (2 == beamState && (!GameCanvas.isDown(16416L, 16416L) || beamEnergy <= 0))
            beamState = 0; 
        } 
        if (Stage.loadVersion == 1) {
          // While the beam fires, the box spans 20 units to each side of the ship's fixed point
          // position, and every actor of kind 50 overlapping it gets hit(150, 4) on each tick.
          if (2 == beamState) {
            if (beamBox == null)
              beamBox = new int[1][5]; 
            beamBox[0][0] = this.posX - 20;
            beamBox[0][1] = this.posY - 20;
            beamBox[0][2] = this.posX + 20;
            beamBox[0][3] = this.posY + 20;
            for (int i = 0; i < Stage.objectCount; i++) {
              Actor other;
              if ((other = Stage.objects[i]) != null && 50 == other.kind) {
                int[][] otherBounds = other.buildHitBoxes();
                int otherSize = other.getPointCount();
                if (boxesOverlap(beamBox, 1, otherBounds, otherSize))
                  ((Enemy)other).hit(150, 4); 
              } 
            } 
          } 
          // The beam variant ends here; only the bomb variant goes on to the normal collision
          // checks.
          break;
        } 
        checkCollisions();
        break;
      case 3:
        updateConfined();
        break;
      case 4:
        updateEscape();
        placeTurret();
        break;
      case 6:
        updateOrbit();
        break;
      default:
        break;
    } 
    prevX = this.posX;
  }
  
  /**
   * Keeps the turret under the ship: 70 pixels below in the right-facing form and 60 in the left
   * one. During a form switch the offset slides linearly over the total tick count of the current
   * animation, summed from its frame ticks, with player.loopCount as progress. Death removes the
   * turret.
   */
  final void placeTurret() {
    if (shipTurret == null)
      return; 
    switch (mode) {
      case 2:
        {
          FrameSet set = GameCanvas.sprites[player.spriteSet];
          short frame = this.frame;
          int ticks = 0;
          for (int i = 0; i < set.frameCounts[frame]; i++)
            ticks += set.frameTicks[frame][i]; 
          int attackLength = ticks;
          if (facingRight) {
            // From the right form the offset shrinks by 10 pixels over the switch: halfway through
            // it is 65 pixels and at the end 60, matching the left form. The x offset is always
            // zero.
            shipTurret.posX = player.posX + 0 * player.loopCount / attackLength;
            shipTurret.posY = player.posY + 71680 + -10240 * player.loopCount / attackLength;
            return;
          } 
          // From the left form it grows from 60 to 70 pixels, ending where the right form places
          // it.
          shipTurret.posX = player.posX + 0 * player.loopCount / attackLength;
          shipTurret.posY = player.posY + 61440 + 10240 * player.loopCount / attackLength;
          return;
        } 
      case 50:
      case 51:
        // The turret is marked dead and released, so later calls return at the null check.
        shipTurret.dead = true;
        shipTurret = null;
        return;
    } 
    if (facingRight) {
      shipTurret.posX = player.posX;
      shipTurret.posY = player.posY + 71680;
      return;
    } 
    shipTurret.posX = player.posX;
    shipTurret.posY = player.posY + 61440;
  }
  
  /**
   * Orbit tick for game mode 6. The ship sits on a circle of radius 128 pixels around
   * missileTarget at angle heading, turns 3 degrees per tick while a side key is held and, once
   * released, keeps turning until it is less than 3 degrees past a multiple of 22.5 degrees. Shots
   * spawn every second frame and then home in on the target.
   */
  private void updateOrbit() {
    switch (mode) {
      case 50:
        if (isAnimFinished())
          setMode(51); 
      case 51:
        this.sprite.setPosition(this.posX - Stage.cameraX >> 10, this.posY - Stage.cameraY >> 10);
        this.sprite.update();
        if (deathFlag) {
          deathFlag = false;
          Stage.resetStage();
          GameScreens.openSubmenu(9);
          GameCanvas.setScreen(116);
          GameCanvas.transitionCountdown = 8;
          return;
        } 
        if (this.sprite.isFinished())
          deathFlag = true; 
        break;
      default:
        // Frame 0 is the opening: the locked tick restarts it, and once it finishes animation 13
        // is set; meanwhile the ship only follows the target on the circle.
        if (this.frame == 0) {
          if (locked) {
            locked = false;
            this.frameIndex = 0;
            this.frameTick = 0;
          } else if (isAnimFinished()) {
            setAnimation(13);
          } 
          this.posX = missileTarget.posX + 131072 * GameCanvas.sinDeg(heading) / 1000;
          this.posY = missileTarget.posY + 131072 * GameCanvas.cosDeg(heading) / 1000;
          return;
        } 
        if (shakeCooldown > 0)
          shakeCooldown--; 
        if (fireTimer > 0) {
          fireTimer--;
        } else if (GameCanvas.isHeld(2L, 2L) && !locked && !retreating) {
          fireTimer = 70;
          Actor missile = new Actor(15, this.posX, this.posY, 38, 4);
          missile.setAnimation(0);
          missile.state[0] = 0;
          Stage.addObject(missile);
          Sound.queueSound(8207, 1);
        } 
        if (GameCanvas.isDown(32784L, 32784L) && !locked) {
          this.state[0] = 1;
          heading = (heading + 3) % 360;
        } else if (GameCanvas.isDown(65600L, 65600L) && !locked) {
          this.state[0] = -1;
          heading = (heading - 3 + 360) % 360;
        } else if (heading * 10 / 225 * 225 / 10 > heading - 3 && heading * 10 / 225 * 225 / 10 < heading + 3) {
          this.state[0] = 0;
        } else {
          heading = (heading + 3 * this.state[0] + 360) % 360;
        } 
        // Sixteen sector animations, 1 to 16, each covering 22.5 degrees counted from heading 180:
        // heading 180 gives animation 1 and heading 0 gives animation 9.
        setAnimation(1 + (180 + heading) % 360 * 10 / 225);
        this.posX = missileTarget.posX + 131072 * GameCanvas.sinDeg(heading) / 1000;
        this.posY = missileTarget.posY + 131072 * GameCanvas.cosDeg(heading) / 1000;
        short next;
        // Shots spawn every second frame unless the target is in state[0] 34, 1 or 33 or the ring
        // is full. They start at the left and top of the hit box tagged 10, or of getBounds when
        // there is none.
        if (34 != missileTarget.state[0] && 1 != missileTarget.state[0] && 33 != missileTarget.state[0] && 0 == Stage.frameCounter % 2 && (
          next = (short)((trailHead + 1) % 54)) != trailTail) {
          int[][] bounds = buildHitBoxes();
          int[] muzzle = getBounds();
          for (int j = 0; j < getPointCount(); j++) {
            if (bounds[j][4] == 10) {
              muzzle = bounds[j];
              break;
            } 
          } 
          trailX[trailHead] = muzzle[0];
          trailY[trailHead] = muzzle[1];
          trailActive[trailHead] = true;
          trailHead = next;
        } 
        break;
    } 
    // The target's facing from state[10], rounded down to a 22.5 degree step, is the middle of a
    // 240 degree blocking arc.
    int targetHeading = missileTarget.state[10] * 10 / 225 * 225 / 10;
    if (trailHead != trailTail)
      for (short j = trailTail; j != trailHead; j = (short)((j + 1) % 54)) {
        // An inactive entry at the tail is dropped; inactive entries elsewhere keep moving until
        // they reach the tail.
        if (j == trailTail && !trailActive[j]) {
          trailTail = (short)((j + 1) % 54);
        } else {
          // shots home in on the target; hits inside its facing arc are blocked
          int angleBetweenShotAndEnemy = GameCanvas.angleOf(missileTarget.posX - trailX[j] >> 10, missileTarget.posY - trailY[j] >> 10);
          // Each shot moves 15 pixels per tick toward the target.
          trailX[j] = trailX[j] + 15360 * GameCanvas.sinDeg(angleBetweenShotAndEnemy) / 1000;
          trailY[j] = trailY[j] + 15360 * GameCanvas.cosDeg(angleBetweenShotAndEnemy) / 1000;
          int angleFromTarget = (angleBetweenShotAndEnemy + 180) % 360;
          int limitL = targetHeading - 120;
          int limitH = targetHeading + 120;
          int[] bounds = missileTarget.getBounds();
          // Shots inside a solid tile, or lying at 73 to 113 degrees as seen from the target, are
          // switched off without damage. Otherwise a shot inside the target's bounds from within
          // 120 degrees of its facing, tested at three wraps of 360, is blocked, and one from
          // elsewhere deals hit(10, 5).
          if (1 != Stage.tileAt(trailX[j] >> 10, trailY[j] >> 10) && (angleFromTarget >= 114 || angleFromTarget <= 72)) {
            if (((angleFromTarget < limitH && angleFromTarget > limitL) || (angleFromTarget + 360 < limitH && angleFromTarget + 360 > limitL) || (angleFromTarget - 360 < limitH && angleFromTarget - 360 > limitL)) && 
              trailX[j] > bounds[0] && trailY[j] > bounds[1] && trailX[j] < bounds[2] && trailY[j] < bounds[3]) {
              trailActive[j] = false;
            } else if (trailX[j] > bounds[0] && trailY[j] > bounds[1] && trailX[j] < bounds[2] && trailY[j] < bounds[3]) {
              trailActive[j] = false;
              missileTarget.hit(10, 5);
            } 
          } else {
            trailActive[j] = false;
          } 
        } 
      }  
  }
  
  /**
   * Escape tick for game mode 4. Order: death and timeout handling, vertical movement held above
   * the world floor, updateMovement and Stage.clampPlayer, the danger check against escapeTarget's
   * facing, wall avoidance, and last a probe along the line to escapeTarget that sets beamLength
   * and feeds escapeTimer.
   */
  private void updateEscape() {
    switch (mode) {
      case 2:
        updateTransform();
        return;
      case 50:
        if (isAnimFinished())
          setMode(51); 
      case 51:
        this.sprite.setPosition(this.posX - Stage.cameraX >> 10, this.posY - Stage.cameraY >> 10);
        this.sprite.update();
        if (deathFlag) {
          deathFlag = false;
          Stage.resetStage();
          GameScreens.openSubmenu(9);
          GameCanvas.setScreen(116);
          GameCanvas.transitionCountdown = 8;
          return;
        } 
        if (this.sprite.isFinished()) {
          deathFlag = true;
          return;
        } 
        break;
      default:
        if (shakeCooldown > 0)
          shakeCooldown--; 
        // A timed-out escape resets the stage, and the tick carries on below.
        if (escapeTimer < 0) {
          Stage.resetStage();
          GameScreens.openSubmenu(9);
          GameCanvas.setScreen(116);
          GameCanvas.transitionCountdown = 8;
        } 
        if (modeSwitchPending) {
          modeSwitchPending = false;
          GameCanvas.messageTimer = 60;
          GameCanvas.messageId = facingRight ? 128 : 129;
          setMode(2);
          return;
        } 
        if ((retreating && autoTargetY + 8192 < Stage.cameraTarget) || (!retreating && GameCanvas.isDown(131076L, 131076L))) {
          if ((verticalSpeed -= 1024) < -maxDrop)
            verticalSpeed = -maxDrop; 
        } else if ((retreating && autoTargetY - 8192 > Stage.cameraTarget) || (!retreating && GameCanvas.isDown(262400L, 262400L))) {
          if ((verticalSpeed += 1024) > maxRise)
            verticalSpeed = maxRise; 
        } else {
          verticalSpeed = 0;
        } 
        // Here the ship moves without the camera target, and it is kept so that its frame bottom
        // plus 16 pixels stays at or above Stage.worldHeight.
        this.posY += verticalSpeed;
        if (Stage.worldHeight < this.posY + (GameCanvas.sprites[this.spriteSet].frameHeight(this.frame, this.frameIndex) + 16 << 10))
          this.posY = Stage.worldHeight - (GameCanvas.sprites[this.spriteSet].frameHeight(this.frame, this.frameIndex) + 16 << 10); 
        updateMovement();
        Stage.clampPlayer();
        // angular range (seen from the escape target) covered by this ship's hit boxes; null if the target is inside one
        int wrapSide = 0;
        Actor ship = this;
        Actor origin = escapeTarget;
        boolean arcStarted = false;
        int[][] bounds = ship.buildHitBoxes();
        int size = ship.getPointCount();
        if (shadowArc == null)
          shadowArc = new int[2]; 
        int[] arc = shadowArc;
        // Only hit boxes tagged 0 take part. For each one, the two corners that bound it as seen
        // from the target give startA and endA; a box to the right of the target that spans its y
        // gets endA + 360, so the range stays increasing across the 0/360 seam.
        for (int i = 0; i < size; i++) {
          if (bounds[i][4] == 0) {
            int startA;
            int endA;
            if (bounds[i][0] > origin.posX) {
              if (bounds[i][1] > origin.posY) {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][1]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][3]);
              } else if (bounds[i][3] >= origin.posY && bounds[i][1] != origin.posY) {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][1]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][3]) + 360;
              } else {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][1]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][3]);
              } 
            } else if (bounds[i][2] < origin.posX) {
              if (bounds[i][1] > origin.posY) {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][3]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][1]);
              } else if (bounds[i][3] < origin.posY) {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][3]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][1]);
              } else {
                startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][3]);
                endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][1]);
              } 
            } else if (bounds[i][1] > origin.posY) {
              startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][1]);
              endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][1]);
            } else {
              if (bounds[i][3] >= origin.posY) {
                arc = null;
                break;
              } 
              startA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][0], bounds[i][3]);
              endA = Enemy.getAngleBetween(origin.posX, origin.posY, bounds[i][2], bounds[i][3]);
            } 
            // The first box sets the arc and notes whether its start lies near the seam, below 90
            // or above 270; later boxes are shifted by 360 to the same side before widening the
            // arc to their start and end.
            if (!arcStarted) {
              arcStarted = true;
            } else {
              switch (wrapSide) {
                case -1:
                  if (startA > 270) {
                    startA -= 360;
                    endA -= 360;
                  } 
                  break;
                case 1:
                  if (startA < 90) {
                    startA += 360;
                    endA += 360;
                  } 
                  break;
              } 
              if (startA < shadowArc[0])
                shadowArc[0] = startA; 
              if (endA > shadowArc[1])
                shadowArc[1] = endA; 
              continue;
            } 
            wrapSide = 0;
            if (startA < 90) {
              wrapSide = -1;
            } else if (startA > 270) {
              wrapSide = 1;
            } 
            shadowArc[0] = startA;
            shadowArc[1] = endA;
          } 
        } 
        // The target's facing from state[8] is shifted to the arc's side of the seam, and 25
        // damage follows only when the facing falls within the arc and the ship is no farther than
        // state[14] pixels away. When the target lies inside a hit box the ship takes 25 every
        // tick.
        int[] coveredArc = arc;
        if (arc != null) {
          int arcSide = 0;
          if (coveredArc[0] < 90) {
            arcSide = -1;
          } else if (coveredArc[0] > 270) {
            arcSide = 1;
          } 
          int facingStart = escapeTarget.state[8];
          int facingEnd = escapeTarget.state[8];
          if (-1 == arcSide && facingStart > 270) {
            facingStart -= 360;
            facingEnd -= 360;
          } else if (1 == arcSide && facingStart < 90) {
            facingStart += 360;
            facingEnd += 360;
          } 
          if (rangesOverlap(facingStart, facingEnd, coveredArc[0], coveredArc[1]) && distanceToTarget() <= escapeTarget.state[14])
            takeDamage(25); 
        } else {
          takeDamage(25);
        } 
        avoidWalls();
        // march along the line to the escape target until it is reached, blocked or off screen
        beamLength = 0;
        // Probe points start 16 pixels out and advance 16 pixels at a time toward the centre of
        // escapeTarget's bounds, with two side probes 10 degrees off. For a target 100 pixels away
        // with a clear view the reach runs 16, 32 and so on up to 112, the first reach not below
        // the distance, so beamLength becomes 112.
        int reach = 16;
        boolean foundPath = false;
        int[] targetBounds = escapeTarget.getBounds();
        int targetAngle = GameCanvas.angleOf((targetBounds[0] + targetBounds[2]) / 2 - this.posX >> 10, (targetBounds[1] + targetBounds[3]) / 2 - this.posY >> 10);
        int targetDist = (int)Math.sqrt((((targetBounds[0] + targetBounds[2]) / 2 - this.posX >> 10) * ((targetBounds[0] + targetBounds[2]) / 2 - this.posX >> 10) + ((targetBounds[1] + targetBounds[3]) / 2 - this.posY >> 10) * ((targetBounds[1] + targetBounds[3]) / 2 - this.posY >> 10)));
        while (true) {
          int checkX = this.posX + (reach << 10) * GameCanvas.sinDeg(targetAngle) / 1000;
          int checkY = this.posY + (reach << 10) * GameCanvas.cosDeg(targetAngle) / 1000;
          int checkLX = this.posX + (reach << 10) * GameCanvas.sinDeg(targetAngle - 10) / 1000;
          int checkLY = this.posY + (reach << 10) * GameCanvas.cosDeg(targetAngle - 10) / 1000;
          int checkRX = this.posX + (reach << 10) * GameCanvas.sinDeg(targetAngle + 10) / 1000;
          int checkRY = this.posY + (reach << 10) * GameCanvas.cosDeg(targetAngle + 10) / 1000;
          if (targetDist <= reach) {
            beamLength = reach;
            foundPath = true;
            break;
          } 
          // Only the centre probe is tested for a solid tile, after clamping x to 0 through
          // worldMaxX - 1 in fixed point and y to the pixel rows of the world.
          if (1 == Stage.tileAt((((Stage.worldMaxX - 1 <= ((0 >= checkX) ? 0 : checkX)) ? (Stage.worldMaxX - 1) : ((0 >= checkX) ? 0 : checkX)) >> 10), (((Stage.worldHeight >> 10) - 1 <= ((0 >= checkY >> 10) ? 0 : (checkY >> 10))) ? ((Stage.worldHeight >> 10) - 1) : ((0 >= checkY >> 10) ? 0 : (checkY >> 10))))) {
            beamLength = reach;
            break;
          } 
          // The probe continues while all three points are on screen; once any leaves it, the walk
          // ends without a path.
          if (checkX >= Stage.cameraX && checkX <= Stage.cameraX + (GameCanvas.screenWidth << 10) && checkY >= Stage.cameraY && checkY <= Stage.cameraY + (GameCanvas.screenHeight << 10) && checkLX >= Stage.cameraX && checkLX <= Stage.cameraX + (GameCanvas.screenWidth << 10) && checkLY >= Stage.cameraY && checkLY <= Stage.cameraY + (GameCanvas.screenHeight << 10) && checkRX >= Stage.cameraX && checkRX <= Stage.cameraX + (GameCanvas.screenWidth << 10) && checkRY >= Stage.cameraY && checkRY <= Stage.cameraY + (GameCanvas.screenHeight << 10)) {
            reach += 16;
            continue;
          } 
          beamLength = reach;
          break;
        } 
        // A path keeps the timer at 105, each tick without one takes one off, and at zero mission
        // 164 is entered and the timer set to -1, so this fires only once and the next tick resets
        // the stage.
        if (!foundPath && escapeTimer > 0)
          escapeTimer--; 
        if (foundPath)
          escapeTimer = 105; 
        if (escapeTimer == 0) {
          escapeTimer--;
          GameCanvas.enterMission(164, 1, 0);
        } 
        break;
    } 
  }
  
  /**
   * Pixel distance from escapeTarget's position to the nearest point of the player's bounds: the
   * nearest corner when the target is off both axes, the gap to the nearest edge when it is within
   * one axis, and 0 when it is inside. For a top left corner 30 pixels right of and 40 pixels
   * below the target the result is 50.
   */
  static int distanceToTarget() {
    int[] shipBounds = player.getBounds();
    if (shipBounds[0] > escapeTarget.posX) {
      if (shipBounds[1] > escapeTarget.posY)
        return (int)Math.sqrt(((shipBounds[0] - escapeTarget.posX >> 10) * (shipBounds[0] - escapeTarget.posX >> 10) + (shipBounds[1] - escapeTarget.posY >> 10) * (shipBounds[1] - escapeTarget.posY >> 10))); 
      if (shipBounds[3] < escapeTarget.posY)
        return (int)Math.sqrt(((shipBounds[0] - escapeTarget.posX >> 10) * (shipBounds[0] - escapeTarget.posX >> 10) + (shipBounds[3] - escapeTarget.posY >> 10) * (shipBounds[3] - escapeTarget.posY >> 10))); 
      if (shipBounds[0] - escapeTarget.posX >> 10 > 0)
        return shipBounds[0] - escapeTarget.posX >> 10; 
      return -(shipBounds[0] - escapeTarget.posX >> 10);
    } 
    if (shipBounds[2] < escapeTarget.posX) {
      if (shipBounds[1] > escapeTarget.posY)
        return (int)Math.sqrt(((shipBounds[2] - escapeTarget.posX >> 10) * (shipBounds[2] - escapeTarget.posX >> 10) + (shipBounds[1] - escapeTarget.posY >> 10) * (shipBounds[1] - escapeTarget.posY >> 10))); 
      if (shipBounds[3] < escapeTarget.posY)
        return (int)Math.sqrt(((shipBounds[2] - escapeTarget.posX >> 10) * (shipBounds[2] - escapeTarget.posX >> 10) + (shipBounds[3] - escapeTarget.posY >> 10) * (shipBounds[3] - escapeTarget.posY >> 10))); 
      if (shipBounds[2] - escapeTarget.posX >> 10 > 0)
        return shipBounds[2] - escapeTarget.posX >> 10; 
      return -(shipBounds[2] - escapeTarget.posX >> 10);
    } 
    if (shipBounds[1] > escapeTarget.posY) {
      if (shipBounds[1] - escapeTarget.posY >> 10 > 0)
        return shipBounds[1] - escapeTarget.posY >> 10; 
      return -(shipBounds[1] - escapeTarget.posY >> 10);
    } 
    if (shipBounds[3] < escapeTarget.posY) {
      if (shipBounds[3] - escapeTarget.posY >> 10 > 0)
        return shipBounds[3] - escapeTarget.posY >> 10; 
      return -(shipBounds[3] - escapeTarget.posY >> 10);
    } 
    return 0;
  }
  
  /**
   * Confined tick for game mode 3: the same vertical steering as updatePlayer, moving the camera
   * target with the ship between 48 pixels from the top and the screen height minus the first
   * frame height minus 48 pixels, then updateMovement, then the containment check.
   */
  private void updateConfined() {
    if ((retreating && autoTargetY + 8192 < Stage.cameraTarget) || (!retreating && GameCanvas.isHeld(131076L, 131076L))) {
      this.leftLeg.setAnimation((short)0);
      this.rightLeg.setAnimation((short)1);
      this.leftLeg.update();
      this.rightLeg.update();
    } 
    if ((retreating && autoTargetY + 8192 < Stage.cameraTarget) || (!retreating && GameCanvas.isDown(131076L, 131076L))) {
      if ((verticalSpeed -= 1024) < -maxDrop)
        verticalSpeed = -maxDrop; 
      if (this.leftLeg.isFinished())
        this.leftLeg.setAnimation((short)2); 
      if (this.rightLeg.isFinished())
        this.rightLeg.setAnimation((short)3); 
    } else if ((retreating && autoTargetY - 8192 > Stage.cameraTarget) || (!retreating && GameCanvas.isDown(262400L, 262400L))) {
      if ((verticalSpeed += 1024) > maxRise)
        verticalSpeed = maxRise; 
    } else {
      verticalSpeed = 0;
    } 
    if ((verticalSpeed < 0 && Stage.cameraTarget + verticalSpeed > 49152) || (verticalSpeed > 0 && Stage.cameraTarget + verticalSpeed < GameCanvas.screenHeight - GameCanvas.sprites[this.spriteSet].heights[0] - 48 << 10)) {
      Stage.cameraTarget += verticalSpeed;
      this.posY += verticalSpeed;
    } 
    updateMovement();
    int[][] bounds = buildHitBoxes();
    int[] areaBounds = enemyBeamTarget.getBounds();
    if (!retreating) {
      // Hit boxes may overhang the area by 3 pixels while the timer is still 30, so leaving means
      // going more than 3 pixels out; after that any overhang counts until the ship is fully back
      // in. From 30 the stage resets on the 31st consecutive tick outside.
      int xySpread = 0;
      if (outOfBoundsTimer == 30)
        xySpread = 3072; 
      boolean outside = false;
      for (int i = 0; i < this.pointCount; i++) {
        if (bounds[i][4] == 0 && (
          bounds[i][0] < areaBounds[0] - xySpread || bounds[i][1] < areaBounds[1] - xySpread || bounds[i][2] > areaBounds[2] + xySpread || bounds[i][3] > areaBounds[3] + xySpread))
          outside = true; 
      } 
      if (outside) {
        if (--outOfBoundsTimer < 0) {
          Stage.resetStage();
          GameScreens.openSubmenu(9);
          GameCanvas.setScreen(116);
          GameCanvas.transitionCountdown = 8;
          return;
        } 
      } else {
        outOfBoundsTimer = 30;
      } 
    } 
  }
  
  /**
   * Places the legs on the hit boxes tagged 1: the first becomes the left leg and the last of the
   * rest the right leg, each as a pixel offset from the ship turned into screen coordinates. With
   * only one such box the right leg sits at the ship's own position.
   */
  final void updateLegs() {
    int[][] box = buildHitBoxes();
    int leftX = 0;
    int leftY = 0;
    int rightX = 0;
    int rightY = 0;
    boolean leftFound = false;
    for (int i = 0; i < this.pointCount; i++) {
      if (box[i][4] == 1)
        if (!leftFound) {
          leftX = box[i][0] - this.posX >> 10;
          leftY = box[i][1] - this.posY >> 10;
          leftFound = true;
        } else {
          rightX = box[i][0] - this.posX >> 10;
          rightY = box[i][1] - this.posY >> 10;
        }  
    } 
    this.leftLeg.setPosition((this.posX - Stage.cameraX >> 10) + leftX, (this.posY - Stage.cameraY >> 10) + leftY);
    // Legs only animate on screen 90; otherwise they are just positioned.
    if (90 == GameCanvas.currentScreen)
      this.leftLeg.update(); 
    this.rightLeg.setPosition((this.posX - Stage.cameraX >> 10) + rightX, (this.posY - Stage.cameraY >> 10) + rightY);
    if (90 == GameCanvas.currentScreen)
      this.rightLeg.update(); 
  }
  
  /**
   * Form switch tick: when the switch animation ends the form flips, a switch into the left-facing
   * form shakes the screen by a quarter of its width, and flight resumes in mode 0 with the effect
   * sprite on animation 2.
   */
  private void updateTransform() {
    updateLegs();
    if (isAnimFinished()) {
      facingRight = !facingRight;
      if (!facingRight)
        GameCanvas.shakeAmount = GameCanvas.screenWidth / 4; 
      setMode(0);
      this.sprite.setAnimation((short)2);
    } 
  }
  
  /**
   * Wall handling for the left-facing form outside a form switch. Every corner of each hit box
   * tagged 0 or below is tested against solid tiles, with x clamped into the world's pixel columns
   * and y only kept from going negative; on contact the ship takes dashCount * 20 / 100 damage and
   * bounces back.
   */
  private void avoidWalls() {
    if (!facingRight && mode != 2) {
      int[][] bounds = buildHitBoxes();
      boolean wallCollision = false;
      int i;
      for (i = 0; i < this.pointCount; i++) {
        if (bounds[i][4] <= 0 && (
          1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][0] >> 10) ? 0 : (bounds[i][0] >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][0] >> 10) ? 0 : (bounds[i][0] >> 10))), ((0 >= bounds[i][1] >> 10) ? 0 : (bounds[i][1] >> 10))) || 
          1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][0] >> 10) ? 0 : (bounds[i][0] >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][0] >> 10) ? 0 : (bounds[i][0] >> 10))), ((0 >= bounds[i][3] >> 10) ? 0 : (bounds[i][3] >> 10))) || 
          1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][2] >> 10) ? 0 : (bounds[i][2] >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][2] >> 10) ? 0 : (bounds[i][2] >> 10))), ((0 >= bounds[i][1] >> 10) ? 0 : (bounds[i][1] >> 10))) || 
          1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][2] >> 10) ? 0 : (bounds[i][2] >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][2] >> 10) ? 0 : (bounds[i][2] >> 10))), ((0 >= bounds[i][3] >> 10) ? 0 : (bounds[i][3] >> 10)))))
          wallCollision = true; 
      } 
      if (wallCollision) {
        takeDamage(dashCount * 20 / 100);
        // bounce back three times the last step unless that lands in a wall too
        int mul = 3;
        for (i = 0; i < this.pointCount; i++) {
          if (bounds[i][4] <= 0 && (
            1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][0] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][0] + 3 * (prevX - player.posX) >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][0] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][0] + 3 * (prevX - player.posX) >> 10))), ((0 >= bounds[i][1] + 3 * (prevY - player.posY) >> 10) ? 0 : (bounds[i][1] + 3 * (prevY - player.posY) >> 10))) || 
            1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][0] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][0] + 3 * (prevX - player.posX) >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][0] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][0] + 3 * (prevX - player.posX) >> 10))), ((0 >= bounds[i][3] + 3 * (prevY - player.posY) >> 10) ? 0 : (bounds[i][3] + 3 * (prevY - player.posY) >> 10))) || 
            1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][2] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][2] + 3 * (prevX - player.posX) >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][2] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][2] + 3 * (prevX - player.posX) >> 10))), ((0 >= bounds[i][1] + 3 * (prevY - player.posY) >> 10) ? 0 : (bounds[i][1] + 3 * (prevY - player.posY) >> 10))) || 
            1 == Stage.tileAt((((Stage.worldMaxX >> 10) - 1 <= ((0 >= bounds[i][2] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][2] + 3 * (prevX - player.posX) >> 10))) ? ((Stage.worldMaxX >> 10) - 1) : ((0 >= bounds[i][2] + 3 * (prevX - player.posX) >> 10) ? 0 : (bounds[i][2] + 3 * (prevX - player.posX) >> 10))), ((0 >= bounds[i][3] + 3 * (prevY - player.posY) >> 10) ? 0 : (bounds[i][3] + 3 * (prevY - player.posY) >> 10)))))
            mul = 1; 
        } 
        // The step back uses prevX and prevY from the previous tick: a ship that moved 2 pixels
        // right into the wall goes back 6, ending 4 pixels left of where it was, or exactly where
        // it was when the factor drops to 1.
        player.posX += mul * (prevX - player.posX);
        // The camera target must move before posY changes, since both use prevY - player.posY and
        // the delta would be zero afterward; it is then clamped to 0 through the screen height
        // minus the first frame height.
        Stage.cameraTarget += mul * (prevY - player.posY);
        if (Stage.cameraTarget < 0)
          Stage.cameraTarget = 0; 
        if (Stage.cameraTarget > GameCanvas.screenHeight - GameCanvas.sprites[this.spriteSet].heights[0] << 10)
          Stage.cameraTarget = GameCanvas.screenHeight - GameCanvas.sprites[this.spriteSet].heights[0] << 10; 
        player.posY += mul * (prevY - player.posY);
      } 
    } 
  }
  
  /**
   * Applies damage to the player. The camera shake on each axis becomes the larger of its current
   * magnitude and amount in fixed point, keeping a positive sign and otherwise going negative:
   * with amount 10 and a shake of 3000 it becomes 10240. Boss stages shake only horizontally, and
   * another shake needs shakeCooldown to run out.
   */
  public static void takeDamage(int amount) {
    int previousMode = mode;
    if (shakeCooldown == 0) {
      Stage.cameraShakeX = ((Stage.cameraShakeX > 0) ? 1 : -1) * ((((Stage.cameraShakeX > 0) ? Stage.cameraShakeX : -Stage.cameraShakeX) >= amount << 10) ? ((Stage.cameraShakeX > 0) ? Stage.cameraShakeX : -Stage.cameraShakeX) : (amount << 10));
      if (Stage.bossStage) {
        Stage.cameraShakeY = 0;
      } else {
        Stage.cameraShakeY = ((Stage.cameraShakeY > 0) ? 1 : -1) * ((((Stage.cameraShakeY > 0) ? Stage.cameraShakeY : -Stage.cameraShakeY) >= amount << 10) ? ((Stage.cameraShakeY > 0) ? Stage.cameraShakeY : -Stage.cameraShakeY) : (amount << 10));
      } 
      shakeCooldown = 10;
    } 
    if (flashTimer == 0)
      flashTimer = 20; 
    if (health >= 0)
      Sound.vibrate(); 
    // Health floors at zero; reaching it clears GameCanvas.bonusFlag and starts the death mode
    // unless the ship is already dying or on a boss stage.
    if (health - amount > 0) {
      health -= amount;
    } else {
      health = 0;
      GameCanvas.bonusFlag = false;
      if (50 != mode && 51 != mode && !Stage.bossStage)
        player.setMode(50); 
    } 
    // previousMode is read before setMode(50), so the hit that kills still plays sound 8213 while
    // later hits during the death sequence do not.
    if (50 != previousMode && 51 != previousMode)
      Sound.queueSound(8213, 1); 
  }
  
  /**
   * Resolves player weapons and body contact against Stage.bonusObjects. Only kind 50 actors not
   * in state[0] 34 or 33, visible or in game mode 1, and not in state[1] 6 with a nonzero state[8]
   * take part. Small types are hit by trail shots and the right-form body, large types by
   * left-form shots, their child parts and exploding missiles.
   */
  private static void checkCollisions() {
    int[][] myBounds = player.buildHitBoxes();
    int mySize = player.getPointCount();
    int[][] bulletBounds = new int[1][4];
    Actor[] objects = Stage.bonusObjects;
    int size = Stage.bonusCount;
    for (int i = 0; i < size; i++) {
      Actor other;
      if ((other = objects[i]) != null && 50 == other.kind && 34 != other.state[0] && other.state[0] != 33 && 50 == other.kind && (
        other.isVisible() || 1 == Stage.gameMode) && (
        other.state[1] != 6 || other.state[8] == 0)) {
        if (!((Enemy)other).isLargeType() && 
          trailHead != trailTail)
          for (short j = trailTail; j != trailHead; j = (short)((j + 1) % 54)) {
            // Each shot's box runs from half a pixel left to one pixel right of its x and 25
            // pixels down from its y; a hit deals hit(5, 0) and switches the shot off so it counts
            // once.
            bulletBounds[0][0] = trailX[j] - 512;
            bulletBounds[0][1] = trailY[j];
            bulletBounds[0][2] = trailX[j] + 1024;
            bulletBounds[0][3] = trailY[j] + 25600;
            int[][] otherBounds = other.buildHitBoxes();
            int otherSize = other.getPointCount();
            if (trailActive[j] && boxesOverlap(bulletBounds, 1, otherBounds, otherSize)) {
              ((Enemy)other).hit(5, 0);
              ((Enemy)other).showExplosion = true;
              trailActive[j] = false;
            } 
          }  
        if (((Enemy)other).isLargeType() && 
          shotHead != shotTail)
          for (short j = shotTail; j != shotHead; j = (short)((j + 1) % 54)) {
            bulletBounds[0][0] = shotX[j] - 512;
            bulletBounds[0][1] = shotY[j];
            bulletBounds[0][2] = shotX[j] + 1024;
            bulletBounds[0][3] = shotY[j] + 25600;
            // For large types in state[1] 8, 9, 4, 5 or 19 the children are tested first, skipping
            // those in state[0] 27: a hit takes 5 from the child's state[2], switching it to
            // action 27 at zero, and sets the parent's state[11] to 15.
            if ((8 == other.state[1] || 9 == other.state[1] || other.state[1] == 4 || other.state[1] == 5 || other.state[1] == 19) && 
              other.children != null)
              for (int k = 0; k < other.children.length; k++) {
                if (other.children[k] != null && other.children[k].state[0] != 27) {
                  int[][] partBounds = other.children[k].buildHitBoxes();
                  int partSize = other.children[k].getPointCount();
                  if (shotActive[j] && boxesOverlap(bulletBounds, 1, partBounds, partSize)) {
                    Enemy enemy;
                    if ((enemy = (Enemy)other.children[k]).state[2] - 5 > 0) {
                      enemy.state[2] = enemy.state[2] - 5;
                    } else {
                      enemy.state[2] = 0;
                      enemy.setAction(27);
                    } 
                    ((Enemy)other).showExplosion = true;
                    other.state[11] = 15;
                    shotActive[j] = false;
                  } 
                } 
              }  
            int[][] otherBounds = other.buildHitBoxes();
            int otherSize = other.getPointCount();
            if (shotActive[j] && boxesOverlap(bulletBounds, 1, otherBounds, otherSize)) {
              ((Enemy)other).hit(5, 0);
              ((Enemy)other).showExplosion = true;
              shotActive[j] = false;
            } 
          }  
        if (((Enemy)other).isLargeType()) {
          int[][] otherBounds = other.buildHitBoxes();
          int otherSize = other.getPointCount();
          // Loops over the missileCount entries of missileObjects.
          for (short j = 0; j < Stage.missileCount; j++) {
            Actor missile;
            // A missile deals hit(300, 2) only on the first tick of its explosion (frameIndex and
            // frameTick both 0, state[0] 1) and only from state[1] 6, 2 or 3, so a blast hits
            // once.
            if ((missile = Stage.missileObjects[j]) != null && missile.frameIndex == 0 && missile.frameTick == 0 && 
              (missile.state[1] == 6 || missile.state[1] == 2 || missile.state[1] == 3) && missile.state[0] == 1 && 
              boxesOverlap(Stage.missileObjects[j].buildHitBoxes(), missile.getPointCount(), otherBounds, otherSize))
              ((Enemy)other).hit(300, 2); 
          } 
        } else if (!Stage.bossStage && !retreating && facingRight && other.state[0] != 33 && other.state[1] != 15 && other.state[1] != 23 && other.state[0] != 1 && (
          other.state[1] != 6 || other.state[8] == 0) && boxesOverlap(myBounds, mySize, other.buildHitBoxes(), other.getPointCount())) {
          // Body contact needs the right-facing form, no boss stage and no retreat, and skips
          // several enemy states; the player takes dashCount * 20 / 100 and the enemy gets
          // hit(200, 3) unless it is in state[1] 28.
          takeDamage(dashCount * 20 / 100);
          if (other.state[1] != 28)
            ((Enemy)other).hit(200, 3); 
        } 
      } 
    } 
  }
  
  /**
   * Enters the game mode stored in startMode and places the ship, camera and targets for modes 3,
   * 4 and 6; then, for every mode, restores health, facing, score, counter and the nine GameCanvas
   * counters from their saved copies, in the pairs saveCheckpoint fills the other way round.
   */
  public final void applyMode() {
    switch (Stage.gameMode = startMode) {
      case 3:
        player.posY = enemyBeamTarget.posY + 16384;
        Stage.cameraTarget = GameCanvas.screenHeight / 2 - 20 << 10;
        player.posX = Stage.worldWidth / 2;
        break;
      case 4:
        // Escape setup: camera target at two thirds of the screen height less 32 pixels, the ship
        // 288 pixels above the world bottom at x 352 with the camera centred on it horizontally,
        // escapeTarget 336 pixels above the bottom in the middle of the world, and a timer of 104.
        // The facing set here is replaced by savedFacing below.
        Stage.cameraTarget = GameCanvas.screenHeight - GameCanvas.screenHeight / 3 - 32 << 10;
        player.posY = Stage.worldHeight - 294912;
        player.posX = 360448;
        escapeTarget.posY = Stage.worldHeight - 344064;
        escapeTarget.posX = Stage.worldWidth / 2;
        Stage.setCameraPosition(player.posX - (GameCanvas.screenWidth / 2 << 10), player.posY - Stage.cameraTarget);
        facingRight = false;
        player.setAnimation(0);
        escapeTimer = 104;
        GameCanvas.enterMission(162, 1, 0);
        Stage.setCamera();
        break;
      case 6:
        // Orbit setup: centred horizontally 128 pixels below missileTarget on sprite set 40,
        // animation 13 from its first tick, heading 90 and locked.
        this.posX = Stage.worldWidth / 2;
        this.posY = missileTarget.posY + 131072;
        player.spriteSet = 40;
        setAnimation(13);
        this.frame = 0;
        this.frameTick = 0;
        this.animDone = false;
        this.frameIndex = 0;
        heading = 90;
        int targetX = missileTarget.posX;
        int targetY = missileTarget.posY;
        // edgeX and edgeY are the ship's half-frame edge on the side away from the target, or the
        // target itself where the two are aligned.
        int edgeX = targetX;
        int edgeY = targetY;
        if (player.posX > targetX) {
          edgeX = player.posX + (GameCanvas.sprites[player.spriteSet].frameWidth(player.frame, player.frameIndex) << 10) / 2;
        } else if (player.posX < targetX) {
          edgeX = player.posX - (GameCanvas.sprites[player.spriteSet].frameWidth(player.frame, player.frameIndex) << 10) / 2;
        } 
        if (player.posY > targetY) {
          edgeY = player.posY + (GameCanvas.sprites[player.spriteSet].frameHeight(player.frame, player.frameIndex) << 10) / 2;
        } else if (player.posY < targetY) {
          edgeY = player.posY - (GameCanvas.sprites[player.spriteSet].frameHeight(player.frame, player.frameIndex) << 10) / 2;
        } 
        // The camera offset keeps the target at the screen centre unless the ship's edge would
        // fall off screen. With a 240 pixel screen and an edge 150 pixels right of the target the
        // offset is max(120 - 30, -150) = 90, putting the edge on the right border; with the edge
        // 150 pixels left it is max(120, 150) = 150, putting it on the left border.
        int cameraOffsetX = ((GameCanvas.screenWidth << 10) / 2 - ((0 >= edgeX - targetX - (GameCanvas.screenWidth << 10) / 2) ? 0 : (edgeX - targetX - (GameCanvas.screenWidth << 10) / 2)) >= targetX - edgeX) ? ((GameCanvas.screenWidth << 10) / 2 - ((0 >= edgeX - targetX - (GameCanvas.screenWidth << 10) / 2) ? 0 : (edgeX - targetX - (GameCanvas.screenWidth << 10) / 2))) : (targetX - edgeX);
        int cameraOffsetY = ((GameCanvas.screenHeight << 10) / 2 - ((0 >= edgeY - targetY - (GameCanvas.screenHeight << 10) / 2) ? 0 : (edgeY - targetY - (GameCanvas.screenHeight << 10) / 2)) >= targetY - edgeY) ? ((GameCanvas.screenHeight << 10) / 2 - ((0 >= edgeY - targetY - (GameCanvas.screenHeight << 10) / 2) ? 0 : (edgeY - targetY - (GameCanvas.screenHeight << 10) / 2))) : (targetY - edgeY);
        Stage.setCameraPosition(targetX - cameraOffsetX, targetY - cameraOffsetY);
        locked = true;
        break;
      default:
        break;
    } 
    health = savedHealth;
    facingRight = savedFacing;
    score = savedScore;
    counter = savedCounter;
    GameCanvas.smallKills = GameCanvas.savedEnemyKills;
    GameCanvas.droneKills = GameCanvas.savedMissilesFired;
    GameCanvas.turretKills = GameCanvas.savedBombsUsed;
    GameCanvas.gunKills = GameCanvas.savedShieldsUsed;
    GameCanvas.bossKills = GameCanvas.savedItemsCollected;
    GameCanvas.missileKills = GameCanvas.savedHitsTaken;
    GameCanvas.laserKills = GameCanvas.savedBonusScore;
    GameCanvas.bombKills = GameCanvas.savedPlayTime;
    GameCanvas.wingmenCalled = GameCanvas.savedWingmenCalled;
  }
  
  /**
   * Square box whose side is the height of sprite set 32 frame 4, halved before the shift so odd
   * heights lose a pixel, centred a quarter of viewHeight above the ship where paintShip draws the
   * marker.
   */
  final int[][] markerBounds() {
    int half = GameCanvas.sprites[32].heights[4] / 2 << 10;
    this.boundsBuffer[0][0] = this.posX - half;
    this.boundsBuffer[0][1] = this.posY - half - (Stage.viewHeight / 4 & ~0x3ff);
    this.boundsBuffer[0][2] = this.posX + half;
    this.boundsBuffer[0][3] = this.posY + half - (Stage.viewHeight / 4 & ~0x3ff);
    return this.boundsBuffer;
  }
  
  /**
   * Copies the nine GameCanvas counters into their saved copies for applyMode and marks
   * stateSaved; health, score and facing are not part of this copy.
   */
  public static void saveCheckpoint() {
    GameCanvas.savedEnemyKills = GameCanvas.smallKills;
    GameCanvas.savedMissilesFired = GameCanvas.droneKills;
    GameCanvas.savedBombsUsed = GameCanvas.turretKills;
    GameCanvas.savedShieldsUsed = GameCanvas.gunKills;
    GameCanvas.savedItemsCollected = GameCanvas.bossKills;
    GameCanvas.savedHitsTaken = GameCanvas.missileKills;
    GameCanvas.savedBonusScore = GameCanvas.laserKills;
    GameCanvas.savedPlayTime = GameCanvas.bombKills;
    GameCanvas.savedWingmenCalled = GameCanvas.wingmenCalled;
    stateSaved = true;
  }
  
  /**
   * Draws the ship for the current game mode; in modes 0 and 5 and in mode 3 it also calls
   * updateLegs, so painting places the legs and, on screen 90, advances their animation.
   */
  final void paintShip(Graphics graphics) {
    // Sprite set 40 takes the palette of the current tileset.
    if (40 == this.spriteSet)
      GameCanvas.sprites[40].paletteIndex = Stage.tilesetPalette; 
    switch (Stage.gameMode) {
      case 0:
      case 5:
        if ((50 == mode || 51 == mode) && !deathFlag)
          this.sprite.paint(graphics); 
        if (51 != mode && !deathFlag)
          render(graphics); 
        if (facingRight && mode != 2 && 50 != mode && 51 != mode && 1 != mode) {
          updateLegs();
          this.leftLeg.paint(graphics);
          this.rightLeg.paint(graphics);
        } 
        // The left-facing form draws the ground marker a quarter of viewHeight above the ship,
        // shifted by the drift when flag 0x1000 is set: frame 3 before the marker is touched and
        // frame 4 after.
        if (!facingRight && !retreating) {
          int markerX = this.posX - Stage.cameraX >> 10;
          int markerY = this.posY - Stage.cameraY - (Stage.viewHeight / 4 & ~0x3ff) >> 10;
          if ((this.flags & 0x1000) != 0) {
            markerX += this.driftX >> 10;
            markerY += this.driftY >> 10;
          } 
          if (mode != 50 && mode != 51 && mode != 2)
            if (!Stage.markerTouched) {
              GameCanvas.sprites[32].drawFrame(graphics, 3, markerX, markerY, 0);
            } else {
              GameCanvas.sprites[32].drawFrame(graphics, 4, markerX, markerY, 0);
            }  
        } 
        // The overlay is hidden during death and form switch and while fireTimer is still 70, the
        // tick a firing cycle starts.
        if (Stage.enemyInSight && 50 != mode && 51 != mode && fireTimer < 70 && 2 != mode) {
          this.overlay.setPosition(this.posX - Stage.cameraX >> 10, this.posY - Stage.cameraY >> 10);
          if (!Stage.bossStage || (Stage.cooldown & 0x1) != 0)
            this.overlay.paint(graphics); 
        } 
        return;
      case 1:
        {
          int baseX = this.posX - Stage.cameraX >> 10;
          int baseY = this.posY - Stage.cameraY >> 10;
          if (Stage.loadVersion == 1 && 2 == beamState) {
            this.overlay.paint(graphics);
            hudSprite.paint(graphics);
          } 
          // Turret base frame 6 at the ship, then barrel frame 7 half the heights of both frames
          // away along heading; the cosine term is subtracted, so heading 0 puts the barrel
          // straight above the base.
          GameCanvas.sprites[39].drawFrame(graphics, 6, baseX, baseY, 0);
          // turret barrel drawn along the current heading
          int barrelX = this.posX - Stage.cameraX + GameCanvas.sinDeg(heading) * (GameCanvas.sprites[39].heights[6] / 2 + GameCanvas.sprites[39].heights[7] / 2 << 10) / 1000 >> 10;
          int barrelY = this.posY - Stage.cameraY - GameCanvas.cosDeg(heading) * (GameCanvas.sprites[39].heights[6] / 2 + GameCanvas.sprites[39].heights[7] / 2 << 10) / 1000 >> 10;
          GameCanvas.sprites[39].drawFrame(graphics, 7, barrelX, barrelY, 0);
          return;
        } 
      case 3:
        render(graphics);
        updateLegs();
        this.leftLeg.paint(graphics);
        this.rightLeg.paint(graphics);
        return;
      case 4:
        if ((50 == mode || 51 == mode) && !deathFlag)
          this.sprite.paint(graphics); 
        // Guide line toward the escape target, only on screen 90 and not while dying: one short
        // segment across the two rays 10 degrees either side, every 15 pixels of beamLength. 3 *
        // frameCounter % 15 moves the dashes out by 3 pixels per frame, repeating every 5 frames,
        // and the grey rises from 170 by 51 over fadeRange, so a dash at fadeRange is drawn at
        // 221.
        if (90 == GameCanvas.currentScreen && 50 != mode && 51 != mode) {
          int[] bounds = escapeTarget.getBounds();
          int angle = GameCanvas.angleOf((bounds[0] + bounds[2]) / 2 - this.posX >> 10, (bounds[1] + bounds[3]) / 2 - this.posY >> 10);
          int originX = this.posX - Stage.cameraX >> 10;
          int originY = this.posY - Stage.cameraY >> 10;
          int fadeRange = (GameCanvas.screenWidth + GameCanvas.screenHeight) / 2;
          graphics.setColor(255);
          // dashed guide line towards the escape target, lighter with distance
          for (int i = 0; i < beamLength / 15; i++) {
            for (int k = 0; k <= 0; k++) {
              int dist = i * 15 + k + 3 * Stage.frameCounter % 15;
              int fromX = GameCanvas.sinDeg(angle - 10) * dist / 1000 + originX;
              int fromY = GameCanvas.cosDeg(angle - 10) * dist / 1000 + originY;
              int toX = GameCanvas.sinDeg(angle + 10) * dist / 1000 + originX;
              int toY = GameCanvas.cosDeg(angle + 10) * dist / 1000 + originY;
              int shade = 170 + dist * 51 / fadeRange;
              graphics.setColor(shade | shade << 8 | shade << 16);
              graphics.drawLine(fromX, fromY, toX, toY);
            } 
          } 
        } 
        if (51 != mode && !deathFlag)
          render(graphics); 
        return;
      case 6:
        if ((50 == mode || 51 == mode) && !deathFlag)
          this.sprite.paint(graphics); 
        if (51 != mode && !deathFlag)
          render(graphics); 
        break;
      default:
        break;
    } 
  }
  
  /**
   * Draws live trail shots; in game mode 6 they cycle through frames 65, 66, 67, 66 of sprite set
   * 8 over four frames, elsewhere they use frame 0 of the overlay's sprite set.
   */
  final void drawTrail(Graphics graphics) {
    if (trailHead != trailTail)
      for (short i = trailTail; i != trailHead; i = (short)((i + 1) % 54)) {
        if (trailActive[i]) {
          int px = trailX[i] - Stage.cameraX >> 10;
          int py = trailY[i] - Stage.cameraY >> 10;
          if (6 == Stage.gameMode) {
            int phase;
            if ((phase = Stage.frameCounter % 4) == 0) {
              GameCanvas.sprites[8].drawFrame(graphics, 65, px, py, 0);
            } else if (phase != 1 && phase != 3) {
              GameCanvas.sprites[8].drawFrame(graphics, 67, px, py, 0);
            } else {
              GameCanvas.sprites[8].drawFrame(graphics, 66, px, py, 0);
            } 
          } else {
            this.overlay.frameSet.drawFrame(graphics, 0, 0, px, py, 0);
          } 
        } 
      }  
  }
  
  /**
   * Draws live left-form shots from the tail to the head with frame 0 of the overlay's sprite set.
   */
  final void drawShots(Graphics graphics) {
    if (shotHead != shotTail)
      for (short i = shotTail; i != shotHead; i = (short)((i + 1) % 54)) {
        if (shotActive[i]) {
          int px = shotX[i] - Stage.cameraX >> 10;
          int py = shotY[i] - Stage.cameraY >> 10;
          this.overlay.frameSet.drawFrame(graphics, 0, 0, px, py, 0);
        } 
      }  
  }
  
  /**
   * Wingman state change, ignored when unchanged. States: 0 idle, 2 and 4 start and keep moving
   * toward smaller x, 3 and 5 toward larger x, 6 and 7 slow down from those, 1 starts the
   * explosion and 11 continues it, 8 gone, 9 entering, 10 leaving. Each sets matching body,
   * overlay and leg animations.
   */
  private void setWingmanState(int newState) {
    if (newState == this.state[0])
      return; 
    int oldState = this.state[0];
    this.state[0] = newState;
    switch (newState) {
      case 0:
        setAnimation(0);
        this.overlay.setAnimation((short)2);
        this.leftLeg.setAnimation((short)16);
        this.rightLeg.setAnimation((short)16);
        return;
      case 1:
        this.sprite.frameSet = GameCanvas.sprites[36];
        this.sprite.setAnimation((short)0);
        this.sprite.restart();
        setAnimation(8);
        return;
      case 2:
        setAnimation(2);
        this.overlay.setAnimation((short)3);
        this.leftLeg.setAnimation((short)4);
        this.rightLeg.setAnimation((short)5);
        return;
      case 3:
        setAnimation(3);
        this.overlay.setAnimation((short)4);
        this.leftLeg.setAnimation((short)6);
        this.rightLeg.setAnimation((short)7);
        return;
      case 4:
        setAnimation(6);
        this.overlay.setAnimation((short)7);
        this.leftLeg.setAnimation((short)12);
        this.rightLeg.setAnimation((short)13);
        return;
      case 5:
        setAnimation(7);
        this.overlay.setAnimation((short)8);
        this.leftLeg.setAnimation((short)14);
        this.rightLeg.setAnimation((short)15);
        return;
      case 6:
        setAnimation(4);
        this.overlay.setAnimation((short)5);
        this.leftLeg.setAnimation((short)8);
        this.rightLeg.setAnimation((short)9);
        return;
      case 7:
        setAnimation(5);
        this.overlay.setAnimation((short)6);
        this.leftLeg.setAnimation((short)10);
        this.rightLeg.setAnimation((short)11);
        return;
      case 8:
        this.target = null;
        break;
      case 9:
        // Entering restores the sprite set kept in state[8].
        this.spriteSet = (short)this.state[8];
        setAnimation(0);
        this.overlay.setAnimation((short)2);
        this.frameIndex = 0;
        this.frameTick = 0;
        return;
      // Leaving: primaryShip turns toward smaller x and secondaryShip toward larger x. A ship
      // moving the other way first plays its slowing animation; one already moving the right way,
      // or in any other state, keeps its animation and updateAI continues the exit from it.
      case 10:
        if (this == primaryShip) {
          if (oldState != 5 && oldState != 3) {
            if (oldState == 0) {
              setAnimation(2);
              this.overlay.setAnimation((short)3);
              this.leftLeg.setAnimation((short)4);
              this.rightLeg.setAnimation((short)5);
              return;
            } 
            break;
          } 
          setAnimation(5);
          this.overlay.setAnimation((short)6);
          this.leftLeg.setAnimation((short)10);
          this.rightLeg.setAnimation((short)11);
          return;
        } 
        if (oldState != 4 && oldState != 2) {
          if (oldState == 0) {
            setAnimation(3);
            this.overlay.setAnimation((short)4);
            this.leftLeg.setAnimation((short)6);
            this.rightLeg.setAnimation((short)7);
            return;
          } 
          break;
        } 
        setAnimation(4);
        this.overlay.setAnimation((short)5);
        this.leftLeg.setAnimation((short)8);
        this.rightLeg.setAnimation((short)9);
        return;
      default:
        break;
    } 
  }
  
  /**
   * Places both wingmen unless a boss stage lacks bit 0x8 of Stage.cooldown. Each starts a tenth
   * of its height below the view, half its width plus two thirds of the player's width to one
   * side, clamped inside the world, with its path start at that x and 30 in state[2], which
   * damageWingman uses as health.
   */
  private static void callWingmen() {
    if (Stage.bossStage && (Stage.cooldown & 0x8) == 0)
      return; 
    GameCanvas.wingmenCalled = true;
    primaryShip.setWingmanState(9);
    primaryShip.posY = Stage.cameraY + Stage.viewHeight + (GameCanvas.sprites[primaryShip.spriteSet].heights[0] << 10) / 10;
    primaryShip.posX = player.posX - (GameCanvas.sprites[primaryShip.spriteSet].widths[0] / 2 + 2 * GameCanvas.sprites[player.spriteSet].widths[0] / 3 << 10);
    if (primaryShip.posX < 0 + (GameCanvas.sprites[primaryShip.spriteSet].widths[0] << 10) / 2)
      primaryShip.posX = 0 + (GameCanvas.sprites[primaryShip.spriteSet].widths[0] << 10) / 2; 
    primaryShip.pathX[0] = primaryShip.posX;
    primaryShip.state[2] = 30;
    secondaryShip.setWingmanState(9);
    secondaryShip.posY = Stage.cameraY + Stage.viewHeight + (GameCanvas.sprites[secondaryShip.spriteSet].heights[0] << 10) / 10;
    secondaryShip.posX = player.posX + (GameCanvas.sprites[secondaryShip.spriteSet].widths[0] / 2 + 2 * GameCanvas.sprites[player.spriteSet].widths[0] / 3 << 10);
    if (secondaryShip.posX > Stage.worldMaxX - (GameCanvas.sprites[secondaryShip.spriteSet].widths[0] << 10) / 2)
      secondaryShip.posX = Stage.worldMaxX - (GameCanvas.sprites[secondaryShip.spriteSet].widths[0] << 10) / 2; 
    secondaryShip.pathX[0] = secondaryShip.posX;
    secondaryShip.state[2] = 30;
  }
  
  /**
   * Swaps the references so primaryShip is always the one further left, then sends both off unless
   * dead, leaving or gone.
   */
  public static void dismissWingmen() {
    // setWingmanState and updateAI send primaryShip out toward smaller x, so swapping first makes
    // the ship on the left leave by the left edge.
    if (primaryShip.posX > secondaryShip.posX) {
      PlayerShip swap = primaryShip;
      primaryShip = secondaryShip;
      secondaryShip = swap;
    } 
    if (1 != primaryShip.state[0] && 11 != primaryShip.state[0] && 8 != primaryShip.state[0] && 10 != primaryShip.state[0])
      primaryShip.setWingmanState(10); 
    if (1 != secondaryShip.state[0] && 11 != secondaryShip.state[0] && 8 != secondaryShip.state[0] && 10 != secondaryShip.state[0])
      secondaryShip.setWingmanState(10); 
  }
  
  /**
   * Wingman tick driven by state[0]. Active states steer toward a goal x in pathX with the move
   * and stop states, keep clear of the partner and auto-fire into the shared trail buffer; states
   * 1 and 11 play the explosion, 9 rises into place and 10 flies off.
   */
  public final void updateAI() {
    this.leftLeg.update();
    this.rightLeg.update();
    switch (this.state[0]) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        {
          Actor partner = (this == primaryShip) ? secondaryShip : primaryShip;
          // Without an enemy in range each wingman aims 32 pixels to its own side of the world
          // centre, judged by which side of the partner it is on.
          if (!Stage.enemyInRange)
            if (this.posX > partner.posX) {
              this.pathX[this.pathIndex] = Stage.worldWidth / 2 + 32768;
            } else {
              this.pathX[this.pathIndex] = Stage.worldWidth / 2 - 32768;
            }  
          int ownWidth = GameCanvas.sprites[this.spriteSet].frameWidth(this.frame, this.frameIndex) << 10;
          int partnerWidth = GameCanvas.sprites[partner.spriteSet].frameWidth(partner.frame, partner.frameIndex) << 10;
          boolean crowded = false;
          // crowded means the two overlap by their half widths, unless the partner is gone.
          if (8 != partner.state[0] && ((this.posX - partner.posX > 0) ? (this.posX - partner.posX) : -(this.posX - partner.posX)) < (ownWidth + partnerWidth) / 2)
            crowded = true; 
          // posY is held at the first frame height plus 8 pixels above the bottom of the view,
          // except while the level starts.
          if (!Stage.levelStarting)
            this.posY = Stage.cameraY + Stage.viewHeight - (GameCanvas.sprites[this.spriteSet].frameHeight(0) + 8 << 10); 
          // A target lower on screen than the wingman, or in one of the listed states, is dropped.
          if (this.target != null && (this.posY < this.target.posY || 1 == this.target.state[0] || 33 == this.target.state[0] || 2 == this.target.state[0] || (2 == this.target.state[1] && (9 == this.target.state[0] || 10 == this.target.state[0] || 11 == this.target.state[0]))))
            this.target = null; 
          // state[4] counts 20 down to -1, so targets are chosen again every 22 ticks; a new
          // target avoids the partner's, and the goal becomes the target x or the ship's own x.
          if (this.state[4] < 0) {
            this.state[4] = 20;
            if (this.target == null)
              this.target = findTarget((this == primaryShip) ? secondaryShip.target : primaryShip.target); 
            if (this.target != null) {
              this.pathX[this.pathIndex] = this.target.posX;
            } else {
              this.pathX[this.pathIndex] = this.posX;
            } 
          } else {
            this.state[4] = this.state[4] - 1;
          } 
          int targetWidth;
          if (this.target != null) {
            // Enemies in state[1] 9 count with a third of their frame width, so the wingman must
            // line up more closely.
            targetWidth = GameCanvas.sprites[this.target.spriteSet].frameWidth(this.target.frame, this.target.frameIndex) << 10;
            if (9 == this.target.state[1])
              targetWidth /= 3; 
          } else {
            targetWidth = ownWidth;
          } 
          // Goal more than half the target width to the right: a ship moving left stops first (6);
          // an idle ship starts right (3) unless at the world edge or crowded by a partner also
          // moving right and still short of its own goal; the start leads to the full-speed state
          // 5, and at the edge the ship slows with 7.
          if (this.posX < this.pathX[this.pathIndex] - targetWidth / 2) {
            if (2 != this.state[0] && 4 != this.state[0]) {
              if (6 == this.state[0]) {
                if (isAnimFinished())
                  setWingmanState(0); 
              } else if (0 == this.state[0] && this.posX < Stage.worldMaxX - targetWidth / 2 && (!crowded || (3 != partner.state[0] && 5 != partner.state[0] && 7 != partner.state[0]) || partner.posX >= partner.pathX[partner.pathIndex] - partnerWidth / 4)) {
                setWingmanState(3);
              } else if (7 == this.state[0]) {
                if (this.posX < Stage.worldMaxX - targetWidth / 2) {
                  setWingmanState(3);
                } else if (isAnimFinished()) {
                  setWingmanState(0);
                } 
              } else if (3 == this.state[0]) {
                if (this.posX < Stage.worldMaxX - targetWidth / 2) {
                  if (isAnimFinished())
                    setWingmanState(5); 
                } else {
                  setWingmanState(7);
                } 
              } else if (5 == this.state[0] && this.posX >= Stage.worldMaxX - targetWidth / 2) {
                setWingmanState(7);
              } 
            } else {
              setWingmanState(6);
            } 
          } else if (this.posX > this.pathX[this.pathIndex] + targetWidth / 2) {
            if (3 != this.state[0] && 5 != this.state[0]) {
              if (7 == this.state[0]) {
                if (isAnimFinished())
                  setWingmanState(0); 
              } else if (0 == this.state[0] && this.posX > 0 + targetWidth / 2 && (!crowded || (2 != partner.state[0] && 4 != partner.state[0] && 6 != partner.state[0]) || partner.posX <= partner.pathX[partner.pathIndex] + partnerWidth / 4)) {
                setWingmanState(2);
              } else if (6 == this.state[0]) {
                if (this.posX > 0 + targetWidth / 2) {
                  setWingmanState(2);
                } else if (isAnimFinished()) {
                  setWingmanState(0);
                } 
              } else if (2 == this.state[0]) {
                if (this.posX > 0 + targetWidth / 2) {
                  if (isAnimFinished())
                    setWingmanState(4); 
                } else {
                  setWingmanState(6);
                } 
              } else if (4 == this.state[0] && this.posX <= 0 + targetWidth / 2) {
                setWingmanState(6);
              } 
            } else {
              setWingmanState(7);
            } 
          } else if (3 != this.state[0] && 5 != this.state[0]) {
            if (7 == this.state[0]) {
              if (isAnimFinished())
                setWingmanState(0); 
            } else if (2 != this.state[0] && 4 != this.state[0]) {
              if (6 == this.state[0] && isAnimFinished())
                setWingmanState(0); 
            } else {
              setWingmanState(6);
            } 
          } else {
            setWingmanState(7);
          } 
          // when both wingmen idle on top of each other, one of them moves aside
          if (0 == this.state[0] && crowded && 0 == partner.state[0])
            if (this.target == null) {
              // Without targets both ships part by their order; a ship without a target next to
              // one with a target goes left only when there is room there and it is already on
              // that side, or when the partner is near the right edge; a ship with a target moves
              // only if the partner has one too. The new goal lies this width plus half the
              // partner's away from the partner.
              if (partner.target == null) {
                if (this.posX < partner.posX) {
                  setWingmanState(2);
                  this.pathX[this.pathIndex] = partner.posX - ownWidth - partnerWidth / 2;
                } else {
                  setWingmanState(3);
                  this.pathX[this.pathIndex] = partner.posX + ownWidth + partnerWidth / 2;
                } 
              } else if ((partner.posX > ownWidth + partnerWidth / 2 && this.posX < partner.posX) || partner.posX > Stage.worldMaxX - ownWidth - partnerWidth / 2) {
                setWingmanState(2);
                this.pathX[this.pathIndex] = partner.posX - ownWidth - partnerWidth / 2;
              } else {
                setWingmanState(3);
                this.pathX[this.pathIndex] = partner.posX + ownWidth + partnerWidth / 2;
              } 
            } else if (partner.target != null) {
              if (this.posX < partner.posX) {
                setWingmanState(2);
                this.pathX[this.pathIndex] = partner.posX - ownWidth - partnerWidth / 2;
              } else {
                setWingmanState(3);
                this.pathX[this.pathIndex] = partner.posX + ownWidth + partnerWidth / 2;
              } 
            }  
          // States 5 and 4 move at full speed state[3], states 3, 7, 2 and 6 at half speed; an
          // overshoot past pathX[0] of less than a quarter of the partner width is snapped back
          // onto it, and positions stay half a width inside the world.
          if (5 == this.state[0]) {
            this.posX += this.state[3];
            if (this.posX > Stage.worldMaxX - ownWidth / 2)
              this.posX = Stage.worldMaxX - ownWidth / 2; 
          } else if (3 != this.state[0] && 7 != this.state[0]) {
            if (4 == this.state[0]) {
              this.posX -= this.state[3];
              if (this.posX < 0 + ownWidth / 2)
                this.posX = 0 + ownWidth / 2; 
            } else if (2 == this.state[0] || 6 == this.state[0]) {
              this.posX -= this.state[3] / 2;
              if (this.posX < this.pathX[0] && this.posX > this.pathX[0] - partnerWidth / 4)
                this.posX = this.pathX[0]; 
              if (this.posX < 0 + ownWidth / 2)
                this.posX = 0 + ownWidth / 2; 
            } 
          } else {
            this.posX += this.state[3] / 2;
            if (this.posX > this.pathX[0] && this.posX < this.pathX[0] + partnerWidth / 4)
              this.posX = this.pathX[0]; 
            if (this.posX > Stage.worldMaxX - ownWidth / 2)
              this.posX = Stage.worldMaxX - ownWidth / 2; 
          } 
          // state[5] is a weapon cooldown. With state[1] 1 a homing missile is launched at a small
          // target with a 1 in 11 chance per tick while Stage.laserCount is below 2; with state[1]
          // 0 and state[7] set a bomb is dropped and the next waits 50 ticks.
          if (this.state[5] > 0) {
            this.state[5] = this.state[5] - 1;
          } else if (Stage.enemyInRange && 1 == this.state[1] && Stage.laserCount < 2 && 0 + (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 11 == 0) {
            Actor currentTarget;
            if ((currentTarget = this.target) != null && !((Enemy)currentTarget).isLargeType()) {
              Actor missile = new Actor(70, this.posX + (shieldSide << 14), this.posY + 32768, 8, 11, 1);
              missile.setAnimation(28);
              Stage.addObject(missile);
              missile.state[6] = 2;
              missile.state[0] = 2;
              missile.state[2] = 12288;
              missile.target = currentTarget;
              missile.trailX = new int[1][];
              missile.trailY = new int[1][];
              missile.trailX[0] = new int[10];
              missile.trailY[0] = new int[10];
              short spriteFrame = GameCanvas.sprites[8].frameIndices[missile.frame][missile.frameIndex];
              int flip = missile.flags ^ GameCanvas.sprites[8].flipFlags[missile.frame][missile.frameIndex];
              short module = GameCanvas.sprites[8].partLists[spriteFrame][2];
              int partX = GameCanvas.sprites[8].getPartX(module, spriteFrame, 2, flip);
              int partY = GameCanvas.sprites[8].getPartY(module, spriteFrame, 2, 0, flip);
              for (int j = 0; j <= 9; j++) {
                missile.trailX[0][j] = (missile.posX >> 10) + partX + GameCanvas.sprites[8].stepX[missile.frame][missile.frameIndex];
                missile.trailY[0][j] = (missile.posY >> 10) + partY + GameCanvas.sprites[8].stepY[missile.frame][missile.frameIndex];
              } 
              Sound.queueSound(8210, 1);
            } 
          } else if (0 == this.state[1] && 0 != this.state[7] && Stage.laserCount < 2) {
            Actor bomb = new Actor(70, this.posX, this.posY, 8, 4, 3);
            bomb.setAnimation(27);
            Stage.addObject(bomb);
            bomb.state[0] = 0;
            bomb.state[3] = this.posY - (Stage.viewHeight / 4 & ~0x3ff);
            bomb.state[2] = 2048;
            this.state[5] = 50;
            Sound.queueSound(8205, 1);
          } 
          if (this.state[6] > 0)
            this.state[6] = this.state[6] - 1; 
          // Wingman shots use the shared trail buffer and the bonusTier timing; while idle each
          // volley is shifted 3 pixels left, 3 right or not at all in turn, changing every 7 -
          // bonusTier frames.
          if (Stage.enemyInRange && this.state[6] <= 0)
            for (int j = 0; j < 2; j++) {
              short lx = this.overlay.frameSet.pointX[this.overlay.frameSet.frameAt(this.overlay.anim, this.overlay.animFrame)][j];
              short ly = this.overlay.frameSet.pointY[this.overlay.frameSet.frameAt(this.overlay.anim, this.overlay.animFrame)][j];
              short next = (short)((trailHead + 1) % 54);
              if (next != trailTail) {
                trailX[trailHead] = this.posX + (lx << 10);
                if (0 == this.state[0])
                  if (Stage.frameCounter / (7 - bonusTier) % 3 == 1) {
                    trailX[trailHead] = trailX[trailHead] + 3072;
                  } else if (Stage.frameCounter / (7 - bonusTier) % 3 == 0) {
                    trailX[trailHead] = trailX[trailHead] - 3072;
                  }  
                trailY[trailHead] = this.posY + (-GameCanvas.sprites[17].frameHeight(13) << 10) + 25600 + (ly << 10);
                trailActive[trailHead] = true;
                trailHead = next;
                this.state[6] = 7 - bonusTier;
              } 
            }  
          break;
        } 
      // No break: the first explosion tick falls into 11 so the effect sprite advances at once;
      // when it ends the wingman is gone (8).
      case 1:
        if (isAnimFinished())
          setWingmanState(11); 
      case 11:
        this.sprite.update();
        if (!this.sprite.isFinished())
          break; 
        setWingmanState(8);
        break;
      case 9:
        // Entering: rises 3 pixels per tick until it passes its resting line, then snaps onto it
        // as idle with 50 ticks before a weapon launch and a full shot delay.
        this.posY -= 3072;
        if (this.posY < Stage.cameraY + Stage.viewHeight - (GameCanvas.sprites[this.spriteSet].frameHeight(0) + 8 << 10)) {
          setWingmanState(0);
          this.state[5] = 50;
          this.state[6] = 7 - bonusTier;
          this.posY = Stage.cameraY + Stage.viewHeight - (GameCanvas.sprites[this.spriteSet].frameHeight(0) + 8 << 10);
        } 
        break;
      case 10:
        // Leaving: each finished animation leads to the next in the exit chain, chosen from the
        // current frame, and the frame decides the movement: 2, 4 and 6 go toward smaller x, 3, 5
        // and 7 toward larger x, and 6 and 7 also move up.
        if (isAnimFinished())
          switch (this.frame) {
            case 0:
              if (this == primaryShip) {
                setAnimation(2);
                this.overlay.setAnimation((short)3);
                this.leftLeg.setAnimation((short)4);
                this.rightLeg.setAnimation((short)5);
                break;
              } 
              setAnimation(3);
              this.overlay.setAnimation((short)4);
              this.leftLeg.setAnimation((short)6);
              this.rightLeg.setAnimation((short)7);
              break;
            case 2:
              setAnimation(6);
              this.overlay.setAnimation((short)7);
              this.leftLeg.setAnimation((short)2);
              this.rightLeg.setAnimation((short)3);
              break;
            case 3:
              setAnimation(7);
              this.overlay.setAnimation((short)8);
              this.leftLeg.setAnimation((short)2);
              this.rightLeg.setAnimation((short)3);
              break;
            case 4:
              setAnimation(3);
              this.overlay.setAnimation((short)4);
              this.leftLeg.setAnimation((short)6);
              this.rightLeg.setAnimation((short)7);
              break;
            case 5:
              setAnimation(2);
              this.overlay.setAnimation((short)3);
              this.leftLeg.setAnimation((short)4);
              this.rightLeg.setAnimation((short)5);
              break;
            default:
              break;
          }  
        if (this.frame != 5 && this.frame != 3 && this.frame != 7) {
          if (this.frame == 4 || this.frame == 2 || this.frame == 6)
            this.posX -= this.state[3]; 
        } else {
          this.posX += this.state[3];
        } 
        if (this.frame == 6 || this.frame == 7)
          this.posY -= this.state[3]; 
        // The wingman is gone once it is more than 16 pixels past either side of the world.
        if (this.posX >= -16384 && this.posX <= Stage.worldMaxX + 16384)
          break; 
        setWingmanState(8);
        break;
      default:
        break;
    } 
    this.overlay.update();
  }
  
  /**
   * Picks a wingman target from Stage.bonusObjects: a small type on screen, or in state[1] 28 with
   * two thirds of its frame height reaching below the camera top, above this ship, not in state[0]
   * 9 to 11, and not the excluded actor unless in state[1] 9 or 28. Returns null when none
   * qualifies.
   */
  private Actor findTarget(Actor excluded) {
    int bestIndex = -1;
    int bestDistance = 100000;
    Actor[] objects = Stage.bonusObjects;
    int count = Stage.bonusCount;
    for (int i = 0; i < count; i++) {
      if (objects[i] != null && (objects[i] != excluded || 9 == objects[i].state[1] || 28 == objects[i].state[1]) && (objects[i].posY >= Stage.cameraY || (28 == objects[i].state[1] && objects[i].posY + (GameCanvas.sprites[objects[i].spriteSet].frameHeight(objects[i].frame, objects[i].frameIndex) << 10 << 2) / 6 > Stage.cameraY)) && objects[i].posY < this.posY && !((Enemy)objects[i]).isLargeType() && objects[i].state[0] != 9 && objects[i].state[0] != 10 && objects[i].state[0] != 11) {
        // The score is the sum of the signed pixel differences in y and x. The first candidate is
        // always taken, and a later one replaces it only when its score is lower and above 64;
        // scores of 200, 50 and 100 in that order end on 100.
        int distance = (this.posY - objects[i].posY >> 10) + (this.posX - objects[i].posX >> 10);
        if (-1 == bestIndex || (distance < bestDistance && distance > 64)) {
          bestDistance = distance;
          bestIndex = i;
        } 
      } 
    } 
    if (bestIndex != -1)
      return objects[bestIndex]; 
    return null;
  }
  
  /**
   * state[2] serves as wingman health: damage at or above what is left drops it to 0 and starts
   * the explosion unless one is already running.
   */
  final void damageWingman(int amount) {
    if (this.state[2] - amount > 0) {
      this.state[2] = this.state[2] - amount;
      return;
    } 
    this.state[2] = 0;
    if (11 != this.state[0] && 1 != this.state[0])
      setWingmanState(1); 
  }
}
