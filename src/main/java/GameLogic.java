/*
 * Static helpers that work on the shared actor tables in Actor and on small int arrays used as
 * state records. New actors enter through addUnit, which puts them in the first free slot of a
 * 40-entry queue and appends them to actorsByIndex; the spawn, effect and blast helpers build an
 * Actor, fill in its aiParams and then call it. Ten-int state records are filled from
 * Actor.SHOT_TABLE and then changed by tryAttack, updateCooldowns and resetUnitState. findPath
 * runs an A* search and stores a tile route in Actor.foundPath, which takePath hands out once and
 * stepAlongSegment walks in fixed-point steps.
 */
import javax.microedition.lcdui.Graphics;

final class GameLogic {
	/**
	 * Maps a type code to the length of a new zeroed array, and any unlisted code gives an empty
	 * array. For example, type 30 gives 17 slots and type 59 gives 2.
	 */
	public static int[] createUnitSlots(int type) {
		int slots;
		switch (type) {
		case 30:
			slots = 17;
			break;
		case 44:
			slots = 6;
			break;
		case 47:
			slots = 6;
			break;
		case 22:
			slots = 7;
			break;
		case 33:
			slots = 7;
			break;
		case 37:
			slots = 5;
			break;
		case 60:
			slots = 5;
			break;
		case 41:
			slots = 4;
			break;
		case 25:
			slots = 3;
			break;
		case 40:
			slots = 3;
			break;
		case 43:
			slots = 3;
			break;
		case 49:
			slots = 2;
			break;
		case 59:
			slots = 2;
			break;
		default:
			slots = 0;
			break;
		}
		return new int[slots];
	}

	public static void hitUnitsInArea(int[] hitPoint, int radius, int unused, int damage, int mask) {
		// Only actors without flag 16384 and with a non-negative timer are offered the hit, and
		// each one gets the fixed value 5120 as its third argument.
		for (int i = 0; i < Actor.actorCount; ++i) {
			final Actor other = Actor.actorsByIndex[i];
			if (other != null && (other.flags & 16384) == 0 && other.timer >= 0) {
				other.checkHit(hitPoint, radius, 5120, damage, mask);
			}
		}
	}

	public static void setupUnitView(int[] fields, Actor unit) {
		// Bits 6 and 7 of fields[0] (mask 192) pick one of four entries: rot >> 6 turns 0, 64, 128
		// and 192 into 0 to 3.
		int rot = fields[0] & 192;
		int idx = GameState.softKeyLayout[0][rot >> 6];
		int speed = fields[1];
		// When fields[4] is zero the speed is forced to 4, so a rot of 64 or 128 then gives a
		// facingCount of 2.
		if (fields[4] == 0) {
			speed = 4;
		}
		SpriteLogic.applyAction(idx, unit);
		if (rot == 64 || rot == 128) {
			unit.facingCount = (byte) (speed / 2);
			unit.animPhase = 4;
			unit.setSprite(idx, true);
		}
		// Rot 128 gets the same setup as 64 and also adds a separate actor at the unit's position.
		if (rot == 128) {
			addUnit(new Actor(1, 160, unit.position, (byte) 21));
		}
	}

	public static void stopUnit(Actor unit) {
		// A unit whose stats[2] is zero is finished with a blast and deactivated instead of being
		// reset. spawnUnit stores its param argument in that same field.
		if (unit.stats[2] == 0) {
			completeUnit(unit);
			return ;
		}
		unit.hasAltMode = false;
		unit.aiState = 1;
		unit.stats[0] = 0;
		// The frame shown is the one held in stats[4], which spawnUnit's mode 1 fills from src[1].
		unit.setFrame(unit.stats[4]);
		for (int i = 0; i < Actor.actorCount; ++i) {
			final Actor other = Actor.actorsByIndex[i];
			if (other != null && other.aiType == 100) {
				FixedMath.isWithin(unit.position, other.position, 4096);
			}
		}
	}

	public static void completeUnit(Actor unit) {
		int blastType = 0;
		// The collision mask chooses the blast type: 0 gives 3, 1 or 3 gives 1, and every other
		// mask gives 2.
		switch (unit.collisionMask) {
		case 0:
			blastType = 3;
			break;
		case 1:
		case 3:
			blastType = 1;
			break;
		case 4:
			blastType = 2;
			break;
		case 127:
			blastType = 2;
			break;
		default:
			blastType = 2;
			break;
		}
		// An id of -1 makes spawnBlastWithRadius use its default animation 24. The damage comes
		// from SHOT_TABLE row 2, column 1.
		spawnBlast(unit.position, -1, Actor.SHOT_TABLE[2][1], blastType);
		unit.deactivate();
	}

	public static void lobProjectileAt(int[] start, int[] end, int team, int group, int subtype, int range, int damage, int effect) {
		final int[] delta = FixedMath.minus2(end, start);
		final int len = FixedMath.length2(delta);
		int angle;
		int speed;
		// A distance above 65280 clamps to the end values of both ranges, a 30 degree angle and
		// speed 12800.
		if (len > 65280) {
			angle = 30;
			speed = 12800;
		} else {
			// Inside the clamp, the launch angle falls linearly from 90 to 30 degrees and the speed
			// rises from 7680 to 12800. For example, len 32640 gives 60 and 10240.
			angle = 90 - len * 60 / 65280;
			speed = 7680 + len * 5120 / 65280;
		}
		ActorLogic.launchProjectile(start, delta, angle, speed, team, subtype, range, damage, effect);
	}

	public static int spawnUnit(int[] src, int mode, Actor parent, int kind, int param) {
		final Actor actor = new Actor(16, kind, src, (byte) 37);
		// The actor is added before the mode is handled, so the return value is its queue slot, or
		// -1 when all 40 slots are taken.
		int slot = addUnit(actor);
		switch (mode) {
		case 0:
			FixedMath.copy2(actor.position, src);
			break;
		case 1:
			// In mode 1 the actor is linked to parent, and src is kept in stats[3] and stats[4]
			// instead of becoming its position.
			actor.linkedActor = parent;
			actor.stats[3] = src[0];
			actor.stats[4] = src[1];
			break;
		default:
			break;
		}
		actor.zOffset = 25600;
		actor.stats[0] = mode;
		actor.stats[2] = param;
		return slot;
	}

	public static void spawnAtPoint(int[] center) {
		final int[] region = new int[4];
		final int[] pos = new int[2];
		// The candidate point lies within 16384 of center on x but only within 4096 on y. A tile
		// with bit 32 set cancels the spawn.
		pos[0] = center[0] + GameState.randomRange(-16384, 16384);
		pos[1] = center[1] + GameState.randomRange(-4096, 4096);
		if ((GameScreens.getTileIndex(pos) & 32) != 0) {
			return ;
		}
		// skip the spawn if it lands near a unit of group 0 or 1
		for (int idx = 0; idx < Actor.actorCount; ++idx) {
			if (Actor.actorsByIndex[idx].spriteId == 0 || Actor.actorsByIndex[idx].spriteId == 1) {
				// The box reaches 16384 to each side of the actor, so any point inside that square
				// around an actor with sprite id 0 or 1 cancels the spawn.
				region[0] = Actor.actorsByIndex[idx].position[0] - 16384;
				region[1] = Actor.actorsByIndex[idx].position[1] - 16384;
				region[2] = Actor.actorsByIndex[idx].position[0] + 16384;
				region[3] = Actor.actorsByIndex[idx].position[1] + 16384;
				if (containsPoint(pos, region)) {
					return ;
				}
			}
		}
		final int offset = GameState.randomRange(0, 0);
		final Actor child = new Actor(18, 10, pos, (byte) 40);
		child.stats[1] = offset;
		child.stats[2] = 0;
		addUnit(child);
	}

	static Actor spawnAt(int kind, int x, int y) {
		// kind indexes DROP_FRAMES to choose the animation, and aiParams holds a single value of
		// 1.
		final Actor drop = new Actor(4, Actor.DROP_FRAMES[kind], x, y, (byte) 0, (byte) 25);
		drop.aiParams = new int[1];
		drop.aiParams[0] = 1;
		addUnit(drop);
		// aiState is set after addUnit has called activate(), so the actor returns with -3.
		drop.aiState = -3;
		return drop;
	}

	static void clearWorld() {
		// clearInstance runs while PlayerActor.instance is still set, and the static actor tables
		// are nulled afterwards.
		PlayerActor.clearInstance();
		Actor.actorsByIndex = null;
		Actor.pendingActors = null;
		Actor.spawnQueue = null;
		Actor.actors = null;
		PlayerActor.instance = null;
		Actor.actorCache = null;
		Actor.hudImage = null;
	}

	public static int addUnit(Actor unit) {
		// The queue is created on first use and holds at most 40 actors.
		if (Actor.spawnQueue == null) {
			Actor.spawnQueue = new Actor[40];
		}
		// A first-fit scan. actorId is the negated slot, so slot 0 gives 0 and slot 5 gives -5.
		// actorsByIndex must already exist and have room, because each success appends one entry
		// there.
		for (int idx = 0; idx < 40; ++idx) {
			if (Actor.spawnQueue[idx] == null) {
				Actor.spawnQueue[idx] = unit;
				unit.actorId = -idx;
				unit.needsUpdate = true;
				unit.activate();
				Actor.actorsByIndex[Actor.actorCount++] = unit;
				return idx;
			}
		}
		return -1;
	}

	static int originOf(Actor unit) {
		// Matches by identity in actorsByIndex and returns the list index, or -1 when the actor is
		// not there.
		for (int idx = 0; idx < Actor.actorCount; ++idx) {
			if (Actor.actorsByIndex[idx] == unit) {
				return idx;
			}
		}
		return -1;
	}

	static boolean isUnitActive(int id) {
		// A negative id, such as the -1 addUnit returns when full, counts as inactive. Any other
		// id indexes Actor.actors, and a present actor counts only while its timer is nonzero.
		if (id < 0) {
			return false;
		}
		if (Actor.actors[id] != null && Actor.actors[id].timer != 0) {
			return true;
		}
		return false;
	}

	static boolean isUnitFlagged(int id) {
		if (id < 0) {
			return false;
		}
		if (Actor.actors[id] != null && Actor.actors[id].needsUpdate) {
			return true;
		}
		return false;
	}

	public static void activateUnit(int id) {
		// Setting needsUpdate before activate() makes a repeated call return early, so a unit is
		// activated only once until that flag is cleared.
		if (id < 0 || Actor.actors[id] == null || Actor.actors[id].timer == 0 || Actor.actors[id].needsUpdate) {
			return ;
		}
		Actor.actors[id].needsUpdate = true;
		Actor.actors[id].activate();
	}

	static void deactivateUnit(int id) {
		if (id < 0 || Actor.actors[id] == null) {
			return ;
		}
		Actor.actors[id].deactivate();
	}

	static Sprite getSprite(int id) {
		if (id < 0) {
			return null;
		}
		return GameState.sprites[id];
	}

	static void drawSprite(int id, Graphics g, int anim, int x, int y, int anchor) {
		// The frame is the global frameCounter modulo the animation's frame count, so every sprite
		// that plays the same animation loops in step. A missing sprite draws nothing.
		final Sprite s = GameState.sprites[id];
		if (s != null) {
			s.drawAFrame(g, anim, GameState.frameCounter % s.getAFrameCount(anim), x, y, anchor, 0, 0);
		}
	}

	public static final boolean isPathClear(int[] src, int[] query, int idx) {
		// Copies src into a three-element point raised to height 5632. An idx of 2 returns true
		// before any line-of-sight test.
		final int[] lifted = new int[3];
		FixedMath.copy2(lifted, src);
		lifted[2] = 5632;
		if (idx == 2) {
			return true;
		}
		FixedMath.minus3(query, lifted);
		return GameScreens.hasLineOfSight(lifted, query, 2);
	}

	// Cheap approximation of the euclidean distance without a square root.
	public static int estimateDistance(int x0, int y0, int x1, int y1) {
		int dx = x0 - x1;
		int dy = y0 - y1;
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		// The longer axis is added to shorter² × 110 / longer / 256. For example, dx 768 and dy
		// 1024 give 1024 + 247 = 1271, against the exact 1280. The product shorter² × 110 stays
		// within int only while the shorter difference is below about 4418.
		if (dy >= dx) {
			if (dy == 0) {
				return 0;
			}
			return dy + (dx * dx * 110 / dy >> 8);
		}
		if (dx == 0) {
			return 0;
		}
		return dx + (dy * dy * 110 / dx >> 8);
	}

	static boolean rectsOverlap(int[] box1, int[] box2) {
		// Boxes are [minX, minY, maxX, maxY] with inclusive edges, so boxes that only touch count
		// as overlapping.
		if (box1[0] > box2[2]) {
			return false;
		}
		if (box1[2] < box2[0]) {
			return false;
		}
		if (box1[1] > box2[3]) {
			return false;
		}
		if (box1[3] < box2[1]) {
			return false;
		}
		return true;
	}

	static boolean containsPoint(int[] point, int[] box) {
		return pointInRect(point[0], point[1], box);
	}

	static boolean pointInRect(int x, int y, int[] box) {
		// Every edge is inclusive, so a point on the border is inside.
		if (x < box[0]) {
			return false;
		}
		if (x > box[2]) {
			return false;
		}
		if (y < box[1]) {
			return false;
		}
		if (y > box[3]) {
			return false;
		}
		return true;
	}

	static void createEffect(int id, int kind, int len, int x, int y, int variant) {
		final Actor actor = new Actor(16, kind, x, y, (byte) 0, (byte) 0);
		actor.spriteVariant = variant;
		actor.setFlags(64);
		// A negative len leaves aiParams as the constructor set it. Otherwise aiParams becomes {1,
		// len}.
		if (len >= 0) {
			actor.aiParams = new int[2];
			actor.aiParams[0] = 1;
			actor.aiParams[1] = len;
		}
		actor.zOffset = 25600;
		addUnit(actor);
	}

	static Actor createTimedUnit(int id, int anim, int x, int y, int duration, int variant) {
		final Actor unit = new Actor(16, anim, x, y, (byte) 0, (byte) 0);
		unit.velocity[0] = 0;
		unit.velocity[1] = 0;
		unit.spriteVariant = variant;
		// The unit starts on the last frame of its animation, with zero velocity.
		unit.animIndex = unit.sprite.getAFrameCount(anim) - 1;
		unit.setFlags(64);
		if (duration > 0) {
			unit.aiParams = new int[2];
			unit.aiParams[0] = 0;
			unit.aiParams[1] = duration;
		}
		// Flag 16 is added only while the player is not under cover.
		if (!GameState.playerUnderCover) {
			unit.setFlags(16);
		}
		addUnit(unit);
		return unit;
	}

	public static void spawnBlast(int[] pos, int id, int damage, int blastType) {
		spawnBlastWithRadius(pos, id, damage, blastType, -1);
	}

	public static void spawnBlastWithRadius(int[] pos, int id, int damage, int blastType, int radius) {
		final Actor blast;
		int anim;
		// An id of -1 picks animation 24 and sound 10, and any other id is the animation itself
		// with sound 13. Sound plays only when pos lies in the active rectangle.
		if (id == -1) {
			anim = 24;
			if (Actor.isPointInActiveRect(pos)) {
				GameState.playNow(10);
			}
		} else {
			anim = id;
			if (Actor.isPointInActiveRect(pos)) {
				GameState.playNow(13);
			}
		}
		blast = new Actor(23, anim, pos[0], pos[1], (byte) 0, (byte) 24);
		// aiParams holds damage, blast type and radius in that order, and spawnBlast passes -1 for
		// the radius.
		blast.aiParams = new int[3];
		blast.aiParams[0] = damage;
		blast.aiParams[1] = blastType;
		blast.aiParams[2] = radius;
		addUnit(blast);
		// The effect starts even if addUnit found no free slot.
		FixedMath.startEffect(5);
	}

	public static int[] createUnitState(int id) {
		// Layout: [0] the SHOT_TABLE row, [1] and [2] taken from table columns 2 and 3, [3] and
		// [4] empty flags, [5] cooldown, [6] refill counter, [7] a value from 0 to 100. Slots 8
		// and 9 stay zero.
		final int[] fields = new int[10];
		fields[0] = id;
		loadUnitStats(fields);
		return fields;
	}

	public static int getUnitStat(int[] fields, int i) {
		final int id = fields[0];
		return Actor.SHOT_TABLE[id][i];
	}

	public static void loadUnitStats(int[] fields) {
		final int id = fields[0];
		fields[1] = Actor.SHOT_TABLE[id][2];
		fields[2] = Actor.SHOT_TABLE[id][3];
		fields[3] = 0;
		fields[4] = 0;
		fields[5] = 0;
		fields[6] = 0;
		fields[7] = 0;
	}

	public static boolean addProgress(int[] src, int amount) {
		if (src == null) {
			return false;
		}
		// Both amounts rise together and are capped at table columns 2 and 3, and both empty flags
		// are cleared.
		src[1] += amount;
		src[2] += amount;
		if (src[1] > getUnitStat(src, 2)) {
			src[1] = getUnitStat(src, 2);
		}
		if (src[2] > getUnitStat(src, 3)) {
			src[2] = getUnitStat(src, 3);
		}
		src[4] = 0;
		src[3] = 0;
		return true;
	}

	public static void reduceProgress(int[] fields, int amount) {
		// A negative amount empties both amounts and sets both flags. Otherwise, for example,
		// [1]=5, [2]=20 and amount 8 give [1]=0 with flag [3] set and [2]=12.
		if (amount < 0) {
			fields[1] = 0;
			fields[2] = 0;
			fields[3] = 1;
			fields[4] = 1;
			return ;
		}
		fields[1] -= amount;
		fields[2] -= amount;
		if (fields[1] < 0) {
			fields[1] = 0;
		}
		if (fields[2] < 0) {
			fields[2] = 0;
		}
		if (fields[1] == 0) {
			fields[3] = 1;
		}
		if (fields[2] == 0) {
			fields[4] = 1;
		}
	}

	public static void updateCooldowns(int[] fields) {
		// The cooldown drops by 1 per call and [7] by 10, with [7] stopping at 0. When isLanded
		// holds, a refill is also attempted.
		if (fields[5] > 0) {
			--fields[5];
		}
		if (fields[7] > 0) {
			fields[7] -= 10;
			if (fields[7] < 0) {
				fields[7] = 0;
			}
		}
		if (ActorLogic.isLanded(fields)) {
			resetUnitState(fields);
		}
	}

	public static boolean canAttack(int[] state) {
		if (ActorLogic.isLanded(state)) {
			return false;
		}
		if (state[5] > 0) {
			return false;
		}
		if (ActorLogic.isIdle(state)) {
			return true;
		}
		return false;
	}

	public static boolean tryAttack(int[] state) {
		if (state == null) {
			return false;
		}
		// A [2] of -1 skips the empty-flag checks here and the cost deduction below. A set flag
		// [4] blocks firing, while a set flag [3] starts a refill attempt.
		if (state[2] != -1) {
			if (state[4] == 1) {
				return false;
			}
			if (state[3] == 1) {
				resetUnitState(state);
				return false;
			}
		}
		final int id = state[0];
		// While on cooldown the call only ticks it down and reports no shot.
		if (state[5] > 0) {
			updateCooldowns(state);
			return false;
		}
		// Firing resets the cooldown from table column 0 and raises [7] by 30 up to 100, so 80
		// becomes 100.
		state[5] = Actor.SHOT_TABLE[id][0];
		if (state[7] < 100) {
			state[7] += 30;
			if (state[7] > 100) {
				state[7] = 100;
			}
		}
		if (state[2] == -1) {
			return true;
		}
		// The cost in table column 5 comes off both amounts, and any amount that reaches zero is
		// clamped and flagged.
		final int cost = Actor.SHOT_TABLE[id][5];
		state[1] -= cost;
		state[2] -= cost;
		if (state[1] <= 0) {
			state[3] = 1;
			state[1] = 0;
		}
		if (state[2] <= 0) {
			state[4] = 1;
			state[2] = 0;
		}
		return true;
	}

	public static boolean resetUnitState(int[] state) {
		// With flag [4] set no refill happens. Otherwise [6] counts up to table column 6 first, so
		// a column value of 3 makes three calls return false and the fourth refill.
		if (state[4] == 1) {
			return false;
		}
		final int id = state[0];
		if (state[6] < Actor.SHOT_TABLE[id][6]) {
			++state[6];
			return false;
		}
		// [1] refills to the smaller of [2] and table column 2, and the counter, flag [3] and [7]
		// are cleared.
		if (state[2] < Actor.SHOT_TABLE[id][2]) {
			state[1] = state[2];
		} else {
			state[1] = Actor.SHOT_TABLE[id][2];
		}
		state[3] = 0;
		state[6] = 0;
		state[7] = 0;
		return true;
	}

	public static int[] createBarState(int progress, int rate, int[] source, int color) {
		final int[] state;
		// Without a source the state is just {progress, rate}. With one, a 4096-square box is
		// centred above the source and shifted by 8 into pixel units, 16 by 16. For example, a
		// source spanning x 0 to 8192 with top 10240 gives x 8 and y 21.
		if (source == null) {
			state = new int[2];
		} else {
			state = new int[7];
			state[6] = color;
			state[4] = 4096;
			state[5] = 4096;
			state[2] = (source[0] + source[2]) / 2 - state[4] / 2;
			state[3] = source[1] - state[5] - 768;
			state[2] >>= 8;
			state[3] >>= 8;
			state[4] >>= 8;
			state[5] >>= 8;
		}
		state[0] = progress;
		state[1] = rate;
		return state;
	}

	public static void advanceProgress(int[] fields) {
		// Progress moves by the rate and is held between 0 and 25600.
		fields[0] += fields[1];
		if (fields[0] > 25600) {
			fields[0] = 25600;
			return ;
		}
		if (fields[0] < 0) {
			fields[0] = 0;
		}
	}

	public static boolean isComplete(int[] fields) {
		// The sign of the rate sets the direction, and a rate of zero counts as rising toward
		// 25600.
		if (fields[1] >= 0) {
			if (fields[0] >= 25600) {
				return true;
			}
			return false;
		} else {
			if (fields[0] <= 0) {
				return true;
			}
			return false;
		}
	}

	public static void drawProgressArc(int[] state, Graphics g, int x, int y) {
		int dx = 0;
		int dy = 0;
		// Needs the seven-int form from createBarState with a source.
		if (state == null) {
			return ;
		}
		dx = state[2] - x;
		dy = state[3] - y;
		g.setColor(state[6]);
		// The sweep is progress × 360 / 25600 degrees, so 12800 draws a half circle. The arc is
		// inset 2 pixels and shrunk by 3, and sprite 40 is drawn at the box centre.
		g.fillArc(dx + 2, dy + 2, state[4] - 3, state[5] - 3, 0, state[0] * 360 / 25600);
		GameState.sprites[40].drawAFrame(g, 0, 0, dx + state[4] / 2, dy + state[5] / 2, 0, 0, 0);
	}

	public static void initTables() {
		// Resets the mark bytes, a quarter of searchGrid starting at mapStride, to -128. Each
		// search moves the marks up by 2, so older marks go stale without a clear. Restarting at
		// -126 once closedMark reaches 125 keeps them in byte range.
		final int len = Actor.searchGrid.length / 4;
		for (int idx = 0; idx < len; ++idx) {
			Actor.searchGrid[Actor.mapStride + idx] = -128;
		}
		Actor.closedMark = -126;
		Actor.openMark = -127;
	}

	private static void siftUp(int idx, short[] heap, short[] keys) {
		// The heap is 1-based and holds node numbers ordered by keys, smallest first. An entry
		// rises while its key is not greater than its parent's.
		int parent = 0;
		int current = 0;
		for (current = idx; current != 1; current = parent) {
			if (keys[heap[current]] > keys[heap[current / 2]]) {
				break;
			}
			final short val = heap[current / 2];
			heap[current / 2] = heap[current];
			heap[current] = val;
			parent = current / 2;
		}
	}

	private static short stepCost(int dx, int dy, int sx, int sy) {
		short delta = 0;
		// A diagonal step costs 14 and a straight step 10, added to the cost already stored for
		// the tile being left.
		if (Math.abs(dx - sx) == 1 && Math.abs(dy - sy) == 1) {
			delta = 14;
		} else {
			delta = 10;
		}
		return (short) (Actor.readTileShort(sx, sy, Actor.searchGrid, Actor.tileRows) + delta);
	}

	// A* search over a 16x16 tile window around the start tile.
	// Returns 1 when a path was stored, 2 when none was found, 3 when start and goal share a tile.
	public static int findPath(int[] start, int[] goal) {
		// Positions are shifted right by 8 and then divided by cameraX and cameraY to get tile
		// indices.
		final int fromX = start[0] >> 8;
		final int fromY = start[1] >> 8;
		final int toX = goal[0] >> 8;
		final int toY = goal[1] >> 8;
		short nodeCount = 0;
		final short sx = (short) (fromX / Actor.cameraX);
		final short sy = (short) (fromY / Actor.cameraY);
		final int ex = toX / Actor.cameraX;
		final int ey = toY / Actor.cameraY;
		if (sx == ex && sy == ey) {
			return 3;
		}
		if (!ActorLogic.isWalkable(sx, sy)) {
			return 2;
		}
		if (!ActorLogic.isWalkable(ex, ey)) {
			return 2;
		}
		if (Actor.closedMark >= 125) {
			initTables();
		} else {
			Actor.openMark = (Actor.closedMark += 2) - 1;
		}
		// The window reaches 8 tiles on each side of the start, so a goal outside it fails at
		// once.
		Actor.originX = sx - 8;
		Actor.originY = sy - 8;
		if (ex < Actor.originX || ex >= Actor.originX + 16 || ey < Actor.originY || ey >= Actor.originY + 16) {
			return 2;
		}
		// The start tile gets a path cost of 0 and becomes node 1, the only heap entry.
		ActorLogic.setTileShort(sx, sy, (short) 0, Actor.searchGrid, Actor.tileRows);
		int openCount = 1;
		Actor.openHeap[1] = 1;
		Actor.nodeX[1] = sx;
		Actor.nodeY[1] = sy;
		int result;
		while (true) {
			if (openCount == 0) {
				result = 2;
				break;
			}
			final short curX = Actor.nodeX[Actor.openHeap[1]];
			final short curY = Actor.nodeY[Actor.openHeap[1]];
			// The heap top is marked closed before it is removed.
			ActorLogic.setTileByte(curX, curY, (byte) Actor.closedMark, Actor.searchGrid, Actor.mapStride);
			// pop the cheapest node off the heap
			final short[] heap = Actor.openHeap;
			final short[] keys = Actor.nodeScore;
			--openCount;
			// The last entry moves to the root and sinks. Because the comparison is >=, it moves
			// below children with an equal score.
			heap[1] = heap[openCount + 1];
			int smallest = 1;
			while (true) {
				final int node = smallest;
				if (node * 2 + 1 <= openCount) {
					if (keys[heap[node]] >= keys[heap[node * 2]]) {
						smallest = node * 2;
					}
					if (keys[heap[smallest]] >= keys[heap[node * 2 + 1]]) {
						smallest = node * 2 + 1;
					}
				} else if (node * 2 <= openCount && keys[heap[node]] >= keys[heap[node * 2]]) {
					smallest = node * 2;
				}
				if (node == smallest) {
					break;
				}
				final short swap = heap[node];
				heap[node] = heap[smallest];
				heap[smallest] = swap;
			}
			for (int ny = curY - 1; ny <= curY + 1; ++ny) {
				for (int nx = curX - 1; nx <= curX + 1; ++nx) {
					// Skips the window border, the map edges (mapWidth and killCount), closed
					// tiles and unwalkable tiles. The current tile is closed, so it skips itself.
					if (nx != Actor.originX - 1 && ny != Actor.originY - 1 && nx != Actor.originX + 16 && ny != Actor.originY + 16 && nx != -1 && ny != -1 && nx != Actor.mapWidth && ny != Actor.killCount && Actor.readTileByte(nx, ny, Actor.searchGrid, Actor.mapStride) != Actor.closedMark && ActorLogic.isWalkable(nx, ny)) {
						int ok = 1;
						// diagonal moves may not cut a blocked corner
						if (nx == curX - 1) {
							if (ny == curY - 1) {
								if (!ActorLogic.isWalkable(curX - 1, curY) || !ActorLogic.isWalkable(curX, curY - 1)) {
									ok = 0;
								}
							} else if (ny == curY + 1 && (!ActorLogic.isWalkable(curX, curY + 1) || !ActorLogic.isWalkable(curX - 1, curY))) {
								ok = 0;
							}
						} else if (nx == curX + 1) {
							if (ny == curY - 1) {
								if (!ActorLogic.isWalkable(curX, curY - 1) || !ActorLogic.isWalkable(curX + 1, curY)) {
									ok = 0;
								}
							} else if (ny == curY + 1 && (!ActorLogic.isWalkable(curX + 1, curY) || !ActorLogic.isWalkable(curX, curY + 1))) {
								ok = 0;
							}
						}
						if (ok != 0) {
							if (Actor.readTileByte(nx, ny, Actor.searchGrid, Actor.mapStride) != Actor.openMark) {
								// A new node stops the search once 202 nodes exist. Its score is
								// the step cost plus 10 times the Manhattan distance to the goal,
								// so a tile 3 and 2 tiles away adds 50. Its parent coordinates go
								// in the layers at offsets 0 and tileCols.
								if (++nodeCount >= 202) {
									return 2;
								}
								final int slot = openCount + 1;
								Actor.openHeap[slot] = nodeCount;
								Actor.nodeX[nodeCount] = (short) nx;
								Actor.nodeY[nodeCount] = (short) ny;
								ActorLogic.setTileShort(nx, ny, stepCost(nx, ny, curX, curY), Actor.searchGrid, Actor.tileRows);
								Actor.tileExtra[Actor.openHeap[slot]] = (short) (10 * (Math.abs(nx - ex) + Math.abs(ny - ey)));
								Actor.nodeScore[Actor.openHeap[slot]] = (short) (Actor.readTileShort(nx, ny, Actor.searchGrid, Actor.tileRows) + Actor.tileExtra[Actor.openHeap[slot]]);
								ActorLogic.setTileShort(nx, ny, curX, Actor.searchGrid, 0);
								ActorLogic.setTileShort(nx, ny, curY, Actor.searchGrid, Actor.tileCols);
								siftUp(slot, Actor.openHeap, Actor.nodeScore);
								++openCount;
								ActorLogic.setTileByte(nx, ny, (byte) Actor.openMark, Actor.searchGrid, Actor.mapStride);
							} else {
								// An open tile reached more cheaply through the current tile takes
								// it as parent. The tile is then found by a linear heap scan and
								// sifted up with its new score.
								final short cost;
								if ((cost = stepCost(nx, ny, curX, curY)) < Actor.readTileShort(nx, ny, Actor.searchGrid, Actor.tileRows)) {
									ActorLogic.setTileShort(nx, ny, curX, Actor.searchGrid, 0);
									ActorLogic.setTileShort(nx, ny, curY, Actor.searchGrid, Actor.tileCols);
									ActorLogic.setTileShort(nx, ny, cost, Actor.searchGrid, Actor.tileRows);
									for (int pos = 1; pos <= openCount; ++pos) {
										if (Actor.nodeX[Actor.openHeap[pos]] == nx && Actor.nodeY[Actor.openHeap[pos]] == ny) {
											Actor.nodeScore[Actor.openHeap[pos]] = (short) (Actor.readTileShort(nx, ny, Actor.searchGrid, Actor.tileRows) + Actor.tileExtra[Actor.openHeap[pos]]);
											siftUp(pos, Actor.openHeap, Actor.nodeScore);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
			// The search succeeds as soon as the goal is opened, before it would be expanded.
			if (Actor.readTileByte(ex, ey, Actor.searchGrid, Actor.mapStride) == Actor.openMark) {
				result = 1;
				break;
			}
		}
		if (result == 1) {
			// The first parent walk counts the steps and the second fills the array from the back,
			// so the route runs from the tile after the start to the goal. For example, start
			// (0,0) and goal (2,0) through (1,0) give [1,0,2,0].
			short cx = (short) ex;
			short cy = (short) ey;
			int size = 0;
			do {
				final short px = Actor.readTileShort(cx, cy, Actor.searchGrid, 0);
				cy = Actor.readTileShort(cx, cy, Actor.searchGrid, Actor.tileCols);
				cx = px;
				++size;
			} while (cx != sx || cy != sy);
			final int[] route = new int[size << 1];
			short tx = (short) ex;
			short ty = (short) ey;
			int idx = size << 1;
			short px;
			do {
				idx -= 2;
				route[idx] = tx;
				route[idx + 1] = ty;
				px = Actor.readTileShort(tx, ty, Actor.searchGrid, 0);
				ty = Actor.readTileShort(tx, ty, Actor.searchGrid, Actor.tileCols);
				tx = px;
			} while (px != sx || ty != sy);
			Actor.foundPath = route;
		}
		return result;
	}

	public static int[] takePath() {
		// The route is handed out once, so a second call returns null until findPath succeeds
		// again.
		final int[] route = Actor.foundPath;
		Actor.foundPath = null;
		return route;
	}

	private static int getPathX(int[] route, int idx) {
		if (idx <= route.length / 2) {
			return route[idx * 2 + 0];
		}
		return -1;
	}

	private static int getPathY(int[] route, int idx) {
		if (idx <= route.length / 2) {
			return route[idx * 2 + 1];
		}
		return -1;
	}

	public static void initSegment(int[] state, int[] start, int[] end) {
		// Segment -1 is the piece from the exact start point to the first route tile.
		state[0] = -1;
		state[1] = 0;
		state[2] = 0;
		state[3] = start[0];
		state[4] = start[1];
		state[5] = end[0];
		state[6] = end[1];
	}

	/**
	 * The state array is laid out as [0] segment, [1] distance already covered on it, [2] call
	 * counter, [3..4] start, [5..6] end. Returns -1 when there is no route or it is already
	 * finished, 1 on reaching the end, and 0 otherwise, with the position in outPos.
	 */
	public static int stepAlongSegment(int[] route, int step, int[] state, int[] outPos) {
		if (route == null) {
			return -1;
		}
		final int size = route.length / 2;
		int idx = state[0];
		int cursor = state[1];
		if (idx >= size) {
			return -1;
		}
		int delta = step;
		int total = 0;
		final int[] seg0 = new int[2];
		final int[] seg1 = new int[2];
		final int[] segLen = new int[2];
		final int[] along = new int[2];
		// state[2] counts calls only, and this method never reads it.
		++state[2];
		while (true) {
			if (idx == -1) {
				seg0[0] = state[3];
				seg0[1] = state[4];
			} else {
				// Tiles are 4096 units wide, and adding 2048 puts the point at the tile centre, so
				// tile 3 maps to 14336.
				seg0[0] = (getPathX(route, idx) << 12) + 2048;
				seg0[1] = (getPathY(route, idx) << 12) + 2048;
			}
			// The last segment ends at the exact end point rather than at the centre of the last
			// tile.
			if (idx == size - 1) {
				seg1[0] = state[5];
				seg1[1] = state[6];
			} else {
				seg1[0] = (getPathX(route, idx + 1) << 12) + 2048;
				seg1[1] = (getPathY(route, idx + 1) << 12) + 2048;
			}
			FixedMath.subtract2(seg1, seg0, segLen);
			total = FixedMath.length2(segLen);
			// Whatever the step leaves past a segment carries into the next. For example, cursor
			// 1000 on a 4096 segment with step 5000 moves on with delta 1904 and cursor 0.
			if (delta + cursor <= total) {
				break;
			}
			++idx;
			if (idx == size) {
				outPos[0] = state[5];
				outPos[1] = state[6];
				return 1;
			}
			delta = delta - total + cursor;
			cursor = 0;
		}
		// The point is scaled along the segment, and state[1] stores its measured length for the
		// next call, which can differ slightly from delta + cursor through rounding.
		along[0] = segLen[0] * (delta + cursor) / total;
		along[1] = segLen[1] * (delta + cursor) / total;
		state[1] = FixedMath.length2(along);
		state[0] = idx;
		FixedMath.add2(seg0, along, outPos);
		return 0;
	}
}
