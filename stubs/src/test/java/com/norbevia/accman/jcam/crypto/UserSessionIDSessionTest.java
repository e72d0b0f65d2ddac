package com.norbevia.accman.jcam.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class UserSessionIDSessionTest {

    @Test
    void aTokenVerifiesOnlyForItsOwnSessionIdAndKey() throws Exception {
        UserSessionIDSession session = new CAMFactory("mobile").createUserSessionIDSession();
        byte[] usid = "usid-4711".getBytes(StandardCharsets.UTF_8);
        String token = new String(session.createAuthenticityToken(usid), StandardCharsets.US_ASCII);

        assertEquals(1, session.verifyAuthenticityToken(token.getBytes(), usid));
        assertNotEquals(1, session.verifyAuthenticityToken(token.getBytes(), "usid-4712".getBytes(StandardCharsets.UTF_8)));
        char last = token.charAt(token.length() - 1);
        String changed = token.substring(0, token.length() - 1) + (last == 'A' ? 'B' : 'A');
        assertNotEquals(1, session.verifyAuthenticityToken(changed.getBytes(), usid));

        Mac otherKey = Mac.getInstance("HmacSHA256");
        otherKey.init(new SecretKeySpec("another secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        ByteArrayOutputStream forged = new ByteArrayOutputStream();
        new GenericHMACToken("HmacSHA256", otherKey, usid).writeToken(forged);
        assertNotEquals(1, session.verifyAuthenticityToken(forged.toByteArray(), usid));
    }
}
