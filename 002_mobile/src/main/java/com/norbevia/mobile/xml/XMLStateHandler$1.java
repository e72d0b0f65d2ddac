/*
 * Declares an empty package-private class with no fields, constructors or methods in this package.
 */
package com.norbevia.mobile.xml;

class XMLStateHandler$1 { /* SyntheticClass */ }
