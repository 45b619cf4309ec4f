/*
 * Runs a threshold test for both ears over seven frequency slots, driving the shared ToneGenerator
 * and a TestTableView from clicks and table selections. Each ear keeps a threshold array in which
 * -1 marks an unmeasured slot, and freqIndex with currentEar picks the slot under test. Hear
 * answers move the slot's level in steps of 5 and confirmLevel records it and advances. updateTone
 * pushes level, ear and frequency to the generator and table, and once all fourteen slots hold
 * values the results go once to the listener.
 */
package hearing.test;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import app.shared.base.util.Prefs;

import com.eHealthTools.dallalin.R;
import com.rennenia.dallalin.view.TestTableView;

import hearing.audio.ToneGenerator;

public class DallaLinController implements View.OnClickListener
{
	public enum Ear
	{
		LEFT, RIGHT
	}

	/**
	 * Per-slot ceiling, indexed like frequencies; a cannot-hear answer at or above it closes the
	 * slot just over the limit.
	 */
	private static final int maxLevels[] = new int[] { 80, 75, 70, 80, 80, 75, 75 };

	private ToneGenerator toneGenerator;
	private final int[] frequencies = new int[] { 1000, 500, 250, 2000, 4000, 6000, 8000 };
	private float[] leftThresholds = new float[] { -1, -1, -1, -1, -1, -1, -1 };
	private float[] rightThresholds = new float[] { -1, -1, -1, -1, -1, -1, -1 };
	private int freqIndex = 0;
	private Ear currentEar = Ear.RIGHT;
	private TestTableView tableView;
	private boolean masking;
	private DallaLinListener listener;
	/**
	 * Static, so it is shared by every controller; startTone starts the generator only while it is
	 * false.
	 */
	public static boolean testRunning = false;
	/**
	 * Set when confirmLevel delivers results, so they go out only once; reset clears it.
	 */
	private boolean finished;
	private Activity activity;

	public DallaLinController(Context context, TestTableView tableView, DallaLinListener listener)
	{
		toneGenerator = ToneGenerator.getInstance(context);
		this.tableView = tableView;
		// tableListener is a field initializer, which runs before the constructor body, so it is
		// already non-null here.
		tableView.setTestViewListener(tableListener);
		this.listener = listener;
		activity = (Activity) context;
	}

	private TestTableView.TestViewListener tableListener = new TestTableView.TestViewListener()
	{
		@Override
		public void onLevelSelected(int level)
		{
			if (currentEar.equals(Ear.LEFT))
				leftThresholds[freqIndex] = level;
			else
				rightThresholds[freqIndex] = level;
			toneGenerator.setLevel(level);
		}

		@Override
		public void onEarFrequencySelected(Ear ear, int freqId)
		{
			currentEar = ear;
			freqIndex = freqId;
			if(listener != null)
				listener.onEarChanged(ear);
			updateTone();
		}
	};

	private void toggleEar()
	{
		currentEar = currentEar.equals(Ear.LEFT) ? Ear.RIGHT : Ear.LEFT;
		if (listener != null)
		{
			listener.onEarChanged(currentEar);
		}
	}

	public static int getMaxLevel(int freqIndex)
	{
		return maxLevels[freqIndex];
	}

	private boolean allMeasured()
	{
		for (float f : leftThresholds)
			if (f < 0)
				return false;
		for (float f : rightThresholds)
			if (f < 0)
				return false;
		return true;
	}

	/**
	 * Like allMeasured, but it lets the current ear's current slot be unmeasured. confirmLevel
	 * calls it after advancing, so it reports when only the newly selected slot is left.
	 */
	private boolean allOthersMeasured()
	{
		for (int i = 0; i < leftThresholds.length; i++)
		{
			if (leftThresholds[i] >= 0)
			{
				continue;
			}
			if (currentEar.equals(Ear.LEFT) && freqIndex == i)
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		for (int i = 0; i < rightThresholds.length; i++)
		{
			if (rightThresholds[i] >= 0)
			{
				continue;
			}
			if (currentEar.equals(Ear.RIGHT) && freqIndex == i)
			{
				continue;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Can-hear step: an unmeasured slot, heard at the default 40, drops to 35, and any other slot
	 * falls by 5. A slot already at 0 is confirmed instead.
	 */
	private void decreaseLeftLevel()
	{
		if (leftThresholds[freqIndex] == 0)
		{
			confirmLevel();
		}
		else
		{
			if (leftThresholds[freqIndex] == -1)
			{
				leftThresholds[freqIndex] = 35;
			}
			else
			{
				leftThresholds[freqIndex] -= 5;
			}
			updateTone();
		}
	}

	/**
	 * Cannot-hear step: an unmeasured slot goes to 45, and any other slot rises by 5. At or above
	 * the slot's max it is pinned to max + 0.01 and confirmed; for example, 250 Hz (max 70) at 70
	 * becomes 70.01.
	 */
	private void increaseLeftLevel()
	{
		if (leftThresholds[freqIndex] >= maxLevels[freqIndex])
		{
			// force an increase over max, confirm, and advance to next test.
			leftThresholds[freqIndex] = maxLevels[freqIndex] + 0.01f;
			confirmLevel();
		}
		else
		{
			if (leftThresholds[freqIndex] == -1)
			{
				leftThresholds[freqIndex] = 45;
			}
			else
			{
				leftThresholds[freqIndex] += 5;
			}
			updateTone();
		}
	}

	/**
	 * Steps down in frequency: 8000, 6000, 4000, 2000, 1000, 500 and 250 Hz, then switches ear and
	 * wraps to 8000.
	 */
	private void moveLeft()
	{
		if (freqIndex == 2)
		{
			toggleEar();
			freqIndex = 6;
		}
		else
		{
			if (freqIndex < 3)
			{
				freqIndex++;
			}
			else
			{
				if (freqIndex == 3)
					freqIndex = 0;
				else
					freqIndex--;
			}
		}
		updateTone();
	}

	/**
	 * Steps up in frequency: 250, 500, 1000, 2000, 4000, 6000 and 8000 Hz, then switches ear and
	 * wraps to 250.
	 */
	private void moveRight()
	{
		if (freqIndex == 6)
		{
			toggleEar();
			freqIndex = 2;
		}
		else
		{
			if (freqIndex == 0)
			{
				freqIndex = 3;
			}
			else
			{
				if (freqIndex < 3)
					freqIndex--;
				else
					freqIndex++;
			}
		}
		updateTone();
	}

	/**
	 * An untouched slot is recorded as 40, because an unmeasured slot plays at 40. The table shows
	 * the recorded value.
	 */
	private void confirmLevel()
	{
		if (currentEar.equals(Ear.LEFT))
		{
			if (leftThresholds[freqIndex] == -1)
			{
				leftThresholds[freqIndex] = 40;
				tableView.setLevel(currentEar, freqIndex, 40);
			}
			else
			{
				tableView.setLevel(currentEar, freqIndex, leftThresholds[freqIndex]);
			}
		}
		else if (currentEar.equals(Ear.RIGHT))
		{
			if (rightThresholds[freqIndex] == -1)
			{
				rightThresholds[freqIndex] = 40;
				tableView.setLevel(currentEar, freqIndex, 40);
			}
			else
			{
				tableView.setLevel(currentEar, freqIndex, currentEar.equals(Ear.LEFT) ? leftThresholds[freqIndex] : rightThresholds[freqIndex]);
			}
		}
		else
		{
			tableView.setLevel(currentEar, freqIndex, currentEar.equals(Ear.LEFT) ? leftThresholds[freqIndex] : rightThresholds[freqIndex]);
		}

		// Advances in array order, not frequency order, switching ear after slot 6; measured slots
		// are not skipped.
		if (!allMeasured())
		{
			if (freqIndex == 6)
			{
				toggleEar();
				freqIndex = 0;
			}
			else
			{
				freqIndex += 1;
			}
			updateTone();
			if (listener != null && allOthersMeasured())
			{
				listener.onAllOthersMeasured();
			}
		}
		else
		{
			if (null != listener && !finished)
			{
				finished = true;
				stopTest();
				// Clears the keep-screen-on flag set by beginTest unless the KeepScreenOn
				// preference is true.
				if (!Prefs.getPreferences(activity).getBoolean("KeepScreenOn", false))
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				listener.onResults(leftThresholds, rightThresholds);
			}
		}
	}

	/**
	 * An unmeasured slot plays at 40, but the table is given -1. setEar receives !masking, so
	 * masking true puts the tone in one ear and the noise in the other. masking false plays the
	 * tone in both ears with the noise muted.
	 */
	private void updateTone()
	{
		float levelToSet = currentEar.equals(Ear.LEFT) ? leftThresholds[freqIndex] : rightThresholds[freqIndex];
		toneGenerator.setLevel((int) levelToSet == -1 ? 40 : (int) levelToSet);

		toneGenerator.setEar(!masking, currentEar);
		toneGenerator.setFrequency(frequencies[freqIndex]);

		tableView.setLevel(currentEar, freqIndex, levelToSet);
	}

	private void decreaseRightLevel()
	{
		if (rightThresholds[freqIndex] == 0)
		{
			confirmLevel();
		}
		else
		{
			if (rightThresholds[freqIndex] == -1)
			{
				rightThresholds[freqIndex] = 35;
			}
			else
			{
				rightThresholds[freqIndex] -= 5;
			}
			updateTone();
		}
	}

	private void increaseRightLevel()
	{
		if (rightThresholds[freqIndex] >= maxLevels[freqIndex])
		{
			// force an increase over max, confirm, and advance to next test.
			rightThresholds[freqIndex] = maxLevels[freqIndex] + 0.01f;
			confirmLevel();
		}
		else
		{
			if (rightThresholds[freqIndex] == -1)
			{
				rightThresholds[freqIndex] = 45;
			}
			else
			{
				rightThresholds[freqIndex] += 5;
			}
			updateTone();
		}
	}

	public void stopTest()
	{
		toneGenerator.stop();
		testRunning = false;
	}

	public void onCanHear()
	{
		if (currentEar.equals(Ear.LEFT))
		{
			decreaseLeftLevel();
		}
		else
		{
			decreaseRightLevel();
		}
	}

	public void onCannotHear()
	{
		if (currentEar.equals(Ear.LEFT))
		{
			increaseLeftLevel();
		}
		else
		{
			increaseRightLevel();
		}
	}

	public Ear getCurrentEar()
	{
		return currentEar;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.left_arrow:
				moveLeft();
				break;
			case R.id.right_arrow:
				moveRight();
				break;
			case R.id.can_hear:
				onCanHear();
				break;
			case R.id.can_not_hear:
				onCannotHear();
				break;
			// Once results have been delivered, next test sends the same arrays again; otherwise
			// it confirms the current slot at its present level.
			case R.id.next_test:
				if (finished && listener != null)
				{
					if (!Prefs.getPreferences(activity).getBoolean("KeepScreenOn", false))
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					listener.onResults(leftThresholds, rightThresholds);
					testRunning = false;
				}
				else
					confirmLevel();
				break;
		}
	}

	public void reset()
	{
		// Fresh arrays, so arrays already passed to onResults stay unchanged. freqIndex and
		// currentEar are kept; finished is cleared, so the next test delivers its own results.
		finished = false;
		leftThresholds = new float[] { -1, -1, -1, -1, -1, -1, -1 };
		rightThresholds = new float[] { -1, -1, -1, -1, -1, -1, -1 };
		tableView.reset();
		if (listener != null)
		{
			listener.onReset();
		}
		testRunning = false;
	}

	public void startTone()
	{
		if (!testRunning)
		{
			testRunning = true;
			toneGenerator.start(frequencies[freqIndex]);
		}
	}

	public void setCurrentEar(Ear ear)
	{
		currentEar = ear;
		updateTone();
	}

	public void setMasking(boolean masking)
	{
		this.masking = masking;
		updateTone();
	}

	/**
	 * Clears the thresholds and syncs the table and listener to the current ear and slot. It then
	 * starts the tone at 40, the level an unmeasured slot plays at. The noise preference is set
	 * before start, because start plays the noise track only when it is enabled.
	 */
	public void beginTest()
	{
		reset();
		tableView.setCurrEar(currentEar);
		tableView.setCurrFreqId(freqIndex);
		if (listener != null)
		{
			listener.onEarChanged(currentEar);
		}

		toneGenerator.setLevel(40);
		toneGenerator.setEar(!masking, currentEar);
		toneGenerator.setGenerateNoise(Prefs.getPreferences(activity).getBoolean("GenerateNoise", true));
		toneGenerator.start(frequencies[freqIndex]);
		testRunning = true;
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
