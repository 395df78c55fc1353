/*
 * Models one tank for a turn-based artillery game: its body and barrel sprites, health, cash,
 * score counters, a weapon inventory, and the quotes it speaks. The inventory is two parallel
 * 52-slot arrays: mWeapons holds weapon ids, with -1 marking a free slot, and mWeaponCounts holds
 * ammo, where -1 means unlimited and 0 means none. Most work goes through the shared Game.instance
 * singleton: the dirt field for ground height and slope, the tank lists, rule values, quotes and
 * spawned weapons. init() must run before the other methods, because it creates the sprites
 * through setStyle and allocates the weapon arrays. initQuotes then sets the quote ranges, and
 * reset() prepares each round. CPU turns run through cpuMove, which aims by simulating shots over
 * shuffled angle sets, and shopCPU, which spends a CPU tank's cash.
 */
package game;

import game.dirtfield.DirtFieldBase;

import javax.microedition.lcdui.Graphics;

import tinbrain.GCanvas;
import tinbrain.RM;

public final class Tank
{
    /**
     * The body sprite follows x and y. The barrel sprite's angle is the body's slope angle plus
     * the aim angle, as set in setAngle.
     */
    public GameSprite body = null;
    public GameSprite barrel = null;
    /**
     * Both anchors are set per style as percentages of the body size. setStyle then sets
     * barrelAnchorX back to 0, so only barrelAnchorY adds to the rotated offset in
     * computedBarrelAnchorY.
     */
    private int barrelAnchorX;
    private int barrelAnchorY;
    /**
     * Starts at rule 1. Any value at or below 0 means the tank is dead, and render, update and
     * isFinished then work on the death effect instead.
     */
    public int health;
    /**
     * This is a slot index into mWeapons and mWeaponCounts, not a weapon id.
     */
    private int selectedweapon;
    /**
     * Each start/end pair is an index range of quote strings filled by initQuotes. A start of -1
     * turns that kind of quote off.
     */
    private int shotquotestart;
    private int shotquoteend;
    private int killquotestart;
    private int killquoteend;
    private int deathquotestart;
    private int deathquoteend;
    
    /**
     * The aim angle relative to the body slope. The barrel's absolute angle is this value plus
     * body.angle.
     */
    public int angle;
    /**
     * x and y are the bottom centre of the body. getBounds and isSolid span x ± half the width and
     * y - height up to y, so smaller y is higher on screen.
     */
    public int x;
    public int y;
    public int style;
    public int cash;
    public String name;
    public int wins;
    public int kills;
    public int deaths;
    /**
     * update clears this at the start of every frame.
     */
    public boolean hitThisFrame;
    public boolean healthVisible;
    /**
     * explode() creates this effect. It is only read once health has reached 0 or below.
     */
    private Weapon death;
    
    /**
     * Set on the call of cpuMove that fires. The next ready call clears it and reports the turn as
     * done, so each CPU turn takes two calls.
     */
    private boolean mCpuShot;
    
    /**
     * Both arrays have 52 slots from init, and index i in one matches index i in the other.
     */
    public int[] mWeapons;
    public int[] mWeaponCounts;
    
    /**
     * A title-screen tank takes no damage, fires at random through titlescreentank_cpuMove, and
     * shows no name tag.
     */
    private boolean mIsTitleScreenTank;
    private int mTitleScreenTankFrameCount;
    
    public boolean falling;
    
    public int mColorMask;
    
    /**
     * 96 entries. cpuMove fills all of them: the three angle bands add 16, 32 and 48 entries,
     * because isub is never reset between bands.
     */
    private int[] cpumove_angles = new int[24 * 4];
    private int[] cpumove_subAngles = new int[24 * 4];
    
    /**
     * Returns the first slot after index that holds a weapon, or -1 if there is none. Passing -1
     * starts the search at slot 0.
     */
    public final int getNextWeapon(int index) 
    {
        for (int i = index + 1; i < mWeapons.length; i++)
        {
            if (mWeapons[i] >= 0)
                return i;
        }
        
        return -1;
    }

    /**
     * Overwrites the count when the id is already held. Otherwise it puts the id in the first free
     * slot.
     */
    public final void setWeapon(int id, int amount) 
    {
        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] == id)
            {
                mWeaponCounts[i] = amount;
                return;
            }
        }
        
        int i = getFreeWeaponSlot();
        
        mWeapons[i] = id;
        mWeaponCounts[i] = amount;
    }
    
    /**
     * This can be -1 once activate or sell has freed the selected slot.
     */
    public final int getSelectedWeaponKey()
    {
        return mWeapons[selectedweapon];
    }
    
    /**
     * Returns the ammo for a weapon id, with -1 meaning unlimited, or 0 when the tank does not
     * hold the id.
     */
    public final int getWeaponAmmo(int key)
    {
        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] == key) 
                return mWeaponCounts[i];
        }
        
        return 0;
    }
    
    /**
     * tankid stays -1 until initQuotes runs. The sprites and weapon arrays stay null until init
     * runs.
     */
    public Tank() 
    {
        tankid = -1;
    }
    
    public final int logicalWidth()
    {
        return body.logicalWidth;
    }
    
    public final int logicalHeight()
    {
        return body.logicalHeight;
    }
    
    /**
     * The barrel length is the barrel's logical height minus its sprite reference Y converted to
     * logical units. Scaling the length by the sine and shifting right by 10 treats fastSin as
     * scaled by 1024. For example, a length of 4096 and a sine of 512 put the tip 2048 units right
     * of body.x.
     */
    public final int getBarrelX() 
    {
        int localAngle = barrel.angle;
        int barrelLength = -Game.instance.gamefield_dirtField.dirtFieldToLogicalY(Game.instance.mSpriteRenderer.getRefY(barrel.id)) + barrel.logicalHeight;
        int x = (barrelLength * Game.fastSin(localAngle)) >> 10;
        return body.x + x;
    }
    
    /**
     * This is the vertical partner of getBarrelX. The cosine term is subtracted because smaller y
     * is higher, so an upright barrel puts its tip above body.y.
     */
    public final int getBarrelY()
    {
        int localAngle = barrel.angle;
        int barrelLength = -Game.instance.gamefield_dirtField.dirtFieldToLogicalY(Game.instance.mSpriteRenderer.getRefY(barrel.id)) + barrel.logicalHeight;
        int y = (barrelLength * Game.fastCos(localAngle)) >> 10;
        return body.y - y;
    }
    
    private static int computedBarrelAnchorX()
    {
        return 0;
    }
    
    /**
     * Rotates the anchor by the body's slope angle and keeps the y component. Because
     * barrelAnchorX is 0, the result is barrelAnchorY * cos >> 10. For example, an anchor of -8192
     * on flat ground, with cos 1024, gives -8192.
     */
    private int computedBarrelAnchorY() 
    {
        int localAngle = body.angle;
        int cos = Game.fastCos(localAngle);
        int sin = Game.fastSin(localAngle);
        int anchorY = (barrelAnchorX * sin + barrelAnchorY * cos) >> 10;
        return anchorY;
    }
    
    /**
     * Title-screen tanks and tanks already dead ignore damage. Health is not clamped, so it can go
     * below 0.
     */
    public final void applyDamage(int damage, Tank source) 
    {
        
        if (mIsTitleScreenTank)
            return;
        
        if (health > 0)
        {
            // Cash is paid only for damage the target could actually lose, so overkill earns
            // nothing. For example, health 30 and damage 50 pay the source 30 times rule 13.
            // Damage to itself, or with no source, pays nothing.
            if (source != this && source != null) 
            {
                int total = Math.min(health, damage);
                source.cash += total * Game.instance.getRuleValueInt(13);
            }
            
            health -= damage;
            if (health <= 0) 
            {
                explode();
                deaths++;
                
                // The killer gains a kill and the rule 12 bonus. It speaks a line from the dead
                // tank's kill-quote range, but only if no quote from the dead tank is showing.
                if (source != this && source != null) 
                {
                    source.kills++;
                    source.cash += Game.instance.getRuleValueInt(12);
                    if (killquotestart != -1) 
                    {
                        if (!Game.instance.quote_active(this)) 
                        {
                            source.say(GCanvas.getRandom(killquotestart, killquoteend));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * There is about a half chance of a death quote. Weapon 42 is then set off at the middle of
     * the body, and is kept in death so that update, render and isFinished can follow it.
     */
    private void explode()
    {
        if (deathquotestart != -1) 
        {
            if (GCanvas.getRandom(0, 1024) < 512)
            {
                say(GCanvas.getRandom(deathquotestart, deathquoteend));
            }
        }
        death = Weapon.weapons_createWeapon(42);
        death.x = x;
        death.y = y - (body.logicalHeight / 2);
        death.explode();
    }
    
    /**
     * A dead tank counts as finished only once both its death explosion and any quote it is
     * showing have ended.
     */
    public final boolean isFinished()
    {
        if (health <= 0) 
        {
            if (death.isFinished() && !Game.instance.quote_active(this)) 
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Moves forward with wraparound and skips slots whose count is 0. It stops on an unlimited
     * (-1) or positive slot. Free slots are skipped because resetWeapons and sell leave them at 0.
     */
    public final void nextWeapon() 
    {
        do
        {
            selectedweapon++;
            if (selectedweapon >= mWeapons.length)
            {
                selectedweapon = 0;
            }
        } while (mWeaponCounts[selectedweapon] == 0);
    }
    
    /**
     * This is the mirror of nextWeapon: it moves backward, wrapping from slot 0 to the last slot.
     */
    public final void previousWeapon()
    {
        do
        {
            selectedweapon--;
            if (selectedweapon < 0)
            {
                selectedweapon = mWeapons.length - 1;
            }
        } while (mWeaponCounts[selectedweapon] == 0);
    }
    
    /**
     * Runs once per round. It restores full health, clears the tank's quote and drops it onto the
     * ground. It then refills only the first slot holding weapon 41 to the rule 14 count, and adds
     * nothing if no slot holds 41.
     */
    public final void reset()
    {
        health = Game.instance.getRuleValueInt(1);
        Game.instance.quote_reset(this);
        
        adjustHeightAndAngleForDirtField(Game.instance.gamefield_dirtField);

        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] != 41)
                continue;
            
            mWeaponCounts[i] = Game.instance.getRuleValueInt(14);
            break;
        }
    }
    
    /**
     * Empties every slot. Each weapon id in the rule 16 to rule 17 range whose table-82 price is 0
     * is then added with unlimited ammo. For example, with a range of 0..5 where only ids 0 and 3
     * cost 0, slots 0 and 1 get ids 0 and 3 at -1, and slot 2 gets weapon 41 if rule 14 is
     * positive.
     */
    public final void resetWeapons()
    {
        for (int i = 0; i < mWeaponCounts.length; i++)
        {
            mWeaponCounts[i] = 0;
            mWeapons[i] = -1;
        }
        
        for (int i = Game.instance.getRuleValueInt(16); i <= Game.instance.getRuleValueInt(17); i++) 
        {
            int current = RM.getValue(82, i, 2);
            
            if (current != 0) 
                continue;
                
            int index = getFreeWeaponSlot();
            
            mWeapons[index] = i;
            mWeaponCounts[index] = -1;
        }
        
        int current = Game.instance.getRuleValueInt(14);
        if (current > 0) 
        {
            int index = getFreeWeaponSlot();
            
            mWeapons[index] = 41;
            mWeaponCounts[index] = current;
        }
        
        selectedweapon = 0;
    }
    
    private void say(int stringID) 
    {
        say(stringID, "", "");
    }
    
    /**
     * Nothing is added while this tank already has a quote showing. Tanks with controller 1 speak
     * only when rule 6 equals 1. The only caller passes empty strings.
     */
    private void say(int stringID, String string1, String string2)
    {
        Game game = Game.instance;
        if (!game.quote_active(this)) 
        {
            if (controller != 1 || game.getRuleValueInt(6) == 1) 
            {
                if (RM.isVarText(stringID)) 
                {
                    RM.prepareVarText(stringID, string2, string1);
                }
                game.quote_addQuote(stringID, x, y, this);
            }
        }
    }
    
    /**
     * Called after a shot. If the selected slot's ammo has reached 0, the slot is freed so
     * getNumWeapons and getRandomWeapon stop counting it.
     */
    public final void activate()
    {
        int ammo = mWeaponCounts[selectedweapon];
        if (ammo == 0)
            mWeapons[selectedweapon] = -1;
        
        if (selectedweapon >= mWeapons.length)
            selectedweapon = 0;
    }

    /**
     * Re-applying setAngle keeps the aim angle relative to the new slope, so the barrel tilts with
     * the body. Nothing happens when the angle is unchanged.
     */
    private void setBodyAngle(int newAngle) 
    {
        if (newAngle != body.angle)
        {
            body.angle = newAngle;
            setAngle(angle);
            
            barrel.x = x + computedBarrelAnchorX();
            barrel.y = y + computedBarrelAnchorY();
        }
    }
    
    /**
     * Snaps the tank to the ground height and slope under its current x.
     */
    public final void adjustHeightAndAngleForDirtField(DirtFieldBase field)
    {
        int newY = field.getGroundLevel(x);
        setY(newY);
        
        int newAngle = field.getAngle(x);
        setBodyAngle(newAngle);
    }
    
    /**
     * Does the same snap with ground values the caller already has, which update passes in.
     */
    private void adjustHeightAndAngleForDirtField(int y, int angle) 
    {
         setY(y);
         setBodyAngle(angle);
    }
    
    /**
     * Each call moves by 102400 divided by the screen width, for example 426 units on a
     * 240-pixel-wide screen. The move is applied first and then undone if a check fails. It
     * returns true only when the tank actually moved.
     */
    public final boolean driveLeft()
    {
        int logicalSpan = 100 * 1024;
        
        int step = logicalSpan / GCanvas.getWidth();
        int newX = x - step;
        if (newX >= 0)
        {
            setX(newX);
            
            DirtFieldBase dirtfield = Game.instance.gamefield_dirtField;
            
            int angle = dirtfield.getAngle(x);
            final int horizY = dirtfield.getGroundLevel(x);
            // Because smaller y is higher, a value above 2048 means the ground ahead rises more
            // than 2048 units above the tank, which is too steep to climb.
            int deltaY = y - horizY;
            
            int maxClimb = 2048; 
            if (deltaY > maxClimb)
            {
                setX(x + step);
                return false;
            }
            
            int[] playerbb = new int[4];
            int[] enemybb = new int[4];
            
            // The tank's own box is reshaped to half its height and placed on the new ground top
            // before it is tested against every other living tank. Dead tanks never block.
            getBounds(playerbb);
            
            int height = playerbb[3] - playerbb[1];
            
            int deltaHeight = height >> 1;
            playerbb[3] = playerbb[1] + deltaHeight;
            playerbb[1] = horizY - body.logicalHeight;
            
            final Tank[] players = Game.instance.gamestate_players;
            
            int length = Game.count(players);
            for (int i = 0; i < length; i++)
            {
                Tank currentPlayer = players[i];
                
                if (currentPlayer == this)
                    continue;
                
                if (currentPlayer.health <= 0)
                    continue;
                
                currentPlayer.getBounds(enemybb);
                
                if (RM.intersects(playerbb, enemybb))
                {
                    setX(x + step);
                    return false;
                }
            }
            
            setY(horizY);
            setBodyAngle(angle);
            
            return true;
        }
        
        return false;
    }

    /**
     * This mirrors driveLeft. The right edge is the dirt field's mWidth, and a failed check moves
     * the tank back by the step.
     */
    public final boolean driveRight() 
    {
        DirtFieldBase dirtfield = Game.instance.gamefield_dirtField;
        
        int logicalSpan = 100 * 1024;
        
        int step = logicalSpan / GCanvas.getWidth();
        
        int areaWidth = dirtfield.mWidth;
        int newX = x + step;
        
        if (newX <= areaWidth)
        {
            setX(newX);
            
            final int angle = dirtfield.getAngle(x);
            final int horizY = dirtfield.getGroundLevel(x);
            int deltaY = y - horizY;
            int maxClimb = 2048; 
            if (deltaY > maxClimb)
            {
                setX(x - step);
                return false;
            }
            
            int[] playerbb = new int[4];
            int[] enemybb = new int[4];
            
            getBounds(playerbb);
            
            int height = playerbb[3] - playerbb[1];
            
            int deltaHeight = height >> 1;
            playerbb[3] = playerbb[1] + deltaHeight;
            playerbb[1] = horizY - body.logicalHeight;
            
            final Tank[] players = Game.instance.gamestate_players;
            
            int length = Game.count(players);
            for (int i = 0; i < length; i++)
            {
                Tank currentPlayer = players[i];
                
                if (currentPlayer == this)
                    continue;
                
                if (currentPlayer.health <= 0)
                    continue;
                
                currentPlayer.getBounds(enemybb);
                
                if (RM.intersects(playerbb, enemybb))
                {
                    setX(x - step);
                    return false;
                }
            }
            
            setY(horizY);
            setBodyAngle(angle);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true when the CPU turn is over and false while it should be called again. While the
     * field is not ready it just waits. The first ready call aims and fires, and the next one ends
     * the turn. With no living target, the turn ends without a shot.
     */
    public final boolean cpuMove()
    {
        if (mIsTitleScreenTank)
        {
            return titlescreentank_cpuMove();
        }
        
        Game game = Game.instance;
        if (game.gamefield_isReady())
        {
            if (mCpuShot)
            {
                mCpuShot = false;
                return true;
            }
            else
            {
                Tank target = this.selectTarget();
                if (target == null) 
                {
                    return true;
                }
                else
                {
                    int best = 0;
                    int xtarget = target.x;
                    int deltax = xtarget;
                    
                    int maxPower = 10240000;
                    // Aim error shrinks as difficulty rises. dif = ((3 - difficulty) << 10) / 3,
                    // so difficulty 0 gives a spread of 102400, and the aim point moves by a
                    // random amount within about ±51200. Difficulty 3 gives a spread of 0, which
                    // means exact aim.
                    int dif = (3 - game.gamestate_difficulty) << 10;
                    dif /= 3;
                    
                    int totaldif = 100 * dif;
                    int halfDif = totaldif / 2;
                    int randomVal = GCanvas.getRandom(0, 1024);
                    deltax += halfDif - ((randomVal * totaldif) >> 10);
                    
                    int align = 0;
                    int isub = 0;
                    int jsub = 0;
                    
                    // Angles are tried near vertical first (-30..30), then in the middle band,
                    // then near horizontal. Each band is shuffled so that, within a band, the
                    // first working angle differs from turn to turn.
                    for (int a = -30; a <= 30; a += 4)
                    {
                        cpumove_subAngles[isub++] = a;
                    }
                    
                    GCanvas.shuffle(cpumove_subAngles);

                    for (int i = 0; i < isub; ++i)
                    {
                        cpumove_angles[jsub++] = cpumove_subAngles[i];
                    }

                    for (int a = -60; a <= -30; a += 4)
                    {
                        cpumove_subAngles[isub++] = a;
                    }
                    
                    for (int a = 30; a <= 60; a += 4)
                    {
                        cpumove_subAngles[isub++] = a;
                    }
                    
                    GCanvas.shuffle(cpumove_subAngles);

                    for (int i = 0; i < isub; ++i)
                    {
                        cpumove_angles[jsub++] = cpumove_subAngles[i];
                    }

                    for (int a = -90; a <= -60; a += 4)
                    {
                        cpumove_subAngles[isub++] = a;
                    }
                    
                    for (int a = 60; a <= 90; a += 4)
                    {
                        cpumove_subAngles[isub++] = a;
                    }
                    
                    GCanvas.shuffle(cpumove_subAngles);

                    for (int i = 0; i < isub; ++i)
                    {
                        cpumove_angles[jsub++] = cpumove_subAngles[i];
                    }

                    for(int ai = 0; ai < jsub && align == 0; ++ai )
                    {
                        int candidate = cpumove_angles[ai];
                        // Subtracting the body angle makes the barrel's absolute angle equal the
                        // candidate angle.
                        setAngle(candidate - body.angle);

                        int i = 0;
                        while(true)
                        {
                            // best is recorded before the limit check. When no power hits, best
                            // ends at maxPower, and the shot goes out at full power with the last
                            // angle tried.
                            best = i;
                            if(i < maxPower)
                            {
                                int landingX = this.simulateShotWithPower(i, target);
                                int miss = deltax - landingX;
                                // A shot counts as a hit when it lands within a third of the
                                // target's width of the aim point. For example, a width of 3072
                                // accepts misses under 1024.
                                if(Math.abs(miss) < target.body.logicalWidth / 3)
                                {
                                    align = 1;
                                    break;
                                }

                                // Power rises in steps of 102400, which gives 100 trials per angle
                                // below maxPower.
                                i += 100 * 1024;
                                continue;
                            }
                        
                            break;
                        }
                    }

                    // Picks random held slots until one is not weapon 41, so the CPU never fires
                    // that weapon.
                    do 
                    {
                        selectedweapon = getRandomWeapon();
                    } while (mWeapons[selectedweapon] == 41);

                    fireWithPower(best);
                    mCpuShot = true;
                }
                
                return false;
            }
        } 
        else 
        {
            return false;
        }
    }
    
    /**
     * Counts occupied slots. This includes slots whose ammo has reached 0 but that activate has
     * not yet freed.
     */
    public final int getNumWeapons()
    {
        int count = 0;
        
        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] != -1)
                count++;
        }
        
        return count;
    }
    
    /**
     * Walks the occupied slots and counts the random value down, returning the slot where it
     * reaches 0. For example, with occupied slots 2, 5 and 9 and a random value of 1, it returns
     * slot 5. It returns -1 only if the random value is not below the count.
     */
    private int getRandomWeapon()
    {
        int numWeapons = getNumWeapons();
        
        int random = GCanvas.getRandom(0, numWeapons);

        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] == -1)
                continue;
            
            if (random == 0) 
                return i;
            
            random--;
        }
        
        return -1;
    }
    
    /**
     * Gives the tank the default CPU controller (1), a random style, full health, the rule 9
     * starting cash and zeroed wins and kills. The weapon arrays are allocated once and then
     * reused on later calls. The aim is set to 90.
     */
    public final void init() 
    {
        controller = 1;
        setStyle(GCanvas.getRandom(0, 4));
        health = Game.instance.getRuleValueInt(1);
        cash = Game.instance.getRuleValueInt(9); // starting money
        wins = 0;
        kills = 0;

        if (mWeapons == null) mWeapons = new int[52];
        for (int i = 0; i < mWeapons.length; i++) mWeapons[i] = -1;
        if (mWeaponCounts == null) mWeaponCounts = new int[52];
        
        resetWeapons();
        setAngle(90);
    }
    
    /**
     * Each style creates new sprites from an image pair (0/1, 2/3, 4/5 or 6/7). The sprites are
     * then placed at the current x and y, and the aim is re-applied so the barrel angle includes
     * the body slope.
     */
    public final void setStyle(int teamid)
    {
        style = teamid;
        switch(style)
        {
            default: break;
            case 0:
                body = new GameSprite(0);
                barrel = new GameSprite(1);
                barrelAnchorX = 18 * body.logicalWidth / 100;
                barrelAnchorY = -70 * body.logicalHeight / 100;
                break;
            case 1:
                body = new GameSprite(2);
                barrel = new GameSprite(3);
                barrelAnchorX = 12 * body.logicalWidth / 100;
                barrelAnchorY = -80 * body.logicalHeight / 100;
                break;
            case 2:
                body = new GameSprite(4);
                barrel = new GameSprite(5);
                barrelAnchorX = 12 * body.logicalWidth / 100;
                barrelAnchorY = -80 * body.logicalHeight / 100;
                break;
            case 3:
                body = new GameSprite(6);
                barrel = new GameSprite(7);
                barrelAnchorX = 12 * body.logicalWidth / 100;
                barrelAnchorY = -80 * body.logicalHeight / 100;
        }
        
        barrelAnchorX = 0;
        body.x = x;
        body.y = y;
        barrel.x = x + computedBarrelAnchorX();
        barrel.y = y + computedBarrelAnchorY();
        setAngle(angle);
    }
    
    /**
     * Keeps the body and barrel sprites in step with x.
     */
    public final void setX(int newX) 
    {
        x = newX;
        body.x = newX;
        
        int offset = computedBarrelAnchorX();
        barrel.x = newX + offset;
    }
    
    private void setY(int newY)
    {
        y = newY;
        body.y = newY;
        
        int offset = computedBarrelAnchorX();
        barrel.y = newY + offset;
    }
    
    /**
     * Stores the aim relative to the body. For example, a body slope of 10 and a new angle of 45
     * give a barrel angle of 55.
     */
    public final void setAngle(int newAngle)
    {
        angle = newAngle;
        barrel.angle = newAngle + body.angle;
    }
    
    public final void setName(int index)
    {
        name = RM.t(index);
    }
    
    public int tankid;
    public int controller;
    
    /**
     * Row id of table 84 gives a base index in column 0 and the counts of shot, kill and death
     * quotes in columns 2, 3 and 4. The three ranges follow one another from base + 1. For
     * example, base 100 with counts 3, 2 and 4 gives shot 101..104, kill 104..106 and death
     * 106..110, where each end equals the next start. An id of -1 turns all three off.
     */
    public final void initQuotes(int id) 
    {
        tankid = id;
        if (id == -1) 
        {
            deathquoteend = -1;
            deathquotestart = -1;

            killquoteend = -1;
            killquotestart = -1;

            shotquoteend = -1;
            shotquotestart = -1;
        } 
        else 
        {
            int shot = RM.getValue(84, id, 2);
            int kill = RM.getValue(84, id, 3);
            int death = RM.getValue(84, id, 4);
            shotquotestart = RM.getValue(84, id, 0) + 1;
            shotquoteend = shotquotestart + shot;
            killquotestart = shotquoteend;
            killquoteend = killquotestart + kill;
            deathquotestart = killquoteend;
            deathquoteend = deathquotestart + death;

        }
    }
    
    /**
     * Tests whether a point lies strictly inside the body rectangle. Dead tanks are never solid.
     */
    public final boolean isSolid(int x, int y) 
    {
        if (health > 0) 
        {
            int halfWidth = body.logicalWidth >> 1;
            
            if (x > (this.x - halfWidth) 
                && x < this.x + halfWidth 
                && y > this.y - body.logicalHeight 
                && y < this.y)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Draws a 20-pixel bar scaled to health over the rule 1 maximum. For example, 50 of 100 fills
     * 10 red pixels over a black background. The bar sits 20 pixels above the tank's screen point,
     * and moves 30 pixels down when that would put it within a font height of the top.
     */
    private void renderHealth(Graphics g) 
    {
        DirtFieldBase field = Game.instance.gamefield_dirtField;
        int health = 20 * this.health / Game.instance.getRuleValueInt(1);
        int sx = field.logicalToScreenX(x);
        int sy = field.logicalToScreenY(y) - 20;
        
        if (sy < GCanvas.getFontHeight(1))
            sy += 30;
        
        g.setColor(0x000000);
        
        int halfWidth = 10;
        
        g.fillRect(sx - halfWidth, sy, 20, 2);
        g.setColor(0xCC1919);
        g.fillRect(sx - halfWidth, sy, health, 2);
    }
    
    /**
     * The tag is centred 35 pixels above the tank, or moved below that when it would come within
     * half the tag height plus a font height of the screen top. The box is the text width plus 6
     * by the font height plus 4. It is filled from image 35 using corner coordinates, while
     * drawRect takes a width and height.
     */
    private void renderNameTag(Graphics g)
    {
        DirtFieldBase field = Game.instance.gamefield_dirtField;
        int sx = field.logicalToScreenX(x);
        int sy = field.logicalToScreenY(y);
        
        int width = GCanvas.getStringWidth(name, 1);
        int height = GCanvas.getFontHeight(1);
        int width2 = width + 6;
        int height2 = height + 4;
        int halfHeight = height2 / 2;
        int tagDistance = 35;
        int halfFontHeight = height >> 1;
        
        int finalY;
        
        if (sy - tagDistance < halfHeight + GCanvas.getFontHeight(1)) 
        {
            finalY = sy + (tagDistance - halfHeight);
        } 
        else 
        {
            finalY = sy - tagDistance;
        }
        
        // MIDP setColor uses only the low 24 bits, so the top byte here has no effect.
        g.setColor(0xFF003000);
        
        int adjustedX = sx - (width >> 1) - 3;
        int adjustY = finalY - halfFontHeight - 2;
        int adjust2X = adjustedX + width2;
        int adjust2Y = adjustY + height2;
        
        GCanvas.fillRectWithImage(g, 35, adjustedX, adjustY, adjust2X, adjust2Y);
        
        g.setColor(0xFF008000);
        g.drawRect(adjustedX, adjustY, width2, height2);
        
        GCanvas.drawString(g, 1, name, sx, finalY, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    private boolean showActiveBadge() 
    {
        return !mIsTitleScreenTank && Game.instance.gamestate_currentPlayer() == this;
    }
    
    /**
     * The barrel is drawn first so the body covers its base. Both are tinted with mColorMask.
     */
    public final void render(Graphics g) 
    {
        if (health > 0) 
        {
            barrel.x = body.x;
            barrel.y = body.y;
            barrel.render(mColorMask);
            body.render(mColorMask);
        } 
        else 
        {
            death.render(g);
        }
    }
    
    /**
     * Draws the overlays that go above the main scene, and only for a living tank: the health bar
     * when enabled, and the name tag on the current player's turn.
     */
    public final void renderPostChrome(Graphics g) 
    {
        if (health > 0) 
        {
            if (healthVisible) 
            {
                renderHealth(g);
            }
            
            if (showActiveBadge()) 
            {
                renderNameTag(g);
            }
        }
    }
    
    /**
     * Runs once per frame. A tank above the ground falls one dirt-field unit per frame. A tank at
     * or just below the ground snaps to its height and slope when within 3 * 1024 / screen height,
     * for example 9 units on a 320-pixel-high screen. Dead tanks only advance their death effect.
     */
    public final void update() 
    {
        DirtFieldBase field = Game.instance.gamefield_dirtField;
        hitThisFrame = false;
        
        if (health > 0) 
        {
            int fieldY = field.getGroundLevel(x);
            int fieldAngle = field.getAngle(x);
            
            if (y < fieldY) 
            {
                int easeY = y + field.dirtFieldToLogicalY(1);
                setY(easeY);
            } 
            else 
            {
                int disY = y - fieldY;
                int snapDistance = 3 * 1024;
                snapDistance /= GCanvas.getHeight();
                
                if (disY < snapDistance) 
                {
                    adjustHeightAndAngleForDirtField(fieldY, fieldAngle);
                }
                falling = false;
            }
        } 
        else 
        {
            death.update();
        }
    }
    
    /**
     * There is about a one-in-four chance of a shot quote. The weapon is spawned at the barrel tip
     * and fired with the barrel's absolute angle. Only counts of 1 or more are decreased, so
     * unlimited (-1) ammo stays -1. Freeing an emptied slot is left to activate.
     */
    public final void fireWithPower(int power)
    {
        if (shotquotestart != -1 && GCanvas.getRandom(0, 1024) < 256) 
        {
            say(GCanvas.getRandom(shotquotestart, shotquoteend));
        }
        
        int weaponX = getBarrelX();
        int weaponY = getBarrelY();
        
        Game game = Game.instance;
        game.gamestate_spawnedWeapons++;
        
        int weaponID = mWeapons[selectedweapon];
        
        Weapon current = Weapon.weapons_createWeapon(weaponID);
        current.source = this;
        game.gamefield_addWeapon(current);
        current.fire(weaponX, weaponY, barrel.angle, power);
        game.sfxPlayLogicSound(current.mLaunchSound, 0);
        
        int modAmmo = mWeaponCounts[selectedweapon];
        
        if (modAmmo >= 1)
            mWeaponCounts[selectedweapon]--;
    }

    /**
     * Writes the body rectangle from its top-left corner, width and height.
     */
    private void getBounds(int[] out) 
    {
        int halfWidth = body.logicalWidth >> 1;
        RM.setRect(out, x - halfWidth, y - body.logicalHeight, body.logicalWidth, body.logicalHeight);
    }
    
    /**
     * Steps a shot the same way for each power value: the starting velocity is the sine or cosine
     * times power, shifted right by 10 and divided by 4096. The products use long because full
     * power, 10240000, times 1024 overflows an int. For example, power 1024000 with a sine of 1024
     * gives 250 units per step. Each step adds the velocity, then wind and gravity.
     */
    private int simulateShotWithPower(int power, Tank target) 
    {
        int weX = getBarrelX();
        int weY = getBarrelY();
        
        int angle = barrel.angle;
        long deltaX = ((long) Game.fastSin(angle) * power) >> 10;
        deltaX /= 4096;
        long deltaY = (-(long) Game.fastCos(angle) * power) >> 10;
        deltaY /= 4096L;
        long targetCenterY = target.y - (target.body.logicalHeight / 2);
        boolean reachedHeight = false;
        
        // follow the shot while it rises or is still above the target's center
        while (deltaY < 0L || weY < targetCenterY) 
        {
            weX = (int) (weX + deltaX);
            weY = (int) (weY + deltaY);
            
            if (weY < targetCenterY) 
            {
                reachedHeight = true;
            }
            
            deltaX += Game.instance.gamestate_wind;
            deltaY += Game.instance.gamestate_gravity;
        }

        // Returns the x where the falling shot comes back down to the target's centre height. A
        // shot that never got above that height returns -10240, which cpuMove treats as a miss.
        if (reachedHeight)
            return weX;
        
        return -10240;
    }
    
    /**
     * Counts living tanks in gamefield_tanks and returns null when at most one is alive. Otherwise
     * it draws random entries until one is alive and not this tank, so the loop always ends.
     */
    private Tank selectTarget()
    {
        final Tank[] players = Game.instance.gamefield_tanks;
        final int length = Game.count(players);
        
        int livingCount = 0;
        for (int i = 0; i < length; i++) 
        {
            if (players[i].health > 0) 
            {
                livingCount++;
            }
        }
        
        if(livingCount <= 1)
        {
            return null;
        }
        else
        {
            Tank target;
            
            do
            {
                target = players[GCanvas.getRandom(0, length)];
            } while (target == this || target.health <= 0);
            
            return target;
        }
    }

    public final int getSelectedWeaponAmmo()
    {
        return mWeaponCounts[selectedweapon];
    }

    public final void setSelectedWeaponAmmo(int n)
    {
        mWeaponCounts[selectedweapon] = n;
    }

    /**
     * Returns the first slot whose id is -1, or -1 when all 52 are taken.
     */
    private int getFreeWeaponSlot()
    {
        for (int i = 0; i < mWeapons.length; i++)
        {
            if (mWeapons[i] == -1) 
                return i;
        }
        
        return -1;
    }

    /**
     * Buying with too little cash does nothing. A weapon already held gains one unit; otherwise it
     * goes into the first free slot with a count of 1.
     */
    public final void buy(int key) 
    {        
        int price = getWeaponPrice(key);
        
        if (cash >= price) 
        {
            cash -= price;
            
            for (int i = 0; i < mWeapons.length; i++) 
            {
                if (mWeapons[i] == key) 
                {
                    mWeaponCounts[i]++;
                    return;
                }
            }
            
            int index = getFreeWeaponSlot();
            
            mWeapons[index] = key;
            mWeaponCounts[index] = 1;
        }
    }

    /**
     * Refunds 768/1024 of the price, that is 75%, so a price of 200 gives 150. Selling the last
     * unit frees the slot. Slots with 0 or unlimited ammo sell nothing.
     */
    public final void sell(int key) 
    {
        for (int i = 0; i < mWeapons.length; i++) 
        {
            if (mWeapons[i] != key)
                continue;

            int ammo = mWeaponCounts[i];
            
            if (ammo < 1)
                return;
            
            int price = getWeaponPrice(key);
            
            int refundRate = 3 * 256;

            cash += (price * refundRate) >> 10;
            
            if (ammo > 1) mWeaponCounts[i]--;
            else 
            {
                mWeaponCounts[i] = 0;
                mWeapons[i] = -1;
            }
            
            return;
        }
    }
    
    /**
     * For each tank with controller 1, takes up to the first five affordable weapons with a
     * positive price, in id order, and buys one at random. This repeats until none is affordable.
     * Each purchase lowers cash by a positive price, so the loop ends.
     */
    public static void shopCPU()
    {
        Tank[] tanks = Game.instance.gamestate_players;
        for (int i = 0; i < tanks.length; i++) 
        {
            Tank cpu = tanks[i];
            if (cpu == null || cpu.controller != 1) 
            {
                continue;
            }
            
            int[] candidates = new int[5];
            
            while (true) 
            {
                int pos = 0;
                int firstWeapon = Game.instance.getRuleValueInt(16);
                int lastWeapon = Game.instance.getRuleValueInt(17);
                
                for (int j = firstWeapon; j <= lastWeapon; j++) 
                {
                    int current = RM.getValue(82, j, 2);
                    if (current > cpu.cash 
                            || current <= 0) 
                    {
                        continue;
                    }
                    candidates[pos++] = j;

                    if (pos == candidates.length) 
                    {
                        break;
                    }
                }
                
                if (pos == 0) 
                {
                    break;
                }
                
                int choice = candidates[GCanvas.getRandom(0, pos)];
                cpu.buy(choice);
            }
        }
    }

    /**
     * Weapons 41 and 40 return -1. Every other id uses the price column of table 82.
     */
    private static int getWeaponPrice(int key)
    {
        if (key == 41)
            return -1;
        
        if (key == 40)
            return -1;
        
        return RM.getValue(82, key, 2);
    }

    /**
     * Builds a demo tank with no quotes and a color mask of -1. It holds weapon 43 with unlimited
     * ammo in a free slot and selects that slot.
     */
    public final void titlescreentank_init()
    {
        init();
        initQuotes(-1);
        mColorMask = -1;
        mIsTitleScreenTank = true;
        int index = getFreeWeaponSlot();
        mWeapons[index] = 43;
        mWeaponCounts[index] = -1;
        selectedweapon = index;
    }

    private boolean titlescreentank_cpuMove() 
    {
        // Fires on every third call, with a random aim in -90..90 and a random power up to full.
        // It returns true only on the calls that fire.
        if (++mTitleScreenTankFrameCount >= 3) 
        {
            setAngle(GCanvas.getRandom(-90, 90));
            fireWithPower(GCanvas.getRandom(0, 10240000));
            mTitleScreenTankFrameCount = 0;
            return true;
        }
        return false;
    }

}
