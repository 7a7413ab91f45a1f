/*
 * Loads one level's tile grid and settings and answers drawing and collision queries on it. The
 * constructor reads a level info resource line by line and fills the start, finish and partial
 * point fields. It then loads the tile sheet and a byte grid stored row by row at x + y * cols.
 * drawMap draws the visible 16-pixel tiles, classifyTile reports how a point sits against block,
 * door and wall tiles, and checkPartialHit walks the two partial points in order until
 * resetPartial.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	
	/**
	 * Inclusive tile value ranges per level, indexed by the levelIndex read from the info file, so
	 * that value must be 0 or 1; for level 0, blocks are 0 to 16, walls 17 to 20 and doors 21 to
	 * 45.
	 */
	public final int[] blockFloor = new int[2];
	public final int[] blockCeil = new int[] {16,16};
	public final int[] wallFloor = new int[] {17,17};
	public final int[] wallCeil = new int[] {20,23};
	public final int[] doorFloor = new int[] {21,24};
	public final int[] doorCeil = new int[] {45,47};
	
	
	
	public int cols;
	public int rows;
	public int mapWidth;
	public int mapHeight;
	public int viewTilesW;
	public int viewTilesH;
	private TileImage tileSheet;
	public byte[] tiles;
	private int rowStart;
	private int rowEnd;
	private int colStart;
	private int colEnd;
	private int offsetX;
	private int offsetY;
	private int screenWidth;
	private int screenHeight;
	
	public int startLeft,startTop;
	public int startRight,startBottom;
	public int finishLeft,finishTop;
	public int finishRight,finishBottom;
	private int levelIndex;

	private int readPos=0;

	public int[] partialX;
	public int[] partialY;
	public int partialIndex;
	public byte[] infoBytes;
	
	
	
	public TileMap(int screenWidth,int screenHeight,int levelIndex) {
		
		this.readPos=0;
		//Load the level info
		String infoText="";
		try {
				
				// The file numbers start at 1, so level 0 reads /info1.txt.
				levelIndex=levelIndex+1;
				
				InputStream in = this.getClass().getResourceAsStream("/info"+levelIndex+".txt");
				int pos=0;
				this.infoBytes = new byte[90];
				// This is a single read of at most 90 bytes, and the text ends at a '^' byte or at
				// the end of the buffer, so the whole info text must fit in 90 bytes.
				in.read(this.infoBytes, 0, this.infoBytes.length);
				while(pos<this.infoBytes.length)
				{
					if(this.infoBytes[pos]=='^'){
						break;
					}
					infoText = infoText+((char) this.infoBytes[pos]);
					pos++;
				}
				this.infoBytes=null;
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		//split and parse it
		this.partialIndex =0;
		partialX = new int[3];
		partialY = new int[3];
   		// Fields are read line by line in a fixed order: array file, image, cols, rows, then
   		// the start box and the finish box, each as its left, top, right and bottom tile, then
   		// the level index, then two partial points. Tile values are scaled to pixels, so a
   		// start box left of 3 becomes 48.
   		String levelArray = this.readLine(infoText);
		String imageName = this.readLine(infoText);
		String cols = this.readLine(infoText);
		String rows = this.readLine(infoText);
		this.startLeft = Integer.parseInt(this.readLine(infoText))*16;
		this.startTop = Integer.parseInt(this.readLine(infoText))*16;
		this.startRight = Integer.parseInt(this.readLine(infoText))*16;
		this.startBottom = Integer.parseInt(this.readLine(infoText))*16;
		this.finishLeft = Integer.parseInt(this.readLine(infoText))*16;
		this.finishTop = Integer.parseInt(this.readLine(infoText))*16;
		this.finishRight = Integer.parseInt(this.readLine(infoText))*16;
		this.finishBottom = Integer.parseInt(this.readLine(infoText))*16;
		
		// This replaces the constructor argument and picks the entry used in the block, wall and
		// door range arrays.
		this.levelIndex = Integer.parseInt(this.readLine(infoText));
		for(int i=0;i<2;i++)
		{
			// Shifting left by 4 multiplies by 16 like the lines above, so tile (10, 6) becomes
			// pixel (160, 96).
			partialX[i]=(Integer.parseInt(this.readLine(infoText))<<4);
			partialY[i]=(Integer.parseInt(this.readLine(infoText))<<4);
		}
		
		this.tileSheet = new TileImage();
		this.tileSheet.load("/"+imageName);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.cols = Integer.parseInt(cols);
		this.rows= Integer.parseInt(rows);
		this.mapWidth = this.cols*16;
		this.mapHeight = this.rows*16;
		this.viewTilesW = this.screenWidth /16;
		this.viewTilesH = this.screenHeight/16;
		this.tiles = new byte[this.cols*this.rows];
		try {
			
			InputStream in = this.getClass().getResourceAsStream("/"+levelArray);
			// A read may return fewer bytes than asked, so the loop keeps filling from offset i
			// until cols * rows bytes are in place.
			for(int i=0;i<(this.cols*this.rows);)
			{
				i += in.read(this.tiles, i, this.cols*this.rows-i);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the text from readPos up to the next newline and moves readPos past it. The last
	 * character before the newline is dropped, which fits lines ending in CR LF, so "map.bin\r\n"
	 * gives "map.bin". With no newline left, or on an empty line, it returns an empty string.
	 */
	private String readLine(String text)
	{
		String data= "";
		try {	
			int pos =this.readPos;
			while(true){
				char c=text.charAt(pos);
				if(c=='\n'){
					break;
				}
				data = data+c;
				pos++;
			}
			this.readPos = pos+1;	
			return data.substring(0,data.length()-1);	
		} catch (Exception e) {
			return "";
		}
	}
	
    /**
     * screenX and screenY are the map pixel at the top-left of the screen. For screenX = 37,
     * colStart is 2 and offsetX is -5, so the first column starts 5 pixels off screen and one
     * extra column fills the right edge. An aligned position adds no extra column.
     */
    public final void drawMap(Graphics g, int screenX, int screenY) {
		this.rowStart = (screenY>>4);
		this.colStart = (screenX>>4);
		this.offsetX = -(screenX & 15);
		this.offsetY = -(screenY & 15);
		int setupRows = this.offsetY == 0 ? 0 : 1;
		int setupCols = this.offsetX == 0 ? 0 : 1;
		this.rowEnd = this.rowStart + this.viewTilesH + setupRows;
		this.colEnd = this.colStart + this.viewTilesW + setupCols;
		int yp = this.offsetY;
		int xp = 0;
		int z = 0;
		int y=0;
		for (y = this.rowStart; y < this.rowEnd; y++) {
			xp = this.offsetX;
			for (int x = this.colStart; x < this.colEnd; x++) {
				// Indices are not checked, so the camera must keep rowEnd within rows and colEnd
				// within cols.
				z= this.tiles[x + y * this.cols];
				// Tile value n is taken from the sheet at x = (n + 1) * 16, y = 0, so value 0 uses
				// the second 16-pixel cell.
				z=z+1;
				
				this.tileSheet.drawRegion(g, xp, yp, 16, 16, (z<<4), 0, 0);
				xp += 16;
			}
			yp += 16;
		}
	}
	
    private boolean inBounds(int x,int y){
    	if((x>-1 && x<this.cols)
    			&& (y>-1 && y<this.rows)){
    		return true;
    	}
    	return false;
    }
    
    public int topLeftX;
    public int topLeftY;
    public int topRightX;
    public int topRightY;
    public int bottomLeftX;
    public int bottomLeftY;
    public int bottomRightX;
    public int bottomRightY;

    /**
     * Probes the corners of a 5 by 5 pixel box centred on (x, y) and stores their tile coordinates
     * in the public corner fields, which keep the last probe. For x = 40, y = 30 the corners fall
     * in tiles (2, 1), (2, 1), (2, 2) and (2, 2), so corners may share a tile.
     */
    public final int classifyTile(int x,int y, int minCollide)
	{
    	
    	this.topLeftX = (x-2) >>4;
    	this.topLeftY = (y-2) >>4;
    	this.topRightX = (x+2) >>4;
    	this.topRightY = (y-2) >>4;
    	this.bottomLeftX = (x-2) >>4;
    	this.bottomLeftY = (y+2) >>4;
    	this.bottomRightX = (x+2) >>4;
    	this.bottomRightY = (y+2) >>4;

    	int row=0;
    	int col=0;
    	/**
    	 * 4, 6, 8, 10 -> two corners on block tiles
    	 * 3, 5, 7, 9 -> one corner on a block tile
    	 * 1 -> Door Tile
    	 * 2 -> Wall Tile
    	 * 0 -> No possible collision
    	 */
    	if(this.inBounds(this.topLeftX, this.topLeftY) && this.inBounds(this.topRightX, this.topRightY))
		if((this.tiles[this.topLeftX+(this.topLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topLeftX+this.topLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )
		&& (this.tiles[this.topRightX+(this.topRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topRightX+this.topRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//both top corners
			return 4;
    	}
    	
    	// Pairs are tested before single corners and in this order, so three blocked corners
    	// return the first matching pair. Two left corners alone give 3 and two right corners
    	// alone give 5, as neither of those pairs is tested.
    	if(this.inBounds(this.topRightX, this.topRightY) && this.inBounds(this.bottomLeftX, this.bottomLeftY))
		if((this.tiles[this.topRightX+(this.topRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topRightX+this.topRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )
		&& (this.tiles[this.bottomLeftX+(this.bottomLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomLeftX+this.bottomLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//top right and bottom left corners
			return 6;
    	}

    	if(this.inBounds(this.bottomLeftX, this.bottomLeftY) && this.inBounds(this.bottomRightX, this.bottomRightY))
		if((this.tiles[this.bottomLeftX+(this.bottomLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomLeftX+this.bottomLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )
		&& (this.tiles[this.bottomRightX+(this.bottomRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomRightX+this.bottomRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//both bottom corners
			return 8;
    	}
    	

    	if(this.inBounds(this.topLeftX, this.topLeftY) && this.inBounds(this.bottomRightX, this.bottomRightY))
		if((this.tiles[this.topLeftX+(this.topLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topLeftX+this.topLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )
		&& (this.tiles[this.bottomRightX+(this.bottomRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomRightX+this.bottomRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//top left and bottom right corners
			return 10;
    	}

    	if(this.inBounds(this.topLeftX, this.topLeftY))
		if((this.tiles[this.topLeftX+(this.topLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topLeftX+this.topLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//top left corner
			return 3;
    	}
    	
    	if(this.inBounds(this.topRightX, this.topRightY))
		if((this.tiles[this.topRightX+(this.topRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.topRightX+this.topRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//top right corner
			return 5;
    	}

    	if(this.inBounds(this.bottomLeftX, this.bottomLeftY))
		if((this.tiles[this.bottomLeftX+(this.bottomLeftY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomLeftX+this.bottomLeftY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
    		//bottom left corner
			return 7;
    	}

    	if(this.inBounds(this.bottomRightX, this.bottomRightY))
    	if((this.tiles[this.bottomRightX+(this.bottomRightY*this.cols)]>(this.blockFloor[this.levelIndex]-1) && (this.tiles[this.bottomRightX+this.bottomRightY*this.cols]<this.blockCeil[this.levelIndex]+1) )){
			return 9;
		}


		// Door and wall tests use only the tile under (x, y), with no bounds check, so the point
		// must lie inside the map; doors are tested before walls.
		col = x>>4;
		row = y>>4;
		int data = this.tiles[col+(row*this.cols)];


		if(data>(this.doorFloor[this.levelIndex]-1) && (data<this.doorCeil[this.levelIndex]+1) ){
			return 1;
		}



		if(data>(this.wallFloor[this.levelIndex]-1) && (data<this.wallCeil[this.levelIndex]+1) ){
			return 2;
		}


		
		return 0;
	}

    /**
     * After this, drawMap and classifyTile cannot be used on this instance.
     */
    public final void release() {
    	this.tiles = null;
    	this.tileSheet = null;
		System.gc();
	}
    
    // Only the first two partial points are checked; a point counts when the squared distance is below 2000
    public final boolean checkPartialHit(int x,int y){
    	// Points must be reached in order, since only the point at partialIndex is tested; after
    	// both are passed, every call returns false until resetPartial.
    	if(this.partialIndex>1){
    		return false;
    	}
    	// For a point at (160, 96) and a position of (190, 120), the squared distance is 900 + 576
    	// = 1476, so the point counts.
    	if(((((partialX[this.partialIndex]) - (x))*
    			((partialX[this.partialIndex]) - (x))+
    	   (((partialY[this.partialIndex]) - (y))*
    			((partialY[this.partialIndex]) - (y))))<2000))
    	{
    		System.out.println("PARTIAL DONE "+this.partialIndex);
    		this.partialIndex++;
    		return true;
    	}
    	return false;
    }
    
    public final void resetPartial(){
    	this.partialIndex = 0;
    }

}
