package com.dalritix.shared;

/**
 * One shared pseudo-random generator and an integer square root, both static.
 */
public class Random
{
	private static final java.util.Random generator=new java.util.Random();

	/**
	 * returns a pseudo-random int from 0 to 1023. Callers take it % n as an index, and
	 * TrafficCar.init adds 128 times it to 131072, so a car's pace varies by up to twice.
	 */
	public static int nextInt()
	{
		return generator.nextInt(1024);
	}

	public static int next()
	{
		return nextInt();
	}

	/**
	 * returns the square root of value rounded down, or 0 for a negative value
	 */
	public static int sqrt(final int value)
	{
		return (int)Math.sqrt(value);
	}
}
