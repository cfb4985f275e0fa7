/*
 * Loads a sprite animation set from two resources and draws its frames with MIDP graphics. The
 * constructor reads the animation file into per-format element tables (image index plus offset)
 * and per-animation frame tables (format index plus offset). It then decodes the image pack into
 * one Image per index, caches the image sizes, and finally computes a bounding box for each
 * format. paintFrame and the size getters only read these arrays, so all of them must be filled
 * before the first draw. Every stored coordinate is an offset added to the caller's x and y.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AnimationSet
{
	/**
	 * Indexed by the image numbers stored in partImages. A slot stays null when its pixel block
	 * was not paletted, so every reader checks for null first.
	 */
	public Image[] images;
	/**
	 * Filled from images in the constructor and left at zero for null slots. paintFrame uses them
	 * for per-image culling.
	 */
	public short[] imageWidths;
	public short[] imageHeights;
	
	public short viewWidth;
	public short viewHeight;
	
	//formaty
	public short[][] partImages;	//[ró¿na wizualizacja][czêœæ] nr obrazka
	public short[][] partX, partY;	//[ró¿na wizualizacja][czêœæ]
	/**
	 * Each entry is built by computeBounds from the element offsets plus the image sizes.
	 */
	public short[] frameMaxX, frameMinX, frameMaxY, frameMinY; //[nr formatu wizualizacji]
	
	public short[][] frameParts;				//[nr animacji][ramka] nr wizualizacji animacji
	public short[][] frameX, frameY;			//[nr animacji][ramka]
	
	private boolean scaleCoords = false; //czy skalowaæ pozycje elementów *2
	
	static
	{
		new Random();
	}
	
	/**
	 * The order matters: computeBounds reads images, so it runs last. loadAnimationFile fills
	 * usedFormats with the image indices used by the selected animations. loadImages receives null
	 * instead, so it decodes every image. The view size given here is the rectangle paintFrame
	 * culls against.
	 */
	public AnimationSet(MIDlet m, String animatorFile, String imagesFile, boolean[] usedParts, boolean loadImages, int viewWidth, int viewHeight)
	{
		this.viewWidth = (short)viewWidth;
		this.viewHeight = (short)viewHeight;
		
		boolean[] usedFormats = new boolean[512];
		loadAnimationFile(m, animatorFile, usedParts, usedFormats);
		if (loadImages)
			images = loadImages(m, imagesFile, 0, null);
		if (images != null)
		{
			imageWidths = new short[images.length];
			imageHeights = new short[images.length];
			for (int i = 0; i < images.length; ++i)
			{
				if (images[i] != null)
				{
					imageWidths[i] = (short)images[i].getWidth();
					imageHeights[i] = (short)images[i].getHeight();
				}
			}
		}
		computeBounds();
	}
	
	/**
	 * Gives the bounding-box width of the format shown at step partIndex of animation frame. For
	 * example, a format spanning minX -3 to maxX 7 gives 10.
	 */
	public final int getFrameWidth(int frame, int partIndex)
	{
		return frameMaxX[frameParts[frame][partIndex]] - frameMinX[frameParts[frame][partIndex]];
	}
	
	public final int getFrameHeight(int frame, int partIndex)
	{
		return frameMaxY[frameParts[frame][partIndex]] - frameMinY[frameParts[frame][partIndex]];
	}
	
	public final int getPartCount(int frame)
	{
		return frameParts[frame].length;
	}
	
	/**
	 * For each format, the box starts from the first element and widens with every further
	 * element. An element's right and bottom edges are its offset plus its image size, and a null
	 * image, or any image when none were loaded, counts as zero size. For example, elements at x -3 (width 10) and x 4 (width 2) give
	 * minX -3 and maxX 7. A format with no elements keeps an all-zero box.
	 */
	private void computeBounds()
	{
		if (partImages == null) return;
		int formatsCount = partImages.length;
		int p, i;
		p = i = 0;
		frameMinX = new short[formatsCount];
		frameMaxX = new short[formatsCount];
		frameMaxY = new short[formatsCount];
		frameMinY = new short[formatsCount];
		for (int f = 0; f < formatsCount; ++f)
		{
			int partsCount = partImages[f] == null ? 0 : partImages[f].length;
			
			if (partsCount > 0)
			{
				int imgW = images != null && images[partImages[f][0]] != null ? images[partImages[f][0]].getWidth() : 0;
				int imgH = images != null && images[partImages[f][0]] != null ? images[partImages[f][0]].getHeight() : 0;
				
				frameMinX[f] = partX[f][0];
				frameMaxX[f] = (short)(partX[f][0]+imgW);
				frameMaxY[f] = (short)(partY[f][0]+imgH);
				frameMinY[f] = partY[f][0];
			}
			for (p = 1; p < partsCount; ++p)
			{
				int imgW = images != null && images[partImages[f][p]] != null ? images[partImages[f][p]].getWidth() : 0;
				int imgH = images != null && images[partImages[f][p]] != null ? images[partImages[f][p]].getHeight() : 0;
				
				if (partX[f][p] < frameMinX[f])
					frameMinX[f] = partX[f][p];
				if (partX[f][p]+imgW > frameMaxX[f])
					frameMaxX[f] = (short)(partX[f][p]+imgW);
				if (partY[f][p]+imgH > frameMaxY[f])
					frameMaxY[f] = (short)(partY[f][p]+imgH);
				if (partY[f][p] < frameMinY[f])
					frameMinY[f] = partY[f][p];
			}
		}
	}
	
	/**
	 * Reads, in order: the format count and animation count as shorts, a coordinate encoding byte,
	 * an extra flag byte for encoding 3, then every format's elements and every animation's
	 * frames. Each list is led by an unsigned byte count. Afterwards it flags in usedImages every
	 * image referenced by a format that some selected animation uses.
	 */
	private void loadAnimationFile(MIDlet m, String fileName,
			boolean[] usedParts, boolean[] usedImages) {
		InputStream inputStream = null;
		DataInputStream dis = null;
		boolean[] wasFormat = null;
		int partsCount = 0;
		int framesCount = 0;
		byte xyFormat = 0;
		
		boolean xShortFormatFormats = false;
		boolean yShortFormatFormats = false;
		boolean xShortFormatFrames = false;
		boolean yShortFormatFrames = false;
		
		try {
			inputStream = m.getClass().getResourceAsStream(fileName);
			dis = new DataInputStream(inputStream);
			
			partsCount = dis.readShort();
			wasFormat = new boolean[partsCount];
			framesCount = dis.readShort();
			xyFormat = dis.readByte();
			
			// Encoding 3 chooses byte or short per coordinate set. Bits 0 and 1 select short X and
			// Y for format elements, and bits 2 and 3 do the same for animation frames.
			if (xyFormat == 3)
			{
				byte bx = dis.readByte();
				xShortFormatFormats = ((bx&1)==1);
				yShortFormatFormats = (((bx>>1)&1)==1);
				xShortFormatFrames = (((bx>>2)&1)==1);
				yShortFormatFrames = (((bx>>3)&1)==1);
			}
			
			partImages = new short [partsCount][];
			partX = new short [partsCount][];
			partY = new short [partsCount][];
			
			frameParts = new short [framesCount][];
			frameX = new short [framesCount][];
			frameY = new short [framesCount][];
			
			for (int p = 0; p < partsCount; p++) {
				short elemsCount = (short) dis.readUnsignedByte();
				
				partImages[p] = new short[elemsCount];
				partX[p] = new short[elemsCount];
				partY[p] = new short[elemsCount];
				for (int i = 0; i < elemsCount; i++) {
					partImages[p][i] = (short) dis.readUnsignedByte();
					
					// Encoding 1 stores signed bytes and encoding 2 signed shorts. Encoding 4
					// packs X and Y as 12-bit values into three bytes. Any other value leaves the
					// offsets at zero.
					if (xyFormat == 1) {
						partX[p][i] = dis.readByte();
						partY[p][i] = dis.readByte();
					} else if (xyFormat == 2) {
						partX[p][i] = dis.readShort();
						partY[p][i] = dis.readShort();
					} else if (xyFormat == 3) {
						partX[p][i] = xShortFormatFormats ? dis.readShort() : dis.readByte();
						partY[p][i] = yShortFormatFormats ? dis.readShort() : dis.readByte();
					} else if (xyFormat == 4) {
						// The high nibble of b1 holds the top four bits of X and the low nibble
						// the top four bits of Y; b2 and b3 are their low bytes. Raw values above
						// 2048 are shifted down by 4096, so a high nibble of 8 with b2 of 5 reads
						// 2053 and becomes -2043.
						byte b1 = dis.readByte(), b2 = dis.readByte(), b3 = dis.readByte();
						partX[p][i] = (short) ( (((int)(b1>>4)&0x000F)<<8) | (b2 & 0xFF) );
						partX[p][i] = partX[p][i] > 2048 ? (short) (partX[p][i] - 4096) : partX[p][i];
						partY[p][i] = (short) ( (((int)(b1)&0x000F)<<8) | (b3 & 0xFF) );
						partY[p][i] = partY[p][i] > 2048 ? (short) (partY[p][i] - 4096) : partY[p][i];
					}
				
					if (scaleCoords)
					{
						partX[p][i] *= 2;
						partY[p][i] *= 2;
					}
				}
			}
			for (int i = 0; i < framesCount; i++) {
				short elemsCount = (short) dis.readUnsignedByte();

				frameParts[i] = new short [elemsCount];
				frameX[i] = new short [elemsCount];
				frameY[i] = new short [elemsCount];
				for (int j = 0; j < elemsCount; j++) {
					// Each entry is a format index into partImages. It is recorded in wasFormat
					// only when usedParts, indexed by animation, is null or selects this
					// animation.
					frameParts[i][j] = dis.readShort();
					
					if (usedParts == null || usedParts[i])
						wasFormat[frameParts[i][j]] = true;
					
					if (xyFormat == 1) {
						frameX[i][j] = dis.readByte();
						frameY[i][j] = dis.readByte();
					} else if (xyFormat == 2) {
						frameX[i][j] = dis.readShort();
						frameY[i][j] = dis.readShort();
					} else if (xyFormat == 3) {
						frameX[i][j] = xShortFormatFrames ? dis.readShort() : dis.readByte();
						frameY[i][j] = yShortFormatFrames ? dis.readShort() : dis.readByte();
					} else if (xyFormat == 4) {
						byte b1 = dis.readByte(), b2 = dis.readByte(), b3 = dis.readByte();
						frameX[i][j] = (short) ( (((int)(b1>>4))&0x000F)<<8 | (b2 & 0xFF) );
						frameX[i][j] = frameX[i][j] > 2048 ? (short) (frameX[i][j] - 4096) : frameX[i][j];
						frameY[i][j] = (short) ( (((int)(b1))&0x000F)<<8 | (b3 & 0xFF) );
						frameY[i][j] = frameY[i][j] > 2048 ? (short) (frameY[i][j] - 4096) : frameY[i][j];
					}
				}
			}
			dis.close();
			dis = null;
			inputStream = null;
		} catch (Exception e) {
			System.out.println("loadAnimationFile Exception: B\u0142\u0105d pliku o nazwie:  " + fileName);
			if (inputStream != null)
			{
				try { inputStream.close(); }
				catch (Exception ignore) {}
			}
			if (dis != null)
			{
				try { dis.close(); }
				catch (Exception ignore) {}
			}
		}
	
		// Turns used formats into used images. Image indices are read as unsigned bytes, so they
		// always fit the 512-entry array the constructor passes. A file that could not be read up
		// to its tables flags nothing.
		for (int i = 0; partImages != null && i < partImages.length; ++i) {
			if (wasFormat[i]) {
				for (int j = 0; j < partImages[i].length; ++j) {
					usedImages[partImages[i][j]] = true;
				}
			}
		}
	}
	
	/**
	 * Decodes an image pack for one palette set, returning null on any failure. The layout is:
	 * three ignored bytes, a variant byte, the palette-set table, the palettes, the per-image
	 * descriptors, the block headers, then the raw block pixels. When usedImages is non-null,
	 * unflagged images stay null.
	 */
	private static Image[] loadImages(MIDlet m, String fileName, int wallpaper, boolean[] usedImages) {
		DataInputStream dis = null;
		Image[] imgs = null;
		int cols = 0;
		int rows = 0;
		// One bit per palette set, tested against each image's mask byte. That byte is masked to
		// eight bits, so only sets 0 to 7 can match.
		short wallpaperMask = (short)(1<<wallpaper);
		try {
			dis = new DataInputStream(m.getClass().getResourceAsStream(fileName));
			dis.readByte();
			dis.readByte();
			dis.readByte();
			byte confVariant = dis.readByte();
			int walls = dis.readUnsignedByte();
			if (walls <= wallpaper) {
				throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
			}
			int pallCount = dis.readUnsignedByte();
			short[] wallpapers = new short[pallCount];
			// The table holds one row of pallCount palette numbers per set. Only the requested row
			// is kept; rows ends as its largest entry, then grows by one to size the palette
			// arrays.
			for (int i = 0; i < walls; ++i) {
				if (i == wallpaper) {
					for (int j = 0; j < pallCount; ++j) {
						wallpapers[j] = (short) dis.readUnsignedByte();
						if (wallpapers[j] > rows) {
							rows = wallpapers[j];
						}
					}
				} else {
					dis.skipBytes(pallCount);
				}
			}
			rows++;
			byte[][] colors = new byte[rows][];
			byte[][] alphas = new byte[rows][];
			int usedPalettes = dis.readUnsignedByte();
			// Each stored palette is a count-minus-one byte followed by that many RGB triples,
			// then a count-minus-one byte followed by the alpha values. Only palettes named in the
			// kept row are loaded. Such an index is at most the row's maximum, so it always fits
			// the arrays sized above.
			for (int i = 0; i < usedPalettes; ++i) {
				boolean skip = true;
				for (int j = 0; j < pallCount; ++j) {
					if (wallpapers[j] == i) {
						colors[i] = new byte[(dis.readUnsignedByte() + 1) * 3];
						dis.readFully(colors[i]);
						alphas[i] = new byte[dis.readUnsignedByte() + 1];
						dis.readFully(alphas[i]);
						skip = false;
						break;
					}
				}
				if (skip) {
					dis.skipBytes((dis.readUnsignedByte() + 1) * 3);
					dis.skipBytes(dis.readUnsignedByte() + 1);
				}
			}
			cols = dis.readUnsignedByte();
			imgs = new Image[cols];
			byte[] format = new byte[cols];
			short[] blocks = new short[cols];
			short[] palette = new short[cols];
			byte[] wallpaperMexpand = null;
			// Variants 2 and up add a per-image byte that is tested against wallpaperMask. Earlier
			// variants pass true in its place.
			if (confVariant >= 2) {
				wallpaperMexpand = new byte[cols];
			}
			// Per image there is a format byte, a palette number and the number of the pixel block
			// holding its data. The palette number indexes the kept row, not the palettes
			// directly.
			for (int i = 0; i < cols; ++i) {
				format[i] = dis.readByte();
				palette[i] = (short) dis.readUnsignedByte();
				blocks[i] = (short) dis.readUnsignedByte();
				if (confVariant >= 2) {
					wallpaperMexpand[i] = dis.readByte();
				}
			}
			// rows is reused here as the block count. Each block header gives a width, a height
			// and a format, where 0 means one byte per pixel, 1 means three and anything else
			// means four.
			rows = dis.readUnsignedByte();
			short[] blockWidths = new short[rows];
			short[] blockHeights = new short[rows];
			byte[] blockFormats = new byte[rows];
			for (int i = 0; i < rows; ++i) {
				blockWidths[i] = (short) dis.readUnsignedShort();
				blockHeights[i] = (short) dis.readUnsignedShort();
				blockFormats[i] = dis.readByte();
			}
			// Blocks are stored back to back in header order. Each block must therefore be read
			// once or skipped by exactly width times height times bytes-per-pixel, or every later
			// block is misread. A block is read at the first used image that refers to it and
			// shared by later images with the same block number.
			for (int i = 0; i < rows; ++i) {
				boolean read = false;
				int colsCount = (short) (blockFormats[i] == 0x00 ? 1 : (blockFormats[i] == 0x01 ? 3
								: 4));
				byte[] rgba = null;
				for (int j = 0; j < cols; ++j) {
					if (usedImages != null && !usedImages[j]) {
						continue;
					}
					if (blocks[j] == (short) i) {
						if (!read) {
							switch (colsCount) {
							case 0x01:
								rgba = new byte[blockWidths[i]
										* blockHeights[i] * colsCount];
								dis.readFully(rgba);
								break;
							case 0x03: {
								int[] argb = new int[blockWidths[i] * blockHeights[i]];
								byte[] rgbRgba = new byte[blockWidths[i]
										* blockHeights[i] * colsCount];
								dis.readFully(rgbRgba);
								int arrPos = 0;
								for (int k = 0; k < argb.length; ++k) {
									argb[k] |= 0xFF << 24;
									argb[k] |= (((int) rgbRgba[arrPos++] & 0xFF) << 16)
											& 0x00FF0000;
									argb[k] |= (((int) rgbRgba[arrPos++] & 0xFF) << 8)
											& 0x0000FF00;
									argb[k] |= (((int) rgbRgba[arrPos++]) & 0xFF)
											& 0x000000FF;
								}
								rgba = null;
								break;
							}
							case 0x04: {
								int[] argb = new int[blockWidths[i] * blockHeights[i]];
								for (int k = 0; k < argb.length; ++k) {
									argb[k] = dis.readInt();
								}
								break;
							}
							default:
								break;
							}
							read = true;
						}
						switch (colsCount) {
						case 0x01:
							// The palette number goes through the kept row, so an image with
							// palette 2 uses colors[wallpapers[2]]. The last flag is the mask test
							// for the requested set.
							imgs[j] = PngEncoder.encodePng(
									blockWidths[i],
									blockHeights[i],
									format[j],
									rgba,
									colors[wallpapers[palette[j]]],
									alphas[wallpapers[palette[j]]],
									confVariant < 2 ? true : ((wallpaperMexpand[j] & 0xFF & wallpaperMask) != 0),
									false);
							break;
						default:
							// only paletted blocks are turned into images
							break;
						}
					}
				}
				if (!read) {
					dis.skipBytes(blockWidths[i] * blockHeights[i] * colsCount);
				}
			}
			dis.close();
			dis = null;
		} catch (Exception e) {
			System.out.println("loadImages Exception: B??d pliku o nazwie:  " + fileName);
			imgs = null;
			if (dis != null)
			{
				try { dis.close(); }
				catch (Exception ignore) {}
			}
		}
		return imgs;
	}
	
	/**
	 * Normalises a step index without drawing. An out-of-range animation falls back to 0. Types 0
	 * and 3 wrap by modulo, so 9 in a 4-step animation gives 1. Type 1 holds the last step, and
	 * other types return part unchanged.
	 */
	public final byte wrapFrame(int frame, int part, int framesType)
	{
		if (frame >= frameParts.length)
			frame = 0;
		
		if (framesType == 0)
		{
			if (part >= frameParts[frame].length)
				part = part % frameParts[frame].length;
		}
		else if (framesType == 1)
		{
			if (part >= frameParts[frame].length)
				part = frameParts[frame].length-1;
		}
		else if (framesType == 3)
		{
			if (part >= frameParts[frame].length)
				part = part % frameParts[frame].length;
		}
		return (byte)part;
	}
	
	/**
	 * Draws one step of an animation. The step picks a format and an offset, and each element is
	 * drawn at x plus the step offset plus the element offset, with anchor 0 (top-left). A step
	 * past the end wraps by modulo, and a negative step selects the last one.
	 */
	public final void paintFrame(int frame, int part, int x, int y, int framesType, Graphics g)
	{
		if (frame >= frameParts.length)
			frame = 0;
		
		if (part >= frameParts[frame].length)
			part = part % frameParts[frame].length;
		else
			if (part < 0) part = frameParts[frame].length-1;
		
		short format = frameParts[frame][part];
		// These locals shadow the fields of the same names, which is why the element loop writes
		// this.partX and this.partY.
		short partX = frameX[frame][part];
		short partY = frameY[frame][part];
		
		int frameX = x+partX;
		int frameY = y+partY;
		
		// Types 1 and 3 skip the whole step when its box lies outside 0..viewWidth by
		// 0..viewHeight. For example, with viewWidth 176, a step at frameX 200 whose format has
		// minX -10 gives 200 - 10 - 176 = 14 > 0, so it is skipped.
		if ((framesType == 1 || framesType == 3) && (frameX+(frameMinX[format]-viewWidth)>0 || frameX+frameMaxX[format]<0 || frameY+(frameMinY[format]-viewHeight)>0 || frameY+frameMaxY[format]<0))
			return;
		
		int cnt = partImages[format].length;
		for (int j = 0; j < cnt; ++j) 
		{	
			short img = partImages[format][j];
			int imgX = x+partX+this.partX[format][j];
			int imgY = y+partY+this.partY[format][j];
			
			if (images[img] != null && img >= 0)
			{
				// Type 3 also culls each image separately using the cached sizes; other types draw
				// every non-null image.
				if (framesType != 3 || (imgX-viewWidth<=0 && imgX+imageWidths[img]>=0 && imgY-viewHeight<=0 && imgY+imageHeights[img]>=0))
				g.drawImage(images[img], imgX, imgY, 0);
			}
		}
	}
}
