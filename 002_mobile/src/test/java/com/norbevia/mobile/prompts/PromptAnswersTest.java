/*
 * Checks the prompt-answers XML that several prompt types write, using values that each prompt
 * builds itself through createAcceptableValueFromString. It also checks that the same kind of
 * values pass isAcceptable. Range prompts take a flat array in which each start is followed by its
 * end.
 */
package com.norbevia.mobile.prompts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The answers that the device client and the location prompt filler write for a prompt, from a
 * value that the prompt itself made or accepted.
 */
class PromptAnswersTest
{
    @Test
    void searchAndSelectAnswersOneValueAndKeepsRangePairsAligned() throws Exception
    {
        PSearchAndSelect prompt = new PSearchAndSelect();
        prompt.setName("city");
        String one = prompt.toPromptAnswers(prompt.createAcceptableValueFromString("Toronto"));
        assertTrue(one.contains("<useValue>Toronto</useValue>"), one);

        prompt.setRange(true);
        // The flat array holds the pairs (a,a) and (b,c). The equal pair is expected as a
        // SimplePValue, and the unequal pair as a RangePValue with separate start and end
        // elements.
        String ranges = prompt.toPromptAnswers(new String[] { "a", "a", "b", "c" });
        assertTrue(ranges.contains("<item><SimplePValue><inclusive>true</inclusive><useValue>a</useValue></SimplePValue></item>"
                + "<item><RangePValue><inclusive>true</inclusive><start><inclusive>true</inclusive><useValue>b</useValue></start>"
                + "<end><inclusive>true</inclusive><useValue>c</useValue></end></RangePValue></item></values>"), ranges);
    }

    @Test
    void listBoxAnswersAValueOutsideItsOptions() throws Exception
    {
        PListBox prompt = new PListBox();
        prompt.setName("region");
        prompt.addOption("N", "North");
        // An empty string is expected to give a useValue element that carries a namespace
        // declaration rather than plain text.
        String empty = prompt.toPromptAnswers(prompt.createAcceptableValueFromString(""));
        assertTrue(empty.contains("<SimplePValue><inclusive>true</inclusive><useValue xmlns:xsi"), empty);
        // "West" is not one of the added options, yet it is still written as the answer.
        String west = prompt.toPromptAnswers(prompt.createAcceptableValueFromString("West"));
        assertTrue(west.contains("<useValue>West</useValue>"), west);
    }

    @Test
    void dateRangeWithAnOpenEndIsClosed() throws Exception
    {
        PDateTimeBox prompt = new PDateTimeBox(PDateTimeBox.DATE);
        prompt.setName("from");
        prompt.setRange(true);
        Date start = (Date) prompt.createAcceptableValueFromString("2024-03-01");
        // The end of the pair is null, so the expected range ends right after its start element
        // and has no end element.
        String open = prompt.toPromptAnswers(new Date[] { start, null });
        assertTrue(open.contains("</useValue></start></RangePValue></item></values>"), open);
    }

    @Test
    void dateRangeAcceptsAnOpenEnd() throws Exception
    {
        PDateTimeBox prompt = new PDateTimeBox(PDateTimeBox.DATE);
        prompt.setName("from");
        prompt.setRange(true);
        // The first and last dates bound the accepted range, and the start of 2024-03-01 lies
        // between them.
        prompt.setFirstDate((Date) prompt.createAcceptableValueFromString("2024-01-01"));
        prompt.setLastDate((Date) prompt.createAcceptableValueFromString("2024-12-31"));
        assertTrue(prompt.isAcceptable(new Date[] { (Date) prompt.createAcceptableValueFromString("2024-03-01"), null }));
    }

    @Test
    void treeAcceptsTheValueItMakes() throws Exception
    {
        PTree prompt = new PTree();
        prompt.setName("region");
        // The tree is marked required, and the value it builds from "North" must still pass its
        // own check.
        prompt.setRequired(true);
        assertTrue(prompt.isAcceptable(prompt.createAcceptableValueFromString("North")));
    }
}
