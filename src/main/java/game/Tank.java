/*
 * Models one artillery tank: its position on the dirt field, hull and barrel sprites, health,
 * money, weapon inventory, CPU aiming and shopping, and its drawing. The Game singleton drives it:
 * init or titlescreentank_init first, then reset per round, update and render each frame, and
 * cpuMove or fireWithPower to shoot. applyDamage moves health, cash, kills and deaths between
 * tanks and starts the death explosion that isFinished later waits on. The weapon inventory is two
 * parallel arrays indexed by slot, shared by the firing, shop and selection methods.
 */
package game;

import game.dirtfield.DirtFieldBase;

import javax.microedition.lcdui.Graphics;

import telvavio.GCanvas;
import telvavio.RM;

final public class Tank
{
	/**
	 * Capacity of the two CPU angle buffers; cpuMove fills only the first 21 entries of
	 * cpumove_angles.
	 */
	static private final int NUM_CPUMOVE_ANGLES = 12 * 8;

	/**
	 * Checked by renderPostChrome to decide whether the health bar is drawn.
	 */
	public boolean healthVisible;

	/**
	 * Quote ranges set by initQuotes; each range's end equals the next range's start, and a start
	 * of -1 disables that kind of quote.
	 */
	private int shotQuotesStart;
	private int shotQuotesEnd;
	private int killQuotesStart;
	private int killQuotesEnd;
	private int deathQuotesStart;
	private int deathQuotesEnd;
	
	/**
	 * x and y are the tank's bottom-centre anchor in logical units; y grows downward, so a smaller
	 * y is higher on screen.
	 */
	public int x;
	public int y;
	/**
	 * Aim angle relative to the hull; setAngle adds the hull angle to get the barrel's absolute
	 * angle.
	 */
	public int angle;
	public int health;
	public int style;
	public int wins;
	public int kills;
	public int deaths;
	public int cash;
	/**
	 * Cleared at the start of every update call.
	 */
	public boolean hitThisFrame;
	/**
	 * Compared with CONTROLLER_CPU to pick CPU shopping and quote rules.
	 */
	public int controller;
	public GameSprite body = null;
	public GameSprite barrel = null;
	/**
	 * Weapon id per slot, with -1 marking a free slot; mWeaponCounts holds the ammo for the same
	 * slot, where -1 means unlimited because fireWithPower only decrements counts of 1 or more.
	 */
	public int[] mWeapons;
	public int[] mWeaponCounts;
	public int mColorMask;
	public String name;
	public int tankid = -1;
	/**
	 * Set after cpuMove fires, so that the next cpuMove call reports the turn as done.
	 */
	private boolean mCpuShot;
	
	/**
	 * Explosion created by explode; render, update and isFinished use it once health is zero or
	 * below.
	 */
	private Weapon death;
	/**
	 * Counts cpuMove calls for the title screen tank, which fires on every third one.
	 */
	private int mTitleScreenTankFrameCount;

	public boolean falling;
	
	/**
	 * Scratch buffers for cpuMove: subAngles collects and shuffles candidates, angles holds the
	 * final try order.
	 */
	private int[] cpumove_angles = new int[NUM_CPUMOVE_ANGLES];
	private int[] cpumove_subAngles = new int[NUM_CPUMOVE_ANGLES];
	
	/** The active weapon's array index in {@link #mWeaponCounts}. */
	private int selectedWeapon;
	/**
	 * Barrel pivot offset from the hull anchor, set by setStyle as a percentage of hull size; the
	 * X part is then forced to 0.
	 */
	private int barrelAnchorX;
	private int barrelAnchorY;
	
	/** Indicates if this instance is the title screen's tank. */
	private boolean mIsTitleScreenTank;
	
	public final int logicalWidth() { return body.logicalWidth; }
	public final int logicalHeight() { return body.logicalHeight; }
	
	/**
	 * Scans slots after pIndex and returns the first one holding a weapon id, or -1 if there is
	 * none; passing -1 starts at slot 0.
	 */
	public final int getNextWeapon(int pIndex)
	{
		for (int i = pIndex + 1; i < mWeapons.length; ++i)
		{
			if (mWeapons[i] >= 0)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Overwrites the count if the weapon is already held, else stores it in the first free slot.
	 */
	public final void setWeapon(int pWeapon, int pCount)
	{
		for (int i = 0; i < mWeapons.length; ++i)
		{
			if (mWeapons[i] == pWeapon)
			{
				mWeaponCounts[i] = pCount;
				return;
			}
		}
		int index = getFreeWeaponSlot();
		this.mWeapons[index] = pWeapon;
		this.mWeaponCounts[index] = pCount;
	}
	
	public final int getSelectedWeaponKey()
	{
		return mWeapons[ selectedWeapon ];
	}

	/**
	 * Returns 0 when the weapon is not held and -1 when it has unlimited ammo.
	 */
	public final int getWeaponAmmo(int weapon)
	{
		for (int i = 0; i < mWeapons.length; ++i)
		{
			if (mWeapons[i] == weapon)
			{
				return mWeaponCounts[i];
			}
		}
		return 0;
	}

	public final int getSelectedWeaponAmmo()
	{
		return mWeaponCounts[ selectedWeapon ];
	}
	
	/**
	 * Muzzle position: the pivot-to-muzzle length is projected with the barrel's absolute angle,
	 * where sine and cosine are scaled by 1024 and shifted back by 10 bits.
	 */
	public final int getBarrelX()
	{
		int angle = this.barrel.angle;
		int nearMuzzle = -Game.instance.gamefield_dirtField.dirtFieldToLogicalY(Game.instance.mSpriteRenderer.getRefY(this.barrel.id));
		return this.body.x + ((nearMuzzle + this.barrel.logicalHeight) * Game.fastSin(angle) >> 10);
	}

	/**
	 * Cosine is subtracted because y grows downward, so a barrel at angle 0 points up.
	 */
	public final int getBarrelY()
	{
		int angle = this.barrel.angle;
		int nearMuzzle = -Game.instance.gamefield_dirtField.dirtFieldToLogicalY(Game.instance.mSpriteRenderer.getRefY(this.barrel.id));
		return this.body.y - ((nearMuzzle + this.barrel.logicalHeight) * Game.fastCos(angle) >> 10);
	}
	
	/** The barrel has no horizontal offset from the hull. */
	static private int computedBarrelAnchorX()
	{
		return 0;
	}

	/**
	 * Rotates the pivot offset by the hull angle; with barrelAnchorX at 0 and a cosine factor of
	 * 1024 the result equals barrelAnchorY.
	 */
	private int computedBarrelAnchorY()
	{
		int angle = this.body.angle;
		return (Game.fastSin(angle) * barrelAnchorX + Game.fastCos(angle) * barrelAnchorY) >> 10;
	}
	
	/**
	 * The title screen tank ignores damage, and a tank already at zero health takes no more. The
	 * bounty is paid per point actually removed, so with 30 health and 50 damage the source earns
	 * 30 times rule 13. Self-damage and damage with no source pay nothing and count no kill.
	 */
	public final void applyDamage(int damage, Tank source)
	{
		if (mIsTitleScreenTank) return;
		if (this.health > 0)
		{
			if(source != this && source != null)
			{
				int bounty = Game.instance.getRuleValueInt(13);
				source.cash += Math.min(this.health, damage) * bounty;
			}
			this.health -= damage;
			if (this.health <= 0)
			{
				// explode must run here, because isFinished and render use the death explosion
				// once health is at or below zero.
				this.explode();
				++this.deaths;
				if(source != this && source != null)
				{
					++source.kills;
					source.cash += Game.instance.getRuleValueInt(12);
					if (source.killQuotesStart != -1)
					{
						if (!Game.quote_active())
						{
							source.say(GCanvas.getRandom(source.killQuotesStart, source.killQuotesEnd));
						}
					}
				}
			}
		}
	}

	/**
	 * Says a death quote with a 512-in-1024 chance, then spawns and detonates weapon 42 halfway up
	 * the hull.
	 */
	private void explode()
	{
		if (this.deathQuotesStart != -1)
		{
			if (GCanvas.getRandom(0, 1024) < 512)
			{
				say( GCanvas.getRandom(this.deathQuotesStart, this.deathQuotesEnd) );
			}
		}

		this.death = Weapon.weapons_createWeapon(42);
		this.death.x = this.x;
		this.death.y = this.y - this.body.logicalHeight / 2;
		this.death.explode();
	}

	public final boolean isFinished()
	{
		// The && short-circuits, so death is only read once health is zero or below, which is when
		// applyDamage has created it.
		if (this.health <= 0 && this.death.isFinished() && !Game.quote_active())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Cycles forward with wraparound, skipping slots whose count is 0; free slots also have a
	 * count of 0, and unlimited slots (-1) are kept. At least one slot must have a nonzero count
	 * for the loop to end.
	 */
	public final void nextWeapon()
	{
		do
		{
			++this.selectedWeapon;
			if (this.selectedWeapon >= mWeapons.length)
			{
				this.selectedWeapon = 0;
			}
		}
		while (mWeaponCounts[this.selectedWeapon] == 0);
	}

	/**
	 * Mirror of nextWeapon going backwards, with the same need for one nonzero slot.
	 */
	public final void previousWeapon()
	{
		do
		{
			--this.selectedWeapon;
			if (this.selectedWeapon < 0)
			{
				this.selectedWeapon = mWeapons.length - 1;
			}
		}
		while (mWeaponCounts[this.selectedWeapon] == 0);
	}

	/**
	 * Per-round reset: full health from rule 1, re-seated on the ground, and only the default
	 * weapon 41 refilled to rule 14.
	 */
	public final void reset()
	{
		this.health = Game.instance.getRuleValueInt(1);
		this.adjustHeightAndAngleForDirtField(Game.instance.gamefield_dirtField);
		
		// Restore the default ammo count.
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			if (this.mWeapons[i] == 41)
			{
				this.mWeaponCounts[i] = Game.instance.getRuleValueInt(14);
				break;
			}
		}
	}
	
	/**
	 * Empties every slot, then gives unlimited ammo (-1) for each weapon id from rule 16 to rule
	 * 17 whose price column (index 2 in table 67) is 0. After that comes weapon 41 with rule 14's
	 * count, when that count is positive.
	 */
	public final void resetWeapons()
	{
		for (int i = 0; i < this.mWeaponCounts.length; ++i)
		{
			this.mWeaponCounts[i] = 0;
			this.mWeapons[i] = -1;
		}
		
		// Add weapons that are marked as unlocked by default.
		final int priceIndex = 2;
		for (int i = Game.instance.getRuleValueInt(16); i <= Game.instance.getRuleValueInt(17); ++i)
		{
			if (RM.getValue(67, i, priceIndex) == 0)
			{
				// This weapon is unlocked by default, so add it to the tank's weapons list.
				int index = getFreeWeaponSlot();
				this.mWeapons[index] = i;
				this.mWeaponCounts[index] = (-1);
			}
		}
		
		// Now add the default ammo.
		int countAmmo = Game.instance.getRuleValueInt(14);
		if (countAmmo > 0)
		{
			int index = this.getFreeWeaponSlot();
			this.mWeapons[index] = 41;
			this.mWeaponCounts[index] = countAmmo;
		}
		
		// Selection resets to slot 0, which holds the first free weapon if any were added.
		this.selectedWeapon = 0;
	}

	private void say(int pQuoteIndex)
	{
		say(pQuoteIndex, "", "");
	}
	
	/**
	 * Skipped while another quote is active, and for CPU tanks unless rule 6 equals 1; only quotes
	 * with variable text are prepared with the inserts.
	 */
	private void say(int pQuoteIndex, String insert2, String insert1)
	{
		Game instance = Game.instance;
		if (Game.quote_active() == false && (this.controller != Tank.CONTROLLER_CPU || instance.getRuleValueInt(6) == 1))
		{
			if (RM.isVarText(pQuoteIndex) == true)
			{
				RM.prepareVarText(pQuoteIndex, insert1, insert2);
			}
		}
	}

	/**
	 * A used-up selected weapon has its slot marked free, so getFreeWeaponSlot can reuse it and
	 * getNumWeapons stops counting it.
	 */
	public final void activate()
	{
		int count = this.mWeaponCounts[this.selectedWeapon];
		if (count == 0)
		{
			// The weapon is used up, so free its slot.
			this.mWeapons[this.selectedWeapon] = -1;
		}
		
		if (this.selectedWeapon >= this.mWeapons.length)
		{
			this.selectedWeapon = 0;
		}
	}
	
	/**
	 * Does nothing when the slope angle is unchanged; otherwise it updates the hull, passes the
	 * angle to setAngle and moves the barrel pivot.
	 */
	private void setBodyAngle(int angle)
	{
		if (angle != this.body.angle)
		{
			this.body.angle = angle;
			this.setAngle(angle);
			this.barrel.x = this.x + Tank.computedBarrelAnchorX();
			this.barrel.y = this.y + this.computedBarrelAnchorY();
		}
	}

	public final void adjustHeightAndAngleForDirtField(DirtFieldBase dirtField)
	{
		setY(dirtField.getGroundLevel(this.x));
		setBodyAngle(dirtField.getAngle());
	}

	private void adjustHeightAndAngleForDirtField(int y, int angle)
	{
		setY(y);
		setBodyAngle(angle);
	}
	
	/**
	 * Moves by 102400 divided by screen width, so a 240-pixel screen gives 426 units per step.
	 * Each rejection path undoes the move and returns false: the left edge, ground more than 2048
	 * units higher than the tank, or overlap with a living tank.
	 */
	public final boolean driveLeft()
	{
		int speed = 102400 / GCanvas.getWidth();
		if ((this.x - speed) < 0)
		{
			return false;
		}
		
		setX(this.x - speed);
		
		DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		final int angle = dirtField.getAngle();
		final int groundLevel = dirtField.getGroundLevel(this.x);
		
		// y minus groundLevel above 2048 means the new ground is that much higher than the tank,
		// too steep to climb.
		if ((this.y - groundLevel) > 2048)
		{
			setX(this.x + speed);
			return false;
		}
		
		int[] bounds = new int[4];
		int[] otherBounds = new int[4];
		
		// The tank's own box is reshaped to sit on the new ground level before the overlap test;
		// dead tanks never block.
		getBounds(bounds);
		bounds[3] = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
		bounds[1] = groundLevel - this.body.logicalHeight;
		
		Tank[] players = Game.instance.gamestate_players;
		for (int i = 0, count = Game.count(players); i < count; ++i)
		{
			Tank player = players[i];
			if (player != this)
			{
				if (player.health <= 0)
				{
					continue;
				}
				player.getBounds(otherBounds);
				if (RM.intersects(bounds, otherBounds))
				{
					setX(this.x + speed);
					return false;
				}
			}
		}
		
		setY(groundLevel);
		
		setBodyAngle(angle);
		
		return true;
	}

	/**
	 * Mirror of driveLeft toward the right edge, limited by the dirt field width.
	 */
	public final boolean driveRight()
	{
		DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		int speed = 102400 / GCanvas.getWidth();
		if (this.x + speed > dirtField.mWidth)
		{
			return false;
		}
		
		setX(this.x + speed);
		
		final int angle = dirtField.getAngle();
		final int groundLevel = dirtField.getGroundLevel(this.x);
		
		if ((this.y - groundLevel) > 2048)
		{
			setX(this.x - speed);
			return false;
		}
		
		int[] bounds = new int[4];
		int[] otherBounds = new int[4];
		
		getBounds(bounds);
		bounds[3] = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
		bounds[1] = groundLevel - this.body.logicalHeight;
		
		Tank[] players = Game.instance.gamestate_players;
		for (int i = 0, count = Game.count(players); i < count; ++i)
		{
			Tank player = players[i];
			if (player != this)
			{
				if (player.health <= 0)
				{
					continue;
				}
				player.getBounds(otherBounds);
				if (RM.intersects(bounds, otherBounds))
				{
					setX(this.x - speed);
					return false;
				}
			}
		}
		
		setY(groundLevel);
		
		setBodyAngle(angle);
		
		return true;
	}

	/**
	 * Uses a two-call protocol: false means still working (field not ready, or a shot was just
	 * fired), true means the turn is done. The call after a shot, or any call with no target,
	 * returns true.
	 */
	public final boolean cpuMove()
	{
		// Normal tanks and the title screen tank use separate paths for movement.
		if (mIsTitleScreenTank) return titlescreentank_cpuMove();
		
		Game instance = Game.instance;
		if (instance.gamefield_isReady() == false) return false;
		
		if (mCpuShot)
		{
			mCpuShot = false;
			return true;
		}
		
		Tank target = selectTarget();
		if (target == null)
		{
			return true;
		}
		
		// Aim at a random point around the target; lower difficulty widens the spread.
		final int spread = (((3 - instance.gamestate_difficulty) << 10) / 3) * 100;
		final int aimX = target.x + (spread / 2 - (GCanvas.getRandom(0, 1024) * spread >> 10));
		
		int force = 0;
		boolean found = false;
		int i = 0;
		int j = 0;
		
		// Candidate angles: small ones first, then wider ones, shuffled within each group.
		for (int point = -30; point <= 30; point += 30)
		{
			this.cpumove_subAngles[i++] = point;
		}
		GCanvas.shuffle(this.cpumove_subAngles, i);
		for (int point = 0; point < 3; ++point)
		{
			this.cpumove_angles[j++] = this.cpumove_subAngles[point];
		}
		for (int point = -60; point <= -30; point += 30)
		{
			this.cpumove_subAngles[i++] = point;
		}
		for (int point = 30; point <= 60; point += 30)
		{
			this.cpumove_subAngles[i++] = point;
		}
		GCanvas.shuffle(this.cpumove_subAngles, i);
		for (int point = 0; point < 7; ++point)
		{
			this.cpumove_angles[j++] = this.cpumove_subAngles[point];
		}
		for (int point = -90; point <= -60; point += 30)
		{
			this.cpumove_subAngles[i++] = point;
		}
		for (int point = 60; point <= 90; point += 30)
		{
			this.cpumove_subAngles[i++] = point;
		}
		GCanvas.shuffle(this.cpumove_subAngles, i);
		for (int point = 0; point < 11; ++point)
		{
			this.cpumove_angles[j++] = this.cpumove_subAngles[point];
		}
		
		// Try each angle with increasing power until a shot lands near the aim point.
		for (int point = 0; point < j && !found; ++point)
		{
			// Subtracting the hull angle makes the barrel's absolute angle equal the candidate,
			// since setAngle adds body.angle back.
			this.setAngle(this.cpumove_angles[point] - this.body.angle);
			// Tries 20 powers from 0 in steps of 512000. If no shot lands within a third of the
			// target's width, the last angle is kept with force at 10240000.
			for (force = 0; force < 10240000; force += 512000)
			{
				if (Math.abs(this.simulateShotWithPower(force, target) - aimX) < target.body.logicalWidth / 3)
				{
					found = true;
					break;
				}
			}
		}
		
		// Picks at random until the weapon is not 41, so some other weapon must be held for this
		// to end.
		do
		{
			this.selectedWeapon = getRandomWeapon();
		}
		while (this.mWeapons[this.selectedWeapon] == 41);
		
		fireWithPower(force);
		mCpuShot = true;
		return false; // Completion is reported on the next call.
	}

	/**
	Counts and returns how many weapon slots of this tank are in use.
	@return the number of weapons this tank has, including those holding 0 ammo.
	*/
	public final int getNumWeapons()
	{
		int count = 0;
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			if (this.mWeapons[i] != -1)
			{
				++count;
			}
		}
		return count;
	}

	/**
	Return a random weapon choice by picking a random index out of all the tank's valid weapons.
	@return the randomly picked weapon index, as defined by {@link #selectedWeapon}.
	*/
	private int getRandomWeapon()
	{
		// Pick a random weapon.
		int remaining = GCanvas.getRandom(0, this.getNumWeapons());
		// Scan the weapons array and count the available weapons; stop when we've found our random weapon choice.
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			if (this.mWeapons[i] != -1)
			{
				// This weapon is available.
				if (remaining == 0)
				{
					// This is our choice.
					return i;
				}
				// Else, decrement the remaining count to bring us closer to our weapon choice.
				--remaining;
			}
		}
		
		// This code point should never be reached.
		return -1;
	}
	

	/**
	 * setStyle has to run before setAngle because setAngle reads body.angle. The weapon arrays
	 * hold 52 slots, are allocated on the first call and reused after that.
	 */
	public final void init()
	{
		this.controller = CONTROLLER_CPU;
		
		setStyle(GCanvas.getRandom(0, NUM_TANKSTYLES));
		this.health = Game.instance.getRuleValueInt(1);
		this.cash = Game.instance.getRuleValueInt(9);
		this.wins = 0;
		this.kills = 0;
		
		// Initialize the weapons list. This array is constructed only once, during initialization.
		final int MAX_WEAPONS = 52;
		if (this.mWeapons == null)
		{
			this.mWeapons = new int[ MAX_WEAPONS ];
		}
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			this.mWeapons[i] = -1;
		}
		if (this.mWeaponCounts == null)
		{
			this.mWeaponCounts = new int[ MAX_WEAPONS ];
		}

		resetWeapons();

		setAngle(90);
	}

	/**
	 * Styles 0 to 3 each pick a hull and barrel sprite pair and a pivot as a percentage of hull
	 * size; for style 0 with a 20-unit hull the Y offset is -14. Any other value keeps the
	 * previous sprites.
	 */
	public final void setStyle(int style)
	{
		this.style = style;

		switch (this.style)
		{
			case 0:
			{
				this.body = new GameSprite(0);
				this.barrel = new GameSprite(1);
				barrelAnchorX = (18 * this.body.logicalWidth / 100);
				barrelAnchorY = (-70 * this.body.logicalHeight / 100);
			}
			break;

			case 1:
			{
				this.body = new GameSprite(2);
				this.barrel = new GameSprite(3);
				barrelAnchorX = (12 * this.body.logicalWidth / 100);
				barrelAnchorY = (-80 * this.body.logicalHeight / 100);
			}
			break;

			case 2:
			{
				this.body = new GameSprite(4);
				this.barrel = new GameSprite(5);
				barrelAnchorX = (12 * this.body.logicalWidth / 100);
				barrelAnchorY = (-80 * this.body.logicalHeight / 100);
			}
			break;

			case 3:
			{
				this.body = new GameSprite(6);
				this.barrel = new GameSprite(7);
				barrelAnchorX = (12 * this.body.logicalWidth / 100);
				barrelAnchorY = (-80 * this.body.logicalHeight / 100);
			}
			break;
		}
		// The horizontal barrel offset is not used.
		barrelAnchorX = 0;
		this.body.x = this.x;
		this.body.y = this.y;
		barrel.x = this.x + Tank.computedBarrelAnchorX();
		barrel.y = this.y + computedBarrelAnchorY();
		
		setAngle(angle);
	}

	/**
	 * Keeps the hull and barrel sprites aligned with the tank's x.
	 */
	public final void setX(int x)
	{
		this.x = x;
		this.body.x = this.x;
		this.barrel.x =  this.x + Tank.computedBarrelAnchorX();
	}

	private void setY(int y)
	{
		this.y = y;
		this.body.y = this.y;
		barrel.y = this.y + Tank.computedBarrelAnchorX();
	}

	/**
	 * Stores the aim relative to the hull; the barrel sprite gets the sum, so aim 30 on a hull
	 * tilted 10 gives a barrel at 40.
	 */
	public final void setAngle(int angle)
	{
		this.angle = angle;
		this.barrel.angle = this.angle + this.body.angle;
	}

	/**
	Sets the text that represents the name of this tank.<br>
	Remember this is a resource string (ID) so it's expecting an integer.
	@param p_name the string resource number that represents the tank's name
	*/
	public final void setName(int p_name)
	{
		name = RM.t(p_name);
	}
	
	
	/**
	 * Quote ids come from table 69: column 0 plus 1 is the first shot quote, and columns 2 to 4
	 * hold the counts. With base 99 and counts 3, 2 and 4, the ranges are 100–103, 103–105 and
	 * 105–109. tankId -1 disables all quotes.
	 */
	public final void initQuotes(int tankId)
	{
		this.tankid = tankId;
		
		if(tankId==-1)
		{
			shotQuotesStart = killQuotesStart = deathQuotesStart = -1;
			shotQuotesEnd = killQuotesEnd = deathQuotesEnd = -1;
			return;
		}
		
		int shotQuotesQty = RM.getValue(69,tankId,2);
		int killQuotesQty = RM.getValue(69,tankId,3);
		int deathQuotesQty = RM.getValue(69,tankId,4);
		
		shotQuotesStart = 1 + RM.getValue(69,tankId,0);
		shotQuotesEnd	= shotQuotesStart + shotQuotesQty;
		
		killQuotesStart	= shotQuotesEnd;
		killQuotesEnd	= killQuotesStart + killQuotesQty;
		
		deathQuotesStart = killQuotesEnd;
		deathQuotesEnd	 = deathQuotesStart + deathQuotesQty;
	
	}

	/**
	 * Hit test against the hull's box around the bottom-centre anchor, with strict bounds on every
	 * side; dead tanks are never solid.
	 */
	public final boolean isSolid(int x, int y)
	{
		if (this.health <= 0)
		{
			return false;
		}
		int xOffset = this.body.logicalWidth >> 1;
		if (x > (this.x - xOffset) && x < (this.x + xOffset) && y > (this.y - this.body.logicalHeight) && y < this.y)
		{
			return true;
		}
		return false;
	}

	/**
	 * Bar length is 20 pixels scaled by the health fraction, so 50 of 100 draws 10 on a black
	 * 20-pixel backing. It sits 13 pixels above the tank, or 6 below when that would go above one
	 * font height from the top.
	 */
	private void renderHealth(Graphics g)
	{
		DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		
		int maxHealth = Game.instance.getRuleValueInt(1);
		int length = (20 * this.health) / maxHealth;
		
		final int screenX = dirtField.logicalToScreenX(this.x);
		final int healthBarWidth = 20;
		int screenY = dirtField.logicalToScreenY(this.y) - 13;
		if (screenY < GCanvas.getFontHeight(1))
		{
			screenY += 19;
		}

		g.setColor(0x000000);
		g.fillRect(screenX - (healthBarWidth / 2), screenY, healthBarWidth, 2);

		g.setColor(0xcc1919);
		g.fillRect(screenX - (healthBarWidth / 2), screenY, length, 2);
	}
	
	/**
	 * The label is centred 20 pixels above the anchor; when its top would fall within a font
	 * height of the screen top, it moves below the anchor instead.
	 */
	private void renderNameTag(final Graphics pGraphics)
	{
		final DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		int anchorX = dirtField.logicalToScreenX(this.x);
		final int anchorY = dirtField.logicalToScreenY(this.y);
		
		// Draw a name tag above the tank; below it when there is no room at the top.
		
		int margin = 1;
		final int textWidth = GCanvas.getStringWidth(this.name, 1);
		final int textHeight = GCanvas.getFontHeight(1);
		final int width = textWidth + (margin * 2);
		final int height = textHeight;
		int renderSubY;
		if ((anchorY - 20) < GCanvas.getFontHeight(1) + height / 2)
		{
			renderSubY = anchorY + (20 - (height / 2));
		}
		else
		{
			renderSubY = anchorY - 20;
		}
		
		final int color = 0xff003000;
		pGraphics.setColor(color);
		final int subX = anchorX - (textWidth >> 1) - margin;
		final int subY = renderSubY - (textHeight >> 1);
		pGraphics.fillRect(subX, subY, width, height);
		pGraphics.setColor(0xff008000);
		pGraphics.drawRect(subX, subY, width, height);
		GCanvas.drawString(pGraphics, 1, this.name, anchorX, renderSubY, Graphics.VCENTER | Graphics.HCENTER);
	}
	
	// Is it this tank's time to shoot?
	private boolean showActiveBadge()
	{
		if (Game.instance.mInputMode == 1 && Game.instance.gamelayer_acceptShots())
		{
			return false;
		}
		else if (mIsTitleScreenTank)
		{
			return false;
		}
		else if (Game.instance.gamestate_currentPlayer() != this)
		{
			return false;
		}
		return true;
	}

	/**
	 * The barrel is drawn first so the hull covers its base; a dead tank draws its explosion
	 * instead.
	 */
	public final void render(Graphics g)
	{
		if (this.health > 0)
		{
			this.barrel.x = this.body.x;
			this.barrel.y = this.body.y;
			this.barrel.render(mColorMask);
			
			this.body.render(mColorMask);
		}
		else
		{
			this.death.render(g);
		}
	}

	public final void renderPostChrome(Graphics g)
	{
		if (this.health > 0)
		{
			if (this.healthVisible)
			{
				this.renderHealth(g);
			}
			if (this.showActiveBadge())
			{
				renderNameTag(g);
			}
		}
	}

	/**
	 * A tank above the ground drops one dirt-field unit per call and does nothing else that frame.
	 * Within 3072/screen height units below the ground (9 at 320 pixels) it snaps to the surface.
	 * If rule 5 is 0 and the field is ready, it slides down slopes steeper than 60 degrees.
	 */
	public final void update()
	{
		DirtFieldBase dirtField = Game.instance.gamefield_dirtField;
		this.hitThisFrame = false;
		
		// Life status: alive
		if (this.health > 0)
		{
			int groundLevel = dirtField.getGroundLevel(this.x);
			int angle = dirtField.getAngle();
			
			if (this.y < groundLevel)
			{
				// Tank in air: drop by one dirt field unit.
				setY(this.y + dirtField.dirtFieldToLogicalY(1));
				return;
			}
			
			if ((this.y - groundLevel) < (3072 / GCanvas.getHeight()))
			{
				// Tank on ground
				this.adjustHeightAndAngleForDirtField(groundLevel, angle);
				if (Game.instance.getRuleValueInt(5) == 0 && dirtField.isReady())
				{
					// Slide down steep slopes.
					if (angle > 60)
					{
						this.driveRight();
					}
					else if (angle < -60)
					{
						this.driveLeft();
					}
				}
			}
			
			falling = false;
		}
		else
		{
			this.death.update();
		}	
	}

	/**
	 * Says a shot quote with a 256-in-1024 chance, then spawns the selected weapon at the muzzle
	 * using the barrel's absolute angle. Unlimited (-1) and empty counts are left unchanged.
	 */
	public final void fireWithPower(int force)
	{
		if (this.shotQuotesStart != -1)
		{
			if (GCanvas.getRandom(0, 1024) < 256)
			{
				say( GCanvas.getRandom(this.shotQuotesStart, this.shotQuotesEnd) );
			}
		}

		int barrelX = getBarrelX();
		int barrelY = getBarrelY();
		Game instance = Game.instance;
		++instance.gamestate_spawnedWeapons;
		int index = this.mWeapons[this.selectedWeapon];
		Weapon weapon = Weapon.weapons_createWeapon(index);
		weapon.source = this;
		Game.instance.gamefield_addWeapon(weapon);
		weapon.fire(barrelX, barrelY, this.barrel.angle, force);
			
		instance.sfxPlayLogicSound(weapon.mLaunchSound, 0);
		
		if (this.mWeaponCounts[this.selectedWeapon] >= 1)
		{
			--this.mWeaponCounts[this.selectedWeapon];
		}
	}

	/**
	 * Fills out with the hull box: left edge, top, width and height, with the anchor at bottom
	 * centre.
	 */
	private void getBounds(int[] out)
	{
		RM.setRect(out, this.x - (this.body.logicalWidth >> 1), this.y - this.body.logicalHeight,
				this.body.logicalWidth, this.body.logicalHeight);
	}

	/**
	 * Steps the shell with per-step gravity and wind from the muzzle, keeping it going while it
	 * rises or is still above the target's mid-height. The step is sin times force scaled by 1024
	 * then divided by 4096, so force 512000 at a sine of 1024 moves 125 per step. It returns the x
	 * where the shell comes down to that height, or -10240 if it never got above it.
	 */
	private int simulateShotWithPower(int force, Tank target)
	{
		int x = getBarrelX();
		int y = getBarrelY();
		int angle = this.barrel.angle;
		long velocityX = ((long) Game.fastSin(angle) * force >> 10) / 4096;
		long velocityY = (-(long) Game.fastCos(angle) * force >> 10) / 4096;
		long targetReferenceY = target.y - target.body.logicalHeight / 2;
		boolean no_target = true;
		
		// Follow the shell while it rises or is above the target's centre.
		while (velocityY < 0 || y < targetReferenceY)
		{
			x += velocityX;
			y += velocityY;
			if (y < targetReferenceY)
			{
				no_target = false;
			}
			velocityY += Game.instance.gamestate_gravity;
			velocityX += Game.instance.gamestate_wind;
		}

		if (no_target == false)
		{
			return x;
		}
		return -10 * 1024;
	}

	/**
	 * Returns null unless at least two tanks are alive; that also means at least one other tank is
	 * alive, so the random retry loop can end.
	 */
	private Tank selectTarget()
	{
		Tank[] players = Game.instance.gamefield_tanks;
		int count = Game.count(players);
		int alive = 0;
		for (int i = 0; i < count; ++i)
		{
			if (players[i].health > 0)
			{
				++alive;
			}
		}
		if (alive <= 1)
		{
			return null;
		}
		Tank t;
		do
		{
			t = players[GCanvas.getRandom(0, count)];
		}
		while (t == this || t.health <= 0);

		return t;
	}

	public final void setSelectedWeaponAmmo(int count)
	{
		this.mWeaponCounts[this.selectedWeapon] = count;
	}

	/**
	 * Returns the lowest free slot, or -1 when all 52 are used.
	 */
	private int getFreeWeaponSlot()
	{
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			if (this.mWeapons[i] == -1)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Charges the price and adds one round to an existing slot, or puts a count of 1 in a free
	 * slot; nothing happens without enough cash.
	 */
	public final void buy(int weapon)
	{
		int price = getWeaponPrice(weapon);
		if (this.cash >= price)
		{
			this.cash -= price;
			for (int i = 0; i < this.mWeapons.length; ++i)
			{
				if (this.mWeapons[i] == weapon)
				{
					++this.mWeaponCounts[i];
					return;
				}
			}
			int index = getFreeWeaponSlot();
			this.mWeapons[index] = weapon;
			this.mWeaponCounts[index] = 1;
		}
	}

	/**
	 * Refunds 768/1024 of the price, so a 400 weapon returns 300, and frees the slot when the last
	 * round goes. Unlimited or empty slots are not sold.
	 */
	public final void sell(int weapon)
	{
		for (int i = 0; i < this.mWeapons.length; ++i)
		{
			if (this.mWeapons[i] == weapon)
			{
				int count = this.mWeaponCounts[i];
				if (count >= 1)
				{
					this.cash += (getWeaponPrice(weapon) * 768) >> 10; // Sell the weapon at 75% of its buy price. (768 / 1024)
					if (count > 1)
					{
						--this.mWeaponCounts[i];
					}
					else
					{
						this.mWeaponCounts[i] = 0;
						this.mWeapons[i] = -1;
					}
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Each CPU tank keeps buying at random from the first five affordable priced weapons in id
	 * order until none fit its cash. Every purchase costs a positive price, so the loop ends.
	 */
	public static void shopCPU()
	{
		Tank[] players = Game.instance.gamestate_players;
		final int priceIndex = 2;
		for (int i = 0; i < players.length; ++i)
		{
			Tank t;
			// Only CPU-controlled tanks shop here.
			if ((t = players[i]) != null && t.controller == Tank.CONTROLLER_CPU)
			{
				int[] affordedWeapons = new int[ 5 ];
				while (true)
				{
					int affordableCount = 0;
					int firstIndex = Game.instance.getRuleValueInt(16);
					int lastIndex = Game.instance.getRuleValueInt(17);
					for (int j = firstIndex; j <= lastIndex; ++j)
					{
						// See if this weapon is affordable for the current tank (slot index). Also, if it's not free to purchase (does not have a price of 0).
						int price;
						if ((price = RM.getValue(67, j, priceIndex)) <= t.cash && price > 0)
						{
							affordedWeapons[ affordableCount ] = j;
							++affordableCount;
							if (affordableCount == affordedWeapons.length)
								break;
						}
					}
					
					if (affordableCount == 0)
					{
						break;
					}
					
					t.buy(affordedWeapons[ GCanvas.getRandom(0, affordableCount) ]);
				}
			}
		}
	}
	
	/** @return the weapon's price, or -1 for weapons that can't be bought */
	private static int getWeaponPrice(int weapon)
	{
		// Special exclusion cases.
		switch (weapon)
		{
			case 41: return -1;
			case 40: return -1;
			default: break;
		}
		
		// Otherwise, use the default case.
		final int priceIndex = 2;
		return RM.getValue(67, weapon, priceIndex);
	}

	public static final int CONTROLLER_CPU = 1;
	public static final int NUM_TANKSTYLES = 4;

	/**
	 * Starts from a normal init, then turns off quotes, uses a full colour mask, marks the title
	 * tank and selects weapon 43 with unlimited ammo in the first free slot.
	 */
	public final void titlescreentank_init()
	{
		this.init();
		this.initQuotes(-1);
		this.mColorMask = 0xffffffff;
		
		// Now overwrite stuff.
		mIsTitleScreenTank = true;
		
		int firstAvailableSlot = getFreeWeaponSlot();
		this.mWeapons[ firstAvailableSlot ] = 43;
		this.mWeaponCounts[ firstAvailableSlot ] = -1;
		this.selectedWeapon = firstAvailableSlot;
	}
	
	/**
	 * On every third call it fires at a random angle from -90 to 90 and a random force up to
	 * 10240000, then reports the move done.
	 */
	private boolean titlescreentank_cpuMove()
	{
		if (++mTitleScreenTankFrameCount >= 3)
		{
			this.setAngle( GCanvas.getRandom(-90, 90) );
			this.fireWithPower( GCanvas.getRandom(0, 10 * 1024 * 1000) );
			mTitleScreenTankFrameCount = 0;
			return true;
		}
		return false;
	}

}
