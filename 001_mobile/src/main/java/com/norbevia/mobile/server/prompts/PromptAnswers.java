/*
 * Turns a list of "name=value" request parameters into report prompt answers plus optional
 * search-and-select settings, and renders them as one rds:promptAnswers XML fragment. The
 * constructor first calls fixParameterList, which returns only the "p_" entries and, as a side
 * effect, moves search-and-select entries into the searchAndSelect field. That order matters,
 * because the constructor reads searchAndSelect only after the filter has filled it. asRDS then
 * wraps whatever was gathered and returns null when nothing was.
 */
package com.norbevia.mobile.server.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.prompts.PSearchAndSelect;
import com.norbevia.mobile.prompts.Prompt;
import com.norbevia.mobile.prompts.Prompts;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PromptAnswers {

    private static final String PROMPT_ANSWERS_OPEN = "<rds:promptAnswers xmlns:rds=\"http://developer.norbevia.com/schemas/rds/types/2\">";
    private static final String PROMPT_ANSWERS_CLOSE = "</rds:promptAnswers>";

    private static final String SEARCH_VALUE_PARAMETER = "srchval";
    private static final String SEARCH_NAME_PARAMETER = "pname";
    private static final String SEARCH_ID_PARAMETER = "swsID";
    private static final String SEARCH_MATCH_ANYWHERE_PARAMETER = "mtchAny";
    private static final String SEARCH_MATCH_ALL_PARAMETER = "mtchAll";
    private static final String SEARCH_CASE_INSENSITIVE_PARAMETER = "nocase";

    /**
     * Built with null arguments; the constructor fills it through setValue and setPromptItems, and
     * asRDS reads it back.
     */
    Prompts promptAnswers = new Prompts(null, null);

    /**
     * Stays null unless fixParameterList finds at least one search-and-select parameter, so its
     * null state is what tells the constructor to skip building searchAndSelectPrompt.
     */
    ArrayList<String> searchAndSelect = null;

    PSearchAndSelect searchAndSelectPrompt = null;

    /**
     * Each "p_" parameter loses its prefix, its name is URL-decoded as UTF-8, and the name and raw
     * value go to JSONParser. The parser's name becomes the answer key when it is not null;
     * otherwise the decoded name is used. Any non-CMException failure, runtime ones included, is
     * wrapped as CMException 1160.
     */
    public PromptAnswers(List<String> inputPromptParms) throws CMException {
        inputPromptParms = fixParameterList(inputPromptParms);
        try {
            if(inputPromptParms != null && inputPromptParms.size() > 0) {

                Prompt[] items = new Prompt[inputPromptParms.size()];

                for(int i = 0; i < items.length; i++) {
                    String parameter = inputPromptParms.get(i);
                    // The split is on the first "=", which fixParameterList guarantees exists. For
                    // "p_Region=a=b", name is "p_Region" and value is "a=b".
                    String name = parameter.substring(0, parameter.indexOf("="));
                    String value = parameter.substring(parameter.indexOf("=") + 1, parameter.length());

                    // fixParameterList keeps only entries starting with "p_", so every slot of
                    // items is filled here.
                    if (name.startsWith("p_")) {
                        String pItemName = name.substring(2); //Strip the p_ from the start.
                        pItemName = URLDecoder.decode(pItemName, "UTF-8");
                        JSONParser promptParser = new JSONParser(pItemName, value);
                        items[i] = promptParser.getPrompt();
                        if (promptParser.getName() != null)
                        	promptAnswers.setValue(promptParser.getName(), promptParser.getValue());
                        else
                        	promptAnswers.setValue(pItemName, promptParser.getValue());
                    }
                }
                promptAnswers.setPromptItems(items);
            }

            if(searchAndSelect != null) {
                searchAndSelectPrompt = new PSearchAndSelect();
                for(String parameter : searchAndSelect) {
                    if (parameter == null)
                        continue;
                    // The substring skips the key plus one separator character, so "srchval=abc"
                    // yields "abc". No key in this chain is a prefix of another, so the order of
                    // the tests does not change the outcome.
                    if(parameter.startsWith(SEARCH_VALUE_PARAMETER)) {
                        searchAndSelectPrompt.setSearchValue(parameter.substring(SEARCH_VALUE_PARAMETER.length() + 1));
                    } else if(parameter.startsWith(SEARCH_NAME_PARAMETER)) {
                        searchAndSelectPrompt.setName(parameter.substring(SEARCH_NAME_PARAMETER.length() + 1));
                    } else if(parameter.startsWith(SEARCH_ID_PARAMETER)) {
                        searchAndSelectPrompt.setId(parameter.substring(SEARCH_ID_PARAMETER.length() + 1));
                    } else if(parameter.startsWith(SEARCH_MATCH_ANYWHERE_PARAMETER)) {
                        // Boolean.parseBoolean gives true only for "true" in any case, so
                        // "mtchAny=1" sets false.
                        searchAndSelectPrompt.setMatchAnywhere(Boolean.parseBoolean(parameter.substring(SEARCH_MATCH_ANYWHERE_PARAMETER.length() + 1)));
                    } else if(parameter.startsWith(SEARCH_MATCH_ALL_PARAMETER)) {
                        searchAndSelectPrompt.setMatchAll(Boolean.parseBoolean(parameter.substring(SEARCH_MATCH_ALL_PARAMETER.length() + 1)));
                    } else if(parameter.startsWith(SEARCH_CASE_INSENSITIVE_PARAMETER)) {
                        searchAndSelectPrompt.setCaseInsensitive(Boolean.parseBoolean(parameter.substring(SEARCH_CASE_INSENSITIVE_PARAMETER.length() + 1)));
                    }
                }
            }

        } catch(CMException e) {
            throw e;
        } catch(Exception e) {
            throw new CMException(1160, e);
        }
    }

    /**
     * Appends the search-and-select answers first, then the prompt answers, inside the
     * rds:promptAnswers element.
     */
    public String asRDS() {
        boolean haveContent = false;
        StringBuffer buff = new StringBuffer();
        buff.append(PROMPT_ANSWERS_OPEN);
        if(searchAndSelectPrompt != null) {
            buff.append(searchAndSelectPrompt.toSearchPromptAnswers());
            haveContent = true;
        }

        if(promptAnswers != null && promptAnswers.listPromptItems() != null && promptAnswers.listPromptItems().length != 0) {
            buff.append(promptAnswers.asPromptAnswers());
            haveContent = true;
        }

        buff.append(PROMPT_ANSWERS_CLOSE);

        // Returns null rather than an empty element when neither part added anything.
        return haveContent ? buff.toString() : null;
    }

    /**
     * Drops entries that are null, empty, or lack "=". Returns the "p_" entries in their original
     * order. Search-and-select entries go to the field instead, and anything else is discarded
     * silently.
     */
    private List<String> fixParameterList(List<String> inputPromptParms) {
        List<String> fixedList = new ArrayList<String>();

        if(inputPromptParms != null && inputPromptParms.size() > 0) {
            for(int i=0; i<inputPromptParms.size(); i++) {
                String parameter = inputPromptParms.get(i);
                if (parameter == null || parameter.length() == 0) continue;
                int index = parameter.indexOf("=");
                if (index == -1) continue;
                // The "p_" test comes first, so a "p_" entry is never treated as a
                // search-and-select entry.
                if(parameter.startsWith("p_")) {
                    fixedList.add(parameter);
                }
                else if (isSearchAndSelect(parameter)) {
                    if(searchAndSelect == null) {
                        searchAndSelect = new ArrayList<String>();
                    }
                    searchAndSelect.add(parameter);
                }
            }
        }
        return fixedList;
    }

    /**
     * Uses a plain prefix match, so "pnameX=1" also counts. A null argument throws, which is why
     * fixParameterList filters out nulls before calling it.
     */
    public static boolean isSearchAndSelect(String parameter) {
        if  (parameter.startsWith("srchval")) return true;
        if  (parameter.startsWith("pname")) return true;
        if  (parameter.startsWith("swsID")) return true;
        if  (parameter.startsWith("mtchAny")) return true;
        if  (parameter.startsWith("mtchAll")) return true;
        if  (parameter.startsWith("nocase")) return true;

        return false;
    }

}
