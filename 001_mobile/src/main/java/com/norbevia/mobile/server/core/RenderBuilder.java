/*
 * Fills a Groovy template file with details of a failed report render and returns the resulting
 * text, either VM assembler commands or HTML. The two public entry points pick a summary or a
 * detailed template under the configuration directory, turn the exception into message text and
 * hand off to buildErrorRender. That method escapes every value for the target format, looks up
 * localised warning and details strings and binds them with the render metadata. The icon and
 * web-root values come from the gateway URL once, in the constructor, and are reused by every
 * render.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlHelper2;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.mobile.standardedition.ViewerErrorSimplifier;
import com.norbevia.mobile.xml.XMLHelper;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RenderBuilder {

    private static final Class CLASS = RenderBuilder.class;
    /**
     * Template file names are appended to the caller's configuration directory; the viewer_html
     * format uses the .html variants and every other format the .vm ones.
     */
    private static final String MOB_ERROR_TEMPLATE_PATH_VM = "/mob_error.vm.template";
    private static final String MOB_ERROR_TEMPLATE_PATH_HTML = "/mob_error.html.template";
    private static final String MOB_ERROR_DETAILS_TEMPLATE_PATH_VM = "/mob_error_details.vm.template";
    private static final String MOB_ERROR_DETAILS_TEMPLATE_PATH_HTML = "/mob_error_details.html.template";
    /**
     * Relative path appended to the gateway URL to form iconURI.
     */
    private static final String ICON_LOCATION = "/../../m/images/error.png";
    private final IC8Configuration c8Configuration;
    /**
     * Icon address bound as ERROR_ICON_URI; with no configuration it is just ICON_LOCATION.
     */
    String iconURI;
    /**
     * Web root derived from the gateway URL and bound as META_WEBCONTENT; empty when no
     * configuration is given.
     */
    String webContent;

    public RenderBuilder(IC8Configuration c8Configuration) {
        this.c8Configuration = c8Configuration;
        // A null configuration is allowed and leaves the icon as the bare relative path.
        this.iconURI = (c8Configuration == null ? "" : this.c8Configuration.getC8GatewayUrl()) + ICON_LOCATION;
        webContent = (c8Configuration == null ? "" : CMUrlHelper2.getWebRoot(this.c8Configuration.getC8GatewayUrl()));
    }

/**
 * Creates the Error Report from another Report Using the Configured TemplateFiles.
 * In case from error report is requested the message will be simplified
 */
    public String buildSimpleErrorRender(String cfgDirectory, String outputFormat, int renderID, String label, String gateway, String sourcePath, String cmPath, String storeID, int sourceCode, int pageCount, Exception ex, Locale locale)
            throws CMException {
        String templatePath;
        // Only the exact string viewer_html selects the HTML template; any other value, including
        // null, falls through to the VM template.
        if ("viewer_html".equals(outputFormat)) {
            templatePath = cfgDirectory + MOB_ERROR_TEMPLATE_PATH_HTML;
        } else {
            templatePath = cfgDirectory + MOB_ERROR_TEMPLATE_PATH_VM;
        }
        StringBuffer text = new StringBuffer();
        StringWriter sw = new StringWriter();
        if ("viewer_html".equals(outputFormat)) {
            // For the HTML viewer the raw exception message is reduced to a short form by
            // ViewerErrorSimplifier; other formats get the unmodified message.
            ViewerErrorSimplifier errorSimplifier = new ViewerErrorSimplifier(ex.getMessage());
            sw.write(errorSimplifier.getShortMessage());
        } else {
            sw.write(ex.getMessage());
        }
        text.append(sw.toString());
        
        // The message text is passed as the error body; escaping for the target format happens
        // inside buildErrorRender.
        return buildErrorRender(templatePath, outputFormat, renderID, label, gateway, sourcePath, cmPath, storeID, sourceCode, pageCount, text.toString(),locale);
    }

    
/**
 * Creates the Error Report from another Report Using the Configured TemplateFiles
 * In case from error report is requested the message will be simplified
 */
    public String buildDetailErrorRender(String cfgDirectory, String outputFormat, int renderID, String label, String gateway, String sourcePath, String cmPath, String storeID, int sourceCode, int pageCount, Exception ex, Locale locale)
            throws CMException {
        String templatePath;
        if ("viewer_html".equals(outputFormat)) {
            templatePath = cfgDirectory + MOB_ERROR_DETAILS_TEMPLATE_PATH_HTML;
        } else {
            templatePath = cfgDirectory + MOB_ERROR_DETAILS_TEMPLATE_PATH_VM;
        }
        StringBuffer text = new StringBuffer();
        StringWriter sw = new StringWriter();
        // Same split as the simple variant, but the HTML viewer gets the simplifier's detailed
        // message.
        if ("viewer_html".equals(outputFormat)) {
            ViewerErrorSimplifier errorSimplifier = new ViewerErrorSimplifier(ex.getMessage());
            sw.write(errorSimplifier.getDetailedMessage());
        } else {
            // Non-HTML formats embed the whole stack trace, captured into the StringWriter, as the
            // error body.
            ex.printStackTrace(new PrintWriter(sw));
        }
        text.append(sw.toString());

        return buildErrorRender(templatePath, outputFormat, renderID, label, gateway, sourcePath, cmPath, storeID, sourceCode, pageCount, text.toString(),locale);
    }
    
/**
 * builds the parameters for the Error Report
 */
    public String buildErrorRender(String templatePath, String outputFormat, int renderID, String label, String gateway, String sourcePath, String cmPath, String storeID, int sourceCode, int pageCount, String text,Locale locale)
            throws CMException {
        // A new engine and template are built from the file on every call, so a change to a
        // template file takes effect on the next render.
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        Template template;

        try {
            template = engine.createTemplate(new FileReader(templatePath));
        } catch (IOException ioe) {
            // Any read failure, such as a missing template file, becomes a CMException with code
            // 1111, and the IOException is not attached.
            throw new CMException(1111, "error template file does not exist or could not be read"); //$NON-NLS-1$
        }

        // The timestamp is taken when the error page is built.
        String date = CMStringHelper2.formatDateTime(Calendar.getInstance());
        String contentLocale;
        String metaTitle;
        String metaPath;
        String reportLabel;
        String reportPath;
        String warning;
        String details;

        // The content locale starts from the locale's language code; a null locale falls back to
        // English.
        if (locale != null) {
            contentLocale = locale.getLanguage();
            if (!locale.getCountry().isEmpty()) {
                contentLocale.concat("_").concat(locale.getCountry());
            }
        } else {
            contentLocale = "en";
        }

        // Only the exact value vm gets VM escaping; every other format, including viewer_html, is
        // XML-encoded.
        if ("vm".equals(outputFormat)) {
            // Metadata values become quoted string literals while the visible label, path and
            // message become Text commands, so the label appears in two forms in the binding.
            metaTitle = CMStringHelper.quoteStringLiteral(label);
            date = CMStringHelper.quoteStringLiteral(date);
            gateway = CMStringHelper.quoteStringLiteral(gateway);
            cmPath = CMStringHelper.quoteStringLiteral(cmPath);
            metaPath = CMStringHelper.quoteStringLiteral(sourcePath);
            storeID = CMStringHelper.quoteStringLiteral(storeID);

            reportLabel = buildTextCommands(label);
            reportPath = buildTextCommands(sourcePath);

            // The message body uses NextLine commands so each source line shows on its own line,
            // unlike the label and path.
            text = buildLinedCommands(text);

            // An empty language code looks up the resource with the JVM default locale; for
            // example Locale("de") gives "de" and a direct lookup, while an empty language gives
            // "" and Locale.getDefault().
            warning = buildTextCommands(SERes.singleton.getString(CMIDs.ERROR_WARNING, contentLocale.isEmpty() ? Locale.getDefault() : new Locale(contentLocale)));
            details = buildTextCommands(SERes.singleton.getString(CMIDs.ERROR_DETAILS, contentLocale.isEmpty() ? Locale.getDefault() : new Locale(contentLocale)));

        } else {
            // For HTML every value is XML-encoded, so the label and sourcePath are bound the same
            // way under both the META and REPORT keys.
            metaTitle = XMLHelper.encodeXml(label);
            date = XMLHelper.encodeXml(date);
            gateway = XMLHelper.encodeXml(gateway);
            cmPath = XMLHelper.encodeXml(cmPath);
            metaPath = XMLHelper.encodeXml(sourcePath);
            storeID = XMLHelper.encodeXml(storeID);

            reportLabel = XMLHelper.encodeXml(label);
            reportPath = XMLHelper.encodeXml(sourcePath);
            text = XMLHelper.encodeXml(text);

            // The localised strings are not XML-encoded; only their newlines are turned into line
            // breaks.
            warning = buildHtmlCommands(SERes.singleton.getString(CMIDs.ERROR_WARNING, contentLocale.isEmpty() ? Locale.getDefault() : new Locale(contentLocale)));
            details = buildHtmlCommands(SERes.singleton.getString(CMIDs.ERROR_DETAILS, contentLocale.isEmpty() ? Locale.getDefault() : new Locale(contentLocale)));
        }

        // Keys must match the placeholders in the template files; numeric values are bound as
        // Integer, while META_STATUS is bound as a string.
        Map binding = new HashMap(1);
        binding.put("META_VERSION", "0");
        binding.put("META_TITLE", metaTitle);
        binding.put("META_TIMESTAMP", date);
        binding.put("META_GATEWAY", gateway);
        binding.put("META_WEBCONTENT", webContent);
        binding.put("META_CMPATH", cmPath);
        binding.put("META_SOURCEPATH", metaPath);
        binding.put("META_STOREID", storeID);
        binding.put("META_SOURCECODE", Integer.valueOf(sourceCode));
        binding.put("META_PAGECOUNT", Integer.valueOf(pageCount));
        // META_PAGE is pageCount minus one, so pageCount 3 gives 2 and pageCount 0 gives -1.
        binding.put("META_PAGE", Integer.valueOf(pageCount - 1));
        binding.put("META_RENDERID", Integer.valueOf(renderID));
        // Status is always RenderState's ERROR code, as a string.
        binding.put("META_STATUS", Integer.toString(RenderState.ERROR.getCode()));

        binding.put("REPORT_LABEL", reportLabel);
        binding.put("REPORT_PATH", reportPath);
        binding.put("REPORT_ERROR_TEXT", text);

        binding.put("ERROR_WARNING", warning);
        binding.put("ERROR_DETAILS", details);
        binding.put("ERROR_ICON_URI", iconURI); 

        // Evaluating the template against the binding yields the text returned to the caller.
        return template.make(binding).toString();
    }

    /**
     * Prepares the localised strings for HTML: null becomes empty, surrounding whitespace is
     * trimmed, tabs and carriage returns are dropped and each newline becomes a br tag. For
     * example "Warning\r\n\tsee log" yields "Warning<br />see log". Every other character, angle
     * brackets included, is copied unchanged.
     */
    String buildHtmlCommands(String in) {
        if (in == null) {
            in = "";
        }
        in = in.trim();

        StringBuffer out = new StringBuffer(in.length());

        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            switch (ch) {
                case '\t':
                case '\r':
                    break;
                case '\n':
                    out.append("<br />");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }

        return out.toString();
    }

    /**
     * Wraps text in VM Text commands, starting a new tab-indented Text line at each newline; tabs
     * become four spaces, carriage returns are dropped and quotes and backslashes get a backslash
     * before them, as the VM assembler reads string literals.
     */
    String buildTextCommands(String in) {
        if (in == null) {
            in = "";
        }
        in = in.trim();

        StringBuffer out = new StringBuffer(in.length());
        // The output always opens a Text literal, so empty input still yields Text "".
        out.append("Text \"");

        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            switch (ch) {
                case '\r':
                    break;
                case '\t':
                    out.append("    ");
                    break;
                case '"':
                case '\\':
                    out.append('\\');
                    out.append(ch);
                    break;
                case '\n':
                    // Closing the literal and opening a tab-indented one splits a multi-line value
                    // into several Text commands; for example "a\nb" becomes Text "a", a newline,
                    // then a tab and Text "b".
                    out.append("\"\n");
                    out.append("\tText \"");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }

        // Closes the last open literal; because of the earlier trim, a trailing newline never
        // leaves an empty last command.
        out.append("\"");

        return out.toString();
    }

    //todo handle more newline separators
    String buildLinedCommands(String in) {
        // Escapes the same way as buildTextCommands but adds a NextLine command after every line,
        // including the last. For example "x\ny" gives Text "x", NextLine, Text "y", NextLine,
        // with each later command on its own tab-indented line; null becomes empty and yields Text
        // "" followed by NextLine.
        if (in == null) {
            in = ""; //$NON-NLS-1$
        }
        in = in.trim();

        StringBuffer out = new StringBuffer(in.length());
        out.append("Text \"");

        for (int i = 0; i < in.length(); i++) {
            char ch = in.charAt(i);
            switch (ch) {
                case '\r':
                    break;
                case '\t':
                    out.append("    ");
                    break;
                case '"':
                case '\\':
                    out.append('\\');
                    out.append(ch);
                    break;
                case '\n':
                    out.append("\"\n");
                    // NextLine between the closed and the reopened literal starts a new output
                    // line at each source newline.
                    out.append("\tNextLine\n");
                    out.append("\tText \"");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }

        // The final NextLine ends the last line, so commands that follow start on a fresh line.
        out.append("\"\n");
        out.append("\tNextLine");

        return out.toString();
    }
}
