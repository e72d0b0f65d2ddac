/*
 * Turns a 200 text/html page into the next request to send, or into an exception. handle parses
 * the page and then tries its cases in order. A refresh URL becomes a GET. A page with editable
 * fields is treated as a login form: it is filled from credentials cached under a signature of its
 * field names, or from the prompter, and posted back. A page carrying an error code is retried,
 * logged off or turned into a CMException, and a form with only hidden fields is resubmitted to
 * its action. Any other page is matched against known failure texts, and the paths that call
 * logoff use the controller given to setController.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.client.Controller;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMExceptionMissingCredentials;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.html.HTFormElement;
import com.norbevia.mobile.html.HTFormHandler;
import com.norbevia.mobile.tagsoup.Parser;
import com.norbevia.mobile.task.CancellationException;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.SAXException;

public class HtmlResponseHandler implements IRecoverableResponseHandler {


    /**
     * With a null prompter, missing credential fields raise CMExceptionMissingCredentials instead
     * of prompting the user.
     */
    public HtmlResponseHandler(VMOptions options, ICredentialPrompter credentialPrompter) {
        this.options = options;
        this.credentialPrompter = credentialPrompter;
    }


    /**
     * Optional for the sync-starting notification, but the error-code and failure-page paths call
     * logoff on it without a null check.
     */
    public void setController(Controller controller) {
        this.controller = controller;
    }


    /**
     * The content type is compared in lower case, so "Text/HTML; charset=UTF-8" is accepted, while
     * any status other than 200 is not.
     */
    public boolean canHandle(IServerResponse response) throws CMException {
        if (response.getResponseCode() == 200 &&
                response.getContentType().toLowerCase().startsWith("text/html"))
            return true;
        return false;
    }


    /**
     * originalRequest is the base for retries that keep headers and body, and request is the one
     * that produced this response. Null is returned only for an xts.run refresh after a request
     * that already carried CAMUsername and CAMPassword.
     */
    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
        HTFormHandler htmlFormHandler = new HTFormHandler();
        IXMLParser htmlParser = new Parser();
        // SAX and IO failures both end as CMException 1106, the same code used for an unrecognised
        // page at the end.
        try {
            htmlFormHandler.doParse(htmlParser, response.getInputStream());
        } catch (SAXException ex) {
            VM.log(CLASS, 3, ex);
            throw new CMException(1106, ex);
        } catch (IOException ex) {
            VM.log(CLASS, 3, ex);
            throw new CMException(1106, ex);
        }

        String refreshUrl = htmlFormHandler.getRefreshUrl();
        if (refreshUrl != null) {
            IServerRequest newRequest;
            // For an xts.run refresh only the part before '?' is kept, so the refresh query is not
            // merged and the arguments come from originalRequest's body.
            if (refreshUrl.indexOf("b_action=xts.run") > -1) {
                // Both CAM arguments being present means credentials were already sent, so no
                // retry is built.
                if (request.getArgument("CAMUsername") != null && request.getArgument("CAMPassword") != null)
                    return null;

                int pos = refreshUrl.indexOf('?');
                URI newUri = options.effectiveServerUrlFollowRedirect(refreshUrl.substring(0, pos));
                newRequest = originalRequest.copy(newUri, IServerRequest.COPY_HEADERS_AND_BODY);
            } else {
                // copy moves this URL's query into the new request's arguments, on top of the
                // copied body.
                URI newUri = options.effectiveServerUrlFollowRedirect(refreshUrl);
                newRequest = originalRequest.copy(newUri, IServerRequest.COPY_HEADERS_AND_BODY);
            }
            // Forced to GET whatever method originalRequest used.
            newRequest.setRequestMethod(IServerRequestFactory.REQUEST_TYPE_GET);

            // hasSession is true once a Cookie header with mob_session and a cam_passport has been
            // set on the request.
            if (newRequest.hasSession())
                newRequest.removeArgument("h_CAM_action");
            return newRequest;
        }

        if (htmlFormHandler.hasUpdatableElements()) {
            HTFormElement[] formElements = htmlFormHandler.getFormElements();
            Vector missingCredentials = null;

            // Build vector for missing credentials unless there is a prompter - no need to check for credentials in that case

            if (credentialPrompter == null)
                missingCredentials = new Vector();

            // Populate the form with known values
            // If we can find the previous credentials for this page then re-use them
            String signature = generateSignature(formElements);
            // Forms whose type 1, 2 and 4 fields have the same names in the same order share one
            // signature and so one cached set of values.
            Hashtable credentials = options.getCredentials(signature, true);
            for (int idx = 0; idx < formElements.length; idx++) {
                boolean missing = false;
                String value = (credentials == null) ? null : (String)(credentials.get(formElements[idx].getName()));
                // Types 1 and 2 take the cached string directly, and any other type except 4 is
                // never marked missing here.
                switch (formElements[idx].getType()) {
                    case 1:
                    case 2:
                        if (value != null)
                            formElements[idx].setValue(value);
                        else
                            missing = true;
                        break;

                    case 4:
                        HTFormElement.DisplayValuePair[] displayValuePairs = formElements[idx].getDisplayValues();
                        // A cached value that is null or empty counts as missing. A value matching
                        // no pair leaves the selection unchanged and is not marked missing.
                        if (value != null && value.length() != 0) {
                            for (int j = 0; j < displayValuePairs.length; j++)
                                if (displayValuePairs[j].value.equals(value)) {
                                    formElements[idx].setSelectedDisplayValue(j);
                                    break;
                                }
                        }
                        else
                            missing = true;
                        break;
                }
                // missingCredentials exists only without a prompter, so with a prompter the gaps
                // are left for it to fill.
                if (missing && missingCredentials != null)
                    missingCredentials.addElement(formElements[idx]);
            }

            // If there are any required fields that are missing, we have to bomb out of this procedure.

            if (missingCredentials != null && !missingCredentials.isEmpty()) {
                // The exception lists the missing fields in form order.
                HTFormElement[] missingCredentialsA = new HTFormElement[missingCredentials.size()];
                missingCredentials.copyInto(missingCredentialsA);
                CMExceptionMissingCredentials e = new CMExceptionMissingCredentials(missingCredentialsA);
                VM.log(CLASS, 0, e.toString());
                throw e;
            } else {
                if (credentials == null) {
                    // An empty table is needed because the prompter and buildResponseUrlForForm
                    // both use it below.
                    credentials = new Hashtable();
                    VM.log(CLASS, 0, "no cached credentials for signature '" + signature + "'");
                } else
                    VM.log(CLASS, 0, "retrieved cached credentials for signature '" + signature + "'");


                // Ask pass through prompter for credentials

                int result = 0;
                // Without a prompter result stays 0, which submits the cached values. A cancel
                // requested before prompting throws here.
                if(credentialPrompter != null) {
                    taskMonitor.throwIfCancelled();
                    // The last argument is 1 when the request's CAM cookie reports that anonymous
                    // access is configured.
                    result = credentialPrompter.promptCredentials(htmlFormHandler.getPageTitle(), htmlFormHandler.getFormElements(), request.isAnonymousEnabled() ? 1 : 0);
                    VM.log(CLASS, 0, "finished prompting for credentials");
                }

                // 1 cancels, 0 submits and 2 switches to anonymous. Any other value leaves this
                // switch and falls through to the page-text checks near the end.
                switch (result) {
                    case 1: {
                        // Cancelled
                        if (htmlFormHandler.isOfflineLogin()){
                           // On an offline login, cancelling also clears the cam_passport cookie.
                           options.setCookie("cam_passport", null);
                        }
                        VM.log(CLASS, 1, "HtmlResponseHandler.handle: throwing CancellationException");
                        throw new CancellationException();
                    }

                    case 0: {

                        if(controller != null)
                            controller.triggerSyncStartingNotification();

                        // The table is rebuilt from what the prompter put into the elements.
                        // Without a prompter the cached table is used as it was loaded.
                        if (credentialPrompter != null) {

                            // Copy retrieved credentials into the hashtable that we cache locally

                            credentials.clear();
                            // Null text values are stored as "". A type 4 field is stored only
                            // when its selected index lies inside its pairs, so a selection of -1
                            // leaves it out and buildResponseUrlForForm then reports it missing.
                            for (int idx = 0; idx < formElements.length; idx++) {
                                switch (formElements[idx].getType()) {
                                    case 1:
                                    case 2: {
                                        String value = formElements[idx].getValue();
                                        credentials.put(formElements[idx].getName(), (value == null ? "" : value));
                                        break;
                                    }

                                    case 4: {
                                        int sel = formElements[idx].getSelectedDisplayValue();
                                        HTFormElement.DisplayValuePair[] dvps = formElements[idx].getDisplayValues();
                                        if (sel >= 0 && sel < dvps.length) {
                                            credentials.put(formElements[idx].getName(), dvps[sel].value == null ? "" : dvps[sel].value);
                                        }
                                    }
                                }
                            }

                            // Cache the credentials

                            options.setCredentials(signature, credentials);
                            // Persists the credentials just stored under the signature.
                            options.save();
                        }

                        // Build the form response URL

                        IServerRequest newRequest = originalRequest.copy(request.getUri(), IServerRequest.COPY_HEADERS_AND_BODY);
                        // Every named element becomes a URL-encoded argument, and the return value
                        // lists the fields still without a value.
                        HTFormElement[] missingFields = buildResponseUrlForForm(htmlFormHandler.getFormElements(), credentials, newRequest);
                        if(missingFields != null && missingFields.length > 0) {
                            CMExceptionMissingCredentials emc = new CMExceptionMissingCredentials(missingFields);
                            VM.log(CLASS, 3, emc.toString());
                            throw emc;
                        }
                        // The form is posted, while refresh and redirect retries use GET.
                        newRequest.setRequestMethod(IServerRequestFactory.REQUEST_TYPE_POST);
                        VM.log(CLASS, 0, "processed form; supplied credentials");
                        if (htmlFormHandler.isOfflineLogin()){
                            newRequest.removeArgument("h_CAM_action");
                        }
                        return newRequest;
                    }

                    // The request method is left as copied from originalRequest, and no cached
                    // credentials are touched.
                    case 2: {
                        // Use anonymous
                        IServerRequest newRequest = originalRequest.copy(request.getUri(), IServerRequest.COPY_HEADERS_AND_BODY);

                        // Remove the CAM action

                        newRequest.removeArgument("h_CAM_action");

                        // Delete the CRN cookie

                        options.setCookie("CRN", null);

                        VM.log(CLASS, 0, "processed form; wants anonymous");
                        return newRequest;
                    }
                }
            }
        } else {

            // Process server errors that might have been returned

            String errorCode;
            // Error codes are checked only when the page has no updatable form elements.
            if ((errorCode = htmlFormHandler.getErrorCode()) != null && errorCode.length() > 0) {

                // These five codes get the same treatment, a copy of the same request without
                // h_CAM_action, although the log line names only the first.
                if (errorCode.equals("CAM-AAA-0135") ||
                    errorCode.equals("AAA-AUT-0013") ||
                    errorCode.equals("AAA-AUT-0011") ||
                    errorCode.equals("CAM-AAA-0179") ||
                    errorCode.equals("CAM-AAA-0136")) {

                    VM.log(CLASS, 0, "CAM-AAA-0135 logged into all available namespaces");
                    IServerRequest newRequest = request.copy();

                    // Remove the CAM action after login/logoff
                    newRequest.removeArgument("h_CAM_action");
                    VM.log(CLASS, 0, "logged into all namespaces; not forcing logon");

                    return newRequest;
                } else if (errorCode.equals("DPR-ERR-2022")) {
                    // The Mobile Service is misconfigured or missing
                    String message = "Received DPR-ERR-2022 from server which indicates that the Mobile Service is misconfigured or missing.";
                    VM.log(CLASS, 3, message);
                    throw new CMException(1145);
                } else if (errorCode.equals("DPR-ERR-2058")) {
                    // The dispatcher hasn't finished initializing
                    String message = "Received DPR-ERR-2058 from server which indicates that the dispatcher hasn't finished initializing.";
                    VM.log(CLASS, 3, message);
                    throw new CMException(1151);
                } else if (errorCode.equals("DPR-ERR-2014")) {
                    // The dispatcher was not aware of any running instance of the mobile service.
                    String message = "Received DPR-ERR-2014 from server which indicates that the dispatcher can't find an instance of the Mobile service to load-balance the request to.";
                    VM.log(CLASS, 3, message);
                    throw new CMException(1167);
                } else if (errorCode.equals("CAM-AAA-0203")) {
                    // logoff and login again...
                    String message = "Received CAM-AAA-0203 from the server, which indicates a security problem. You will need to log in again.";
                    VM.log(CLASS, 3, message);
                    // The user is logged off first, then the same request is retried unchanged
                    // with its headers and arguments.
                    controller.logoff();
                    IServerRequest newRequest = request.copy();
                    return newRequest;
                } else {
                    String message = "Received error " + errorCode + " from server; page text is '" + htmlFormHandler.getPageText() + "'";
                    VM.log(CLASS, 3, message);
                    // Any other code becomes CMException 1152, carrying the code and the page
                    // text.
                    throw new CMException(1152, new String[] { errorCode }, htmlFormHandler.getPageText());
                }
            } else {
                // With no error code, a form action whose named type 3 fields exist is resubmitted
                // with those fields only.
                if (htmlFormHandler.getFormAction() != null && htmlFormHandler.getFormAction().length() > 0) {

                    // Resubmit the form's hidden fields to the form action

                    HTFormElement elts[] = htmlFormHandler.getFormElements();
                    URI uri = options.effectiveServerUrlFollowRedirect(htmlFormHandler.getFormAction());
                    // Headers are copied but not the body, and the action's query stays in the URI
                    // because of DO_NOT_MOVE_QUERY_INTO_BODY.
                    IServerRequest newRequest = request.copy(uri, IServerRequest.COPY_HEADERS | IServerRequest.DO_NOT_MOVE_QUERY_INTO_BODY);
                    boolean containsHiddenFields = false;
                    for (int i = 0; i < elts.length; i++) {
                        switch (elts[i].getType()) {
                            // Elements of any other type, and type 3 elements with no name, are
                            // skipped, and a null value is sent as "".
                            case 3: {
                                if (elts[i].getName() != null) {
                                    newRequest.setArgument(elts[i].getName(), elts[i].getValue() != null ? elts[i].getValue() : "");
                                    containsHiddenFields = true;
                                }
                            }
                        }
                    }

                    // With no named hidden field, control drops to the page-text checks below.
                    if (containsHiddenFields)
                        return newRequest;

                }
            }
        }

        // The last checks before giving up work by searching the page text for known failure
        // phrases.
        String pageText = htmlFormHandler.getPageText();
        if (pageText.indexOf("Your credentials are not valid for") >= 0) {
            String message = "Received Siteminder login failure page";
            VM.log(CLASS, 1, message);
            controller.logoff();
            // After logoff the request restarts from the effective server URI, keeping
            // originalRequest's headers and body.
            IServerRequest newRequest = originalRequest.copy(options.getEffectiveServerUri(), IServerRequest.COPY_HEADERS_AND_BODY);
            newRequest.setRequestMethod(IServerRequestFactory.REQUEST_TYPE_GET);
            return newRequest;
        }
        else if (pageText.indexOf("The IBM Norbevia gateway is unable to connect to the IBM Norbevia BI server") >= 0) {
            String message = "Server isn't running";
            VM.log(CLASS, 1, message);
            throw new CMException(1159);
        }

        VM.log(CLASS, 3, "no error code: " + pageText);
        // The page text goes into the exception so the unrecognised page can be shown.
        throw new CMException(1106, pageText);
    }


    /**
     * Sets each named element on request as a URL-encoded argument, filling types 1, 2 and 4 from
     * credentials. It returns the type 1, 2 and 4 elements that have no cached value, or null when
     * there are none, so callers check for null and for length.
     */
    private static HTFormElement[] buildResponseUrlForForm(HTFormElement[] formElements, Hashtable credentials, IServerRequest request) throws CMException {
        Vector missingFields = null;

        for (int i = 0; i < formElements.length; i++) {
            HTFormElement formElement = formElements[i];
            // Nameless elements are neither sent nor reported missing.
            if (formElement.getName() == null) {
                VM.log(CLASS, 2, "ignoring form element with null name");
                continue;
            }

            String value = null;
            if (credentials != null)
                value = (String)credentials.get(formElement.getName());
            switch (formElement.getType()) {
                case 1:
                case 2:
                    if (value == null) {
                        if (missingFields == null)
                            missingFields = new Vector();
                        missingFields.addElement(formElement);
                    } else {
                        formElement.setValue(value);
                    }
                    // A missing field is still sent with whatever value the element already holds.
                    request.setArgument(formElement.getName(), CMUrlHelper.encodeUrl(formElement.getValue()));
                    break;

                case 3:
                    request.setArgument(formElement.getName(), CMUrlHelper.encodeUrl(formElement.getValue()));
                    break;

                case 4:
                    // The cached string may match either a pair's display text or its value. On
                    // the first match it becomes the element's value as it is.
                    if (value != null) {
                        for (int j = 0; j < formElement.getDisplayValues().length; j++)
                            if (value.equals(formElement.getDisplayValues()[j].display) || value.equals(formElement.getDisplayValues()[j].value)) {
                                formElement.setValue(value);
                                break;
                            }
                    } else {
                        if (missingFields == null)
                            missingFields = new Vector();
                        missingFields.addElement(formElement);
                    }
                    request.setArgument(formElement.getName(), CMUrlHelper.encodeUrl(formElement.getValue()));
                    break;
            }
        }

        // Null rather than an empty array when every field had a value.
        if (missingFields == null)
            return null;

        HTFormElement ret[] = new HTFormElement[missingFields.size()];
        missingFields.copyInto(ret);
        return ret;
    }


    /**
     * Example: elements named "User" (type 1), "Pass" (type 2) and "h" (type 3) give
     * "(user)(pass)". Order counts, case does not, and a null name appends "null".
     */
    static String generateSignature(HTFormElement[] elements) {

        // Build a lower-case signature string from the names of the form's text, password and select elements

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.length; i++) {
            switch (elements[i].getType()) {
                case 1:
                case 2:
                case 4: {
                    sb.append('(');
                    sb.append(elements[i].getName());
                    sb.append(')');
                    break;
                }
            }
        }

        return sb.toString().toLowerCase();
    }


    /**
     * Null means no prompting, so missing fields raise an exception.
     */
    private final ICredentialPrompter credentialPrompter;
    private final VMOptions options;
    /**
     * Not final, since it is set after construction through setController.
     */
    private Controller controller;

    private static final Class CLASS = HtmlResponseHandler.class;

}
