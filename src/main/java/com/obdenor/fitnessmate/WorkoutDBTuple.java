/*
 * Holds one exercise type's running totals, maxima and sums of squares, as plain fields set and
 * read through accessors. The derived getters turn these into per-workout averages, a spread, and
 * a display-ready best value. All the averages divide by TotalWorkout and return 0 when it is 0,
 * so an empty type never divides by zero. getMaxScoreValue reads Config's score kind for FitnessID
 * to choose whether distance or repetitions are the measure.
 */
package com.obdenor.fitnessmate;

public class WorkoutDBTuple {
	private long Id;
	private int FitnessID;
	private long LastHistTuple;
	private int UncheckCount;
	private int TotalWorkout;
	private long TotalTime;
	private int TotalRep;
	private float TotalDist;
	private int MaxRep;
	private float MaxDist;
	/**
	 * Sums of squared values, used by getStdRep; SSDist has no derived getter here.
	 */
	private float SSRep;
	private float SSDist;
	private long LastTupleTime;

	public long getId() { return Id; }
	public void setId(long id) { Id = id; }
	public int getFitnessID() { return FitnessID; }
	public void setFitnessID(int fitnessID) { FitnessID = fitnessID; }
	public long getLastHistTuple() { return LastHistTuple; }
	public void setLastHistTuple(long lastHistTuple) { LastHistTuple = lastHistTuple; }
	public int getUncheckCount() { return UncheckCount; }
	public void setUncheckCount(int uncheckCount) { UncheckCount = uncheckCount; }
	public int getTotalWorkout() { return TotalWorkout; }
	public void setTotalWorkout(int totalWorkout) { TotalWorkout = totalWorkout; }
	public long getTotalTime() { return TotalTime; }
	public void setTotalTime(long totalTime) { TotalTime = totalTime; }
	public int getTotalRep() { return TotalRep; }
	public void setTotalRep(int totalRep) { TotalRep = totalRep; }
	public float getTotalDist() { return TotalDist; }
	public void setTotalDist(float totalDist) { TotalDist = totalDist; }
	public int getMaxRep() { return MaxRep; }
	public void setMaxRep(int maxRep) { MaxRep = maxRep; }
	public float getMaxDist() { return MaxDist; }
	public void setMaxDist(float maxDist) { MaxDist = maxDist; }
	public float getSSRep() { return SSRep; }
	public void setSSRep(float sSRep) { SSRep = sSRep; }
	public float getSSDist() { return SSDist; }
	public void setSSDist(float sSDist) { SSDist = sSDist; }
	public long getLastTupleTime() { return LastTupleTime; }
	public void setLastTupleTime(long lastTupleTime) { LastTupleTime = lastTupleTime; }

	public float getAvgRep() {
		if (TotalWorkout == 0) return 0;
		// E.g. 50 reps over 4 workouts gives 12.5.
		return (float) TotalRep / TotalWorkout;
	}

	// population standard deviation: sqrt(E[x^2] - E[x]^2); a variance below 0 (ssRep reset by a delete) counts as 0
	public float getStdRep() {
		if (TotalWorkout == 0) return 0;
		double avg = (double) TotalRep / TotalWorkout;
		// E.g. TotalRep 30 and SSRep 350 over 3 workouts: 350 / 3 - 100 = 16.67, so the result is
		// about 4.08.
		return (float) Math.sqrt(Math.max(0, SSRep / (double) TotalWorkout - avg * avg));
	}

	public float getAvgDist() {
		if (TotalWorkout == 0) return 0;
		// E.g. 15000 over 3 workouts gives 5000, in the same unit that TotalDist is stored in.
		return TotalDist / TotalWorkout;
	}

	public float getMaxScoreValue() {
		// For DIST types the stored metres go through Config.DistK into the display unit; every
		// other score kind returns MaxRep. The kind is matched ignoring case.
		return Config.FITNESS_SCORE[FitnessID].equalsIgnoreCase("DIST") ? Config.DistK(MaxDist) : MaxRep;
	}
}
