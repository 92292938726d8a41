package org.apache.kafka.metadata.authorizer;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.server.immutable.ImmutableNavigableMap;

/**
 * Builds an updated prefix tree from changes.
 * <p>
 * This class splits up record changes based on the node names of the prefix tree and traverses the tree using the new
 * (child, changes) state as parent(s) for the next round of updates and so on.
 */
final class PrefixTreeBuilder implements AclsBuilder<PrefixNode> {

    private static final Logger LOG = LoggerFactory.getLogger(PrefixTreeBuilder.class);

    private final TreeMap<String, ResourceAclsBuilder> changes;

    PrefixTreeBuilder() {
        this.changes = new TreeMap<>();
    }

    /**
     * Each StandardAcl is tagged to a PrefixNode name. Save the unordered StandardAcls and split them up.
     */
    @Override
    public void newAddition(StandardAcl acl) {
        // split the changes based on the node names from the root down
        changes.computeIfAbsent(acl.resourceNameForPrefixNode(), __ -> new ResourceAclsBuilder()).newAddition(acl);
    }

    @Override
    public void newRemoval(StandardAcl acl) {
        // split the changes based on the node names from the root down
        changes.computeIfAbsent(acl.resourceNameForPrefixNode(), __ -> new ResourceAclsBuilder()).newRemoval(acl);
    }

    /**
     * Starting at the root of the tree, traverse the tree and:
     * - Update the immutable tree with the split changes
     * Note: the root PrefixNode can only have children, not acls.
     */
    @Override
    public PrefixNode build(PrefixNode oldRoot) {
        PrefixNode newRoot = oldRoot;
        // TreeMap iteration visits resource names in sorted order, so a shorter prefix such as
        // "ab" is applied before "abc" and each change starts again from the latest root.
        for (Map.Entry<String, ResourceAclsBuilder> changeEntry : changes.entrySet()) {
            newRoot = buildNode(newRoot, changeEntry);
        }
        return newRoot;
    }

    /**
     * Build a changed PrefixNode including changes to itself and its children.
     */
    PrefixNode buildNode(PrefixNode oldNode, Map.Entry<String, ResourceAclsBuilder> changeEntry) {
        final ResourceAclsBuilder nodeChanges = changeEntry.getValue();
        final ResourceAcls newResourceAcls;
        final ImmutableNavigableMap<String, PrefixNode> newChildren;
        // An exact name match means the changes belong to this node; otherwise they belong
        // somewhere under it and are passed down to the children.
        if (changeEntry.getKey().equals(oldNode.name())) {
            LOG.trace("Updating PrefixNode={} with changes={}", oldNode.name(), nodeChanges);
            newResourceAcls = oldNode.resourceAcls().copyWithChanges(nodeChanges);
            newChildren = oldNode.children();
        } else {
            newResourceAcls = oldNode.resourceAcls();
            newChildren = buildNewChildren(oldNode, changeEntry);
        }

        // if the node has no resourceAcls and only 1 child, then replace the node with the only child.
        if (!oldNode.isRoot() && newResourceAcls.isEmpty() && newChildren.size() == 1) {
            final PrefixNode child = newChildren.values().iterator().next();
            LOG.trace("Replacing empty node={} with the only child={}", oldNode.name(), child);
            return child;
        }

        return new PrefixNode(newChildren, oldNode.name(), newResourceAcls);
    }

    /**
     * Build children for the new parent. The goal is to return changed children or to return only a minimal total number of children.
     * - A new child is added.
     * - It turns out not to be a child of the parm passed in -- it IS a child but not a direct child ... so old child is replaced with a virtual
     * node that replaces the old child.
     * - It turns out to be a sibling of the parm passed in -- a new virtual node is created to replace the parm passed in
     * - It turns out to be a parent of an existing child -- create a new node to replace that existing child
     * <p>
     * This method only updates nodes along a path to a change starting at the parm passed in. The rest of the nodes (both the other children and the
     * grandchildren of the one path that does change) are left untouched (except for a potential PrefixNode name change for children along the path
     * of a change).
     */
    ImmutableNavigableMap<String, PrefixNode> buildNewChildren(PrefixNode parent, Map.Entry<String, ResourceAclsBuilder> changeEntry) {
        ImmutableNavigableMap<String, PrefixNode> newChildren = parent.children();

        final String newResourceName = changeEntry.getKey();
        // Children are sorted by name, so the floor and ceiling keys are the only existing
        // children that can share the longest prefix with the new name.
        final String floorKey = newChildren.floorKey(newResourceName);
        final String ceilingKey = newChildren.ceilingKey(newResourceName);
        final ChildrenUpdate childrenUpdate = ChildrenUpdate.create(parent, newResourceName, floorKey, ceilingKey);

        if (LOG.isTraceEnabled()) {
            LOG.trace("For parent node=(name={}, children={}) and childEntry={}, childrenUpdate={}", parent.name(), parent.children().keySet(), changeEntry, childrenUpdate);
        }
        switch (childrenUpdate) {
            case CHANGE_AFFECTS_CHILD_OR_GRANDCHILD:
                // recurse
                PrefixNode updatedChild = buildNode(newChildren.get(floorKey), changeEntry);
                // A child that ends up empty after its changes is dropped instead of being kept as
                // an empty node.
                if (!updatedChild.isEmpty()) {
                    if (updatedChild.name().equals(floorKey)) {
                        // child name didn't change
                        newChildren = newChildren.updated(floorKey, updatedChild);
                    } else {
                        // child name did change
                        newChildren = newChildren.removed(floorKey).updated(updatedChild.name(), updatedChild);
                    }
                } else {
                    // replace old child with nothing if the new child is empty
                    newChildren = newChildren.removed(floorKey);
                }
                break;
            case CREATE_A_COMMON_PARENT:
                int floorMatchesUpto = matchesUpTo(newResourceName, floorKey);
                int ceilingMatchesUpto = matchesUpTo(newResourceName, ceilingKey);
                final int keyMatchesUpto;
                final String existingChildKey;
                // Uses the same tie rule as ChildrenUpdate.create: the floor wins when its match
                // is non-zero and at least as long as the ceiling's, so both choose the same
                // existing child.
                if (floorMatchesUpto > 0 && floorMatchesUpto >= ceilingMatchesUpto) {
                    existingChildKey = floorKey;
                    keyMatchesUpto = floorMatchesUpto;
                } else {
                    existingChildKey = ceilingKey;
                    keyMatchesUpto = ceilingMatchesUpto;
                }
                // For example, with new name "abcx" and existing child "abcy", the shared prefix
                // is 3, which gives a new parent "abc" holding both as children.
                String newChildResourceName = newResourceName.substring(0, keyMatchesUpto);

                PrefixNode grandChild1 = buildNode(new PrefixNode(newResourceName, ResourceAcls.EMPTY), changeEntry);
                ImmutableNavigableMap<String, PrefixNode> grandChildren = ImmutableNavigableMap.singleton(newResourceName, grandChild1);

                PrefixNode grandChild2 = newChildren.get(existingChildKey);
                grandChildren = grandChildren.updated(existingChildKey, grandChild2);

                PrefixNode newChild = new PrefixNode(grandChildren, newChildResourceName, ResourceAcls.EMPTY);
                newChildren = newChildren.removed(existingChildKey).updated(newChildResourceName, newChild);
                break;
            case INSERT_BEFORE_A_CHILD:
                // The new name is a prefix of the ceiling child, so that child is moved under a
                // new node named after the change; if that node ends up empty, buildNode returns the
                // ceiling child itself, so the result is filed under its own name.
                grandChildren = ImmutableNavigableMap.singleton(ceilingKey, newChildren.get(ceilingKey));
                newChild = buildNode(new PrefixNode(grandChildren, newResourceName, ResourceAcls.EMPTY), changeEntry);
                newChildren = newChildren.removed(ceilingKey).updated(newChild.name(), newChild);
                break;
            case ADD_AS_CHILD:
                newChild = buildNode(new PrefixNode(newResourceName, ResourceAcls.EMPTY), changeEntry);
                newChildren = newChildren.updated(newResourceName, newChild);
                break;
        }

        return newChildren;
    }

    /**
     * Returns the length of the common leading prefix, for example 3 for "abcd" and "abx1". It
     * returns 0 when either argument is null, which happens when floorKey or ceilingKey has no
     * entry.
     */
    static int matchesUpTo(String resource, String pattern) {
        if (resource == null || pattern == null) return 0;
        int i = 0;
        while (resource.length() != i && pattern.length() != i && resource.charAt(i) == pattern.charAt(i)) {
            i++;
        }
        return i;
    }

    enum ChildrenUpdate {

        CHANGE_AFFECTS_CHILD_OR_GRANDCHILD, CREATE_A_COMMON_PARENT, INSERT_BEFORE_A_CHILD, ADD_AS_CHILD;

        static ChildrenUpdate create(PrefixNode parent, String changeResourceName, String floorKey, String ceilingKey) {
            String parentResourceName = parent.name();
            // Every change reaching this parent must lie in its subtree; otherwise the tree has
            // been walked down the wrong path.
            if (!changeResourceName.startsWith(parentResourceName)) {
                throw new RuntimeException("Changed resource name should start with parent resource name");
            }
            int floorMatchesUpto = matchesUpTo(changeResourceName, floorKey);
            int ceilingMatchesUpto = matchesUpTo(changeResourceName, ceilingKey);

            if (floorMatchesUpto > 0 && floorMatchesUpto >= ceilingMatchesUpto) {
                // The floor child's whole name is a prefix of the change, so the change belongs at
                // or under that child.
                if (floorMatchesUpto == floorKey.length()) {
                    return CHANGE_AFFECTS_CHILD_OR_GRANDCHILD;
                } else if (parentResourceName.equals(floorKey.substring(0, floorMatchesUpto))) {
                    return ADD_AS_CHILD;
                } else {
                    return CREATE_A_COMMON_PARENT;
                }
            } else if (ceilingMatchesUpto > 0) {
                if (ceilingMatchesUpto == changeResourceName.length()) {
                    return INSERT_BEFORE_A_CHILD;
                } else if (parentResourceName.equals(ceilingKey.substring(0, ceilingMatchesUpto))) {
                    return ADD_AS_CHILD;
                } else {
                    return CREATE_A_COMMON_PARENT;
                }
            } else {
                // the change doesn't match any existing child keys. it can be newly added as a child.
                return ADD_AS_CHILD;
            }
        }
    }
}
