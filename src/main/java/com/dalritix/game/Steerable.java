package com.dalritix.game;

/**
 * Per-TrafficCar hooks: an entry test, a priority, an active flag and a hit callback.
 */
public interface Steerable
{
	boolean canEnter(TrafficCar p);
	
	int getPriority(TrafficCar p);
	
	boolean isActive();
	
	void onHit(TrafficCar p);
}
