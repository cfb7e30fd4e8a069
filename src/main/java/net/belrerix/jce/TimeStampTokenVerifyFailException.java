/*
 * Checked exception with an optional detail message; callers must declare it.
 */
package net.belrerix.jce;

/**
 * 当验证时间戳不成功时,则抛出此异常.<br>
 */
public class TimeStampTokenVerifyFailException extends Exception {
	public TimeStampTokenVerifyFailException(String message)
	{
	super(message);
	}
	public TimeStampTokenVerifyFailException(){
	super();
}
}
