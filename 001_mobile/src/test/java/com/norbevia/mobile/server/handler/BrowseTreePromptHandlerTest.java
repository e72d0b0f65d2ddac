/*
 * Compiles a report with a tree prompt, inflates its prompt description to take the conversation
 * id, then posts a prompt value naming one node through browseTreePrompt in that conversation and
 * checks that the node's children come back.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/**
 * J16: a tree prompt's node expanded through browseTreePrompt, in the conversation that the
 * report's prompt description started.
 */
class BrowseTreePromptHandlerTest
{
    /**
     * The conversation id goes into mob_rp and the promptValues XML, naming pProduct with the node
     * as its useValue, goes in the mob_bdy field.
     */
    private static String expand(String conversation, String node) throws Exception
    {
        return ReportRunClient.post("?mob_op=browseTreePrompt&mob_nac=1&platform=ANDROID&mob_rp=" + conversation, "mob_bdy",
                "<promptValues xmlns='http://developer.norbevia.com/schemas/rds/types/2'><name>pProduct</name><values><item><SimplePValue>"
                        + "<inclusive>false</inclusive><useValue>" + node + "</useValue></SimplePValue></item></values></promptValues>");
    }

    @Test
    void expandingATreeNodeListsItsChildren() throws Exception
    {
        Inflater inflater = new Inflater();
        // The compiled prompt description comes back compressed; it is inflated 4096 bytes at a
        // time until the stream ends.
        inflater.setInput(ReportRunClient.bytes("?mob_op=compileReport&mob_res=iProductReport&platform=ANDROID"));
        ByteArrayOutputStream description = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            description.write(buffer, 0, inflater.inflate(buffer));
        }
        String prompts = description.toString(StandardCharsets.UTF_8);
        // find() is called inside the assert, so group(1) is read below only after a match.
        Matcher conversation = Pattern.compile("<rds:conversationID>([^<]+)</rds:conversationID>").matcher(prompts);
        assertTrue(prompts.contains("<rds:PTreePrompt>") && conversation.find(), prompts);

        // Camping is the node expanded; Tents and Lanterns are the children the reply must list.
        String node = expand(conversation.group(1), "Camping");
        assertTrue(node.contains("<rds:treePromptNode xmlns:rds=\"http://developer.norbevia.com/schemas/rds/types/2\">")
                && node.contains("<rds:useValue>Tents</rds:useValue>") && node.contains("<rds:useValue>Lanterns</rds:useValue>"), node);
    }
}
