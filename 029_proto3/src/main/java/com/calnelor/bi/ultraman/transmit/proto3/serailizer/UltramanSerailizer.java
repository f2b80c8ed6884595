package com.calnelor.bi.ultraman.transmit.proto3.serailizer;

import com.google.common.collect.Maps;
import com.calnelor.bi.ultraman.transmit.proto3.UltramanDataProto3;

import java.util.Map;

public abstract class UltramanSerailizer {

  public static byte[] encode(final SentData sentData) {
    // The action string must exactly match an Action constant name, or valueOf throws
    // IllegalArgumentException.
    return UltramanDataProto3.Body.newBuilder()
        .setId(sentData.getId())
        .setCode(sentData.getCode())
        .setVersion(sentData.getVersion())
        .setAction(UltramanDataProto3.Action.valueOf(sentData.getAction()))
        .putAllRows(getProtoRows(sentData.getRows()))
        .build()
        .toByteArray();
  }

  /**
   * Each value is sent as its toString text, labelled with its type. For "long", "timestamp" and
   * "double" that text must parse back, or decode throws. A null value is left out, as a string
   * field cannot carry it, so the receiver finds no value under its key.
   */
  private static Map<String, UltramanDataProto3.Row> getProtoRows(final  Map<String, DataRow> rows) {
    Map<String, UltramanDataProto3.Row> retMap = Maps.newHashMap();

    rows.forEach((key, dataRow) -> {
      if (dataRow.getValue() == null) {
        return;
      }
      retMap.put(key,
          UltramanDataProto3.Row.newBuilder()
              .setType(dataRow.getType())
              .setValue(toString(dataRow.getValue()))
              .build());
    });

    return retMap;
  }

  private static String toString(final Object value) {
    if(value == null) {
      return null;
    }

    return value.toString();
  }
}
