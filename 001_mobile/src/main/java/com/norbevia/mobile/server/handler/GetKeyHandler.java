/*
 * Issues each device its storage-encryption key. It takes the client platform from the request or
 * the session, picks the key type configured for that platform, and keeps the stored key while its
 * type and length still match. Otherwise it generates a new random key, persists it and returns
 * the key bytes with the key type in a header. One static SecureRandom, chosen once when the class
 * loads, is shared by every instance and request.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.StringUtil;
import com.norbevia.mobile.vm.VM;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

public class GetKeyHandler implements IHandler
{
    private final SCConfiguration configuration;
    private final IMobileDatabase database;
    private static Class CLASS = GetKeyHandler.class;
    /**
     * Shared by all requests. It stays null when none of the algorithms tried below exists, and
     * handleRequest then logs this and leaves the required key type at KEY_NONE instead of
     * consulting the platform settings.
     */
    private static SecureRandom secureRandom;

    public GetKeyHandler(SCConfiguration configuration, IMobileDatabase database)
    {
        this.configuration = configuration;
        this.database = database;
    }

    @Override
    public String getName()
    {
        return "get key";
    }

    /**
     * Algorithms are tried in the order DRBG, IBMSecureRandom, SHA1PRNG, and the first one the
     * runtime provides is kept.
     */
    static
    {
        try
        {
            secureRandom = SecureRandom.getInstance("DRBG");
        }
        catch (NoSuchAlgorithmException sha2Ex)
        {
            try
            {
                secureRandom = SecureRandom.getInstance("IBMSecureRandom");
            }
            catch (NoSuchAlgorithmException ibmEx)
            {
                try
                {
                    secureRandom = SecureRandom.getInstance("SHA1PRNG");
                }
                catch (NoSuchAlgorithmException sha1Ex)
                {
                }
            }
        }
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        String platform;
        // A platform argument inside the resource parameter is stored in the session, so later
        // requests without one reuse it. Without it the session's earlier value is used, which may
        // be null.
        String resource = request.getStringParameter(CMUrlConstants.PARAM_RESOURCE, null);
        if (resource != null)
        {
            final Map<String, String> args = StringUtil.getArgs(resource);
            platform = args.get("platform");
            if (platform != null)
                session.setPlatformID(platform);
            else
                platform = session.getPlatformID();
        }
        else
        {
            platform = session.getPlatformID();
        }

        // The device row is looked up by the device and user pair from the session. A missing row
        // ends the request with error 2017.
        Device device = database.getDevice(session.getDeviceID(), session.getUserId());
        if (device == null)
            throw new CMException(2017, "no record for user " + session.getUserId());

        String requiredKeyType = null;
        if (secureRandom == null)
        {
            VM.log(CLASS, 2, "no secure random generator available");
        }
        else
        {
            // Only IOS and SWT read a configured key type, from separate settings that both
            // default to KEY_NONE. RIM leaves it null, an unknown non-empty platform is logged,
            // and a null or empty platform is passed over silently.
            if (CMStringHelper.compareStrings(platform, "IOS") == 0)
            {
                requiredKeyType = configuration.getString("Cache.IOSStorageEncryption",
                        CMUrlConstants.KEY_NONE);
            }
            else if (CMStringHelper.compareStrings(platform, "RIM") == 0)
            {
                // RIM devices get no storage encryption key
            }
            else if (CMStringHelper.compareStrings(platform, "SWT") == 0)
            {
                requiredKeyType = configuration.getString("Cache.SWTStorageEncryption",
                        CMUrlConstants.KEY_NONE);
            }
            else if (platform != null && platform.length() != 0)
            {
                VM.log(CLASS, 2, "unknown platform ID '" + platform + "'");
            }
        }
        // Every path that left the type unset ends here with KEY_NONE, so the comparison below
        // always has a required type.
        if (requiredKeyType == null)
        {
            requiredKeyType = CMUrlConstants.KEY_NONE;
        }

        // A new key is needed when no type is stored, the stored type differs from the required
        // one, or an AES type has the wrong length (16, 24 or 32 bytes for 128, 192 or 256 bits).
        // For example, a matching AES_128 type with a stored 24-byte key sets the flag, and a
        // fresh 16-byte key replaces it.
        boolean newKeyRequired = false;
        if (device.keyType != null)
        {
            if (CMStringHelper.compareStrings(device.keyType, requiredKeyType) == 0)
            {
                if (device.keyType.startsWith(CMUrlConstants.KEY_AES_128)
                        && (device.key == null || device.key.length != 16))
                {
                    newKeyRequired = true;
                }
                else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_192)
                        && (device.key == null || device.key.length != 24))
                {
                    newKeyRequired = true;
                }
                else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_256)
                        && (device.key == null || device.key.length != 32))
                {
                    newKeyRequired = true;
                }
            }
            else
            {
                newKeyRequired = true;
            }
        }
        else
        {
            newKeyRequired = true;
        }

        if (newKeyRequired)
        {
            device.keyType = requiredKeyType;
            // Types that match no AES prefix get an empty array, so the response body is empty but
            // never null.
            if (device.keyType != null)
            {
                if (device.keyType.startsWith(CMUrlConstants.KEY_AES_128))
                {
                    device.key = new byte[16];
                }
                else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_192))
                {
                    device.key = new byte[24];
                }
                else if (device.keyType.startsWith(CMUrlConstants.KEY_AES_256))
                {
                    device.key = new byte[32];
                }
                else
                {
                    // unknown key size but at least we know it is not null.
                    device.key = new byte[0];
                }
            }
            else
            {
                device.key = new byte[0];
            }
            // The random fill runs only for a non-empty key.
            if (device.key.length > 0)
            {
                secureRandom.nextBytes(device.key);
            }
            // The new type and key are saved before responding, so the next request finds a match
            // and returns the same key.
            this.database.setKey(session.getDeviceID(), session.getUserId(), device.keyType, device.key);
        }

        // The raw key bytes form the body, and the key type travels in a header beside them.
        SCResponse response = SCResponse.fromBytes(device.key, CMUrlConstants.CONTENT_TYPE_MOB_KEY);
        response.addHeader(CMUrlConstants.HEADER_KEY_TYPE, device.keyType);
        return response;
    }

}
