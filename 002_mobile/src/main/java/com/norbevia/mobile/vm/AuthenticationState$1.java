/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.norbevia.mobile.vm;

class AuthenticationState$1 {}
