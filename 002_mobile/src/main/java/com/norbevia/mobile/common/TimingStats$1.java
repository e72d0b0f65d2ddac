/*
 * Declares an empty package-private class whose only member is the implicit constructor.
 */
package com.norbevia.mobile.common;

class TimingStats$1
{
}
