/**
 * Moves one unit across a grid of cells grouped into linked regions by claiming cells ahead of it
 * in a 64-slot ring kept in queue; each claimed cell gets the unit's index as grid owner, and a
 * freed cell goes back to 15. For units other than index 0, each update runs tryAdvanceStep, which
 * moves the ring head on and frees the cells left behind, then planMove, which reserves one more
 * cell through planPathTo or, at a region edge, a whole crossing through stepToward and
 * estimateSteps, then alignToAxis, which re-reserves the footprint and records the offset to the
 * travel axis. The levels in counters decide where on a link cells are projected, and adjustStep
 * and shiftLevel change them over time. computeSpeedCap sets the speed limit, and assignFreeUnit
 * turns an idle unit into traffic. The static scratch arrays are shared by all units, so any value
 * left in one is overwritten by the next call that uses the same array.
 */
public final class Unit
{
  /**
   * Single-slot out-parameter shared by all units: the reservation calls store the unit that owns
   * a blocked cell here, or null when the cell was claimed or its owner is outside indices 0 to 6.
   */
  public static Unit[] unitHolder = new Unit[1];

  /**
   * Static scratch vectors reused by many methods of every unit; a result held in one of them must
   * be copied out before another call that uses the same array.
   */
  public static int[] scratchA = new int[2];
  public static int[] scratchB = new int[2];
  public static int[] scratchC = new int[2];
  public static int[] scratchD = new int[2];
  public static int[] scratchE = new int[2];
  public static int[] scratchF = new int[2];
  public static int[] scratchG = new int[2];
  public static int[] scratchH = new int[2];
  public static int[] scratchI = new int[2];
  public static int[] scratchJ = new int[2];
  public static int[] scratchK = new int[2];
  public static int[] scratchL = new int[2];
  public static int[] scratchM = new int[2];
  /**
   * Claim report of four words: owner, map index, then cell x and y, as tryClaim fills it and
   * markEmpty presets it.
   */
  public static int[] scratchN = new int[4];

  /**
   * 0 means idle and makes isActive false; start sets 2, assignFreeUnit sets 4 to 7, hasRoute
   * looks at the route only in states 10 and 11, and states 1 and 8 get no regular speed cap.
   */
  public int state;
  public int index;
  public Region endNode;
  public Region startNode;
  public int flags;
  public PathSearch route;
  public int targetActor;
  public int speedCap;
  public int limit;
  public boolean inJunction;
  public Region pendingNode;
  public int reach;
  /**
   * Actor footprint in cells from Grid.fetchBounds; checkArea loops from origin up to but not
   * including corner, so corner is the exclusive upper bound.
   */
  public int[] origin = new int[2];
  public int[] corner = new int[2];
  /**
   * [0] earliest time a level may change again, [1] end of the current 2000-tick shift window, [2]
   * shift direction (1 down, 0 up), [3] level committed for alignment, [4] level for the next
   * reservation, [5] pending node's level, [6] highest level allowed, [7] and [8] the axis offset.
   */
  public int[] counters = new int[9];
  // five header words followed by a 64-entry ring of reserved cell indices
  public int[] queue = new int[69];
  public int[] lastPos = new int[2];
  public int[] currentCell = new int[2];
  public boolean stopped;
  public int stopTime;
  public int[] auxVector = new int[2];
  public int[] tempVector = new int[2];
  public int bumpEnd = 0;
  public int cooldown;
  public static int[] scratchW = new int[1];

  /**
   * clearQueue sets all 64 ring entries to -1 without freeing their grid cells, unlike
   * releaseQueue, so it suits a unit that holds no reservations.
   */
  public final void bindIndex (int i)
  {
    this.index = i;
    resetState();
    route = null;
    clearQueue();
  }

  /**
   * The speed cap is recomputed even for idle units; unit 0 only re-reserves its footprint, while
   * the others consume their head cell before planning, so planning sees the ring after old cells
   * are freed.
   */
  public final void update (int dt)
  {
    Grid.advance(this,dt);
    if (cooldown > 0)
      cooldown -= dt;

    speedCap = computeSpeedCap(9);
    if (!isActive()) return;

    if (!Grid.fetchBounds(GameEngine.actors[index],origin,corner)) return;
    if (index == 0) {
      placeAndReserve();
    } else if (index < 1) {
      ;
    } else {
      tryAdvanceStep();
      planMove();
      alignToAxis();
      if (hasDirectLink()) {
        if (route != null) PathSearch.assignTarget(this,dt);
        // start sets flags to 272, which includes bit 16, so a started unit sends command 3 on
        // every update while it holds an opponent slot.
        if (0 != (flags & 16))
          GameEngine.processOpponentCommand(3,dt,true,index,Grid.opponentSlot(index));
      } else if (isTraffic()) {
        // The traffic slot is recycled only while the unit's current cell is not blocked.
        if (!Grid.isBlocked(currentCell,true)) Grid.recycleTraffic(Grid.trafficSlot(index),dt);
        if (0 != (flags & 16)) GameEngine.processTrafficCommand(3,dt,true,index,Grid.trafficSlot(index));
      }
    }
  }

  /**
   * Frees every reserved cell before resetState clears the header; resetState alone leaves the
   * ring entries and grid ownership as they are.
   */
  public final void cancelAndReset ()
  {
    releaseQueue();
    resetState();
  }

  /**
   * speedCap is computed after state becomes 0, so it comes out 0 unless isChasing holds.
   */
  public final void resetState ()
  {
    clearQueueHeader();
    state = 0;
    targetActor = 15;
    speedCap = computeSpeedCap(6);
    limit = 819200;
    inJunction = false;
    pendingNode = null;
    reach = 0;
    origin[0] = 0;
    origin[1] = 0;
    corner[0] = 0;
    corner[1] = 0;
    cooldown = 0;
    stopTime = 0;
    route = null;
    resetCounters();
    clearQueueHeader();
  }

  /**
   * After the reset the unit is placed at the region nearest lastPos and marked active with state
   * 2; callers such as assignFreeUnit then overwrite the state.
   */
  public final void start ()
  {
    resetState();
    endNode = null;
    startNode = null;
    flags = 272;
    startNode = Region.takeNearestRegion(lastPos);
    state = 2;
  }

  public final boolean isActive () { if (state!=0) return true; else return false; }
  public final boolean isOnFoot () { if (GameEngine.actors[index].moveStep==5) return true; else return false; }

  public final boolean hasDirectLink ()
  {
    if (-1!=Grid.opponentSlot(index)) return true; else return false;
  }

  public final boolean isTraffic ()
  {
    if (-1!=Grid.trafficSlot(index)) return true; else return false;
  }

  /**
   * The unit moves to the centre of from's centre cell; this uses scratchA and scratchB, so
   * callers lose any data they kept there.
   */
  public final void setRoute (Region from,Region to)
  {
    int[] position = scratchA;
    int[] centerCell = scratchB;

    startNode = from;
    endNode = to;
    from.getCenter(centerCell);
    Grid.cellCentre(centerCell,position);
    applyPosition(position);
  }

  public final void applyPosition (int[] v)
  {
    lastPos[0] = v[0];
    lastPos[1] = v[1];
    GameMidlet.toCell(v,currentCell);
  }

  /**
   * Manhattan distance from lastPos: a target 3 to the right and 4 above gives 7.
   */
  public final int distanceTo (int[] target)
  {
    int[] diff = scratchA;
    Vec2.sub(diff,target,lastPos);
    return Math.abs(diff[0])+Math.abs(diff[1]);
  }

  /**
   * Smallest Manhattan distance from any active unit with index 1 to 6; returns 1024000 when none
   * of them is active.
   */
  public static final int nearestDistance (int[] position)
  {
    Unit unit;
    int bestDist = 1024000;
    int dist;
    for (int i=1; i<7; ++i) {
      unit = GameEngine.unitStates[i];
      if (!unit.isActive()) continue;
      dist = unit.distanceTo(position);
      if (dist<bestDist) bestDist = dist;
    }
    return bestDist;
  }

  /**
   * Ring slots left after the forward cells queue[1] and back cells queue[2]: 10 forward and 2
   * back leave 52.
   */
  public final int freeSlots ()
  {
    final int capacity = 64;

    int used = queue[2]+queue[1];
    return capacity-used;
  }

  public final void getCell (int[] output)
  {
    output[0] = currentCell[0];
    output[1] = currentCell[1];
  }

  /**
   * Squared cell distance from the unit's cell to its last forward reservation, or 0 when
   * Grid.cellOf returns null for that index; planMove plans further only while this is at most 4.
   */
  public final int measureReach ()
  {
    int dist;
    int[] cell = scratchA;
    int[] target = scratchB;
    int mapIdx;
    final int[] slot = scratchW;

    dist = 0;
    mapIdx = peekLast(slot);
    if (Grid.cellOf(mapIdx,target)!=null) {
      getCell(cell);
      dist = Grid.distanceSq(cell,target);
    }

    return dist;
  }

  /**
   * Only positions 0 to queue[1]-1, the forward cells, are valid; the mask wraps the ring at 64,
   * so head 62 with position 3 gives slot 1.
   */
  public final boolean lookupSlot (int pos,int[] out)
  {
    boolean valid = (pos>=0)&&(pos<queue[1]);
    if (valid) out[0] = (queue[0]+pos)&0x3F;
    return valid;
  }

  /**
   * Returns the map index and leaves its ring slot in slot[0]; an out-of-range position gives -1
   * and leaves slot untouched, and a null slot falls back to scratchW.
   */
  public final int getQueued (int pos,int[] slot)
  {
    int r=-1;
    if (null==slot) slot = scratchW;
    if (lookupSlot(pos,slot)) {
      r = queue[5+slot[0]];
    }
    return r;
  }

  /**
   * With no forward cells this asks for position -1 and so gets -1.
   */
  public final int peekLast (int[] slot)
  {
    return getQueued(queue[1]-1,slot);
  }

  public final int peekFirst ()
  {
    final int[] slot = scratchW;
    return getQueued(0,slot);
  }

  /**
   * Writes the centre of the head cell into out and returns it, or returns null with out unchanged
   * when Grid.cellOf gives no cell.
   */
  public final int[] fetchPosition (int[] out)
  {
    int[] r = null;
    int[] temp = scratchA;
    int[] cell;

    cell =  Grid.cellOf(peekFirst(),temp);
    if (cell!=null) {
      Grid.cellCentre(cell,out);
      r = out;
    }

    return r;
  }

  /**
   * Reservations grow from the one-cell rectangle of the last forward cell, or from the actor
   * footprint and its midpoint when there is none; with origin (2,4) and corner (6,8) the centre
   * is (4,6). Either output may be null, and the result is always true.
   */
  public final boolean computeBounds (int[] outRect,int[] outCenter)
  {
    int[] cell = null;
    int mapIdx;
    final int[] temp = scratchA;

    mapIdx = peekLast(null);
    cell = Grid.cellOf(mapIdx,temp);
    if (null!=cell) {
      if (null!=outRect) {
        outRect[0] = temp[0];
        outRect[1] = temp[1];
        outRect[2] = (temp[0]+1);
        outRect[3] = (temp[1]+1);
      }
      if (null!=outCenter) {
        outCenter[0] = temp[0];
        outCenter[1] = temp[1];
      }
    } else {
      if (null!=outRect) {
        outRect[0] = origin[0];
        outRect[1] = origin[1];
        outRect[2] = corner[0];
        outRect[3] = corner[1];
      }
      if (null!=outCenter) {
        outCenter[0] = ((origin[0]+corner[0])>>1);
        outCenter[1] = ((origin[1]+corner[1])>>1);
      }
    }

    return true;
  }

  /**
   * Brings at most one idle unit into play per call, only once reserveTime reaches 7000 and the
   * active region grown by one cell on every side is free.
   */
  public static final void assignFreeUnit (int dt)
  {
    Unit freeUnit = null;
    int i;
    Unit unit;
    Region region;
    Region next;

    if (GameEngine.reserveTime<7000) return;

    // Scans units 3 to 6; a later idle unit with a disabled actor replaces an earlier one, so the
    // highest-indexed candidate wins.
    for (i=3; i<=6; ++i) {
      unit = GameEngine.unitStates[i];
      if ((unit.state==0)&&(!GameEngine.actors[i].enabled)) freeUnit = unit;
    }

    if (freeUnit==null) return;

    region = Grid.activeRegion();
    if (region==null) return;
    next = Region.randomNeighborExcept(region,null);
    if (!Grid.isAreaFree(15,region.bounds[0]-1,region.bounds[1]-1,region.bounds[2]+1,region.bounds[3]+1)) return;
    if (GameEngine.spawnWeightSum<=0) return;

    int spawnState;
    // The random draw is split into bands: below spawnWeight4 gives state 4, the next spawnWeight5
    // values give 5, the next spawnWeight7 give 7, and the rest 6.
    int randVal = GameEngine.randomInt(GameEngine.spawnWeightSum);
    // With weights 2, 3 and 1 in a sum of 10, draws 0-1 give 4, 2-4 give 5, 5 gives 7 and 6-9 give
    // 6.
    int v = randVal-GameEngine.spawnWeight4;
    if (v<0) spawnState = 4;
    else {
      v -= GameEngine.spawnWeight5;
      if (v<0) spawnState = 5;
      else {
        if ((v-=GameEngine.spawnWeight7)<0) spawnState = 7;
        else spawnState = 6;
      }
    }

    freeUnit.start();
    freeUnit.state = spawnState;
    if (spawnState==7)
      freeUnit.counters[6] = 2;

    freeUnit.setRoute(region,next);

    int[] exitCell = scratchB;
    int[] projected = scratchC;

    // The region itself is reserved as back cells, then the projected cell toward next, clipped to
    // the region's bounds, becomes the first forward cell.
    freeUnit.checkArea(region.bounds[0],region.bounds[1],region.bounds[2],region.bounds[3],true,true);
    Region.clipToBounds(Region.projectFromNeighbor(region,next,1,projected),projected,region.bounds,exitCell);
    freeUnit.reserveSlot(Grid.indexOf(exitCell),unitHolder);

    freeUnit.inJunction = false;
    int slot = Grid.trafficSlot(freeUnit.index);
    // The second command runs only if the first succeeded; on any failure the unit gives back its
    // cells and goes back to the idle state 0.
    boolean started = GameEngine.processTrafficCommand(1,dt,false,freeUnit.index,slot);
    if (started) started = GameEngine.processTrafficCommand(2,dt,false,freeUnit.index,slot);
    if (started) {
      ++GameEngine.liveTraffic;
      // A unit that started moving begins at its sprite's top speed, maxSpeeds[0].
      freeUnit.speedCap = GameEngine.sprites[freeUnit.index].maxSpeeds[0];
      GameEngine.sprites[freeUnit.index].speed = freeUnit.speedCap;
    } else {
      freeUnit.cancelAndReset();
    }

  }

  /**
   * Chasing units use computeChaseSpeed. Other active units outside states 1 and 8 add
   * maxSpeeds[6]*100 to the sprite speed while below a threshold and maxSpeeds[7]*100 at or above
   * it, clamped to 0..maxSpeeds[0].
   */
  public final int computeSpeedCap (int unused)
  {
    int r = 0;
    int[] stats;
    int maxVal,threshold,newVal;

    if (isChasing()) r = computeChaseSpeed();
    else if ((8!=state)&&(1!=state)&&isActive()) {
      stats = GameEngine.sprites[index].maxSpeeds;
      maxVal = stats[0];
      // The threshold is given in 1024ths of maxSpeeds[0]: with 10240 it is 9210 here, 4090 for
      // state 4 or mode 1, and 7160 otherwise.
      if (GameEngine.reserveTime<GameEngine.unitCapacity)
        threshold = (maxVal*921)>>10;
      else {
        if ((state==4)||Grid.mode==1) threshold = (maxVal*409)>>10;
        else threshold = (maxVal*716)>>10;
      }
      newVal = 0;
      if (GameEngine.sprites[index].speed<threshold)
        newVal = GameEngine.sprites[index].speed+stats[6]*100;
      else newVal = GameEngine.sprites[index].speed+stats[7]*100;
      if (newVal<0) newVal = 0;
      else if (newVal>stats[0]) newVal = stats[0];
      r = newVal;
    }

    return r;
  }

  /**
   * True for any unit with an opponent slot, except unit 1 while objectiveType is 4 or 5.
   */
  public final boolean isChasing ()
  {
    if (!hasDirectLink()) return false;
    if (index==1) {
      if (GameMidlet.objectiveType==5) return false;
      else if (GameMidlet.objectiveType==4) return false;
    }
    return true;
  }

  /**
   * The result is scaled by 1024, and the order of shift and divide keeps values in int range:
   * below 1<<20 the numerator is shifted first (at most 2^30), a smaller numerator shifts the
   * denominator down instead, and otherwise the quotient is shifted. fixedDivide(512,1024) gives
   * 512.
   */
  public static final int fixedDivide (int numerator,int denominator)
  {
    if (numerator<(1<<20))
      return (numerator<<10)/denominator;
    if (numerator<denominator) return numerator/(denominator>>10);
    return (numerator/denominator)<<10;
  }

  public final int computeSpeed ()
  {
    int value,magnitude,ratio,speed;
    Actor sprite = GameEngine.sprites[index];

    // Also refreshes the reach field from the current ring.
    reach = measureReach();
    value = sprite.speed+(10240000>>3);
    // Example: reach 4 gives magnitude (4*16384)>>1 = 32768.
    magnitude = ((reach*(1<<14))>>1);
    // With sprite speed 0, value is 1280000, which is at least 1<<20 and below the denominator, so
    // ratio is 1280000/10000 = 128; magnitude 32768 then gives (32768<<10)/128 = 262144 before the
    // caps.
    ratio = fixedDivide(value,10240000);
    // A zero ratio would divide by zero in fixedDivide, so speed falls to 0 instead.
    if (ratio>0) speed = fixedDivide(magnitude,ratio);
    else speed = 0;
    // The result is capped by both the sprite value and the current speed cap.
    if (speed>value) speed = value;
    if (speed>speedCap) speed = speedCap;
    return speed;
  }

  /**
   * With a route, the next node follows route.peek(); failing that, the search's own node and
   * direction are used when that node is endNode and the step does not lead to startNode;
   * findLastNeighbor is the last resort. Without a route, states 3 and 7 use findLastNeighbor,
   * states 4 to 6 and 9 to 11 a random neighbour other than startNode, and other states get null.
   */
  public final Region pickNextNode ()
  {
    Region r = null;
    Region searchNode,searchNext;
    PathSearch search;
    int dir;

    if (hasRoute()) {
      search = route;
      pick:
      do {
        dir = route.peek();
        r = Region.getNeighbor(endNode,dir);
        if (r!=null) break pick;
        searchNode = search.node;
        if (searchNode==null) {
          r = null;
          break pick;
        }
        r = null;
        searchNext = Region.getNeighbor(searchNode,search.direction);
        if (searchNext==null) break pick;
        if (searchNode!=endNode) break pick;
        if (searchNext==startNode) {
          r = null;
          break pick;
        }
        r = searchNext;
        break pick;
      } while (false);
      if (r==null) {
        if (search.node!=null) {
          // When the route gives no node, the search is re-initialised unless objectiveType is 4,
          // and then the fallback is used.
          if (GameMidlet.objectiveType!=4) search.ensureInitialized();
        }
        r = Region.findLastNeighbor(endNode,startNode);
      }
    } else {
      switch (state) {
        case 3:
        case 7:
          r = Region.findLastNeighbor(endNode,startNode);
          break;
        case 4:
        case 5:
        case 6:
        case 9:
        case 10:
        case 11:
          r = Region.randomNeighborExcept(endNode,startNode);
          break;
        default:
          r = null;
          break;
      }
    }

    return r;
  }

  /**
   * Consumes the route step that led to r and records r with its level; r only becomes endNode in
   * commitPending. Always returns true.
   */
  public final boolean setPendingNode (Region r,int level)
  {
    boolean result = false;

    if (hasRoute()) route.pop();
    pendingNode = r;
    result = true;
    counters[5] = level;

    return result;
  }

  /**
   * The old end becomes the start, and the pending level becomes both the current and the highest
   * level.
   */
  public final void commitPending ()
  {
    startNode = endNode;
    endNode = pendingNode;
    clearPending();
    counters[4] = counters[6] = counters[5];
  }

  public final void clearPending ()
  {
    pendingNode = null;
  }

  /**
   * Reverses travel on the same link; planMove uses this for a U-turn.
   */
  public final void swapNodes ()
  {
    Region oldStart = startNode;
    startNode = endNode;
    endNode = oldStart;
  }

  /**
   * True only in states 10 and 11 with a non-null route.
   */
  public final boolean hasRoute ()
  {
    PathSearch search = null;
    switch (state) {
      case 10:
      case 11:
        search = route;
        break;
      default:
        search = null;
        break;
    }
    if (null!=search) return true;
    else return false;
  }

  /**
   * Returns the shared scratchH, so the pair is overwritten by the next user of that array, such
   * as estimateSteps.
   */
  public final int[] getOffset ()
  {
    int[] r = scratchH;
    r[0] = counters[7];
    r[1] = counters[8];
    return r;
  }

  /**
   * Timers start at 0, so the first adjustStep or shiftLevel may act at once; the levels and the
   * shift direction start at 1.
   */
  public final void resetCounters ()
  {
    setOffset(0,0);
    counters[0] = 0;
    counters[1] = 0;
    counters[2] = 1;
    counters[3] = 1;
    counters[4] = 1;
    counters[5] = 1;
    counters[6] = 1;
  }

  /**
   * At a node edge the levels are set for the new node. Otherwise the current level rises by one
   * toward counters[6], at most once per 1000 ticks and only after the committed level has caught
   * up and the shift window has ended: level 1 with a highest level of 3 at time 5000 becomes 2,
   * and the next rise waits until 6000.
   */
  public final void adjustStep ()
  {
    int now = GameEngine.reserveTime;

    if (queue[4]==1) {
      if (7==state) counters[6] = maxLevel(startNode,endNode);
      else counters[6] = 1;
      counters[4] = counters[6];
      return;
    }
    if (now<counters[0]) return;
    if (counters[3]!=counters[4]) return;
    if (now<counters[1]) return;
    if (counters[4]<counters[6]) {
      ++counters[4];
      counters[0] = now+1000;
    }
  }

  public final void syncLevel ()
  {
    counters[3] = counters[4];
  }

  /**
   * Moves the level by one after planning is blocked, sweeping between 0 and maxLevel. A fresh
   * window, starting 2000 ticks after the last, first tries going down, and an ongoing window
   * keeps the direction in counters[2] and turns at either end. A fresh window or a turn drops all
   * forward cells so that replanning starts at the new level; nothing happens at a node edge or
   * while crossing steps remain.
   */
  public final void shiftLevel ()
  {
    boolean cleared = false;
    int now = GameEngine.reserveTime;
    int top = maxLevel(startNode,endNode);

    if (queue[4]!=1) {
      if (queue[3]>0) return;
      // For example, level 0 in a fresh window turns upward to 1 and clears the forward cells.
      if (now>=counters[1]) {
        if (counters[4]>0) {
          cleared = true;
          counters[2] = 1;
          --counters[4];
        } else {
          cleared = true;
          counters[2] = 0;
          ++counters[4];
        }
        counters[0] = now+1000;
      } else if (counters[2]==1) {
        if (counters[4]>0) --counters[4];
        else {
          cleared = true;
          counters[2] = 0;
          ++counters[4];
        }
      } else if (counters[4]<top) ++counters[4];
      else {
        cleared = true;
        counters[2] = 0;
        --counters[4];
      }
      counters[0] = now+1000;
      if (cleared) clearReservations();
      counters[1] = now+2000;
    }
  }

  public final void setOffset (int x,int y)
  {
    counters[7] = x;
    counters[8] = y;
  }

  /**
   * The level is read from the neighbour's link back toward from. State 7, and direct-link units
   * outside mode 1, get link[1]; the rest get one less, so a link[1] of 3 gives 3 or 2.
   */
  public final int maxLevel (Region from,Region neighbor)
  {
    int level,dir = Region.indexOfLink(from,neighbor);
    int[] link = neighbor.links[Grid.oppositeSide(dir)];

    if (7==state) level = link[1];
    else if (hasDirectLink()&&(Grid.mode!=1)) level = link[1];
    else level = link[1]-1;

    return level;
  }

  /**
   * Distance, measured as in Grid.maxAbs, within which tryAdvanceStep may move onto the next cell:
   * 12288 only for state 7 outside mode 1, and 24576 in every other case.
   */
  public final int maxMagnitude ()
  {
    int r=24576;
    if (Grid.mode==1) r = 24576;
    else if (7==state) r = 12288;
    return r;
  }

  public final void startBump ()
  {
    // A zero bumpEnd marks that no refresh is scheduled; a refresh releases all reservations
    // once and sets the next time 800 ticks ahead.
    if (0==bumpEnd) {
      bumpEnd = GameEngine.reserveTime+800;
      releaseQueue();
    }
  }

  /**
   * Header words: [0] ring index of the head cell, [1] forward cells from the head, [2] back cells
   * behind it, [3] steps still owed by the crossing from stepToward, [4] 1 once planPathTo reaches
   * the end node's edge; ring entries and grid owners are left as they are.
   */
  public final void clearQueueHeader ()
  {
    queue[0] = 0;
    queue[1] = 0;
    queue[2] = 0;
    queue[3] = 0;
    queue[4] = 0;
  }

  public final void clearQueue ()
  {
    final int capacity = 64;

    clearQueueHeader();
    for (int i=0; i<capacity; ++i) {
      queue[5+i] = -1;
    }
  }

  /**
   * Frees every ring entry that holds a map index, whatever the header counts say.
   */
  public final void releaseQueue ()
  {
    final int capacity = 64;

    for (int i=0; i<capacity; ++i) {
      int idx = queue[5+i];
      if (-1!=idx) Grid.setSlotOwner(idx,15);
      queue[5+i] = -1;
    }
    clearQueueHeader();
  }

  /**
   * The back cells from the last update are freed, then the current footprint is reserved again as
   * back cells.
   */
  public final void placeAndReserve ()
  {
    releaseBackReservations();
    if (Grid.fetchBounds(GameEngine.actors[index],origin,corner)) {
      checkArea(origin[0],origin[1],corner[0],corner[1],true,false);
    }
  }

  /**
   * The old head becomes a back cell, and the closing releaseBackReservations frees all back
   * cells, so queue[2] is 0 after this call.
   */
  public final void tryAdvanceStep ()
  {
    boolean advanced = false;
    boolean becameWalkable = false;
    boolean leftWalkable = false;
    boolean walkable;
    int mapIdx,head;
    int[] headPos;
    final int[] temp = scratchH;
    final int[] cell = scratchC;

    if (queue[1]>1) {
      headPos = scratchD;
      fetchPosition(headPos);
      Vec2.sub(temp,headPos,lastPos);
      // Moving on needs at least two forward cells and the unit within maxMagnitude of the head
      // cell's centre.
      if (Grid.maxAbs(temp)<=maxMagnitude()) {
        mapIdx = getQueued(1,scratchW);
        head = scratchW[0];
        Grid.cellOf(mapIdx,cell);
        walkable = Grid.isInJunction(cell[0],cell[1]);
        // The head advances when the next cell is unwalkable, the unit is already in a junction,
        // or a node change is pending.
        if ((!walkable)||inJunction||(pendingNode!=null)) {
          queue[0] = head;
          --queue[1];
          ++queue[2];
          advanced = true;
          // A change in walkability across the step toggles inJunction; entering a walkable cell
          // commits the pending node and clears the step count.
          if (walkable!=inJunction) {
            if (walkable) {
              queue[3] = 0;
              becameWalkable = true;
            } else leftWalkable = true;
          } else {
            // When walkability does not change, a step count at or above the remaining forward
            // cells is dropped to 0.
            if (queue[3]>=queue[1])
              queue[3] = 0;
          }
        }
      }
    }
    if (advanced) {
      if (leftWalkable) {
        inJunction = false;
        // Leaving the junction recomputes the speed cap right away.
        speedCap = computeSpeedCap(9);
      } else if (becameWalkable) {
        commitPending();
        inJunction = true;
      }
    }
    releaseBackReservations();
  }

  /**
   * Plans only when no crossing steps are owed, the last forward cell is within squared distance
   * 4, and there is no route, its search is uninitialised, or at most one forward cell remains. At
   * a node edge it plans the whole crossing; otherwise it reserves one cell after letting the
   * search decide on a U-turn.
   */
  public final void planMove ()
  {
    boolean planned = false;
    Unit[] holder = unitHolder;

    planned = false;
    if ((startNode!=null)&&(endNode!=null)) {
      if (queue[3]==0) {
        reach = measureReach();
        if ((reach<=4)&&((route==null)||(0==route.initialized)
                || queue[1]<=1)) {
          adjustStep();
          if (queue[4]==1) planned = stepToward();
          else if (queue[1]+queue[2]<64) {
            PathSearch search = route;
            if (null!=search) {
              // The search is re-initialised when the body centre is nearer to the end node's
              // centre than the search target is.
              if ((0==search.initialized)&&PathSearch.isOnPath(this)) {
                if ((4!=search.direction)&&(GameMidlet.objectiveType!=4)) {
                  final int[] endCenter = scratchC;
                  final int[] bodyCenter = scratchF;
                  endNode.getCenter(endCenter);
                  bodyCenter[0] = ((origin[0]+corner[0])>>1);
                  bodyCenter[1] = ((origin[1]+corner[1])>>1);
                  if (Grid.distanceSq(bodyCenter,endCenter)<Grid.distanceSq(search.target,endCenter))
                    search.ensureInitialized();
                }
              }

              // Search state 1 with a free U-turn path swaps the nodes and marks the search 2,
              // which a successful reservation below sets back to 0.
              if ((1==search.initialized)&&checkFollowPossible()) {
                swapNodes();
                search.reset();
                search.initialized = 2;
              }
            }

            planned = planPathTo(holder);
            if (planned) {
              if (route!=null) {
                if (2==route.initialized) route.initialized = 0;
              }
              if (queue[1]>0) {
                final int[] reservePosition = scratchE;

                Grid.cellOf(peekFirst(),reservePosition);
                // inJunction follows the head cell after each new reservation.
                inJunction = Grid.isInJunction(reservePosition[0],reservePosition[1]);
              }
            } else if (holder[0]!=this) shiftLevel();
          }
        }
      }
    }
    // The committed level follows only on success, so alignToAxis keeps the old level while the
    // unit is blocked.
    if (planned) syncLevel();
  }

  /**
   * Reserves the footprint as back cells and stores how far the unit is from endNode's edge point
   * at the committed level, along the travel axis only: directions 0 and 2 set the x offset, 1 and
   * 3 the y offset, and other values leave it unchanged.
   */
  public final void alignToAxis ()
  {
    int dir;
    int[] link;
    final int[] edgeCell = scratchF;
    final int[] edgePos = scratchG;

    dir = Region.indexOfLink(startNode,endNode);
    if (endNode==null) return;
    link = endNode.links[Grid.oppositeSide(dir)];
    endNode.projectEdge(link,counters[3],edgeCell);
    Grid.cellCentre(edgeCell,edgePos);
    checkArea(origin[0],origin[1],corner[0],corner[1],true,false);
    switch (dir) {
      case 0:
      case 2:
        setOffset(edgePos[0]-lastPos[0],0);
        break;
      case 1:
      case 3:
        setOffset(0,edgePos[1]-lastPos[1]);
        break;
      default:
        break;
    }
  }

  /**
   * Frees the forward cells from last to first; back cells and the head index stay, so new forward
   * cells start again from the same head slot.
   */
  public final void clearReservations ()
  {
    int head,i;
    int slot;

    head = queue[0];
    for (i=queue[1]-1; i>=0; --i) {
      slot = ((head+i)&0x3F);
      Grid.setSlotOwner(queue[5+slot],15);
      --queue[1];
      queue[5+slot] = -1;
    }
    queue[3] = 0;
    queue[4] = 0;
  }

  /**
   * Walks from head minus the back count up to the head: with head 1 and two back cells it frees
   * slots 63 and 0.
   */
  public final void releaseBackReservations ()
  {
    int head,i;
    final int capacity = 64;

    head = queue[0];
    for (i=((head+capacity-queue[2])&0x3F); i!=head; i = ((i+1)&0x3F)) {
      Grid.setSlotOwner(queue[5+i],15);
      --queue[2];
      queue[5+i] = -1;
    }
  }

  /**
   * A cell with any owner is left alone and its owning unit (index 0 to 6) reported, unless the
   * unit has a direct link or Grid.mode is 1, in which case the cell is taken over. A full ring of
   * 64 forward and back cells also returns false with a null holder.
   */
  public final boolean reserveSlot (int mapIdx, Unit[] out)
  {
    final int capacity = 64;

    boolean r = false;
    Unit unit = null;

    int owner = Grid.getOwner(mapIdx);
    if ((15!=owner)&&(!hasDirectLink())&&(Grid.mode!=1)) {
      if ((0<=owner)&&(owner<7)) {
        unit = GameEngine.unitStates[owner];
      }
    } else {
      if ((queue[2]+queue[1])<capacity) {
        int slot = ((queue[0]+queue[1])&0x3F);
        Grid.setSlotOwner(mapIdx,index);
        queue[5+slot] = mapIdx;
        ++queue[1];
        r = true;
      }
    }
    out[0] = unit;

    return r;
  }

  /**
   * Same rules as reserveSlot, but the cell goes just behind the existing back cells: with head 5
   * and no back cells it lands in slot 4. The holder may be null.
   */
  public final boolean reserveBackSlot (int mapIdx, Unit[] outputHolder)
  {
    final int capacity = 64;

    boolean r = false;
    Unit unit = null;

    int owner = Grid.getOwner(mapIdx);
    if ((15!=owner)&&(!hasDirectLink())&&(Grid.mode!=1)) {
      if ((0<=owner)&&(owner<7)) {
        unit = GameEngine.unitStates[owner];
      }
    } else {
      if ((queue[2]+queue[1])<capacity) {
        int slot = ((((queue[0]+capacity)-(queue[2]+1))&0x3F));
        Grid.setSlotOwner(mapIdx,index);
        queue[5+slot] = mapIdx;
        ++queue[2];
        r = true;
      }
    }
    if (null!=outputHolder) outputHolder[0] = unit;

    return r;
  }

  /**
   * Covers x from rx to ex-1 and y from ry to ey-1. The result is false when any cell failed with
   * a holder other than this unit; cells reserved before a failure stay reserved.
   */
  public final boolean checkArea (int rx,int ry,int ex,int ey,boolean backward,boolean require)
  {
    boolean reserved = true;
    Unit[] holder = unitHolder;
    int y,x;

    holder[0] = null;
    // With require set, the area must be free of this unit's type, which otherOwnerInArea signals
    // by returning 15.
    if (require&&(15!=Grid.otherOwnerInArea(index,rx,ry,ex,ey))) {
      reserved = false;
    } else {
      if (backward) {
        for (y=ry; y<ey; ++y) {
          for (x=rx; x<ex; ++x) {
            if (!reserveBackSlot(Grid.cellAt(x,y),holder))
              if (holder[0]!=this) reserved = false;
          }
        }
      } else {
        for (y=ry; y<ey; ++y) {
          for (x=rx; x<ex; ++x) {
            if (!reserveSlot(Grid.cellAt(x,y),holder))
              if (holder[0]!=this) reserved = false;
          }
        }
      }
    }

    return reserved;
  }

  /**
   * Projects from startNode toward endNode at the current level, clipped to the last reserved cell
   * or the footprint. A cell already inside endNode is not reserved; instead the edge flag is set
   * so that the next planMove calls stepToward.
   */
  public final boolean planPathTo (Unit[] holder)
  {
    boolean reserved = false;
    final int[] nextCell = scratchI;
    final int[] lastRect = new int[] {scratchJ[0],scratchJ[1],scratchK[0],scratchK[1]};
    final int[] edgeCell = scratchH;

    computeBounds(lastRect,null);
    Region.clipToBounds(Region.projectFromNeighbor(startNode,endNode,counters[4],edgeCell),edgeCell,lastRect,nextCell);
    if (GameMidlet.regionAt(nextCell[0],nextCell[1])==endNode) {
      queue[4] = 1;
    } else reserved = reserveSlot(Grid.indexOf(nextCell),holder);

    return reserved;
  }

  /**
   * Plans the crossing of endNode from the entry edge at the current level to the exit edge at the
   * new level; on success the cells are reserved, queue[3] holds their count and the next node
   * waits as pending.
   */
  public final boolean stepToward ()
  {
    boolean result = false;
    int level;
    Region next;
    final int[] tempPos = scratchN;

    result = false;
    if ((next=pickNextNode())!=null) {
      // Stepping back to the start node resets the route's search; route is non-null here
      // because pickNextNode returns startNode only through its route branch.
      if (next==startNode) route.reset();
      else {
        // Only state 7 enters the next link at its highest level; every other state uses level 1.
        if (7==state) level = maxLevel(endNode,next);
        else level = 1;
        int inDir = Region.indexOfLink(startNode,endNode);
        int outDir = Region.indexOfLink(endNode,next);
        int steps = estimateSteps(endNode,inDir,counters[4],outDir,level,0,null);
        // The first pass only counts cells; reserving runs only if the whole step fits in the free
        // slots and, for a unit that gives way to reservations, the claim pass finds no other unit.
        markEmpty(tempPos);
        if (steps<=freeSlots()&&(steps==estimateSteps(endNode,inDir,counters[4],outDir,level,1,tempPos)
                ||hasDirectLink()||Grid.mode==1)) {
          estimateSteps(endNode,inDir,counters[4],outDir,level,2,null);
          queue[3] = steps;
          queue[4] = 0;
          result = setPendingNode(next,level);
        }
      }
    }
    return result;
  }

  /**
   * Tests a U-turn from the last reserved cell. The path must fit in the free slots, contain no
   * junction cell (mode 3) and meet no foreign owner (mode 1); mode 4 reserves the cells, so it
   * runs last, and only then is the result true.
   */
  public final boolean checkFollowPossible ()
  {
    boolean possible = false;
    int dir,steps;
    final int[] tempPos = scratchN;
    final int[] lastRect = new int[] {scratchF[0],scratchF[1],scratchG[0],scratchG[1]};
    final int[] lastCell = scratchH;
    final int[] edgeCell = scratchI;
    final int[] fromCell = scratchJ;
    final int[] turnCell = scratchK;

    dir = Grid.dirFromAxis(Region.projectFromNeighbor(endNode,startNode,counters[4],edgeCell));
    computeBounds(lastRect,lastCell);
    Grid.uTurnTarget(dir,edgeCell,lastCell,turnCell);
    Region.clipToBounds(dir,turnCell,lastRect,fromCell);
    steps = simulateSteps(fromCell,turnCell,0,null);
    if (steps<=freeSlots()) {
      if (steps==simulateSteps(fromCell,turnCell,3,null)) {
        markEmpty(tempPos);
        simulateSteps(fromCell,turnCell,1,tempPos);
        if (15==tempPos[0]) {
          if (steps==simulateSteps(fromCell,turnCell,4,null))
            possible = true;
        }
      }
    }

    return possible;
  }

  /**
   * Steps one cell at a time, each axis moving by the sign of its difference, until
   * Grid.reachedTarget holds; from (2,5) toward (5,5) the step is (1,0). Mode 0 only counts, while
   * modes 1 to 4 stop at the first cell that fails and return the cells passed before it, so a
   * full count means every cell passed.
   */
  public final int simulateSteps (int[] startPos,int[] endPos,int mode,int[] outReport)
  {
    int count;
    final int[] current = scratchL;
    final int[] direction = scratchM;
    boolean passed = false;

    passed = false;
    count = 0;
    if (startPos[0]<endPos[0]) direction[0] = 1;
    else if (startPos[0]>endPos[0]) direction[0] = -1;
    else direction[0] = 0;
    if (startPos[1]<endPos[1]) direction[1] = 1;
    else if (startPos[1]>endPos[1]) direction[1] = -1;
    else direction[1] = 0;
    Vec2.copy(current,startPos);

    do {
      if (mode==1) passed = tryClaim(current,outReport);
      else if (mode==2) passed = probeBackward(current,outReport);
      else if (mode==3) passed = isBlockedAt(current,outReport);
      else if (mode==4) passed = probeForward(current,outReport);
      if ((mode>0)&&!passed) return count;
      ++count;
      if (Grid.reachedTarget(current,endPos)) break;
      Vec2.add(current,current,direction);
    } while (true);

    return count;
  }

  /**
   * Splits the crossing into at most two legs between entry point cA and exit point cB and sums
   * simulateSteps over them; coinciding points move the entry one level back. Straight travel off
   * the shared line jogs at the midpoint: vertical from (2,0) to (6,3) walks (2,0)-(4,0), then
   * (4,3)-(6,3). A turn walks to the corner, then starts one cell past it toward cB.
   */
  public final int estimateSteps (Region from,int dirA,int offA,int dirB,int levelB,int mode,int[] output)
  {
    int r = 0;
    final int[] cA = scratchH;
    final int[] cB = scratchI;
    final int[] segA = scratchJ;
    final int[] segB = scratchK;
    int[] linkA,linkB;
    int vertical,twoLegs;

    linkA = from.links[Grid.oppositeSide(dirA)];
    linkB = from.links[dirB];
    vertical = ((dirA==3)||(dirA==1)) ? 1 : 0;
    r = 0;
    twoLegs = 0;
    from.projectEdge(linkA,offA,cA);
    from.projectOppositeEdge(linkB,levelB,cB);
    if ((cA[0]==cB[0])&&(cA[1]==cB[1])) {
      from.projectEdge(linkA,offA-1,cA);
      from.projectOppositeEdge(linkB,levelB,cB);
    }

    if (dirA==dirB) {
      if (vertical!=0) {
        if (cA[1]==cB[1]) {
          segB[0] = cB[0];
          segB[1] = cB[1];
          segA[0] = cB[0];
          segA[1] = cB[1];
        } else {
          segA[0] = (cA[0]+cB[0])>>1;
          segA[1] = cA[1];
          segB[0] = segA[0];
          segB[1] = cB[1];
          twoLegs = 1;
        }
      } else {
        if (cA[0]==cB[0]) {
          segA[0] = cB[0];
          segA[1] = cB[1];
          segB[0] = cB[0];
          segB[1] = cB[1];
        } else {
          segA[0] = cA[0];
          segA[1] = ((cA[1]+cB[1])>>1);
          segB[0] = cB[0];
          segB[1] = segA[1];
          twoLegs = 1;
        }
      }
    } else {
      if (vertical!=0) {
        segA[0] = cB[0];
        segA[1] = cA[1];
        segB[0] = cB[0];
        if (cA[1]<cB[1]) {
          segB[1] = (cA[1]+1);
          twoLegs = 1;
        } else if (cA[1]>cB[1]) {
          segB[1] = (cA[1]-1);
          twoLegs = 1;
        } else segB[1] = cA[1];
      } else {
        segA[0] = cA[0];
        segA[1] = cB[1];
        segB[1] = cB[1];
        if (cA[0]<cB[0]) {
          segB[0] = (cA[0]+1);
          twoLegs = 1;
        } else if (cA[0]>cB[0]) {
          segB[0] = (cA[0]-1);
          twoLegs = 1;
        } else segB[0] = cA[0];
      }
    }
    r += simulateSteps(cA,segA,mode,output);
    if (twoLegs!=0) r += simulateSteps(segB,cB,mode,output);

    return r;
  }

  /**
   * Presets a claim report to owner 15 and map index -1, the values it keeps when tryClaim finds
   * every cell free.
   */
  public final void markEmpty (int[] p)
  {
    p[0] = 15;
    p[1] = -1;
  }

  // true when the cell is free or already owned by this unit; otherwise reports the owner
  public final boolean tryClaim (int[] cell,int[] output)
  {
    boolean taken = false;
    int mapIdx,owner;

    mapIdx = Grid.indexOf(cell);
    if ((15!=(owner=Grid.getOwner(mapIdx)))&&(owner!=index)) {
      taken = true;
      output[0] = owner;
      output[1] = mapIdx;
      output[2] = cell[0];
      output[3] = cell[1];
    } else taken = false;

    return !taken;
  }

  /**
   * Passes only non-junction cells, so mode 3 counts up to the first junction cell.
   */
  public final boolean isBlockedAt (int[] cell,int[] output)
  {
    boolean r = false;

    r = !Grid.isInJunction(cell[0],cell[1]);

    return r;
  }

  /**
   * Reserves the cell at the forward end and passes whether or not the reservation succeeded.
   */
  public final boolean probeForward (int[] cell,int[] output)
  {
    Unit[] holder = unitHolder;

    holder[0] = null;
    reserveSlot(Grid.indexOf(cell),holder);

    return true;
  }

  /**
   * Like probeForward, this reserves through reserveSlot at the forward end and always passes.
   */
  public final boolean probeBackward (int[] cell,int[] output)
  {
    Unit[] holder = unitHolder;

    holder[0] = null;
    reserveSlot(Grid.indexOf(cell),holder);

    return true;
  }

  /**
   * Targets actor 1 under objectiveType 5 and actor 0 otherwise. The offset to the target is
   * divided by its larger component, with 10 used when both are zero, and the dot product with the
   * unit's heading picks speeding up or slowing down; the result is clamped to 512..maxSpeeds[2].
   */
  public final int computeChaseSpeed ()
  {
    int r = 0;
    int target,targetSpeed,speed;
    int speedUp,slowDown,dot,value;
    final int[] dir = scratchA;
    final int[] heading = scratchB;
    final int[] targetHeading = scratchC;
    final int[] stats;

    if (GameMidlet.objectiveType==5) target = 1;
    else target = 0;
    speed = GameEngine.sprites[index].speed;
    targetSpeed = GameEngine.sprites[target].speed;
    stats = GameEngine.sprites[index].maxSpeeds;
    Vec2.sub(dir,GameEngine.actors[target].position,GameEngine.actors[index].position);
    if ((value=Grid.maxAbs(dir))==0) value = 10;
    Vec2.divide(dir,dir,value);
    Actor.copyFacing(GameEngine.sprites[index],GameEngine.sprites[index].headingVector,heading);
    Actor.copyFacing(GameEngine.sprites[target],GameEngine.sprites[target].headingVector,targetHeading);
    dot = Vec2.dot(heading,dir);
    speedUp = stats[6]*100;
    slowDown = stats[7]*100;
    // A dot product smaller than 102 in size trails the target's speed: with a target at 5000, a
    // unit at 4700 slows, since 4700 > 4591, while one at 4500 speeds up.
    if (Math.abs(dot)<102) {
      if (speed>(targetSpeed-409))
        value = speed+slowDown;
      else
        value = speed+speedUp;
    } else {
      if (dot>0) {
        // value still holds the distance here
        if (value<112640) {
          if (speed>(targetSpeed+2048)) value = speed+slowDown;
          else value = speed+speedUp;
        } else value = speed+speedUp;
      } else {
        // A target behind the unit always means speeding up; in mode 1 the gain is 1024 less.
        value = speed+speedUp;
        if (Grid.mode==1) value = value-1024;
      }
    }
    if (value<512) value = 512;
    else if (value>stats[2]) value = stats[2];
    r = value;

    return r;
  }
}
