/*
 * Checked exception that adds no behaviour of its own, passing message, cause and stack-trace
 * flags straight to Exception.
 */
package com.calnelor.bi.ultraman.binlog;

public class CDCException extends Exception {
  public CDCException() {
    super();
  }

  public CDCException(String message) {
    super(message);
  }

  public CDCException(String message, Throwable cause) {
    super(message, cause);
  }

  public CDCException(Throwable cause) {
    super(cause);
  }

  /**
   * Passing false for these flags turns off recording of suppressed exceptions and stack-trace
   * capture, as Throwable defines.
   */
  public CDCException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
