package com.norbevia.mobile.server.validation;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.VerifyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Checks the form fields and environment variables of a request envelope with an input validator;
 * a rejected request, or a validator that cannot do its work, ends in a CMException.
 */
public class MobileValidator {
    /**
     * Passed to VM.log to tag the entries logged for this class.
     */
    private static final Class<MobileValidator> CLASS = MobileValidator.class;

    private final INorbeviaValidator validator;

    public MobileValidator(INorbeviaValidator validator) {
        this.validator = validator;
    }

    /**
     * Parameters the validator has no rules for are let through.
     */
    public void validate(BIBusEnvelope envelope) throws CMException {
        try {
            // Set before every validation, because without it the validator rejects every
            // parameter it has no rules for. The shown code never resets it, so it stays set on
            // this validator.
            validator.setProperty(INorbeviaValidator.PROP_BOOL_IGNORE_UNKNOWN_PARAMETERS, true);
            validator.validate(new EnvelopeParameters(envelope));
        }
        catch (VerifyException e) {
            // A rejection is logged with its message only. The exception is kept as the cause of
            // the CMException.
            VM.log(CLASS, 2, "request rejected by input validation: " + e.getMessage());
            throw new CMException(1000, "request parameter failed validation: " + e.getMessage(), e);
        }
        catch (ValidatorException e) {
            // Unlike a rejection, a validator failure is logged with the exception itself.
            VM.log(CLASS, 3, "input validation could not be done", e);
            throw new CMException(1000, "input validation could not be done: " + e.getMessage(), e);
        }
    }

    /**
     * The form fields, then the environment variables, of the envelope, by name in request order.
     */
    private static class EnvelopeParameters implements IParameterUpdater {
        /**
         * Names keep the order in which they are first seen. A name that is met again adds its
         * value to the same list, form field values before environment variables.
         */
        private final Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();

        EnvelopeParameters(BIBusEnvelope envelope) {
            for (NameValuePair field : envelope.getFormFieldValues()) {
                add(field.getName(), field.getValue());
            }
            // Items missing a name or value child are skipped, as SCRequest reads them.
            Iterator<?> items = envelope.getEnvironmentVars().elementIterator();
            while (items.hasNext()) {
                Element item = (Element) items.next();
                Element name = item.element("name");
                Element value = item.element("value");
                if (name != null && value != null) {
                    add(name.getText(), value.getText());
                }
            }
        }

        private void add(String name, String value) {
            List<String> values = parameters.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                parameters.put(name, values);
            }
            values.add(value);
        }

        @Override
        public List<String> getParameterNames() {
            // A copy of the key set, so changes to the returned list leave the map alone.
            return new ArrayList<String>(parameters.keySet());
        }

        @Override
        public List<String> getParameterValues(String name) {
            List<String> values = parameters.get(name);
            // An unknown name gets an empty list, not null. A known name returns the stored list
            // itself.
            return values == null ? Collections.<String>emptyList() : values;
        }
    }
}
