// Stand-in for the uz.yt PKI library, which no registry here serves.
package uz.yt.cams.us.common.pki.dto;

import java.util.Iterator;
import java.util.List;

/** The signers of a verified PKCS#7, in the order they stand in it. */
public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {

    private final List<Pkcs7SignerInfo> signers;

    public Pkcs7Info(List<Pkcs7SignerInfo> signers) {
        this.signers = signers;
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() { return signers.iterator(); }
}
