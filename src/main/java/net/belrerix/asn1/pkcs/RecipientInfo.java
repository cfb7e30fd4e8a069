/*
 * Holds the four fields of a PKCS #7 RecipientInfo, whose issuer and serial number name the
 * recipient's certificate. New values get version 0, while parsed ones keep the version they
 * carry. toASN1Object writes the fields in the positions the sequence constructor reads them from.
 */
package net.belrerix.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The PKCS #7 v1.5 RecipientInfo:
 * <pre>
 * RecipientInfo ::= SEQUENCE {
 *     version Version,
 *     issuerAndSerialNumber IssuerAndSerialNumber,
 *     keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
 *     encryptedKey EncryptedKey }
 * </pre>
 */
public class RecipientInfo
    extends ASN1Encodable
{
    private DERInteger              version;
    private IssuerAndSerialNumber   issuerAndSerialNumber;
    private AlgorithmIdentifier     keyEncryptionAlgorithm;
    private ASN1OctetString         encryptedKey;

    /**
     * Same pattern as the other factories: a RecipientInfo is returned as is, an ASN1Sequence is
     * wrapped, and anything else, null included, throws IllegalArgumentException.
     */
    public static RecipientInfo getInstance(
        Object  obj)
    {
        if (obj instanceof RecipientInfo)
        {
            return (RecipientInfo)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new RecipientInfo((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("unknown object in factory: " + obj);
    }

    public RecipientInfo(
        IssuerAndSerialNumber   issuerAndSerialNumber,
        AlgorithmIdentifier     keyEncryptionAlgorithm,
        ASN1OctetString         encryptedKey)
    {
        this.version = new DERInteger(0);
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
        this.encryptedKey = encryptedKey;
    }

    /**
     * Elements 0 to 3 are read by position; a sequence with fewer than four elements fails in
     * getObjectAt, and the version must already be a DERInteger or the cast fails.
     */
    public RecipientInfo(
        ASN1Sequence seq)
    {
        version = (DERInteger)seq.getObjectAt(0);
        issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(seq.getObjectAt(1));
        keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
        encryptedKey = ASN1OctetString.getInstance(seq.getObjectAt(3));
    }

    /**
     * Under this name the method returns the issuer and serial number, the only recipient
     * identifier this structure carries.
     */
    public IssuerAndSerialNumber getRecipientIdentifier()
    {
        return issuerAndSerialNumber;
    }

    public AlgorithmIdentifier getKeyEncryptionAlgorithm()
    {
        return keyEncryptionAlgorithm;
    }

    public ASN1OctetString getEncryptedKey()
    {
        return encryptedKey;
    }

    /**
     * Fields go out in declaration order, which is the order the parsing constructor expects.
     */
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(keyEncryptionAlgorithm);
        v.add(encryptedKey);

        return new DERSequence(v);
    }
}
