/*
 * Moves a wandering actor over a grid of 16-pixel cells, where each cell's byte in
 * NavMap.elevation picks a tile type and a per-type x/y offset. spawnAt places it and takes a
 * first step. tick then eases screenX/screenY from the previous world point to the next as
 * stepTimer runs down, and calls tryAdvance for each new step. chooseDirection scans cellType
 * around the actor and, on a hit, sets state 2. In state 2 tick slides toward a target, and it
 * eases back once state is no longer 2.
 */
package com.dalritix.game;

import com.dalritix.shared.Random;

public class Actor
{
	public int screenX;
	public int screenY;
	public int slideProgress;
	private int targetX;
	private int targetY;
	public int prevScreenX;
	public int prevScreenY;
	private int lastWorldX;
	private int lastWorldY;
	private int worldX;
	private int worldY;
	public int dirX;
	public int dirY;
	public byte state;
	public byte facing;
	private int stepTimer;
	/**
	 * Offsets that chooseDirection scans in this order: the cell itself, then x-1, y-1, x+1, y+1,
	 * then the four diagonals, then x-2, y-2, x+2, y+2. This makes choice%8 name the same side for
	 * the near and the far ring.
	 */
	private static final int[] neighborDx=
		{
		0,-1,0,1,0,-1,1,1,-1,-2,0,2,0
	};
	private static final int[] neighborDy=
		{
		0,0,-1,0,1,-1,-1,1,1,0,-2,0,2
	};
	
	public void spawnAt(final NavMap world,final int posX,final int posY)
	{
		// Positions are in pixels and cells are 16 pixels wide, so >>4 gives the cell; e.g.
		// (40,70) is column 2, row 4.
		final int cellIndex=(posY>>4)*world.width+(posX>>4);
		int typeIndex=world.elevation[cellIndex];
		this.dirX=Random.nextInt()%3-1;
		// dirY is nonzero only when dirX is 0, so the actor starts out moving along a single axis.
		this.dirY=(this.dirX!=0)?0:((Random.nextInt()&0x1)==0)?1:-1;
		// elevation holds signed bytes, so negative values are mapped back into 0..255 before they
		// are used as type indices.
		if(typeIndex<0)
		{
			typeIndex+=256;
		}
		// Types below 160 index TILE_SIZES counting from 17. Higher types index activePatterns
		// after subtracting 160 and activeSpan. The pair found is added to the spawn point as an x
		// and y offset.
		if(typeIndex<160)
		{
			this.worldX=posX+NavMap.TILE_SIZES[typeIndex-17][0];
			this.worldY=posY+NavMap.TILE_SIZES[typeIndex-17][1];
		}
		else
		{
			this.worldX=posX+NavMap.activePatterns[typeIndex-160-NavMap.activeSpan][0];
			this.worldY=posY+NavMap.activePatterns[typeIndex-160-NavMap.activeSpan][1];
		}
		this.stepTimer=0;
		this.state=0;
		// Up to four steps are tried. A failed tryAdvance may already have turned the actor, so
		// later tries can head another way.
		for(int i=0;i<4;++i)
		{
			if(this.tryAdvance(world))
			{
				break;
			}
		}
	}
	
	public void tick(final NavMap world,final int deltaTime)
	{
		// slideProgress is a 0..256 fraction that rises by 64 per tick, so a slide finishes in
		// four ticks; e.g. prevScreenX 100, targetX 140 and progress 128 give screenX 120.
		if(this.state==2)
		{
			if(this.slideProgress<256)
			{
				this.slideProgress+=64;
			}
			this.screenX=this.prevScreenX-((this.prevScreenX-this.targetX)*this.slideProgress>>8);
			this.screenY=this.prevScreenY-((this.prevScreenY-this.targetY)*this.slideProgress>>8);
		}
		else if(this.slideProgress>0)
		{
			// Once state is no longer 2, progress falls by 16 per tick, so a full slide takes
			// sixteen ticks to ease back to prevScreenX/prevScreenY.
			this.slideProgress-=16;
			this.screenX=this.prevScreenX-((this.prevScreenX-this.targetX)*this.slideProgress>>8);
			this.screenY=this.prevScreenY-((this.prevScreenY-this.targetY)*this.slideProgress>>8);
		}
		else
		{
			// stepTimer is 256 at the start of a step and runs down by rate*deltaTime/1024; with
			// deltaTime 64, state 1 takes 112 per tick and other states take 8.
			this.stepTimer-=((this.state==1)?1792:128)*deltaTime>>10;
			if(this.stepTimer<=0)
			{
				// A failed step returns before the screen position is updated, so the actor stays
				// put and tries again next tick, possibly in a direction tryAdvance has turned to.
				if(!this.tryAdvance(world))
				{
					return;
				}
				// Adding 256 instead of setting it keeps any overshoot, so a long frame carries
				// over into the next step.
				this.stepTimer+=256;
			}
			// stepTimer 256 puts the screen at lastWorld and 0 puts it at world; e.g. lastWorldX
			// 32, worldX 48 and stepTimer 64 give screenX 44.
			this.screenX=this.worldX-((this.worldX-this.lastWorldX)*this.stepTimer>>8);
			this.screenY=this.worldY-((this.worldY-this.lastWorldY)*this.stepTimer>>8);
			// prevScreen follows the walking position, so a later slide starts from where the
			// actor is drawn.
			this.prevScreenX=this.screenX;
			this.prevScreenY=this.screenY;
		}
	}
	
	/**
	 * Types 17..75 are walkable, and so are types above 160 whose offset from 160 lies between
	 * activeSpan and activeScale inclusive. Types 0..16 and 76..159 are not walkable.
	 */
	private boolean isWalkable(final int typeIndex)
	{
		if(typeIndex<160)
		{
			return typeIndex>=17&&typeIndex<=75;
		}
		return typeIndex-160>=NavMap.activeSpan&&typeIndex-160<=NavMap.activeScale;
	}
	
	private boolean tryAdvance(final NavMap world)
	{
		// The current type's offset is read without a walkability check, so the actor is assumed
		// to stand on a walkable type.
		final int cellIndex=(this.worldY>>4)*world.width+(this.worldX>>4);
		int typeIndex=world.elevation[cellIndex];
		final int nextIndex=cellIndex+this.dirY*world.width+this.dirX;
		int nextTypeIndex=world.elevation[nextIndex];
		if(typeIndex<0)
		{
			typeIndex+=256;
		}
		if(nextTypeIndex<0)
		{
			nextTypeIndex+=256;
		}
		int cornerOffset=0;
		int nextCornerOffset=0;
		if(typeIndex<160)
		{
			cornerOffset=NavMap.TILE_SIZES[typeIndex-17][1];
		}
		else
		{
			cornerOffset=NavMap.activePatterns[typeIndex-160-NavMap.activeSpan][1];
		}
		// The step's vertical change is dirY*16 plus the next type's y offset minus the current
		// one, and it must stay within 16; e.g. dirY 1, current offset 4 and next offset 8 give
		// 20, which counts as too steep.
		if(this.isWalkable(nextTypeIndex))
		{
			if(nextTypeIndex<160)
			{
				nextCornerOffset=NavMap.TILE_SIZES[nextTypeIndex-17][1];
			}
			else
			{
				nextCornerOffset=NavMap.activePatterns[nextTypeIndex-160-NavMap.activeSpan][1];
			}
		}
		// Blocked or too steep: turn to a random side and try once more.
		if(!this.isWalkable(nextTypeIndex)||Math.abs((this.dirY<<4)+nextCornerOffset-cornerOffset)>16)
		{
			// Turns 90 degrees. When moving along y, dirX becomes +dirY or -dirY and dirY drops to
			// 0. When moving along x, dirX becomes 0 and dirY is picked as 1 or -1.
			this.dirX=((Random.nextInt()&0x1)==0)?this.dirY:-this.dirY;
			this.dirY=(this.dirX!=0)?0:((Random.nextInt()&0x1)==0)?1:-1;
			final int altIndex=cellIndex+this.dirY*world.width+this.dirX;
			nextTypeIndex=world.elevation[altIndex];
			if(nextTypeIndex<0)
			{
				nextTypeIndex+=256;
			}
			if(this.isWalkable(nextTypeIndex))
			{
				if(nextTypeIndex<160)
				{
					nextCornerOffset=NavMap.TILE_SIZES[nextTypeIndex-17][1];
				}
				else
				{
					nextCornerOffset=NavMap.activePatterns[nextTypeIndex-160-NavMap.activeSpan][1];
				}
			}
		}
		// If neither the original nor the turned direction passes both tests, nothing moves and
		// false is returned, though the direction may already have changed.
		if(this.isWalkable(nextTypeIndex)&&Math.abs((this.dirY<<4)+nextCornerOffset-cornerOffset)<=16)
		{
			int startCornerX;
			if(typeIndex<160)
			{
				startCornerX=NavMap.TILE_SIZES[typeIndex-17][0];
			}
			else
			{
				startCornerX=NavMap.activePatterns[typeIndex-160-NavMap.activeSpan][0];
			}
			int endCornerX;
			if(nextTypeIndex<160)
			{
				endCornerX=NavMap.TILE_SIZES[nextTypeIndex-17][0];
			}
			else
			{
				endCornerX=NavMap.activePatterns[nextTypeIndex-160-NavMap.activeSpan][0];
			}
			// lastWorld keeps the start of the step for tick's interpolation. The move adds 16
			// pixels per cell plus the change in per-type x and y offsets.
			this.lastWorldX=this.worldX;
			this.lastWorldY=this.worldY;
			this.worldX+=(this.dirX<<4)+endCornerX-startCornerX;
			this.worldY+=(this.dirY<<4)+nextCornerOffset-cornerOffset;
			return true;
		}
		return false;
	}
	
	public void chooseDirection(final NavMap world)
	{
		// A slide already in progress is not retargeted.
		if(this.state==2)
		{
			return;
		}
		// The -8 binds before the shift, so the row is taken 8 pixels above screenY; e.g. screenY
		// 40 gives row 2.
		int cellX=this.screenX>>4;
		int cellY=this.screenY-8>>4;
		int choice;
		for(choice=0;choice<Actor.neighborDx.length;++choice)
		{
			if(world.cellType[cellX+Actor.neighborDx[choice]+(cellY+Actor.neighborDy[choice])*world.width]!=0)
			{
				cellX+=Actor.neighborDx[choice];
				cellY+=Actor.neighborDy[choice];
				break;
			}
		}
		// If none of the 13 positions has a nonzero cellType, the actor goes to state 1, the fast
		// stepping rate in tick.
		if(choice==Actor.neighborDx.length)
		{
			this.state=1;
		}
		else
		{
			this.state=2;
			this.prevScreenX=this.screenX;
			this.prevScreenY=this.screenY;
			final byte cellData=world.cellType[cellX+cellY*world.width];
			// A nonzero high nibble targets the point 8 right and 12 down from the found cell's
			// corner, whichever side the cell was found on.
			if((cellData&0xF0)!=0)
			{
				this.targetX=(cellX<<4)+8;
				this.targetY=(cellY<<4)+12;
				return;
			}
			// Otherwise the found cell's bit must match the side it was found on: choice%8 of 1
			// needs 0x2, 2 needs 0x4, 3 needs 0x8 and 4 needs 0x1. Only one coordinate is
			// retargeted; for choice 1 with cellX 3, targetX is 64.
			if(choice%8==1&&(cellData&0x2)!=0)
			{
				this.targetX=cellX+1<<4;
				this.targetY=this.screenY;
				return;
			}
			if(choice%8==2&&(cellData&0x4)!=0)
			{
				this.targetX=this.screenX;
				// choice/8 is 0 in the near ring and 1 in the far ring; e.g. choice 10 with cellY
				// 5 gives targetY 4*16+24 = 88.
				this.targetY=(cellY-choice/8<<4)+24;
				return;
			}
			if(choice%8==3&&(cellData&0x8)!=0)
			{
				this.targetX=cellX<<4;
				this.targetY=this.screenY;
				return;
			}
			if(choice%8==4&&(cellData&0x1)!=0)
			{
				this.targetX=this.screenX;
				this.targetY=(cellY+choice/8<<4)+8;
				return;
			}
			// A hit in the centre cell without the high nibble, a diagonal hit, or a side hit
			// without its bit falls back to state 1, even though prevScreen was already set.
			this.state=1;
		}
	}
}
