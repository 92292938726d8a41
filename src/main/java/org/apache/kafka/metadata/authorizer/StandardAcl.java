package org.apache.kafka.metadata.authorizer;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.resource.PatternType;

/**
 * One ACL entry.
 */
public record StandardAcl(String resourceName, PatternType patternType, String principal, String host,
                          AclOperation operation, AclPermissionType permissionType) {

    /**
     * The name of the prefix tree node that holds this ACL.
     */
    public String resourceNameForPrefixNode() {
        // The node name is the resource name as it is, whatever the pattern type.
        return resourceName;
    }
}
