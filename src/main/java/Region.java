/**
 * Splits the level's junction cells into rectangular regions, links each region that has an open
 * right or bottom run to the next region found beyond it, and answers nearest-region and neighbour
 * queries over that graph. buildRegionGraph runs the passes in a fixed order: growAllRegions fills
 * bounds, measureEdges records the first open run on each side, and the two link passes then write
 * neighbour ids into both regions' links. The nearest-region queries share a 12-slot list held in
 * GameEngine. resetQueue clears it, findFirstMatching feeds every region through offerToQueue, and
 * pollClosest removes entries in order of the distance PathSearch.manhattanDistance gives. Several
 * helpers write into the shared static scratch arrays, so a value left there is overwritten by the
 * next such call.
 */
public final class Region {
  /**
   * Shared two-int buffers used as out-parameters. scratchPos is written by measureEdges, the link
   * passes and offerToQueue. scratchA is written by copyCenter and searchNearest, and scratchB by
   * advanceAlong and searchNearest.
   */
  public static int[] scratchPos = new int[2];
  public static int[] scratchA = new int[2];
  public static int[] scratchB = new int[2];
  public static int[] scratchC = new int[2];
  public static int[] scratchTarget = new int[2];

  public int id;
  public Region nextOpen;
  public int cost;
  public int estimate;
  /**
   * Bit 16 marks the region as on the open list and bit 8 as closed, as read by isQueued, isClosed
   * and isTouched.
   */
  public byte flags;
  /**
   * Cell rectangle as x0, y0, x1, y1, with the low edges inclusive and the high edges exclusive,
   * so a one-cell region at (x, y) holds x, y, x+1, y+1.
   */
  public int[] bounds;
  /**
   * Side index 0 to 3, or 4 for none, which matches indexOfLink's not-found value; createRegion
   * resets it to 4.
   */
  public int backLink;
  /**
   * One entry per side, where side 0 faces y-1, 1 faces x+1, 2 faces y+1 and 3 faces x-1. Each
   * entry holds: side index, half the open run rounded up, neighbour id or -1, first middle
   * offset, second middle offset.
   */
  public int[][] links;

  public Region() {
    this.bounds = new int[4];
    this.links = new int[4][5];
  }

  /**
   * Writes into out the cell on this region's own edge at offset link[3] along the side, shifted
   * by offset. Sides 0 and 1 subtract offset, while 2 and 3 add it. Sides 0 and 2 use the first
   * and last row, and sides 1 and 3 the last and first column. A side value outside 0 to 3 leaves
   * out unchanged.
   */
  public final void projectEdge(int[] link, int offset, int[] out) {
    switch (link[0]) {
      case 0:
        out[0] = bounds[0] + link[3] - offset;
        out[1] = bounds[1];
        return;
      case 1:
        out[0] = bounds[2] - 1;
        out[1] = bounds[1] + link[3] - offset;
        return;
      case 2:
        out[0] = bounds[0] + link[3] + offset;
        out[1] = bounds[3] - 1;
        return;
      case 3:
        out[0] = bounds[0];
        out[1] = bounds[1] + link[3] + offset;
        return;
    }
  }

  /**
   * Gives the same edge cells as projectEdge, but counts from link[4] with the offset sign
   * reversed, so offset 0 gives the second middle cell of the run. For example, a run at start 0
   * with span 4 has link[3] 1 and link[4] 2.
   */
  public final void projectOppositeEdge(int[] link, int offset, int[] out) {
    switch (link[0]) {
      case 0:
        out[0] = bounds[0] + link[4] + offset;
        out[1] = bounds[1];
        return;
      case 1:
        out[0] = bounds[2] - 1;
        out[1] = bounds[1] + link[4] + offset;
        return;
      case 2:
        out[0] = bounds[0] + link[4] - offset;
        out[1] = bounds[3] - 1;
        return;
      case 3:
        out[0] = bounds[0];
        out[1] = bounds[1] + link[4] - offset;
        return;
    }
  }

  /**
   * Returns the side of from that links to to, or 4 when indexOfLink finds no link, and writes
   * into out the cell on to's edge for the matching side.
   */
  public static final int projectFromNeighbor(Region from, Region to, int offset, int[] out) {
    int link = indexOfLink(from, to);
    // The index found on from's side is turned into the matching side on to by oppositeSide
    // before projecting.
    int dir = Grid.oppositeSide(link);
    to.projectEdge(to.links[dir], offset, out);
    return link;
  }

  /**
   * For sides 0 and 2, an x inside the region gives the cell one row outside that side in the same
   * column, and an x past either end gives the cell one column past that end on the side's own
   * row. Sides 1 and 3 do the same with x and y swapped. With bounds 2,3,6,8 and side 0, x 4 gives
   * (4,2) and x 1 gives (1,3). Any other dir returns null without touching out.
   */
  public static final int[] clipToBounds(int dir, int[] in, int[] bounds, int[] out) {
    switch (dir) {
      case 0:
      case 2:
        if (in[0] < bounds[0]) {
          out[0] = bounds[0] - 1;
          if (0 == dir) {
            out[1] = bounds[1];
          } else {
            out[1] = bounds[3] - 1;
          }
        } else if (in[0] >= bounds[2]) {
          out[0] = bounds[2];
          if (0 == dir) {
            out[1] = bounds[1];
          } else {
            out[1] = bounds[3] - 1;
          }
        } else {
          out[0] = in[0];
          if (0 == dir) {
            out[1] = bounds[1] - 1;
          } else {
            out[1] = bounds[3];
          }
        }
        return out;
      case 1:
      case 3:
        if (in[1] < bounds[1]) {
          out[1] = bounds[1] - 1;
          if (3 == dir) {
            out[0] = bounds[0];
          } else {
            out[0] = bounds[2] - 1;
          }
        } else if (in[1] >= bounds[3]) {
          out[1] = bounds[3];
          if (3 == dir) {
            out[0] = bounds[0];
          } else {
            out[0] = bounds[2] - 1;
          }
        } else {
          out[1] = in[1];
          if (3 == dir) {
            out[0] = bounds[0] - 1;
          } else {
            out[0] = bounds[2];
          }
        }
        return out;
    }
    return null;
  }

  public final int[] getCenter(int[] out) {
    // + binds tighter than >>, so this is the floored midpoint of the half-open range. Bounds 2
    // and 6 give 4, the right one of the middle cells 3 and 4.
    out[0] = bounds[0] + bounds[2] >> 1;
    out[1] = bounds[1] + bounds[3] >> 1;
    return out;
  }

  /**
   * Leaves the region's centre cell in scratchA and passes it to Grid.cellCentre to fill out.
   */
  public final void copyCenter(int[] out) {
    int[] center = scratchA;

    getCenter(center);
    Grid.cellCentre(center, out);
  }

  public final void advanceAlong(int dir, int[] out) {
    int step = 0;
    int[] stepVec = scratchB;

    // The step size depends only on GameEngine.spawnTimer: 1 gives -13312, 2 gives 13312, and any
    // other value gives 0, which leaves out at the centre.
    switch (GameEngine.spawnTimer) {
      case 1:
        step = -13312;
        break;
      case 2:
        step = 13312;
        break;
    }

    copyCenter(out);

    // Side 0 adds step to x and side 1 adds it to y, while side 2 subtracts it from x and side 3
    // from y. Any other dir adds nothing; scratchB holds the step afterwards.
    switch (dir) {
      case 0:
        stepVec[0] = step;
        stepVec[1] = 0;
        break;
      case 1:
        stepVec[0] = 0;
        stepVec[1] = step;
        break;
      case 2:
        stepVec[0] = -step;
        stepVec[1] = 0;
        break;
      case 3:
        stepVec[0] = 0;
        stepVec[1] = -step;
        break;
      default:
        stepVec[0] = 0;
        stepVec[1] = 0;
        break;
    }

    Vec2.add(out, out, stepVec);
  }

  /**
   * Tests every cell of the inclusive rectangle spanned by the two cells, not a line between them,
   * and returns false at the first cell whose navAt value is 16. From (1,1) to (3,2) it checks six
   * cells; equal cells check just that one cell.
   */
  public static final boolean isPathClear(int[] from, int[] to) {
    int x;
    int y;
    int xMin;
    int xMax;
    int yMin;
    int yMax;
    boolean blocked = false;

    if (from[0] < to[0]) {
      xMin = from[0];
      xMax = to[0];
    } else {
      xMin = to[0];
      xMax = from[0];
    }

    if (from[1] < to[1]) {
      yMin = from[1];
      yMax = to[1];
    } else {
      yMin = to[1];
      yMax = from[1];
    }

    for (y = yMin; y <= yMax; y += 1) {
      for (x = xMin; x <= xMax; x += 1) {
        if (16 == GameMidlet.navAt(x, y)) {
          blocked = true;
          break;
        }
      }
      if (blocked) {
        break;
      }
    }

    return !blocked;
  }

  // Builds the region graph for the current level, reporting loading progress along the way.
  public static final void buildRegionGraph() {
    // Order matters: measureEdges reads the bounds growAllRegions settles, and both link passes
    // read the run sizes and offsets measureEdges stores.
    GameEngine.showProgress(80);
    growAllRegions();
    measureEdges();
    GameEngine.showProgress(90);
    linkHorizontalNeighbors();
    GameEngine.showProgress(100);
    linkVerticalNeighbors();
  }

  // For each side, finds the run of open cells facing a passable cell and stores its offsets.
  public static final void measureEdges() {
    Region[] regions = GameEngine.regions;
    int regionCount = GameEngine.regionCount;
    int start = 0;
    int span = 0;
    int[] position = scratchPos;

    for (int index = 0; index < regionCount; index += 1) {
      Region region = regions[index];

      int[] link = region.links[0];

      start = 0;
      span = 0;
      position[0] = region.bounds[0];
      position[1] = region.bounds[1];
      // Skips cells that are not junctions or whose cell beyond the side is not passable, counting
      // them in start. The next loop then counts the open run in span, so only the first run on a
      // side is recorded.
      while (position[0] < region.bounds[2]
          && (!GameMidlet.isJunction(position[0], position[1])
          || !GameMidlet.isPassable(position[0], position[1] - 1))) {
        position[0] += 1;
        start += 1;
      }
      while (GameMidlet.isJunction(position[0], position[1])
          && GameMidlet.isPassable(position[0], position[1] - 1)) {
        position[0] += 1;
        span += 1;
      }
      // A side with no run is left untouched, so link[1] stays at the 0 that createRegion set.
      // Span 5 at start 2 gives half 3 with both middle offsets 4; span 4 at start 0 gives half 2
      // with offsets 1 and 2.
      if (span > 0) {
        link[1] = span + 1 >> 1;
        link[3] = start + link[1] - 1;
        link[4] = start + span - link[1];
      }

      link = region.links[1];

      start = 0;
      span = 0;
      position[0] = region.bounds[2] - 1;
      position[1] = region.bounds[1];
      // The right side walks down the last column and tests the cell at x+1.
      while (position[1] < region.bounds[3]
          && (!GameMidlet.isJunction(position[0], position[1])
          || !GameMidlet.isPassable(position[0] + 1, position[1]))) {
        position[1] += 1;
        start += 1;
      }
      while (GameMidlet.isJunction(position[0], position[1])
          && GameMidlet.isPassable(position[0] + 1, position[1])) {
        position[1] += 1;
        span += 1;
      }
      if (span > 0) {
        link[1] = span + 1 >> 1;
        link[3] = start + link[1] - 1;
        link[4] = start + span - link[1];
      }

      link = region.links[2];

      start = 0;
      span = 0;
      position[0] = region.bounds[0];
      position[1] = region.bounds[3] - 1;
      while (position[0] < region.bounds[2]
          && (!GameMidlet.isJunction(position[0], position[1])
          || !GameMidlet.isPassable(position[0], position[1] + 1))) {
        position[0] += 1;
        start += 1;
      }
      while (GameMidlet.isJunction(position[0], position[1])
          && GameMidlet.isPassable(position[0], position[1] + 1)) {
        position[0] += 1;
        span += 1;
      }
      if (span > 0) {
        link[1] = span + 1 >> 1;
        link[3] = start + link[1] - 1;
        link[4] = start + span - link[1];
      }

      link = region.links[3];

      start = 0;
      span = 0;
      position[0] = region.bounds[0];
      position[1] = region.bounds[1];
      // The left side starts at the same corner as the top side but walks down the first column
      // and tests x-1.
      while (position[1] < region.bounds[3]
          && (!GameMidlet.isJunction(position[0], position[1])
          || !GameMidlet.isPassable(position[0] - 1, position[1]))) {
        position[1] += 1;
        start += 1;
      }
      while (GameMidlet.isJunction(position[0], position[1])
          && GameMidlet.isPassable(position[0] - 1, position[1])) {
        position[1] += 1;
        span += 1;
      }
      if (span > 0) {
        link[1] = span + 1 >> 1;
        link[3] = start + link[1] - 1;
        link[4] = start + span - link[1];
      }
    }
  }

  /**
   * Pairs each region that has an open right side with the first region found further along that
   * row, writing each one's id into the other's right or left link. Each pair is set from its left
   * region.
   */
  public static final void linkHorizontalNeighbors() {
    Region[] regions = GameEngine.regions;
    int regionCount = GameEngine.regionCount;
    Region neighbor = null;
    int[] position = scratchPos;

    for (int index = 0; index < regionCount; index += 1) {
      Region region = regions[index];

      int[] link = region.links[1];
      if (link[1] != 0) {
        region.projectOppositeEdge(link, 0, position);
        // Starts two cells right of the edge cell, past the column just beyond the edge, and steps
        // right with no limit until regionAt returns a region, so one must exist further along
        // that row.
        position[0] += 2;
        while ((neighbor = GameMidlet.regionAt(position[0], position[1])) == null) {
          position[0] += 1;
        }

        int[] neighborLink = neighbor.links[3];
        link[2] = neighbor.id;
        neighborLink[2] = region.id;
      }
    }
  }

  /**
   * Mirrors linkHorizontalNeighbors for the bottom side, stepping in y and filling the neighbour's
   * side-0 link.
   */
  public static final void linkVerticalNeighbors() {
    Region[] regions = GameEngine.regions;
    int regionCount = GameEngine.regionCount;
    Region neighbor = null;
    int[] position = scratchPos;

    for (int index = 0; index < regionCount; index += 1) {
      Region region = regions[index];

      int[] link = region.links[2];
      if (link[1] != 0) {
        region.projectOppositeEdge(link, 0, position);
        position[1] += 2;
        while ((neighbor = GameMidlet.regionAt(position[0], position[1])) == null) {
          position[1] += 1;
        }

        int[] neighborLink = neighbor.links[0];
        link[2] = neighbor.id;
        neighborLink[2] = region.id;
      }
    }
  }

  public final boolean isQueued() {
    return 16 == (16 & flags);
  }

  public final boolean isClosed() {
    return 8 == (8 & flags);
  }

  public final boolean isTouched() {
    // True when either the open-list bit (16) or the closed bit (8) is set.
    return 0 != (24 & flags);
  }

  /**
   * Returns the lowest side whose neighbour id equals other's id, or 4 when either region is null
   * or no side matches. getNeighbor turns 4 into null.
   */
  public static final int indexOfLink(Region region, Region other) {
    int[][] links = null;

    if (region == null || other == null) {
      return 4;
    }

    links = region.links;
    int otherId = other.id;

    for (int index = 0; index < 4; index += 1) {
      if (links[index][2] == otherId) {
        return index;
      }
    }
    return 4;
  }

  /**
   * Returns the region whose centre is closest to position's cell, or null when there are no
   * regions. The other candidates stay in the shared list.
   */
  public static final Region takeNearestRegion(int[] position) {
    resetQueue(position);

    findFirstMatching(3, true);
    return pollClosest();
  }

  /**
   * Points worstNearestSlot at the first empty slot, or, when all 12 are filled, at the slot with
   * the largest distance, taking the earliest on ties. offerToQueue overwrites this slot.
   */
  public static final void updateWorstSlot() {
    GameEngine.worstNearestSlot = 0;

    for (int i = 0; i < 12; i += 1) {
      if (GameEngine.nearestRegions[i] == null) {
        GameEngine.worstNearestSlot = i;
        break;
      }

      if (GameEngine.nearestDistances[i] > GameEngine.nearestDistances[GameEngine.worstNearestSlot]) {
        GameEngine.worstNearestSlot = i;
      }
    }
  }

  /**
   * Stores position's cell, as GameMidlet.toCell computes it, in nearestFrom. It then empties all
   * 12 slots with distance 32767, so any smaller distance fits into an empty slot.
   */
  public static final void resetQueue(int[] position) {
    GameMidlet.toCell(position, GameEngine.nearestFrom);

    for (int index = 0; index < 12; index += 1) {
      GameEngine.nearestRegions[index] = null;
      GameEngine.nearestDistances[index] = 32767;
    }

    updateWorstSlot();
  }

  /**
   * Removes and returns the filled slot with the smallest distance, earliest on ties, so distances
   * 7, 3, 3 pick slot 1. If every slot is empty, best stays 0 and null is returned.
   */
  public static final Region pollClosest() {
    int best = 0;

    for (int i = 0; i < 12; i++) {
      if (GameEngine.nearestRegions[i] == null) {
        continue;
      }

      if (GameEngine.nearestRegions[best] == null) {
        best = i;
      } else if (GameEngine.nearestDistances[i] < GameEngine.nearestDistances[best]) {
        best = i;
      }
    }

    Region region = GameEngine.nearestRegions[best];
    GameEngine.nearestRegions[best] = null;
    GameEngine.nearestDistances[best] = 32767;
    return region;
  }

  /**
   * Keeps the 12 regions closest to nearestFrom. It always returns false for a non-null region, so
   * findFirstMatching with stopOn true visits every region.
   */
  public static final boolean offerToQueue(Region region) {
    int[] center = scratchPos;
    region.getCenter(center);
    int dist = PathSearch.manhattanDistance(center, GameEngine.nearestFrom);
    // Empty slots hold 32767, so a region fills an empty slot first. After that it replaces the
    // farthest entry only when strictly closer, so a tie keeps the older region.
    if (dist < GameEngine.nearestDistances[GameEngine.worstNearestSlot]) {
      GameEngine.nearestRegions[GameEngine.worstNearestSlot] = region;
      GameEngine.nearestDistances[GameEngine.worstNearestSlot] = dist;
    }

    updateWorstSlot();
    return region == null;
  }

  /**
   * Tries the 12 queued regions from nearest to farthest and returns the first whose centre cell
   * has a clear rectangle to nearestFrom, or null if none does. When out is given, it is cleared,
   * then set to best's neighbour on the side GameMidlet.directionOf gives for the vector from
   * best's cell centre to position; that neighbour may be null.
   */
  public static final Region searchNearest(int[] position, Region[] out) {
    Region best = null;
    int[] scratchCenter = scratchA;

    if (out != null) {
      out[0] = null;
    }

    resetQueue(position);
    findFirstMatching(3, true);

    Region candidate = null;
    while ((candidate = pollClosest()) != null) {
      candidate.getCenter(scratchCenter);
      if (isPathClear(GameEngine.nearestFrom, scratchCenter)) {
        best = candidate;
        break;
      }
    }

    if (best != null && out != null) {
      int[] from = scratchB;
      int[] direction = scratchC;
      // scratchCenter still holds best's centre because the loop stopped right after reading it.
      Grid.cellCentre(scratchCenter, from);
      Vec2.sub(direction, position, from);
      int dir = GameMidlet.directionOf(direction);
      out[0] = getNeighbor(best, dir);
    }

    return best;
  }

  /**
   * Modes 1 and 3 both offer each region to the nearest list and stop at the first region whose
   * result equals stopOn. Any other mode tests nothing and runs to the end, and reaching the end
   * returns null.
   */
  public static final Region findFirstMatching(int mode, boolean stopOn) {
    Region[] regions = GameEngine.regions;
    int regionCount = GameEngine.regionCount;
    boolean matched = false;
    Region region = null;

    int index = 0;
    while (index < regionCount) {
      region = regions[index];
      if (mode == 1) {
        matched = offerToQueue(region);
        if (matched == stopOn) {
          break;
        }
      } else if (mode == 3) {
        matched = offerToQueue(region);
        if (matched == stopOn) {
          break;
        }
      }
      index++;
    }

    if (index == regionCount) {
      region = null;
    }

    return region;
  }

  /**
   * Returns null for a side outside 0 to 3, including 4 from indexOfLink, and for a side whose
   * neighbour id is -1.
   */
  public static final Region getNeighbor(Region region, int dir) {
    Region neighbor = null;
    int neighborId = 0;

    if (dir < 0 || dir >= 4) {
      return null;
    }

    neighborId = region.links[dir][2];
    if (-1 != neighborId) {
      neighbor = GameEngine.regions[neighborId];
    }

    return neighbor;
  }

  public static final Region randomNeighborExcept(Region region, Region skip) {
    Region neighbor = null;

    // Starts on a random side and walks round the four sides; null when every neighbour is missing
    // or is skip.
    for (int index = GameEngine.randomInt(4), end = index + 4; index < end; index += 1) {
      // The modulo wraps the start, so starting at 2 visits sides 2, 3, 0 and 1.
      int id = region.links[index % 4][2];
      neighbor = id == -1 ? null : GameEngine.regions[id];
      if (neighbor == skip || neighbor == null) {
        continue;
      }
      return neighbor == null ? region : neighbor;
    }
    return null;
  }

  /**
   * Checks the three sides after the one leading to previous, in increasing index order with wrap,
   * and keeps the last one that has a neighbour. With previous on side 1 it checks 2, 3 and 0, and
   * returns side 0's neighbour if there is one. If previous is not linked, the index is 4, so
   * sides 1, 2 and 3 are checked and side 0 never is. Returns null when none has a neighbour.
   */
  public static final Region findLastNeighbor(Region region, Region previous) {
    int[][] links = region.links;
    int index = indexOfLink(region, previous);
    Region neighbor = null;

    for (int offset = 1; offset < 4; offset += 1) {
      int id = links[(index + offset) % 4][2];
      if (id != -1) {
        neighbor = GameEngine.regions[id];
      }
    }

    return neighbor;
  }

  public static final Region createRegion(int x, int y) {
    Region region = null;

    // Fills an existing preallocated Region in place, so GameEngine.regions must already hold
    // objects up to index 116; at 117 regions it returns null.
    if (GameEngine.regionCount < 117) {
      int id = GameEngine.regionCount;
      region = GameEngine.regions[id];
      GameEngine.regionCount = GameEngine.regionCount + 1;
      region.id = id;
      region.bounds[0] = x;
      region.bounds[1] = y;
      region.bounds[2] = x + 1;
      region.bounds[3] = y + 1;
      // Each side gets its own index, an empty run and neighbour id -1, which getNeighbor and
      // randomNeighborExcept read as no neighbour.
      for (int i = 0; i < 4; i++) {
        int[] link = region.links[i];
        link[0] = i;
        link[1] = 0;
        link[2] = -1;
        link[3] = 0;
        link[4] = 0;
      }
      region.nextOpen = null;
      region.flags = 0;
      // 4 is the no-side value that indexOfLink also returns.
      region.backLink = 4;
    }

    return region;
  }

  /**
   * Widens the half-open bounds just enough to contain (x, y). The else branches suffice because a
   * non-empty range cannot have x both below its start and at or past its end.
   */
  public static final void expandBounds(Region region, int x, int y) {
    if (x < region.bounds[0]) {
      region.bounds[0] = x;
    } else if (x >= region.bounds[2]) {
      region.bounds[2] = x + 1;
    }

    if (y < region.bounds[1]) {
      region.bounds[1] = y;
    } else if (y >= region.bounds[3]) {
      region.bounds[3] = y + 1;
    }
  }

  /**
   * Adds junction cell (x, y) to a region and returns it, or returns null for a non-junction. It
   * joins the left cell's region first, then the one above. Failing both, it scans right along
   * this row's junction run for a region in the row above, and only then creates a new region,
   * which is null once 117 exist.
   */
  public static final Region growRegion(int x, int y) {
    int xProbe = 0;
    Region probe = null;

    if (!GameMidlet.isJunction(x, y)) {
      return null;
    }

    if ((probe = GameMidlet.regionAt(x - 1, y)) != null) {
      expandBounds(probe, x, y);
      return probe;
    }

    if ((probe = GameMidlet.regionAt(x, y - 1)) != null) {
      expandBounds(probe, x, y);
      return probe;
    }

    for (xProbe = x + 1; GameMidlet.isJunction(xProbe, y); xProbe += 1) {
      if ((probe = GameMidlet.regionAt(xProbe, y - 1)) != null) {
        expandBounds(probe, x, y);
        return probe;
      }
    }

    return createRegion(x, y);
  }

  /**
   * Scans layer 0 row by row, left to right, so the left and upper cells growRegion looks at are
   * already handled. regionCount is reset first, so createRegion refills slots from 0.
   */
  public static final void growAllRegions() {
    int x = 0;
    int y = 0;

    GameEngine.regionCount = 0;

    for (y = 0; y < GameEngine.layerHeights[0]; y += 1) {
      for (x = 0; x < GameEngine.layerWidths[0]; x += 1) {
        growRegion(x, y);
      }
    }
  }
}
