/*
 * Checked exception with an optional detail message.
 */
package net.belrerix.jce;

/**
 *	从文件导入证书时如果密码错误，则抛出此异常.
 */
public class PFXException
    extends Exception {
  public PFXException(String message) {
    super(message);
  }

  public PFXException() {
    super();
  }
}
