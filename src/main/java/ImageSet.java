/*
 * Loads a set of game images from a packed binary resource and draws them by image index and color
 * index. The private constructor reads the resource in one pass: a palette translation table, the
 * palettes, the image descriptors, the pixel-set headers and then the pixel data, building each
 * requested image as soon as its pixel set has been read. Indexed pixel sets go through encodePng,
 * which writes an uncompressed palette PNG into the static pngset buffer, using writeBlockHeader,
 * writeCrcByteArrayInt and crc32, and lets the platform decode it. RGB and ARGB sets go through
 * buildImage, which rotates, mirrors and optionally doubles int pixels. The encoder keeps its
 * cursor and block counters in static fields, so one encoding must finish before the next one
 * begins.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Instance state is only the images table and the doubled flag; everything the PNG encoder writes
 * lives in static fields, so all instances share one buffer and one write cursor.
 */
public final class ImageSet
{
    
    /**
     * Rysowanie obrazu {@code images[colorId][fileIndex]}. Indeks koloru
     * większy od zera jest zamieniany na {@code 0}.
     * 
     * @param g biblioteka graficzna
     * @param fileIndex indeks obrazu
     * @param colorId indeks koloru
     * @param x współrzędna x rysowanego obrazu
     * @param y współrzędna y rysowanego obrazu
     * @param anchor pozycja w odniesieniu do {@code x} i {@code y} 
     *              ({@link javax.microedition.lcdui.Graphics#HCENTER},
     *              {@link javax.microedition.lcdui.Graphics#VCENTER},
     *              {@link javax.microedition.lcdui.Graphics#LEFT},
     *              {@link javax.microedition.lcdui.Graphics#RIGHT},
     *              {@link javax.microedition.lcdui.Graphics#TOP},
     *              {@link javax.microedition.lcdui.Graphics#BOTTOM},
     *              {@link javax.microedition.lcdui.Graphics#BASELINE})
     */
    public final void draw(Graphics g, int fileIndex, int colorId, int x, int y, int anchor)
    {
        if (colorId > 0)
        {
            colorId = 0;
        }
        // Indexing is color first, then image. After a failed load images is null, and entries
        // whose image was not selected through onlyAI stay null, so callers must pass only indices
        // of images that were loaded.
        g.drawImage(images[colorId][fileIndex], x, y, anchor);
    }
    
    public final int getHeight2(int fileIndex)
    {
        // Reads the height from color row 0 only; every color variant of an image is built from
        // the same pixel set with the same flags, so all rows have the same size for a given
        // index.
        return images[0][fileIndex].getHeight();
        
    }
    
    /**
     * {@code images[i][j]} - obraz, gdzie
     * {@code i} jest indeksem koloru, {@code j} jest indeksem obrazu.
     * 
     * Do obrazów odnosi się {@link #draw(Graphics, int, int, int, int, int) draw()}.
     * 
     */
    public Image[][] images = (Image[][])null;
    /**
     * Set only by the constructor; when true, every loaded image was built at twice the stored
     * width and height.
     */
    public boolean doubled = false;
    
    
    /**
     * Leaves images null and loads nothing, so draw and getHeight2 cannot be used until images is
     * assigned from outside.
     */
    public ImageSet()
    {
    }
    
    /**
     * Wczytanie grafiki do gry bez podwajania pikseli.
     * 
     * @param midlet MIDlet
     * @param imagesName nazwa pliku graficznego, z którego zostaną stworzone
     *                   obrazy {@link javax.microedition.lcdui.Image Image}
     * @param onlyAI wektor z informacją które obrazy mają być wczytywane:
     *               {@code onlyAI[imageID]} ({@code true} &rArr; image, {@code onlyAI=null} &rArr; wszystkie)
     * @see #ImageSet(MIDlet, String, boolean[], boolean)            
     */
    public ImageSet(MIDlet midlet, String imagesName, boolean[] onlyAI)
    {
        // Delegates with doubled set to false, so every image keeps its stored size.
        this(midlet, imagesName, onlyAI, false);
    }
    
    /**
     * Wczytanie grafiki do gry. Istnieje możliwość podwojenia wielkości
     * każdego piksela w obrazie.
     * 
     * @param midlet MIDlet
     * @param fileName nazwa pliku graficznego
     * @param onlyAI wektor z informacją które obrazy mają być wczytywane
     * @param doubled {@code doubled=true} - każdy piksel będzie 2x2
     * @see ImageSet#draw(javax.microedition.lcdui.Graphics, int, int, int, int, int) draw()
     */
    private ImageSet(MIDlet midlet, String fileName, boolean[] onlyAI, boolean doubled)
    {
        // The flag is stored first and the same value is also passed to every encodePng and
        // buildImage call below.
        this.doubled=doubled;
        // Both stream references are declared outside the try so the catch block can close
        // whichever one was opened before a failure.
        InputStream immagesIS=null;
        DataInputStream images0=null;
        // Tracks the largest palette id found in the translate table, which later sizes the
        // palette arrays.
        int maxSID=0;
        short imageNumber;
        try
        {
            // The name is resolved relative to the MIDlet's class. If the resource is missing, the
            // stream is null and the first read throws, which lands in the catch block and leaves
            // images null.
            immagesIS=midlet.getClass().getResourceAsStream(fileName);
            images0=new DataInputStream(immagesIS);
            // Three leading bytes are read and discarded without any check of their value.
            images0.readByte();
            images0.readByte();
            images0.readByte();
            // Version 2 and above adds one mask byte to every image descriptor, read into simageM
            // below; older files get p4 fixed at true.
            byte version=images0.readByte();
            // colorsCount is the number of color variants each image gets; pattern is the number
            // of palette slots an image descriptor can choose from.
            final int colorsCount=images0.readUnsignedByte(); 
            final int pattern=images0.readUnsignedByte(); 
            // translateTabA[color][slot] gives the palette id used when an image whose descriptor
            // names that slot is built in that color variant.
            final short[][] translateTabA=new short[colorsCount][pattern]; 
            for(int i=0; i<colorsCount; i++)
            {
                for(int j=0; j<pattern; j++)
                {
                    translateTabA[i][j]=(short)images0.readUnsignedByte();
                    if(translateTabA[i][j]>maxSID)
                    {
                        maxSID=translateTabA[i][j];
                    }
                }
            }
            // Turns the largest id into an array size: if the highest id read is 5, palete and
            // apalete get 6 entries, indices 0 to 5.
            maxSID++;
//content                
            byte[][] palete=new byte[maxSID][];
            // Palettes that no table entry references stay null here; their bytes are only skipped
            // in the stream.
            byte[][] apalete=new byte[maxSID][];        
            // zZ palettes follow one after another, each stored as an RGB block and then an alpha
            // block, both with a count byte in front.
            int zZ=images0.readUnsignedByte();
            for(int i=0; i<zZ; i++)
            {
                // Set when some color and slot pair maps to palette i; it decides whether that
                // palette's bytes are read or skipped.
                boolean used=false;
                for(int j=0; j<colorsCount && !used; j++)
                {
                    for(int k=0; k<pattern; k++)
                    {
                        if(translateTabA[j][k]==(short)i)
                        {
                            // The count byte holds the number of entries minus one, and each entry
                            // takes three bytes: a count byte of 15 gives 16 colors and 48 bytes.
                            palete[i]=new byte[3*(images0.readUnsignedByte()+1)];
                            images0.readFully(palete[i]);
                            // The alpha block likewise holds count plus one bytes, so a count byte
                            // of 0 still yields a single alpha byte.
                            apalete[i]=new byte[images0.readUnsignedByte()+1];
                            images0.readFully(apalete[i]);
                            used=true;
                            break;
                        }
                    }
                }
                // Unreferenced palettes must still be consumed so the stream stays aligned with
                // the image descriptors that follow; each count byte is read and that many bytes
                // are then skipped.
                if(!used)
                {
                    images0.skipBytes(3*(images0.readUnsignedByte()+1));
                    images0.skipBytes(images0.readUnsignedByte()+1);
                }
            }        
//simages        
            imageNumber=(short)images0.readUnsignedByte();
            // One row of images per color variant and one column per image descriptor; columns not
            // selected through onlyAI are never filled.
            images=new Image[colorsCount][imageNumber];        
            // These parallel arrays hold, per image, the orientation bits, the palette slot, the
            // pixel-set id and, from version 2, the per-color mask.
            byte[] simageType=new byte[imageNumber];
            short[] simagesID=new short[imageNumber];
            short[] simagePT=new short[imageNumber];
            byte[] simageM=null;
            if(version>=2)
            {
                simageM=new byte[imageNumber];
            }
            
            // Each descriptor is stored as type, slot, pixel-set id, then the mask byte when the
            // version has one.
            for(int i=0; i<imageNumber; i++)//czytanie informacji o wszystkich pngsets
            {
                simageType[i]=images0.readByte();
                simagePT[i]=(short)images0.readUnsignedByte();
                simagesID[i]=(short)images0.readUnsignedByte();
                if(version>=2)
                {
                    simageM[i]=images0.readByte();
                }
            }
            // Several image descriptors can point at the same pixel set and differ only in
            // orientation and palette, so each set's pixels are stored once.
            final short imagesCount=(short)images0.readUnsignedByte();
            final short[] imagesW=new short[imagesCount];
            final short[] imagesH=new short[imagesCount];
            final byte[] imagesPT=new byte[imagesCount];                
            // Widths and heights are unsigned 16-bit values; the pixel type byte decides how many
            // bytes each pixel takes in the data section.
            for(int i=0; i<imagesCount; i++)
            {
                imagesW[i]=(short)images0.readUnsignedShort();
                imagesH[i]=(short)images0.readUnsignedShort();
                imagesPT[i]=images0.readByte();
            }
            // Pixel data follows in set order, so set i must be either decoded or skipped in full
            // before set i+1 can be read.
            for(int i=0; i<imagesCount; i++)// czytanie wszstkich pngsets
            {
                // Pixel type 0 is one palette index byte per pixel, type 1 is three RGB bytes, and
                // any other value is four bytes read as an ARGB int.
                int pngXN=((((short)imagesPT[i])==0)?1:((((short)imagesPT[i])==1)?3:4));
                // Byte size of this set's data: a 10 by 8 RGB set takes 10*8*3 = 240 bytes. The
                // same amount is skipped when no selected image needs the set.
                final int buforN=imagesW[i]*imagesH[i]*pngXN;
                boolean load=false;       
                byte[] pngsetContent=null;
                int[] pngsetContentXN=null;                
                
                // Every descriptor that points at this set gets its image built here, while the
                // set's data is at hand.
                for(int j=0; j<imageNumber; j++)
                {
                    // A null onlyAI selects every image; otherwise it must have at least
                    // imageNumber entries, since it is indexed by descriptor number.
                    if((onlyAI==null)||(onlyAI[j]==true))
                    {
                        if(simagesID[j]==(short)i)
                        {
                            // The data is read from the stream only for the first matching
                            // descriptor; later descriptors for the same set reuse the decoded
                            // buffer.
                            if(!load)
                            {
                                switch(pngXN)
                                {
                                    case 1:
                                    {
                                        // Index bytes are kept as they are; encodePng turns them
                                        // into a PNG together with the palette chosen per color.
                                        pngsetContent=new byte[buforN];
                                        images0.readFully(pngsetContent);  
                                        break;
                                    }
                                    
                                    case 3:
                                    {
                                        // RGB triples are packed into opaque ARGB ints: bytes
                                        // 0x12, 0x34 and 0x56 become 0xFF123456.
                                        pngsetContentXN=new int[imagesW[i]*imagesH[i]];
                                        final byte[] pngsetContentXN3=new byte[buforN];
                                        images0.readFully(pngsetContentXN3);
                                        int bp=0;
                                        for(int ip=0; ip<pngsetContentXN.length; ip++)//3 to 4
                                        {
                                            pngsetContentXN[ip]=0xff000000;
                                            // Each byte is masked with 0xff before shifting so a
                                            // value above 127 does not sign-extend into the higher
                                            // channels.
                                            pngsetContentXN[ip]|=(((int)pngsetContentXN3[bp++]&0xff)<<16)&0x00ff0000;
                                            pngsetContentXN[ip]|=(((int)pngsetContentXN3[bp++]&0xff)<<8)&0x0000ff00;
                                            pngsetContentXN[ip]|=(((int)pngsetContentXN3[bp++]&0xff))&0x000000ff;
                                        }  
                                        pngsetContent=null;
                                        break;
                                    }
                                    
                                    case 4:
                                    {
                                        // Four-byte pixels need no unpacking; each is read
                                        // directly as one int.
                                        pngsetContentXN=new int[imagesW[i]*imagesH[i]];    
                                        for(int ip=0; ip<pngsetContentXN.length; ip++)
                                        {
                                            // DataInputStream reads big-endian, so the first
                                            // stored byte of each pixel ends up in the top byte of
                                            // the int.
                                            pngsetContentXN[ip]=images0.readInt();
                                        }  
                                        break;
                                    }
                                }
                                load=true;
                            }
                            
                            switch(pngXN)
                            {
                                case 1:
                                {
                                    // Each color variant gets its own Image, decoded from the same
                                    // index data with that variant's palette and alpha table.
                                    for(int ic=0; ic<colorsCount; ic++)
                                    {
                                        // From version 2 the mask bit of the color decides p4: for
                                        // ic = 2 the test is simageM[j] & 0x04. Before version 2,
                                        // p4 is always true.
                                        boolean p4=(version>=2)?(((simageM[j]&0xff&((short)(1<<ic)))!=0)):true;
                                        // The palette is chosen in two steps, first the
                                        // descriptor's slot and then the color row of
                                        // translateTabA: for ic = 1 and simagePT[j] = 3 the
                                        // palette id is translateTabA[1][3].
                                        images[ic][j]=encodePng(imagesW[i], imagesH[i],
                                                simageType[j], pngsetContent, 
                                                palete[translateTabA[ic][simagePT[j]]],
                                                apalete[translateTabA[ic][simagePT[j]]],
                                                p4, doubled);
                                    }
                                    break;                                    
                                }
                                
                                case 3:
                                case 4:
                                {
                                    // RGB and ARGB images do not depend on a palette, so one Image
                                    // is built and the same object is placed in every color row.
                                    images[0][j]=buildImage(imagesW[i], imagesH[i], imagesPT[i], simageType[j], 
                                            pngsetContentXN, doubled);
                                    for(int ic=1; ic<colorsCount; ic++)
                                    {
                                        images[ic][j]=images[0][j];
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // No selected descriptor used this set, so its bytes are skipped to reach the next
                // set.
                if(!load)
                {
                    images0.skipBytes(buforN);
                }
            }
             // Closing the DataInputStream also closes the resource stream it wraps.
             images0.close();
             images0=null;
             immagesIS=null;
             return;
            
        }
        catch(Exception e)
        {
            // Any read or decode failure ends up here, including a missing resource, a short file
            // or an index outside its array.
            System.out.println("loadImages Exception: B??d pliku o nazwie:  "+fileName);
            // Partly built results are dropped, so callers can detect a failed load by images
            // being null.
            images=(Image[][])null;                
            if(null!=immagesIS)
            {
                try
                {
                    immagesIS.close();
                } 
                catch(Exception ee)
                {
                }
            }
            if(images0!=null)
            {
                try
                {
                    images0.close();
                }
                catch(Exception ee)
                {
                }
            }
            return;
        }
    }
    
    /**
     * Tworzenie obrazu z pikseli ARGB. {@code simageType&0x3} - sposób obrotu,
     * {@code simageType&0x4} - odbicie. Obraz ma kanał alfa tylko dla {@code pixelType==2}.
     */
    private static Image buildImage(int w, int h, byte pixelType, byte simageType, int[] pngsetContentXN, boolean doubled)
    {
        // With doubling, each source pixel fills a 2 by 2 square, so the output array holds four
        // times as many pixels; rotation and mirroring are applied in the same pass.
        if(doubled)//jesli zostal ustawiony flag doubled
        {
            System.out.println("podwojny pixel 2");
            final int[] pngsetContentXN2=new int[w*h*4];
            int cp=0;
            // hplus and wplus are the doubled height and width, which are the output row lengths
            // for the swapped and unswapped cases.
            final int hplus=h<<1;
            final int wplus=w<<1;
            // The low two bits give a quarter-turn count and bit 2 mirrors the pixels; when bit 0
            // is set, width and height trade places in the output.
            switch(simageType&0x03)
            {
                case 0: 
                {
                    for(int x=0; x<h; x++)
                    {
                        // Here i counts in source-sized units and i<<1 gives the output index: row
                        // 2x of an output 2w wide starts at 2x*2w, which is (2x*w)<<1. With the
                        // mirror bit, i starts at the row's last pixel and walks left.
                        int i=((simageType&0x04)==0)?(x<<1)*w:(((x<<1)+1)*w)-1;
                         for(int y=0; y<w; y++)
                        {
                            // The four writes fill the square's top-left and top-right pixels and
                            // the two pixels one output row below them.
                            pngsetContentXN2[i<<1]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+1]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+wplus]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+wplus+1]=pngsetContentXN[cp];
                            
                            cp++;
                            if((simageType&0x04)==0)
                            {
                                i++;
                            }
                            else
                            {
                                i--;
                            }
                        }
                    }
                    break;
                }
                
                case 1: 
                {
                    for(int x=0; x<h; x++)
                    {
                        // Source row x becomes an output column: column 2(h-1-x) without mirroring
                        // or 2x with it, in an output 2h pixels wide.
                        int i=((simageType&0x04)==0)?((h-x)-1):x;
                        for(int y=0; y<w; y++)
                        {
                            pngsetContentXN2[i<<1]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+1]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+hplus]=pngsetContentXN[cp];
                            pngsetContentXN2[(i<<1)+hplus+1]=pngsetContentXN[cp];
                            
                            cp++;
                            // Adding hplus to i moves i<<1 by 4h, which is two output rows of
                            // width 2h, down to the next source pixel's square.
                            i+=hplus;
                        }
                    }
                    break;
                }
                
                case 2: 
                {
                    for(int x=h; x>0; x--)
                    {
                        // In the half-turn case i is already an output index: source rows are
                        // taken top down but written from the bottom pair of output rows upward,
                        // right to left unless the mirror bit is set.
                        int i=((simageType&0x04)==0)?((x<<1)-1)*wplus-2:((x<<1)-2)*wplus;
                        for(int y=0; y<w; y++)
                        {
                            pngsetContentXN2[i]=pngsetContentXN[cp];
                            pngsetContentXN2[i+1]=pngsetContentXN[cp];
                            pngsetContentXN2[i+wplus]=pngsetContentXN[cp];
                            pngsetContentXN2[i+wplus+1]=pngsetContentXN[cp];
                            
                            cp++;
                            if((simageType&0x04)==0)
                            {
                                i-=2;
                            }
                            else
                            {
                                i+=2;
                            }
                        }
                    }
                    break;
                }
                
                case 3: 
                {
                    for(int x=h; x>0; x--)
                    {
                        // Each source row starts in the bottom rows of an output 2h pixels wide
                        // and climbs, and the mirror bit chooses the column from the other side.
                        int i=((simageType&0x04)==0)?(wplus*hplus)-(x<<1):(wplus*hplus)-((h-x)<<1)-2;
                        for(int y=0; y<w; y++)
                        {                            
                            pngsetContentXN2[i]=pngsetContentXN[cp];
                            pngsetContentXN2[i+1]=pngsetContentXN[cp];
                            pngsetContentXN2[i-hplus]=pngsetContentXN[cp];
                            pngsetContentXN2[i-hplus+1]=pngsetContentXN[cp];
                            
                            cp++;
                            // Subtracting h<<2 steps up two output rows of width 2h to the next
                            // square of the same column pair.
                            i-=(h<<2);
                        }
                    }
                    break;
                }
            }
            // Odd quarter-turn counts swap the output dimensions.
            if((simageType&0x1)==0)
            {
                // Only pixelType 2 keeps alpha; for the other types createRGBImage treats every
                // pixel as opaque.
                final Image image=Image.createRGBImage(pngsetContentXN2, w<<1, h<<1, ((pixelType==2)?true:false));
                return(image);
            }
            else
            {
                final Image image=Image.createRGBImage(pngsetContentXN2, h<<1, w<<1, ((pixelType==2)?true:false));
                return(image);
            }
        }
        // With no rotation, no mirroring and no doubling, the decoded buffer is passed straight to
        // createRGBImage without a copy.
        if((simageType&0x7)==0)
        {
            return Image.createRGBImage(pngsetContentXN, w, h, ((pixelType==2)?true:false));
        }
        // Otherwise each source pixel is written once to its rotated position; cp walks the source
        // in order and only the target index i differs between cases.
        final int[] pngsetContentXN2=new int[w*h];
        int cp=0;
        switch(simageType&0x3)
        {
            case 0:
            {
                for(int x=0; x<h; x++)
                {
                    // Mirroring starts each output row at its last pixel: for w = 4, row 1 starts
                    // at 7 and runs down to 4.
                    int i=((simageType&0x04)==0)?x*w:((x+1)*w)-1;
                    for(int y=0; y<w; y++)
                    {
                        pngsetContentXN2[i]=pngsetContentXN[cp];
                        
                        cp++;
                        if((simageType&0x04)==0)
                        {
                            i++;
                        }
                        else
                        {
                            i--;
                        }
                    }
                }
                break;
            }
            
            case 1:
            {
                for(int x=0; x<h; x++)
                {
                    // Worked case with w = 3, h = 2 and source rows a b c and d e f: row 0 starts
                    // at 1 and writes a, b, c at 1, 3, 5; row 1 starts at 0 and writes d, e, f at
                    // 0, 2, 4, giving output rows d a, e b, f c.
                    int i=((simageType&0x04)==0)?((h-x)-1):x;
                    for(int y=0; y<w; y++)
                    {
                        pngsetContentXN2[i]=pngsetContentXN[cp];
                        
                        cp++;
                        // Stepping by h moves down one row of the output, which is h pixels wide.
                        i+=h;
                    }
                }
                break;
            }
            
            case 2:
            {
                for(int x=h; x>0; x--)
                {
                    // Source rows are read top down while x counts down, so source row 0 fills the
                    // last output row, reversed unless the mirror bit is set.
                    int i=((simageType&0x04)==0)?(x*w)-1:(x-1)*w;
                    for(int y=0; y<w; y++)
                    {
                        pngsetContentXN2[i]=pngsetContentXN[cp];
                        
                        cp++;
                        if((simageType&0x04)==0)
                        {
                            i--;
                        }
                        else
                        {
                            i++;
                        }
                    }
                }
                break;
            }
            
            case 3:
            {
                for(int x=h; x>0; x--)
                {
                    // For x = h without mirroring, i = w*h - h, the first pixel of the last output
                    // row; each later pixel of the source row goes one output row higher.
                    int i=((simageType&0x04)==0)?(w*h)-x:(w*h)-(h-x)-1;
                    for(int y=0; y<w; y++)
                    {                            
                        pngsetContentXN2[i]=pngsetContentXN[cp];
                        
                        cp++;
                        i-=h;
                    }
                }
                break;
            }
        }
        // The same swap of output dimensions as in the doubled branch applies.
        if((simageType&0x1)==0)
        {
            final Image image=Image.createRGBImage(pngsetContentXN2, w, h, ((pixelType==2)?true:false));
            return(image);
        }
        else
        {
            final Image image=Image.createRGBImage(pngsetContentXN2, h, w, ((pixelType==2)?true:false));
            return(image);
        }
    }
    
    /**
     * Tworzenie obrazu z indeksów do palety kolorów ARGB. Indeksy spoza palety
     * dają przezroczysty piksel.
     */
    public static Image buildIndexedImage(int w, int h, byte simageType, byte[] pngsetContent, int[] palete, boolean p4, boolean doubled)
    {
        // The doubled path uses the same index arithmetic as buildImage but looks each index byte
        // up in palete before writing the 2 by 2 square.
        if(doubled)//jesli zostal ustawiony flag doubled
        {
            System.out.println("podwojny pixel");
            final int[] pngsetContentXN2=new int[w*h*4];
            int cp=0;
            final int hplus=h<<1;
            final int wplus=w<<1;
            switch(simageType&0x03)
            {
                case 0: 
                {
                    for(int x=0; x<h; x++)
                    {
                        int i=((simageType&0x04)==0)?(x<<1)*w:(((x<<1)+1)*w)-1;
                         for(int y=0; y<w; y++)
                        {
                            // The index byte is masked to 0..255 and checked against the palette
                            // length; an index outside the palette becomes 0, a fully transparent
                            // pixel in an image created with alpha.
                            if(((int)pngsetContent[cp]&0xff)<palete.length)
                            {
                                pngsetContentXN2[i<<1]=(palete[((int)pngsetContent[cp]&0xff)]);
                                pngsetContentXN2[(i<<1)+1]=(palete[((int)pngsetContent[cp]&0xff)]);
                                pngsetContentXN2[(i<<1)+wplus]=(palete[((int)pngsetContent[cp]&0xff)]);
                                pngsetContentXN2[(i<<1)+wplus+1]=(palete[((int)pngsetContent[cp]&0xff)]);
                            }
                            else
                            {
                                pngsetContentXN2[i<<1]=0;
                                pngsetContentXN2[(i<<1)+1]=0;
                                pngsetContentXN2[(i<<1)+wplus]=0;
                                pngsetContentXN2[(i<<1)+wplus+1]=0;
                            }
   
                            cp++;
                            if((simageType&0x04)==0)
                            {
                                i++;
                            }
                            else
                            {
                                i--;
                            }
                        }
                    }
                    break;
                }
                
                case 1: 
                {
                    for(int x=0; x<h; x++)
                    {
                        int i=((simageType&0x04)==0)?((h-x)-1):x;
                        for(int y=0; y<w; y++)
                        {
                            if(((int)pngsetContent[cp]&0xff)<palete.length)
                            {
                                pngsetContentXN2[i<<1]=((palete[(int)pngsetContent[cp]&0xff]));
                                pngsetContentXN2[(i<<1)+1]=((palete[(int)pngsetContent[cp]&0xff]));
                                pngsetContentXN2[(i<<1)+hplus]=((palete[(int)pngsetContent[cp]&0xff]));
                                pngsetContentXN2[(i<<1)+hplus+1]=((palete[(int)pngsetContent[cp]&0xff]));
                            }
                            else
                            {
                                pngsetContentXN2[i<<1]=0;
                                pngsetContentXN2[(i<<1)+1]=0;
                                pngsetContentXN2[(i<<1)+hplus]=0;
                                pngsetContentXN2[(i<<1)+hplus+1]=0;
                            }
                    
                            cp++;
                            i+=hplus;
                        }
                    }
                    break;
                }
                
                case 2: 
                {
                    for(int x=h; x>0; x--)
                    {
                        int i=((simageType&0x04)==0)?((x<<1)-1)*wplus-2:((x<<1)-2)*wplus;
                        for(int y=0; y<w; y++)
                        {
                            if(((int)pngsetContent[cp]&0xff)<palete.length)
                            {
                                pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i+1]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i+wplus]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i+wplus+1]=((palete[((int)pngsetContent[cp]&0xff)]));
                            }
                            else
                            {
                                pngsetContentXN2[i]=0;
                                pngsetContentXN2[i+1]=0;
                                pngsetContentXN2[i+wplus]=0;
                                pngsetContentXN2[i+wplus+1]=0;
                            }
                            
                            cp++;
                            if((simageType&0x04)==0)
                            {
                                i-=2;
                            }
                            else
                            {
                                i+=2;
                            }
                        }
                    }
                    break;
                }
                
                case 3: 
                {
                    for(int x=h; x>0; x--)
                    {
                        int i=((simageType&0x04)==0)?(wplus*hplus)-(x<<1):(wplus*hplus)-((h-x)<<1)-2;
                        for(int y=0; y<w; y++)
                        {                            
                            if(((int)pngsetContent[cp]&0xff)<palete.length)
                            {
                                pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i+1]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i-hplus]=((palete[((int)pngsetContent[cp]&0xff)]));
                                pngsetContentXN2[i-hplus+1]=((palete[((int)pngsetContent[cp]&0xff)]));
                            }
                            else
                            {
                                pngsetContentXN2[i]=0;
                                pngsetContentXN2[i+1]=0;
                                pngsetContentXN2[i-hplus]=0;
                                pngsetContentXN2[i-hplus+1]=0;
                            }
                            
                            cp++;
                            i-=(h<<2);
                        }
                    }
                    break;
                }
            }
            // Alpha is always enabled here, since the palette entries are ARGB and the 0 written
            // for indices outside the palette must stay transparent.
            if((simageType&0x1)==0)
            {
                final Image image=Image.createRGBImage(pngsetContentXN2, w<<1, h<<1, true);
                return(image);
            }
            else
            {
                final Image image=Image.createRGBImage(pngsetContentXN2, h<<1, w<<1, true);
                return(image);
            }
        }
        // Unlike buildImage there is no pass-through case: indices must always be turned into
        // colors, so a new int buffer is filled in every orientation.
        final int[] pngsetContentXN2=new int[w*h];
        int cp=0;
        switch(simageType&0x3)
        {
            case 0:
            {
                for(int x=0; x<h; x++)
                {
                    int i=((simageType&0x04)==0)?x*w:((x+1)*w)-1;
                    for(int y=0; y<w; y++)
                    {
                        // Each output pixel is the palette entry for its index byte, or 0 when the
                        // index is past the end of the palette.
                        if(((int)pngsetContent[cp]&0xff)<palete.length)
                        {
                            pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                        }
                        else
                        {
                            pngsetContentXN2[i]=0;
                        }
                        
                        cp++;
                        if((simageType&0x04)==0)
                        {
                            i++;
                        }
                        else
                        {
                            i--;
                        }
                    }
                }
                break;
            }
            
            case 1:
            {
                for(int x=0; x<h; x++)
                {
                    int i=((simageType&0x04)==0)?((h-x)-1):x;
                    for(int y=0; y<w; y++)
                    {
                        if(((int)pngsetContent[cp]&0xff)<palete.length)
                        {
                            pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                        }
                        else
                        {
                            pngsetContentXN2[i]=0;
                        }
                        
                        cp++;
                        i+=h;
                    }
                }
                break;
            }
            
            case 2:
            {
                for(int x=h; x>0; x--)
                {
                    int i=((simageType&0x04)==0)?(x*w)-1:(x-1)*w;
                    for(int y=0; y<w; y++)
                    {
                        if(((int)pngsetContent[cp]&0xff)<palete.length)
                        {
                            pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                        }
                        else
                        {
                            pngsetContentXN2[i]=0;
                        }
                        
                        cp++;
                        if((simageType&0x04)==0)
                        {
                            i--;
                        }
                        else
                        {
                            i++;
                        }
                    }
                }
                break;
            }
            
            case 3:
            {
                for(int x=h; x>0; x--)
                {
                    int i=((simageType&0x04)==0)?(w*h)-x:(w*h)-(h-x)-1;
                    for(int y=0; y<w; y++)
                    {                            
                        if(((int)pngsetContent[cp]&0xff)<palete.length)
                        {
                            pngsetContentXN2[i]=((palete[((int)pngsetContent[cp]&0xff)]));
                        }
                        else
                        {
                            pngsetContentXN2[i]=0;
                        }
                        cp++;
                        i-=h;
                    }
                }
                break;
            }
        }
        // Odd quarter-turn counts again swap the output dimensions.
        if((simageType&0x1)==0)
        {
            final Image image=Image.createRGBImage(pngsetContentXN2, w, h, true);
            return(image);
        }
        else
        {
            final Image image=Image.createRGBImage(pngsetContentXN2, h, w, true);
            return(image);
        }
    }
    /**
     * Tworzenie obrazu PNG (paleta barw, dane w nieskompresowanych blokach deflate)
     * na podstawie danych w tablicy bajtów typu {@code byte[]}
     * 
     * @param w szerokość obrazu
     * @param h wysokość obrazu
     * @param simageType kodowanie obrazu danych w tablicy bajtów
     * @param pngsetContent dane, tablica indeksów do przekazanej palety
     * @param palete paleta barw wykrzystwana do tworzenia obrazu
     * @param apalete przezroczystość kolorów palety (blok tRNS)
     * @param p4 informacja czy dołączyć blok tRNS, gdy {@code apalete} ma więcej niż jeden element
     * @param doubled {@code doubled=true} - każdy piksel będzie 2x2
     * @return image 2D
     */
    public static Image encodePng(
            int w, int h, 
            byte simageType, byte[] pngsetContent, 
            byte[] palete, 
            byte[] apalete, 
            boolean p4, 
            boolean doubled) 
        {
        
        // wN is the palette size in bytes, three per color, and becomes the length of the palette
        // chunk.
        final int wN=palete.length;
        
        // From here on w and h are output sizes; the doubled row loops below halve them again to
        // walk the source.
        if(doubled)//jesli zostal ustawiony flag doubled
        {
            w=w<<1;
            h=h<<1;
        }
        
        // fullBlockL stays 1 when the whole image fits in one stored block. fullBlockN and
        // fullBlockW are reset because they are static and still hold the previous call's values.
        int fullBlockL=1; // liczba wierszy obrazu w pełnym bloku deflate
        fullBlockN=0;
        fullBlockW=0;
        int chunkLength;
        int lastBlockL;
        // Bit 0 of simageType decides whether PNG rows are w or h pixels long; every row also
        // carries one leading filter byte.
        if((simageType&0x1)==0)
        {
            // Raw image data size: for w = 20 and h = 10 it is 21*10 = 210 bytes, which fits in a
            // single block.
            chunkLength=(w+1)*h;

            // A stored deflate block holds at most 65535 bytes, so above 32768 the data is split
            // into full blocks of fullBlockL whole rows each plus one last block.
            if(chunkLength>32768)
            {
                // Rows per full block, rounded down to an even number so a doubled row and its
                // copy never fall into different blocks. For w = 200: 32768/402 = 81, doubled to
                // 162 rows of 201 bytes, or 32562 bytes per block.
                fullBlockL=(32768/((w+1)<<1))<<1;
                final int fullBlockSize=fullBlockL*(w+1);
                // With w = 200 and h = 300, chunkLength is 60300, which gives one full block and a
                // last block of 27738 bytes.
                fullBlockN=chunkLength/fullBlockSize;
                lastBlockL=chunkLength%fullBlockSize;
                // A stored block length is little-endian and is followed by its ones' complement,
                // as deflate requires.
                fullBlockHeader[1]=(byte)(fullBlockSize&0xFF);
                fullBlockHeader[2]=(byte)((fullBlockSize>>>8)&0xFF);
                fullBlockHeader[3]=(byte)(~fullBlockHeader[1]);
                fullBlockHeader[4]=(byte)(~fullBlockHeader[2]);
            }
            else
            {
                lastBlockL=chunkLength;
            }
        }
        else
        {
            // With axes swapped there are w rows of h + 1 bytes, and the block split works the
            // same way with h in place of w.
            chunkLength=w*(h+1);
            if(chunkLength>32768)
            {
                fullBlockL=(32768/((h+1)<<1))<<1;
                final int fullBlockSize=fullBlockL*(h+1);
                fullBlockN=chunkLength/fullBlockSize;
                lastBlockL=chunkLength%fullBlockSize;
                fullBlockHeader[1]=(byte)(fullBlockSize&0xFF);
                fullBlockHeader[2]=(byte)((fullBlockSize>>>8)&0xFF);
                fullBlockHeader[3]=(byte)(~fullBlockHeader[1]);
                fullBlockHeader[4]=(byte)(~fullBlockHeader[2]);
            }
            else
            {
                lastBlockL=chunkLength;
            }
        }
        
        // The last block has the final flag in byte 0; for the single-block example of 210 bytes
        // its header is 0x01, 0xD2, 0x00, 0x2D, 0xFF.
        finalBlockHeader[1]=(byte)(lastBlockL&0xFF);
        finalBlockHeader[2]=(byte)(((lastBlockL)>>>8)&0xFF);
        finalBlockHeader[3]=(byte)(~finalBlockHeader[1]);
        finalBlockHeader[4]=(byte)(~finalBlockHeader[2]);

        // Exact PNG size: 33 bytes for signature and IHDR with CRC, 12 for the palette chunk
        // overhead, 18 for IDAT length, type, zlib header, Adler-32 and CRC, 5 for the last block
        // header and 12 for IEND, which makes 80, plus the palette, the raw rows and 5 per full
        // block header.
        pngsetLength=palete.length+chunkLength+80+(5*fullBlockN);
        
        boolean gamma100K=false;
        // When apalete has more than one entry, p4 alone decides whether the transparency chunk is
        // written; apalete must not be null on that path, since its length is used below.
        if(((apalete!=null)&&(apalete.length>0)&&(apalete.length==1))?(apalete[0]!=255):p4)
        {
            // 12 bytes for the chunk's length, type and CRC, plus one byte per alpha entry.
            pngsetLength+=12+apalete.length;
            gamma100K=true;
        }
        
        // A fresh buffer is allocated for each call and released again after decoding.
        pngset=new byte[pngsetLength];
        
        // Copies the signature and IHDR template; width and height are patched in next.
        for(int i=0; i<pngdsk.length; i++)
        {
            pngset[i]=pngdsk[i];
        }
        
        // Offset 16 is the IHDR width field: 8 signature bytes, then 4 bytes of length and 4 of
        // type.
        crcSetVal=16;
        if((simageType&0x1)==0)
        {
            writeCrcByteArrayInt(w);
            writeCrcByteArrayInt(h);
        }
        else
        {
            writeCrcByteArrayInt(h);
            writeCrcByteArrayInt(w);
        }
        // Bit depth, color type and the other IHDR fields from the template occupy offsets 24 to
        // 28, so the IHDR CRC goes at 29.
        crcSetVal=29;
        // The CRC covers the IHDR type and data, 4 + 13 = 17 bytes from offset 12.
        writeCrcByteArrayInt((long)crc32(pngset, 12, 17));//ihdr
        
        // Each chunk is written as length, type, data and then a CRC over type and data;
        // chunkStart marks where the type begins so the CRC range can be computed.
        writeCrcByteArrayInt(wN);
        chunkStart=crcSetVal;
        writeCrcByteArrayInt(0x504c5445);
        for(int i=0; i<wN; i++)
        {
            pngset[crcSetVal++]=palete[i];
        }
        writeCrcByteArrayInt((long)crc32(pngset, chunkStart, crcSetVal-chunkStart));
        
        // The transparency chunk follows the palette chunk and is built the same way, with one
        // alpha byte per entry of apalete.
        if(gamma100K)
        {
            writeCrcByteArrayInt(apalete.length);
            chunkStart=crcSetVal;
            writeCrcByteArrayInt(0x74524e53);
            for(int i=0; i<apalete.length; i++)
            {
                pngset[crcSetVal++]=apalete[i];
            }
            writeCrcByteArrayInt((long)crc32(pngset, chunkStart, crcSetVal-chunkStart));
        }
        
        // The IDAT length counts the 2 zlib header bytes, one 5-byte header for each full block
        // plus the last one, the raw rows and the 4-byte Adler-32.
        writeCrcByteArrayInt(chunkLength+2+(5*(fullBlockN+1))+4); //IDAT
        chunkStart=crcSetVal;
        writeCrcByteArrayInt(0x49444154);
        
        pngset[crcSetVal++]=(byte)0x78; // nagłówek zlib
        pngset[crcSetVal++]=(byte)0xDA;
        // With a single block, its header goes before the first row; otherwise fullBlockW = 1
        // makes the row loops call writeBlockHeader at each block boundary, starting with row 0.
        if(fullBlockN==0)
        {
            pngset[crcSetVal++]=finalBlockHeader[0];
            pngset[crcSetVal++]=finalBlockHeader[1];
            pngset[crcSetVal++]=finalBlockHeader[2];
            pngset[crcSetVal++]=finalBlockHeader[3];
            pngset[crcSetVal++]=finalBlockHeader[4];
        }
        else
        {
            fullBlockW=1;
        }
        
        // Adler-32 of the raw rows, updated byte by byte and reduced modulo 65521 after each step
        // so the sums never overflow.
        int adler1=1;
        int adler2=0;
        
        if(doubled)
        {
            // każdy wiersz źródła daje dwa wiersze PNG: drugi jest kopią pierwszego
            final int buforP=(h>>1);
            // buforP and buforM are the source height and width again, since w and h were doubled
            // above.
            final int buforM=(w>>1);
            switch(simageType&0x3)
            {
                case 0:
                {
                    for(int i=0; i<buforP; i++)
                    {
                        // i<<1 is the PNG row index, and fullBlockL is even, so block boundaries
                        // only fall before the first row of a pair.
                        if((fullBlockW>0)&&(((i<<1)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Mirroring starts at the last index of the source row: for buforM = 4 and
                        // i = 0, p starts at 3 and counts down.
                        int p=((simageType&0x04)==0)?i*buforM:(i+1)*buforM-1;
                        pngset[crcSetVal++]=0x00;
                        // The filter byte is 0, so adler1 does not change and only adler2 needs
                        // adding.
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int j=0; j<buforM; j++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            if((simageType&0x04)==0)
                            {
                                p++;
                            }
                            else
                            {
                                p--;
                            }
                        }
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        
                        // k points at the first data byte of the row just written, since that row
                        // took w + 1 bytes and one more filter byte was written after it.
                        int k=crcSetVal-w-1;
                        for(int l=0; l<w; l++)
                        {
                            final byte v=pngset[k++];
                            pngset[crcSetVal++]=v;
                            adler1+=((int)v)&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                        }
                    }
                    break;
                }
                
                case 1:
                {
                    // In the quarter-turn cases PNG rows run along source columns: each output row
                    // pair comes from one source column, and buforM - j counts the pairs from the
                    // left.
                    for(int j=buforM; j>0; j--)
                    {
                        if((fullBlockW>0)&&((((buforM-j)<<1)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Without mirroring, p starts in the last source row at column buforM - j
                        // and moves up by buforM per pixel; with mirroring it starts in row 0 and
                        // moves down.
                        int p=(((simageType&0x04)==0)?buforP*buforM:buforM)-j;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<buforP; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            p=((simageType&0x04)==0)?p-buforM:p+buforM;
                        }
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        
                        // The copied row is h bytes long, h being the output row length when the
                        // axes are swapped.
                        int k=crcSetVal-h-1;
                        for(int l=0; l<h; l++)
                        {
                            final byte v=pngset[k++];
                            pngset[crcSetVal++]=v;
                            adler1+=((int)v)&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                        }
                    }
                    break;
                }
                
                case 2:
                {
                    for(int j=buforP; j>0; j--)
                    {
                        // Row pairs are counted from 0 as buforP - j so block boundaries match the
                        // even fullBlockL.
                        if((fullBlockW>0)&&((((buforP-j)<<1)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Source row j - 1 is read backwards unless mirrored, and rows are emitted
                        // from the last source row upward.
                        int p=((simageType&0x04)==0)?j*buforM-1:(j-1)*buforM;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<buforM; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            if((simageType&0x04)==0)
                            {
                                p--;
                            }
                            else
                            {
                                p++;
                            }
                        }
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        
                        int k=crcSetVal-w-1;
                        for(int l=0; l<w; l++)
                        {
                            final byte v=pngset[k++];
                            pngset[crcSetVal++]=v;
                            adler1+=((int)v)&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                        }
                    }
                    break;
                }
                
                case 3:
                {
                    // One output row pair per source column, taken from the rightmost column
                    // first.
                    for(int j=buforM; j>0; j--)
                    {
                        if((fullBlockW>0)&&((((buforM-j)<<1)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Starts at column j - 1 of row 0 without mirroring, otherwise in the last
                        // row, and steps one source row per pixel.
                        int p=(((simageType&0x04)==0)?j:(buforM*(buforP-1))+j)-1;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<buforP; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            p=((simageType&0x04)==0)?p+buforM:p-buforM;
                        }
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        
                        int k=crcSetVal-h-1;
                        for(int l=0; l<h; l++)
                        {
                            final byte v=pngset[k++];
                            pngset[crcSetVal++]=v;
                            adler1+=((int)v)&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            // Without doubling the same four orientations are written, one PNG row per source row
            // or column and no copied rows.
            switch(simageType&0x3)
            {
                case 0:
                {
                    for(int i=0; i<h; i++)
                    {
                        // Counting rows from 0, a new block header is due every fullBlockL rows.
                        if((fullBlockW>0)&&((i%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Mirroring starts at the row's last source index and walks backwards.
                        int p=((simageType&0x04)==0)?i*w:(i+1)*w-1;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int j=0; j<w; j++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            if((simageType&0x04)==0)
                            {
                                p++;
                            }
                            else
                            {
                                p--;
                            }
                        }
                    }
                    break;
                }
                
                case 1:
                {
                    for(int j=w; j>0; j--)
                    {
                        if((fullBlockW>0)&&(((w-j)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Worked case with w = 3, h = 2, no mirroring and source rows a b c and d
                        // e f: for j = 3, p = 6 - 3 = 3 and then 0, giving the row d a; then e b
                        // and f c follow, the same layout buildImage produces.
                        int p=(((simageType&0x04)==0)?h*w:w)-j;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<h; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            p=((simageType&0x04)==0)?p-w:p+w;
                        }
                    }
                    break;
                }
                
                case 2:
                {
                    for(int j=h; j>0; j--)
                    {
                        // Rows are counted from 0 as h - j so block headers land every fullBlockL
                        // rows.
                        if((fullBlockW>0)&&(((h-j)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Source rows are emitted from the last one up, each read backwards unless
                        // mirrored.
                        int p=((simageType&0x04)==0)?(j*w)-1:(j-1)*w;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<w; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            if((simageType&0x04)==0)
                            {
                                p--;
                            }
                            else
                            {
                                p++;
                            }
                        }
                    }
                    break;
                }
                
                case 3:
                {
                    for(int j=w; j>0; j--)
                    {
                        if((fullBlockW>0)&&(((w-j)%fullBlockL)==0))
                        {
                            writeBlockHeader();
                        }
                        // Without mirroring, p starts at column j - 1 of row 0 and moves down a
                        // row per pixel; with mirroring it starts in the last row and moves up.
                        int p=(((simageType&0x04)==0)?j:(w*(h-1))+j)-1;
                        pngset[crcSetVal++]=0x00;
                        adler2+=adler1;
                        adler1%=65521;
                        adler2%=65521;
                        for(int k=0; k<h; k++)
                        {
                            pngset[crcSetVal++]=pngsetContent[p];
                            adler1+=((int)pngsetContent[p])&0xff;
                            adler2+=adler1;
                            adler1%=65521;
                            adler2%=65521;
                            p=((simageType&0x04)==0)?p+w:p-w;
                        }
                    }
                    break;
                }
            }
        }

        // Adler-32 is stored big-endian after the last block and ends the zlib stream.
        writeCrcByteArrayInt((long)((adler2<<16)|adler1));
        // The IDAT CRC covers its type, all block headers, the rows and the Adler-32.
        writeCrcByteArrayInt((long)crc32(pngset, chunkStart, crcSetVal-chunkStart)); //IDAT
        
        //IEND
        for(int i=0; i<pngetdsk.length; i++)
        {
            // IEND is a fixed chunk with its CRC already in the template, so nothing is computed
            // for it.
            pngset[crcSetVal++]=pngetdsk[i];
        }

        // The platform decoder inflates the stored blocks and applies the palette and transparency
        // chunks.
        final Image image=Image.createImage(pngset, 0, crcSetVal);
        
        // Drops the static reference so the buffer can be collected; the counters keep their last
        // values until the next call resets them.
        pngset=null;
        return(image);
        
    }
    
    
    /**
     * Zapis nagłówka kolejnego bloku deflate: pełnego lub, po wyczerpaniu pełnych, ostatniego.
     */
    private static void writeBlockHeader()
    {
        // fullBlockW counts full headers from 1: with fullBlockN = 1, the first call writes a full
        // header and the second writes the final one.
        if(fullBlockW<=fullBlockN)
        {
            pngset[crcSetVal++]=fullBlockHeader[0];
            pngset[crcSetVal++]=fullBlockHeader[1];
            pngset[crcSetVal++]=fullBlockHeader[2];
            pngset[crcSetVal++]=fullBlockHeader[3];
            pngset[crcSetVal++]=fullBlockHeader[4];
            fullBlockW++;
            return;
        }
        // Once all full blocks have been started, the next boundary begins the last block, which
        // carries the final flag and lastBlockL as its length.
        pngset[crcSetVal++]=finalBlockHeader[0];
        pngset[crcSetVal++]=finalBlockHeader[1];
        pngset[crcSetVal++]=finalBlockHeader[2];
        pngset[crcSetVal++]=finalBlockHeader[3];
        pngset[crcSetVal++]=finalBlockHeader[4];
    }
    
    /**
     * Writes the low 32 bits big-endian at crcSetVal and advances it by 4; used for chunk lengths,
     * chunk types, image sizes, CRCs and the Adler-32 alike.
     */
    private static void writeCrcByteArrayInt(long varb)
    {
        pngset[crcSetVal++]=(byte)((varb>>>24)&0xFF);
        pngset[crcSetVal++]=(byte)((varb>>>16)&0xFF);
        pngset[crcSetVal++]=(byte)((varb>>>8)&0xFF);
        pngset[crcSetVal++]=(byte)((varb)&0xFF);
    }
    
    /**
     * CRC-32 over crcLengthVal bytes starting at crcStartVal, using crcTable, returned as an
     * unsigned value in a long.
     */
    private static long crc32(byte[] array0, int crcStartVal, int crcLengthVal) 
    {
        // Starts from all ones and inverts at the end, as the CRC-32 used by PNG requires.
        int rc=0xFFFFFFFF;
        while (--crcLengthVal>=0) 
        {
            // Masking after the xor keeps the table index in 0..255 even though the byte is
            // sign-extended.
            rc=crcTable[(rc^array0[crcStartVal++])&0xff]^(rc>>>8);
        }
        return((~rc)&0xFFFFFFFFL);
    }
    
    /**
     * Filled once by the static initializer before any encodePng call can run.
     */
    public static int[] crcTable;
    /**
     * Write cursor into pngset, shared by encodePng and its helpers.
     */
    public static int crcSetVal;
    /**
     * Offset of the current chunk's type field, where the range its CRC covers begins.
     */
    public static int chunkStart;
    /**
     * Total size reserved for the PNG being built.
     */
    public static int pngsetLength;
    /**
     * Buffer of the PNG being built; it is non-null only while encodePng runs.
     */
    public static byte[] pngset;
    /**
     * Template for the first 29 bytes of every PNG written: signature, IHDR length and type,
     * zeroed width and height, and the fixed IHDR fields.
     */
    public static byte[] pngdsk= 
    {
        (byte)0x89,
        (byte)0x50, (byte)0x4E, (byte)0x47, // PNG               
        (byte)0x0D, (byte)0x0A,     // line break              
        (byte)0x1A,     // stop on thing for old dos
        (byte)0x0A,     // unix line break
         // header
        (byte)0x00, (byte)0x00, (byte)0x00,                               
        (byte)0x0D, // length of                               
        (byte)0x49, // chunk type (IHDR)                               
        (byte)0x48,                               
        (byte)0x44,                               
        (byte)0x52,                               
        // width
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,                               
        // height
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,                               
        // bit depth (8)
        (byte)0x08,                               
        // indexed color
        (byte)0x03,                               
        // compress type
        (byte)0x00,                               
        // filter type
        (byte)0x00,                               
        // interlace (off)
        (byte)0x00
    };
    
    /**
     * Complete ending chunk appended after IDAT.
     */
    public static byte[] pngetdsk= 
    {
        // ending chunk
        (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,  // length                           
        (byte)0x49,                                
        (byte)0x45,                                
        (byte)0x4E,                                
        (byte)0x44,
        // crc
        (byte)0xAE,
        (byte)0x42,
        (byte)0x60,
        (byte)0x82
    };
    
    /**
     * Header of a non-final stored deflate block; bytes 1 to 4 are set for each image in
     * encodePng.
     */
    public static byte[] fullBlockHeader= {0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * Header of the last block; byte 0 carries the final-block flag.
     */
    public static byte[] finalBlockHeader= {0x01, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    /**
     * Number of full blocks in the current image.
     */
    public static int fullBlockN=0;
    /**
     * Number of the next full block to start; 0 means the single-block path already wrote its
     * header.
     */
    public static int fullBlockW=0;
    
    /**
     * Builds the 256-entry lookup table, one entry per byte value, by shifting eight times with
     * the reflected polynomial 0xEDB88320.
     */
    static 
    {
        crcTable=new int[256];
        for (int n=0; n<256; n++) {
            int c=n;
            for (int k=8; --k>=0; ) {
                if ((c&1)!=0) c=0xedb88320^(c>>>1);
                else c>>>=1;
            }
            crcTable[n]=c;
        }
    }
    
}
