package org.apache.kafka.metadata.authorizer;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects the ACL changes of one prefix tree node. Removals are applied before additions, so a removal
 * also drops an earlier addition of the same ACL.
 */
final class ResourceAclsBuilder implements AclsBuilder<ResourceAcls> {

    /**
     * Linked sets keep call order and drop duplicate ACLs.
     */
    private final Set<StandardAcl> additions = new LinkedHashSet<>();
    private final Set<StandardAcl> removals = new LinkedHashSet<>();

    @Override
    public void newAddition(StandardAcl acl) {
        additions.add(acl);
    }

    @Override
    public void newRemoval(StandardAcl acl) {
        // A removal cancels a pending addition. A later addition of the same ACL still takes
        // effect, because additions are applied last.
        additions.remove(acl);
        removals.add(acl);
    }

    @Override
    public ResourceAcls build(ResourceAcls old) {
        // old is left unchanged; the result is a new ResourceAcls.
        return old.copyWithChanges(this);
    }

    Set<StandardAcl> additions() {
        return additions;
    }

    Set<StandardAcl> removals() {
        return removals;
    }

    @Override
    public String toString() {
        return "ResourceAclsBuilder(additions=" + additions + ", removals=" + removals + ")";
    }
}
