// Stand-in for the uz.yt PKI library, which no registry here serves; the CMS work is BouncyCastle's.
package uz.yt.cams.us.common.pki;

import java.math.BigInteger;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/** Puts a time-stamp token on one signer of a PKCS#7. */
public class TimeStamper {

    public TimeStamper(Provider provider) {}

    /**
     * Adds tst (the DER of the token's ContentInfo) as the unsigned attribute
     * signatureTimeStampToken of the signer whose certificate serial equals serial.
     */
    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger serial, byte[] tst) throws Exception {
        CMSSignedData sd = new CMSSignedData(pkcs7);
        ContentInfo token = ContentInfo.getInstance(tst);
        List<SignerInformation> signers = new ArrayList<>();
        boolean found = false;
        for (SignerInformation si : sd.getSignerInfos()) {
            if (serial.equals(si.getSID().getSerialNumber())) {
                AttributeTable attrs = si.getUnsignedAttributes();
                if (attrs == null) attrs = new AttributeTable(new ASN1EncodableVector());
                si = SignerInformation.replaceUnsignedAttributes(si,
                    attrs.add(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token));
                found = true;
            }
            signers.add(si);
        }
        if (!found) throw new CMSException("no signer with serial " + serial.toString(16));
        return CMSSignedData.replaceSigners(sd, new SignerInformationStore(signers))
            .getEncoded(ASN1Encoding.DER);
    }
}
