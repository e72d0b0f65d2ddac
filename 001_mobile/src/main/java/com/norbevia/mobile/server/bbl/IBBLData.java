/*
 * Declares a byte buffer exposing its bytes, length and sub-buffer search from an offset.
 */
package com.norbevia.mobile.server.bbl;

public interface IBBLData
{
    byte[] asByteArray();

    long length();

    long indexOfData(IBBLData target, long offset);
}
