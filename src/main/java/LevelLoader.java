/*
 * Builds a level from the resource /res/<number>.lvl. The constructor sizes one count row per
 * section, and loadLevel fills the item, food and enemy arrays and the start position from 16-bit
 * values decoded by byte2short. Each object is also counted in the section given by its x divided
 * by sectionWidth. Failures are printed rather than thrown, so callers get whatever was read
 * before the error.
 */
import java.io.InputStream;

// reads a level file with the start position and the enemies, items
// and foods, counted per section
class LevelLoader
{
    // start position
    public int startX;
    public int startY;
    private int sections;
    /**
     * x / sectionWidth gives the 0-based section: a width of 176 and an x of 400 give section 2.
     */
    private int sectionWidth;

    /**
     * Four rows of 1, 3, 4 and 1 image paths; nothing in this class reads them.
     */
    static final String[][] imagePaths =
	{
			{"/images/medi.png"},
			{"/images/item1.png", "/images/item2.png", "/images/item3.png"},
			{"/images/bad1.png", "/images/bad2.png", "/images/bad3.png", "/images/bad4.png"},
			{"/images/boy.png"}
	};

    /**
     * Rows are 7 ints wide for items, 6 for foods and 13 for enemies, and they are filled in file
     * order.
     */
    public int[][] items;
    public int[][] foods;
    public int[][] enemies;
    public int[][] sectionCounts;

    /**
     * sectionCounts holds one row per section: [0] enemies, [1] items, [2] foods. Exceptions are
     * printed and leave fields partly set.
     */
    public LevelLoader(int number, int sections, int totalItems, int width)
    {
    	try
    	{
	    	this.sections = sections;
	    	this.sectionWidth = width;
	    	sectionCounts = new int[this.sections][];
	    	// Every row starts as three zero counts.
	    	for (byte i = 0; i < sections; i++) sectionCounts[i] = new int[3];
	    	// Level 3 reads /res/3.lvl.
	    	loadLevel("/res/" + number + ".lvl");
    	} catch (Exception e) { System.out.println("err gInit1: " + e); }
    }

	/**
	 * Each value is a little-endian 16-bit pair. The header holds an unused value, the entry
	 * count, then item, food and enemy counts; then come the entries, each led by a subtype.
	 */
	private  void loadLevel(String fileName)
    {
		// Next free row in items, foods and enemies.
		short index_Items = 0;
		short index_Medi = 0;
		short index_Aliens = 0;
    	byte[] tmpArray = new byte[2];
    	InputStream is = null;

    	try
    	{
			is = getClass().getResourceAsStream(fileName);
			// A missing file is only reported; the next read then throws, and the outer catch ends
			// the load.
			if (is == null) System.out.println("File " + fileName + " not found");
			is.read(tmpArray); // unused header value
			byte2short(tmpArray);
			is.read(tmpArray); // number of entries
			short count = byte2short(tmpArray);
			is.read(tmpArray);
			items = new int[byte2short(tmpArray)][7];
			is.read(tmpArray);
			foods = new int[byte2short(tmpArray)][6];
			is.read(tmpArray);
			// One row fewer than the header value, as the id-0 start entry takes no row.
			enemies = new int[(short) (byte2short(tmpArray) - 1)][13];

			// Entries run in file order; an unknown subtype is reported and its fields are not
			// consumed.
			for (short s = 0; s < count; s++)
			{
			    is.read(tmpArray);
				short subtype = byte2short(tmpArray);
			    switch (subtype)
				{
					case 0:
					    is.read(tmpArray);
					    int mID = byte2short(tmpArray);
						if (mID == 0) // id 0 holds the start position
						{
					    	// skip unused fields
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	is.read(tmpArray);
					    	// The ninth value after the id is x and the tenth is y; an enemy entry
					    	// also carries ten values after its id, so both kinds end at the same
					    	// offset.
					    	startX = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	startY = byte2short(tmpArray);
					    }
						else
						{
					    	// Enemy row: [11] id-1, [9] and [3] the same value, [4] (10+value)*10
					    	// (5 gives 150), [12], then [5], [7], [6], [8], [0] x, [1] y, [2] 0.
					    	enemies[index_Aliens][11] = mID - 1;
					    	is.read(tmpArray);
					    	enemies[index_Aliens][9] = byte2short(tmpArray);
					    	enemies[index_Aliens][3] = enemies[index_Aliens][9];
					    	is.read(tmpArray);
					    	enemies[index_Aliens][4] = (10 +  byte2short(tmpArray)) * 10;
					    	is.read(tmpArray);
					    	enemies[index_Aliens][12] = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	// The value just read is discarded; this placeholder is replaced by
					    	// the section number below.
					    	enemies[index_Aliens][10] = 1;
					    	is.read(tmpArray);
					    	enemies[index_Aliens][5] = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	enemies[index_Aliens][7] = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	enemies[index_Aliens][6] = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	enemies[index_Aliens][8] = byte2short(tmpArray);
					    	is.read(tmpArray);
					    	enemies[index_Aliens][0] = byte2short(tmpArray);
					    	// The section here is 1-based: an x of 400 with a width of 176 gives
					    	// 3.
					    	enemies[index_Aliens][10] = enemies[index_Aliens][0] / sectionWidth + 1; //sectionID
					    	is.read(tmpArray);
					    	enemies[index_Aliens][1] = byte2short(tmpArray);
					    	enemies[index_Aliens][2] = 0;

					    	// Counts use the 0-based section, so the same enemy adds to row 2; an
					    	// x past the last section throws and ends the load.
					    	try { sectionCounts[enemies[index_Aliens][0] / sectionWidth][0]++; } catch (NullPointerException e) { sectionCounts[enemies[index_Aliens][0] / sectionWidth][0] = 1; }
					    	index_Aliens++;
					    }
						break;
					case 1:
					    is.read(tmpArray);
					    // Item row: [5], [3], [0] x and [1] y come from the file; [2] starts at 1,
					    // and [4] and [6] at 0.
					    items[index_Items][5] = byte2short(tmpArray);
					    is.read(tmpArray);
					    items[index_Items][3] = byte2short(tmpArray);
					    is.read(tmpArray);
					    items[index_Items][0] = byte2short(tmpArray);
					    is.read(tmpArray);
					    items[index_Items][1] = byte2short(tmpArray);
					    items[index_Items][2] = 1;
					    items[index_Items][4] = 0;
					    items[index_Items][6] = 0;

					    // Items are counted in column 1 and foods in column 2.
					    try { sectionCounts[items[index_Items][0] / sectionWidth][1]++; } catch (NullPointerException e) { sectionCounts[items[index_Items][0] / sectionWidth][1] = 1; }
					    index_Items++;
						break;
					case 2:
					    is.read(tmpArray);
					    // Food row: [5], [2], [0] x, [1] y from the file; [3] 1, [4] 0.
					    foods[index_Medi][5] = byte2short(tmpArray);
					    is.read(tmpArray);
					    foods[index_Medi][2] = byte2short(tmpArray);
					    is.read(tmpArray);
					    foods[index_Medi][0] = byte2short(tmpArray);
					    is.read(tmpArray);
					    foods[index_Medi][1] = byte2short(tmpArray);
					    foods[index_Medi][3] = 1;
					    foods[index_Medi][4] = 0;

					    try { sectionCounts[foods[index_Medi][0] / sectionWidth][2]++; } catch (NullPointerException e) { sectionCounts[foods[index_Medi][0] / sectionWidth][2] = 1; }
					    index_Medi++;
						break;
					default:
						System.out.println("unknown subtype: " + subtype);
				}
			}
    	} catch (Exception e) { System.out.println("loadLevelFile err: " + e); }
    	finally { try { if (is != null) is.close(); } catch (Exception e) {} }
    }

    /**
     * Little-endian: value[0] is the low byte, so 44, 1 gives 300. The cast to short makes values
     * from 32768 up negative, so 0, 128 gives -32768. An array shorter than two bytes prints an
     * error and returns -1.
     */
    public static short byte2short(byte[] value)
    {
    	short toInt = -1;
    	try
    	{
    		toInt = (short) (((value[1] + 256) % 256) << 8 | ((value[0] + 256) % 256 ));
    		return toInt;
    	}
    	catch (Exception e) { System.out.println("err byte2short: " + e); return toInt;}
    }
}
