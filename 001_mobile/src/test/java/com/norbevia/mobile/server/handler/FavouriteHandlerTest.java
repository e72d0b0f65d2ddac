/*
 * Drives the favourite operation over GET with basic authentication. It puts an item by its store
 * id, lists it with its source path, and deletes it by that path. A put of an unknown store id
 * gets error code 1101. The steps in userAddsListsAndRemovesAFavourite depend on their order,
 * since the list and the delete act on what the put stored.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J9: the legacy favourites (put, list, delete), kept in the mobile database per user.
 */
class FavouriteHandlerTest
{
    /**
     * The item's opening fields, left unclosed so the same prefix matches both the put reply and
     * the list entry that continues with more fields.
     */
    private static final String FAVOURITE = "<item><label>Revenue by Region</label><itemType>report</itemType>";

    private static String favourite(String arguments) throws Exception
    {
        // Arguments are appended to the query unchanged, so callers must pass them already
        // URL-encoded, as the %20 in the delete path shows.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=favourite&mob_nac=1" + arguments).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void userAddsListsAndRemovesAFavourite() throws Exception
    {
        assertTrue(favourite("&mob_mthd=put&mob_res=iRevenueReport").contains(FAVOURITE));

        // An empty argument string sends no mob_mthd, and the reply is still expected to list the
        // favourite.
        String list = favourite("");
        assertTrue(list.contains(FAVOURITE + "<modified></modified><sourcePath>/Public Folders/Sales/Revenue by Region</sourcePath>"
                + "<storeId>iRevenueReport</storeId>"), list);

        // Delete names the favourite by its source path, not by its store id.
        assertFalse(favourite("&mob_mthd=delete&mob_rp=/Public%20Folders/Sales/Revenue%20by%20Region").contains(FAVOURITE));
        assertFalse(favourite("&mob_mthd=list").contains(FAVOURITE));
    }

    @Test
    void unknownItemCannotBecomeAFavourite() throws Exception
    {
        String reply = favourite("&mob_mthd=put&mob_res=iNoSuchReport");
        assertTrue(reply.contains("<code>1101</code>"), reply);
    }
}
