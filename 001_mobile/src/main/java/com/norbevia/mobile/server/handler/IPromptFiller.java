package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;

import java.util.List;

import org.dom4j.Element;

public interface IPromptFiller
{

    // environment integration ability to suddenly give a prompts response with forced values.
    public static class FillPromptsResponse
    {
        public Element prompts;
        public String promptAnswers;
        public String forcedResponseStatus = null;
    }

    FillPromptsResponse requestClientLocation(ISCRequest request) throws CMException;

    // environment integration ability to auto populate list of prompt names
    List<String> getAutoFillPromptNames(List<String> sourceNames);

    // environment integration ability to auto populate list of prompts
    List<String> getAutoFillPromptValues(double latitude, double longitude, List<String> sourceNames);

    // environment integration ability to auto populate list of prompts
    FillPromptsResponse fillPrompts(ISCRequest request, Element promptsElement, String promptAnswers)
            throws CMException;

}
