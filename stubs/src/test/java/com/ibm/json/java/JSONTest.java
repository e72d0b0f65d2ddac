package com.ibm.json.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void parseThenSerializeGivesTheSameObject() throws Exception {
        String text = "{\"n\":3,\"d\":1.5,\"b\":true,\"z\":null,\"s\":\"a\\\"b\\n</c>\",\"a\":[1,{\"x\":\"y\"}]}";
        JSONObject parsed = (JSONObject) JSON.parse(text);
        assertEquals(Long.valueOf(3), parsed.get("n"));
        assertEquals(Double.valueOf(1.5), parsed.get("d"));
        assertEquals("a\"b\n</c>", parsed.get("s"));
        assertTrue(parsed.containsKey("z"));
        assertNull(parsed.get("z"));
        assertEquals(parsed, JSON.parse(parsed.serialize()));
        assertEquals(parsed, JSONObject.parse(parsed.serialize(true)));
    }

    @Test
    void orderedParseKeepsMemberOrderAtEveryLevel() throws Exception {
        OrderedJSONObject tabs = (OrderedJSONObject) JSON.parse("{\"z\":1,\"t\":[{\"c\":1,\"a\":2,\"b\":3}],\"m\":2}", true);
        OrderedJSONObject tab = (OrderedJSONObject) ((JSONArray) tabs.get("t")).get(0);
        assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<Object>(tab.keySet()));
        tabs.put("z", "again");
        assertEquals("{\"z\":\"again\",\"t\":[{\"c\":1,\"a\":2,\"b\":3}],\"m\":2}", tabs.toString());
    }

    @Test
    void textThatIsNotAnObjectOrArrayIsAnIOException() {
        assertThrows(IOException.class, () -> JSON.parse("2019-01-01"));
        assertThrows(IOException.class, () -> JSON.parse("{\"a\":unquoted}"));
        assertThrows(NullPointerException.class, () -> JSON.parse(null));
    }

    @Test
    void xmlBecomesObjectsWithAttributesRepeatedChildrenAndContent() throws Exception {
        String xml = "<CONTEXT-DATA><Block lastId=\"5\">{a:1}</Block><Block lastId=\"9\">{b:2}</Block><one>x &amp; y</one></CONTEXT-DATA>";
        String json = XMLToJSONTransformer.transform(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        JSONObject data = (JSONObject) ((JSONObject) JSON.parse(json)).get("CONTEXT-DATA");
        JSONArray blocks = (JSONArray) data.get("Block");
        assertEquals("9", ((JSONObject) blocks.get(1)).get("lastId"));
        assertEquals("{a:1}", ((JSONObject) blocks.get(0)).get("content"));
        assertEquals("x & y", data.get("one"));
        assertTrue(json.startsWith("{\"CONTEXT-DATA\":{"));
    }
}
