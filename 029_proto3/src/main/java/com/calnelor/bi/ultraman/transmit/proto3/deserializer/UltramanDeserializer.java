/*
 * Turns protobuf bytes into a ReceivedData by parsing a Body, converting each row's text value by
 * its type label, and copying id, code, version and action name across.
 */
package com.calnelor.bi.ultraman.transmit.proto3.deserializer;

import com.google.common.collect.Maps;
import com.google.protobuf.InvalidProtocolBufferException;
import com.calnelor.bi.ultraman.transmit.proto3.UltramanDataProto3;

import java.math.BigDecimal;
import java.util.Map;

public abstract class UltramanDeserializer {

  public static ReceivedData decode(byte[] data) throws InvalidProtocolBufferException {

    UltramanDataProto3.Body parsedData = UltramanDataProto3.Body.parseFrom(data);

    Map<String, Object> row = Maps.newHashMap();
    // Keys keep their order-free map form; a parse failure in any row throws NumberFormatException
    // out of decode.
    parsedData.getRowsMap().forEach((key, dataRow) -> {
      row.put(key, handleValue(dataRow));
    });

    return ReceivedData.builder()
        .id(String.valueOf(parsedData.getId()))
        .code(parsedData.getCode())
        .version(parsedData.getVersion())
        .action(parsedData.getAction().name())
        .rows(row)
        .build();
  }

  // Converts the transmitted string value according to its declared type name.
  private static Object handleValue(UltramanDataProto3.Row dataRow) {
    String type = dataRow.getType();
    String value = dataRow.getValue();

    // "double" becomes BigDecimal to keep the exact text, and Boolean.valueOf turns anything but
    // "true" (any case) into false.
    switch (type) {
      case "long":
      case "timestamp":
        return Long.parseLong(value);
      case "double":
        return new BigDecimal(value);
      case "boolean":
        return Boolean.valueOf(value);
      default:
        return value;
    }
  }
}
