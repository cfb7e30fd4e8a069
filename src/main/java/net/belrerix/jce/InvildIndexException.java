package net.belrerix.jce;

/**
 * be thrown to indicate that a bad index value has been used.<br>
 */
public class InvildIndexException
    extends Exception {
  public InvildIndexException(String message) {
    super(message);
  }

  public InvildIndexException() {
    super();
  }
}
