/*
 * Keeps a single tile layer (index 0) for a MIDP game: a byte cell grid, tile definitions,
 * animation sequences and images. It scrolls a camera that is clamped to the map and paints the
 * visible cells in two passes. Between the passes it calls host.renderWorld, so entities sit
 * between the two tile image layers. It also advances tile animations on a per-layer timer and
 * sweeps a Mover across the grid to find the first tile it hits, using circle or polygon tests
 * that fill a CollisionResult. Call init first, then addLayer for layer 0, before scrolling,
 * painting or testing collisions, because addLayer computes the map and visible sizes that those
 * steps read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap{
	
	/**
	 * Receives the renderWorld callback during each DRAW_LAYER_1 pass of paintLayer.
	 */
	public GameCanvas host;
	//camera screen window position on screen
	public int viewX;
	public int viewY;
	//view port size
	public int viewWidth;
	public int viewHeight;
	//camera position in map
	public int scrollX = 0;
	public int scrollY = 0;
	//camera anchor position in map
	public int anchorX = 0;
	public int anchorY = 0;
	//visible part of the map (view port clipped to map size)
	public int visibleW;
	public int visibleH;
	
    /**
     * Filled just before host.renderWorld: [0] holds the map x/y of the painted area and [1] its
     * width/height.
     */
    public int dirtyRect[][] = new int[2][2];
	// ----- layer data -----
	//cell grid per layer: [layer][row][column] tile index
	public byte[][][] cellTypes = null;
	//tile definitions per layer:
	//[0] = image index drawn with DRAW_LAYER_0
	//[1] = image index drawn with DRAW_LAYER_1
	//[11] = corner flags (FLAG_UP_LEFT ... FLAG_DOWN_RIGHT)
    public short[][][] tileData = null;
	//animation sequences per layer:
	//[0] = mode, [1] = delay, [2] = countdown,
	//[4] = current frame, [5] = first frame, [6] = end frame (exclusive)
	public short[][][] animSeqs = null;
	//animation frame to tile index per layer
	public short[][] animFrames = null;
	public Image[][] layerImages = null;
	//layer parameters:
	//[0] = height in pixels, [1] = width in pixels,
	//[2] = frame height, [3] = frame width,
	//[4] = anchor y, [5] = anchor x,
	//[6] = cell height, [7] = cell width,
	//[8] = frames per image row, [9]/[10] = scroll factors (fixed point),
	//[12] = timer period, [13] = timer countdown,
	//[14] = sweep step, [15] = collision size, [16] = wrap flag
	public int[][] layerInfo = null;
	/**
	 * Taken from layer 0 by addLayer; scrollTo clamps against these, and pixelToCell bounds-checks
	 * against them for every layer.
	 */
	public int pixelHeight=0;
	public int pixelWidth=0;
	// ----- for drawing tiles and double-checking collisions -----
	public int frameWidth;
	public int frameHeight;
	public int cellWidth;
	public int cellHeight;
	public int framesPerRow;
	public Image[] tileImages;
	public short[][] tileDefs;
	// ----- for helping with collision detection -----
	public int cellOffset[]= new int[4];
	/**
	 * collectSweepCells overwrites this with posB - posA; the parameters named moveVec in other
	 * methods hide it.
	 */
	public int[] moveVec = new int[2];
	public int[] moveDir = new int[2];
	/**
	 * Scratch positions and steps owned by collectSweepCells (probe*) and sweepMove (sweep*).
	 */
	public int[] probePos = new int[2];
	public int[] probeStep = new int[2];
	public int[] sweepDir = new int[2];
	public int[] sweepStep = new int[2];
	public int[] sweepPosA = new int[2];
	public int[] sweepPosB = new int[2];
	// ----- tile corner flags -----
	public static short FLAG_UP_LEFT = 1;
    public static short FLAG_UP_RIGHT = 2;
    public static short FLAG_DOWN_LEFT = 4;
    public static short FLAG_DOWN_RIGHT = 8;
    public static short FLAG_64 = 64;
    public static short FLAG_128 = 128;
	// ----- fixed point -----
	public static int FIXED_SHIFT = 10;
	public static int FIXED_ONE = 1 << FIXED_SHIFT;
	// ----- drawing parameters -----
	public static int DRAW_LAYER_0 = 1;
	public static int DRAW_LAYER_1 = 1 << 1;
	public boolean offscreenEnabled = false;
	public int clearColor = 0;
	/**
	 * When true, paintLayers first fills the view rectangle with clearColor.
	 */
	public boolean clearBackground = true;
	// ----- scratch vectors -----
	private static final int[] tmpVecA = new int[2];
	private static final int[] tmpVecB = new int[2];
	private static final int[] tmpVecC = new int[2];
	private static final int[] tmpVecD = new int[2];
	private static final int[] tmpVecE = new int[2];
	private static final int[] tmpDelta = new int[2];
	private static final int[] tmpNormal = new int[2];
	private static final int[] tmpDirection = new int[2];
	private static final int[] tmpResult = new int[2];
	private static final int[] tmpSweep = new int[2];
	public static final int[] tmpCell = new int[4];
	/**
	 * A reused Mover that takes on a tile's shape in collide; its scale field caches the negated
	 * tile index of the shape it holds.
	 */
	private static final Mover tileMover = new Mover();
	//corner offsets [][x, y]
	public static int[][] cornerOffsets; {
        cornerOffsets = new int[10][];
        for(int i=0;i<10;i++ ){
        	cornerOffsets[i] = new int[2];
        }
     }

	
	
	
	/**
	 * Leaves everything unset; init and addLayer must run before use.
	 */
	public TileMap() {
	}

	public TileMap(GameCanvas host, int x, int y, int w, int h) {
		init(host, x, y, w, h);
	}

	/**
	 * Records the screen rectangle of the view. visibleW/visibleH are computed from it only inside
	 * addLayer(0, ...), so init must run before that call.
	 */
	public final void init(
						GameCanvas host, 
						int x, 
						int y, 
						int w, 
						int h) 
	{
		this.host = host;
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
		if(offscreenEnabled )
		{
			Image.createImage( viewWidth , viewHeight );
		}
	}

	/**
	 * Uses the frame size as the cell size and centres the anchor: 16x16 frames give 16-pixel
	 * cells with the anchor at (8, 8).
	 */
	public final void addLayerSimple(int layer, Image[] imgs, int fw, int fh, byte[][] cells, short[][] tiles, short[][] anim, short[] frames) {
		//cell size equals frame size, anchor at the cell centre
		addLayer(layer, imgs, fw, fh, fw, fh, fw>>1, fh>>1, cells, tiles, anim, frames);
	}
	
	/**
	 * Builds the 17-entry parameter row described above. The layer arrays are created with length
	 * 1 on the first call, so any layer other than 0 throws ArrayIndexOutOfBoundsException.
	 */
	public final void addLayer(int layer, Image[] imgs, int fw, int fh, int cw, int ch,
							   int cellAnchorX, int cellAnchorY,
							   byte[][] cells, short[][] tiles, short[][] anim, short[] frames) {
		if (layerInfo == null) {
			cellTypes = new byte[1][][];
			tileData = new short[1][][];
			animSeqs = new short[1][][];
			animFrames = new short[1][];
			layerImages = new Image[1][];
			layerInfo = new int[1][];
		}
		int[] lyrInfo = new int[17];
		layerInfo[layer] = lyrInfo;
		// cells is indexed [row][column] and must have at least one row.
		lyrInfo[0] = cells.length * ch;
		lyrInfo[1] = cells[0].length * cw;
		lyrInfo[2] = fh;
		lyrInfo[3] = fw;
		lyrInfo[4] = cellAnchorY;
		lyrInfo[5] = cellAnchorX;
		lyrInfo[6] = ch;
		lyrInfo[7] = cw;
		// Scroll factors of FIXED_ONE mean the layer moves one map pixel per camera pixel.
		lyrInfo[9] = FIXED_ONE;
		lyrInfo[9] = FIXED_ONE;
		lyrInfo[10] = FIXED_ONE;
		// The sweep step is half a cell in fixed point for a centred anchor: 16-pixel cells give 8
		// * 1024 = 8192. The collision size is 0.75 of a cell: 16 * 768 = 12288, which is 12
		// pixels.
		lyrInfo[14] = FIXED_ONE * Math.min(lyrInfo[5], lyrInfo[4]);
		lyrInfo[15] = Math.max(cw, ch) * 768;
		// A wrap flag of 0 makes paintLayer stop at the last row and makes the pixel-to-cell
		// lookups skip the modulo.
		lyrInfo[16] = 0;
		cellTypes[layer] = cells;
		// Only layer 0 defines the map size and the visible size used for scroll clamping.
		if (layer == 0) {
			pixelWidth = lyrInfo[1];
			pixelHeight = lyrInfo[0];
			visibleW = Math.min(viewWidth, pixelWidth);
			visibleH = Math.min(viewHeight, pixelHeight);
		}
		layerImages[layer] = imgs;
		// Frames per row are counted in frame widths, so the image width must be a multiple of fw.
		lyrInfo[8] = imgs[0].getWidth() / fw;
		tileData[layer] = tiles;
		// Layers with animations get a repeating timer of 100 ticks, so sequence countdowns fall
		// once every 100 ticks passed to updateAnimations.
		if (anim != null) {
			animSeqs[layer] = anim;
			animFrames[layer] = frames;
			lyrInfo[11] = 100;
			setTimer(layer, 100, 100);
		}
	}


	public final void scrollTo(int x, int y) {
		//x axis
		scrollX = x;
		// Clamps the view so it never runs past the map's right or bottom edge: pixelWidth 320 and
		// visibleW 176 allow at most 144.
		if (scrollX < 0)
			scrollX = 0;
		else if (scrollX + visibleW > pixelWidth){
			scrollX = pixelWidth - visibleW ;
		}
		//y axis
		scrollY = y;
		if (scrollY < 0)
			scrollY = 0;
		else if (scrollY + visibleH > pixelHeight){
			scrollY = pixelHeight - visibleH ;
		}

		if( Math.abs( anchorX - scrollX ) <= 10 ){
			Math.abs( anchorY - scrollY );
		}
	}

	/**
	 * Returns the stored row itself, so writes to it change the layer.
	 */
	public final int[] getLayerInfo(int layer) {
		return layerInfo[layer];
	}

	
	/**
	 * Only layer 0 is visited; a layer with no sequence array, or an empty one, is skipped.
	 */
	public final void updateAnimations(int ticks) {
		for (int layer = 0; layer < 1; layer++) {
			short[][] anim = animSeqs[layer];
			if ((anim != null) && (anim.length != 0)) {
				advanceAnimation(layer, anim, ticks);
			}
		}
	}

	
	/**
	 * Starts at 1 because animated cells store -index and a cell value of 0 is not negative, so
	 * anim[0] is never referenced. The countdown seq[2] drops only when the layer timer fires.
	 * When it reaches 0 the mode seq[0] moves the frame: 1 loops forward, 2 loops backward, 3
	 * plays once then rewinds and stops, 4 plays forward and holds the last frame, and 5/6
	 * ping-pong by switching mode at the ends. A countdown of 32767 marks a stopped sequence. For
	 * example, with first 2 and end 5, mode 1 runs 2, 3, 4, 2 and so on.
	 */
	public final void advanceAnimation(int layer, short[][] anim, int ticks) {
		for (int animIndex = 1; animIndex < anim.length; animIndex++) {
			short[] seq = anim[animIndex];
			if ((seq[2] != 32767) && (tickCounter(layer, ticks)) &&
				(--seq[2] <= 0)) {
				switch (seq[0]) {
				case 1:
					if (++seq[4] > seq[6] - 1)
						seq[4] = seq[5];
					break;
				case 2:
					if (--seq[4] < seq[5])
						seq[4] = (short) (seq[6] - 1);
					break;
				case 3:
					if (seq[4] < seq[6] - 1)
						seq[4] += 1;
					else {
						seq[4] = seq[5];
						seq[2] = 32767;
					}
					break;
				case 4:
					if (seq[4] < seq[6] - 1)
						seq[4] += 1;
					break;
				case 5:
					if (++seq[4] > seq[6] - 1) {
						seq[4] = (short) (seq[6] - 1);
						seq[0] = 6;
					}
					break;
				case 6:
					if (--seq[4] < seq[5]) {
						seq[4] = seq[5];
						seq[0] = 5;
					}
					break;
				default:
					seq[2] = 32767;
				}
				// A running sequence reloads its countdown from its delay after each step.
				if (seq[2] != 32767)
					seq[2] = seq[1];
			}
		}
	}

	
	/**
	 * Rewinds forward modes to the first frame and backward modes to the last frame. Reloading the
	 * countdown from the delay also restarts a sequence that mode 3 or an unknown mode had
	 * stopped.
	 */
	public final void resetAnimation(int layer, int index) {
		short[] seq = animSeqs[layer][index];
		switch (seq[0]) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
			seq[4] = seq[5];
			break;
		case 2:
		case 6:
			seq[4] = (short) (seq[6] - 1);
		}
		seq[2] = seq[1];
	}

	
	public final void paint(Graphics g) {
		paintLayers(g, clearBackground, viewX, viewY, viewWidth, viewHeight);
	}

	/**
	 * Clips to the view, then runs both passes for each layer, so every DRAW_LAYER_0 image lies
	 * under the host's entities and every DRAW_LAYER_1 image over them.
	 */
	private void paintLayers(Graphics g, boolean clear, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		if (clear) {
			g.setColor(clearColor);
			g.fillRect(x, y, w, h);
		}
		for (int layer = 0; layer < 1; layer++) {
			paintLayer(g, layer, x, y, w, h, DRAW_LAYER_0);
			paintLayer(g, layer, x, y, w, h, DRAW_LAYER_1);
		}
	}

	/**
	 * Draws one pass of the cells that cover the screen rectangle (x, y, w, h), starting at the
	 * cell under the camera. It rounds the tile count up: w = 100 with 16-pixel cells gives 6 + 1
	 * = 7 columns.
	 */
	private void paintLayer(Graphics g, int layer, int x, int y, int w, int h, int drawEvent) {
		int[] lyrInfo = layerInfo[layer];
		byte[][] cells = cellTypes[layer];
		short[][] anim = animSeqs[layer];
		short[] frames = animFrames[layer];
		int numCellX = cells[0].length;
		int numCellY = cells.length;
		frameHeight = lyrInfo[2];
		frameWidth = lyrInfo[3];
		cellHeight = lyrInfo[6];
		cellWidth = lyrInfo[7];
		framesPerRow = lyrInfo[8];
		tileImages = layerImages[layer];
		tileDefs = tileData[layer];
		// Converts the screen area into map pixels; cellOffset then gets the offset inside the
		// first cell and that cell's column and row.
		int mapX = Math.max(0, scrollX + x - viewX);
		int mapY = Math.max(0, scrollY + y - viewY);
		pixelToOffset(layer, mapX, mapY, cellOffset);
		int numTilesX = w / cellWidth + (w % cellWidth != 0 ? 1 : 0);
		int numTilesY = h / cellHeight + (h % cellHeight != 0 ? 1 : 0);

		// The host draws its entities here, before this pass's tiles, so DRAW_LAYER_1 images cover
		// them.
		if ((drawEvent & DRAW_LAYER_1) != 0)
		{
			// paint entity behind layer1
			dirtyRect[0][0] = mapX;
			dirtyRect[1][0] = w;
			dirtyRect[0][1] = mapY;
			dirtyRect[1][1] = h;
			host.renderWorld( g , layer , 9999 );
		}

		int row = cellOffset[3];
		int drawY = y - cellOffset[1];
		// The post-increment test runs numTilesY + 1 rows, one more than fit the view, because the
		// first row starts cellOffset[1] pixels above y. With h = 100 and 16-pixel cells that is 8
		// rows.
		for (int rowsDrawn = 0; rowsDrawn++ <= numTilesY;) {

			byte[] rowCells = cells[row];
			int column = cellOffset[2];
			int drawX = x - cellOffset[0];
			// Like rows, this runs numTilesX + 1 columns so that the partly visible cell at the
			// right edge is covered.
			for (int columnsDrawn = 0; columnsDrawn++ <= numTilesX;) {

				int tileIndex;
				// A negative cell is animated: -value selects the sequence, and its current frame
				// maps through frames to a tile index. A frame past the end of frames gives 0, and
				// tile 0 is never drawn.
				if ((tileIndex = rowCells[column]) < 0) {
					short[] seq = anim[-tileIndex];
					tileIndex = 0;
					if (seq[4] < frames.length) {
						tileIndex = frames[seq[4]];
					}
				}
				if (tileIndex > 0) {
					paintTile(g, tileIndex, drawX, drawY, drawEvent);
				}

				// Columns always wrap to 0, so a map narrower than the view repeats horizontally.
				if (++column >= numCellX) {
					column = 0;
				}
				drawX += cellWidth;
			}

			row++;
			drawY += cellHeight;
			// Rows wrap to 0 only when the wrap flag is set; otherwise rowsDrawn is pushed past
			// the limit and the loop ends at the map's bottom.
			if (row >= numCellY) {
				row = 0;
				if (lyrInfo[16] == 0)
					rowsDrawn = numTilesY + 1;
			}
		}
	}

	/**
	 * Chooses the image index for the current pass; the corner flags are passed along with it.
	 */
	private void paintTile(Graphics g, int tileIndex, int x, int y, int drawEvent) {
		short[] tile = tileDefs[tileIndex];
		short flags = tile[11];
		if ((drawEvent & DRAW_LAYER_0) != 0) {
			drawTileImage(g, tile[0], x, y, flags);
		}
		if ((drawEvent & DRAW_LAYER_1) != 0) {
			drawTileImage(g, tile[1], x, y, flags);
		}
	}

	/**
	 * Index 0 means no image. The clip is narrowed to one frame and the image is shifted so that
	 * frame lands at (x, y). With 8 frames per row and index 11, fx is 3 and fy is 1. A single
	 * image is shifted by 3 frame widths left and 1 frame height up. With several images, one per
	 * row, tileImages[1] is shifted only in x. 0x14 is Graphics.TOP | Graphics.LEFT, and the
	 * caller's clip is restored afterwards.
	 */
	private void drawTileImage(Graphics g, int index, int x, int y, int flags) {
		if (index != 0) {
			int clipX = g.getClipX(), clipY = g.getClipY();
			int clipW = g.getClipWidth(), clipH = g.getClipHeight();
			g.clipRect(x, y, frameWidth, frameHeight);
			int fx = index % framesPerRow;
			int fy = index / framesPerRow;
			x -= fx * frameWidth;
			if (tileImages.length == 1) {
				y -= fy * frameHeight;
				g.drawImage(tileImages[0], x, y, 0x14);

			} else {
				g.drawImage(tileImages[fy], x, y, 0x14);
			}
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}

	
	/**
	 * locData is laid out as [x, y, cell x, cell y, layer]. It gets the anchor pixel of the cell:
	 * cx = 2 with 16-pixel cells and anchor 8 gives x = 40. Outside the grid it gets cell (-1,
	 * -1).
	 */
	public final void cellToPixel(int layer, int cx, int cy, int[] locData) {
		int[] lyrInfo = layerInfo[layer];
		locData[4] = layer;
		if ((cx < 0) || (cx >= cellTypes[layer][0].length) || (cy < 0) ||
			(cy >= cellTypes[layer].length)) {
			locData[0] = 0;
			locData[1] = 0;
			locData[2] = -1;
			locData[3] = -1;
		} else {
			locData[0] = (cx * lyrInfo[7] + lyrInfo[5]);
			locData[1] = (cy * lyrInfo[6] + lyrInfo[4]);
			locData[2] = cx;
			locData[3] = cy;
		}
	}

	
	/**
	 * Ignores cells outside the grid. A non-negative index must name a tile definition, and a
	 * negative one must name a sequence, which is then rewound. Any other value leaves the cell
	 * unchanged.
	 */
	public final void setTile(int[] locData, int index) {
		int layer = locData[4];
		int[] lyrInfo = layerInfo[layer];
		if ((locData[2] < 0) || (locData[2] >= lyrInfo[1] / lyrInfo[7]) ||
			(locData[3] < 0) || (locData[3] >= lyrInfo[0] / lyrInfo[6])) {
			return;
		}
		if ((index >= 0) && (index < tileData[layer].length)) {
			cellTypes[layer][locData[3]][locData[2]] = ((byte) index);
		} else if ((index < 0) && (-index < animSeqs[layer].length)) {
			cellTypes[layer][locData[3]][locData[2]] = ((byte) index);
			resetAnimation(layer, -index);
		}
	}

	
	/**
	 * Rejects points outside layer 0's pixel size with cell -1. It scales by the layer's scroll
	 * factors, wraps if the flag is set, and snaps the pixel to the cell anchor: x = 37 with
	 * 16-pixel cells and anchor 8 gives cell 2 and pixel 32 + 8 = 40.
	 */
	public final void pixelToCell(int layer, int x, int y, int[] locData) {
		int[] lyrInfo = layerInfo[layer];
		locData[4] = layer;
		if ((x < 0) || (x >= pixelWidth) || (y < 0) || (y >= pixelHeight)) {
			locData[0] = 0;
			locData[1] = 0;
			locData[2] = -1;
			locData[3] = -1;
			return;
		}
		locData[0] = (x * lyrInfo[9] >> FIXED_SHIFT);
		locData[1] = (y * lyrInfo[10] >> FIXED_SHIFT);
		if (lyrInfo[16] != 0) {
			locData[2] = (locData[0] % lyrInfo[1] / lyrInfo[7]);
			locData[3] = (locData[1] % lyrInfo[0] / lyrInfo[6]);
		} else {
			locData[2] = (locData[0] / lyrInfo[7]);
			locData[3] = (locData[1] / lyrInfo[6]);
		}
		locData[0] = (locData[0] - locData[0] % lyrInfo[7] + lyrInfo[5]);
		locData[1] = (locData[1] - locData[1] % lyrInfo[6] + lyrInfo[4]);
	}

	
	/**
	 * Does no bounds check, so negative input gives negative offsets; paintLayer clamps to 0
	 * before calling. x = 37 with 16-pixel cells gives offset 5 and column 2.
	 */
	public final void pixelToOffset(int layer, int x, int y, int[] offsetData) {
		int[] lyrInfo = layerInfo[layer];
		x = x * lyrInfo[9] >> FIXED_SHIFT;
		y = y * lyrInfo[10] >> FIXED_SHIFT;
		if (lyrInfo[16] != 0) {
			x %= lyrInfo[1];
			y %= lyrInfo[0];
		}
		offsetData[0] = (x % lyrInfo[7]);
		offsetData[1] = (y % lyrInfo[6]);
		offsetData[2] = (x / lyrInfo[7]);
		offsetData[3] = (y / lyrInfo[6]);
	}

	
	/**
	 * Returns the definition row for the cell's resolved frame, or null if that index is not a
	 * tile. out[0], if given, receives the index.
	 */
	public final short[] getTile(int[] locData, int[] out) {
		short[] attrs = null;
		int layer = locData[4];
		int index = getTileFrame(locData);
		if ((index >= 0) && (index < tileData[layer].length)) {
			attrs = tileData[layer][index];
		}
		if (out != null) {
			out[0] = index;
		}
		return attrs;
	}

	
	/**
	 * Resolves an animated cell to its current tile index; cells outside the grid give 0.
	 */
	public final int getTileFrame(int[] locData) {
		int index = 0;
		int layer = locData[4];
		int cx = locData[2];
		int cy = locData[3];
		byte[][] cells = cellTypes[layer];
		if ((cx >= 0) && (cx < cells[0].length) && (cy >= 0) &&
			(cy < cells.length) &&
			((index = cells[cy][cx]) < 0)) {
			short[] seq = animSeqs[layer][-index];
			short[] frames = animFrames[layer];
			if (seq[4] < animFrames[layer].length) {
				index = frames[seq[4]];
			} else {
				index = 0;
			}
		}
		return index;
	}

	
	/**
	 * Writes corners in fixed point relative to the cell anchor, in the order up-left, up-right,
	 * down-right, down-left. Anchor (8, 8) makes up-left (-8192, -8192). Tile 0 and tiles with no
	 * flags give 0 corners.
	 */
	public final int collectCornerOffsets(int layer, int tileIndex, int[][] corners) {
		int[] lyrInfo = layerInfo[layer];
		int numCorners = 0;
		if (tileIndex > 0) {
			short[] tile = tileData[layer][tileIndex];
			short flags = tile[11];
			if ((flags & FLAG_UP_LEFT) != 0) {
				numCorners++;
				Vec2.set( corners[0] , FIXED_ONE * -lyrInfo[5], FIXED_ONE * -lyrInfo[4]);
			}
			if ((flags & FLAG_UP_RIGHT) != 0) {
				Vec2.set( corners[numCorners++] , FIXED_ONE * lyrInfo[5], FIXED_ONE * -lyrInfo[4]);
			}
			if ((flags & FLAG_DOWN_RIGHT) != 0) {
				Vec2.set( corners[numCorners++] , FIXED_ONE * lyrInfo[5], FIXED_ONE * lyrInfo[4]);
			}
			if ((flags & FLAG_DOWN_LEFT) != 0) {
				Vec2.set( corners[numCorners++] ,  FIXED_ONE * -lyrInfo[5], FIXED_ONE * lyrInfo[4]);
			}
		}
		return numCorners;
	}

	
	public final void setTimer(int layer, int countdown, int period) {
		int[] lyrInfo = layerInfo[layer];
		lyrInfo[12] = period;
		lyrInfo[13] = countdown;
	}

	
	/**
	 * A countdown of Integer.MAX_VALUE means stopped. A positive period adds itself back so the
	 * phase is kept: period 100, countdown 30 and 50 ticks give -20, then 80, and the timer fires.
	 * Otherwise the timer fires once and stops.
	 */
	public final boolean tickCounter(int layer, int ticks) {
		boolean timerFired = false;
		int[] lyrInfo = layerInfo[layer];
		if (lyrInfo[13] != Integer.MAX_VALUE) {
			lyrInfo[13] -= ticks;
			if (lyrInfo[13] <= 0) {
				if (lyrInfo[12] > 0) {
					lyrInfo[13] += lyrInfo[12];
				} else {
					lyrInfo[13] = Integer.MAX_VALUE;
				}
				timerFired = true;
			}
		}
		return timerFired;
	}

	/**
	 * A zero-length move never collides. On a hit the result's hitSlot is set to b.slotId,
	 * replacing any value collidePolygonEdges stored.
	 */
	public static final boolean overlap(
			Mover a, 
			Mover b, 
			int[] moveVec, 
			boolean usePolygons,
			CollisionResult result
			) 
	{
		boolean collided = false;
		int moveVecLength;
		// A zero-length move zeroes moveVec and never collides; both bodies need a positive
		// radius to be tested.
		if ((moveVecLength = Vec2.length(moveVec)) > 0) {
			if ((a.radius > 0) && (b.radius > 0)) {
				if ((usePolygons)  && (a.pointCount > 0 )
						&& (b.pointCount > 0)  ) {
					collided = collidePolygonEdges(a, b, moveVec, moveVecLength, result);
				} else {
					collided = collideCircles(a, b, moveVec, moveVecLength, result);
				}
			}
		}
		else Vec2.zero(moveVec) ;
		if (collided) {
			result.hitSlot = b.slotId;
		}
		return  collided ;
	}

	/**
	 * Rejects b with a box test and then a distance test against move length plus both radii. It
	 * then solves |delta - t * move|^2 = r^2 for the fraction t, with r = (radius sum) >> 5. A
	 * non-positive constant term means the bodies already overlap, which gives fraction 0. Large
	 * coefficients are all shifted down by 5, which leaves the roots the same apart from rounding.
	 * Only the smaller root in [0, FIXED_ONE] counts as a hit.
	 */
	private static boolean collideCircles(
											Mover a,
											Mover b,
											int[] moveVec,
											int moveVecLength,
											CollisionResult out) {
		boolean collided = false;
		out.fraction = FIXED_ONE;

		Vec2.sub(tmpDelta, b.position, a.position);
		
		int reach = moveVecLength + a.radius + b.radius;

		if ((Math.abs(tmpDelta[0]) <= reach)
				&& (Math.abs(tmpDelta[1]) <= reach)
				&& (Vec2.length(tmpDelta) <= reach)
		) {

			Vec2.set(tmpNormal, -moveVec[0], -moveVec[1]);
			int aQuad = Vec2.dot(tmpNormal, tmpNormal);
			int bQuad = Vec2.dot(tmpNormal, tmpDelta) << 1;

			int smallRadius = (a.radius + b.radius) >> 5;
			int cQuad = Vec2.dot(tmpDelta, tmpDelta) - smallRadius * smallRadius;
			if (cQuad <= 0) {
				collided = true;
				out.fraction = 0;
			} else {
				if (aQuad >= 1024) {
					aQuad >>= 5;
					bQuad >>= 5;
					cQuad >>= 5;
				}
				boolean hasReal = Vec2.solveQuadratic(tmpResult, aQuad, bQuad, cQuad);
				int fraction;
				if ((hasReal) && ((fraction = Math.min(tmpResult[0], tmpResult[1])) >= 0) && (fraction <= FIXED_ONE)) {
					collided = true;
					out.fraction = fraction;
				}
			}
			// The contact point is a's leading edge along the move, advanced by the hit fraction
			// of the move.
			if (collided) {
				Vec2.normalize( tmpDirection , moveVec );
				out.contactPoint[0] = a.position[0] + ( ( tmpDirection[0] * a.radius ) >> FIXED_SHIFT ) + ( ( out.fraction * moveVec[0] ) >> FIXED_SHIFT );
				out.contactPoint[1] = a.position[1] + ( ( tmpDirection[1] * a.radius ) >> FIXED_SHIFT ) + ( ( out.fraction * moveVec[1] ) >> FIXED_SHIFT );
				
				Vec2.sub( out.edge , b.position , out.contactPoint );
				// The edge is the contact-to-centre line rotated by 90 degrees.
				Vec2.set( out.edge , - out.edge[1] , out.edge[0] );
			}
		}

		return collided;
	}

	
	/**
	 * First checks whether a vertex of a already lies inside b; that gives fraction 0 and the
	 * nearest edge of b. Otherwise each vertex's path over the move is intersected with each edge
	 * of b, which closes back to vertex 0. The earliest hit is kept, and both intersection
	 * parameters must lie in [0, FIXED_ONE].
	 */
	private static boolean collidePolygonEdges(Mover a, Mover b, int[] moveVec, int moveVecLength, CollisionResult out) {
		boolean collided = false;
		out.fraction = FIXED_ONE ;


		Vec2.sub(tmpDelta , b.position , a.position);// offset of b relative to a

		int reach = moveVecLength + a.radius + b.radius;

		// Collision box test between two objects.
		if ( (Math.abs( tmpDelta[0] ) <= reach) && (Math.abs( tmpDelta[1] ) <= reach)) {
			
			for (int i = 0; i < a.pointCount; i++) {
				// b.rotatedPoints are relative to b's position, so a's vertex is moved into that
				// frame by subtracting delta.
				Vec2.sub( tmpVecA , a.rotatedPoints[i] , tmpDelta) ;
				if ((Vec2.isInside(tmpVecA, b.rotatedPoints, b.pointCount)) != 0) {
					collided = true;
					out.fraction = 0;
					out.contactPoint[0] = a.position[0] + a.rotatedPoints[i][0];
					out.contactPoint[1] = a.position[1] + a.rotatedPoints[i][1];

					closestEdgeNormal(out.edge, out.contactPoint, b);
					out.hitSlot = a.slotId;
					break;
				}
			}
			if (!collided) {
				for (int i = 0; i < a.pointCount; i++) {
					Vec2.copy( tmpVecA , a.rotatedPoints[i] ) ;
					Vec2.add( tmpVecB , a.rotatedPoints[i] , moveVec ) ;
					for (int j = 0; j < b.pointCount; j++) {
						Vec2.add( tmpVecC , tmpDelta , b.rotatedPoints[j] );
						Vec2.add( tmpVecD , tmpDelta , b.rotatedPoints[ (j + 1 < b.pointCount ? j + 1 : 0) ] );
						if( Vec2.segmentIntersect( tmpResult , tmpVecA , tmpVecB , tmpVecC , tmpVecD )  &&
								(tmpResult[0] >= 0) && (tmpResult[0] <= FIXED_ONE) &&
								(tmpResult[1] >= 0) && (tmpResult[1] <= FIXED_ONE)) {
							if (tmpResult[0] < out.fraction) {
								collided = true;
								out.fraction = tmpResult[0];
								Vec2.sub(tmpNormal, tmpVecB, tmpVecA);
									out.contactPoint[0] = a.position[0] + tmpVecA[0] + ( (tmpResult[0] * moveVec[0]) >> FIXED_SHIFT);
									out.contactPoint[1] = a.position[1] + tmpVecA[1] + ( (tmpResult[0] * moveVec[1]) >> FIXED_SHIFT);
								Vec2.sub(out.edge, tmpVecD, tmpVecC);
							}
						}
					}
				}
			}
		}
		return collided;
	}

	/**
	 * Sweeps two points, offset by the body radius on each side of its path, along the move
	 * extended by the radius. This gathers candidate cells in out, up to outCount[0] on entry, and
	 * outCount[0] receives how many were found. Each nonempty tile is then tested in the order it
	 * was collected, and the first hit stops the loop and records the tile's cell in result.
	 */
	public final boolean collide(
									Mover body, 
									int layer, 
									int[] moveVec, 
									boolean usePolygons, 
									int[][] out , //[][x, y, cell x, cell y, layer]
									int[] outCount, 
									CollisionResult result
									) 
	{
		boolean hasCollision = false;
		int vecLength;

		if ((vecLength = Vec2.length(moveVec)) > 0 ) {
			Vec2.divide(tmpVecE, moveVec, vecLength);
			Vec2.scale(tmpSweep, tmpVecE, vecLength + body.radius);

			Vec2.copy(tmpVecA, body.position);
			Vec2.copy(tmpVecB, body.position);
			
			// sweep two points offset sideways from the body's path
			Vec2.scale(tmpNormal, tmpVecE, body.radius);
			Vec2.set( tmpNormal , -tmpNormal[1] , tmpNormal[0] );
			Vec2.add( tmpVecA , tmpVecA , tmpNormal );
			Vec2.sub( tmpVecB , tmpVecB , tmpNormal );
			
			outCount[0] = sweepMove(layer, tmpVecA, tmpVecB, tmpSweep, out, outCount[0] ,0);

			for (int i = 0; i < outCount[0]; i++) {
				int[] locData = out[i];
				int tileIndex;
				if ((tileIndex = getTileFrame(locData)) > 0) {
					// tileMover keeps the shape of the last tile type in scale, so it is rebuilt
					// only when the tile type changes.
					if( - tileIndex != tileMover.scale ){
						int[] lyrInfo = getLayerInfo( layer );
						int collisionSize = lyrInfo[15] ;
						int numCornerOffsets = collectCornerOffsets( layer , tileIndex , cornerOffsets );
						tileMover.scale = - tileIndex ;
						tileMover.slotId = - tileIndex ;
						// A tile with no corner flags gets size 0 passed to setShape.
						tileMover.setShape(0 , numCornerOffsets > 0 ? collisionSize : 0 , 
								cornerOffsets , numCornerOffsets );
					}
					
					// locData holds the cell's anchor pixel, shifted here into fixed point.
					tileMover.setPosition( locData[0] << FIXED_SHIFT , locData[1] << FIXED_SHIFT );

					if ((body.radius > 0) && (tileMover.radius > 0)) {
						if ((usePolygons) && (body.pointCount > 0) && (tileMover.pointCount > 0)) {
							hasCollision = collidePolygonEdges(body, tileMover, moveVec, vecLength, result);
						} else {
							hasCollision = collideCircles(body, tileMover, moveVec, vecLength, result);
						}
					}
					if (hasCollision) {
						result.tileX = locData[2] ;
						result.tileY = locData[3] ;
						break;
					}
				}
			}
		}
		return hasCollision;
	}

	
	/**
	 * Moves the pair of points along moveVec in steps of at most the layer's sweep step,
	 * collecting the cells between them at each stop. A 20-pixel move (20480) with step 8192
	 * collects at 0, 8, 16 and 20 pixels. The last step is shortened to 4096, and the next step
	 * comes out as 0, which ends the loop. It also stops once count reaches maxCount.
	 */
	public final int sweepMove(int layer, int[] posA, int[] posB, int[] moveVec, int[][] out , int maxCount , int count) {
		int moveVecLength;
		
		if ( (moveVecLength = Vec2.length(moveVec)) > 0) {
			Vec2.divide(sweepDir, moveVec, moveVecLength);
			int lastStep = 0;
			int step = Math.min(layerInfo[layer][14], moveVecLength);
			Vec2.copy(sweepPosA, posA);
			Vec2.copy(sweepPosB, posB);
			for(int traveledLength = 0; (step > 0) && (count < maxCount); )
			{
				count = collectSweepCells( layer , sweepPosA , sweepPosB , out , count );
				step = Math.min( step , moveVecLength - traveledLength ) ;
				if( step != lastStep ){
					lastStep = step  ;
					Vec2.scale( sweepStep , sweepDir , step ) ;
				}
				Vec2.add( sweepPosA , sweepStep , sweepPosA ) ;
				Vec2.add( sweepPosB , sweepStep , sweepPosB ) ;
				traveledLength += step ;
			}
		}
		return count ;
	}

	
	/**
	 * Samples the segment from posA to posB at the sweep step and adds each in-grid cell not
	 * already listed, comparing anchor pixels. A rejected sample stays in out[count] and the next
	 * one overwrites it. Here the limit is out.length, not the caller's maxCount.
	 */
	public final int collectSweepCells(int layer, int[] posA, int[] posB, int[][] out , int count ) 
	{
		int outLen = out.length;
		int moveVecLength;
		int[] lyrInfo = layerInfo[layer];

		Vec2.sub(moveVec, posB, posA);

		if ((moveVecLength = Vec2.length(moveVec)) > 0) {
			Vec2.divide(moveDir, moveVec, moveVecLength);
			int lastStep = Integer.MAX_VALUE;

			int step = Math.min( lyrInfo[14] , moveVecLength ) ;
			int traveledLength = 0;

			Vec2.copy( probePos , posA );
			while ((step > 0) && (count < outLen)) {
				int x = probePos[0] >> FIXED_SHIFT;
				int y = probePos[1] >> FIXED_SHIFT;
				pixelToCell(layer, x, y, out[count]);

				boolean isNew = true;
				if (out[count][2] >= 0) {
					for (int j = count - 1; j >= 0; j--) {
						if ((out[j][0] == out[count][0]) && (out[j][1] == out[count][1])) {
							isNew = false;
							break;
						}
					}
				} else {
					isNew = false;
				}
				if (isNew) {
					count++;
				}

				step = Math.min( step , moveVecLength - traveledLength ) ;
				if( step != lastStep ){
					lastStep = step  ;
					Vec2.scale( probeStep , moveDir , step ) ;
				}
				Vec2.add( probePos , probeStep , probePos ) ;
				traveledLength += step ;
			}

		}
		return count ;
	}

	
	/**
	 * Scratch distances for closestEdgeNormal, so polygons can have at most ten vertices.
	 */
	private static final int[] vertexDist = new int[10];

	
	/**
	 * Finds the vertex of poly nearest to worldPos. It writes to out the vector from that vertex
	 * to whichever neighbour is nearer worldPos, in poly's local coordinates.
	 */
	public static final void closestEdgeNormal(int[] out, int[] worldPos, Mover poly) {
		int closest = 0;
		int closestDist = 0;

		for (int i = 0; i < poly.pointCount; i++) {
			Vec2.add( tmpVecA , poly.position , poly.rotatedPoints[i] ) ;
			Vec2.sub( tmpNormal , worldPos , tmpVecA ) ;
			
			vertexDist[i] = Vec2.length(tmpNormal);
			if ((i == 0) || (vertexDist[i] < closestDist)) {
				closestDist = vertexDist[i];
				closest = i;
			}
		}

		int prev = closest - 1;
		if (prev < 0) {
			prev = poly.pointCount - 1;
		}
		int next = closest + 1;
		if (next >= poly.pointCount) {
			next = 0;
		}
		if (vertexDist[prev] < vertexDist[next]) {
			Vec2.sub( out , poly.rotatedPoints[prev] , poly.rotatedPoints[closest] );
		} else {
			Vec2.sub( out , poly.rotatedPoints[next] , poly.rotatedPoints[closest] );
		}
	}


	/**
	 * Drops every layer-0 array, so painting, animating or collision fails until addLayer(0, ...)
	 * runs again.
	 */
	public final void clearLayer(){
		cellTypes[0] = null ;
		tileData[0] = null ;
		animSeqs[0] = null ;
		layerInfo[0] = null ;
		animFrames[0] = null ;
		layerImages[0] = null ;
	}

}
