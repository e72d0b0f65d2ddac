/*
 * Holds one package-private class whose body is empty, so it carries no state or behaviour.
 */
package com.norbevia.mobile.xml;

class XMLStream$1 { /* SyntheticClass */ }
