/*
 * Converts one named prompt answer from its raw string into a PSimpleValue prompt and a value, all
 * inside the constructor; callers then read getPrompt, getValue and getName. "<NONE>" gives a null
 * value, and text that fails JSON parsing becomes one PromptValue. A JSON object becomes either
 * one use/display pair or a start/end range, and a JSON array becomes a multi-select list. The
 * value's shape (PromptValue, PromptValue[] or PromptValue[][]) follows the range and multi-select
 * flags set on the prompt, which PSimpleValue.toPromptAnswers depends on when it casts the value
 * back. CDATA wrappers are stripped from use values but not from display values.
 */
package com.norbevia.mobile.server.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.prompts.Prompt;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class JSONParser {

    private static final String CDATA_END = "]]>";
    private static final String CDATA_START = "<![CDATA[";

    private static final String NONE_TOKEN = "<NONE>";
    private static final String MAX_TOKEN = "<MAX>";
    private static final String MIN_TOKEN = "<MIN>";

    /**
     * A prompt name containing this marker means its plain-text value is wrapped in the credential
     * element below, and the marker is cut from the name.
     */
    private static final String CREDENTIAL_IDENTIFIER = ":pazzword";
    private static final String CREDENTIAL_BEGIN = "<credential><encryptedValue>";
    private static final String CREDENTIAL_END = "</encryptedValue></credential>";

    Prompt prompt;
    Object value;

    /**
     * name is reassigned in the credential branch, so it is not final. The prompt's name is set
     * before anything else, so even a "<NONE>" answer keeps it.
     */
    public JSONParser(String name, final String rawValue) throws CMException {
        prompt = new PSimpleValue();

        prompt.setName(name);

        if (noValue(rawValue)) {
            value = null;
            return;
        }

        Object valueObject = null;
        try {
            // An IOException from parsing is not an error: the answer is treated as plain text.
            // Only a NullPointerException from parsing becomes CMException 1160.
            valueObject = JSON.parse(rawValue);
        } catch (final NullPointerException npE) {
            throw new CMException(1160, npE);
        } catch (final IOException e) {

            // Not JSON: use the raw value as it is, wrapped as a credential for password prompts
            if (name.indexOf(CREDENTIAL_IDENTIFIER) != -1) {
                // Everything from the first ":pazzword" onward is dropped, e.g. "pw:pazzword"
                // becomes "pw", and the raw text is placed unchanged between the credential tags.
                name = name.substring(0, name.indexOf(CREDENTIAL_IDENTIFIER));
                prompt.setName(name);
                value = new PromptValue(CREDENTIAL_BEGIN + rawValue + CREDENTIAL_END, null);
            } else {
                value = new PromptValue(rawValue, null);
            }

            return;
        }

        if (valueObject instanceof JSONObject) {
            final JSONObject valueJSON = (JSONObject) valueObject;

            // A "range" key that is present but not a Boolean throws ClassCastException; an absent
            // or false key falls through to the single-value branch.
            if (valueJSON.containsKey("range") && (Boolean) valueJSON.get("range")) {
                prompt.setRange(true);

                final JSONArray valueArray = (JSONArray) valueJSON.get("valueArray");

                // Entries come in start/end pairs, so 6 entries give 3 ranges built from indices
                // (0,1), (2,3) and (4,5). Exactly two entries form one range that is not
                // multi-select.
                if (valueArray.size() > 2) {
                    prompt.setMultiSelect(true);

                    // This local array shadows the field, so the field is set through this.value
                    // after the loop.
                    final PromptValue[][] value = new PromptValue[valueArray.size() / 2][2];

                    for (int i = 0; i < (valueArray.size()); i += 2) {
                        final JSONObject start = (JSONObject) valueArray.get(i);
                        final JSONObject end = (JSONObject) valueArray.get(i + 1);

                        String startUseValue = "";
                        String endUseValue = "";
                        String startDisplayValue = "";
                        String endDisplayValue = "";

                        // A "<MIN>" start or a "<MAX>" end marks an open end and leaves the use
                        // value as an empty string, as a missing key does; a missing display value
                        // also stays empty.
                        if (start.containsKey("use") && hasStart((String) start.get("use"))) {
                            startUseValue = removeCDATA((String) start.get("use"));
                        }
                        if (start.containsKey("display")) {
                            startDisplayValue = (String) start.get("display");
                        }
                        if (end.containsKey("use") && hasEnd((String) end.get("use"))) {
                            endUseValue = removeCDATA((String) end.get("use"));
                        }
                        if (end.containsKey("display")) {
                            endDisplayValue = (String) end.get("display");
                        }

                        value[i / 2][0] = new PromptValue(startUseValue, startDisplayValue);
                        value[i / 2][1] = new PromptValue(endUseValue, endDisplayValue);
                    }

                    this.value = value;
                } else {
                    // Only the first two entries are read here, giving a two-element PromptValue
                    // array of start and end.
                    final JSONObject start = (JSONObject) valueArray.get(0);
                    final JSONObject end = (JSONObject) valueArray.get(1);

                    String startUseValue = "";
                    String endUseValue = "";
                    String startDisplayValue = "";
                    String endDisplayValue = "";

                    if (start.containsKey("use") && hasStart((String) start.get("use"))) {
                        startUseValue = removeCDATA((String) start.get("use"));
                    }
                    if (start.containsKey("display")) {
                        startDisplayValue = (String) start.get("display");
                    }

                    if (end.containsKey("use") && hasEnd((String) end.get("use"))) {
                        endUseValue = removeCDATA((String) end.get("use"));
                    }
                    if (end.containsKey("display")) {
                        endDisplayValue = (String) end.get("display");
                    }

                    final PromptValue[] value = { new PromptValue(startUseValue, startDisplayValue), new PromptValue(endUseValue, endDisplayValue)};

                    this.value = value;
                }
            } else {
                // Non-range object: the display value is null when its key is absent.
                final String useValue = removeCDATA((String) valueJSON.get("use"));
                final String displayValue = (String) valueJSON.get("display");

                value = new PromptValue(useValue, displayValue);
            }
        } else if (valueObject instanceof JSONArray) {
            final JSONArray valueArray = (JSONArray) valueObject;

            prompt.setMultiSelect(true);
            final PromptValue[] value = new PromptValue[valueArray.size()];
            String useValue;
            String displayValue;

            // Unlike the range branches, a missing use or display key here leaves null rather than
            // an empty string; toPromptAnswers checks for null in its simple branch.
            for (int i = 0; i < valueArray.size(); i++) {
                useValue = null;
                displayValue = null;

                final JSONObject valueArrayObject = (JSONObject) valueArray.get(i);

                if (valueArrayObject.containsKey("use")) {
                    useValue = removeCDATA((String) valueArrayObject.get("use"));
                }

                if (valueArrayObject.containsKey("display")) {
                    displayValue = (String) valueArrayObject.get("display");
                }

                value[i] = new PromptValue(useValue, displayValue);
            }

            this.value = value;
        }
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        if (prompt != null) {
            return prompt.getName();
        }
        return null;
    }

    /**
     * Acts only when the value begins with the CDATA opener, and then removes every occurrence of
     * both markers, e.g. "<![CDATA[a]]>" becomes "a".
     */
    private static String removeCDATA(String value) {
        if (value.startsWith(CDATA_START)) {
            value = value.replace(CDATA_START, "");
            value = value.replace(CDATA_END, "");
            return value;
        }
        return value;
    }

    /**
     * Exact match only: neither an empty string nor null counts as no value.
     */
    private static boolean noValue(final String value) {
        if (NONE_TOKEN.equals(value)) {
            return true;
        }

        return false;
    }

    /**
     * Returns false only for the exact "<MIN>" marker; hasEnd does the same for "<MAX>".
     */
    private static boolean hasStart(final String value) {
        if (MIN_TOKEN.equals(value)) {
            return false;
        }

        return true;
    }

    private static boolean hasEnd(final String value) {
        if (MAX_TOKEN.equals(value)) {
            return false;
        }

        return true;
    }
}
