/*
 * Reads one JSON request from stdin and dispatches on "action" to one of four handlers: sign data,
 * append a signer to an attached PKCS#7, attach a timestamp token, or list PFX files. It then
 * writes exactly one JSON line to stdout, while diagnostics go to stderr. The signing handlers
 * call resolveCert, which either loads an explicit PFX path or scans search folders and drive
 * roots. It decrypts each candidate with the password, filters by the stir hint and prefers the
 * currently valid certificate with the latest notAfter. loadCert tries a chain of keystore
 * loaders, then falls back to a manual ASN.1 PKCS#12 parse built on raw BouncyCastle PBKDF2, AES
 * and PKCS#12 PBE primitives. Failures become typed runtime errors that main maps to error_code
 * values, and the static initializer must register the shared BCP provider before any loader,
 * signer or verifier uses it.
 */
package uz.autopilot.eimzo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * Headless CMS/PKCS#7 signer for e-IMZO PFX files.
 *
 * <p>Reads a single JSON document from stdin (request) and writes a single
 * JSON line to stdout (response). Diagnostics are written to stderr.
 *
 * <p>Request JSON shape:
 * <pre>
 * {
 *   "action": "sign",
 *   "pfx_path": "C:\\DSKEYS\\AWP\\240802205529.pfx",        // optional explicit
 *   "alias": "...",                                          // optional explicit
 *   "pfx_search_paths": ["C:\\DSKEYS", "D:\\DSKEYS", ...],   // optional fallback
 *   "password": "...",
 *   "data_b64": "<base64 raw bytes to sign>",
 *   "attached": true
 * }
 * </pre>
 *
 * <p>Response (one JSON line):
 * <pre>
 * {"success": true, "pkcs7_64": "...", "serial_hex": "...", "subject": "...", "pfx_path": "...", "alias": "..."}
 * </pre>
 *
 * <p>Errors are emitted as
 * <pre>
 * {"success": false, "error_code": "PASSWORD_INCORRECT" | "CERT_NOT_FOUND" | ..., "error_message": "..."}
 * </pre>
 */
public class EimzoHeadlessSigner {

    /**
     * One shared mapper parses the request and builds every response, list item and array node.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // BouncyCastle provider configured by YTProvider and registered globally.
    private static final BouncyCastleProvider BCP;

    static {
        // Allow unlimited-strength keys (e.g. AES-256 used by PBES2 .pfx files).
        try { Security.setProperty("crypto.policy", "unlimited"); } catch (Exception ignored) {}

        // The provider is configured first and only then registered, so every lookup by name or by
        // default order sees the configured instance.
        BouncyCastleProvider p = new BouncyCastleProvider();
        YTProvider.configure(p);
        // Security.addProvider leaves an already installed provider of the same name in place and
        // returns -1, so removing first lets this configured instance take its place.
        Security.removeProvider(p.getName());
        Security.addProvider(p);
        BCP = p;
    }

    /**
     * Handlers write their fields into resp as they go; any throw ends in fail(), which clears
     * those fields, so the output is either a full success object or a pure error object.
     */
    public static void main(String[] args) {
        // Created before the try so both the handlers and the catch blocks write to the same node
        // that is printed at the end.
        ObjectNode resp = MAPPER.createObjectNode();
        try {
            JsonNode req = MAPPER.readTree(System.in);
            // A missing or JSON-null "action" yields the default "sign", so a bare signing request
            // needs no action field.
            String action = req.path("action").asText("sign");

            if ("sign".equals(action)) {
                handleSign(req, resp);
            } else if ("append_attached".equals(action)) {
                handleAppendAttached(req, resp);
            } else if ("attach_timestamp".equals(action)) {
                handleAttachTimestamp(req, resp);
            } else if ("list".equals(action)) {
                handleList(req, resp);
            } else {
                fail(resp, "BAD_ACTION", "Unknown action: " + action);
            }
        } catch (PasswordIncorrectError e) {
            fail(resp, "PASSWORD_INCORRECT", e.getMessage());
        } catch (CertNotFoundError e) {
            fail(resp, "CERT_NOT_FOUND", e.getMessage());
        } catch (Throwable e) {
            // Catch all Throwable (not just Exception), including errors such as
            // NoClassDefFoundError, so they produce a clean JSON error.
            fail(resp, "INTERNAL_ERROR", e.getClass().getName() + ": " + e.getMessage());
        }

        // Always flush exactly one JSON line. Never crash on output.
        try {
            // Written as raw bytes plus a single newline byte and flushed explicitly, so a caller
            // reading one line from the process gets the whole object.
            System.out.write(MAPPER.writeValueAsBytes(resp));
            System.out.write('\n');
            System.out.flush();
        } catch (IOException ignored) {}
    }

    // ────────────────────────────────────────────────────────────────────
    //  action = sign
    // ────────────────────────────────────────────────────────────────────
    private static void handleSign(JsonNode req, ObjectNode resp) throws Exception {
        // Missing fields read as empty strings, and "attached" defaults to false, which means a
        // detached signature unless the request asks otherwise.
        String password = req.path("password").asText("");
        String dataB64  = req.path("data_b64").asText("");
        boolean attached = req.path("attached").asBoolean(false);

        // Both checks run before any PFX file is touched, so an incomplete request fails as
        // INTERNAL_ERROR with this message and no disk scan is done.
        if (password.isEmpty()) throw new IllegalArgumentException("password is required");
        if (dataB64.isEmpty())  throw new IllegalArgumentException("data_b64 is required");

        // Certificate resolution happens before decoding, so a wrong password or missing key is
        // reported even when data_b64 is also malformed.
        FoundCert fc = resolveCert(req, password);
        byte[] data = Base64.decode(dataB64);

        // The signer gets the shared provider, the whole chain with the end-entity certificate
        // first, and the decrypted private key.
        DocumentSigner signer = new DocumentSigner(BCP, fc.chain, fc.privateKey);
        byte[] pkcs7 = signer.getPkcs7(data, attached);

        resp.put("success", true);
        resp.put("pkcs7_64", Base64.toBase64String(pkcs7));
        // Raw signature bytes of this signer, extracted from the built PKCS#7.
        resp.put("signature_hex", extractSignatureHex(pkcs7, data, attached, fc.cert().getSerialNumber()));
        // BigInteger.toString(16) gives lowercase hex without leading zeros, for example serial
        // 255 becomes "ff"; this is the form attach_timestamp accepts back through parseSerial.
        resp.put("serial_hex",  fc.cert().getSerialNumber().toString(16));
        // getName() returns the RFC 2253 string form of the subject, with attribute values
        // separated by commas.
        resp.put("subject",     fc.cert().getSubjectX500Principal().getName());
        resp.put("alias",       fc.alias);
        resp.put("pfx_path",    fc.pfxPath);
    }

    // Re-parse the freshly built PKCS#7 to extract the raw signature bytes of
    // the matching signer. Best-effort: returns empty string on failure.
    private static String extractSignatureHex(byte[] pkcs7, byte[] data, boolean attached, BigInteger serial) {
        // The signature is read back by running the library verifier over the finished PKCS#7
        // rather than taken from the signer, so the bytes are exactly those inside the output
        // structure.
        try {
            uz.yt.cams.us.common.pki.DocumentVerifier v =
                new uz.yt.cams.us.common.pki.DocumentVerifier(BCP, null);
            uz.yt.cams.us.common.context.Context ctx =
                new uz.yt.cams.us.common.context.Context();
            // Attached mode verifies the embedded content, while detached mode must be given the
            // original data bytes to check against.
            uz.yt.cams.us.common.pki.dto.Pkcs7Info info = attached
                ? v.verifyPkcs7Attached(ctx, pkcs7)
                : v.verifyPkcs7Detached(ctx, pkcs7, data);
            // The signer is picked by certificate serial number alone; the first signer info with
            // an equal serial supplies the hex signature.
            for (uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo s : info) {
                if (s.getSignerId().getSerialNumber().equals(serial)) {
                    return org.bouncycastle.util.encoders.Hex.toHexString(s.getSignature());
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }

    // ────────────────────────────────────────────────────────────────────
    //  action = append_attached
    //  Append this signer to an existing attached PKCS#7.
    // ────────────────────────────────────────────────────────────────────
    private static void handleAppendAttached(JsonNode req, ObjectNode resp) throws Exception {
        // For this action data_b64 carries an existing attached PKCS#7, not raw data to sign.
        String password     = req.path("password").asText("");
        String existingB64  = req.path("data_b64").asText("");

        if (password.isEmpty())    throw new IllegalArgumentException("password is required");
        if (existingB64.isEmpty()) throw new IllegalArgumentException("data_b64 (mavjud PKCS#7) is required");

        // Cert resolution follows the same explicit-path or search rules as "sign".
        FoundCert fc = resolveCert(req, password);
        byte[] existing = Base64.decode(existingB64);

        DocumentSigner signer = new DocumentSigner(BCP, fc.chain, fc.privateKey);
        // The existing structure's content is signed again by this key and the new signer info is
        // added beside the existing ones.
        byte[] out = signer.appendPkcs7Attached(existing);

        resp.put("success", true);
        resp.put("pkcs7_64", Base64.toBase64String(out));
        // Passing attached=true means the null data argument is never used, since the attached
        // verifier reads the content from the PKCS#7 itself.
        resp.put("signature_hex", extractSignatureHex(out, null, true, fc.cert().getSerialNumber()));
        resp.put("serial_hex",  fc.cert().getSerialNumber().toString(16));
        resp.put("subject",     fc.cert().getSubjectX500Principal().getName());
        resp.put("alias",       fc.alias);
        resp.put("pfx_path",    fc.pfxPath);
    }

    // ────────────────────────────────────────────────────────────────────
    //  action = attach_timestamp
    //  Add a TimeStampToken to a signer in the PKCS#7.
    //  serial_hex pins WHICH signer gets the token.
    // ────────────────────────────────────────────────────────────────────
    private static void handleAttachTimestamp(JsonNode req, ObjectNode resp) throws Exception {
        // No password or PFX is needed here; the handler only edits the PKCS#7 bytes it is given.
        String pkcs7B64 = req.path("pkcs7_64").asText("");
        String tstB64   = req.path("tst_64").asText("");
        // Trimmed so surrounding spaces from a copied serial do not count as content in the
        // emptiness check.
        String serialHex = req.path("serial_hex").asText("").trim();

        if (pkcs7B64.isEmpty()) throw new IllegalArgumentException("pkcs7_64 is required");
        if (tstB64.isEmpty())   throw new IllegalArgumentException("tst_64 is required");
        if (serialHex.isEmpty())throw new IllegalArgumentException("serial_hex is required");

        // The serial is parsed before base64 decoding, so a malformed serial is reported before
        // any other input is checked.
        BigInteger serial = parseSerial(serialHex);
        byte[] pkcs7 = Base64.decode(pkcs7B64);
        byte[] tst   = Base64.decode(tstB64);

        uz.yt.cams.us.common.pki.TimeStamper ts =
            new uz.yt.cams.us.common.pki.TimeStamper(BCP);
        // The serial picks which signer info inside the PKCS#7 receives the token, so with several
        // signers only the matching one is changed.
        byte[] out = ts.attachTimeStampToken(pkcs7, serial, tst);

        resp.put("success", true);
        resp.put("pkcs7_64", Base64.toBase64String(out));
        // Echoes the serial normalised to lowercase hex, whatever spacing or 0x prefix the request
        // used.
        resp.put("serial_hex", serial.toString(16));
    }

    /**
     * Strips all whitespace and an optional 0x/0X prefix, then tries base 16; for example "0x1A
     * 2B" becomes "1A2B", which is 6699.
     */
    private static BigInteger parseSerial(String s) {
        String t = s.trim().replaceAll("\\s+", "");
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        try {
            // Because every decimal digit is also a hex digit, an all-digit input such as "255"
            // parses here as hex, giving 597.
            return new BigInteger(t, 16);       // standard hex serial (may contain A-F)
        } catch (NumberFormatException ignore) {
            // Input that fails the hex parse reaches this decimal parse; if that also fails, the
            // NumberFormatException reaches main as INTERNAL_ERROR, and an empty string after
            // prefix removal fails the same way.
            return new BigInteger(t, 10);       // fall back to decimal
        }
    }

    // ────────────────────────────────────────────────────────────────────
    //  action = list
    //  Lists .pfx files found and an alias derived from each file name.
    //  Nothing is decrypted, since no password is given.
    // ────────────────────────────────────────────────────────────────────
    private static void handleList(JsonNode req, ObjectNode resp) throws Exception {
        // Uses the same search-path rules as signing, so with no pfx_search_paths the default
        // DSKEYS folders and drive roots are scanned.
        List<String> searchPaths = collectSearchPaths(req);
        ArrayNode arr = MAPPER.createArrayNode();
        for (Path p : findAllPfxFiles(searchPaths)) {
            // A failure on one file skips only that file, and the list still succeeds with
            // whatever else was found.
            try {
                List<String> aliases = listAliases(p);
                for (String a : aliases) {
                    ObjectNode item = MAPPER.createObjectNode();
                    // Absolute paths are returned so a later "sign" request can pass the value
                    // straight back as pfx_path.
                    item.put("pfx_path", p.toAbsolutePath().toString());
                    item.put("file_name", p.getFileName().toString());
                    item.put("alias", a);
                    arr.add(item);
                }
            } catch (Throwable ignored) {}
        }
        resp.put("success", true);
        // An empty array with success true means no .pfx files were found; it is not an error.
        resp.set("certificates", arr);
    }

    /**
     * Returns exactly one alias per file, derived only from the name, so the list never needs a
     * password.
     */
    private static List<String> listAliases(Path pfx) throws Exception {
        // Aliases can't be read without the password, so the file name
        // without its .pfx extension is used instead.
        List<String> out = new ArrayList<>();
        // Drops a trailing .pfx in any letter case, so "240802205529.PFX" yields "240802205529";
        // other dots in the name stay.
        out.add(pfx.getFileName().toString().replaceFirst("(?i)\\.pfx$", ""));
        return out;
    }

    // ────────────────────────────────────────────────────────────────────
    //  Resolve which (cert + key) to use
    // ────────────────────────────────────────────────────────────────────

    private static class FoundCert {
        /**
         * The end-entity certificate sits at index 0 in both extraction paths, and both reject an
         * empty chain, so cert() always has an element to return.
         */
        X509Certificate[] chain;
        PrivateKey        privateKey;
        /**
         * From the keystore path this is the keystore alias; from the manual path it is built from
         * the certificate subject.
         */
        String            alias;
        /**
         * Filled by extractFromKeyStore, or by loadCert after the manual fallback, since
         * manualExtractPfx does not know the file.
         */
        String            pfxPath;
        X509Certificate cert() { return chain[0]; }
    }

    /**
     * Unchecked, so it passes through the ASN.1 and keystore helpers unchanged and main maps it to
     * PASSWORD_INCORRECT.
     */
    private static class PasswordIncorrectError extends RuntimeException {
        PasswordIncorrectError(String m) { super(m); }
    }
    /**
     * Unchecked like the password error; main maps it to CERT_NOT_FOUND.
     */
    private static class CertNotFoundError extends RuntimeException {
        CertNotFoundError(String m) { super(m); }
    }

    /**
     * Has two modes: an explicit pfx_path is loaded directly, otherwise every PFX in the search
     * folders is tried with the one password and the best stir match is kept.
     */
    private static FoundCert resolveCert(JsonNode req, String password) throws Exception {
        String pfxPath  = req.path("pfx_path").asText("").trim();
        String alias    = req.path("alias").asText("").trim();
        // STIR — if provided, used to prefer matching file names and to check
        // the decrypted certificate's subject / alias.
        String stir     = req.path("stir").asText("").trim();

        // Case 1: explicit path (alias optional) — use as-is.
        if (!pfxPath.isEmpty()) {
            System.err.println("[RESOLVE] explicit pfx_path=" + pfxPath);
            // The explicit path skips both the stir match check and the validity ranking; stir is
            // still passed down as a hint for picking a keystore alias.
            return loadCert(Paths.get(pfxPath), alias.isEmpty() ? null : alias, password, stir);
        }

        // Case 2: search DSKEYS folders.
        List<String> searchPaths = collectSearchPaths(req);
        // Candidates come from the DSKEYS folder walk followed by the drive-root files, in that
        // order, and that order decides ties later on.
        List<Path> candidates = findAllPfxFiles(searchPaths);
        System.err.println("[RESOLVE] search_paths=" + searchPaths);
        System.err.println("[RESOLVE] all_candidates(" + candidates.size() + "): " + candidates);
        if (candidates.isEmpty()) {
            throw new CertNotFoundError("No .pfx files found in: " + searchPaths);
        }

        // Prefer candidates whose FILE NAME already contains the STIR. If no
        // file name matches, try EVERY candidate and filter by the decrypted
        // subject.
        List<Path> toTry = candidates;
        // The file-name filter is a case-insensitive substring test, so stir "123" also keeps
        // "x1234.pfx"; the stricter word match happens later on the decrypted subject.
        if (stir != null && !stir.isEmpty()) {
            List<Path> filtered = new ArrayList<>();
            for (Path c : candidates) {
                String fname = c.getFileName().toString().toLowerCase(Locale.ROOT);
                if (fname.contains(stir.toLowerCase(Locale.ROOT))) {
                    filtered.add(c);
                }
            }
            if (!filtered.isEmpty()) {
                toTry = filtered;
                System.err.println("[RESOLVE] filename_match(" + toTry.size() + ") for stir=" + stir + ": " + toTry);
            } else {
                System.err.println("[RESOLVE] no filename matched stir=" + stir + " — barcha PFX sinab ko'riladi (fallback)");
            }
        }

        Exception lastErr = null;
        // Matching certificates are collected; at the end the currently valid
        // one with the LATEST notAfter is preferred.
        List<FoundCert> matches = new ArrayList<>();
        // Reference comparison: toTry differs from candidates only when the filtered list replaced
        // it, so this records whether the file-name filter took effect.
        boolean filenameFiltered = (toTry != candidates);
        // One timestamp is used for every validity check in this call, so all candidates are
        // judged at the same instant.
        Date now = new Date();
        for (Path cand : toTry) {
            try {
                System.err.println("[RESOLVE] trying: " + cand);
                // No alias hint is passed while scanning, so the keystore picks its alias from
                // stir or takes its first alias.
                FoundCert fc = loadCert(cand, null, password, stir);
                if (matchesStir(fc, stir)) {
                    // Both validity bounds are inclusive: a certificate is live from exactly
                    // notBefore through exactly notAfter.
                    boolean live = !now.before(fc.cert().getNotBefore())
                                && !now.after(fc.cert().getNotAfter());
                    System.err.println("[RESOLVE] ✅ matched: " + cand
                            + " (subject=" + fc.cert().getSubjectX500Principal().getName()
                            + ", notAfter=" + fc.cert().getNotAfter()
                            + (live ? ", AKTIV" : ", MUDDATI O'TGAN") + ")");
                    // Without file name filtering, the first currently valid
                    // match is returned immediately.
                    if (live && !filenameFiltered) return fc;
                    // Expired or not-yet-valid matches, and every match under file-name filtering,
                    // are kept for the ranking below rather than returned early.
                    matches.add(fc);
                    continue;
                }
                // A file that decrypts but fails matchesStir is dropped without touching lastErr,
                // so it cannot turn the final outcome into a password error.
                System.err.println("[RESOLVE] decrypted OK lekin subject mos emas: " + cand
                    + " (subject=" + fc.cert().getSubjectX500Principal().getName() + ")");
            } catch (PasswordIncorrectError pie) {
                System.err.println("[RESOLVE] parol mos emas: " + cand);
                lastErr = pie;
                continue;
            } catch (Exception ex) {
                System.err.println("[RESOLVE] xato: " + cand + " — " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                lastErr = ex;
                continue;
            }
        }
        if (!matches.isEmpty()) {
            // Pick the candidate with the furthest-future notAfter that is
            // currently VALID (notBefore <= now <= notAfter). If none is live,
            // pick the latest anyway.
            FoundCert best = null;
            boolean bestLive = false;
            for (FoundCert c : matches) {
                boolean live = !now.before(c.cert().getNotBefore())
                            && !now.after(c.cert().getNotAfter());
                // Ranking rule: a live certificate beats a non-live one, and between equal
                // liveness the later notAfter wins. For example, a live certificate ending in one
                // month beats an expired one that ended yesterday, and two live ones pick the
                // longer-lasting; on equal notAfter the earlier candidate stays.
                if (best == null
                        || (live && !bestLive)
                        || (live == bestLive && c.cert().getNotAfter().after(best.cert().getNotAfter()))) {
                    best = c;
                    bestLive = live;
                }
            }
            if (bestLive) {
                System.err.println("[RESOLVE] ✅ AKTIV sertifikat tanlandi: " + best.pfxPath
                        + " (notAfter=" + best.cert().getNotAfter() + ")");
            } else {
                System.err.println("[RESOLVE] ⚠️ hech bir mos sertifikat AKTIV emas — eng kech notAfter tanlandi: "
                        + best.pfxPath + " (notAfter=" + best.cert().getNotAfter() + ")");
            }
            return best;
        }
        // Only the last recorded failure decides the error type: if the last failing file had a
        // wrong password it is PASSWORD_INCORRECT, otherwise CERT_NOT_FOUND even when earlier
        // files rejected the password.
        if (lastErr instanceof PasswordIncorrectError) throw (PasswordIncorrectError)lastErr;
        throw new CertNotFoundError("No certificate matched STIR=" + stir
                + " across " + toTry.size() + " PFX file(s)");
    }

    /**
     * Heuristic: does the decoded certificate plausibly correspond to the
     * requested STIR? Accepted when:
     *   1. the STIR appears as a whole word in the subject name,
     *   2. the STIR appears as a whole word in the alias, or
     *   3. the STIR is a substring of the alias.
     * If no STIR hint was supplied, any cert is accepted.
     */
    private static boolean matchesStir(FoundCert fc, String stir) {
        // With no stir, every successfully decrypted certificate counts as a match, so the first
        // live one wins when scanning without a filter.
        if (stir == null || stir.isEmpty()) return true;
        String subj = fc.cert().getSubjectX500Principal().getName().toLowerCase(Locale.ROOT);
        String alias = fc.alias == null ? "" : fc.alias.toLowerCase(Locale.ROOT);
        // Word-boundary match so "123456789" doesn't substring-match a longer
        // number like "1234567890".
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(stir) + "\\b");
        return p.matcher(subj).find()
            || p.matcher(alias).find()
            || alias.contains(stir);
    }

    // Loads a PFX through the keystore providers, falling back to manual
    // ASN.1 parsing with BouncyCastle.
    private static FoundCert loadCert(Path pfxFile, String aliasHint, String password, String stirHint) throws Exception {
        // The whole file is read once, and both the provider path and the manual path work on
        // these same bytes; a read failure propagates straight to the caller.
        byte[] pfxBytes = Files.readAllBytes(pfxFile);

        Exception primaryErr;
        // Any failure in the provider path, whether from loading the store or from extracting key
        // and chain, leads to the manual fallback rather than straight to the caller.
        try {
            KeyStore store = loadKeyStore(pfxBytes, password);
            try {
                return extractFromKeyStore(store, pfxFile, aliasHint, password, stirHint);
            } catch (PasswordIncorrectError pie) {
                primaryErr = pie;
            }
        } catch (Exception e) {
            primaryErr = e;
        }

        // Fallback: parse the PKCS#12 structure manually.
        try {
            FoundCert fc = manualExtractPfx(pfxBytes, password);
            fc.pfxPath = pfxFile.toAbsolutePath().toString();
            // primaryErr is always set when this line runs, because the provider path either
            // returned or stored its error.
            System.err.println("[KEYSTORE] ✅ MANUAL PKCS12 ajratish MUVAFFAQIYATLI (provider yo'li yiqildi: " + primaryErr.getClass().getSimpleName() + ": " + primaryErr.getMessage() + ")");
            return fc;
        } catch (PasswordIncorrectError pie) {
            // A password error detected by the manual parser is final and is not compared with the
            // provider error.
            throw pie;   // real wrong password
        } catch (Exception fallbackErr) {
            System.err.println("[KEYSTORE] manual ajratish ham yiqildi: " + fallbackErr.getClass().getSimpleName() + ": " + fallbackErr.getMessage());
            // Whichever error mentions a real bad/incorrect password wins;
            // otherwise surface the original.
            if (isPasswordIncorrect(primaryErr))
                throw new PasswordIncorrectError(pfxFile.getFileName() + ": " + primaryErr.getMessage());
            if (isPasswordIncorrect(fallbackErr))
                throw new PasswordIncorrectError(pfxFile.getFileName() + ": " + fallbackErr.getMessage());
            throw primaryErr;
        }
    }

    private static FoundCert extractFromKeyStore(KeyStore store, Path pfxFile,
                                                  String aliasHint, String password,
                                                  String stirHint) throws Exception {
        // An explicit alias hint is used without checking that it exists; a wrong hint shows up as
        // a null key or chain below.
        String alias = aliasHint;
        if (alias == null) {
            Enumeration<String> it = store.aliases();
            while (it.hasMoreElements()) {
                String a = it.nextElement();
                if (alias == null) alias = a;
                // The first alias is the default, but an alias whose lowercased text contains the
                // stir hint replaces it and ends the search.
                if (stirHint != null && !stirHint.isEmpty() && a.toLowerCase(Locale.ROOT).contains(stirHint)) {
                    alias = a; break;
                }
            }
            if (alias == null) throw new CertNotFoundError("PFX " + pfxFile + " contains no aliases");
        }

        PrivateKey key;
        try {
            // The store password is reused as the key password.
            key = (PrivateKey) store.getKey(alias, password.toCharArray());
        } catch (Exception e) {
            if (isPasswordIncorrect(e))
                throw new PasswordIncorrectError(pfxFile.getFileName() + ": " + e.getMessage());
            throw e;
        }
        // A null key means the alias holds no private key entry, for example a certificate-only
        // entry.
        if (key == null)
            throw new CertNotFoundError("PFX " + pfxFile + " alias '" + alias + "' has no private key");

        java.security.cert.Certificate[] chainRaw = store.getCertificateChain(alias);
        if (chainRaw == null || chainRaw.length == 0)
            throw new CertNotFoundError("PFX " + pfxFile + " alias '" + alias + "' has no certificate chain");

        // Each certificate is re-encoded and rebuilt through the shared BCP provider, so the chain
        // objects come from one provider whatever loader produced the store.
        X509Certificate[] chain = new X509Certificate[chainRaw.length];
        for (int i = 0; i < chainRaw.length; i++) {
            X509CertificateHolder holder = new X509CertificateHolder(chainRaw[i].getEncoded());
            chain[i] = new JcaX509CertificateConverter()
                    .setProvider(BCP)
                    .getCertificate(holder);
        }

        FoundCert fc = new FoundCert();
        fc.chain      = chain;
        fc.privateKey = key;
        fc.alias      = alias;
        fc.pfxPath    = pfxFile.toAbsolutePath().toString();
        return fc;
    }

    /**
     * Raw BouncyCastle PKCS#12 parse used when the keystore providers fail.
     * Walks the authSafe contents, recovers the private key (PBES2 with
     * PBKDF2 and AES-CBC, or classic PKCS#12 PBE with 3DES / RC2), pairs it
     * with the cert whose {@code LocalKeyId} attribute
     * (1.2.840.113549.1.9.21) matches, and returns a FoundCert whose alias is
     * built from the certificate subject.
     */
    private static FoundCert manualExtractPfx(byte[] pfxBytes, String password) throws Exception {
        // The same char array is used for every decryption in this PFX, covering both the
        // certificate containers and the key bags.
        char[] pwdChars = password.toCharArray();
        Pfx pfx;
        try {
            pfx = Pfx.getInstance(pfxBytes);
            // A null authSafe is turned into an IOException here so the catch below reports it
            // with a uniform parse-failure message.
            if (pfx == null || pfx.getAuthSafe() == null) throw new java.io.IOException("Pfx.getAuthSafe() null");
        } catch (Exception e) {
            throw new java.io.IOException("manual: PKCS#12 tuzilishini o'qib bo'lmadi: " + e.getMessage());
        }

        try {
            // The authSafe content is read as an octet string whose bytes encode a SEQUENCE of
            // ContentInfo entries, each holding a group of safe bags.
            ASN1Encodable authContent = pfx.getAuthSafe().getContent();
            ASN1Sequence safeContents =
                ASN1Sequence.getInstance(ASN1OctetString.getInstance(authContent).getOctets());

            PrivateKey wantedKey = null;
            byte[] wantedKeyId = null;
            List<X509Certificate> allCerts = new ArrayList<>();
            List<byte[]> allCertKeyIds = new ArrayList<>();

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < safeContents.size(); i++) {
                ContentInfo ci = ContentInfo.getInstance(safeContents.getObjectAt(i));
                ASN1Sequence safeBags;
                // A plain data entry holds its bags directly, encryptedData must be decrypted with
                // the password first, and any other content type is skipped.
                if (PKCSObjectIdentifiers.data.equals(ci.getContentType())) {
                    ASN1OctetString os = ASN1OctetString.getInstance(ci.getContent());
                    safeBags = ASN1Sequence.getInstance(os.getOctets());
                } else if (PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())) {
                    byte[] plain = manualDecryptEncryptedData(ci, pwdChars);
                    safeBags = ASN1Sequence.getInstance(plain);
                } else {
                    continue;
                }
                for (int j = 0; j < safeBags.size(); j++) {
                    SafeBag bag = SafeBag.getInstance(safeBags.getObjectAt(j));
                    ASN1ObjectIdentifier bagId = bag.getBagId();
                    if (PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bagId)) {
                        ASN1Sequence epki = ASN1Sequence.getInstance(bag.getBagValue());
                        // Each key bag overwrites the previous one, so if the file holds several
                        // private keys the last one found is used.
                        wantedKey = manualDecryptShroudedKey(epki, pwdChars);
                        wantedKeyId = bagLocalKeyId(bag);
                    } else if (PKCSObjectIdentifiers.keyBag.equals(bagId)) {
                        // Plain PKCS#8 — value is a PrivateKeyInfo wrapped in SEQUENCE.
                        ASN1Sequence pki = ASN1Sequence.getInstance(bag.getBagValue());
                        byte[] der = pki.getEncoded();
                        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
                        // The key algorithm is read from the PKCS#8 structure itself, so RSA, EC
                        // and other key types need no separate switch.
                        wantedKey = KeyFactory.getInstance(pkcs8AlgOid(der), BCP).generatePrivate(spec);
                        wantedKeyId = bagLocalKeyId(bag);
                    } else if (PKCSObjectIdentifiers.certBag.equals(bagId)) {
                        ASN1Sequence certSeq = ASN1Sequence.getInstance(bag.getBagValue());
                        // certSeq.getObjectAt(1) is a [0] EXPLICIT octet string with the DER cert.
                        ASN1TaggedObject taggedOctet = ASN1TaggedObject.getInstance(certSeq.getObjectAt(1));
                        ASN1OctetString certOs = ASN1OctetString.getInstance(taggedOctet.getObject());
                        // Every certificate is kept together with its LocalKeyId, which may be
                        // null, at the same list index so the two can be paired below.
                        X509Certificate x = (X509Certificate) cf.generateCertificate(
                            new java.io.ByteArrayInputStream(certOs.getOctets()));
                        allCerts.add(x);
                        allCertKeyIds.add(bagLocalKeyId(bag));
                    }
                }
            }

            // A missing key or missing certificate is a CertNotFoundError rather than a password
            // error, since decryption has already passed by this point.
            if (wantedKey == null)
                throw new CertNotFoundError("manual: shaxsiy kalit topilmadi");
            if (allCerts.isEmpty())
                throw new CertNotFoundError("manual: sertifikat topilmadi");

            // Identify the cert matching the key by LocalKeyId; fall back to
            // the first cert if none matches.
            X509Certificate endEntity = null;
            List<X509Certificate> others = new ArrayList<>();
            // The first certificate whose LocalKeyId equals the key's becomes the end entity, and
            // all others stay in file order after it.
            for (int i = 0; i < allCerts.size(); i++) {
                byte[] ckid = allCertKeyIds.get(i);
                if (endEntity == null && wantedKeyId != null && ckid != null
                        && java.util.Arrays.equals(wantedKeyId, ckid)) {
                    endEntity = allCerts.get(i);
                } else {
                    others.add(allCerts.get(i));
                }
            }
            // With no matching id, the first certificate becomes the end entity; the list of
            // others is rebuilt here because the loop above put every certificate into it.
            if (endEntity == null) {
                endEntity = allCerts.get(0);
                others = new ArrayList<>(allCerts.subList(1, allCerts.size()));
            }

            List<X509Certificate> chain = new ArrayList<>();
            chain.add(endEntity);
            chain.addAll(others);

            FoundCert fc = new FoundCert();
            fc.chain = chain.toArray(new X509Certificate[0]);
            fc.privateKey = wantedKey;
            // The alias comes from the subject values, so matchesStir can find a stir that appears
            // in the subject text.
            fc.alias = buildAliasFromSubject(endEntity);
            return fc;
        } catch (PasswordIncorrectError | CertNotFoundError e) {
            throw e;
        } catch (Exception e) {
            // Other failures, usually garbage plaintext from a wrong key, are checked for password
            // symptoms before being rethrown as they are.
            if (looksLikeBadPassword(e))
                throw new PasswordIncorrectError("manual: " + e.getMessage());
            throw e;
        }
    }

    /**
     * The input is an EncryptedPrivateKeyInfo: an algorithm identifier at index 0 and the
     * encrypted PKCS#8 octets at index 1.
     */
    private static PrivateKey manualDecryptShroudedKey(ASN1Sequence epki, char[] pwd) throws Exception {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algId =
            org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(epki.getObjectAt(0));
        byte[] encrypted = ASN1OctetString.getInstance(epki.getObjectAt(1)).getOctets();

        byte[] pkcs8;
        String oid = algId.getAlgorithm().getId();

        // PBES2 parameters are a pair: the key-derivation algorithm identifier first, then the
        // encryption scheme with its IV.
        if (OID_PBES2.equals(algId.getAlgorithm())) {
            ASN1Sequence pbes2 = ASN1Sequence.getInstance(algId.getParameters());
            org.bouncycastle.asn1.x509.AlgorithmIdentifier kdfAlg =
                org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(pbes2.getObjectAt(0));
            org.bouncycastle.asn1.x509.AlgorithmIdentifier encAlg =
                org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(pbes2.getObjectAt(1));

            // Only PBKDF2 is handled as the PBES2 key-derivation function, and any other KDF
            // raises an IOException.
            if (!OID_PBKDF2.equals(kdfAlg.getAlgorithm()))
                throw new java.io.IOException("qo'llab-quvvatlanmagan KDF: " + kdfAlg.getAlgorithm());

            ASN1Sequence kdfParams = ASN1Sequence.getInstance(kdfAlg.getParameters());
            byte[] salt = ASN1OctetString.getInstance(kdfParams.getObjectAt(0)).getOctets();
            // The PBKDF2 parameters start with the salt and iteration count, read by position;
            // intValue() reads the INTEGER as a Java int.
            int iter = ASN1Integer.getInstance(kdfParams.getObjectAt(1)).getValue().intValue();
            int keyLen = 0;
            String hmac = "PBKDF2WithHmacSHA1";
            // After salt and iterations come an optional keyLength INTEGER and an optional PRF
            // identifier; the loop tells them apart by ASN.1 type, and with no PRF present
            // HMAC-SHA1 stays the default.
            for (int i = 2; i < kdfParams.size(); i++) {
                ASN1Encodable kp = kdfParams.getObjectAt(i);
                if (kp instanceof ASN1Integer) {
                    keyLen = ((ASN1Integer) kp).getValue().intValue();
                } else if (kp instanceof ASN1Sequence) {
                    org.bouncycastle.asn1.x509.AlgorithmIdentifier prf =
                        org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(kp);
                    String prfOid = prf.getAlgorithm().getId();
                    if (prfOid.equals("1.2.840.113549.2.9")) hmac = "PBKDF2WithHmacSHA256";
                    else if (prfOid.equals("1.2.840.113549.2.11")) hmac = "PBKDF2WithHmacSHA512";
                    else if (prfOid.equals("1.2.840.113549.2.10")) hmac = "PBKDF2WithHmacSHA384";
                    else if (prfOid.equals("1.2.840.113549.2.8")) hmac = "PBKDF2WithHmacSHA224";
                }
            }

            // For AES-CBC the encryption scheme's parameter is the IV octet string.
            byte[] iv = ASN1OctetString.getInstance(encAlg.getParameters()).getOctets();
            // When the key length is absent it is taken from the cipher OID, see aesKeyLenForOid.
            if (keyLen <= 0) keyLen = aesKeyLenForOid(encAlg.getAlgorithm().getId());

            byte[] aesKey = bcPbkdf2(pwd, salt, iter, keyLen, hmac);
            pkcs8 = bcAesCbcDecrypt(aesKey, iv, encrypted);
        } else if (oid.startsWith("1.2.840.113549.1.12.1.")) {
            // Classic PKCS#12 PBE — params is Sequence(octetstring salt, integer iter)
            ASN1Sequence params = ASN1Sequence.getInstance(algId.getParameters());
            byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
            int iter = ASN1Integer.getInstance(params.getObjectAt(1)).getValue().intValue();
            pkcs8 = classicPkcs12Decrypt(oid, pwd, salt, iter, encrypted);
        } else {
            throw new java.io.IOException("qo'llab-quvvatlanmagan key bag alg: " + oid);
        }

        // The decrypted PKCS#8 names its own algorithm, which selects the KeyFactory on the shared
        // provider.
        return KeyFactory.getInstance(pkcs8AlgOid(pkcs8), BCP)
            .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** encryptedData (cert bag protection) — layout is
     *  Sequence( version, Sequence( contentType, AlgorithmIdentifier(enc, params), [0] IMPLICIT OCTETSTRING ) ). */
    private static byte[] manualDecryptEncryptedData(ContentInfo ci, char[] pwd) throws Exception {
        // EncryptedData puts its version at index 0 and the EncryptedContentInfo at index 1, which
        // holds the content type, algorithm and [0] content.
        ASN1Sequence edSeq = ASN1Sequence.getInstance(ci.getContent());
        ASN1Sequence encContentInfo = ASN1Sequence.getInstance(edSeq.getObjectAt(1));
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algId =
            org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(encContentInfo.getObjectAt(1));
        // The false flag reads the [0] tag as IMPLICIT, so the tagged object's body is taken
        // directly as the octet string.
        byte[] encrypted = ASN1OctetString.getInstance(
            ASN1TaggedObject.getInstance(encContentInfo.getObjectAt(2)), false).getOctets();

        String oid = algId.getAlgorithm().getId();

        // Same PBES2 derivation as in the key-bag path, applied to the certificate container
        // instead of to a key.
        if (OID_PBES2.equals(algId.getAlgorithm())) {
            ASN1Sequence pbes2 = ASN1Sequence.getInstance(algId.getParameters());
            org.bouncycastle.asn1.x509.AlgorithmIdentifier kdfAlg =
                org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(pbes2.getObjectAt(0));
            org.bouncycastle.asn1.x509.AlgorithmIdentifier encAlg =
                org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(pbes2.getObjectAt(1));
            ASN1Sequence kdfParams = ASN1Sequence.getInstance(kdfAlg.getParameters());
            byte[] salt = ASN1OctetString.getInstance(kdfParams.getObjectAt(0)).getOctets();
            int iter = ASN1Integer.getInstance(kdfParams.getObjectAt(1)).getValue().intValue();
            int keyLen = 0;
            String hmac = "PBKDF2WithHmacSHA1";
            for (int i = 2; i < kdfParams.size(); i++) {
                ASN1Encodable kp = kdfParams.getObjectAt(i);
                if (kp instanceof ASN1Integer) keyLen = ((ASN1Integer) kp).getValue().intValue();
                else if (kp instanceof ASN1Sequence) {
                    org.bouncycastle.asn1.x509.AlgorithmIdentifier prf =
                        org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(kp);
                    String prfOid = prf.getAlgorithm().getId();
                    if (prfOid.equals("1.2.840.113549.2.9")) hmac = "PBKDF2WithHmacSHA256";
                }
            }
            byte[] iv = ASN1OctetString.getInstance(encAlg.getParameters()).getOctets();
            if (keyLen <= 0) keyLen = aesKeyLenForOid(encAlg.getAlgorithm().getId());
            byte[] aesKey = bcPbkdf2(pwd, salt, iter, keyLen, hmac);
            return bcAesCbcDecrypt(aesKey, iv, encrypted);
        } else {
            ASN1Sequence params = ASN1Sequence.getInstance(algId.getParameters());
            byte[] salt = ASN1OctetString.getInstance(params.getObjectAt(0)).getOctets();
            int iter = ASN1Integer.getInstance(params.getObjectAt(1)).getValue().intValue();
            return classicPkcs12Decrypt(oid, pwd, salt, iter, encrypted);
        }
    }

    /** Classic PKCS#12 PBE decryption for the 1.2.840.113549.1.12.1.X OID
     *  family using raw BouncyCastle primitives. */
    private static byte[] classicPkcs12Decrypt(String oid, char[] pwd, byte[] salt, int iter,
                                                byte[] encrypted) throws Exception {
        org.bouncycastle.crypto.BlockCipher cipher;
        // The 64-bit IV matches the 8-byte block size of both 3DES and RC2.
        int keyBits, ivBits = 64;
        // The OID picks the cipher and the derived key size in bits, for example .3 gives 3DES
        // with a 192-bit key and .6 gives RC2 with a 40-bit key.
        switch (oid) {
            case "1.2.840.113549.1.12.1.3":
                cipher = new org.bouncycastle.crypto.engines.DESedeEngine();
                keyBits = 192; break;
            case "1.2.840.113549.1.12.1.4":
                cipher = new org.bouncycastle.crypto.engines.DESedeEngine();
                keyBits = 128; break;
            case "1.2.840.113549.1.12.1.5":
                cipher = new org.bouncycastle.crypto.engines.RC2Engine();
                keyBits = 128; break;
            case "1.2.840.113549.1.12.1.6":
                cipher = new org.bouncycastle.crypto.engines.RC2Engine();
                keyBits = 40; break;
            default:
                throw new java.io.IOException("qo'llab-quvvatlanmagan klassik PKCS12 PBE: " + oid);
        }

        org.bouncycastle.crypto.generators.PKCS12ParametersGenerator gen =
            new org.bouncycastle.crypto.generators.PKCS12ParametersGenerator(
                new org.bouncycastle.crypto.digests.SHA1Digest());
        // PKCS12PasswordToBytes encodes the password as big-endian UTF-16 with a two-byte zero
        // terminator, which the PKCS#12 key derivation expects, unlike the UTF-8 form used for
        // PBKDF2.
        gen.init(org.bouncycastle.crypto.PBEParametersGenerator.PKCS12PasswordToBytes(pwd), salt, iter);
        org.bouncycastle.crypto.CipherParameters params =
            gen.generateDerivedParameters(keyBits, ivBits);

        org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher c =
            new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(
                new org.bouncycastle.crypto.modes.CBCBlockCipher(cipher));
        // false sets decrypt mode; the derived parameters carry both the key and the IV.
        c.init(false, params);
        // getOutputSize only gives an upper bound; the real length n is known after doFinal strips
        // the padding, hence the copy into an exactly sized array.
        byte[] out = new byte[c.getOutputSize(encrypted.length)];
        int n = c.processBytes(encrypted, 0, encrypted.length, out, 0);
        // With a wrong password the padding check here usually fails with
        // InvalidCipherTextException, which looksLikeBadPassword recognises.
        n += c.doFinal(out, n);
        byte[] trimmed = new byte[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * keyLen is in bytes and the generator takes bits, so 32 bytes asks for 256 bits; any
     * unrecognised PRF name falls back to SHA-1.
     */
    private static byte[] bcPbkdf2(char[] pwd, byte[] salt, int iter, int keyLen, String hmac) {
        org.bouncycastle.crypto.Digest d;
        switch (hmac) {
            case "PBKDF2WithHmacSHA256": d = new org.bouncycastle.crypto.digests.SHA256Digest(); break;
            case "PBKDF2WithHmacSHA384": d = new org.bouncycastle.crypto.digests.SHA384Digest(); break;
            case "PBKDF2WithHmacSHA512": d = new org.bouncycastle.crypto.digests.SHA512Digest(); break;
            case "PBKDF2WithHmacSHA224": d = new org.bouncycastle.crypto.digests.SHA224Digest(); break;
            default: d = new org.bouncycastle.crypto.digests.SHA1Digest();
        }
        org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator gen =
            new org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(d);
        // PBKDF2 here takes the password as UTF-8 bytes, unlike the UTF-16 encoding of the classic
        // PKCS#12 path.
        gen.init(org.bouncycastle.crypto.PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pwd), salt, iter);
        org.bouncycastle.crypto.params.KeyParameter kp =
            (org.bouncycastle.crypto.params.KeyParameter) gen.generateDerivedParameters(keyLen * 8);
        return kp.getKey();
    }

    /**
     * The key length selects AES-128, AES-192 or AES-256, and the IV must be one 16-byte AES
     * block.
     */
    private static byte[] bcAesCbcDecrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        // PaddedBufferedBlockCipher uses PKCS#7 padding by default, so a wrong key usually fails
        // in doFinal with a padding error.
        org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher c =
            new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(
                new org.bouncycastle.crypto.modes.CBCBlockCipher(
                    new org.bouncycastle.crypto.engines.AESEngine()));
        c.init(false, new org.bouncycastle.crypto.params.ParametersWithIV(
            new org.bouncycastle.crypto.params.KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(data.length)];
        int n = c.processBytes(data, 0, data.length, out, 0);
        n += c.doFinal(out, n);
        byte[] trimmed = new byte[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static int aesKeyLenForOid(String oid) {
        // Key length in bytes: ".2" (AES-128-CBC) = 16, ".22" (AES-192-CBC) = 24,
        // anything else is treated as 256-bit.
        if (oid.endsWith(".2")) return 16;
        // ".22" is safe to test second because a string ending in ".22" does not end in ".2"; for
        // example an OID ending ".42" falls through to 32.
        if (oid.endsWith(".22")) return 24;
        return 32;
    }

    private static final ASN1ObjectIdentifier OID_PBES2 =
        new ASN1ObjectIdentifier("1.2.840.113549.1.5.13");
    private static final ASN1ObjectIdentifier OID_PBKDF2 =
        new ASN1ObjectIdentifier("1.2.840.113549.1.5.12");
    /**
     * The LocalKeyId attribute ties a key bag to its certificate bag, see bagLocalKeyId.
     */
    private static final ASN1ObjectIdentifier OID_LOCAL_KEY_ID =
        new ASN1ObjectIdentifier("1.2.840.113549.1.9.21");

    /**
     * Returns the algorithm OID in dotted form, which callers pass as the KeyFactory algorithm
     * name to the shared provider.
     */
    private static String pkcs8AlgOid(byte[] pkcs8) throws Exception {
        ASN1Sequence pki = ASN1Sequence.getInstance(pkcs8);
        // PrivateKeyInfo ::= SEQUENCE { version, privateKeyAlgorithm AlgorithmIdentifier, privateKey, attributes OPTIONAL }
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algId =
            org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(pki.getObjectAt(1));
        return algId.getAlgorithm().getId();
    }

    /**
     * Returns null when the bag has no attributes, no LocalKeyId, or malformed attributes, and a
     * null id never pairs with anything in manualExtractPfx.
     */
    private static byte[] bagLocalKeyId(SafeBag bag) {
        try {
            ASN1Set attrs = bag.getBagAttributes();
            if (attrs == null) return null;
            for (int i = 0; i < attrs.size(); i++) {
                // Each attribute is SEQUENCE { OID, SET of values }, and only the first value in
                // the set is read.
                ASN1Sequence attr = ASN1Sequence.getInstance(attrs.getObjectAt(i));
                ASN1ObjectIdentifier attrOid = ASN1ObjectIdentifier.getInstance(attr.getObjectAt(0));
                if (OID_LOCAL_KEY_ID.equals(attrOid)) {
                    ASN1Set value = ASN1Set.getInstance(attr.getObjectAt(1));
                    return ASN1OctetString.getInstance(value.getObjectAt(0)).getOctets();
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static String buildAliasFromSubject(X509Certificate cert) {
        // Joins all subject RDN values with spaces.
        try {
            // RDNs are visited in their encoded order and every value is kept, so a subject
            // encoded as CN=Test, O=Org gives "Test Org".
            X500Name dn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
            StringBuilder sb = new StringBuilder();
            for (org.bouncycastle.asn1.x500.RDN rdn : dn.getRDNs()) {
                for (org.bouncycastle.asn1.x500.AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                    sb.append(IETFUtils.valueToString(tv.getValue())).append(' ');
                }
            }
            return sb.toString().trim();
        } catch (Exception ignore) {
            // If the DN cannot be walked, the RFC 2253 string form of the subject is used as the
            // alias instead.
            return cert.getSubjectX500Principal().getName();
        }
    }

    private static boolean looksLikeBadPassword(Throwable t) {
        // A wrong PBE password shows up as one of several exceptions
        // depending on which padding / parsing check trips first.
        Throwable cur = t;
        // At most eight links of the cause chain are checked, which also stops a cyclic cause
        // chain from looping for ever.
        for (int i = 0; cur != null && i < 8; i++, cur = cur.getCause()) {
            String cn = cur.getClass().getName();
            if (cn.endsWith("BadPaddingException")
                || cn.endsWith("InvalidCipherTextException")
                || cn.endsWith("DataLengthException")) return true;
            String msg = cur.getMessage();
            if (msg != null) {
                String s = msg.toLowerCase(Locale.ROOT);
                // These messages come from DER parsing of garbage plaintext, which a wrong key can
                // produce when the padding happens to look valid.
                if (s.contains("pad block corrupted")
                    || s.contains("properly padded")
                    || s.contains("last block incomplete")
                    || s.contains("tag = ")
                    || s.contains("isn't an object id")
                    || s.contains("unknown object in getinstance")
                    || s.contains("corrupted stream")) return true;
            }
        }
        return false;
    }

    /**
     * Tries several PKCS#12 loaders in turn (JDK providers, the default
     * provider, the optional e-IMZO PKCS12Reader, then BouncyCastle) and
     * returns the first that succeeds. On total failure a password error is
     * surfaced if any loader hit one; otherwise the FIRST error seen.
     */
    private static KeyStore loadKeyStore(byte[] pfxBytes, String password) throws Exception {
        // Setting EIMZO_FORCE_MANUAL=1 makes every provider load fail on purpose, so loadCert
        // always takes the manual parse.
        if ("1".equals(System.getenv("EIMZO_FORCE_MANUAL"))) {
            throw new java.io.IOException("EIMZO_FORCE_MANUAL=1 — provider PKCS12 yo'li majburan o'tkazib yuborildi");
        }
        Exception firstErr = null;

        // Attempt 1: JDK providers.
        for (String providerName : new String[] {"SUN", "SunJSSE"}) {
            try (java.io.InputStream in = new java.io.ByteArrayInputStream(pfxBytes)) {
                KeyStore store = KeyStore.getInstance("PKCS12", providerName);
                store.load(in, password.toCharArray());
                return store;
            } catch (java.security.NoSuchProviderException ignored) {
                continue;
            } catch (Exception ex) {
                if (firstErr == null) firstErr = ex;
                System.err.println("[KEYSTORE] JDK(" + providerName + ") PKCS12 o'qib bo'lmadi: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }

        // Also try "PKCS12" with the default provider list.
        try (java.io.InputStream in = new java.io.ByteArrayInputStream(pfxBytes)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            return store;
        } catch (Exception ex) {
            // This attempt always either returns or records an error, so firstErr is non-null at
            // every later point in this method.
            if (firstErr == null) firstErr = ex;
            System.err.println("[KEYSTORE] standart PKCS12 o'qib bo'lmadi: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }

        // Attempt 2: e-IMZO reader, if present on the classpath.
        try (java.io.InputStream in = new java.io.ByteArrayInputStream(pfxBytes)) {
            // Loaded by reflection so the reader is optional at run time; its absence is logged
            // and skipped.
            Class<?> readerCls = Class.forName("uz.eimzo.pkcs12.reader.PKCS12Reader");
            Object reader = readerCls.getConstructor(java.security.Provider.class).newInstance(BCP);
            java.lang.reflect.Method convert = readerCls.getMethod("convert",
                java.io.InputStream.class, char[].class);
            return (KeyStore) convert.invoke(reader, in, password.toCharArray());
        } catch (ClassNotFoundException ignored) {
            System.err.println("[KEYSTORE] uz.eimzo.pkcs12.reader.PKCS12Reader classpath'da yo'q — skip");
        } catch (java.lang.reflect.InvocationTargetException ite) {
            java.lang.Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            System.err.println("[KEYSTORE] PKCS12Reader xato: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            // Only a password failure from this reader stops the chain; other reader errors fall
            // through to the next loader.
            if (isPasswordIncorrect(cause)) {
                // A cause that is an Error rather than an Exception is wrapped so it can be thrown
                // from a method declaring Exception.
                throw (cause instanceof Exception) ? (Exception) cause
                    : new RuntimeException(cause);
            }
        } catch (java.lang.Throwable t) {
            System.err.println("[KEYSTORE] PKCS12Reader chaqirib bo'lmadi: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }

        // Last resort: BouncyCastle PKCS12 store type.
        try (java.io.InputStream in = new java.io.ByteArrayInputStream(pfxBytes)) {
            KeyStore store = KeyStore.getInstance("PKCS12", BCP);
            store.load(in, password.toCharArray());
            return store;
        } catch (Exception ex) {
            System.err.println("[KEYSTORE] BC PKCS12 ham o'qib bo'lmadi: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            // Surface the PASSWORD error if any of our loaders hit it; otherwise
            // surface the FIRST error we saw.
            if (isPasswordIncorrect(firstErr)) throw firstErr;
            if (isPasswordIncorrect(ex)) throw ex;
            throw firstErr;
        }
    }

    /**
     * A LinkedHashSet drops exact duplicate path strings and keeps the order they were given in.
     */
    private static List<String> collectSearchPaths(JsonNode req) {
        Set<String> out = new LinkedHashSet<>();
        JsonNode arr = req.path("pfx_search_paths");
        if (arr.isArray()) {
            // Any pfx_search_paths array with at least one entry, even one naming a folder that
            // does not exist, turns off every default location below.
            for (JsonNode n : arr) out.add(n.asText());
        }
        if (out.isEmpty()) {
            // Try every drive letter.
            for (char d = 'C'; d <= 'Z'; d++) {
                Path p = Paths.get(d + ":\\DSKEYS");
                if (Files.isDirectory(p)) out.add(p.toString());
            }
            String userHome = System.getenv("USERPROFILE");
            if (userHome != null) {
                Path p = Paths.get(userHome, "DSKEYS");
                if (Files.isDirectory(p)) out.add(p.toString());
            }
            String appData = System.getenv("APPDATA");
            if (appData != null) {
                Path p = Paths.get(appData, "DSKEYS");
                if (Files.isDirectory(p)) out.add(p.toString());
            }
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null) {
                Path p = Paths.get(localAppData, "DSKEYS");
                if (Files.isDirectory(p)) out.add(p.toString());
            }
            // Added last, so any folder found through an earlier default is listed before this
            // fixed public location.
            Path pub = Paths.get("C:\\Users\\Public\\DSKEYS");
            if (Files.isDirectory(pub)) out.add(pub.toString());
        }
        return new ArrayList<>(out);
    }

    private static List<Path> findAllPfxFiles(List<String> searchPaths) {
        List<Path> out = new ArrayList<>();
        for (String raw : searchPaths) {
            Path p = Paths.get(raw);
            if (!Files.isDirectory(p)) {
                System.err.println("[SCAN] skip (not dir): " + raw);
                continue;
            }
            int before = out.size();
            // The walk goes at most six levels below each root, and only regular files ending in
            // .pfx in any letter case are kept.
            try (Stream<Path> walk = Files.walk(p, 6)) {
                walk.filter(Files::isRegularFile)
                    .filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pfx"))
                    .forEach(out::add);
            } catch (IOException ex) {
                System.err.println("[SCAN] IOException in " + raw + ": " + ex.getMessage());
            } catch (Throwable ex) {
                System.err.println("[SCAN] " + ex.getClass().getSimpleName() + " in " + raw + ": " + ex.getMessage());
            }
            // Counts only this root's additions by comparing list sizes before and after the walk.
            int added = out.size() - before;
            System.err.println("[SCAN] " + raw + " → " + added + " .pfx file(s)");
            for (int i = before; i < out.size(); i++) {
                System.err.println("[SCAN]   - " + out.get(i));
            }
        }
        // Also pick up .pfx files sitting directly at each drive root,
        // de-duplicated against the results above by absolute lowercase path.
        addDriveRootPfxFiles(out);
        return out;
    }

    /**
     * Adds every {@code .pfx} found directly at the root of each drive letter
     * (C:\..Z:\) that wasn't already collected.
     */
    private static void addDriveRootPfxFiles(List<Path> out) {
        // Keys are absolute lowercased paths, so the same file reached with different letter case
        // counts once.
        Set<String> seen = new LinkedHashSet<>();
        for (Path p : out) {
            try { seen.add(p.toAbsolutePath().toString().toLowerCase(Locale.ROOT)); }
            catch (Throwable ignored) {}
        }
        for (char d = 'C'; d <= 'Z'; d++) {
            Path root = Paths.get(d + ":\\");
            // Drive letters with no mounted volume fail isDirectory and are skipped quietly.
            if (!Files.isDirectory(root)) continue;
            int before = out.size();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
                // Only the root's direct entries are listed, with no recursion, so subfolders are
                // left to the DSKEYS scan.
                for (Path f : ds) {
                    try {
                        if (!Files.isRegularFile(f)) continue;
                        String name = f.getFileName().toString();
                        if (!name.toLowerCase(Locale.ROOT).endsWith(".pfx")) continue;
                        String key = f.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
                        // Set.add returns false for a key already present, which also skips
                        // repeats within this root listing.
                        if (!seen.add(key)) continue;       // already collected via DSKEYS scan
                        out.add(f);
                        System.err.println("[SCAN-ROOT]   - " + f);
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ex) {
                System.err.println("[SCAN-ROOT] skip " + root + ": " + ex.getClass().getSimpleName());
                continue;
            }
            int fromRoot = out.size() - before;
            if (fromRoot > 0) {
                System.err.println("[SCAN-ROOT] " + root + " → " + fromRoot + " .pfx file(s)");
            }
        }
    }

    /** Walks the cause chain looking for exception types or messages that
     *  indicate a wrong password. */
    private static boolean isPasswordIncorrect(Throwable t) {
        Throwable cur = t;
        // Walks up to eight links of the cause chain, testing each level's class-name suffix and
        // lowercased message.
        for (int i = 0; cur != null && i < 8; i++, cur = cur.getCause()) {
            String cn = cur.getClass().getName();
            if (cn.endsWith("PasswordIncorrectException")
                || cn.endsWith("IncorrectPasswordException")
                || cn.endsWith("UnrecoverableKeyException")
                || cn.endsWith("BadPaddingException")) return true;
            String msg = cur.getMessage();
            if (msg != null) {
                String s = msg.toLowerCase(Locale.ROOT);
                // Matches wrong-password messages in several languages as well as the JDK's
                // padding message; the test is a substring search on the lowercased text.
                if (s.contains("password incorrect")
                    || s.contains("password is incorrect")
                    || s.contains("incorrect password")
                    || s.contains("wrong password")
                    || s.contains("parol noto")
                    || s.contains("неверн")
                    || s.contains("неправильн")
                    || s.contains("given final block not properly padded")) return true;
            }
        }
        return false;
    }

    /**
     * Used both for bad actions and for caught exceptions, so a success path that threw halfway
     * leaves no stray fields in the output.
     */
    private static void fail(ObjectNode resp, String code, String msg) {
        // Wipe whatever partial fields a successful path may have set first.
        resp.removeAll();
        resp.put("success", false);
        resp.put("error_code", code);
        // A null message, for example from a bare NullPointerException, becomes an empty string so
        // error_message is always a JSON string.
        resp.put("error_message", msg == null ? "" : msg);
    }
}
