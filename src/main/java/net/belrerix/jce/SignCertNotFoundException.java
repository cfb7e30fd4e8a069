/*
 * Checked exception holding an optional detail message, so callers must catch or declare it.
 */
package net.belrerix.jce;

/**
 * 在对数字信封进行解密等操作时提供的数字签名证书并不是加密信封的接收者，所以数字签名证书无法对数字信封进行解密等操作，此时会抛出此异常.<br>
 */
public class SignCertNotFoundException extends Exception {
  public SignCertNotFoundException(String message)
  {
    super(message);
  }
  public SignCertNotFoundException(){
    super();
  }
}
