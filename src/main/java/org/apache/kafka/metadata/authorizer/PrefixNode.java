package org.apache.kafka.metadata.authorizer;

import org.apache.kafka.server.immutable.ImmutableNavigableMap;

/**
 * An immutable node of the ACL prefix tree: the ACLs filed under its name and its children keyed by their names.
 * The root is named "".
 */
record PrefixNode(ImmutableNavigableMap<String, PrefixNode> children, String name, ResourceAcls resourceAcls) {

    PrefixNode(String name, ResourceAcls resourceAcls) {
        // A new node starts with no children.
        this(ImmutableNavigableMap.empty(), name, resourceAcls);
    }

    boolean isRoot() {
        // Any node named "" counts as the root.
        return name.isEmpty();
    }

    boolean isEmpty() {
        // A node that has children but no ACLs of its own is not empty.
        return resourceAcls.isEmpty() && children.isEmpty();
    }

    @Override
    public String toString() {
        return "PrefixNode(name=" + name + ", acls=" + resourceAcls.acls() + ", children=" + children.keySet() + ")";
    }
}
