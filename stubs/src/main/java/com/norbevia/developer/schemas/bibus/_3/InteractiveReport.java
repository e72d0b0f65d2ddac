// Stand-in for the BI bus SDK bean InteractiveReport: the interactive report content store object.
package com.norbevia.developer.schemas.bibus._3;

public class InteractiveReport extends AuthoredReport {
    public InteractiveReport() { }
}
