/*
 * Builds, signs, parses and verifies PKCS#7 signedData structures using the Bouncy Castle ASN.1
 * classes. An instance holds the six signedData parts as ASN.1 values, plus two plain lists of
 * signer certificates and signer objects. It starts either empty (content type data, version 1) or
 * from a parsed signedData. Callers set the content first, then call one of the sign overloads:
 * each obtains a private key, has a SimplePKCS7SignerInfo sign the current ContentInfo, merges the
 * resulting signer, certificate and digest algorithm into the sets, and returns the whole
 * structure DER-encoded inside a signedData ContentInfo. verify walks the stored signer infos
 * against the embedded certificates, and the sets are rebuilt as new DERSet objects on every
 * addition.
 */
package net.belrerix.jce;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

/**
 * PKCS#7 签名数据。 
 * 本类提供签名数据的创建、签名、验证等功能。
 *
 * <P>
 * <PRE><B>签名数据格式如下：</B>
 * 签名数据 ::= SEQUENCE {
 *     版本 ::= INTEGER, 
 *     摘要算法 ::= SET OF 摘要算法标识, 
 *     内容信息 ::= ContentInfo, 
 *     证书 ::= IMPLICIT SET OF 证书, 
 *     证书吊销列表 ::= IMPLICIT SET OF 证书吊销列表, 
 *     签名者信息 ::= SET OF 签名者信息 }
 * </PRE>
 * </P>
 * 
 * @see SimpleKeyStore
 * @see SimplePKCS7SignerInfo
 *
 */
public class SimplePKCS7SignedData
{
    /**
     * PKCS#7 content-type OIDs; of these, this class reads only DATA, the default inner content
     * type, and SIGNEDDATA, which is checked on parse and wraps every signed output.
     */
    static final String DATA = "1.2.840.113549.1.7.1";
    static final String SIGNEDDATA = "1.2.840.113549.1.7.2";
    static final String ENVELOPEDDATA = "1.2.840.113549.1.7.3";
    static final String SIGNEDANDENVELOPEDDATA = "1.2.840.113549.1.7.4";
    static final String DIGESTEDDATA = "1.2.840.113549.1.7.5";
    static final String ENCRYPTEDDATA = "1.2.840.113549.1.7.6";
    
    /**
     * Version number written into every encoded signedData; the no-argument constructor uses 1,
     * and the other constructors keep the parsed value.
     */
    private DERInteger version;
    /**
     * Digest algorithm identifiers; null on a new object until the first successful sign, and kept
     * free of byte-identical entries by addDigestAlgorithm.
     */
    private ASN1Set digestAlgorithms;
    /**
     * Inner ContentInfo; setContent stores the data as an OCTET STRING or leaves the content
     * absent, which getContent reports as an empty array.
     */
    private ContentInfo contentInfo;
    /**
     * Embedded certificates as an ASN.1 set; null until something is added or parsed, with
     * duplicates kept out by comparing DER bytes in addCertficate; getCertificates and verify read
     * it.
     */
    private ASN1Set certificates;
    /**
     * CRL set, handled the same way as the certificate set, through addCRL and getCRLs.
     */
    private ASN1Set crls;
    /**
     * Signer info set; it is appended to without any duplicate check, so its size is the count
     * reported by getSignerCount.
     */
    private ASN1Set signerInfos;
    
    /**
     * When true, each sign call removes the content from contentInfo after signing, so the output
     * carries the signatures without the data; the parsing constructors set it from whether the
     * content was present.
     */
    private boolean detached;
    /**
     * Certificates of signers handled by this instance, filled by successful sign calls and by
     * verify but not by parsing, so a freshly parsed object returns none until verify runs.
     */
    private ArrayList signcerts;
    /**
     * SimplePKCS7SignerInfo objects matching signcerts one to one, appended at the same points in
     * sign and verify.
     */
    private ArrayList simplesignerinfos;

    /**
     * 构造一个签名数据。
     */
    public SimplePKCS7SignedData()
    {
        // A fresh object starts with version 1, content type data with no content, and every ASN.1
        // set null; setContent must be called before any sign overload, which otherwise returns an
        // empty array.
        this.version = new DERInteger(1);
        this.contentInfo = new ContentInfo(new DERObjectIdentifier(DATA), null);
        this.detached = false;
        
        this.signcerts = new ArrayList();
        this.simplesignerinfos = new ArrayList();
    }
    
    /**
     * 从一个 signedData 构造对象。
     * @param signedData 签名数据。
     */
    public SimplePKCS7SignedData(SignedData signedData)
    {
        // Takes the parts of an already decoded signedData as they are; the two signer lists start
        // empty even when signer infos exist, and only verify fills them.
        this.version = signedData.getVersion();
        this.digestAlgorithms = signedData.getDigestAlgorithms();
        this.contentInfo = signedData.getContentInfo();
        this.certificates = signedData.getCertificates();
        this.crls = signedData.getCRLs();
        this.signerInfos = signedData.getSignerInfos();

        // Absent inner content means the structure was built detached; verify then returns false
        // until the data is supplied through setContent.
        if (contentInfo.getContent() == null)
            this.detached = true;
        else
            this.detached = false;
        
        this.signcerts = new ArrayList();
        this.simplesignerinfos = new ArrayList();
    }
    
    /**
     * 构建一个对象，从一个数据流。
     * @param derInputStream 数据流。
     */
    public SimplePKCS7SignedData(InputStream derInputStream)
    {
        try
        {
            // Reads one ASN.1 object from the stream, which must be the outer ContentInfo.
            ASN1InputStream asn1inputStream = new ASN1InputStream(derInputStream);
            ContentInfo contentInfo = ContentInfo.getInstance(asn1inputStream.readObject());

            // Only a signedData wrapper is accepted; this throw is itself caught below and
            // replaced by an identical exception.
            if (!contentInfo.getContentType().getId().equals(SIGNEDDATA))
                throw new IllegalArgumentException("decode error");
                
            // The explicit content of the outer ContentInfo is the signedData itself.
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            
            this.version = signedData.getVersion();
            this.digestAlgorithms = signedData.getDigestAlgorithms();
            this.contentInfo = signedData.getContentInfo();
            this.certificates = signedData.getCertificates();
            this.crls = signedData.getCRLs();
            this.signerInfos = signedData.getSignerInfos();

            if (this.contentInfo.getContent() == null)
                this.detached = true;
            else
                this.detached = false;
            
            this.signcerts = new ArrayList();
            this.simplesignerinfos = new ArrayList();
        }
        catch (Exception e)
        {
            // Every failure, whether malformed bytes, a wrong content type or a stream error, ends
            // as the same unchecked IllegalArgumentException, with the cause dropped.
            throw new IllegalArgumentException("decode error");
        }
    }
    
    /**
     * 设置内容。
     * @param content 内容。
     */
    public void setContent(byte content[])
    {
        // The content type is kept across content changes; only the content part is replaced.
        DERObjectIdentifier derobjectIdentifier = contentInfo.getContentType();
        
        // Null and a zero-length array both leave the content absent, so an empty payload cannot
        // be embedded; getContent then returns an empty array, and every sign overload returns an
        // empty array at its content check.
        if (content == null || content.length == 0)
            contentInfo = new ContentInfo(derobjectIdentifier, null);
        else
            contentInfo = new ContentInfo(derobjectIdentifier, new DEROctetString(content));
    }
    
    /**
     * 获取内容(初始化时设置的)。
     * @return 内容。
     */
    public byte[] getContent()
    {
        // Returns the bytes of the inner OCTET STRING; missing content yields a new empty array
        // rather than null.
        DEREncodable derencodable = contentInfo.getContent();

        if (derencodable == null)
            return new byte[0];
    
        // Assumes the content is an OCTET STRING, as setContent stores it.
        return ASN1OctetString.getInstance(derencodable).getOctets();
    }
    
    /**
     * 设置内容类型。
     * @param oid 内容类型OID。
     */
    public void setContentType(String oid)
    {
        // Swaps only the content type OID and carries the existing content over unchanged; the
        // dotted string is parsed by DERObjectIdentifier.
        DEREncodable derencodable = contentInfo.getContent();
        DERObjectIdentifier derobjectIdentifier = new DERObjectIdentifier(oid);

        contentInfo = new ContentInfo(derobjectIdentifier, derencodable);
    }
    
    /**
     * 获取内容类型。
     * @return 内容类型OID。
     */
    public String getContentType()
    {
        return contentInfo.getContentType().getId();
    }
    
    /**
     * 设置签名数据分离，不包括内容。
     * @param detached 是否分离。
     */
    public void setDetached(boolean detached)
    {
        // Read only at the end of a successful sign call; changing it afterwards does not alter
        // bytes already returned.
        this.detached = detached;
    }
    
    /**
     * 签名数据是分离的，不包括内容。
     * @return 是否分离。
     */
    public boolean isDetached()
    {
        return detached;
    }
    
    /**
     * 添加一个证书，如果此证书已经存在，将忽略此证书。
     * @param certificate 证书。
     */
    public void addCertficate(Certificate certificate)
    {
        try 
        {
            // Certificates that are not X.509 are skipped without error, and the set is left as it
            // was.
            if (certificate instanceof X509Certificate)
            {
                // These DER bytes both build the ASN.1 structure and serve as the key for the
                // duplicate check below.
                byte encode[] = certificate.getEncoded();
                ByteArrayInputStream bis = new ByteArrayInputStream(encode);
                X509CertificateStructure x509certificateStructure = X509CertificateStructure.getInstance(new DERInputStream(bis).readObject());

                // For an existing set, every element is copied into a new vector, and the new
                // certificate is appended only if no element re-encodes to the same bytes; adding
                // the same certificate twice therefore leaves one entry.
                if (certificates != null)
                {
                    DEREncodableVector derencodablevector = new DEREncodableVector();
                    Enumeration enumeration = certificates.getObjects();
                    boolean exist = false;
    
                    while (enumeration.hasMoreElements()) 
                    {
                        DEREncodable derencodable = (DEREncodable)enumeration.nextElement();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        DEROutputStream dos = new DEROutputStream(bos);

                        // Each stored element is DER-encoded again so it can be compared byte for
                        // byte with the new certificate's encoding.
                        dos.writeObject(derencodable);
                        if (Arrays.equals(encode, bos.toByteArray()))
                            exist = true;
                        derencodablevector.add(derencodable);
                    }
                
                    if (!exist)
                        derencodablevector.add(x509certificateStructure);
                    
                    // A fresh DERSet replaces the field, so a SignedData built earlier from the
                    // old set keeps the old contents.
                    certificates = new DERSet(derencodablevector);
                }
                else
                    certificates = new DERSet(x509certificateStructure);
            }
        }
        catch (Exception e)
        {
            // Encoding and parsing failures become an unchecked IllegalArgumentException; the set
            // is unchanged in that case, because the field is only assigned after the loop
            // completes.
            throw new IllegalArgumentException("decode error");
        }
    }
    
    /**
     * 添加证书(证书链)，如果这些证书已经存在，将忽略这些证书。
     * @param certificates 证书数组/证书链。
     */
    public void addCertficates(Certificate[] certificates)
    {
        // A null array is a no-op, which lets the time-stamp sign paths pass the signer's
        // counter-sign certificates without checking them first; each element goes through the
        // same duplicate check.
        if (certificates == null)
            return;
            
        for (int i = 0; i < certificates.length; i++)
            addCertficate(certificates[i]);
    }
    
    /**
     * 添加一个CRL，如果此CRL已经存在，将忽略此CRL。
     * @param x509CRL CRL。
     */
    public void addCRL(X509CRL x509CRL)
    {
        try 
        {
            // Unlike addCertficate there is no type check; a null CRL fails here and is reported
            // as IllegalArgumentException.
            byte encode[] = x509CRL.getEncoded();
            ByteArrayInputStream bis = new ByteArrayInputStream(encode);
            CertificateList certificateList = CertificateList.getInstance(new DERInputStream(bis).readObject());

            // Same rebuild-and-compare scheme as the certificate set: existing entries are
            // re-encoded and compared with the new CRL's bytes before it is appended.
            if (crls != null)
            {
                DEREncodableVector derencodablevector = new DEREncodableVector();
                Enumeration enumeration = crls.getObjects();
                boolean exist = false;
    
                while (enumeration.hasMoreElements()) 
                {
                    DEREncodable derencodable = (DEREncodable)enumeration.nextElement();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DEROutputStream dos = new DEROutputStream(bos);

                    dos.writeObject(derencodable);
                    if (Arrays.equals(encode, bos.toByteArray()))
                        exist = true;
                    derencodablevector.add(derencodable);
                }
                
                if (!exist)
                    derencodablevector.add(certificateList);
                    
               crls = new DERSet(derencodablevector);
            }
            else
               crls = new DERSet(certificateList);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("decode error");
        }
    }
    
    /**
     * 添加CRL(CRL列表)，如果这些CRL已经存在， 
     * 将忽略这些CRL。
     * @param x509CRLs CRL数组/CRL列表。 
     */
    public void addCRLs(X509CRL[] x509CRLs)
    {
        if (x509CRLs == null)
            return;
            
        // Elements are added one at a time, so an exception partway through leaves the earlier
        // CRLs already in the set.
        for (int i = 0; i < x509CRLs.length; i++)
           addCRL(x509CRLs[i]);
    }
    
    /**
     * 获取已存在的所有证书。
     * @return 证书数组。
     */
    public Certificate[] getCertificates()
    {
        // An absent set gives an empty array, which verify treats as a reason to return false.
        if (certificates == null)
            return new Certificate[0];
            
        Enumeration enumeration = certificates.getObjects();
        ArrayList list = new ArrayList();

        while (enumeration.hasMoreElements()) 
        {
            Object obj = enumeration.nextElement();

            try
            {
                // Each set element is re-encoded to DER and parsed by the platform
                // CertificateFactory, turning the ASN.1 structure into a java.security
                // certificate.
                X509CertificateStructure x509CertificateStructure = X509CertificateStructure.getInstance(obj);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);

                dos.writeObject(x509CertificateStructure);
                byte encode[] = bos.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(encode);
                X509Certificate x509certificate = (X509Certificate)CertificateFactory.getInstance("X509").generateCertificate(bis);
                list.add(x509certificate);
            }
            catch (Exception e)
            {
                // Elements that fail to convert are dropped, so the result may be shorter than the
                // set.
                continue;
            }
        }
        
        return (Certificate[])(list.toArray(new Certificate[0]));
    }
    
    /**
     * 获取已存在的所有签名证书。
     * @return 证书数组。
     */
    public X509Certificate[] getSignCertificates()
    {
        // Holds only certificates recorded by sign or verify on this object, in the order added,
        // with a repeat for each time the same signer is recorded again.
        return (X509Certificate[])(signcerts.toArray(new X509Certificate[0]));
    }

    /**
     * 获取已存在的所有CRL。
     * @return CRL数组。
     */
    public X509CRL[] getCRLs()
    {
        // CRLs are converted the same way as certificates, through a DER round trip and
        // CertificateFactory; a missing set gives an empty array.
        if (crls == null)
            return new X509CRL[0];

        Enumeration enumeration = crls.getObjects();
        ArrayList list = new ArrayList();

        while (enumeration.hasMoreElements()) 
        {
            Object obj = enumeration.nextElement();

            try
            {
                CertificateList certificateList = CertificateList.getInstance(obj);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);

                dos.writeObject(certificateList);
                byte encode[] = bos.toByteArray();
                ByteArrayInputStream bis = new ByteArrayInputStream(encode);
                X509CRL x509crl = (X509CRL)CertificateFactory.getInstance("X509").generateCRL(bis);
                list.add(x509crl);
            }
            catch (Exception e)
            {
                // Unconvertible entries are skipped, so the array may hold fewer CRLs than the
                // set.
                continue;
            }
        }
        
        return (X509CRL[])(list.toArray(new X509CRL[0]));
    }

    /**
     * 获取已存在的所有签名者信息。
     * @return 签名者信息集。
     */
    public ASN1Set getSignerInfos()
    {
        // Returns the live ASN.1 set itself, or null when no signer has been added or parsed.
        return signerInfos;
    }
    
    private void addSignerInfo(SignerInfo signerInfo)
    {
        // Copies the current elements into a vector, adds the new signer last and replaces the
        // set, with no duplicate check.
        if (signerInfos != null)
        {
            DEREncodableVector derencodablevector = new DEREncodableVector();
            Enumeration enumeration = signerInfos.getObjects();

            while (enumeration.hasMoreElements())
                derencodablevector.add((DEREncodable)enumeration.nextElement());

            derencodablevector.add(signerInfo);

            signerInfos = new DERSet(derencodablevector);
        }
        else
            signerInfos = new DERSet(signerInfo);
    }
    
    // Adds the algorithm unless an identical encoding is already present; gives up silently on decode errors.
    private void addDigestAlgorithm(AlgorithmIdentifier algorithmIdentifier)
    {
        if (digestAlgorithms != null)
        {
            DEREncodableVector derencodablevector = new DEREncodableVector();
            Enumeration enumeration = digestAlgorithms.getObjects();

            while (enumeration.hasMoreElements())
            {
                Object obj = enumeration.nextElement();
                    
                try
                {
                    AlgorithmIdentifier tmp = AlgorithmIdentifier.getInstance(obj);
                    ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
                    ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                    DEROutputStream dos1 = new DEROutputStream(bos1);
                    DEROutputStream dos2 = new DEROutputStream(bos2);
                    
                    // Both sides are encoded afresh, so two identifiers count as equal only when
                    // their bytes match exactly.
                    dos1.writeObject(tmp);
                    dos2.writeObject(algorithmIdentifier);
                    
                    if (Arrays.equals(bos1.toByteArray(), bos2.toByteArray()))
                        return;
                }
                catch (Exception e)
                {
                    return;
                }
                
                // An element is copied only after passing the comparison, so by the end of the
                // loop the vector holds the full old set.
                derencodablevector.add((DEREncodable)obj);
            }

            // Reached only when no match was found; the new identifier goes after all existing
            // ones.
            derencodablevector.add(algorithmIdentifier);

            digestAlgorithms = new DERSet(derencodablevector);
        }
        else
            digestAlgorithms = new DERSet(algorithmIdentifier);
    }

    /**
     * 生成一个签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从新打开的密钥库中获取。
     *
     * @param simplesignerinfo 签名者。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     * 
     * @throws KeyStoreException 打开密钥库失败异常。
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     */
    public byte[] sign(SimplePKCS7SignerInfo simplesignerinfo, String priv_key_passwd) throws KeyStoreException, PrivateKeyNotFoundException
    {
        // The three guards return an empty array before any key store is opened or any key is
        // read.
        if (simplesignerinfo == null)
            return new byte[0];
        
        // After a detached sign the content has been removed, so a further sign on the same object
        // returns here unless setContent is called again.
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        Key key = null;
        
        try
        {
            // A new default key store is opened for this call alone and closed once the key is
            // read; the password is used only to obtain the private key matching the signer's
            // certificate.
            SimpleKeyStore simpleKeyStore = new SimpleKeyStore();
            simpleKeyStore.open();
            key = simpleKeyStore.getPrivateKey(x509certificate, priv_key_passwd);
            simpleKeyStore.close();
        }
        catch (Exception e)
        {
            // Any failure while opening, reading or closing becomes a KeyStoreException, without
            // the original cause attached.
            throw new KeyStoreException("use keystore fail.");
        }

        // A null result or a key that is not private means the store had no usable key for this
        // certificate.
        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;

        try
        {
            // The signer signs the current contentInfo, which still holds the content at this
            // point; a false result leaves all sets untouched and yields an empty array.
            if (simplesignerinfo.sign(contentInfo, prikey))
            {
                // The state changes that follow (signer, certificate, signcerts, signer list, digest
                // algorithm) stay in place even if encoding later fails and an empty array is
                // returned, so getSignerCount and getSignCertificates reflect them either way.
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                // The signer's certificate is merged into the embedded set, where an identical one
                // already present is not added again, while signcerts records it unconditionally.
                addCertficate(x509certificate);
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                // The digest algorithm is read from the finished SignerInfo, so the outer set
                // lists every algorithm any signer used, each once.
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());
                
                // Clearing the content must come after signing, since the signature was computed
                // over it; the inner ContentInfo keeps its type but loses the data.
                if (detached)
                    setContent(null);
                
                // Built from the now updated fields; the outer wrapper declared next shadows the
                // contentInfo field, so the field is what is passed here.
                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);

                // The whole structure, including earlier signers, is serialised again, so each
                // call returns the complete current signedData rather than only the new signature.
                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (Exception e)
        {
            // Any failure inside signing or encoding, checked or unchecked, ends as an empty array
            // with no exception.
            return new byte[0];
        }
    }
    
    /**
     * 生成一个签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从给定的密钥库中获取。
     * 
     * @param simplesignerinfo 签名者。
     * @param simplekeystore 密钥库。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     */
    public byte[] sign(SimplePKCS7SignerInfo simplesignerinfo, SimpleKeyStore simplekeystore, String priv_key_passwd) throws PrivateKeyNotFoundException
    {
        // Same flow as the overload that opens its own key store, but the caller's store is used
        // and is not closed here.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // Exceptions raised by getPrivateKey are not caught here and reach the caller; only a null
        // or non-private key is mapped to PrivateKeyNotFoundException.
        Key key = simplekeystore.getPrivateKey(x509certificate, priv_key_passwd);
        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;

        try
        {
            // From here the steps match the other key-store overload: success updates the sets and
            // returns the encoding, while a false result or any exception returns an empty array.
            if (simplesignerinfo.sign(contentInfo, prikey))
            {
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                addCertficate(x509certificate);
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());
                
                if (detached)
                    setContent(null);
                
                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);

                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }
    
    /**
     * 生成一个签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     */
    public byte[] sign(SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey)
    {
        // Uses the caller's private key directly, with no key store and no checked exceptions
        // declared.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // This call is outside any try block, so an unchecked exception from signing propagates
        // instead of becoming an empty array; only the final encoding step is guarded.
        if (simplesignerinfo.sign(contentInfo, prikey))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            // Built before the outer wrapper below is declared, so it takes the contentInfo field,
            // already cleared when detached.
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                // Writes the signedData, wrapped in a signedData-typed ContentInfo, into an
                // in-memory stream in one call; on failure the caller gets an empty array.
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }
    
    /**
     * 生成一个签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param password 传给签名者的字符串参数。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     */
    public byte[] sign(SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, String password)
    {
        // Identical to the private-key overload, except that the password string is passed to the
        // signer's sign method together with the content and key.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // A false result falls through to the empty array at the end, with nothing changed.
        if (simplesignerinfo.sign(contentInfo, prikey, password))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }

    /**
     * 生成一个签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param signature_provider 签名引擎提供者。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     */
    public byte[] sign(SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, Provider signature_provider)
    {
        // Passes the given Provider on to the signer's sign method; the surrounding steps are the
        // same as in the private-key overload.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // Unchecked exceptions from this call propagate, as in the other direct-key overloads.
        if (simplesignerinfo.sign(contentInfo, prikey, signature_provider))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }

    /**
     * 验证签名信息。
     * 使用签名数据中所含的证书逐一验证每个签名者信息。
     *
     * @return 签名验证是否合法，非法时见异常。
     * 
     * @throws SignCertNotFoundException 未找到签名者信息中所指定的证书。
     * @throws CounterSignatureVerifyFailException 副署签名验证失败异常。
     * @throws TimeStampTokenVerifyFailException 时间戳验证失败异常。
     */
    public boolean verify() throws SignCertNotFoundException, CounterSignatureVerifyFailException, TimeStampTokenVerifyFailException
    {
        // Verification needs the data itself, so a detached structure returns false until the
        // content is supplied with setContent, which keeps the content type.
        byte cmsdata[] = getContent();
        if (cmsdata.length == 0)
            return false;
        
        // Having no signers or no embedded certificates also gives false rather than an exception.
        if (signerInfos == null || signerInfos.size() == 0)
            return false;
            
        Certificate[] cs = getCertificates();
        if (cs.length == 0)
            return false;
        
        // Each signer info is decoded and wrapped in a new SimplePKCS7SignerInfo, which checks it
        // against the content bytes and only the certificates carried in the structure.
        Enumeration enumeration = signerInfos.getObjects();
        SimplePKCS7SignerInfo simplesignerinfo = null;
        
        while (enumeration.hasMoreElements()) 
        {
            Object object = enumeration.nextElement();
            SignerInfo signerInfo = SignerInfo.getInstance(object);
            simplesignerinfo = new SimplePKCS7SignerInfo(signerInfo);
            
            // The first failing signer ends the walk with false; signers checked before it have
            // already been appended to signcerts and simplesignerinfos.
            if (!simplesignerinfo.verify(cmsdata, cs))
                return false;

            // The signer lists grow on every call without being cleared, so verifying twice, or
            // verifying after signing on the same object, records each signer again.
            signcerts.add(simplesignerinfo.getCertificate());
            simplesignerinfos.add(simplesignerinfo);
        }
        
        // True only when every signer info passed; the declared exceptions come from the
        // SimplePKCS7SignerInfo calls in the loop.
        return true;
    }
    
    /**
     * 将本类转换成SignedData。
     *
     * @return 签名数据。
     */
    public SignedData toSignedData()
    {
        // Returns the bare signedData from the current fields, without the outer signedData
        // ContentInfo the sign methods write; the content is included or not according to what
        // contentInfo holds now.
        return new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);
    }
    
    /**
     * 获取数字签名个数。
     *
     * @return 数字签名个数。
     */
    public int getSignerCount()
    {
        // Counts the entries in the ASN.1 signer set, so signers from a parsed structure count
        // even before verify fills the signer lists.
        if (signerInfos == null)
            return 0;
        
        return signerInfos.size();
    }
    
    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url 微软时间戳服务器地址。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param signature_provider 签名引擎提供者。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithMSTSATimeStamp(URL url, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, Provider signature_provider) throws TSATimeStampException
    {
        // Time-stamped signing: the URL is passed to the signer with the content, key and
        // Provider, and besides the plain signing flow, the certificates and CRLs the signer
        // reports for its counter-signature are merged into the embedded sets.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // TSATimeStampException and unchecked exceptions from this call propagate; only the
        // encoding below is guarded.
        if (simplesignerinfo.signWithMSTSATimeStamp(url, contentInfo, prikey, signature_provider))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            // Null arrays from the signer are tolerated by addCertficates and addCRLs, and
            // certificates already embedded are skipped.
            addCertficates(simplesignerinfo.getCounterSignCerts());
            // Counter-signature CRLs go into the same CRL set as any added through addCRL.
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }
    
    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url 微软时间戳服务器地址。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param password 传给签名者的字符串参数。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithMSTSATimeStamp(URL url, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, String password) throws TSATimeStampException 
    {
        // Same as the Provider variant, except that a password string is passed to the signer's
        // time-stamped sign method.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        if (simplesignerinfo.signWithMSTSATimeStamp(url, contentInfo, prikey, password))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            addCertficates(simplesignerinfo.getCounterSignCerts());
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }
    
    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url 微软时间戳服务器地址。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithMSTSATimeStamp(URL url, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey) throws TSATimeStampException 
    {
        // Time-stamped variant that passes only the URL, content and key to the signer, with no
        // provider or password.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        if (simplesignerinfo.signWithMSTSATimeStamp(url, contentInfo, prikey))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            addCertficates(simplesignerinfo.getCounterSignCerts());
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }

    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从给定的密钥库中获取。
     *
     * @param url 微软时间戳服务器地址。
     * @param simplesignerinfo 签名者。
     * @param simplekeystore 密钥库。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     * @throws TSATimeStampException 时间戳异常。
     */
    public byte[] signWithMSTSATimeStamp(URL url, SimplePKCS7SignerInfo simplesignerinfo, SimpleKeyStore simplekeystore, String priv_key_passwd) throws PrivateKeyNotFoundException, TSATimeStampException
    {
        // Takes the key from the caller's store, which stays open; the password only obtains the
        // key and is not passed to the signer.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // As in the plain key-store overload, failures inside getPrivateKey are not caught here.
        Key key = simplekeystore.getPrivateKey(x509certificate, priv_key_passwd);
        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;
        try
        {
            // Inside this try, a time-stamp failure is rethrown unchanged, while every other
            // exception becomes an empty array.
            if (simplesignerinfo.signWithMSTSATimeStamp(url, contentInfo, prikey))
            {
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                addCertficate(x509certificate);
                addCertficates(simplesignerinfo.getCounterSignCerts());
                addCRLs(simplesignerinfo.getCounterSignCRLs());
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());
                
                if (detached)
                    setContent(null);
                    
                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (TSATimeStampException e)
        {
            // This catch comes before the general one, so time-stamp failures reach the caller
            // instead of becoming an empty array.
            throw e;
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从新打开的密钥库中获取。
     *
     * @param url 微软时间戳服务器地址。
     * @param simplesignerinfo 签名者。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     * 
     * @throws KeyStoreException 打开密钥库失败异常。
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     * @throws TSATimeStampException 时间戳异常。
     */
    public byte[] signWithMSTSATimeStamp(URL url, SimplePKCS7SignerInfo simplesignerinfo, String priv_key_passwd) throws KeyStoreException, PrivateKeyNotFoundException, TSATimeStampException
    {
        // Opens a fresh default key store for the key, as the plain sign overload does, then
        // follows the time-stamped flow with the URL, content and key.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        Key key = null;
        
        try
        {
            SimpleKeyStore simpleKeyStore = new SimpleKeyStore();
            simpleKeyStore.open();
            key = simpleKeyStore.getPrivateKey(x509certificate, priv_key_passwd);
            simpleKeyStore.close();
        }
        catch (Exception e)
        {
            // Key store problems surface as KeyStoreException before any signing is attempted.
            throw new KeyStoreException("use keystore fail.");
        }

        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;

        try
        {
            if (simplesignerinfo.signWithMSTSATimeStamp(url, contentInfo, prikey))
            {
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                addCertficate(x509certificate);
                addCertficates(simplesignerinfo.getCounterSignCerts());
                addCRLs(simplesignerinfo.getCounterSignCRLs());
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());

                if (detached)
                    setContent(null);

                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (TSATimeStampException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    /**
     * 获取签名者信息数组。
     *
     * @return 签名者信息数组。
     */
    public SimplePKCS7SignerInfo[] getSimplePKCS7SignerInfos()
    {
        // Returns a new array of the signers recorded by sign and verify, in the order they were
        // added.
        return (SimplePKCS7SignerInfo[])(simplesignerinfos.toArray(new SimplePKCS7SignerInfo[0]));
    }
    
    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url PKIX时间戳服务器地址。
     * @param authorize PKIX时间戳服务器授权信息。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param signature_provider 签名引擎提供者。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithPKIXTSATimeStamp(URL url, String authorize, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, Provider signature_provider) throws TSATimeStampException
    {
        // PKIX counterpart of the Provider variant: the URL and the authorize string are both
        // handed to the signer, and the counter-signature certificates and CRLs it reports are
        // merged in afterwards.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        // Not wrapped in a try, like the other direct-key overloads, so exceptions from the
        // signer, including TSATimeStampException, propagate.
        if (simplesignerinfo.signWithPKIXTSATimeStamp(url, authorize, contentInfo, prikey, signature_provider))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            // The signer certificate is merged first and the counter-sign certificates after it,
            // each checked against the set for an identical encoding.
            addCertficates(simplesignerinfo.getCounterSignCerts());
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }
    
    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url PKIX时间戳服务器地址。
     * @param authorize PKIX时间戳服务器授权信息。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * @param password 传给签名者的字符串参数。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithPKIXTSATimeStamp(URL url, String authorize, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey, String password) throws TSATimeStampException 
    {
        // Same as the PKIX Provider variant, except that a password string goes to the signer in
        // place of a Provider.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        if (simplesignerinfo.signWithPKIXTSATimeStamp(url, authorize, contentInfo, prikey, password))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            addCertficates(simplesignerinfo.getCounterSignCerts());
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }

    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     *
     * @param url PKIX时间戳服务器地址。
     * @param authorize PKIX时间戳服务器授权信息。
     * @param simplesignerinfo 签名者。
     * @param prikey 私钥。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws TSATimeStampException 时间戳服务异常。
     */
    public byte[] signWithPKIXTSATimeStamp(URL url, String authorize, SimplePKCS7SignerInfo simplesignerinfo, PrivateKey prikey) throws TSATimeStampException 
    {
        // PKIX variant that passes only the URL, authorize string, content and key to the signer.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        if (simplesignerinfo.signWithPKIXTSATimeStamp(url, authorize, contentInfo, prikey))
        {
            SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
            addSignerInfo(signerInfo);
            addCertficate(x509certificate);
            addCertficates(simplesignerinfo.getCounterSignCerts());
            addCRLs(simplesignerinfo.getCounterSignCRLs());
            signcerts.add(x509certificate);
            simplesignerinfos.add(simplesignerinfo);
            addDigestAlgorithm(signerInfo.getDigestAlgorithm());
            
            if (detached)
                setContent(null);
                
            SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DEROutputStream dos = new DEROutputStream(bos);
            ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 
                
            try
            {
                dos.writeObject(contentInfo);
            }
            catch (Exception e)
            {
                return new byte[0];
            }
                
            return bos.toByteArray();
        }

        return new byte[0];
    }

    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从给定的密钥库中获取。
     *
     * @param url PKIX时间戳服务器地址。
     * @param authorize PKIX时间戳服务器授权信息。
     * @param simplesignerinfo 签名者。
     * @param simplekeystore 密钥库。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     *
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     * @throws TSATimeStampException 时间戳异常。
     */
    public byte[] signWithPKIXTSATimeStamp(URL url, String authorize, SimplePKCS7SignerInfo simplesignerinfo, SimpleKeyStore simplekeystore, String priv_key_passwd) throws PrivateKeyNotFoundException, TSATimeStampException
    {
        // PKIX signing with a caller-supplied key store; the store is not closed here, and
        // getPrivateKey failures are not caught.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        Key key = simplekeystore.getPrivateKey(x509certificate, priv_key_passwd);
        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;
        try
        {
            if (simplesignerinfo.signWithPKIXTSATimeStamp(url, authorize, contentInfo, prikey))
            {
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                addCertficate(x509certificate);
                addCertficates(simplesignerinfo.getCounterSignCerts());
                addCRLs(simplesignerinfo.getCounterSignCRLs());
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());
                
                if (detached)
                    setContent(null);
                    
                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (TSATimeStampException e)
        {
            // Placed before the general catch so a PKIX time-stamp failure reaches the caller,
            // while other failures return an empty array.
            throw e;
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }

    /**
     * 生成一个带时间戳的签名者信息(略经简化，本质是SignerInfo)，并添加至签名者信息集。
     * 私钥从新打开的密钥库中获取。
     *
     * @param url PKIX时间戳服务器地址。
     * @param authorize PKIX时间戳服务器授权信息。
     * @param simplesignerinfo 签名者。
     * @param priv_key_passwd 私钥密码。
     * 
     * @return DER 编码的签名数据，失败时返回长度为0的数组。
     * 
     * @throws KeyStoreException 打开密钥库失败异常。
     * @throws PrivateKeyNotFoundException 找不到私钥异常。
     * @throws TSATimeStampException 时间戳异常。
     */
    public byte[] signWithPKIXTSATimeStamp(URL url, String authorize, SimplePKCS7SignerInfo simplesignerinfo, String priv_key_passwd) throws KeyStoreException, PrivateKeyNotFoundException, TSATimeStampException
    {
        // PKIX signing with a freshly opened key store; the store is opened and closed before the
        // signer is called.
        if (simplesignerinfo == null)
            return new byte[0];
        
        byte content[] = getContent();
        if (content.length == 0)
            return new byte[0];                    
                
        X509Certificate x509certificate = simplesignerinfo.getCertificate();
        if (x509certificate == null)
            return new byte[0];

        Key key = null;
        
        try
        {
            SimpleKeyStore simpleKeyStore = new SimpleKeyStore();
            simpleKeyStore.open();
            key = simpleKeyStore.getPrivateKey(x509certificate, priv_key_passwd);
            simpleKeyStore.close();
        }
        catch (Exception e)
        {
            // Any key store failure is reported as KeyStoreException, with the original cause
            // dropped.
            throw new KeyStoreException("use keystore fail.");
        }

        if (key == null || !(key instanceof PrivateKey))
            throw new PrivateKeyNotFoundException();

        PrivateKey prikey = (PrivateKey)key;

        try
        {
            // The sets change only after this returns true; a false result returns an empty array
            // with everything untouched.
            if (simplesignerinfo.signWithPKIXTSATimeStamp(url, authorize, contentInfo, prikey))
            {
                SignerInfo signerInfo = simplesignerinfo.toSignerInfo();
                addSignerInfo(signerInfo);
                addCertficate(x509certificate);
                addCertficates(simplesignerinfo.getCounterSignCerts());
                addCRLs(simplesignerinfo.getCounterSignCRLs());
                signcerts.add(x509certificate);
                simplesignerinfos.add(simplesignerinfo);
                addDigestAlgorithm(signerInfo.getDigestAlgorithm());

                if (detached)
                    setContent(null);

                SignedData signedData = new SignedData(version, digestAlgorithms, contentInfo, certificates, crls, signerInfos);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DEROutputStream dos = new DEROutputStream(bos);
                ContentInfo contentInfo = new ContentInfo(new DERObjectIdentifier(SIGNEDDATA), signedData); 

                dos.writeObject(contentInfo);
                return bos.toByteArray();
            }
            else
                return new byte[0];
        }
        catch (TSATimeStampException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            return new byte[0];
        }
    }
}
