// Stand-in for the uz.yt PKI library, which no registry here serves.
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class YTProvider {

    private YTProvider() {}

    /**
     * Stands in for the set-up of the national algorithms, which no served package has.
     * BouncyCastle's own algorithms (RSA, EC) serve here, so the provider is left as it is.
     */
    public static void configure(BouncyCastleProvider provider) {}
}
