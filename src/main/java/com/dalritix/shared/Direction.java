package com.dalritix.shared;

/**
 * Sector 0 is +x and angles grow toward +y. A vector lying exactly on a border goes to the sector
 * further from the x axis, because every test is a strict >.
 */
public class Direction
{
	// Looks up one of 16 sectors for a dx and dy vector by comparing dy
	// against dx scaled by fixed-point (/1024) tangents of the sector borders.
	// Sector 0 points along +x, 4 along +y, 8 along -x and 12 along -y.

	public static final int[] COS_TABLE =
		{
		256,	237, 	181, 	98,
		0, 	-98, 	-181, 	-237,
		-256, 	-237, 	-181, 	-98,
		 0,     98,     181,    237
		};

	/**
	 * Sine of each sector angle scaled by 256, indexed like COS_TABLE. For example, entry 2 is sin
	 * 45° × 256 ≈ 181.
	 */
	public static final int[] SIN_TABLE =
		{
		0, 	 98,	181, 	237,
		256, 	237, 	181,   	98,
		 0,     -98,    -181,  	-237,
		 -256,  -237, 	-181, 	-98
		};

	/**
	 * returns the 16 way sector (0-15) of a vector, or -1 for a zero vector
	 * @param dx distance in the x direction
	 * @param dy distance in the y direction
	 */
	public static byte sectorOf(final int dx, final int dy)
	{
		if ((dx == 0) && (dy == 0) )
		{
			return (byte)-1;
		}

		// We observe -ve signs and flip these to allow flipped trig values to be used
		if (dx >= 0)
		{
			if ( dy >= 0)
			{
				// Constants are the border tangents × 1024: tan 11.25°≈204, tan 33.75°≈684, tan
				// 56.25°≈1532, tan 78.75°≈5147, compared with dy × 1024. Example: dx=100, dy=30 gives
				// 20400 (not >30720), then 68400 (>30720), so sector 1. dx*5147 overflows int once
				// |dx| exceeds about 417,000.
				if (dx*204>dy*1024)
				{
					return 0;
				}
				else if (dx*684>dy*1024)
				{
					return 1;
				}
				else if (dx*1532>dy*1024)
				{
					return 2;
				}
				else if (dx*5147>dy*1024)
				{
					return 3;
				}
				else
				{
					return 4;
				}
			}
			else
			{
				if (dx*204>-dy*1024)
				{
					return 0;
				}
				else if (dx*684>-dy*1024)
				{
					return 15;
				}
				else if (dx*1532>-dy*1024)
				{
					return 14;
				}
				else if (dx*5147>-dy*1024)
				{
					return 13;
				}
				else
				{
					return 12;
				}
			}
		}
		else  // dx negative!
		{
			if (dy > 0)
			{
				if (dx*-204>dy*1024)
				{
					return 8;
				}
				else if (dx*-684>dy*1024)
				{
					return 7;
				}
				else if (dx*-1532>dy*1024)
				{
					return 6;
				}
				else if (dx*-5147>dy*1024)
				{
					return 5;
				}
				else
				{
					return 4;
				}
			}
			else
			{
				if (dx*-204>-dy*1024)
				{
					return 8;
				}
				else if (dx*-684>-dy*1024)
				{
					return 9;
				}
				else if (dx*-1532>-dy*1024)
				{
					return 10;
				}
				else if (dx*-5147>-dy*1024)
				{
					return 11;
				}
				else
				{
					return 12;
				}
			}
		}
	}
}
