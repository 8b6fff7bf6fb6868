/*
 * Shows a friends screen in one of three layouts, chosen from intent extras: a paged view with
 * requests, all-friends and online tabs for the signed-in user's own list; a single list for
 * mutual friends or for picking friends; or a two-tab pager for another user's list. Friend data
 * comes from Global.friends, from FriendsCache, or from a FriendsGet request, and update() and
 * loadFriendList() push it into the FriendListView instances. For the own list, a
 * BroadcastReceiver reloads the views or retitles the tabs when other code broadcasts a change. In
 * select mode, picked profiles are returned to the caller through setResult with a "profile"
 * extra, either directly or after MessagesCreateChat succeeds.
 */
package com.syvitix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsGet;
import com.syvitix.android.api.MessagesCreateChat;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.Vector;

public class FriendsActivity extends CustomTitleActivity implements FriendListView.OnSelectListener {
	/**
	 * Whose friends are shown; 0 or Global.uid both mean the signed-in user, and only that case
	 * registers the receiver, diffs the cache and builds the requests tab.
	 */
	int userID;

	FriendListView allFriendsView;
	FriendListView onlineFriendsView;
	FriendRequestsView reqsView;
	private ViewPager pager;
	private ViewPagerIndicator indicator;
	public static final String ACTION_FRIEND_LIST_CHANGED = "com.syvitix.android.FRIEND_LIST_CHANGED";
	public static final String ACTION_FRIEND_REQUESTS_CHANGED = "com.syvitix.android.FRIEND_REQUESTS_CHANGED";
	private static final int DOFIGA = 100;

	/**
	 * Reacts only to the two actions in the filter built in onCreate: a list change redraws from
	 * Global.friends, and a request change rewrites the tab titles.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_FRIEND_LIST_CHANGED.equals(intent.getAction()))
				update();
			if (ACTION_FRIEND_REQUESTS_CHANGED.equals(intent.getAction())){
				updateTabTitles();
			}
		}
	};
	boolean mutual, select;
	TextView numView;
	TitleBarButton tBtn1, tBtn2;
	LinearLayout titleButtons;
	private FrameLayout buttonBar;
	private FrameLayout contentView;
	/**
	 * Request count that already caused an automatic jump to the requests tab, so onResume jumps
	 * again only when the count grows.
	 */
	private int reqsShownCounter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userID = getIntent().getIntExtra("uid", 0);
		mutual = getIntent().getBooleanExtra("mutual", false);
		select = getIntent().getBooleanExtra("select", false);

		if (mutual) {
			setTitle(R.string.mutual_friends);
		}
		if (getIntent().hasExtra("title"))
			setTitle(getIntent().getStringExtra("title"));

		allFriendsView = new FriendListView(this);
		// The online view exists only in the paged layout; code elsewhere checks it for null
		// before using it.
		if (!mutual && !select) {
			onlineFriendsView = new FriendListView(this);
		}
		if (mutual || select) {
			contentView = new FrameLayout(this);
			contentView.addView(allFriendsView);
			setContentView(contentView);
			// Multiselect adds a bottom bar that stays GONE until onMultiSelectChanged reports at
			// least one picked friend.
			if (select && getIntent().getBooleanExtra("multiselect", false)){
				buttonBar = new FrameLayout(this);
				buttonBar.setBackgroundResource(R.drawable.bottomnav_panel);
				Button btn = (Button) View.inflate(this, R.layout.blue_button, null);
				btn.setText("Okay");
				buttonBar.addView(btn);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				// A small negative margin pulls the bar slightly below the bottom edge.
				lp.bottomMargin=-Global.scale(2);
				
				contentView.addView(buttonBar, lp);
				buttonBar.setVisibility(View.GONE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOrCreateChat();
					}
				});
				allFriendsView.enableGlobalSearch(false);
			}
		} else {
			pager = new ViewPager(this);
			// getCount reads reqsView each time it is called, so the pager has three pages once
			// reqsView is set below, and two otherwise.
			pager.setAdapter(new FriendsPagesAdapter());
			indicator = new ViewPagerIndicator(this, pager);
			pager.setOnPageChangeListener(indicator);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			indicator.setLayoutParams(params);
			LinearLayout contentView = new LinearLayout(this);
			contentView.setOrientation(LinearLayout.VERTICAL);
			contentView.addView(indicator);
			contentView.addView(pager);

			setContentView(contentView);
		}

		if (!mutual) {
			// Another user's list is always fetched from the server, since Global.friends only
			// holds the signed-in user's friends.
			if (userID != 0 && userID != Global.uid) {
				allFriendsView.enableGlobalSearch(false);
				if (onlineFriendsView != null)
					onlineFriendsView.enableGlobalSearch(false);
				loadFriendList();
				if (indicator != null)
					indicator.setTitles(new String[] { getResources().getString(R.string.all_friends),
						getResources().getString(R.string.friends_online) });
			} else {
				Log.i("vk", "realFriendCount=" + Global.realFriendCount);
				// Own list: shows what is already in memory, or seeds Global.friends and
				// friendHints from FriendsCache in cache order; no request is made here, so fresh
				// data needs a refresh.
				if (Global.friends == null)
					Global.friends = new Vector<UserProfile>();
				if (Global.friends.size() > 0) {
					update();
				} else if (Global.realFriendCount != -1) {
					Log.e("vk", "!!!!!!!!!!");
					update();
				} else {
					if (FriendsCache.hasEntries(this)) {
						UserProfile[] cachedList = FriendsCache.get(this);
						Global.friendHints = new int[cachedList.length];
						int i = 0;
						for (UserProfile p : cachedList) {
							Global.friends.add(p);
							Global.friendHints[i++] = p.uid;
						}
						update();
					}
				}
				// indicator and pager exist here because mutual and select are both false, which
				// selects the paged layout.
				if (!select) {
					if (getIntent().getBooleanExtra("select", false) == false) {
						reqsView = new FriendRequestsView(this);
						indicator.setTitles(new String[] { getResources().getString(R.string.friend_requests),
								getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online) });
						// Opens on the all-friends tab (page 1) instead of requests; the indicator
						// is moved by hand to match.
						pager.setCurrentItem(1, false);
						indicator.onPageScrolled(1, 0, 0);
					} else {
						indicator.setTitles(new String[] { getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online) });
					}
					// The page listener is attached only after 300 ms, so the setCurrentItem call
					// above cannot trigger a requests load through it.
					indicator.postDelayed(new Runnable() {
						public void run() {
							indicator.setOnPageChangeListener(pageListener);
						}
					}, 300L);
				}
			}
		} else {
			loadFriendList();
		}
		allFriendsView.setOnSelectListener(this);
		if (onlineFriendsView != null)
			onlineFriendsView.setOnSelectListener(this);

		if (getIntent().getBooleanExtra("select", false)) {
			allFriendsView.setSelectMode(true, getIntent().getBooleanExtra("multiselect", false));
			if (onlineFriendsView != null)
				onlineFriendsView.setSelectMode(true, false);
			if (getIntent().getBooleanExtra("search_chats", false)) {
				allFriendsView.searchChats = true;
				if (onlineFriendsView != null)
					onlineFriendsView.searchChats = true;
			}
		}

		if (userID == 0 || userID == Global.uid) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_FRIEND_LIST_CHANGED);
			filter.addAction(ACTION_FRIEND_REQUESTS_CHANGED);
			// Only senders holding this permission can deliver these broadcasts; the same uid
			// condition guards unregisterReceiver in onDestroy, and the two must stay in step.
			registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (userID == 0 || userID == Global.uid)
			unregisterReceiver(receiver);
	}

	private void loadFriendList() {
		// For the own list the server is asked to order by hints, and that order is kept as
		// Global.friendHints below.
		FriendsGet fget = new FriendsGet(userID, mutual);
		if (userID == Global.uid || userID == 0)
			fget.param("order", "hints");
		fget.setCallback(new FriendsGet.Callback() {
			// The same vector goes to both views; only the boolean argument differs between the
			// all and online lists.
			public void success(UserProfile[] list) {
				Vector<UserProfile> flist = new Vector<UserProfile>();
				for (UserProfile p : list)
					flist.add(p);
				allFriendsView.setList(flist, false);
				if (!mutual && !select)
					onlineFriendsView.setList(flist, true);

				if (userID == Global.uid || userID == 0) {
					ArrayList<UserProfile> changed = new ArrayList<UserProfile>();
					ArrayList<Integer> removed = new ArrayList<Integer>();
					// Compares the old cached list with the fresh one. A uid in both whose profile
					// no longer equals the old one goes to changed, and an old uid missing from
					// the new list goes to removed. Profiles that exist only in the new list go to
					// changed too, so the cache stores them.
					for (UserProfile lp : Global.friends) {
						boolean found = false;
						for (UserProfile p : flist) {
							if (lp == null || p == null)
								continue;
							if (lp.uid == p.uid) {
								if (!p.equals(lp))
									changed.add(p);
								found = true;
								break;
							}
						}
						if (!found)
							removed.add(lp.uid);
					}
					// The scan is quadratic; for example, 300 old and 300 new friends give up to
					// 90000 uid comparisons in each loop.
					for (UserProfile p : flist) {
						boolean found = false;
						for (UserProfile lp : Global.friends)
							if (lp != null && p != null && lp.uid == p.uid)
								found = true;
						if (!found && p != null)
							changed.add(p);
					}
					Global.friends = flist;
					// friendHints is filled in server order before sortFriendList runs, so
					// update() can still take the first five hint uids.
					Global.friendHints = new int[flist.size()];
					for (int i = 0; i < flist.size(); i++)
						Global.friendHints[i] = flist.elementAt(i).uid;
					FriendsCache.update(changed, removed, FriendsActivity.this);
					Global.sortFriendList();

				}

				// refreshDone runs on success and failure alike so the views leave their
				// refreshing state either way.
				allFriendsView.refreshDone();
				if (!mutual && !select)
					onlineFriendsView.refreshDone();
			}

			public void fail(int ecode, String emsg) {
				Toast.makeText(getApplicationContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				allFriendsView.refreshDone();
				if (!mutual && !select)
					onlineFriendsView.refreshDone();
			}
		}).exec(this);
	}

	private void refresh() {
		loadFriendList();

	}

	public void onListLoaded() {
		update();
	}

	private void update() {
		// Runs on the UI thread because the receiver and other callers may call update off it.
		runOnUiThread(new Runnable() {
			public void run() {
				// Maps the sort setting to a highlight mode: sort 2 gives mode 0, sort 0 gives
				// mode 1, sort 1 gives mode 2; any other value leaves the mode unchanged.
				if (MainActivity.friendListSort == 2) {
					allFriendsView.setHighlightMode(0);
					if (onlineFriendsView != null)
						onlineFriendsView.setHighlightMode(0);
				}
				if (MainActivity.friendListSort == 0) {
					allFriendsView.setHighlightMode(1);
					if (onlineFriendsView != null)
						onlineFriendsView.setHighlightMode(1);
				}
				if (MainActivity.friendListSort == 1) {
					allFriendsView.setHighlightMode(2);
					if (onlineFriendsView != null)
						onlineFriendsView.setHighlightMode(2);
				}

				allFriendsView.setList(Global.friends, false);
				if (onlineFriendsView != null)
					onlineFriendsView.setList(Global.friends, true);

				// Builds up to five top profiles in hint order; a hint uid missing from
				// Global.friends is skipped, so with hints {7, 9} and only 9 present, one profile
				// results.
				if (MainActivity.friendListSort == 0 || MainActivity.friendListSort == 1) {
					Vector<UserProfile> hints = new Vector<UserProfile>();
					if (Global.friendHints == null) {
						Global.friendHints = new int[0];
					}
					for (int i = 0; i < Math.min(5, Global.friendHints.length); i++) {
						for (UserProfile p : Global.friends) {
							if (p.uid == Global.friendHints[i]) {
								hints.add(p);
								break;
							}
						}
					}
					allFriendsView.setFirstHints(hints);
				} else {
					allFriendsView.setFirstHints(null);
				}
			}
		});
	}

	public void onSelect(UserProfile profile) {
		Intent res = new Intent();
		// The profile is returned under "profile" and the screen closes; in multiselect this also
		// runs when exactly one friend is picked.
		res.putExtra("profile", (Parcelable) profile);
		setResult(RESULT_OK, res);
		finish();
	}

	public void onRefresh() {
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		allFriendsView.onPause();
		if (onlineFriendsView != null)
			onlineFriendsView.onPause();
		if (reqsView != null)
			reqsView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		allFriendsView.onResume();
		if (onlineFriendsView != null)
			onlineFriendsView.onResume();
		if (reqsView != null)
			reqsView.onResume();
		
		updateTabTitles();
		
		// Jumps to the requests tab only for 1 to 99 pending requests above the last shown count;
		// for example, 3 requests jump once, then again only at 4 or more.
		if (reqsView != null && (userID == 0 || userID == Global.uid) && !getIntent().getBooleanExtra("select", false)
				&& LongPollService.numFriendRequests > 0 && LongPollService.numFriendRequests < 100
				&& reqsShownCounter < LongPollService.numFriendRequests) {
			pager.setCurrentItem(0, false);
			indicator.onPageScrolled(0, 0, 0);
			indicator.onPageSelected(0);
			// Requests are loaded only if none are held yet, so returning to the screen does not
			// refetch them.
			if (reqsView.reqs.length == 0)
				reqsView.loadData();
			reqsShownCounter = LongPollService.numFriendRequests;
		}
	}

	private class FriendsPagesAdapter extends PagerAdapter {

		public int getCount() {
			return reqsView == null ? 2 : 3;
		}

		public void startUpdate(View container) {
		}

		public Object instantiateItem(View container, int position) {
			View view = null;
			// Another user's list or select mode gives two pages; for the own list page 0 is
			// requests. A position outside the mapping returns null and adds nothing.
			if (userID != 0 && userID != Global.uid || getIntent().getBooleanExtra("select", false)){
				switch (position) {
				case 0:
					view = allFriendsView;
					break;
				case 1:
					view = onlineFriendsView;
					break;
				}
			}else{
				switch (position) {
				case 0:
					view = reqsView;
					break;
				case 1:
					view = allFriendsView;
					break;
				case 2:
					view = onlineFriendsView;
					break;
				}
			}
			if (view != null)
				((ViewGroup) container).addView(view);
			return view;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}

		public void finishUpdate(View container) {
		}

		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, so an object matches only its own view.
			return view == (View) object;
		}

		public Parcelable saveState() {
			return null;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	};

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		public void onPageSelected(int position) {
			Log.i("vk", "page selected " + position);
			// Loads requests the first time the requests page is selected while both the request
			// and suggestion lists are empty.
			if (position == 0 && reqsView != null) {
				if (reqsView.reqs.length == 0 && reqsView.suggestions.size() == 0) {
					reqsView.loadData();
				}
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}

	};
	boolean requestsLoaded = false;

	private void updateTabTitles() {
		if (reqsView != null && (userID == 0 || userID == Global.uid) && !getIntent().getBooleanExtra("select", false)) {
			Log.d("vk", "SET TITLES!!!!11");
			// Example: 7 requests give the requests label plus " (7)", 150 give " (99+)", and 0
			// show the suggestions label with no count.
			indicator.setTitles(new String[] {
					getResources().getString(LongPollService.numFriendRequests > 0 ? R.string.friend_requests : R.string.friends_suggest_tab) + (LongPollService.numFriendRequests > 0 ? " (" + (LongPollService.numFriendRequests < 100 ? LongPollService.numFriendRequests : "99+") + ")" : ""),
					getResources().getString(R.string.all_friends), getResources().getString(R.string.friends_online) });
		}
	}

	public void onMultiSelectChanged(int count) {
		// Shows the bar only on the change from hidden to visible, so repeated counts above zero
		// do not restart the animation.
		if (count > 0 && buttonBar.getVisibility() != View.VISIBLE) {
			buttonBar.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Padding is set after the slide-in ends, when the bar has its height, so the
					// last rows are not hidden behind it.
					allFriendsView.setPadding(0, 0, 0, buttonBar.getHeight()-Global.scale(4));
				}
			});
			anim.setDuration(250);
			buttonBar.startAnimation(anim);
		}
		if (count == 0 && buttonBar.getVisibility() != View.GONE) {
			// Padding is removed at once, while the bar is hidden only when its slide-out ends.
			allFriendsView.setPadding(0, 0, 0, 0);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					buttonBar.setVisibility(View.GONE);
				}
			});
			anim.setDuration(250);
			buttonBar.startAnimation(anim);
		}
		((TextView)buttonBar.getChildAt(0)).setText(count>1 ? R.string.create_chat : R.string.open_conversation);
	}

	private void openOrCreateChat() {
		// With no friends picked, neither branch runs and the screen stays open.
		final ArrayList<UserProfile> l = allFriendsView.getSelectedUsers();
		if (l.size() == 1) {
			onSelect(l.get(0));
		} else if (l.size() > 1) {
			new MessagesCreateChat(l, null).setCallback(new MessagesCreateChat.Callback() {
				@Override
				public void success(int chatID) {
					// The title uses at most three first names; for five picked friends it joins
					// the first three with ", ".
					ArrayList<String> ttl = new ArrayList<String>();
					for (int i = 0; i < Math.min(l.size(), 3); i++) {
						ttl.add(l.get(i).firstName);
					}
					String title = TextUtils.join(", ", ttl);
					// chat peers are addressed with an offset of 2000000000
					int chatUid = chatID + 2000000000;
					ttl.clear();
					// The photo string starts with "M" and then holds up to four photo values
					// joined by "|", e.g. "M|a|b|c|d" for five friends.
					ttl.add("M");
					for (int i = 0; i < Math.min(l.size(), 4); i++) {
						ttl.add(l.get(i).photo);
					}
					String chatPhoto = TextUtils.join("|", ttl);
					UserProfile p = new UserProfile();
					p.fullName = title;
					p.photo = chatPhoto;
					p.uid = chatUid;

					DialogEntry de = new DialogEntry();
					de.attachmentType = -1;
					de.displayableLastMessage = "";
					de.lastMessage = "";
					de.isConference = true;
					de.isOut = false;
					de.profile = p;
					de.readState = true;
					de.time = (int) (System.currentTimeMillis() / 1000);
					// The new conversation goes to the front of the dialog list, and the dialog
					// screen redraws if it is open, before the result returns to the caller.
					DialogsActivity.dialogs.add(0, de);
					if (DialogsActivity.instance != null)
						DialogsActivity.instance.updateList();

					Intent res = new Intent();
					res.putExtra("profile", (Parcelable) p);
					setResult(RESULT_OK, res);
					finish();
				}

				@Override
				public void fail(int ecode, String emsg) {
					Toast.makeText(getApplicationContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}).wrapProgress(this).exec(this);
		}
	}

}
