/*
 * Points on an elliptic curve over a prime field, kept as affine x and y field elements plus a
 * reference to their curve. The Fp subclass does the arithmetic with chord-and-tangent formulas.
 * multiply is built from twice, add and subtract. getEncoded writes a compressed form: a prefix
 * byte chosen from y's low bit, followed by the bytes of x.
 */
package net.belrerix.math.ec;

import java.math.BigInteger;

public abstract class ECPoint
{
    public static class Fp extends ECPoint
    {

        public byte[] getEncoded()
        {
            // Prefix 3 marks an odd y and 2 an even y, so y can be recovered from x and this one
            // bit.
            int prefix = getY().toBigInteger().testBit(0) ? 3 : 2;
            byte xBytes[] = getX().toBigInteger().toByteArray();
            // BigInteger.toByteArray adds a leading zero byte when the top bit is set. That byte
            // is dropped here: x = 0x80 gives {0x00, 0x80}, which is encoded as {prefix, 0x80}.
            int sign = xBytes.length > 1 && xBytes[0] == 0 ? 1 : 0;
            byte encoded[] = new byte[xBytes.length - sign + 1];
            encoded[0] = (byte)prefix;
            System.arraycopy(xBytes, sign, encoded, 1, xBytes.length - sign);
            return encoded;
        }

        public ECPoint add(ECPoint point)
        {
            // Chord slope (y2 - y1) / (x2 - x1). The two points must have different x, since the
            // slope divides by their difference.
            ECFieldElement slope = point.y.subtract(y).divide(point.x.subtract(x));
            ECFieldElement newX = slope.multiply(slope).subtract(x).subtract(point.x);
            ECFieldElement newY = slope.multiply(x.subtract(newX)).subtract(y);
            return new Fp(curve, newX, newY);
        }

        public ECPoint twice()
        {
            ECFieldElement two = curve.fromBigInteger(BigInteger.valueOf(2L));
            ECFieldElement three = curve.fromBigInteger(BigInteger.valueOf(3L));
            // Tangent slope (3x² + a) / (2y), taken from the curve's coefficient a.
            ECFieldElement slope = x.multiply(x).multiply(three).add(curve.a).divide(y.multiply(two));
            ECFieldElement newX = slope.multiply(slope).subtract(x.multiply(two));
            ECFieldElement newY = slope.multiply(x.subtract(newX)).subtract(y);
            return new Fp(curve, newX, newY);
        }

        public ECPoint subtract(ECPoint point)
        {
            // The negation of (x, y) is (x, -y), so subtracting is adding the negated point.
            ECPoint negated = new Fp(curve, point.x, point.y.negate());
            return add(negated);
        }

        public ECPoint multiply(BigInteger k)
        {
            ECPoint result = this;
            BigInteger e = k;
            // Signed-digit multiplication: wherever the bits of 3k and k differ, the result gains
            // +P or -P. For k = 5, h = 15 and i runs 2..1: i=2 doubles to 2P with no change; i=1
            // doubles to 4P and adds P, giving 5P. For k = 3, h = 9: 2P, then 4P minus P gives 3P.
            // For k = 1 the loop does not run and P is returned.
            BigInteger h = e.multiply(BigInteger.valueOf(3L));
            for (int i = h.bitLength() - 2; i > 0; i--)
            {
                result = result.twice();
                if (h.testBit(i) && !e.testBit(i))
                    result = result.add(this);
                else
                if (!h.testBit(i) && e.testBit(i))
                    result = result.subtract(this);
            }

            return result;
        }

        public Fp(ECCurve curve, ECFieldElement x, ECFieldElement y)
        {
            super(curve, x, y);
        }
    }


    protected ECPoint(ECCurve curve, ECFieldElement x, ECFieldElement y)
    {
        this.curve = curve;
        this.x = x;
        this.y = y;
    }

    public ECFieldElement getX()
    {
        return x;
    }

    public ECFieldElement getY()
    {
        return y;
    }

    /**
     * Equality compares only the coordinates, not the curve.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if (!(obj instanceof ECPoint))
        {
            return false;
        } else
        {
            ECPoint point = (ECPoint)obj;
            return x.equals(point.x) && y.equals(point.y);
        }
    }

    public abstract byte[] getEncoded();

    public abstract ECPoint add(ECPoint point);

    public abstract ECPoint subtract(ECPoint point);

    public abstract ECPoint twice();

    public abstract ECPoint multiply(BigInteger k);

    /**
     * Package-private so that Fp can read the coordinates and curve of other points directly.
     */
    ECFieldElement x;
    ECFieldElement y;
    ECCurve curve;
}
