/*
 * Maps a ClusterLinkRecord and its nested switchover metadata to and from Jackson JSON trees, with
 * behaviour that depends on the version. Version 0 has no linkMode or switchoverMetadata on the
 * wire. For version 0, read fills linkMode with "DESTINATION", and write rejects a non-default
 * value for either field rather than dropping it. From version 1 on, linkMode is mandatory on read
 * and is always written, and switchoverMetadata is written when non-null. The nested converter
 * accepts only version 1 and above, and the outer read and write pass it the outer version
 * unchanged.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.LongNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;

public class ClusterLinkRecordJsonConverter {
    public static ClusterLinkRecord read(JsonNode _node, short _version) {
        ClusterLinkRecord _object = new ClusterLinkRecord();
        // clusterLinkName, clusterLinkId and remoteClusterId are mandatory at every version. A
        // missing key or a non-string value throws, and that includes JSON null.
        JsonNode _clusterLinkNameNode = _node.get("clusterLinkName");
        if (_clusterLinkNameNode == null) {
            throw new RuntimeException("ClusterLinkRecord: unable to locate field 'clusterLinkName', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkNameNode.isTextual()) {
                throw new RuntimeException("ClusterLinkRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.clusterLinkName = _clusterLinkNameNode.asText();
        }
        JsonNode _clusterLinkIdNode = _node.get("clusterLinkId");
        if (_clusterLinkIdNode == null) {
            throw new RuntimeException("ClusterLinkRecord: unable to locate field 'clusterLinkId', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkRecord expected a JSON string type, but got " + _node.getNodeType());
            }
            // Parsed from the same string form that write produces with Uuid.toString.
            _object.clusterLinkId = Uuid.fromString(_clusterLinkIdNode.asText());
        }
        JsonNode _remoteClusterIdNode = _node.get("remoteClusterId");
        if (_remoteClusterIdNode == null) {
            throw new RuntimeException("ClusterLinkRecord: unable to locate field 'remoteClusterId', which is mandatory in version " + _version);
        } else {
            if (!_remoteClusterIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.remoteClusterId = _remoteClusterIdNode.asText();
        }
        // tenantPrefix is optional at every version. A missing key and JSON null both give null,
        // and write leaves out the key for a null value.
        JsonNode _tenantPrefixNode = _node.get("tenantPrefix");
        if (_tenantPrefixNode == null) {
            _object.tenantPrefix = null;
        } else {
            if (_tenantPrefixNode.isNull()) {
                _object.tenantPrefix = null;
            } else {
                if (!_tenantPrefixNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.tenantPrefix = _tenantPrefixNode.asText();
            }
        }
        JsonNode _linkModeNode = _node.get("linkMode");
        // A missing linkMode is tolerated only below version 1, where the field does not exist.
        // For example, a node without linkMode reads as "DESTINATION" at version 0 but throws at
        // version 1.
        if (_linkModeNode == null) {
            if (_version >= 1) {
                throw new RuntimeException("ClusterLinkRecord: unable to locate field 'linkMode', which is mandatory in version " + _version);
            } else {
                _object.linkMode = "DESTINATION";
            }
        } else {
            // When the key is present, linkMode is accepted at any version, including 0, as long
            // as it is a JSON string.
            if (!_linkModeNode.isTextual()) {
                throw new RuntimeException("ClusterLinkRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.linkMode = _linkModeNode.asText();
        }
        JsonNode _switchoverMetadataNode = _node.get("switchoverMetadata");
        // On read, switchoverMetadata is optional at every version; absence and JSON null both
        // give null.
        if (_switchoverMetadataNode == null) {
            _object.switchoverMetadata = null;
        } else {
            if (_switchoverMetadataNode.isNull()) {
                _object.switchoverMetadata = null;
            } else {
                // At version 0 a non-null metadata object reaches the nested read, which throws
                // UnsupportedVersionException. Version 0 input can therefore only carry null or no
                // metadata.
                _object.switchoverMetadata = ClusterLinkSwitchoverMetadataRecordJsonConverter.read(_switchoverMetadataNode, _version);
            }
        }
        return _object;
    }
    public static JsonNode write(ClusterLinkRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("clusterLinkName", new TextNode(_object.clusterLinkName));
        _node.set("clusterLinkId", new TextNode(_object.clusterLinkId.toString()));
        _node.set("remoteClusterId", new TextNode(_object.remoteClusterId));
        if (_object.tenantPrefix != null) {
            _node.set("tenantPrefix", new TextNode(_object.tenantPrefix));
        }
        // From version 1 on, linkMode is always emitted. At version 0 it cannot be encoded, so
        // only the default that read would restore is allowed through.
        if (_version >= 1) {
            _node.set("linkMode", new TextNode(_object.linkMode));
        } else {
            if (!_object.linkMode.equals("DESTINATION")) {
                throw new UnsupportedVersionException("Attempted to write a non-default linkMode at version " + _version);
            }
        }
        // From version 1 on, a null switchoverMetadata is omitted rather than written as JSON
        // null, and read turns the missing key back into null. At version 0, any non-null value
        // throws.
        if (_version >= 1) {
            if (_object.switchoverMetadata != null) {
                _node.set("switchoverMetadata", ClusterLinkSwitchoverMetadataRecordJsonConverter.write(_object.switchoverMetadata, _version, _serializeRecords));
            }
        } else {
            if (_object.switchoverMetadata != null) {
                throw new UnsupportedVersionException("Attempted to write a non-default switchoverMetadata at version " + _version);
            }
        }
        return _node;
    }
    public static JsonNode write(ClusterLinkRecord _object, short _version) {
        return write(_object, _version, true);
    }
    
    /**
     * Converter for the switchover metadata inside ClusterLinkRecord. It handles the same five
     * mandatory fields as the ClusterLinkChangeRecord variant, but adds a version guard.
     */
    public static class ClusterLinkSwitchoverMetadataRecordJsonConverter {
        public static ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord read(JsonNode _node, short _version) {
            ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord _object = new ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord();
            // The version check runs before any field is examined, so a version 0 call fails even
            // on a well-formed node.
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't read version " + _version + " of ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverTypeNode = _node.get("switchoverType");
            if (_switchoverTypeNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverType', which is mandatory in version " + _version);
            } else {
                // Byte fields are converted by MessageUtil.jsonNodeToByte, which does the numeric
                // checking; only the string field uses an isTextual test.
                _object.switchoverType = MessageUtil.jsonNodeToByte(_switchoverTypeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverTimestampNode = _node.get("switchoverTimestamp");
            if (_switchoverTimestampNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverTimestamp', which is mandatory in version " + _version);
            } else {
                // Read as a long and written as a LongNode, so the full 64-bit value survives.
                _object.switchoverTimestamp = MessageUtil.jsonNodeToLong(_switchoverTimestampNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverStateNode = _node.get("switchoverState");
            if (_switchoverStateNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverState', which is mandatory in version " + _version);
            } else {
                _object.switchoverState = MessageUtil.jsonNodeToByte(_switchoverStateNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _errorCodeNode = _node.get("errorCode");
            if (_errorCodeNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'errorCode', which is mandatory in version " + _version);
            } else {
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                // A JSON null errorMessage is rejected here, just like any other non-string value.
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
            return _object;
        }
        public static JsonNode write(ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version, boolean _serializeRecords) {
            // This guard runs before the node is built, so no partial object is returned for
            // version 0.
            if (_version < 1) {
                throw new UnsupportedVersionException("Can't write version " + _version + " of ClusterLinkSwitchoverMetadataRecord");
            }
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // The byte-to-short cast keeps the value; for example, a switchoverType of -1 is
            // emitted as -1.
            _node.set("switchoverType", new ShortNode((short) _object.switchoverType));
            _node.set("switchoverTimestamp", new LongNode(_object.switchoverTimestamp));
            _node.set("switchoverState", new ShortNode((short) _object.switchoverState));
            _node.set("errorCode", new ShortNode(_object.errorCode));
            _node.set("errorMessage", new TextNode(_object.errorMessage));
            return _node;
        }
        public static JsonNode write(ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
