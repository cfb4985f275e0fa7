/*
 * Loads a packed sprite resource from the MIDlet's jar and turns it into MIDP Images, indexed by
 * palette set and image number. The constructor reads the stream in one forward pass: palette
 * index table, palettes, image descriptors, then raw pixel sets, reading or skipping each block in
 * file order. Indexed pixel sets go through createImagePNG, which assembles an uncompressed PNG in
 * the shared static buffer data and decodes it with Image.createImage. True-color sets go through
 * createFromBGSTrueColorImage as ARGB int arrays. Both honour the transform byte (quarter turns in
 * bits 0-1, row reversal in bit 2) and optional 2x pixel doubling, and the size and draw methods
 * then read from images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BPGraphics {


	/**
	 * Indexed as images[set][image], with one row per palette set in the file. It is null after a
	 * failed load, and entries for images filtered out by isImage stay null.
	 */
	public Image[][] images = null;
	private static final int DEFAULT_ANCHOR = Graphics.TOP | Graphics.LEFT;

	/**
	 * When true, every source pixel becomes a 2x2 block, so built images are twice as wide and
	 * twice as tall.
	 */
	boolean isDoublePixel = false;

	/**
	 * Leaves images null; nothing is loaded.
	 */
	public BPGraphics() {

	}


	/**
	 * Same as the four-argument form, without pixel doubling.
	 */
	public BPGraphics(MIDlet midlet, String name, boolean[] isImage) {
		this(midlet, name, isImage, false);
	}

	/**
	 * Reads the resource named by name, resolved relative to the MIDlet's class. isImage, when not
	 * null, must have at least as many entries as there are images in the file, and it marks which
	 * images get built. Any exception is caught here: both streams are closed and images becomes
	 * null, so callers must check images rather than catch anything.
	 */
	public BPGraphics(MIDlet midlet, String name, boolean[] isImage, boolean doublePixel) {

		isDoublePixel = doublePixel;

		InputStream is = null;
		DataInputStream dis = null;

		int tmp = 0;
		try {
			is = midlet.getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);

			// The first three bytes are read and discarded. The fourth is the format version, and
			// version 2 or higher adds a per-image alpha byte further on.
			dis.readByte();
			dis.readByte();
			dis.readByte();
			byte BGSversion = dis.readByte();

			// The index table maps (palette set, image group) to a palette number, and tmp tracks
			// the largest number so the palette slots can be sized to it. Example: rows {0,1,1}
			// and {2,1,0} leave tmp at 2, which becomes three slots after the increment.
			int _palSets = dis.readUnsignedByte();
			int _palGroups = dis.readUnsignedByte();
			short[][] _palettesIndices = new short[_palSets][_palGroups];
			for (int z = 0; z < _palSets; z++) {
				for (int i = 0; i < _palGroups; i++) {
					_palettesIndices[z][i] = (short) dis.readUnsignedByte();
					if (_palettesIndices[z][i] > tmp) {
						tmp = _palettesIndices[z][i];
					}
				}
			}
			tmp += 1;

			byte[][] _palEntries = new byte[tmp][];
			byte[][] _alphaEntries = new byte[tmp][];

			// Palettes follow in file order. Each is a count-minus-one byte, that many RGB
			// triples, then another count-minus-one byte and that many alpha bytes. A first count
			// byte of 15 means 16 entries and 48 RGB bytes.
			int _palettesInFile = dis.readUnsignedByte();
			for (int i = 0; i < _palettesInFile; i++) {

				boolean _isPaletteUsed = false;

				for (int z = 0; z < _palSets && !_isPaletteUsed; z++) {

					for (int g = 0; g < _palGroups; g++) {

						// Only palettes referenced by some cell are kept. The break, and the set
						// loop's test, stop a palette that is referenced twice from being read
						// twice.
						if (_palettesIndices[z][g] != i) {
							continue;
						}

						tmp = dis.readUnsignedByte() + 1;
						_palEntries[i] = new byte[tmp * 3];
						dis.readFully(_palEntries[i]);

						tmp = dis.readUnsignedByte() + 1;

						_alphaEntries[i] = new byte[tmp];
						dis.readFully(_alphaEntries[i]);
						_isPaletteUsed = true;

						break;
					}
				}

				// An unreferenced palette must still be skipped so the stream stays aligned with
				// the image table that follows; its slots in _palEntries stay null.
				if (!_isPaletteUsed) {
					dis.skipBytes((dis.readUnsignedByte() + 1) * 3);

					dis.skipBytes(dis.readUnsignedByte() + 1);
				}

			}

			// Each image has a transform byte, a group index (which picks the palette through the
			// index table) and a raw data set index. Version 2 and higher add an alpha bitmask
			// with one bit per palette set.
			short _imagesNumber = (short) dis.readUnsignedByte();

			images = new Image[_palSets][_imagesNumber];

			byte[] _imagesTransformations = new byte[_imagesNumber];
			short[] _imagesDataIndices = new short[_imagesNumber];
			short[] _imagesGroupIndices = new short[_imagesNumber];
			byte[] _imagesAlphaUsage = null;
			if (BGSversion >= 2) {
				_imagesAlphaUsage = new byte[_imagesNumber];
			}
			for (int i = 0; i < _imagesNumber; i++) {
				_imagesTransformations[i] = dis.readByte();
				_imagesGroupIndices[i] = (short) dis.readUnsignedByte();
				_imagesDataIndices[i] = (short) dis.readUnsignedByte();
				if (BGSversion >= 2) {
					_imagesAlphaUsage[i] = dis.readByte();
				}
			}

			// Raw data set headers hold width and height as unsigned shorts, plus a format byte.
			// Format 0 is one palette index per pixel, format 1 is packed RGB, and any other value
			// is four bytes per pixel read as ints.
			tmp = dis.readUnsignedByte();
			short[] _rawDataSetsWidths = new short[tmp];
			short[] _rawDataSetsHeights = new short[tmp];
			byte[] _rawDataSetsFormats = new byte[tmp];
			for (int i = 0; i < tmp; i++) {
				_rawDataSetsWidths[i] = (short) dis.readUnsignedShort();
				_rawDataSetsHeights[i] = (short) dis.readUnsignedShort();
				_rawDataSetsFormats[i] = dis.readByte();
			}

			// Pixel sets follow in header order, so each one is either read once or skipped by
			// exactly rawSize bytes before the next. A set used by several images is loaded once
			// and shared between them.
			for (int i = 0; i < tmp; i++) {

				int bpp = (_rawDataSetsFormats[i] == 0) ? 1 : ((_rawDataSetsFormats[i] == 1) ? 3 : 4);
				// rawSize is also the skip length; for example, a 16x8 format-1 set is 16 * 8 * 3
				// = 384 bytes.
				int rawSize = _rawDataSetsWidths[i] * _rawDataSetsHeights[i] * bpp;
				boolean _isDataLoaded = false;
				byte[] _rawData = null;
				int[] _rawDataInt = null;

				for (int im = 0; im < _imagesNumber; im++) {
					// Images excluded by isImage never trigger a load, so a set used only by
					// excluded images is skipped.
					if (isImage != null && !isImage[im]) {
						continue;
					}

					if (_imagesDataIndices[im] != i) {
						continue;
					}

					if (!_isDataLoaded) {
						switch (bpp) {
						case 1:
							_rawData = new byte[rawSize];
							dis.readFully(_rawData);
							break;
						// Each RGB triple is packed into an opaque ARGB int; bytes 0x12, 0x34,
						// 0x56 become 0xFF123456.
						case 3:
							_rawDataInt = new int[_rawDataSetsWidths[i] * _rawDataSetsHeights[i]];
							_rawData = new byte[rawSize];
							dis.readFully(_rawData);
							int offBytes = 0;
							for (int offInt = 0; offInt < _rawDataInt.length; offInt++) {
								_rawDataInt[offInt] = 0xFF000000;
								_rawDataInt[offInt] |= (_rawData[offBytes++] & 0xFF) << 16 & 0x00FF0000;
								_rawDataInt[offInt] |= (_rawData[offBytes++] & 0xFF) << 8 & 0x0000FF00;
								_rawDataInt[offInt] |= _rawData[offBytes++] & 0x000000FF & 0x000000FF;
							}
							// Only the int form is kept for the true-color path below.
							_rawData = null;
							break;
						// Four-byte pixels are read directly as big-endian ints, one per pixel,
						// which totals rawSize bytes.
						case 4:
							int size = _rawDataSetsWidths[i] * _rawDataSetsHeights[i];
							_rawDataInt = new int[size];
							for (int offInt = 0; offInt < size; offInt++) {
								_rawDataInt[offInt] = dis.readInt();
							}
							break;
						}
						_isDataLoaded = true;
					}

					switch (bpp) {
					case 1:

						// One PNG is built per palette set. All of them use the same index bytes,
						// but each takes that set's palette for this image's group.
						for (int z = 0; z < _palSets; z++) {
							boolean isAlpha;
							// Bit z of the alpha byte decides transparency for set z. For z = 1
							// the mask is 2, so an alpha byte of 0x03 turns it on. Files older
							// than version 2 always pass true.
							short alphaUsageBit = 1;
							alphaUsageBit <<= z;
							if (BGSversion >= 2) {
								isAlpha = ((_imagesAlphaUsage[im] & 0xFF) & alphaUsageBit) != 0;
							} else {
								isAlpha = true;
							}

							images[z][im] = createImagePNG(_rawDataSetsWidths[i], _rawDataSetsHeights[i],
									_rawDataSetsFormats[i], _imagesTransformations[im], _rawData,
									_palEntries[_palettesIndices[z][_imagesGroupIndices[im]]],
									_alphaEntries[_palettesIndices[z][_imagesGroupIndices[im]]], isAlpha, isDoublePixel);
						}

						break;
					case 3:
					case 4:

						// True-color images have no palette, so one Image is built and the same
						// reference is stored in every set row.
						images[0][im] = createFromBGSTrueColorImage(_rawDataSetsWidths[i], _rawDataSetsHeights[i],
								_rawDataSetsFormats[i], _imagesTransformations[im], _rawDataInt, isDoublePixel);
						for (int z = 1; z < _palSets; z++) {
							images[z][im] = images[0][im];
						}
						break;
					}

				}

				// Skipping keeps the stream aligned when no wanted image uses this set.
				if (!_isDataLoaded) {
					dis.skipBytes(rawSize);
				}
			}
			dis.close();
			dis = null;
			is = null;
		} catch (Exception e) {
			System.out.println("loadImages Exception: B??d pliku o nazwie:  " + name);
			// After a failed load the size and draw methods must not be used, since they index
			// images directly.
			this.images = null;
			if (is != null) {
				try {
					is.close();
				} catch (Exception ed) {
				}
				is = null;
			}
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception ed) {
				}
				dis = null;
			}
		}
	}

	/**
	 * Size of image n, taken from set 0. Every set has the same dimensions, because all sets are
	 * built from the same raw data set with the same transform.
	 */
	public int getWidth(int n) {
		return this.images[0][n].getWidth();
	}

	public int getHeight(int n) {
		return this.images[0][n].getHeight();
	}

	/**
	 * Largest width over every image in set 0. There must be at least one image, and every entry
	 * must be non-null, so this needs a load with no isImage filter or a filter that is all true.
	 */
	public int getWidth() {
		int m = this.images[0][0].getWidth();
		int w;
		for (int i = 1; i < this.images[0].length; ++i) {
			w = this.images[0][i].getWidth();
			if (w > m) {
				m = w;
			}
		}
		return m;
	}

	/**
	 * Same scan as getWidth(), over heights.
	 */
	public int getHeight() {
		int m = this.images[0][0].getHeight();
		int w;
		for (int i = 1; i < this.images[0].length; ++i) {
			w = this.images[0][i].getHeight();
			if (w > m) {
				m = w;
			}
		}
		return m;
	}

	/**
	 * Number of palette sets, which is the number of rows in images.
	 */
	public int getSetsNum() {
		return this.images.length;
	}


	/**
	 * Converts palette indices to an ARGB array by mapping each index through palData; an index at
	 * or beyond palData.length gives 0. The low two transform bits pick the quarter turn and bit 2
	 * reverses the walk. An odd transform swaps the output width and height.
	 */
	static Image createFromBGSCreateRGBImageVersion(int width, int height, byte imageFormat, byte transform,
			byte[] data, int[] palData, boolean processAlpha, boolean doublePixel) {

		processAlpha = true;

		if (doublePixel) {

			System.out.println("podwojny pixel");

			// Doubled output: each source pixel fills a 2x2 block. In cases 0 and 1, _offset
			// counts in source-sized steps and is shifted left once to land on the block's
			// top-left cell. The second row of the block lies one output row further on.
			int wx2 = width << 1;
			int hx2 = height << 1;
			int[] rgba32 = new int[width * height * 4];
			int _srcPtr = 0;
			switch (transform & 3) {
			case 0: // podwójny
				for (int y = 0; y < height; y++) {
					int _offset = ((transform & 4) == 0) ? (y << 1) * width : ((y << 1) + 1) * width - 1;
					for (int x = 0; x < width; x++) {
						if ((data[_srcPtr] & 0xFF) < palData.length) {
							rgba32[_offset << 1] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + 1)] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + wx2)] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + wx2) + 1] = palData[data[_srcPtr] & 0xFF];

						} else {
							rgba32[_offset << 1] = 0;
							rgba32[((_offset << 1) + 1)] = 0;

							rgba32[((_offset << 1) + wx2)] = 0;
							rgba32[((_offset << 1) + wx2) + 1] = 0;
						}
						_srcPtr++;
						if ((transform & 4) == 0) {
							_offset++;
						} else {
							_offset--;
						}
					}
				}
				break;
			// Output rows are hx2 wide here, so adding hx2 to _offset moves the shifted index down
			// two output rows.
			case 1: // 90° podwójny
				for (int y = 0; y < height; y++) {
					int _offset = ((transform & 4) == 0) ? (height - y - 1) : y;
					for (int x = 0; x < width; x++) {
						if ((data[_srcPtr] < palData.length)) {
							rgba32[_offset << 1] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + 1)] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + hx2)] = palData[data[_srcPtr] & 0xFF];
							rgba32[((_offset << 1) + hx2) + 1] = palData[data[_srcPtr] & 0xFF];
						} else {
							rgba32[_offset << 1] = 0;
							rgba32[((_offset << 1) + 1)] = 0;

							rgba32[((_offset << 1) + hx2)] = 0;
							rgba32[((_offset << 1) + hx2) + 1] = 0;
						}
						_srcPtr++;
						_offset += hx2;
					}
				}
				break;
			// Here _offset is already an index into the doubled buffer. The first source row read
			// (y = height) starts at the top-left of the last block in the bottom row pair and
			// walks left by 2.
			case 2: // 180°podwójny
				for (int y = height; y > 0; y--) {
					int _offset = (transform & 4) == 0 ? ((y << 1) - 1) * wx2 - 2 : ((y << 1) - 2) * wx2;
					for (int x = 0; x < width; x++) {
						if ((data[_srcPtr] < palData.length)) {
							rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset + 1] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset + wx2] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset + wx2 + 1] = palData[data[_srcPtr] & 0xFF];
						} else {
							rgba32[_offset] = 0;
							rgba32[_offset + 1] = 0;
							rgba32[_offset + wx2] = 0;
							rgba32[_offset + wx2 + 1] = 0;
						}

						_srcPtr++;
						if ((transform & 4) == 0) {
							_offset -= 2;
						} else {
							_offset += 2;
						}
					}
				}
				break;
			// The walk starts in the bottom row pair and climbs two output rows per pixel, since
			// height << 2 equals 2 * hx2.
			case 3: // 270° podwójny
				for (int y = height; y > 0; y--) {
					int _offset = ((transform & 4) == 0) ? wx2 * hx2 - (y << 1) : (wx2 * hx2 - ((height - y) << 1) - 2);
					for (int x = 0; x < width; x++) {

						if ((data[_srcPtr] < palData.length)) {
							rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset + 1] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset - hx2] = palData[data[_srcPtr] & 0xFF];
							rgba32[_offset - hx2 + 1] = palData[data[_srcPtr] & 0xFF];
						} else {
							rgba32[_offset] = 0;
							rgba32[_offset + 1] = 0;
							rgba32[_offset - hx2] = 0;
							rgba32[_offset - hx2 + 1] = 0;
						}

						_srcPtr++;
						_offset -= (height << 2);
					}
				}
				break;
			}
			// Odd transforms transpose, so the result is height by width.
			if ((transform & 1) == 0) {
				return Image.createRGBImage(rgba32, width << 1, height << 1, processAlpha);
			} else {
				return Image.createRGBImage(rgba32, height << 1, width << 1, processAlpha);
			}

		}

		// Single-size path, using the same walks without the 2x2 fill. For transform 1 with width
		// 3 and height 2, source row 0 starts at offset 1 and moves down by 2, so it fills column
		// 1 of the 2-wide, 3-tall result.
		int wxh = width * height;
		int[] rgba32 = new int[width * height];
		int _srcPtr = 0;
		switch (transform & 3) {
		case 0:
			for (int y = 0; y < height; y++) {
				int _offset = ((transform & 4) == 0) ? y * width : (y + 1) * width - 1;
				for (int x = 0; x < width; x++) {
					if (((data[_srcPtr] & 0xFF) < palData.length)) {
						rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
					} else {
						rgba32[_offset] = 0;
					}

					_srcPtr++;
					if ((transform & 4) == 0) {
						_offset++;
					} else {
						_offset--;
					}
				}
			}
			break;
		case 1:
			for (int y = 0; y < height; y++) {
				int _offset = ((transform & 4) == 0) ? height - y - 1 : y;
				for (int x = 0; x < width; x++) {
					if (data[_srcPtr] < palData.length) {
						rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
					} else {
						rgba32[_offset] = 0;
					}
					_srcPtr++;
					_offset += height;
				}
			}
			break;
		case 2:
			for (int y = height; y > 0; y--) {
				int _offset = ((transform & 4) == 0) ? y * width - 1 : (y - 1) * width;
				for (int x = 0; x < width; x++) {
					if (data[_srcPtr] < palData.length) {
						rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
					} else {
						rgba32[_offset] = 0;
					}

					_srcPtr++;
					if ((transform & 4) == 0) {
						_offset--;
					} else {
						_offset++;
					}
				}
			}
			break;
		case 3:
			// With width 3 and height 2 (wxh 6), the first source row read (y = 2) starts at
			// offset 4 and steps to 2 and then 0, filling column 0 from bottom to top.
			for (int y = height; y > 0; y--) {
				int _offset = (transform & 4) == 0 ? wxh - y : wxh - (height - y) - 1;
				for (int x = 0; x < width; x++) {

					if (data[_srcPtr] < palData.length) {
						rgba32[_offset] = palData[data[_srcPtr] & 0xFF];
					} else {
						rgba32[_offset] = 0;
					}

					_srcPtr++;
					_offset -= height;
				}
			}
			break;
		}
		if ((transform & 1) == 0) {
			return Image.createRGBImage(rgba32, width, height, processAlpha);
		} else {
			return Image.createRGBImage(rgba32, height, width, processAlpha);
		}

	}

	/**
	 * ARGB counterpart of the palette converter: pixels are copied as ints using the same
	 * transform walks. createRGBImage gets processAlpha true only for format 2, so only that
	 * format keeps its alpha channel.
	 */
	static Image createFromBGSTrueColorImage(int width, int height, byte imageFormat, byte transform, int[] rawData,
			boolean doublePixel) {

		if (doublePixel) {

			System.out.println("podwojny pixel 2");

			int wx2 = width << 1;
			int hx2 = height << 1;
			int[] rgba32 = new int[width * height * 4];
			int _srcPtr = 0;

			switch (transform & 3) {
			case 0: // podwójny
				for (int y = 0; y < height; y++) {
					int _offset = ((transform & 4) == 0) ? (y << 1) * width : ((y << 1) + 1) * width - 1;
					for (int x = 0; x < width; x++) {
						rgba32[_offset << 1] = rawData[_srcPtr];
						rgba32[((_offset << 1) + 1)] = rawData[_srcPtr];
						rgba32[((_offset << 1) + wx2)] = rawData[_srcPtr];
						rgba32[((_offset << 1) + wx2) + 1] = rawData[_srcPtr];

						_srcPtr++;
						if ((transform & 4) == 0) {
							_offset++;
						} else {
							_offset--;
						}
					}
				}
				break;
			case 1: // 90° podwójny
				for (int y = 0; y < height; y++) {
					int _offset = ((transform & 4) == 0) ? (height - y - 1) : y;
					for (int x = 0; x < width; x++) {

						rgba32[_offset << 1] = rawData[_srcPtr];
						rgba32[((_offset << 1) + 1)] = rawData[_srcPtr];
						rgba32[((_offset << 1) + hx2)] = rawData[_srcPtr];
						rgba32[((_offset << 1) + hx2) + 1] = rawData[_srcPtr];

						_srcPtr++;
						_offset += hx2;
					}
				}
				break;
			case 2: // 180°podwójny
				for (int y = height; y > 0; y--) {
					int _offset = (transform & 4) == 0 ? ((y << 1) - 1) * wx2 - 2 : ((y << 1) - 2) * wx2;
					for (int x = 0; x < width; x++) {

						rgba32[_offset] = rawData[_srcPtr];
						rgba32[_offset + 1] = rawData[_srcPtr];
						rgba32[_offset + wx2] = rawData[_srcPtr];
						rgba32[_offset + wx2 + 1] = rawData[_srcPtr];

						_srcPtr++;
						if ((transform & 4) == 0) {
							_offset -= 2;
						} else {
							_offset += 2;
						}
					}
				}
				break;
			case 3: // 270° podwójny
				for (int y = height; y > 0; y--) {
					int _offset = ((transform & 4) == 0) ? wx2 * hx2 - (y << 1) : (wx2 * hx2 - ((height - y) << 1) - 2);
					for (int x = 0; x < width; x++) {

						rgba32[_offset] = rawData[_srcPtr];
						rgba32[_offset + 1] = rawData[_srcPtr];
						rgba32[_offset - hx2] = rawData[_srcPtr];
						rgba32[_offset - hx2 + 1] = rawData[_srcPtr];

						_srcPtr++;
						_offset -= (height << 2);
					}
				}
				break;
			}
			if ((transform & 1) == 0) {
				if (imageFormat == 2) {
					return Image.createRGBImage(rgba32, width << 1, height << 1, true);
				} else {
					return Image.createRGBImage(rgba32, width << 1, height << 1, false);
				}
			} else {
				if (imageFormat == 2) {
					return Image.createRGBImage(rgba32, height << 1, width << 1, true);
				} else {
					return Image.createRGBImage(rgba32, height << 1, width << 1, false);
				}
			}
		}

		// With no transform bits set, rawData is handed over as is and the copy is skipped.
		if ((transform & 7) == 0) {
			if (imageFormat == 2) {
				return Image.createRGBImage(rawData, width, height, true);
			} else {
				return Image.createRGBImage(rawData, width, height, false);
			}
		}

		int wxh = width * height;
		int[] rgba32 = new int[width * height];
		int _srcPtr = 0;
		switch (transform & 3) {
		// This case is only reached with bit 2 set, because transform & 7 == 0 already returned
		// above. Each row therefore starts at its last cell and walks left.
		case 0:
			for (int y = 0; y < height; y++) {
				int _offset = (y + 1) * width - 1;
				for (int x = 0; x < width; x++) {
					rgba32[_offset] = rawData[_srcPtr];

					_srcPtr++;
					if ((transform & 4) == 0) {
						_offset++;
					} else {
						_offset--;
					}
				}
			}
			break;
		case 1:
			for (int y = 0; y < height; y++) {
				int _offset = ((transform & 4) == 0) ? height - y - 1 : y;
				for (int x = 0; x < width; x++) {
					rgba32[_offset] = rawData[_srcPtr];
					_srcPtr++;
					_offset += height;
				}
			}
			break;
		case 2:
			for (int y = height; y > 0; y--) {
				int _offset = ((transform & 4) == 0) ? y * width - 1 : (y - 1) * width;
				for (int x = 0; x < width; x++) {
					rgba32[_offset] = rawData[_srcPtr];

					_srcPtr++;
					if ((transform & 4) == 0) {
						_offset--;
					} else {
						_offset++;
					}
				}
			}
			break;
		case 3:
			for (int y = height; y > 0; y--) {
				int _offset = (transform & 4) == 0 ? wxh - y : wxh - (height - y) - 1;
				for (int x = 0; x < width; x++) {
					rgba32[_offset] = rawData[_srcPtr];

					_srcPtr++;
					_offset -= height;
				}
			}
			break;
		}
		if ((transform & 1) == 0) {
			if (imageFormat == 2) {
				return Image.createRGBImage(rgba32, width, height, true);
			} else {
				return Image.createRGBImage(rgba32, width, height, false);
			}
		} else {
			if (imageFormat == 2) {
				return Image.createRGBImage(rgba32, height, width, true);
			} else {
				return Image.createRGBImage(rgba32, height, width, false);
			}

		}
	}

	/**
	 * Positive set ids are replaced by 0, so any setId of 0 or more draws from the first set.
	 */
	public void drawImage(Graphics g, int imgId, int setId, int x, int y, int anchor) {
		if (setId > 0) {
			setId = 0;
		}
		g.drawImage(images[setId][imgId], x, y, anchor);
	}

	/**
	 * Same as above, with top-left anchoring.
	 */
	public void drawImage(Graphics g, int imgId, int setId, int x, int y) {
		if (setId > 0) {
			setId = 0;
		}
		g.drawImage(images[setId][imgId], x, y, DEFAULT_ANCHOR);
	}

	/**
	 * Leading bytes copied into each PNG, 29 in total. createImagePNG overwrites offsets 16 to 23
	 * with the size and appends a CRC at offset 29.
	 */
	static byte[] PNG_header = { (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0xd, (byte) 0xa,
			(byte) 0x1a, (byte) 0xa, (byte) 0x0, (byte) 0x0, (byte) 0x0, (byte) 0xd, (byte) 0x49, (byte) 0x48,
			(byte) 0x44, (byte) 0x52, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
			(byte) 8, (byte) 3, (byte) 0, (byte) 0, (byte) 0 };
	static byte[] PNG_End = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68,
			(byte) 174, (byte) 66, (byte) 96, (byte) 130 };
	/**
	 * Deflate stored-block headers. Byte 0 is the final-block flag, followed by the length low
	 * byte first and then its ones' complement. createImagePNG refills bytes 1 to 4 for each
	 * image.
	 */
	static byte[] blockStart = { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
	static byte[] finalBlockStart = { (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0 };
	/**
	 * CRC-32 lookup table for the reflected polynomial 0xedb88320, filled once when the class
	 * loads.
	 */
	static int crc_table[] = new int[256];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			int k = 8;
			while (--k >= 0) {
				if ((c & 1) != 0)
					c = 0xedb88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crc_table[n] = c;
		}
	}

	/**
	 * Working state shared by createImagePNG and its helpers: the write position, the start of the
	 * current chunk's CRC, the planned size and the block counters. Because these are static, only
	 * one PNG can be built at a time.
	 */
	static int dataptr;
	static int crcfrom;
	static int pngsize;
	static int blockCount = 0;
	static int currBlock = 0;

	/**
	 * Rows are grouped so no stored block exceeds this many bytes, since a stored block's length
	 * must fit its 16-bit field.
	 */
	static final int maxZlibBlockSize = 32768;
	/**
	 * Output buffer for the PNG being built; it is released after decoding.
	 */
	static byte[] data;


	/**
	 * Builds an indexed PNG in memory with the pixel rows stored uncompressed inside zlib stored
	 * blocks, then lets Image.createImage decode it. pal holds RGB triples and alphaEntries the
	 * matching alpha values. idata has one palette index per source pixel and is read in the order
	 * the transform requires.
	 */
	static Image createImagePNG(int width, int height, byte imageFormat, byte transform, byte[] idata, byte[] pal,
			byte[] alphaEntries, boolean isAlpha, boolean doublePixel) {

		int paletteSize = pal.length;

		if (doublePixel) {
			width <<= 1;
			height <<= 1;
		}

		int blockSize = 0;
		int finalBlockSize = 0;
		int numLinesPerBlock = 1;
		blockCount = 0;
		currBlock = 0;

		// Each output row is a zero filter byte plus one byte per pixel, so compsize is the raw
		// stream length; odd transforms swap rows and columns.
		int compsize;
		if ((transform & 1) == 0) {
			compsize = (width + 1) * height;
			if (compsize > maxZlibBlockSize) {
				// Rows per block are forced even so a doubled row and its copy never straddle a
				// block header. Example: width 200 and height 200 give compsize 40200, then 81 and
				// so 162 rows per block, blockSize 32562, one full block, and a final block of
				// 7638.
				numLinesPerBlock = maxZlibBlockSize / ((width + 1) << 1);
				numLinesPerBlock <<= 1;
				blockSize = numLinesPerBlock * (width + 1);
				blockCount = compsize / blockSize;
				finalBlockSize = compsize % blockSize;

				blockStart[1] = (byte) (blockSize & 0xFF);
				blockStart[2] = (byte) ((blockSize >>> 8) & 0xFF);
				blockStart[3] = (byte) ~blockStart[1];
				blockStart[4] = (byte) ~blockStart[2];

			} else {
				finalBlockSize = compsize;
			}
		} else {

			compsize = width * (height + 1);
			if (compsize > maxZlibBlockSize) {
				numLinesPerBlock = maxZlibBlockSize / ((height + 1) << 1);
				numLinesPerBlock <<= 1;
				blockSize = numLinesPerBlock * (height + 1);
				blockCount = compsize / blockSize;
				finalBlockSize = compsize % blockSize;
				blockStart[1] = (byte) (blockSize & 0xFF);
				blockStart[2] = (byte) ((blockSize >>> 8) & 0xFF);
				blockStart[3] = (byte) ~blockStart[1];
				blockStart[4] = (byte) ~blockStart[2];
			} else {
				finalBlockSize = compsize;
			}
		}

		// The final block header carries the remainder, or the whole stream when no split was
		// needed.
		finalBlockStart[1] = (byte) (finalBlockSize & 0xFF);
		finalBlockStart[2] = (byte) ((finalBlockSize >>> 8) & 0xFF);
		finalBlockStart[3] = (byte) ~finalBlockStart[1];
		finalBlockStart[4] = (byte) ~finalBlockStart[2];

		// fixed overhead: header, chunk framing, zlib header, final block header, adler, IEND
		pngsize = paletteSize + compsize + 80 + blockCount * 5;
		// The 80 above breaks down as 33 for the leading bytes and their CRC, 12 each for the
		// palette and data chunk framing, 2 zlib bytes, 5 for the final block header, 4 for
		// Adler-32 and 12 for the closing bytes. Each full block adds 5 more.
		boolean write_tRNS = false;
		if (alphaEntries != null && alphaEntries.length > 0 && alphaEntries.length == 1 ? alphaEntries[0] != 255
				: isAlpha) {
			// A transparency chunk adds 12 bytes of framing plus one byte per alpha entry.
			pngsize += 12 + alphaEntries.length;
			write_tRNS = true;
		}
		data = new byte[pngsize];

		int i;
		for (i = 0; i < PNG_header.length; i++) {
			data[i] = PNG_header[i];
		}

		// Width and height go at offsets 16 and 20 inside the copied header; a transposing
		// transform writes them swapped.
		dataptr = 16;
		if ((transform & 1) == 0) {
			writeInt(width);
			writeInt(height);
		} else {
			writeInt(height);
			writeInt(width);
		}

		// The CRC covers the 17 bytes from offset 12 (the four-byte chunk type plus the 13 bytes
		// after it) and is written at offset 29.
		dataptr = 29;

		writeInt(calc_crc(data, 12, 17));

		// Palette chunk: length, type, the RGB bytes, then a CRC taken from the type onward, which
		// is why crcfrom is set after the length is written.
		writeInt(paletteSize);
		crcfrom = dataptr;

		writeInt(0x504c5445L);
		for (i = 0; i < paletteSize; i++) {
			data[dataptr++] = pal[i];
		}
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		if (write_tRNS) {
			writeInt(alphaEntries.length);
			crcfrom = dataptr;
			writeInt(0x74524e53L);
			for (i = 0; i < alphaEntries.length; i++) {
				data[dataptr++] = alphaEntries[i];
			}
			writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
		}

		// Data chunk length is the pixel stream plus 2 zlib header bytes, 4 Adler-32 bytes and 5
		// header bytes per block, counting the final one.
		writeInt(compsize + 6 + (blockCount + 1) * 5);
		crcfrom = dataptr;
		writeInt(0x49444154L);
		data[dataptr++] = (byte) 0x78; // zlib stream header
		data[dataptr++] = (byte) 0xda; // zlib stream header

		// An unsplit stream gets its single final block header now. A split stream starts with
		// currBlock at 1 and lets the row loops call writeBlockStart at each block boundary.
		if (blockCount == 0) {
			data[dataptr++] = finalBlockStart[0];
			data[dataptr++] = finalBlockStart[1];
			data[dataptr++] = finalBlockStart[2];
			data[dataptr++] = finalBlockStart[3];
			data[dataptr++] = finalBlockStart[4];
		} else {
			currBlock = 1;
		}

		// Adler-32 runs over the uncompressed bytes. adler1 sums the bytes and adler2 sums adler1,
		// both reduced modulo 65521 after every byte so neither can overflow. A zero filter byte
		// leaves adler1 unchanged but still adds it to adler2.
		int adlerstart = dataptr;
		int adler1 = 1;
		int adler2 = 0;

		// Doubled path: width and height are already doubled, so the source is half of each. Each
		// source row is written once with every index repeated, then that finished row is copied,
		// with its own filter byte, to form the second row.
		if (doublePixel) {

			int _srcPtr = 0;

			int heightSrc = height >> 1;
			int widthSrc = width >> 1;

			switch (transform & 3) {
			case 0:
				for (int y = 0; y < heightSrc; y++) {

					// y << 1 counts output rows, and since numLinesPerBlock is even, a header only
					// ever lands before a row pair.
					if (currBlock > 0 && ((y << 1) % (numLinesPerBlock)) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y * widthSrc : (y + 1) * widthSrc - 1;

					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;
					for (int x = 0; x < widthSrc; x++) {
						// Normalny rząd podwójny pixel
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
						if ((transform & 4) == 0) {
							_offset++;
						} else {
							_offset--;
						}
					}
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					// Copy prev rząd
					int z = dataptr - width - 1;
					for (int x = 0; x < width; x++) {
						byte tmp = data[z++];
						data[dataptr++] = tmp;
						adler1 += tmp & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
					}

				}
				break;
			// Output rows are source columns here. Each row pair walks one source column from the
			// bottom, or from the top when bit 2 is set, in steps of widthSrc.
			case 1: // 90°
				for (int y = widthSrc; y > 0; y--) {
					if (currBlock > 0 && (((widthSrc - y) << 1) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? heightSrc * widthSrc - y : widthSrc - y;
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < heightSrc; x++) {
						// Normalny rząd podwójny pixel
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset -= widthSrc;
						} else {
							_offset += widthSrc;
						}

					}

					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					// Copy prev rząd
					int z = dataptr - height - 1;
					for (int x = 0; x < height; x++) {
						byte tmp = data[z++];
						data[dataptr++] = tmp;
						adler1 += tmp & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
					}

				}
				break;
			case 2:
				for (int y = heightSrc; y > 0; y--) {
					if (currBlock > 0 && (((heightSrc - y) << 1) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y * widthSrc - 1 : (y - 1) * widthSrc;
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < widthSrc; x++) {
						// Normalny rząd podwójny pixel
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset--;
						} else {
							_offset++;
						}

					}
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					// Copy prev rząd
					int z = dataptr - width - 1;
					for (int x = 0; x < width; x++) {
						byte tmp = data[z++];
						data[dataptr++] = tmp;
						adler1 += tmp & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
					}

				}
				break;
			// Walks source column y - 1, from the rightmost column leftward, reading top down
			// unless bit 2 is set.
			case 3:
				for (int y = widthSrc; y > 0; y--) {
					if (currBlock > 0 && (((widthSrc - y) << 1) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y - 1
							: widthSrc * (heightSrc - 1) + (y - 1);
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < heightSrc; x++) {
						// Normalny rząd podwójny pixel
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset += widthSrc;
						} else {
							_offset -= widthSrc;
						}

					}
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					// Copy prev rząd
					int z = dataptr - height - 1;
					for (int x = 0; x < height; x++) {
						byte tmp = data[z++];
						data[dataptr++] = tmp;
						adler1 += tmp & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
					}

				}
				break;
			}

		}

		// normalny
		else {

			// Single-size path: one output row per pass, with a block header check before each
			// row.
			int _srcPtr = 0;

			switch (transform & 3) {
			case 0:
				for (int y = 0; y < height; y++) {

					if (currBlock > 0 && (y % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y * width : (y + 1) * width - 1;
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;
					for (int x = 0; x < width; x++) {

						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset++;
						} else {
							_offset--;
						}

					}
				}
				break;
			// For width 3 and height 2 without bit 2, the first output row reads offsets 3 then 0,
			// which is source column 0 from bottom to top.
			case 1: // 90°
				for (int y = width; y > 0; y--) {
					if (currBlock > 0 && ((width - y) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? height * width - y : width - y;
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < height; x++) {
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;
						if ((transform & 4) == 0) {
							_offset -= width;
						} else {
							_offset += width;
						}

					}
				}
				break;
			case 2:
				for (int y = height; y > 0; y--) {
					if (currBlock > 0 && ((height - y) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y * width - 1 : (y - 1) * width;
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < width; x++) {
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset--;
						} else {
							_offset++;
						}

					}
				}
				break;
			// Reads source column y - 1, starting with the rightmost column and reading down; bit
			// 2 starts at the bottom row and reads up.
			case 3:
				for (int y = width; y > 0; y--) {
					if (currBlock > 0 && ((width - y) % numLinesPerBlock) == 0)
						writeBlockStart();

					int _offset = ((transform & 4) == 0) ? y - 1 : width * (height - 1) + (y - 1);
					data[dataptr++] = 0;
					adler2 += adler1;
					adler1 = adler1 % 65521;
					adler2 = adler2 % 65521;

					for (int x = 0; x < height; x++) {
						// Normalny rząd
						data[dataptr++] = idata[_offset];
						adler1 += idata[_offset] & 0xFF;
						adler2 += adler1;
						adler1 = adler1 % 65521;
						adler2 = adler2 % 65521;

						if ((transform & 4) == 0) {
							_offset += width;
						} else {
							_offset -= width;
						}

					}
				}
				break;
			}

		}

		// Adler-32 goes big-endian at the end of the zlib data, then the CRC covers the data chunk
		// from its type onward.
		writeInt((adler2 << 16) | adler1);
		writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

		// The closing bytes follow, and decoding uses dataptr as the length.
		for (i = 0; i < PNG_End.length; i++) {
			data[dataptr++] = PNG_End[i];
		}

		Image temp = Image.createImage(data, 0, dataptr);
		data = null;
		return temp;

	}

	/**
	 * Writes a full-size header while currBlock is at most blockCount, otherwise the final one.
	 * With blockCount 1, currBlock starts at 1: the first call writes a full header and moves
	 * currBlock to 2, and the next call writes the final header.
	 */
	static void writeBlockStart() {
		if (currBlock <= blockCount) {
			data[dataptr++] = blockStart[0];
			data[dataptr++] = blockStart[1];
			data[dataptr++] = blockStart[2];
			data[dataptr++] = blockStart[3];
			data[dataptr++] = blockStart[4];
			currBlock++;
		} else {
			data[dataptr++] = finalBlockStart[0];
			data[dataptr++] = finalBlockStart[1];
			data[dataptr++] = finalBlockStart[2];
			data[dataptr++] = finalBlockStart[3];
			data[dataptr++] = finalBlockStart[4];
		}
	}

	/**
	 * Writes the low 32 bits big-endian at dataptr and advances it by 4. The long parameter lets
	 * chunk types and CRCs above 0x7FFFFFFF pass through unchanged.
	 */
	static void writeInt(long crc) {
		data[dataptr++] = (byte) ((crc >>> 24) & 0xFF);
		data[dataptr++] = (byte) ((crc >>> 16) & 0xFF);
		data[dataptr++] = (byte) ((crc >>> 8) & 0xFF);
		data[dataptr++] = (byte) (crc & 0xFF);
	}

	/**
	 * Table-driven CRC-32: starts from all ones, consumes len bytes from off, and returns the
	 * complement as an unsigned value in a long.
	 */
	static long calc_crc(byte[] buf, int off, int len) {
		int c = 0xffffffff;
		while (--len >= 0)
			c = crc_table[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);

		return ~c & 0xffffffffL;
	}
}
