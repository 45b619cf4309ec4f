/*
 * Callbacks by which the test controller reports resets, ear changes and results.
 */
package hearing.test;

public interface DallaLinListener {
	void onReset();
	void onAllOthersMeasured();
	void onResults(float leftThresholds[], float rightThresholds[]);
	void onEarChanged(DallaLinController.Ear ear);
}
