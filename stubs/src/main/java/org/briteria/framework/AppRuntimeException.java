/*
 * Stand-in for the management framework's AppRuntimeException (outside library, not available here).
 */
package org.briteria.framework;

public class AppRuntimeException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AppRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
