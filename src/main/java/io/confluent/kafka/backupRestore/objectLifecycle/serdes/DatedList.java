/*
 * Reads and writes a FlatBuffers table holding two optional strings, a date and a latest file
 * name. Readers wrap a buffer with getRootAsDatedList and then call the accessors, which look each
 * field up through the table's vtable. Writers must first build both strings in the
 * FlatBufferBuilder and then either call createDatedList or call startDatedList, the add methods
 * and endDatedList in that order. The nested Vector gives indexed access to arrays of these
 * tables.
 */
package io.confluent.kafka.backupRestore.objectLifecycle.serdes;

import io.confluent.shaded.com.google.flatbuffers.BaseVector;
import io.confluent.shaded.com.google.flatbuffers.Constants;
import io.confluent.shaded.com.google.flatbuffers.FlatBufferBuilder;
import io.confluent.shaded.com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class DatedList extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_2_0_8(); }
  public static DatedList getRootAsDatedList(ByteBuffer _bb) { return getRootAsDatedList(_bb, new DatedList()); }
  /**
   * Switches the caller's buffer to little-endian, then adds the root offset stored at the current
   * position to that position. For example, position 0 holding 12 puts the table at 12.
   */
  public static DatedList getRootAsDatedList(ByteBuffer _bb, DatedList obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public DatedList __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable slot 4 is field 0. __offset returns 0 when the field was never written, so the accessor
   * then yields null.
   */
  public String date() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer dateAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer dateInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String latestFile() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer latestFileAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer latestFileInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }

  public static int createDatedList(FlatBufferBuilder builder,
      int dateOffset,
      int latestFileOffset) {
    builder.startTable(2);
    // Fields can be added in any order because each is addressed by its index, not by its position
    // in the buffer.
    DatedList.addLatestFile(builder, latestFileOffset);
    DatedList.addDate(builder, dateOffset);
    return DatedList.endDatedList(builder);
  }

  public static void startDatedList(FlatBufferBuilder builder) { builder.startTable(2); }
  /**
   * The trailing 0 is the default, so an offset of 0 is not stored and date() later reads null.
   */
  public static void addDate(FlatBufferBuilder builder, int dateOffset) { builder.addOffset(0, dateOffset, 0); }
  public static void addLatestFile(FlatBufferBuilder builder, int latestFileOffset) { builder.addOffset(1, latestFileOffset, 0); }
  public static int endDatedList(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public DatedList get(int j) { return get(new DatedList(), j); }
    /**
     * __element(j) finds the j-th slot, and __indirect follows its relative offset to the table.
     * Passing an existing obj reuses it instead of allocating a new one.
     */
    public DatedList get(DatedList obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
