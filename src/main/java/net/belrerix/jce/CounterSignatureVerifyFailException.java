/*
 * Checked exception carrying an optional detail message, which callers must declare or catch.
 */
package net.belrerix.jce;

/**
 * 当对签名值进行副签时,如果其中的某个签名值验证不成功,则抛出此异常.<br>
 */
public class CounterSignatureVerifyFailException extends Exception {
  public CounterSignatureVerifyFailException(String message)
  {
    super(message);
  }
  public CounterSignatureVerifyFailException(){
    super();
  }
}
