// Stand-in for the uz.yt PKI library, which no registry here serves; the CMS work is BouncyCastle's.
package uz.yt.cams.us.common.pki;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Makes CMS SignedData (PKCS#7) signed by chain[0] with key, the chain's certificates included. */
public class DocumentSigner {

    private final Provider provider;
    private final X509Certificate[] chain;
    private final PrivateKey key;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey key) {
        this.provider = provider;
        this.chain = chain;
        this.key = key;
    }

    /** The DER of a SignedData over data; the content is encapsulated only when attached. */
    public byte[] getPkcs7(byte[] data, boolean attached) throws Exception {
        return sign(newGenerator(), new CMSProcessableByteArray(data), attached);
    }

    /** Adds this signer to an attached PKCS#7, over its own content, keeping what is there. */
    public byte[] appendPkcs7Attached(byte[] existing) throws Exception {
        CMSSignedData old = new CMSSignedData(existing);
        if (old.getSignedContent() == null) throw new CMSException("PKCS#7 has no attached content");
        CMSSignedDataGenerator gen = newGenerator();
        gen.addSigners(old.getSignerInfos());
        gen.addCertificates(old.getCertificates());
        return sign(gen, old.getSignedContent(), true);
    }

    private CMSSignedDataGenerator newGenerator() throws Exception {
        // The signature algorithm follows the key: BouncyCastle names EC keys "ECDSA", the JDK "EC".
        String alg = key.getAlgorithm().startsWith("EC") ? "SHA256withECDSA" : "SHA256withRSA";
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
            .build(new JcaContentSignerBuilder(alg).setProvider(provider).build(key), chain[0]));
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        return gen;
    }

    private static byte[] sign(CMSSignedDataGenerator gen, CMSTypedData content, boolean attached)
            throws Exception {
        return gen.generate(content, attached).getEncoded(ASN1Encoding.DER);
    }
}
