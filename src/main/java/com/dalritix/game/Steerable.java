package com.dalritix.game;

/**
 * Per-Pedestrian hooks: an entry test, a priority, an active flag and a hit callback.
 */
public interface Steerable
{
	boolean canEnter(Pedestrian p);
	
	int getPriority(Pedestrian p);
	
	boolean isActive();
	
	void onHit(Pedestrian p);
}
