/*
 * Finds routes over a chart graph in three steps. First, a depth-first search runs over segment
 * tree nodes, whose titles are UUID strings of map items, starting from each segment of a
 * hold-short type. It records every path and keeps those that end on a target type with neither
 * end visible. Next, buildRoutes turns each kept segment sequence into a FlightPath by picking a
 * link from graph.runways for each consecutive pair and filling the points between with trimRoute
 * and collectSegments. Finally, expandRoute adds variants with adjacent HOLD_SHORT points attached
 * or stripped, pruning same-ended routes that have fewer CROSS points. The steps share state
 * through mutable fields and TreeNode marks, so searching must finish before buildRoutes runs.
 */
package app.generator;

import app.model.ChartData;
import app.model.FeatureLink;
import app.model.FlightPath;
import app.model.MapItem;
import app.model.Point2;
import app.model.TreeNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import static app.model.MapItem.MapItemType.CROSS;
import static app.model.MapItem.MapItemType.HOLD_SHORT;

public class RouteFinder {

    /**
     * Result set returned by findRoutes, filled by expandRoute and thinned by pruneLongRoutes.
     * Nothing here clears it, so repeated findRoutes calls on one instance add to earlier results.
     */
    private HashSet foundRoutes = new HashSet();
    /**
     * Path under construction in the depth-first search, holding segment titles as UUID strings;
     * element 0 is the start segment.
     */
    private ArrayList currentPath = new ArrayList();
    /**
     * Recorded paths that start on a hold-short type and end on a target type with neither end
     * visible; buildRoutes turns each into a FlightPath.
     */
    private ArrayList matchedPaths = new ArrayList();
    /**
     * Types a search may start from; segments of these types are never taken as later steps.
     */
    private Set holdShortTypes = new HashSet();
    /**
     * Every snapshot recordCurrentPath takes, matched or not; markNextSegment consults it to see
     * which continuations were already tried.
     */
    private ArrayList allPaths = new ArrayList();
    /**
     * Types at which a path stops extending, and which a matched path must end on.
     */
    private Set targetTypes = new HashSet();
    /**
     * Candidate next segments, one per child point. searchSegments replaces it on each call, so
     * each recursion level works with its own stack.
     */
    private Stack pathStack = new Stack();
    private ChartData graph;
    private List segments;
    private boolean skipOrder;
    private boolean reverseOrder;


    /**
     * The segments given here are replaced by the list passed to findRoutes, which is the list the
     * search uses.
     */
    public RouteFinder(ChartData chartData, java.util.List segments, Set holdShortTypes,
                       Set targetTypes, boolean preserveOrder, boolean reverseOrder) {
        this.graph = chartData;
        this.segments = segments;
        this.holdShortTypes = holdShortTypes;
        this.targetTypes = targetTypes;
        this.skipOrder = reverseOrder;
        this.reverseOrder = preserveOrder;

    }

    /**
     * Adds variants of a built route around HOLD_SHORT points reachable by a link from its points.
     * The first such point not already present is inserted after its source. When a neighbouring
     * identifier (toId plus or minus one) has the same name, that neighbour is inserted too, and
     * the trail at that moment becomes a new route. A route that gains nothing is added unchanged.
     */
    private void expandRoute(FlightPath route) {
        boolean added = false;
        boolean attached = false;
        // Works on a new list so route.steps stays as built; indexes shift as points are inserted,
        // which the changes to i below account for.
        LinkedList trail = new LinkedList(route.steps);
        int attachCount = 0;
        for (int i = 0; i < trail.size(); i++) {
            for (FeatureLink link : (HashSet<FeatureLink>) graph.runways) {
                // Only links leaving the current point's id are considered, and their target must
                // be a HOLD_SHORT item not yet in the trail.
                if (((Point2) trail.get(i)).id == link.fromId) {
                    if (graph.findByIdentifier(link.toId).type == HOLD_SHORT &&
                            !trail.contains(graph.findPoint(link.toId))) {
                        MapItem junction = null;
                        String attachedName = "";
                        // At most one point is attached per call, and none when the next trail
                        // point is already a hold-short item.
                        if ((i + 1 >= trail.size() ||
                                graph.findByIdentifier(((Point2) trail.get(i + 1)).id).type != HOLD_SHORT) &&
                                !attached) {
                            trail.add(i + 1, graph.findPoint(link.toId));
                            junction = graph.findByIdentifier(link.toId);
                            attachedName = junction.name;
                            attached = true;
                        }
                        // attachedName stays empty unless a point was attached during this link's
                        // check, so the name test matches a fresh attachment or an item with an
                        // empty name. The id at i + 2 is tested so a neighbour already in place is
                        // not inserted again.
                        if (graph.findByIdentifier(link.toId + 1) != null &&
                                (i + 2 >= trail.size() || ((Point2) trail.get(i + 2)).id != link.toId + 1) &&
                                attachedName.equalsIgnoreCase(graph.findByIdentifier(link.toId + 1).name)) {
                            trail.add(i + 2, graph.findPoint(link.toId + 1));
                            FlightPath newRoute = new FlightPath(route, new LinkedList(trail));
                            attachCount++;
                            if (attachCount > 1) {
                                // Pruning runs before newRoute is added, so the new route is never
                                // removed by its own pass. Earlier routes with the same end
                                // categories and fewer CROSS points than attachCount are dropped.
                                pruneLongRoutes(trail, attachCount);
                            }
                            foundRoutes.add(newRoute);
                            added = true;
                            // Skips the two inserted points; continue resumes the link scan, so
                            // the remaining links are tested against the point now at i.
                            i += 2;
                            continue;
                        }
                        if (graph.findByIdentifier(link.toId - 1) != null &&
                                (i + 2 >= trail.size() || ((Point2) trail.get(i + 2)).id != link.toId - 1) &&
                                attachedName.equalsIgnoreCase(graph.findByIdentifier(link.toId - 1).name)) {
                            trail.add(i + 2, graph.findPoint(link.toId - 1));
                            FlightPath newRoute = new FlightPath(route, new LinkedList(trail));
                            attachCount++;
                            if (attachCount > 1) {
                                pruneLongRoutes(trail, attachCount);
                            }
                            foundRoutes.add(newRoute);
                            added = true;
                            i += 2;
                            continue;
                        }
                        // step past the inserted hold-short point
                        i++;
                    }
                }
            }
        }
        // After an attachment, one more variant is stored with every HOLD_SHORT point removed; i--
        // keeps the index on the element that slid into the removed slot.
        if (attached) {
            for (int i = 0; i < trail.size(); i++) {
                if (graph.findByIdentifier(((Point2) trail.get(i)).id).type == HOLD_SHORT) {
                    trail.remove(i);
                    i--;
                }
            }
            FlightPath newRoute = new FlightPath(route, new LinkedList(trail));
            foundRoutes.add(newRoute);
        }
        if (!added && !attached) {
            foundRoutes.add(route);
        }
    }

    /**
     * Appends the points of start's feature whose ids lie between start and end. It walks the
     * point list forward when start < end and backward otherwise. Nothing is added when the two
     * ids belong to features of different categories, and equal ids take the backward branch and
     * add that single point.
     */
    private void collectSegments(LinkedList result, int start, int end) {
        MapItem startFeature = graph.findByIdentifier(start);
        MapItem endFeature = graph.findByIdentifier(end);
        if (start < end && startFeature.category.equalsIgnoreCase(endFeature.category)) {
            for (Point2 p : (ArrayList<Point2>) startFeature.points) {
                if (p.id >= start && p.id <= end) {
                    result.add(p);
                }
            }
        } else if (startFeature.category.equalsIgnoreCase(endFeature.category)) {
            for (int i = startFeature.points.size() - 1; i >= 0; i--) {
                if (((Point2) startFeature.points.get(i)).id >= end && ((Point2) startFeature.points.get(i)).id <= start) {
                    result.add((Point2) startFeature.points.get(i));
                }
            }
        }
    }

    /**
     * Depth-first search over segments. Each child point names at most one candidate: the first
     * unmarked segment with that title that is not on the path and not of a hold-short type. The
     * last pushed candidate is taken while the path's tail is not a target type. Otherwise the
     * path is recorded, its tail dropped, and the search resumes from the new tail.
     */
    private void searchSegments(TreeNode segment) {
        pathStack = new Stack();
        for (TreeNode childPoint : (List<TreeNode>) segment.getChildren()) {

            for (TreeNode otherSegment : (List<TreeNode>) segments) {

                if (childPoint.getTitle().equalsIgnoreCase(otherSegment.getTitle()) &&
                        !otherSegment.isMarked() &&
                        !currentPath.contains(otherSegment.getTitle()) &&
                        !holdShortTypes.contains(graph.findById(UUID.fromString(otherSegment.getTitle())).type)) {
                    pathStack.push(otherSegment);
                    break;
                }

            }
        }

        // Popping takes the candidate of the last child that had one; marking it keeps other
        // branches from reusing it until the marks are cleared.
        if (!pathStack.isEmpty() && !targetTypes.contains(graph.findById(UUID.fromString((String) currentPath.get(currentPath.size() - 1))).type)) {
            TreeNode nextPoint = (TreeNode) pathStack.pop();
            nextPoint.setMarked(true);
            currentPath.add(nextPoint.getTitle());
            recordCurrentPath();
            searchSegments(nextPoint);
        } else if (currentPath.size() != 1) {
            // backtrack one step and continue from the previous segment
            recordCurrentPath();
            // The path held more than one entry, so removing the tail leaves at least the start
            // segment for the lookup below.
            currentPath.remove(currentPath.size() - 1);
            // Marks continuations already recorded from the new tail, so the repeated search from
            // it takes a different branch.
            markNextSegment();
            for (TreeNode tn : (List<TreeNode>) segments) {
                if (tn.getTitle().equalsIgnoreCase((String) currentPath.get(currentPath.size() - 1))) {
                    searchSegments(tn);
                }
            }
        }
    }

    /**
     * Stores a snapshot of the current path in allPaths and, when it qualifies, the same snapshot
     * in matchedPaths; a null lookup for either end only skips the match.
     */
    private void recordCurrentPath() {
        MapItem startFeature = graph.findById(UUID.fromString((String) currentPath.get(0)));
        MapItem endFeature = graph.findById(UUID.fromString((String) currentPath.get(currentPath.size() - 1)));
        ArrayList path = new ArrayList(currentPath);
        allPaths.add(path);
        if (startFeature != null && endFeature != null
                && !startFeature.visible && !endFeature.visible
                && holdShortTypes.contains(startFeature.type)
                && targetTypes.contains(endFeature.type)) {
            matchedPaths.add(path);
        }
    }

    /**
     * Joins the newest link of a growing route to the one before it. Steps end as [..., previous
     * arrival, departure, arrival]. If the departure repeats the previous arrival, that duplicate
     * is removed in place. Otherwise the steps are copied up to the first step with the previous
     * arrival's id, the feature points from there to the departure are filled in, and the final
     * arrival is appended. Routes of two steps or fewer pass through unchanged.
     */
    private LinkedList trimRoute(FlightPath tentativeRoute) {
        LinkedList trimmedRoute = new LinkedList();
        if (tentativeRoute.steps.size() > 2 &&
                ((Point2) tentativeRoute.steps.get(tentativeRoute.steps.size() - 2)).id ==
                        ((Point2) tentativeRoute.steps.get(tentativeRoute.steps.size() - 3)).id) {
            tentativeRoute.steps.remove(tentativeRoute.steps.size() - 3);
            return tentativeRoute.steps;
        } else if (tentativeRoute.steps.size() > 2) {
            int endId = ((Point2) tentativeRoute.steps.get(tentativeRoute.steps.size() - 2)).id;
            int secondEndId = ((Point2) tentativeRoute.steps.get(tentativeRoute.steps.size() - 3)).id;
            // Example: steps [A5, B10, B14, C3] copy A5, reach B10, fill in B's points with ids 10
            // to 14, then append C3. A step with that id is found at the third-last position at
            // the latest, so the loop always breaks.
            for (int i = 0; i < tentativeRoute.steps.size(); i++) {
                if (((Point2) tentativeRoute.steps.get(i)).id == secondEndId) {
                    collectSegments(trimmedRoute, secondEndId, endId);
                    trimmedRoute.add((Point2) tentativeRoute.steps.get(tentativeRoute.steps.size() - 1));
                    break;
                } else {
                    trimmedRoute.add((Point2) tentativeRoute.steps.get(i));
                }
            }
        } else {
            return tentativeRoute.steps;
        }
        return trimmedRoute;
    }

    /**
     * Drops from foundRoutes every route whose first and last points share categories with
     * currentRoute's ends and that has fewer CROSS-type points than minCrossings. It iterates a
     * copy, so removing from foundRoutes inside the loop is allowed.
     */
    private void pruneLongRoutes(LinkedList currentRoute, int minCrossings) {
        MapItem startFeature = graph.findByIdentifier(((Point2) currentRoute.get(0)).id);
        MapItem endFeature = graph.findByIdentifier(((Point2) currentRoute.get(currentRoute.size() - 1)).id);

        HashSet tempRoutes = new HashSet(foundRoutes);
        for (Object o : tempRoutes) {
            FlightPath oneRoute = (FlightPath) o;
            if (startFeature.category.equalsIgnoreCase(graph.findByIdentifier(((Point2) oneRoute.steps.get(0)).id).category) &&
                    endFeature.category.equalsIgnoreCase(graph.findByIdentifier(((Point2) oneRoute.steps.get(oneRoute.steps.size() - 1)).id).category)) {
                int crossings = 0;
                for (Point2 p : (LinkedList<Point2>) oneRoute.steps) {
                    if (graph.findByIdentifier(p.id).type == CROSS) {
                        crossings++;
                    }
                }
                if (crossings < minCrossings) {
                    foundRoutes.remove(oneRoute);
                }
            }
        }
    }

    /**
     * True when any segment UUID in the path names a CROSS item; buildRoutes stores the result as
     * the route's crossesRunway flag.
     */
    private boolean containsCrossing(ArrayList segmentList) {
        for (Object o : segmentList) {
            String uuidAsString = (String) o;
            MapItem segment = graph.findById(UUID.fromString(uuidAsString));
            if (segment.type == CROSS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the marks on every segment and on each of its child points, undoing both search
     * progress and markNextSegment's blocks.
     */
    private void clearVisited() {
        for(TreeNode singleSegment : (List<TreeNode>) segments) {
            singleSegment.setMarked(false);
            for (TreeNode singlePoint : (List<TreeNode>) singleSegment.getChildren()) {
                singlePoint.setMarked(false);
            }
        }
    }

    /**
     * For each matched path, builds the point sequence by linking each pair of consecutive
     * segments; a pair with no link of matching categories adds nothing. The ends of the finished
     * steps give fromId and toId before expandRoute adds variants to foundRoutes.
     */
    private void buildRoutes() {
        for (Object o : matchedPaths) {
            ArrayList matchedPath = (ArrayList) o;
            FlightPath branch = new FlightPath();
            outerloop:
            for (int i = 0; i < matchedPath.size(); i++) {
                int j = i + 1;
                // j reaching the size means i is the last segment, which has no successor.
                if (j == matchedPath.size()) {
                    continue;
                }
                // take the first link joining this segment to the next one, in either direction
                for (FeatureLink link : (HashSet<FeatureLink>) graph.runways) {
                    // Segments match by category. A link qualifies when its fromId feature has
                    // segment i's category and its toId feature has segment j's, or the reverse.
                    // Which qualifying link is used depends on the set's iteration order.
                    if (graph.findByIdentifier(link.fromId).category.equalsIgnoreCase(graph.findById(UUID.fromString((String) matchedPath.get(i))).category) &&
                            graph.findByIdentifier(link.toId).category.equalsIgnoreCase(graph.findById(UUID.fromString((String) matchedPath.get(j))).category)) {
                            branch.steps.add(graph.findPoint(link.fromId));
                            branch.steps.add(graph.findPoint(link.toId));
                            // trimRoute runs after every pair, so the points along each shared
                            // feature are filled in before the next link is appended.
                            branch.steps = trimRoute(branch);
                            continue outerloop;
                    } else if (graph.findByIdentifier(link.toId).category.equalsIgnoreCase(graph.findById(UUID.fromString((String) matchedPath.get(i))).category) &&
                            graph.findByIdentifier(link.fromId).category.equalsIgnoreCase(graph.findById(UUID.fromString((String) matchedPath.get(j))).category)) {
                            // Only reversed links are checked for crossesRunway; a link with the
                            // flag set is passed over, and the scan moves to the next link.
                            if (link.crossesRunway) {
                                continue;
                            }
                        branch.steps.add(graph.findPoint(link.toId));
                        branch.steps.add(graph.findPoint(link.fromId));
                        branch.steps = trimRoute(branch);
                        continue outerloop;
                    }

                }
            }
            MapItem first = graph.findByIdentifier(((Point2) branch.steps.get(0)).id);
            MapItem last = graph.findByIdentifier(((Point2) branch.steps.get(branch.steps.size() - 1)).id);
            branch.crossesRunway = containsCrossing(matchedPath);

            branch.toId = last.uuid;
            branch.fromId = first.uuid;

            expandRoute(branch);
        }
    }

    /**
     * After backtracking, marks each segment that a recorded path visited right after the current
     * tail, so searchSegments, which skips marked segments, tries a different continuation. All
     * earlier marks are cleared first.
     */
    private void markNextSegment() {
        clearVisited();
        for (Object o : allPaths) {
            ArrayList path = (ArrayList) o;
            if (path.contains(currentPath.get(currentPath.size() - 1))) {
                // lastIndexOf follows a tail that occurs several times in a path from its last
                // occurrence; a tail at the end of a path has no successor.
                if (path.lastIndexOf(currentPath.get(currentPath.size() - 1)) + 1 != path.size()) {
                    String nextFeatureId = (String) path.get(path.lastIndexOf(currentPath.get(currentPath.size() - 1)) + 1);
                    for (TreeNode tn : (List<TreeNode>) segments) {
                        if (tn.getTitle().equalsIgnoreCase(nextFeatureId)) {
                            tn.setMarked(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs a fresh search from every segment whose item type is a hold-short type, resetting marks
     * and currentPath for each start. It then builds and expands routes from all matched paths.
     */
    public HashSet findRoutes(java.util.List segments) {
        this.segments = segments;
        for (TreeNode eachSegment : (List<TreeNode>) segments) {
            clearVisited();
            currentPath.clear();
            currentPath.add(eachSegment.getTitle());
            if (holdShortTypes.contains(graph.findById(UUID.fromString((String) currentPath.get(0))).type)) {
                searchSegments(eachSegment);
            }
        }
        buildRoutes();
        return foundRoutes;
    }

}
