package org.apache.kafka.metadata.authorizer;

/**
 * Collects ACL additions and removals and applies them to an immutable value.
 */
public interface AclsBuilder<T> {

    void newAddition(StandardAcl acl);

    /**
     * Whether a removal cancels an earlier addition is left to the implementation.
     */
    void newRemoval(StandardAcl acl);

    /**
     * Returns a new value with the collected changes applied; old is left unchanged.
     */
    T build(T old);
}
