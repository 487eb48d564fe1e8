/*
 * Runs every object of a thrust-and-gravity game as an Actor whose kind selects its behaviour: the
 * player, enemies, shots, pickups, switches, checkpoints, beams and room areas, drawn with MIDP
 * Graphics. setup() builds an actor from a spawn record and its data record, tick() calls act() on
 * the live actors, and paint() draws the map, the active actors and the HUD. The player moves by
 * sweeping probe points through tile collision shapes in castRay() and moveStep(), with 16.16
 * fixed-point positions and velocities. handleEvent() saves and loads checkpoints through a byte
 * record whose field order must match between its save and load branches, and it updates the
 * high-score table.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One pooled class serves every kind, and which fields matter and what they mean depends on kind.
 */
public final class Actor {
    /**
     * Meanings vary by kind: sub is the fade step for kind 3, the owner flag of a shot for kind 7,
     * the shot record for kinds 8 and 9 and the pickup type for kind 10. period is the minimum
     * number of milliseconds between act() updates, and lastTick is the time of the last one.
     */
    public int state, sub, imageId, effectKey, posX, posY, speed, period, delay, lastTick, lastEvent;
    /**
     * Indices into Game.sequenceFrames, chosen by setFrame(). For kind 3 beams, frameStart,
     * frameEnd and frameCursor hold RGB colours instead. frameCount is the number of frames per
     * facing.
     */
    public int frameStart, frameEnd, frameCursor, frame, frameCount;
    public int width, height;
    /**
     * kind is the high byte of the spawn key, sequence is the index of the actor's data record in
     * Game.objectFlags, and triggered is a one-shot hit flag that act() consumes.
     */
    public int kind, sequence, triggered;
    /**
     * active means on screen (for shots, still alive) and gates drawing. flipped is the facing for
     * sprites, but for kind 1 areas it means the exit is open.
     */
    public boolean active, flipped;
    /**
     * 16.16 fixed-point position and per-update velocity. posX and posY are the rounded pixel
     * copies used for drawing and overlap tests.
     */
    public int posXFixed, posYFixed, velX, velY;

    /* Path endpoints and current movement target */
    public int pathX0, pathY0, pathX1, pathY1;
    /**
     * For a kind 9 actor, destX and destY are the current patrol target; for a kind 1 area they
     * are the entry point. shots is the number of hits a kind 9 actor takes before it is
     * destroyed.
     */
    public int destX, destY, shots;
    /**
     * Matched by selectById() for areas, and by a switch's triggerId for the actors that switch
     * acts on.
     */
    public int objectId;
    /**
     * For a kind 1 area, the objectId of the next area, or -1 when reaching the exit ends the
     * level. For a kind 5 switch, the objectId of its targets.
     */
    public int triggerId;

    /**
     * Live actors occupy actors[0, actorCount). The slots above that hold spare objects, which
     * spawn() reuses and removeActor() parks.
     */
    public static int actorCount;
    public static short[] actorRanges = new short[22]; //index bounds of the actor groups inside actors[]

    public static Actor player;
    public static Actor[] actors;
    /**
     * fuel and shield are 16.16 values capped at 3276800, which is 50.0. The HUD bar is drawn fuel
     * >> 16 pixels wide, so it fills at most 50 pixels of its 53-pixel frame.
     */
    public static int ammo, fuel, shield, score;
    public static byte[] buffer = new byte[34]; //scratch for spawn records, HUD digits and score entries
    /**
     * Wraps buffer so spawn() can pass a six-byte record to setup() through Game.resourceStream.
     * reset() rewinds the stream to byte 0 for each spawn.
     */
    public static ByteArrayInputStream bufferStream = new ByteArrayInputStream(buffer);
    /**
     * Indexed by tile id. The low byte is the collision kind: 0 is passable, 1 costs fuel on hard
     * impacts, 2 kills, and any other value only bounces. The high byte selects the shapeTable
     * entry.
     */
    public static short[] solidityTable = new short[128];

    /**
     * The current kind 1 area. Its posX/posY and width/height are the absolute left, top, right
     * and bottom room edges, and they serve as camera limits.
     */
    public static Actor focus;
    /**
     * cameraX to cameraBottom is the visible rectangle, and areaLeft to areaBottom is the current
     * exit rectangle. timeLeft is in milliseconds and is shown as timeLeft >> 10. Bits 1 and 2 of
     * spriteFlags enable the extra player sprites flameSprite and thrustSprite.
     */
    public static int cameraX, cameraY, cameraRight, cameraBottom, areaLeft, areaTop, areaRight, areaBottom, timeLeft, lastTimeLeft, flameSprite, thrustSprite, thrustFrames, thrustFrame, spriteFlags, hudSprite, hudDigits;
    /**
     * elapsedTime counts milliseconds since the class loaded. mode is 0 for play, 1 after winning
     * a level and 2 after winning the last level. bonus carries the score into the next level's
     * player setup.
     */
    public static int elapsedTime, mode, radiusSq, lastKeys, bonus;
    public static int backdrop;
    /**
     * True when the room is larger than the screen, so the camera must follow the player.
     */
    public static boolean recenter;
    /**
     * Element 0 counts the actors destroyed since the level started. The bytes after it hold the
     * pool indices that removeActor() returned, so loading a checkpoint can remove the same actors
     * again in the same order.
     */
    public static byte[] removedActors = new byte[1];
    public static int hitS, hitT, hitKind; //edge vector and solidity kind of the nearest hit, set by castRay()
    public static long startTime = System.currentTimeMillis();
    /**
     * Rounded square roots of 0 to 26, used by approxDistance() for small squared distances.
     */
    public static byte[] distanceStep = { 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5 };
    /**
     * Filled by collectHits(). Each entry packs the tile's pixel y << 20, pixel x << 8 and tile id
     * minus one.
     */
    public static int[] hitBuffer = new int[16];
    /* Probe points, offset from the actor position */
    public static int[] probeOffsets;
    /**
     * The player's four probe points, which setup() places 2 pixels inside each corner of its box.
     */
    public static int[] corners = new int[8];
    /* Single centre probe used by projectiles */
    public static int[] scratch = new int[2];
    /* Collision shapes: segment count, then the segment points as 16.16 tile offsets */
    public static int[][] shapeTable = new int[][] {
        /* 0 -- no collision */
    	{0},
        /* 1 -- bounding box */
    	{4,0,0,0,1048576,1048576,1048576,1048576,0,0,0},
    	{1,0,1048576,1048576,0},
    	{1,0,0,1048576,1048576},
    	{1,0,0,1048576,1048576},
    	{1,0,1048576,1048576,0},
    	{2,0,0,1048576,524288,0,1048576},
    	{2,1048576,0,0,524288,1048576,1048576},
    	{2,0,0,524288,1048576,1048576,0},
    	{2,0,1048576,524288,0,1048576,1048576},
        /* 10 -- camera bounds, sized by selectById() */
    	{4,0,0,0,0,0,0,0,0,0,0}};
        
    /**
     * Masks applied after shifting a colour right by k bits. Element k keeps only the bits that
     * stay inside each 8-bit channel, so colour >> k & shadeTable[k] halves every channel k times.
     * Element 8 is zero.
     */
    public static int[] shadeTable = { 16777215, 8355711, 4144959, 2039583, 986895, 460551, 197379, 65793, 0 }; 
    /**
     * Set when the next level start should load the checkpoint instead of saving a fresh one.
     * handleEvent(6) reads it and clears it.
     */
    public static boolean restart;
    
    static {
        // Tile id 127 is reserved for the room-boundary pseudo-tile that castRay() adds for the
        // player. 2563 puts shape 10 in the high byte and collision kind 3 in the low byte.
        // handleEvent(6) leaves this entry as it is.
        solidityTable['\u007f'] = 2563;
        GameCanvas.frameWidth = GameCanvas.canvasWidth;
        GameCanvas.frameHeight = GameCanvas.canvasHeight;
    }
    

    /**
     * Selects sequence n of this actor's record. Game.objectSequences holds start/end index pairs
     * into Game.sequenceFrames, and the first frame takes effect at once.
     */
    private void setFrame(int n) {
        byte[] frames = Game.sequenceFrames;
        short start = Game.objectSequences[ this.sequence][ n << 1];
        this.frameStart = start;
        this.frameCursor = start;
        this.frame = frames[ start];
        this.frameEnd = Game.objectSequences[ this.sequence][ (n << 1) + 1];
    }

    /**
     * Steps through the current sequence and wraps to its start after frameEnd. Kind 6 relies on
     * this wrap to detect that its animation has finished.
     */
    private void advanceFrame() {
        if (++this.frameCursor > this.frameEnd) {
            this.frameCursor = this.frameStart;
        }
        this.frame = Game.sequenceFrames[ this.frameCursor];
    }

    /**
     * Draws relative to the camera. The frames at index frame + frameCount are the second facing,
     * used when flipped is false.
     */
    private void draw() {
        int cameraDx = this.posX - cameraX;
        int cameraDy = this.posY - cameraY;
        switch (this.kind) {
            // A beam is a line between its two path ends in its current colour. It is drawn twice,
            // one pixel apart across the smaller axis, to make it two pixels thick: a shallow line
            // is doubled downward and a steep one to the right.
            case 3: {
                Game.graphics.setColor(this.frameCursor);
                int x0;
                int y0;
                int x1;
                int y1;
                Game.graphics.drawLine(x0 = this.pathX0 - cameraX, y0 = this.pathY0 - cameraY, x1 = this.pathX1 - cameraX, y1 = this.pathY1 - cameraY);
                if ((x0 >= x1 ? x0 - x1 : x1 - x0) > (y0 >= y1 ? y0 - y1 : y1 - y0)) {
                    Game.graphics.drawLine(x0, y0 + 1, x1, y1 + 1);
                    return;
                }
                Game.graphics.drawLine(x0 + 1, y0, x1 + 1, y1);
                return;
            }
            // The player draws its optional extra sprites before falling through to its own frame,
            // so its body is painted on top.
            case 8: {
                // flameSprite is centred horizontally on the player, and its frame index uses
                // thrustFrames as the facing offset.
                if ((spriteFlags & 1) != 0) {
                    Game.drawSpritePart(flameSprite, this.flipped ? thrustFrame : thrustFrame + thrustFrames, cameraDx + (this.width - Game.spriteWidths[flameSprite] >> 1), cameraDy, 0);
                }
                if ((spriteFlags & 2) != 0) {
                    Game.drawSpritePart(thrustSprite, thrustFrame, cameraDx, cameraDy, 0);
                }
                break;
            }
        }
        Game.drawSpritePart(this.imageId, this.flipped ? this.frame : this.frame + this.frameCount, cameraDx, cameraDy, 0);
    }

    
    /**
     * Dispatches level events: 1 is a menu choice taken from Game.menuChoice, 10 saves the
     * checkpoint, 11 loads it, 6 runs after a level has loaded, and 7 records the score.
     */
    public static void handleEvent(int n) throws Exception {
        switch (n) {
            case 1: {
            	switch( Game.menuChoice){
            		case 0:
            			// The saved record's first byte says whether a checkpoint exists, and its
            			// second byte is that checkpoint's level.
            			Game.readRecordField(10, 0, null, 0);
                        if(Game.readByte() != 0){
                        	ammo = Game.readByte(); //holds the saved level until it is entered
                        	Game.openScreen(11);
                        	break;
                        }
                        Game.openScreen(14);
            			break;
                    case 1:
                		// Resuming sets restart, so the level-start event loads the checkpoint
                		// instead of overwriting it.
                		restart = true; 
                		Game.gotoLevel(ammo);
                		break;
	                case 2:
	                	// Replaying the current level clears restart, so a fresh checkpoint is
	                	// written when the level starts.
	                	restart = false;
	                	Game.gotoLevel(GameCanvas.level);
	                	break;
	                case 3:
	                	saveScore();
                		Game.midlet.destroyApp(true);
                		break;
	            } 
            	break; //case 1
            }
            case 10:{ //saving a checkpoint
            	// The record is written from its start in this order: a flag byte 1, the level,
            	// the removedActors count and entries, a value per stateful actor in descending pool
            	// order, then the area id, player position, fuel, shield, ammo and score. Case 11
            	// must read the same fields in the same order.
            	Game.readRecordField(10, 0, null, 0); 
            	Game.setWriteBuffer(Game.worldBytes, Game.readPos);
            	Game.writeByte(1);
            	Game.writeByte(GameCanvas.level);
            	int iLen = 1+removedActors[0];
            	for(int i = 0; i< iLen; i++) Game.writeByte(removedActors[i]);
            	Actor tmp=null;
            	int iLen2=actorCount;
            	// Descending order matches the loop in case 11. Kinds not listed here write
            	// nothing.
            	while(--iLen2 >= 0){
            		switch ((tmp = actors[ iLen2]).kind) {
                        case 1: 
                            Game.writeByte((tmp.flipped) ? 1 : 0);
                            break;
                        case 2: 
                        case 3:
                        case 5: 
                            Game.writeByte(tmp.state);
                            break;
                        case 9: 
                            Game.writeShort(tmp.posX);
                            Game.writeShort(tmp.posY);
                            break;
                    }
            	}
                // The area is stored by objectId rather than pool index, and it is restored
                // through selectById().
                Game.writeInt(focus.objectId);
                Game.writeInt(player.posXFixed);
                Game.writeInt(player.posYFixed);
                Game.writeInt(fuel);
                Game.writeInt(shield);
                Game.writeByte(ammo);
                Game.writeInt(score);
                break; //case 10
            }
            case 11: { //loading a checkpoint
                Game.readRecordField(10, 0, null, 0);
                // Skips the flag and level bytes that case 10 writes first.
                Game.skipRead(2);
                removedActors[0] = Game.readByte();
                int iLen = removedActors[0];
                // Removing the destroyed actors first, in the order they were destroyed, makes
                // actorCount and every pool index equal to their values at save time. The
                // per-actor loop below depends on that.
                for(int i = 0; i<iLen; i++){
                	removeActor( actors[ removedActors[1+i] = Game.readByte() ]);
                }
                Actor tmp = null;
                int iLen2=actorCount;
            	while(--iLen2 >= 0){
            		switch ((tmp = actors[ iLen2]).kind) {
            			case 1:{
                        	tmp.flipped = Game.readByte() != 0;
                        	break;
            			}
	                    case 2: 
	                    case 5: {
	                    	tmp.state = Game.readByte();
	                        // Switches and checkpoints show sequence 0 while unused and sequence 1
	                        // once used, so their state doubles as the sequence number.
	                        tmp.setFrame(tmp.state);
	                        break;
	                    }
	                    case 3: {
	                    	tmp.state = Game.readByte();
	                        // A beam gets its on colour back only in state 2. Any other state
	                        // shows the start colour and the cycle resumes from there.
	                        tmp.frameCursor = (tmp.state == 2)? tmp.frameEnd : tmp.frameStart;
	                        break;
	                    }
	                    case 9: {
	                    	tmp.posX = Game.readShort();
	                        tmp.posY = Game.readShort();
	                        tmp.posXFixed = tmp.posX << 16;
	                        tmp.posYFixed = tmp.posY << 16;
	                        // The patrol heads for the far end when the actor was saved at pathX0,
	                        // pathY0, and otherwise heads back to that start point.
	                        if( tmp.posX == tmp.pathX0 && tmp.posY == tmp.pathY0){
	                        	tmp.setTarget(tmp.pathX1, tmp.pathY1);
	                        }else{
	                        	tmp.setTarget(tmp.pathX0, tmp.pathY0);
	                        }
	                        break;
	                    }
            		} 
            	}
            	// selectById() may move the player to the area's entry point, but the saved
            	// position read next overrides that.
            	selectById(Game.readInt());
            	player.posX = (player.posXFixed = Game.readInt()) >> 16;
            	player.posY = (player.posYFixed = Game.readInt()) >> 16;
            	fuel = Game.readInt();
            	shield = Game.readInt();
            	ammo = Game.readByte();
            	score = Game.readInt();
                break; //case 11
            }
            case 6: {
            	// The loop starts at length - 2, so entry 127, the room-boundary pseudo-tile,
            	// keeps its value.
            	for (int i = solidityTable.length - 1; --i >= 0;) {
                    solidityTable[ i] = 0;
                }
            	// The i-th data record supplies the solidity word of tile id i. The loop stops at
            	// the first key of 256 or more.
            	for (int iLen2 = 0; Game.objectIds[ iLen2] < 256; ++iLen2) {
                    Game.setReadBuffer( Game.objectData, Game.objectFlags[ iLen2]);
                    solidityTable[ iLen2] = Game.readShort();
                }
                // The capacity is the count byte plus the sum of two group bounds. The queue is
                // only enlarged, never shrunk, and it is zeroed for the new level.
                int iLen = actorRanges[21] + actorRanges[19] + 1;
                if (iLen > removedActors.length) {
                    removedActors = new byte[iLen];
                }
                for (; --iLen >= 0; removedActors[iLen] = 0) {}
                // A resumed level loads the checkpoint. A fresh level selects the area with
                // objectId -1 as its first room and saves a checkpoint at once, so dying before
                // reaching a checkpoint restarts at the level start.
                if (restart) {
                    handleEvent(11);
                    restart = false;
                } else {
                    selectById(-1);
                    handleEvent(10);
                }
                Game.closeResource();
                mode = 0;
                break; //case 6
            }
            case 7: {
            	saveScore();
            	break; 
            }
        }
    }

    /**
     * Builds an actor from the record at the current Game.resourceStream: a key, then the pixel
     * position as shorts. The key locates the data record in Game.objectData, whose fields are read
     * in a fixed order per kind. Kinds 1, 3, 5 and 9 read further per-instance fields from the
     * stream.
     */
    public final void setup() throws Exception {
        short key = Game.readStreamShort();
        this.posX = Game.readStreamShort();
        this.posY = Game.readStreamShort();
        Game.setReadBuffer(Game.objectData, Game.objectFlags[ this.sequence = Game.indexOfId(key)]);
        this.imageId = Game.indexOfSprite(Game.readShort());
        this.kind = key >> 8;
        this.frame = 0;
        this.active = false;
        this.flipped = true;
        if (this.imageId >= 0) {
            this.width = Game.spriteWidths[ this.imageId];
            this.height = Game.spriteHeights[ this.imageId];

            // When bit 0 of the slot flags is set, the image holds both facings back to back, so
            // frameCount is halved.
            this.frameCount = Game.spriteFrames[ this.imageId].length;
            if ((Game.spriteFlags[ this.imageId] & 0x1) != 0x0) {
                this.frameCount >>= 1;
            }
        }
        // spawn() recomputes these after centring the new actor on its spawner.
        this.posXFixed = this.posX << 16;
        this.posYFixed = this.posY << 16;
        this.period = Game.readInt();
        int tmp;
        switch (this.kind) {
            // Area: width and height here are the absolute right and bottom room edges, the path
            // points form the exit rectangle, and dest is the entry point.
            case 1: {
                this.width = Game.readStreamShort();
                this.height = Game.readStreamShort();
                this.pathX0 = Game.readStreamShort();
                this.pathY0 = Game.readStreamShort();
                this.pathX1 = Game.readStreamShort();
                this.pathY1 = Game.readStreamShort();
                this.destX = Game.readStreamShort();
                this.destY = Game.readStreamShort();
                this.objectId = Game.readStreamInt();
                this.triggerId = Game.readStreamInt();
                break;
            }
            // Player: resets the run values, restores the score carried in bonus and sets the
            // shared sprite slots. fuel and shield start at their 50.0 maximum, and timeLeft
            // starts at 1000 HUD units of 1024 ms.
            case 8: {
                this.effectKey = Game.readShort();
                this.sub = Game.readShort();
                flameSprite = Game.indexOfSprite(Game.readShort());
                thrustSprite = Game.indexOfSprite(Game.readShort());
                thrustFrames = Game.spriteFrames[ thrustSprite].length;
                hudSprite = Game.indexOfSprite(Game.readShort());
                hudDigits = Game.indexOfSprite(Game.readShort());
                backdrop = Game.indexOfSprite(Game.readShort());
                spriteFlags = 0;
                score = bonus;
                bonus = 0;
                fuel = 3276800;
                shield = 3276800;
                ammo = 10;
                timeLeft = 1024000;
                this.lastTick = 0;
                player = this;
                this.active = true;
                // radiusSq is the square of half the larger side and serves as the player's radius
                // for beam hits. A 16 by 12 player gives 8 * 8 = 64.
                tmp = (this.width > this.height) ? this.width : this.height;
                radiusSq = tmp >> 1;
                radiusSq *= radiusSq;
                tmp = this.width << 16;
                int tmp3 = this.height << 16;
                // Probe points sit 2 pixels (131072 in 16.16) inside the top-left, bottom-left,
                // bottom-right and top-right corners, so walls stop the box with a small margin.
                corners[0] = 131072;
                corners[1] = 131072;
                corners[2] = 131072;
                corners[3] = tmp3 - 131072;
                corners[4] = tmp - 131072;
                corners[5] = tmp3 - 131072;
                corners[6] = tmp - 131072;
                corners[7] = 131072;
                this.velX = (this.velY = 0);
                this.changeState(0);
                break;
            }
            // Beam: frameEnd and frameCursor take the on colour and frameStart takes the off
            // colour. The beam starts in state 2, showing the on colour.
            case 3: {
                this.delay = Game.readInt();
                tmp = Game.readInt();
                this.frameCursor = tmp;
                this.frameEnd = tmp;
                this.frameStart = Game.readInt();
                this.state = 2;
                tmp = this.posX;
                this.posXFixed = tmp;
                this.pathX0 = tmp;
                tmp = this.posY;
                this.posYFixed = tmp;
                this.pathY0 = tmp;
                this.pathX1 = Game.readStreamShort();
                this.pathY1 = Game.readStreamShort();
                // Direction vector from the start to the end. Together with speed, its squared
                // length, it feeds the lethal-distance test in act().
                this.velX = this.pathX1 - this.pathX0;
                this.velY = this.pathY1 - this.pathY0;
                this.objectId = Game.readStreamInt();
                // posX, posY, width and height become the segment's bounding box for the camera
                // and overlap tests. A beam from (50, 20) to (10, 20) gets posX 10, width 40 and
                // height 0.
                if (this.pathX0 < this.pathX1) {
                    this.posX = this.pathX0;
                    this.width = this.pathX1 - this.pathX0;
                } else {
                    this.posX = this.pathX1;
                    this.width = this.pathX0 - this.pathX1;
                }
                if (this.pathY0 < this.pathY1) {
                    this.posY = this.pathY0;
                    this.height = this.pathY1 - this.pathY0;
                } else {
                    this.posY = this.pathY1;
                    this.height = this.pathY0 - this.pathY1;
                }
                this.speed = this.width * this.width + this.height * this.height;
                break;
            }
            case 4: {
                this.setFrame(0);
                break;
            }
            // Enemy: effectKey is the record spawned on destruction, sub is its shot record
            // (negative for none), delay is the firing interval in ms, speed is in 16.16, and
            // shots is the number of hits it survives. It starts toward whichever path end it is
            // not standing on.
            case 9: {
                this.effectKey = Game.readShort();
                this.sub = Game.readShort();
                this.delay = Game.readInt();
                this.speed = Game.readByte() << 16;
                this.shots = (Game.readByte() & 0xff);
                this.pathX0 = Game.readStreamShort();
                this.pathY0 = Game.readStreamShort();
                this.pathX1 = Game.readStreamShort();
                this.pathY1 = Game.readStreamShort();
                if (this.posX == this.pathX0 && this.posY == this.pathY0) {
                    this.setTarget(this.pathX1, this.pathY1);
                } else {
                    this.setTarget(this.pathX0, this.pathY0);
                }
                this.objectId = Game.readStreamInt();
                this.lastEvent = elapsedTime;
                this.setFrame(this.triggered = 0);
                break;
            }
            // Shot: effectKey is the record spawned on impact. The spawner sets the velocity from
            // speed.
            case 7: {
                this.setFrame(0);
                this.effectKey = Game.readShort();
                this.speed = (Game.readByte() << 16);
                this.triggered = 0;
                this.active = true;
                break;
            }
            // Pickup: sub selects shield, fuel or ammo in act().
            case 10: {
                this.setFrame(0);
                this.sub = Game.readByte();
                break;
            }
            case 2: {
                this.state = 0;
                this.setFrame(0);
                break;
            }
            // Switch: triggerId is the objectId of the actors it acts on.
            case 5: {
                this.state = 0;
                this.setFrame(0);
                this.triggerId = Game.readStreamInt();
                break;
            }
            // An effect that drifts with a velocity set by its spawner and disappears after one
            // animation cycle.
            case 6: {
                this.setFrame(0);
                this.velX = (this.velY = 0);
                break;
            }
        }
    }

    /**
     * Advances one frame. During play, every actor from group bound actorRanges[4] upward acts in
     * pool order, and the actors below that bound are not updated here. In the end-of-level modes,
     * any newly pressed key continues. The display is flushed in every mode.
     */
    public static void tick() throws Exception {
        elapsedTime = (int)(GameCanvas.elapsedTime - startTime);
        switch (mode) {
            case 0: {
                // actorCount is read again on every pass, so an actor spawned during this loop
                // acts in the same tick.
                for (int i = actorRanges[4]; i < actorCount; ++i) {
                    actors[ i].act();
                }
                break;
            }
            default: {
                if (GameCanvas.keyJustPressed != 0) {
                    switch (mode) {
                        case 1: {
                            // The score becomes bonus, which the next level's player setup
                            // restores.
                            bonus = score;
                            Game.gotoLevel(GameCanvas.level + 1);
                            break;
                        }
                        default: {
                            Game.returnToMenu();
                            break;
                        }
                    }
                }
            }
        }
        GameCanvas.repaintCanvas();
    }

    /**
     * Draws the play screen in state 3 and mode 0, and otherwise delegates to Game. Any Throwable
     * is swallowed inside this method.
     */
    public static void paint() {
        try {
            if (Game.state == 3) {
                switch (mode) {
                    case 0: {
                    	Graphics graphics = Game.graphics;
                    	graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                        Game.drawSpritePart(backdrop, 0, 0, 0, 0);
                        // Tile layers are drawn from last to first, with the map offset set to
                        // minus the camera position.
                        for (int i = Game.tileMaps.length; --i >= 0;) {
                            Game.cameraX = -cameraX;
                            Game.cameraY = -cameraY;
                            Game.drawTileLayer(i);
                        }
                        // Pool order is drawing order, so later actors appear on top.
                        for (int i = 0; i < actorCount; ++i) {
                            Actor tmp = actors[ i];
                            if (tmp.active) {
                                tmp.draw();
                            }
                        }
                        int barX = 0;
                        int n2 = 0;
                        short iconWidth = Game.spriteWidths[ hudSprite];
                        short iconHeight = Game.spriteHeights[ hudSprite];
                        /* fuel and shield bars */
                        for (int j = 0; j < 2; ++j) {
                            graphics.setColor(10985867);
                            graphics.drawRect(barX + iconWidth - 1, n2, 53, iconHeight - 1);
                            graphics.setColor(j == 0 ? 6793207 : 15703847);
                            graphics.fillRect(barX + iconWidth + 1, n2 + 2, (j == 0 ? fuel : shield) >> 16, iconHeight - 4);
                            Game.drawSpritePart(hudSprite, j, 0, n2, 0);
                            n2 += iconHeight + 1;
                        }
                        int tmp5 = GameCanvas.canvasWidth - 10;
                        int tmp2 = 0;
                        // The time digits sit at offset 10 of buffer and the ammo digits at offset
                        // 22, both written by updateState() through Game.formatInt().
                        Game.setReadBuffer(buffer, 10);
                        /* time and ammo counters */
                        for (int j = 0; j < 2; ++j) {
                        	// The leading short is read and the position rewound to it. Its value
                        	// times the icon width moves the draw position left, so the number
                        	// ends at the right margin.
                        	short tmp = Game.readShort();
                            Game.skipRead(-2);
                            Game.drawEntries(tmp5 - tmp * Game.spriteWidths[ hudDigits] - 1, tmp2 + 1, (short) hudDigits);
                            Game.drawSpritePart(hudSprite, j + 2, tmp5, tmp2, 0);
                            tmp2 += iconHeight + 1;
                            Game.readPos = 22;
                        }
                        break;
                    }
                    default: {
                        Game.drawCommands();
                        break;
                    }
                }
            } else {
                Game.paintFrame();
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Applies player transitions: 0 resets the animation, 1 fires, 2 dies and 3 moves the camera.
     */
    private void changeState(int n) throws Exception {
        switch (n) {
            case 0: {
                this.state = 0;
                this.setFrame(0);
                break;
            }
            case 1: {
                if (ammo > 0) {
                    --ammo;
                    // sub is the player's shot record. The shot's own sub is set to 0, which marks
                    // it as a player shot that hits enemies rather than the player.
                    Actor tmp = this.spawn(sub);
                    tmp.sub = 0;
                    // Aims by the last remembered direction keys, so diagonals are possible. With
                    // no keys remembered, the shot flies toward +x at its speed.
                    if (lastKeys != 0) {
                        tmp.velX = ((lastKeys & 0x1092) != 0x0) ? (-tmp.speed) : (((lastKeys & 0x2248) != 0x0) ? tmp.speed : 0);
                        tmp.velY = ((lastKeys & 0x400E) != 0x0) ? (-tmp.speed) : (((lastKeys & 0x8380) != 0x0) ? tmp.speed : 0);
                    } else {
                        tmp.velX = tmp.speed;
                        tmp.velY = 0;
                    }
                    Game.playSound(2);
                    break;
                }
                break;
            }
            case 2: {
                // lastEvent starts the 1500 ms wait before updateState() restarts from the
                // checkpoint. The player is hidden and its effectKey record is spawned in its
                // place.
                this.lastEvent = elapsedTime;
                this.state = 2;
                this.active = false;
                this.spawn(effectKey);
                Game.playSound(3);
                break;
            }
            case 3: {
                // Centres the camera on the player, clamped to the area. With a 176-pixel frame
                // and an area spanning 0 to 400, posX 50 gives cameraX 0, posX 200 gives 112, and
                // posX 350 gives 400 - 176 = 224. The vertical axis works the same way.
                int tmp2 = GameCanvas.frameWidth >> 1;
                cameraX = ((this.posX - tmp2 <= focus.posX) ? focus.posX : ((this.posX + tmp2 >= focus.width) ? (focus.width - GameCanvas.frameWidth) : (this.posX - tmp2)));
                cameraRight = cameraX + GameCanvas.frameWidth;
                tmp2 = GameCanvas.frameHeight >> 1;
                cameraY = ((this.posY - tmp2 <= focus.posY) ? focus.posY : ((this.posY + tmp2 >= focus.height) ? (focus.height - GameCanvas.frameHeight) : (this.posY - tmp2)));
                cameraBottom = cameraY + GameCanvas.frameHeight;
                break;
            }
        }
    }

    /**
     * Player logic, run from act() on every tick. Firing is checked every tick, but physics and
     * the time limit advance only once period ms have passed since lastTick.
     */
    private void updateState() throws Exception {
        int tmp3 = GameCanvas.keyState;
        switch (this.state) {
            case 0:
            case 1: {
                // Firing reacts only to newly pressed keys, so holding the key fires once.
                if ( (GameCanvas.keyJustPressed & 0x10020) != 0
            		&& this.state != 1  ) {
                    this.changeState(1);
                }
               
                // The first tick after setup only records the time, so no large step follows a
                // level load.
                if (this.lastTick == 0) {
                    this.lastTick = elapsedTime;
                }
                int tmp = elapsedTime - this.lastTick;
                if (tmp < this.period) {
                    break;
                }
                this.lastTick = elapsedTime;
                // The whole elapsed interval, not one period, is taken from the time limit, so
                // slow frames do not stretch it.
                if ((timeLeft -= tmp) < 0) {
                    timeLeft = 0;
                }
                // The shift applies to the difference. After a checkpoint raises timeLeft, the
                // difference is negative, shifts to -1 and also triggers a refresh.
                if (lastTimeLeft - timeLeft >> 10 != 0) { //refresh the HUD digits once the remaining time in 1024 ms units changes
                    lastTimeLeft = timeLeft;
                    Game.formatInt(ammo, buffer, 22);
                    Game.formatInt(timeLeft >> 10, buffer, 10);
                }
                // Opposite horizontal keys held together cancel each other: 0xffffcd25 is the
                // complement of 0x1092 | 0x2248.
                if ((tmp3 & 0x1092) != 0x0 && (tmp3 & 0x2248) != 0x0) {
                    tmp3 &= 0xffffcd25;
                }
                spriteFlags = 0;
                int tmp4;
                // Remembers the last non-empty direction set, which is used to aim shots.
                if ((tmp4 = (tmp3 & 0xf3de)) != 0) {
                    lastKeys = tmp4;
                }
                // Thrust keys drain shield by 10922 per update. From the full 3276800 that allows
                // 300 updates, and the 301st drops shield below zero and kills the player.
                if ((tmp3 & 0x72de) != 0x0 && shield > 0) {
                    if ((shield -= 10922) < 0) {
                        shield = 0;
                        this.changeState(2);
                        break;
                    }
                    // Horizontal keys add plus or minus 0.5 pixel per update and the up set adds
                    // about -0.7. There is no downward thrust.
                    this.velX += (((tmp3 & 0x1092) != 0x0) ? (-32768) : (((tmp3 & 0x2248) != 0x0) ? 32768 : 0));
                    this.velY += (((tmp3 & 0x400e) != 0x0) ? (-45875) : 0);
                    // While moving horizontally, the animation advances to its last frame and
                    // holds there. Without horizontal input it winds back to frame 0.
                    if ((tmp3 & 0x32da) != 0x0) {
                        this.flipped = ((tmp3 & 0x2248) != 0x0);
                        spriteFlags |= 0x1;
                        ++this.frame;
                        if (this.frame == this.frameCount) {
                            --this.frame;
                        }
                    } else if (--this.frame < 0) {
                        this.frame = 0;
                    }
                    if ((tmp3 & 0x400e) != 0x0) {
                        spriteFlags |= 0x2;
                    }
                    if (++thrustFrame >= thrustFrames) {
                        thrustFrame = 0;
                    }
                } else if (--this.frame < 0) {
                    this.frame = 0;
                }
                // Applies 1/32 drag on both axes plus gravity of 13107 (0.2 pixel) per update. A
                // free fall therefore tends toward velY = 32 * 13107 = 419424, about 6.4 pixels
                // per update.
                this.velX -= this.velX >> 5;
                this.velY += 13107 - (this.velY >> 5);
                // castRay() reads the probe points from this shared field, so it must be set
                // before each sweep.
                probeOffsets = corners;
                this.moveStep(65536);
                this.posX = Game.roundFixed(this.posXFixed);
                this.posY = Game.roundFixed(this.posYFixed);
                if (recenter) {
                    this.changeState(3);
                }
                // Reaching the exit rectangle counts only while the area is open (flipped).
                if (focus.flipped && Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, areaLeft, areaTop, areaRight, areaBottom)) {
                    if ((tmp = focus.triggerId) == -1) {
                        // Level finished: the remaining time in 1024 ms units is added to the
                        // score. Being on the last index of Game.levelSprites selects the other
                        // sound, the other screen and mode 2.
                        score += timeLeft >> 10;
                        int levelWon = ((GameCanvas.level < Game.levelSprites.length - 1) ? 0 : 1);
                        Game.playSound(6 + levelWon);
                        mode = 1 + levelWon;
                        int screen;
                        Game.openScreen(screen = 12 + levelWon);
                        // The score text is placed in buffer and then written into the result
                        // screen's item.
                        Game.formatInt(score, buffer, 0);
                        Game.writeRecordField(screen, 0, buffer, 0);
                        break;
                    }
                    // Otherwise the player moves into the next area.
                    selectById(tmp);
                    break;
                }
                break;
            }
            case 2: {
                // 1500 ms after death the level restarts, and restart makes the level start load
                // the checkpoint.
                if (elapsedTime - this.lastEvent > 1500) {
                	restart = true;
                    Game.gotoLevel(-1);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Moves by n/65536 of the velocity, stopping at the first wall castRay() finds. It then loses
     * speed, reflects the velocity on the hit edge and recurses with the rest of the step.
     * Collision kind 2, or a hard kind 1 impact that empties fuel, kills the player instead.
     */
    private void moveStep(int n) throws Exception {
        int castRay = this.castRay();
        if (castRay >= n) {
            this.posXFixed += Game.mulFixed(n, this.velX);
            this.posYFixed += Game.mulFixed(n, this.velY);
        } else {
            // Stops 64 units (1/1024 of a step) short of the hit, so the next sweep does not start
            // on the edge.
            this.posXFixed += Game.mulFixed(castRay - 64, this.velX);
            this.posYFixed += Game.mulFixed(castRay - 64, this.velY);
            if (hitKind == 2) {
                this.changeState(2);
                return;
            }
            if (hitKind == 1) {
                // Impact energy is (velX² + velY²) / 16 using 16.16 products. Below 0.5 it costs
                // nothing; at or above it, the energy is taken from fuel, and a negative fuel
                // kills. A velocity of (3.0, 0) gives 9.0 / 16 = 36864, which is charged.
                final int tmp = Game.mulFixed(this.velX, this.velX) + Game.mulFixed(this.velY, this.velY) >> 4;
                if (tmp >= 32768 && (fuel -= tmp) < 0) {
                    this.changeState(2);
                    return;
                }
                // Kind 1 keeps three quarters of the speed, while other bouncing kinds keep half.
                this.velX -= this.velX >> 2;
                this.velY -= this.velY >> 2;
            } else {
                this.velX >>= 1;
                this.velY >>= 1;
            }
            /* reflect the velocity on the hit edge */
            final long n2 = (long)hitS * hitS >> 16;
            final long n5 = (long)hitT * hitT >> 16;
            final long n6 = n2 + n5;
            final long n3 = n2 - n5;
            final long n4 = (long)hitS * (hitT << 1) >> 16;
            final long n7 = this.velX;
            final long n8 = this.velY;
            // For edge vector (s, t) the new velocity is ((s² - t²)vx + 2st·vy, 2st·vx - (s² -
            // t²)vy) / (s² + t²), the mirror image about the edge. For a horizontal edge, s =
            // 65536 and t = 0, so velX is kept and velY is negated.
            this.velX = (int)((n3 * n7 + n4 * n8) / n6);
            this.velY = (int)((n4 * n7 - n3 * n8) / n6);
            // The remaining fraction adds back the 64 units held off before the hit.
            this.moveStep(n - castRay + 64);
        }
    }

    /**
     * Lists the non-empty tiles of layer 0 inside the bounding box of segment (n, n2)-(n3, n4), in
     * 16.16 pixels, into hitBuffer and returns their count. info[0] and info[1] give the map
     * extent, info[2] and info[3] the tile size, and info[4] the row stride.
     */
    private static int collectHits(int n, int n2, int n3, int n4) {
        short[] info = Game.mapCells[ 0];
        int tmp = (info[ 0] << 16) - 1;
        int tmp2 = (info[ 1] << 16) - 1;
        short tileWidth = info[ 2];
        short tileHeight = info[ 3];
        // Orders the endpoints so that n, n2 is the top-left corner and n3, n4 the bottom-right.
        if (n > n3) {
            int tmp6 = n;
            n = n3;
            n3 = tmp6;
        }
        if (n2 > n4) {
            int tmp6 = n2;
            n2 = n4;
            n4 = tmp6;
        }
        // A box entirely off the map yields no hits. Otherwise the box is clipped to the map.
        if (!Game.rectOverlap(n, n2, n4, n3, 0, 0, tmp, tmp2)) {
            return 0;
        }
        if (n < 0) {
            n = 0;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n3 > tmp) {
            n3 = tmp;
        }
        if (n4 > tmp2) {
            n4 = tmp2;
        }
        // Converts to tile columns and rows. With 16-pixel tiles, x = 40.0 gives 2.5, which is
        // column 2.
        int col0 = Game.divFixed(n, tileWidth << 16) >> 16;
        int col1 = Game.divFixed(n3, tileWidth << 16) >> 16;
        int row0 = Game.divFixed(n2, tileHeight << 16) >> 16;
        int row1 = Game.divFixed(n4, tileHeight << 16) >> 16;
        short tmp4 = info[ 4];
        byte[] tmp5 = Game.tileMaps[0];
        int[] tmp8 = hitBuffer;
        int n5 = row0 * tmp4 + col0;
        int count = 0;
        // n6 skips from the end of one row window to the start of the next.
        int n6 = tmp4 - (col1 - col0 + 1);
        for (int tmp7 = row0; tmp7 <= row1; ++tmp7) {
            for (int n7 = col0; n7 <= col1; ++n7) {
                if (tmp5[ n5] != 0) {
                    // The packing keeps 12 bits each for the tile's pixel y and x, so coordinates
                    // up to 4095 survive; castRay() unpacks them. Ids are stored minus one, so
                    // layer value 1 maps to solidity index 0.
                    tmp8[ count++] = (tmp7 * tileHeight << 20) + (n7 * tileWidth << 8) + tmp5[ n5] - 1;
                }
                ++n5;
            }
            n5 += n6;
        }
        return count;
    }

    /**
     * Heads toward (n, n2) at speed by scaling the pixel offset by speed / approxDistance(),
     * giving a 16.16 velocity per update. For an offset of (30, 40), approxDistance(2500) is 49,
     * and at speed 2.0 velX = 30 * 131072 / 49 = 80248, about 1.22.
     */
    private void setTarget(int n, int n2) {
        this.destX = n;
        this.destY = n2;
        int dx = n - this.posX;
        int dy = n2 - this.posY;
        // A zero offset gives distance 1 from distanceStep[0], so the divisions below have a
        // non-zero divisor.
        int distance = approxDistance(dx * dx + dy * dy);
        this.velX = dx * this.speed / distance;
        this.velY = dy * this.speed / distance;
        // Images with both facings turn to face the direction of travel.
        if ((Game.spriteFlags[ this.imageId] & 0x1) != 0x0) {
            this.flipped = (this.velX >= 0);
        }
    }

    /**
     * Makes the area with objectId n, searched in group range actorRanges[2] to actorRanges[4],
     * the current room. If no actor matches, nothing changes.
     */
    private static void selectById(int n) throws Exception {
        for (int i = actorRanges[2]; i < actorRanges[4]; ++i) {
            if (actors[ i].objectId == n) {
                focus = actors[ i];
                // The camera limits are the area's absolute edges.
                cameraRight = focus.width;
            	cameraBottom = focus.height;
                cameraX = focus.posX;
                cameraY = focus.posY;
                int cameraDeltaX = cameraRight - cameraX;
                int cameraDeltaY = cameraBottom - cameraY;
                int[] cam = shapeTable[10];
                // Points 1 to 3 of shape 10 become (0, h), (w, h) and (w, 0) in 16.16, which
                // closes a w by h rectangle between points 0 and 4 at (0, 0). The player bounces
                // off the room walls through this shape.
                cam[7] = cam[5] = cameraDeltaX << 16;
                cam[6] = cam[4] = cameraDeltaY << 16;
                // areaLeft to areaBottom still hold the previous exit here. If the new entry point
                // lies inside that exit, the player keeps its position; otherwise it is placed at
                // the entry point.
                if (!Game.pointInRect( focus.destX, focus.destY, areaLeft, areaTop, areaRight, areaBottom )) {
                    player.posXFixed = (player.posX = focus.destX) << 16;
                    player.posYFixed = (player.posY = focus.destY) << 16;
                }
                // Only rooms larger than the frame need a moving camera. Smaller rooms keep the
                // camera at the room's top-left corner.
                if (recenter = (cameraDeltaX > GameCanvas.frameWidth || cameraDeltaY > GameCanvas.frameHeight)) {
                    player.changeState(3);
                }
                areaLeft = focus.pathX0;
                areaTop = focus.pathY0;
                areaRight = focus.pathX1;
                areaBottom = focus.pathY1;
                // The exit is locked (flipped false) when an unused switch in group range
                // actorRanges[10] to actorRanges[12] names this area's id as its triggerId. That
                // kind 5 switch, once touched, sets flipped back to true.
                for (int j = actorRanges[10]; j < actorRanges[12]; ++j) {
                    if (actors[ j].triggerId == n && actors[ j].state == 0) {
                        focus.flipped = false;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Sweeps every probe point along the velocity and returns the fraction of the step, where
     * 65536 is the whole step, at which the nearest solid edge is crossed. It returns 67108864
     * when nothing is hit. hitS, hitT and hitKind then describe that nearest edge.
     */
    private int castRay() {
        int n = 67108864;
        for (int i = probeOffsets.length >> 1; --i >= 0;) {
            int tmp = this.posXFixed + probeOffsets[ i << 1];
            int tmp2 = this.posYFixed + probeOffsets[ (i << 1) + 1];
            int collectHits = collectHits(tmp, tmp2, tmp + this.velX, tmp2 + this.velY);
            // For the player, the room boundary is added as tile 127, placed at the area's
            // top-left corner.
            if (this.kind == 8) {
                hitBuffer[ collectHits++] = ((focus.posY << 20) + (focus.posX << 8) + 127);
            }
            if (collectHits != 0) {
                while (--collectHits >= 0) {
                    int tmp3 = hitBuffer[ collectHits];
                    short tmp4;
                    if (((tmp4 = solidityTable[ tmp3 & 0xff]) & 0xff) == 0x0) {
                        continue;
                    }
                    // Unpacks the tile's pixel x and y back into 16.16.
                    final int n2 = (tmp3 >>> 8 & 0xfff) << 16;
                    final int n3 = (tmp3 >>> 20 & 0xfff) << 16;
                    int[] tmp5 = shapeTable[ tmp4 >> 8 & 0xff];
                    int tmp6 = tmp5[ 0];
                    int n4 = 1;
                    // Segment j runs from point j to point j + 1, so a closed shape repeats its
                    // first point at the end.
                    for (int j = 0; j < tmp6; ++j) {
                        final int n5 = tmp5[ n4++];
                        final int n6 = tmp5[ n4++];
                        int n7 = tmp5[ n4] - n5;
                        int n8 = tmp5[ n4 + 1] - n6;
                        // Cross product of the velocity and the edge. A value near zero means the
                        // movement is parallel to the edge and is not tested against it.
                        int tmp7 = Game.mulFixed(this.velX, n8) - Game.mulFixed(this.velY, n7);
                        if ((tmp7 >= 0 ? tmp7 : -tmp7) < 64) {
                            continue;
                        }
                        int deltaX = tmp - (n5 + n2);
                        int deltaY = tmp2 - (n6 + n3);
                        int along = Game.crossFixed(this.velX, deltaY, this.velY, deltaX, tmp7);
                        // The crossing must lie on the edge, from its start up to but not
                        // including its end.
                        if (along < 0 || along >= 65536) {
                            continue;
                        }
                        int distance = Game.crossFixed(n7, deltaY, n8, deltaX, tmp7);
                        // Only crossings ahead of the probe, and nearer than the best found so
                        // far, are kept.
                        if (distance >= n || distance < 0) {
                            continue;
                        }
                        n = distance;
                        hitS = n7;
                        hitT = n8;
                        hitKind = (tmp4 & 0xff);
                    }
                }
            }
        }
        return n;
    }

    /**
     * Per-tick update by kind. Most kinds first set active from their overlap with the camera,
     * then do nothing more while off screen or until period ms have passed since lastTick. The
     * player runs updateState() on every tick.
     */
    private void act() throws Exception {
        switch (this.kind) {
            case 2: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    // A checkpoint works once. On its first overlap with the player it switches to
                    // sequence 1, scores the remaining time, refills time, fuel and shield, and
                    // saves. The state changes before handleEvent(10), so the saved record already
                    // shows the checkpoint as used.
                    if (this.state != 0 || !Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, player.posX, player.posY, player.posX + player.width, player.posY + player.height)) {
                        break;
                    }
                    this.state = 1;
                    this.setFrame(1);
                    score += timeLeft >> 10;
                    timeLeft = 1024000;
                    fuel = 3276800;
                    shield = 3276800;
                    handleEvent(10);
                    Game.playSound(4);
                    break;
                }
                break;
            }
            case 7: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    // Shots probe a single point at their centre, since width << 15 is half the
                    // width in 16.16.
                    probeOffsets = scratch;
                    scratch[ 0] = this.width << 15;
                    scratch[ 1] = this.height << 15;
                    int castRay;
                    // A wall within this step moves the shot to the hit point and marks it as hit;
                    // otherwise the shot moves the whole step.
                    if ((castRay = this.castRay()) < 65536) {
                        this.posX = Game.roundFixed(this.posXFixed += Game.mulFixed(castRay, this.velX));
                        this.posY = Game.roundFixed(this.posYFixed += Game.mulFixed(castRay, this.velY));
                        this.triggered = 1;
                    } else {
                        this.posX = Game.roundFixed(this.posXFixed += this.velX);
                        this.posY = Game.roundFixed(this.posYFixed += this.velY);
                    }
                    int tmp = this.posX;
                    castRay = this.posY;
                    int n = this.posX + this.width;
                    int n2 = this.posY + this.height;
                    // A non-zero sub marks an enemy shot, which can hit only the player. A player
                    // shot scans the group from actorRanges[18], stops at the first actor that is
                    // not kind 9, and flags every active one it overlaps.
                    if (this.sub != 0) {
                        if (Game.rectOverlap(tmp, castRay, n, n2, player.posX, player.posY, player.posX + player.width, player.posY + player.height) && player.state != 2) {
                            player.changeState(2);
                            this.triggered = 1;
                        }
                    } else {
                        for (int j = actorRanges[18]; j < actorRanges[20] && actors[ j].kind == 9; ++j) {
                            if (actors[ j].active && Game.rectOverlap(tmp, castRay, n, n2, actors[ j].posX, actors[ j].posY, actors[ j].posX + actors[ j].width, actors[ j].posY + actors[ j].height)) {
                                actors[ j].triggered = 1;
                                this.triggered = 1;
                            }
                        }
                    }
                }
                // Any hit spawns the impact record at half the shot's velocity and retires the
                // shot.
                if (this.triggered == 1) {
                    final Actor debris = this.spawn(this.effectKey);
                    debris.velX = this.velX >> 1;
                    debris.velY = this.velY >> 1;
                    this.active = false;
                }
                // Because active came from the camera test, shots that leave the screen are
                // removed too.
                if (this.active) {
                    break;
                }
                removeActor(this);
                break;
            }
            case 9: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    // Each hit uses up one of shots. The last one destroys the actor: the byte at
                    // offset 16 of its data record is added to the score, its effectKey record is
                    // spawned, and its pool index is queued so a loaded checkpoint removes it too.
                    if (this.triggered == 1) {
                        this.triggered = 0;
                        if (--this.shots <= 0) {
                            score += (Game.objectData[16 + Game.objectFlags[this.sequence]] & 0xff);
                            this.spawn(this.effectKey);
                            removedActors[ ++removedActors[ 0]] = (byte)removeActor(this);
                            Game.playSound(3);
                            break;
                        }
                    }
                    if (Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, player.posX, player.posY, player.posX + player.width, player.posY + player.height) && player.state != 2) {
                        player.changeState(2);
                    }
                    if (this.speed != 0) {
                        int n8 = this.destX - this.posX;
                        int n9 = this.destY - this.posY;
                        this.posX = Game.roundFixed(this.posXFixed += this.velX);
                        this.posY = Game.roundFixed(this.posYFixed += this.velY);
                        // Arrival is detected by a sign change of the offset to the target on
                        // either axis. At destX 100, moving from 98 to 101 turns the x offset from
                        // 2 to -1. The patrol then reverses, and a path whose ends coincide stops
                        // the actor.
                        if (((n8 ^ this.destX - this.posX | n9 ^ this.destY - this.posY) & Integer.MIN_VALUE) != 0x0) {
                            if (this.pathX1 == this.pathX0 && this.pathY1 == this.pathY0) {
                                this.speed = 0;
                            } else if (this.destX == this.pathX0 && this.destY == this.pathY0) {
                                this.setTarget(this.pathX1, this.pathY1);
                            } else {
                                this.setTarget(this.pathX0, this.pathY0);
                            }
                        }
                    }
                    // Fires its shot record toward the player's current position every delay ms.
                    // The shot's sub of 1 lets it hit only the player.
                    if (this.sub >= 0 && elapsedTime - this.lastEvent > this.delay) {
                        this.lastEvent = elapsedTime;
                        final Actor tmp2 = this.spawn(this.sub);
                        tmp2.sub = 1;
                        tmp2.setTarget(player.posX, player.posY);
                        Game.playSound(2);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    break;
                }
                break;
            }
            case 5: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    // A switch works once. On its first touch it shows sequence 1 and acts on
                    // every actor whose objectId equals triggerId: a kind 9 actor takes one hit, a
                    // kind 1 area opens its exit, and any other kind is reset to its start frame
                    // or colour with state 4. For a beam, state 4 returns at once in act(), so the
                    // beam stays off.
                    if (this.state != 0 || !Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, player.posX, player.posY, player.posX + player.width, player.posY + player.height)) {
                        break;
                    }
                    this.state = 1;
                    this.setFrame(1);
                    Game.playSound(8);
                    for (int j = actorCount; --j >= 0;) {
                        if (this.triggerId == actors[ j].objectId) {
                            final Actor tmp3;
                            if ((tmp3 = actors[ j]).kind == 9) {
                                tmp3.triggered = 1;
                            } else if (tmp3.kind == 1) {
                                tmp3.flipped = true;
                            } else {
                                tmp3.frameCursor = tmp3.frameStart;
                                tmp3.state = 4;
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    if (Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, player.posX, player.posY, player.posX + player.width, player.posY + player.height)) {
                        // sub 0 adds 12.5 to shield and sub 1 adds 1092266, a third of the
                        // maximum, to fuel, each capped at 3276800. sub 2 adds three shots.
                        switch (this.sub) {
                            case 0: {
                                if ((shield += 819200) > 3276800) {
                                    shield = 3276800;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if ((fuel += 1092266) > 3276800) {
                                    fuel = 3276800;
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                ammo += 3;
                                break;
                            }
                        }
                        score += 100;
                        // The pickup's pool index is queued so that loading a checkpoint removes
                        // it again.
                        removedActors[ ++removedActors[ 0]] = (byte)removeActor(this);
                        Game.playSound(5);
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                if ((this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) && elapsedTime - this.lastTick > this.period) {
                    this.lastTick = elapsedTime;
                    this.advanceFrame();
                    this.posX = Game.roundFixed(this.posXFixed += this.velX);
                    this.posY = Game.roundFixed(this.posYFixed += this.velY);
                    // Once advanceFrame() wraps back to frameStart, one animation cycle has played
                    // and the effect is removed. A one-frame sequence is removed on its first
                    // update.
                    if (this.frameCursor == this.frameStart) {
                        removeActor(this);
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                this.updateState();
                break;
            }
            case 3: {
                // Beam cycle: state 0 is off, 1 fading on, 2 on and lethal, and 3 fading off.
                // States 0 and 2 last delay ms from lastEvent, after which the state advances and
                // sub is reset. State 4 returns at once.
                if (!(this.active = Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, cameraX, cameraY, cameraRight, cameraBottom)) || elapsedTime - this.lastTick <= this.period) {
                    break;
                }
                this.lastTick = elapsedTime;
                switch (this.state) {
                    case 0: {
                        break;
                    }
                    case 1:
                    case 3: {
                        /* fade between the two colours in eight steps */
                        if (this.sub < 8) {
                            // Step sub combines the outgoing colour shifted right sub times with
                            // the incoming colour shifted right 8 - sub times, each masked by
                            // shadeTable. At sub 0 only the outgoing colour shows, and after 8
                            // steps the code below sets the incoming colour exactly.
                            this.frameCursor = (this.state == 1 ? this.frameStart : this.frameEnd) >> this.sub & shadeTable[this.sub]
                                    | (this.state == 3 ? this.frameStart : this.frameEnd) >> 8 - this.sub & shadeTable[8 - this.sub];
                            ++this.sub;
                            return;
                        }
                        // The fade is done, and the timer restarts for the delay. States 1 and 3
                        // return early, so the delay check below never runs during a fade.
                        this.lastEvent = this.lastTick;
                        this.state = (this.state == 1) ? 2 : 0;
                        this.frameCursor = (this.state == 0) ? this.frameStart : this.frameEnd;
                        return;
                    }
                    case 2: {
                        if (Game.rectOverlap(this.posX, this.posY, this.posX + this.width, this.posY + this.height, player.posX, player.posY, player.posX + player.width, player.posY + player.height) && player.state != 2) {
                            // Inside the bounding box, the player dies if its centre is nearer the
                            // beam line than its radius. With p the centre relative to the start
                            // and d the direction, the test is |p|²|d|² - (p·d)² < r²|d|². For d =
                            // (100, 0), speed 10000, p = (50, 3) and radiusSq 64: 2445 * 10000 -
                            // 5000² = -550000, so the player dies.
                            final int n10 = player.posX + (player.width >> 1) - this.pathX0;
                            final int n11 = player.posY + (player.height >> 1) - this.pathY0;
                            final int n12 = n10 * n10 + n11 * n11 - radiusSq;
                            final int n13 = n10 * this.velX + n11 * this.velY;
                            if (n12 * this.speed - n13 * n13 < 0) {
                                player.changeState(2);
                            }
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // Reached only from states 0 and 2.
                if (this.lastTick - this.lastEvent <= this.delay) {
                    break;
                }
                ++this.state;
                this.sub = 0;
                break;
            }
        }
    }

    /**
     * Creates an actor of record n, centred on this one. It writes a six-byte spawn record into
     * buffer (the key and the pixel position, each a short, high byte first) and lets setup() read
     * it through bufferStream. The object comes from pool slot actorCount.
     */
    private Actor spawn(int n) throws Exception {
        buffer[ 0] = (byte)(n >>> 8 & 0xFF);
        buffer[ 1] = (byte)(n & 0xFF);
        buffer[ 2] = (byte)(this.posX >>> 8 & 0xFF);
        buffer[ 3] = (byte)(this.posX & 0xFF);
        buffer[ 4] = (byte)(this.posY >>> 8 & 0xFF);
        buffer[ 5] = (byte)(this.posY & 0xFF);
        // Game.resourceStream is pointed at the spawn record. The stream it pointed at before is
        // not restored here.
        Game.resourceStream = Actor.bufferStream;
        Actor.bufferStream.reset();
        final Actor tmp = actors[ Actor.actorCount++];
        tmp.setup();
        // Centres the new actor on its spawner. For example, a 16-pixel-wide spawner moves a
        // 6-pixel shot right by 5.
        tmp.posX += this.width - tmp.width >> 1;
        tmp.posXFixed = (tmp.posX << 16);
        tmp.posY += this.height - tmp.height >> 1;
        tmp.posYFixed = (tmp.posY << 16);
        return tmp;
    }

    /**
     * Removes actor from the live range by shifting the later entries down one and parking the
     * object in the freed last slot. This keeps pool order, and the next spawn() reuses the
     * object. Returns the index the actor had, or -1 if it was not live.
     */
    private static int removeActor(final Actor actor) {
        int n = actorCount;
        while (--n >= 0) {
            if (actors[ n] == actor) {
                System.arraycopy(actors, n + 1, actors, n, actorCount - n - 1);
                actors[ --actorCount] = actor;
                break;
            }
        }
        return n;
    }

    /**
     * Inserts the score into the five high scores stored in item 2 if it strictly beats one of
     * them. Lower entries shift down and the last drops out. With 500, 400, 300, 200, 100 and a
     * score of 350, the table becomes 500, 400, 350, 300, 200.
     */
    private static void saveScore() {
        boolean b = false;
        int n = 0;
        final byte[] buffer = Actor.buffer;
        for (int i = 0; i < 5; ++i) {
            Game.readRecordField(2, i, buffer, 0);
            int n2;
            int n3 = n2 = Game.parseInt(buffer, 0);
            // After the insertion point, each slot receives the value carried over from the slot
            // above.
            if (b) {
                n3 = n;
                n = n2;
                n2 = n3;
            } else if (Actor.score > n3) {
                n = n3;
                n2 = Actor.score;
                b = true;
            }
            Game.formatInt(n2, buffer, 0);
            Game.writeRecordField(2, i, buffer, 0);
        }
    }

    /**
     * Estimates the integer square root of a squared distance, using the table up to 26 and then
     * quadratic pieces over growing ranges, with long arithmetic for the larger ones. For example,
     * 25 gives 5 and 2500 gives 23 + 26 = 49.
     */
    private static int approxDistance(final int n) {
        long n2;
        if (n <= 26) {
            n2 = distanceStep[ n];
        } else if (n <= 110) {
            n2 = 2 + (2199 - 8 * n) * n / 17592;
        } else if (n <= 992) {
            n2 = 7 + (75463 - 27 * n) * n / 2037501;
        } else if (n <= 9900) {
            n2 = 23 + (2538485L - 87 * n) * n / 220848195L;
        } else {
            n2 = 73 + (16170327L - 55 * n) * n / 4446839925L;
        }
        return (int)n2;
    }
}
