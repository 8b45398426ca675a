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
        int top = 4;
        if (stackTop > 0) {
            top = stack[stackTop - 1];
        }
        return top;
    }

    public static int[] scratchA = new int[2];
    public static int[] scratchB = new int[2];
    public static int[] scratchC = new int[2];
    public static int[] scratchD = new int[2];
    public static int[] scratchE = new int[2];

    // Reset search state of all nodes: cost, estimate, backLink (4), clear flags bits 3-4.
    public static final void resetNodes() {
        Region[] nodes = GameEngine.regions;
        int count = GameEngine.regionCount;
        for (int i = 0; i < count; i++) {
            Region node = nodes[i];
            node.cost = 0;
            node.estimate = 0;
            node.backLink = 4;
            // Bit 0x10 marks a node as on the open list and bit 0x08 as closed; both must be clear
            // before a new search. Setting backLink to 4 means no back link, which buildPath
            // tests for.
            node.flags &= ~0x18;
        }
    }

    // A* search from the unit's end node to route.node; each reached node's
    // backLink points back toward the node it was reached from.
    public static final void search(Unit unit) {
        PathSearch ps = unit.route;
        Region goal = ps.node;
        Region source = unit.endNode;

        // The end node's back link points at the start node so the search never expands back
        // across the unit's own edge.
        source.backLink = Region.indexOfLink(unit.endNode, unit.startNode);
        source.cost = 0;

        source.estimate = nodeDistance(source, goal);

        // Open list starts with the end node only
        source.nextOpen = null;  // open-list terminator
        Region open = source;

        source.flags |= 0x10;

        while (open != null) {
            Region current = open;
            open = open.nextOpen;
            current.flags &= ~0x10;

            // The search stops once the goal is taken from the open list, not when it is first
            // reached.
            if (current == goal) {
                break;
            }

            for (int dir = 0; dir < 4; dir++) {
                Region neighbor;
                int neighborId = current.links[dir][2];
                if (-1 == neighborId) {
                    neighbor = null;
                } else {
                    neighbor = GameEngine.regions[neighborId];
                }
                if (neighbor == null) continue;
                // The side leading back to the predecessor is skipped.
                if (dir == current.backLink) continue;

                int newG = current.cost + nodeDistance(current, neighbor);
                // A neighbour is updated when it is reached for the first time or by a cheaper
                // route; a closed node that improves is reopened by clearing bit 8.
                if (!neighbor.isTouched() || neighbor.cost > newG) {
                    neighbor.cost = newG;
                    neighbor.estimate = nodeDistance(neighbor, goal);
                    neighbor.backLink = Region.indexOfLink(neighbor, current);
                    // A node already on the open list keeps its updated cost and back link but is
                    // not queued again, so its place in the list is not updated.
                    if (neighbor.isQueued()) continue;
                    if (neighbor.isClosed()) {
                        neighbor.flags &= ~8;
                    }

                    // Node 116 serves as the head of the open list while inserting
                    Region head = GameEngine.regions[116];
                    head.nextOpen = open;
                    Region before = head;

                    // Keep the open list sorted by cost + estimate
                    while (true) {
                        Region next = before.nextOpen;
                        // The strict comparison places a new node after existing nodes of equal
                        // score.
                        if (next == null || neighbor.cost + neighbor.estimate < next.cost + next.estimate) break;
                        before = before.nextOpen;
                    }
                    neighbor.nextOpen = before.nextOpen;
                    before.nextOpen = neighbor;
                    neighbor.flags |= 0x10;
                    // The head may have changed, so the list start is reloaded from the dummy.
                    open = head.nextOpen;
                }
            }
            current.flags |= 8;
        }
    }

    // Walk from route.node back to the end node, pushing the directions onto the stack
    public static final void buildPath(Unit unit) {
        PathSearch ps = unit.route;
        // A backLink of 4 means the goal was never reached, so no path is built.
        if (ps.node.backLink == 4) return;
        Region node = ps.node;

        while (true) {
            // The back link points toward the end node, so the opposite direction is the step from
            // the predecessor into this node. Pushing while walking back leaves the first step on
            // top of the stack.
            int step = Grid.oppositeSide(node.backLink);
            if (node == unit.endNode) {
                break;
            }
            ps.push(step);
            node = Region.getNeighbor(node, node.backLink);
        }
    }

    // Picks the side of the current node the target lies furthest beyond; 4 if none.
    public static final void chooseDirection(Unit unit) {
        // Only a positive overshoot counts; a target inside all four edges leaves direction 4.
        int bestDir = 4;  // sentinel
        int bestVal = 0;

        int[] rect = scratchC;
        Region node = unit.route.node;
        int[] targetPos = unit.route.target;

        // Direction 0
        node.projectOppositeEdge(node.links[0], 0, rect);
        int proj0 = rect[1] - targetPos[1];
        if (0 < proj0) {
            bestVal = proj0;
            bestDir = 0;
        }

        // Direction 1
        node.projectOppositeEdge(node.links[1], 0, rect);
        int proj1 = targetPos[0] - rect[0];
        if (bestVal < proj1) {
            bestVal = proj1;
            bestDir = 1;
        }

        // Direction 2
        node.projectOppositeEdge(node.links[2], 0, rect);
        int proj2 = targetPos[1] - rect[1];
        if (bestVal < proj2) {
            bestVal = proj2;
            bestDir = 2;
        }

        // Direction 3
        node.projectOppositeEdge(node.links[3], 0, rect);
        int proj3 = rect[0] - targetPos[0];
        if (bestVal < proj3) {
            bestDir = 3;
        }

        unit.route.direction = bestDir;
    }

    public static final void assignTarget(Unit unit, int unused) {
        PathSearch ps = unit.route;
        int[] targetPos = PathSearch.scratchD;
        int[] targetCell = PathSearch.scratchE;

        // This returns early when initialized is nonzero, so ensureInitialized blocks any later
        // retargeting until reset clears the flag.
        if (0 != ps.initialized) return;

        int targetActor = unit.targetActor;
        if (targetActor < 0) return;
        // Only actor indices 0..8 are accepted as targets.
        if (targetActor >= 9) return;

        // Convert the actor's position into the target point
        Mover targetMover = GameEngine.actors[targetActor];
        targetPos[0] = targetMover.position[0];
        targetPos[1] = targetMover.position[1];
        GameMidlet.toCell(targetPos, targetCell);

        // Nothing to do if the target has not changed
        int diff = GameMidlet.comparePoints(ps.target, targetCell);
        // The search reruns only if the target's converted point moved or no node is set yet.
        if (ps.node != null && diff == 0) return;

        // Nearest region
        Region nearest = Region.searchNearest(targetPos, null);
        if (nearest == null) return;
        // When the target is inside the current node, only the target and side are refreshed, and
        // the existing stack is kept.
        if (nearest == ps.node) {
            ps.setTarget(targetCell);
            chooseDirection(unit);
            return;
        }

        resetNodes();

        ps.reset();
        ps.node = nearest;
        ps.setTarget(targetCell);

        // chooseDirection runs before search, which reads route.node as its goal.
        chooseDirection(unit);
        search(unit);
        buildPath(unit);
    }

    // True when the route's node (or its step in the chosen direction) lies on the
    // unit's edge between endNode and startNode.
    public static final boolean isOnPath(Unit unit) {
        int onPath = 0;

        PathSearch ps;
        Region current;
        if ((ps = unit.route) != null && (current = ps.node) != null) {
            // With direction 4, the node itself must be one end of the unit's edge. Otherwise the
            // node and its neighbour must be that edge, in either order.
            if (4 == ps.direction) {
                if (current == unit.endNode || current == unit.startNode) {
                    onPath = 1;
                }
            } else {
                Region neighbor;
                if ((neighbor = Region.getNeighbor(current, ps.direction)) != null
                        && (current == unit.endNode && neighbor == unit.startNode
                            || neighbor == unit.endNode && current == unit.startNode)) {
                    onPath = 1;
                }
            }
        }

        return 1 == onPath;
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
        int[] centerA = PathSearch.scratchA;
        int[] centerB = PathSearch.scratchB;
        a.getCenter(centerA);
        b.getCenter(centerB);
        return manhattanDistance(centerA, centerB);
    }
}
