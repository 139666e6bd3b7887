/*
 * Wraps one DataType constant as a channel's value type, built from a constant, from a name
 * matched without regard to case, from a ChannelDataSpecification's type field, or as a copy, with
 * DOUBLE when no type is given. Size, name and kind queries are passed straight to the wrapped
 * DataType. Two instances are equal when they hold the same constant, and they are ranked by the
 * constants' declaration order. Static helpers give and test a per-primitive marker meaning "no
 * value available".
 */
package Channels;

import com.elsano.qc.utils.DataType;

import dataSource.ChannelDataSpecification;

import java.util.Objects;

/**
 * A class used to define a datatype of a channel.
 * Also provides the pre-defined no value available values for each data type.
 */
public class ChannelDataType {
  private DataType dataType;

  public ChannelDataType() {
    // When no type is given, a channel defaults to DOUBLE.
    this(DataType.DOUBLE);
  }

  public ChannelDataType(DataType dataType) {
    this.dataType = dataType;
  }

  public ChannelDataType(String dataType) {
    // Upper-casing makes "int", "Int" and "INT" all map to INT, and any other text, empty
    // included, falls to UNKNOWN; a null string throws NullPointerException here.
    switch (dataType.toUpperCase()) {
      case "BYTE" -> this.dataType = DataType.BYTE;
      case "SHORT" -> this.dataType = DataType.SHORT;
      case "INT" -> this.dataType = DataType.INT;
      case "LONG" -> this.dataType = DataType.LONG;
      case "FLOAT" -> this.dataType = DataType.FLOAT;
      case "DOUBLE" -> this.dataType = DataType.DOUBLE;
      default -> this.dataType = DataType.UNKNOWN;
    }
  }

  // Create from a ChannelDataSpecification
  public ChannelDataType(ChannelDataSpecification channelDataSpecification) {
    // Reads the specification's type field directly, so a null specification throws
    // NullPointerException.
    this(channelDataSpecification.type);
  }

  // --------

  /**
   * Create a ChannelDataType instance as a copy of other.
   */
  public ChannelDataType(ChannelDataType other) {
    dataType = other.dataType;
  }

  // --------

  public DataType getDataType() {
    return dataType;
  }

  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  public int dataSizeBytes() {
    return dataType.dataSizeBytes();
  }

  public String dataTypeString() {
    return dataType.dataTypeString();
  }

  public boolean isByte() {
    return dataType.isByte();
  }

  public boolean isShort() {
    return dataType.isShort();
  }

  public boolean isInt() {
    return dataType.isInt();
  }

  public boolean isLong() {
    return dataType.isLong();
  }

  public boolean isFloat() {
    return dataType.isFloat();
  }

  public boolean isDouble() {
    return dataType.isDouble();
  }

  public boolean isUnknown() {
    return dataType.isUnknown();
  }

  public boolean isGreaterThan(ChannelDataType other) {
    // Compares enum declaration order, not value range: equal types give false, and the result
    // depends entirely on how DataType orders its constants.
    return this.dataType.ordinal() > other.dataType.ordinal();
  }

  // Equality test

  @Override
  public boolean equals(Object object) {
    // Comparing classes exactly means a subclass instance never equals a plain ChannelDataType,
    // even with the same type.
    if ((object == null) || (getClass() != object.getClass())) {
      return false;
    } else {
      final ChannelDataType that = (ChannelDataType) object;
      return (dataType == that.dataType);
    }
  }

  @Override
  public int hashCode() {
    // Hashes only the wrapped constant, matching equals; a null dataType hashes to 0.
    return Objects.hashCode(dataType);
  }

  @Override
  public String toString() {
    return "ChannelDataType{ dataType=" + dataType + " }";
  }

  // ----------------------------------------

  /**
   * Factories to make a ChannelDataType instance of xxxx data type, where xxxx is the requested data type.
   */
  public static ChannelDataType makeByte() {
    return new ChannelDataType(DataType.BYTE);
  }

  public static ChannelDataType makeShort() {
    return new ChannelDataType(DataType.SHORT);
  }

  public static ChannelDataType makeInt() {
    return new ChannelDataType(DataType.INT);
  }

  public static ChannelDataType makeLong() {
    return new ChannelDataType(DataType.LONG);
  }

  public static ChannelDataType makeFloat() {
    return new ChannelDataType(DataType.FLOAT);
  }

  public static ChannelDataType makeDouble() {
    return new ChannelDataType(DataType.DOUBLE);
  }

  public static ChannelDataType makeUnknown() {
    return new ChannelDataType(DataType.UNKNOWN);
  }

  public static byte byteNoValueAvailable() {
    // Each integer marker is its type's minimum, here Byte.MIN_VALUE, so that bottom value cannot
    // be carried as real data.
    return -128;
  }

  public static short shortNoValueAvailable() {
    return -32768;
  }

  public static int intNoValueAvailable() {
    return Integer.MIN_VALUE;
  }

  public static long longNoValueAvailable() {
    return Long.MIN_VALUE;
  }

  public static float floatNoValueAvailable() {
    // Float.MIN_VALUE is the smallest positive nonzero float, about 1.4e-45, so that tiny positive
    // value is the marker.
    return Float.MIN_VALUE;
  }

  public static double doubleNoValueAvailable() {
    // Shares ChannelInfoRecord's marker, negative infinity, so double channels and channel records
    // agree on one value.
    return ChannelInfoRecord.NoValueAvailable;
  }

  // --------

  public static boolean isNoValueAvailable(byte value) {
    return value == -128;
  }

  public static boolean isNoValueAvailable(short value) {
    return value == -32768;
  }

  public static boolean isNoValueAvailable(int value) {
    return value == Integer.MIN_VALUE;
  }

  public static boolean isNoValueAvailable(long value) {
    return value == Long.MIN_VALUE;
  }

  public static boolean isNoValueAvailable(float value) {
    return value == Float.MIN_VALUE;
  }

  public static boolean isNoValueAvailable(double value) {
    // Exact comparison works for negative infinity; NaN never matches.
    return value == ChannelInfoRecord.NoValueAvailable;
  }
}
