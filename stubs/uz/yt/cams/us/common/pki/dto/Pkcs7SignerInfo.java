// Stand-in for the uz.yt PKI library, which no registry here serves.
package uz.yt.cams.us.common.pki.dto;

import org.bouncycastle.cms.SignerId;

/** One verified signer of a PKCS#7: who signed, and the raw signature bytes. */
public class Pkcs7SignerInfo {

    private final SignerId signerId;
    private final byte[] signature;

    public Pkcs7SignerInfo(SignerId signerId, byte[] signature) {
        this.signerId = signerId;
        this.signature = signature;
    }

    public SignerId getSignerId() { return signerId; }

    public byte[] getSignature() { return signature; }
}
