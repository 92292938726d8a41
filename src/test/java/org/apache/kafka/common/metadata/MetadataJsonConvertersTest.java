/*
 * Checks the JSON converters for several metadata records. Every converter must read back what it
 * writes, and ClusterLinkRecord and ClusterLinkChangeRecord must follow their version rules for
 * linkMode and switchoverMetadata. Bad input must fail with the converters' exact messages. json
 * parses test text after turning single quotes into double quotes, and roundTrip writes, reparses
 * and rewrites a record. link, linkMeta, change and partition build records with fixed field
 * values.
 */
package org.apache.kafka.common.metadata;

import io.confluent.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.confluent.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.function.BiFunction;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MetadataJsonConvertersTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Uuid ID = Uuid.randomUuid();

    /**
     * Single quotes stand for double quotes, so JSON can sit in Java strings without escapes; for
     * example, {'a':1} becomes {"a":1}. A parse failure becomes an AssertionError that fails the
     * test.
     */
    private static JsonNode json(String text) {
        try {
            return MAPPER.readTree(text.replace('\'', '"'));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // Writes, reads the written text back and writes again; returns the record read.
    private static <T> T roundTrip(T record, int version, BiFunction<T, Short, JsonNode> write,
                                   BiFunction<JsonNode, Short, T> read) {
        // Reparsing the written text, instead of reusing the node, makes read see numbers and
        // strings as a parser produces them.
        JsonNode first = write.apply(record, (short) version);
        T back = read.apply(json(first.toString()), (short) version);
        // The rewrite must equal the first output, so any field that read loses or changes shows
        // up here.
        assertEquals(first, write.apply(back, (short) version));
        return back;
    }

    private static void fails(Class<? extends RuntimeException> type, String message, Executable call) {
        // Messages are compared exactly, so any change in the converters' wording breaks these
        // tests.
        assertEquals(message, assertThrows(type, call).getMessage());
    }

    /**
     * tenantPrefix and switchoverMetadata are left unset, so only linkMode can make the record
     * unwritable at version 0.
     */
    private static ClusterLinkRecord link(String linkMode) {
        ClusterLinkRecord r = new ClusterLinkRecord();
        r.clusterLinkName = "link-a";
        r.clusterLinkId = ID;
        r.remoteClusterId = "remote-1";
        r.linkMode = linkMode;
        return r;
    }

    private static ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord linkMeta() {
        ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord m = new ClusterLinkRecord.ClusterLinkSwitchoverMetadataRecord();
        m.switchoverType = 3;
        // 2^40 = 1099511627776 lies beyond int range, and the negative state tests signed values.
        m.switchoverTimestamp = 1L << 40;
        m.switchoverState = -2;
        m.errorCode = 87;
        m.errorMessage = "in progress";
        return m;
    }

    private static ClusterLinkChangeRecord change() {
        ClusterLinkChangeRecord r = new ClusterLinkChangeRecord();
        r.clusterLinkName = "link-b";
        r.clusterLinkId = ID;
        r.remoteClusterId = "remote-2";
        r.tenantPrefix = "tenant_";
        r.linkMode = "DESTINATION";
        return r;
    }

    @Test
    public void everyConverterWritesWhatItReads() {
        ClearElrRecord elr = new ClearElrRecord();
        elr.topicName = "orders";
        assertEquals("orders", roundTrip(elr, 0, ClearElrRecordJsonConverter::write,
            ClearElrRecordJsonConverter::read).topicName);

        ClusterLinkRecord l = link("SOURCE");
        l.tenantPrefix = "t1_";
        // Version 1 is used because version 0 cannot carry switchoverMetadata.
        l.switchoverMetadata = linkMeta();
        ClusterLinkRecord lBack = roundTrip(l, 1, ClusterLinkRecordJsonConverter::write, ClusterLinkRecordJsonConverter::read);
        assertEquals(ID, lBack.clusterLinkId);
        assertEquals(-2, lBack.switchoverMetadata.switchoverState);
        assertEquals(1L << 40, lBack.switchoverMetadata.switchoverTimestamp);

        ClusterLinkChangeRecord c = change();
        // Unlike ClusterLinkRecord, this record carries switchoverMetadata at version 0, and the
        // negative timestamp, negative error code and empty message must survive.
        c.switchoverMetadata = new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord();
        c.switchoverMetadata.switchoverType = 1;
        c.switchoverMetadata.switchoverTimestamp = -5;
        c.switchoverMetadata.switchoverState = 2;
        c.switchoverMetadata.errorCode = -1;
        c.switchoverMetadata.errorMessage = "";
        assertEquals("tenant_", roundTrip(c, 0, ClusterLinkChangeRecordJsonConverter::write,
            ClusterLinkChangeRecordJsonConverter::read).tenantPrefix);

        ConfluentKeyValueStreamChangeRecord kc = new ConfluentKeyValueStreamChangeRecord();
        kc.type = 2;
        // Short.MAX_VALUE is 32767. Long.MAX_VALUE, 9223372036854775807, survives only if the
        // offset is read back as an exact long and not through a double.
        kc.partition = Short.MAX_VALUE;
        kc.offset = Long.MAX_VALUE;
        kc.entryKey = "k";
        kc.entryValue = "v";
        assertEquals(Long.MAX_VALUE, roundTrip(kc, 0, ConfluentKeyValueStreamChangeRecordJsonConverter::write,
            ConfluentKeyValueStreamChangeRecordJsonConverter::read).offset);

        ConfluentKeyValueStreamEntryRecord ke = new ConfluentKeyValueStreamEntryRecord();
        ke.type = Short.MIN_VALUE;
        ke.entryKey = "key";
        // entryValue holds JSON text but must stay a plain string.
        ke.entryValue = "{\"a\":1}";
        roundTrip(ke, 0, ConfluentKeyValueStreamEntryRecordJsonConverter::write,
            ConfluentKeyValueStreamEntryRecordJsonConverter::read);

        ConfluentKeyValueStreamTopicRecord kt = new ConfluentKeyValueStreamTopicRecord();
        kt.type = 1;
        // Partition order is kept, and 2^33 = 8589934592 checks an offset beyond int range.
        kt.partitions = List.of(partition(4, 10), partition(0, 1L << 33));
        List<ConfluentKeyValueStreamTopicRecord.Partition> parts = roundTrip(kt, 0,
            ConfluentKeyValueStreamTopicRecordJsonConverter::write, ConfluentKeyValueStreamTopicRecordJsonConverter::read).partitions;
        assertEquals(4, parts.get(0).id);
        assertEquals(1L << 33, parts.get(1).offset);
    }

    private static ConfluentKeyValueStreamTopicRecord.Partition partition(int id, long offset) {
        ConfluentKeyValueStreamTopicRecord.Partition p = new ConfluentKeyValueStreamTopicRecord.Partition();
        // The id field is a short, so the int argument is narrowed.
        p.id = (short) id;
        p.offset = offset;
        return p;
    }

    @Test
    public void clusterLinkRecordFollowsItsVersions() {
        // The closing brace is left off so that cases can append fields; v0 + "}" is a complete
        // version 0 record without linkMode.
        String v0 = "{'clusterLinkName':'l','clusterLinkId':'" + ID + "','remoteClusterId':'r'";
        ClusterLinkRecord read0 = ClusterLinkRecordJsonConverter.read(json(v0 + "}"), (short) 0);
        // A missing linkMode reads as the default DESTINATION at version 0.
        assertEquals("DESTINATION", read0.linkMode);
        assertNull(read0.tenantPrefix);
        assertNull(read0.switchoverMetadata);
        JsonNode written0 = ClusterLinkRecordJsonConverter.write(link("DESTINATION"), (short) 0);
        // Version 0 output omits linkMode even when it holds the default.
        assertFalse(written0.has("linkMode"));
        fails(UnsupportedVersionException.class, "Attempted to write a non-default linkMode at version 0",
            () -> ClusterLinkRecordJsonConverter.write(link("SOURCE"), (short) 0));
        ClusterLinkRecord withMeta = link("DESTINATION");
        withMeta.switchoverMetadata = linkMeta();
        fails(UnsupportedVersionException.class, "Attempted to write a non-default switchoverMetadata at version 0",
            () -> ClusterLinkRecordJsonConverter.write(withMeta, (short) 0));
        // Reading version 0 fails as soon as switchoverMetadata is present, even as an empty
        // object.
        fails(UnsupportedVersionException.class, "Can't read version 0 of ClusterLinkSwitchoverMetadataRecord",
            () -> ClusterLinkRecordJsonConverter.read(json(v0 + ",'switchoverMetadata':{}}"), (short) 0));

        // At version 1, linkMode is mandatory, so the same text is refused.
        fails(RuntimeException.class, "ClusterLinkRecord: unable to locate field 'linkMode', which is mandatory in version 1",
            () -> ClusterLinkRecordJsonConverter.read(json(v0 + "}"), (short) 1));
        JsonNode written1 = ClusterLinkRecordJsonConverter.write(link("SOURCE"), (short) 1);
        assertEquals("SOURCE", written1.get("linkMode").asText());
        // A null switchoverMetadata is left out at version 1 and reads back as null.
        assertFalse(written1.has("switchoverMetadata"));
        assertNull(ClusterLinkRecordJsonConverter.read(json(written1.toString()), (short) 1).switchoverMetadata);
        assertEquals(87, ClusterLinkRecordJsonConverter.write(withMeta, (short) 1).get("switchoverMetadata").get("errorCode").asInt());
    }

    @Test
    public void clusterLinkChangeRecordWritesNullMetadataAndOnlyTheDefaultLinkMode() {
        JsonNode written = ClusterLinkChangeRecordJsonConverter.write(change(), (short) 0);
        // Here a null switchoverMetadata is written as an explicit JSON null rather than left out.
        assertTrue(written.get("switchoverMetadata").isNull());
        assertFalse(written.has("linkMode"));
        ClusterLinkChangeRecord back = ClusterLinkChangeRecordJsonConverter.read(json(written.toString()), (short) 0);
        assertNull(back.switchoverMetadata);
        assertEquals("DESTINATION", back.linkMode);
        ClusterLinkChangeRecord source = change();
        source.linkMode = "SOURCE";
        fails(UnsupportedVersionException.class, "Attempted to write a non-default linkMode at version 0",
            () -> ClusterLinkChangeRecordJsonConverter.write(source, (short) 0));
    }

    @Test
    public void badInputFailsWithTheConvertersMessages() {
        fails(RuntimeException.class, "ClearElrRecord: unable to locate field 'topicName', which is mandatory in version 0",
            () -> ClearElrRecordJsonConverter.read(json("{}"), (short) 0));
        // switchoverMetadata is mandatory at version 0 even though its value may be null, so
        // leaving out the key fails.
        fails(RuntimeException.class, "ClusterLinkChangeRecord: unable to locate field 'switchoverMetadata', which is mandatory in version 0",
            () -> ClusterLinkChangeRecordJsonConverter.read(json("{'clusterLinkName':'l','clusterLinkId':'" + ID
                + "','remoteClusterId':'r'}"), (short) 0));
        // A number where entryKey's string belongs is refused.
        fails(RuntimeException.class, "ConfluentKeyValueStreamEntryRecord expected a string type, but got OBJECT",
            () -> ConfluentKeyValueStreamEntryRecordJsonConverter.read(json("{'type':1,'entryKey':5,'entryValue':'v'}"), (short) 0));
        fails(RuntimeException.class, "ConfluentKeyValueStreamTopicRecord expected a JSON array, but got OBJECT",
            () -> ConfluentKeyValueStreamTopicRecordJsonConverter.read(json("{'type':1,'partitions':{}}"), (short) 0));
        // A nested partition's error names the Partition type, not the outer record.
        fails(RuntimeException.class, "Partition: unable to locate field 'offset', which is mandatory in version 0",
            () -> ConfluentKeyValueStreamTopicRecordJsonConverter.read(json("{'type':1,'partitions':[{'id':1}]}"), (short) 0));
        // 40000 exceeds 32767, the largest 16-bit signed value, so the partition is refused.
        fails(RuntimeException.class, "ConfluentKeyValueStreamChangeRecord: value 40000 does not fit in a 16-bit signed integer.",
            () -> ConfluentKeyValueStreamChangeRecordJsonConverter.read(json(
                "{'type':1,'partition':40000,'offset':0,'entryKey':'k','entryValue':'v'}"), (short) 0));
    }
}
