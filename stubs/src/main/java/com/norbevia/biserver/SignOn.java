// Stand-in for the BI server's sign-on (CAM): checks credentials against the accounts of the content data and keeps the passports of the signed-on users with the user session ID of each sign-on.
package com.norbevia.biserver;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SignOn {
    private static final Map<String, Account> PASSPORTS = new HashMap<String, Account>();
    /** The user session ID of each passport's sign-on. */
    private static final Map<String, String> USER_SESSION_IDS = new HashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SignOn() {
    }

    /**
     * Checks the HTTP Basic credentials (the Authorization header value, may be null) against the
     * accounts, or else a passport id from the request's cam_passport cookie (may be null). Returns
     * the signed-on account, or null when refused. Valid credentials keep the passport of the
     * cookie when it belongs to the same user, else get a new one: each sign-on has its own.
     */
    public static Account signOn(String authorizationHeader, String passportCookie) {
        if (authorizationHeader != null) {
            String[] credentials = basicCredentials(authorizationHeader);
            if (credentials == null) {
                return null;
            }
            return logon(credentials[0], credentials[1], passportCookie);
        }
        return passportCookie == null ? null : account(passportCookie);
    }

    /** The user and password of a Basic Authorization header, null when it is not one. */
    private static String[] basicCredentials(String header) {
        if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    /** Signs the user on with a password; null when the user is unknown or the password wrong. */
    static synchronized Account logon(String user, String password, String currentPassport) {
        Account account = BIServer.store().account(user);
        if (account == null || password == null || !account.checkPassword(password)) {
            return null;
        }
        Account current = currentPassport == null ? null : PASSPORTS.get(currentPassport);
        if (current != null && current.sameUser(account)) {
            return current;
        }
        // an encoded CAM passport, as clients read the cam_passport cookie: web64 of
        // "version;id;logging;generation;canLogon;"
        String passport = Base64.getUrlEncoder().withoutPadding().encodeToString(("2;" + newPassport() + ";1;1;1;").getBytes(StandardCharsets.US_ASCII));
        Account signedOn = account.signedOn(passport);
        PASSPORTS.put(passport, signedOn);
        USER_SESSION_IDS.put(passport, newPassport());
        System.out.println("biserver: " + user + " signed on, passport " + passport);
        return signedOn;
    }

    /**
     * The cookies that the sign-on of the passport sets on the client besides cam_passport:
     * usersessionid, the user session ID of the sign-on, and XSRF-TOKEN, the CAM authenticity token
     * of that ID, which the client sends back as mob_csrf with a request that changes something.
     * Empty for an unknown or ended passport.
     */
    public static Map<String, String> sessionCookies(String passport) {
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        String userSessionID;
        synchronized (SignOn.class) {
            userSessionID = USER_SESSION_IDS.get(passport);
        }
        if (userSessionID != null) {
            try {
                byte[] token = new CAMFactory().createUserSessionIDSession().createAuthenticityToken(userSessionID.getBytes(StandardCharsets.UTF_8));
                cookies.put("usersessionid", userSessionID);
                cookies.put("XSRF-TOKEN", new String(token, StandardCharsets.US_ASCII));
            } catch (CAMCryptoException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return cookies;
    }

    /** The account signed on under the passport, null when the passport is unknown or ended. */
    static synchronized Account account(String passport) {
        return PASSPORTS.get(passport);
    }

    /** Ends the passport (logoff) and the session kept for it. */
    static void logoff(String passport) {
        Account account;
        synchronized (SignOn.class) {
            account = PASSPORTS.remove(passport);
            USER_SESSION_IDS.remove(passport);
        }
        if (account != null) {
            BIServer.store().endSession(passport);
            System.out.println("biserver: " + account.getName() + " logged off, passport " + passport);
        }
    }

    private static String newPassport() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
