// Stand-in for the BI server's CAM view of the JVM: which security provider does password-based key derivation.
package com.norbevia.accman.jcam.crypto.misc;

import java.security.Provider;
import java.security.Security;

public class JVMEnvironment {
    private static final JVMEnvironment INSTANCE = new JVMEnvironment();

    public static JVMEnvironment getInstance() {
        return INSTANCE;
    }

    /** Name of the first installed provider with PBKDF2 key derivation (SunJCE on a stock JDK), or null. */
    public String getPBEProvider() {
        Provider[] providers = Security.getProviders("SecretKeyFactory.PBKDF2WithHmacSHA1");
        return (providers == null || providers.length == 0) ? null : providers[0].getName();
    }
}
