package net.belrerix.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * Orders the members of a SET OF as DER (X.690 11.6) wants them: by their
 * encodings, compared as unsigned octets, a shorter encoding before a longer
 * one that it starts.
 */
public class DERSetComparator
    implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        byte[] a = getEncoded(o1);
        byte[] b = getEncoded(o2);
        int len = Math.min(a.length, b.length);

        for (int i = 0; i < len; i++)
        {
            int diff = (a[i] & 0xff) - (b[i] & 0xff);
            if (diff != 0)
            {
                return diff;
            }
        }
        return a.length - b.length;
    }

    private byte[] getEncoded(Object o)
    {
        try
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            new DEROutputStream(bOut).writeObject((DEREncodable)o);
            return bOut.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("cannot encode object: " + e.getMessage());
        }
    }
}
