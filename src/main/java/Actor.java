/*
 * Each Actor is one game object. It holds a position and velocity in fixed point, sprite animation
 * state, and a small per-type program picked by aiType, which takes its arguments from aiParams
 * and keeps scratch values in stats. Each frame, update() runs updateAI for the type-specific
 * logic, then advanceAnim, then advance, which moves the actor through tryMove or tickVelocity and
 * refreshes bounds through updateSpritePos. Every constructor fills the buffers, picks a sprite
 * frame, builds stats through loadFrames and snapshots itself through saveState, so reset can
 * restore that state later. activate runs once per unit after loading and sets collision masks and
 * per-type state. deactivate ends the actor, or restores it when flag 8 is set. The static arrays
 * actors and actorsByIndex and the static player are shared by all instances.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor
{
	/**
	 * position and velocity have three slots, and index 2 is height, as applyGravity shows. bounds
	 * holds left, top, right, bottom, as updateSpritePos fills it. Every constructor calls this
	 * first, so later code writes into these arrays without null checks.
	 */
	private void initBuffers()
	{
		position = new int[3];
		homePosition = new int[3];
		velocity = new int[3];
		bounds = new int[4];
	}

	/**
	 * stats comes from GameLogic.createUnitSlots(aiType), so aiType must already be set when this
	 * runs. reset calls it again, which rebuilds stats and throws away any children the actor
	 * held.
	 */
	public void loadFrames()
	{
		stats = GameLogic.createUnitSlots( aiType );
		countChildren();
	}

	// how many child actors this actor type keeps
	protected void countChildren()
	{
		int count;

		// Type 59 needs two slots because updateAI follows children[1]. Type 60 needs one because
		// it may track children[0].
		switch( aiType )
		{
			case 59:
				count = 2;
				break;

			case 60:
				count = 1;
				break;

			default:
				count = 0;
				break;
		}
		children = new Actor[ count ];
	}

	public void advance()
	{
		// Listed types either add velocity without any collision test (tickVelocity) or move
		// themselves inside updateAI. Every other type goes through tryMove. Bounds are refreshed
		// afterwards in all cases.
		switch( aiType )
		{
			case 0:
			case 30:
			case 40:
			case 41:
			case 43:
				tickVelocity();
				break;

			case 22:
			case 24:
			case 44:
			case 47:
			case 51:
			case 52:
			case 53:
			case 59:
			case 60:
				break;

			case 50:
			{
				// This is the tens digit of aiParams[1]. For example 12 gives 1, so the actor
				// passes through walls, while 2 gives 0 and it collides normally. updateAI and
				// canInteractWith test the same digit.
				if( aiParams[ 1 ] / 10 > 0 )
				{
					tickVelocity();
					break;
				}
				tryMove();
			}
			break;

			default:
				tryMove();
				break;
		}

		updateSpritePos();
	}

	public void onTrigger( int index, int offset[] )
	{
		// tryMove calls this with the index of the actor it touched and a push-out offset. By
		// default the actor takes the offset and loses its planar velocity. Type 60 moves only
		// when the touched actor has aiType 107, and it keeps its velocity in every case.
		boolean handled;
		switch( aiType )
		{
			case 60:
			{
				if( actorsByIndex[ index ].aiType == 107 )
				{
					FixedMath.add2( position, offset, position );
					ActorLogic.resetPosition( this );
				}
				handled = true;
			}
			break;

			default:
				handled = false;
				break;
		}
		if( handled )
		{
			return;
		}
		FixedMath.add2( position, offset, position );
		FixedMath.clear2( velocity );
		updateSpritePos();
	}

	/**
	 * Moves by the given offset, not by velocity, then stops planar motion. tryMove passes the
	 * last free step of its sweep here.
	 */
	public void applyVelocity( int offset[] )
	{
		FixedMath.add2( position, offset, position );
		FixedMath.clear2( velocity );
		updateSpritePos();
	}

	// moves by the velocity, stopping at blocked tiles or other actors
	public final void tryMove()
	{
		// A standing actor returns before the actor-overlap test, so it never reaches onTrigger
		// from here.
		if( velocity[ 0 ] == 0 && velocity[ 1 ] == 0 )
		{
			return;
		}

		int stepBack[] = new int[2];
		int pushOut[] = new int[2];
		int hitActor[] = new int[1];

		// The actor-overlap query runs before the tile sweep. A true result is treated as contact:
		// hitActor[0] gets an index into actorsByIndex and pushOut gets the offset used to
		// separate the two actors.
		boolean hitsActor = SpriteLogic.findNearestHit( hitActor, pushOut, false, 0, 0, 0, 1, this );

		boolean blocked = false;
		boolean skipTileCheck;

		switch( aiType )
		{
			case 1:
				// Type 1 skips the tile sweep when FixedMath.hasFlag(8) holds. Type 60 always
				// skips it, so map edges and tiles never stop it here and only actors do.
				skipTileCheck = FixedMath.hasFlag( 8 );
				break;

			case 60:
				skipTileCheck = true;
				break;

			default:
				skipTileCheck = false;
				break;
		}

		if( !skipTileCheck )
		{
			int rect[] = getHitRect();
			int moved[] = new int[4];
			int prevMoved[] = new int[4];
			int tiles[] = new int[4];
			int prevTiles[] = new int[4];
			int tileDiff[] = new int[4];
			int step[] = new int[2];
			int pathLength = FixedMath.length2( velocity );
			// The sweep takes one sample per 256 units of path plus one. For example, a velocity
			// of length 1000 gives 1000 >> 8 = 3, then 4 iterations, and samples at 0, 250, 500,
			// 750 and 1000 along the velocity.
			int iterations = (int)((long)pathLength << 8 >> 8) >> 8;
			iterations++;
			boolean outOfMap = false;

			// Sample 0 is the current rectangle. prevTiles starts at all zeros, so the first
			// sample counts as a tile change unless the rectangle lies in tile 0, which lets the
			// starting spot itself be reported blocked.
			for( int i = 0; i <= iterations; i++ )
			{
				step[ 0 ] = velocity[ 0 ] * i / iterations;
				step[ 1 ] = velocity[ 1 ] * i / iterations;
				moved[ 0 ] = rect[ 0 ] + step[ 0 ];
				moved[ 1 ] = rect[ 1 ] + step[ 1 ];
				moved[ 2 ] = rect[ 2 ] + step[ 0 ];
				moved[ 3 ] = rect[ 3 ] + step[ 1 ];

				// Any corner at a negative coordinate, or at or past the map size, counts as
				// blocked straight away, because outOfMap takes part in the test below.
				if( moved[ 0 ] < 0 || moved[ 1 ] < 0 || moved[ 2 ] >= GameState.mapWidthUnits || moved[ 3 ] >= GameState.mapHeightUnits )
				{
					outOfMap = true;
				}

				// tiles are 4096 units wide and high
				tiles[ 0 ] = moved[ 0 ] / 4096;
				tiles[ 1 ] = moved[ 1 ] / 4096;
				tiles[ 2 ] = moved[ 2 ] / 4096;
				tiles[ 3 ] = moved[ 3 ] / 4096;
				tileDiff[ 0 ] = tiles[ 0 ] - prevTiles[ 0 ];
				tileDiff[ 1 ] = tiles[ 1 ] - prevTiles[ 1 ];
				tileDiff[ 2 ] = tiles[ 2 ] - prevTiles[ 2 ];
				tileDiff[ 3 ] = tiles[ 3 ] - prevTiles[ 3 ];
				// Blocking is tested only when some corner enters a new tile. Samples that stay
				// inside the same tiles are taken as free without asking GameScreens.
				if( outOfMap || tileDiff[ 0 ] != 0 || tileDiff[ 1 ] != 0 || tileDiff[ 2 ] != 0 || tileDiff[ 3 ] != 0 )
				{
					if( outOfMap || GameScreens.isAreaBlocked( moved, 8, null ) )
					{
						// stepBack is the last free sample. For example, with velocity (1000, 0),
						// 4 iterations and a block at i = 3, it is 1000 * 2 / 4 = 500. At i = 0
						// the actor cannot move at all.
						if( i == 0 )
						{
							FixedMath.clear2( stepBack );
						} else
						{
							stepBack[ 0 ] = velocity[ 0 ] * ( i - 1 ) / iterations;
							stepBack[ 1 ] = velocity[ 1 ] * ( i - 1 ) / iterations;
						}
						blocked = true;
						break;
					}
					FixedMath.copy4( prevMoved, moved );
					FixedMath.copy4( prevTiles, tiles );
				}
			}
		}

		// When a tile and an actor both block, the shorter move wins. A push-out longer than the
		// tile step-back means the tile step is taken, and otherwise the actor contact is
		// resolved. Every blocked path below clears planar velocity, except type 60's own
		// onTrigger case, while the free path keeps it for the next frame.
		if( hitsActor && blocked )
		{
			int stepBackLength = FixedMath.length2( stepBack );
			if( FixedMath.length2( pushOut ) > stepBackLength )
			{
				applyVelocity( stepBack );
				return;
			}
			onTrigger( hitActor[ 0 ], pushOut );
			return;
		}
		if( hitsActor )
		{
			onTrigger( hitActor[ 0 ], pushOut );
			return;
		}
		if( blocked )
		{
			applyVelocity( stepBack );
			return;
		}
		// Only a move with no block at all adds the whole velocity.
		FixedMath.add2( position, velocity, position );
		updateSpritePos();
	}

	// drag, gravity and bounce for airborne actors
	protected void applyGravity()
	{
		int drag[] = new int[ 2 ];
		// Drag: a scaled copy of the planar velocity, with factor -76, is added back, which
		// shrinks horizontal motion every frame while the actor is airborne.
		FixedMath.scale2( -76, velocity, drag );
		FixedMath.add2( velocity, drag, velocity );

		FixedMath.length2( velocity );
		// Vertical speed drops by 204 per frame and is capped at -1632. Starting from 0, it
		// reaches the cap after 8 frames.
		velocity[ 2 ] -= 204;
		if( velocity[ 2 ] < -1632 )
		{
			velocity[ 2 ] = -1632;
		}
		position[ 2 ] += velocity[ 2 ];

		// On touching the ground, height is held at 0 and vertical speed becomes |v| * 76 >> 8,
		// pointing upward. A landing at -1632 rebounds at 1632 * 76 / 256 = 484.
		if( position[ 2 ] <= 0 )
		{
			position[ 2 ] = 0;
			velocity[ 2 ] = (int)( Math.abs( velocity[ 2 ] ) * 76L >> 8 );
		}

		zOffset = position[ 2 ];

		// advanceAnim is run on a saved copy of flags, animIndex and animTick, which are restored
		// afterwards. This only asks whether one more step would finish the animation, and the
		// real step still happens in update().
		int oldFlags = flags;
		int oldAnimIndex = animIndex;
		int oldAnimTick = animTick;

		advanceAnim();

		boolean wouldFinish = isAnimFinished();
		flags = oldFlags;
		animIndex = oldAnimIndex;
		animTick = oldAnimTick;

		// When the animation would end, motion stops and flag 0x20000 is dropped, so updateFalling
		// stops sending updates here. onStop then runs, and by default it deactivates.
		if( wouldFinish )
		{
			FixedMath.clear2( velocity );
			flags = GameState.clearFlag( flags, 0x20000 );
			onStop();
			return;
		}
	}

	protected boolean acceptHit( int damage )
	{
		// checkHit calls this as its gate with the damage value. It refuses actors flagged 0x4000,
		// actors already carrying 0x20000 and actors whose timer is not positive. Only type 30 can
		// return true. Type 36 explodes and deactivates, and every other type just takes damage,
		// so only type 30 goes on to be pushed.
		if( ( flags & 0x4000 ) != 0 )
		{
			return false;
		}
		if( ( flags & 0x20000 ) != 0 )
		{
			return false;
		}
		if( timer <= 0 )
		{
			return false;
		}
		switch( aiType )
		{
			case 30:
				return SpriteLogic.isReadyToAct( damage, this );

			case 36:
			{
				GameLogic.spawnBlast( position, 15, timer, aiParams[ 1 ] );
				deactivate();
				break;
			}

			default:
				takeDamage( damage );
				break;
		}
		return false;
	}

	protected boolean onBump( int damage, int push[] )
	{
		// Always returns true. For other types, onHit copies the push into velocity and faces the
		// actor, then velocity is zeroed again, so the damage and the new facing are what remain.
		switch( aiType )
		{
			case 30:
				ActorLogic.applyCommand( damage, push, this );
				break;

			default:
				onHit( damage, push );
				FixedMath.clear2( velocity );
				break;
		}
		return true;
	}

	/**
	 * The facing is the 8-way direction of the reversed push, so the actor turns toward the side
	 * the hit came from.
	 */
	protected final void onHit( int damage, int push[] )
	{
		takeDamage( damage );
		FixedMath.copy2( velocity, push );
		int reversed[] = new int[ 2 ];
		FixedMath.negate2( push, reversed );
		animPhase = (byte)FixedMath.vecToDir8( reversed, GameState.scratchVec2 );
	}

	protected void onStop()
	{
		deactivate();
	}

	public final void checkHit( int center[], int radius, int unused, int damage, int mask )
	{
		// The mask is checked first, so an actor with collisionMask 0 ignores every area hit.
		if( ( collisionMask & mask ) == 0 )
		{
			return;
		}

		// vector from the hit point to this actor
		int[] toActor = FixedMath.minus2( position, center );
		int distance = FixedMath.length2( toActor );

		// An actor outside the view is tested against a square of side 2 * radius around the hit
		// point, using its bounds. An actor inside the view uses the distance from the hit point
		// to its position instead.
		if( !ActorLogic.isInView( this ) )
		{
			int area[] = new int[4];
			area[ 0 ] = center[ 0 ] - radius;
			area[ 2 ] = center[ 0 ] + radius;
			area[ 1 ] = center[ 1 ] - radius;
			area[ 3 ] = center[ 1 ] + radius;
			if( !GameLogic.rectsOverlap( bounds, area ) )
			{
				return;
			}
		} else if( distance > radius )
		{
			return;
		}
		if( !acceptHit( damage ) )
		{
			return;
		}
		int push[] = new int[ 2 ];
		// A hit exactly on the actor's position has no direction, so it pushes straight along +y
		// at 5120 and resets the facing to 0. Otherwise the push is the direction from the hit
		// point to the actor, scaled to 5120.
		if( distance == 0 )
		{
			push[ 1 ] = 5120;
			animPhase = 0;
		} else
		{
			FixedMath.normalize2( toActor, toActor );
			FixedMath.scale2( 5120, toActor, push );
		}
		if( !onBump( damage, push ) )
		{
			return;
		}
		// Setting 0x20000 makes updateFalling send the following updates to applyGravity until the
		// fall animation ends.
		flags = GameState.setFlag( flags, 0x20000 );
	}

	protected final boolean checkCondition( Actor other, int condition )
	{
		// Condition 0 asks this actor alone, 1 asks about the other actor, and 2 passes if either
		// holds. Unknown codes give false.
		switch( condition )
		{
			case 0:
				return canInteract();

			case 1:
				return canInteractWith( other );

			case 2:
				if( !canInteract() && !canInteractWith( other ) )
					return false;
				return true;

			default:
				return false;
		}
	}

	protected int getHeight()
	{
		// Type 22 reports its current height. All other types report a fixed 7680 units, which is
		// 30 after >> 8.
		switch( aiType )
		{
			case 22:
				return position[ 2 ];

			default:
				return 7680;
		}
	}

	protected boolean canInteract()
	{
		switch( aiType )
		{
			case 9:
				return isDamageable();

			case 10:
				// For type 10, the states -3, -8 and -9 are its waiting states in updateAI, and
				// they make it non-interactive even with a timer.
				if( timer != 0 && aiState != -3 && aiState != -8 && aiState != -9 )
					return true;
				return false;

			case 15:
				return false;

			case 30:
				// Sprite 1 needs a positive timer. Other type-30 sprites pass with any non-zero
				// timer, including the -1 that constructors store when the params give 0.
				if( spriteId == 1 )
				{
					if( timer > 0 )
						return true;
					break;
				}
				if( timer != 0 )
					return true;
				break;

			case 44:
				return true;

			case 50:
				return true;

			case 63:
				if( timer > 0 )
					return true;
				break;

			case 70:
				return true;

			default:
				break;
		}
		return false;
	}

	protected boolean canInteractWith( Actor other )
	{
		switch( aiType )
		{
			case 9:
				return isDamageable();

			// Types 10 and 15 fall through to the shared test after the switch: a non-zero timer
			// and an aiState other than -3.
			case 10:
			case 15:
				break;

			case 30:
				if( timer > 0 )
				{
					// A live type 30 refuses only partners whose spriteId is 0.
					if( other.spriteId == 0 )
						return false;
					return true;
				}
				break;

			case 33:
				return true;

			case 44:
				return true;

			case 50:
				if( aiParams[ 1 ] / 10 > 0 )
					return false;
				return true;

			case 70:
				if( timer != 0 )
					return true;
				return false;

			default:
				return false;
		}
		if( timer != 0 && aiState != -3 )
			return true;
		return false;
	}

	public int[] getBounds()
	{
		// Types 44 and 70, and type 10 with sprite 8, use a fixed rectangle around the position in
		// a new array. For example, type 44 at (10240, 20480) with ORBIT_OFFSETS gets (6568,
		// 15176, 16564, 27416).
		if( aiType == 44
			|| ( spriteId == 8 && aiType == 10 )
			|| aiType == 70 )
		{
			int ret[] = new int[4];
			if( aiType == 70 )
				FixedMath.addOffsetRect( CAMERA_TARGET, ret, position );
			else
				FixedMath.addOffsetRect( ORBIT_OFFSETS, ret, position );
			return ret;
		}
		else
		{
			// Without a sprite this returns the bounds field itself rather than a copy, so callers
			// must not write into the result.
			if( sprite == null )
			{
				return bounds;
			}

			int[] frameBounds = sprite.getFrameRect( sprite.getFrameAt( frameNo, animIndex ), flags );

			// When the current sub-frame has no collision box, this falls back to the sprite's
			// screen rectangle. Otherwise the box is shifted to world coordinates in place.
			if( frameBounds == null )
			{
				return getScreenRect();
			}
			else
			{
				FixedMath.offsetRect( frameBounds, position );

				return frameBounds;
			}
		}
	}

	public final int[] getParams()
	{
		return aiParams;
	}

	/**
	 * Damage goes to the player through takeLethalDamage, which is ten times the player's own timer.
	 * For a timer of 5 that is 50, which still drops the timer to 0 after type 1's reductions (50
	 * / 4 = 12).
	 */
	private static void checkPlayerHit( int rect[] )
	{
		if( FixedMath.rectsOverlap( rect, player.getHitRect() ) )
		{
			( ( Actor ) player ).takeLethalDamage();
		}
	}

	/**
	 * An empty hook that subclasses can override. activate calls it for type 59.
	 */
	public void onSpawn()
	{
	}

	final boolean collidesWith( int level )
	{
		// Tests the map pixel under the position, using position >> 8 as the pixel coordinate.
		return GameScreens.isPixelBlocked( position[ 0 ] >> 8, position[ 1 ] >> 8, level );
	}

	public final void setFlags( int bits )
	{
		flags = GameState.setFlag( flags, bits );
	}

	public final void clearFlags( int bits )
	{
		flags = GameState.clearFlag( flags, bits );
	}

	/**
	 * Negative indices and empty slots are ignored, so levels can use -1 for "no target".
	 */
	private static void triggerActor( int index, int type, int arg, Actor source )
	{
		if( index >= 0 && actors[ index ] != null )
		{
			actors[ index ].onSignal( type, arg, source );
		}
	}

	Actor()
	{
	}

	/**
	 * Restores only the planar position from homePosition, with height left as it is. animPhase is
	 * restored before setSprite because setSprite uses it to choose the frame offset and
	 * mirroring. activate runs again only when the saved needsUpdate was true.
	 */
	public void reset()
	{
		FixedMath.copy2( position, homePosition );
		FixedMath.clear2( velocity );
		loadFrames();
		timer = savedState;
		needsUpdate = savedNeedsUpdate;
		animPhase = savedFacing;
		setSprite( savedFrame, false );
		if( needsUpdate )
			activate();
	}

	/**
	 * The last step of every constructor. Together with reset it lets a flag-8 actor come back as
	 * it started, with the same timer, facing and starting frame.
	 */
	private void saveState( int frame )
	{
		FixedMath.copy2( homePosition, position );
		savedState = timer;
		savedNeedsUpdate = needsUpdate;
		savedFacing = animPhase;
		savedFrame = frame;
	}

	// set position and actor's params
	Actor( int spriteIndex, int x, int y, int params[] )
	{
		// The params record is laid out as params[0] AI type, params[1] packed decimal options,
		// params[2] timer, params[3] facing, params[4] first frame, and anything further becomes
		// aiParams.
		initBuffers();
		FixedMath.setVec2( position, x, y );
		// aiParams starts as the caller's array itself, so the in-place divisions of params[1]
		// below also change it. It is replaced by a copy of the tail only when the record has more
		// than five entries.
		aiParams = params;

		spriteId = spriteIndex;
		// Sprite 101 makes an inert actor. It gets aiType -1 and no updates, and it returns before
		// the sprite, stats and saveState are set.
		if( spriteId == 101 )
		{
			aiType = -1;
			needsUpdate = false;
			return;
		}

		sprite = spriteId >= 0 && spriteId < GameState.sprites.length ? GameState.sprites[ spriteId ] : null;
		bounds = new int[ 4 ];
		aiType = (byte)params[ 0 ];
		timer = params[ 2 ];
		// A timer of 0 in the data is stored as -1. Elsewhere timer > 0 means the actor can be
		// damaged and 0 means it has been destroyed.
		if( timer == 0 )
			timer = -1;

		animPhase = (byte)params[ 3 ];
		// The decimal digits of params[1], read from the units up: units 0 to 3 set needsUpdate,
		// with 2 and 3 also lowering zOffset; tens set hasAltMode; hundreds set flag 8; thousands
		// set flag 0x80; ten-thousands set mode 1. For example, 10312 gives a lowered zOffset, no
		// updates, hasAltMode, flag 8 and mode 1.
		switch( params[ 1 ] % 10 )
		{
			case 2:
				zOffset = -56320;
				// fall through

			case 0:
				needsUpdate = false;
				break;

			case 3:
				zOffset = -56320;
				// fall through

			case 1:
				needsUpdate = true;
				break;

			default:
				break;
		}
		params[ 1 ] /= 10;
		if( params[ 1 ] % 10 == 0 )
			hasAltMode = false;
		else
			hasAltMode = true;
		params[ 1 ] /= 10;
		if( params[ 1 ] % 10 != 0 )
			setFlags( 8 );
		params[ 1 ] /= 10;
		if( params[ 1 ] % 10 != 0 )
			setFlags( 0x80 );
		params[ 1 ] /= 10;
		if( params[ 1 ] % 10 != 0 )
			mode = 1;
		// The tail copy starts at params[5], so the quotient left in params[1] is not copied.
		if( params.length > 5 )
		{
			aiParams = new int[ params.length - 5 ];
			for( int j = 0; j < params.length - 5; j++ )
				aiParams[ j ] = params[ j + 5 ];
		}
		// setSprite must follow the animPhase assignment so the first frame faces the right way.
		// saveState records params[4] so reset replays the same frame.
		setSprite( params[ 4 ], false );
		loadFrames();
		saveState( params[ 4 ] );
	}

	// set actor info from compressed map data
	Actor( int spriteIndex, int x, int y, int height )
	{
		// This constructor leaves aiType at 0 and aiParams at null. updateAI then keeps the actor
		// until its animation finishes with flag 0x40, and the flags value 32 here does not
		// include 0x40.
		initBuffers();
		FixedMath.setVec2( position, x, y );
		spriteId = spriteIndex;
		sprite = GameLogic.getSprite( spriteIndex );
		bounds = new int[ 4 ];
		flags = 32;
		timer = -1;
		// The height byte is centred on 127: height = 127 gives 0, and height = 131 gives
		// 4 << 8 = 1024.
		zOffset = ( height - 127 ) << 8;
		loadFrames();
		saveState( 0 );
	}

	Actor( int spriteIndex, int frame, int x, int y, byte facing, byte type )
	{
		// Builds an actor that updates straight away at a pixel-unit position, with a given facing
		// and AI type. activate uses it for type 40 markers and type 49 segments, and updateAI
		// uses it for drops and trails.
		initBuffers();
		FixedMath.setVec2( position, x, y );
		spriteId = spriteIndex;
		sprite = GameLogic.getSprite( spriteIndex );
		bounds = new int[ 4 ];
		animPhase = facing;
		aiType = type;
		setSprite( frame, false );
		timer = -1;
		needsUpdate = true;
		loadFrames();
		saveState( frame );
	}

	Actor( int spriteIndex, int frame, int pos[], byte type )
	{
		initBuffers();
		FixedMath.setVec2( position, pos[ 0 ], pos[ 1 ] );
		spriteId = spriteIndex;
		sprite = GameLogic.getSprite( spriteIndex );
		bounds = new int[ 4 ];
		animPhase = 0;
		// With facingCount 1, setSprite uses the frame unchanged and never mirrors.
		facingCount = 1;
		aiType = type;
		setSprite( frame, false );
		timer = -1;
		needsUpdate = true;
		loadFrames();
		saveState( frame );
	}

	Actor( int spriteIndex, int speed, int facing, int frame, int pos[], int vel[], int statsPrefix[], byte type )
	{
		initBuffers();
		// Copies all three components of the position and velocity, unlike the other constructors.
		FixedMath.copy3( position, pos );
		FixedMath.copy3( velocity, vel );
		spriteId = spriteIndex;
		sprite = GameLogic.getSprite( spriteIndex );
		bounds = new int[ 4 ];
		aiType = type;
		facingCount = (byte)speed;
		animPhase = (byte)facing;
		setSprite( frame, false );
		timer = -1;
		needsUpdate = true;
		loadFrames();
		// bounds is replaced by the sprite's screen rectangle, so this constructor needs a
		// non-null sprite.
		bounds = getScreenRect();
		// The stats prefix is copied after loadFrames has created stats, so it is not overwritten.
		// statsPrefix must not be longer than stats.
		if( statsPrefix != null )
			System.arraycopy( statsPrefix, 0, stats, 0, statsPrefix.length );

		saveState( frame );
	}

	public void onSignal( int type, int arg, Actor source )
	{
		// Type 33 releases the unit in aiParams[2] from hold-last-frame (flag 64) and bumps the
		// signal count of any type-30 units in aiParams[2] and aiParams[3]. It then moves aiState
		// 0 to 2 and 1 to 3. Type 30 counts the signal itself, and all other types ignore it.
		if( aiType == 33 )
		{
			int target;
			if( ( target = aiParams[ 2 ] ) > 0 && GameLogic.isUnitActive( target ) )
			{
				actors[ target ].clearFlags( 64 );
			}
			hitRecentCheck( target );
			hitRecentCheck( aiParams[ 3 ] );
			if( aiState == 0 )
			{
				aiState = 2;
				return;
			}
			if( aiState == 1 )
			{
				aiState = 3;
			}
			return;
		}
		if( aiType == 30 )
		{
			incrementSignal();
		}
	}

	// called once all units are loaded and their params set
	public void activate()
	{
		// These types get full collision only if nothing set a mask earlier. The mask of 1 given
		// to type 70 here is replaced by 3 in the switch below.
		if( ( aiType == 10
				|| aiType == 9
				|| aiType == 15
				|| aiType == 27
				|| aiType == 35 )
				&& collisionMask == 0 )
		{
			collisionMask = 127;
		}

		if( aiType == 70 )
		{
			collisionMask = 1;
		}

		if( spriteId == 100 )
			setFlags( 0x800000 );

		if( spriteId == 14 )
			zOffset = 65536;

		switch( aiType )
		{
			case 8:
				SpriteLogic.applyAreaEffect( this );
				break;

			case 9:
			{
				if( spriteId == 23 )
				{
					setFlags( 16 );
					zOffset = -25600;
				}

				// For type 9, aiParams[0] holds raw flag bits. In aiParams[3], an odd tens digit
				// lowers zOffset and, failing that, an odd hundreds digit raises it. For example,
				// 1010 lowers it and also sets the thousands-digit case below.
				flags |= aiParams[ 0 ];

				if( aiParams[ 1 ] != 0 )
				{
					updateSpritePos();
				}

				if( aiParams.length > 3 )
				{
					if( aiParams[ 3 ] / 10 % 2 == 1 )
					{
						zOffset = -56320;
					}
					else if( aiParams[ 3 ] / 100 % 2 == 1 )
					{
						zOffset = 56320;
					}
				}

				// An odd thousands digit makes the actor damageable, with a timer of at least 1
				// and full mask, and skips the hole handling. isDamageable tests the same digit.
				if( aiParams.length > 3 && aiParams[ 3 ] / 1000 % 2 == 1 )
				{
					if( timer < 0 )
					{
						timer = 1;
					}
					collisionMask = 127;
					break;
				}

				if( aiParams[ 1 ] == 1 )
				{
					SpriteLogic.setTileFlags( aiParams[ 2 ], bounds );
					break;
				}

				// Mode 2 alters the hole over a square of 2048 units on each side of the position,
				// not over the sprite bounds.
				if( aiParams[ 1 ] == 2 )
				{
					int area[] = new int[ 4 ];
					area[ 0 ] = position[ 0 ] - 2048;
					area[ 1 ] = position[ 1 ] - 2048;
					area[ 2 ] = position[ 0 ] + 2048;
					area[ 3 ] = position[ 1 ] + 2048;

					SpriteLogic.setTileFlags( aiParams[ 2 ], area );
				}
				break;
			}

			case 10:
			{
				// An aiParams[3] above 0 starts the actor in the delayed state -3, which updateAI
				// times through stats[1] and stats[2].
				if( aiParams.length > 3 && aiParams[ 3 ] > 0 )
					aiState = -3;
				else if( spriteId == 8 )
					collisionMask = 127;
				else
					collisionMask |= 3;

				// stats is replaced by three ints. stats[0] keeps the starting frame, which
				// updateAI uses as the base for sprite 8's hit and destroyed frames.
				stats = new int[ 3 ];
				stats[ 0 ] = frameNo;
				break;
			}

			case 15:
			{
				collisionMask = 3;
				facingCount = 1;
				setSprite( frameNo, false );
				break;
			}

			case 24:
			{
				if( aiParams[ 1 ] == 0 )
					collisionMask = 4;
				else if( aiParams[ 1 ] == 1 )
					collisionMask = 1;
				else if( aiParams[ 1 ] == 2 )
					collisionMask = 127;
				else if( aiParams[ 1 ] == 3 )
					collisionMask = 0;

				if( actorId >= 0 && isPointInActiveRect( position ) )
				{
					GameState.playNow( 13 );
				}
				break;
			}

			case 26:
			{
				if( aiParams[ 1 ] / 10 == 0 )
				{
					// With the tens digit of aiParams[1] at zero, the bar starts at 25600 and
					// changes by -(25600 / (aiParams[0] * 13 / 1000)) per step. For example, 1000
					// gives 25600 / 13 = 1969. aiParams[0] must be at least 77 for the divisor to
					// be non-zero.
					barState = GameLogic.createBarState( 25600, -( 25600 / ( aiParams[ 0 ] * 13 / 1000 ) ), bounds, 0xff0000 );
					break;
				}
				// With the tens digit set, the bar starts at aiParams[0] and changes by -1.
				barState = GameLogic.createBarState( aiParams[ 0 ], -1, bounds, 0xff0000 );
				break;
			}

			case 30:
			{
				if( aiParams.length > 3 )
				{
					switch( aiParams[ 3 ] )
					{
						case 1:
							zOffset = -56320;
							break;

						case 2:
							zOffset = 56320;
							break;

						default:
							break;
					}
				}

				// walk the task table to the entry of this actor's task
				byte[] taskBytes = GameState.scriptData;
				int task = aiParams[ 0 ];
				int skipped = 0;
				int offset = 1;
				// The task table is a list of entries, each a 2-byte length followed by its body,
				// starting at byte 1. For task 2 the loop skips two entries, offset moves past the
				// third entry's length, and stats[1] and stats[2] become that body's start and
				// end. The task index is not range-checked.
				short length = FixedMath.readShort( taskBytes, 1 );
				while( skipped < task )
				{
					skipped++;
					offset += length + 2;
					length = FixedMath.readShort( taskBytes, offset );
				}
				offset += 2;
				int end = length + offset;
				stats[ 1 ] = offset;
				stats[ 2 ] = end;
				stats[ 0 ] = 0;
				// stats[13] keeps the starting timer and stats[14] starts at -1. stats[16] counts
				// signals from incrementSignal.
				stats[ 13 ] = timer;
				stats[ 14 ] = -1;
				if( spriteId == 0 )
				{
					collisionMask = 4;
				} else if( spriteId == 1 )
				{
					collisionMask = 1;
				}

				aiState = 0;
				new StringBuffer().append( "Actor: " ).append( actorId ).append( " Used task: " ).append( task ).toString();
				break;
			}

			case 33:
			{
				aiState = 0;
				// stats[4] is the firing cooldown counted down in updateAI. A negative linked unit
				// in aiParams[2] makes it skip straight to state 2.
				stats[ 4 ] = aiParams[ 4 ];

				if( aiParams[ 2 ] < 0 )
				{
					aiState = 2;
				}
				break;
			}

			case 36:
			{
				zOffset = -1;
				collisionMask = ( byte )GameState.setFlag( collisionMask, 1 );
				setFrameAnim( 6, false );
				break;
			}

			case 40:
			{
				// Type 40 starts hidden at height 32640 and drops in updateAI. Its marker is
				// linked both ways: the marker is a type-0 actor that ends when this one is done,
				// and this one ends the marker on landing.
				hidden = true;
				position[ 2 ] = 32640;
				Actor marker;
				GameLogic.addUnit( marker = new Actor( 18, 4, position[ 0 ], position[ 1 ], ( byte )0, ( byte )0 ) );
				linkedActor = marker;
				linkedActor.zOffset = -8192;
				linkedActor.linkedActor = this;
				break;
			}

			case 43:
				aiState = 0;
				break;

			case 44:
			{
				aiState = 0;
				setFrameAnim( 23, false );

				int drift[] = new int[ 2 ];
				// The drift velocity is aiParams[1] * 204 along DIRECTIONS[4]. updateAI state 3
				// repeats the same step when the actor reappears.
				FixedMath.scale2( aiParams[ 1 ] * 204, GameState.DIRECTIONS[ 4 ], drift );
				FixedMath.copy2( velocity, drift );

				// stats[1..4] hold the grab rectangle relative to the position. aiParams[5] = 20
				// gives x from -2040 to 2040, and aiParams[6] gives the depth. stats[5] is the
				// pull duration, aiParams[1] / (aiParams[3] << 8), so aiParams[3] must not be 0.
				stats[ 1 ] = -aiParams[ 5 ] * 204 / 2;
				stats[ 2 ] = 0;
				stats[ 3 ] = aiParams[ 5 ] * 204 / 2;
				stats[ 4 ] = aiParams[ 6 ] * 204;
				stats[ 5 ] = aiParams[ 1 ] / ( aiParams[ 3 ] << 8 );
				break;
			}

			case 46:
				zOffset = aiParams[ 1 ];
				break;

			case 47:
				aiState = 0;
				break;

			case 49:
			{
				aiState = 0;
				// stats[0] is a countdown reduced by GameState.lastFrameDelta. stats[1] counts the
				// extended segments. The linked type-48 actor is activated here and driven from
				// this actor's updateAI.
				stats[ 0 ] = aiParams[ 0 ] * 1000;
				stats[ 1 ] = 0;

				linkedActor = new Actor( 29, 0, position[ 0 ], position[ 1 ], ( byte )0, ( byte )48 );
				linkedActor.activate();
				break;
			}

			case 50:
			{
				// Type 50 treats aiParams from index 2 as waypoint pairs. aiState is the index of
				// the pair being walked to and animPhase is the step between pairs.
				aiState = 2;
				animPhase = 2;
				collisionMask = 127;

				ActorLogic.chooseFacing( this );
				break;
			}

			case 56:
			{
				// The region is aiParams[1] by aiParams[2] pixels from the position.
				// updateSpritePos returns early for type 56, so these bounds stay fixed.
				bounds[ 0 ] = position[ 0 ];
				bounds[ 1 ] = position[ 1 ];

				bounds[ 2 ] = bounds[ 0 ] + ( aiParams[ 1 ] << 8 );
				bounds[ 3 ] = bounds[ 1 ] + ( aiParams[ 2 ] << 8 );

				zOffset = 256000;
				clearFlags( 0x800000 );
				break;
			}

			case 59:
				onSpawn();
				break;

			case 70:
			{
				// spawnCounter is static, so every activated type 70 resets the count that all
				// type 70 actors share.
				spawnCounter = 0;
				collisionMask = 3;
				facingCount = 1;
				setSprite( frameNo, false );
				break;
			}

			default:
				break;
		}
		// Refreshes bounds so they match whatever sprite, frame or region the setup above chose.
		updateSpritePos();
	}

	final void deactivate()
	{
		// aiDone is set first. Linked type-0 actors and type 60's target tracking watch it to
		// notice this actor has ended.
		aiDone = true;
		for( int i = 0; i < children.length; i++ )
		{
			children[ i ] = null;
		}

		if( aiType == 8 )
		{
			// A type 8 with aiParams[0] = 0 kills units inside the rectangle from its position
			// spanning aiParams[1] by aiParams[2] pixels. A type 9 uses its own bounds instead.
			if( aiParams[ 0 ] == 0 )
			{
				int area[] = new int[4];
				area[ 0 ] = position[ 0 ];
				area[ 1 ] = position[ 1 ];
				area[ 2 ] = position[ 0 ] + ( aiParams[ 1 ] << 8 );
				area[ 3 ] = position[ 1 ] + ( aiParams[ 2 ] << 8 );
				SpriteLogic.restoreTiles( false, area );
			}
		} else if( aiType != 27 )
		{
			if( aiType == 9 )
			{
				SpriteLogic.restoreTiles( false, bounds );
			} else if( aiType == 103 )
			{
				TankUnit linked;
				if( ( linked = ( TankUnit ) linkedActor ) != null )
				{
					linked.detach();
				}
				linkedActor = null;
			}
		}
		// Score: each listed type adds its fixed amount to scoreTally[1] when it ends, whether
		// or not it respawns.
		switch( aiType )
		{
			case 100:
				GameState.scoreTally[ 1 ]++;
				break;
			case 102:
				GameState.scoreTally[ 1 ] += 2;
				break;
			case 103:
				GameState.scoreTally[ 1 ] += 2;
				break;
			case 105:
				GameState.scoreTally[ 1 ] += 2;
				break;
			case 107:
				GameState.scoreTally[ 1 ] += 3;
				break;
			case 110:
				GameState.scoreTally[ 1 ] += 5;
				break;
			case 111:
				GameState.scoreTally[ 1 ] += 8;
				break;

			default:
				break;
		}

		if( ( flags & 8 ) != 0 )
		{
			// respawning actors go back to their saved state
			reset();
			// reset may have run activate and set needsUpdate. Clearing it afterwards leaves the
			// restored actor idle until something activates it again.
			needsUpdate = false;
			return;
		}
		timer = 0;
		needsUpdate = false;
	}

	public final void drawWorld()
	{
		// Draws with the camera target as the origin, so paint turns world pixels into screen
		// pixels.
		paint( GameState.graphics, GameState.cameraPos[ 0 ], GameState.cameraPos[ 1 ] );
	}

	public final void render( Graphics g, int ignoredX, int ignoredY )
	{
		// Draws at the absolute pixel position, which is position >> 8. It tries the animation
		// first, then the single frame, then the sequence, and it needs a non-null sprite.
		int x = position[ 0 ] >> 8;
		int y = position[ 1 ] >> 8;
		if( animTick >= 0 )
		{
			sprite.drawAFrame( g, frameNo, animIndex, x, y, flags, 0, 0 );
			return;
		}
		if( frameNo >= 0 )
		{
			sprite.drawModuleImage( g, frameNo, x, y, flags );
			return;
		}
		if( animIndex >= 0 )
			sprite.drawFrame( g, animIndex, x, y, flags, 0, 0 );
	}

	protected final void renderSprite( Graphics g, int x, int y )
	{
		if( sprite == null )
		{
			new StringBuffer().append( "Null sprite! spriteID: " ).append( spriteId ).toString();
			return;
		}

		// A variant of 100 is a placeholder. In play mode 2 the player sprite 0 takes
		// GameState.promoCount, and any 100 still left becomes 0. The result is written back, so
		// this happens once.
		if( GameState.unlockLevel == 2 && spriteId == 0 && spriteVariant == 100 )
		{
			spriteVariant = GameState.promoCount;
		}

		if( spriteVariant == 100 )
			spriteVariant = 0;

		sprite.setPalette( spriteVariant );
		if( animTick >= 0 )
			sprite.drawAFrame( g, frameNo, animIndex, x, y, flags, 0, 0 );
		else if( frameNo >= 0 )
			sprite.drawModuleImage( g, frameNo, x, y, flags );
		else if( animIndex >= 0 )
			sprite.drawFrame( g, animIndex, x, y, flags, 0, 0 );
		// The health bar appears only for type 30 with sprite 0 whose starting timer, kept in
		// savedState, was above 50, and it uses that starting value as the maximum.
		if( aiType == 30 && spriteId == 0 && savedState > 50 )
		{
			SpriteLogic.drawHealthBar( g, x - 10, y - 40, 20, timer, savedState );
		}
	}

	public void paint( Graphics g, int viewX, int viewY )
	{
		if( spriteId == 15 && GameState.playerUnderCover )
			return;

		// Flag 4, which setFrame sets so the next advanceAnim skips a tick, is also dropped
		// whenever the actor is painted.
		clearFlags( 4 );

		// Flags 0x800000 and 0x1000000 hide the actor. The AI code uses them to make actors
		// disappear without removing them.
		if( ( flags & 0x800000 ) == 0 && ( flags & 0x1000000 ) == 0 )
		{
			int x = ( position[ 0 ] >> 8 ) - viewX;
			int y = ( position[ 1 ] >> 8 ) - viewY;
			if( ( flags & 0x20000 ) != 0 )
			{
				// While flag 0x20000 is set, the height is subtracted from y, so the actor is
				// drawn raised above its ground point.
				y = ( ( position[ 1 ] - position[ 2 ] ) >> 8 ) - viewY;
			}
			if( aiType == 10 )
			{
				ActorLogic.drawDying( g, x, y, this );
				if( spriteId == 8 && timer < 200 )
				{
					SpriteLogic.drawHealthBar( g, x, y - 20, 40, timer, savedState );
				}
				return;
			}

			if( aiType == 50 )
			{
				ActorLogic.drawStatusIcon( g, x, y, this );
				return;
			}

			if( aiType == 56 )
			{
				if( aiParams[ 0 ] == 0 )
				{
					// Bounds are turned into 16-pixel tile columns and rows, and those map tiles
					// are drawn again over the region. For example, a left edge of 8192 units is
					// 32 pixels, which is tile 2.
					int firstCol = ( bounds[ 0 ] >> 8 ) / 16;
					int firstRow = ( bounds[ 1 ] >> 8 ) / 16;
					int lastCol = ( bounds[ 2 ] >> 8 ) / 16;
					int lastRow = ( bounds[ 3 ] >> 8 ) / 16;
					for( int col = firstCol; col <= lastCol; col++ )
					{
						for( int row = firstRow; row <= lastRow; row++ )
						{
							GameScreens.drawTile( g, row * GameState.tileIds[ 1 ] + col, ( col << 4 ) - viewX, ( row << 4 ) - viewY, 1 );
						}
					}
				}
				return;
			}

			if( aiType == 26 )
			{
				if( sprite != null )
				{
					sprite.drawAFrame( g, frameNo, animIndex, x, y, flags, 0, 0 );
				}

				GameLogic.drawProgressArc( barState, g, viewX, viewY );
				return;
			}

			if( aiType == 22 )
			{
				ActorLogic.drawActor( g, x, y, this );
				return;
			}

			if( aiType == 60 )
			{
				ActorLogic.drawTrail( g, x, y, this );
				return;
			}

			if( aiType == 47 )
			{
				ActorLogic.drawAirborne( g, x, y, this );
				return;
			}

			if( aiType == 33 )
			{
				// Bit 2 of stats[5] draws a fixed 51-pixel panel at (122, 2) with hudImage, this
				// actor's animation, the player's animation and a marker at the aiming point in
				// stats[2..3].
				if( ( stats[ 5 ] & 2 ) != 0 )
				{
					g.setColor( 0 );
					g.drawRect( 122, 2, 51, 51 );
					g.drawImage( hudImage, 123, 3, 0 );
					sprite.drawAFrame( g, frameNo, animIndex, 156, 36, flags, 0, 0 );
					player.sprite.setPalette( 0 );
					player.sprite.drawAFrame( g, player.frameNo, player.animIndex, 138, 38, player.flags, 0, 0 );
					int markerX = ( stats[ 2 ] >> 8 ) - GameState.cameraPos[ 0 ];
					int markerY = ( stats[ 3 ] >> 8 ) - GameState.cameraPos[ 1 ];
					int markerFrame = 27;
					// Bit 8 shows the other marker for a single paint, because it is cleared as
					// soon as it is drawn.
					if( ( stats[ 5 ] & 8 ) != 0 )
					{
						markerFrame = 28;
						stats[ 5 ] = GameState.clearFlag( stats[ 5 ], 8 );
					}

					GameLogic.drawSprite( 16, g, markerFrame, markerX, markerY, flags );
					if( ( stats[ 5 ] & 4 ) != 0 )
					{
						GameLogic.drawSprite( 16, g, 10, 138, 3, 0 );
						return;
					}
				} else
				{
					sprite.drawAFrame( g, frameNo, animIndex, x, y, flags, 0, 0 );
				}
				return;
			}

			if( aiType == 34 )
			{
				sprite.drawAFrame( g, frameNo, 0, x, y, 0, 0, 0 );
				// The second layer is drawn (100 - stats[4]) * 10 pixels higher. At progress 100
				// it meets the base, and at 60 it is 400 pixels up.
				int layerY = y - ( 100 - stats[ 4 ] ) * 10;
				sprite.drawAFrame( g, 5, 0, x, layerY, 0, 0, 0 );
				return;
			}

			if( aiType == 49 )
			{
				ActorLogic.drawStacked( g, x, y, this );
				return;
			}

			if( aiType == 40 )
			{
				// Type 40 stays invisible while waiting (state 0) and is drawn lifted by its
				// height once it starts falling.
				if( aiState != 0 )
				{
					renderSprite( g, x, y - ( position[ 2 ] >> 8 ) );
				}
				return;
			}

			if( aiType == 41 )
			{
				renderSprite( g, x, y );
				return;
			}

			if( aiType == 37 )
			{
				renderSprite( g, x, y );
				return;
			}

			// Type 55 skips the custom painters and uses the default sprite drawing.
			if( aiType != 55 )
			{
				if( aiType == 25 )
				{
					SpriteLogic.drawActor( g, x, y, this );
					return;
				}

				if( aiType == 70 )
				{
					ActorLogic.drawHealthBar( g, x, y, this );
					return;
				}
			}
			renderSprite( g, x, y );
		}
	}

	public final void paintShadow( Graphics g )
	{
		// isVisible also overwrites bounds[1] with the position's y, so the foreground tiles are
		// drawn again only from the actor's y position down to its bottom edge.
		if( isVisible() && spriteId != 14 && spriteId != 15 && !GameState.playerUnderCover )
		{
			GameScreens.drawForegroundTiles( g, bounds );
		}
	}

	public final void update()
	{
		try
		{
			// updateAI runs before the animation step and the movement, so the states it sets take
			// effect in the same frame.
			updateAI();

			// In hard mode the variant is reset to 0 every frame, then raised for sprites 0, 1, 8
			// and 12. Sprites 0 and 1 are raised only outside the menu.
			if( GameState.isHardMode() )
			{
				spriteVariant = 0;
				switch( spriteId )
				{
					case 0:
						if( !GameState.playerUnderCover )
							spriteVariant = 2;
						break;
					case 1:
						if( !GameState.playerUnderCover )
							spriteVariant = 1;
						break;
					case 8:
						spriteVariant = 1;
						break;
					case 12:
						spriteVariant = 1;
						break;
					default:
						break;
				}
			}

			// AI types 80 to 99 never step their animation here.
			if( aiType < 80 || aiType > 99 )
				advanceAnim();

			advance();
			return;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			new StringBuffer().append( "=====>Actor ID: " ).append( actorId ).append( ", AI type: " ).append( aiType ).append( ", sprite: " ).append( spriteId ).toString();
			deactivate();
			return;
		}
	}

	final boolean updateFalling()
	{
		// An actor carrying 0x20000 only runs the gravity step. The true result makes updateAI
		// skip its normal logic.
		if( ( flags & 0x20000 ) != 0 )
		{
			applyGravity();
			return true;
		}

		if( ( flags & 0x20000 ) != 0 )
			return true;

		return false;
	}

	protected final void updateFlags()
	{
		// onScreen copies bit 0x20 of the map tile flags under the position.
		onScreen = ( GameScreens.getTileIndex( position ) & 0x20 ) != 0;
	}

	public void updateAI()
	{
		if( updateFalling() )
			return;

		// AI updates suspended
		if( ( flags & 0x20000000 ) != 0 )
			return;

		// Actors pushed by checkHit run no type logic until their gravity step clears 0x20000.
		switch( aiType )
		{
			case 0:
			{
				// A linked type-0 marker ends once its owner is done. Execution carries on, so the
				// checks below still run this frame.
				if( linkedActor != null && linkedActor.aiDone )
					deactivate();
				if( aiParams == null )
				{
					if( ( flags & 0x40 ) != 0 && isAnimFinished() )
					{
						deactivate();
						return;
					}
				} else
				{
					if( aiParams.length == 1 )
					{
						// With one parameter, a units digit of 0 removes the actor when its
						// animation ends. A tens digit of 1 or 2 sets zOffset again every frame.
						if( aiParams[ 0 ] % 10 == 0 && isAnimFinished() )
							deactivate();
						switch( aiParams[ 0 ] / 10 )
						{
							case 1:
								zOffset = -56320;
								return;

							case 2:
								zOffset = 56320;
								break;

							default:
								break;
						}
						return;
					}
					if( aiParams.length == 2 )
					{
						// With two parameters, {0, n} lives for n updates: starting from 30, the
						// 30th update brings it to 0 and deactivates it. {1, f} switches to frame
						// f when the animation ends, then drops its params and falls into the null
						// case.
						if( aiParams[ 0 ] == 0 )
						{
							aiParams[ 1 ]--;
							if( aiParams[ 1 ] <= 0 )
							{
								deactivate();
								return;
							}
						} else if( aiParams[ 0 ] == 1 && isAnimFinished() )
						{
							setSprite( aiParams[ 1 ], false );
							aiParams = null;
						}
					}
				}
				return;
			}

			case 8:
				SpriteLogic.applyAreaEffect( this );
				return;

			case 9:
			{
				// aiParams[4] = 1 hides the actor during play and shows it in the menu.
				if( aiParams[ 4 ] == 1 )
				{
					if( GameState.playerUnderCover )
						clearFlags( 0x1000000 );
					else
						setFlags( 0x1000000 );
				}
				// State -2 is the second stage: when its animation ends the actor steps one frame
				// and moves to state -1. If aiParams[1] is 3 it also gets a timer of 1, which
				// makes it damageable again.
				if( aiState == -2 )
				{
					if( isAnimFinished() )
					{
						if( aiParams[ 1 ] == 3 )
							timer = 1;
						setFrame( frameNo + 1 );
						aiState = -1;
						return;
					}
				} else if( wasHit && timer == 0 )
				{
					// The timer is set to -1 at once, so a destroyed actor runs this branch only
					// once.
					timer = -1;
					if( aiParams.length > 3 )
					{
						SpriteLogic.restoreTiles( false, bounds );
						if( aiParams[ 3 ] % 2 == 1 )
						{
							GameLogic.spawnBlast( position, 17, 8, 2 );
						}
						// With an odd thousands digit in aiParams[3], the first destruction only
						// moves to the second stage. A destruction while in state -1 removes the
						// actor.
						if( aiParams[ 3 ] / 1000 % 2 == 1 )
						{
							if( aiState == -1 )
							{
								deactivate();
								return;
							}
							aiState = -2;
							setFrame( frameNo + 1 );
							timer = -1;
							return;
						}
						deactivate();
						return;
					}
					setFrame( frameNo + 1 );
					wasHit = false;
				}
				return;
			}

			case 10:
			{
				if( aiState == -3 )
				{
					// The delay restarts at 220 when it has run out, and each update adds 10. So
					// 22 updates pass before the actor takes sprite aiParams[3] and calls
					// takeLethalDamage on itself.
					if( stats[ 2 ] <= 0 )
					{
						stats[ 2 ] = 220;
						stats[ 1 ] = 0;
					}
					stats[ 1 ] += 10;
					if( stats[ 1 ] < stats[ 2 ] )
					{
						return;
					}
					aiState = 0;
					setSprite( aiParams[ 3 ], false );
					collisionMask |= 3;
					takeLethalDamage();
				} else
				{
					// State -8 waits on the linked drop. Once the link is gone and the player no
					// longer has item aiParams[0], it moves to -9 with a timer of -30.
					if( aiState == -8 )
					{
						if( linkedActor != null )
						{
							if( linkedActor.timer == 0 )
							{
								linkedActor = null;
								return;
							}
						} else if( !player.hasItemOfType( aiParams[ 0 ] ) )
						{
							aiState = -9;
							timer = -30;
						}
						return;
					}
					if( aiState == -9 )
					{
						// The timer counts up from -30, so 30 updates later the actor switches to
						// sprite 22 and restarts the -3 delay, with no collision and a timer of 1.
						timer++;
						if( timer == 0 )
						{
							setSprite( 22, false );
							aiParams[ 3 ] = 18;
							aiState = -3;
							stats[ 2 ] = 0;
							collisionMask = 0;
							clearFlags( 0x800000 );
							timer = 1;
						}
					}
				}

				// A destroyed actor, with timer 0 and not yet in state -1, plays its destroyed
				// frame. sprite 8 uses stats[0] + 2. aiState -1 then stops this block from running
				// again.
				if( -1 != aiState && timer == 0 )
				{
					if( spriteId == 8 )
					{
						setFrameAnim( stats[ 0 ] + 2, false );
					} else
					{
						setFrameAnim( frameNo + 1, false );
					}
					if( aiParams[ 2 ] == 1 )
					{
						GameLogic.spawnBlast( position, 15, 8, 2 );
					}
					if( aiParams[ 0 ] >= 0 )
					{
						int dropType = aiParams[ 0 ];
						int dropParam = aiParams[ 1 ];
						Actor drop;
						// The drop frame comes from DROP_FRAMES indexed by aiParams[0], where -1
						// or an index out of range spawns nothing. The drop is a type 25 actor
						// that starts in state -3 and carries aiParams[1].
						if( dropType >= 0 && dropType < DROP_FRAMES.length )
						{
							if( DROP_FRAMES[ dropType ] < 0 )
							{
								drop = null;
							} else
							{
								Actor spawned;
								( spawned = new Actor( 4, DROP_FRAMES[ dropType ], position[ 0 ], position[ 1 ], ( byte )0, ( byte )25 ) ).aiParams = new int[ 1 ];
								spawned.aiParams[ 0 ] = dropParam;
								GameLogic.addUnit( spawned );
								spawned.aiState = -3;
								drop = spawned;
							}
						} else
						{
							drop = null;
						}
						linkedActor = drop;
					}
					aiState = -1;
					return;
				}
				// Sprite 8 returns to its idle frame, stats[0], or to stats[0] + 1 after a hit,
				// each time an animation ends.
				if( isAnimFinished() )
				{
					if( spriteId == 8 )
					{
						if( wasHit )
						{
							wasHit = false;
							setFrameAnim( stats[ 0 ] + 1, false );
						} else
						{
							setFrameAnim( stats[ 0 ], false );
						}
					}

					if( -1 == aiState )
					{
						// With aiParams[2] = 3 the destroyed actor hides and waits in state -8
						// instead of ending, which starts the -8, -9, -3 cycle.
						if( aiParams[ 2 ] == 3 )
						{
							aiState = -8;
							timer = -1;
							setFlags( 0x800000 );
							return;
						}
						deactivate();
					}
				}
				return;
			}

			case 12:
			{
				boolean conditionsMet = true;
				// kind is the units digit of aiParams[0]. When it is even, the trigger waits until
				// the watched units aiParams[1] and aiParams[2] are inactive, and when it is odd,
				// until both are flagged. A value of -1 skips a slot.
				int kind = aiParams[ 0 ] % 10;
				for( int slot = 1; slot < 3; slot++ )
				{
					if( aiParams[ slot ] != -1 && ( kind % 2 == 0 && GameLogic.isUnitActive( aiParams[ slot ] ) || kind % 2 == 1 && !GameLogic.isUnitFlagged( aiParams[ slot ] ) ) )
					{
						conditionsMet = false;
						break;
					}
				}
				if( conditionsMet )
				{
					// aiParams[0] below 10 activates or starts the listed items, and 10 or more
					// refreshes units or stops all tasks. For example, 11 waits for flags and then
					// refreshes every unit from aiParams[3] on. Digits 8 and 9 signal once and
					// stop the loop.
					for( int index = 3; index < aiParams.length; index++ )
					{
						if( kind == 0 || kind == 1 )
						{
							if( aiParams[ 0 ] < 10 )
								GameLogic.activateUnit( aiParams[ index ] );
							else
								GameLogic.deactivateUnit( aiParams[ index ] );
						} else if( kind == 2 || kind == 3 )
						{
							if( aiParams[ index ] >= 0 )
							{
								if( aiParams[ 0 ] < 10 )
									TaskScheduler.startTask( aiParams[ index ], 0 );
								else
									TaskScheduler.stopAllTasks();
							}
						} else if( kind == 4 || kind == 5 )
						{
							GameState.openCounter = 0;
							GameScreens.finishLevel();
						} else if( kind == 8 || kind == 9 )
						{
							triggerActor( aiParams[ 4 ], aiParams[ 3 ], 0, this );
							break;
						}
					}
					// Once the conditions hold the trigger acts and removes itself, so it fires
					// only once.
					deactivate();
					return;
				}
				return;
			}

			case 13:
			{
				// Kind 9 is a save point: touching the player removes it, saves the level state
				// and shows message 39.
				if( aiParams[ 0 ] == 9 )
				{
					if( GameLogic.rectsOverlap( bounds, player.getHitRect() ) )
					{
						deactivate();
						GameState.saveCheckpoint();
						FixedMath.showText( GameState.textTable[ 39 ], false );
					}
					return;
				}
				int unit;
				// Other kinds watch unit aiParams[3] and act on aiParams[4] and aiParams[5] when
				// that unit's hit rectangle meets these bounds.
				if( GameLogic.isUnitActive( unit = aiParams[ 3 ] ) && GameLogic.rectsOverlap( bounds, actors[ unit ].getHitRect() ) )
				{
					int kind = aiParams[ 0 ];

					for( int slot = 4; slot <= 5; slot++ )
					{
						if( kind == 0 )
						{
							GameLogic.activateUnit( aiParams[ slot ] );
						} else if( kind == 1 )
						{
							GameLogic.deactivateUnit( aiParams[ slot ] );
						} else if( kind == 2 )
						{
							if( aiParams[ slot ] >= 0 )
								TaskScheduler.startTask( aiParams[ slot ], 0 );
						} else if( kind == 3 )
						{
							if( aiParams[ slot ] >= 0 )
								TaskScheduler.stopMatchingTasks( aiParams[ slot ], -1 );
						} else
						{
							if( kind == 8 )
							{
								triggerActor( aiParams[ 3 ], aiParams[ 4 ], aiParams[ 5 ], this );
								break;
							}
							if( kind == 7 )
							{
								triggerActor( aiParams[ 5 ], aiParams[ 4 ], 0, this );
								break;
							}
							if( kind == 10 )
							{
								// For kind 10, unit is reassigned to the changed unit, so the
								// deactivateUnit call below applies to that unit rather than to the
								// watched one.
								unit = aiParams[ slot ];
								if( actors[ unit ] != null )
								{
									actors[ unit ].setFrame( aiParams[ slot + 1 ] );
									actors[ unit ].setFlags( 0x40 );
								}
								break;
							}
							if( kind == 16 )
							{
								if( player.hasItemOfType( 2 ) )
									triggerActor( aiParams[ 3 ], aiParams[ 4 ], aiParams[ 5 ], this );
							} else if( kind == 17 && player.hasItemOfType( 4 ) )
							{
								triggerActor( aiParams[ 3 ], aiParams[ 4 ], aiParams[ 5 ], this );
							}
						}
					}

					// signalling triggers and repeatable ones stay alive
					if( aiParams[ 0 ] != 8
						&& aiParams[ 0 ] != 7
						&& aiParams[ 0 ] != 16
						&& aiParams[ 0 ] != 17
						&& ( animPhase & 1 ) == 0 )
						deactivate();

					// animPhase bits 2 and 8 deactivate the unit after acting. For example,
					// animPhase 3 keeps the trigger (bit 1) and also deactivates the unit.
					if( ( animPhase & 0xa ) != 0 )
					{
						GameLogic.deactivateUnit( unit );
					}
					return;
				}
				return;
			}

			case 15:
			{
				// Timer -9 is the dying state set in takeDamage. The actor switches to frame
				// aiParams[1] only after the dying animation ends.
				if( timer == -9 && isAnimFinished() )
				{
					setSprite( aiParams[ 1 ], false );
				}
				return;
			}

			case 21:
			{
				// A finished animation stops updates but keeps the actor. break then leaves the
				// switch without further work.
				if( isAnimFinished() )
				{
					needsUpdate = false;
					return;
				}
				break;
			}

			case 22:
			{
				switch( aiState )
				{
					case 0:
					{
						// A shot that leaves the area in viewRect ends at once.
						if( !isInViewRect() )
						{
							deactivate();
							return;
						}

						int start[] = FixedMath.copyOf2( position );
						int shotType = stats[ 0 ];
						if( GameScreens.isOutOfMap( position ) )
						{
							SpriteLogic.applyAction( 53, this );
						} else
						{
							int before[] = FixedMath.copyOf2( position );
							int dir[] = new int[ 2 ];
							int drag[] = new int[ 2 ];
							FixedMath.normalize2( velocity, dir );
							// The shot type in stats[0] picks the SHOT_TABLE row. Column 7 is
							// added along the direction of flight every frame, so rows holding
							// 1280 speed up.
							FixedMath.scale2( SHOT_TABLE[ shotType ][ 7 ], dir, drag );
							FixedMath.add2( drag, velocity, velocity );
							zOffset = position[ 2 ];

							boolean rangeEnd = false;
							// stats[5] is the range and stats[4] the distance travelled, with -1
							// meaning no range. For example, with range 20480, 18000 travelled and
							// speed 3000, the step is cut to 2480 and rangeEnd is set.
							if( stats[ 5 ] != -1 )
							{
								int speed = FixedMath.length2( velocity );
								if( stats[ 5 ] - ( stats[ 4 ] + speed ) < 0 )
								{
									int remaining = stats[ 5 ] - stats[ 4 ];
									FixedMath.scale2( remaining, dir, velocity );
									rangeEnd = true;
								}
							}

							int wallMove[] = new int[ 3 ];
							int wallHit[] = new int[ 5 ];
							int rect[] = new int[ 4 ];
							FixedMath.addOffsetRect( WALL_DELTA, rect, position );

							boolean hitsWall = FixedMath.castRay( position, velocity, wallHit, wallMove );
							int hitActor[] = new int[ 1 ];
							int actorMove[] = new int[ 2 ];
							boolean hitsActor = SpriteLogic.findNearestHit( hitActor, actorMove, true, collisionMask, 1, 2, 0, this );
							boolean takeWall = hitsWall;
							boolean takeActor = hitsActor;

							// both a wall and an actor were hit: take the closer one
							if( hitsActor && hitsWall )
							{
								int wallDistance = FixedMath.length2( wallMove );
								if( FixedMath.length2( actorMove ) > wallDistance )
								{
									takeWall = true;
									takeActor = false;
								} else
								{
									takeActor = true;
									takeWall = false;
								}
							}

							// A wall contact moves the shot to the wall and hands the hit data to
							// GameLogic.setupUnitView.
							if( takeWall )
							{
								FixedMath.add2( position, wallMove, position );
								GameLogic.setupUnitView( wallHit, this );
							} else if( takeActor )
							{
								FixedMath.add2( position, actorMove, position );
								int victimIndex = hitActor[ 0 ];
								// Shot types 4 and 7 do not push the victim. Others call
								// applyForce, which deals SHOT_TABLE column 1 as damage.
								switch( shotType )
								{
									case 4:
									case 7:
										break;

									default:
									{
										actorsByIndex[ victimIndex ].applyForce( SHOT_TABLE[ shotType ][ 1 ], shotType, velocity );
										break;
									}
								}

								Actor victim = actorsByIndex[ victimIndex ];
								int action;
								// Sprite 1 victims get action 63 unless their aiType is 39. Every
								// other victim gets 53.
								switch( victim.spriteId )
								{
									case 1:
										if( victim.aiType != 39 )
										{
											action = 63;
											break;
										}
										action = 53;
										break;

									default:
										action = 53;
										break;
								}

								if( actorsByIndex[ victimIndex ].spriteId == 8 )
								{
									int targetPos[] = actorsByIndex[ victimIndex ].position;
									int diff[] = FixedMath.minus2( position, targetPos );
									int unit[] = new int[ 2 ];
									int len;
									// The unit vector is scaled to 256. Within 4 units of the
									// target centre no direction is used and the vector stays
									// zero.
									if( ( len = FixedMath.lengthExact2( diff ) ) < 4 )
									{
										FixedMath.clear2( unit );
									} else
									{
										unit[ 0 ] = (int)( ( (long)diff[ 0 ] << 8 ) / len );
										unit[ 1 ] = (int)( ( (long)diff[ 1 ] << 8 ) / len );
									}
									int dot = FixedMath.dot2( unit, GameState.DIRECTIONS[ 2 ] );
									// The dot product with DIRECTIONS[2] is turned into an angle
									// from 0 to 359. The unit vector's y sign picks the lower or
									// upper half.
									int angle = dot < 0 ? -FixedMath.curveLookup( -dot ) + 180 : FixedMath.curveLookup( dot );
									if( unit[ 1 ] < 0 )
									{
										angle = 360 - angle;
									}
									int result;
									// Angles strictly between 225 and 315 give action -1 and leave
									// the shot where it is.
									if( ( angle = angle % 360 ) > 225 && angle < 315 )
									{
										result = -1;
									} else
									{
										// interpolate the contact point on the target's outline
										int sector = angle / 45;
										// The contact point is interpolated between ANGLE_TABLE
										// rows for each 45-degree sector. For example, 100 degrees
										// is sector 2 with a remainder of 10, giving the offset
										// (-272, 4239) from the target.
										int rest = angle % 45;
										int dx = ANGLE_TABLE[ sector + 1 ][ 0 ] - ANGLE_TABLE[ sector ][ 0 ];
										int dy = ANGLE_TABLE[ sector + 1 ][ 1 ] - ANGLE_TABLE[ sector ][ 1 ];
										int offset[] = new int[ 2 ];
										offset[ 0 ] = ANGLE_TABLE[ sector ][ 0 ] + rest * dx / 45;
										offset[ 1 ] = ANGLE_TABLE[ sector ][ 1 ] + rest * dy / 45;
										FixedMath.add2( targetPos, offset, position );
										result = angle;
									}
									if( result == -1 )
									{
										action = -1;
									}
								}
								SpriteLogic.applyAction( action, this );
							} else
							{
								// Without contact the shot moves in 3D. stats[1] counts frames
								// until it passes its lifetime in stats[3], and otherwise the
								// distance moved is added to stats[4] for the range check.
								FixedMath.add3( position, velocity, position );
								stats[ 1 ]++;
								if( stats[ 1 ] > stats[ 3 ] )
								{
									GameLogic.setupUnitView( wallHit, this );
								} else if( stats[ 5 ] != -1 )
								{
									int moved[] = FixedMath.minus2( position, before );
									stats[ 4 ] += FixedMath.length2( moved );
									if( rangeEnd )
										GameLogic.setupUnitView( wallHit, this );
								}
							}
						}

						if( shotType == 4 )
						{
							// Shot type 4 leaves a trail of type-21 actors, one per 4096 units of
							// speed plus one, spread from the start point toward the new position.
							// A speed of 9000 gives 3, at fractions 0, 1/3 and 2/3.
							int trailCount = FixedMath.approxLength3( velocity ) / 4096 + 1;

							for( int n = 0; n < trailCount; n++ )
							{
								int point[] = FixedMath.lerp2( start, position, n, trailCount );
								Actor trail = new Actor( 3, 11, point[ 0 ], point[ 1 ], ( byte )0, ( byte )21 );
								GameLogic.addUnit( trail );
							}
						}
						return;
					}

					case 1:
					{
						if( isAnimFinished() )
							deactivate();
						break;
					}

					default:
						break;
				}
				return;
			}

			case 24:
			{
				if( isAnimFinished() )
				{
					deactivate();
					return;
				}
				// The burst fires once, on the first tick of sub-frame 1. The radius defaults to
				// 7168, aiParams[2] overrides it, and a mask of 1 gives 10240.
				if( 1 == animIndex && animTick == 0 )
				{
					int radius = 7168;
					if( aiParams.length > 2 && aiParams[ 2 ] >= 0 )
						radius = aiParams[ 2 ];
					else if( 17 == frameNo )
						radius = 14336;
					else if( 24 == frameNo )
						radius = 10752;
					else if( collisionMask == 1 )
						radius = 10240;

					int center[] = FixedMath.copyOf2( position );
					// In play mode 2 the strength is cut to nine tenths, so aiParams[0] = 10 gives
					// 9.
					if( GameState.unlockLevel == 2 )
					{
						if( aiParams[ 0 ] > 1 )
						{
							GameLogic.hitUnitsInArea( center, radius, 5120, aiParams[ 0 ] * 9 / 10, collisionMask );
							return;
						}
						GameLogic.hitUnitsInArea( center, radius, 5120, aiParams[ 0 ] * 9 / 10, collisionMask );
						return;
					}
					GameLogic.hitUnitsInArea( center, radius, 5120, aiParams[ 0 ], collisionMask );
				}
				return;
			}

			case 25:
				ActorLogic.handleInteraction( this );
				return;

			case 26:
			{
				// When the bar completes, the units digit of aiParams[1] picks the action on unit
				// aiParams[2]: 0 activates it, 1 refreshes it, and 2 deals 99999 damage. The actor
				// then ends.
				GameLogic.advanceProgress( barState );
				if( GameLogic.isComplete( barState ) )
				{
					switch( aiParams[ 1 ] % 10 )
					{
						case 0:
							GameLogic.activateUnit( aiParams[ 2 ] );
							break;

						case 1:
							GameLogic.deactivateUnit( aiParams[ 2 ] );
							break;

						case 2:
						{
							int unit = aiParams[ 2 ];
							if( unit >= 0 && actors[ unit ] != null )
								actors[ unit ].takeDamage( 99999 );
							break;
						}

						default:
							break;
					}
					deactivate();
				}
				return;
			}

			case 27:
			{
				if( GameLogic.rectsOverlap( bounds, player.bounds ) )
				{
					// frameNo - 6 picks the camera limit to set. viewBounds holds minimum x,
					// minimum y, maximum x and maximum y of the camera, with 176 and 204 used as
					// the view width and height. Mode 4 is reset to 0 and modes below 3 are raised
					// to 3, and a limit is written only while its mode is 3 or lower.
					switch( frameNo - 6 )
					{
						case 0:
							if( GameState.hudValues[ 1 ] <= 3 )
							{
								GameState.viewBounds[ 1 ] = ( position[ 1 ] >> 8 ) + 8;
								if( GameState.viewBounds[ 1 ] > GameState.viewBounds[ 3 ] )
									GameState.viewBounds[ 1 ] = GameState.viewBounds[ 3 ];
							}
							if( GameState.hudValues[ 1 ] == 4 )
								GameState.hudValues[ 1 ] = 0;
							if( GameState.hudValues[ 1 ] < 3 )
							{
								GameState.hudValues[ 1 ] = 3;
								return;
							}
							break;

						case 1:
							if( GameState.hudValues[ 2 ] <= 3 )
							{
								GameState.viewBounds[ 2 ] = ( position[ 0 ] >> 8 ) - 8 - 176;
								if( GameState.viewBounds[ 0 ] > GameState.viewBounds[ 2 ] )
									GameState.viewBounds[ 2 ] = GameState.viewBounds[ 0 ];
							}
							if( GameState.hudValues[ 2 ] == 4 )
								GameState.hudValues[ 2 ] = 0;
							if( GameState.hudValues[ 2 ] < 3 )
							{
								GameState.hudValues[ 2 ] = 3;
								return;
							}
							break;

						case 2:
							if( GameState.hudValues[ 3 ] <= 3 )
							{
								GameState.viewBounds[ 3 ] = ( position[ 1 ] >> 8 ) - 8 - 204;
								if( GameState.viewBounds[ 1 ] > GameState.viewBounds[ 3 ] )
									GameState.viewBounds[ 3 ] = GameState.viewBounds[ 1 ];
							}
							if( GameState.hudValues[ 3 ] == 4 )
								GameState.hudValues[ 3 ] = 0;
							if( GameState.hudValues[ 3 ] < 3 )
							{
								GameState.hudValues[ 3 ] = 3;
								return;
							}
							break;

						case 3:
							if( GameState.hudValues[ 0 ] <= 3 )
							{
								GameState.viewBounds[ 0 ] = ( position[ 0 ] >> 8 ) + 8;
								if( GameState.viewBounds[ 0 ] > GameState.viewBounds[ 2 ] )
									GameState.viewBounds[ 0 ] = GameState.viewBounds[ 2 ];
							}
							if( GameState.hudValues[ 0 ] == 4 )
								GameState.hudValues[ 0 ] = 0;
							if( GameState.hudValues[ 0 ] < 3 )
								GameState.hudValues[ 0 ] = 3;
							break;

						default:
							break;
					}
				}
				return;
			}

			case 28:
			{
				// The room lock applies only while GameState.playerUnderCover holds and the player
				// stands inside. All four modes become 6, which stops type 27 from changing the
				// limits afterwards.
				if( GameState.playerUnderCover && GameLogic.pointInRect( player.position[ 0 ], player.position[ 1 ], bounds ) )
				{
					GameState.hudValues[ 0 ] = 6;
					GameState.hudValues[ 1 ] = 6;
					GameState.hudValues[ 2 ] = 6;
					GameState.hudValues[ 3 ] = 6;
					int left = bounds[ 0 ] >> 8;
					int right = bounds[ 2 ] >> 8;
					int top = bounds[ 1 ] >> 8;
					int bottom = bounds[ 3 ] >> 8;
					// A room narrower than 176 pixels pins the camera to its centre. Bounds from
					// 100 to 200 pixels give (150 - 88) = 62 as both limits.
					if( right - left < 176 )
					{
						GameState.viewBounds[ 0 ] = ( left + right ) / 2 - 88;
						GameState.viewBounds[ 2 ] = GameState.viewBounds[ 0 ];
					} else
					{
						GameState.viewBounds[ 0 ] = left;
						GameState.viewBounds[ 2 ] = right - 176;
					}
					if( bottom - top < 204 )
					{
						GameState.viewBounds[ 1 ] = ( bottom + top ) / 2 - 102;
						GameState.viewBounds[ 3 ] = GameState.viewBounds[ 1 ];
						return;
					}
					GameState.viewBounds[ 1 ] = top;
					GameState.viewBounds[ 3 ] = bottom - 204;
				}
				return;
			}

			case 29:
			{
				// Facing 1 spawns the effect 100 - 4 * aiParams[0] pixels above, never below 0,
				// then ends. aiParams[0] = 10 gives 60 pixels.
				if( animPhase == 1 )
				{
					int height;
					if( ( height = 100 - 4 * aiParams[ 0 ] ) < 0 )
						height = 0;
					int top[] = FixedMath.copyOf2( position );
					top[ 1 ] -= height << 8;

					SpriteLogic.spawnEffect( top, position, height, ( byte )0, position );
					deactivate();
					return;
				}
				if( aiState == 0 )
				{
					if( isAnimFinished() )
					{
						setSprite( frameNo + 1, false );
						aiState = -5;
						return;
					}
				} else if( aiState == -5 )
				{
					// A negative aiParams[0] counts up to 0 and then moves on to the next frame.
					// Otherwise it counts down, and at 0 the actor sets off blast 15 and ends.
					if( aiParams[ 0 ] < 0 )
					{
						aiParams[ 0 ]++;
						if( aiParams[ 0 ] == 0 )
						{
							setSprite( frameNo + 1, false );
							aiState = -1;
							return;
						}
					} else
					{
						if( aiParams[ 0 ] == 0 )
						{
							GameLogic.spawnBlast( position, 15, 8, 2 );
							deactivate();
							return;
						}
						aiParams[ 0 ]--;
					}
				}
				return;
			}

			case 30:
				ActorLogic.updateActor( this );
				return;

			case 33:
			{
				// State 10 freezes type 33 completely. In every other state stats[4] counts down
				// to 0 as a cooldown.
				if( aiState != 10 )
				{
					if( stats[ 4 ] > 0 )
						stats[ 4 ]--;
					// Bit 2 of stats[5] turns on aiming: each key press moves the cursor in
					// stats[2..3] by 3072 units, and the cursor is clamped to a 45056 by 56320 box
					// starting at the camera.
					if( ( stats[ 5 ] & 2 ) != 0 )
					{
						// move the aiming cursor and keep it on screen
						if( GameState.isKeyPressedOnce( 0x1010 ) )
						{
							stats[ 2 ] -= 3072;
						} else if( GameState.isKeyPressedOnce( 0x2040 ) )
						{
							stats[ 2 ] += 3072;
						} else if( GameState.isKeyPressedOnce( 0x404 ) )
						{
							stats[ 3 ] -= 3072;
						} else if( GameState.isKeyPressedOnce( 0x900 ) )
						{
							stats[ 3 ] += 3072;
						}
						int viewBox[] = new int[ 4 ];
						viewBox[ 0 ] = GameState.cameraPos[ 0 ] << 8;
						viewBox[ 2 ] = viewBox[ 0 ] + 45056;
						viewBox[ 1 ] = GameState.cameraPos[ 1 ] << 8;
						viewBox[ 3 ] = viewBox[ 1 ] + 56320;
						if( stats[ 2 ] < viewBox[ 0 ] )
							stats[ 2 ] = viewBox[ 0 ];
						else if( stats[ 2 ] > viewBox[ 2 ] )
							stats[ 2 ] = viewBox[ 2 ];
						if( stats[ 3 ] < viewBox[ 1 ] )
							stats[ 3 ] = viewBox[ 1 ];
						else if( stats[ 3 ] > viewBox[ 3 ] )
							stats[ 3 ] = viewBox[ 3 ];
						if( stats[ 6 ] > 0 )
							stats[ 6 ]--;
					}

					// State 9 releases the player from flag 0x20000000, resets the camera mode and
					// then drops to state 2 at the end.
					if( aiState == 9 )
					{
						Actor.player.clearFlags( 0x20000000 );
						FixedMath.setCameraMode( 0 );
					} else
					{
						if( aiState == 7 )
						{
							return;
						}
						if( aiState == 8 )
						{
							if( Actor.player.isAnimFinished() )
							{
								ActorLogic.setState( 5, this );
								return;
							}
							return;
						}
						if( aiState == 4 )
						{
							if( aiParams[ 5 ] >= 0 && GameState.isKeyHeld( 0x4020 ) )
								ActorLogic.setState( 8, this );
							if( ( stats[ 5 ] & 4 ) != 0 )
							{
								ActorLogic.setState( 9, this );
								return;
							}
							return;
						}
						if( aiState == 6 )
						{
							if( stats[ 4 ] == 0 )
							{
								ActorLogic.setState( 4, this );
								Actor.player.resetState();
								return;
							}
							return;
						}
						// In state 2, when the player is within 4096 units and aiParams[5] is not
						// negative, holding the key with nothing in hand starts task aiParams[6].
						// Otherwise the player is flagged through cooldown, bit 1 of stats[5]
						// and signal 2.
						if( aiState == 2 && Actor.player.isActive() )
						{
							int dist = FixedMath.approxHypot( Actor.player.position[ 0 ] - position[ 0 ], Actor.player.position[ 1 ] - position[ 1 ] );

							if( dist < 4096 && aiParams[ 5 ] >= 0 )
							{
								if( GameState.isKeyHeld( 0x4020 ) && Actor.player.pendingIndex == -1 )
								{
									ActorLogic.setState( 7, this );
									TaskScheduler.startTask( aiParams[ 6 ], 0 );
									return;
								}
								Actor.player.cooldown = 15;
								stats[ 5 ] = GameState.setFlag( stats[ 5 ], 1 );
								Actor.player.onSignal( 2, 15, null );
								return;
							}
							return;
						}
						if( aiState == 0 )
						{
							int dist = FixedMath.approxHypot( Actor.player.position[ 0 ] - position[ 0 ], Actor.player.position[ 1 ] - position[ 1 ] );
							int linkedId;
							// State 0 waits while linked unit aiParams[2] is active. It fires when
							// the cooldown has run out and the player's distance lies between
							// aiParams[1] and aiParams[0] times 4096 units, so 10 means 40960.
							if( ( linkedId = aiParams[ 2 ] ) > 0 && GameLogic.isUnitActive( linkedId ) )
							{
								actors[ linkedId ].setFlags( 0x40 );
								if( stats[ 4 ] == actors[ linkedId ].sprite.getAFrameCount( 125 ) )
									actors[ linkedId ].setFrameAnim( 125, false );
								if( stats[ 4 ] <= 0 && dist < aiParams[ 0 ] << 4 << 8 && dist > aiParams[ 1 ] << 4 << 8 )
								{
									int aimPoint[] = FixedMath.copyOf2( Actor.player.position );
									aimPoint[ 0 ] += aiParams[ 7 ] << 8;
									aimPoint[ 1 ] += aiParams[ 8 ] << 8;
									SpriteLogic.spawnAt( aimPoint, ( byte )0, position );
									aiState = 1;
									setSprite( frameNo + 1, false );
									stats[ 4 ] = aiParams[ 4 ];
									// The new cooldown is doubled at skill 1 or below unless the
									// player's aiState is 13.
									if( Actor.player.aiState != 13 && GameState.selectedLevel <= 1 )
									{
										stats[ 4 ] <<= 1;
										return;
									}
								}
								return;
							}
							aiState = 2;
							return;
						}
						// States 1, 3 and 5 return to the previous frame when their animation
						// ends. 1 goes back to 0, 5 goes to 6, and 3 ends up in state 2.
						if( aiState != 1 && aiState != 3 && aiState != 5 || !isAnimFinished() )
						{
							return;
						}
						setSprite( frameNo - 1, false );
						if( aiState == 1 )
						{
							aiState = 0;
							return;
						}
						if( aiState == 5 )
						{
							ActorLogic.setState( 6, this );
							return;
						}
					}
					aiState = 2;
				}
				return;
			}

			case 34:
			{
				// stats[4] rises by 4 each update up to 100, and the position is interpolated from
				// (stats[0], stats[1]) to (stats[2], stats[3]). After 25 updates the actor draws
				// its final frame and ends.
				if( stats[ 4 ] < 100 )
				{
					stats[ 4 ] += 4;
					if( stats[ 4 ] > 100 )
						stats[ 4 ] = 100;
					position[ 0 ] = stats[ 0 ] + ( stats[ 2 ] - stats[ 0 ] ) * stats[ 4 ] / 100;
					position[ 1 ] = stats[ 1 ] + ( stats[ 3 ] - stats[ 1 ] ) * stats[ 4 ] / 100;
					updateSpritePos();
					return;
				}
				GameLogic.spawnBlastWithRadius( position, 15, 8, 2, 10240 );
				deactivate();
				return;
			}

			case 36:
			{
				// The radius is aiParams[0] << 12, so 2 means 8192 units. The actor explodes as
				// soon as the player's aim point overlaps it or its spot cannot be placed.
				if( FixedMath.isWithin( position, Actor.player.position, aiParams[ 0 ] << 12 ) )
					setFrameAnim( 7, false );
				else
					setFrameAnim( 6, false );

				int aimBox[] = Actor.player.getActiveHitBox();
				if( FixedMath.rectsOverlap( getBounds(), aimBox ) || !SpriteLogic.canPlaceAt( position, 1, 0, 2, false, false, this ) )
				{
					GameLogic.spawnBlast( position, 15, timer, aiParams[ 1 ] );
					deactivate();
				}
				return;
			}

			case 37:
			{
				switch( stats[ 0 ] )
				{
					case 1:
						// Mode 1 follows linkedActor at the offset (stats[3], stats[4]). stats[1]
						// counts up to the lifetime in stats[2].
						FixedMath.copy2( position, linkedActor.position );
						position[ 0 ] += stats[ 3 ];
						position[ 1 ] += stats[ 4 ];
						break;

					default:
						break;
				}
				stats[ 1 ]++;
				if( stats[ 1 ] > stats[ 2 ] )
				{
					deactivate();
				}
				return;
			}

			case 40:
			{
				if( GameState.playerUnderCover )
				{
					deactivate();
					return;
				}
				switch( aiState )
				{
					case 0:
					{
						// State 0 waits stats[1] updates before starting to fall.
						stats[ 0 ]++;
						if( stats[ 0 ] > stats[ 1 ] )
							aiState = 1;
						return;
					}

					case 1:
					{
						boolean landed = false;
						// Falling at 3060 per update from 32640 takes 11 updates. On landing the
						// marker is removed, and with stats[2] = 0 the actor also sets off its
						// blast and ends.
						position[ 2 ] -= 3060;
						if( position[ 2 ] <= 0 )
						{
							position[ 2 ] = 0;
							landed = true;
							hidden = false;
						}

						zOffset = position[ 2 ];
						if( landed )
						{
							linkedActor.deactivate();

							if( stats[ 2 ] == 0 )
							{
								GameLogic.spawnBlast( position, 15, 20, 0 );
								FixedMath.stopEffect();
								deactivate();
							}
						}
						return;
					}

					case 2:
					{
						stats[ 0 ]++;
						// State 2 triggers nearby actors every update for 160 updates.
						if( stats[ 0 ] > 160 )
						{
							deactivate();
							return;
						}
						ActorLogic.triggerNearbyActors( this );
						break;
					}

					default:
						break;
				}
				return;
			}

			case 41:
			{
				switch( aiState )
				{
					case 0:
					{
						// Between counts 6 and 29 the target number of spawns is (stats[0] - 5) *
						// stats[1] / 25 + 1, with at most one spawn per update. stats[1] = 5 gives
						// 5 spawns in total.
						if( stats[ 0 ] > 5 && stats[ 0 ] < 30 )
						{
							int wanted = ( stats[ 0 ] - 5 ) * stats[ 1 ] / 25;
							wanted++;
							if( wanted > stats[ 2 ] )
							{
								GameLogic.spawnAtPoint( position );
								stats[ 2 ]++;
							}
						}
						stats[ 0 ]++;
						if( stats[ 0 ] >= 200 )
							deactivate();
						break;
					}

					default:
						break;
				}
				return;
			}

			case 42:
				return;

			case 43:
			{
				// Each phase lasts stats[1] updates: first drifting, then the sprite-6 animation,
				// then blast 15 and removal.
				stats[ 0 ]++;

				switch( aiState )
				{
					case 0:
						if( stats[ 0 ] > stats[ 1 ] )
						{
							aiState = 1;
							FixedMath.clear2( velocity );
							sprite = GameLogic.getSprite( 6 );
							setFrameAnim( 6, true );
							stats[ 0 ] = 0;
							return;
						}
						break;

					case 1:
						if( stats[ 0 ] > stats[ 1 ] )
						{
							GameLogic.spawnBlast( position, 15, 50, 0 );
							deactivate();
						}
						break;

					default:
						break;
				}
				return;
			}

			case 44:
			{
				switch( aiState )
				{
					case 0:
					{
						// In state 0, a player inside the grab rectangle starts the pull in state
						// 1. Otherwise the actor hides in state 3 after aiParams[2] updates.
						int[] grabRect = new int[ 4 ];
						grabRect[ 0 ] = stats[ 1 ];
						grabRect[ 1 ] = stats[ 2 ];
						grabRect[ 2 ] = stats[ 3 ];
						grabRect[ 3 ] = stats[ 4 ];
						FixedMath.offsetRect( grabRect, position );
						if( FixedMath.rectsOverlap( Actor.player.getHitRect(), grabRect ) )
						{
							aiState = 1;
							subState = 0;
							setFrame( 13 );
						} else
						{
							stats[ 0 ]++;
							if( stats[ 0 ] >= aiParams[ 2 ] )
							{
								aiState = 3;
								stats[ 0 ] = 0;
								setFlags( 0x800000 );
							}
						}
						checkPlayerHit( getBounds() );
						break;
					}

					case 1:
					{
						stats[ 0 ]++;
						int pull[];
						switch( subState )
						{
							// The pull adds aiParams[3] * 204 against DIRECTIONS[0] every update.
							// The animation switches halfway through stats[5], and the release
							// comes when stats[5] is reached.
							case 0:
								if( stats[ 0 ] >= stats[ 5 ] / 2 )
								{
									setFrameAnim( 13, false );
									subState = 1;
								}
								pull = new int[ 2 ];
								FixedMath.scale2( -aiParams[ 3 ] * 204, GameState.DIRECTIONS[ 0 ], pull );
								FixedMath.add2( velocity, pull, velocity );
								break;

							case 1:
								if( stats[ 0 ] >= stats[ 5 ] )
								{
									aiState = 2;
									stats[ 0 ] = 0;
									// Released units are stacked upward 6120 apart from the
									// position plus RELEASE_OFFSET, starting one step above. Unit
									// aiParams[0] takes this actor's place.
									int drop[] = FixedMath.sum2( position, RELEASE_OFFSET );
									for( int k = 0; k < aiParams[ 7 ]; k++ )
									{
										GameLogic.activateUnit( aiParams[ k + 8 ] );
										drop[ 1 ] -= 6120;
										actors[ aiParams[ k + 8 ] ].setPosition( drop );
										actors[ aiParams[ k + 8 ] ].activate();
									}
									actors[ aiParams[ 0 ] ].setPosition( position );
									GameLogic.activateUnit( aiParams[ 0 ] );
									deactivate();
									break;
								}
								pull = new int[ 2 ];
								FixedMath.scale2( -aiParams[ 3 ] * 204, GameState.DIRECTIONS[ 0 ], pull );
								FixedMath.add2( velocity, pull, velocity );
								break;

							default:
								pull = new int[ 2 ];
								FixedMath.scale2( -aiParams[ 3 ] * 204, GameState.DIRECTIONS[ 0 ], pull );
								FixedMath.add2( velocity, pull, velocity );
								break;
						}
						checkPlayerHit( getBounds() );
						break;
					}

					case 3:
					{
						// After aiParams[4] hidden updates the actor returns to its home position
						// with its starting drift.
						stats[ 0 ]++;
						if( stats[ 0 ] >= aiParams[ 4 ] )
						{
							clearFlags( 0x800000 );
							aiState = 0;
							setFrameAnim( 23, false );
							setPosition( homePosition );
							int drift[] = new int[ 2 ];
							FixedMath.scale2( aiParams[ 1 ] * 204, GameState.DIRECTIONS[ 4 ], drift );
							FixedMath.copy2( velocity, drift );
						}
						break;
					}

					default:
						break;
				}
				// tickVelocity runs here every update, because advance() does nothing for type 44.
				tickVelocity();
				return;
			}

			case 46:
				return;

			case 47:
			{
				switch( aiState )
				{
					case 0:
					{
						if( GameScreens.isOutOfMap( position ) )
						{
							GameLogic.completeUnit( this );
							return;
						}
						int wallMove[] = new int[ 3 ];
						int wallHit[] = new int[ 5 ];
						int rect[] = new int[ 4 ];
						FixedMath.addOffsetRect( WALL_DELTA, rect, position );
						boolean hit = FixedMath.castRay( position, velocity, wallHit, wallMove );
						if( hit )
						{
							// When a wall cuts the step short, gravity is scaled to the part
							// actually moved. Speed 4000 and a move of 1000 give a z gravity of
							// -1280 * 1000 / 4000 = -320.
							int speed = FixedMath.approxLength3( velocity );
							int moved = FixedMath.approxLength3( wallMove );
							// gravity for the part of the step actually taken
							int grav[] = new int[ 3 ];
							grav[ 0 ] = GRAVITY[ 0 ] * moved / speed;
							grav[ 1 ] = GRAVITY[ 1 ] * moved / speed;
							grav[ 2 ] = GRAVITY[ 2 ] * moved / speed;
							FixedMath.add3( velocity, grav, grav );
							FixedMath.add3( wallMove, position, position );
							FixedMath.copy3( velocity, grav );
							if( GameScreens.isOutOfMap( position ) )
							{
								GameLogic.completeUnit( this );
							} else
							{
								int side = wallHit[ 1 ];
								// A side wall halves and reverses the speed across it. A slow
								// landing, with vertical speed under SETTLE_SPEED, settles the
								// unit. A fast landing snaps the height to the height map and
								// bounces upward at half speed.
								if( wallHit[ 4 ] == 1 )
								{
									switch( side )
									{
										case 0:
										case 4:
											velocity[ 1 ] = -(int)( 128L * velocity[ 1 ] >> 8 );
											break;

										case 2:
										case 6:
											velocity[ 0 ] = -(int)( 128L * velocity[ 0 ] >> 8 );
											break;

										default:
											break;
									}
								} else if( Math.abs( velocity[ 2 ] ) < SETTLE_SPEED )
								{
									GameLogic.stopUnit( this );
								} else
								{
									int row = position[ 1 ] / 4096;
									int col = position[ 0 ] / 4096;
									position[ 2 ] = 256 * ( GameState.rawData[ row * GameState.mapCols + col ] & 0xff );
									velocity[ 0 ] = (int)( 128L * velocity[ 0 ] >> 8 );
									velocity[ 1 ] = (int)( 128L * velocity[ 1 ] >> 8 );
									velocity[ 2 ] = Math.abs( (int)( 128L * velocity[ 2 ] >> 8 ) );
								}
							}
						} else
						{
							// In free flight gravity is added, then a -25 scaled copy of the
							// velocity as drag, then the step.
							FixedMath.add3( GRAVITY, velocity, velocity );
							int drag[] = new int[ 3 ];
							FixedMath.scale3( -25, velocity, drag );
							FixedMath.add3( drag, velocity, velocity );
							FixedMath.add3( position, velocity, position );
						}
						stats[ 0 ]++;
						// After stats[1] updates the unit settles wherever it is.
						if( stats[ 0 ] > stats[ 1 ] )
						{
							GameLogic.stopUnit( this );
							return;
						}
						zOffset = position[ 2 ];
						return;
					}

					case 1:
					{
						// State 1 zeroes all three velocity components and removes the unit after
						// stats[2] updates.
						int[] forces = velocity;
						int length = forces.length;
						for( int k = 0; k < length; k++ )
							forces[ k ] = 0;

						stats[ 0 ]++;
						if( stats[ 0 ] > stats[ 2 ] )
							GameLogic.completeUnit( this );
						break;
					}

					default:
						break;
				}
				return;
			}

			case 48:
				ActorLogic.triggerNearbyActors( this );
				return;

			case 49:
			{
				int frameBase = 4;
				// frameBase is the segment frame base, 4 unless aiParams[3] gives one. The retract
				// end frame is frameBase + 2.
				if( aiParams[ 3 ] != -1 )
					frameBase = aiParams[ 3 ];
				stats[ 0 ] -= GameState.lastFrameDelta;
				if( aiState != 0 )
				{
					// Each extended segment adds 36 pixels to the linked actor's lower edge. Its
					// update and animation are stepped from here.
					linkedActor.updateSpritePos();
					if( aiState == 1 )
					{
						linkedActor.bounds[ 3 ] = linkedActor.bounds[ 1 ] + ( 36 * aiParams[ 2 ] << 8 );
					} else if( aiState == 2 )
					{
						linkedActor.bounds[ 3 ] = linkedActor.bounds[ 3 ] + ( 36 * ( aiParams[ 2 ] - 1 ) << 8 );
						linkedActor.bounds[ 1 ] += 36 * ( aiParams[ 2 ] - 1 - stats[ 1 ] ) << 8;
					} else
					{
						linkedActor.bounds[ 3 ] += 36 * stats[ 1 ] << 8;
					}
					linkedActor.updateAI();
					linkedActor.advanceAnim();
				}

				switch( aiState )
				{
					case 0:
						// The cycle runs 0 idle, 3 extending, 1 held, 2 retracting. The idle and
						// held waits use aiParams[0] and aiParams[1] times 1000 in lastFrameDelta
						// units.
						if( stats[ 0 ] <= 0 && aiParams[ 0 ] > 0 )
						{
							aiState = 3;
							setFrameAnim( 12, false );
							linkedActor.setFrameAnim( 15, false );
							return;
						}
						break;

					case 1:
						if( stats[ 0 ] <= 0 )
						{
							aiState = 2;
							setFrameAnim( 14, false );
							linkedActor.setFrameAnim( 17, false );
							stats[ 1 ]--;
							return;
						}
						break;

					case 2:
						if( isAnimFinished() )
						{
							setFrameAnim( 11, false );
						}
						if( linkedActor.isAnimFinished() )
						{
							if( linkedActor.frameNo == frameBase + 6 - 4 )
							{
								aiState = 0;
								stats[ 0 ] = aiParams[ 0 ] * 1000;
								return;
							}
							stats[ 1 ]--;
							linkedActor.setFrameAnim( 17, false );
							if( stats[ 1 ] < 0 )
							{
								stats[ 1 ] = 0;
								linkedActor.setFrameAnim( frameBase + 6 - 4, false );
								return;
							}
						}
						break;

					case 3:
						if( isAnimFinished() )
						{
							setFrameAnim( 13, false );
						}
						if( linkedActor.isAnimFinished() )
						{
							if( linkedActor.frameNo == frameBase )
							{
								linkedActor.setFrameAnim( frameBase + 1, false );
								aiState = 1;
								stats[ 0 ] = aiParams[ 1 ] * 1000;
								return;
							}
							// Each finished segment animation adds one until aiParams[2] segments
							// are out, then the end frame frameBase plays and leads to state 1.
							stats[ 1 ]++;
							linkedActor.setFrameAnim( 15, false );
							if( stats[ 1 ] >= aiParams[ 2 ] )
							{
								linkedActor.setFrameAnim( frameBase, false );
							}
						}
						break;

					default:
						break;
				}
				return;
			}

			case 50:
			{
				// With the tens digit set, this actor hurts overlapping actors: aiType 1 damages
				// the hero, and other sprite-1 actors are stopped with timer 0 and aiState 5. Both
				// switch to sprite 23's animation 28.
				if( aiParams[ 1 ] / 10 > 0 )
				{
					spriteVariant = 1;
					int hitRect[] = getHitRect();
					for( int i = 0; i < actorCount; i++ )
					{
						if( actorsByIndex[ i ].timer > 0 && GameLogic.rectsOverlap( hitRect, actorsByIndex[ i ].getHitRect() ) )
						{
							if( actorsByIndex[ i ].aiType == 1 )
							{
								if( actorsByIndex[ i ].timer > 0 )
								{
									Actor.player.resetGame();
									actorsByIndex[ i ].sprite = GameState.sprites[ 23 ];
									actorsByIndex[ i ].setFrameAnim( 28, true );
								}
							} else if( actorsByIndex[ i ].spriteId == 1 && actorsByIndex[ i ].timer > 0 )
							{
								FixedMath.clear2( actorsByIndex[ i ].velocity );
								actorsByIndex[ i ].sprite = GameState.sprites[ 23 ];
								actorsByIndex[ i ].setFrameAnim( 28, true );
								actorsByIndex[ i ].timer = 0;
								actorsByIndex[ i ].aiState = 5;
							}
						}
					}
				}
				// waypoints are stored as x, y pairs in aiParams
				if( position[ 0 ] >> 8 == aiParams[ aiState ] && position[ 1 ] >> 8 == aiParams[ aiState + 1 ] )
				{
					// Reaching a waypoint moves by animPhase. Any index at 2 or below forces
					// forward travel from pair 2. Past the end, units digit 0 turns back with step
					// -2, 1 goes to index 0, and 2 stops.
					aiState += animPhase;
					if( aiState < aiParams.length && aiParams[ aiState ] >= 0 )
					{
						if( aiState <= 2 )
						{
							aiState = 2;
							animPhase = 2;
						}
					} else
					{
						switch( aiParams[ 1 ] % 10 )
						{
							case 0:
								aiState -= 2;
								animPhase = -2;
								break;

							case 1:
								aiState = 0;
								break;

							case 2:
								animPhase = 0;
								return;

							default:
								break;
						}
					}
					ActorLogic.chooseFacing( this );
					return;
				}
				// Between waypoints the velocity is recomputed toward the current one every
				// update.
				ActorLogic.computeVelocity( this );
				return;
			}

			case 54:
			{
				// A held key while touching a type 49 in its idle state starts its extension at
				// once, without waiting for its timer.
				if( GameLogic.rectsOverlap( bounds, Actor.player.bounds ) && GameState.isKeyHeld( 0x4020 ) )
				{
					int targetId = aiParams[ 0 ];
					Actor target = actors[ targetId ];
					switch( target.aiType )
					{
						case 49:
							if( 0 == target.aiState )
							{
								target.aiState = 3;
								target.setFrameAnim( 12, false );
								target.linkedActor.setFrameAnim( 15, false );
							}
							break;

						default:
							break;
					}
				}
				return;
			}

			case 56:
			{
				// Kind 3 clears the player's mode inside the region. Kind 2 sets mode 1 and
				// records this id in recentIds. Other kinds only track membership while the mode
				// is already 1.
				if( aiParams[ 0 ] == 3 )
				{
					if( GameLogic.containsPoint( Actor.player.position, bounds ) )
					{
						Actor.player.mode = 0;
						return;
					}
				} else
				{
					if( aiParams[ 0 ] == 2 )
					{
						if( GameLogic.containsPoint( Actor.player.position, bounds ) )
						{
							Actor.player.mode = 1;
							addRecent( actorId );
							return;
						}
						removeRecent( actorId );
						return;
					}
					if( Actor.player.mode == 1 )
					{
						if( GameLogic.containsPoint( Actor.player.position, bounds ) )
						{
							addRecent( actorId );
							return;
						}
						removeRecent( actorId );
					}
				}
				return;
			}

			case 59:
			{
				switch( aiState )
				{
					case 0:
					{
						Actor target;
						// Type 59 homes on children[1], with speed 1632 and turn 256. Within 1632
						// units it stops, shows frame 21 and ends 10 updates later.
						if( ( target = children[ 1 ] ) == null )
						{
							deactivate();
							return;
						}
						int toTarget[] = FixedMath.minus2( target.position, position );
						int dist = FixedMath.length2( toTarget );
						if( dist <= 1632 )
						{
							aiState = 1;
							stats[ 0 ] = 0;
							setFrame( 21 );
							return;
						}
						int steered[] = FixedMath.reflect( position, velocity, target.position, 1632, 256 );
						FixedMath.copy2( velocity, steered );
						tickVelocity();
						return;
					}

					case 1:
					{
						stats[ 0 ]++;
						if( stats[ 0 ] > 10 )
						{
							deactivate();
						}
						break;
					}

					default:
						break;
				}
				return;
			}

			case 60:
			{
				switch( aiState )
				{
					case 0:
					{
						// The tongue lives at most 50 updates and ends within 8192 units of its
						// goal. With stats[3] = 1 the goal follows children[0] until that actor is
						// done.
						stats[ 0 ]++;
						if( stats[ 0 ] > 50 )
						{
							ActorLogic.resetPosition( this );
							return;
						}
						int targetPos[] = new int[2];
						Actor followed;
						if( stats[ 3 ] == 1 && !( followed = children[ 0 ] ).aiDone )
						{
							stats[ 1 ] = followed.position[ 0 ];
							stats[ 2 ] = followed.position[ 1 ];
						}
						targetPos[ 0 ] = stats[ 1 ];
						targetPos[ 1 ] = stats[ 2 ];

						int toTarget[] = FixedMath.minus2( targetPos, position );
						int dist = FixedMath.length2( toTarget );
						if( dist <= 8192 )
						{
							ActorLogic.resetPosition( this );
							return;
						}
						// A random wobble between -128 and 384 is passed to the steering, and the
						// result is capped at stats[4] unless that is -1.
						int wobble = GameState.randomRange( -128, 384 );
						int maxSpeed = stats[ 4 ];
						int steer[] = FixedMath.reflect( position, velocity, targetPos, 2040, wobble );
						int newVelocity[] = FixedMath.sum2( steer, velocity );
						if( maxSpeed != -1 )
						{
							int speed = FixedMath.length2( newVelocity );
							if( speed > maxSpeed )
							{
								FixedMath.normalize2( newVelocity, newVelocity );
								FixedMath.scale2InPlace( maxSpeed, newVelocity );
							}
						}

						FixedMath.copy2( velocity, newVelocity );
						tryMove();
						int dir;
						// A change of 8-way direction updates the facing and forces a restart of
						// frame 13, so setSprite picks the matching frame and mirror.
						if( ( dir = FixedMath.vecToDir8( velocity, GameState.scratchVec2 ) ) != animPhase )
						{
							animPhase = (byte)dir;
							setSprite( 13, true );
						}
						break;
					}

					default:
						break;
				}
				return;
			}

			case 61:
				return;

			case 64:
			{
				// homePosition is treated as a pixel offset from the camera, so the actor stays at
				// a fixed spot on screen. A positive aiState is a countdown, and otherwise the
				// actor ends when its animation does.
				// follow the camera
				position[ 0 ] = ( homePosition[ 0 ] + GameState.cameraPos[ 0 ] ) << 8;
				position[ 1 ] = ( homePosition[ 1 ] + GameState.cameraPos[ 1 ] ) << 8;
				if( aiState > 0 )
				{
					aiState--;
					if( aiState == 0 )
					{
						deactivate();
						return;
					}
				} else if( isAnimFinished() )
				{
					deactivate();
				}
				return;
			}

			case 65:
			{
				int watchedId;
				// Ends once actor aiParams[0] reaches aiState aiParams[1].
				if( ( watchedId = aiParams[ 0 ] ) >= 0 && actors[ watchedId ] != null && actors[ watchedId ].aiState == aiParams[ 1 ] )
				{
					deactivate();
				}
				return;
			}

			case 70:
			{
				if( timer == -9 )
				{
					if( isAnimFinished() )
					{
						// takeDamage sets off the first blast and sets the count to 1. Each
						// animation end adds one more blast, at up to 49 pixels from the actor.
						// With aiParams[1] = 4, three more blasts follow before state 4 is
						// entered.
						if( spawnCounter >= aiParams[ 1 ] )
						{
							timer = 0;
							GameState.openCounter = 0;
							GameScreens.changeState( 4 );
							return;
						}
						// A new Random seeded with the current time is created on every pass.
						Random random = new Random( System.currentTimeMillis() );
						int spot[] = new int[2];
						if( ( random.nextInt() & 1 ) != 0 )
							spot[ 0 ] = position[ 0 ] + ( Math.abs( random.nextInt() % 50 ) << 8 );
						else
							spot[ 0 ] = position[ 0 ] - ( Math.abs( random.nextInt() % 50 ) << 8 );
						if( ( random.nextInt() & 1 ) != 0 )
							spot[ 1 ] = position[ 1 ] + ( Math.abs( random.nextInt() % 50 ) << 8 );
						else
							spot[ 1 ] = position[ 1 ] - ( Math.abs( random.nextInt() % 50 ) << 8 );

						GameLogic.spawnBlast( spot, 17, 2, 2 );
						spawnCounter++;
						return;
					}
				} else if( idleCounter++ >= 3 )
				{
					idleCounter = 0;
					position[ 1 ] += aiParams[ 2 ] << 8;
				}
				return;
			}

			default:
			{
				new StringBuffer().append( "Unknown AI type in UpdateAI. ->" ).append( aiType ).toString();
				break;
			}
		}
	}

	public final boolean isPuffLinked()
	{
		// True only for type 10 with aiParams[2] = 1, the same setting that sets off blast 15 when
		// it is destroyed.
		if( aiType == 10 )
		{
			if( aiParams[ 2 ] == 1 )
				return true;
			return false;
		}
		return false;
	}

	public final void tickVelocity()
	{
		// Moves x and y without any collision test and without refreshing bounds. advance
		// refreshes them afterwards.
		if( velocity[ 0 ] != 0 || velocity[ 1 ] != 0 )
		{
			FixedMath.add2( position, velocity, position );
		}
	}

	public final void stopMoving()
	{
		FixedMath.clear2( velocity );
	}

	public final void setPosition( int pos[] )
	{
		FixedMath.copy2( position, pos );
		updateSpritePos();
	}

	public static boolean isPointInActiveRect( int point[] )
	{
		// Tests a point against the shared static activeRect rectangle.
		return GameLogic.pointInRect( point[ 0 ], point[ 1 ], activeRect );
	}

	public final boolean overlapsActiveRect()
	{
		return FixedMath.rectsOverlap( bounds, activeRect );
	}

	protected boolean isVisible()
	{
		if( GameState.playerUnderCover )
			return false;

		// This overwrites bounds[1] with the position's y, and the change stays until
		// updateSpritePos runs again.
		bounds[ 1 ] = position[ 1 ];
		switch( aiType )
		{
			case 21:
			case 22:
				return false;

			default:
				return true;
		}
	}

	private void takeLethalDamage()
	{
		// Damage equal to ten times this actor's own timer.
		takeDamage( timer * 10 );
	}

	public void takeDamage( int damage )
	{
		// invulnerable
		if( ( ( flags & 0x4000 ) != 0 ? 1 : 0 ) == 1 )
			return;

		// A timer of 700 or more only marks the actor as hit and never loses value.
		if( timer >= 700 )
		{
			wasHit = true;
			return;
		}

		if( aiType == 1 )
		{
			// For example, 30 damage is cut to 7, doubled to 14 at skill 2, then cut to 12 in play
			// mode 2. The minimum of 1 applies only in play mode 2.
			if( damage >= 10 )
			{
				if( damage < 20 )
				{
					damage /= 2;
				} else
				{
					damage /= 4;
				}
			}

			switch( GameState.selectedLevel )
			{
				case 0:
					damage = ( damage << 1 ) / 3;
					break;
				case 2:
					damage <<= 1;
					break;
				case 3:
					damage <<= 1;
					break;
				default:
					break;
			}

			if( GameState.unlockLevel == 2 && ( damage = damage * 9 / 10 ) < 1 )
			{
				damage = 1;
			}
		} else
		{
			if( aiType == 15 )
			{
				// Type 15 has no partial damage. Only a hit larger than its remaining timer
				// destroys it.
				if( timer > 0 && timer < damage )
				{
					GameLogic.spawnBlast( position, 17, 2, 2 );

					if( aiParams[ 0 ] >= 0 )
					{
						setSprite( aiParams[ 0 ], false );
						// the gate stays in a dying state until its animation ends
						timer = -9;
						return;
					}
					deactivate();
				}
				return;
			}
			if( aiType == 70 )
			{
				if( timer != -9 )
				{
					// Type 70 dies on a hit at least as large as its timer and loses timer
					// otherwise. During the dying state -9 it ignores hits.
					if( timer == 0 || timer <= damage )
					{
						GameLogic.spawnBlast( position, 17, 2, 2 );
						spawnCounter = 1;
						timer = -9;
						return;
					}
					timer -= damage;
				}
				return;
			}
			if( aiType == 9 && damage < 8 )
			{
				return;
			}
		}

		// Negative timers, such as -1 for "no timer", are never reduced, and only positive damage
		// sets wasHit.
		if( timer > 0 )
		{
			timer -= damage;
			if( timer < 0 )
				timer = 0;

			if( damage > 0 )
				wasHit = true;
		}
	}

	public void applyForce( int damage, int shotType, int direction[] )
	{
		// Damage is dealt first. Only type 100 is then pushed, at the speed in SHOT_TABLE column
		// 10 along the shot's direction.
		takeDamage( damage );
		switch( aiType )
		{
			case 100:
			{
				int push[] = FixedMath.copyOf2( direction );
				FixedMath.normalize2( push, push );
				FixedMath.scale2InPlace( SHOT_TABLE[ shotType ][ 10 ], push );
				FixedMath.copy2( velocity, push );
				return;
			}

			default:
				return;
		}
	}

	final void advanceAnim()
	{
		// Flag 4 from setFrame makes the next call skip, so a new frame is not advanced in the
		// same update that set it.
		if( ( flags & 4 ) != 0 )
		{
			clearFlags( 4 );
			return;
		}

		if( sprite == null )
		{
			return;
		}

		if( animTick < 0 )
		{
			return;
		}

		int duration;
		// A duration of 0 means a still frame that never advances.
		if( ( duration = sprite.getAFrameTime( frameNo, animIndex ) ) == 0 )
		{
			return;
		}

		animTick++;
		// Each sub-frame lasts duration updates: with 3, animTick goes 1 and 2, and the third
		// update moves on and resets it to 0.
		if( duration > animTick )
		{
			return;
		}

		animTick = 0;
		animIndex++;
		// At the end the animation loops back to sub-frame 0, unless flag 0x40 holds it.
		if( animIndex >= sprite.getAFrameCount( frameNo ) )
		{
			// looping disabled: hold the last frame
			if( ( flags & 0x40 ) != 0 )
			{
				animIndex--;
				return;
			}
			animIndex = 0;
		}
	}

	public final void setFrame( int frame )
	{
		// Asking for the frame that is already playing does nothing until that animation has
		// finished, so repeated calls do not restart it.
		if( frame != frameNo || isAnimFinished() )
		{
			frameNo = frame;
			animIndex = 0;
			animTick = 0;
			setFlags( 4 );
			updateSpritePos();
		}
	}

	private void setFrameForced( int frame )
	{
		frameNo = frame;
		animIndex = 0;
		animTick = 0;
		setFlags( 4 );
		updateSpritePos();
	}

	public final void setFrameNow( int frame )
	{
		setFrameAnim( frame, false );
	}

	public final void setFrameAnim( int frame, boolean forced )
	{
		// Clears flag bits 1 and 2, so the frame plays unmirrored whatever the facing.
		flags &= -2;
		flags &= -3;
		if( forced )
		{
			setFrameForced( frame );
			return;
		}
		setFrame( frame );
	}

	public final void setFrameDefault( int frame )
	{
		setSprite( frame, false );
	}

	// picks the frame for the current facing, mirroring where needed
	public final void setSprite( int frame, boolean forced )
	{
		// Without a sprite only frameNo is stored.
		if( sprite == null )
		{
			frameNo = frame;
			return;
		}

		// facingCount is the number of facings that share frames. With 8 facings, animPhase 3 adds
		// 3 unmirrored and animPhase 6 adds 8 - 6 = 2 with mirror bit 1. With 2 facings, odd phases
		// mirror.
		int facing = animPhase % facingCount;
		if( facingCount == 1 )
			flags &= -2;
		else if( facingCount == 2 )
		{
			if( facing == 0 )
				flags &= -2;
			else
				flags |= 1;
		} else if( facing <= facingCount / 2 )
		{
			frame += facing;
			flags &= -2;
		} else
		{
			frame += facingCount - facing;
			flags |= 1;
		}

		if( forced )
		{
			setFrameForced( frame );
			return;
		}
		setFrame( frame );
	}

	final boolean isInActiveRect()
	{
		if( GameLogic.rectsOverlap( bounds, activeRect ) )
			return true;
		return false;
	}

	final boolean isInViewRect()
	{
		// Type 22 shots end when their bounds leave the shared viewRect area.
		if( GameLogic.rectsOverlap( bounds, viewRect ) )
			return true;
		return false;
	}

	// has reached the last tick of the last frame of the animation?
	final boolean isAnimFinished()
	{
		// True on the last tick of the last sub-frame, or anywhere on the last sub-frame when its
		// duration is 0. It needs a non-null sprite.
		if( animIndex != sprite.getAFrameCount( frameNo ) - 1 )
			return false;
		int duration;
		if( ( duration = sprite.getAFrameTime( frameNo, animIndex ) ) != 0 && animTick != duration - 1 )
			return false;
		return true;
	}

	void updateSpritePos()
	{
		if( aiType == 33 )
		{
			// Type 33 from state 4 on reduces its bounds to the camera point. Type 56 keeps the
			// region fixed in activate.
			if( aiState >= 4 )
			{
				bounds[ 0 ] = GameState.cameraPos[ 0 ] << 8;
				bounds[ 2 ] = bounds[ 0 ];
				bounds[ 1 ] = GameState.cameraPos[ 1 ] << 8;
				bounds[ 3 ] = bounds[ 1 ];
				return;
			}
		} else if( aiType == 56 )
			return;

		if( sprite == null )
		{
			if( aiType == 13 )
			{
				bounds[ 0 ] = position[ 0 ];
				bounds[ 1 ] = position[ 1 ];
				bounds[ 2 ] = bounds[ 0 ] + ( aiParams[ 1 ] << 8 );
				bounds[ 3 ] = bounds[ 1 ] + ( aiParams[ 2 ] << 8 );
				return;
			}

			if( aiType == 27 )
			{
				int strip[] = new int[ 4 ];

				// Type 27 builds a strip that reaches aiParams[0] and aiParams[1] times 4096 units
				// either side of it, horizontal when frameNo - 6 is even. It then extends one view
				// size toward its edge. For frame 6 and params {2, 3}, x runs from -8192 to +12288
				// and the bottom gains 52224.
				if( ( frameNo - 6 ) % 2 == 0 )
				{
					strip[ 0 ] = position[ 0 ] - ( aiParams[ 0 ] << 8 << 4 );
					strip[ 2 ] = position[ 0 ] + ( aiParams[ 1 ] << 8 << 4 );
					strip[ 1 ] = position[ 1 ] - 2048;
					strip[ 3 ] = position[ 1 ] + 2048;
				} else
				{
					strip[ 0 ] = position[ 0 ] - 2048;
					strip[ 2 ] = position[ 0 ] + 2048;
					strip[ 1 ] = position[ 1 ] - ( aiParams[ 0 ] << 8 << 4 );
					strip[ 3 ] = position[ 1 ] + ( aiParams[ 1 ] << 8 << 4 );
				}
				// bounds gets a new array here, so references to the old one held elsewhere go
				// stale.
				bounds = strip;
				switch( frameNo - 6 )
				{
					case 0:
						bounds[ 3 ] += 52224;
						return;

					case 1:
						bounds[ 0 ] -= 45056;
						return;

					case 2:
						bounds[ 1 ] -= 52224;
						return;

					case 3:
						bounds[ 2 ] += 45056;
						break;

					default:
						break;
				}
				return;
			}

			if( aiType == 28 )
			{
				bounds[ 0 ] = position[ 0 ];
				bounds[ 2 ] = position[ 0 ] + ( aiParams[ 0 ] << 8 );
				bounds[ 1 ] = position[ 1 ];
				bounds[ 3 ] = position[ 1 ] + ( aiParams[ 1 ] << 8 );
				return;
			}

			// Other sprite-less actors get a box 1 unit around their position.
			bounds[ 0 ] = position[ 0 ] - 1;
			bounds[ 1 ] = position[ 1 ] - 1;
			bounds[ 2 ] = position[ 0 ] + 1;
			bounds[ 3 ] = position[ 1 ] + 1;
			return;
		}

		if( animTick >= 0 )
		{
			if( frameNo >= 0 )
				sprite.computeAFrameBounds( bounds, frameNo, animIndex, flags | 0x20, 0, 0 );
		}
		else if( frameNo >= 0 )
			sprite.getModuleSize( bounds, frameNo );
		else if( animIndex >= 0 )
			sprite.computeFrameBounds( bounds, animIndex, 0, 0, flags, 0, 0 );

		// The sprite's bounds are relative to the actor, so the position is added to each corner.
		bounds[ 0 ] = bounds[ 0 ] + position[ 0 ];
		bounds[ 1 ] = bounds[ 1 ] + position[ 1 ];
		bounds[ 2 ] = bounds[ 2 ] + position[ 0 ];
		bounds[ 3 ] = bounds[ 3 ] + position[ 1 ];

		if( aiType == 49 )
		{
			// Type 49's extended segments lower the bottom edge by 36 pixels each.
			bounds[ 3 ] += aiParams[ 2 ] * 36 << 8;
		}
	}

	public final int[] getScreenRect()
	{
		int rect[] = new int[ 4 ];
		if( animTick >= 0 )
		{
			// Hidden actors use the raw frame bounds. A new array is returned every time and a
			// sprite is required.
			if( hidden )
				sprite.computeAFrameBoundsAt( rect, frameNo, animIndex, flags | 0x20 );
			else
				sprite.computeAFrameBounds( rect, frameNo, animIndex, flags | 0x20, 0, 0 );
		}
		else if( frameNo >= 0 )
			sprite.getModuleSize( rect, frameNo );
		else if( animIndex >= 0 )
			sprite.computeFrameBounds( rect, animIndex, 0, 0, flags, 0, 0 );
		FixedMath.addOffsetRect( rect, rect, position );
		return rect;
	}

	int[] getHitRect()
	{
		// Type 50 and the sprite 0 and 1 actors use fixed rectangles around the position. Sprites
		// 0 and 1 get ±1280, except for aiType 39. Everything else uses getBounds.
		if( aiType == 50 )
		{
			int rect[] = new int[ 4 ];
			FixedMath.addOffsetRect( ENEMY2_HIT_RECT, rect, position );
			return rect;
		}
		switch( spriteId )
		{
			case 0:
			case 1:
				if( aiType != 39 )
				{
					int rect[] = new int[ 4 ];
					FixedMath.addOffsetRect( PLAYER_HIT_RECT, rect, position );
					return rect;
				}
				break;

			default:
				break;
		}
		return getBounds();
	}

	public final boolean canMoveTo( int pos[] )
	{
		return SpriteLogic.canPlaceAt( pos, 0, 0, 1, false, false, this );
	}

	private boolean isDamageable()
	{
		// Tests the same thousands digit of aiParams[3] that activate uses to make type 9
		// damageable.
		if( timer > 0 && aiParams[ 3 ] / 1000 % 2 == 1 )
			return true;
		return false;
	}

	public static final short readTileShort( int x, int y, int data[], int offset )
	{
		// Reads a 16-wide window: subtraction comes before the shift, so the index is offset +
		// (x - originX) + ((y - originY) << 4). For originX + 3 and originY + 2 with offset 0 the
		// index is 35.
		return ( short )data[ offset + ( x - originX ) + ( y - originY << 4 ) ];
	}

	public static final byte readTileByte( int x, int y, int data[], int offset )
	{
		return ( byte )data[ offset + ( x - originX ) + ( ( y - originY ) << 4 ) ];
	}

	// collapses mirrored frames onto the same set of directions
	public final byte getDirection( int frame )
	{
		// For mirrored frames the offset is reflected as 8 - offset, and 8 wraps to 0. With base
		// 10, frameNo 12 mirrored gives 6.
		int direction = frameNo - frame;
		if( ( flags & 1 ) != 0 && ( direction = 8 - direction ) >= 8 )
		{
			direction = 0;
		}
		return (byte) direction;
	}

	private static void hitRecentCheck( int id )
	{
		// Only type-30 actors count these signals, in stats[16].
		if( id >= 0 && actors[ id ] != null && actors[ id ].aiType == 30 )
		{
			actors[ id ].incrementSignal();
		}
	}

	private void incrementSignal()
	{
		stats[ 16 ]++;
	}

	private static void addRecent( int id )
	{
		// recentIds is a set of up to ten ids where 0 marks a free slot. Duplicates are skipped, a
		// full set drops the new id, and id 0 cannot be told from an empty slot.
		for( int i = 0; i < 10; i++ )
		{
			if( recentIds[ i ] == id )
				return;
		}

		for( int i = 0; i < 10; i++ )
		{
			if( recentIds[ i ] == 0 )
			{
				recentIds[ i ] = id;
				return;
			}
		}
	}

	private static void removeRecent( int id )
	{
		for( int i = 0; i < 10; i++ )
		{
			// Clears every slot holding the id.
			if( recentIds[ i ] == id )
				recentIds[ i ] = 0;
		}
	}

	public final void checkPlayerContact()
	{
		// Bounds are refreshed first so the overlap test with the player uses the current frame.
		updateSpritePos();
		if( GameLogic.rectsOverlap( bounds, player.getHitRect() ) )
		{
			( ( Actor ) player ).takeLethalDamage();
		}
	}

	public int tag;
	/**
	 * Per-type scratch, sized by GameLogic.createUnitSlots and rebuilt on every reset. Type 10
	 * replaces it with three ints.
	 */
	public int[] stats = null;
	public Actor[] children = null;
	public int mode = 0;
	private static int[] ORBIT_OFFSETS = {
		-3672, -5304, 6324, 6936
	};
	private static int[] WALL_DELTA = {
		-256, -256, 256, 256
	};
	private static int[][] ANGLE_TABLE = {
		{ 5916, 0 }, { 5508, 5304 }, { 0, 5100 }, { -1224, 1224 }, { -1632, 0 }, { -3876, -4080 },
		{ 0, 11424 }, { 5712, -5508 }, { 5916, 0 }
	};
	private static int[] GRAVITY = {
		0, 0, -1280
	};
	/**
	 * Evaluates to 2560, twice the size of the downward pull in GRAVITY.
	 */
	private static int SETTLE_SPEED = 2 * Math.abs( -1280 );
	private static int[] RELEASE_OFFSET = {
		9792, -4896
	};
	public static final byte TILE_DATA[][] = {
		{
			3, -26, 11, -24, 15, -18, 6, -9, -6, -7,
			-7, -10, -15, -18, -12, -26, 0
		}, {
			3, -28, 12, -22, 17, -16, 9, -12, -6, -6,
			-8, -12, -16, -16, -12, -23, 1
		}, {
			6, -34, 24, -22, 22, -16, 6, -1, -5, -1,
			-6, -1, -22, -16, -24, -22, 3
		}
	};
	static int[] tmpVec = new int[2];
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] actorsByIndex;
	public static Actor[] pendingActors;
	public static PlayerActor player;
	public static Actor[] spawnQueue;
	public static int lastTimer;
	static int[] viewRect = new int[4];
	static int[] activeRect = new int[4];
	static int[] cameraOffset = new int[2];
	static int pendingSpawn;
	static Actor spawnList[];
	static Actor actorCache;

	public int actorId;
	private int savedFrame;
	/**
	 * The starting timer saved for reset. The health bars also use it as their maximum.
	 */
	protected int savedState;
	private boolean savedNeedsUpdate;
	private byte savedFacing;

	public boolean aiDone = false;
	/**
	 * -1 means no frame has been chosen. render and updateSpritePos skip the frame path while it
	 * is negative.
	 */
	public int frameNo = -1;
	public int animIndex;
	public int animTick;
	/**
	 * The number of facings that share frames in setSprite. The default 8 maps phases 5 to 7 onto
	 * mirrored copies of 3 to 1.
	 */
	public byte facingCount = 8;
	/**
	 * Used as the facing in setSprite and getDirection. Some types reuse it: type 50 keeps its
	 * waypoint step here and type 13 its option bits.
	 */
	public byte animPhase;
	public boolean hidden;
	public int spriteVariant;
	Sprite sprite;
	int zOffset;
	int spriteId;
	/**
	 * Bits seen in this class: 1 mirror, 4 skip one animation tick, 8 restore on deactivate, 0x40
	 * hold last frame, 0x4000 ignore damage, 0x20000 pushed and falling, 0x800000 and 0x1000000
	 * hidden, 0x20000000 AI paused.
	 */
	int flags;
	int[] bounds;
	int pad;
	public int aiState;
	public int subState;
	/**
	 * Above 0 the actor can be damaged, 0 means destroyed, -1 means no timer, and types 15 and 70
	 * use -9 while dying.
	 */
	public int timer;
	Actor linkedActor;
	byte aiType;
	byte collisionMask;
	boolean hasAltMode;
	boolean needsUpdate;
	boolean wasHit;
	boolean started;
	boolean locked;
	int[] aiParams;

	public int[] position;
	public int[] homePosition;
	public int[] velocity;
	public boolean onScreen;
	static final int[] PLAYER_HIT_RECT = {
		-1280, -1280, 1280, 1280
	};
	private static int[] ENEMY2_HIT_RECT = {
		-5632, -2560, 5632, 2560
	};
	/**
	 * One row per shot type, picked by stats[0]. This class reads column 1 as damage, column 7 as
	 * acceleration along the flight and column 10 as push speed.
	 */
	public static final int SHOT_TABLE[][] = {
		{ 8, 3, 30, 150, 32768, 1, 12, 0, 6144, 7, 1280, 10, 5, 60, 0, 2, 256, 50, 256 },
		{ 4, 4, -1, -1, 81920, 1, 0, 0, 6144, 10, 1280, 10, 15, 50, 0, 2, 256, 0, 256 },
		{ 5, 10, 9, 9, 32768, 1, 70, 0, 2048, 24, 512, 10, 10, 10, 0, 2, 512, 50, 512 },
		{ 5, 4, 8, 32, 81920, 1, 10, 0, 6144, 8, 512, 10, 10, 10, 0, 2, 128, 20, 128 },
		{ 30, 20, 20, 20, 65536, 1, 10, 1280, 819, 64, 512, 10, 10, 50, 0, 2, 512, 50, 512 },
		{ 3, 2, -1, -1, 12288, 1, 5, 0, 32768, 8, 512, 10, 10, 10, 0, 2, 512, 50, 512 },
		{ 3, 4, -1, -1, 12288, 1, 0, 0, 32768, 8, 512, 10, 10, 10, 0, 2, 512, 50, 512 },
		{ 20, 16, 5, 5, 12288, 1, 10, 0, 12288, 8, 512, 10, 10, 10, 0, 2, 512, 0, 0 },
		{ 4, 4, 30, 150, 32768, 1, 12, 0, 6144, 7, 1280, 10, 3, 20, 0, 2, 512, 0, 256 },
		{ 5, 2, -1, -1, 81920, 1, 0, 0, 6144, 30, 1280, 10, 15, 50, 0, 2, 512, 50, 512 },
		{ 5, 2, -1, -1, 81920, 1, 0, 0, 6144, 10, 1280, 10, 2, 20, 0, 2, 512, 50, 512 },
		{ 5, 20, 1, 9, 65536, 1, 10, 1280, 4096, 64, 512, 10, 0, 0, 0, 2, 512, 50, 512 }
	};
	/**
	 * The drop frame for type 10, indexed by aiParams[0]. -1 means no drop.
	 */
	public static final int DROP_FRAMES[] = {
		5, -1, 6, -1, 7, -1, 8, -1, -1, -1,
		-1, 4, 3, 1, -1, -1, -1, -1, -1, -1,
		-1, 2, -1, -1, -1, -1, -1, -1, -1, -1,
		-1
	};

	public static final int ALT_SPRITE_B[] = {
		28, -1, 30, -1, -1, -1, 8, -1, -1, -1,
		-1, -1, 27, 29, -1, -1, -1, -1, -1, -1,
		-1, 32, -1, -1, -1, -1, -1, -1, -1, -1,
		-1
	};

	public static final int ALT_SPRITE_C[] = {
		14, -1, 15, -1, 16, -1, 17, -1, -1, -1,
		-1, 13, 12, 10, -1, -1, -1, -1, -1, -1,
		-1, 11, -1, -1, -1, -1, 25, 24, -1, -1,
		-1
	};

	public static final int ALT_SPRITE_D[] = {
		0, -1, 1, 0, 1, -1, 0, -1, -1, -1,
		-1, 50, 100, 100, -1, -1, -1, -1, -1, -1,
		-1, 5, -2, -1, -1, -1, -1, -1, -1, -1
	};

	public static final int ALT_SPRITE_E[] = {
		104, -1, 105, -1, 106, -1, -1, -1, -1, -1,
		-1, 107, 107, 108, -1, -1, -1, -1, -1, -1,
		-1, 109, -1, -1, -1, -1, 109, 111, -1, -1,
		-1
	};

	private int[] barState;
	public static int cameraX;
	public static int cameraY;
	public static int mapStride;
	public static int mapWidth;
	public static int originX;
	public static int originY;
	public static int tileCols;
	public static int tileRows;
	public static byte paletteBytes[] = null;
	public static short openHeap[] = null;
	public static short nodeX[] = null;
	public static short nodeY[] = null;
	public static short nodeScore[] = null;
	public static short tileExtra[] = null;
	public static int[] searchGrid = Sprite.pixelBuffer;
	public static int closedMark = 0;
	public static int openMark = 0;
	public static int killCount = 0;
	public static int[] foundPath = null;
	public static final int[] HIT_OFFSETS;
	public static final byte[] DIRECTION_TABLE;
	protected int[] collisionBox = null;
	public static Image hudImage;
	/**
	 * Ids of type 56 regions the player is in, kept by addRecent and removeRecent.
	 */
	static int[] recentIds;
	private static int[] CAMERA_TARGET;
	private static int idleCounter;
	static int spawnCounter;

	static
	{
		// Static tables are filled once when the class loads. idleCounter and spawnCounter start
		// at 0 and are shared by all instances.
		HIT_OFFSETS = new int[] {
			-19, -31, 19, -31, -19, -19, 19, -19, -19, -23, 19, -23, -19, -14, 19, -14
		};
		DIRECTION_TABLE = new byte[] {
			7, 1, 6, 2
		};
		recentIds = new int[10];
		CAMERA_TARGET = new int[] {
			-13260, -6120, 13260, 0
		};
		idleCounter = 0;
		spawnCounter = 0;
	}
}
