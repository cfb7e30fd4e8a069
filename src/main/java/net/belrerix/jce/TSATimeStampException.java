/*
 * Checked exception with an optional detail message for its callers.
 */
package net.belrerix.jce;

/**
 * 从TSA取得时间戳时出错时,则会抛出此异常<br>
 */
public class TSATimeStampException extends Exception {
	public TSATimeStampException(String message)
	{
	super(message);
	}
	public TSATimeStampException(){
	super();
}
}
