/*
 * Declares a member-less class, visible only inside this package, with a default constructor.
 */
package com.norbevia.mobile.common;

class WordWrapper$1
{
}
