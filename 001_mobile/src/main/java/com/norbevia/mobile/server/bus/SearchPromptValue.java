/*
 * Holds one search-prompt request: the text to find, the prompt control id, the parameter name and
 * three match flags. It is filled from request form fields, or from an XML element that uses
 * either short or long child names. It is then turned into the form field variables and the empty
 * parameter value for the outgoing request.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.developer.schemas.bibus._3.FormFieldVar;
import com.norbevia.developer.schemas.bibus._3.FormatEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.Serializable;

import org.dom4j.Element;

public class SearchPromptValue implements Serializable {
    static final long serialVersionUID = 0L;

    protected String m_promptID; // ID of the control
    protected String m_parameterName; // Name of the parameter/prompt
    protected String m_value;
    /**
     * Defaults when a flag is absent: case-insensitive on, match-all and match-anywhere off. The
     * parse methods pass these same defaults.
     */
    protected boolean m_caseInsensitive = true;
    protected boolean m_matchAll = false;
    protected boolean m_matchAnywhere = false;

    /**
     * Parse the search form fields and create a SearchPromptValue
     *
     * @param request
     * @return the search value, or null if a required field is missing
     * @throws CMException
     */
    public static SearchPromptValue parseFormFields(BIBusEnvelope request) throws CMException {
        SearchPromptValue sval = new SearchPromptValue();
        sval.m_value = request.getFormValue("srchval"); // The string to find

        sval.m_promptID = request.getFormValue("swsID"); // Control name
        sval.m_parameterName = request.getFormValue("pname"); // Parameter

        sval.m_caseInsensitive = Utilities.parseOptionalXMLBoolean(request.getFormValue("nocase"), true);
        sval.m_matchAll = Utilities.parseOptionalXMLBoolean(request.getFormValue("mtchAll"), false);
        sval.m_matchAnywhere = Utilities.parseOptionalXMLBoolean(request.getFormValue("mtchAny"), false);

        // Only the three strings are required; a missing flag never causes a null result.
        if (sval.m_value == null || sval.m_promptID == null || sval.m_parameterName == null) {
            return null;
        }

        return sval;
    }

    /**
     * Reads the same short names as parseFormFields, but from an XML element, and updates this
     * instance instead of returning a new one.
     */
    public void parseSearchXML(Element val) throws CMException {

        m_value = Utilities.getStringParm(val, "srchval", null, false);
        m_promptID = Utilities.getStringParm(val, "swsID", null, false);
        m_parameterName = Utilities.getStringParm(val, "pname", null, false);
        m_caseInsensitive = Utilities.getBooleanParm(val, "nocase", true, true);
        m_matchAll = Utilities.getBooleanParm(val, "mtchAll", false, true);
        m_matchAnywhere = Utilities.getBooleanParm(val, "mtchAny", false, true);
    }

    /**
     * Reads the same fields as parseSearchXML under long names, e.g. 'parameterName' instead of
     * 'pname'.
     */
    public void parseXML(Element val) throws CMException {
        // get forsures
        m_value = Utilities.getStringParm(val, "value", null, false);
        m_promptID = Utilities.getStringParm(val, "id", null, false);
        m_parameterName = Utilities.getStringParm(val, "parameterName", null, false);

        m_caseInsensitive = Utilities.getBooleanParm(val, "caseInsensitive", true, true);
        m_matchAll = Utilities.getBooleanParm(val, "matchAll", false, true);
        m_matchAnywhere = Utilities.getBooleanParm(val, "matchAnywhere", false, true);
    }

    /**
     * Always returns nine variables in a fixed order, with names keyed by the prompt id. For
     * example, id 'p1' and parameter 'Region' give '_sws_p1_searchValue' with the search text,
     * 'p_Region' with an empty value, and '_searchParameter' with 'Region'. The three flags are
     * always sent explicitly as 'true' or 'false'. A null id or parameter name would appear as
     * 'null' inside the names, so a parse method should fill them first.
     */
    public FormFieldVar[] getFormFields() {
        FormFieldVar[] vars = new FormFieldVar[9];
        vars[0] = createVar("_sws_" + m_promptID + "_searchValue", m_value);
        vars[1] = createVar("_sws_" + m_promptID + "_submit", "true");
        vars[2] = createVar("p_" + m_parameterName, "");
        vars[3] = createVar("_searchParameter", m_parameterName);
        vars[4] = createVar("_promptIdBasedNames", "true");
        vars[5] = createVar("_promptControl", "search");

        if (m_caseInsensitive) {
            vars[6] = createVar("_sws_" + m_promptID + "_caseInsensitive", "true");
        } else {
            vars[6] = createVar("_sws_" + m_promptID + "_caseInsensitive", "false");
        }

        if (m_matchAll) {
            vars[7] = createVar("_sws_" + m_promptID + "_matchAll", "true");
        } else {
            vars[7] = createVar("_sws_" + m_promptID + "_matchAll", "false");
        }
        if (m_matchAnywhere) {
            vars[8] = createVar("_sws_" + m_promptID + "_matchAnywhere", "true");
        } else {
            vars[8] = createVar("_sws_" + m_promptID + "_matchAnywhere", "false");
        }
        return vars;
    }

    /**
     * Every variable is marked not_encrypted.
     */
    protected FormFieldVar createVar(String name, String value) {
        FormFieldVar newVar = new FormFieldVar();
        newVar.setName(name);
        newVar.setFormat(FormatEnum.not_encrypted);
        newVar.setValue(value);
        return newVar;
    }

    public ParameterValue getParameterValue() {
        // Carries only the parameter name with an empty item array; the search text travels in the
        // form fields instead.
        ParameterValue pVal = new ParameterValue();
        pVal.setName(m_parameterName);
        pVal.setValue(new ParmValueItem[0]);

        return pVal;
    }
}
