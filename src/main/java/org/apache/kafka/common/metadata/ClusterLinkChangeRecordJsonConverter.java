/*
 * Maps a ClusterLinkChangeRecord and its nested switchover metadata to and from Jackson JSON
 * trees. The outer read checks fields in a fixed order and throws a RuntimeException at the first
 * one that is missing or has the wrong JSON type. A non-null switchoverMetadata object is handed
 * to the nested converter with the same version. The outer write mirrors read, delegating the
 * nested object to the nested write and forwarding the serialize-records flag. No branch here
 * depends on the version number, which only shows up in exception messages.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.LongNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.NullNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.protocol.MessageUtil;

public class ClusterLinkChangeRecordJsonConverter {
    public static ClusterLinkChangeRecord read(JsonNode _node, short _version) {
        ClusterLinkChangeRecord _object = new ClusterLinkChangeRecord();
        // clusterLinkName, clusterLinkId and remoteClusterId have no defaults. A missing key
        // throws, and so does a JSON null, because it fails the isTextual check.
        JsonNode _clusterLinkNameNode = _node.get("clusterLinkName");
        if (_clusterLinkNameNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'clusterLinkName', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkNameNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.clusterLinkName = _clusterLinkNameNode.asText();
        }
        JsonNode _clusterLinkIdNode = _node.get("clusterLinkId");
        if (_clusterLinkIdNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'clusterLinkId', which is mandatory in version " + _version);
        } else {
            if (!_clusterLinkIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a JSON string type, but got " + _node.getNodeType());
            }
            // clusterLinkId travels as text. Write produces it with Uuid.toString, and read feeds
            // that same string back to Uuid.fromString.
            _object.clusterLinkId = Uuid.fromString(_clusterLinkIdNode.asText());
        }
        JsonNode _remoteClusterIdNode = _node.get("remoteClusterId");
        if (_remoteClusterIdNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'remoteClusterId', which is mandatory in version " + _version);
        } else {
            if (!_remoteClusterIdNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.remoteClusterId = _remoteClusterIdNode.asText();
        }
        // tenantPrefix is optional: a missing key and an explicit JSON null both give a null
        // field. Write omits the key when the field is null, so null round-trips as absence.
        JsonNode _tenantPrefixNode = _node.get("tenantPrefix");
        if (_tenantPrefixNode == null) {
            _object.tenantPrefix = null;
        } else {
            if (_tenantPrefixNode.isNull()) {
                _object.tenantPrefix = null;
            } else {
                if (!_tenantPrefixNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.tenantPrefix = _tenantPrefixNode.asText();
            }
        }
        // A missing linkMode defaults to "DESTINATION", which is the only value write accepts. An
        // explicit JSON null is not treated as absence here; it throws because it fails isTextual.
        JsonNode _linkModeNode = _node.get("linkMode");
        if (_linkModeNode == null) {
            _object.linkMode = "DESTINATION";
        } else {
            if (!_linkModeNode.isTextual()) {
                throw new RuntimeException("ClusterLinkChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.linkMode = _linkModeNode.asText();
        }
        // The switchoverMetadata key must be present, but its value may be JSON null, which maps
        // to a null field. Write always emits the key, using NullNode for null, so its own output
        // passes this check.
        JsonNode _switchoverMetadataNode = _node.get("switchoverMetadata");
        if (_switchoverMetadataNode == null) {
            throw new RuntimeException("ClusterLinkChangeRecord: unable to locate field 'switchoverMetadata', which is mandatory in version " + _version);
        } else {
            if (_switchoverMetadataNode.isNull()) {
                _object.switchoverMetadata = null;
            } else {
                // The nested object is parsed with the outer record's version.
                _object.switchoverMetadata = ClusterLinkSwitchoverMetadataRecordJsonConverter.read(_switchoverMetadataNode, _version);
            }
        }
        return _object;
    }
    /**
     * _serializeRecords does not affect the outer fields; it is only passed on to the nested
     * metadata write.
     */
    public static JsonNode write(ClusterLinkChangeRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("clusterLinkName", new TextNode(_object.clusterLinkName));
        _node.set("clusterLinkId", new TextNode(_object.clusterLinkId.toString()));
        _node.set("remoteClusterId", new TextNode(_object.remoteClusterId));
        if (_object.tenantPrefix != null) {
            _node.set("tenantPrefix", new TextNode(_object.tenantPrefix));
        }
        // linkMode is never written, so only the default that read restores on absence can be
        // represented. Any other value throws UnsupportedVersionException instead of being lost
        // silently. The node already filled with earlier fields is simply discarded.
        if (!_object.linkMode.equals("DESTINATION")) {
            throw new UnsupportedVersionException("Attempted to write a non-default linkMode at version " + _version);
        }
        // A null metadata is written as an explicit JSON null rather than omitted, because read
        // treats a missing key as an error.
        if (_object.switchoverMetadata == null) {
            _node.set("switchoverMetadata", NullNode.instance);
        } else {
            _node.set("switchoverMetadata", ClusterLinkSwitchoverMetadataRecordJsonConverter.write(_object.switchoverMetadata, _version, _serializeRecords));
        }
        return _node;
    }
    /**
     * Overload that passes true for the serialize-records flag.
     */
    public static JsonNode write(ClusterLinkChangeRecord _object, short _version) {
        return write(_object, _version, true);
    }
    
    /**
     * Converter for the switchover metadata nested in ClusterLinkChangeRecord. All five of its
     * fields are mandatory at every version, and none has a default.
     */
    public static class ClusterLinkSwitchoverMetadataRecordJsonConverter {
        public static ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord read(JsonNode _node, short _version) {
            ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object = new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord();
            JsonNode _switchoverTypeNode = _node.get("switchoverType");
            if (_switchoverTypeNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverType', which is mandatory in version " + _version);
            } else {
                // switchoverType and switchoverState are bytes, so the numeric conversion and its
                // checks are left to MessageUtil.jsonNodeToByte rather than done with an
                // isTextual-style test.
                _object.switchoverType = MessageUtil.jsonNodeToByte(_switchoverTypeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _switchoverTimestampNode = _node.get("switchoverTimestamp");
            if (_switchoverTimestampNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'switchoverTimestamp', which is mandatory in version " + _version);
            } else {
                // The timestamp is read as a long and written as a LongNode, so the full 64-bit
                // value round-trips.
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
                // errorCode is a short, converted by MessageUtil.jsonNodeToShort and written back
                // as a ShortNode.
                _object.errorCode = MessageUtil.jsonNodeToShort(_errorCodeNode, "ClusterLinkSwitchoverMetadataRecord");
            }
            JsonNode _errorMessageNode = _node.get("errorMessage");
            if (_errorMessageNode == null) {
                throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord: unable to locate field 'errorMessage', which is mandatory in version " + _version);
            } else {
                // errorMessage must be a JSON string; a JSON null fails this check just like a
                // number does.
                if (!_errorMessageNode.isTextual()) {
                    throw new RuntimeException("ClusterLinkSwitchoverMetadataRecord expected a string type, but got " + _node.getNodeType());
                }
                _object.errorMessage = _errorMessageNode.asText();
            }
            return _object;
        }
        public static JsonNode write(ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            // Bytes are widened to ShortNode on output, and the cast keeps the value: a
            // switchoverState of -1 is written as the JSON number -1.
            _node.set("switchoverType", new ShortNode((short) _object.switchoverType));
            _node.set("switchoverTimestamp", new LongNode(_object.switchoverTimestamp));
            _node.set("switchoverState", new ShortNode((short) _object.switchoverState));
            _node.set("errorCode", new ShortNode(_object.errorCode));
            _node.set("errorMessage", new TextNode(_object.errorMessage));
            return _node;
        }
        public static JsonNode write(ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
