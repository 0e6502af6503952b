package plugins.big.bigsnake.keeper;

import java.util.ArrayList;
import java.util.List;

import plugins.big.bigsnake.roi.SnakeEditModeSD;

/**
 * The snake keepers of one sequence, in the order they were added, with at most one of them
 * active. The plug-in calls it only while holding its keepers lock.
 */
public class KeepersListSD
{
	private final List<SnakeKeeperSD> keepers_ = new ArrayList<SnakeKeeperSD>();
	/** Null when no keeper is active. */
	private SnakeKeeperSD activeKeeper_ = null;

	/**
	 * Appends a keeper and makes it the active one, deactivating the previous active keeper.
	 * @param keeper
	 */
	public void addAndActivateKeeper(SnakeKeeperSD keeper)
	{
		keepers_.add(keeper);
		activateSnakeKeeper(keeper);
	}

	public SnakeKeeperSD getActiveSnakeKeeper() { return activeKeeper_; }

	/**
	 * Activates the keeper at the given position.
	 * @param index
	 * @return false if no keeper is at that position
	 */
	public boolean activateSnakeKeeper(int index)
	{
		if( index < 0 || index >= keepers_.size() )
			return false;
		return activateSnakeKeeper(keepers_.get(index));
	}

	/**
	 * Activates a keeper of this list and deactivates the previous active one.
	 * @param keeper
	 * @return false if the keeper is not in this list
	 */
	public boolean activateSnakeKeeper(SnakeKeeperSD keeper)
	{
		if( !keepers_.contains(keeper) )
			return false;
		if( activeKeeper_ != null && activeKeeper_ != keeper )
		{
			activeKeeper_.deactivateSnake();
		}
		activeKeeper_ = keeper;
		keeper.activateSnake();
		return true;
	}

	/**
	 * Deactivates a keeper of this list; if it was the active one, no keeper stays active.
	 * @param keeper
	 * @return false if the keeper is not in this list
	 */
	public boolean deactivateSnakeKeeper(SnakeKeeperSD keeper)
	{
		if( !keepers_.contains(keeper) )
			return false;
		keeper.deactivateSnake();
		if( activeKeeper_ == keeper )
		{
			activeKeeper_ = null;
		}
		return true;
	}

	/** Leaves no keeper active. */
	public void deactivateActiveSnakeKeeper()
	{
		if( activeKeeper_ != null )
		{
			deactivateSnakeKeeper(activeKeeper_);
		}
	}

	/**
	 * Removes the active keeper from the list and its snake from the viewers. No other keeper
	 * becomes active.
	 */
	public void removeActiveSnakeKeeper()
	{
		if( activeKeeper_ == null )
			return;
		SnakeKeeperSD keeper = activeKeeper_;
		keeper.deactivateSnake();
		activeKeeper_ = null;
		keepers_.remove(keeper);
		keeper.removeFromSequence();
	}

	public int getNumKeepers() { return keepers_.size(); }

	public boolean isEmpty() { return keepers_.isEmpty(); }

	public boolean isActiveSnakeKeeper(SnakeKeeperSD keeper) { return keeper != null && keeper == activeKeeper_; }

	/**
	 * Gives every keeper the edit mode that mouse drags follow.
	 * @param editMode null when no edit button is selected
	 */
	public void setSnakeEditMode(SnakeEditModeSD editMode)
	{
		for( SnakeKeeperSD keeper : keepers_ )
		{
			keeper.setSnakeEditMode(editMode);
		}
	}

	/** Turns every snake into polygon ROIs on its sequence, then empties the list. */
	public void convertAllSnakesToROIs()
	{
		for( SnakeKeeperSD keeper : keepers_ )
		{
			keeper.convertSnakeToROIs();
		}
		keepers_.clear();
		activeKeeper_ = null;
	}

	/** Returns the keepers in the order they were added. */
	public List<SnakeKeeperSD> getKeepers() { return keepers_; }
}
