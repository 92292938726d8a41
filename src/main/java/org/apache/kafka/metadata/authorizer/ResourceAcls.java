package org.apache.kafka.metadata.authorizer;

import org.apache.kafka.server.immutable.ImmutableSet;

/**
 * The immutable set of ACLs held by one prefix tree node.
 */
record ResourceAcls(ImmutableSet<StandardAcl> acls) {

    /**
     * One shared instance for nodes without ACLs; immutability lets them all share it.
     */
    static final ResourceAcls EMPTY = new ResourceAcls(ImmutableSet.empty());

    boolean isEmpty() {
        return acls.isEmpty();
    }

    /**
     * Returns a new ResourceAcls with the builder's removals and additions applied.
     */
    ResourceAcls copyWithChanges(ResourceAclsBuilder changes) {
        ImmutableSet<StandardAcl> newAcls = acls;
        // Removals run before additions, so an ACL in both sets ends up present. Removing A and
        // then adding A leaves A in both sets, and the result holds A.
        for (StandardAcl acl : changes.removals()) {
            newAcls = newAcls.removed(acl);
        }
        for (StandardAcl acl : changes.additions()) {
            newAcls = newAcls.added(acl);
        }
        // The old set is left as it was; only the new record holds the changes.
        return new ResourceAcls(newAcls);
    }
}
