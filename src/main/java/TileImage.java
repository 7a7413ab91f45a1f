import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileImage {

	public Image image=null;
	public int width=0;
	public int height=0;

	/**
	 * Draws the whole image
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void draw(Graphics g,int x,int y){
		try {
		this.drawRegion(g, x, y, this.width, this.height, 0, 0, 0);
		} catch (Exception e) {}
	}
	
	/**
	 * Draw region
	 * @param g
	 * @param xDes destination position
	 * @param yDes
	 * @param w size of the area to draw
	 * @param h
	 * @param xSrc source position
	 * @param ySrc
	 * @param mirror bit 1 mirrors, bit 2 mirrors and rotates 180
	 */
		
	public final void drawRegion(Graphics g,int xDes,int yDes, int  w, int h,int xSrc, int ySrc,int mirror){
		int transType = 0;
        // With no image loaded, every draw is skipped instead of failing inside Graphics.
        if(image == null){
            System.out.println("ULoadImage is null");
            return;
        }
        // Bit 1 selects a horizontal mirror. Bit 2 ORs in the mirror-and-rotate-180 transform, so
        // a value of 3 combines both constants.
        if((mirror &1) == 1){
          transType = Sprite.TRANS_MIRROR;
        }
        if((mirror &2 ) == 2){
           transType |= Sprite.TRANS_MIRROR_ROT180;
        }
        // The region is anchored at its top-left corner, so xDes and yDes are the on-screen corner
        // of the tile.
        g.drawRegion(this.image, xSrc,ySrc, w, h, transType, xDes,yDes, Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * On failure image stays null and width and height stay 0, so later draws do nothing.
	 */
	public final void load(String name){
	     System.out.println("Array Image::Loading -> "+name);
		try {
			this.image = Image.createImage(name);
			this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		}catch (Exception e) {
			System.out.println("Failed to load images");
			e.printStackTrace();
		}
    }

}
