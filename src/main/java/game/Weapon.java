/*
 * Builds projectiles from rows of the weapon resource table and runs each one through fire,
 * per-frame update, explode, damage and render. All of these branch on mType. weapons_createWeapon
 * reads a row, picks an init routine, and can remap some table types to a ballistic shell.
 * Explosions grow currentRadius until it reaches blastRadius, then carve or create dirt and damage
 * tanks. Cluster, ground-burst, roller and compound weapons spawn further Weapon objects into the
 * game field, and those spawns share a game-wide counter. Static whiteout state is shared by every
 * weapon: a nuke starts it, and the caller must drive whiteout_update and whiteout_render.
 */
package game;

import game.dirtfield.DirtFieldBase;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;
import telvavio.math3d.Point2D;

public final class Weapon
{
	// Weapon resource table
	private static final int RES_WEAPONS = 67;

	// Rows holding default values
	private static final int ID_BALLISTICSHELL = 44;
	private static final int ID_CLUSTERBOMB = 46;

	// Row of the rollerball weapon
	private static final int WEAPON_ROLLERBALL = 39;

	// Columns of the weapon table
	private static final int ID_TYPE = 1;
	private static final int ID_SPRITE = 3;
	private static final int ID_DAMAGE = 4;
	private static final int ID_BLASTRADIUS = 5;
	private static final int ID_SUBMUNITION = 6;
	private static final int ID_EXPLOSIONSOUND = 8;
	private static final int ID_LAUNCHSOUND = 9;
	private static final int ID_DIRTCLODS = 10;
	private static final int ID_SUBMUNITIONTYPE = 13;
	/**
	 * Shares column 13 with ID_SUBMUNITIONTYPE, so a compound weapon's munition and a cluster
	 * bomb's submunition type come from the same cell.
	 */
	private static final int ID_MUNITION = 13;
	private static final int ID_APEXFUSE = 14;
	private static final int ID_DELAYFUSE = 15;
	private static final int ID_BURSTPOWER = 16;
	/**
	 * ID_BURSTPOWER and ID_BURSTPOWER_X both read column 16: ground bursts use it as a single
	 * power, cluster bombs as the horizontal power.
	 */
	private static final int ID_BURSTPOWER_X = 16;
	private static final int ID_BURSTPOWER_Y = 17;
	private static final int ID_CREATEDIRT = 18;
	private static final int ID_GROUPS = 20;
	private static final int ID_SHOTSPERGROUP = 21;
	private static final int ID_DELAYBETWEENGROUPS = 22;
	private static final int ID_ANGLEVARIANCE = 23;
	private static final int ID_POWERVARIANCE = 24;

	/**
	 * Each DEFAULT_ value equals the matching ID_ column number, because defaults are read from
	 * the same columns of the default rows.
	 */
	private static final int DEFAULT_EXPLOSIONSOUND = 8;
	private static final int DEFAULT_LAUNCHSOUND = 9;
	private static final int DEFAULT_DIRTCLODS = 10;
	private static final int DEFAULT_APEXFUSE = 14;
	private static final int DEFAULT_DELAYFUSE = 15;
	private static final int DEFAULT_BURSTPOWER_X = 16;
	private static final int DEFAULT_BURSTPOWER_Y = 17;

	// Weapon types
	private static final int WEAPONTYPE_BALLISTICSHELL = 0;
	private static final int WEAPONTYPE_NUKE = 1;
	private static final int WEAPONTYPE_CLUSTERBOMB = 2;
	private static final int WEAPONTYPE_GROUNDBURST = 3;
	private static final int WEAPONTYPE_SKYLANCE = 4;
	private static final int WEAPONTYPE_COMPOUND = 5;
	private static final int WEAPONTYPE_ROLLERWEAPON = 6;
	private static final int WEAPONTYPE_ROLLERBALL = 7;
	private static final int WEAPONTYPE_KINETICWEAPON = 8;

	private static final int SPR_WEAPON_OFFSCREENARROW = 4;
	/**
	 * Cap checked against Game.gamestate_spawnedWeapons before any cluster, ground-burst or
	 * compound child is spawned.
	 */
	private static final int MAX_SPAWNED_WEAPONS = 250;

	public int					x, y;
	public int          xv, yv;
	public int          blastRadius;
	public int          maxDamageRadius;
	public int          maxDamage, minDamage;
	public Tank         source;
	public boolean	    exploding;
	/**
	 * currentRadius grows during the explosion animation; scorchWidth is passed to
	 * DirtFieldBase.destroyCircle.
	 */
	public int					currentRadius, scorchWidth;
	public boolean      finished;
	public int 	        dirtClods;
	public boolean      createDirt;
	public GameSprite   sprite;
	public int 					submunitionCount = 0;
	public int					submunitionType = -1;
	/**
	 * Frames a cluster bomb waits before bursting; -1 means no delay fuse, and ground bursts set
	 * it to 0.
	 */
	public int 					delayFuse = -1;
	private int 		    phase;
	public boolean	    apexFuse;
	/**
	 * Frame counter for the cluster-bomb fuse; it starts at -1, so the first update brings it to
	 * 0.
	 */
	public int					duration = -1;
	public int					mLaunchSound;
	private int					mExplosionSound;
	public int					burstPowerX, burstPowerY, burstPower;
	public int					angle, power;
	public int					munition;
	public int					groups;
	public int					shotsPerGroup;
	public int					delayBetweenGroups;
	public int					frameCount;
	public int					angleVariance;
	public int					powerVariance;
	
	private int					mType;

  /**
   * Groups of four ints per puff: slot 0 is life (-1 means free) and slot 1 is y velocity.
   */
  private int[] smoke_puffs;
	/**
	 * Gray level of the nuke flash, ramped up and then faded by whiteout_update.
	 */
	private static int 	whiteout_alpha = 0;
	/**
	 * Frames the flash stays at full brightness; whiteout_render draws only while this is above
	 * zero.
	 */
	private static int 	whiteout_holdFrames = 0;
	private static boolean whiteout_enabled = false;
	private static int[] dirtclods_clods = new int[0];

  private Weapon(int aID, int aType)
  {
	mType = aType;
  }

  /**
   * Minimum damage is a quarter of maximum, e.g. 100 gives 25; this is the damage at the edge of
   * the blast radius.
   */
  private void init(int aDamage)
  {
	maxDamage = aDamage;
	minDamage = maxDamage >> 2;
  }

  /**
   * Cluster bombs currently fire exactly like plain weapons; compound weapons only store the aim
   * and spawn shots later, in compound_update.
   */
  public final void fire(int aX, int aY, int aAngle, int aPower)
  {
	switch (mType)
	{
	  case WEAPONTYPE_CLUSTERBOMB:
		clusterbomb_fire(aX, aY, aAngle, aPower);
		return;

	  case WEAPONTYPE_COMPOUND:
		compound_fire(aX, aY, aAngle, aPower);
		return;

	  default:
		weapon_fire(aX, aY, aAngle, aPower);
		return;
	}
  }

  /**
   * Splits aPower along the aim angle using Game.fastSin and fastCos, scaled down by 4096; y is
   * negated so that angle 0 gives an upward velocity.
   */
  private void weapon_fire(int aX, int aY, int aAngle, int aPower)
  {
	x = aX;
	y = aY;
	xv = GCanvas.mul(Game.fastSin(aAngle), aPower) / 4096;
	yv = GCanvas.mul(-Game.fastCos(aAngle), aPower) / 4096;
  }

  /**
   * Moves first and then applies wind and gravity, so the new velocity only takes effect next
   * frame. Dirt collisions are tested before tanks.
   */
  private void weapon_update()
  {
    Game game = Game.instance;

	x += xv;
	y += yv;

	xv += game.gamestate_wind;

	yv += game.gamestate_gravity;
	if (game.gamefield_dirtField.isSolid(x, y))
	{
		explode();
		return;
	}

	Tank[] tanks = game.gamefield_tanks;
	int c = Game.count(tanks);
	for (int i = 0; i < c; i++)
	{
		Tank tank = tanks[i];
		if (tank.isSolid(x, y))
		{
			// A tank already flagged hitThisFrame does not stop this shell; the first weapon to
			// reach it explodes and sets the flag.
			if (!tank.hitThisFrame)
			{
				explode();
				tank.hitThisFrame = true;
				return;
			}
		}
	}
  }

  public final void update()
  {
	  switch (mType)
	  {
		  case WEAPONTYPE_BALLISTICSHELL:
			ballisticshell_update();
			return;

		  case WEAPONTYPE_NUKE:
			nuke_update();
			return;

		  case WEAPONTYPE_CLUSTERBOMB:
			clusterbomb_update();
			return;

		  case WEAPONTYPE_GROUNDBURST:
			clusterbomb_update();
			return;

		  case WEAPONTYPE_SKYLANCE:
			ballisticshell_update();
			return;

		  case WEAPONTYPE_COMPOUND:
			compound_update();
			return;

		  case WEAPONTYPE_ROLLERWEAPON:
			roller_update();
			return;

		  case WEAPONTYPE_ROLLERBALL:
			rollerball_update();
			return;

		  case WEAPONTYPE_KINETICWEAPON:
			ballisticshell_update();
			return;

		  default:
			weapon_update();
			return;
	  
	  }
  }

  /**
   * A compound weapon never sets finished, so its end is decided by group timing or by the firing
   * tank's death.
   */
  public final boolean isFinished()
  {
	if (mType == WEAPONTYPE_COMPOUND)
	{
		return compound_isFinished();
	}

	return finished;
  }

  public final void explode()
  {
	switch (mType)
	{
	  case WEAPONTYPE_BALLISTICSHELL:
		ballisticshell_explode();
		return;

	  case WEAPONTYPE_NUKE:
		nuke_explode();
		return;

	  case WEAPONTYPE_CLUSTERBOMB:
		clusterbomb_explode();
		return;

	  case WEAPONTYPE_GROUNDBURST:
		groundburst_explode();
		return;

	  case WEAPONTYPE_SKYLANCE:
		skylance_explode();
		return;

	  case WEAPONTYPE_COMPOUND:
		return;

	  case WEAPONTYPE_ROLLERWEAPON:
		roller_explode();
		return;

	  case WEAPONTYPE_ROLLERBALL:
		ballisticshell_explode();
		return;

	  case WEAPONTYPE_KINETICWEAPON:
		ballisticshell_explode();
		return;

	  default:
		System.err.println("BOOM! just exploded but don't know how to do it properly.");
		return;
  
	}
  }

  /**
   * Called once an explosion finishes growing. Sky lance and kinetic weapons use their own damage
   * shapes; the rest share the box-distance falloff.
   */
  private void applyDamage()
  {
	switch (mType)
	{
	case WEAPONTYPE_BALLISTICSHELL:
	case WEAPONTYPE_NUKE:
	case WEAPONTYPE_CLUSTERBOMB:
	case WEAPONTYPE_GROUNDBURST:
	case WEAPONTYPE_ROLLERWEAPON:
	case WEAPONTYPE_ROLLERBALL:
	  ballisticshell_applyDamage();
		break;

	case WEAPONTYPE_SKYLANCE:
	  skylance_applyDamage();
		break;

	case WEAPONTYPE_COMPOUND:
	  weapon_applyDamage();
		break;

	case WEAPONTYPE_KINETICWEAPON:
	  kineticweapon_applyDamage();
		break;

	default:
		break;
	}
  }

  /**
   * Measures from the blast centre to the nearest edge of each tank's box, which spans x ± width/2
   * and extends height above the tank's base y. Inside that band the tank takes full maxDamage;
   * beyond it damage falls toward minDamage at blastRadius; beyond blastRadius the tank is
   * untouched.
   */
  private void weapon_applyDamage()
  {
    Game game = Game.instance;

	if (maxDamage > 0)
	{
		Tank[] tanks = game.gamefield_tanks;
		for (int t = 0; t < tanks.length; t++)
		{
			Tank tank = null;
			if ((tank = tanks[t]) != null)
			{
				int left, right, top, bottom;

				left = tank.x - tank.logicalWidth() / 2;
				right = tank.x + tank.logicalWidth() / 2;
				top = tank.y - tank.logicalHeight();
				bottom = tank.y;
				int d;
				/*
				   If we are within the tank probably best to set the distance to 0
				   here.
				 */
				if (x >= left && x <= right && y >= top && y <= bottom)
				{
					d = 0;
				}
				else
				{
					d = Math.min(GCanvas.distanceFromLineToPoint(x, y, left, top,
						right, top), GCanvas.distanceFromLineToPoint(x, y, right,
						top, right, bottom));
					d = Math.min(d, GCanvas.distanceFromLineToPoint(x, y, left,
						bottom, right, bottom));
					d = Math.min(d, GCanvas.distanceFromLineToPoint(x, y, left,
						top, left, bottom));
				}
				if (d <= blastRadius)
				{
					int damage;
					if (d < maxDamageRadius)
					{
						damage = maxDamage;
					}
					else
					{
						// The same falloff shape as the explicit integer form in
						// skylance_applyDamage, worked through with GCanvas.mul and div.
						damage = minDamage +
						(
						  GCanvas.mul
						  (
  							maxDamage - minDamage,
  							1024 - GCanvas.div
  							(
								d - maxDamageRadius,
								blastRadius - maxDamageRadius
							  )
						  )
						);
					}
					tank.applyDamage(damage, source);
				}
			}
		}
	}
  }

  /**
   * Nuke, sky lance, roller and kinetic weapons draw as a shell. Compound weapons draw nothing
   * themselves, since only their spawned shots appear.
   */
  public final void render(Graphics g)
  {
	switch (mType)
	{

		case WEAPONTYPE_NUKE:
		case WEAPONTYPE_SKYLANCE:
		case WEAPONTYPE_ROLLERWEAPON:
		case WEAPONTYPE_KINETICWEAPON:
			ballisticshell_render(g);
			return;

		case WEAPONTYPE_BALLISTICSHELL:
  		ballisticshell_render(g);

		case WEAPONTYPE_CLUSTERBOMB:
			ballisticshell_render(g);

		case WEAPONTYPE_GROUNDBURST:
			ballisticshell_render(g);
			return;

		case WEAPONTYPE_COMPOUND:
			return;

		case WEAPONTYPE_ROLLERBALL:
			rollerball_render(g);
			return;

		default:
			return;

	}
  }

  /**
   * Gives full damage within half the blast radius. The dirt-clod count and explosion sound come
   * from the ballistic-shell row, and the factory may override them afterwards.
   */
  private void ballisticshell_init(int aSprite, int aDamage, int aBlastRadius)
  {
	init(aDamage);
	blastRadius = aBlastRadius;
	maxDamageRadius = blastRadius >> 1;
	scorchWidth = 512;
	dirtClods = RM.getValue(RES_WEAPONS, ID_BALLISTICSHELL, DEFAULT_DIRTCLODS);
	sprite = new GameSprite(aSprite);
	smoke_puffs = new int[0];
	for (int i = 0; i < smoke_puffs.length; i += 4)
	{
	  smoke_puffs[i + 0] = -1; //life
	}
	mExplosionSound = RM.getValue(RES_WEAPONS, ID_BALLISTICSHELL, DEFAULT_EXPLOSIONSOUND);
  }

  /**
   * While flying, a shell at or below the viewport top is drawn as a sprite or a small square;
   * above the top, an arrow is pinned at the top edge instead.
   */
  private void ballisticshell_render(Graphics g)
  {
  	if (exploding)
	{
		ballisticshell_renderExplosion();
	}
	else
	{
	  if (sprite != null)
	  {
		  int screenY = Game.instance.logicalToScreenY(y);
		  if (screenY >= Game.instance.viewportGetTop())
		  {
		    // Sprites up to 7 pixels are drawn as a black square of their smaller side, at least 1
		    // pixel; e.g. a 5x3 sprite becomes a 3x3 square centred on the shell.
		    if (Math.max(sprite.pixelWidth, sprite.pixelHeight) <= 7)
		    {
		      int sw = Math.min(sprite.pixelWidth, sprite.pixelHeight);
		      if (sw < 1)
		      {
		        sw = 1;
		      }
          int screenX = Game.instance.logicalToScreenX(x);
		      g.setColor(0xFF000000);
		      g.fillRect
		      (
		        screenX - (sw >> 1),
		        screenY - (sw >> 1),
		        sw,
		        sw
          );
		    }
		    else
		    {
  			  // Points the sprite along its velocity. The vector is scaled by 1024 before
  			  // normalising, and the pooled Point2D goes back through freeLocal after use.
  			  if (xv == 0)
  			  {
  				  sprite.angle = 0;
  			  }
  			  else
  			  {
  				  Point2D v = Point2D.getLocal(xv << 10, yv << 10);
  				  v.unit();
  				  sprite.angle = Game.atan2(v.y, v.x);
  				  Point2D.freeLocal(v);
  			  }
  
          sprite.x = x;
          sprite.y = y;
  			  sprite.render(-1);

        }
      }
      else
      {
        // Shell is above the viewport: draw the off-screen arrow instead
        GCanvas.drawSprite
        (
          g,
          SPR_WEAPON_OFFSCREENARROW,
          Game.instance.logicalToScreenX(x),
          Game.instance.viewportGetTop(),
          yv > 0 ? 0 : 1
        );
      }
	  }
	}
  }

  private void ballisticshell_renderExplosion()
  {
	Game.instance.gamefield_renderExplosion
	(
	  x,
	  y,
	  currentRadius,
	  phase
	);
  }

  /**
   * For dirt-creating shells, the mound is built here after the tanks are damaged, whereas
   * dirt-destroying shells carve theirs in ballisticshell_destroyDirt.
   */
  private void ballisticshell_applyDamage()
  {
	weapon_applyDamage();

	if (createDirt)
	{
		Game.instance.gamefield_dirtField.createCircle(x, y, blastRadius);
	}
  }

  private void ballisticshell_destroyDirt()
  {
	if (!createDirt)
	{
		Game.instance.gamefield_dirtField.destroyCircle(x, y, blastRadius,
			scorchWidth);
	}
  }

  /**
   * Advances flight, or grows the explosion. On the frame the radius reaches blastRadius, dirt and
   * damage are applied exactly once, because finished then blocks the branch.
   */
  private void ballisticshell_update()
  {
	if (!exploding)
	{
	  weapon_update();
	}
	else
	{
	  if
	  (
	    !finished &&
		  currentRadius < blastRadius &&
		  !finished
    )
	  {
	    // Grows by a twentieth of the radius per frame, at least 1; starting from half the radius,
	    // a 40-unit blast takes 10 frames.
	    currentRadius += Math.max(1, blastRadius / 20);
	    // Splits the outer half of the radius into four animation phases; with blastRadius 40, r =
	    // 5, so currentRadius 27 gives phase 1 and 40 gives 4, clamped to 3.
	    int r = (blastRadius / 2);
	    r = blastRadius - r;
	    r /= 4;
	    phase = currentRadius - (blastRadius / 2);
	    phase /= r;
	    phase = GCanvas.clamp(phase, 0, 3);
	    if (currentRadius >= blastRadius)
	    {
	      finished = true;
	      currentRadius = 0;
	      ballisticshell_destroyDirt();
	      applyDamage();
	    }
	  }
	}

	//Handle smoke puffs.
	for (int i = 0; i < smoke_puffs.length; i += 4)
	{
	  int smokeLife; //Life.
	  smokeLife = smoke_puffs[i + 0];

	  if (smokeLife != -1)
	  {
	    smoke_puffs[i + 0] = ++smokeLife;
	    // A puff lives 15 frames and gains one unit of y velocity at life 5 and again at life 10.
	    if (smokeLife == 15)
	    {
	      smoke_remove(i / 4);
	    }
	    else if (smokeLife == 5 || smokeLife == 10)
	    {
	      smoke_puffs[i + 1]++; //y velocity
	    }
    }
  }
}

  /**
   * Runs only on the first call. It plays the sound, starts the animation at half radius, and
   * carves an initial crater of that radius; the full-radius carve comes when the expansion ends.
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
		if (!createDirt)
		{
			Game.instance.gamefield_dirtField.destroyCircle(x, y,
				currentRadius, scorchWidth);
		}
	}
  }

  /**
   * Ends the roller shell at once and hands its damage, radius and dirt settings to a new
   * rollerball at the impact point, which carries on along the ground.
   */
  private void roller_explode()
  {
	finished = true;
	exploding = true;

	Weapon roller = weapons_createWeapon(WEAPON_ROLLERBALL);
	roller.maxDamage = maxDamage;
	roller.blastRadius = blastRadius;
	roller.dirtClods = dirtClods;
	roller.createDirt = createDirt;

	roller.x = x;
	roller.y = y;
	int collisionTimeout = 0;
	DirtFieldBase f = Game.instance.gamefield_dirtField;

	// Backs the ball out of solid dirt in steps of a tenth of the impact velocity, taking 12 steps
	// at most; if it is still buried, it explodes where it lies.
	while (f.isSolid(roller.x, roller.y))
	{
	  roller.x -= xv / 10;
	  roller.y -= yv / 10;
	  if (collisionTimeout++ > 10)
	  {
  	  roller.explode();
  	  break;
    }
	}
	roller.xv = xv;
	roller.rollerball_determineDirection();
	Game.instance.gamefield_addWeapon(roller);
  }

  /**
   * Speed is 1024*100 divided by the field's pixel height, e.g. 512 for a 200-pixel field. A
   * ground angle of 0 keeps the current direction; otherwise the sign of the angle picks +x or -x.
   */
  private void rollerball_determineDirection()
  {
	int groundAngle = DirtFieldBase.getAngle();
	int rollSpeed = 1024 * 100 / Game.instance.gamefield_dirtField.mPixelHeight;
	if (groundAngle == 0)
	{
		xv = xv > 0 ? rollSpeed: -rollSpeed;
	}
	else if (groundAngle > 0)
	{
		xv = rollSpeed;
	}
	else
	{
		xv = -rollSpeed;
	}
  }

  /**
   * Rolls along the surface by snapping y to the ground level at each new x. It explodes on
   * meeting an upslope against its motion, leaving the field, or touching a tank at half its
   * sprite height.
   */
  private void rollerball_update()
  {
	if (!exploding)
	{
	  sprite.angle += xv > 0 ? 10: -10;
	  x += xv;

	  DirtFieldBase f = Game.instance.gamefield_dirtField;
	  int groundAngle = DirtFieldBase.getAngle();
	  int gy = f.getGroundLevel(x);
	  if ((groundAngle > 0 && xv < 0) || (groundAngle < 0 && xv > 0) || x < 0 || x > f.mWidth)
	  {
		ballisticshell_explode();
		return;
	  }

	  y = gy;

	  Tank[] tanks = Game.instance.gamefield_tanks;
	  for (int i = 0; i < tanks.length; i++)
	  {
		Tank tank = null;
		if ((tank = tanks[i]) != null)
		{
		  if (tank.isSolid(x, y - (sprite.logicalHeight / 2)))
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
   * Lifts the sprite by half its height so that the ball sits on the ground point rather than
   * being centred on it.
   */
  private void rollerball_render(Graphics g)
  {
	if (!exploding)
	{
	  sprite.x = x;
	  sprite.y = y;
	  sprite.y -= sprite.logicalHeight / 2;
	  sprite.render(-1);
	}
	else
	{
	  ballisticshell_render(g);
	}
  }

  /**
   * Uses a wider scorch than a plain shell, and four dirt clods per point of damage.
   */
  private void nuke_init(int aSprite, int aDamage, int aBlastRadius)
  {
	ballisticshell_init(aSprite, aDamage, aBlastRadius);
	scorchWidth = 2 * 1024;
	dirtClods = 4 * maxDamage;
  }

  private void nuke_update()
  {
	ballisticshell_update();
  }

  /**
   * A nuke starts the screen flash with a length of maxDamage/4, e.g. 20 frames for 80 damage.
   */
  private void nuke_explode()
  {
	ballisticshell_explode();
	whiteout_init(maxDamage / 4);
  }

  /**
   * The carrier itself does no damage and has zero blast radius. Fuse, burst powers and sound come
   * from the cluster-bomb defaults row, and the factory can then override them per weapon.
   */
  private void clusterbomb_init(int aSubmunition, int aSubmunitionCount, int aSprite)
  {
	ballisticshell_init(aSprite, 0, 0);
	submunitionType = aSubmunition;
	submunitionCount = aSubmunitionCount;
	delayFuse = RM.getValue(RES_WEAPONS, ID_CLUSTERBOMB, DEFAULT_DELAYFUSE);
	apexFuse = RM.getValue(RES_WEAPONS, ID_CLUSTERBOMB, DEFAULT_APEXFUSE) == 1;
	burstPowerX = RM.getValue(RES_WEAPONS, ID_CLUSTERBOMB, DEFAULT_BURSTPOWER_X);
	burstPowerY = RM.getValue(RES_WEAPONS, ID_CLUSTERBOMB, DEFAULT_BURSTPOWER_Y);
	mExplosionSound = RM.getValue(RES_WEAPONS, ID_CLUSTERBOMB, DEFAULT_EXPLOSIONSOUND);
  }

  private void clusterbomb_fire(int aX, int aY, int aAngle, int aPower)
  {
	weapon_fire(aX, aY, aAngle, aPower);
  }

  private void clusterbomb_explode()
  {
	if (!exploding)
	{
    if (mExplosionSound != -1)
		{
			Game.instance.sfxPlayLogicSound(mExplosionSound, 1);
		}

		exploding = true;

		// Spreads the bomblettes evenly across xBurstPower and gives each a random vertical kick
		// from yBurstPower. Both burst powers are divided by 4096 before being added to the
		// carrier's velocity.
		int xBurstPower = burstPowerX;
		int yBurstPower = burstPowerY;
		for (int i = 0; i < submunitionCount; i++)
		{
		  // The counter rises on every attempt, even once the cap is reached, so attempts beyond
		  // 250 spawn nothing.
		  if (Game.instance.gamestate_spawnedWeapons++ < MAX_SPAWNED_WEAPONS)
		  {
						Weapon clusterBomblette = weapons_createWeapon(submunitionType);
						// Starts each child one frame back along the carrier's path, so that it
						// does not begin inside whatever the carrier just struck.
						clusterBomblette.x = x - xv;
						clusterBomblette.y = y - yv;

						// Fraction of the way across the spread, from 0 to 1024; with 5 bomblettes
						// and burstPowerX 8192, i = 0, 2 and 4 give xvar -1, 0 and +1.
						int nc = (i << 10) / (submunitionCount - 1);

						int xvar, yvar;

						xvar = (nc * xBurstPower) >> 10;
						xvar -= xBurstPower >> 1;
						xvar = xvar / 4096;
						yvar = (GCanvas.getRandom(0, 1024) * yBurstPower) >> 10;
						yvar -= yBurstPower >> 1;
						yvar = yvar / 4096;


						clusterBomblette.xv = xv + xvar;
						clusterBomblette.yv = yv + yvar;

						clusterBomblette.source = source;

		    Game.instance.gamefield_addWeapon(clusterBomblette);
		  }
		}
		finished = true;
	}
  }

  /**
   * With an apex fuse, the bomb bursts once yv turns positive and duration reaches delayFuse; with
   * only a delay fuse, it bursts at delayFuse frames. Flight and impact handling continue below
   * either way.
   */
  private void clusterbomb_update()
  {
	if (apexFuse || delayFuse > 0)
	{
	  duration++;

	  if ((!apexFuse || yv > 0) && duration >= delayFuse)
	  {
        if (!finished) {
            clusterbomb_explode();
        }
	  }
	}

	ballisticshell_update();
  }

  private void roller_update()
  {
	ballisticshell_update();
  }

  /**
   * Ground bursts never use the timed fuses and default to a burst power of 30, which the factory
   * may replace.
   */
  private void groundburst_init(int aSubmunition, int aSubmunitionCount, int aSprite)
  {
	clusterbomb_init(aSubmunition, aSubmunitionCount, aSprite);
	apexFuse = false;
	delayFuse = 0;
	burstPower = 30;
  }

  /**
   * Fans the children around a full 360 split into equal steps, e.g. 90 apart for 4 children. With
   * zero burst power, every child inherits the parent's velocity instead.
   */
  private void groundburst_explode()
  {
	if (!exploding)
	{
		exploding = true;

		int burstAngle = 0;
		int inc = 360 / submunitionCount;
		for (int i = 0; i < submunitionCount; i++)
		{
		  if (Game.instance.gamestate_spawnedWeapons++ < MAX_SPAWNED_WEAPONS)
		  {
  			Weapon groundburstBomblette = weapons_createWeapon(submunitionType);
  			groundburstBomblette.x = x - xv;
  			groundburstBomblette.y = y - yv;

  			if (burstPower > 0)
  			{
  				groundburstBomblette.xv = GCanvas.mul(burstPower, Game.fastSin(burstAngle)) / 4096;
  				groundburstBomblette.yv = GCanvas.mul(burstPower, Game.fastCos(burstAngle)) / 4096;
  			}
  			else
  			{
  				groundburstBomblette.xv = xv;
  				groundburstBomblette.yv = yv;
  			}

  			groundburstBomblette.source = source;

  			Game.instance.gamefield_addWeapon(groundburstBomblette);

  			// The angle only advances for children that were actually spawned, so after the cap
  			// the remaining ones are skipped without leaving gaps in the fan.
  			burstAngle += inc;
		  }
		}
		finished = true;
	}
  }

  /**
   * Damages only tanks whose box contains the impact point. Damage grows with speed: the speed is
   * multiplied by 50 and by maxDamage as the mass, then divided by 1024, e.g. speed 5 and mass 40
   * give 9. The credit goes to the current player rather than to source.
   */
  private void kineticweapon_applyDamage()
  {
    for (int t = 0; t < Game.instance.gamefield_tanks.length; t++)
	{
	  Tank tank = null;
  	if ((tank = Game.instance.gamefield_tanks[t]) != null)
	  {
	    int left, right, top, bottom;

	    left = tank.x - tank.logicalWidth() / 2;
	    right = tank.x + tank.logicalWidth() / 2;
	    top = tank.y - tank.logicalHeight();
	    bottom = tank.y;
	    if
	    (
		    x >= left && x <= right &&
		    y >= top && y <= bottom
	    )
	    {
		    int speed = GCanvas.sqrt(GCanvas.sqr(xv) + GCanvas.sqr(yv));

		    speed *= 50;

		    int mass = maxDamage;
		    int damage = (speed * mass) >> 10; //n/1024

		    tank.applyDamage(damage, Game.instance.gamestate_currentPlayer());
      }
	  }
	}
  }

  /**
   * Stores the salvo pattern only; the munition row is created repeatedly in compound_update.
   */
  private void compound_init(int aMunition, int aGroups, int aShotsPerGroup, int aDelayBetweenGroups)
  {
	init(0);

	munition = aMunition;
	groups = aGroups;
	shotsPerGroup = aShotsPerGroup;
	delayBetweenGroups = aDelayBetweenGroups;
  }

  private void compound_fire(int aX, int aY, int aAngle, int aPower)
  {
	x = aX;
	y = aY;
	angle = aAngle;
	power = aPower;
  }

  /**
   * Fires a group on frames 0, d, 2d and so on, where d is delayBetweenGroups. Each shot leaves
   * the firing tank's barrel with angle and power jittered by up to half the variance either way,
   * and the launch sound plays once per group. source must be set before the first update.
   */
  private void compound_update()
  {
  	if ( ( this.frameCount++ % delayBetweenGroups ) == 0 )
	{
		for ( int i = 0 ; i < shotsPerGroup ; i++ )
		{
		  if (Game.instance.gamestate_spawnedWeapons++ < MAX_SPAWNED_WEAPONS)
		  {
          Weapon weapon = weapons_createWeapon( munition );
          Game.instance.gamefield_addWeapon( weapon );

          int randomAngle;
          int randomPower;

          randomAngle = angle + ((GCanvas.getRandom( 0, 1024 ) * angleVariance) >> 10) - (angleVariance/2);
          randomPower = power + ((GCanvas.getRandom( 0, 1024 ) * powerVariance) >> 10) - (powerVariance/2);

          weapon.fire( source.getBarrelX(), source.getBarrelY(), randomAngle, randomPower );
          weapon.source = source;

  				if (i == 0 && mLaunchSound != -1)
  				{
    				Game.instance.sfxPlayLogicSound(mLaunchSound, 0);
  				}
        }
      }
    }
  }

  /**
   * Ends after the last group; with 3 groups and d = 10, frameCount passes 20 after the third
   * salvo. It also ends as soon as the firing tank has no health left.
   */
  private boolean compound_isFinished()
  {
	if (source.health <= 0 || frameCount > ( groups - 1 )* delayBetweenGroups )
	{
		return true;
	}

	return false;
  }

  /**
   * Unlike a shell explosion, nothing is carved at the start, and the sky lance does not destroy
   * dirt when its blast ends.
   */
  private void skylance_explode()
  {
	if (!exploding)
	{
		exploding = true;
		if (mExplosionSound != -1)
		{
			Game.instance.sfxPlayLogicSound(mExplosionSound, 1);
		}
		currentRadius = blastRadius / 2;
	}
  }

  /**
   * Treats each tank as a vertical column, so only horizontal distance to its side lines matters.
   * For example, maxDamage 100, min 25, blastRadius 40, maxDamageRadius 20 and d = 30 gives 25 +
   * (75*512 >> 10) = 62.
   */
  private void skylance_applyDamage()
  {
	if (maxDamage > 0)
	{
		Tank[] tanks = Game.instance.gamefield_tanks;
		for (int t = 0; t < tanks.length; t++)
		{
			Tank tank = tanks[t];
			if (tank == null)
			{
				continue;
			}
			int left, right;

			left = tank.x - tank.logicalWidth() / 2;
			right = tank.x + tank.logicalWidth() / 2;
			int d;
			/*
			   If we are within the tank probably best to set the distance to 0
			   here.
			 */
			if (x >= left && x <= right)
			{
				d = 0;
			}
			else
			{
				d = Math.min(GCanvas.distanceFromLineToPoint(x, y, left, 0, left,
					1024), GCanvas.distanceFromLineToPoint(x, y, right, 0, right,
					1024));
			}

			if (d <= blastRadius)
			{
				int damage;
				if (d < maxDamageRadius)
				{
					damage = maxDamage;
				}
				else
				{
					damage = minDamage +
					(
					  (maxDamage - minDamage) *
					  (1024 - ((d - maxDamageRadius) << 10) / (blastRadius - maxDamageRadius)) >> 10
					);
				}
				tank.applyDamage(damage, source);
			}
		}
	}

	if (createDirt)
	{
		// A dirt-creating lance builds a wall twice the blast radius wide at the impact x.
		Game.instance.gamefield_dirtField.createWall(x, blastRadius * 2);
	}
  }

  /*
	Weapon Factory Function. A way to create a weapon object from the resource data.
   */
  public static Weapon weapons_createWeapon(int aID)
  {
	// The table is a flat int array; a row starts at aID times the table width, and each ID_
	// constant is a column offset within it.
	int i, o; //integer pointer, offset point
	int[] weapons = RM.getInts(RES_WEAPONS);
	o = aID * RM.getWidth(RES_WEAPONS);

	int sprID = weapons[o + ID_SPRITE];
	int damage = weapons[o + ID_DAMAGE];

	int blastRadius = weapons[o + ID_BLASTRADIUS];
	if (blastRadius != -1)
	{
		// The table stores the radius multiplied by 100; -1 is kept as is.
		blastRadius = blastRadius / 100;
	}

	int type = weapons[o + ID_TYPE];

	Weapon weapon = new Weapon(aID, type);

	switch (type)
	{
	  case WEAPONTYPE_BALLISTICSHELL:
	  {
		weapon.ballisticshell_init(sprID, damage, blastRadius);

        i = weapons[o + ID_DIRTCLODS];
        if (i != -1)
        {
            weapon.dirtClods = i;
        }

		i = weapons[o + ID_CREATEDIRT];
		if (i != -1)
		{
		  weapon.createDirt = i == 1;
		}
		break;
	  }
	  // Kinetic weapons use a fixed blast radius of 1024, since their damage depends on speed
	  // rather than distance.
	  case WEAPONTYPE_KINETICWEAPON:
	  {
		weapon.ballisticshell_init(sprID, damage, 1024);
		i = weapons[o + ID_DIRTCLODS];
		if (i != -1)
		{
		  weapon.dirtClods = i;
		}
		break;
	  }
	  case WEAPONTYPE_ROLLERWEAPON:
	  {
		weapon.ballisticshell_init(sprID, damage, blastRadius);
		i = weapons[o + ID_DIRTCLODS];
		if (i != -1)
		{
		  weapon.dirtClods = i;
		}
		i = weapons[o + ID_CREATEDIRT];
		if (i != -1)
		{
      weapon.createDirt = i == 1;
    }
		break;
	  }
	  case WEAPONTYPE_SKYLANCE:
	  {
		weapon.ballisticshell_init(sprID, damage, blastRadius);
		i = weapons[o + ID_CREATEDIRT];
		if (i != -1)
		{
		  weapon.createDirt = i == 1;
		}
		break;
	  }
	  // A rollerball row only provides the sprite; roller_explode copies damage, radius and dirt
	  // settings in from the parent.
	  case WEAPONTYPE_ROLLERBALL:
	  {
		weapon.ballisticshell_init(sprID, 1, 1);
		break;
	  }
	  case WEAPONTYPE_NUKE:
	  {
		weapon.nuke_init(sprID, damage, blastRadius);
		break;
	  }
	  case WEAPONTYPE_CLUSTERBOMB:
	  {

		int submunitionCount = weapons[o + ID_SUBMUNITION];

		weapon.clusterbomb_init
		(
		  weapons[o + ID_SUBMUNITIONTYPE],
		  submunitionCount,
		  sprID
    );

    i = weapons[o + ID_APEXFUSE];
		if (i != -1)
		{
		  weapon.apexFuse = i == 1;
		}

		i = weapons[o + ID_DELAYFUSE];
		if (i != -1)
		{
		  weapon.delayFuse = i;
		}

		i = weapons[o + ID_BURSTPOWER_X];
		if (i != -1)
		{
		  weapon.burstPowerX = i;
		}

		i = weapons[o + ID_BURSTPOWER_Y];
		if (i != -1)
		{
		  weapon.burstPowerY = i;
		}
		break;
	  }
	  case WEAPONTYPE_GROUNDBURST:
	  {
		weapon.groundburst_init(weapons[o + ID_SUBMUNITIONTYPE], weapons[o + ID_SUBMUNITION], sprID);
		i = weapons[o + ID_BURSTPOWER];
		if (i != -1)
		{
		  weapon.burstPower = i;
		}
		break;
	  }
	  case WEAPONTYPE_COMPOUND:
	  {
		weapon.compound_init(weapons[o + ID_MUNITION], weapons[o + ID_GROUPS],
			weapons[o + ID_SHOTSPERGROUP], weapons[o + ID_DELAYBETWEENGROUPS]);
		i = weapons[o + ID_ANGLEVARIANCE];
		if (i != -1)
		{
		  weapon.angleVariance = i;
		}

		i = weapons[o + ID_POWERVARIANCE];
		if (i != -1)
		{
		  weapon.powerVariance = i;
		}
		break;
	  }
	  // Types 11 and 12 take their sounds and clods straight from the row and then behave as
	  // ballistic shells.
	  case 11:
	  {
		weapon.ballisticshell_init(sprID, damage, blastRadius);
		weapon.dirtClods = weapons[o + ID_DIRTCLODS];
		weapon.mExplosionSound = weapons[o + ID_EXPLOSIONSOUND];
		weapon.mType = WEAPONTYPE_BALLISTICSHELL;
		break;
	  }
	  case 12:
	  {
		weapon.ballisticshell_init(sprID, damage, blastRadius);
		weapon.dirtClods = weapons[o + ID_DIRTCLODS];
		weapon.mExplosionSound = weapons[o + ID_EXPLOSIONSOUND];
		weapon.mLaunchSound = weapons[o + ID_LAUNCHSOUND];
		weapon.mType = WEAPONTYPE_BALLISTICSHELL;
		break;
	  }
	  // Unknown types become a 1024-damage, radius-10 ballistic shell, with clods taken from row
	  // 40.
	  default:
	  {
		weapon.ballisticshell_init(sprID, 1024, 10);
		{
		  weapon.mType = WEAPONTYPE_BALLISTICSHELL;
		  weapon.dirtClods = RM.getValue(RES_WEAPONS, 40, DEFAULT_DIRTCLODS);
		}
	  }
	}

	/*
	  Some state variables are universal, do these after the mType specific case
	  above.
	 */
	i = weapons[o + ID_DIRTCLODS];
	// These shared columns run after the switch, so a non-(-1) cell here overrides any value set
	// by the type-specific init.
	if (i != -1)
	{
	  weapon.dirtClods = i;
	}

	i = weapons[o + ID_LAUNCHSOUND];
	// A -1 launch sound falls back to the ballistic-shell default; a -1 explosion sound keeps
	// whatever the init routine set.
	weapon.mLaunchSound = i != -1 ? i: RM.getValue
	(
	  RES_WEAPONS,
	  ID_BALLISTICSHELL,
	  DEFAULT_LAUNCHSOUND
  );

	i = weapons[o + ID_EXPLOSIONSOUND];
	if (i != -1)
	{
	  weapon.mExplosionSound = i;
	}
	return weapon;
  }

  /**
   * Frees a puff slot by resetting its life to -1.
   */
  private void smoke_remove(int aIndex)
  {
  	smoke_puffs[aIndex * 4 + 0] = -1;	//.life
  }

  /**
   * The flash starts at 255 - 10*duration and rises 10 per frame, so for a 20-frame duration it
   * reaches 255 in 20 updates.
   */
  private static void whiteout_init(int aDuration)
  {
    whiteout_alpha = 255 - aDuration * 10;
		whiteout_holdFrames = aDuration;
		whiteout_enabled = true;
  }

  public static void whiteout_disable()
  {
    whiteout_enabled = false;
  }

  public static boolean whiteout_isEnabled()
  {
    return whiteout_enabled;
  }

  public static boolean whiteout_isFinished()
  {
    // Also counts as finished when disabled, so callers can test this without checking
    // whiteout_isEnabled first.
    if (!whiteout_enabled || (whiteout_alpha <= 0 && whiteout_holdFrames == 0))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public static void whiteout_update()
  {
    if (!whiteout_enabled)
    {
      return;
    }

  	// Each frame spent at 255 uses up one hold frame; after that, the alpha fades by 5 per frame
  	// down to 0.
  	if (whiteout_holdFrames > 0)
  	{
  		whiteout_alpha = Math.min(whiteout_alpha + 10, 255);
  		if (whiteout_alpha == 255)
  		{
  			whiteout_holdFrames--;
  		}
  	}
  	else
  	{
  		whiteout_alpha = Math.max(whiteout_alpha - 5, 0);
  	}
  }

  public static void whiteout_render(Graphics g)
  {
    if (!whiteout_enabled)
    {
      return;
    }

  	if (whiteout_holdFrames > 0)
  	{
  		// Fills the viewport with a gray whose three channels all equal the alpha; nothing is
  		// drawn during the fade phase.
  		g.setColor((whiteout_alpha << 16) | (whiteout_alpha << 8) | whiteout_alpha);
      Game game = Game.instance;
		  g.fillRect
		  (
		    game.viewportGetLeft(),
		    game.viewportGetTop(),
		    game.viewportGetWidth(),
		    game.viewportGetHeight()
      );
  	}
  }

  public static void dirtclods_render(Graphics g)
  {
  }
}
