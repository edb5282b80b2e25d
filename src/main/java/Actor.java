/*
 * Runs every game object: each actor keeps a position, an animation cursor into a frame set shared
 * through GameCanvas.sprites, a kind code that picks its behaviour, and a state array whose size
 * and slot meanings depend on that kind. update() decides whether the actor runs this tick,
 * advances its animation, then dispatches on kind to enemy, ship, trigger, projectile or effect
 * logic; paint() dispatches drawing the same way. Kinds 100 to 121 are rectangular triggers that
 * fire through activate() when the player or camera reaches them. Kind 100 starts a scripted
 * sequence that runStageScript plays from the static stage tables while every other collidable
 * actor is frozen with flag 0x200. The bounds and hit-box methods return per-instance arrays that
 * are overwritten on the next call, so a caller that needs two results at once must copy the
 * first.
 */
import javax.microedition.lcdui.Graphics;

// Positions and speeds are fixed point values with 10 fractional bits.
class Actor {
	int posX, posY;
	/**
	 * Copied from posY at the start of each running update, before any movement of that tick.
	 */
	int prevPosY;
	/**
	 * Number of valid rows in hitBoxes after the last buildHitBoxes call; pointInBoxes reads only
	 * that many rows.
	 */
	int pointCount;
	/**
	 * Reused result of getBounds as {left, top, right, bottom} in fixed point; each call
	 * overwrites it.
	 */
	private int[] corners;
	/**
	 * Up to 15 rows of {left, top, right, bottom, flag}; buildHitBoxes clears every row before
	 * filling the first pointCount of them.
	 */
	private int[][] hitBoxes;
	/**
	 * One-row box that isFullyInView fills with the camera rectangle so it can reuse pointInBoxes.
	 */
	private int[][] scratchRect;
	/**
	 * Counted down once per tick while a stage script runs; script event 2 sets it.
	 */
	private int waitTimer;
	/**
	 * Set when the animation wraps or sits on a zero-tick step; only setAnimation clears it.
	 */
	boolean animDone;

	boolean dead;
	short spriteSet, kind;
	/**
	 * Bit 0x1 mirrors horizontally and 0x2 vertically (both negate animation steps), 0x100 hides,
	 * 0x200 freezes update, 0x800 marks an activated trigger, 0x1000 keeps the anchor fixed so
	 * steps only build up drift, and 0x4000 is set on every running tick.
	 */
	int flags;

	/**
	 * frame is the animation row in the frame set, frameIndex the step within it, frameTick the
	 * ticks spent on that step, and loopCount counts ticks since the last wrap.
	 */
	short frame;
	byte frameIndex, frameTick, loopCount, variant;
	/**
	 * Taken from nextUid at construction; stage script events name actors by this value through
	 * findById.
	 */
	private short uid;

	/**
	 * Sum of the animation step offsets since step 0 of the current animation; with flag 0x1000
	 * set, render adds it to the drawn position instead of moving the actor.
	 */
	int driftX, driftY;
	/**
	 * Per-kind slots whose length the six-argument constructor fixes; the same index means
	 * different things for different kinds, and kinds without a case leave it null.
	 */
	int[] state;

	static PlayerShip player;
	static Actor shipTurret;
	static Actor cameraTarget;
	static Actor activeBomb;
	/**
	 * Waypoint arrays in fixed point; pathIndex is the waypoint being approached, and -1 means no
	 * path or a finished one.
	 */
	int[] pathX = null, pathY = null, pathDelay = null;
	int pathIndex = -1;
	private int lastPathIndex = -1;
	Limb sprite = null;
	Limb overlay = null;
	static Limb hudSprite = null;
	static boolean stageCleared, cutscene, waiting = false;
	private static short nextUid;
	static boolean modeSwitchPending;
	/**
	 * While set, every living enemy that checks it turns to flee (state 35).
	 */
	static boolean fleeing;
	/**
	 * Per-stage flags that the stage reset clears; nothing else reads or sets them.
	 */
	static boolean flashing, hideHud;
	/**
	 * Ticks left before a grabbing enemy reaches for the player below it; refilled to 50.
	 */
	static int grabCooldown;
	Actor owner = null;
	Actor[] children = null;
	static boolean paused;
	static int sceneLimit;
	/**
	 * Shared phase counter of the running stage script, reset by startStage and preset by phase
	 * changes.
	 */
	private static int tickCount;
	static int horizonY;
	/**
	 * Index into the stage tables while a script runs and -1 otherwise; update() uses it to hold
	 * every kind except 100.
	 */
	static int currentStage = -1;
	/**
	 * Script step currently executing; phase 2 increments it once per tick starting from -1.
	 */
	private static int stepIndex;
	/**
	 * stageCounts holds the number of steps per stage; stageTargets holds the uid of the trigger
	 * to activate when a stage ends, where 0xff means none.
	 */
	static short[] stageCounts, stageTargets;
	/**
	 * Per stage, event rows of {type, step, then arguments}; argument [3] is an actor uid for the
	 * actor-based types.
	 */
	static int[][][] stageEvents;
	/**
	 * Per-stage tables of event points in fixed point, indexed by event argument [4].
	 */
	static int[][] eventX, eventY;
	/**
	 * Camera pan and shake state written by script events 0 and 5; panStepX and panStepY are
	 * per-tick camera steps for panTicks ticks.
	 */
	static int shakeTicks, panTicks, panStepX, shakeX, panStepY;
	static int shakeY;
	static Actor stageOwner = null;
	static boolean hasFocusTarget;
	static Actor focusTarget;
	static int focusX, focusY;
	/**
	 * Homing or lock-on target for projectiles and the reticle; kind 60 actors use it for their
	 * tethered partner.
	 */
	public Actor target = null;
	/**
	 * Ticks left before the next steering or retarget decision.
	 */
	public int retargetDelay = 2;
	/**
	 * Trail points per trail row, in world pixels; paint reads up to index 9 and updateTrail
	 * writes index 9, so each row needs at least ten entries.
	 */
	public int[][] trailX = null;
	public int[][] trailY = null;
	/**
	 * Frame offset of the animated trail, cycling with every paint call.
	 */
	private int trailHead = 0;
	static long timestamp;
	static PlayerShip primaryShip;
	static PlayerShip secondaryShip;

	/**
	 * Leaves corners, hitBoxes, scratchRect and state unallocated, so bounds, hit tests and update
	 * need an actor built with the six-argument constructor.
	 */
	Actor() {
		owner = null;
		posX = 0;
		posY = 0;
		spriteSet = -1;
		kind = -1;
		flags = 0;
		dead = false;
		// uid is a short, so after 32767 it wraps to negative values and can eventually repeat.
		uid = nextUid++;
	}

	/**
	 * Sets the animation cursor to the start and sizes state by kind; the kind-specific initial
	 * values come from subType.
	 */
	Actor(int type, int x, int y, int set, int variant, int subType) {
		children = null;
		owner = null;
		posX = x;
		posY = y;
		spriteSet = (short)set;
		kind = (short)type;
		flags = 0;
		frame = 0;
		frameIndex = 0;
		frameTick = 0;
		animDone = false;
		this.variant = (byte)variant;
		dead = false;
		uid = nextUid++;
		corners = new int[4];
		hitBoxes = new int[15][5];
		scratchRect = new int[1][4];
		switch (type) {
		case 0:
			// The player ship gets three slots with state[2] starting at 30; because frame is
			// already 0, setAnimation(0) returns early when facing right and only moves to
			// animation 11 when facing left.
			state = new int[3];
			state[0] = 0;
			state[1] = 0;
			state[2] = 30;
			setAnimation(0);
			break;
		case 1:
			state = new int[9];
			// Wingmen keep subType in state[1] and remember their original frame set in state[8].
			state[1] = subType;
			state[8] = spriteSet;
			break;
		case 2:
			state = new int[3];
			break;
		case 50:
		case 51:
			state = new int[15];
			break;
		case 55:
		case 56:
			state = new int[19];
			break;
		case 70:
			// Subtypes 2, 3 and 6 of kind 70 need only four slots, the others seven; subType goes
			// to state[1], which update and paint switch on.
			state = (6 == subType || 2 == subType || 3 == subType) ? new int[4] : new int[7];
			state[1] = subType;
			break;
		case 71:
			state = new int[2];
			break;
		case 100:
			state = new int[7];
			break;
		case 101:
		case 103:
		case 107:
		case 109:
			state = new int[4];
			break;
		case 102:
		case 104:
		case 108:
		case 116:
		case 120:
			state = new int[4];
			break;
		case 106:
			state = new int[5];
			state[4] = 0;
			break;
		case 117:
			state = new int[7];
			break;
		case 118:
			state = new int[5];
			break;
		case 119:
			state = new int[5];
			break;
		case 121:
			state = new int[6];
			break;
		case 60:
			state = new int[3];
			// For kind 60 the subType becomes state[0], which paint and updateMovement use to tell
			// the lead actor (0) from the tethered one (1).
			state[0] = subType;
			break;
		case 15:
		case 16:
			state = new int[1];
			break;
		case 20:
			break;
		}
	}

	Actor(int type, int x, int y, int set, int variant) {
		// Passes -1 as subType, so kinds that store subType see -1.
		this(type, x, y, set, variant, -1);
	}

	final int getPointCount() {
		return pointCount;
	}

	/**
	 * Computes the drawn box {left, top, right, bottom} in fixed point and returns the shared
	 * corners array.
	 */
	final int[] getBounds() {
		if (kind >= 100 && kind <= 121) {
			// Triggers store width and height in pixels in state[1] and state[2]; a width of 40
			// gives right = posX + 40960.
			corners[0] = this.posX;
			corners[1] = this.posY;
			corners[2] = this.posX + (state[1] << 10);
			corners[3] = this.posY + (state[2] << 10);
			return corners;
		}
		// Actors without a frame set get a zero-size box at their position.
		if (this.spriteSet == -1) {
			corners[0] = this.posX;
			corners[1] = this.posY;
			corners[2] = this.posX;
			corners[3] = this.posY;
			return corners;
		}
		FrameSet frameSet;
		short frameId;
		int drawFlags;
		// An enemy in pattern 22 or 24 that has a body limb takes its frame from that limb's animation.
		if (50 == kind && null != ((Enemy)this).bodyLimb && (22 == state[1] || 24 == state[1])) {
			frameSet = ((Enemy)this).bodyLimb.frameSet;
			frameId = frameSet.frameIndices[((Enemy)this).bodyLimb.anim][((Enemy)this).bodyLimb.animFrame];
			drawFlags = flags ^ frameSet.flipFlags[((Enemy)this).bodyLimb.anim][((Enemy)this).bodyLimb.animFrame];
		} else {
			frameSet = GameCanvas.sprites[this.spriteSet];
			frameId = frameSet.frameIndices[this.frame][this.frameIndex];
			drawFlags = flags ^ frameSet.flipFlags[this.frame][this.frameIndex];
		}
		// Frame set flag 0x1000 selects the alternate X origin table; a mirrored frame measures
		// the origin from the right edge, so width 32 and origin 10 give left = posX - 10 px
		// unmirrored and posX - 22 px mirrored.
		if ((frameSet.flags & 0x1000) == 0) {
			if ((drawFlags & 0x1) == 0) {
				corners[0] = this.posX - (frameSet.originX[frameId] << 10);
			} else {
				corners[0] = this.posX - (frameSet.widths[frameId] - frameSet.originX[frameId] << 10);
			}
		} else if ((drawFlags & 0x1) == 0) {
			corners[0] = this.posX - (frameSet.originXFlip[frameId] << 10);
		} else {
			corners[0] = this.posX - (frameSet.widths[frameId] - frameSet.originXFlip[frameId] << 10);
		}
		// Frame set flag 0x2000 selects the alternate Y origin; the vertical flip bit does not
		// change the top edge here.
		if ((frameSet.flags & 0x2000) == 0) {
			corners[1] = this.posY - (frameSet.originY[frameId] << 10);
		} else {
			corners[1] = this.posY - (frameSet.originYFlip[frameId] << 10);
		}
		corners[2] = corners[0] + (frameSet.widths[frameId] << 10);
		corners[3] = corners[1] + (frameSet.heights[frameId] << 10);
		return corners;
	}

	/**
	 * Culling test with a 64 px (65536) margin above the camera and below the screen; horizontally
	 * it compares against the world span 0..worldMaxX rather than the camera, again with a 64 px
	 * margin.
	 */
	final boolean isOnScreen() {
		int[] bounds = getBounds();
		if (bounds[3] > Stage.cameraY - 65536 && bounds[1] < Stage.cameraY + (GameCanvas.screenHeight + 64 << 10) && bounds[2] > -65536 && bounds[0] < Stage.worldMaxX + 65536) {
			return true;
		}
		return false;
	}

	/**
	 * Fills hitBoxes and pointCount for the current frame; triggers, kind 70 subtypes 2 and 3, and
	 * actors without a frame set get one box with flag 0.
	 */
	final int[][] buildHitBoxes() {
		// Every row is reset to a zero box with flag 1, so rows beyond pointCount never carry
		// boxes from an earlier frame.
		for (int box = 14; box >= 0; box--) {
			for (int edge = 3; edge >= 0; edge--) {
				hitBoxes[box][edge] = 0;
			}
			hitBoxes[box][4] = 1;
		}
		this.pointCount = 1;
		if (kind >= 100 && kind <= 121) {
			hitBoxes[0][0] = this.posX;
			hitBoxes[0][1] = this.posY;
			hitBoxes[0][2] = this.posX + (state[1] << 10);
			hitBoxes[0][3] = this.posY + (state[2] << 10);
			hitBoxes[0][4] = 0;
			return hitBoxes;
		}
		if (kind == 70) {
			if (state[1] == 2 || state[1] == 3) {
				// Subtypes 2 and 3 use a square centred on the position, with side
				// sprites[32].heights[4]. A height of 10 gives ±5 px.
				hitBoxes[0][0] = this.posX - ((GameCanvas.sprites[32].heights[4] / 2) << 10);
				hitBoxes[0][1] = this.posY - ((GameCanvas.sprites[32].heights[4] / 2) << 10);
				hitBoxes[0][2] = this.posX + ((GameCanvas.sprites[32].heights[4] / 2) << 10);
				hitBoxes[0][3] = this.posY + ((GameCanvas.sprites[32].heights[4] / 2) << 10);
				hitBoxes[0][4] = 0;
				return hitBoxes;
			}
		}
		if (this.spriteSet == -1) {
			hitBoxes[0][0] = this.posX;
			hitBoxes[0][1] = this.posY;
			hitBoxes[0][2] = this.posX;
			hitBoxes[0][3] = this.posY;
			hitBoxes[0][4] = 0;
			return hitBoxes;
		}
		FrameSet frameSet;
		short frameId;
		int drawFlags;
		if (50 == kind && null != ((Enemy)this).bodyLimb && (22 == state[1] || 24 == state[1])) {
			frameSet = ((Enemy)this).bodyLimb.frameSet;
			frameId = frameSet.frameIndices[((Enemy)this).bodyLimb.anim][((Enemy)this).bodyLimb.animFrame];
			drawFlags = flags ^ frameSet.flipFlags[((Enemy)this).bodyLimb.anim][((Enemy)this).bodyLimb.animFrame];
		} else {
			frameSet = GameCanvas.sprites[this.spriteSet];
			frameId = frameSet.frameIndices[this.frame][this.frameIndex];
			drawFlags = flags ^ frameSet.flipFlags[this.frame][this.frameIndex];
		}
		// A frame set with collision point tables gives per-frame boxes offset from the position;
		// its point count per frame must not exceed the 15 rows.
		if (frameSet.pointCounts == null) {
			pointCount = 0;
		} else {
			pointCount = frameSet.pointCounts[frameId];
		}
		if (pointCount > 0) {
			for (int point = pointCount - 1; point >= 0; point--) {
				hitBoxes[point][0] = this.posX + (frameSet.pointX[frameId][point] << 10);
				hitBoxes[point][1] = this.posY + (frameSet.pointY[frameId][point] << 10);
				hitBoxes[point][2] = hitBoxes[point][0] + (frameSet.pointW[frameId][point] << 10);
				hitBoxes[point][3] = hitBoxes[point][1] + (frameSet.pointH[frameId][point] << 10);
				hitBoxes[point][4] = frameSet.pointFlags[frameId][point];
			}
		} else {
			// Without point data the single box equals the drawn frame box, computed as in
			// getBounds.
			pointCount = 1;
			if ((frameSet.flags & 0x1000) == 0) {
				if ((drawFlags & 0x1) == 0) {
					hitBoxes[0][0] = this.posX - (frameSet.originX[frameId] << 10);
				} else {
					hitBoxes[0][0] = this.posX - (frameSet.widths[frameId] - frameSet.originX[frameId] << 10);
				}
			} else if ((drawFlags & 0x1) == 0) {
				hitBoxes[0][0] = this.posX - (frameSet.originXFlip[frameId] << 10);
			} else {
				hitBoxes[0][0] = this.posX - (frameSet.widths[frameId] - frameSet.originXFlip[frameId] << 10);
			}
			if ((frameSet.flags & 0x2000) == 0) {
				hitBoxes[0][1] = this.posY - (frameSet.originY[frameId] << 10);
			} else {
				hitBoxes[0][1] = this.posY - (frameSet.originYFlip[frameId] << 10);
			}
			hitBoxes[0][2] = hitBoxes[0][0] + (frameSet.widths[frameId] << 10);
			hitBoxes[0][3] = hitBoxes[0][1] + (frameSet.heights[frameId] << 10);
			hitBoxes[0][4] = 0;
		}
		return hitBoxes;
	}

	/**
	 * True when the drawn box overlaps the camera rectangle, edges included.
	 */
	final boolean isInView() {
		int[] bounds = getBounds();
		if (bounds[3] < Stage.cameraY) {
			return false;
		}
		if (bounds[1] > Stage.cameraY + (GameCanvas.screenHeight << 10)) {
			return false;
		}
		if (bounds[0] > Stage.cameraX + (GameCanvas.screenWidth << 10)) {
			return false;
		}
		if (bounds[2] < Stage.cameraX) {
			return false;
		}
		return true;
	}

	/**
	 * True unless the actor is hidden (flag 0x100), in which case paint() draws nothing.
	 */
	final boolean isVisible() {
		return (flags & 0x100) == 0;
	}

	/**
	 * Vertical test against the camera, horizontal test against the whole world width, so actors
	 * anywhere across the world row count as in range.
	 */
	final boolean isInViewRange() {
		int[] bounds = getBounds();
		if (bounds[1] > Stage.cameraY + (GameCanvas.screenHeight << 10)) {
			return false;
		}
		if (bounds[3] < Stage.cameraY) {
			return false;
		}
		if (bounds[0] > Stage.worldWidth) {
			return false;
		}
		if (bounds[2] < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Same as isInViewRange but also accepts boxes ending up to 2 px (2048) above the camera top.
	 */
	final boolean isNearScreen() {
		int[] bounds = getBounds();
		if (bounds[1] > Stage.cameraY + (GameCanvas.screenHeight << 10)) {
			return false;
		}
		if (bounds[3] < Stage.cameraY - 2048) {
			return false;
		}
		if (bounds[0] > Stage.worldWidth) {
			return false;
		}
		if (bounds[2] < 0) {
			return false;
		}
		return true;
	}

	/**
	 * Requires both the top-left and bottom-right corners inside the camera rectangle, so the
	 * whole box is on screen.
	 */
	final boolean isFullyInView() {
		int[] bounds = getBounds();
		scratchRect[0][0] = Stage.cameraX;
		scratchRect[0][1] = Stage.cameraY;
		scratchRect[0][2] = Stage.cameraX + (GameCanvas.screenWidth << 10);
		scratchRect[0][3] = Stage.cameraY + (GameCanvas.screenHeight << 10);
		if (pointInBoxes(bounds[0], bounds[1], scratchRect, 1) && pointInBoxes(bounds[2], bounds[3], scratchRect, 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the hit boxes for the current frame, then tests the point against every valid row.
	 */
	final boolean hitsPoint(int worldX, int worldY) {
		return pointInBoxes(worldX, worldY, buildHitBoxes(), pointCount);
	}

	/**
	 * True if any box of the first list overlaps any box of the second, edges included; a count of
	 * zero on either side gives false.
	 */
	static boolean boxesOverlap(int[][] boxes1, int count1, int[][] boxes2, int count2) {
		for (int i = 0; i < count1; i++) {
			for (int j = 0; j < count2; j++) {
				boolean overlaps = true;
				if (boxes1[i][3] < boxes2[j][1]) {
					overlaps = false;
				}
				if (boxes1[i][1] > boxes2[j][3]) {
					overlaps = false;
				}
				if (boxes1[i][2] < boxes2[j][0]) {
					overlaps = false;
				}
				if (boxes1[i][0] > boxes2[j][2]) {
					overlaps = false;
				}
				if (overlaps) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Inclusive point test scanning rows from count - 1 down to 0; count 0 gives false.
	 */
	private static boolean pointInBoxes(int x, int y, int[][] boxes, int count) {
		for (int i = count - 1; i >= 0; i--) {
			boolean inside = true;
			if (x < boxes[i][0]) {
				inside = false;
			}
			if (x > boxes[i][2]) {
				inside = false;
			}
			if (y < boxes[i][1]) {
				inside = false;
			}
			if (y > boxes[i][3]) {
				inside = false;
			}
			if (inside) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan of Stage.objects; returns the first match, or null when no live object carries
	 * that uid.
	 */
	private static Actor findById(int uid) {
		for (int i = 0; i < Stage.objectCount; i++) {
			Actor actor;
			if ((actor = Stage.objects[i]) != null && actor.uid == uid) {
				return actor;
			}
		}
		return null;
	}

	/**
	 * Selects the actors startStage freezes: every kind below 100, except kind 50 actors whose
	 * state[2] is not positive.
	 */
	private boolean canCollide() {
		if (kind < 100 && (kind != 50 || state[2] > 0)) {
			return true;
		}
		return false;
	}

	static void setPlayer(PlayerShip player) {
		Actor.player = player;
	}

	/**
	 * Inclusive interval test; [0,10] and [10,20] overlap.
	 */
	static boolean rangesOverlap(int min1, int max1, int min2, int max2) {
		if (min2 <= max1 && max2 >= min1) {
			return true;
		}
		return false;
	}

	/**
	 * Starting the same animation again does nothing, so callers can request it every tick without
	 * restarting it; otherwise the cursor resets and advanceFrame applies step 0 at once.
	 */
	final void setAnimation(int frame) {
		if (kind == 0 && !PlayerShip.facingRight) {
			frame += 11;
		}
		if (frame == this.frame) {
			return;
		}
		this.frame = (short)frame;
		this.frameIndex = 0;
		this.frameTick = 0;
		this.animDone = false;
		advanceFrame();
	}

	/**
	 * Applies the current step's displacement from the frame set, in pixels shifted to fixed
	 * point.
	 */
	final void advanceFrame() {
		FrameSet frameSet = GameCanvas.sprites[this.spriteSet];
		// Drift restarts at step 0, so it holds the displacement of the current pass through the
		// animation.
		if (this.frameIndex == 0) {
			driftX = 0;
			driftY = 0;
		}
		int stepX = frameSet.stepX[frame][frameIndex] << 10;
		// Mirroring negates the step; a stepX of 3 px with flag 0x1 moves posX by -3072.
		if ((flags & 0x1) != 0) {
			stepX = 0 - stepX;
		}
		int stepY = frameSet.stepY[frame][frameIndex] << 10;
		if ((flags & 0x2) != 0) {
			stepY = 0 - stepY;
		}
		if ((flags & 0x1000) == 0) {
			this.posX += stepX;
			this.posY += stepY;
		}
		driftX += stepX;
		driftY += stepY;
	}

	/**
	 * loopCount goes back to 0 only when the animation wraps and increments on every later tick,
	 * so this is true on the wrap tick, or on every tick while a zero-tick step holds.
	 */
	final boolean isAnimFinished() {
		if (loopCount == 0 && animDone) {
			return true;
		}
		return false;
	}

	final void render(Graphics gfx) {
		if (this.spriteSet < 0) {
			return;
		}
		// Converts world fixed point to screen pixels relative to the camera; nothing is drawn
		// when there is no frame set.
		int screenX = this.posX - Stage.cameraX >> 10;
		int screenY = this.posY - Stage.cameraY >> 10;
		if ((flags & 0x1000) != 0) {
			screenX += driftX >> 10;
			screenY += driftY >> 10;
		}
		GameCanvas.sprites[this.spriteSet].drawFrame(gfx, this.frame, this.frameIndex, screenX, screenY, flags);
	}

	/**
	 * Hidden actors (flag 0x100) draw nothing; otherwise drawing depends on kind, and kinds
	 * without a case use render.
	 */
	final void paint(Graphics gfx) {
		if ((flags & 0x100) != 0) {
			return;
		}
		int coordA, coordB, drawX, drawY;
		int widthDiff;
		int deltaY;
		switch (kind) {
		default:
			render(gfx);
			break;
		case 2:
			render(gfx);
			break;
		case 40:
			// Kind 40 draws each frame of its set as a parallax layer, shifted away from the
			// screen centre by an amount that grows with the layer's size difference from the last
			// frame.
			coordA = this.posX - Stage.cameraX >> 10;
			coordB = this.posY - Stage.cameraY >> 10;
			if ((flags & 0x1000) != 0) {
				coordA += driftX >> 10;
				coordB += driftY >> 10;
			}
			// The last layer gets a 20 px scale: with screenWidth 240 and coordA 180, drawX = 180
			// + 20 * 60 / 240 = 185.
			drawX = coordA + (20 * (coordA - GameCanvas.screenWidth / 2) / GameCanvas.screenWidth);
			drawY = coordB + (20 * (coordB - GameCanvas.screenHeight / 2) / GameCanvas.screenHeight);
			for (int part = GameCanvas.sprites[spriteSet].numFrames - 1; part >= 0; part--) {
				if (part < GameCanvas.sprites[spriteSet].numFrames - 1) {
					widthDiff = GameCanvas.sprites[spriteSet].frameWidth(GameCanvas.sprites[spriteSet].numFrames - 1) - GameCanvas.sprites[spriteSet].frameWidth(part);
					deltaY = GameCanvas.sprites[spriteSet].frameHeight(GameCanvas.sprites[spriteSet].numFrames - 1) - GameCanvas.sprites[spriteSet].frameHeight(part);
					// Other layers use twice the size difference: a width difference of 10 at the
					// same position shifts by 2 * 10 * 60 / 240 = 5 px.
					drawX = coordA + (2 * widthDiff * (coordA - GameCanvas.screenWidth / 2) / GameCanvas.screenWidth);
					drawY = coordB + (2 * deltaY * (coordB - GameCanvas.screenHeight / 2) / GameCanvas.screenHeight);
				}
				GameCanvas.sprites[spriteSet].drawFrame(gfx, part, drawX, drawY, flags);
			}
			break;
		case 120:
			// Kind 120 draws two markers at x = 32 and screenWidth - 32, 16 px below the trigger,
			// until it has been activated; animation 0 is used facing right, 1 facing left, and
			// the step cycles with Stage.frameCounter.
			if ((flags & 0x800) == 0) {
				coordA = (this.posY - Stage.cameraY >> 10) + 16;
				coordB = GameCanvas.screenWidth - 32;
				int markerAnim;
				if (PlayerShip.facingRight) {
					markerAnim = 0;
				} else {
					markerAnim = 1;
				}
				GameCanvas.sprites[37].drawFrame(gfx, markerAnim, Stage.frameCounter % GameCanvas.sprites[37].frameCountOf(markerAnim), 32, coordA, 0);
				GameCanvas.sprites[37].drawFrame(gfx, markerAnim, Stage.frameCounter % GameCanvas.sprites[37].frameCountOf(markerAnim), coordB, coordA, 0);
			}
			break;
		case 70:
			switch (state[1]) {
			case 0:
			case 1:
			case 4:
			case 5:
				render(gfx);
				int deltaX = 0;
				// trailHead cycles from 0 to numFrames - 2 of frame set 27 on every paint, so the
				// trail animates at the paint rate.
				if (trailHead < GameCanvas.sprites[27].numFrames - 2) {
					trailHead++;
				} else {
					trailHead = 0;
				}
				// Each trail point is drawn twice, at the point and toward the next one; points
				// behind trailHead use their own frame at half the gap, the two at the head use
				// frame trailHead, the next two use trailHead + 1, and the rest use point - 2.
				for (int trail = 0; trail < trailX.length; trail++) {
					for (int point = 0; point < 9; point++) {
						if (point < trailHead) {
							GameCanvas.sprites[27].drawFrame(gfx, point, trailX[trail][point] - (Stage.cameraX >> 10), trailY[trail][point] - (Stage.cameraY >> 10), 0);
							deltaX = (trailX[trail][point + 1] - trailX[trail][point]) / 2;
							deltaY = (trailY[trail][point + 1] - trailY[trail][point]) / 2;
							GameCanvas.sprites[27].drawFrame(gfx, point, trailX[trail][point] - (Stage.cameraX >> 10) + deltaX, trailY[trail][point] - (Stage.cameraY >> 10) + deltaY, 0);
						} else if (point == trailHead || point == trailHead + 1) {
							GameCanvas.sprites[27].drawFrame(gfx, trailHead, trailX[trail][point] - (Stage.cameraX >> 10), trailY[trail][point] - (Stage.cameraY >> 10), 0);
							deltaX = trailX[trail][point + 1] - trailX[trail][point];
							deltaY = trailY[trail][point + 1] - trailY[trail][point];
							GameCanvas.sprites[27].drawFrame(gfx, trailHead, trailX[trail][point] - (Stage.cameraX >> 10) + deltaX, trailY[trail][point] - (Stage.cameraY >> 10) + deltaY, 0);
						} else if (point == trailHead + 2 || point == trailHead + 3) {
							GameCanvas.sprites[27].drawFrame(gfx, trailHead + 1, trailX[trail][point] - (Stage.cameraX >> 10), trailY[trail][point] - (Stage.cameraY >> 10), 0);
							deltaX = trailX[trail][point + 1] - trailX[trail][point];
							deltaY = trailY[trail][point + 1] - trailY[trail][point];
							GameCanvas.sprites[27].drawFrame(gfx, trailHead + 1, trailX[trail][point] - (Stage.cameraX >> 10) + deltaX, trailY[trail][point] - (Stage.cameraY >> 10) + deltaY, 0);
						} else {
							GameCanvas.sprites[27].drawFrame(gfx, point - 2, trailX[trail][point] - (Stage.cameraX >> 10), trailY[trail][point] - (Stage.cameraY >> 10), 0);
							if (point + 1 < 9) {
								deltaX = trailX[trail][point + 1] - trailX[trail][point];
								deltaY = trailY[trail][point + 1] - trailY[trail][point];
								GameCanvas.sprites[27].drawFrame(gfx, point - 2, trailX[trail][point] - (Stage.cameraX >> 10) + deltaX, trailY[trail][point] - (Stage.cameraY >> 10) + deltaY, 0);
							}
						}
					}
				}
				break;
			case 2:
			case 3:
			case 6:
				render(gfx);
				break;
			}
			break;
		case 0:
			((PlayerShip)this).paintShip(gfx);
			break;
		case 1:
			// Wingman state 8 draws nothing; states 1 and 11 draw the sprite limb, 11 skips the
			// body, and the legs follow the body only outside states 1 and 11.
			if (state[0] != 8) {
				if (11 == state[0] || 1 == state[0]) {
					sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
					sprite.paint(gfx);
				}
				if (11 != state[0]) {
					render(gfx);
				}
				if (11 != state[0] && 1 != state[0]) {
					((PlayerShip)this).updateLegs();
					((PlayerShip)this).leftLeg.paint(gfx);
					((PlayerShip)this).rightLeg.paint(gfx);
				}
				// The overlay limb is drawn only while an enemy is in range and the wingman is in
				// none of the states 1 or 8 to 11.
				if (Stage.enemyInRange && 1 != state[0] && 11 != state[0] && 8 != state[0] && 9 != state[0] && 10 != state[0]) {
					overlay.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
					overlay.paint(gfx);
				}
			}
			break;
		case 50:
		case 51:
			((Enemy)this).paintEnemy(gfx);
			// Child actors are drawn only for enemy patterns 4, 5, 8, 19 and 29, and not while the
			// enemy is in action 1, 33 or 34.
			if ((state[1] == 4 || state[1] == 5 || state[1] == 8 || state[1] == 29 || state[1] == 19)
					&& state[0] != 1 && state[0] != 33 && state[0] != 34 && children != null) {
				for (int i = 0; i < children.length; i++) {
					if (children[i] != null) {
						children[i].paint(gfx);
					}
				}
			}
			break;
		case 55:
		case 56:
			break;
		case 71:
			// In boss stages the reticle blinks with bit 1 of Stage.cooldown.
			if (PlayerShip.facingRight && target != null && (!Stage.bossStage || (Stage.cooldown & 0x2) != 0)) {
				renderTarget(gfx);
			}
			break;
		case 60:
			// This sets the palette of the shared frame set 14, which affects every actor drawing
			// from it.
			GameCanvas.sprites[14].paletteIndex = 1;
			// The tethered kind 60 actor draws a three-pixel-wide line from its partner's centre
			// down to itself, then its sprite limb unless it is holding the player (state[2] ==
			// 1).
			if (state[0] == 1) {
				coordA = target.posX - Stage.cameraX >> 10;
				coordB = target.posY + ((GameCanvas.sprites[14].heights[0] / 2) << 10) - Stage.cameraY >> 10;
				drawX = posX - Stage.cameraX >> 10;
				drawY = posY - Stage.cameraY >> 10;
				sprite.setPosition(posX - Stage.cameraX >> 10, posY - Stage.cameraY >> 10);
				gfx.setColor(2763306);
				gfx.drawLine(coordA, coordB, drawX, drawY);
				gfx.setColor(5197647);
				gfx.drawLine(coordA - 1, coordB, drawX - 1, drawY);
				gfx.drawLine(coordA + 1, coordB, drawX + 1, drawY);
				if (state[1] == 0 && state[2] != 1) {
					sprite.paint(gfx);
				}
			}
			render(gfx);
			break;
		}
	}

	/**
	 * Runs one tick; the order is freeze check, boss-stage trigger wake-up, off-screen skip,
	 * script hold, animation step, then kind-specific logic.
	 */
	final void update() {
		if ((flags & 0x200) != 0) {
			return;
		}
		boolean scriptRunning = currentStage != -1;
		int[] ownBounds;
		// In boss stages an enemy or kind 119 trigger that overlaps the band from 8 px above the
		// camera to the screen bottom wakes every kind 100 trigger further down; activate's 0x800
		// guard makes repeats harmless.
		if (Stage.bossStage && (50 == kind || 119 == kind)
				&& (ownBounds = getBounds())[3] > Stage.cameraY - (8 << 10)
				&& ownBounds[1] < Stage.cameraY + (GameCanvas.screenHeight << 10)) {
			for (int i = Stage.objectCount - 1; i >= 0; i--) {
				Actor actor;
				if ((actor = Stage.objects[i]) != null && 100 == actor.kind
						&& actor.posY > posY) {
					actor.activate();
				}
			}

		}
		// Skips actors that are off camera, except in game mode 1, while a script runs, and for
		// the kinds and enemy states listed, which must keep running off screen.
		if (1 != Stage.gameMode
				&& !scriptRunning
				&& kind != 15
				&& kind != 16
				&& kind != 0
				&& kind != 60
				&& (kind != 51 || !isNearScreen())
				&& (kind != 50
					|| !isNearScreen() && 0 == this.state[4]
					&& this.state[1] != 12
					&& this.state[1] != 23
					&& this.state[1] != 15
					&& this.state[1] != 13
					&& this.state[1] != 29
					&& this.state[1] != 20
					&& (this.state[1] != 9 || 1 != this.state[0])
					&& (this.state[1] != 28 || 1 != this.state[0])
					&& 1 != this.state[0]
					&& 33 != this.state[0])
				&& (kind != 55 || this.state[0] == 0)
				&& (kind != 56 || this.state[0] == 0)
				&& kind != 70
				&& kind != 71
				&& kind != 1
				&& kind != 119
				&& kind != 2
				&& kind != 109
				&& kind != 108
				&& !isInView()) {
			return;
		}
		prevPosY = posY;
		// While a script runs, every kind except 100 only counts down waitTimer, so the script
		// alone moves the scene.
		if (currentStage != -1 && kind != 100) {
			waitTimer--;
			return;
		}
		flags |= 0x4000;
		FrameSet frameSet;
		short ticks;
		if (spriteSet >= 0) {
			frameSet = GameCanvas.sprites[spriteSet];
			// A step's tick count sets how long it shows; with 3 ticks per step and 4 steps,
			// frameIndex advances every third tick and wraps after 12 ticks with animDone set. A
			// count of 0 holds the step and reports the animation done on every tick.
			ticks = frameSet.frameTicks[frame][frameIndex];
			if (ticks == 0) {
				loopCount = 0;
				animDone = true;
			} else {
				loopCount++;
				frameTick++;
				if (frameTick >= ticks) {
					frameTick = 0;
					frameIndex++;
					if (frameIndex >= frameSet.frameCounts[frame]) {
						animDone = true;
						loopCount = 0;
						frameIndex = 0;
					}
					// Called after each step change, including the wrap to step 0, so each step's
					// displacement is applied once.
					advanceFrame();
				}
			}
		}
		switch (kind) {
		case 2:
			spawnDrops();
			break;
		case 15:
		case 16:
			if (isAnimFinished()) {
				// One-shot effects of kinds 15 and 16 die when their animation ends and release
				// the shared waiting flag.
				dead = true;
				state[0] = 1;
				waiting = false;
			}
			break;
		case 20:
			break;
		case 50:
		case 51:
			((Enemy)this).updateEnemy();
			break;
		case 0:
			((PlayerShip)this).updateShip();
			break;
		case 71:
			updateFollow();
			break;
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 106:
		case 107:
		case 108:
		case 109:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
			updateTrigger();
			break;
		case 70:
			switch (state[1]) {
			case 0:
			case 1:
				updatePatrol();
				updateTrail();
				break;
			case 4:
			case 5:
				updateChase();
				updateTrail();
				break;
			case 2:
			case 3:
				updateRise();
				break;
			case 6:
				switch (state[0]) {
				case 0:
					// Subtype 6 waits state[2] ticks, then switches to frame set 35 animation 3
					// and dies when that finishes.
					if (state[2] > 0) {
						state[2]--;
						return;
					}
					state[0] = 1;
					spriteSet = 35;
					setAnimation(3);
					frameIndex = 0;
					break;
				case 1:
					if (isAnimFinished()) {
						dead = true;
					}
					break;
				}
				break;
			}
			break;
		case 1:
			((PlayerShip)this).updateAI();
			break;
		case 55:
		case 56:
			Enemy host = (Enemy)this;
			// A spawner whose remaining count state[15] is 0 goes idle and dies.
			if (0 == host.state[15]) {
				host.state[0] = 0;
				host.dead = true;
				break;
			}
			switch (host.kind) {
			case 55:
				int[] bounds;
				// Kind 55 pauses (state[0] = 2) while its box lies within a screen height above or
				// below the visible area, and resumes (state 1) once it leaves that band.
				boolean onScreen = (bounds = host.getBounds())[1] <= Stage.cameraY + (GameCanvas.screenHeight << 10)
						&& bounds[3] >= Stage.cameraY - (GameCanvas.screenHeight << 10)
						&& bounds[0] <= Stage.worldWidth
						&& bounds[2] >= 0;
				if (onScreen) {
					host.state[0] = 2;
					return;
				}
				if (2 == host.state[0]) {
					host.state[0] = 1;
				}
				break;
			default:
				break;
			}
			// Spawns when the delay state[18] runs out, then reloads it from state[16]; in boss
			// stages the count is not decremented, so spawning does not run out.
			if (1 == host.state[0] && host.state[15] > 0) {
				if (host.state[18] > 0) {
					host.state[18]--;
					break;
				}
				if (!Stage.bossStage) {
					host.state[15]--;
				}
				host.state[18] = host.state[16];
				Enemy newEnemy = new Enemy(50
						, host.posX
						, host.posY
						, host.spriteSet
						, host.variant
						, host.state[1]);
				for (int slot = 14; slot >= 0; slot--) {
					// Copies the first 15 slots of the spawner's own state into the new enemy.
					newEnemy.state[slot] = host.state[slot];
				}
				// state[4] = 1 keeps the copy out of the off-screen skip in update, which applies
				// to kind 50 only while state[4] is 0.
				newEnemy.state[4] = 1;
				// The path arrays are shared with the spawner rather than copied, so every spawned
				// enemy follows the same waypoints from the spawner's current index.
				newEnemy.pathX = host.pathX;
				newEnemy.pathY = host.pathY;
				newEnemy.pathDelay = host.pathDelay;
				newEnemy.pathIndex = host.pathIndex;
				switch (host.state[1]) {
				default:
					newEnemy.state[0] = 0;
					newEnemy.setAnimation(host.frame);
					break;
				// Pattern 20 starts in action 23 in the left half of the world and 24 in the right half.
				case 20:
					if (newEnemy.posX < Stage.worldWidth / 2)
						newEnemy.setAction(23);
					else
						newEnemy.setAction(24);
					break;
				}
				if (host.children != null) {
					// Children are rebuilt as new actors with copied state and owned by the new
					// enemy, so each spawned enemy has its own set.
					newEnemy.children = new Actor[host.children.length];
					for (int childIndex = 0; childIndex < newEnemy.children.length; childIndex++) {
						Actor child = host.children[childIndex];
						Actor spawnedChild;
						newEnemy.children[childIndex] = spawnedChild = new Actor(child.kind
								, child.posX
								, child.posY
								, child.spriteSet
								, child.variant
								, child.state[1]);
						spawnedChild.owner = newEnemy;
						for (int slot = spawnedChild.state.length - 1; slot >= 0; slot--) {
							spawnedChild.state[slot] = child.state[slot];
						}
					}
				}
				newEnemy.sprite = new Limb(GameCanvas.sprites[17]);
				newEnemy.sprite.setAnimation((short)1);
				Stage.addObject(newEnemy);
			}
			break;
		case 60:
			updateMovement();
			break;
		}
	}

	/**
	 * Fires a trigger once per stay: flag 0x800 blocks repeats until updateTrigger clears it when
	 * the player or camera leaves; kind 100 is also blocked while a level is starting.
	 */
	private void activate() {
		if ((flags & 0x800) != 0) {
			return;
		}
		if (Stage.levelStarting && kind == 100) {
			return;
		}
		flags |= 0x800;
		switch (kind) {
		case 100:
			if (state[6] != 0) {
				if (!Stage.bossStage) {
					// Outside boss stages the scroll target is cameraY rounded down to a multiple
					// of 16 units minus 16 px per step; a step of 3 moves it 48 px (49152) up.
					Stage.scrollStep = state[6];
					Stage.scrollPending = true;
					Stage.scrollTarget = ((Stage.cameraY / 16) << 4)
							- (((16 * (Stage.scrollStep)) << 10));
				} else {
					Stage.cooldown = state[6];
					Stage.scrollPending = false;
				}
			} else {
				Stage.scrollPending = false;
			}
			startStage();
			break;
		case 106:
			Stage.menuVisible = true;
			break;
		case 103:
			// Kinds 103, 107, 109, 116 and 118 fire only while state[3] is -1 and then set it to
			// 1, so they work once even though 0x800 can be cleared.
			if (state[3] != -1) {
				break;
			}
			cutscene = true;
			PlayerShip.dismissWingmen();
			state[3] = 1;
			if (3 != Stage.gameMode) {
				PlayerShip.retreating = true;
				PlayerShip.autoDelay = -1;
				PlayerShip.startLevel = 3;
				PlayerShip.autoTargetX = Stage.worldWidth / 2;
				PlayerShip.autoTargetY = ((GameCanvas.screenHeight / 2) << 10);
			}
			PlayerShip.startMode = 3;
			PlayerShip.savedHealth = PlayerShip.dashCount;
			// The saved facing is inverted in ship mode 2; together with the counter, score and
			// the pendingBonus position, it is stored by saveCheckpoint.
			PlayerShip.savedFacing = (2 == PlayerShip.mode ? 
          !PlayerShip.facingRight 
          : PlayerShip.facingRight);
			PlayerShip.savedCounter = PlayerShip.counter;
			PlayerShip.savedScore = PlayerShip.score;
			PlayerShip.pendingBonus = PlayerShip.enemyBeamTarget.posY + (1 << 14);
			PlayerShip.saveCheckpoint();
			break;
		case 104:
			if (3 != Stage.gameMode) {
				break;
			}
			PlayerShip.retreating = true;
			PlayerShip.autoDelay = -1;
			PlayerShip.startLevel = 0;
			PlayerShip.autoTargetX = player.posX;
			PlayerShip.autoTargetY = Stage.cameraTarget;
			break;
		case 107:
			if (state[3] != -1) {
				break;
			}
			cutscene = true;
			PlayerShip.dismissWingmen();
			PlayerShip.escapeTimer = 104;
			state[3] = 1;
			PlayerShip.escapeTarget.posY = (Stage.cameraY
                    + (GameCanvas.screenHeight << 10))
                    + (GameCanvas.sprites[16].frameHeight(17, 0) << 10);
			if (4 != Stage.gameMode) {
				PlayerShip.retreating = true;
				PlayerShip.autoDelay = -1;
				PlayerShip.startLevel = 4;
				PlayerShip.autoTargetX = 360448;
				PlayerShip.autoTargetY = (GameCanvas.screenHeight 
						- ((GameCanvas.screenHeight / 3)) 
						- 32) << 10;
			}
			PlayerShip.startMode = 4;
			PlayerShip.savedHealth = PlayerShip.dashCount;
			PlayerShip.savedFacing = false;
			PlayerShip.savedCounter = PlayerShip.counter;
			PlayerShip.savedScore = PlayerShip.score;
			PlayerShip.pendingBonus = Stage.worldHeight - 294912;
			PlayerShip.saveCheckpoint();
			break;
		case 108:
			if (4 != Stage.gameMode) {
				break;
			}
			paused = modeSwitchPending = true;
			if (PlayerShip.facingRight) {
				Sound.queueSound(8214, 1);
			} else {
				Sound.queueSound(8215, 1);
			}
			// Shifting by 14 and dividing by 16 equals a shift by 10, so a table value of 3 gives
			// 3072, i.e. 3 px per tick.
			PlayerShip.cruiseSpeed = (Stage.jetStats[6][2][0] << 10 << 4) / 16;
			PlayerShip.maxDrop = (Stage.jetStats[6][2][1] << 10 << 4) / 16;
			PlayerShip.maxRise = (Stage.jetStats[6][2][2] << 10 << 4) / 16;
			PlayerShip.dashCount = Stage.jetStats[6][2][3] + 20;
			PlayerShip.bonusTier = Stage.jetStats[6][2][4];
			PlayerShip.shieldTimer = Stage.jetStats[6][2][5];
			PlayerShip.retreating = true;
			PlayerShip.autoDelay = 167;
			PlayerShip.startLevel = 0;
			PlayerShip.autoTargetX = Stage.worldWidth / 2;
			PlayerShip.autoTargetY = Stage.cameraTarget;
			Stage.gameMode = 0;
			PlayerShip.startMode = 0;
			PlayerShip.savedHealth = PlayerShip.dashCount;
			PlayerShip.savedFacing = true;
			PlayerShip.savedCounter = PlayerShip.counter;
			PlayerShip.savedScore = PlayerShip.score;
			PlayerShip.pendingBonus = player.posY;
			PlayerShip.saveCheckpoint();
			break;
		case 109:
			if (state[3] != -1) {
				break;
			}
			cutscene = true;
			PlayerShip.dismissWingmen();
			state[3] = 1;
			if (6 != Stage.gameMode) {
				PlayerShip.retreating = true;
				PlayerShip.startLevel = 6;
				PlayerShip.autoDelay = -1;
				PlayerShip.autoTargetX = Stage.worldWidth / 2;
				// Uses the smaller of screenHeight - h px and screenHeight / 2 + 128 - h / 2 px,
				// where h is the frame height; with screenHeight 320 and h 40 that is min(280,
				// 268) = 268 px.
				PlayerShip.autoTargetY = (GameCanvas.screenHeight 
						- GameCanvas.sprites[40].frameHeight(0, 0)) << 10 <= ((GameCanvas.screenHeight << 10) / 2 + 
								(2 << 16) - 
								((GameCanvas.sprites[40].frameHeight(0, 0)) << 10) / 2) ? 
										(GameCanvas.screenHeight - 
												GameCanvas.sprites[40].frameHeight(0, 0)) << 10 
												: ((GameCanvas.screenHeight << 10) / 2 + (2 << 16) - 
														((GameCanvas.sprites[40].frameHeight(0, 0)) << 10) / 2);
			}
			PlayerShip.startMode = 6;
			PlayerShip.savedHealth = PlayerShip.dashCount;
			PlayerShip.savedFacing = (2 == PlayerShip.mode ? 
        !PlayerShip.facingRight 
        : PlayerShip.facingRight);
			PlayerShip.savedCounter = PlayerShip.counter;
			PlayerShip.savedScore = PlayerShip.score;
			PlayerShip.pendingBonus = posY;
			PlayerShip.saveCheckpoint();
			break;
		case 116:
			if (state[3] != -1) {
				break;
			}
			state[3] = 1;
			PlayerShip.startMode = Stage.gameMode;
			PlayerShip.savedHealth = PlayerShip.dashCount;
			PlayerShip.savedFacing = (2 == PlayerShip.mode ? 
          !PlayerShip.facingRight 
          : PlayerShip.facingRight);
			PlayerShip.savedCounter = PlayerShip.counter;
			PlayerShip.savedScore = PlayerShip.score;
			PlayerShip.pendingBonus = player.posY;
			PlayerShip.saveCheckpoint();
			break;
		case 117:
			// countdownActive makes this fire once; the spawn timer and lives are 15 times the
			// trigger's state[4] and state[5].
			if (Stage.countdownActive) {
				break;
			}
			cutscene = true;
			PlayerShip.dismissWingmen();
			Stage.countdownActive = true;
			Stage.spawnTimer = 15 * (state[4]);
			Stage.spriteCount = Stage.lives = (15 * (state[5]));
			Stage.waitForBoss = 0 != state[6];
			Actor original;
			// Creates the lead kind 60 actor (subtype 0) 48 px right of the world centre, just
			// above the camera, with a 30-waypoint path.
			Stage.addObject(original = new Actor(60
					, (Stage.worldWidth / 2) + 49152
					, Stage.cameraY - (GameCanvas.sprites[14].frameHeight(0) << 10)
					, 14
					, 55
					, 0));
			original.pathX = new int[30];
			original.pathY = new int[30];
			original.pathIndex = 0;
			original.state[1] = 1;
			int minX = 0
					+ ((GameCanvas.sprites[14].frameWidth(0) / 2 + 16) << 10);
			int maxX = Stage.worldMaxX
					- ((GameCanvas.sprites[14].frameWidth(0) / 2 + 16) << 10);
			// random zigzag path climbing upwards, kept within the horizontal bounds
			for (int i = 0; i < 30; i++) {
				// Each leg moves 48 to 96 px sideways with a random sign and 32 to 96 px up;
				// masking with 0x7fffffff keeps the modulo operand non-negative.
				int sidePx = ((48 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 49)));
				int risePx = ((32 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 65)));
				int shiftPx = (0 + ((GameCanvas.random.nextInt() & 0x7fffffff) % 2) == 0 ? (-1)
						* sidePx : sidePx);
				if (i ==  0) {
					original.pathX[i] = (2048 + (shiftPx << 10));
					if (original.pathX[i] < minX) {
						original.pathX[i] = minX;
					}
					if (original.pathX[i] > maxX) {
						original.pathX[i] = maxX;
					}
					original.pathY[i] = ((Stage.cameraY - (risePx << 10)) - ((GameCanvas.sprites[14]
							.frameHeight(0)) << 10));
					continue;
				}
				// A leg that would cross minX or maxX is clamped to that bound, and if the
				// previous point already sits on the bound the leg reverses direction instead.
				if (original.pathX[i - 1] + (shiftPx << 10) < minX) {
					if (original.pathX[i - 1] == minX) {
						original.pathX[i] = ((original.pathX[i - 1])
								+ ((-1 * shiftPx) << 10));
					} else {
						original.pathX[i] = minX;
					}
				} else {
				if (original.pathX[i - 1] + (shiftPx << 10) > maxX) {
					if (original.pathX[i - 1] == maxX) {
						original.pathX[i] = ((original.pathX[i - 1])
								+ ((-1 * shiftPx) << 10));
					} else {
						original.pathX[i] = maxX;
					}
				} else {
					original.pathX[i] = ((original.pathX[i - 1]) + (shiftPx << 10));
				}}
				original.pathY[i] = (original.pathY[i - 1] - (risePx << 10));
			}
			Actor cam;
			// The second kind 60 actor (subtype 1, so state[0] = 1) follows the same path 128 px
			// lower, and the two point at each other through target.
			Stage.addObject(cam = new Actor(60
					, (Stage.worldWidth / 2) + 49152
					, Stage.cameraY - (GameCanvas.sprites[14].frameHeight(0) / 2 << 10)
					, 18
					, 54
					, 1));
			cam.target = original;
			original.target = cam;
			cam.sprite = new Limb(GameCanvas.sprites[18]);
			cam.sprite.setAnimation((short)1);
			cam.pathX = new int[30];
			cam.pathY = new int[30];
			cam.pathIndex = 0;
			for (int i = 0; i < 30; i++) {
				cam.pathX[i] = original.pathX[i];
				cam.pathY[i] = original.pathY[i] + (2 << 16);
			}
			cam.state[1] = 1;
			cam.state[2] = 0;
			Actor.cameraTarget = cam;
			PlayerShip.homeTarget = original;
			break;
		case 118:
			if (state[3] != -1) {
				break;
			}
			state[3] = 1;
			Enemy actor;
			(actor = new Enemy(Stage.worldWidth / 2
					, Stage.cameraY + ((GameCanvas.screenHeight + 128) << 10)
					, 19
					, 100)).state[6] = 120;
			actor.state[1] = 15;
			actor.state[5] = 6144;
			actor.state[8] = 100;
			actor.state[9] = 1024;
			// The central enemy's health slots state[2] and state[3] come from the trigger's
			// state[4]; the two wing enemies start 48 px to either side and one frame height
			// lower.
			actor.state[2] = state[4];
			actor.state[3] = state[4];
			actor.setAction(13);
			actor.state[10] = 98304;
			actor.sprite = new Limb(GameCanvas.sprites[17]);
			actor.sprite.setAnimation((short)1);
			Stage.addObject(actor);
			Enemy wing1;
			(wing1 = new Enemy(Stage.worldWidth / 2 - (3 << 14)
					, Stage.cameraY + ((GameCanvas.screenHeight + 128
							+ GameCanvas.sprites[19].frameHeight(10, 0)) << 10)
					, 43
					, 101)).state[6] = 120;
			wing1.state[1] = 23;
			wing1.state[5] = 6144;
			wing1.state[8] = 110;
			wing1.state[9] = 1024;
			wing1.state[2] = 100;
			wing1.state[3] = 100;
			wing1.setAction(13);
			wing1.state[10] = 98304 + (GameCanvas.sprites[19].frameHeight(
					10, 0) << 10);
			wing1.sprite = new Limb(GameCanvas.sprites[17]);
			wing1.sprite.setAnimation((short)1);
			Enemy wing2;
			(wing2 = new Enemy(Stage.worldWidth / 2 + (3 << 14)
					, Stage.cameraY + ((GameCanvas.screenHeight + 128
							+ GameCanvas.sprites[19].frameHeight(10, 0)) << 10)
					, 43
					, 101)).state[6] = 120;
			wing2.state[1] = 23;
			wing2.state[5] = 6144;
			wing2.state[8] = 110;
			wing2.state[9] = 1024;
			wing2.state[2] = 100;
			wing2.state[3] = 100;
			wing2.setAction(13);
			wing2.state[10] = 98304 + (GameCanvas.sprites[19].frameHeight(
					10, 0) << 10);
			wing2.sprite = new Limb(GameCanvas.sprites[17]);
			wing2.sprite.setAnimation((short)0x1);
			Stage.addObject(wing1);
			Stage.addObject(wing2);
			break;
		case 119:
			// Wakes the first state[4] children, which must not exceed the number of children:
			// enemies get state[4] = 1 and spawners state[0] = 1.
			for (int i = state[4] - 1; i >= 0; i--) {
				switch (children[i].kind) {
				default:
					break;
				case 50:
					children[i].state[4] = 1;
					break;
				case 55:
				case 56:
					children[i].state[0] = 1;
					break;
				}
			}

			break;
		case 120:
			// Facing right starts a cutscene; facing left in a boss stage sets the cooldown to 8
			// instead.
			if (PlayerShip.facingRight) {
				cutscene = true;
				PlayerShip.dismissWingmen();
			} else if (Stage.bossStage) {
				Stage.cooldown = 8;
			}
			modeSwitchPending = true;
			Stage.cameraTimerRight = 0;
			if (PlayerShip.facingRight) {
				Sound.queueSound(8214, 1);
			} else {
				Sound.queueSound(8215, 1);
			}
			break;
		case 121:
			if (state[3] != -1) {
				break;
			}
			// Wakes every kind 100 trigger below this one before setting levelStarting, since that
			// flag then blocks kind 100 activation.
			for (int i = Stage.objectCount - 1; i >= 0; i--) {
				Actor trigger;
				if ((trigger = Stage.objects[i]) != null && 100 == trigger.kind && 
						trigger.posY > posY) {
					trigger.activate();
				}
			}

			state[3] = 1;
			Stage.levelStarting = true;
			Stage.cameraTimer = state[5];
			Stage.cameraTimerLeft = state[4];
			break;
		case 101:
		default:
			break;
		}
	}

	/**
	 * A kind 100 trigger whose script has started drives runStageScript every tick; the other
	 * triggers only check their range while the player is below the camera top.
	 */
	private void updateTrigger() {
		if (kind == 100 && state[0] > 0) {
			runStageScript();
			return;
		}
		int[] bounds = getBounds();
		if (player.posY > Stage.cameraY) {
			switch (kind) {
			default:
				// Default kinds (100, 116, 117) fire while the player's y lies within the box's
				// vertical span.
				if (player.posY < bounds[1] || player.posY > bounds[3]) {
					flags &= 0xfffff7ff;
					return;
				}
				break;
			case 101:
			case 102:
			case 103:
			case 104:
			case 107:
			case 109:
			case 119:
			case 121:
				// Kind 109 starts the cutscene as soon as the camera comes within 48 px (3 << 14)
				// of its box, before the box itself is reached.
				if (109 == kind
						&& Stage.cameraY + (GameCanvas.screenHeight << 10) >= bounds[1] + (3 << 14)
						&& Stage.cameraY <= bounds[3] + (3 << 14)) {
					cutscene = true;
				}
				if (Stage.cameraY + (GameCanvas.screenHeight << 10) < bounds[1]
						|| Stage.cameraY > bounds[3]) {
					flags &= 0xfffff7ff;
					return;
				}
				break;
			case 106:
			case 118:
			case 120:
				// These fire once the player is at or above the box bottom and stay active after
				// that; kind 106 with state[4] == 1 also fires once it is more than 16 px below
				// the camera top.
				if (bounds[3] < player.posY
						&& (flags & 0x800) == 0
						&& !(106 == kind
								&& 1 == state[4]
								&& posY > Stage.cameraY + (1 << 14))) {
					flags &= 0xfffff7ff;
					return;
				}
				break;
			case 108:
				// Kind 108 fires while the player still has health and the escape target is absent
				// or at or above the trigger.
				if (PlayerShip.health > 0
						&& (PlayerShip.escapeTarget == null || PlayerShip.escapeTarget.posY <= posY)) {
					break;
				}
				flags &= 0xfffff7ff;
				return;
			}
			activate();
		}
	}

	/**
	 * Starts a script: resets the player unless in game mode 6, puts the trigger into phase 1, and
	 * freezes every collidable actor.
	 */
	private void startStage() {
		if (6 != Stage.gameMode) {
			player.state[0] = 0;
			if (PlayerShip.mode == 0) {
				player.setAnimation(0);
			}
			player.leftLeg.setAnimation((short)16);
			player.rightLeg.setAnimation((short)16);
			player.placeTurret();
		}
		state[0] = 1;
		tickCount = 0;
		currentStage = state[3];
		stageOwner = this;
		hasFocusTarget = false;
		focusTarget = null;
		int i = 0;
		Actor actor;
		for (; i < Stage.objectCount; i++) {
			if ((actor = Stage.objects[i]).canCollide()) {
				actor.flags |= 0x200;
			}
		}

		// Actors in the pending slots are frozen as well, except the player.
		for (int k = 0; k < Stage.pendingCount; k++) {
			if ((actor = Stage.activeSlots[k]).canCollide() && actor != player) {
				actor.flags |= 0x200;
			}
		}

		// The player stays free only while a scroll is pending.
		if (!Stage.scrollPending) {
			player.flags |= 0x200;
		}
	}

	final void runStageScript() {
		// The loop repeats only through the continue in phase 1, so phase 2 starts in the same
		// tick; every other path returns after one phase.
		while (true) {
			switch (this.state[0]) {
			default:
				break;
			case 1:
				tickCount++;
				// Phase 1 waits 9 ticks, or none when state[4] is 0.
				if (this.state[4] == 0 || tickCount >= 9) {
					this.state[0] = 2;
					stepIndex = -1;
					GameCanvas.scriptPaused = false;
					// run the first script step in the same tick
					continue;
				}
				break;
			case 2:
				// When stepIndex reaches the stage's step count, phase 3 starts with tickCount
				// preset to (screenHeight / 2 - 48) / 5.
				if (++stepIndex >= stageCounts[currentStage]) {
					this.state[0] = 3;
					tickCount = ((GameCanvas.screenHeight / 2) - 48) / 5;
					return;
				}
				for (int eventIndex = 0; eventIndex < stageEvents[currentStage].length; eventIndex++) {
					int[] stageEvent;
					if ((stageEvent = stageEvents[currentStage][eventIndex])[1] != stepIndex) {
						continue;
					}
					int[][] events = stageEvents[currentStage];
					// bit 0: previous event of the same type, bit 1: next one (type 4 events skipped)
					int sameTypeBits = 0;
					int prev = eventIndex - 1;
					do {
						if (prev < 0) {
							break;
						}
						if (events[prev][0] != 4) {
							if (events[prev][0] == events[eventIndex][0]) {
								sameTypeBits |= 0x1;
							}
							break;
						}
						prev--;
					} while (true);
					int next = eventIndex + 1;
					do {
						if (next >= events.length) {
							break;
						}
						if (events[next][0] != 4) {
							if (events[next][0] == events[eventIndex][0]) {
								sameTypeBits |= 0x2;
							}
							break;
						}
						next++;
					} while (true);
					Actor actor = findById(stageEvent[3]);
					switch (stageEvent[0]) {
					case 0:
						// Camera pan centres the screen on the event point; a duration of 0 jumps
						// there, otherwise the step is the distance divided by the ticks, so 100
						// px in 10 ticks gives 10240 per tick.
						int pointX = eventX[currentStage][stageEvent[4]]
								- (GameCanvas.screenWidth >> 1 << 10);
						int pointY = eventY[currentStage][stageEvent[4]]
								- (GameCanvas.screenHeight >> 1 << 10);
						panTicks = stageEvent[5];
						if (panTicks == 0) {
							Stage.cameraX = pointX;
							Stage.cameraY = pointY;
							panTicks = 0;
						} else if (panTicks != 0) {
							panStepX = (pointX - Stage.cameraX) / panTicks;
							panStepY = (pointY - Stage.cameraY) / panTicks;
						}
						break;
					case 2:
						if (actor != null) {
							pointX = eventX[currentStage][stageEvent[4]];
							pointY = eventY[currentStage][stageEvent[4]];
							int duration;
							// A duration of 0 moves the actor at once; otherwise only its
							// waitTimer is set and it is unfrozen and unhidden, with its position
							// left unchanged here.
							if ((duration = stageEvent[5]) == 0) {
								actor.posX = pointX;
								actor.posY = pointY;
								actor.waitTimer = 1;
							} else {
								actor.waitTimer = duration;
								actor.flags &= 0xfffffdff;
								actor.flags &= 0xfffffeff;
							}
						}
						break;
					case 3:
						if (actor != null) {
							actor.setAnimation(stageEvent[5]);
							// Clears bit 0x4000 and sets it again from event argument [2], then
							// unfreezes and unhides the actor.
							actor.flags &= 0xffffbfff;
							actor.flags |= (stageEvent[2] << 14);
							actor.flags &= 0xfffffdff;
							actor.flags &= 0xfffffeff;
						}
						break;
					case 1:
						int focusId;
						// A uid of -1 clears the focus; otherwise the focus actor and its offset
						// come from the event.
						if ((focusId = stageEvent[3]) != -1) {
							focusTarget = findById(focusId);
							hasFocusTarget = true;
							focusX = stageEvent[4];
							focusY = stageEvent[5];
						} else {
							focusTarget = null;
							hasFocusTarget = false;
						}
						break;
					case 4:
						if (actor != null) {
							if (actor.kind == 0) {
								// The ship's mode is reset to -1 first so setMode applies even
								// when it equals the current mode; enemies get state[0] = -1
								// before setAction for the same reason.
								PlayerShip.mode = -1;
								((PlayerShip)actor).setMode(stageEvent[5]);
							} else if (actor.kind == 50) {
								actor.state[0] = -1;
								((Enemy)actor).setAction(stageEvent[5]);
							} else {
								actor.state[0] = stageEvent[5];
							}
							actor.flags &= 0xfffffdff;
						}
						break;
					case 5:
						shakeTicks = stageEvent[5];
						shakeX = stageEvent[2];
						shakeY = stageEvent[3];
						break;
					case 10:
						GameCanvas.enterMission(stageEvent[2], stageEvent[3], sameTypeBits);
						break;
					case 7:
						Stage.removeObject(actor);
						break;
					case 9:
						// Replaces the horizontal mirror bit with the bits of event argument [5].
						actor.flags &= 0xfffffffe;
						actor.flags |= stageEvent[5];
						break;
					}
				}

				break;
			case 3:
				tickCount++;
				// With screenHeight 320, tickCount starts at 22 and the phase ends when it passes
				// 32, eleven ticks later; state[4] == 0 ends it at once.
				if (this.state[4] == 0 || tickCount > (GameCanvas.screenHeight / 2) / 5) {
					this.state[0] = 4;
				}
				if (pathIndex != lastPathIndex && lastPathIndex > 0) {
					player.posX = 0;
					player.posY = 0;
					pathIndex = lastPathIndex;
				}
				break;
			case 4:
				// Phase 4 unfreezes every object, activates the stage's follow-up trigger, clears
				// the script and removes this trigger.
				for (int i = 0; i < Stage.objectCount; i++) {
					Actor actor;
					if ((actor = Stage.objects[i]) != null) {
						actor.flags &= 0xfffffdff;
					}
				}

				if (stageTargets [currentStage] != 0xff) {
					(findById(stageTargets [currentStage])).activate();
				}
				currentStage = -1;
				this.dead = true;
				stageOwner = null;
				break;
			case 5:
				// Phase 5 counts up to 1 + (screenHeight / 2 - 48) / 12, then moves to phase 3
				// with tickCount -1.
				if (++tickCount > 1 + (GameCanvas.screenHeight / 2 - 48) / 12) {
					this.state[0] = 3;
					tickCount = -1;
					return;
				}
				break;
			}
			return;
		}
	}

	/**
	 * Moves a rising kind 70 actor up by state[2] per tick until it reaches height state[3] or
	 * tile 1, then plays the frame set 35 explosion and dies when it ends.
	 */
	private void updateRise() {
		switch (state[0]) {
		default:
			break;
		case 0:
			posY -= state[2];
			if (posY <= state[3] || 1 == Stage.tileAt(posX >> 10, posY >> 10)) {
				state[0] = 1;
				spriteSet = 35;
				setAnimation(3);
				frameIndex = 0;
				if (Stage.dropImpactSound) {
					Sound.queueSound(8217, 1);
				}
			}
			break;
		case 1:
			if (isAnimFinished()) {
				dead = true;
			}
			break;
		}
	}

	/**
	 * Homing projectile: explodes on contact, may switch its target to a nearby shield, steers in
	 * 15 degree steps, then moves along its heading.
	 */
	private void updateChase() {
		if (1 == state[0]) {
			if (isAnimFinished()) {
				dead = true;
			}
			return;
		}
		// Projectiles from large owners also explode on tile 1.
		if ( ((Enemy)owner).isLargeType() 
				&& 1 == Stage.tileAt(posX >> 10, posY >> 10)) {
			state[0] = 1;
			spriteSet = 35;
			setAnimation(1);
			frameIndex = 0;
			frameIndex = 0;
			frameTick = 0;
			animDone = false;
			advanceFrame();
			return;
		}

		Actor best;
		int bestDist;
		if (target != null) {
			// Hitting the ship or a wingman deals 4 damage before the projectile switches to the
			// explosion.
			if (target.hitsPoint(posX, posY)) {
				switch (target.kind) {
				default:
					break;
				case 0:
					PlayerShip.takeDamage(4);
					break;
				case 1:
					((PlayerShip)target).damageWingman(4);
					break;
				}
				state[0] = 1;
				spriteSet = 35;
				setAnimation(1);
				frameIndex = 0;
				frameIndex = 0;
				frameTick = 0;
				animDone = false;
				advanceFrame();
				return;
			}
			if (15 != target.kind) {
				if (Stage.shieldCount > 0) {
					best = null;
					bestDist = 0;
					// Picks a shield in state 0 whose animation is within its first 80 percent and
					// which lies within a Manhattan distance of 160 px (163840); state[5] records
					// the quadrant of the shield the projectile approaches from.
					for (int i = 0; i < Stage.shieldCount; i++) {
						if (0 == Stage.shieldObjects[i].state[0] && Stage.shieldObjects[i].frameIndex < 4 * GameCanvas.sprites[Stage.shieldObjects[i].spriteSet].frameCounts[Stage.shieldObjects[i].frame] / 5 && ((Stage.shieldObjects[i].posX - posX > 0 ? Stage.shieldObjects[i].posX
								- posX
								: -(Stage.shieldObjects[i].posX - posX))
								+ (Stage.shieldObjects[i].posY - posY > 0 ? Stage.shieldObjects[i].posY
										- posY
										: -(Stage.shieldObjects[i].posY - posY))) < 163840 && (best == null || bestDist > ((posX - Stage.shieldObjects[i].posX) + (posY - Stage.shieldObjects[i].posY)))) {
							bestDist = ((posX - Stage.shieldObjects[i].posX) + (posY - Stage.shieldObjects[i].posY));
							best = Stage.shieldObjects[i];
						}
					}

					if (best != null) {
						target = best;
						int[] targetBounds = target.getBounds();
						if (posY > (targetBounds[1] + targetBounds[3]) / 2) {
							if (posX > (targetBounds[0] + targetBounds[2]) / 2) {
								state[5] = 3;
							} else {
								state[5] = 2;
							}
						} else {
							if (posX > (targetBounds[0] + targetBounds[2]) / 2) {
								state[5] = 1;
							} else {
								state[5] = 0;
							}
						}
					}
				}
			} else if (1 == target.state[0]) {
				// When the shield being followed finishes, the target is dropped, and the
				// projectile explodes if it is already inside another shield.
				Actor finished = target;
				target = null;
				for (int i = 0; i < Stage.shieldCount; i++) {
					if (finished == Stage.shieldObjects[i]) {
						continue;
					}
					if (Stage.shieldObjects[i].hitsPoint(posX, posY)) {
						state[0] = 1;
						spriteSet = 35;
						setAnimation(1);
						frameIndex = 0;
						frameIndex = 0;
						frameTick = 0;
						animDone = false;
						advanceFrame();
						return;
					}
				}

			}
		}
		int i2;
		if (target == player && 1 == PlayerShip.mode) {
			target = null;
		}
		if (!isOnScreen()) {
			dead = true;
		}
		if (target != null
				&& (target == player || 8 != target.state[0])) {
			// Steering happens once every 7 ticks (the delay reloads to 6); shield targets are
			// steered every tick, and a projectile at or below its target skips steering unless it
			// is pattern 5 or the game is in mode 6.
			if (retargetDelay > 0 && 15 != target.kind) {
				retargetDelay--;
			} else if (posY >= target.posY
					&& !(5 == state[1] || 6 == Stage.gameMode)) {
				retargetDelay = 6;
			} else {
				retargetDelay = 6;
				if (15 == target.kind) {
					Actor shield = target;
					Actor self = this;
					int bounds[];
					if (self.posY > ((bounds = shield.getBounds())[1] + bounds[3]) / 2) {
						if (self.posX > ((bounds[0] + bounds[2]) / 2)) {
							// Aims at the point three quarters of the way toward the shield's
							// corner on the projectile's side, e.g. (3 * right + left) / 4.
							i2 = GameCanvas.angleOf(((3 * bounds[2]) + bounds[0]) / 4 - self.posX >> 10,
									((3 * bounds[3]) + bounds[1]) / 4 - self.posY >> 10);
						} else {
							i2 = GameCanvas.angleOf(((3 * bounds[0]) + bounds[2]) / 4 - self.posX >> 10,
									((3 * bounds[1]) + bounds[3]) / 4 - self.posY >> 10);
						}
					} else {
						if (self.posX > ((bounds[0] + bounds[2]) / 2)) {
							i2 = GameCanvas.angleOf(((3 * bounds[2]) + bounds[0]) / 4 - self.posX >> 10,
									((3 * bounds[3]) + bounds[1]) / 4 - self.posY >> 10);
						} else {
							i2 = GameCanvas.angleOf(((3 * bounds[0]) + bounds[2]) / 4 - self.posX >> 10,
									((3 * bounds[1]) + bounds[3]) / 4 - self.posY >> 10);
						}
					}
				} else {
					int bounds2[];
					i2 = GameCanvas.angleOf(((bounds2 = target.getBounds())[0] + bounds2[2]) / 2 - posX >> 10,
							((bounds2[1] + bounds2[3]) / 2) - posY >> 10);
				}
				// round to 15 degree steps and turn at most one step towards the target
				if (i2 % 15 > 7) {
					i2 = (i2 + 15) % 360;
				}
				i2 /= 15;
				i2 *= 15;
				if (((i2 - state[4] > 0 ? i2 - state[4]
						: -(i2 - state[4])) > 15) && ((i2 - state[4] > 0 ? i2 - state[4]
						: -(i2 - state[4])) < 345)) {
					if ((i2 - state[4] > 0 ? i2 - state[4]
							: -(i2 - state[4])) <= 180) {
						if (i2 > state[4]) {
							if (i2 - state[4] <= 45) {
								state[4] = (state[4] + 15) % 360;
							}
						} else if (state[4] - i2 <= 45) {
							state[4] = (state[4] - 15 + 360) % 360;
						}
					} else if (i2 > state[4] && (state[4] + 360) - i2 <= 45) {
						state[4] = (state[4] - 15 + 360) % 360;
					} else if ((i2 + 360) - state[4] <= 45) {
						state[4] = (state[4] + 15) % 360;
					}
				} else {
					state[4] = i2;
				}
				// The animation index is heading / 15, one of 24 directions.
				setAnimation(state[4] / 15);
			}
		}
		// Moves by sinDeg and cosDeg of the heading times the speed state[2], divided by 1000.
		int stepX = GameCanvas.sinDeg(state[4]) * state[2] / 1000;
		i2 = GameCanvas.cosDeg(state[4]) * state[2] / 1000;
		posX += stepX;
		posY += i2;
	}

	/**
	 * Patrolling projectile: aims straight at a target that is more than one sprite height above
	 * it, drops the target once the projectile is no longer below it or the target is dying, and
	 * waits then restarts in states 2 and 3.
	 */
	private void updatePatrol() {
		if (1 == state[0]) {
			if (isAnimFinished()) {
				dead = true;
			}
			return;
		}
		if (!isOnScreen()) {
			dead = true;
		}
		switch (state[0]) {
		case 0:
			int moveX;
			int moveY;
			// state[3] counts ticks in state 0; state 2 counts it back down before the restart
			// animation.
			state[3]++;
			if (target != null
					&& (posY < target.posY
							|| target.state[0] == 1 || target.state[0] == 2 || target.state[0] == 33)) {
				target = null;
			}
			if (target != null
					&& posY - (GameCanvas.sprites[8].heights[1] << 10) > target.posY) {
				state[4] = GameCanvas.angleOf(target.posX - posX >> 10,
						target.posY - posY >> 10) % 360;
				setAnimation(state[4] / 15);
			}
			moveX = GameCanvas.sinDeg(state[4]) * state[2] / 1000;
			moveY = GameCanvas.cosDeg(state[4]) * state[2] / 1000;
			posX += moveX;
			posY += moveY;
			break;
		case 2:
			state[3]--;
			state[4] = 270;
			posY = posY;
			if (state[3] < 0) {
				state[0] = 3;
				setAnimation(29);
				return;
			}
			break;
		case 3:
			if (isAnimFinished()) {
				state[0] = 0;
				setAnimation(18);
				state[4] = 270;
			}
			break;
		}
	}

	/**
	 * Shifts trail row 0 one place toward index 0 and writes a new head at indices 8 and 9 from
	 * part 2 of the current frame plus the current step.
	 */
	private void updateTrail() {
		if (trailX == null || trailY == null) {
			return;
		}
		if (state[0] != 0) {
			return;
		}
		for (int i = 1; i < 9; i++) {
			trailX[0][i - 1] = trailX[0][i];
			trailY[0][i - 1] = trailY[0][i];
		}

		short frameId = GameCanvas.sprites[8].frameIndices[frame][frameIndex];
		int drawFlags = flags ^ GameCanvas.sprites[8].flipFlags[frame][frameIndex];
		short module = GameCanvas.sprites[8].partLists[frameId][2];
		int offX = GameCanvas.sprites[8].getPartX(module, frameId, 2, drawFlags);
		int offY = GameCanvas.sprites[8].getPartY(module, frameId, 2, 0, drawFlags);
		trailX[0][8] = (posX >> 10) + offX
				+ GameCanvas.sprites[8].stepX[frame][frameIndex];
		trailY[0][8] = (posY >> 10) + offY
				+ GameCanvas.sprites[8].stepY[frame][frameIndex];
		trailX[0][9] = trailX[0][8]
				+ GameCanvas.sprites[8].stepX[frame][frameIndex];
		trailY[0][9] = trailY[0][8]
				+ GameCanvas.sprites[8].stepY[frame][frameIndex];
	}

	/**
	 * Lock-on reticle: parks 64 px (65536) above the player without a target, picks a target among
	 * the bonus objects, and counts a lock-on delay.
	 */
	private void updateFollow() {
		Actor previousTarget = target;
		// The target is dropped when it is closer than about 42.7 px (43690) above the player, the
		// reticle is out of view, or a small enemy is ahead and the target is pattern 22 or 24.
		if (target == null
				|| player.posY - target.posY < 43690
				|| !isInView()
				|| Enemy.smallEnemyAhead
				&& (22 == target.state[1] || 24 == target.state[1])) {
			posX = player.posX;
			posY = player.posY - 65536;
			retargetDelay--;
			target = null;
		} else {
			if (retargetDelay > 0) {
				retargetDelay--;
			}
		}
		if (retargetDelay <= 0) {
			retargetDelay = 1;
			if (target == null && PlayerShip.facingRight) {
				int bestDist = 100000;
				int bestIndex = -1;
				Actor[] candidates = Stage.bonusObjects;
				int count = Stage.bonusCount;
				for (int i = 0; i < count; i++) {
					// Skips candidates not fully on screen (pattern 28 is allowed while its top
					// part is below the camera top), large types, dying actors and pattern 12.
					if (candidates[i] == null
							|| (!candidates[i].isFullyInView() 
									&& (
											28 != candidates[i].state[1] 
													|| candidates[i].posY + (GameCanvas.sprites[candidates[i].spriteSet].frameHeight(candidates[i].frame, candidates[i].frameIndex) << 10 << 2) / 6 <= Stage.cameraY))

							|| ((Enemy)candidates[i]).isLargeType()
							|| candidates[i].state[0] == 1
							|| candidates[i].state[0] == 33
							|| candidates[i].state[1] == 12) {
						continue;
					}
					int distance = player.posY - candidates[i].posY >> 10;

					// Prefers the nearest candidate above the player, replaces a pattern 22 or 24
					// choice with any other pattern, and ignores anything within 64 px.
					if (-1 == bestIndex
							|| distance < bestDist
							|| (24 == candidates[bestIndex].state[1] || 22 == candidates[bestIndex].state[1])
							&& (22 != candidates[i].state[1] && 24 != candidates[i].state[1])) {
						if (distance > 64) {
							bestDist = distance;
							bestIndex = i;
						}
					}
				}

				if (bestIndex != -1) {
					target = candidates[bestIndex];
				}
			}
			if (PlayerShip.facingRight) {
				if (previousTarget == null && target != null) {
					if (!Stage.bossStage || (Stage.cooldown & 0x2) != 0) {
						Sound.queueSound(8211, 1);
					}
				}
			}
		}
		if (target != null
				&& (target.state[0] == 1
						|| target.state[0] == 33 || target.state[0] == 2)) {
			target = null;
			retargetDelay = 0;
		}
		if (target != null) {
			int targetBounds[];
			targetBounds = target.getBounds();
			posX = (targetBounds[0] + targetBounds[2]) / 2;
			posY = (targetBounds[1] + targetBounds[3]) / 2;
			// A new target restarts the lock-on countdown at 8; state[0] becomes 1 when it reaches
			// 0.
			if (target != previousTarget) {
				state[0] = 0;
				state[1] = 8;
			}
			switch (state[0]) {
			case 0:
				state[1]--;
				if (0 == state[1]) {
					state[0] = 1;
				}
				break;
			default:
				break;
			}
		}
	}

	private void renderTarget(Graphics gfx) {
		if (target == null) {
			return;
		}
		int screenX = posX - Stage.cameraX >> 10;
		int screenY = posY - Stage.cameraY >> 10;
		// During lock-on the four corner brackets sit state[1] * min(state[1], 5) px from the
		// centre: 40 px at 8 and 9 px at 3, closing in as the count drops.
		if (state[1] > 0) {
			GameCanvas.sprites[33].drawFrame(gfx, 0, 
					screenX - ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, screenY - ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, 0);

			GameCanvas.sprites[33].drawFrame(gfx, 1, 
					screenX + ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, screenY - ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, 0);

			GameCanvas.sprites[33].drawFrame(gfx, 3, 
					screenX - ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, screenY + ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, 0);

			GameCanvas.sprites[33].drawFrame(gfx, 2, 
					screenX + ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, screenY + ((state[1] * (5 >= state[1] ? 5 : state[1])) << 4) / 16 
					, 0);
		} else if (Stage.frameCounter % 10 > 5) {
			GameCanvas.sprites[33].drawFrame(gfx, 4, screenX, screenY, 0);
		} else {
			GameCanvas.sprites[33].drawFrame(gfx, 5, screenX, screenY, 0);
		}
	}

	/**
	 * Moves the kind 60 pair through phases in state[1]: 1 descends, 2 rises, 0 follows the path,
	 * 3 regroups, and 4 flies off; the lead (state[0] == 0) sets phases on both partners.
	 */
	private void updateMovement() {
		if (state[1] == 1) {
			Stage.finalStage = false;
			posY += 1024;
			// Descends 1 px per tick until 16 px below the camera top, then switches both actors
			// to phase 2.
			if (state[0] == 0
					&& posY > Stage.cameraY + (16 << 10)) {
				state[1] = 2;
				target.state[1] = 2;
				return;
			}
		} else if (state[1] == 2) {
			posY -= 1024;
			// The tethered actor holds 128 px below its partner; once there both enter phase 0 and
			// the final stage flag is set.
			if (state[0] == 1
					&& posY < target.posY + (2 << 16)) {
				posY += 2048;
				return;
			}
			if (state[0] == 1
					&& posY >= target.posY + (2 << 16)) {
				state[1] = 0;
				target.state[1] = 0;
				Stage.finalStage = true;
				return;
			}
		} else if (state[1] == 3) {
			Stage.finalStage = false;
			posY -= 1024;
			if (state[0] == 0) {
				switch (frame) {
				case 6:
					setAnimation(4);
					break;
				case 7:
					setAnimation(5);
					break;
				default:
					if (isAnimFinished()) {
						setAnimation(0);
					}
					break;
				}
			}
			// The tethered actor closes in 2 px per tick vertically and horizontally until within
			// half a frame height of its partner, then both enter phase 4.
			if (state[0] == 1
					&& posY > target.posY + ((GameCanvas.sprites[14].heights[0] / 2) << 10)) {
				posY -= 2048;
				if (posX > target.posX + 2048) {
					posX -= 2048;
					return;
				}
				if (posX < target.posX - 2048) {
					posX += 2048;
					return;
				}
			} else if (state[0] == 1
					&& posY <= target.posY + ((GameCanvas.sprites[14].heights[0] / 2) << 10) + 2) {
				state[1] = 4;
				target.state[1] = 4;
				return;
			}
		} else if (state[1] == 0) {
			posY -= 1024;
			if (state[0] == 1 && state[2] != 1) {
				sprite.setAnimation((short)1);
				sprite.update();
			}
			// While holding the player (state[2] == 1) the tethered actor follows the player's x
			// and lets go once it is more than 32 px from its partner.
			if (state[0] == 1 && state[2] == 1) {
				posX = player.posX;
				if ((((posX - target.posX) > 0 ? posX - target.posX
						: -(posX - target.posX)) >> 10) > 32) {
					state[2] = 0;
				}
			}
			if (state[0] == 0 || (state[0] == 1 && state[2] == 0)) {
				if (pathIndex != -1) {

					int pointX = pathX[pathIndex];
					int pointY = pathY[pathIndex];
					// Moving up 1 px per tick, the actor advances to the next waypoint once it is
					// above the current one; the last waypoint sets pathIndex to -1.
					if (posY < pointY) {
						if (pathIndex < pathY.length - 1) {
							pathIndex++;
						} else {
							pathIndex = -1;
						}
					}
					// Moves 1 px per tick toward the waypoint's x without overshooting; the lead
					// plays turn animations, and the tethered actor also moves toward its
					// partner's x offset 1 px toward the waypoint.
					if (posX < pointX) {
						if (state[0] == 0) {
							switch (frame) {
							case 0:
							case 5:
								setAnimation(3);
								break;
							case 4:
								if (isAnimFinished()) {
									setAnimation(0);
								}
								break;
							case 3:
								if (isAnimFinished()) {
									setAnimation(7);
								}
								break;
							case 6:
								setAnimation(4);
								break;
							}
						}
						posX += 1024;
						if (state[0] == 1) {
							int aimX;
							aimX = target.posX;
							if (aimX > pointX) {
								aimX -= (1 << 10);
							} else if (aimX < pointX) {
								aimX += (1 << 10);
							}
							if (posX > aimX) {
								posX -= (1 << 10);
								if (posX < aimX) {
									posX = aimX;
								}
							} else if (posX < aimX) {
								posX += (1 << 10);
								if (posX > aimX) {
									posX = aimX;
								}
							}
						}
						if (posX > pointX) {
							posX = pointX;
						}
					} else if (posX > pointX) {
						if (state[0] == 0) {
							switch (frame) {
							case 0:
							case 4:
								setAnimation(2);
								break;
							case 5:
								if (isAnimFinished()) {
									setAnimation(0);
								}
								break;
							case 2:
								if (isAnimFinished()) {
									setAnimation(6);
								}
								break;
							case 7:
								setAnimation(5);
								break;
							}
						}
						posX -= 1024;
						if (state[0] == 1) {
							int aimX;
							aimX = target.posX;
							if (aimX > pointX) {
								aimX -= 1024;
							} else if (aimX < pointX) {
								aimX += 1024;
							}
							if (posX > aimX) {
								posX -= 1024;
								if (posX < aimX) {
									posX = aimX;
								}
							} else if (posX < aimX) {
								posX += 1024;
								if (posX > aimX) {
									posX = aimX;
								}
							}
						}
						if (posX < pointX) {
							posX = pointX;
						}
					} else if (state[0] == 0) {
						switch (frame) {
						case 6:
							setAnimation(4);
							break;
						case 7:
							setAnimation(5);
							break;
						default:
							if (isAnimFinished()) {
								setAnimation(0);
							}
							break;
						}
					}
				} else if (state[0] == 0) {
					switch (frame) {
					case 6:
						setAnimation(4);
						break;
					case 7:
						setAnimation(5);
						break;
					default:
						if (isAnimFinished()) {
							setAnimation(0);
						}
						break;
					}
				}
			}
		} else if (state[1] == 4) {
			// Flies up 2 px per tick and dies one screen height above the camera, clearing the
			// ship's homing target.
			posY -= 2048;
			if (posY < Stage.cameraY - (GameCanvas.screenHeight << 10)) {
				dead = true;
				PlayerShip.homeTarget = null;
				return;
			}
		}
	}

	/**
	 * Bomb of kind 2: rises 10 px per tick and drops three rising kind 70 actors each tick it is
	 * above state[1] plus a quarter of the view height.
	 */
	private void spawnDrops() {
		int width = GameCanvas.sprites[1].widths[0] << 10;
		posY -= 10240;
		// Masking with 0xfffffc00 rounds the quarter view height down to whole pixels; each volley
		// takes 3 from state[2], so a value of 5 gives volleys at 5 and 2 and then stops.
		if (posY < state[1] + (Stage.viewHeight / 4 & 0xfffffc00) && state[2] > 0) {
			Actor actor;
			(actor = new Actor(70, posX, posY, 8, 4, 2)).setAnimation(27);
			Stage.addObject(actor);
			actor.state[0] = 0;
			actor.state[3] = posY - (Stage.viewHeight / 4 & 0xfffffc00);
			actor.state[2] = 5120;
			(actor = new Actor(70, posX - width / 3, posY, 8, 4, 2)).setAnimation(27);
			Stage.addObject(actor);
			actor.state[0] = 0;
			actor.state[3] = posY - (Stage.viewHeight / 4 & 0xfffffc00);
			actor.state[2] = 5120;
			(actor = new Actor(70, posX + width / 3, posY, 8, 4, 2)).setAnimation(27);
			Stage.addObject(actor);
			actor.state[0] = 0;
			actor.state[3] = posY - (Stage.viewHeight / 4 & 0xfffffc00);
			actor.state[2] = 5120;
			state[2] -= 3;
			PlayerShip.shotCooldown = 10;
			// Releasing a volley also ends the shared active bomb and sets the ship's shot
			// cooldown to 10.
			if (activeBomb != null) {
				activeBomb.dead = true;
				activeBomb = null;
			}
		}
		// The bomb dies once it rises above the top of the world.
		if (posY < 0) {
			dead = true;
		}
	}
}
