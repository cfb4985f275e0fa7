/*
 * Models one ship on a player's board: its start cell, orientation, length and a per-segment hit
 * array. It can be serialised to and from a data stream in a fixed field order. hit records a
 * strike and, once every segment is hit, marks the ship sunken and writes the ship cells and the
 * ring around them through Game.setField. paint chooses between full sprites, sunken sprites and
 * plain red hit squares based on the game state and whose move it is.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

class Ship {		
		private byte posX;
		private byte posY;
		private boolean vertical;
		public byte lenght;
		private byte player;
		private boolean [] hit;
		private boolean sunken;			
		//direction: true-vertical, false - horizontal
		Ship(int _posX, int _posY, boolean _vertical, int _lenght, int _player) {
			posX = (byte)_posX;
			posY = (byte)_posY;
			vertical = _vertical;
			lenght = (byte)_lenght;
			player = (byte)_player;
			hit = new boolean[_lenght];
			
			
		}	
		
		/**
		 * Reads fields in exactly the order save writes them. Any read failure is silently
		 * swallowed, leaving the remaining fields at their defaults.
		 */
		public Ship(DataInputStream dis)
		{
			try {
				posX = dis.readByte();
				posY = dis.readByte();
				vertical = dis.readBoolean();
				lenght = dis.readByte();
				player = dis.readByte();
				sunken = dis.readBoolean();
				// The hit array is sized from the length just read, so it matches what save wrote.
				hit = new boolean[lenght];
				for(int i = 0; i < lenght; i++)
					hit[i] = dis.readBoolean();			
			} catch (Exception e)
			{
				
			}
		}
		
		public void save(DataOutputStream dos)
		{
			try {
				dos.writeByte(posX);
				dos.writeByte(posY);
				dos.writeBoolean(vertical);
				dos.writeByte(lenght);
				dos.writeByte(player);
				dos.writeBoolean(sunken);
				for(int i = 0; i < lenght; i++)
					dos.writeBoolean(hit[i]);			
			} catch (Exception e)
			{
				
			}			
		}
		
		public final int getPosX1() {
			return posX;
		}
		
		public final int getPosY1() {
			return posY;
		}
				
		public final int getPosX2() {
			// Gives the last cell the ship covers. For example, a horizontal ship at x 2 with
			// length 3 ends at x 4.
			return vertical?posX:posX + lenght - 1;
		}
		
		public final int getPosY2() {
			return vertical?posY + lenght - 1:posY;
		}
		
		public final boolean isSunken() {
			return sunken;
		}
		
		/**
		 * True only for cells on the ship's line between its start and start + length - 1.
		 */
		public boolean testField(int x, int y) {
			if(vertical) {
				return x == posX && y >= posY && y - posY < lenght;
			}
			else {
				return y == posY && x >= posX && x - posX < lenght;
			}
		}
		
		public boolean hit(int x, int y) {
			if(vertical) {
				// The cell must lie on the ship (testField true); otherwise the index falls
				// outside the hit array.
				hit[y - posY] = true;
			}
			else {
				hit[x - posX] = true;
			}
			
			for(int i = 0; i < hit.length; i++) {
				if(!hit[i])
					return false;
			}		
			
			sunken = true;
			MainCanvas.vibrate(MainCanvas.VIBRATION_TIME);
			// mark the ship's fields and the fields surrounding it
			for(int i = -1; i <= lenght; i++) {
				for(int j = -1; j <= 1; j++) {
					int px = posX;
					int py = posY;				
					if(vertical) {
						py = py + i;
						px = px + j;
					}
				
					else {
						px = px + i;
						py = py + j;									
					}
					
					if(j == 0 && i >= 0 && i < lenght)
						Game.setField(player, px, py, Game.FIELD_SUNK);
					else
						Game.setField(player, px, py, Game.FIELD_SHOT);
				}
			}
			
			return true;
			
		}
		
		public void paintFire(Graphics g) {
			// One animation frame is shared by all burning segments and advances every
			// Game.FIRE_TIME ms.
			int frame = Game.gfx.correctFrame(Game.GFX_FIRE, Game.animTime / Game.FIRE_TIME, 0);			
			for(int i = 0; i < lenght; i++) {
				if(hit[i]) {
					if(vertical)
						Game.gfx.paintAnimation(0, Game.GFX_FIRE, frame,
								Game.boardOffsetX + posX * Game.fieldSizeX,
								Game.boardOffsetY + (posY + i) * Game.fieldSizeY, 0, g);
					else
						Game.gfx.paintAnimation(0, Game.GFX_FIRE, frame,
								Game.boardOffsetX + (posX + i) * Game.fieldSizeX,
								Game.boardOffsetY + posY * Game.fieldSizeY, 0, g);
				}
			}			
		}

		/**
		 * Water is drawn under every piece. The ship pieces are a single cell (GFX_SHIP_ONE), a
		 * vertical top/middle/bottom (GFX_SHIP_UP/VERTICAL/DOWN) and a horizontal
		 * left/middle/right (GFX_SHIP_LEFT/HORIZONTAL/RIGHT). A null drawPiece draws every
		 * segment; otherwise only the segments marked true are drawn.
		 */
		public static void paint(Graphics g, int posX, int posY, boolean vertical, int lenght, boolean wrack, int player, boolean [] drawPiece) {
			int o = 0;
			if(wrack)
				//teksture dla statkow zatopionych sa przesuniete o 25
				o = 25;
			posX = Game.boardOffsetX + posX * Game.fieldSizeX;
			posY = Game.boardOffsetY + posY * Game.fieldSizeY;
			if(lenght == 1) {
				if(drawPiece == null || drawPiece[0])
				{
					Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
					Game.gfx.paintAnimation(0, Game.GFX_SHIP_ONE + o, 0, posX, posY, 0, g);	
				}
			}
			else {	
			    
				if(vertical) {
					if(drawPiece == null || drawPiece[0])
					{
						Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
						Game.gfx.paintAnimation(0, Game.GFX_SHIP_UP + o, 0, posX, posY, 0, g);	
					}
					for(int i = 1; i < lenght - 1; i++) {
						posY += Game.fieldSizeY;
						if(drawPiece == null || drawPiece[i])
						{
							Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
							Game.gfx.paintAnimation(0, Game.GFX_SHIP_VERTICAL + o, 0, posX, posY, 0, g);
						}
					}
					posY += Game.fieldSizeY;	
					if(drawPiece == null || drawPiece[lenght - 1])
					{
					Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
					Game.gfx.paintAnimation(0, Game.GFX_SHIP_DOWN + o, 0, posX, posY, 0, g);						
					}
				}
				else {
					if(drawPiece == null || drawPiece[0])
					{
						Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
						Game.gfx.paintAnimation(0, Game.GFX_SHIP_LEFT + o, 0, posX, posY, 0, g);						
					}
					for(int i = 1; i < lenght - 1; i++) {
						posX += Game.fieldSizeX;
						if(drawPiece == null || drawPiece[i])
						{
							Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
							Game.gfx.paintAnimation(0, Game.GFX_SHIP_HORIZONTAL + o, 0, posX, posY, 0, g);						
						}
					}
					posX += Game.fieldSizeX;
					if(drawPiece == null || drawPiece[lenght - 1])
					{
						Game.gfx.paintAnimation(0, Game.GFX_WATER, 0, posX, posY, 0, g);
						Game.gfx.paintAnimation(0, Game.GFX_SHIP_RIGHT + o, 0, posX, posY, 0, g);
					}
				}
			}
		}		
		
		public void paint(Graphics g) {
			// Sunken ships, and all ships while the computer fires, show only their hit segments,
			// drawn with hit as the drawPiece mask.
			if(sunken || (Game.getGameState() == Game.STATE_FIRING && Game.isComputerMove())) {
				paint(g, posX, posY, vertical, lenght, sunken, player, hit);
				paintFire(g);
			}
			else {
				// Ship view and placement draw the whole ship. Any other state shows only red
				// squares on hit cells.
				if(Game.getGameState() == Game.STATE_SHIP_VIEW || Game.getGameState() == Game.STATE_SHIP_SET) {
					paint(g, posX, posY, vertical, lenght, sunken, player, null);
					paintFire(g);
				}
				else {
					g.setColor(0xff, 0x0, 0x0);
					for(int i = 0; i < lenght; i++) {
						if(hit[i]) {
							int x, y;
							if(vertical) {
								x = posX;
								y = posY + i;
							}
							else			
							{
								x =  posX + i;
								y = posY;
							}
							
							// Cells still animating are skipped so the red square does not cover
							// the animation.
							if(!Game.isFieldAnimating(x, y))
								g.fillRect(Game.boardOffsetX + x * Game.fieldSizeX, Game.boardOffsetY + y * Game.fieldSizeY + 1, 14, 14);
						}
					}
				}
			}
			
		}
	}
