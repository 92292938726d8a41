/*
 * Converts a ConfluentKeyValueStreamChangeRecord to and from a Jackson JSON tree. All five fields
 * are mandatory at every version, and read throws a RuntimeException at the first missing key.
 * Numeric fields go through the MessageUtil conversions, while the string fields must be JSON
 * strings. Write emits every field without conditions and does not branch on the version.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.LongNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

import org.apache.kafka.common.protocol.MessageUtil;

public class ConfluentKeyValueStreamChangeRecordJsonConverter {
    public static ConfluentKeyValueStreamChangeRecord read(JsonNode _node, short _version) {
        ConfluentKeyValueStreamChangeRecord _object = new ConfluentKeyValueStreamChangeRecord();
        JsonNode _typeNode = _node.get("type");
        if (_typeNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'type', which is mandatory in version " + _version);
        } else {
            // type and partition are shorts and offset is a long. Range and type checks for these
            // numbers are left to the MessageUtil helpers rather than done here.
            _object.type = MessageUtil.jsonNodeToShort(_typeNode, "ConfluentKeyValueStreamChangeRecord");
        }
        JsonNode _partitionNode = _node.get("partition");
        if (_partitionNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'partition', which is mandatory in version " + _version);
        } else {
            _object.partition = MessageUtil.jsonNodeToShort(_partitionNode, "ConfluentKeyValueStreamChangeRecord");
        }
        JsonNode _offsetNode = _node.get("offset");
        if (_offsetNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'offset', which is mandatory in version " + _version);
        } else {
            _object.offset = MessageUtil.jsonNodeToLong(_offsetNode, "ConfluentKeyValueStreamChangeRecord");
        }
        JsonNode _entryKeyNode = _node.get("entryKey");
        if (_entryKeyNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryKey', which is mandatory in version " + _version);
        } else {
            // entryKey and entryValue reject JSON null as well as numbers, because isTextual is
            // false for both. There is no default for a missing or empty value.
            if (!_entryKeyNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.entryKey = _entryKeyNode.asText();
        }
        JsonNode _entryValueNode = _node.get("entryValue");
        if (_entryValueNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamChangeRecord: unable to locate field 'entryValue', which is mandatory in version " + _version);
        } else {
            if (!_entryValueNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamChangeRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.entryValue = _entryValueNode.asText();
        }
        return _object;
    }
    public static JsonNode write(ConfluentKeyValueStreamChangeRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        // Fields are written in the same order read checks them. The shorts go out as ShortNode
        // and the offset as LongNode, so a large offset such as 2^40 keeps its full value.
        _node.set("type", new ShortNode(_object.type));
        _node.set("partition", new ShortNode(_object.partition));
        _node.set("offset", new LongNode(_object.offset));
        _node.set("entryKey", new TextNode(_object.entryKey));
        _node.set("entryValue", new TextNode(_object.entryValue));
        return _node;
    }
    /**
     * Overload that passes true for the serialize-records flag.
     */
    public static JsonNode write(ConfluentKeyValueStreamChangeRecord _object, short _version) {
        return write(_object, _version, true);
    }
}
