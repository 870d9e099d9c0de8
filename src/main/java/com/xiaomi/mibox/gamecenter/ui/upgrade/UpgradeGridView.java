/*
 * A vertical scroll view that drives D-pad navigation over a grid of four columns, whose tiles are
 * held in UpgradeItemContainer. focusIndex is a flat slot index, with row equal to index / 4 and
 * column equal to index % 4, and the container's view list maps each index to its tile. onKey
 * turns each key press into a new index, decides whether the target row lies outside the visible
 * area and needs a one-row scroll, and passes that on to moveFocus. moveFocus clamps the scroll to
 * the range 0 to maxScroll, scrolls, and slides the shared focus frame over the tile. setFocusView
 * must run before focus is first placed.
 */
package com.xiaomi.mibox.gamecenter.ui.upgrade;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.xiaomi.mibox.gamecenter.ScreenLayout;
import com.xiaomi.mibox.gamecenter.model.GameInfo;
import com.xiaomi.mitv.api.system.ExpandStatusBarController;

import java.util.ArrayList;

import unnamed.LoadingViewFactory;

public class UpgradeGridView extends ScrollView implements View.OnFocusChangeListener, View.OnKeyListener {
	private ImageView focusView;
	private UpgradeItemContainer itemContainer;
    /**
     * Flat slot index. Slot 0 is the update-all tile, and game i of the bound list sits at slot i
     * + 1.
     */
    private int focusIndex;
	private int itemCount;
	private OnBaseScrollListener scrollListener;
	/**
	 * Time of the last accepted key-down, used to ignore presses that come less than 200 ms apart.
	 */
	private long lastKeyTime;

	private final String TAG = "UpgradeGridView";

	/**
	 * scrollOffset is the total vertical scroll this view has asked for, kept between 0 and
	 * maxScroll. scrollDelta is the clamped step computed by the latest moveFocus.
	 */
	private int scrollOffset;
	private int scrollDelta;
	/**
	 * Stays -1 until the first bind. While it is negative, moveFocus undoes any earlier offset
	 * instead of applying the requested scroll.
	 */
	private int maxScroll = -1;
    private boolean showFocus = true;

	/**
	 * Null until the first moveFocus call. While it is null, the frame jumps into place instead of
	 * animating.
	 */
	private View lastFocusedView;

	/**
	 * Buffers reused for the location lookups, so handling a key does not allocate new arrays.
	 */
	private int[] viewLocation = new int[2];
	private int[] gridLocation = new int[2];
	private Rect visibleRect = new Rect();
	public UpgradeGridView(Context context)
	{
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Rounds the slot count up to whole rows of four. maxScroll lets every row except the first
	 * scroll away; for example, 9 slots make 3 rows and give a maxScroll of 2 * itemDefaultHeight.
	 */
	private void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
		int rowCount = itemCount % 4 > 0 ? itemCount / 4 + 1 : itemCount / 4;
		maxScroll = (rowCount - 1) * ScreenLayout.itemDefaultHeight;
	}

	/**
	 * Returns early without a frame or a target tile. Otherwise it plays the key animation on the
	 * target, then clamps the requested scroll. For example, with scrollOffset 0 and maxScroll 2h,
	 * a request of -h becomes 0 and a request of +h stays +h, which leaves the offset at h.
	 */
	private void moveFocus(View focusItem, int scrollDistance, int keyCode)
	{
		if ((focusView == null) || (focusItem == null))
		{
			return;
		}
		if (showFocus) {
			if (focusItem != null) {
				focusView.setVisibility(View.VISIBLE);
			}
		} else {
			focusView.setVisibility(View.INVISIBLE);
		}

        if (focusItem != null) {
            LoadingViewFactory.playKeyAnimation(focusItem, keyCode);
        }

		View theLastFocusedView = lastFocusedView;

		if (maxScroll < 0) {
			scrollDelta = 0;
			if (scrollOffset > 0) {
				scrollDelta = -scrollOffset;
				scrollOffset = 0;
			}
		} else {
			scrollDelta = scrollDistance;
			if (scrollDistance != 0) {
				if (scrollOffset + scrollDistance < 0) {
					scrollDelta = -scrollOffset;
				} else if (scrollOffset + scrollDistance > maxScroll) {
					scrollDelta = maxScroll - scrollOffset;
				}
			}
			scrollOffset += scrollDelta;
		}

		
		if (viewLocation == null) {
			viewLocation = new int[2];
		}
		focusItem.getLocationInWindow(viewLocation);

		if (gridLocation == null) {
			gridLocation = new int[2];
		}
        getLocationInWindow(gridLocation);
        
        // The horizontal position is taken relative to the grid, but the vertical position is the
        // tile's raw position in the window.
        int dLeft = viewLocation[0] - gridLocation[0];
		int dTop = viewLocation[1];

		// First placement: the frame jumps to the tile, shifted by the container margins, with no
		// animation.
		if (theLastFocusedView == null) {
			int left = dLeft + ScreenLayout.containerMarginLeft;
			int top = dTop + ScreenLayout.containerMarginTop;
			focusView.setX(left);
			focusView.setY(top);

			if (scrollDelta != 0) {
				smoothScrollBy(0, scrollDelta);
			}
            if (showFocus) {
                if (theLastFocusedView == null) {
                    focusView.setVisibility(View.VISIBLE);
                }
            }
		} else {
			// Later moves start the scroll first. The frame then animates over 100 ms to the
			// tile's measured position minus the scroll step, which allows for the tile moving up
			// by that step as the view scrolls. The tile is marked selected when the animation
			// ends.
			if (scrollDelta != 0) {
				smoothScrollBy(0, scrollDelta);
			}

			ObjectAnimator left = ObjectAnimator.ofFloat(focusView, "x", dLeft);
			ObjectAnimator top = ObjectAnimator.ofFloat(focusView, "y", dTop - scrollDelta);

			AnimatorSet set = new AnimatorSet();
			set.playTogether(left, top);
			set.setDuration(100);
			set.addListener(new Animator.AnimatorListener() {
				public void onAnimationCancel(Animator animation) {
				}

				public void onAnimationEnd(Animator animation) {
					focusItem.setSelected(true);
				}

				public void onAnimationRepeat(Animator animation) {
				}

				public void onAnimationStart(Animator animation) {
				}
			});
			set.start();
		}

		// Remembered so that every later call animates instead of jumping.
		lastFocusedView = focusItem;
	}

	
	/**
	 * Populates the container and records its slot count for the scroll limit. The first call also
	 * creates and attaches the container and gives it focus and key listeners.
	 */
	public void bindItems(ArrayList<GameInfo> items, UpgradeGameItem.OnUpdateSuccessListener onUpdateSuccessListener)
	{
		int slotCount = 0;
		// A shorter list moves the focus to its last slot (the games follow the update-all tile).
		if (items != null && this.focusIndex > items.size()) {
			this.focusIndex = items.size();
		}
		if (itemContainer == null) {
			itemContainer = new UpgradeItemContainer(getContext());
			LayoutParams flp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			flp.setMargins(ScreenLayout.containerMarginLeft, 0, ScreenLayout.containerMarginLeft, 0);
			addView(itemContainer, flp);
			// populate returns the number of slots, which is the game count plus one for the
			// update-all tile, or 0 for a null or empty list.
			slotCount = itemContainer.populate(items, this.focusIndex, onUpdateSuccessListener);
			itemContainer.setOnFocusChangeListener(this);
			itemContainer.setOnKeyListener(this);
			itemContainer.setFocusable(true);
			itemContainer.setFocusableInTouchMode(true);

			// The container itself takes focus, not a tile, so every key press arrives at onKey
			// here.
			itemContainer.requestFocus();
		} else {
			slotCount = itemContainer.populate(items, this.focusIndex, onUpdateSuccessListener);
		}
		setItemCount(slotCount);

		// Only a focus index of 0 places the frame right after binding, as if by the centre key.
		if (this.focusIndex == 0) {
			View focusItem = itemContainer.getViewList().get(this.focusIndex);
			moveFocus(focusItem, 0, KeyEvent.KEYCODE_DPAD_CENTER);
		}
	}

	public UpgradeItemContainer getItemContainer() {
		return itemContainer;
	}

	/**
	 * Shows the frame only while the container has focus, so the frame disappears whenever focus
	 * leaves the grid.
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus)
		{
			if (focusView != null) {
				focusView.setVisibility(View.VISIBLE);
			}
		}
		else if (focusView != null) {
			focusView.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean rlt = false;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			long curTime = System.currentTimeMillis();
			long delta = Math.abs(lastKeyTime - curTime);
			// A press that comes within 200 ms of the last accepted one is consumed and does not
			// reset the timer. Holding a key therefore moves focus at most one step per 200 ms.
			if (delta < 200L) {
				rlt = true;
			}
			else {
				lastKeyTime = curTime;
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_F10:
					int originLeftFocusIndex = focusIndex;
					focusIndex -= 1;
					if (focusIndex >= 0) {
						View originFocus = itemContainer.getViewList().get(originLeftFocusIndex);
						View newFocus = itemContainer.getViewList().get(this.focusIndex);
						int distance = 0;
						newFocus.getLocationInWindow(viewLocation);
						getLocationInWindow(gridLocation);
						// A target whose top lies above the grid's top edge is in a hidden earlier
						// row. The grid scrolls up one row and reports 0 to the scroll listener.
						if (viewLocation[1] - gridLocation[1] < 0) {
							if (scrollListener != null) {
								scrollListener.onScroll(0);
							}
							distance = -ScreenLayout.itemDefaultHeight;
						}
						originFocus.setSelected(false);
						moveFocus(newFocus, distance, keyCode);
					} else {
						// Already at the first item: the index is restored, and playKeyAnimation
						// gets -1 instead of a key code.
						focusIndex += 1;
						LoadingViewFactory.playKeyAnimation(itemContainer.getViewList().get(focusIndex), -1);
					}
					rlt = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_F11:
					// Right moves through the slots in a line, going from the last column of a row
					// to the first column of the next row.
					if (focusIndex == itemCount - 1) {
                        LoadingViewFactory.playKeyAnimation(itemContainer.getViewList().get(focusIndex), -1);
                        rlt = true;
                        break;
                    }
					int originRightFocusIndex = focusIndex;
					focusIndex += 1;
					if (focusIndex <= itemCount - 1) {
						View originFocus = itemContainer.getViewList().get(originRightFocusIndex);
                        getGlobalVisibleRect(visibleRect);
						int containerHeight = visibleRect.bottom - visibleRect.top;
						View newFocus = itemContainer.getViewList().get(focusIndex);
						int distance = 0;
						newFocus.getLocationInWindow(viewLocation);
						getLocationInWindow(gridLocation);
						// If the target's bottom would fall below the grid's visible height, the
						// grid scrolls down one row and reports 1 to the scroll listener.
						if (viewLocation[1] - gridLocation[1] + ScreenLayout.itemDefaultHeight > containerHeight) {
							if (scrollListener != null) {
								scrollListener.onScroll(1);
							}
							distance = ScreenLayout.itemDefaultHeight;
						}
						originFocus.setSelected(false);
						moveFocus(newFocus, distance, keyCode);
					} else {
						focusIndex -= 1;
                        LoadingViewFactory.playKeyAnimation(itemContainer.getViewList().get(focusIndex), -1);
                    }
					rlt = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_PAGE_DOWN:
					if (focusIndex == itemCount - 1) {
                        LoadingViewFactory.playKeyAnimation(itemContainer.getViewList().get(focusIndex), -1);
                        rlt = true;
                        break;
                    }
					
					int originDownFocusIndex = focusIndex;
					focusIndex += 4;
                    
					// Down adds four to the index. If that passes the last slot but the last row
					// is below the current row, focus lands on the last slot instead. With 10
					// slots, index 6 becomes 10, which is past 9; row 1 differs from row 2, so
					// focus goes to 9. From index 8, already in the last row, 12 stays out of
					// range and is undone below.
					if ( focusIndex > itemCount - 1 && (originDownFocusIndex / 4) != (itemCount - 1) / 4) {
						focusIndex = itemCount - 1;
					}
					if (focusIndex <= itemCount - 1) {
						View originFocus = itemContainer.getViewList().get(originDownFocusIndex);
                        getGlobalVisibleRect(visibleRect);
						int containerHeight = visibleRect.bottom - visibleRect.top;
						View newFocus = itemContainer.getViewList().get(focusIndex);
						int distance = 0;
						newFocus.getLocationInWindow(viewLocation);
						getLocationInWindow(gridLocation);
						if (viewLocation[1] - gridLocation[1] + ScreenLayout.itemDefaultHeight > containerHeight) {
							if (scrollListener != null) {
								scrollListener.onScroll(1);
							}
							distance = ScreenLayout.itemDefaultHeight;
						}
						originFocus.setSelected(false);
						moveFocus(itemContainer.getViewList().get(focusIndex), distance, keyCode);
					} else {
						focusIndex -= 4;
						LoadingViewFactory.playKeyAnimation(itemContainer.getViewList().get(focusIndex), -1);
					}
					rlt = true;
                    break;
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_PAGE_UP:
					int originUpFocusIndex = focusIndex;
					focusIndex -= 4;
					if (focusIndex >= 0) {
						View originFocus = itemContainer.getViewList().get(originUpFocusIndex);
						View newFocus = itemContainer.getViewList().get(focusIndex);
						int distance = 0;
                        newFocus.getLocationInWindow(viewLocation);
                        getLocationInWindow(gridLocation);
                        if (viewLocation[1] - gridLocation[1] < 0) {
                            if (scrollListener != null) {
                                scrollListener.onScroll(0);
                            }
                            distance = -ScreenLayout.itemDefaultHeight;
                        }
						originFocus.setSelected(false);
						moveFocus(newFocus, distance, keyCode);
					} else {
						// Up from the top row restores the index and asks for the system status
						// bar to expand. If that succeeds, onKey returns false, so the key is left
						// unconsumed. If it throws, an animation with -1 plays and the key is
						// consumed.
						focusIndex += 4;
						View focusItem = itemContainer.getViewList().get(focusIndex);
						// top row reached: pull down the system status bar
						try {
							ExpandStatusBarController.show(getContext());
							LoadingViewFactory.playKeyAnimation(focusItem, keyCode);
							return rlt;
						} catch (Exception e) {
							LoadingViewFactory.playKeyAnimation(focusItem, -1);
						}
					}
					rlt = true;
					break;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_BUTTON_A:
					// Centre, Enter and the A button activate the focused tile. The update-all
					// tile starts a batch, and a game tile opens its detail page.
					View selectedItem = itemContainer.getViewList().get(focusIndex);
					if (selectedItem instanceof UpgradeAllItem) {
						((UpgradeAllItem)selectedItem).startUpdate();
					} else if (selectedItem instanceof UpgradeGameItem) {
						((UpgradeGameItem)selectedItem).openGameDetail();
					}
					rlt = true;
					break;
				default:
					break;
				}
			}
		// The key-down case falls through to here, and this case only breaks.
		default:
			break;
		}
		return rlt;
	}

	public void setFocusView(ImageView focusView) {
		this.focusView = focusView;
	}

	public void setOnBaseScrollListener(OnBaseScrollListener listener) {
		this.scrollListener = listener;
	}

	public interface OnBaseScrollListener {
		void onScroll(int scroll);
	}
}
