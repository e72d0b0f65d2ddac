/*
 * Splits an encoded image into a grid of tiles of at most w by h pixels, decoding only each
 * requested region. The constructor binds the first ImageIO reader for the format to the stream
 * and derives the grid from the first image's size. get reads one tile by column and row, and
 * TileIterator walks the tiles row by row, keeping the last one so that save can encode it.
 */
package com.norbevia.mobile.server.core;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class ImageTiler
{
	private int w,h;
	private int imW, imH;
	private int numCols, numRows;
	private ImageReader r;
	
	public ImageTiler(InputStream in, String type, int w, int h) throws IOException
	{
		Iterator readers = ImageIO.getImageReadersByFormatName(type);

		if (readers.hasNext()) {
			this.r = (ImageReader) readers.next();
			this.w = w;
			this.h = h;
	        ImageInputStream iis = ImageIO.createImageInputStream(in);
			this.r.setInput(iis, true);

			this.imH = this.r.getHeight(0);
			this.imW = this.r.getWidth(0);
			
			// Ceiling division counts a partial strip as a column: imW 250 with w 100 gives 3
			// columns.
			this.numCols = (int)Math.ceil((double)this.imW / w);
			this.numRows = (int)Math.ceil((double)this.imH / h);
		} else {
			throw new IOException("Unsupported image type for read."); 
		}
	}
	
	public int getNumRows() {
		return this.numRows;
	}
	
	public int getNumColumns() {
		return this.numCols;
	}
	
	public BufferedImage get(int x, int y) throws IOException {
		if (x >= 0 && x < getNumColumns() && y >= 0 && y < getNumRows()) {
			int width = w;
			// Only a partial last tile is narrowed: for imW 250 and w 100, column 2 gives 200 +
			// 100 > 250, so width is 250 % 100 = 50; an exact fit keeps width w.
			if ((x * w) + w > imW)
				width = imW % w;
			int height = h;
			if ((y * h) + h > imH)
				height = imH % h;
			Rectangle rect = new Rectangle(x * w, y * h, width, height);
			ImageReadParam p = this.r.getDefaultReadParam();
			p.setSourceRegion(rect);
			return this.r.read(0, p);
		} else {
			return null;
		}
	}

	public TileIterator iterate() {
		return new TileIterator();
	}

	public class TileIterator implements Iterator {
		private int x,y;
		private BufferedImage _cur;

		public TileIterator() {
			// Starting at x = -1 makes the first next() land on tile (0,0).
			this.x = -1;
			this.y = 0;
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		public boolean hasNext() {
			// Iteration ends once the bottom-right tile has been returned; a 2 by 2 grid yields
			// (0,0), (1,0), (0,1), (1,1).
			if (getX()+1 == getNumColumns() && getY()+1 == getNumRows())
				return false;
			else
				return true;
		}

		public Object next() {
			this.x++;
			if (this.x == getNumColumns()) {
				this.x = 0;
				this.y++;
			}
			try {
				this._cur = ImageTiler.this.get(x, y);
			} catch (IOException ioe) {
				// Iterator.next cannot declare checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(ioe);
			}
			return this._cur;
		}

        public void save(String format, OutputStream out) throws IOException {
                // Encodes the tile most recently returned by next, so next must be called first.
                ImageIO.write(this._cur, format, out);
        }

		public void remove() {
			throw new UnsupportedOperationException("Can't remove with an image Iterator");
		}
	}
}
