/*
 * onCreate builds the screen from the NewsEntry passed as "entry" and then loads the first page of
 * comments. Later changes go through the wall request classes, and their callbacks update e, the
 * comments vector and total before redrawing. Earlier pages are put at the front of the comments
 * vector and sent comments at the end. Comments deleted here stay in the vector, marked as
 * deleted, so each still has a row that can restore it. updateComments() rebuilds every row from
 * the vector, and updateLikes() redraws the likes line and the like button from e.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.WallAddComment;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.api.WallDeleteComment;
import com.syvitix.android.api.WallGetComments;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.api.WallRestoreComment;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A post, a photo or a video ("entry", a NewsEntry whose type is 0, 1 or 2: the trailing type of
 * the wall API calls) with its comments (layout wall_view): the newest page first, earlier ones
 * on demand. The user comments (as a reply when a comment's menu says so), deletes and restores
 * comments (their own, or any on their own item or with "is_admin"), likes, shares a post on
 * their wall and deletes their own post. The likes line opens the users who like it, a poll's
 * answer those who voted for it (UserListActivity). A post's changes are broadcast as
 * POST_UPDATED, its deletion as POST_DELETED, for the lists that show it.
 */
public class PostViewActivity extends CustomTitleActivity {
	/**
	 * The number of comments asked for per WallGetComments request.
	 */
	private static final int PAGE=20;
	private NewsEntry e;
	private Vector<NewsComment> comments=new Vector<NewsComment>();
	/**
	 * total is the server's comment count, raised or lowered by one here on each send, delete and
	 * restore. replyTo is the id of the comment a new comment answers, or 0 when it answers none.
	 */
	private int total, replyTo;
	/**
	 * Set only by a successful share, and passed on in every later POST_UPDATED broadcast.
	 */
	private boolean retweeted;
	private LinearLayout commentsView;
	private LoadMoreCommentsView loadMore;
	private EditText edit;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(R.string.wall_view);
		setContentView(R.layout.wall_view);
		// onCreate needs this extra, because e is dereferenced straight away.
		e=(NewsEntry)getIntent().getParcelableExtra("entry");
		// e.text is set to non-null because it is passed to Html.fromHtml and its length() is read
		// below.
		if(e.text==null)
			e.text="";
		commentsView=(LinearLayout)findViewById(R.id.wall_view_scroll);
		edit=(EditText)findViewById(R.id.wall_view_comment_edit);

		((TextView)findViewById(R.id.wall_view_poster_name)).setText(e.userName);
		((TextView)findViewById(R.id.wall_view_time)).setText(e.time);
		// The URL is put in the view's tag before the view is added to the loader, the same
		// pairing used for every image below.
		findViewById(R.id.wall_user_photo).setTag(e.userPhotoURL);
		ImageLoader loader=new ImageLoader().add((ImageView)findViewById(R.id.wall_user_photo), false, 0);
		findViewById(R.id.wall_view_profile_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				openWall(e.userID);
			}
		});
		TextView text=(TextView)findViewById(R.id.wall_view_post);
		// A prebuilt displayablePreviewText is used when present; otherwise the raw text is parsed
		// as HTML.
		text.setText(e.displayablePreviewText!=null ? e.displayablePreviewText : Html.fromHtml(e.text));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		// The post's text view is hidden when the text is empty, for example for a repost with no
		// text of its own.
		text.setVisibility(e.text.length()>0 ? View.VISIBLE : View.GONE);
		if(e.flag(32)){
			// a repost: the reposter's words and whose post it is, above the post's text
			TextView rt=new TextView(this);
			// The line joins three parts: the reposter's text, a newline only when that text is
			// non-empty, and an arrow with the reposted author's name. With no repost text, only
			// the arrow line shows.
			rt.setText(TextUtils.concat(e.displayableRetweetText!=null ? e.displayableRetweetText : "", e.displayableRetweetText!=null && e.displayableRetweetText.length()>0 ? "\n" : "", "\u21aa "+e.retweetUserName));
			rt.setTextColor(getResources().getColorStateList(R.color.link));
			rt.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), 0);
			ViewGroup p=(ViewGroup)text.getParent();
			// The repost line is inserted at the text view's index, so it comes before the text
			// view.
			p.addView(rt, p.indexOfChild(text));
		}
		if(e.attachments.size()>0){
			LinearLayout atts=new LinearLayout(this);
			atts.setOrientation(LinearLayout.VERTICAL);
			atts.setId(R.id.post_attach_container);
			atts.setPadding(Global.scale(7), 0, Global.scale(7), 0);
			((ViewGroup)findViewById(R.id.wall_view_attach)).addView(atts);
			findViewById(R.id.wall_view_attach).setVisibility(View.VISIBLE);
			// The attachment views go into atts, and the loop below pairs child i with attachment
			// i.
			NewsItemView.addAttachments(atts, e.attachments, e);
			// The loop stops at whichever is shorter, the attachment list or the child views, so a
			// count mismatch never indexes past either one.
			for(int i=0;i<e.attachments.size() && i<atts.getChildCount();i++){
				Attachment a=e.attachments.get(i);
				View v=atts.getChildAt(i);
				if(a instanceof PhotoAttachment && v instanceof ImageView){
					v.setTag(((PhotoAttachment)a).getThumbURL());
					loader.add((ImageView)v, true, 0);
				}
				if(a instanceof PollAttachment){
					// The poll's list row is swapped for its full view, which also lists the
					// answers. The child count stays the same, so later indices still match.
					atts.removeViewAt(i);
					atts.addView(a.getFullView(this), i);
				}
				if(a instanceof VideoAttachment && v.findViewById(R.id.video_preview)!=null){
					v.findViewById(R.id.video_preview).setTag(((VideoAttachment)a).image);
					loader.add((ImageView)v.findViewById(R.id.video_preview), false, 0);
				}
			}
		}
		// The loader starts only after the avatar and every attachment image have been queued.
		loader.start();
		findViewById(R.id.wall_view_nlikesw).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(PostViewActivity.this, UserListActivity.class);
				intent.putExtra("type", UserListActivity.TYPE_LIKES);
				// The likes list gets the entry's type, owner and id, so it works the same for
				// posts, photos and videos.
				intent.putExtra("ltype", e.type);
				intent.putExtra("oid", e.ownerID);
				intent.putExtra("item_id", e.postID);
				startActivity(intent);
			}
		});

		ViewGroup inner=(ViewGroup)findViewById(R.id.wall_comments_inner);
		View actions=getLayoutInflater().inflate(R.layout.post_actions, inner, false);
		// The actions bar is inserted at commentsView's position. Then loadMore goes in at
		// commentsView's new position, so the order is actions, load-more, comments.
		inner.addView(actions, inner.indexOfChild(commentsView));
		loadMore=(LoadMoreCommentsView)getLayoutInflater().inflate(R.layout.load_more_comments, inner, false);
		inner.addView(loadMore, inner.indexOfChild(commentsView));
		// The spinner shows from the start because loadComments() is called at the end of
		// onCreate.
		loadMore.showProgress(true);
		loadMore.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loadMore.showProgress(true);
				loadComments();
			}
		});
		findViewById(R.id.post_btn_like).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				like();
			}
		});
		findViewById(R.id.post_btn_comment).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				edit.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, 0);
			}
		});
		// Sharing is offered only for wall posts (type 0).
		findViewById(R.id.post_btn_retweet).setVisibility(e.type==0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.post_btn_retweet).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new AlertDialog.Builder(PostViewActivity.this).setMessage(R.string.confirm_retweet).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						repost();
					}
				}).setNegativeButton(R.string.no, null).show();
			}
		});
		// The likes line and the like button are drawn once from the entry's starting state.
		updateLikes();

		findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendComment();
			}
		});
		edit.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The send button is enabled only while there is text; sendComment() checks for
				// empty text again.
				findViewById(R.id.wall_send_btn).setEnabled(s.length()>0);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s){}
		});

		// The menu button reuses the options menu code: the popup is filled by onCreateOptionsMenu
		// and its clicks go to onOptionsItemSelected.
		if(canDelete()){
			ImageView btnMenu=new ImageView(this);
			btnMenu.setImageResource(R.drawable.ic_btn_menu);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			btnMenu.setLayoutParams(bparams);
			btnMenu.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					PopupMenu pm=new PopupMenu(PostViewActivity.this, v);
					onCreateOptionsMenu(pm.getMenu());
					pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
						public boolean onMenuItemClick(MenuItem item){
							return onOptionsItemSelected(item);
						}
					});
					pm.show();
				}
			});
			addViewAtRight(btnMenu);
		}
		loadComments();
	}

	/** A post of the user's, or on their wall, or any with "is_admin" (a group's admin). */
	private boolean canDelete(){
		// The type check means photos and videos never get the post's delete menu, whoever owns
		// them.
		return e.type==0 && (e.ownerID==Global.uid || e.userID==Global.uid || getIntent().getBooleanExtra("is_admin", false));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The delete item is inflated only when allowed. Returning true either way lets an empty
		// menu be shown.
		if(canDelete())
			getMenuInflater().inflate(R.menu.wallview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.delete){
			new AlertDialog.Builder(this).setMessage(R.string.delete_confirm).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					deletePost();
				}
			}).setNegativeButton(R.string.no, null).show();
			return true;
		}
		// Returning false lets other menu items fall through to default handling.
		return false;
	}

	private void openWall(int id){
		Intent intent=new Intent(this, WallActivity.class);
		intent.putExtra("wall_id", id);
		startActivity(intent);
	}

	/** The next earlier page: the offset counts the comments the server still has. */
	private void loadComments(){
		// The offset is the count of comments shown here that are not deleted. Because
		// commentDeleted and sendComment move total by the same one, the offset stays in line with
		// the server's count.
		new WallGetComments(e.ownerID, e.postID, shownComments(), PAGE, e.type).setCallback(new WallGetComments.Callback(){
			public void success(int _total, Vector<NewsComment> page){
				total=_total;
				// The new page is older than everything already loaded, so it goes in front.
				comments.addAll(0, page);
				loadMore.showProgress(false);
				// Worked example: with total 45 and 40 shown, the button offers 5 more and stays
				// visible. With 45 of 45 shown, it is hidden.
				loadMore.setNumComments(total-shownComments());
				loadMore.setVisibility(total>shownComments() ? View.VISIBLE : View.GONE);
				updateComments();
			}
			public void fail(int ecode, String emsg){
				loadMore.showProgress(false);
				// On failure the button stays as it was, with its count reset, so the user can tap
				// it to retry.
				loadMore.setNumComments(total-shownComments());
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/**
	 * Counts loaded comments that are not marked as deleted.
	 */
	private int shownComments(){
		int n=0;
		for(NewsComment c:comments)
			if(!c.isDeleted)
				n++;
		return n;
	}

	/** The comments' rows again: a deleted comment shows as a row that restores it. */
	private void updateComments(){
		// Every row is rebuilt from scratch, so any change to the vector shows after one call.
		commentsView.removeAllViews();
		ImageLoader l=new ImageLoader();
		for(final NewsComment c:comments){
			View v;
			if(c.isDeleted){
				// A deleted comment gets the restore row. Tapping its button calls deleteComment
				// with false, which restores it.
				v=View.inflate(this, R.layout.deleted_comment, null);
				v.findViewById(R.id.comment_restore_btn).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						deleteComment(c, false);
					}
				});
			}else{
				v=View.inflate(this, R.layout.wall_comment, null);
				v.setBackgroundResource(R.drawable.highlight);
				((TextView)v.findViewById(R.id.poster_name_view)).setText(c.userName);
				((TextView)v.findViewById(R.id.post_view)).setText(c.text);
				((TextView)v.findViewById(R.id.post_info_view)).setText(c.time);
				v.findViewById(R.id.poster_photo).setTag(c.userPhoto);
				l.add((ImageView)v.findViewById(R.id.poster_photo), false, 0);
				v.findViewById(R.id.poster_photo).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						openWall(c.uid);
					}
				});
				v.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						showCommentOptions(c);
					}
				});
			}
			// The app font is applied to every text view in the new row.
			Global.setFontOnAll(v);
			commentsView.addView(v);
		}
		l.start();
	}

	/** Reply, the author's wall, copy, delete when allowed, then one item per link. */
	private void showCommentOptions(final NewsComment c){
		// A comment can be deleted by its author, by the item's owner or by an admin. Unlike
		// canDelete(), this applies to every entry type.
		final boolean canDelete=c.uid==Global.uid || e.ownerID==Global.uid || getIntent().getBooleanExtra("is_admin", false);
		ArrayList<String> items=new ArrayList<String>();
		items.add(getString(R.string.reply_to));
		items.add(getString(R.string.wall));
		items.add(getString(R.string.copy_text));
		if(canDelete)
			items.add(getString(R.string.delete));
		// The link titles follow the fixed items. Their positions start at 4 when delete is listed
		// and at 3 when it isn't.
		items.addAll(c.linkTitles);
		new AlertDialog.Builder(this).setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				if(which==0){
					replyTo=c.cid;
					// The reply starts with the first word of the author's name and a comma. A
					// two-word name gives its first word, then ", ".
					edit.setText(c.userName==null ? "" : c.userName.split(" ")[0]+", ");
					edit.setSelection(edit.length());
					edit.requestFocus();
				}else if(which==1){
					openWall(c.uid);
				}else if(which==2){
					((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setText(c.text);
					Toast.makeText(PostViewActivity.this, R.string.text_copied, Toast.LENGTH_SHORT).show();
				}else if(which==3 && canDelete){
					deleteComment(c, true);
				}else{
					// Worked example: without delete, position 3 maps to link 0; with delete,
					// position 5 maps to link 1.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(c.links.elementAt(which-(canDelete ? 4 : 3)))));
				}
			}
		}).show();
	}

	/**
	 * The delete flag picks between a delete request and a restore request. Both end in
	 * commentDeleted, with true or false.
	 */
	private void deleteComment(final NewsComment c, final boolean delete){
		(delete ? new WallDeleteComment(e.ownerID, e.postID, c.cid, e.type).setCallback(new WallDeleteComment.Callback(){
			public void success(){
				commentDeleted(c, true);
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}) : new WallRestoreComment(e.ownerID, e.postID, c.cid, e.type).setCallback(new WallRestoreComment.Callback(){
			public void success(){
				commentDeleted(c, false);
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		})).wrapProgress(this).exec(this);
	}

	private void commentDeleted(NewsComment c, boolean deleted){
		// The comment stays in the vector with only its flag changed, so its row can switch
		// between normal and restorable.
		c.isDeleted=deleted;
		// The entry's count and total move together, by one in either direction.
		e.numComments+=deleted ? -1 : 1;
		total+=deleted ? -1 : 1;
		updateComments();
		postUpdated();
	}

	private void sendComment(){
		final String text=edit.getText().toString();
		// Empty text sends nothing.
		if(text.length()==0)
			return;
		// The send button is hidden while the request runs, so it can't be tapped again until the
		// request succeeds or fails.
		findViewById(R.id.wall_send_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
		new WallAddComment(e.ownerID, e.postID, text, replyTo, e.type).setCallback(new WallAddComment.Callback(){
			public void success(int cid){
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				NewsComment c=new NewsComment();
				// The new comment is built locally from the returned id and the user's own profile
				// values, instead of reloading the page.
				c.cid=cid;
				c.uid=Global.uid;
				c.text=text;
				c.userName=Global.myName;
				c.userPhoto=Global.myPhoto100;
				// The time is the current time in seconds, formatted the same way as the other
				// comment times.
				c.time=Global.langDate(getResources(), (int)(System.currentTimeMillis()/1000));
				// Appending also raises shownComments() by one, matching total++, so the next
				// page's offset stays correct.
				comments.add(c);
				e.numComments++;
				total++;
				// The reply target is cleared, so the next comment answers nobody unless a
				// comment's menu sets it again.
				replyTo=0;
				edit.setText("");
				updateComments();
				postUpdated();
				final ScrollView sv=(ScrollView)findViewById(R.id.wall_comments_scrollview);
				// The scroll is posted so it runs after the new row has been laid out; otherwise
				// it would stop above the new comment.
				sv.post(new Runnable(){
					public void run(){
						sv.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
			public void fail(int ecode, String emsg){
				findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void like(){
		// Flag 8 is the entry's liked-by-me state, as updateLikes and the "liked" extra read it.
		// The request toggles it.
		final boolean like=!e.flag(8);
		// The false here asks for a like; repost() passes true to share the post instead.
		new WallLike(like, e.ownerID, e.postID, false, e.type).setCallback(new WallLike.Callback(){
			public void success(int likes, int retweets, int postID){
				e.numLikes=likes;
				// The flag changes only after the server confirms, so a failed request leaves the
				// button as it was.
				e.flag(8, like);
				updateLikes();
				postUpdated();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/** Shares the post on the user's wall, which also likes it. */
	private void repost(){
		new WallLike(true, e.ownerID, e.postID, true, e.type).setCallback(new WallLike.Callback(){
			public void success(int likes, int retweets, int postID){
				e.numLikes=likes;
				// A share also counts as a like, so the liked flag is set along with retweeted.
				e.flag(8, true);
				retweeted=true;
				updateLikes();
				postUpdated();
				Toast.makeText(PostViewActivity.this, R.string.wall_ok, Toast.LENGTH_SHORT).show();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	private void deletePost(){
		new WallDelete(e.ownerID, e.postID, e.type).setCallback(new WallDelete.Callback(){
			public void success(){
				// The broadcast tells lists to drop the post before the screen closes.
				Intent intent=new Intent("com.syvitix.android.POST_DELETED");
				intent.putExtra("owner_id", e.ownerID);
				intent.putExtra("post_id", e.postID);
				sendBroadcast(intent);
				finish();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	private void updateLikes(){
		TextView t=(TextView)findViewById(R.id.wall_view_nlikes);
		// When the user likes it, the others are counted apart. Worked example: with 5 likes, the
		// plural form is chosen for 4. With exactly 1 like, the "only me" string is used.
		if(e.flag(8))
			t.setText(e.numLikes==1 ? getString(R.string.wallview_likes_me_only) : Global.langPlural(R.array.wallview_likes_me, e.numLikes-1, getResources()));
		else
			t.setText(Global.langPlural(R.array.wallview_likes, e.numLikes, getResources()));
		// The likes line is hidden at zero likes.
		findViewById(R.id.wall_view_nlikesw).setVisibility(e.numLikes>0 ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.post_btn_like)).setText(e.flag(8) ? R.string.unlike : R.string.like);
	}

	/** The lists showing posts hear of a post's new counts; photos and videos aren't in them by id. */
	private void postUpdated(){
		// Only wall posts (type 0) are broadcast.
		if(e.type!=0)
			return;
		Intent intent=new Intent("com.syvitix.android.POST_UPDATED");
		intent.putExtra("owner_id", e.ownerID);
		intent.putExtra("post_id", e.postID);
		intent.putExtra("likes", e.numLikes);
		intent.putExtra("comments", e.numComments);
		intent.putExtra("liked", e.flag(8));
		intent.putExtra("retweeted", retweeted);
		sendBroadcast(intent);
	}
}
