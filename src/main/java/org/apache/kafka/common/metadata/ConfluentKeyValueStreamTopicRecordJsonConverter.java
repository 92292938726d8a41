/*
 * Converts a ConfluentKeyValueStreamTopicRecord, a short "type" plus an array of partitions, to
 * and from a Jackson JSON tree. The outer read and write handle the type and the array and hand
 * each element to the nested PartitionJsonConverter, which maps one partition to an object with a
 * short "id" and a long "offset". read throws a RuntimeException as soon as any required field at
 * either level is missing or malformed, so no partly built record is returned.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.JsonNodeFactory;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.LongNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.node.ShortNode;

import java.util.ArrayList;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamTopicRecord.Partition;
import org.apache.kafka.common.protocol.MessageUtil;

public class ConfluentKeyValueStreamTopicRecordJsonConverter {
    public static ConfluentKeyValueStreamTopicRecord read(JsonNode _node, short _version) {
        ConfluentKeyValueStreamTopicRecord _object = new ConfluentKeyValueStreamTopicRecord();
        JsonNode _typeNode = _node.get("type");
        if (_typeNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamTopicRecord: unable to locate field 'type', which is mandatory in version " + _version);
        } else {
            _object.type = MessageUtil.jsonNodeToShort(_typeNode, "ConfluentKeyValueStreamTopicRecord");
        }
        // A present but empty array is valid and yields an empty list rather than null.
        JsonNode _partitionsNode = _node.get("partitions");
        if (_partitionsNode == null) {
            throw new RuntimeException("ConfluentKeyValueStreamTopicRecord: unable to locate field 'partitions', which is mandatory in version " + _version);
        } else {
            if (!_partitionsNode.isArray()) {
                throw new RuntimeException("ConfluentKeyValueStreamTopicRecord expected a JSON array, but got " + _node.getNodeType());
            }
            // The list is sized from the array length and attached to the record before it is
            // filled; if any element fails, the exception escapes and the record is discarded.
            ArrayList<Partition> _collection = new ArrayList<Partition>(_partitionsNode.size());
            _object.partitions = _collection;
            for (JsonNode _element : _partitionsNode) {
                // Elements keep their JSON order, and the same _version is passed down so nested
                // error messages report it.
                _collection.add(PartitionJsonConverter.read(_element, _version));
            }
        }
        return _object;
    }
    /**
     * partitions must be non-null, since iterating a null list in the loop below throws
     * NullPointerException; an empty list writes "partitions": [].
     */
    public static JsonNode write(ConfluentKeyValueStreamTopicRecord _object, short _version, boolean _serializeRecords) {
        ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
        _node.set("type", new ShortNode(_object.type));
        ArrayNode _partitionsArray = new ArrayNode(JsonNodeFactory.instance);
        for (Partition _element : _object.partitions) {
            // _serializeRecords is passed down unchanged, although the partition writer's output
            // does not depend on it.
            _partitionsArray.add(PartitionJsonConverter.write(_element, _version, _serializeRecords));
        }
        _node.set("partitions", _partitionsArray);
        return _node;
    }
    public static JsonNode write(ConfluentKeyValueStreamTopicRecord _object, short _version) {
        return write(_object, _version, true);
    }
    
    /**
     * Handles a single partition entry; used by the outer converter for each array element and
     * also callable directly.
     */
    public static class PartitionJsonConverter {
        public static ConfluentKeyValueStreamTopicRecord.Partition read(JsonNode _node, short _version) {
            ConfluentKeyValueStreamTopicRecord.Partition _object = new ConfluentKeyValueStreamTopicRecord.Partition();
            // Both id and offset are mandatory, and id is checked first, so an element missing
            // both reports 'id'.
            JsonNode _idNode = _node.get("id");
            if (_idNode == null) {
                throw new RuntimeException("Partition: unable to locate field 'id', which is mandatory in version " + _version);
            } else {
                _object.id = MessageUtil.jsonNodeToShort(_idNode, "Partition");
            }
            JsonNode _offsetNode = _node.get("offset");
            if (_offsetNode == null) {
                throw new RuntimeException("Partition: unable to locate field 'offset', which is mandatory in version " + _version);
            } else {
                // The offset goes through jsonNodeToLong, so it keeps the full 64-bit range, while
                // id is narrowed to a short like the outer type.
                _object.offset = MessageUtil.jsonNodeToLong(_offsetNode, "Partition");
            }
            return _object;
        }
        public static JsonNode write(ConfluentKeyValueStreamTopicRecord.Partition _object, short _version, boolean _serializeRecords) {
            ObjectNode _node = new ObjectNode(JsonNodeFactory.instance);
            _node.set("id", new ShortNode(_object.id));
            // LongNode stores the full 64-bit value, so large offsets are written as they are and
            // not narrowed.
            _node.set("offset", new LongNode(_object.offset));
            return _node;
        }
        /**
         * Shorthand for the three-argument partition write with _serializeRecords set to true.
         */
        public static JsonNode write(ConfluentKeyValueStreamTopicRecord.Partition _object, short _version) {
            return write(_object, _version, true);
        }
    }
}
