/*
 * Parses JSON text into JSONObject values and checks how each kind of value comes back, then
 * writes a map out with toString and reads it again to compare. A second test feeds malformed or
 * unsupported texts, each expected to throw JSONException, and checks that a missing key reads as
 * null through get and has but throws through getString.
 */
package org.json.smile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JSONObjectTest {

  @Test
  public void readsTextAsMapsAndListsAndWritesItBack() throws Exception {
    JSONObject root = Utility.parseJson("{\"id\": 7, \"result\": {\"time\": 1700000000000, \"type\": 3,"
        + " \"rate\": 1.5, \"ok\": true, \"none\": null, \"text\": \"a\\\"b\\u0416\\n\","
        + " \"list\": [1, [], {\"x\": -2}]}}");
    assertEquals(7, root.get("id"));
    assertTrue(root.get("result") instanceof JSONObject);
    Map map = ((JSONObject) root.get("result")).getMap();
    // 1700000000000 is above Integer.MAX_VALUE (2147483647), so it comes back as a Long, while 3
    // in the next line fits and comes back as an Integer.
    assertEquals(1700000000000L, (long) (Long) map.get("time"));
    assertEquals(3, (int) (Integer) map.get("type"));
    assertEquals(1.5, map.get("rate"));
    assertEquals(Boolean.TRUE, map.get("ok"));
    assertTrue(map.containsKey("none"));
    assertNull(map.get("none"));
    assertEquals("a\"b\u0416\n", map.get("text"));
    // Nested values are converted all the way down: the inner array becomes a List, the empty
    // array an empty List, and the inner object a Map equal to Map.of.
    assertEquals(Arrays.asList(1, Arrays.asList(), Map.of("x", -2)), map.get("list"));

    Map request = new HashMap();
    request.put("method", "send");
    request.put("params", map);
    Map back = new JSONObject(new JSONObject(request).toString()).getMap();
    // Equality holds only if every value keeps its type across the round trip, for example time
    // staying a Long.
    assertEquals(request, back);
  }

  @Test
  public void rejectsBrokenTextAndMissingValues() throws Exception {
    // In order: empty text, a top-level array, an unclosed object, trailing text, a misspelt
    // literal, and an unquoted key.
    for (String text : new String[] {"", "[1]", "{\"a\":1", "{\"a\":1} x", "{\"a\":tru}", "{a:1}"}) {
      try {
        new JSONObject(text);
        fail(text);
      } catch (JSONException expected) {
      }
    }
    JSONObject o = new JSONObject("{\"text\":\"t\"}");
    assertFalse(o.has("subject"));
    assertNull(o.get("subject"));
    try {
      o.getString("subject");
      fail();
    } catch (JSONException expected) {
    }
  }
}
