/*
 * Shows one page of a photo viewer as a list whose first two header rows are the zoomable photo
 * and an info block, followed by the photo's comments and a footer sized to the activity's comment
 * bar. The host activity pushes the image, the thumbnail and download progress in through
 * displayImage, setThumb and setProgress, matched against this page's index. loadPhotoInfo fetches
 * tags, recent comments, likes and owner data in one remote script call, then fills the shared
 * Photo object and the comment list that the adapter reads. Scrolling the list drives the photo
 * parallax, the gradient overlay, the comment bar offset and the visibility of the activity's
 * title, info bar and bottom panel. Comment lists are kept in a static pool shared by all pages,
 * so onCreateView must work on either a new list or a pooled one that already carries its headers.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.WallDeleteComment;
import com.syvitix.android.api.WallGetComments;
import com.syvitix.android.api.WallRestoreComment;
import com.syvitix.android.ui.CircularProgressBar;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.PhotoCommentsListView;
import com.syvitix.android.ui.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoViewerFragment extends Fragment{
	/**
	 * Set through setPhoto and read everywhere; counts, tags, comments and the loaded flag are
	 * written back into it, so other holders of the same Photo see the updates.
	 */
	private Photo photo;
	/**
	 * contentView is the photo header row, photoInfo the info header row, and bottomPadding the
	 * footer whose height follows the activity's comment bar.
	 */
	private View contentView, photoInfo, bottomPadding;
	private PhotoCommentsListView listView;
	/**
	 * Time of the last successful load in milliseconds; 0 means never loaded and selects the "not
	 * updated" label in the pull-to-refresh header.
	 */
	private long lastUpdated=0;
	/**
	 * The info request in flight, if any; a new loadPhotoInfo cancels it, and both success and
	 * fail clear it.
	 */
	private APIRequest infoRequest;
	/**
	 * The adapter, the avatar loader and the option menu all index into this list; setPhoto and
	 * loadPhotoInfo point it at photo.comments, so both refer to the same list object.
	 */
	private ArrayList<NewsComment> comments=new ArrayList<NewsComment>();
	/**
	 * Page position inside the activity; scroll handling runs only when it equals the activity's
	 * curPhoto, and displayImage drops bitmaps sent for another index.
	 */
	private int index;
	private PhotoCommentsAdapter adapter;
	private ListImageLoaderWrapper imgLoader;
	/**
	 * Set while a comment request runs, so a second load-more or refresh is ignored until success
	 * or fail clears it.
	 */
	private boolean loadingComments;
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * Holds a bitmap that arrived while the fragment had no activity or no views; onCreateView
	 * applies it and clears it.
	 */
	private Bitmap bitmapToSet=null;
	/**
	 * Static, so it is shared by every instance: onCreateView takes the first list from it and
	 * onDestroy returns the list, letting a new page reuse the view tree of a destroyed one.
	 */
	private static ArrayList<View> reusableViews=new ArrayList<View>();
	/**
	 * True once displayImage has accepted a bitmap; onCreateView and the delayed clear in onPause
	 * reset it, and isImageLoaded reports it.
	 */
	private boolean imageSet=false;
	/**
	 * Written in loadPhotoInfo together with photo.tags and the activity's currentPhotoTags, all
	 * pointing at the same array.
	 */
	private PhotoTag[] currentPhotoTags;

	/**
	 * index must match the activity's page number, since both the scroll handler and displayImage
	 * compare against it.
	 */
	public PhotoViewerFragment(int _index){
		super();
		index=_index;

	}

	/**
	 * The platform recreates fragments through a public no-argument constructor; an instance made
	 * this way keeps index at 0.
	 */
	public PhotoViewerFragment(){

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the page on a new or pooled list, wires every listener, then fills the header from
	 * cached photo data or starts loadPhotoInfo; the list itself is the returned view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The image view is either newly inflated or pooled, so the image counts as not set until
		// displayImage runs again.
		imageSet=false;
		final PhotoCommentsListView list;
		final View cview;
		final View gradientForScroll;
		boolean reused=false;
		// A pooled list already has both headers and the footer attached, which is why the rest of
		// this method branches on reused.
		if(reusableViews.size()==0){
			list=new PhotoCommentsListView(getActivity(), false);
		}else{
			list=(PhotoCommentsListView)reusableViews.remove(0);
			reused=true;
		}
		if(reused)
			cview=list.findViewById(R.id.photoviewer);
		else
			cview=inflater.inflate(R.layout.photo_viewer, null);
		// The photo header is sized to the full display in pixels, so the photo fills the first
		// screen and comments start below it; on a 1080x1920 display the row is 1080x1920.
		Rect rect = new Rect();
		rect.right = getResources().getDisplayMetrics().widthPixels;
		rect.bottom = getResources().getDisplayMetrics().heightPixels;
		Log.i("vk", "rect "+rect);
		cview.setLayoutParams(new AbsListView.LayoutParams(rect.width(),
				rect.height()));

		// Headers and footer are attached only to new lists; pooled lists find them again by the
		// fixed IDs assigned here.
		if(!reused){
			bottomPadding = new View(getActivity());
			bottomPadding.setBackgroundColor(0xffeaeaea);
			bottomPadding.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 2));
			bottomPadding.setId(0x49BED8);

			photoInfo = inflater.inflate(R.layout.photo_info,null);
			photoInfo.setId(0x49BEDA);

			list.addHeaderView(cview, null, false);
			list.addHeaderView(photoInfo, null, false);
			list.addFooterView(bottomPadding, null, false);

			list.setBackgroundColor(0xffffffff);
			list.setDividerHeight(0);
			list.setVerticalFadingEdgeEnabled(false);
			list.setVerticalScrollBarEnabled(false);
			// Starting offset for the list; layoutListener later sets it to the comment bar's
			// height on each layout of the bar.
			list.setOffset(100);
		}else{
			bottomPadding=list.findViewById(0x49BED8);
			photoInfo=list.findViewById(0x49BEDA);
		}
		// The footer matches the comment bar's height so the last comment can scroll clear of the
		// bar that overlays the bottom of the list.
		bottomPadding.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, ((PhotoViewerActivity) getActivity()).commentBar
						.getHeight()));

		((ZoomableImageView) cview.findViewById(R.id.photo_imgview))
				.setTagsVisible(((PhotoViewerActivity)getActivity()).controlsVisible);
		((ZoomableImageView) cview.findViewById(R.id.photo_imgview))
				.setOverscrollEnabled(false);



		// A new adapter is needed every time because onDestroy detaches the adapter before the
		// list goes back to the pool.
		list.setAdapter(adapter=new PhotoCommentsAdapter());
		listView = list;

		contentView = cview;
		View rt;
		// The header's own title view is removed once per inflated header; the title used
		// elsewhere is the activity's view with the same ID.
		if(!reused){
			rt = cview.findViewById(R.id.photo_title);
			((ViewGroup) rt.getParent()).removeView(rt);
		}

		// A pooled header already contains the gradient view, found by the ID set below; a new
		// header gets a new view.
		final View gradient;
		if(reused){
			gradient=cview.findViewById(0x49BED9);
		}else{
			gradient = new View(getActivity());
		}
		if(!reused){
			gradient.setBackgroundResource(R.drawable.transparent_black_gradient);
			gradient.setId(0x49BED9);
			((FrameLayout) cview.findViewById(R.id.photoviewer_inner))
					.addView(
							gradient,
							((FrameLayout) cview
									.findViewById(R.id.photoviewer_inner))
									.getChildCount() - 2);
			// The gradient starts transparent and only becomes visible as the scroll handler
			// raises its alpha.
			gradient.setAlpha(0);
		}
		// The wrapper loads commenter avatars for the list; scroll events reach scrollListener
		// through it, and onScrolled below also calls the same listener by hand.
		imgLoader=new ListImageLoaderWrapper(new CommentPhotosAdapter(), list, null);
		gradientForScroll=gradient;
		imgLoader.setOnScrollListener(scrollListener=new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			// Last state applied to the info bar and bottom panel, so they are switched only when
			// top crosses zero. Pages other than the activity's current one return early from
			// onScroll.
			boolean panelVisible=true;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// If it is first item (photo)
				if(index!=((PhotoViewerActivity)getActivity()).curPhoto)
					return;
				if (firstVisibleItem == 0) {
					ZoomableImageView iv = (ZoomableImageView) contentView
							.findViewById(R.id.photo_imgview);
					// top is how far the photo header has scrolled up, less the pull-to-refresh
					// offset; a header at -300 with no pull gives 300. The comment bar slides in
					// as top grows: with a 120 px bar and top 50 it sits 70 px down, and from top
					// 120 it is fully shown.
					int top = -view.getChildAt(0).getTop()-(int)listView.getRefreshOffset();
					// Once the list has moved, vertical panning of the image is locked so it does
					// not compete with the list scroll.
					iv.lockVerticalMovement=top>0;
					((PhotoViewerActivity)getActivity()).commentBar.setTranslationY(Math.max(0, ((PhotoViewerActivity)getActivity()).commentBar.getHeight()-top));
					// The image moves at half the scroll speed, giving a parallax effect.
					iv.translateY(top / 2);
					// Alpha reaches 0.6 when top equals the image height; top 400 on a 1600 px
					// image gives 0.15.
					gradientForScroll.setAlpha((float) top / iv.getHeight() * .6f);

					View v;
					// While controls are hidden, a visible title fades out over 350 ms and is set
					// to GONE when the fade ends.
					if (!((PhotoViewerActivity) getActivity()).controlsVisible) {
						if ((v = getActivity().findViewById(R.id.photo_title))
								.getVisibility() == View.VISIBLE) {
							v.setVisibility(View.VISIBLE);
							AlphaAnimation aa = new AlphaAnimation(1, 0);
							aa.setDuration(350);
							v.startAnimation(aa);
							v.postDelayed(new Runnable() {
								@Override
								public void run() {
									getActivity().findViewById(R.id.photo_title)
											.setVisibility(View.GONE);

								}
							}, 350);
						}
					}
					// Acts only when top crosses zero relative to panelVisible, controls are shown
					// and the header has a bottom panel: at rest the info bar is shown and the
					// panel hidden, once scrolled the reverse.
					if (top == 0 != panelVisible && ((PhotoViewerActivity)getActivity()).controlsVisible && contentView.findViewById(R.id.photo_bottom_panel)!=null) {
						((PhotoViewerActivity)getActivity()).infobar.setVisibility(top == 0 ? View.VISIBLE : View.GONE);
						contentView.findViewById(R.id.photo_bottom_panel).setVisibility(
								(top == 0) ? View.INVISIBLE : View.VISIBLE);
						panelVisible = top == 0;
					}
					// Scrolling more than a quarter of the list height reveals hidden controls; on
					// a 1600 px list that is past 400 px.
					if (top > listView.getHeight() / 4 && !((PhotoViewerActivity)getActivity()).controlsVisible) {
						toggleControls();
					}
					// Any scroll away from the top hides the activity's info bar.
					if (top != 0 && ((PhotoViewerActivity)getActivity()).infobar!=null && ((PhotoViewerActivity)getActivity()).infobar.getVisibility() == View.VISIBLE)
						((PhotoViewerActivity)getActivity()).infobar.setVisibility(View.GONE);
				}
				// With the photo row scrolled off, the title fades back in over 100 ms if it was
				// gone and the info bar stays hidden.
				if (firstVisibleItem > 0) {
					final View v;
					if ((v = getActivity().findViewById(R.id.photo_title))
							.getVisibility() == View.GONE) {
						v.setVisibility(View.VISIBLE);
						AlphaAnimation aa = new AlphaAnimation(0, 1);
						aa.setDuration(100);
						v.startAnimation(aa);
					}
					if (((PhotoViewerActivity)getActivity()).infobar!=null && ((PhotoViewerActivity)getActivity()).infobar.getVisibility() == View.VISIBLE)
						((PhotoViewerActivity)getActivity()).infobar.setVisibility(View.GONE);
				}
			}
		});
		

		// Progress stays visible and the image hidden until displayImage or a stored bitmap
		// replaces them.
		cview.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
		cview.findViewById(R.id.photo_imgview).setVisibility(View.INVISIBLE);


		((PhotoViewerActivity) getActivity()).commentBar
				.addOnLayoutChangeListener(layoutListener);

		// This loads older comments rather than refreshing, and shows the spinner on the row until
		// the request ends.
		photoInfo.findViewById(R.id.photo_info_load_comments).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((LoadMoreCommentsView) listView
								.findViewById(R.id.photo_info_load_comments))
								.showProgress(true);
						loadComments(false);
					}
				});

		// During a pull the scroll handler is replayed so the parallax and comment bar follow the
		// pull offset; a completed pull reloads the newest comments.
		list.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onScrolled(float offset) {
				scrollListener.onScroll(listView, listView.getFirstVisiblePosition(), listView.getLastVisiblePosition()-listView.getFirstVisiblePosition(), listView.getCount());
			}

			@Override
			public void onRefresh() {
				loadComments(true);
			}

			@Override
			public String getLastUpdatedTime() {
				// lastUpdated is stored in milliseconds and converted to seconds before formatting
				// the relative time.
				return lastUpdated > 0 ? getResources().getString(
						R.string.updated)
						+ " "
						+ Global.langDateRelativeNoDiff(
								(int) (lastUpdated / 1000), getResources())
						: getResources().getString(R.string.not_updated);
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> aview, final View view, int pos, long id) {
				// Positions count the two headers first, so subtracting the header count gives a
				// comment index; with two headers, position 2 is comment 0, and header taps give a
				// negative value and are ignored.
				final int i = pos - listView.getHeaderViewsCount();
				if (i < 0)
					return;
				showCommentOptions(i);
			}
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(final AdapterView<?> aview, final View view, int pos, long id) {
				// Same menu as a tap; returning true consumes the long press so no tap follows.
				final int i = pos - listView.getHeaderViewsCount();
				if (i < 0)
					return false;
				showCommentOptions(i);
				return true;
			}
		});


		photoInfo.findViewById(R.id.photo_info_likes_wrap).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the list of users who liked this photo, keyed by owner ID and
						// photo ID.
						Intent intent = new Intent(getActivity(),
								UserListActivity.class);
						intent.putExtra("type", 0);
						intent.putExtra("ltype", 1);
						intent.putExtra("oid", photo.ownerID);
						intent.putExtra("item_id", photo.id);
						intent.putExtra("title",
								getResources().getString(R.string.liked));
						startActivity(intent);
					}
				});
		photoInfo.findViewById(R.id.photo_info_added_by).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								WallActivity.class);
						intent.putExtra("wall_id", photo.ownerID);
						startActivity(intent);
					}
				});

		photoInfo.findViewById(R.id.photo_info_geo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The geo URI both centres on the photo's coordinates and searches for
						// them.
						double lat = photo.lat, lng = photo.lon;
						Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri
								.parse("geo:" + lat + "," + lng + "?z=1&q="
										+ (lat) + "," + (lng)));
						startActivity(i);
					}
				});

		// The dark progress drawable is set once per inflated info header, since pooled headers
		// keep it.
		if(!reused)
			((ProgressBar) photoInfo.findViewById(R.id.loadmore_progress))
					.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.progress_dark));

		// Only layouts with a tags button get these three button handlers.
		if (contentView.findViewById(R.id.photo_tags) != null) {
			contentView.findViewById(R.id.photo_tags).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((PhotoViewerActivity)getActivity()).showTags();
						}
					});
			contentView.findViewById(R.id.photo_comments).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Toggles between two positions: scrolled more than a third of the
							// list height goes back to the photo, otherwise the photo row moves
							// half a screen up to show comments; with a 1200 px list, 500 px
							// scrolled returns to the top.
							int scrollTop = -listView.getChildAt(0).getTop();
							if (scrollTop > listView.getHeight() / 3)
								listView.smoothScrollToPositionFromTop(0, 0);
							else
								listView.smoothScrollToPositionFromTop(
										0,
										-listView.getHeight()
												/ 2);
						}
					});
			contentView.findViewById(R.id.photo_likes).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							((PhotoViewerActivity)getActivity()).likeCurrent();

						}
					});
		}

		((CircularProgressBar) contentView.findViewById(R.id.photo_progress))
				.setProgress(0);
		// Applies a bitmap that arrived while no activity or view was present.
		if(bitmapToSet!=null){
			((ImageView) contentView.findViewById(R.id.photo_imgview))
			.setImageBitmap(bitmapToSet);
			contentView.findViewById(R.id.photo_imgview).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.photo_progress).setVisibility(View.GONE);
			bitmapToSet=null;
		}

		// Info loads once per Photo; infoLoaded is set only after a successful parse.
		if (photo != null && !photo.infoLoaded)
			loadPhotoInfo();

		updateInfoPanel();
		
		// For a photo already loaded, the header and comment list are filled from the cached Photo
		// without a request.
		if (photo!=null && photo.infoLoaded) {
			comments = photo.comments;
			updateList();
			((TextView) photoInfo.findViewById(R.id.photo_info_added_by))
					.setText(Html.fromHtml(getResources().getString(
							R.string.video_author)
							+ " <font color='#4d6a8b'>"
							+ photo.ownerName
							+ "</font>"));
			((TextView) photoInfo.findViewById(R.id.photo_info_date))
					.setText(getResources().getString(R.string.added_date,
							Global.langDate(getResources(),
									photo.date)));
			((LoadMoreCommentsView) photoInfo
					.findViewById(R.id.photo_info_load_comments))
					.showProgress(false);
			((LoadMoreCommentsView) photoInfo
					.findViewById(R.id.photo_info_load_comments))
					.setNumComments(photo.nComments - photo.comments.size());
			// The load-more row shows only when the server count exceeds what is held; 23 comments
			// with 5 loaded shows it with 18.
			photoInfo.findViewById(R.id.photo_info_load_comments)
					.setVisibility(
							photo.nComments - photo.comments.size() > 0 ? View.VISIBLE
									: View.GONE);

			// Latitude or longitude at or below -9000 is treated as having no location, and the
			// geo row is hidden.
			boolean hasGeo = photo.lat > -9000 && photo.lon > -9000;
			photoInfo.findViewById(R.id.photo_info_geo)
					.setVisibility(hasGeo ? View.VISIBLE : View.GONE);
			if (hasGeo) {
				((TextView) photoInfo.findViewById(R.id.photo_info_geo))
						.setText(photo.placeAddress);
			}
			((PhotoViewerActivity)getActivity()).currentPhotoTags = photo.tags;
		}

		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps on the photo toggle controls only while the list is within a
						// quarter of its height from the top.
						int scrollTop = getScrollTop();
						if (scrollTop <= listView.getHeight() / 4)
							toggleControls();
					}
				});
		updateInfoPanelVisibility(true);
		contentView.findViewById(R.id.photo_controls).setVisibility(
				((PhotoViewerActivity)getActivity()).controlsVisible ? View.VISIBLE : View.GONE);
		if(contentView.findViewById(R.id.photo_bottom_panel)!=null)
			contentView.findViewById(R.id.photo_bottom_panel).setVisibility(View.INVISIBLE);
		// The list is the fragment's root view; the photo is only its first header row.
		return listView;
	}

	/**
	 * Shows the preview bitmap and hides progress; it does nothing before the view exists or when
	 * the layout has no preview view.
	 */
	public void setThumb(Bitmap thumb){
		if(contentView!=null && contentView.findViewById(R.id.photo_preview_imgview)!=null){
			((ImageView) contentView.findViewById(R.id.photo_preview_imgview)).setImageBitmap(thumb);
			contentView.findViewById(R.id.photo_progress).setVisibility(View.GONE);
		}
	}

	/**
	 * Menu layout: 0 opens the author's wall, 1 copies the text, 2 deletes when allowed, then one
	 * entry per link; with delete allowed and two links there are five items and link j sits at 3
	 * + j.
	 */
	private void showCommentOptions(final int i){
		final NewsComment comm = comments.get(i);
		
		// Admin rights come from an is_admin extra on the activity's intent or from the viewer
		// owning the photo.
		boolean canAdmin=getActivity().getIntent().hasExtra("is_admin")
				|| photo.ownerID == Global.uid;
		String[] items = new String[2+comm.links.size()+(canAdmin || comm.uid == Global.uid ? 1 : 0)];
		items[0]=getResources().getString(R.string.wall);
		items[1]=getResources().getString(R.string.copy_text);
		if(canAdmin || comm.uid == Global.uid)
			items[2]=getResources().getString(R.string.delete);
		for(int j=0;j<comm.links.size();j++)
			items[2 + j + (canAdmin || comm.uid == Global.uid ? 1 : 0)] = comm.linkTitles.elementAt(j);
		
		
		new AlertDialog.Builder(getActivity()).setItems(items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							Intent intent=new Intent(getActivity(), WallActivity.class);
							intent.putExtra("wall_id", comm.uid);
							startActivity(intent);
						}else if(which==1){
							ClipboardManager clipboard = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(comm.text);
							Toast.makeText(getActivity(), R.string.text_copied, Toast.LENGTH_SHORT).show();
						}else if(which==2 && (canAdmin || comm.uid == Global.uid)){
							deleteComment(comm.cid);
						}else{
							// Converts the menu position back to a link index; with delete shown,
							// item 4 becomes link 1.
							which-=canAdmin || comm.uid == Global.uid ? 3 : 2;
							final Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(comm.links.elementAt(which)));
							startActivity(intent);
						}
					}
				}).show();
	}
	

	/**
	 * Flips the activity's controlsVisible flag, fading the controls, info bar and title out over
	 * 350 ms or in over 100 ms.
	 */
	private void toggleControls(){
		AlphaAnimation aa;
		if (((PhotoViewerActivity)getActivity()).controlsVisible) {
			aa = new AlphaAnimation(1, 0);
			aa.setDuration(350);
			final View controlsView = contentView
					.findViewById(R.id.photo_controls);
			controlsView.startAnimation(aa);
			if (((PhotoViewerActivity)getActivity()).infobar!=null && ((PhotoViewerActivity)getActivity()).infobar.getVisibility() == View.VISIBLE)
				((PhotoViewerActivity)getActivity()).infobar.startAnimation(aa);
			((PhotoViewerActivity)getActivity()).findViewById(R.id.photo_title)
					.startAnimation(aa);
			// The hide is posted so views become GONE after the fade; it is kept in postedAnim so
			// showing again within 350 ms can cancel it.
			controlsView.postDelayed(postedAnim = (new Runnable() {
				public void run() {
					controlsView.setVisibility(View.GONE);
					if(((PhotoViewerActivity)getActivity()).infobar!=null)
						((PhotoViewerActivity)getActivity()).infobar.setVisibility(View.GONE);
					((PhotoViewerActivity)getActivity()).findViewById(R.id.photo_title).setVisibility(View.GONE);
					postedAnim = null;
				}
			}), 350);
		} else {
			aa = new AlphaAnimation(0, 1);
			aa.setDuration(100);
			updateInfoPanelVisibility();
			final View controlsView = contentView
					.findViewById(R.id.photo_controls);
			controlsView.setVisibility(View.VISIBLE);
			controlsView.startAnimation(aa);
			// The info bar fades in only at the top, the one place it is shown.
			if (getScrollTop() == 0 && ((PhotoViewerActivity)getActivity()).infobar!=null)
				((PhotoViewerActivity)getActivity()).infobar.startAnimation(aa);
			((PhotoViewerActivity)getActivity()).findViewById(R.id.photo_title)
					.setVisibility(View.VISIBLE);
			((PhotoViewerActivity)getActivity()).findViewById(R.id.photo_title)
					.startAnimation(aa);
			// Without this, a pending hide would set the just-shown controls to GONE.
			if (postedAnim != null)
				controlsView.removeCallbacks(postedAnim);
		}

		((PhotoViewerActivity)getActivity()).controlsVisible = !((PhotoViewerActivity)getActivity()).controlsVisible;
		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview))
				.setTagsVisible(((PhotoViewerActivity)getActivity()).controlsVisible);
		// The flag is flipped after both branches, since they read its old value.
		updateInfoPanelVisibility(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * Appends to the shared list and scrolls to the end once the change has been laid out.
	 */
	public void addComment(NewsComment c){
		comments.add(c);
		updateList();
		listView.post(new Runnable() {
			@Override
			public void run() {
				// A position beyond any row count sends the scroll to the list's end.
				listView.smoothScrollToPosition(999999);
			}
		});
	}
	
	/**
	 * Returns the page to its starting state: list at the top, parallax and zoom undone, controls
	 * shown or hidden to match the activity's flag.
	 */
	public void resetScroll(){
		listView.setSelectionFromTop(0, 0);
		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview)).translateY(0);
		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview)).zoomOut();
		if(((PhotoViewerActivity)getActivity()).controlsVisible && contentView.findViewById(R.id.photo_controls).getVisibility()!=View.VISIBLE)
			contentView.findViewById(R.id.photo_controls).setVisibility(View.VISIBLE);
		if(!((PhotoViewerActivity)getActivity()).controlsVisible)
			contentView.findViewById(R.id.photo_controls).setVisibility(View.INVISIBLE);
		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview)).setTagsVisible(((PhotoViewerActivity)getActivity()).controlsVisible);
	}
	
	/**
	 * The list goes back to the static pool for the next page, unless the activity is finishing
	 * or changing configuration; then the pool is emptied. Detaching the adapter and the
	 * layout listener stops the pooled list and the activity's comment bar from calling into this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the bitmap from the image view before the list can go to the pool; any error here
		// is swallowed so teardown continues.
		try{
			((ImageView) contentView.findViewById(R.id.photo_imgview)).setImageBitmap(null);
		}catch(Exception x){}
		((PhotoViewerActivity) getActivity()).commentBar
		.removeOnLayoutChangeListener(layoutListener);
		contentView=null;
		if(getActivity().isFinishing() || getActivity().isChangingConfigurations())
			reusableViews.clear();
		else
			reusableViews.add(listView);
		listView.setAdapter(null);
			
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// Resizes the photo header to the new display size, as onCreateView does at creation.
		contentView.setLayoutParams(new AbsListView.LayoutParams(dm.widthPixels, dm.heightPixels));
	}

	/**
	 * Does nothing before an adapter exists; the notify runs on the UI thread because request
	 * callbacks and setPhoto may call this from elsewhere.
	 */
	private void updateList() {
		if(adapter==null)
			return;
		if(getActivity()!=null)
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		else
			adapter.notifyDataSetChanged();
	}

	/**
	 * Returns early when the list has no rows or controls are hidden; otherwise shows the info bar
	 * only at the top and the bottom panel only when scrolled.
	 */
	public void updateInfoPanelVisibility(){
		if(listView==null || listView.getChildAt(0)==null || !((PhotoViewerActivity)getActivity()).controlsVisible)
			return;
		int top=-listView.getChildAt(0).getTop();
		// Any nonzero value means scrolled away; 9000 stands for the photo row being entirely off
		// screen.
		if(listView.getFirstVisiblePosition()!=0)
			top=9000;
		boolean controlsVisible=((PhotoViewerActivity)getActivity()).controlsVisible; 
		if(((PhotoViewerActivity)getActivity()).infobar!=null)
			((PhotoViewerActivity)getActivity()).infobar.setVisibility(top==0 ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.photo_bottom_panel).setVisibility(top==0 ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * When updateActivity is false the activity's info bar is left alone; the bottom panel and tag
	 * visibility are always set, and layouts without a bottom panel return early.
	 */
	public void updateInfoPanelVisibility(boolean updateActivity){
		if(listView==null || listView.getChildAt(0)==null || !((PhotoViewerActivity)getActivity()).controlsVisible || contentView.findViewById(R.id.photo_bottom_panel)==null)
			return;
		int top=-listView.getChildAt(0).getTop();
		if(listView.getFirstVisiblePosition()!=0)
			top=9000;
		boolean controlsVisible=((PhotoViewerActivity)getActivity()).controlsVisible; 
		if(updateActivity && ((PhotoViewerActivity)getActivity()).infobar!=null)
			((PhotoViewerActivity)getActivity()).infobar.setVisibility(controlsVisible && top==0 ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.photo_bottom_panel).setVisibility((!controlsVisible || top==0) ? View.INVISIBLE : View.VISIBLE);
		((ZoomableImageView) contentView.findViewById(R.id.photo_imgview))
		.setTagsVisible(controlsVisible);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the panel's space in the layout.
	 */
	public void setInfoPanelVisibility(boolean v){
		if(contentView.findViewById(R.id.photo_bottom_panel)!=null)
			contentView.findViewById(R.id.photo_bottom_panel).setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Returns 0 when the list has no rows, 9000 when the photo row is off screen, otherwise the
	 * pixels scrolled past the photo row's top.
	 */
	public int getScrollTop(){
		if(listView==null || listView.getChildAt(0)==null)
			return 0;
		int top=-listView.getChildAt(0).getTop();
		if(listView.getFirstVisiblePosition()!=0)
			top=9000;
		return top;
	}

	/**
	 * A null photo is ignored; otherwise the fragment shares the photo's comment list, or a new
	 * empty one when it has none.
	 */
	public void setPhoto(Photo p) {
		if(p!=null){
			photo = p;
			if(photo.comments!=null)
				comments=photo.comments;
			else
				comments=new ArrayList<NewsComment>();
			updateList();
		}
	}
	
	/**
	 * On success the comment stays in the list marked deleted, so its row becomes a placeholder
	 * with a restore button, and the photo's count drops by one; failure changes nothing.
	 */
	private void deleteComment(final int cid){
		new WallDeleteComment(photo.ownerID, photo.id, cid, 1).setCallback(new WallDeleteComment.Callback() {
			@Override
			public void success() {
				for(NewsComment c:comments){
					if(c.cid==cid){
						c.isDeleted=true;
						photo.nComments--;
						break;
					}
				}
				updateList();
				updateInfoPanel();
			}
			@Override
			public void fail(int ecode, String emsg) {
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}
	/**
	 * Reverses deleteComment: clears the deleted mark and adds one to the count for the first
	 * comment with this ID.
	 */
	private void restoreComment(final int cid){
		new WallRestoreComment(photo.ownerID, photo.id, cid, 1).setCallback(new WallRestoreComment.Callback() {
			@Override
			public void success() {
				for(NewsComment c:comments){
					if(c.cid==cid){
						photo.nComments++;
						c.isDeleted=false;
						break;
					}
				}
				updateList();
				updateInfoPanel();
			}
			@Override
			public void fail(int ecode, String emsg) {
			}
		}).wrapProgress(getActivity()).exec(getActivity());
	}

	/**
	 * A refresh requests the 5 newest comments from offset 0 and replaces the list; load-more
	 * requests up to 100 older ones starting after those held, so 130 comments with 5 loaded asks
	 * for 100 from offset 5.
	 */
	private void loadComments(boolean refresh) {
		// With no photo there is nothing to load, but the pull-to-refresh state must still be
		// ended.
		if (photo == null) {
			listView.refreshDone();
			return;
		}
		if (loadingComments)
			return;
		int count = 10, offset = refresh ? 0 : comments.size();
		if (!refresh) {
			count = Math.min(100, photo.nComments - offset);
			int correction = photo.nComments - offset - count;
		}
		loadingComments = true;
		new WallGetComments(photo.ownerID, photo.id, offset, refresh ? 5 : count,
				1).setCallback(new WallGetComments.Callback() {
			@Override
			public void success(int total, Vector<NewsComment> new_comments) {
				loadingComments = false;
				lastUpdated = System.currentTimeMillis();
				// The first comment row and its top are recorded so the view can be put back after
				// older comments are inserted above it.
				int firstVis = listView.getFirstVisiblePosition(), firstTop = -1;
				if (firstVis == 0) {
					if (listView
							.getChildCount() > 2) {
						firstVis++;
						firstTop =
								(listView.getChildAt(2)
										.getTop());
					}
				} else if (listView
								.getChildCount() > 1)
					firstTop = listView
							.getChildAt(1).getTop();
				listView.refreshDone();
				if (refresh)
					comments.clear();
				// Older comments go in front of the current ones; on refresh the list was just
				// emptied.
				comments.addAll(0, new_comments);
				LoadMoreCommentsView loadMoreView=(LoadMoreCommentsView) listView
						.findViewById(R.id.photo_info_load_comments);
				// The load-more row shows the remaining count, or hides when the server total is
				// covered.
				if (total > comments.size()) {
					loadMoreView
							.setVisibility(View.VISIBLE);
					loadMoreView.showProgress(false);
					loadMoreView.setNumComments(total
							- comments.size());
				} else
					loadMoreView
							.setVisibility(View.GONE);
				// The server total replaces the stored count, so the counters match the server.
				photo.nComments = total;

				updateList();
				
				// The saved row is restored after shifting by the number of inserted comments;
				// with first visible row 3 and 10 new comments, row 14 goes back to the saved top.
				if (comments.size() > 5) {
					listView.setSelectionFromTop(firstVis
							+ 1
							+ new_comments.size(),
							firstTop);
				}
			}
			
			@Override
			public void fail(int ecode, String emsg) {
				loadingComments = false;
				listView.refreshDone();
			}
		}).exec(getActivity());
	}

	/**
	 * Builds one server-side script for the execute method that reads tags, the 5 newest comments,
	 * photo details with likes, the owner's name and picture, and the commenters' profiles, so the
	 * info needs one round trip.
	 */
	void loadPhotoInfo() {
		if(infoRequest!=null)
			infoRequest.cancel();
		// An owner ID of 0 is replaced by the viewer's own ID before it goes into the script.
		if(photo.ownerID == 0)
			photo.ownerID = Global.uid;
		String execCode = "var t=API.photos.getTags({owner_id: "
				+ photo.ownerID
				+ ", pid: "
				+ photo.id
				+ "});"
				+ "var c=API.photos.getComments({owner_id: "
				+ photo.ownerID
				+ ", pid: "
				+ photo.id
				+ ", count: 5, sort: \"desc\"});"
				+ "var l=API.photos.getById({photos: \""
				+photo.ownerID
				+"_"
				+photo.id
				+"\", extended: 1});"
				+ "var oi; var on; var op; var oid="
				+ photo.ownerID
				+ "; if(oid>0){ oi=API.users.get({uids:oid,fields:\"photo_rec,photo_medium_rec\"});"
				+ "on=oi[0].first_name+\" \"+oi[0].last_name; op=oi[0]."
				+ (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec")
				+ ";}" + "else{ oi=API.groups.getById({gid:-oid,extended:1}); on=oi[0].name; op=oi[0]."
				+ (Global.displayDensity > 1 ? "photo_medium" : "photo") + ";}"
				+ "return {t: t, c: c, l:l[0].likes, d:l[0].text, date: l[0].created, on: on, op: op, cu: API.getProfiles({uids:c@.from_id,fields:\""
				+ (Global.displayDensity > 1 ? "photo_medium_rec" : "photo_rec") + "\"})};";
		// Raw coordinates show at once; a background thread then reverse-geocodes one address and
		// replaces the text on the UI thread, and any failure leaves the coordinates.
		boolean hasGeo = photo.lat > -9000 && photo.lon > -9000;
		photoInfo.findViewById(R.id.photo_info_geo).setVisibility(
				hasGeo ? View.VISIBLE : View.GONE);
		if (hasGeo) {
			((TextView) photoInfo.findViewById(R.id.photo_info_geo))
					.setText(photo.lat + "," + photo.lon);
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Geocoder geocoder = new Geocoder(getActivity(),
								Locale.getDefault());
						Address addr = geocoder.getFromLocation(photo.lat,
								photo.lon, 1).get(0);
						String address = "";
						// Address lines are joined from last to first, skipping the postal code
						// and country; lines street, city, country give "city, street".
						for (int i = addr.getMaxAddressLineIndex(); i >= 0; i--) {
							String l = addr.getAddressLine(i);

							if (l.equals(addr.getPostalCode())
									|| l.equals(addr.getCountryName()))
								continue;

							address += l + (i == 0 ? "" : ", ");
						}
						photo.placeAddress = address;
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) photoInfo
										.findViewById(R.id.photo_info_geo))
										.setText(photo.placeAddress);
							}
						});
					} catch (Exception x) {
					}
				}
			}).start();
		}
		infoRequest = new APIRequest("execute").param("code", execCode)
				.handler(new APIRequest.APIHandler() {
					@Override
					public void success(JSONObject r) {
						infoRequest = null;
						try {
							JSONObject resp = r.getJSONObject("response");
							// The tag count is reset first and replaced only when the response has
							// a tag array.
							photo.nTags = 0;
							JSONArray tags = resp.optJSONArray("t");
							if (tags != null) {
								photo.nTags = tags.length();
								// Each tag's corner coordinates are copied into a PhotoTag; the
								// array goes to the image view and is stored on the photo, this
								// fragment and the activity.
								PhotoTag[] tp = new PhotoTag[tags.length()];
								for (int i = 0; i < tags.length(); i++) {
									JSONObject tag = tags.getJSONObject(i);
									PhotoTag t = new PhotoTag();
									t.id = tag.getInt("tag_id");
									t.userID = tag.getInt("uid");
									t.userName = tag.getString("tagged_name");
									t.x1 = (float) tag.getDouble("x");
									t.y1 = (float) tag.getDouble("y");
									t.x2 = (float) tag.getDouble("x2");
									t.y2 = (float) tag.getDouble("y2");
									tp[i] = t;
								}
								((ZoomableImageView) contentView
										.findViewById(R.id.photo_imgview))
										.setTags(tp);
								((PhotoViewerActivity)getActivity()).currentPhotoTags = photo.tags = currentPhotoTags = tp;
							}
							photo.ownerName = resp.getString("on");
							photo.ownerPhoto = resp.getString("op");

							// A JSON null description is skipped, and a still-null description
							// becomes an empty string.
							if (!resp.isNull("d"))
								photo.descr = resp.optString("d", "");
							if (photo.descr == null)
								photo.descr = "";
							// The date is replaced only by a positive value from the response.
							if (resp.optInt("date") > 0)
								photo.date = resp.optInt("date");

							comments.clear();
							// Maps from commenter ID to name and avatar URL, used to fill each
							// parsed comment.
							HashMap<Integer, String> names = new HashMap<Integer, String>();
							HashMap<Integer, String> photos = new HashMap<Integer, String>();
							JSONArray users = resp.optJSONArray("cu");
							if (users != null)
								for (int i = 0; i < users.length(); i++) {
									JSONObject ju = users.getJSONObject(i);
									names.put(ju.getInt("uid"),
											ju.getString("first_name") + " "
													+ ju.getString("last_name"));
									photos.put(
											ju.getInt("uid"),
											ju.getString(Global.displayDensity > 1 ? "photo_medium_rec"
													: "photo_rec"));
								}
							// ptn1 finds plain web addresses, ptn2 user mentions written as
							// [id<digits>|text], ptn3 the same form with club.
							Pattern ptn1 = Pattern
									.compile("((?:(?:http|https)://)?[a-zA-Zа-яА-Я0-9-]+\\.[a-zA-Zа-яА-Я]{2,4}[a-zA-Z0-9/?\\.=#%&_-]+)");
							Pattern ptn2 = Pattern
									.compile("\\[id(\\d+)\\|([^\\]]+)\\]");
							Pattern ptn3 = Pattern
									.compile("\\[club(\\d+)\\|([^\\]]+)\\]");
							photo.comments = new ArrayList<NewsComment>();
							JSONArray comments = resp.optJSONArray("c");
							if (comments != null) {
								// The first element of the comment array is the total count;
								// comments start at index 1.
								photo.nComments = comments.getInt(0);

								for (int i = 1; i < comments.length(); i++) {
									NewsComment comm = new NewsComment();
									JSONObject jcomm = comments
											.getJSONObject(i);
									comm.text = jcomm.getString("message");
									comm.uid = jcomm.getInt("from_id");
									comm.time = Global.langDate(getResources(),
											jcomm.getInt("date"));
									comm.cid = jcomm.getInt("cid");
									comm.userName = names.get(comm.uid);
									comm.userPhoto = photos.get(comm.uid);
									comm.links = new Vector<String>();
									comm.linkTitles = new Vector<String>();
									// Links are collected as user mentions, then group mentions
									// with a negated ID, then plain addresses, each titled with
									// its shown text; this is the order the option menu lists them
									// in.
									Matcher matcher = ptn2.matcher(comm.text);
									while (matcher.find()) {
										comm.links
												.add("vkontakte://profile/"
														+ matcher.group(1));
										comm.linkTitles.add(matcher.group(2));
									}
									matcher = ptn3.matcher(comm.text);
									while (matcher.find()) {
										comm.links
												.add("vkontakte://profile/-"
														+ matcher.group(1));
										comm.linkTitles.add(matcher.group(2));
									}
									matcher = ptn1.matcher(comm.text);
									while (matcher.find()) {
										comm.links
												.add("vklink://view/?"
														+ matcher.group());
										comm.linkTitles.add(matcher.group());
									}

									// Mention markup is reduced to its display text: "[id5|Ann]
									// hi" becomes "Ann hi".
									comm.text = comm.text.replaceAll(
											"\\[(id|club)(\\d+)\\|([^\\]]+)\\]",
											"$3");

									// Comments arrive newest first; inserting each at the front
									// leaves the oldest at the top.
									photo.comments.add(0, comm);
								}
							}
							// The fragment's list becomes the same object as photo.comments, so
							// later appends reach both.
							PhotoViewerFragment.this.comments = photo.comments;
							updateList();
							((TextView) photoInfo
									.findViewById(R.id.photo_info_added_by))
									.setText(Html.fromHtml(getResources()
											.getString(R.string.video_author)
											+ " <font color='#4d6a8b'>"
											+ photo.ownerName + "</font>"));
							((TextView) photoInfo
									.findViewById(R.id.photo_info_date))
									.setText(getResources().getString(
											R.string.added_date,
											Global.langDate(getResources(),
													photo.date)));
							
							// Likes are updated only when the response has a likes object.
							JSONObject lk=resp.optJSONObject("l");
							if(lk!=null){
								photo.nLikes=lk.optInt("count");
								photo.isLiked=lk.optInt("user_likes")==1;
							}

							// Set only after parsing got this far, so a later onCreateView fills
							// from cache instead of reloading.
							photo.infoLoaded = true;
							((LoadMoreCommentsView) photoInfo
									.findViewById(R.id.photo_info_load_comments))
									.setNumComments(photo.nComments
											- photo.comments.size());
							photoInfo
									.findViewById(R.id.photo_info_load_comments)
									.setVisibility(
											photo.nComments
													- photo.comments.size() > 0 ? View.VISIBLE
													: View.GONE);
							// Refreshes this page's counters and the activity's panel with the new
							// counts.
							updateInfoPanel();
							((PhotoViewerActivity)getActivity()).updateInfoPanel();
							lastUpdated = System.currentTimeMillis();
						} catch (Exception x) {
							Log.w("vk", x);
						}
					}

					@Override
					public void fail(int ecode, String emsg) {
						infoRequest = null;
					}

				}).exec(getActivity());
	}

	/**
	 * Fills the header counters when the layout has them and otherwise asks the activity to update
	 * its panel; the likes line in the info block is set in both cases, and errors are logged.
	 */
	void updateInfoPanel() {
		try {
			if (photo != null) {
				if (contentView.findViewById(R.id.photo_comments_n) != null) {
					((TextView) contentView
							.findViewById(R.id.photo_comments_n)).setText(photo.nComments
							+ "");
					((TextView) contentView
							.findViewById(R.id.photo_likes_n)).setText(photo.nLikes+"");
					((TextView) contentView
							.findViewById(R.id.photo_tags_n)).setText(photo.nTags
							+ "");
					((TextView) contentView
							.findViewById(R.id.photo_descr_text))
							.setText(photo.descr == null ? "" : photo.descr);
					((ImageView) contentView
							.findViewById(R.id.photo_like_icon)).setImageResource(photo.isLiked ? R.drawable.ic_photo_liked : R.drawable.ic_photo_like);
					((TextView) contentView
							.findViewById(R.id.photo_likes_n)).setTextColor(photo.isLiked ? 0xff8ed1fc : 0xffffffff);
							
					contentView.findViewById(R.id.photo_comments_n)
							.setVisibility(
									photo.nComments > 0 ? View.VISIBLE
											: View.GONE);
					contentView.findViewById(R.id.photo_likes_n)
							.setVisibility(
									photo.nLikes > 0 ? View.VISIBLE
											: View.GONE);
					contentView.findViewById(R.id.photo_tags_n).setVisibility(
							photo.nTags > 0 ? View.VISIBLE : View.GONE);

					// With no tags the tags button is disabled and drawn half transparent; below
					// API 11 a zero-length AlphaAnimation with fill-after stands in for setAlpha.
					if (photo.nTags == 0) {
						contentView.findViewById(R.id.photo_tags).setEnabled(
								false);
						if (Build.VERSION.SDK_INT >= 11)
							contentView.findViewById(R.id.photo_tags).setAlpha(
									.5f);
						else {
							AlphaAnimation aa = new AlphaAnimation(.5f, .5f);
							aa.setFillAfter(true);
							aa.setDuration(0);
							contentView.findViewById(R.id.photo_tags)
									.startAnimation(aa);
						}
					} else {
						contentView.findViewById(R.id.photo_tags).setEnabled(
								true);
						if (Build.VERSION.SDK_INT >= 11)
							contentView.findViewById(R.id.photo_tags).setAlpha(
									1f);
						else
							contentView.findViewById(R.id.photo_tags)
									.clearAnimation();
					}
				} else{
					((PhotoViewerActivity)getActivity()).updateInfoPanel();
				}
				// The likes line counts others only: 5 likes including the viewer reads as 4 in
				// the "with me" form, while 1 like that is the viewer's own gives the "only me"
				// text.
				int nl=photo.nLikes;
				if(photo.isLiked)
					nl--;
				if(nl>0)
					((TextView)photoInfo.findViewById(R.id.photo_info_likes)).setText(Global.langPlural(photo.isLiked ? R.array.wallview_likes_me : R.array.wallview_likes, nl, getResources()));
				else
					((TextView)photoInfo.findViewById(R.id.photo_info_likes)).setText(R.string.wallview_likes_me_only);
				// The likes row is hidden when nobody has liked the photo.
				if(photo.nLikes==0)
					photoInfo.findViewById(R.id.photo_info_likes_wrap).setVisibility(View.GONE);
				else
					photoInfo.findViewById(R.id.photo_info_likes_wrap).setVisibility(View.VISIBLE);
			}
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}

	/**
	 * The pending hide posted by toggleControls, or null when none is pending.
	 */
	private Runnable postedAnim = null;

	/**
	 * Each layout of the comment bar resizes the footer and sets the list offset to the bar
	 * height; a bar from 1800 to 1920 gives 120.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			bottomPadding.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, bottom - top));
			listView.setOffset(bottom - top);
		}
	};
	

	/**
	 * Bitmaps for another page index are dropped; with no activity the bitmap is kept for the next
	 * onCreateView.
	 */
	public void displayImage(final Bitmap bmp, final boolean animate, int i) {
		Log.d("vk", "display image, "+i+", "+bmp);
		if(i!=index){
			Log.e("vk", "photo index mismatch");
			return;
		}
		imageSet=true;
		if(getActivity()==null){
			bitmapToSet=bmp;
			Log.e("vk", "getActivity==null");
		}else{
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try{
						// The fade-in plays only when the image view was empty, so replacing an
						// existing image does not fade again.
						boolean _anim=animate;
						if(((ImageView) contentView.findViewById(R.id.photo_imgview)).getDrawable()!=null)
							_anim=false;
						((ImageView) contentView.findViewById(R.id.photo_imgview))
						.setImageBitmap(bmp);
						contentView.findViewById(R.id.photo_imgview).setVisibility(View.VISIBLE);
						contentView.findViewById(R.id.photo_progress).setVisibility(View.GONE);
						if(_anim){
							AlphaAnimation aa = new AlphaAnimation(0,1);
							aa.setDuration(200);
							contentView.findViewById(R.id.photo_imgview).startAnimation(aa);
						}
						((ZoomableImageView)contentView.findViewById(R.id.photo_imgview)).setTags(photo.tags);
					}catch(Exception x){
						// If the views are not ready, the bitmap is kept for the next
						// onCreateView.
						bitmapToSet=bmp;
					}
				}
			});
		}
	}

	public void setProgress(double progr) {
		if(contentView!=null)
			((CircularProgressBar) contentView.findViewById(R.id.photo_progress))
					.setProgress(progr);
	}

	public boolean isImageLoaded() {
		return imageSet;
	}

	/**
	 * Same two-position toggle as the comments button: back to the photo if scrolled past a third
	 * of the height, otherwise half a screen down.
	 */
	public void showComments() {
		int scrollTop = -listView.getChildAt(0).getTop();
		if (scrollTop > listView.getHeight() / 3)
			listView.smoothScrollToPositionFromTop(0, 0);
		else
			listView.smoothScrollToPositionFromTop(0,
					-listView.getHeight() / 2);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After 300 ms the image is cleared and imageSet reset, so isImageLoaded reports false;
		// errors, such as views already gone, are ignored.
		if(contentView!=null){
			try{
			contentView.postDelayed(new Runnable() {	
				@Override
				public void run() {
					try{
						((ImageView) contentView.findViewById(R.id.photo_imgview))
						.setImageBitmap(null);
						imageSet=false;
					}catch(Exception x){}
					
				}
			}, 300);
			}catch(Exception x){}
		}
	}
	
	/**
	 * Two view types keep deleted placeholders and normal rows in separate recycling pools;
	 * deleted rows are disabled, so taps and long presses skip them.
	 */
	private class PhotoCommentsAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return comments.size();
		}

		/**
		 * Items and IDs carry no data; click handlers work from positions and tags instead.
		 */
		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			return comments.get(position).isDeleted ? 1 : 0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return !comments.get(position).isDeleted;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final NewsComment comment=comments.get(position);
			if(comment.isDeleted){
				if(view==null){
					view=View.inflate(getActivity(), R.layout.deleted_comment, null);
					Global.setFontOnAll(view);
					
					view.findViewById(R.id.comment_restore_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The restore button reads the comment ID stored in its tag on each
							// bind, so a recycled placeholder restores the right comment.
							restoreComment((Integer)v.getTag());
						}
					});
				}
				view.findViewById(R.id.comment_restore_btn).setTag(comment.cid);		
			}else{
				// A recycled view that is not a comment row is replaced by a new one.
				if (view == null || view.findViewById(R.id.post_view)==null) {
					view = View
							.inflate(getActivity(), R.layout.wall_comment, null);
					view.findViewById(R.id.poster_photo).setTag(1);
					Global.setFontOnAll(view);
					// The avatar handler reads the comment position from the tag that each bind
					// puts on the row, so recycled rows open the right wall.
					view.findViewById(R.id.poster_photo).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(getActivity(), WallActivity.class);
							intent.putExtra("wall_id", comments.get((Integer)((View)v.getParent()).getTag()).uid);
							startActivity(intent);
						}
					});
				}
				view.setTag(position);			
				((TextView) view.findViewById(R.id.post_view)).setText(Global
						.replaceEmoji(comment.text));
				((TextView) view.findViewById(R.id.poster_name_view))
						.setText(comment.userName);
				String info = comment.time;
				if (comment.respToName != null)
					info += " " + comment.respToName;
				((TextView) view.findViewById(R.id.post_info_view)).setText(info);

				if (comment.numLikes > 0) {
					view.findViewById(R.id.post_like_icon).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.post_likes).setVisibility(View.VISIBLE);
					((TextView) view.findViewById(R.id.post_likes))
							.setText(comment.numLikes + "");
				} else {
					view.findViewById(R.id.post_like_icon).setVisibility(
							View.GONE);
					view.findViewById(R.id.post_likes).setVisibility(View.GONE);
				}
				// A cached avatar shows at once; otherwise a placeholder stays until imageLoaded
				// sets the bitmap.
				if(imgLoader.isAlreadyLoaded(comment.userPhoto))
					((ImageView) view
							.findViewById(R.id.poster_photo)).setImageBitmap(imgLoader.get(comment.userPhoto));
				else
					((ImageView) view
							.findViewById(R.id.poster_photo)).setImageResource(R.drawable.photo_loading);
			}
			return view;
		}
		
	}
	
	

	/**
	 * Supplies one avatar URL per comment to the image loader.
	 */
	private class CommentPhotosAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return comments.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return comments.get(item).userPhoto;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Converts the comment index to a list position by adding the header count and skips
			// rows off screen; with two headers, comment 3 is position 5, which is child 1 when
			// position 4 is first visible.
			int i=item+listView.getHeaderViewsCount();
			if(i<listView.getFirstVisiblePosition() || i>listView.getLastVisiblePosition())
				return;
			final View v=listView.getChildAt(i-listView.getFirstVisiblePosition());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(v!=null){
						View vv=v.findViewById(R.id.poster_photo);
						if(vv!=null)
							((ImageView) vv).setImageBitmap(bitmap);
					}
				}
			});
			
		}
	}
}
