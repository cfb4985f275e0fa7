/*
 * Loads sprite animations from a binary description resource and, optionally, their images from a
 * palette-based image resource, then draws any frame of any animation onto a Graphics. The
 * constructor runs its steps in a fixed order: it reads the frame and animation tables, decodes
 * the images, caches the image sizes, and then derives a bounding box per frame from the part
 * offsets and image sizes. A frame is a list of parts, each an image index plus an offset. An
 * animation is a list of steps, each a frame index plus an offset of its own. Painting adds both
 * offsets to the caller's position and can skip frames or parts that lie off screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameAnimation
{
	private static final Random random = new Random();

	/**
	 * Play modes read by correctFrame; any other value leaves the frame number unchanged there.
	 */
	public static final int PLAY_ANIMATION_LOOP = 0;
	public static final int PLAY_ANIMATION_ONCE = 1;
	public static final int PLAY_ANIMATION_LOOP_POING = 3;

	/**
	 * Clipping modes for paintAnimation. CLIP_BOUNDING_BOX skips a whole frame whose box lies off
	 * screen, and CLIP_ALL also skips single parts that lie off screen. Any other value,
	 * CLIP_ELEMENTS included, draws every part.
	 */
	public static final int CLIP_NONE = 0;
	public static final int CLIP_BOUNDING_BOX = 1;
	public static final int CLIP_ELEMENTS = 2;
	public static final int CLIP_ALL = 3;

	/**
	 * Indexed by frame, then by part: the image index drawn and that part's offset from the frame
	 * origin. For one frame all three rows have the same length.
	 */
	public short[][] animationFrameFileNumber;
	public short[][] animationFramePositionX;
	public short[][] animationFramePositionY;

	/**
	 * Per-frame bounding box built by setFramesBoundingBox, in the same coordinates as the part
	 * offsets; paintAnimation tests it against the screen.
	 */
	public short[] animationFrameLeft;
	public short[] animationFrameRight;
	public short[] animationFrameUp;
	public short[] animationFrameDown;

	/**
	 * Indexed by animation, then by step: the frame index shown and the offset added at that step.
	 * moveAnimationX and moveAnimationY return how this offset changes between steps.
	 */
	public short[][] animationFrameNumber;
	public short[][] animationPositionX;
	public short[][] animationPositionY;


	/**
	 * Screen size used only by the clipping tests in paintAnimation.
	 */
	public short screenWidth;
	public short screenHeight;


	/**
	 * When set, part offsets are doubled as they are read; step offsets are not.
	 */
	private boolean isDoublePixel = false;


	/**
	 * Decoded images, indexed by the image numbers stored in animationFrameFileNumber, with their
	 * widths and heights cached alongside; a null entry is an image that was not decoded.
	 */
	public Image[] animationImage;  // Images
	public short[] animationImageWidth;
	public short[] animationImageHeight;


	/**
	 * The boxes need the image sizes, so they are built last. isAnimation may be null to select
	 * every animation, and the size arguments are truncated to short.
	 */
	GameAnimation(MIDlet midlet, String animationFileName, String imagesFileName, boolean[] isAnimation, boolean bgs, int _screenWidth, int _screenHeight)
	{
		screenWidth = (short)_screenWidth;
		screenHeight = (short)_screenHeight;

		// Filled by loadAnimationFile with the images that the selected animations use; image
		// indices must stay below 512.
		boolean[] isImage = new boolean[512];

		loadAnimationFile(midlet, animationFileName, isAnimation, isImage);

		// Without bgs no images are loaded, animationImage stays null, and every box comes from
		// the part offsets alone. A null mask means every image in the file is decoded, using
		// palette set 0.
		if(bgs)
		{
			animationImage = loadImagesBGS(midlet, imagesFileName, 0, null);
		}

	    // Entries left null by the decoder keep a size of zero.
	    if(animationImage != null)
		{
			animationImageWidth = new short[animationImage.length];
			animationImageHeight = new short[animationImage.length];
			for(int i = 0; i<animationImage.length; ++i)
			{
				if(animationImage[i] != null)
				{
					animationImageWidth[i] = (short)animationImage[i].getWidth();
					animationImageHeight[i] = (short)animationImage[i].getHeight();
				}
			}
		}

		setFramesBoundingBox();
	}


	/**
	 * Drops every table and image and then requests garbage collection. After this call all tables
	 * are null, so the getters and paintAnimation must not be called again.
	 */
	public void freeMemory()
	{
		if(animationImage != null)
		{
			for(int i=0; i<animationImage.length; ++i)
			{
				animationImage[i] = null;
			}
			animationImage = null;
	    }

		if(animationFrameFileNumber != null)
		{
			for(int i=0; i<animationFrameFileNumber.length; ++i)
			{
				animationFrameFileNumber[i] = null;
			}
			animationFrameFileNumber = null;
		}

		if(animationFramePositionX != null)
		{
			for(int i=0; i<animationFramePositionX.length; ++i)
			{
				animationFramePositionX[i] = null;
			}
			animationFramePositionX = null;
		}

		if(animationFramePositionY != null)
		{
			for(int i=0; i<animationFramePositionY.length; ++i)
			{
				animationFramePositionY[i] = null;
			}
			animationFramePositionY = null;
		}

		animationFrameLeft = null;
		animationFrameRight = null;
		animationFrameUp = null;
		animationFrameDown = null;

		if(animationFrameNumber != null)
		{
			for(int i=0; i<animationFrameNumber.length; ++i)
			{
				animationFrameNumber[i] = null;
			}
			animationFrameNumber = null;
		}

		if(animationPositionX != null)
		{
			for(int i=0; i<animationPositionX.length; ++i)
			{
				animationPositionX[i] = null;
			}
			animationPositionX = null;
		}

		if(animationPositionY != null)
		{
			for(int i=0; i<animationPositionY.length; ++i)
			{
				animationPositionY[i] = null;
			}
			animationPositionY = null;
		}

		animationImageWidth = null;
		animationImageHeight = null;

System.gc();
	}


	/**
	 * Always reports one palette set, whichever set was loaded.
	 */
	public int getSetsNum()
	{
		return 1;
	}

	/**
	 * Number of animations read from the file; fails with a NullPointerException if the table was
	 * never created.
	 */
	public int getAnimationNum()
	{
		return animationFrameNumber.length;
	}


	/**
	 * Box width of the frame shown at step m of animation n, found by looking up the frame index
	 * first. Example: Left -4 and Right 7 give 11.
	 */
	public final int getWidth(int n, int m)
	{
		return animationFrameRight[animationFrameNumber[n][m]] - animationFrameLeft[animationFrameNumber[n][m]];
	}


	/**
	 * Up is the larger edge, so the result is never negative; Up 8 and Down -5 give 13.
	 */
	public final int getHeight(int n, int m)
	{
		return animationFrameUp[animationFrameNumber[n][m]] - animationFrameDown[animationFrameNumber[n][m]];
	}


	/**
	 * Widest box over all frames, including frames no animation uses. The result is 0 when there
	 * are no frames or when every box is empty.
	 */
	public final int getWidth()
	{
	    int width = 0;
	    for(int i=0; i<animationFrameRight.length; ++i)
	    {
	        int w = animationFrameRight[i] - animationFrameLeft[i];
	        if(w>width) width = w;
	    }
	    return width;
	}


	/**
	 * Tallest box over all frames, found the same way as getWidth().
	 */
	public final int getHeight()
	{
	    int height = 0;
	    for(int i=0; i<animationFrameUp.length; ++i)
	    {
	        int h = animationFrameUp[i] - animationFrameDown[i];
	        if(h>height) height = h;
	    }
	    return height;
	}


	/**
	 * Number of steps in animation anim, which is not the number of distinct frames it uses.
	 */
	public final int getFrameNum(int anim)
	{
	    return animationFrameNumber[anim].length;
	}


	/**
	 * Builds one box per frame that encloses all its parts. Down is the smallest part Y and Up is
	 * the largest part Y plus its height, so Up is never less than Down. Example: parts at (-4, 2)
	 * sized 10x6 and (3, -5) sized 4x4 give Left -4, Right 7, Down -5, Up 8. A part whose image is
	 * null, or all parts when no images were loaded, count as zero size, and a frame with no parts
	 * keeps a zero box.
	 */
	private void setFramesBoundingBox()
	{
		if(animationFrameFileNumber == null) return;

	    final int _animationFrameNumber = animationFrameFileNumber.length;
	    int _imageWidth = 0;
	    int _imageHeight = 0;

		animationFrameLeft = new short[_animationFrameNumber];
		animationFrameRight = new short[_animationFrameNumber];
		animationFrameUp = new short[_animationFrameNumber];
		animationFrameDown = new short[_animationFrameNumber];

		for(int i = 0; i<_animationFrameNumber; ++i)
		    {
		    final int _animationFrameParts = (animationFrameFileNumber[i] == null) ? 0 : animationFrameFileNumber[i].length;

		    if(_animationFrameParts > 0)
		    {
		    	// The first part seeds all four edges, so the loop below only has to widen them.
		    	_imageWidth = (animationImage != null && animationImage[animationFrameFileNumber[i][0]] != null) ? animationImage[animationFrameFileNumber[i][0]].getWidth() : 0;
			    _imageHeight = (animationImage != null && animationImage[animationFrameFileNumber[i][0]] != null) ? animationImage[animationFrameFileNumber[i][0]].getHeight() : 0;

				animationFrameLeft[i] = animationFramePositionX[i][0];
				animationFrameRight[i] = (short)(animationFramePositionX[i][0] + _imageWidth);
				animationFrameUp[i] = (short)(animationFramePositionY[i][0] + _imageHeight);
				animationFrameDown[i] = animationFramePositionY[i][0];
		    }

			// Starts at 1 because part 0 has already seeded the box.
			for(int j = 1; j<_animationFrameParts; ++j)
			{
				_imageWidth = (animationImage != null && animationImage[animationFrameFileNumber[i][j]] != null) ? animationImage[animationFrameFileNumber[i][j]].getWidth() : 0;
			    _imageHeight = (animationImage != null && animationImage[animationFrameFileNumber[i][j]] != null) ? animationImage[animationFrameFileNumber[i][j]].getHeight() : 0;

				if(animationFramePositionX[i][j] < animationFrameLeft[i])
				{
					animationFrameLeft[i] = animationFramePositionX[i][j];
				}
				if(animationFramePositionX[i][j] + _imageWidth > animationFrameRight[i])
				{
					animationFrameRight[i] = (short)(animationFramePositionX[i][j] + _imageWidth);
				}
				if(animationFramePositionY[i][j] + _imageHeight > animationFrameUp[i])
				{
					animationFrameUp[i] = (short)(animationFramePositionY[i][j] + _imageHeight);
				}
				if(animationFramePositionY[i][j] < animationFrameDown[i])
				{
					animationFrameDown[i] = animationFramePositionY[i][j];
				}
			}
		}
	}


	/**
	 * Layout: a frame count (short), an animation count (short) and a type byte, plus a flag byte
	 * for type 3. Then come the frames, each an unsigned part count followed by its parts, and the
	 * animations, each an unsigned step count followed by its steps. The type sets how offsets are
	 * stored: 1 signed bytes, 2 shorts, 3 byte or short by flag, 4 two 12-bit values in three
	 * bytes. Any other type reads no offsets and leaves them 0.
	 */
	private void loadAnimationFile(MIDlet midlet, String name, boolean[] isAnimation, boolean[] isImage)
	{
boolean _afpX = false;
boolean _afpY = false;
boolean _apX = false;
boolean _apY = false;

	    InputStream is = null;
	    DataInputStream dis = null;

		boolean[] isFrame = null;

		try
		{
			is = midlet.getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);

			// Counts are signed shorts; a negative count makes the array allocation throw, which
			// lands in the catch below.
			int _animationFrameNumber = dis.readShort();
			isFrame = new boolean[_animationFrameNumber];
			int _animationNumber = dis.readShort();
			int _animationFileType = dis.readByte();

			// Bits 0 to 3 of the flag byte choose a short instead of a byte for frame X, frame Y,
			// step X and step Y, in that order. Example: 0x05 gives shorts for frame X and step X,
			// and bytes for both Y values.
			if(_animationFileType == 3)
			{
int _tempType3Setup = dis.readByte();
_afpX = ((_tempType3Setup&0x01) == 0x01);
_afpY = (((_tempType3Setup>>1)&0x01) == 0x01);
_apX = (((_tempType3Setup>>2)&0x01) == 0x01);
_apY = (((_tempType3Setup>>3)&0x01) == 0x01);
			}

			animationFrameFileNumber = new short[_animationFrameNumber][];
			animationFramePositionX = new short[_animationFrameNumber][];
			animationFramePositionY = new short[_animationFrameNumber][];

			animationFrameNumber = new short[_animationNumber][];
			animationPositionX = new short[_animationNumber][];
			animationPositionY = new short[_animationNumber][];

			for(int i = 0; i<_animationFrameNumber; ++i)
			{
				// The part count and the image index are unsigned bytes, so a frame has at most
				// 255 parts and uses images 0 to 255.
				short _animationFrameParts = (short)dis.readUnsignedByte();
				animationFrameFileNumber[i] = new short[_animationFrameParts];
				animationFramePositionX[i] = new short[_animationFrameParts];
				animationFramePositionY[i] = new short[_animationFrameParts];

				for(int j = 0; j < _animationFrameParts; j++)
				{
					animationFrameFileNumber[i][j] = (short)dis.readUnsignedByte();

					if(_animationFileType == 1)
					{
						animationFramePositionX[i][j] = dis.readByte();
						animationFramePositionY[i][j] = dis.readByte();
					}
					else if(_animationFileType == 2)
					{
						animationFramePositionX[i][j] = dis.readShort();
						animationFramePositionY[i][j] = dis.readShort();
					}
					else if(_animationFileType == 3)
					{
						animationFramePositionX[i][j] = (_afpX) ? dis.readShort() : dis.readByte();
						animationFramePositionY[i][j] = (_afpY) ? dis.readShort() : dis.readByte();
					}
					else if(_animationFileType == 4)
					{
						// The high nibble of the first byte and the second byte form X; the low
						// nibble and the third byte form Y. Values above 0x800 are made negative
						// by subtracting 0x1000. Example: bytes 0xF0, 0xFE, 0x05 give X 0xFFE =
						// 4094, hence -2, and Y 5.
						byte _tempByte0 = dis.readByte();
						byte _tempByte1 = dis.readByte();
						byte _tempByte2 = dis.readByte();
						animationFramePositionX[i][j] = (short)(((_tempByte0 >> 4) & 0x0f) << 8 | (_tempByte1 & 0xff));
						animationFramePositionX[i][j] = (animationFramePositionX[i][j] > 0x0800) ? (short)(animationFramePositionX[i][j] - 0x1000) : animationFramePositionX[i][j];
						animationFramePositionY[i][j] = (short)((_tempByte0 & 0x0f) << 8 | (_tempByte2 & 0xff));
						animationFramePositionY[i][j] = (animationFramePositionY[i][j] > 0x0800) ? (short)(animationFramePositionY[i][j] - 0x1000) : animationFramePositionY[i][j];
					}

					// This doubling applies to part offsets only; step offsets read below are
					// never doubled.
					if(isDoublePixel)
					{
						animationFramePositionX[i][j] <<= 1;
						animationFramePositionY[i][j] <<= 1;
					}
				}
			}


			for(int i = 0; i<_animationNumber; ++i)
			{
				// Each step reads a signed short frame index followed by its offset, in the same
				// format as the parts.
				short _animationLength = (short)dis.readUnsignedByte();
				animationFrameNumber[i] = new short[_animationLength];
				animationPositionX[i] = new short[_animationLength];
				animationPositionY[i] = new short[_animationLength];

				for(int j = 0; j<_animationLength; ++j)
				{
					animationFrameNumber[i][j] = dis.readShort();
					// A null isAnimation selects all animations. Frame numbers must stay below the
					// frame count to fit isFrame.
					if((isAnimation==null) || isAnimation[i]) isFrame[animationFrameNumber[i][j]] = true;

					if(_animationFileType == 1)
					{
						animationPositionX[i][j] = dis.readByte();
						animationPositionY[i][j] = dis.readByte();
					}
					else if(_animationFileType == 2)
					{
						animationPositionX[i][j] = dis.readShort();
						animationPositionY[i][j] = dis.readShort();
					}
					else if(_animationFileType == 3)
					{
						animationPositionX[i][j] = (_apX) ? dis.readShort() : dis.readByte();
						animationPositionY[i][j] = (_apY) ? dis.readShort() : dis.readByte();
					}
					else if(_animationFileType == 4)
					{
						byte _tempByte0 = dis.readByte();
						byte _tempByte1 = dis.readByte();
						byte _tempByte2 = dis.readByte();
						animationPositionX[i][j] = (short)(((_tempByte0 >> 4) & 0x0f) << 8 | (_tempByte1 & 0xff));
						animationPositionX[i][j] = (animationPositionX[i][j] > 0x0800) ? (short)(animationPositionX[i][j] - 0x1000) : animationPositionX[i][j];
						animationPositionY[i][j] = (short)((_tempByte0 & 0x0f) << 8 | (_tempByte2 & 0xff));
						animationPositionY[i][j] = (animationPositionY[i][j] > 0x0800) ? (short)(animationPositionY[i][j] - 0x1000) : animationPositionY[i][j];
					}
				}
			}

			dis.close();
			dis = null;
			is = null;
		}
		catch(Exception e)
		{
			// Any read error ends here, including a resource that cannot be found. The tables keep
			// whatever was read, and rows not yet reached stay null.
			System.out.println("loadAnimationFile Exception: Błąd pliku o nazwie:  " + name);
			if(is != null)
			{
				try { is.close(); } catch(Exception ed) {} is = null;
			}
			if(dis != null)
			{
				try { dis.close(); } catch(Exception ed) {} dis = null;
			}
		}

		// Marks every image used by a frame that a selected animation references. Image indices
		// must stay below 512. A file that could not be read up to its tables marks nothing.
		for(int i = 0; animationFrameFileNumber != null && i<animationFrameFileNumber.length; ++i)
		{
			if(isFrame[i])
			{
				for(int j = 0; j<animationFrameFileNumber[i].length; ++j) isImage[animationFrameFileNumber[i][j]] = true;
			}
		}
	}


	/**
	 * Layout: three skipped bytes, a version byte, the set and group counts, and a table of
	 * palette indices per set and group. Then come the palettes with their colours and
	 * transparency masks, an image table, the raw set sizes and formats, and finally the raw
	 * pixels. palettesSetNumber picks which set maps groups to palettes. A non-null isImage limits
	 * which images are built, and raw sets that no requested image uses are skipped. Returns null
	 * on any read error.
	 */
	public static Image[] loadImagesBGS(MIDlet midlet, String name, int palettesSetNumber, boolean[] isImage)
	{
		DataInputStream dis = null;
		Image[] images;
		int count = 0;

		// The bit of each image's alpha-usage byte that belongs to the chosen set; for set 2 it is
		// 0x04. For sets above 7 no bit of a byte matches, so in version 2 or later files their
		// images never use alpha.
		short alphaUsageBit = 1;
		alphaUsageBit<<=palettesSetNumber;

		try
		{
			dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));

			// Info
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// Version
			byte BGSversion = dis.readByte();

			// The requested set must exist in the file; otherwise the method throws into the catch
			// and returns null.
			int _palSets = dis.readUnsignedByte();
			if(_palSets <= palettesSetNumber) throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
			int _palGroups = dis.readUnsignedByte();
			short[] _palettesIndices = new short[_palGroups];

			//Palette sets
			for(int z=0; z<_palSets; z++)
			{
				// Only the requested set is kept. count ends as the highest palette index the set
				// uses, and the increment below turns it into a slot for each palette the set can
				// point to. Example: indices 0, 3, 1 give count 3, then 4 slots.
				if(z == palettesSetNumber)
				{	//Load palettes indices of specified set
					for(int i=0; i<_palGroups; i++)
					{
						_palettesIndices[i] = (short)dis.readUnsignedByte();
						if(_palettesIndices[i] > count) count = _palettesIndices[i];
					}
				}
				else dis.skipBytes(_palGroups); //Skip unwanted set
			}

			// Palettes data
			count++;
			int[][] _rgbEntries = new int[count][];
			int _palettesInFile = dis.readUnsignedByte();

			for(int i=0; i<_palettesInFile; i++)
			{
				boolean _isPaletteUsed = false;
		
				for(int g = 0; g<_palGroups; g++)
				{
					if(_palettesIndices[g] == i)
					{
						// The colour count is stored minus one, so a stored 0 means one colour;
						// each colour is an opaque RGB triple.
						count = dis.readUnsignedByte() + 1;
						_rgbEntries[i] = new int[count];

						int _tempColor = 0;
						for(int c=0; c<count; c++)
						{
							_tempColor = 0xff000000;
							_tempColor |= (dis.readByte() << 16) & 0x00ff0000;
							_tempColor |= (dis.readByte() << 8) & 0x0000ff00;
							_tempColor |= dis.readByte() & 0xff;

							_rgbEntries[i][c] = _tempColor;
						}

						// Transparency mask
						count = dis.readUnsignedByte() + 1;
						for(int c=0; c<count; c++)
						{
							// A zero mask byte clears alpha, making that colour fully transparent;
							// any other value keeps it opaque. The mask must not be longer than
							// the palette.
							_rgbEntries[i][c] &= (dis.readByte()==0) ? 0x00ffffff : 0xffffffff;
						}

						_isPaletteUsed = true;
						break;
					}
				}

				// Palettes the chosen set does not use are skipped by their stored sizes. The RGB
				// block comes first and the mask second, because each size byte sits just before
				// its block.
				if(!_isPaletteUsed) dis.skipBytes((dis.readUnsignedByte() + 1) * 3); //Skip palette data (RGB)
				if(!_isPaletteUsed) dis.skipBytes((dis.readUnsignedByte() + 1));     //Skip transparency mask data
			}

			// Images
			short _imagesNumber = (short)dis.readUnsignedByte();
			// For each image: a transform byte, its palette group, the raw data set it draws from,
			// and, from version 2 on, an alpha-usage byte.
			images = new Image[_imagesNumber];
			byte[] _imagesTransformations = new byte[_imagesNumber];
			short[] _imagesDataIndices = new short[_imagesNumber];
			short[] _imagesGroupIndices = new short[_imagesNumber];
			byte[] _imagesAlphaUsage = null;
			if(BGSversion >= 2) _imagesAlphaUsage = new byte[_imagesNumber];

			for(int i = 0; i<_imagesNumber; ++i)
			{
				_imagesTransformations[i] = dis.readByte();
				_imagesGroupIndices[i] = (short)dis.readUnsignedByte();
				_imagesDataIndices[i] = (short)dis.readUnsignedByte();
				if(BGSversion >= 2) _imagesAlphaUsage[i] = dis.readByte();
			}

			// Raw data sets info
			count = dis.readUnsignedByte();
			short[] _rawDataSetsWidths = new short[count];
			short[] _rawDataSetsHeights = new short[count];
			byte[] _rawDataSetsFormats = new byte[count];

			for(int i = 0; i<count; ++i)
			{
				// Width and height are unsigned shorts held in shorts. The format byte sets the
				// bytes per pixel: 1 for indexed, 3 for RGB, 4 for RGBA.
				_rawDataSetsWidths[i] = (short)dis.readUnsignedShort();
				_rawDataSetsHeights[i] = (short)dis.readUnsignedShort();
				_rawDataSetsFormats[i] = dis.readByte(); //0-indexed color bytes; 1-RGB; 2-RGBA
			}

			// Raw data sets data
			for(int i = 0; i<count; ++i)
			{
				final int bytesPerPixel = (_rawDataSetsFormats[i]==0) ? 1 : ((_rawDataSetsFormats[i]==1) ? 3 : 4);
				// Bytes this set takes in the stream, used both to read it and to skip it.
				// Example: a 16 by 8 set is 128 bytes when indexed and 384 bytes as RGB.
				final int rawSize = _rawDataSetsWidths[i] * _rawDataSetsHeights[i] * bytesPerPixel;
				boolean _isDataLoaded = false;

				// Raw Data
				byte[] _rawData = null;
				int[] _rawDataInt = null;

				// Process all images using raw data
				for(int im=0; im<_imagesNumber; im++)
				{
					// Every requested image that uses raw set i is built from it. The pixels are
					// read once, at the first such image, and shared by the rest.
					if((isImage == null || isImage[im]) && _imagesDataIndices[im] == i) //If same data set and we want to load it
					{
						if(!_isDataLoaded)
						{
						    // Load raw data
						    switch(bytesPerPixel)
						    {
						    	case 1:
									_rawData = new byte[rawSize];
									dis.readFully(_rawData);
									break;

								case 3:
									_rawDataInt = new int[_rawDataSetsWidths[i]*_rawDataSetsHeights[i]];
									_rawData = new byte[rawSize];
									dis.readFully(_rawData);

									// Packs each RGB triple into one opaque ARGB pixel, then drops
									// the byte copy.
									for(int offBytes = 0, offInt = 0; offInt<_rawDataInt.length; offInt++)
									{
										_rawDataInt[offInt] = 0xff000000;
										_rawDataInt[offInt] |= ((_rawData[offBytes++] & 0xff) << 16) & 0x00ff0000;
										_rawDataInt[offInt] |= ((_rawData[offBytes++] & 0xff) << 8) & 0x0000ff00;
										_rawDataInt[offInt] |= _rawData[offBytes++] & 0xff & 0xff;
									}
									_rawData = null;
									break;

								case 4:
									// RGBA pixels are read as big-endian ints, as stored.
									final int size = _rawDataSetsWidths[i]*_rawDataSetsHeights[i];
									_rawDataInt = new int[size];

									for(int offInt = 0; offInt<size; offInt++)
									{
										_rawDataInt[offInt] = dis.readInt();
									}
									break;
							}
							_isDataLoaded = true;
						}

						switch(bytesPerPixel)
						{
							case 1:
								boolean isAlpha;
								// From version 2 on, the image's alpha bit for the chosen set
								// decides whether alpha is kept; older files always keep it.
								if(BGSversion >= 2) isAlpha = ((_imagesAlphaUsage[im] & 0xff & alphaUsageBit) != 0);
								else isAlpha = true;
System.out.println(name);
								// The colours come from the palette that the chosen set assigns to
								// this image's group.
								images[im] = createFromBGSCreateRGBImageVersion(_rawDataSetsWidths[i], _rawDataSetsHeights[i], _rawDataSetsFormats[i], _imagesTransformations[im], _rawData, _rgbEntries[_palettesIndices[_imagesGroupIndices[im]]], isAlpha);
								break;
						}
					}
				}

				// Skip raw data set not used by any requested image
				if(!_isDataLoaded) dis.skipBytes(rawSize);
			}

			dis.close();
			dis = null;
		}
		catch(Exception e)
		{
			// Any failure discards all images, including those already built.
			System.out.println("loadImages Exception: B??d pliku o nazwie:  " + name);
			images = null;
			if(dis != null)
			{
				try { dis.close(); } catch(Exception ed) {} dis = null;
			}
		}

		return images;
	}


	/**
	 * Maps each pixel byte through rgbEntries; a byte past the palette's end becomes 0, which is a
	 * fully transparent pixel. Source pixels are read row by row, with width pixels per row.
	 */
	static Image createFromBGSCreateRGBImageVersion(int width, int height, byte imageFormat, byte transform, byte[] rawData, int[] rgbEntries, boolean _isAlpha)
	{
		int[] _data = new int[width*height];
		int _srcPtr = 0;
		int _rawLength = rgbEntries.length;

		// Layouts by (transform & 3), without and with bit 2. Case 0 is a plain copy, or each row
		// mirrored. Case 2 is a half turn, or a top-to-bottom mirror. Case 1 is a quarter turn
		// clockwise, or a transpose. Case 3 is a quarter turn anticlockwise, or a transpose across
		// the other diagonal.
		boolean rowMajor = ((transform&4)==0);

				int x, y, k=0, _offset, _offset1, _offset2;
				switch(transform&3){
					case 0:
						// The plain copy runs backwards over the whole array; the order does not
						// change the result.
						if(rowMajor){
							for(k=width*height-1;k>=0;k--)
							{
								int _raw = rawData[k] & 0xff;
								_data[k] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
							}
						}else{
							for(y=0;y<height;y++){
								_offset=(y+1)*width-1;
								for(x=width-1;x>=0;x--)
								{
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset--] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
								}
							}
						}
						break;
					// Example: a 3 by 2 source turned clockwise gives a result 2 wide. Source row
					// 0 fills result column 1 from top to bottom, and row 1 fills column 0.
					case 1:
						if(rowMajor){
							for(y=0;y<height;y++){
								_offset=height-y-1;
								for(x=width-1;x>=0;x--){
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
									_offset+=height;
								}
							}
						}else{
							for(y=0;y<height;y++){
								_offset1=y;
								for(x=width-1;x>=0;x--){
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset1] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
									_offset1+=height;
								}
							}
						}
						break;
					case 2:
						if(rowMajor){
							for(y=height;y>0;y--){
								_offset1=y*width-1;
								for(x=width-1;x>=0;x--)
								{
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset1--] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
								}
							}
						}else{
							for(y=height;y>0;y--){
								_offset2=(y-1)*width;
								for(x=width-1;x>=0;x--){
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset2++] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
								}
							}
						}
						break;
					case 3:
						if(rowMajor){
							for(y=height;y>0;y--){
								_offset2=width*height-y;
								for(x=width-1;x>=0;x--){
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset2] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
									_offset2-=height;
								}
							}
						}else{
							for(y=height;y>0;y--){
								int _offset3=width*height - (height - y) - 1;
								for(x=width-1;x>=0;x--){
									int _raw = rawData[_srcPtr++] & 0xff;
									_data[_offset3] = (_raw < _rawLength) ? rgbEntries[_raw] : 0;
									_offset3-=height;
								}
							}
						}
						break;
				}

		// Odd transforms swap the output width and height to match the turned pixel order.
		if((transform&1) == 0)
		{
			return Image.createRGBImage(_data, width, height, _isAlpha);
		}
		else
		{
			return Image.createRGBImage(_data, height, width, _isAlpha);
		}
	}


    /**
     * Brings a frame number into range for the play mode. PLAY_ANIMATION_LOOP and
     * PLAY_ANIMATION_LOOP_POING wrap it with modulo, and PLAY_ANIMATION_ONCE holds it on the last
     * step. Example with 5 steps: 7 becomes 2 when looping and 4 when played once. Negative
     * numbers pass through unchanged, an animation index past the end falls back to 0, and the
     * result is cast to byte.
     */
    public byte correctFrame(int _animationNumber, int _animationFrameNumber, int _animationPlayType)
    {
		if(_animationNumber >= animationFrameNumber.length) _animationNumber = 0;

		if(_animationPlayType == PLAY_ANIMATION_LOOP)
		{
	        if(_animationFrameNumber >= animationFrameNumber[_animationNumber].length) _animationFrameNumber %= animationFrameNumber[_animationNumber].length;
		}
		else if(_animationPlayType == PLAY_ANIMATION_ONCE)
		{
	        if(_animationFrameNumber >= animationFrameNumber[_animationNumber].length) _animationFrameNumber = animationFrameNumber[_animationNumber].length-1;
		}
		else if(_animationPlayType == PLAY_ANIMATION_LOOP_POING)
		{
		    if(_animationFrameNumber >= animationFrameNumber[_animationNumber].length) _animationFrameNumber %= animationFrameNumber[_animationNumber].length;
		}

		return (byte)_animationFrameNumber;
	}


    /**
     * Returns the X offset of the current step minus that of the previous step. The current step
     * is clamped to the last one, a negative previous step means step 0, and the result is cast to
     * byte. Example: offsets 0, 3, 7 give 4 for steps 2 and 1, and 7 for step 9 against -1.
     */
    public byte moveAnimationX(int _animationNumber, int _animationFrameNumber, int _previousAnimationFrameNumber)
    {
		if(_animationNumber >= animationFrameNumber.length) _animationNumber = 0;

		final int _currentFrame = (_animationFrameNumber >= animationPositionX[_animationNumber].length) ? animationPositionX[_animationNumber].length-1 : _animationFrameNumber;
		final int _previousFrame = (_previousAnimationFrameNumber < 0) ? 0 : _previousAnimationFrameNumber;
		return (byte)(animationPositionX[_animationNumber][_currentFrame] - animationPositionX[_animationNumber][_previousFrame]);
	}


    /**
     * Works like moveAnimationX, on the Y offsets.
     */
    public byte moveAnimationY(int _animationNumber, int _animationFrameNumber, int _previousAnimationFrameNumber)
    {
		if(_animationNumber >= animationFrameNumber.length) _animationNumber = 0;

		final int _currentFrame = (_animationFrameNumber >= animationPositionY[_animationNumber].length) ? animationPositionY[_animationNumber].length-1 : _animationFrameNumber;
		final int _previousFrame = (_previousAnimationFrameNumber < 0) ? 0 : _previousAnimationFrameNumber;
		return (byte)(animationPositionY[_animationNumber][_currentFrame] - animationPositionY[_animationNumber][_previousFrame]);
	}


    /**
     * Draws one step of an animation with each part at the position plus the step offset plus the
     * part offset. An animation index past the end falls back to 0, and a frame number past the
     * end wraps.
     */
    public void paintAnimation(int _set, int _animationNumber, int _animationFrameNumber, int _positionX, int _positionY, int _clippingType, Graphics _g)
    {
		if(_animationNumber >= animationFrameNumber.length) _animationNumber = 0;

        // Any negative frame number selects the last step rather than counting back from the end.
        // Example with 5 steps: -1 and -3 both give step 4.
        if(_animationFrameNumber >= animationFrameNumber[_animationNumber].length) _animationFrameNumber %= animationFrameNumber[_animationNumber].length;
        else if(_animationFrameNumber < 0) _animationFrameNumber = animationFrameNumber[_animationNumber].length-1;


		final int AnimationFrame = animationFrameNumber[_animationNumber][_animationFrameNumber];
		final int AnimationPositionX = animationPositionX[_animationNumber][_animationFrameNumber];
		final int AnimationPositionY = animationPositionY[_animationNumber][_animationFrameNumber];

		// Frame origin on screen; the box edges tested below are relative to it.
		int _posX = _positionX + AnimationPositionX;
		int _posY = _positionY + AnimationPositionY;


		// Frame clipping - check bounding box
		if((_clippingType == CLIP_BOUNDING_BOX) || (_clippingType == CLIP_ALL))
		{
			// A frame is drawn unless its box lies wholly past one screen edge. Example: screen
			// width 240, origin X 250 and Left -4 give 250 - 4 - 240 = 6 > 0, so the frame lies
			// past the right edge and nothing is drawn.
			if(!((_posX + (animationFrameLeft[AnimationFrame]-screenWidth) > 0) || (_posX + animationFrameRight[AnimationFrame] < 0) || (_posY + (animationFrameDown[AnimationFrame]-screenHeight) > 0) || (_posY + animationFrameUp[AnimationFrame] < 0)))
			{
				final int AnimationFrameParts = animationFrameFileNumber[AnimationFrame].length;

				for(int i = 0; i<AnimationFrameParts; ++i)
				{
					final int AnimationFrameFileNumber = animationFrameFileNumber[AnimationFrame][i];
					// Parts are drawn in stored order, so later parts cover earlier ones.
					_posX = _positionX + animationFramePositionX[AnimationFrame][i] + AnimationPositionX;
					_posY = _positionY + animationFramePositionY[AnimationFrame][i] + AnimationPositionY;

					if((animationImage[AnimationFrameFileNumber] != null) && (AnimationFrameFileNumber >= 0))
					{
						// With CLIP_ALL each part is also tested against the screen using its
						// cached image size; with CLIP_BOUNDING_BOX every part of a visible frame
						// is drawn.
						if((_clippingType != CLIP_ALL) || !((_posX - screenWidth > 0) || (_posX + animationImageWidth[AnimationFrameFileNumber]  < 0) || (_posY - screenHeight > 0) || (_posY + animationImageHeight[AnimationFrameFileNumber]  < 0)))
						{
							// MIDP treats anchor 0 as top-left, so the summed offset places the
							// image's top-left corner.
							_g.drawImage(animationImage[AnimationFrameFileNumber], _posX, _posY, 0);
						}
					}
				}
			}
		}
		else // Frame paint without bounding box clipping
		{
			// This path draws every part, even those off screen.
			final int AnimationFrameParts = animationFrameFileNumber[AnimationFrame].length;

			for(int i = 0; i<AnimationFrameParts; ++i)
			{
				final int AnimationFrameFileNumber = animationFrameFileNumber[AnimationFrame][i];
				_posX = _positionX + animationFramePositionX[AnimationFrame][i] + AnimationPositionX;
				_posY = _positionY + animationFramePositionY[AnimationFrame][i] + AnimationPositionY;

				if((animationImage[AnimationFrameFileNumber] != null) && (AnimationFrameFileNumber >= 0))
				{
					_g.drawImage(animationImage[AnimationFrameFileNumber], _posX, _posY, 0);
				}
			}
		}
	}
}
