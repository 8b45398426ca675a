public final class PathSearch {

    /**
     * Directions are stored as bytes, so at most 128 steps fit; push does no bounds check.
     */
    public byte[] stack = new byte[128];       // directions still to walk, top = next step
    public int stackTop;        // current stack pointer
    public int[] target = new int[2];        // target point (x, y)
    public Region node;        // node the search leads to

    public int direction;           // side of node facing the target, 4 = none
    public int initialized;

    public final void reset() {
        stackTop = 0;
        target[0] = 0;
        target[1] = 0;
        node = null;
        direction = 4;
        initialized = 0;
    }

    public final void setTarget(int[] dest) {
        target[0] = dest[0];
        target[1] = dest[1];
    }

    public final void push(int value) {
        stack[stackTop] = (byte)value;
        stackTop++;
    }

    // Returns the top direction and removes it; 4 when the stack is empty
    public final int pop() {
        int top = peek();
        // Since 4 doubles as the empty marker, a pushed value of 4 could never be popped.
        if (4 != top) {
            stackTop--;
        }
        return top;
    }

    public final int peek() {
        byte direction = (byte)4;
        if (stackTop > 0) {
            direction = stack[stackTop - 1];
        }
        return direction;
    }

    // === Shared static work buffers ===
    public static int[] scratchA = new int[2];
    public static int[] scratchB = new int[2];
    public static int[] scratchC = new int[2];
    public static int[] scratchD = new int[2];
    public static int[] scratchE = new int[2];

    // =========================================================
    // Internal helpers
    // =========================================================

    // Reset search state of all nodes: cost, weight, edgeCount (4), clear flags bits 3-4.
    public static final void resetNodes() {
        Region b = null;
        Region[] nodes = GameEngine.tiles;
        int count = GameEngine.regionCount;
        for (int i = 0; i < count; i++) {
            Region b2;
            (b2 = nodes[i]).cost = 0;
            b2.weight = 0;
            b2.edgeCount = 4;
            // Bit 0x10 marks a node as on the open list and bit 0x08 as closed; both must be clear
            // before a new search. Setting edgeCount to 4 means no back link, which buildPath
            // tests for.
            b2.flags &= ~0x18;
        }
    }

    // =========================================================
    // A* search
    // =========================================================

    // A* search from the unit's end node to partner.node; each reached node's
    // edgeCount points back toward the node it was reached from.
    public static final void search(Unit le) {
        PathSearch ps = le.partner;
        int i = 0;
        Region b = ps.node;
        Region b2;
        b2 = le.endNode;

        // The end node's back link points at the start node so the search never expands back
        // across the unit's own edge.
        b2.edgeCount = Region.indexOfLink(le.endNode, le.startNode);
        Region b3 = b;
        b2.cost = 0;

        b2.weight = nodeDistance(b2, b3);

        // Open list starts with the end node only
        b2.parent = null;  // open-list terminator
        b = b2;

        b2.flags |= 0x10;

        while (b != null) {
            Region b4 = b;
            b = b.parent;
            b4.flags &= ~0x10;

            // The search stops once the goal is taken from the open list, not when it is first
            // reached.
            if (b4 == b3) {
                break;
            }

            for (int dir = 0; dir < 4; dir++) {
                Region b5;
                int a1 = b4.links[dir][2];
                if (-1 == a1) {
                    b5 = null;
                } else {
                    b5 = GameEngine.tiles[a1];
                }
                if (b5 == null) continue;
                // The side leading back to the predecessor is skipped.
                if (dir == b4.edgeCount) continue;

                int newG = b4.cost + nodeDistance(b4, b5);
                // A neighbour is updated when it is reached for the first time or by a cheaper
                // route; a closed node that improves is reopened by clearing bit 8.
                if (!b5.isTouched() || b5.cost > newG) {
                    b5.cost = newG;
                    b5.weight = nodeDistance(b5, b3);
                    b5.edgeCount = Region.indexOfLink(b5, b4);
                    // A locked node keeps its updated cost and back link but is never queued.
                    if (b5.isLocked()) continue;
                    if (b5.isVisited()) {
                        b5.flags &= ~8;
                    }

                    Region b7;

                    // Node 116 serves as the head of the open list while inserting
                    Region b6 = GameEngine.tiles[116];
                    b6.parent = b;
                    b7 = b6;

                    // Keep the open list sorted by cost + weight
                    while (true) {
                        Region b8 = b7.parent;
                        // The strict comparison places a new node after existing nodes of equal
                        // score.
                        if (b8 == null || b5.cost + b5.weight < b8.cost + b8.weight) break;
                        b7 = b7.parent;
                    }
                    b5.parent = b7.parent;
                    b7.parent = b5;
                    b5.flags |= 0x10;
                    // The head may have changed, so the list start is reloaded from the dummy.
                    b = b6.parent;
                }
            }
            b4.flags |= 8;
        }
    }

    // Walk from partner.node back to the end node, pushing the directions onto the stack
    public static final void buildPath(Unit le) {
        PathSearch ps = le.partner;
        // An edgeCount of 4 means the goal was never reached, so no path is built.
        if (ps.node.edgeCount == 4) return;
        Region b = ps.node;

        while (true) {
            // The back link points toward the end node, so the opposite direction is the step from
            // the predecessor into this node. Pushing while walking back leaves the first step on
            // top of the stack.
            int a1 = Grid.toDirIndex(b.edgeCount);
            if (b == le.endNode) {
                break;
            }
            ps.push(a1);
            b = Region.getNeighbor(b, b.edgeCount);
        }
    }

    // =========================================================
    // Direction scanning
    // =========================================================

    // Picks the side of the current node the target lies furthest beyond; 4 if none.
    public static final void chooseDirection(Unit le) {
        // Only a positive overshoot counts; a target inside all four edges leaves direction 4.
        int bestDir = 4;  // sentinel
        int bestVal = 0;

        int[] rect = scratchC;
        Region block = le.partner.node;
        int[] targetPos = le.partner.target;

        // Direction 0
        block.projectOppositeEdge(block.links[0], 0, rect);
        int proj0 = rect[1] - targetPos[1];
        if (0 < proj0) {
            bestVal = proj0;
            bestDir = 0;
        }

        // Direction 1
        block.projectOppositeEdge(block.links[1], 0, rect);
        int proj1 = targetPos[0] - rect[0];
        if (bestVal < proj1) {
            bestVal = proj1;
            bestDir = 1;
        }

        // Direction 2
        block.projectOppositeEdge(block.links[2], 0, rect);
        int proj2 = targetPos[1] - rect[1];
        if (bestVal < proj2) {
            bestVal = proj2;
            bestDir = 2;
        }

        // Direction 3
        block.projectOppositeEdge(block.links[3], 0, rect);
        int proj3 = rect[0] - targetPos[0];
        if (bestVal < proj3) {
            bestDir = 3;
        }

        le.partner.direction = bestDir;
    }

    // =========================================================
    // Main entry: setup target + invoke pathfinding
    // =========================================================

    // Full setup + pathfinding logic.
    public static final void assignTarget(Unit le, int unused) {
        PathSearch ps = le.partner;
        int[] targetPos = PathSearch.scratchD;
        int[] unkTilePos = PathSearch.scratchE;

        // This returns early when initialized is nonzero, so ensureInitialized blocks any later
        // retargeting until reset clears the flag.
        if (0 != ps.initialized) return;

        int targetEntity;
        if ((targetEntity = le.idleCode) < 0) return;
        // Only actor indices 0..8 are accepted as targets.
        if (targetEntity >= 9) return;

        // Convert the actor's position into the target point
        Mover targetHero = GameEngine.actors[targetEntity];
        targetPos[0] = targetHero.position[0];
        targetPos[1] = targetHero.position[1];
        GameMidlet.setVec(targetPos, unkTilePos);

        // Nothing to do if the target has not changed
        int diff = GameMidlet.comparePoints(ps.target, unkTilePos);
        // The search reruns only if the target's converted point moved or no node is set yet.
        if (ps.node != null && diff == 0) return;

        // Nearest block
        Region b;
        if ((b = Region.searchNearest(targetPos, (Region[]) null)) == null) return;
        // When the target is inside the current node, only the target and side are refreshed, and
        // the existing stack is kept.
        if (b == ps.node) {
            ps.setTarget(unkTilePos);
            chooseDirection(le);
            return;
        }

        // Setup search node
        resetNodes();

        ps.reset();
        ps.node = b;
        ps.setTarget(unkTilePos);

        // chooseDirection runs before search, which reads partner.node as its goal.
        chooseDirection(le);
        search(le);
        buildPath(le);
    }

    // True when the partner's node (or its step in the chosen direction) lies on the
    // unit's edge between endNode and startNode.
    public static final boolean isOnPath(Unit le) {
        int challenge = 0;

        PathSearch ps;
        Region current;
        if ((ps = le.partner) != null && (current = ps.node) != null) {
            // With direction 4, the node itself must be one end of the unit's edge. Otherwise the
            // node and its neighbour must be that edge, in either order.
            if (4 == ps.direction) {
                if (current == le.endNode || current == le.startNode) {
                    challenge = 1;
                }
            } else {
                Region neighbor;
                if ((neighbor = Region.getNeighbor(current, ps.direction)) != null
                        && (current == le.endNode && neighbor == le.startNode
                            || neighbor == le.endNode && current == le.startNode)) {
                    challenge = 1;
                }
            }
        }

        return 1 == challenge;
    }

    // Resets the search state once, on first use
    public final void ensureInitialized() {
        if (0 == initialized) {
            reset();
            initialized = 1;
        }
    }

    // ---- Manhattan distance between node centers ----
    public static final int manhattanDistance(int[] a, int[] b) {
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]);
    }

    public static final int nodeDistance(Region a, Region b) {
        int[] centerSlot = PathSearch.scratchA;
        int[] centerSlot2 = PathSearch.scratchB;
        a.getCenter(centerSlot);
        b.getCenter(centerSlot2);
        return manhattanDistance(centerSlot, centerSlot2);
    }
}
