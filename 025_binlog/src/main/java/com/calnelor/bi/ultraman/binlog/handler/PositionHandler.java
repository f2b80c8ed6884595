package com.calnelor.bi.ultraman.binlog.handler;

import com.calnelor.bi.ultraman.binlog.pojo.DatabaseInfo;

/**
 * Used to record binary log information synchronized from the MySQL database to ensure that the replication data can
 * be obtained next time
 * The method of the position management including saving, clearing, loading
 */
public interface PositionHandler<T> {
  /**
   * Obtain the historical data replication position
   *
   * @param  databaseInfo database information
   * @return Historical data replication position information. If there is no data, it may be empty
   */
   T getPosition(DatabaseInfo databaseInfo);

  /**
   * Save the newly obtained data replication location information
   *
   * @param databaseInfo  database information
   * @param position  the replication position of the current binary log position
   */
   void savePosition(DatabaseInfo databaseInfo, T position);

  /**
   * Support the operation of clearing database location information
   *
   * @param databaseInfo database information
   */
  void clear(DatabaseInfo databaseInfo);
}
