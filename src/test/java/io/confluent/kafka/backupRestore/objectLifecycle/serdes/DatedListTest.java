/*
 * Builds DatedList FlatBuffers tables and reads their fields back, both with and without a
 * latestFile string.
 */
package io.confluent.kafka.backupRestore.objectLifecycle.serdes;

import io.confluent.shaded.com.google.flatbuffers.FlatBufferBuilder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class DatedListTest {
  @Test
  public void writtenTableReadsBack() {
    FlatBufferBuilder builder = new FlatBufferBuilder();
    // The string offsets are made before createDatedList starts the table, since FlatBuffers
    // cannot build an object while a table is open.
    int date = builder.createString("2026-12-12");
    int file = builder.createString("segment-0042");
    builder.finish(DatedList.createDatedList(builder, date, file));
    DatedList list = DatedList.getRootAsDatedList(builder.dataBuffer());
    assertEquals("2026-12-12", list.date());
    assertEquals("segment-0042", list.latestFile());

    // A new builder is needed because finish has sealed the previous buffer.
    builder = new FlatBufferBuilder();
    date = builder.createString("2026-12-13");
    // Passing offset 0 leaves latestFile unwritten, and it then reads back as null.
    builder.finish(DatedList.createDatedList(builder, date, 0));
    list = DatedList.getRootAsDatedList(builder.dataBuffer());
    assertEquals("2026-12-13", list.date());
    assertNull(list.latestFile());
  }
}
