/*
 * Weapon objects are projectiles whose behaviour is picked by the integer mType read from the RM
 * table 82 row of the weapon ID. The public fire, update, explode, isFinished and render methods
 * switch on mType to private routines grouped by prefix. A weapon is built only through
 * weapons_createWeapon, which runs a type-specific init and then applies column overrides; the
 * caller then fires it and updates it each frame until isFinished. A shell's explosion grows its
 * radius over several updates, then scorches or plants terrain, damages tanks and throws dirt
 * clods. Static state (the whiteout flash, the dirt clod pool and the smoke frame counter) is
 * shared by every weapon and driven through static methods.
 */
package game;

import game.dirtfield.DirtFieldBase;

import javax.microedition.lcdui.Graphics;

import tinbrain.GCanvas;
import tinbrain.RM;
import tinbrain.math3d.Point2D;

/**
 * Compound, Ballistic, Ranged Weapon.
 * It defines shells fired from tanks, including interceptors.
 */
public final class Weapon {
	// Fields used by all Weapons - base data
    public int x, y, xv, yv;
    /**
     * Dispatch key for every public method; the factory can overwrite it after init, so SHELL and
     * SMOKESHELL weapons run as BALLISTIC.
     */
    private int mType;
    
    // Fields used by Ballistic weapons
    public int blastRadius, maxDamageRadius, maxDamage, minDamage;

    // Sound ID
    public int mLaunchSound;
    /**
     * A value of -1 means the explosion is silent; every place that plays it checks for -1 first.
     */
    private int mExplosionSound;
	/**
	 * Once true, updates run explosion growth instead of flight, and explode() calls do nothing
	 * more.
	 */
	public boolean exploding;
	/**
	 * Starts at half of blastRadius when the shell explodes and grows each update until it reaches
	 * blastRadius, then is set back to 0.
	 */
	public int currentRadius;
	/**
	 * Explosion image index, kept in 0..3 by ballisticshell_update and passed to
	 * gamefield_renderExplosion.
	 */
	private int phase;
	/**
	 * Passed to destroyCircle as its last argument; ballisticshell_init sets 512 and nuke_init
	 * sets 2048.
	 */
	public int scorchWidth;
	/**
	 * Compound weapons never read this flag, because isFinished asks compound_isFinished instead.
	 */
	public boolean finished; // set to false on creation, set to true when done.
	public boolean smokeEnabled;
    public boolean createDirt;
	public int dirtClods;
	/**
	 * Colour of the clods this shell throws; ballisticshell_init sets red and green to 32 and
	 * leaves blue at 0.
	 */
	public short dirtRed, dirtGreen, dirtBlue;
	/**
	 * Tank credited with the damage; compound weapons also fire from its barrel and stop when its
	 * health drops to 0 or below.
	 */
	public Tank source;

    public GameSprite sprite;  
	/**
	 * Twenty puffs stored as four ints each (age, frame, x, y); an age of -1 marks a free slot.
	 */
	private int[] mSmokePuffs; 
	/**
	 * Static, so every smoking shell advances and resets the same counter.
	 */
	private static int ballisticshell_render_frames = 0;
	
	// Various data used in various types of weapons.
    public int submunitionCount = 0;
    public int submunitionType = -1;
    /**
     * Number of updates counted in duration before a clusterbomb bursts; with apexFuse false, a
     * value of 0 or below turns the fuse off and the bomb bursts only on impact.
     */
    public int delayFuse = -1;
    public boolean apexFuse;
    /**
     * Starts at -1, so the first fuse update makes it 0; with delayFuse 3 the bomb can burst on
     * its fourth update.
     */
    public int duration = -1;
    /**
     * Full width of the random or even spread added to submunition velocities; each offset is
     * centred by subtracting half of it and then divided by 4096.
     */
    public int burstPowerX, burstPowerY;
    /**
     * Groundburst launch speed for each child; 0 or less makes the children keep the parent's
     * velocity.
     */
    public int burstPower;
    
    public int angle;
    public int power;
    public int munition;
    public int groups;
    public int shotsPerGroup;
    public int delayBetweenGroups;
    /**
     * Update counter for compound weapons; a group is launched whenever it is a multiple of
     * delayBetweenGroups.
     */
    public int frameCount;
	public int angleVariance;
	public int powerVariance;
	
    /**
     * weaponTypeID is not stored; only the behaviour type is kept, so every other field must be
     * set by the factory's init calls.
     */
    private Weapon(int weaponTypeID, int type)
    {
        mType = type;
    }
    
    /**
     * minDamage is a quarter of maxDamage with the low bits dropped, e.g. 100 gives 25 and 3 gives
     * 0.
     */
    private void init(int maxDamage)
    {
    	this.maxDamage = maxDamage;
    	this.minDamage = this.maxDamage >> 2;
    }
   
    /**
     * Clusterbombs fly like plain shells; compound weapons only record the launch parameters,
     * because their shots are spawned later in compound_update.
     */
    public final void fire(int atX, int atY, int angle, int power)
    {
    	switch (mType)
    	{
    		case WEAPON_TYPE_CLUSTERBOMB:
    			clusterbomb_fire(atX, atY, angle, power);
    			return;
    		case WEAPON_TYPE_COMPOUND:
    			compound_fire(atX, atY, angle, power);
    			return;
    		default:
    			weapon_fire(atX, atY, angle, power);
    	}
    }
    
    /**
     * Sets velocity from angle and power; the negated cosine makes yv negative for angles whose
     * cosine is positive.
     */
    private void weapon_fire(int atX, int atY, int angle, int power)
    {
        x = atX;
        y = atY;
        xv = GCanvas.mul(Game.fastSin(angle), power) / 4096;
        yv = GCanvas.mul(-Game.fastCos(angle), power) / 4096;
    }

    /**
     * Position moves by the old velocity before wind and gravity change it, so a new shell first
     * travels its full launch velocity. Terrain is checked before tanks.
     */
    private void weapon_update()
    {
        Game game = Game.instance;

        // Apply forces
    	int additionalHorizontalAcceleration = game.gamestate_wind;
        int additionalVerticalAcceleration = game.gamestate_gravity;

        // Move
        x += xv;
        y += yv;
        xv += additionalHorizontalAcceleration;
        yv += additionalVerticalAcceleration;

        // Check terrain collision
        DirtFieldBase dirtField = game.gamefield_dirtField;
        if (dirtField.isSolid(x, y))
        {
            explode();
            return;
        }
        
        // Check sprite collision
        Tank tanks[] = game.gamefield_tanks;
        // Only the first tank that is solid at this point and not yet marked this frame sets off
        // the shell; the mark lets other shells pass that tank during the same frame.
        for (int i = 0, N = Game.count(tanks); i < N; i++) {
        	final Tank tank = tanks[i];
        	if (tank.isSolid(x, y) && !tank.hitThisFrame) {
        		explode();
        		tank.hitThisFrame = true;
        		return;
        	}
        }
    }

    /**
     * Groundburst uses the clusterbomb update, but groundburst_init sets apexFuse false and
     * delayFuse 0, so the fuse branch is skipped and only impact bursts it.
     */
    public final void update() {
		switch (mType) {
			case WEAPON_TYPE_INTERCEPTOR:
				ballisticshell_update();
				return;
			case WEAPON_TYPE_BALLISTIC:
				ballisticshell_update();
				return;
			case WEAPON_TYPE_ROLLER:
				roller_update();
				return;
			case WEAPON_TYPE_COMPOUND:
				compound_update();
				return;
			case WEAPON_TYPE_ROLLERBALL:
				rollerball_update();
				return;
			case WEAPON_TYPE_CLUSTERBOMB:
				clusterbomb_update();
				return;
			case WEAPON_TYPE_GROUNDBURST:
				clusterbomb_update();
				return;
			case WEAPON_TYPE_NUKE:
				nuke_update();
				return;
			case WEAPON_TYPE_KINETIC:
				ballisticshell_update();
				return;
			default:
				weapon_update();
				return;
		}
    }
	
	/**
	 * Compound weapons finish on timing and their source tank's health; all other types finish on
	 * the flag their explode or update code sets.
	 */
	public final boolean isFinished() {
		if (mType == WEAPON_TYPE_COMPOUND) {
			return compound_isFinished();
		}
		
		return finished;
	}

    /**
     * Compound weapons ignore explosions; the message is printed only for an mType that no case
     * names.
     */
    public final void explode() {
		switch (mType)
		{
			case WEAPON_TYPE_INTERCEPTOR:
				skylance_explode();
				return;
			case WEAPON_TYPE_BALLISTIC:
				ballisticshell_explode();
				return;
			case WEAPON_TYPE_ROLLER:
				roller_explode();
				return;
			case WEAPON_TYPE_KINETIC:
				ballisticshell_explode();
				return;
			case WEAPON_TYPE_ROLLERBALL:
				ballisticshell_explode();
				return;
			case WEAPON_TYPE_CLUSTERBOMB:
				clusterbomb_explode();
				return;
			case WEAPON_TYPE_COMPOUND:
				return;
			case WEAPON_TYPE_GROUNDBURST:
				groundburst_explode();
				return;
			case WEAPON_TYPE_NUKE:
				nuke_explode();
				return;
		}
		
		System.err.println("BOOM! just exploded but don't know how to do it properly.");
    }
    
    /**
     * Called only from ballisticshell_update when a blast finishes growing. Interceptors measure
     * distance horizontally to tank columns, kinetic shells need direct contact, and the other
     * types use box-distance falloff.
     */
    private void applyDamage() {
    	switch (mType)
    	{
    		case WEAPON_TYPE_BALLISTIC:
    		case WEAPON_TYPE_CLUSTERBOMB:
    		case WEAPON_TYPE_GROUNDBURST:
    		case WEAPON_TYPE_ROLLER:
    		case WEAPON_TYPE_NUKE:
    		case WEAPON_TYPE_ROLLERBALL:
    			ballisticshell_applyDamage();
    			return;
    		case WEAPON_TYPE_INTERCEPTOR:
    			skylance_applyDamage();
    			return;
    		case WEAPON_TYPE_COMPOUND:
    			weapon_applyDamage();
    			return;
    		case WEAPON_TYPE_KINETIC:
    			kineticweapon_applyDamage();
    			return;
    	}
    }
    
    /**
     * Distance is 0 when the point lies inside the tank's box, which spans half the logical width
     * either side of t.x and the logical height upwards from t.y. Otherwise it is the smallest
     * distance to the four box edges. Inside maxDamageRadius the full maxDamage applies; beyond it
     * damage falls from maxDamage towards minDamage through GCanvas.mul and GCanvas.div, with 1024
     * as the full share. A maxDamage of 0 skips all tanks.
     */
    private void weapon_applyDamage() {
		Game game = Game.instance;

		if (maxDamage > 0) {
			Tank tanks[] = game.gamefield_tanks;
			for (int i = 0; i < tanks.length; i++) {
				Tank t;
				if ((t = tanks[i]) != null) {
					int left = t.x - t.logicalWidth() / 2;
					int right = t.x + t.logicalWidth() / 2;
					int top = t.y - t.logicalHeight();
					int bottom = t.y;

					// Calculate distance between this weapon and the tank
					int distance = x >= left && x <= right && y >= top && y <= bottom ? 0 : Math.min(Math.min(Math.min(
							GCanvas.distanceFromLineToPoint(x, y, left, top, right, top), // top left to top right
							GCanvas.distanceFromLineToPoint(x, y, right, top, right, bottom)), // top right to bottom right
							GCanvas.distanceFromLineToPoint(x, y, left, bottom, right, bottom)), // bottom left to bottom right
							GCanvas.distanceFromLineToPoint(x, y, left, top, left, bottom)); // top left to bottom left
					if (distance <= blastRadius) {
						t.applyDamage(distance < maxDamageRadius ? maxDamage
								: minDamage + GCanvas.mul(maxDamage - minDamage, 1024 - GCanvas.div(distance
										- maxDamageRadius, blastRadius - maxDamageRadius)), source);
					}
				}
			}
		}
	}
  
    /**
     * Every drawn type except the rollerball uses the shell renderer, which also draws smoke and
     * explosions.
     */
    public final void render(Graphics g) {
        switch (mType)
        {
            case WEAPON_TYPE_BALLISTIC:
				ballisticshell_render(g);
				return;
            case WEAPON_TYPE_CLUSTERBOMB:
        		ballisticshell_render(g);
        		return;
            case WEAPON_TYPE_GROUNDBURST:
        		ballisticshell_render(g);
        		return;
            case WEAPON_TYPE_ROLLERBALL:
            	rollerball_render(g);
        		return;
            case WEAPON_TYPE_COMPOUND:
            	// Compound weapons aren't in the game view.
        		return;
            case WEAPON_TYPE_NUKE:
				ballisticshell_render(g);
				return;
            case WEAPON_TYPE_ROLLER:
				ballisticshell_render(g);
				return;
            case WEAPON_TYPE_INTERCEPTOR:
				ballisticshell_render(g);
				return;
            case WEAPON_TYPE_KINETIC:
				ballisticshell_render(g);
				return;
        }
    }
    
    
    ////////////////// BALLISTIC WEAPON
    
	private void ballisticshell_init(int spriteID, int baseDamage, int blastRadius) {
		// A half-size full-damage radius results, e.g. blastRadius 40 gives maxDamageRadius 20.
		init(baseDamage);
		
	 	this.blastRadius = blastRadius;
	 	this.maxDamageRadius = blastRadius >> 1;
	 	this.scorchWidth = 512;
	 	// Defaults from RM; the factory's column overrides may replace dirtClods and the sounds
	 	// afterwards.
	 	this.dirtClods = RM.getValue(82, 44, 10);
	    this.dirtRed = this.dirtGreen = 32;
		this.sprite = new GameSprite(spriteID);
		
		mSmokePuffs = new int[20 /*puffs*/ * 4 /* age, frame, x, y */];
		for (int i = 0; i < mSmokePuffs.length; i += 4) {
			mSmokePuffs[i+0] = -1; // puff inactive
		}
		mExplosionSound = RM.getValue(82, 44, 8);
	}
  
	/**
	 * Puffs are drawn before the shell so the shell appears on top of its own smoke.
	 */
	private void ballisticshell_render(Graphics g) {
		for (int i = 0; i < mSmokePuffs.length; i += 4) {
			if (mSmokePuffs[i+0] != -1) {
				GCanvas.drawSprite(g, 5, Game.instance.logicalToScreenX(mSmokePuffs[i + 2]), Game.instance.logicalToScreenY(mSmokePuffs[i + 3]), mSmokePuffs[i + 1]);
			}
		}

		if (exploding) {
			ballisticshell_renderExplosion();
		}
		else {
			if (smokeEnabled) {
				// The shared counter grows on every render while smoke is on, but it is reset only
				// when a puff is added. A puff needs a rising shell (yv < 0) and rule 4 equal to
				// 1, so a falling shell keeps the counter at 2 or more and emits at once when it
				// rises again.
				if (++ballisticshell_render_frames >= 2) {
					if (yv < 0) {
						if (Game.instance.getRuleValueInt(4) == 1) {
							ballisticshell_render_frames = 0;
							smoke_add(x, y);
						}
					}
				}
			}
			if (sprite != null) {
				int screenY = Game.instance.logicalToScreenY(y);
				// Sprite 4 frame 0 is used when yv > 0 and frame 1 otherwise, drawn at the shell's
				// x on the viewport's top edge.
				int viewportTop = Game.instance.viewportGetTop();
	
				// Indicator frame 0 means falling and frame 1 means rising.
				if (screenY < viewportTop) {
					// Off the top of the view: draw an indicator at the viewport edge
					GCanvas.drawSprite(g, 4, Game.instance.logicalToScreenX(x), viewportTop, yv > 0 ? 0 : 1);
				} else {
					
					// Velocity is scaled up by 1024 before unit() and atan2 turn it into the
					// sprite angle; a shell with xv 0 is drawn at angle 0 even when falling
					// straight down.
					if (xv == 0)
					{
						sprite.angle = 0;
					}
					else
					{
						Point2D ang = Point2D.getLocal(xv << 10, yv << 10);
						ang.unit();
						sprite.angle = Game.atan2(ang.y, ang.x);
						Point2D.freeLocal(ang);
					}
				    sprite.x = x;
				    sprite.y = y;
				    sprite.render(-1);
				}
			}
		}
	}
  
	private void ballisticshell_renderExplosion() {
		Game.instance.gamefield_renderExplosion(x, y, currentRadius, phase);
	}
  
	/**
	 * Dirt is planted after tanks take damage, so a dirt shell still hurts tanks.
	 */
	private void ballisticshell_applyDamage() {

		weapon_applyDamage();

		// Create circular dirt field, if necessary
		if (createDirt) {
			Game.instance.gamefield_dirtField.createCircle(x, y, blastRadius);
		}
	}
  
	/**
	 * Scorches the full blast circle at the end of the explosion; dirt-planting shells leave the
	 * ground unscorched.
	 */
	private void ballisticshell_destroyDirt() {

		// Only create scorched earth if we're not planting dirt
		if (!createDirt) {
			Game.instance.gamefield_dirtField.destroyCircle(x, y, blastRadius, scorchWidth);
		}
	}
  
	/**
	 * Before exploding the shell flies; afterwards currentRadius grows by max(1, blastRadius/20)
	 * per update from half the radius. With blastRadius 40 it starts at 20, grows by 2 and
	 * finishes after 10 updates. phaseHeight is (40-20)/4 = 5, so a radius of 22 gives phase 0, 30
	 * gives 2, and 40 would give 4, clamped to 3.
	 */
	private void ballisticshell_update() {
		if (!exploding) {
			weapon_update();
		} else {

			if (!finished) {

				if (currentRadius < blastRadius) {

					if (!finished) {
						currentRadius += Math.max(1, blastRadius / 20);

						// Phase - change image
						int phaseHeight = (blastRadius - blastRadius / 2) / 4;
						phase = (currentRadius - blastRadius / 2) / phaseHeight;
						phase = GCanvas.clamp(phase, 0, 3);

						if (currentRadius >= blastRadius) {
							finished = true;

							// Finishing terrain damage, tank damage and clods run once, because
							// finished blocks this branch afterwards.
							currentRadius = 0;

							// Damage all terrain objects (including tanks) inside
							// explosion radius
							ballisticshell_destroyDirt();
							applyDamage();

							// Create dirt clods, if necessary
							if (Game.instance.getRuleValueInt(3) == 1) {

								for (int i = 0; i < dirtClods; i++) {
									// Each clod starts at a random angle and a random distance
									// inside the blast circle, offset with GCanvas.sin and cos
									// shifted right by 10, with a random direction and power below
									// 3000*1024.
									int angle = GCanvas.getRandom(0, 1024);
									int distance = GCanvas.getRandom(0, blastRadius);
									dirtclods_fire(x + (GCanvas.sin(angle) * distance >> 10), y
											+ (GCanvas.cos(angle) * distance >> 10), GCanvas.getRandom(0, 1024),
											GCanvas.getRandom(0, 3000 * 1024), dirtRed, dirtGreen, dirtBlue);
								}
							}
						}
					}
				}
			}
		}

		// Update smoke puffs
		for (int i = 0; i < mSmokePuffs.length; i += 4) {
			// Puffs age on every update, even after the shell finished. Their frame grows at ages
			// 5 and 10 and they are freed at 15, so a puff shows frames 0, 1 and 2 over 15
			// updates.
			if (mSmokePuffs[i + 0] != -1) {
				mSmokePuffs[i + 0] = mSmokePuffs[i + 0] + 1;
				if (mSmokePuffs[i + 0] == 15) {
					smoke_remove(i / 4);
				} else if (mSmokePuffs[i + 0] == 5 || mSmokePuffs[i + 0] == 10) {
					++mSmokePuffs[i + 1]; // grow bigger
				}
			}
		}
	}

	/**
	 * Guarded by exploding so repeated hits do nothing. An initial scorch at half the radius is
	 * made now; the full circle follows when the blast finishes.
	 */
	private void ballisticshell_explode()
	{
		if (!exploding)
		{
			exploding = true;
			
			if (mExplosionSound != -1)
			{
				Game.instance.sfxPlayLogicSound(mExplosionSound, 1);
			}
			
			currentRadius = blastRadius / 2;
			phase = 0;

			// Only create scorched earth if we're not planting dirt
			if (!createDirt)
			{
				Game.instance.gamefield_dirtField.destroyCircle(x, y, currentRadius, scorchWidth);
			}
		}
	}
 
	
	////////////////// ROLLER
	
	private void roller_explode() {
		// instant explode. generate ball, which will explode on impact.
		finished = true;
		// The roller itself is done at once, so its shell update and renderer skip any blast. A
		// rollerball is spawned that copies maxDamage, blastRadius, dirtClods, createDirt and
		// source, while minDamage and maxDamageRadius keep the rollerball's own init values of 0.
		exploding = true;

		Weapon rollerball = weapons_createWeapon(WEAPON_ROLLERBALL);
		rollerball.maxDamage = maxDamage;
		rollerball.blastRadius = blastRadius;
		rollerball.dirtClods = dirtClods;
		rollerball.createDirt = createDirt;
		rollerball.source = source;
		rollerball.x = x;
		rollerball.y = y;
		
		// Move back until we have a little breathing room
		int attempts = 0;
		final DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		// Steps back by a tenth of the roller's velocity until the ball is out of dirt, e.g. xv 50
		// moves it 5 left per step. After 12 steps still inside solid dirt it explodes where it
		// is, but it is still added to the field.
		while(dirtField.isSolid(rollerball.x, rollerball.y)) {
			rollerball.x -= xv/10;
			rollerball.y -= yv/10;
			if (attempts++ > 10) {
				rollerball.explode();
				break;
			}
		}
		// Only xv is passed on; the rollerball's yv stays 0, and rollerball_determineDirection
		// uses xv's sign only on flat ground.
		rollerball.xv = xv;
		
		rollerball.rollerball_determineDirection();

		Game.instance.gamefield_addWeapon(rollerball);
	}
	
	/**
	 * Speed depends only on the dirt field's pixel height, e.g. mPixelHeight 256 gives
	 * 100*1024/256 = 400. A positive slope angle rolls towards +x and a negative one towards -x.
	 * On flat ground the ball keeps its incoming direction, and an xv of 0 becomes -fixedSpeed.
	 */
	private void rollerball_determineDirection() {
		final DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		final int angle = dirtField.getAngle(x);
		final int fixedSpeed = 100 * 1024 / dirtField.mPixelHeight;
		
		// Calc direction
		if (angle == 0) {
			xv = xv > 0 ? fixedSpeed : -fixedSpeed;
		} else if (angle > 0) {
			xv = fixedSpeed;
		} else {
			xv = -fixedSpeed;
		}
	}
	
	/**
	 * While rolling the sprite spins 10 units per update and y is snapped to ground level. The
	 * ball explodes when the slope turns against its direction, when x leaves 0..mWidth, or when a
	 * tank is solid half a sprite height above the ground.
	 */
	private void rollerball_update()
	{
	    if (!exploding)
	    {
            sprite.angle += xv > 0 ? 10 : -10;
		    x += xv;
		    
			final DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
			final int angle = dirtField.getAngle(x);
			final int height = dirtField.getGroundLevel(x);
		    if ((angle > 0 && xv < 0) || (angle < 0 && xv > 0) || (x < 0) || (x > dirtField.mWidth))
		    {
				ballisticshell_explode();
		    }
		    else
		    {
		    	y = height;

		        Tank tanks[] = Game.instance.gamefield_tanks;
		        for (int i = 0; i < tanks.length; i++)
		        {
		    		Tank t;
		            if ((t = tanks[i]) != null && t.isSolid(x, y - sprite.logicalHeight / 2))
		            {
	            		ballisticshell_explode();
	            		return;
		            }
		        }
		    }
		}
		else
		{
			ballisticshell_update();
		}
	}
	
	/**
	 * The sprite is lifted by half its height so it sits on the ground line that y follows.
	 */
	private void rollerball_render(Graphics g)
	{
		if (!exploding)
		{
			sprite.x = x;
			sprite.y = y - sprite.logicalHeight / 2;
			sprite.render(-1);
		}
		else
		{
			ballisticshell_render(g);
		}
	}
  
	private void roller_update() {
		ballisticshell_update();
	}

	
	////////////////// NUKE
	
	private void nuke_init(int spriteID, int baseDamage, int blastRadius)
	{
		// A nuke throws four clods per point of maxDamage, e.g. 50 gives 200, unless column 10
		// overrides it. The pool holds only 150 clods, so any extra are dropped.
		ballisticshell_init(spriteID, baseDamage, blastRadius);
		scorchWidth = 2048;
		dirtClods = maxDamage * 4;
	}
	
	private void nuke_update()
	{
		ballisticshell_update();
	}
	
	private void nuke_explode()
	{
		ballisticshell_explode();
		// The flash hold time comes from damage, e.g. maxDamage 100 gives 25 hold frames.
		whiteout_init(maxDamage / 4);
	}

	
	////////////////// CLUSTERBOMB

	private void clusterbomb_init(int submunitionType, int submunitionCount, int spriteID) {
		// Zero damage and a zero blast radius mean the bomb's own explosion harms nothing; only
		// its submunitions do. Fuse and burst values are RM defaults that the factory may
		// override.
		ballisticshell_init(spriteID, 0, 0);
		this.submunitionType = submunitionType;
		this.submunitionCount = submunitionCount;
		
		this.delayFuse = RM.getValue(82, 46, 15);
		this.apexFuse = RM.getValue(82, 46, 14) == 1;
		this.burstPowerX = RM.getValue(82, 46, 16);
		this.burstPowerY = RM.getValue(82, 46, 17);
		mExplosionSound = RM.getValue(82, 46, 8);
	}

	private void clusterbomb_fire(int atX, int atY, int angle, int power)
	{
		weapon_fire(atX, atY, angle, power);
	}
	
	/**
	 * Children start one step back along the path (x - xv) and are capped by the global spawn
	 * counter at 250; the counter grows even for skipped children. The x spread is even: with 5
	 * children and burstPowerX 40960, fraction runs 0, 256, 512, 768, 1024, giving offsets -5, -3
	 * (rounded towards zero), 0, 2 and 5. The y spread is random. finished is set at once, so the
	 * bomb shows no blast of its own.
	 */
	private void clusterbomb_explode() {
		if (!exploding) {

			if (mExplosionSound != -1)
			{
				Game.instance.sfxPlayLogicSound(mExplosionSound, 1);
			}

			exploding = true;
			int bpX = burstPowerX;
			int bpY = burstPowerY;
			

			for (int i = 0; i < submunitionCount; i++) {

				if (Game.instance.gamestate_spawnedWeapons++ < 250) {
					
					Weapon w = weapons_createWeapon(submunitionType);
					w.x = x - xv;
					w.y = y - yv;
					int fraction = (1024 * i) / (submunitionCount - 1);
					int ix = (((fraction * bpX) >> 10) - (bpX >> 1)) / 4096;
					int iy = ((GCanvas.getRandom(0, 1024) * bpY >> 10) - (bpY >> 1)) / 4096;
					w.xv = xv + ix;
					w.yv = yv + iy;
					w.source = source;

					Game.instance.gamefield_addWeapon(w);
				}
			}
			finished = true;
		}
	}

	/**
	 * With apexFuse the bomb waits until it is falling (yv > 0) and the delay has passed; with
	 * only delayFuse it bursts after the delay. The shell update still runs afterwards, so an
	 * impact before the fuse also bursts the bomb.
	 */
	private void clusterbomb_update() {
		if (apexFuse || delayFuse > 0)
		{
			duration++;

			if ((!apexFuse || (yv > 0)) && duration >= delayFuse && !finished) {
				clusterbomb_explode();
			}
		}
		ballisticshell_update();
	}
	
	
	////////////////// GROUNDBURST
	
	private void groundburst_init(int submunitionType, int submunitionCount, int spriteID)
	{
		// Clearing both fuses means a groundburst only bursts through explode(), which impact
		// triggers; burstPower 30 is the default launch speed before the factory override.
		clusterbomb_init(submunitionType, submunitionCount, spriteID);
		apexFuse = false;
		delayFuse = 0;
		burstPower = 30;
	}
	
	/**
	 * Children are spaced by 360/submunitionCount, e.g. 6 children get slice angles 0, 60, 120 and
	 * so on. The angle advances only when a child is actually spawned. This path plays no
	 * explosion sound, and yv uses the positive cosine, unlike weapon_fire.
	 */
	private void groundburst_explode()
	{
		if (!exploding) {
			exploding = true;	
			int sliceAngle = 0;
			int anglePerProjectile = 360 / submunitionCount;

			for (int i = 0; i < submunitionCount; i++) {

				if (Game.instance.gamestate_spawnedWeapons++ < 250) {
					
					Weapon w = weapons_createWeapon(submunitionType);
					w.x = x - xv;
					w.y = y - yv;

					if (burstPower > 0) {
						w.xv = GCanvas.mul(burstPower, Game.fastSin(sliceAngle)) / 4096;
						w.yv = GCanvas.mul(burstPower, Game.fastCos(sliceAngle)) / 4096;
					} else {
						w.xv = xv;
						w.yv = yv;
					}
					w.source = source;

					Game.instance.gamefield_addWeapon(w);

					sliceAngle += anglePerProjectile;
				}
			}
			finished = true;
		}
	}
	
	
	////////////////// COMPOUND
	
	private void compound_init(int munition, int groups, int shotsPerGroup, int delayBetweenGroups)
	{
		// maxDamage 0 makes the compound shell itself harmless; its spawned munitions carry the
		// damage.
		init(0);
		
        this.munition = munition;
        this.groups = groups;
        this.shotsPerGroup = shotsPerGroup;
        this.delayBetweenGroups = delayBetweenGroups;
	}
	
	/**
	 * The stored position isn't used as a launch point; compound_update fires every shot from the
	 * source tank's barrel.
	 */
	private void compound_fire(int x, int y, int angle, int power)
	{
		this.x = x;
		this.y = y;
		this.angle = angle;
		this.power = power;
	}
	
	/**
	 * Groups launch on updates where frameCount was 0, d, 2d and so on, with d =
	 * delayBetweenGroups. Each shot varies by up to half the variance either way, e.g.
	 * angleVariance 100 adds between -50 and +49. The child is added to the field before it is
	 * fired. The launch sound plays once per group, on the first shot, and only if that shot
	 * spawned.
	 */
	private void compound_update()
	{
        if (frameCount++ % delayBetweenGroups == 0)
        {
	        for (int j = 0; j < shotsPerGroup; j++)
	        {
	            if (Game.instance.gamestate_spawnedWeapons++ < 250)
	            {
		            Weapon w = weapons_createWeapon(munition);
		            Game.instance.gamefield_addWeapon(w);
	
		            // Vary by angle, if specified
		            int a = angle + (GCanvas.getRandom(0, 1024) * angleVariance >> 10) - (angleVariance / 2);
		            int p = power + (GCanvas.getRandom(0, 1024) * powerVariance >> 10) - (powerVariance / 2);
		            w.fire(source.getBarrelX(), source.getBarrelY(), a, p);
		            w.source = source;
		            
		            if (j == 0)
		            {
						if (mLaunchSound != -1)
						{
							Game.instance.sfxPlayLogicSound(mLaunchSound, 0);
						}
		            }
	            }
	        }
        }
	}

	/**
	 * With 3 groups and a delay of 10, groups launch at frameCount 0, 10 and 20; after that update
	 * frameCount is 21 > 20, so the weapon is finished. It also finishes as soon as the source
	 * tank's health drops to 0 or below.
	 */
	private boolean compound_isFinished() {
		if ((source.health > 0) && (frameCount <= delayBetweenGroups * (groups - 1))) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Only tanks whose box contains the impact point take damage, scaled by speed: speed 20 and
	 * maxDamage 100 give (20*50*100)>>10 = 97. Damage is credited to the current player, not to
	 * source.
	 */
	private void kineticweapon_applyDamage()
	{
		final Tank[] tanks = Game.instance.gamefield_tanks;
		for (int i = 0; i < tanks.length; i++)
        {
			final Tank tank;
            if ((tank = tanks[i]) != null)
            {
            	final int left = tank.x - tank.logicalWidth()/2;
            	final int right = tank.x + tank.logicalWidth()/2;
            	final int top = tank.y - tank.logicalHeight();
            	final int bottom = tank.y;

            	// If we've hit the tank
            	if (x >= left && x <= right && y >= top && y <= bottom)
            	{
            		// Damage scales with impact speed and the weapon's base damage
            		int velocity = GCanvas.sqrt(GCanvas.sqr(xv)+GCanvas.sqr(yv));
            		
            		tank.applyDamage(((velocity * 50) * maxDamage) >> 10, Game.instance.gamestate_currentPlayer());
            	}
            }
        }
	}
    
	
    ////////////////// SKYLANCE

	private void skylance_explode() {
		// Unlike ballistic shells no scorch is made at impact; the blast then grows through
		// ballisticshell_update, which also calls skylance_applyDamage when it completes.
		if (!exploding) {
			exploding = true;

			if (mExplosionSound != -1)
			{
				Game.instance.sfxPlayLogicSound(mExplosionSound, 1);
			}

			currentRadius = blastRadius / 2;
		}
	}
    
	/**
	 * Distance ignores height: it is 0 when x lies between the tank's sides, otherwise the
	 * distance to vertical lines at the sides. Beyond maxDamageRadius damage falls linearly; with
	 * maxDamage 100, minDamage 25, blastRadius 40 and distance 30, ((30-20)<<10)/20 = 512, and 25
	 * + (75*512>>10) = 62. A dirt-creating interceptor raises a wall twice the blast radius wide.
	 */
	private void skylance_applyDamage() {
		if (maxDamage > 0) {
			Tank tanks[] = Game.instance.gamefield_tanks;
			for (int i = 0; i < tanks.length; i++)
	        {
				Tank t = tanks[i];
				if (t == null)
				{
					continue;
				}
				int left = t.x - t.logicalWidth()/2;
				int right = t.x + t.logicalWidth()/2;
	        
				// Calculate distance between this weapon and the tank
				int distance = (x >= left && x <= right) ? 0 : 
						   Math.min(
								GCanvas.distanceFromLineToPoint(x, y, left, 0, left, 1024),
								GCanvas.distanceFromLineToPoint(x, y, right, 0, right, 1024));
				if (distance <= blastRadius)
				{
					t.applyDamage(distance < maxDamageRadius ? maxDamage : minDamage + (((maxDamage - minDamage) * (1024 - (((distance - maxDamageRadius) << 10) / (blastRadius - maxDamageRadius)))) >> 10), source);
				}
	        }
		}
		
		if (createDirt) {
			Game.instance.gamefield_dirtField.createWall(x, blastRadius * 2);
		}
	}
	
	
    ///////////////// WEAPONS DEFINITIONS
	
	private static final int WEAPON_TYPE_BALLISTIC    = 0;
    public  static final int WEAPON_TYPE_NUKE         = 1;
	private static final int WEAPON_TYPE_CLUSTERBOMB  = 2;
	public  static final int WEAPON_TYPE_GROUNDBURST  = 3;
	private static final int WEAPON_TYPE_INTERCEPTOR  = 4;
	private static final int WEAPON_TYPE_COMPOUND     = 5;
	private static final int WEAPON_TYPE_ROLLER       = 6;
    private static final int WEAPON_TYPE_ROLLERBALL   = 7;
	public static final int WEAPON_TYPE_KINETIC       = 8;
	/**
	 * These two values only select factory setups; the factory then rewrites mType to
	 * WEAPON_TYPE_BALLISTIC, so no switch handles them.
	 */
	private static final int WEAPON_TYPE_SHELL        = 11;
	private static final int WEAPON_TYPE_SMOKESHELL   = 12;

	/**
	 * Row ID used by roller_explode to build the ball it spawns.
	 */
	public static final int WEAPON_ROLLERBALL    = 39; // This is a subweapon

    /**
     * Reads the weapon's row in RM table 82 at weaponID times the row width. Column 1 is the type,
     * 3 the sprite, 4 the damage, 5 the blast radius, 6 the submunition count, 8 and 9 the sounds,
     * 10 the clods, 11 the smoke trail, 13 the child weapon ID, 14-17 the fuse and burst values,
     * 18 createDirt and 20-24 the compound settings. A value of -1 keeps the default.
     */
    public static Weapon weapons_createWeapon(int weaponID)
    {
        int ints[] = RM.getInts(82);
    	int off = weaponID * RM.getWidth(82);

    	int spriteIndex = ints[off + 3];
    	int damage = ints[off + 4];
    	int blastRadius = ints[off + 5];
    	
    	// The stored radius is 100 times the game value, e.g. 4000 becomes 40; -1 is passed
    	// through unchanged.
    	blastRadius = blastRadius == -1 ? blastRadius : blastRadius / 100;
    	
        int type = ints[off + 1];
        
        Weapon weapon = new Weapon(weaponID, type);

        switch (type)
        {
        	case WEAPON_TYPE_KINETIC:
        	{
            	// Kinetic shells ignore column 5 and use a fixed blast radius of 1024.
            	weapon.ballisticshell_init(spriteIndex, damage, 1024);
            	
        		// Overrides
                int dirtClods = ints[off + 10];
                if (dirtClods != -1)
                {
                    weapon.dirtClods = dirtClods;
                }
	            break;
        	}
        	case WEAPON_TYPE_CLUSTERBOMB:
	        {
	            weapon.clusterbomb_init(ints[off + 13], ints[off + 6], spriteIndex);
	            
        		// Overrides
	            int apexFuse = ints[off + 14];
	            if (apexFuse != -1)
	            {
	        		weapon.apexFuse = apexFuse == 1;
	            }

	            int delayFuse = ints[off + 15];
	            if (delayFuse != -1)
	            {
	            	weapon.delayFuse = delayFuse;
	            }

	            int burstPowerX = ints[off + 16];
	            if (burstPowerX != -1)
	            {
	            	weapon.burstPowerX = burstPowerX;
	            }
	            
	            int burstPowerY = ints[off + 17];
	            if (burstPowerY != -1)
	            {
	            	weapon.burstPowerY = burstPowerY;
	            }
	            break;
	        }
        	case WEAPON_TYPE_COMPOUND:
            {
                weapon.compound_init(ints[off + 13], ints[off + 20], ints[off + 21], ints[off + 22]);
                
                int angleVar = ints[off + 23];
                if (angleVar != -1)
                {
                	weapon.angleVariance = angleVar;
                }

                int powerVar = ints[off + 24];
                if (powerVar != -1)
                {
                	weapon.powerVariance = powerVar;
                }
                break;
            }
        	case WEAPON_TYPE_NUKE:
  	        {
				// Set up parent/root weapon
                weapon.nuke_init(spriteIndex, damage, blastRadius);

  	            break;
  	        }
        	case WEAPON_TYPE_ROLLERBALL:
  	        {
                // Placeholder stats; roller_explode copies the real damage, radius and clods onto
                // the ball.
                weapon.ballisticshell_init(spriteIndex, 1, 1);  

  	            break;
  	        }
            case WEAPON_TYPE_ROLLER:
			{
				weapon.ballisticshell_init(spriteIndex, damage, blastRadius);
					
				// Overrides
                int dirtClods = ints[off + 10];
                if (dirtClods != -1)
                {
                    weapon.dirtClods = dirtClods;
                }
                
                int createDirt = ints[off + 18];
                if (createDirt != -1)
                {
                    weapon.createDirt = createDirt == 1;
                }
                break;
			}
            case WEAPON_TYPE_GROUNDBURST:
            {
            	weapon.groundburst_init(ints[off + 13], ints[off + 6], spriteIndex);
            	
            	int burstPower = ints[off + 16];
            	if (burstPower != -1)
            	{
            		weapon.burstPower = burstPower;
            	}
            	break;
            	
            }
            case WEAPON_TYPE_INTERCEPTOR:
			{
				weapon.ballisticshell_init(spriteIndex, damage, blastRadius);	
				
				// Overrides
                int createDirt = ints[off + 18];
                if (createDirt != -1)
                {
                    weapon.createDirt = createDirt == 1;
                }
                break;
			}
            case WEAPON_TYPE_BALLISTIC:
			{
				weapon.ballisticshell_init(spriteIndex, damage, blastRadius);
				
				// Overrides
                int dirtClods = ints[off + 10];
                if (dirtClods != -1)
                {
                    weapon.dirtClods = dirtClods;
                }
                
                int createDirt = ints[off + 18];
                if (createDirt != -1)
                {
                    weapon.createDirt = createDirt == 1;
                }
                break;
			}
            case WEAPON_TYPE_SHELL:
			{
				// Ballistic shell with its own clods and explosion sound
				weapon.ballisticshell_init(spriteIndex, damage, blastRadius);
				weapon.dirtClods = ints[off + 10];
				weapon.mExplosionSound = ints[off + 8];
				// The rewrite after init makes every later dispatch treat this weapon exactly as a
				// ballistic shell.
				weapon.mType = WEAPON_TYPE_BALLISTIC;
				break;
			}
            case WEAPON_TYPE_SMOKESHELL:
			{
				// Ballistic shell with its own clods, sounds and smoke trail setting
				weapon.ballisticshell_init(spriteIndex, damage, blastRadius);
				weapon.dirtClods = ints[off + 10];
				weapon.mExplosionSound = ints[off + 8];
				weapon.smokeEnabled = ints[off + 11] == 1;
				weapon.mLaunchSound = ints[off + 9];
				weapon.mType = WEAPON_TYPE_BALLISTIC;
				break;
			}
			default:
			{
				// Default to a ballistic shell
				weapon.ballisticshell_init(spriteIndex, 1024, 10);
				weapon.mType = WEAPON_TYPE_BALLISTIC;
				weapon.dirtClods = RM.getValue(82, 40, 10);
				break;
			}
        }
        
        // Common overrides
        
        int useSmokeTrail = ints[off + 11];
        // Common overrides run after every case and so win over per-case values, e.g. a nuke's
        // maxDamage*4 clods are replaced when column 10 isn't -1.
        if (useSmokeTrail != -1)
        {
        	weapon.smokeEnabled = useSmokeTrail == 1;
        }
        
        int dirtClods = ints[off + 10];
        if (dirtClods != -1)
        {
            weapon.dirtClods = dirtClods;
        }
        
        // A launch sound of -1 falls back to the RM default, so it also replaces the value the
        // SMOKESHELL case set.
        weapon.mLaunchSound = ints[off + 9] != -1 ? ints[off + 9] : RM.getValue(82, 44, 9);
        int explosionSound = ints[off + 8];
        if (explosionSound != -1)
        {
        	weapon.mExplosionSound = explosionSound;
        }
        
        return weapon;
    }
    
    
    ////////////////// SMOKE TRAIL
    
    private void smoke_add(int x, int y) {
		// Scan for an inactive smoke puff.
		for (int i = 0; i < mSmokePuffs.length; i+=4) {
			// Takes the first free slot; when all 20 puffs are active the new puff is dropped. The
			// age is written last because it marks the slot as used.
			if (mSmokePuffs[i+0] == -1) {
				mSmokePuffs[i+1] = 0;
				mSmokePuffs[i+2] = x;
				mSmokePuffs[i+3] = y;
				mSmokePuffs[i+0] = 0; // start age
				return;
			}
		}
    }
    
    private void smoke_remove(int idx) {
		// Flag as inactive
    	mSmokePuffs[(idx * 4) + 0] = -1;
    }    
   
    ////////////////// WHITEOUT
    
    private static int whiteout_alpha = 0;
    /**
     * Static, so only one flash exists; a later nuke restarts it for every weapon.
     */
    private static int whiteout_holdFrames = 0;
    private static boolean whiteout_enabled = false;
    
    /**
     * A starting alpha of 255 - holdFrames*10 makes the fade-in take about holdFrames updates,
     * e.g. 25 hold frames start at alpha 5 and reach 255 after 25 updates of +10.
     */
    private static void whiteout_init(int holdFrames) {
    	whiteout_alpha = 255 - (holdFrames * 10);
    	Weapon.whiteout_holdFrames = holdFrames;
    	Weapon.whiteout_enabled = true;
    }
    
    public static void whiteout_disable() {
    	Weapon.whiteout_enabled = false;
    }
    
    public static boolean whiteout_isEnabled() {
    	return Weapon.whiteout_enabled;
    }
    
    /**
     * Finished when disabled, or once the hold has run out and alpha has faded to 0.
     */
    public static boolean whiteout_isFinished() {
		return !(Weapon.whiteout_enabled && (Weapon.whiteout_alpha > 0 || Weapon.whiteout_holdFrames != 0));
    }
    
    /**
     * Fade-in adds 10 per update up to 255; every update at 255 uses up one hold frame, including
     * the update that reaches it. Then alpha falls by 5 per update. With 25 hold frames this is 25
     * updates of fade-in (24 frames left), 24 more updates of hold and 51 updates of fade-out.
     */
    public static void whiteout_update() {
    	if (!Weapon.whiteout_enabled)
    		return;
    	
		// If whiteout, fade in
		if (Weapon.whiteout_holdFrames > 0) {
			whiteout_alpha = Math.min(whiteout_alpha + 10, 255);
			if (whiteout_alpha == 255) {
				whiteout_holdFrames--;
			}
		}
		else {
			whiteout_alpha = Math.max(whiteout_alpha - 5, 0);
		}
    }
    
    /**
     * Draws only while hold frames remain, so nothing is drawn here during the fade-out even
     * though alpha keeps changing.
     */
    public static void whiteout_render(Graphics g) {
    	if (!Weapon.whiteout_enabled)
    		return;
    	
		if (Weapon.whiteout_holdFrames > 0) {
			// Multiplying by 0x010101 copies alpha into red, green and blue, e.g. 128 gives
			// 0x808080.
			g.setColor(whiteout_alpha * 0x010101);
			g.fillRect(0, 0, GCanvas.getWidth(), GCanvas.getHeight());
		}      		
    }
    
    
	////////////////// DIRT CLODS
	
	private final static int DIRTCLOD_X = 0;
    /**
     * Each clod is 8 consecutive ints laid out by these offsets; ACTIVE is the last, so the record
     * size is DIRTCLOD_ACTIVE + 1.
     */
    private static final int DIRTCLOD_Y = 1;
    private static final int DIRTCLOD_RED = 2;
    private static final int DIRTCLOD_GREEN = 3;
    private static final int DIRTCLOD_BLUE = 4;
    private static final int DIRTCLOD_VX = 5;
    private static final int DIRTCLOD_VY = 6;
    private static final int DIRTCLOD_ACTIVE = 7;
    
	private static final int MAX_DIRTCLODS = 150;
    /**
     * One static pool of 150 clods shared by every weapon.
     */
    private static int[] dirtclods_clods = new int[MAX_DIRTCLODS * (DIRTCLOD_ACTIVE + 1)];

    /**
     * Only the active flags are cleared; the other slots are overwritten when reused.
     */
    public static void dirtclods_reset()
    {
    	for (int i = 0, off = 0; i < MAX_DIRTCLODS; i++, off += DIRTCLOD_ACTIVE + 1)
    	{
    		dirtclods_clods[off + DIRTCLOD_ACTIVE] = 0;
    	}
    }
    
    /**
     * Returns the first inactive slot index, or -1 when all 150 are in use.
     */
    private static int dirtclods_getFreeIndex()
    {
    	for (int i = 0, off = 0; i < MAX_DIRTCLODS; i++, off += DIRTCLOD_ACTIVE + 1)
    	{
    		if (dirtclods_clods[off + DIRTCLOD_ACTIVE] == 0)
    		{
    			return i;
    		}
    	}
    	
    	// No more dirt clods
    	return -1;
    }
    
    /**
     * When the pool is full the clod is silently skipped.
     */
    private static void dirtclods_fire(int x, int y, int angle, int power, int r, int g, int b) {
    	int idx = dirtclods_getFreeIndex();
    	if (idx == -1)
    		return;
    	
    	int off = idx * (DIRTCLOD_ACTIVE + 1);
    	
    	dirtclods_clods[off + DIRTCLOD_X] = x; 
    	dirtclods_clods[off + DIRTCLOD_Y] = y; 
    	dirtclods_clods[off + DIRTCLOD_VX] = GCanvas.mul(Game.fastSin(angle), power) / 4096; 
    	dirtclods_clods[off + DIRTCLOD_VY] = GCanvas.mul(-Game.fastCos(angle), power) / 4096;
    	dirtclods_clods[off + DIRTCLOD_RED] = r;
    	dirtclods_clods[off + DIRTCLOD_GREEN] = g;
    	dirtclods_clods[off + DIRTCLOD_BLUE] = b;
    	dirtclods_clods[off + DIRTCLOD_ACTIVE] = 1;
    }
    
    /**
     * Clods move and then get gravity but no wind. A clod settles when it leaves 0..mWidth
     * horizontally or enters solid dirt; its column is computed and a clod of its colour is added
     * there before the slot is freed.
     */
    public static void dirtclods_update()
    {
    	Game game = Game.instance;
    	DirtFieldBase dirtField = game.gamefield_dirtField;

    	for (int i = 0, off = 0; i < MAX_DIRTCLODS; i++, off += DIRTCLOD_ACTIVE + 1)
    	{
    		if (dirtclods_clods[off + DIRTCLOD_ACTIVE] == 0)
    		{
    			continue;
    		}
    		
    		// Move, then apply gravity
    		dirtclods_clods[off + DIRTCLOD_X] += dirtclods_clods[off + DIRTCLOD_VX];
    		dirtclods_clods[off + DIRTCLOD_Y] += dirtclods_clods[off + DIRTCLOD_VY];

    		dirtclods_clods[off + DIRTCLOD_VY] += game.gamestate_gravity;
    		
    		// Check collision
    		if (dirtclods_clods[off + DIRTCLOD_X] < 0 || dirtclods_clods[off + DIRTCLOD_X] > dirtField.mWidth || dirtField.isSolid(dirtclods_clods[off + DIRTCLOD_X], dirtclods_clods[off + DIRTCLOD_Y]))
    		{
    			int column = dirtField.logicalToDirtFieldX(dirtclods_clods[off + DIRTCLOD_X]);
    			dirtField.addClodAtColumn(column, dirtclods_clods[off + DIRTCLOD_RED], dirtclods_clods[off + DIRTCLOD_GREEN], dirtclods_clods[off + DIRTCLOD_BLUE]);
    			dirtclods_clods[off + DIRTCLOD_ACTIVE] = 0;
    		}
    	}
    }
    
    /**
     * Each clod is a single pixel, drawn as a zero-length line in its packed 0xRRGGBB colour.
     */
    public static void dirtclods_render(Graphics g) {
       	DirtFieldBase dirtField = Game.instance.gamefield_dirtField;

    	for (int i = 0, off = 0; i < MAX_DIRTCLODS; i++, off += DIRTCLOD_ACTIVE + 1)
    	{
    		if (dirtclods_clods[off + DIRTCLOD_ACTIVE] == 0)
    		{
    			continue;
    		}
    		
    		g.setColor((dirtclods_clods[off + DIRTCLOD_RED] << 16) | (dirtclods_clods[off + DIRTCLOD_GREEN] << 8) | (dirtclods_clods[off + DIRTCLOD_BLUE]));

	        int x = dirtField.logicalToScreenX(dirtclods_clods[off + DIRTCLOD_X]);
	        int y = dirtField.logicalToScreenY(dirtclods_clods[off + DIRTCLOD_Y]);

	        
	        g.drawLine(x, y, x, y);
    	}
   }
    
    
}
