/*
 * Builds the zoom-level picker shared by the page, text and image initial-zoom settings.
 * buildZoomChoiceList makes two fit modes plus percentage steps. Each build*InitialZoomList method
 * reuses a supplied list or builds one, then selects the entry matching the stored zoom.
 */
package com.norbevia.mobile.model.ui;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.vm.VMOptions;

public class ZoomLevelHelper
{
    public static IntChoice[] buildZoomChoiceList( IResourceManager rm )
    {
        final int minimumZoom = 10;
        final int maximumZoom = 300;

        IntChoice[] list = new IntChoice[ 15 ];
        // Negative values mark the fit modes, so they cannot collide with percentages.
        list[ 0 ] = new IntChoice( rm.loadString( CMIDs.OPTIONS_FIT_TO_WIDTH ), -1 );
        list[ 1 ] = new IntChoice( rm.loadString( CMIDs.OPTIONS_FIT_TO_PAGE ), -2 );
        // Indices 2 to 14 take zoom 0, 25, and so on up to 300; clamping to 10 through 300 turns
        // the first step into 10, while 300 at index 14 stays within range.
        for ( int i = 2, zoom = 0; i < list.length; i++, zoom += 25 )
        {
            int realZoom = Math.max( minimumZoom, zoom );
            realZoom = Math.min( maximumZoom, realZoom );
            String s = rm.formatString( CMIDs.OPTIONS_ZOOM_N_PERCENT, Integer.toString( realZoom ) );
            list[ i ] = new IntChoice( s, realZoom );
        }

        return list;
    }

    public static IntChoiceResponse buildPageInitialZoomList( IntChoice[] zoomList, IResourceManager rm, VMOptions options )
    {
        IntChoiceResponse response = new IntChoiceResponse();
        // Passing one list into all three builders makes the responses share a single array
        // instead of formatting it three times.
        if ( zoomList == null ) zoomList = ZoomLevelHelper.buildZoomChoiceList( rm );
        response.choices = zoomList;
        response.selectByValue( options.getPageInitialZoom() );
        return response;
    }

    public static IntChoiceResponse buildTextInitialZoomList( IntChoice[] zoomList, IResourceManager rm, VMOptions options )
    {
        IntChoiceResponse response = new IntChoiceResponse();
        if ( zoomList == null ) zoomList = ZoomLevelHelper.buildZoomChoiceList( rm );
        response.choices = zoomList;
        response.selectByValue( options.getTextInitialZoom() );
        return response;
    }

    public static IntChoiceResponse buildImageInitialZoomList( IntChoice[] zoomList, IResourceManager rm, VMOptions options )
    {
        IntChoiceResponse response = new IntChoiceResponse();
        if ( zoomList == null ) zoomList = ZoomLevelHelper.buildZoomChoiceList( rm );
        response.choices = zoomList;
        response.selectByValue( options.getImageInitialZoom() );
        return response;
    }
}
