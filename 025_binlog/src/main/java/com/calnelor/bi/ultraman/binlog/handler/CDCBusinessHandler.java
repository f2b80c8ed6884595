package com.calnelor.bi.ultraman.binlog.handler;

import com.github.shyiko.mysql.binlog.event.Event;

/**
 * Used for user isolation data and perform their own business processing after data change
 */
public interface CDCBusinessHandler {

  /**
   * Method definition of data operation after listening to MySQL binary log events
   * @param event data change event after MySQL sync binary log
   */
  void handle(Event event);
}
