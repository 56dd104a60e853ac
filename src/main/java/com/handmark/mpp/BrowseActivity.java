/*
 * Lets the user browse a catalog of groups and feeds in an expandable list and subscribe to or
 * unsubscribe from feeds. onStart starts an MppBrowser server call on a worker thread. Server
 * calls report back through the ISupportProgress callbacks, and onFinishedProgress branches on the
 * call id to update the list on the UI thread. Adding a feed walks the catalog path labels down
 * the account's bookmarks from addToBookmark. When a label is missing, one bookmark is created,
 * and that call's completion runs the walk again. mPathLabels, addToBookmark and feedToAdd carry
 * the walk's state between calls.
 */
package com.handmark.mpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.mpp.Fierce.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSBookmarkDelete;
import com.handmark.mpp.server.MppRSSFeedAdd;
import com.handmark.mpp.server.MppRSSFeedDelete;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.widget.BrowseAdapter;
import com.handmark.mpp.widget.ContentWrapper;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowseActivity extends BaseActivity implements ISupportProgress
{
	private static final String			TAG						= "mpp:BrowseActivity";

	private ProgressDialog				mProgressDialog;
	private BrowseAdapter				mAdapter;
	/**
	 * Catalog path labels not yet matched to an account bookmark; AddFeed removes each label as it
	 * matches.
	 */
	private ArrayList<String>			mPathLabels				= new ArrayList<String>();
	/**
	 * Catalog loaded by the MppBrowser call; null until that call finishes.
	 */
	private GroupDataCache				gCatalogCache			= null;
	private String						mCurrentBookmark		= null;
	private Bookmark					mMyFeedsBookmark		= null;
	/**
	 * Bookmark the add walk has reached so far; onStart and each completed feed add reset it to
	 * the root.
	 */
	private Bookmark					addToBookmark			= null;
	private Feed						feedToAdd				= null;

	public BrowseActivity()
	{
		setActivityLayoutId(R.layout.browse_activity);
	}

	private void setPathLabels(ArrayList<String> pathLabels)
	{
		mPathLabels = pathLabels;
	}

	private void setCurrentBookmark(String bookmark)
	{
		mCurrentBookmark = bookmark;
	}

	private void setFeedToAdd(Feed feedToAdd)
	{
		this.feedToAdd = feedToAdd;
	}

	/**
	 * Swaps the first feed entry under the catalog root "G000" for the account's My Feeds
	 * bookmark, so that slot lists the user's own feeds. Later feeds are left alone because of the
	 * break, and nothing changes when the account has no My Feeds bookmark.
	 */
	private void initMyFeeds()
	{
		mMyFeedsBookmark = GroupDataCache.getInstance().getMyFeedsBookmark();
		if (mMyFeedsBookmark != null)
		{
			Bookmark rootBookmark = gCatalogCache.getBookmarkById("G000");
			String[] bmarks = rootBookmark.getContent().split(",");
			for (String id : bmarks)
			{
				Bookmark bmark = gCatalogCache.getBookmarkById(id);
				if (bmark.isFeed())
				{
					gCatalogCache.removeBookmark(id);
					gCatalogCache.addBookmark(mMyFeedsBookmark);
					rootBookmark.removeElement(id);
					rootBookmark.addElement(mMyFeedsBookmark.Id);
					break;
				}
			}
		}
	}

	/**
	 * Progress callbacks come from the worker thread, so UI work is posted with runOnUiThread.
	 */
	public void onStartProgress(MppServerBase ps)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showProgress();
			}
		});
	}

	public void onCommandCompleted(MppServerBase sc)
	{
	}

	public void onParsingProgress(int progress)
	{
	}

	public void onResetProgress()
	{
	}

	public void onDownloadProgress(int progress)
	{
	}

	/**
	 * The spinner is hidden for every finished call before the call id picks any further work.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				hideProgress();
			}
		});
		
		final int id = ps.getCallId();
		switch (id)
		{
			case SuperCallConstants.MppBrowser:
				gCatalogCache = ((MppBrowser) ps).getCatalogCache();
				initMyFeeds();
				runOnUiThread(mSetContentToAdapter);
				break;
			case SuperCallConstants.MppRSSFeedAdd:
				// Запустить закачку ленты после добавления
				GroupDataCache cache = GroupDataCache.getInstance();
				String bookmarkId = ((MppRSSFeedAdd) ps).getBookmarkId();
				// Resetting to the root makes the next add walk start from the top of the tree.
				addToBookmark = cache.getRootBookmark();
				Bookmark bItem = cache.getBookmarkById(bookmarkId);
				if (bItem != null)
				{
					MppRSS psremain = new MppRSS(this, null, bItem, -1, true);
					new Thread(psremain).start();
				}
				// The list follows the new feed's top-level bookmark; if that is My Feeds, the
				// root swap is redone and the content reloaded, otherwise the adapter is only
				// refreshed.
				mCurrentBookmark = cache.getTopBookmarkForId(bookmarkId).Id;
				if (mCurrentBookmark != null && mMyFeedsBookmark != null && mCurrentBookmark.equals(mMyFeedsBookmark.Id))
				{
					initMyFeeds();
					runOnUiThread(mSetContentToAdapter);
				}
				else
				{
					runOnUiThread(mUpdateAdapter);
				}
				break;
			case SuperCallConstants.MppRSSFeedDelete:
				// After a delete the root swap is redone, and the content is reloaded when My
				// Feeds is showing. The current bookmark then falls back to the stored top
				// bookmark, and the adapter refresh also closes the dialog.
				initMyFeeds();
				if (mCurrentBookmark != null && mMyFeedsBookmark != null && mCurrentBookmark.equals(mMyFeedsBookmark.Id))
				{
					runOnUiThread(mSetContentToAdapter);
				}
				mCurrentBookmark = AppSettings.getInstance(getBaseContext()).getTopBookmark();
				runOnUiThread(mUpdateAdapter);
				break;
			case SuperCallConstants.MppRSSBookmarkAdd:
				// A missing path bookmark has been created; AddFeed continues from the bookmark
				// reached so far with the labels still left.
				AddFeed();
				break;
		}
	}

	/**
	 * item.Path is a comma-separated label list, e.g. "News,Tech" becomes [News, Tech], which
	 * seeds the walk before the first AddFeed pass.
	 */
	public void AddFeed(ContentWrapper item)
	{
		Feed feed = gCatalogCache.getFeedById(item.Id);
		String[] path = item.Path.split(",");
		setPathLabels(new ArrayList<String>(Arrays.asList(path)));
		setFeedToAdd(feed);
		AddFeed();
		// 0 selects the add texts for the dialog.
		showProgressDialog(0);
	}

	public void AddFeed()
	{
		GroupDataCache cache = GroupDataCache.getInstance();
		boolean bookmarkFound = true;
		ArrayList<String> tempPathLabels = new ArrayList<String>();
		tempPathLabels.addAll(mPathLabels);
		// The loop reads a copy because mPathLabels shrinks as labels match.
		for (int i = 0; i < tempPathLabels.size(); i++)
		{
			String label = tempPathLabels.get(i);
			// Once one label fails to match, later labels are not checked. Example: for labels
			// [News, Tech, AI], where the root has News but News has no Tech child, addToBookmark
			// ends at News and [Tech, AI] remain.
			if (bookmarkFound)
			{
				ArrayList<Bookmark> bmarks = cache.getChildBookmarks(addToBookmark.Id);
				bookmarkFound = false;
				for (Bookmark bmark : bmarks)
				{
					if (bmark.Label.equals(label))
					{
						addToBookmark = bmark;
						mPathLabels.remove(label);
						bookmarkFound = true;
						break;
					}
				}
			}
		}
		// Only when every label has matched is the feed added under addToBookmark.
		if (mPathLabels.size() == 0 && feedToAdd != null)
		{
			MppRSSFeedAdd ps = new MppRSSFeedAdd(this, feedToAdd.Link, feedToAdd.Label, addToBookmark.Id);
			new Thread(ps).start();
		}
		else
		{
			String parentId = null;
			// The root "G000" is sent as a null parent; any other bookmark is sent by its id.
			if (!addToBookmark.Id.equals("G000"))
			{
				parentId = addToBookmark.Id;
			}
			// Only the first unmatched label is created per call; e.g. Tech under News in the
			// example above.
			MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, mPathLabels.get(0), parentId, feedToAdd);
			new Thread(ps).start();
		}
	}

	public void RemoveFeed(ContentWrapper item)
	{
		Feed feed = gCatalogCache.getFeedById(item.Id);
		// A catalog feed is matched to the account's feed by its link; a feed listed under My
		// Feeds is the account's own.
		if (feed != null)
		{
			feed = GroupDataCache.getInstance().getFeedByLink(item.Link);
		}
		else
		{
			feed = GroupDataCache.getInstance().getFeedById(item.Id);
		}
		if (feed != null)
		{
			// A feed counts as the user's own when its top-level bookmark is My Feeds.
			boolean isMyFeeds = false;
			if (mMyFeedsBookmark != null)
			{
				isMyFeeds = GroupDataCache.getInstance().getTopBookmarkForId(feed.BookmarkId).Id
						.equals(mMyFeedsBookmark.Id);
			}
			if (isMyFeeds)
			{

				// Here the whole bookmark is deleted, with its id sent minus the first character;
				// e.g. "G123" is sent as "123".
				MppRSSBookmarkDelete ps = new MppRSSBookmarkDelete(this, feed.BookmarkId.substring(1));
				new Thread(ps).start();
				setCurrentBookmark(mMyFeedsBookmark.Id);
			}
			else
			{
				MppRSSFeedDelete ps = new MppRSSFeedDelete(this, feed.Id);
				new Thread(ps).start();
			}
		}
		// 1 selects the remove texts; the dialog opens even when no matching feed was found.
		showProgressDialog(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		// The catalog loads on a worker thread and arrives as an MppBrowser call. The adapter is
		// set just below, before that posted update can run, since both run on the UI thread and
		// the update waits until onStart returns.
		addToBookmark = GroupDataCache.getInstance().getRootBookmark();
		MppBrowser mb = new MppBrowser(this);
		new Thread(mb).start();
		mAdapter = new BrowseAdapter(this);
		ListView vList = (ListView) findViewById(R.id.content);
		vList.setOnItemClickListener(myOnClickListener);
		vList.setAdapter(mAdapter);
		super.onStart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The window background is set again after each configuration change.
		getWindow().setBackgroundDrawableResource(R.drawable.background);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clearing the adapter makes runnables posted after destruction skip it.
		mAdapter = null;
	}

	/**
	 * Refreshes the list after an add or remove and closes the progress dialog.
	 */
	private final Runnable	mUpdateAdapter		= new Runnable()
												{
													public void run()
													{
														if (mAdapter != null)
														{
															mAdapter.onChanged();
														}
														dismissProgressDialog();
													}
												};

	/**
	 * Rebuilds the list from the loaded catalog; it does not touch the dialog.
	 */
	private final Runnable	mSetContentToAdapter	= new Runnable()
													{
														public void run()
														{
															if (mAdapter != null)
															{
																mAdapter.seContent(gCatalogCache);
															}
														}
													};

	/**
	 * A tap on a group expands or collapses it in place; a tap on a feed adds or removes it
	 * depending on IsFavorite.
	 */
	AdapterView.OnItemClickListener		myOnClickListener	= new AdapterView.OnItemClickListener()
												{
													public void onItemClick(AdapterView<?> parent, View view, int position, long id)
													{
														Object item = mAdapter.getItem(position);
														if (item != null && item instanceof ContentWrapper)
														{
															ContentWrapper cItem = (ContentWrapper) item;
															switch (cItem.Type)
															{
																case Group:
																	if (cItem.Expanded)
																	{
																		// Collapsing removes the deeper-level rows that
																		// follow the group.
																		mAdapter.removeContentAtPosition(position + 1,
																				cItem.Level + 1);
																		cItem.Expanded = false;
																	}
																	else
																	{
																		String content = "";
																		// Groups are looked up in the catalog first, then in
																		// the account's cache, which holds My Feeds and its
																		// subgroups.
																		Bookmark group = gCatalogCache.getBookmarkById(cItem.Id);
																		if (group == null)
																		{
																			group = GroupDataCache.getInstance().getBookmarkById(
																					cItem.Id);
																		}
																		if (group != null)
																		{
																			content = group.getContent();
																		}
																		// A group with no content or no bookmark is left
																		// collapsed.
																		if (!content.equals(""))
																		{
																			mAdapter.insertContentAtPosition(content, position + 1,
																					cItem.Level + 1, cItem);
																			cItem.Expanded = true;
																		}
																	}
																	break;
																case Feed:
																	if (cItem.IsFavorite)
																	{
																		RemoveFeed(cItem);
																	}
																	else
																	{
																		AddFeed(cItem);
																	}
																	break;
															}
														}
													}
												};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.browse_options_menu, menu);
		MenuItem item = menu.findItem(R.id.add_feed);
		if (item != null)
		{
			Bookmark myFeeds = GroupDataCache.getInstance().getMyFeedsBookmark();
			// Add feed shows only when the configuration enables My Feeds and the account has a My
			// Feeds bookmark.
			item.setVisible(com.handmark.mpp.data.Configuration.isMyFeedsEnabled() && myFeeds != null);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.collapse_all:
				mAdapter.onCollapse();
				break;
			case R.id.add_feed:
				Intent intent = new Intent(this, AddFeedActivity.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu selections are not handled here.
		return false;
	}

	/**
	 * Keeps one dialog and changes only its title and message; 1 picks the remove texts and any
	 * other value the add texts.
	 */
	public ProgressDialog showProgressDialog(int addOrRemove)
	{
		int titleId = R.string.add_feed_title;
		int progressId = R.string.add_feed_progress;
		if (addOrRemove == 1)
		{
			titleId = R.string.remove_feed_title;
			progressId = R.string.remove_feed_progress;
		}
		if (mProgressDialog == null)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);

			mProgressDialog = dialog;
		}

		mProgressDialog.setTitle(titleId);
		mProgressDialog.setMessage(getResources().getString(progressId));

		mProgressDialog.show();

		return mProgressDialog;
	}

	private void dismissProgressDialog()
	{
		// dismiss can throw IllegalArgumentException when the dialog's window is no longer
		// attached; that case is ignored.
		try
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException iae)
		{
		}
	}

}
