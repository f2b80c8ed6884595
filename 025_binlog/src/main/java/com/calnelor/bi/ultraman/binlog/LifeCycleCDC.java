package com.calnelor.bi.ultraman.binlog;

/**
 * This interface defines the basic operation of cdc connection that can be used to start or stop a CDC connection.
 */
public interface LifeCycleCDC {
  /**
   * Start the CDC connection
   */
  void start() throws Exception;

  /**
   * Stop the CDC connection
   */
  void stop() throws Exception;

  /**
   * Check the status of CDC connection
   *
   * @return true means currently connected
   */
  boolean isStarted();
}
