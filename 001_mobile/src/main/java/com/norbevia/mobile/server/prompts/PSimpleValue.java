/*
 * Prompt subtype for values built by JSONParser; its main work is toPromptAnswers, which turns
 * such a value into prompt-answer markup. The other overrides return fixed results: no value is
 * created from a string, isAcceptable is always false, the tag is "SimplePValue" and type is 7.
 * toPromptAnswers casts the value according to isRange and isMultiSelect, so those flags must
 * match the value's shape or a ClassCastException follows. Range ends are put in ascending order
 * and empty answers are dropped. The result opens with createPromptValues(allEmpty) and closes
 * with </promptValues>.
 */
package com.norbevia.mobile.server.prompts;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.prompts.Prompt;

public class PSimpleValue extends Prompt {

    @Override
    public Object createAcceptableValueFromString(final String s) {
        return null;
    }

    @Override
    public String getTag() {
        return "SimplePValue";
    }

    @Override
    public boolean isAcceptable(final Object value) throws CMException {
        return false;
    }

    /**
     * Builds the body first and inserts the opening from createPromptValues at the front last,
     * because allEmpty, which that call takes, is only known after every value has been checked. A
     * missing value on an optional prompt yields that opening followed by
     * "<values></values></promptValues>".
     */
    @Override
    public final String toPromptAnswers(final Object value) {
        final StringBuffer buff = new StringBuffer();

        buff.append("<values>");

        // Starts true and turns false once any use value is non-empty; it decides both whether
        // items are kept and what createPromptValues receives.
        boolean allEmpty = true;

        if (isNull(value)) {
            if (isRequired()) {
                // a required prompt without a value gets no answer
                return "";
            }
        } else {
            final StringBuffer tempBuff = new StringBuffer();
            if (isRange()) {
                if (isMultiSelect()) {
                    final PromptValue[][] vv = (PromptValue[][]) value;
                    // Each row is a start/end pair, and a row whose two use values are both empty
                    // produces no item. Use values must be non-null here, which JSONParser's range
                    // branches provide by defaulting them to empty strings.
                    for (int j = 0; j < vv.length; j++) {
                        final PromptValue[] v = vv[j];

                        String startUseValue = v[0].getUseValue();
                        String endUseValue = v[1].getUseValue();
                        String startDisplayValue = v[0].getDisplayValue();
                        String endDisplayValue = v[1].getDisplayValue();

                        if (startUseValue.length() != 0 || endUseValue.length() != 0) {
                            allEmpty = false;

                            // Ends are reordered only when both are present; a one-sided range,
                            // such as start 5 with an empty end, is written as given.
                            if (startUseValue.length() > 0 && endUseValue.length() > 0) {

                                boolean switchValues = false;

                                // Numeric comparison comes first and string order is the fallback.
                                // For example, "10" and "9" swap to 9..10 as numbers, although as
                                // strings "10" already sorts first. "b" and "a" fail to parse and
                                // swap by string order.
                                try {
                                    final double startDouble = Double.parseDouble(startUseValue);
                                    final double endDouble = Double.parseDouble(endUseValue);

                                    if (startDouble > endDouble) {
                                        switchValues = true;
                                    }

                                } catch (final NumberFormatException e) {
                                    if (startUseValue.compareTo(endUseValue) > 0) {
                                        switchValues = true;
                                    }
                                }

                                // Display values move with their use values so that each label
                                // stays with its end.
                                if (switchValues) {
                                    // switch values
                                    final String tmp1 = startUseValue;
                                    final String tmp2 = startDisplayValue;

                                    startUseValue = endUseValue;
                                    startDisplayValue = endDisplayValue;

                                    endUseValue = tmp1;
                                    endDisplayValue = tmp2;
                                }
                            }

                            tempBuff.append("<item>" + Prompt.createPRangeValue(startUseValue, endUseValue, startDisplayValue, endDisplayValue, true) + "</item>");
                        }
                    }
                } else {
                    // Single range: the same checks and reordering as one row of the multi-select
                    // case.
                    final PromptValue[] v = (PromptValue[]) value;
                    String startUseValue = v[0].getUseValue();
                    String endUseValue = v[1].getUseValue();
                    String startDisplayValue = v[0].getDisplayValue();
                    String endDisplayValue = v[1].getDisplayValue();

                    if (startUseValue.length() != 0 || endUseValue.length() != 0) {
                        allEmpty = false;

                        if (startUseValue.length() > 0 && endUseValue.length() > 0) {

                            boolean switchValues = false;

                            try {
                                final double startDouble = Double.parseDouble(startUseValue);
                                final double endDouble = Double.parseDouble(endUseValue);

                                if (startDouble > endDouble) {
                                    switchValues = true;
                                }

                            } catch (final NumberFormatException e) {
                                if (startUseValue.compareTo(endUseValue) > 0) {
                                    switchValues = true;
                                }
                            }

                            if (switchValues) {
                                // switch values
                                final String tmp1 = startUseValue;
                                final String tmp2 = startDisplayValue;

                                startUseValue = endUseValue;
                                startDisplayValue = endDisplayValue;

                                endUseValue = tmp1;
                                endDisplayValue = tmp2;
                            }
                        }

                        tempBuff.append("<item>" + Prompt.createPRangeValue(startUseValue, endUseValue, startDisplayValue, endDisplayValue, true) + "</item>");
                    }
                }
            } else {
                if (isMultiSelect()) {
                    final PromptValue[] v = (PromptValue[]) value;
                    // Every entry is written as an item, empty or not; the whole list is dropped
                    // only if all entries are empty.
                    for (int i = 0; i < v.length; i++) {
                        if (v[i].getUseValue() != null && v[i].getUseValue().length() > 0) {
                            allEmpty = false;
                        }
                        tempBuff.append("<item>" + Prompt.createPSimpleValue(v[i].getUseValue(), v[i].getDisplayValue(), true) + "</item>");
                    }
                } else {
                    // A null use value is allowed here and leaves allEmpty true.
                    final PromptValue v = (PromptValue) value;
                    if (v.getUseValue() != null && v.getUseValue().length() > 0) {
                        allEmpty = false;
                    }

                    tempBuff.append("<item>" + Prompt.createPSimpleValue(v.getUseValue(), v.getDisplayValue(), true) + "</item>");
                }
            }

            if (!allEmpty) {
                // only non-empty answers are written out
                buff.append(tempBuff.toString());
            }
        }

        buff.append("</values>");
        buff.append("</promptValues>");

        buff.insert(0, createPromptValues(allEmpty));

        return buff.toString();
    }

    @Override
    public int type() {
        return 7;
    }
}
