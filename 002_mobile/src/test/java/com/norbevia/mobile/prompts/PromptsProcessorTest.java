/*
 * Checks that a prompt whose value cannot be saved makes processPrompts report a failure. The
 * failure shows up as the result code 2 and as the prompt's error code, stored at index 0 of the
 * validation results.
 */
package com.norbevia.mobile.prompts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.mobile.common.CMErrors;
import com.norbevia.mobile.common.CMException;

import org.junit.jupiter.api.Test;

/**
 * The device client saves each prompt control's value into its prompts before it sends the answers.
 */
class PromptsProcessorTest
{
    @Test
    void aValueThatCouldNotBeSavedFailsTheRun() throws Exception
    {
        // Overriding isAcceptable to throw simulates a save that always fails, whatever value it
        // is given.
        Prompt prompt = new PTextBox()
        {
            public boolean isAcceptable(Object value) throws CMException
            {
                throw new CMException(CMErrors.GENERIC);
            }
        };
        prompt.setName("city");
        Prompts prompts = new Prompts("Cities", "iCities");
        prompts.setPromptItems(new Prompt[] { prompt });
        // Every prompt item gets a control that reports the value "Toronto" and says it has
        // already been viewed.
        PromptsProcessor processor = new PromptsProcessor(prompts, item -> new Prompts.IValuable()
        {
            public Object value() { return "Toronto"; }
            public void setViewed() { }
            public boolean isViewed() { return true; }
            public void reportProblem(String problem) { }
        });
        // With the one prompt failing, processPrompts is expected to return 2, and the
        // CMException's code is expected at index 0 of the validation results.
        assertEquals(2, processor.processPrompts());
        assertEquals(CMErrors.GENERIC, processor.getValidationResults()[0].getErrorCode());
    }
}
