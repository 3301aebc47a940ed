/*
 * Reads object positions that a stream groups into 256-pixel blocks. Each position is moved back
 * along its encoded direction and distance, then snapped to an 8-pixel grid, and the results go
 * into static parallel arrays indexed by object number. The static arrays are replaced only after
 * the whole layout has been read.
 */
package com.dalritix.game;

import com.dalritix.shared.Direction;

import java.io.DataInputStream;
import java.io.IOException;

public class ObjectLayout
{
	public static int[] posX;
	public static int[] posY;
	public static int[] alignedX;
	public static int[] alignedY;
	public static int[] extraValues;
	public static int[] tileKinds;
	
	public static void readLayout(final DataInputStream stream,final Cell[] routes,final int region,final int offsetX,final int width,final int height) throws IOException
	{
		final int totalObjects=stream.readShort();
		final int[] px=new int[totalObjects];
		final int[] py=new int[totalObjects];
		final int[] ax=new int[totalObjects];
		final int[] ay=new int[totalObjects];
		final int[] ex=new int[totalObjects];
		final int[] tk=new int[totalObjects];
		// Map size is given in 16-pixel cells; e.g. width 40 is 640 pixels, which gives 640/256+1
		// = 3 block columns.
		final int gridW=width*16/256+1;
		final int gridH=height*16/256+1;
		int idx=0;
		for(int row=0;row<gridH;++row)
		{
			for(int col=0;col<gridW;++col)
			{
				int count=stream.readByte();
				for(int j=0;j<count;++j)
				{
					final int localX=(stream.readByte()&0xFF)+col*256;
					final int localY=(stream.readByte()&0xFF)+row*256;
					final int data=stream.readShort();
					// The low 3 bits hold a direction that is mirrored by (8-raw)&7, so raw 1
					// becomes 7; the remaining bits hold the distance. Snapping rounds to the
					// nearest multiple of 8, so 13 becomes 16.
					final int rawKind=data&0x07;
					final int distance=data>>3;
					final int kind=8-rawKind&0x07;
					final int shiftedX=localX-(distance*Direction.COS_TABLE[kind<<1]>>8);
					final int shiftedY=localY-(distance*Direction.SIN_TABLE[kind<<1]>>8);
					final int snappedX=(shiftedX+4>>3)<<3;
					final int snappedY=(shiftedY+4>>3)<<3;
					px[idx]=localX;
					py[idx]=localY;
					ax[idx]=snappedX;
					ay[idx]=snappedY;
					tk[idx]=kind;
					++idx;
				}
			}
		}
		posX=px;
		posY=py;
		alignedX=ax;
		alignedY=ay;
		extraValues=ex;
		tileKinds=tk;
	}
}
