/*
 * Builds cache file names for zoom images. Each name joins the report, page, scene and node
 * identifiers and the target width with underscores, optionally followed by a tile size or a tile
 * position and size. An extension chosen from the image type ends the name, and mimeTypeToImage
 * derives that type from a MIME string.
 */
package com.norbevia.mobile.common;

public class CMServerHelper
{
  // image types: 0 = unknown, 1 = png, 2 = jpg, 3 = html
  public static String buildZoomImageCacheFilename( int reportID, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType )
  {
    // A null scenePath becomes empty, so report 7, page 0, scene null, node "n1", width 320 and
    // type 2 give "7_0__n1_320.jpg". nodePath is not guarded, and a null one appears as "null".
    scenePath = scenePath == null ? "" : scenePath;
    String filename = "" + reportID + "_" + pageIndex + "_" + scenePath + "_" + nodePath + "_" + targetWidth;

    switch( imageType )
    {
    case 2:
      filename += ".jpg";
      break;
    case 3:
      filename += ".htm";
      break;
    // Types 0 and 1 and any unlisted value all end in .png.
    default:
      filename += ".png";
      break;
    }

    return filename;
  }

  public static String buildZoomImageCacheFilename( int reportID, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, int tileSize )
  {
    scenePath = scenePath == null ? "" : scenePath;
    String filename = "" + reportID + "_" + pageIndex + "_" + scenePath + "_" + nodePath + "_" + targetWidth + "_" + tileSize;

    switch( imageType )
    {
    case 2:
      filename += ".jpg";
      break;
    case 3:
      filename += ".htm";
      break;
    default:
      filename += ".png";
      break;
    }

    return filename;
  }

  public static String buildZoomImageCacheFilename( int reportID, int pageIndex, String scenePath, String nodePath, int targetWidth, int imageType, int x, int y, int tileSize )
  {
    scenePath = scenePath == null ? "" : scenePath;
    String filename = "" + reportID + "_" + pageIndex + "_" + scenePath + "_" + nodePath + "_" + targetWidth + "_" + x + "_" + y + "_" + tileSize;
    // This tile form has no .htm case: only type 2 gets .jpg, and every other type gets .png.
    return filename += imageType == 2 ? ".jpg" : ".png";
  }

  public static int mimeTypeToImage( String mimeType )
  {
    int imageType = 0;

    // Prefix matching lets values with parameters still match, so "text/html; charset=UTF-8" gives
    // 3. Any other MIME type yields 0, and a null argument throws NullPointerException.
    if( mimeType.startsWith( "image/jpeg" ) )
      imageType = 2;
    else
      if( mimeType.startsWith( "text/html" ) )
        imageType = 3;
      else
        if( mimeType.startsWith( "image/pjpeg" ) )
          imageType = 2;
        else
          if( mimeType.startsWith( "image/png" ) )
            imageType = 1;

    return imageType;
  }
}
