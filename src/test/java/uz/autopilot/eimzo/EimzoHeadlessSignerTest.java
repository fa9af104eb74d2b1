/*
 * Runs EimzoHeadlessSigner end to end, with a JSON request in and a one-line JSON reply out, and
 * checks each reply with BouncyCastle. Each test writes self-signed RSA certificates into PFX
 * files under a fresh temporary folder, then builds a request with signRequest or by hand. It
 * sends the request through run, which calls main in this JVM with System.in and System.out
 * swapped, or through runManual, which starts a child JVM. Replies pass through ok or assertError,
 * and pkcs7 with signerOf decode pkcs7_64 and verify the signer whose serial matches a known
 * certificate.
 */
package uz.autopilot.eimzo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EimzoHeadlessSignerTest {

    /**
     * One mapper both writes the requests and parses the replies.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The provider is never registered globally, so every use names it explicitly, as in the
     * PKCS12 keystore and the signer verifier.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * The keystore and its key entry share this password and signRequest always sends it, so the
     * wrong-password cases change only the request.
     */
    private static final String PASSWORD = "parol123";
    /**
     * Milliseconds in a day, as a long so that day counts do not overflow int: 365 * DAY is
     * 31,536,000,000, far above the int limit.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The trailing newline is part of the content, and the attached tests compare the content byte
     * for byte.
     */
    private static final byte[] DATA = "hujjat matni\n".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit gives each test its own folder, so files like first.pfx never carry over from one test
     * to the next.
     */
    @TempDir
    Path dir;

    // ── helpers ─────────────────────────────────────────────────────────

    /** A self-signed RSA certificate valid from fromDays to toDays around now. */
    private static X509Certificate cert(KeyPair kp, String dn, long fromDays, long toDays, boolean tsa)
            throws Exception {
        long now = System.currentTimeMillis();
        // The serial is now times 1000 plus 0 to 999 at random; now = 1,700,000,000,000 gives
        // 1,700,000,000,000,000 to 1,700,000,000,000,999. Serials must differ because signerOf and
        // attach_timestamp pick a signer by serial alone. A negative fromDays puts notBefore in
        // the past, so -1 means valid since yesterday.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn),
            BigInteger.valueOf(now).multiply(BigInteger.valueOf(1000)).add(BigInteger.valueOf((long) (Math.random() * 1000))),
            new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Name(dn), kp.getPublic());
        // BouncyCastle's TimeStampTokenGenerator accepts a TSA certificate only if it has a
        // critical extended key usage that holds timeStamping alone, so only the TSA certificate
        // gets this extension.
        if (tsa) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        // The subject and issuer are both dn and the certificate is signed with its own key, so
        // every certificate here is self-signed with a chain of one.
        return new JcaX509CertificateConverter().getCertificate(
            b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // Each call makes a fresh 2048-bit key, so no two certificates share a key.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** Writes a PFX with the JDK's PKCS12 keystore (PBES2/AES), or BouncyCastle's (3DES/RC2) when bc. */
    private static X509Certificate pfx(Path file, String dn, long fromDays, long toDays, boolean bc)
            throws Exception {
        KeyPair kp = rsa();
        X509Certificate c = cert(kp, dn, fromDays, toDays, false);
        // When bc is set, BouncyCastle's PKCS12 store writes the file with other encryption than
        // the JDK's. The manual-parse test needs both kinds.
        KeyStore ks = bc ? KeyStore.getInstance("PKCS12", BC) : KeyStore.getInstance("PKCS12");
        // load with null sets up an empty store, which setKeyEntry needs first.
        ks.load(null, null);
        // The alias kalit comes back as alias in signBySearch, while the manual path reports a
        // different alias.
        ks.setKeyEntry("kalit", kp.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] {c});
        // Callers may pass nested paths such as sub/111222333_b.pfx, so the parent folders are
        // made here.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, PASSWORD.toCharArray());
        }
        return c;
    }

    /**
     * The default certificate is valid from yesterday for a year and stored with the JDK keystore.
     */
    private static X509Certificate pfx(Path file, String dn) throws Exception {
        return pfx(file, dn, -1, 365, false);
    }

    /** Pipes the request into EimzoHeadlessSigner.main and reads its one output line. */
    private static JsonNode run(ObjectNode req) throws Exception {
        // The original streams are saved and restored in finally, so a throwing main does not
        // leave later tests writing into this buffer.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(MAPPER.writeValueAsBytes(req)));
            System.setOut(new PrintStream(buf, true));
            // main runs in this JVM and the buffer is read only after it returns.
            EimzoHeadlessSigner.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        // The output must hold exactly one newline, and it must be last. "{..}\n" passes, but
        // "{..}\n{..}\n" fails because indexOf finds the first one, and empty output fails too.
        assertTrue(text.endsWith("\n") && text.indexOf('\n') == text.length() - 1, text);
        return MAPPER.readTree(text);
    }

    /** Starts the main class in a child JVM with EIMZO_FORCE_MANUAL=1. */
    private static JsonNode runManual(ObjectNode req) throws Exception {
        // The child uses the same java binary and class path as the test, so it finds the signer
        // and the stub classes.
        ProcessBuilder pb = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), EimzoHeadlessSigner.class.getName());
        // A JVM cannot change its own environment, so forcing the manual path needs a child
        // process.
        pb.environment().put("EIMZO_FORCE_MANUAL", "1");
        // Stderr is discarded so the child cannot stall on a full error pipe, and only stdout is
        // parsed.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        // Closing stdin marks the end of the request for the child.
        try (OutputStream o = p.getOutputStream()) {
            o.write(MAPPER.writeValueAsBytes(req));
        }
        // The reply is read before waitFor so the child is never blocked writing stdout. The exit
        // code is not checked.
        JsonNode resp = MAPPER.readTree(p.getInputStream());
        p.waitFor();
        return resp;
    }

    /**
     * A null path leaves pfx_path out of the request, which makes the signer search
     * pfx_search_paths instead.
     */
    private static ObjectNode signRequest(Path pfxPath, byte[] data, boolean attached) {
        ObjectNode req = MAPPER.createObjectNode();
        req.put("action", "sign");
        if (pfxPath != null) req.put("pfx_path", pfxPath.toString());
        req.put("password", PASSWORD);
        req.put("data_b64", Base64.toBase64String(data));
        req.put("attached", attached);
        return req;
    }

    /** Signs DATA attached with first.pfx, then appends the signer of second.pfx. */
    private JsonNode signThenAppend() throws Exception {
        // The first signature is attached over DATA. Callers must already have written first.pfx
        // and second.pfx.
        JsonNode signed = ok(run(signRequest(dir.resolve("first.pfx"), DATA, true)));
        // The empty data is only a placeholder: the next lines change the action and put the first
        // reply's PKCS#7 in data_b64.
        ObjectNode req = signRequest(dir.resolve("second.pfx"), new byte[0], true);
        req.put("action", "append_attached");
        req.put("data_b64", signed.path("pkcs7_64").asText());
        return ok(run(req));
    }

    /**
     * ok returns the reply so calls can chain, and a failed check shows the whole reply.
     */
    private static JsonNode ok(JsonNode resp) {
        assertTrue(resp.path("success").asBoolean(), resp.toString());
        return resp;
    }

    private static void assertError(String code, JsonNode resp) {
        // With the default true, a reply that has no success field fails this check, so every
        // error reply must state success false.
        assertFalse(resp.path("success").asBoolean(true), resp.toString());
        assertEquals(code, resp.path("error_code").asText(), resp.toString());
    }

    private static CMSSignedData pkcs7(JsonNode resp) throws Exception {
        // The reply is parsed as attached. For a detached reply getSignedContent gives null.
        return new CMSSignedData(Base64.decode(resp.path("pkcs7_64").asText()));
    }

    private static SignerInformation signerOf(CMSSignedData sd, X509Certificate c) throws Exception {
        for (SignerInformation si : sd.getSignerInfos()) {
            // Signers are matched on serial only, not on issuer, which works because every
            // certificate here is self-signed with its own serial.
            if (si.getSID().getSerialNumber().equals(c.getSerialNumber())) {
                // Finding a signer also verifies its signature, so every signerOf call is a
                // signature check too.
                assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(c)));
                return si;
            }
        }
        throw new AssertionError("no signer " + c.getSerialNumber());
    }

    // ── jobs ────────────────────────────────────────────────────────────

    @Test
    void signFromExplicitPfxAttachedAndDetached() throws Exception {
        Path key = dir.resolve("key.pfx");
        X509Certificate c = pfx(key, "CN=Test User,UID=123456789,C=UZ");

        JsonNode att = ok(run(signRequest(key, DATA, true)));
        CMSSignedData sd = pkcs7(att);
        // The attached content must equal DATA exactly.
        assertArrayEquals(DATA, (byte[]) sd.getSignedContent().getContent());
        SignerInformation si = signerOf(sd, c);
        // signature_hex is the lower-case hex of the signature bytes. serial_hex is
        // BigInteger.toString(16), so it is lower case with no prefix and no leading zeros.
        assertEquals(Hex.toHexString(si.getSignature()), att.path("signature_hex").asText());
        assertEquals(c.getSerialNumber().toString(16), att.path("serial_hex").asText());
        assertEquals(c.getSubjectX500Principal().getName(), att.path("subject").asText());
        // The reply names the key file by its absolute path.
        assertEquals(key.toAbsolutePath().toString(), att.path("pfx_path").asText());

        JsonNode det = ok(run(signRequest(key, DATA, false)));
        // A detached PKCS#7 is verified only with DATA supplied as its content.
        CMSSignedData dsd = new CMSSignedData(new CMSProcessableByteArray(DATA),
            Base64.decode(det.path("pkcs7_64").asText()));
        assertNull(pkcs7(det).getSignedContent());
        assertEquals(Hex.toHexString(signerOf(dsd, c).getSignature()), det.path("signature_hex").asText());
    }

    @Test
    void signBySearchPicksTheCertificateThatMatchesStir() throws Exception {
        Path keys = dir.resolve("keys");
        pfx(keys.resolve("111222333_a.pfx"), "CN=A,UID=111222333", -1, 365, false);
        // B lasts 730 days against A's 365, so among the live certificates it has the later
        // notAfter.
        X509Certificate later = pfx(keys.resolve("sub/111222333_b.pfx"), "CN=B,UID=111222333", -1, 730, false);
        X509Certificate bySubject = pfx(keys.resolve("sub/boshqa.pfx"), "CN=D,UID=777888999");
        // Not yet valid, though with the latest notAfter, and met first: a live certificate beats it.
        Path future = dir.resolve("kelajak");
        pfx(future.resolve("111222333_c.pfx"), "CN=C,UID=111222333", 365, 2000, false);

        ObjectNode req = signRequest(null, DATA, true);
        // kelajak is listed first, so the certificate that is not yet valid is met before the
        // others.
        req.putArray("pfx_search_paths").add(future.toString()).add(keys.toString());
        req.put("stir", "111222333");
        JsonNode resp = ok(run(req));
        // All three candidates carry 111222333 in their file name, and B wins as the live
        // certificate that ends last.
        assertEquals(keys.resolve("sub/111222333_b.pfx").toString(), resp.path("pfx_path").asText());
        assertEquals(later.getSerialNumber().toString(16), resp.path("serial_hex").asText());

        // No file name holds this STIR: every file is opened and the subject decides.
        req.put("stir", "777888999");
        resp = ok(run(req));
        assertEquals(keys.resolve("sub/boshqa.pfx").toString(), resp.path("pfx_path").asText());
        assertEquals(bySubject.getSerialNumber().toString(16), resp.path("serial_hex").asText());
        // The alias here is the keystore alias written by pfx.
        assertEquals("kalit", resp.path("alias").asText());

        req.put("stir", "555555555");
        // No file name or subject holds this STIR, so the reply is CERT_NOT_FOUND.
        assertError("CERT_NOT_FOUND", run(req));

        req.put("stir", "777888999");
        req.put("password", "notogri");
        // With a wrong password the search reports PASSWORD_INCORRECT, not CERT_NOT_FOUND.
        assertError("PASSWORD_INCORRECT", run(req));
    }

    @Test
    void appendAttachedAddsASecondSigner() throws Exception {
        X509Certificate first = pfx(dir.resolve("first.pfx"), "CN=First,UID=100000001");
        X509Certificate second = pfx(dir.resolve("second.pfx"), "CN=Second,UID=100000002");
        JsonNode resp = signThenAppend();

        CMSSignedData sd = pkcs7(resp);
        // The appended PKCS#7 holds both signers over the same content.
        assertEquals(2, sd.getSignerInfos().size());
        assertArrayEquals(DATA, (byte[]) sd.getSignedContent().getContent());
        // The first signature must still verify after the append.
        signerOf(sd, first);
        // The reply's signature and serial describe the new signer only.
        assertEquals(Hex.toHexString(signerOf(sd, second).getSignature()), resp.path("signature_hex").asText());
        assertEquals(second.getSerialNumber().toString(16), resp.path("serial_hex").asText());
    }

    @Test
    void attachTimestampPutsTheTokenOnTheChosenSignerOnly() throws Exception {
        X509Certificate first = pfx(dir.resolve("first.pfx"), "CN=First,UID=100000001");
        X509Certificate second = pfx(dir.resolve("second.pfx"), "CN=Second,UID=100000002");
        JsonNode appended = signThenAppend();

        KeyPair tsaKey = rsa();
        // The tsa flag gives this certificate the timeStamping key usage.
        X509Certificate tsaCert = cert(tsaKey, "CN=Test TSA", -1, 365, true);
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
            new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey.getPrivate(), tsaCert),
            new JcaDigestCalculatorProviderBuilder().build().get(
                new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)),
            new ASN1ObjectIdentifier("1.2.3.4"));
        // The imprint is the SHA-256 of the second signer's signature bytes, which are what a
        // signature time stamp covers.
        byte[] imprint = MessageDigest.getInstance("SHA-256")
            .digest(Hex.decode(appended.path("signature_hex").asText()));
        TimeStampToken token = gen.generate(
            new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date());

        ObjectNode req = MAPPER.createObjectNode();
        req.put("action", "attach_timestamp");
        req.put("pkcs7_64", appended.path("pkcs7_64").asText());
        // tst_64 carries the whole token encoding, which is a ContentInfo.
        req.put("tst_64", Base64.toBase64String(token.getEncoded()));
        // As sign returns it, and once with a 0x prefix in upper case.
        List<String> serials = List.of(appended.path("serial_hex").asText(),
            "0x" + second.getSerialNumber().toString(16).toUpperCase());
        // Both spellings must find the same signer, and the reply always gives the serial in plain
        // lower case.
        for (String serial : serials) {
            req.put("serial_hex", serial);
            JsonNode resp = ok(run(req));
            assertEquals(second.getSerialNumber().toString(16), resp.path("serial_hex").asText());
            CMSSignedData sd = pkcs7(resp);
            AttributeTable unsigned = signerOf(sd, second).getUnsignedAttributes();
            Attribute a = unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            assertNotNull(a);
            // The stored attribute value must equal the token byte for byte.
            assertArrayEquals(token.getEncoded(), a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
            // The other signer gets no unsigned attributes at all: the table is null, not empty.
            assertNull(signerOf(sd, first).getUnsignedAttributes());
        }

        req.put("serial_hex", "abcdef");
        // A serial that matches no signer is reported as INTERNAL_ERROR.
        assertError("INTERNAL_ERROR", run(req));
        req.put("serial_hex", serials.get(0));
        req.remove("tst_64");
        JsonNode missing = run(req);
        assertError("INTERNAL_ERROR", missing);
        // A missing tst_64 is also INTERNAL_ERROR, and the message names the missing field.
        assertTrue(missing.path("error_message").asText().contains("tst_64"));
    }

    @Test
    void listFindsPfxFilesInSubfoldersAndAnyCase() throws Exception {
        // Each file holds one byte and is no valid PFX, so listing succeeds from file names alone
        // and does not open the files.
        Files.write(dir.resolve("a.pfx"), new byte[] {1});
        Files.createDirectories(dir.resolve("ichki"));
        Files.write(dir.resolve("ichki/b.pfx"), new byte[] {1});
        Files.write(dir.resolve("KATTA.PFX"), new byte[] {1});
        // A .txt file must be left out of the list.
        Files.write(dir.resolve("izoh.txt"), new byte[] {1});

        ObjectNode req = MAPPER.createObjectNode();
        req.put("action", "list");
        req.putArray("pfx_search_paths").add(dir.toString());
        JsonNode resp = ok(run(req));

        List<String> aliases = new ArrayList<>();
        for (JsonNode item : resp.path("certificates")) {
            aliases.add(item.path("alias").asText());
            assertTrue(Files.isRegularFile(Path.of(item.path("pfx_path").asText())));
        }
        // Natural order puts upper case first, since 'K' is 75 and 'a' is 97, hence KATTA, a, b.
        // Aliases are file names without the extension, with the case kept.
        aliases.sort(null);
        assertEquals(List.of("KATTA", "a", "b"), aliases);
    }

    @Test
    void errorReplies() throws Exception {
        ObjectNode bad = MAPPER.createObjectNode();
        bad.put("action", "delete");
        // An unknown action gets BAD_ACTION.
        assertError("BAD_ACTION", run(bad));

        Path key = dir.resolve("key.pfx");
        pfx(key, "CN=Test");
        ObjectNode wrong = signRequest(key, DATA, true);
        wrong.put("password", "notogri");
        assertError("PASSWORD_INCORRECT", run(wrong));

        ObjectNode noData = signRequest(key, DATA, true);
        noData.remove("data_b64");
        JsonNode resp = run(noData);
        assertError("INTERNAL_ERROR", resp);
        // A missing data_b64 gives INTERNAL_ERROR, and the message names the field.
        assertTrue(resp.path("error_message").asText().contains("data_b64"));
    }

    @Test
    void manualPkcs12ParseReadsJdkAndBouncyCastlePfx() throws Exception {
        X509Certificate jdk = pfx(dir.resolve("jdk.pfx"), "CN=Jdk,UID=200000001", -1, 365, false);
        // The last argument true picks BouncyCastle's keystore, so the two files differ in
        // encryption.
        X509Certificate bc = pfx(dir.resolve("bc.pfx"), "CN=Bc,UID=200000002", -1, 365, true);

        JsonNode resp = ok(runManual(signRequest(dir.resolve("jdk.pfx"), DATA, true)));
        signerOf(pkcs7(resp), jdk);
        // On the manual path the alias is CN and UID joined by a space, not the keystore alias
        // kalit.
        assertEquals("Jdk 200000001", resp.path("alias").asText());
        resp = ok(runManual(signRequest(dir.resolve("bc.pfx"), DATA, false)));
        assertEquals(bc.getSerialNumber().toString(16), resp.path("serial_hex").asText());
        // The BouncyCastle file was signed detached, so DATA is supplied to verify it.
        signerOf(new CMSSignedData(new CMSProcessableByteArray(DATA),
            Base64.decode(resp.path("pkcs7_64").asText())), bc);

        ObjectNode wrong = signRequest(dir.resolve("bc.pfx"), DATA, true);
        wrong.put("password", "notogri");
        // A wrong password is still reported as PASSWORD_INCORRECT when the PKCS#12 is parsed
        // manually.
        assertError("PASSWORD_INCORRECT", runManual(wrong));
    }
}
