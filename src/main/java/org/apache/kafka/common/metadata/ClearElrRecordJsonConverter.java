/*
 * Converts a ClearElrRecord to and from a Jackson JSON tree. Its single field, topicName, must be
 * present and be a JSON string on read, and is emitted as a text node on write. The version number
 * only appears in error text.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.TextNode;

public class ClearElrRecordJsonConverter {
    public static ClearElrRecord read(JsonNode _node, short _version) {
        ClearElrRecord _object = new ClearElrRecord();
        JsonNode _topicNameNode = _node.get("topicName");
        // A missing topicName throws at every version because there is no default to fall back on.
        // A JSON null also fails, because isTextual is false for it.
        if (_topicNameNode == null) {
            throw new RuntimeException("ClearElrRecord: unable to locate field 'topicName', which is mandatory in version " + _version);
        } else {
            if (!_topicNameNode.isTextual()) {
                throw new RuntimeException("ClearElrRecord expected a string type, but got " + _node.getNodeType());
            }
            _object.topicName = _topicNameNode.asText();
        }
        return _object;
    }
    public static JsonNode write(ClearElrRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("topicName", new TextNode(_object.topicName));
        return _node;
    }
    /**
     * Overload that passes true for the serialize-records flag.
     */
    public static JsonNode write(ClearElrRecord _object, short _version) {
        return write(_object, _version, true);
    }
}
