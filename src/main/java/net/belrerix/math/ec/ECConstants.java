/*
 * Shared BigInteger constants for zero and one.
 */
package net.belrerix.math.ec;

import java.math.BigInteger;

public interface ECConstants
{
    BigInteger ZERO = BigInteger.valueOf(0L);
    BigInteger ONE = BigInteger.valueOf(1L);
}
