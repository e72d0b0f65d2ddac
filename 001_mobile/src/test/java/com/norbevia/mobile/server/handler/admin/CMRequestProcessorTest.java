/*
 * Sends admin-route requests as the administrator through ReportRunClient and reads each reply
 * body as UTF-8 text. One test queries a folder path, then the caller's own account (~) in raw
 * form and with a repeated props parameter; the other checks that an unknown admin path is
 * refused.
 */
package com.norbevia.mobile.server.handler.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J38 (processors/admin.groovy): GET /mobileService/admin/cm/<search path> answers the Content
 * Manager query of the path with the properties named by props, simplified or (fmt=raw) as the
 * Content Manager gave it.
 */
class CMRequestProcessorTest
{
    private static String admin(String pathAndQuery) throws Exception
    {
        return new String(ReportRunClient.read(ReportRunClient.send("admin", "admin1", pathAndQuery, null).getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    void searchPathIsQueried() throws Exception
    {
        // The brackets of the search path go percent-encoded as %5B and %5D; the reply must show
        // each child with the requested storeID and its decoded search path.
        String simple = admin("/admin/cm/content/folder%5B@name='Sales'%5D/*?props=storeID&mob_nac=1");
        assertTrue(simple.contains("<report>") && simple.contains("<storeID>iRevenueReport</storeID>")
                && simple.contains("<searchPath>/content/folder[@name='Sales']/analysis[@name='Margin Analysis']</searchPath>"), simple);

        String raw = admin("/admin/cm/~?props=defaultName&fmt=raw&mob_nac=1");
        // fmt=raw is expected to return the bus query response with typed item elements in place
        // of the simplified form.
        assertTrue(raw.contains("<bus:queryResponse") && raw.contains("<item xsi:type=\"cm:account\">") && raw.contains("Ada Admin"), raw);

        // props may repeat, and each requested property must then appear as its own element.
        String both = admin("/admin/cm/~?props=defaultName&props=storeID&mob_nac=1");
        assertTrue(both.contains("<defaultName>Ada Admin</defaultName>") && both.contains("<storeID>iAdminAccount</storeID>"), both);
    }

    @Test
    void unknownProcessorIsRefused() throws Exception
    {
        // users is not a known processor, so the reply must carry code 1152 and an invalid-path
        // message instead of data.
        String reply = admin("/admin/users?mob_nac=1");
        assertTrue(reply.contains("<code>1152</code>") && reply.contains("Invalid resource path"), reply);
    }
}
