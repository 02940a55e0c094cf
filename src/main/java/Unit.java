/*
 * Models one grid-walking actor on an isometric board: its cell, smooth motion within a cell,
 * facing and heading, energy, ammo and AI. The owning GameCanvas calls tick each frame. tick runs
 * moveStep for pixel motion; for active units it then runs checkPlayerNear, rotateHead, think,
 * handleTurns and followRoute, while paint draws the sprite and overlays. Movement passes through
 * a small circular queue of packed direction/count bytes: followRoute, moveTowardGoal and
 * stepToward fill it, think drains it one cell at a time into tryMove, and moveStep finishes each
 * cell with placeAt. Board occupancy is shared with other units through world.board, so tryMove
 * marks the target cell before walking and placeAt releases the old one.
 */
import javax.microedition.lcdui.Graphics;

public class Unit
{

    /**
     * The arrays are allocated once here and reused as scratch buffers. setSpeed(1) must run last,
     * after maxSpeed is 3, so speed becomes 1 with stepSize 2 and stepsPerCell 5.
     */
    public Unit(GameCanvas world, Sprite sprite)
    {
        active = true;
        forward = true;
        phase = true;
        waiting = false;
        chasing = false;
        target = null;
        cell = new byte[2];
        nextCell = new byte[2];
        moveDir = -1;
        pendingDir = -1;
        bufferedDir = -1;
        moveQueue = new byte[7];
        queueTail = 0;
        queueHead = 0;
        route = -99;
        speed = 1;
        energy = 100;
        maxSpeed = 3;
        prevRoute = -99;
        prevPath = -99;
        turnLimit = 5;
        maxTurns = -1;
        ammo = 15;
        maxAmmo = 15;
        deadline = -1L;
        scratchCell = new int[2];
        savedCell = new byte[2];
        tmpCell = new byte[2];
        goalCell = new byte[2];
        screenPos = new int[2];
        headPos = new int[2];
        homeCellPos = new int[2];
        targetCell = new byte[2];
        arrowVec = new int[2];
        tmpPos = new int[2];
        spareVec = new int[2];
        spareBuf = new int[2];
        this.sprite = sprite;
        this.world = world;
        setSpeed(1);
    }

    /**
     * Per-frame status check that runs outside tick. A route of -1, which is the value reset
     * leaves, drops any queued moves. An active unit with no energy is forced onto its last faint
     * frame. When world.chaseFollows is set, an active unit starts chasing world.playerActor and
     * clears the flag, so later units in the same pass do not react.
     */
    public void step()
    {
        if(route == -1)
            clearQueue();
        fainted = energy <= 0;
        if(fainted && active)
        {
            showAnimation(facing + 8);
            sprite.setFrame(sprite.getFrameCount() - 1);
        }
        if(active && world.chaseFollows)
        {
            chasing = true;
            target = world.playerActor;
            world.chaseFollows = false;
        }
    }

    /**
     * Occupancy is released before the coordinates become -1; in the other order setOccupied would
     * be handed -1 and the old cells would never be released.
     */
    public void reset()
    {
        world.board.setOccupied(cell[0], cell[1], false);
        world.board.setOccupied(nextCell[0], nextCell[1], false);
        cell[0] = -1;
        cell[1] = -1;
        nextCell[0] = -1;
        nextCell[1] = -1;
        moveDir = -1;
        pendingDir = -1;
        stepCount = 0;
        route = -1;
        pathIndex = 0;
        mapRow = 0;
        moving = false;
        fainted = false;
        hurting = false;
        paused = false;
        forward = true;
        scripted = false;
        phase = true;
        chasing = false;
        target = null;
    }

    /**
     * route and index are stored as bytes, so they must fit in -128..127. mapRow is the board row
     * holding this route's waypoint pairs, and moveAhead at once queues the leg to the waypoint
     * after index.
     */
    public void startRoute(int route, int index, boolean dirForward)
    {
        this.route = (byte)route;
        pathIndex = (byte)index;
        mapRow = world.board.getTrailOffset(route);
        forward = dirForward;
        scripted = false;
        moveAhead();
    }

    /**
     * -99 is the "no route" marker that followRoute tests. The queue is emptied so leftover legs
     * do not keep walking.
     */
    public void clearRoute()
    {
        route = -99;
        pathIndex = 0;
        forward = true;
        clearQueue();
    }

    /**
     * Used when a looping route ends. A forward walker restarts at pair 0 and a backward one at
     * the last pair, since getPackedLow gives the pair count. The unit is placed straight onto
     * that waypoint rather than walked there.
     */
    private void resetSegment()
    {
        if(forward)
            pathIndex = 0;
        else
            pathIndex = (byte)(world.board.getPackedLow(mapRow) - 1);
        int pos[] = new int[2];
        world.board.getPairCoords(mapRow, pathIndex, pos);
        placeAt(pos[0], pos[1]);
    }

    /**
     * Advances a route one waypoint at a time. It acts only when the unit is idle or has fewer
     * than two sub-steps left in its current cell, so the next leg is queued just in time.
     */
    private void followRoute()
    {
        if(route == -99)
            return;
        if(moveDir == -1 || moveDir != -1 && stepsPerCell - stepCount < 2)
        {
            if(scripted) return;
            int row = mapRow;
            int value = world.board.getPairValue(row, pathIndex);
            // high bit marks a turning script instead of a waypoint
            if((value & 0x80) > 0)
            {
                // Bits 4-6 pick the script type and bits 0-3 the direction mask. maxTurns 2 lets
                // handleTurns end the script at the third phase flip, and pathIndex moves past the
                // entry so walking resumes afterwards.
                setScript((value >> 4) & 7, value & 0xf);
                maxTurns = 2;
                lastTick = System.currentTimeMillis();
                pathIndex += forward ? 1 : -1;
                return;
            }
            // A waypoint packs x in the high nibble and y in the low nibble, so 0x35 is cell
            // (3,5).
            scratchCell[0] = (value >> 4) & 0xf;
            scratchCell[1] = value & 0xf;
            world.board.getPairCoords(row, pathIndex, scratchCell);
            // The waypoint counts as reached if it is either the current cell or the destination
            // cell, because this also runs while the last step is still finishing.
            if(cell[0] == scratchCell[0] && cell[1] == scratchCell[1] || nextCell[0] == scratchCell[0] && nextCell[1] == scratchCell[1])
            {
                int length = world.board.getPackedLow(row);
                if(forward)
                {
                    if(pathIndex < length - 1)
                    {
                        // moveAhead reads pathIndex plus or minus one before the index changes, so
                        // it queues the leg toward the following waypoint. For example, at index 2
                        // going forward it queues the leg toward pair 3, then the index becomes 3.
                        moveAhead();
                        pathIndex++;
                    } else
                    {
                        // Past the last pair, the route's end rule in act decides what happens
                        // next.
                        act();
                    }
                } else
                if(pathIndex > 0)
                {
                    moveAhead();
                    pathIndex--;
                } else
                {
                    act();
                }
            } else
            if(queueSize == 0)
                stepToward(scratchCell[0], scratchCell[1]);
        }
    }

    /**
     * Runs a turning script set by setScript, and only type 1 does anything. With mask 15 the unit
     * turns to mapDir(facing, true) each time the heading settles. Otherwise it alternates between
     * the mapped and inverted directions. Whenever the chosen direction's bit is missing from
     * turnMask, it flips phase and counts a turn, ending the script once turnCount exceeds
     * maxTurns unless maxTurns is -1.
     */
    private void handleTurns()
    {
        if(!scripted)
            return;
        if(turnType == 1)
            if(turnMask == 15)
            {
                if(heading == targetHeading)
                    setHeading(mapDir(facing, true));
            } else
            if(heading == targetHeading)
            {
                int dir = mapDir(facing, phase);
                // Bit n of turnMask allows direction n; for example, mask 0b0101 allows only
                // directions 0 and 2.
                if((turnMask & 1 << dir) == 0)
                {
                    phase = !phase;
                    turnCount++;
                    dir = mapDir(facing, phase);
                    if(maxTurns != -1 && turnCount > maxTurns)
                    {
                        // Ending the script restores the quicker turn divisor 3, the same one
                        // setGoal uses.
                        turnLimit = 3;
                        scripted = false;
                        onArrive();
                        return;
                    }
                }
                setHeading(dir);
            }
    }

    /**
     * Maps 1 to 3, 2 to 0, 3 to 2, and 0 or any other value to 1. With primary false, the result
     * is then passed through LevelData.invertDirection.
     */
    private int mapDir(int dir, boolean primary)
    {
        byte result = -1;
        switch(dir)
        {
        case 1:
            result = 3;
            break;

        case 2:
            result = 0;
            break;

        case 3:
            result = 2;
            break;

        default:
            result = 1;
            break;
        }
        if(!primary)
            result = LevelData.invertDirection(result);
        return result;
    }

    /**
     * Applies the route's end rule from getPackedKind. Kind 0 ends the route, optionally testing
     * for a board exit in front (bit 0) and chaining into the route named by the second byte (bit
     * 1). Kind 1 jumps back to the segment start. Kind 2 reverses direction so the route is walked
     * back and forth. Other kinds change nothing.
     */
    private void act()
    {
        switch(world.board.getPackedKind(mapRow))
        {
        case 0:
            clearRoute();
            if(world.board.isPackedBit(mapRow, 0))
            {
                // savedCell receives the cell in front of the unit, which checkExit tests for
                // lying just off the board edge.
                LevelData.adjustPair(cell, facing, savedCell);
                checkExit(savedCell);
            }
            if(world.board.isPackedBit(mapRow, 1))
                startRoute(world.board.getSecondByte(mapRow), 0, true);
            break;

        case 1:
            resetSegment();
            break;

        case 2:
            forward = !forward;
            break;
        }
    }

    /**
     * Queues the straight leg to the neighbouring pair in the walking direction. A script entry
     * (high bit set) queues nothing here and is handled by the next followRoute call.
     */
    private void moveAhead()
    {
        int value;
        if(forward)
            value = world.board.getPairValue(mapRow, pathIndex + 1);
        else
            value = world.board.getPairValue(mapRow, pathIndex - 1);
        if((value & 0x80) > 0)
            return;
        stepToward((value >> 4) & 0xf, value & 0xf);
    }

    /**
     * Direction codes match moveStep's offsets: 3 is +x, 0 is -x, 2 is +y and 1 is -y. For
     * example, at (2,4) heading for (2,7), dy = -3 gives direction 2 with 3 steps. Diagonal
     * targets are ignored.
     */
    private void stepToward(int x, int y)
    {
        int dx = cell[0] - x;
        int dy = cell[1] - y;
        int dist = 0;
        int dir = -1;
        if(dx == 0)
        {
            dist = Math.abs(dy);
            dir = dy <= 0 ? 2 : 1;
        } else
        if(dy == 0)
        {
            dist = Math.abs(dx);
            dir = dx <= 0 ? 3 : 0;
        } else
        {
            return;
        }
        enqueueMove(dir, dist);
    }

    /**
     * The -99 fill only marks empty slots; dequeueMove relies on queueSize, not on slot contents.
     */
    private void clearQueue()
    {
        queueSize = 0;
        queueTail = 0;
        queueHead = 0;
        for(int i = 0; i < 7; i++)
            moveQueue[i] = -99;

    }

    // each queue entry packs the direction in the high nibble and the step count in the low nibble
    public final void enqueueMove(int dir, int count)
    {
        // The buffer holds seven legs, and a new leg is dropped silently when it is full. Counts
        // are masked to four bits, so direction 2 with count 3 stores 0x23, and a count of 16
        // would become 0.
        if(queueSize < moveQueue.length)
        {
            moveQueue[queueTail] = (byte)((dir & 0xf) << 4 | count & 0xf);
            queueSize++;
            queueTail++;
            if(queueTail >= moveQueue.length)
                queueTail = 0;
        }
    }

    /**
     * Hands out one cell of the front leg per call: a stored 0x23 returns 2 and becomes 0x22, and
     * the slot is freed when its count reaches zero. A count-0 entry still yields its direction
     * once. Returns -1 when the queue is empty.
     */
    public int dequeueMove()
    {
        if(queueSize > 0)
        {
            int dir = (moveQueue[queueHead] >> 4) & 0xf;
            int count = moveQueue[queueHead] & 0xf;
            --count;
            if(count <= 0)
            {
                queueSize--;
                queueHead++;
                if(queueHead >= moveQueue.length)
                    queueHead = 0;
            } else
            {
                moveQueue[queueHead] = (byte)((dir & 0xf) << 4 | count & 0xf);
            }
            return dir;
        } else
        {
            return -1;
        }
    }

    /**
     * Only type 0 adds ammo, and the total is capped at 15 whether or not anything was added.
     */
    public void addAmmo(int type, int amount)
    {
        if(type == 0)
            ammo += amount;
        ammo = (byte)Math.min(15, ammo);
    }

    /**
     * Main per-frame update. The hurt and faint states return early, so the unit neither moves nor
     * thinks then. A respawned unit stays paused for exactly one tick.
     */
    public void tick(long dt)
    {
        if(cooldown > 0L)
            cooldown -= dt;
        if(hurting)
        {
            addScaledTime(dt);
            if(sprite.isFinished())
            {
                // The knockout waits for the hurt animation to finish so that it plays in full.
                if(energy <= 0)
                    knockOut();
                hurting = false;
            }
            return;
        }
        if(fainted)
        {
            showAnimation(facing + 8);
            addScaledTime(dt);
            if(world.gameTime - deadline > 0L)
                respawn();
            return;
        }
        if(paused)
            paused = false;
        // Energy gains one point per 450 accumulated time units; for example, energyTimer 400 plus
        // dt 100 gives 1 point and keeps 50. maxSpeed follows energy / 34, so 100 allows speed 2,
        // 67 speed 1 and 33 speed 0.
        if(energy < 100)
        {
            energyTimer += dt;
            int gained = 0;
            if(energyTimer >= 450)
            {
                gained = energyTimer / 450;
                energyTimer %= 450;
            }
            if(gained > 0)
            {
                energy += gained;
                energy = (byte)Math.min(energy, 100);
                maxSpeed = (byte)(energy / 34);
                // setSpeed(speed) re-clamps the current speed to the new maxSpeed, and an active
                // unit is then kept at speed 1 or more.
                if(speed > maxSpeed)
                    setSpeed(speed);
                if(active && speed < 1)
                    setSpeed(1);
            }
        }
        moveStep(dt);
        if(active)
        {
            checkPlayerNear(dt);
            try
            {
                rotateHead(dt);
            }
            catch(Exception ignored) { }
            think(dt);
            handleTurns();
            followRoute();
        } else
        {
            // Inactive units skip the AI and report to world.checkChased instead.
            world.checkChased(this);
        }
        // Restores the per-facing animation after a hurt or faint animation, or after a change of
        // facing.
        if(sprite.getAnimation() != facing)
            showAnimation(facing);
    }

    /**
     * Gives each direction's heading in degrees: 0 is 315, 1 is 45, 2 is 225 and 3 is 135.
     * quadrantOf maps each of these back to the same direction.
     */
    private int dirAngle(int dir)
    {
        if((dir & 1) == ((dir >> 1) & 1))
            return dir != 3 ? 315 : 135;
        else
            return dir != 2 ? 45 : 225;
    }

    /**
     * Only animations 0-3, the plain per-facing ones, are scaled to walking pace: speed 0 plays at
     * 75% (dt 40 becomes 30) and speed 2 at double rate. The hurt (facing + 4) and faint (facing +
     * 8) animations run unscaled.
     */
    private void addScaledTime(long dt)
    {
        long scaled = dt;
        if(sprite.getAnimation() <= 3)
            if(speed == 0)
                scaled = (scaled * 75L) / 100L;
            else
            if(speed == 2)
                scaled *= 2L;
        sprite.update(scaled);
    }

    private void showAnimation(int anim)
    {
        if(sprite.getAnimation() != anim)
            sprite.setAnimation(anim);
    }

    /**
     * Shifts the sprite within the current cell. Each step adds stepSize horizontally and
     * stepDelta vertically, with signs taken from moveDir's bits. Over one cell this covers 10 px
     * across and 5 down at speed 1 (5 steps of 2 and 1), 10 and 5 at speed 0 (10 steps, stepDelta
     * 0,1,0,1...), and 9 and 4 at speed 2 (steps of 3, stepDelta 1,2,1).
     */
    private void moveStep(long dt)
    {
        if(moveDir != -1)
        {
            switch(speed)
            {
            case 0:
                stepDelta = (byte)(stepCount % 2);
                break;

            case 2:
                stepDelta = (byte)(1 + stepCount % 2);
                break;
            }
            offsetY += (moveDir & 2) != 2 ? (-(int)stepDelta) : (int)stepDelta;
            offsetX += (moveDir & 1) != 1 ? (-(int)stepSize) : (int)stepSize;
            stepCount++;
            addScaledTime(dt);
            if(stepCount >= stepsPerCell)
            {
                // On the last step the offsets reset and placeAt snaps the unit to nextCell, so
                // the pixel shortfall at speed 2 never accumulates. A direction stored by tryMove
                // during the final step starts the next cell at once, and collectItem then checks
                // for a chain on arrival.
                moveDir = -1;
                offsetX = 0;
                offsetY = 0;
                placeAt(nextCell[0], nextCell[1]);
                showAnimation(facing);
                if(pendingDir != -1)
                {
                    tryMove(pendingDir);
                    pendingDir = -1;
                }
                collectItem();
            }
        }
    }

    /**
     * True only when the other unit is exactly one cell away along a row or column; a diagonal
     * neighbour gives dist 0 and fails.
     */
    private boolean isAdjacent(Unit other)
    {
        int dx = other.cell[0] - cell[0];
        int dy = other.cell[1] - cell[1];
        int dist = 0;
        if(dx == 0)
            dist = dy;
        else
        if(dy == 0)
            dist = dx;
        if(Math.abs(dist) == 1)
            return true;
        else
            return false;
    }

    /**
     * Uses the same direction codes as stepToward. Any nonzero dx wins over dy, and a unit on the
     * same cell yields 1.
     */
    private int directionTo(Unit other)
    {
        int dx = other.cell[0] - cell[0];
        int dy = other.cell[1] - cell[1];
        if(dx == 0)
        {
            if(dy > 0)
                return 2;
            else
                return 1;
        }
        return dx <= 0 ? 0 : 3;
    }

    /**
     * AI for an active unit: it may attack, and then, if not mid-step, it starts the next one-cell
     * move. The direction buffered after being blocked by another unit comes first, then the
     * queue, then goal seeking.
     */
    private void think(long dt)
    {
        if(speed < 1)
            setSpeed(1);
        if(nextAttackTime > 0L)
            nextAttackTime -= dt;
        if(chasing && ammo > 0 && isAdjacent(target) && nextAttackTime <= 0L)
        {
            setFacing(directionTo(target));
            attackStep = 0;
            tryAttack();
            // Attack attempts are spaced 700 plus Util.random(500) time units apart, and
            // attackStep 0 is what lets tryAttack deal damage.
            nextAttackTime = 700 + Util.random(500);
        }
        if(moveDir == -1)
        {
            int dir = -1;
            if(bufferedDir != -1)
            {
                dir = bufferedDir;
                bufferedDir = -1;
            } else
            if(queueSize > 0)
                dir = dequeueMove();
            if(dir != -1)
            {
                // -2 means an active, awake unit stands in the way, so the same direction is
                // retried next tick instead of taking a new leg.
                if(tryMove(dir) == -2)
                    bufferedDir = (byte)dir;
            } else
            {
                if(moving)
                    if(atGoal())
                    {
                        moving = false;
                        if(!chasing)
                        {
                            // Entry flags hold a route number plus one, so 0 means no route; for
                            // example, 3 starts route 2 from its first pair.
                            int route = world.board.getEntryFlags(entryIndex);
                            if(route > 0)
                                startRoute(route - 1, 0, true);
                        }
                    } else
                    {
                        moveTowardGoal();
                    }
                // The goal is re-aimed whenever the target leaves the cell it was last set to.
                // setGoal ignores the request unless the target's ownerId matches this unit's.
                if(chasing && (target.cell[0] != goalCell[0] || target.cell[1] != goalCell[1]))
                    setGoal(target.ownerId, target.cell[0], target.cell[1]);
            }
        }
    }

    /**
     * Switches to pursuing world.playerActor. Clearing the route and the script stops followRoute
     * and handleTurns from steering, and clearing chaseFollows stops step from starting the same
     * chase again.
     */
    public void chaseTarget()
    {
        world.chaseFollows = false;
        target = world.playerActor;
        chasing = true;
        clearRoute();
        scripted = false;
        waiting = false;
        world.queueSound(211);
        world.queueSound(193);
    }

    private final boolean atGoal()
    {
        return goalCell[0] == cell[0] && goalCell[1] == cell[1];
    }

    /**
     * Queues one leg toward goalCell. On a shared row or column it walks straight and lets
     * world.walkDistance set the cell count. Otherwise it tries the longer axis, then the shorter,
     * then a random one, until walkDistance reports room to move. A leg of 2 or more cells is
     * shortened by Util.random(dist - 2).
     */
    private void moveTowardGoal()
    {
        int dx = goalCell[0] - cell[0];
        int dy = goalCell[1] - cell[1];
        int dist = 0;
        int dir = -1;
        if(dx == 0)
        {
            dir = dy >= 0 ? 2 : 1;
            dist = dy >= 0 ? dy : -dy;
        } else
        if(dy == 0)
        {
            dir = dx >= 0 ? 3 : 0;
            dist = dx >= 0 ? dx : -dx;
        }
        if(dir != -1)
        {
            dist = world.walkDistance(cell[0], cell[1], dir, dist);
            enqueueMove(dir, dist);
            return;
        }
        boolean searching = true;
        boolean triedX = false;
        boolean triedY = false;
        while(searching)
        {
            if(Math.abs(dx) > Math.abs(dy) && !triedX)
            {
                dir = 0;
                dist = dx;
                triedX = true;
            } else
            if(Math.abs(dx) < Math.abs(dy) && !triedY)
            {
                dir = 1;
                dist = dy;
                triedY = true;
            } else
            {
                dir = Util.random(2);
                dist = dir != 0 ? dy : dx;
                searching = false;
            }
            // Axes 0 and 1 start as the negative directions, and a positive delta turns them
            // around through LevelData.invertDirection.
            if(dist > 0)
                dir = LevelData.invertDirection(dir);
            else
                dist = -dist;
            if(dist >= 2)
                dist -= Util.random(dist - 2);
            if(world.walkDistance(cell[0], cell[1], dir, dist) > 0)
                searching = false;
        }
        // The queued distance is the trimmed dist, not the value walkDistance returned.
        enqueueMove(dir, dist);
    }

    /**
     * Only inactive units trigger chains by standing on them, and only chains of length 0; longer
     * chains go through tryAttack.
     */
    public void collectItem()
    {
        if(active)
            return;
        int slot = world.board.findChainIndex(cell[0], cell[1]);
        if(slot != -1 && world.board.getChainLength(slot) == 0)
            world.triggerChain(slot);
    }

    private void onArrive()
    {
    }

    /**
     * Exceptions from the sprite draw are swallowed so that the overlays still paint. An awake
     * active unit shows its aim line, or the alert mark once chasing, and a fainted unit shows the
     * recovery bar.
     */
    public void paint(Graphics g)
    {
        try
        {
            g.setClip(0, 0, world.screenWidth, world.screenHeight);
            sprite.paint(world, g, screenX + offsetX, screenY + offsetY);
        }
        catch(Exception ignored) { }
        world.drawActor(g, this);
        if(active && !fainted)
            if(!chasing)
                paintAim(g);
            else
                paintAlert(g);
        if(fainted)
            paintBar(g);
    }

    public void paintAlert(Graphics g)
    {
        g.setClip(0, 0, world.screenWidth, world.screenHeight);
        g.setFont(GameCanvas.font);
        g.setColor(0xc92626);
        // The mark sits 10 px right of and 27 px above the sprite's drawn position, so it follows
        // the walking offsets.
        g.drawString("!", screenX + offsetX + 10, ((screenY + offsetY) - 24) - 3, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Fills 18 px of a 20x3 outline in proportion to the faint time already served; with
     * totalDelay 20000 and 5000 left, barLen is 18*15000/20000 = 13. A totalDelay of 0 returns
     * early, before the division.
     */
    private void paintBar(Graphics g)
    {
        if(!active || totalDelay == 0L)
            return;
        world.board.computeScreenPos(cell[0], cell[1], screenPos);
        screenPos[1] -= 24;
        g.setClip(0, 0, world.screenWidth, world.screenHeight);
        g.setColor(0);
        g.drawRect(screenPos[0], screenPos[1], 20, 3);
        int remaining = (int)(deadline - world.gameTime);
        int barLen = (int)(((18 * (int)(totalDelay - remaining)) / totalDelay));
        g.setColor(65280);
        g.drawLine(screenPos[0] + 1, screenPos[1] + 1, screenPos[0] + barLen, screenPos[1] + 1);
        g.drawLine(screenPos[0] + 1, screenPos[1] + 2, screenPos[0] + barLen, screenPos[1] + 2);
    }

    /**
     * Walks a stepped line from (x,y) toward this unit and fails at the first cell that
     * board.isWalkable rejects. A negative maxDist turns off the Manhattan distance limit.
     */
    public boolean canReach(int x, int y, int maxDist)
    {
        int dx = cell[0] - x;
        int dy = cell[1] - y;
        int stepX = dx <= 0 ? -1 : 1;
        int stepY = dy <= 0 ? -1 : 1;
        int total = Math.abs(dx) + Math.abs(dy);
        if(maxDist >= 0 && total > maxDist)
            return false;
        int axis = -1;
        int run = 0;
        if(dx == 0)
        {
            axis = 1;
            run = Math.abs(dy);
        } else
        if(dy == 0)
        {
            axis = 0;
            run = Math.abs(dx);
        } else
        if(Math.abs(dx) > Math.abs(dy))
        {
            axis = 0;
            // Division binds before the shift, so dx 6 and dy 2 give run (6/2)>>1 = 1. The walk
            // then goes x,x,y,x,y,x,y,x, because each cross-axis step restarts runCount at 1.
            run = Math.abs(dx) / Math.abs(dy) >> 1;
        } else
        {
            axis = 1;
            run = Math.abs(dy) / Math.abs(dx) >> 1;
        }
        if(run == 0)
            run = 1;
        int cx = x;
        int cy = y;
        int runCount = 0;
        // walk a stepped line from the given cell back towards this unit
        for(int n = 0; n < total; n++)
        {
            if(runCount > run)
            {
                if(axis == 0)
                    cy += stepY;
                else
                    cx += stepX;
                runCount = 0;
            } else
            if(axis == 0)
                cx += stepX;
            else
                cy += stepY;
            runCount++;
            if(!world.board.isWalkable(cx, cy))
                return false;
        }

        return true;
    }

    public void setOwnerId(byte id)
    {
        ownerId = id;
    }

    /**
     * A unit that is mid-move is found both at its cell and at nextCell.
     */
    public boolean isAt(int x, int y)
    {
        if(cell[0] == x && cell[1] == y)
            return true;
        if(moveDir != -1 && nextCell[0] == x && nextCell[1] == y)
            return true;
        else
            return false;
    }

    /**
     * Active units lose 38 energy per hit and others 34, so an active unit at 100 drops to 62 and
     * maxSpeed becomes 1. A hit on a fainted unit adds 5000 to both deadline and totalDelay, which
     * keeps the recovery bar's proportion right.
     */
    public void weaken()
    {
        energy -= active ? 38 : 34;
        maxSpeed = (byte)(energy / 34);
        if(!fainted)
        {
            showAnimation(facing + 4);
            hurting = true;
        } else
        {
            deadline += 5000L;
            totalDelay += 5000L;
        }
    }

    /**
     * The faint lasts until world.gameTime passes the deadline set here. The queue is emptied so
     * that no leg resumes after respawn.
     */
    public void knockOut()
    {
        deadline = world.gameTime + 20000L;
        totalDelay = 20000L;
        fainted = true;
        clearQueue();
        if(!active)
        {
            showAnimation(facing);
            world.onPlayerDown();
        } else
        {
            showAnimation(facing + 8);
        }
    }

    /**
     * paused lasts until the next tick clears it. An active unit then aims back at its board
     * entry's coordinates, passing the entry's byte as owner, so setGoal acts only if that byte
     * equals ownerId.
     */
    public void respawn()
    {
        fainted = false;
        paused = true;
        chasing = false;
        target = null;
        showAnimation(facing);
        if(active)
        {
            world.board.getEntryCoords(entryIndex, homeCellPos);
            setGoal(world.board.getEntryByte(entryIndex), homeCellPos[0], homeCellPos[1]);
        }
    }

    /**
     * Starts a one-cell move in dir. Returns -3 when the move is accepted or deferred, -1 when it
     * is refused, and -2 when an active, awake unit blocks the cell. During the last sub-step the
     * direction is stored in pendingDir for moveStep to apply on arrival; earlier in the step it
     * is refused.
     */
    public int tryMove(int dir)
    {
        if(fainted)
            return -1;
        if(moveDir != -1)
            if(stepsPerCell - stepCount < 2)
            {
                pendingDir = (byte)dir;
                return -3;
            } else
            {
                return -1;
            }
        // An inactive unit asked to go a new way only turns this time; asking again for the same
        // direction moves it.
        if(!active && dir != facing)
        {
            setHeading(dir);
            return -3;
        }
        setHeading(dir);
        // nextCell becomes the neighbour in the facing direction. An edge exit is tried first, and
        // its result is returned unless it is -4, which means there is no exit there.
        LevelData.adjustPair(cell, facing, nextCell);
        int result = checkExit(nextCell);
        if(result != -4)
            return result;
        if(!world.board.isInBounds(nextCell[0], nextCell[1]))
            return -1;
        if(!world.board.isWalkable(nextCell[0], nextCell[1]))
            return -1;
        // An occupied cell blocks only when a unit is found there that is inactive, or active and
        // not fainted.
        if(world.board.isOccupied(nextCell[0], nextCell[1]))
        {
            Unit other = world.findActorAt(nextCell[0], nextCell[1]);
            if(other != null)
                if(!other.active)
                    return -1;
                else
                if(!other.fainted)
                    return -2;
        }
        // The unit claims nextCell before it starts moving; placeAt releases the old cell on
        // arrival.
        world.board.setOccupied(nextCell[0], nextCell[1], true);
        moveDir = facing;
        stepCount = 0;
        offsetX = 0;
        offsetY = 0;
        elapsed = 0L;
        return -3;
    }

    /**
     * Handles a cell just outside the board. A link whose getMoveKind equals facing is followed. A
     * stat low nibble of 1 or 2 refuses the move and sets message 393 for inactive units. Any
     * other value releases the current cell, and for an inactive unit it records the destination
     * cell, room and facing and raises world.roomChangeRequested. Returns -4 when nothing applies.
     */
    private int checkExit(byte pos[])
    {
        if(pos[0] == -1 || pos[1] == -1 || pos[0] == world.board.getWidth() || pos[1] == world.board.getHeight())
        {
            int link = world.board.getNeighborValue(pos[0], pos[1]);
            if(link > 0)
                if(world.board.getMoveKind(link) == facing)
                    if((world.board.getStat(link) & 0xf) == 1)
                    {
                        if(!active)
                            world.setMessage(393);
                        return -1;
                    } else
                    if((world.board.getStat(link) & 0xf) == 2)
                    {
                        if(!active)
                            world.setMessage(393);
                        return -1;
                    } else
                    {
                        byte level = world.board.getMoveTarget(link);
                        world.board.setOccupied(cell[0], cell[1], false);
                        if(!active)
                        {
                            world.board.applyMove(link, world.pendingCell);
                            world.pendingRoom = level;
                            world.pendingFacing = facing;
                            world.roomChangeRequested = true;
                            moveDir = facing;
                        }
                        return -3;
                    }
        }
        return -4;
    }

    /**
     * Acts on the cell in front. An inactive unit first drops to speed 1 at most, may place a tile
     * on an empty (-1) front cell when facing 0 or 1, and triggers a chain under it: length 1
     * always, length 2 only when its kind equals facing. Otherwise a hit needs the cooldown
     * elapsed, attackStep 0, ammo left and a unit in front from a different entry. Only inactive
     * units spend ammo.
     */
    public boolean tryAttack()
    {
        elapsed = 0L;
        LevelData.adjustPair(cell, facing, targetCell);
        if(!active)
        {
            setSpeed(Math.min(speed, 1));
            if(world.board.isInBounds(targetCell[0], targetCell[1]))
            {
                int tile = world.board.getTile(targetCell[0], targetCell[1]);
                if(tile == -1 && facing == 1)
                    world.placeTile(targetCell[0], targetCell[1], 0, -1);
                else
                if(tile == -1 && facing == 0)
                    world.placeTile(targetCell[0], targetCell[1], 0, -1);
            }
            int slot = world.board.findChainIndex(cell[0], cell[1]);
            if(slot != -1)
            {
                int length = world.board.getChainLength(slot);
                if(length == 1)
                {
                    world.triggerChain(slot);
                    return true;
                }
                if(length == 2 && world.board.getChainKind(slot) == facing)
                {
                    world.triggerChain(slot);
                    return true;
                }
            }
        }
        if(cooldown <= 0L)
        {
            // The cooldown restarts on every attempt once it has elapsed, even an attempt that
            // hits nothing.
            cooldown = 1000L;
            if(attackStep == 0 && ammo > 0)
            {
                Unit other = world.findActorAt(targetCell[0], targetCell[1]);
                if(other != null && other.entryIndex != entryIndex)
                {
                    if(!active)
                        ammo--;
                    other.weaken();
                    world.queueSound(197);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draw-order key: cells lower on the isometric screen (larger x + y) sort later, and offsetY
     * breaks ties mid-step; for example, (3,4) with offsetY 2 gives 72.
     */
    public int sortKey()
    {
        return (cell[0] + cell[1]) * 10 + offsetY;
    }

    /**
     * Snaps both heading and targetHeading, so no turn is animated, unlike setHeading.
     */
    public void setFacing(int dir)
    {
        facing = (byte)dir;
        targetHeading = dirAngle(dir);
        heading = dirAngle(dir);
    }

    /**
     * Only the target angle changes, and rotateHead turns toward it. While the unit is scripted,
     * facing is left for rotateHead to derive from the heading quadrant.
     */
    public void setHeading(int dir)
    {
        if(!scripted)
            facing = (byte)dir;
        targetHeading = dirAngle(dir);
    }

    /**
     * turnLimit 10 makes rotateHead take about a tenth of the remaining angle per tick. maxTurns
     * -1 means no turn limit until the caller sets one.
     */
    public void setScript(int type, int mask)
    {
        turnType = (byte)type;
        turnMask = (byte)mask;
        turnCount = 0;
        turnLimit = 10;
        maxTurns = -1;
        scripted = true;
    }

    /**
     * The old cell is released only when ownerId equals world.currentRoom and the cell is in
     * bounds. The screen position is isometric: cell (3,1) gives screenX = originX + 10*(2+6) =
     * originX + 80 and screenY = 65 + 5*(4+2) = 95.
     */
    public void placeAt(int x, int y)
    {
        if(world.currentRoom == ownerId && world.board.isInBounds(cell[0], cell[1]))
            world.board.setOccupied(cell[0], cell[1], false);
        cell[0] = (byte)x;
        cell[1] = (byte)y;
        world.board.setOccupied(cell[0], cell[1], true);
        offsetX = 0;
        offsetY = 0;
        screenX = GameCanvas.originX + 10 * ((cell[0] - cell[1]) + 6);
        screenY = 65 + 5 * ((cell[0] + cell[1]) + 2);
    }

    /**
     * The value is clamped to maxSpeed, and stepsPerCell is 10 / stepSize: 10 at speed 0, 5 at
     * speed 1 and 3 at speed 2.
     */
    public void setSpeed(int value)
    {
        speed = (byte)Math.min(value, maxSpeed);
        switch(speed)
        {
        case 0:
            stepSize = 1;
            break;

        case 2:
            stepSize = 3;
            break;

        default:
            stepSize = 2;
            stepDelta = 1;
            break;
        }
        stepsPerCell = (byte)(10 / stepSize);
    }

    /**
     * Cycles 0, 1, 2 and back to 0, with each value clamped by maxSpeed.
     */
    public void cycleSpeed()
    {
        if(speed < 2)
            setSpeed(speed + 1);
        else
            setSpeed(0);
    }

    /**
     * Ignored for another owner or for a cell that is not walkable. Otherwise the route and script
     * are dropped, think starts seeking the goal, and turnLimit 3 makes turns quick.
     */
    public void setGoal(int owner, int x, int y)
    {
        if(owner != ownerId)
            return;
        if(!world.board.isWalkable(x, y))
            return;
        clearRoute();
        scripted = false;
        goalCell[0] = (byte)x;
        goalCell[1] = (byte)y;
        moving = true;
        turnLimit = 3;
    }

    /**
     * Turns heading toward targetHeading by the shortest signed difference divided by turnLimit,
     * pushed one degree further from zero; a share of 0 snaps straight to the target. Example:
     * heading 315, target 45, turnLimit 10 gives angleDelta 90 and delta 9, then 10, so heading
     * becomes 325.
     */
    private final void rotateHead(long dt)
    {
        if(!active)
            return;
        elapsed += dt;
        if(heading != targetHeading)
        {
            int delta = angleDelta(heading, targetHeading) / turnLimit;
            if(delta < 0)
                delta--;
            if(delta > 0)
                delta++;
            if(delta != 0)
                heading += delta;
            else
                heading = targetHeading;
            // Heading is kept in 0..360, and 360 itself passes through unchanged.
            if(heading > 360)
                heading -= 360;
            else
            if(heading < 0)
                heading += 360;
            // Scripted units derive facing from the heading's quadrant, so facing changes as the
            // turn sweeps.
            if(scripted)
                facing = quadrantOf(heading);
        } else
        if(elapsed >= 10000L)
        {
            // idle units glance around now and then
            targetHeading = dirAngle(facing) + (Util.random(90) - 45);
            // Setting elapsed to 8000 rather than 0 makes the next glance come after about 2000
            // more idle units instead of 10000.
            elapsed = 8000L;
        }
    }

    /**
     * Draws a 60 px line from about head height in the heading direction, using computeOffset;
     * heading is first folded into 0..359.
     */
    private final void paintAim(Graphics g)
    {
        world.board.computeScreenPos(cell[0], cell[1], headPos);
        headPos[0] += 10;
        headPos[1] -= 5;
        headPos[0] += offsetX;
        headPos[1] += offsetY;
        headPos[1] -= 24;
        int angle = heading;
        if(angle < 0)
            angle += 360;
        else
        if(angle >= 360)
            angle -= 360;
        computeOffset(angle, 60, arrowVec);
        g.setClip(0, 0, world.screenWidth, world.screenHeight);
        g.setColor(65535);
        g.drawLine(headPos[0], headPos[1], headPos[0] + arrowVec[0], headPos[1] + arrowVec[1]);
    }

    /**
     * The unit starts chasing when world.playerActor is in bounds, moving and at speed 1 or more,
     * whatever the distance, or when canReach finds an unblocked line to it. Already chasing, or a
     * fainted player actor, skips both checks.
     */
    private final void checkPlayerNear(long dt)
    {
        if(chasing || world.playerActor.fainted)
            return;
        if(world.playerActor.speed >= 1 && world.board.isInBounds(world.playerActor.cell[0], world.playerActor.cell[1]) && world.playerActor.moveDir != -1)
        {
            chaseTarget();
            return;
        }
        if(canReach(world.playerActor.cell[0], world.playerActor.cell[1], -1))
            chaseTarget();
    }

    /**
     * Shortest signed turn in degrees: 315 to 45 gives 90, and 45 to 315 gives -90.
     */
    private final int angleDelta(int from, int to)
    {
        int diff = to - from;
        if(diff > 180)
            return -(360 - diff);
        if(diff < -180)
            return 360 + diff;
        else
            return diff;
    }

    /**
     * Inverse of dirAngle by 90-degree band; angles outside 0..359 fall to 0.
     */
    private final byte quadrantOf(int angle)
    {
        if(angle >= 0 && angle < 90)
            return 1;
        if(angle >= 90 && angle < 180)
            return 3;
        if(angle >= 180 && angle < 270)
            return 2;
        if(angle >= 270 && angle < 360)
            return 0;
        else
            return 0;
    }

    /**
     * Builds an (x, y) vector of the given length from world.sineTable, using the angle's
     * remainder within its quadrant. It then swaps and negates the components according to the
     * quadrant. Each component is the table value times length divided by 128.
     */
    private final void computeOffset(int angle, int length, int out[])
    {
        int normalized = angle;
        if(angle < 0)
            normalized += 360;
        else
        if(angle >= 360)
            normalized -= 360;
        int rem = normalized % 90;
        int sinIndex = (255 * rem) / 360;
        int cosIndex = (255 * (90 - rem)) / 360;
        out[0] = (world.sineTable[sinIndex] * length) / 128;
        out[1] = (world.sineTable[cosIndex] * length) / 128;
        if(normalized >= 270)
        {
            int tmp = out[0];
            out[0] = -out[1];
            out[1] = -tmp;
        } else
        if(normalized >= 180)
            out[0] = -out[0];
        else
        if(normalized >= 90)
        {
            int tmp = out[0];
            out[0] = out[1];
            out[1] = tmp;
        } else
        {
            out[1] = -out[1];
        }
    }

    public boolean active;
    public boolean moving;
    public boolean fainted;
    public boolean hurting;
    public boolean paused;
    public boolean forward;
    public boolean scripted;
    public boolean phase;
    public boolean waiting;
    public boolean chasing;
    public Unit target;
    /**
     * Current cell as (x, y); nextCell is the cell a move is heading into.
     */
    public byte cell[];
    public byte nextCell[];
    public byte goalCell[];
    /**
     * Circular buffer of packed legs: queueHead is the next slot to hand out and queueTail the
     * next free slot.
     */
    public byte moveQueue[];
    public byte queueHead;
    public byte queueTail;
    public byte queueSize;
    /**
     * Pixel shift from screenX/screenY while walking between cells.
     */
    public byte offsetX;
    public byte offsetY;
    public byte facing;
    public byte moveDir;
    public byte pendingDir;
    public byte bufferedDir;
    public byte stepCount;
    public byte stepsPerCell;
    public byte stepSize;
    public byte stepDelta;
    public byte ownerId;
    /**
     * -99 means no route, and reset leaves -1.
     */
    public byte route;
    public byte pathIndex;
    public byte attackStep;
    public byte speed;
    /**
     * Ranges up to 100 through regeneration, and maxSpeed is derived from it as energy / 34.
     */
    public byte energy;
    public byte maxSpeed;
    public byte prevRoute;
    public byte prevPath;
    public byte turnType;
    public byte turnMask;
    public byte turnCount;
    /**
     * Divisor of the remaining turn in rotateHead, so a larger value turns more slowly.
     */
    public byte turnLimit;
    public byte maxTurns;
    public byte ammo;
    public byte maxAmmo;
    public int tag;
    public int entryIndex;
    int screenX;
    int screenY;
    int energyTimer;
    /**
     * heading and targetHeading are in degrees, and facing follows heading only while scripted.
     */
    int heading;
    int targetHeading;
    int mapRow;
    /**
     * The world.gameTime at which a fainted unit respawns; totalDelay is the full faint length
     * used by the bar.
     */
    public long deadline;
    long totalDelay;
    long elapsed;
    long lastTick;
    /**
     * cooldown gates tryAttack hits, and nextAttackTime spaces out think's attack attempts.
     */
    long cooldown;
    long nextAttackTime;
    public Sprite sprite;
    GameCanvas world;
    int scratchCell[];
    byte savedCell[];
    byte tmpCell[];
    int screenPos[];
    int headPos[];
    int homeCellPos[];
    byte targetCell[];
    int arrowVec[];
    int tmpPos[];
    int spareVec[];
    int spareBuf[];

}
