/*
 * Callbacks through which a host supplies a painter with font names, font sizes and cookies.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.vm.IVMPainter;

import java.util.Hashtable;

public interface ISEPainterHost
{
    public String onPainterGetFontName(IVMPainter p, int i);

    public int onPainterGetFontSize(IVMPainter p, int i);
    
    public Hashtable onPainterGetCamCookies(IVMPainter p);

}
