/*
 * Checked exception with an optional detail message; the no-argument form leaves it null.
 */
package net.belrerix.jce;

/**
 * 在签名等需要使用私钥对时，如果提供的公钥所对应的私钥没有找到则会抛出此异常<br>
 */
public class PrivateKeyNotFoundException
    extends Exception {
  public PrivateKeyNotFoundException(String message) {
    super(message);
  }

  public PrivateKeyNotFoundException() {
    super();
  }
}
