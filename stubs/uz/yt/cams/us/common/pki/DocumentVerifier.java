// Stand-in for the uz.yt PKI library, which no registry here serves; the CMS work is BouncyCastle's.
package uz.yt.cams.us.common.pki;

import java.security.Provider;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;

/**
 * Checks every signer of a PKCS#7 against its certificate held in the PKCS#7; a signature that
 * fails is an error.
 */
public class DocumentVerifier {

    private final Provider provider;

    /** The second argument is not used by the stand-in; the signer passes null. */
    public DocumentVerifier(Provider provider, Object options) {
        this.provider = provider;
    }

    public Pkcs7Info verifyPkcs7Attached(Context ctx, byte[] pkcs7) throws Exception {
        return verify(new CMSSignedData(pkcs7));
    }

    public Pkcs7Info verifyPkcs7Detached(Context ctx, byte[] pkcs7, byte[] data) throws Exception {
        return verify(new CMSSignedData(new CMSProcessableByteArray(data), pkcs7));
    }

    private Pkcs7Info verify(CMSSignedData sd) throws Exception {
        List<Pkcs7SignerInfo> out = new ArrayList<>();
        for (SignerInformation si : sd.getSignerInfos()) {
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = sd.getCertificates().getMatches(si.getSID());
            if (certs.isEmpty()) throw new CMSException("no certificate for signer " + si.getSID().getSerialNumber());
            // Built from the public key, so only the signature is checked, not the certificate's
            // validity at signing time: an expired certificate may still sign.
            PublicKey key = new JcaX509CertificateConverter().setProvider(provider)
                .getCertificate(certs.iterator().next()).getPublicKey();
            if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(key)))
                throw new CMSException("signature of signer " + si.getSID().getSerialNumber() + " does not verify");
            out.add(new Pkcs7SignerInfo(si.getSID(), si.getSignature()));
        }
        return new Pkcs7Info(out);
    }
}
