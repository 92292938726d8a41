/*
 * Converts a ConfluentKeyValueStreamEntryRecord to and from a Jackson JSON tree holding three
 * fields: a short "type" and the strings "entryKey" and "entryValue". read fills a new record from
 * an object node and throws a RuntimeException as soon as a field is absent or a key or value node
 * is not textual. write emits the same three fields for every version.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

import org.apache.kafka.common.protocol.MessageUtil;

public class ConfluentKeyValueStreamEntryRecordJsonConverter {
    /**
     * Fields are checked in a fixed order (type, entryKey, entryValue), so when several are
     * missing the error names the first one; _version only appears in the error text and does not
     * change which fields are required.
     */
    public static ConfluentKeyValueStreamEntryRecord read(JsonNode _node, short _version) {
        ConfluentKeyValueStreamEntryRecord _object = new ConfluentKeyValueStreamEntryRecord();
        JsonNode _typeNode = _node.get("type");
        if (_typeNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'type', which is mandatory in version " + _version);
        } else {
            // MessageUtil.jsonNodeToShort does the numeric conversion and is given the record name
            // for its own error messages.
            _object.type = MessageUtil.jsonNodeToShort(_typeNode, "ConfluentKeyValueStreamEntryRecord");
        }
        JsonNode _entryKeyNode = _node.get("entryKey");
        if (_entryKeyNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryKey', which is mandatory in version " + _version);
        } else {
            // A number, boolean or object here is rejected instead of being turned into text by
            // asText, so only JSON strings are accepted as keys.
            if (!_entryKeyNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.entryKey = _entryKeyNode.asText();
        }
        JsonNode _entryValueNode = _node.get("entryValue");
        if (_entryValueNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamEntryRecord: unable to locate field 'entryValue', which is mandatory in version " + _version);
        } else {
            if (!_entryValueNode.isTextual()) {
                throw new RuntimeException("ConfluentKeyValueStreamEntryRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.entryValue = _entryValueNode.asText();
        }
        return _object;
    }
    /**
     * The output does not depend on _version or _serializeRecords; each call builds a fresh
     * ObjectNode with exactly these three fields.
     */
    public static JsonNode write(ConfluentKeyValueStreamEntryRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("type", new ShortNode(_object.type));
        _node.set("entryKey", new TextNode(_object.entryKey));
        _node.set("entryValue", new TextNode(_object.entryValue));
        return _node;
    }
    /**
     * Shorthand for the three-argument write with _serializeRecords set to true.
     */
    public static JsonNode write(ConfluentKeyValueStreamEntryRecord _object, short _version) {
        return write(_object, _version, true);
    }
}
