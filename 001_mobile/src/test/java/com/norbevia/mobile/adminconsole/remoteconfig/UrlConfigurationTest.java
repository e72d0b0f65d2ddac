/*
 * Runs the remote configuration stage on a form of settings and checks the two configuration links
 * it renders by undoing each link's encoding. render builds a stage context from the form and
 * returns the markup, and links takes the first two textarea texts out of it. The first link is
 * base64url text with each half reversed. The second is AES-encrypted text whose salt and IV bytes
 * were shuffled by fixed swap lists, which unswap reverses. Both decoded URLs must carry the
 * form's settings and a hash field that expectedHash recomputes from the configuration password
 * and the link's own salt.
 */
package com.norbevia.mobile.adminconsole.remoteconfig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.producer.stage.StageEnvironment;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J56: the remote configuration stage, run as the portal runs it for the form the stage renders;
 * the links are read back the way the iOS and Android apps read them.
 */
class UrlConfigurationTest
{
    /**
     * Holds a lower case and an upper case letter, a digit and a punctuation mark, which the stage
     * requires before it makes links; the punctuation-free password of the second test gets the
     * refusal text instead.
     */
    private static final String PASSWORD = "Mobile-Pass1";

    private SERes serverStrings;

    @BeforeEach
    void keepServerStrings() throws Exception
    {
        // the strings come from the home folder of the started server
        TestServer.start();
        // Captured after the server has started, so the restore puts back the server's strings
        // rather than whatever the stage leaves in SERes.singleton.
        serverStrings = SERes.singleton;
    }

    @AfterEach
    void restoreServerStrings()
    {
        SERes.singleton = serverStrings;
    }

    private static String render(Map<String, String> form) throws Exception
    {
        Fragment fragment = new Fragment();
        // The gateway URL is fixed, and the stage gets only the form as plain parameters, with
        // empty XML parameters and no bus header.
        StageContext context = new StageContext(new StageEnvironment("http://localhost/p2pd/servlet/dispatch/ext", null), new Preferences("en"),
                new Parameters(form), new XMLParameters(), null, fragment);
        new UrlConfiguration(new ServiceLogger("remoteconfig")).execute(context);
        return fragment.getMarkups().get(0).getMarkupString();
    }

    private static Map<String, String> form(String password)
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put("mob_url", "http://localhost:9300/p2pd/servlet/dispatch/ext");
        form.put("mob_pass", "off");
        form.put("mob_autodwn", "on");
        form.put("mob_dispsamp", "off");
        form.put("mob_mas", "on");
        if (password != null) {
            form.put("mob_pwd", password);
        }
        return form;
    }

    private static String[] links(String markup)
    {
        // Because of [^<]*, a textarea text containing '<' would not match. Each of the two finds
        // must succeed, and the markup is shown when one fails.
        Matcher m = Pattern.compile("<textarea[^>]*>([^<]*)</textarea>").matcher(markup);
        String[] links = new String[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(m.find(), markup);
            links[i] = m.group(1);
        }
        return links;
    }

    /** Reverses each half of the text, as the iOS link is scrambled (the scrambling undoes itself). */
    private static String swapHalves(String text)
    {
        int half = text.length() / 2;
        // For example, "abcdef" splits at 3 and becomes "cba" + "fed" = "cbafed". With an odd
        // length, "abcde" splits at 2 into "ba" + "edc", and the same split applied again restores
        // the text.
        return new StringBuilder(text.substring(0, half)).reverse().toString() + new StringBuilder(text.substring(half)).reverse();
    }

    private static byte[] unswap(byte[] bytes, int[][] swaps)
    {
        byte[] out = bytes.clone();
        // The pairs are applied last to first, which undoes a shuffle that applied them first to
        // last. With {{0,1},{1,2}}, ABC shuffled in order becomes BAC and then BCA; unswapping BCA
        // gives BAC and then ABC again. The input is cloned, so the decoded bytes passed in stay
        // as they are.
        for (int i = swaps.length - 1; i >= 0; i--) {
            byte b = out[swaps[i][0]];
            out[swaps[i][0]] = out[swaps[i][1]];
            out[swaps[i][1]] = b;
        }
        return out;
    }

    private static Map<String, String> query(String link)
    {
        Map<String, String> fields = new HashMap<String, String>();
        // Everything after the first '?' is split on '&', and each pair is split at its first '=',
        // so any base64 padding '=' at the end of a value stays in the value.
        for (String pair : link.substring(link.indexOf('?') + 1).split("&")) {
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return fields;
    }

    /** The hash field: base64 of "HmacSHA256:" and the web64 HMAC, keyed by PBKDF2 (SHA-1) of the password and the salt. */
    private static String expectedHash(byte[] salt) throws Exception
    {
        // The HMAC key comes from PBKDF2 with HMAC-SHA1 over the password and the given salt, with
        // 20000 rounds and a 160-bit result.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), salt, 20000, 160)).getEncoded();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The signed text is the server URL followed by the form's pass, autodwn, dispsamp and mas
        // values and the version 1.1, with no separators, in the same order as the link's query
        // fields.
        byte[] hmac = mac.doFinal("http://localhost:9300/p2pd/servlet/dispatch/extoffonoffon1.1".getBytes(StandardCharsets.UTF_8));
        String token = "HmacSHA256:" + Base64.getUrlEncoder().withoutPadding().encodeToString(hmac);
        return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void theLinksCarryTheSettingsSignedWithTheConfigurationPassword() throws Exception
    {
        String[] links = links(render(form(PASSWORD)));
        Base64.Decoder web64 = Base64.getUrlDecoder();

        assertTrue(links[0].startsWith("cmug://"), links[0]);
        // The scheme prefix is cut off, each half is reversed back, and the rest is decoded from
        // base64url into the plain settings URL.
        String ios = new String(web64.decode(swapHalves(links[0].substring("cmug://".length()))), StandardCharsets.UTF_8);
        assertTrue(ios.startsWith("http://localhost:9300/p2pd/servlet/dispatch/ext?version=1.1&pass=off&autodwn=on&dispsamp=off&mas=on&salt="), ios);
        // The iOS salt field is only base64url-decoded before hashing; the Android salts below are
        // also shuffled.
        assertEquals(expectedHash(web64.decode(query(ios).get("salt"))), query(ios).get("hash"));

        assertTrue(links[1].startsWith("http://cmug/"), links[1]);
        // Splitting on "&ts=" or "&nrs=" gives three parts in order: the base64url ciphertext, the
        // shuffled key salt and the shuffled IV.
        String[] sealed = new String(web64.decode(links[1].substring("http://cmug/".length())), StandardCharsets.UTF_8).split("&ts=|&nrs=");
        byte[] salt = unswap(web64.decode(sealed[1]), new int[][] { { 1, 5 }, { 5, 7 }, { 2, 0 }, { 0, 3 }, { 4, 7 } });
        byte[] iv = unswap(web64.decode(sealed[2]), new int[][] { { 7, 15 }, { 4, 9 }, { 0, 11 }, { 11, 7 }, { 12, 13 } });
        // The decryption key comes from PBKDF2 with HMAC-SHA256, with 65536 rounds and 128 bits,
        // and is used for AES in CBC mode with PKCS5 padding.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(PASSWORD.toCharArray(), salt, 65536, 128)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String android = new String(cipher.doFinal(web64.decode(sealed[0])), StandardCharsets.UTF_8);
        assertTrue(android.startsWith("http://localhost:9300/p2pd/servlet/dispatch/ext?version=1.1&pass=off&autodwn=on&dispsamp=off&mas=on&hts="), android);
        // The salt for the hash travels in the hts field, shuffled with the same swap list as the
        // key salt.
        byte[] hmacSalt = unswap(web64.decode(query(android).get("hts")), new int[][] { { 1, 5 }, { 5, 7 }, { 2, 0 }, { 0, 3 }, { 4, 7 } });
        assertEquals(expectedHash(hmacSalt), query(android).get("hash"));
    }

    @Test
    void aPasswordWithoutPunctuationGetsNoLinks() throws Exception
    {
        String markup = render(form("MobilePass12"));
        // Both link labels read as a refusal, and both textareas hold the same explanation in
        // place of a link.
        assertTrue(markup.contains(">No configuration link for iOS</label>") && markup.contains(">No configuration link for Android</label>"), markup);
        String expected = "The configuration password needs a lower case and an upper case letter, a digit and a punctuation mark.";
        assertArrayEquals(new String[] { expected, expected }, links(markup));
    }

    @Test
    void aRequestWithoutPasswordIsAskedForOne() throws Exception
    {
        // Only the first textarea is compared, but links still requires a second one to be
        // present.
        assertEquals("Enter the configuration password.", links(render(form(null)))[0]);
    }

    @Test
    void withoutServerUrlTheFormIsShown() throws Exception
    {
        // With an empty form there is no mob_url, so the stage renders the input form with its
        // url, password and certificate fields.
        String markup = render(new HashMap<String, String>());
        assertTrue(markup.contains("name=\"mob_url\"") && markup.contains("name=\"mob_pwd\"") && markup.contains("name=\"mob_cert\""), markup);
    }
}
