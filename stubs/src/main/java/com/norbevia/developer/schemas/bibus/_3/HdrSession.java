// Stand-in for the BI bus SDK bean HdrSession: the session part of the bus header.
package com.norbevia.developer.schemas.bibus._3;

public class HdrSession implements java.io.Serializable {
    private CookieVar[] cookieVars;
    private FormFieldVar[] formFieldVars;

    public HdrSession() { }

    public CookieVar[] getCookieVars() { return cookieVars; }
    public void setCookieVars(CookieVar[] cookieVars) { this.cookieVars = cookieVars; }

    public FormFieldVar[] getFormFieldVars() { return formFieldVars; }
    public void setFormFieldVars(FormFieldVar[] formFieldVars) { this.formFieldVars = formFieldVars; }
}
