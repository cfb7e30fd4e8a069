/*
 * Holds the three fields of a PKCS #7 EnvelopedData and converts them to and from their ASN.1
 * form. getInstance and the sequence constructor read a parsed SEQUENCE by position. The field
 * constructor builds a new value with version 0. toASN1Object writes the fields back in the same
 * order.
 */
package net.belrerix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * The PKCS #7 v1.5 EnvelopedData:
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version Version,
 *     recipientInfos RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo }
 * </pre>
 */
public class EnvelopedData
    extends ASN1Encodable
{
    private DERInteger              version;
    private ASN1Set                 recipientInfos;
    private EncryptedContentInfo    encryptedContentInfo;

    /**
     * Returns an EnvelopedData unchanged and wraps an ASN1Sequence; anything else, null included,
     * throws IllegalArgumentException.
     */
    public static EnvelopedData getInstance(
        Object  obj)
    {
        if (obj instanceof EnvelopedData)
        {
            return (EnvelopedData)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new EnvelopedData((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("unknown object in factory: " + obj);
    }

    public EnvelopedData(
        ASN1Set                 recipientInfos,
        EncryptedContentInfo    encryptedContentInfo)
    {
        this.version = new DERInteger(0);
        this.recipientInfos = recipientInfos;
        this.encryptedContentInfo = encryptedContentInfo;
    }

    /**
     * Elements 0 to 2 are read by position with no length check, so a shorter sequence fails in
     * getObjectAt, and a version that is not a DERInteger fails the cast.
     */
    public EnvelopedData(
        ASN1Sequence seq)
    {
        version = (DERInteger)seq.getObjectAt(0);
        recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
        encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(2));
    }

    public DERInteger getVersion()
    {
        return version;
    }

    public ASN1Set getRecipientInfos()
    {
        return recipientInfos;
    }

    public EncryptedContentInfo getEncryptedContentInfo()
    {
        return encryptedContentInfo;
    }

    /**
     * The order of the adds is the order of the SEQUENCE and must match the indexes the parsing
     * constructor reads.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);
        v.add(recipientInfos);
        v.add(encryptedContentInfo);

        return new DERSequence(v);
    }
}
