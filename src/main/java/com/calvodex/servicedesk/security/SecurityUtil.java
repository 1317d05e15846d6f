package com.calvodex.servicedesk.security;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

/**
 * Security helpers: decryption of values the client encrypts, encryption of URL parameters, masking and
 * clean-up of file names and host names.
 * The keys live in the directory named by the system property {@code sdp.keys.dir} (default {@code ./data/keys}),
 * made on first use.
 */
public class SecurityUtil
{
    private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());
    private static SecurityUtil securityUtil = null;
    private static final Pattern EMAIL = Pattern.compile("([A-Za-z0-9._%+-])([A-Za-z0-9._%+-]*)(@[A-Za-z0-9.-]+)");

    private SecretKeySpec paramKey;
    private PrivateKey rsaPrivateKey;

    public static synchronized SecurityUtil getInstance()
    {
        if (securityUtil == null) {
            securityUtil = new SecurityUtil();
        }
        return securityUtil;
    }

    private File getKeyDir()
    {
        File dir = new File(System.getProperty("sdp.keys.dir", "data" + File.separator + "keys"));
        dir.mkdirs();
        return dir;
    }

    private synchronized SecretKeySpec getParamKey() throws Exception
    {
        if (paramKey == null) {
            File keyFile = new File(getKeyDir(), "param.key");
            byte[] key;
            if (keyFile.exists()) {
                key = Files.readAllBytes(keyFile.toPath());
            }
            else {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                Files.write(keyFile.toPath(), key);
            }
            paramKey = new SecretKeySpec(key, "AES");
        }
        return paramKey;
    }

    private synchronized PrivateKey getRSAPrivateKey() throws Exception
    {
        if (rsaPrivateKey == null) {
            File keyFile = new File(getKeyDir(), "rsa-private.key");
            if (keyFile.exists()) {
                rsaPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
            }
            else {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(new File(getKeyDir(), "rsa-public.key").toPath(), pair.getPublic().getEncoded());
                rsaPrivateKey = pair.getPrivate();
            }
        }
        return rsaPrivateKey;
    }

    /**
     * Decrypts a Base64 value that the client encrypted with the server's RSA public key. A value that is no such
     * cipher text (a plain value) is returned as it is.
     */
    public String decryptDataWithRSA(String data) throws Exception
    {
        if (data == null || data.isEmpty()) {
            return data;
        }
        byte[] cipherText;
        try {
            cipherText = Base64.getDecoder().decode(data);
        }
        catch (IllegalArgumentException e) {
            return data;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, getRSAPrivateKey());
            return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e) {
            logger.log(Level.FINE, "Value is not RSA cipher text; used as given");
            return data;
        }
    }

    /**
     * Encrypts a URL parameter value (AES-GCM, URL-safe Base64), often name=value pairs joined by '&amp;'.
     * {@link #decryptParamValues} reverses it.
     */
    public String getEncodeKey(Object plainValue) throws Exception
    {
        String value = String.valueOf(plainValue);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getParamKey(), new GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
        System.arraycopy(enc, 0, all, iv.length, enc.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    /**
     * Decrypts a value made by {@link #getEncodeKey} into its name=value pairs (a value that holds no pair
     * comes back under the empty name).
     */
    public Map<String, String> decryptParamValues(String encrypted) throws Exception
    {
        Map<String, String> values = new LinkedHashMap<>();
        if (encrypted == null) {
            return values;
        }
        byte[] all = Base64.getUrlDecoder().decode(encrypted.trim());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getParamKey(), new GCMParameterSpec(128, all, 0, 12));
        String text = new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        if (!text.contains("=")) {
            values.put("", text);
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /** Masks the mail addresses in the content: only the first letter of the local part stays. */
    public String getMaskedContent(String content)
    {
        if (content == null) {
            return null;
        }
        Matcher m = EMAIL.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "*".repeat(Math.max(3, m.group(2).length())) + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Removes the parts of a name that could lead out of a directory ("..", path separators, NUL). */
    public String removeDirectoryTraversalChars(String name)
    {
        if (name == null) {
            return null;
        }
        String cleaned = name.replace("\u0000", "");
        while (cleaned.contains("..")) {
            cleaned = cleaned.replace("..", "");
        }
        return cleaned.replace("/", "").replace("\\", "");
    }

    /** Strips the scheme, path, query and user part from a host given as a URL, leaving host[:port]. */
    public String removeURLCharacters(String host)
    {
        if (host == null) {
            return null;
        }
        String hostPart = host.trim().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        int cut = hostPart.length();
        for (char c : new char[] { '/', '?', '#', '\\' }) {
            int idx = hostPart.indexOf(c);
            if (idx >= 0 && idx < cut) {
                cut = idx;
            }
        }
        hostPart = hostPart.substring(0, cut);
        int at = hostPart.lastIndexOf('@');
        if (at >= 0) {
            hostPart = hostPart.substring(at + 1);
        }
        return hostPart;
    }

    /** The request's path within the web application. */
    public static String getRequestPath(HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        if (uri != null && context != null && !context.isEmpty() && uri.startsWith(context)) {
            uri = uri.substring(context.length());
        }
        return uri;
    }
}
