/*
 * Checked exception that carries only a message describing a failed validation.
 */
package org.lorrenix.exception;

public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
