/*
 * Runs one conversation screen. onCreate shows the cached messages at once, then loadHistory
 * fetches the newest page and replaces every row that has a server id. The field messages and the
 * children of scroll are kept index for index, so rebind finds a row by a message's position.
 * Sending adds a row with no id at the bottom; a worker thread uploads and posts it, and sent
 * either stores the returned id or parks the message in failed for a resend on tap. The broadcast
 * receiver appends messages pushed for this peer and updates read marks. Marking as read happens
 * only while the screen is resumed.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesGetChatUsers;
import com.syvitix.android.api.MessagesGetFull;
import com.syvitix.android.api.MessagesGetHistory;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.ui.MultiAttachView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A conversation with "peerID" (a user, or 2000000000+chat_id for a group chat), titled "title",
 * with the peer's "photo" and "online" state in the title bar. The messages are MessageView rows,
 * oldest at the top: the cached ones first, then the newest page of messages.getHistory, earlier
 * pages on demand. Incoming ones are marked as read. The write bar sends the text with the
 * attachments of the MultiAttachView (pre-filled from the "attachments" extra: "A<id>|<thumb>..."
 * entries are sent as they are, a picked photo is uploaded first); a message that fails to go is
 * marked and sent again on a tap. LongPollService's broadcasts bring new messages and read
 * states. A group chat has a button to its members (UserListActivity type 2).
 */
public class ChatActivity extends CustomTitleActivity implements MultiAttachView.AttachActionListener {
	/**
	 * Request codes that onActivityResult tells apart.
	 */
	private static final int PICK_PHOTO=1, PICK_AUDIO=2;
	/**
	 * Page size of every history request; the offset of a further page is numSent().
	 */
	private static final int PAGE=20;
	/**
	 * Static, so one thread serves every ChatActivity and image loads run one at a time, in the
	 * order they were queued.
	 */
	private static final ExecutorService imageThread=Executors.newSingleThreadExecutor();

	/**
	 * Values above 2000000000 are group chats, whose chat_id is peerID-2000000000; for example
	 * 2000000005 gives chat 5.
	 */
	private int peerID;
	/**
	 * Parallel to the children of scroll: message i is drawn by child i. addMessages and the
	 * removal loop in loadHistory change both together.
	 */
	private Vector<Message> messages=new Vector<Message>();
	/** Messages that failed to go, with their attachments. */
	private HashMap<Message, ArrayList<String>> failed=new HashMap<Message, ArrayList<String>>();
	/** Photos of the senders of a group chat, by uid. */
	private HashMap<Integer, String> photos=new HashMap<Integer, String>();
	/**
	 * total is the count the server reported, raised for each message sent or received;
	 * updateLabels compares it with numSent. sending counts sends in flight, and the receiver
	 * drops outgoing broadcasts while it is above 0.
	 */
	private int total, sending;
	/**
	 * loading keeps loadHistory from overlapping itself; resumed decides whether new rows are
	 * marked as read.
	 */
	private boolean loading, resumed;
	private LinearLayout scroll;
	private ScrollView scrollView;
	private EditText edit;
	private MultiAttachView attachView;
	/**
	 * Built on the first emoji tap and reused after that.
	 */
	private PopupWindow emojiPopup;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		peerID=getIntent().getIntExtra("peerID", 0);
		String title=getIntent().getStringExtra("title");
		// Set before setContentView, because createContentView copies the activity's title into
		// the bar when it builds it.
		setTitle(getIntent().getIntExtra("online", 0)>0 ? title+"\n"+getResources().getString(R.string.online) : title);
		// Must also precede setContentView, which builds a new impl from this value.
		customTitleResID=R.layout.window_chat_title;
		setContentView(R.layout.chat);
		scroll=(LinearLayout)findViewById(R.id.chat_scroll);
		scrollView=(ScrollView)findViewById(R.id.chat_scrollview);
		edit=(EditText)findViewById(R.id.chat_msg_edit);
		attachView=(MultiAttachView)findViewById(R.id.chat_attachs);

		String photo=getIntent().getStringExtra("photo");
		ImageView titlePhoto=(ImageView)findViewById(R.id.chat_user_photo);
		// Group chats, a missing photo, or a photo string starting with "M" get the multi-chat
		// icon instead of a download.
		if(peerID>2000000000 || photo==null || photo.startsWith("M")){
			titlePhoto.setImageResource(R.drawable.ic_chat_multi);
		}else{
			// The URL goes on the view as its tag before the ImageLoader is started on it.
			titlePhoto.setTag(photo);
			new ImageLoader().add(titlePhoto, false, 0).start();
		}
		findViewById(R.id.chat_emoji_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showEmojiPicker(v);
			}
		});
		// Only group chats get the members button and per-sender photos.
		if(peerID>2000000000){
			ImageView membersBtn=new ImageView(this);
			membersBtn.setImageResource(R.drawable.ic_chat_members);
			LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bparams.gravity=Gravity.CENTER_VERTICAL;
			bparams.leftMargin=bparams.rightMargin=Global.scale(6);
			membersBtn.setLayoutParams(bparams);
			membersBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(ChatActivity.this, UserListActivity.class);
					intent.putExtra("type", UserListActivity.TYPE_CHAT_MEMBERS);
					intent.putExtra("chat_id", peerID-2000000000);
					intent.putExtra("title", getResources().getString(R.string.chat_members));
					startActivity(intent);
				}
			});
			addViewAtRight(membersBtn);
			// Asynchronous: rows bound before it answers show no sender photo until it rebinds
			// them.
			loadChatPhotos();
		}
		// Stores the user's own photo from the unnamed preferences, so their own rows in a group
		// chat can show it.
		photos.put(Global.uid, getSharedPreferences((String)null, 0).getString("userphoto", null));

		findViewById(R.id.chat_send_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				send();
			}
		});
		edit.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event){
				// Enter is consumed only when sendByEnter is on. Both key down and key up return
				// true, so no newline is typed, but only ACTION_DOWN sends, so one press sends
				// once.
				if(keyCode==KeyEvent.KEYCODE_ENTER && PreferenceManager.getDefaultSharedPreferences(ChatActivity.this).getBoolean("sendByEnter", false)){
					if(event.getAction()==KeyEvent.ACTION_DOWN)
						send();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.chat_load_more_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Unsent rows are left out of the count, so they don't shift the page. For
				// example, 40 loaded rows plus 1 failed one give offset 40.
				loadHistory(numSent());
			}
		});
		findViewById(R.id.chat_photo_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onShowAddAttach();
			}
		});
		attachView.setOnAttachActionListener(this);
		// The attachment bar stays hidden unless attachments came with the intent.
		attachView.show=false;
		ArrayList<String> atts=getIntent().getStringArrayListExtra("attachments");
		if(atts!=null){
			for(String a:atts)
				attachView.add(a);
			attachView.show=atts.size()>0;
		}

		// Cached rows appear at once and the big spinner goes; the loadHistory(0) below then swaps
		// them for the server's page.
		ArrayList<Message> cached=ChatCache.get(this, peerID);
		if(cached!=null && cached.size()>0){
			addMessages(cached, 0);
			findViewById(R.id.chat_load_more_progress_big).setVisibility(View.GONE);
			scrollToEnd();
		}
		loadHistory(0);

		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.NEW_MESSAGE");
		filter.addAction("com.syvitix.android.MESSAGE_RSTATE_CHANGED");
		// Only broadcasts from senders holding this permission reach the receiver; it is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter, "su.ynd.vk2.permission.ACCESS_DATA", null);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			unregisterReceiver(receiver);
		}catch(Exception x){}
	}

	@Override
	public void onResume(){
		super.onResume();
		resumed=true;
		// The contains check keeps one entry per peer while this chat is on screen.
		if(!Global.openChats.contains(peerID))
			Global.openChats.add(peerID);
		// Incoming unread messages that arrived while the screen was away are marked when it
		// returns.
		markAsRead(messages);
	}

	@Override
	public void onPause(){
		super.onPause();
		resumed=false;
		// The cast to Integer makes this Vector.remove(Object), which removes the value;
		// remove(int) would treat peerID as an index.
		Global.openChats.remove((Integer)peerID);
		// The popup is closed here so it does not stay up over a paused screen.
		if(emojiPopup!=null)
			emojiPopup.dismiss();
	}

	/** Messages the server has: those this screen shows but the ones not sent (yet). */
	private int numSent(){
		int n=0;
		for(Message m:messages)
			if(m.id>0)
				n++;
		return n;
	}

	/** A page of messages.getHistory: offset 0 replaces what is shown, a later one goes above it. */
	private void loadHistory(final int offset){
		// A call made while a request is out is dropped, for example a double tap on load more.
		if(loading)
			return;
		loading=true;
		findViewById(R.id.chat_load_more_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.chat_load_more_progress).setVisibility(View.VISIBLE);
		new MessagesGetHistory(peerID, offset, PAGE).setCallback(new MessagesGetHistory.Callback(){
			public void success(int _total, final Vector<Message> result){
				loading=false;
				total=_total;
				// For offset 0, every row with a server id is removed, walking from the end so
				// removals don't shift indices not yet visited. Unsent and failed rows stay and
				// end up below the new page.
				if(offset==0){
					for(int i=messages.size()-1;i>=0;i--){
						if(messages.get(i).id>0){
							messages.remove(i);
							scroll.removeViewAt(i);
						}
					}
					// The cache is written off the UI thread, from a copy of the result.
					new Thread(new Runnable(){
						public void run(){
							ChatCache.add(VKApplication.context, peerID, new ArrayList<Message>(result), true);
						}
					}).start();
				}
				// Each page goes in at index 0, so earlier pages stack above what is shown.
				addMessages(result, 0);
				findViewById(R.id.chat_load_more_progress_big).setVisibility(View.GONE);
				findViewById(R.id.chat_load_more_progress).setVisibility(View.GONE);
				findViewById(R.id.chat_load_more_btn).setVisibility(View.VISIBLE);
				// Only the first page jumps to the bottom; older pages leave the scroll position
				// alone.
				if(offset==0)
					scrollToEnd();
				if(resumed)
					markAsRead(result);
			}
			public void fail(int ecode, String emsg){
				loading=false;
				findViewById(R.id.chat_load_more_progress_big).setVisibility(View.GONE);
				findViewById(R.id.chat_load_more_progress).setVisibility(View.GONE);
				findViewById(R.id.chat_load_more_btn).setVisibility(View.VISIBLE);
				// Now that loading is false, the empty label can show if nothing was cached.
				updateLabels();
				Toast.makeText(ChatActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	/** Inserts the messages (oldest first) at that position of the list. */
	private void addMessages(java.util.List<Message> msgs, int at){
		// The message and its view go in at the same index, which keeps the two lists parallel.
		for(int i=0;i<msgs.size();i++){
			messages.add(at+i, msgs.get(i));
			scroll.addView(bind(new MessageView(this, peerID>2000000000), msgs.get(i)), at+i);
		}
		updateLabels();
	}

	private void updateLabels(){
		// The empty label shows only when there are no rows and no request is out.
		findViewById(R.id.chat_empty_label).setVisibility(messages.size()==0 && !loading ? View.VISIBLE : View.GONE);
		// For example, total 57 with 40 rows shown keeps load more visible; at 57 rows it hides.
		findViewById(R.id.chat_load_more_wrap).setVisibility(total>numSent() ? View.VISIBLE : View.GONE);
	}

	private void scrollToEnd(){
		// Posted, so the scroll runs after the new rows have been laid out.
		scrollView.post(new Runnable(){
			public void run(){
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private MessageView bind(MessageView v, final Message m){
		// Text pipeline: null becomes "", mentions become links, newlines become <br/>, then the
		// result is parsed as HTML and underlines are stripped.
		v.setData(m.out, Global.replaceEmoji(NewsEntry.stripUnderlines((Spannable)Html.fromHtml(Global.replaceMentions(m.text==null ? "" : m.text).replace("\n", "<br/>")))), m.attachCount, m.readState, failed.containsKey(m), m);
		// Only failed rows are clickable. Other rows clear their listener, because a view may be
		// rebound after having been a failed row.
		if(failed.containsKey(m)){
			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.msg_not_sent_title).setMessage(R.string.msg_not_sent)
						.setPositiveButton(R.string.msg_resend, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
								// The message is taken out of failed before the rebind, so the row
								// loses its failed mark, and is then sent again with the same
								// attachments.
								ArrayList<String> atts=failed.remove(m);
								rebind(m);
								send(m, atts);
							}
						}).setNegativeButton(R.string.cancel, null).show();
				}
			});
		}else{
			v.setOnClickListener(null);
			v.setClickable(false);
		}
		// The sender's photo is used only in group chats, and is null until loadChatPhotos or a
		// broadcast supplies it.
		loadImages(v, m, peerID>2000000000 ? photos.get(m.sender) : null);
		return v;
	}

	private void rebind(Message m){
		// Relies on messages and the scroll children matching by index; a message not in the list
		// is ignored.
		int i=messages.indexOf(m);
		if(i>=0)
			bind((MessageView)scroll.getChildAt(i), m);
	}

	private Message find(int id){
		for(Message m:messages)
			if(m.id==id)
				return m;
		return null;
	}

	/**
	 * Loads the sender's photo (when given) and the thumbnails of the message's tiles, in the order
	 * MessageView lays them out: photos, videos, documents with a thumbnail.
	 */
	static void loadImages(final MessageView v, Message m, final String photo){
		// The order must match the tile indices of MessageView, since post passes each URL's list
		// index as the tile number.
		final ArrayList<String> urls=new ArrayList<String>();
		if(m.attachments!=null){
			for(Attachment a:m.attachments)
				if(a instanceof PhotoAttachment)
					urls.add(((PhotoAttachment)a).getThumbURL());
			for(Attachment a:m.attachments)
				if(a instanceof VideoAttachment)
					urls.add(((VideoAttachment)a).image);
			for(Attachment a:m.attachments)
				if(a instanceof DocumentAttachment && ((DocumentAttachment)a).thumb!=null && ((DocumentAttachment)a).thumb.length()>0)
					urls.add(((DocumentAttachment)a).thumb);
		}
		// The old sender photo is cleared first, as the view may be a rebound row.
		if(photo!=null)
			v.setPhoto(null);
		// Runs on the shared thread; each bitmap is posted back to the view's thread.
		imageThread.execute(new Runnable(){
			public void run(){
				if(photo!=null)
					post(v, -1, image(photo));
				for(int i=0;i<urls.size();i++)
					post(v, i, image(urls.get(i)));
			}
		});
	}

	private static Bitmap image(String url){
		// Returns null when there is no URL, or when MainActivity.loadImages is off and the image
		// is not already cached.
		if(url==null || (!MainActivity.loadImages && !ImageCache.isInCache(url)))
			return null;
		return ImageCache.get(url);
	}

	private static void post(final MessageView v, final int i, final Bitmap bmp){
		// A missing bitmap leaves that slot as it was.
		if(bmp==null)
			return;
		v.post(new Runnable(){
			public void run(){
				// Index -1 is the sender photo; 0 and up are attachment tiles.
				if(i<0)
					v.setPhoto(bmp);
				else
					v.setAttPhoto(i, bmp);
			}
		});
	}

	/** The photos of a group chat's members, for the rows of their messages. */
	private void loadChatPhotos(){
		// A failure is ignored, and rows simply keep no photos.
		new MessagesGetChatUsers(peerID-2000000000).setCallback(new MessagesGetChatUsers.Callback(){
			public void success(int total, Vector<UserProfile> users, int admin, String title){
				for(UserProfile p:users)
					photos.put(p.uid, p.photo);
				// Every row is rebound so the new photos show.
				for(Message m:messages)
					rebind(m);
			}
			public void fail(int ecode, String emsg){}
		}).exec(this);
	}

	/** Tells the server the shown incoming messages have been read. */
	private void markAsRead(java.util.List<Message> msgs){
		final ArrayList<Message> unread=new ArrayList<Message>();
		String mids="";
		for(Message m:msgs){
			// Only incoming, unread messages with a server id are sent; for example, ids 10 and 12
			// give mids "10,12".
			if(!m.out && !m.readState && m.id>0){
				unread.add(m);
				mids+=(mids.length()>0 ? "," : "")+m.id;
			}
		}
		// No request is made when nothing is unread.
		if(unread.size()==0)
			return;
		new APIRequest("messages.markAsRead").param("mids", mids).handler(new APIRequest.APIHandler(){
			public void success(JSONObject o){
				// Messages are marked only on success; otherwise they stay unread and the next
				// markAsRead includes them again.
				for(Message m:unread){
					m.readState=true;
					rebind(m);
				}
			}
		}).exec(this);
	}

	private void send(){
		String text=edit.getText().toString();
		// Nothing goes for blank text without attachments, or while attachView is busy; text of
		// spaces plus one attachment does send.
		if((text.trim().length()==0 && attachView.getNumAttachments()==0) || attachView.busy)
			return;
		Message m=new Message();
		m.out=true;
		m.sender=Global.uid;
		// Unix seconds from the device clock.
		m.time=(int)(System.currentTimeMillis()/1000L);
		m.setText(text);
		ArrayList<String> atts=new ArrayList<String>();
		// The entries are taken as the view holds them: picked URIs or "A…" strings.
		for(int i=0;i<attachView.getNumAttachments();i++)
			atts.add(attachView.getUriAt(i));
		// Input and attachments are cleared before the send, so a second tap finds nothing to
		// send.
		edit.setText("");
		attachView.reset();
		addMessages(java.util.Collections.singletonList(m), messages.size());
		scrollToEnd();
		send(m, atts);
	}

	/**
	 * Sends the message on a thread of its own: each picked photo is uploaded first
	 * (NewPostActivity.attachmentIDs with photos.getMessagesUploadServer and
	 * photos.saveMessagesPhoto), then messages.send
	 * gives the message's id. A message with attachments is then shown as the server keeps it.
	 */
	private void send(final Message m, final ArrayList<String> atts){
		// Raised on the UI thread before the thread starts and lowered on the UI thread once it
		// ends, so the receiver sees every send in flight.
		sending++;
		new Thread(new Runnable(){
			public void run(){
				// An array, so the anonymous handler can write to it. It stays 0 after an
				// exception or when there is no "response", and 0 means failed.
				final int[] mid={0};
				try{
					// Picked photos are uploaded here; an empty string means no attachment.
					String attachment=NewPostActivity.attachmentIDs(atts, "photos.getMessagesUploadServer", "photos.saveMessagesPhoto", 0);
					APIRequest r=new APIRequest("messages.send").param("message", m.text);
					if(peerID>2000000000)
						r.param("chat_id", peerID-2000000000);
					else
						r.param("uid", peerID);
					if(attachment.length()>0)
						r.param("attachment", attachment);
					r.handler(new APIRequest.APIHandler(){
						public void success(JSONObject o){
							mid[0]=o.optInt("response");
						}
					}).execSync();
				}catch(Exception x){
					Log.w("vk", x);
				}
				runOnUiThread(new Runnable(){
					public void run(){
						sending--;
						sent(m, mid[0], atts);
					}
				});
			}
		}).start();
	}

	private void sent(final Message m, int mid, ArrayList<String> atts){
		// With mid 0, the message is kept in failed with its attachments, and the rebind shows the
		// failed mark and the resend tap.
		if(mid==0){
			failed.put(m, atts);
			rebind(m);
			return;
		}
		m.id=mid;
		// Keeps total in step with numSent, which grew with the new id.
		total++;
		// With attachments, the full message is fetched so the row shows what the server stored
		// rather than the local picks.
		if(atts.size()>0){
			new MessagesGetFull(mid).setCallback(new MessagesGetFull.Callback(){
				public void success(Message full){
					m.attachments=full.attachments;
					m.attachCount=full.attachCount;
					m.photoURLs=full.photoURLs;
					rebind(m);
				}
				public void fail(int ecode, String emsg){}
			}).exec(this);
		}
	}

	/** The add button of the attachments and the photo button: a photo from the gallery, or a track. */
	public void onShowAddAttach(){
		new AlertDialog.Builder(this).setItems(R.array.message_attach_options, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// Item 0 opens the system image picker; any other item opens the audio list in
				// select mode.
				if(which==0){
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, PICK_PHOTO);
				}else{
					Intent intent=new Intent(ChatActivity.this, AudioListActivity.class);
					intent.putExtra("select", true);
					startActivityForResult(intent, PICK_AUDIO);
				}
			}
		}).show();
	}

	public void onAllAttachmentsRemoved(){
		// The bar hides once the last attachment is removed.
		attachView.show=false;
		attachView.requestLayout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled pick or one without data changes nothing.
		if(resultCode!=RESULT_OK || data==null)
			return;
		if(requestCode==PICK_PHOTO && data.getData()!=null)
			attachView.add(data.getData().toString());
		if(requestCode==PICK_AUDIO){
			AudioFile f=(AudioFile)data.getParcelableExtra("audio");
			// An audio entry reads "Aaudio<oid>_<aid>|<artist>|<title>".
			attachView.add("Aaudio"+f.oid+"_"+f.aid+"|"+f.artist+"|"+f.title);
		}
		attachView.show=true;
		attachView.requestLayout();
	}

	/** The emoji picker pops down from the title's emoji button; a pick goes in at the cursor. */
	private void showEmojiPicker(View anchor){
		if(emojiPopup==null){
			EmojiPickerView picker=new EmojiPickerView(this);
			picker.setItemSize(Global.scale(40));
			picker.setSelectionListener(new EmojiPickerView.SelectionListener(){
				public void onEmojiSelected(String s){
					Editable t=edit.getText();
					// A selection of -1 is clamped to 0, and min/max order the ends so a backward
					// selection works; the emoji replaces any selected text.
					int a=Math.max(0, edit.getSelectionStart()), b=Math.max(0, edit.getSelectionEnd());
					t.replace(Math.min(a, b), Math.max(a, b), s);
				}
			});
			// The width is 340dp, capped at the screen width; the popup takes focus.
			emojiPopup=new PopupWindow(picker, Math.min(Global.scale(340), getResources().getDisplayMetrics().widthPixels), Global.scale(230), true);
			emojiPopup.setBackgroundDrawable(new ColorDrawable(0));
			emojiPopup.setOutsideTouchable(true);
		}
		// Puts the popup's right edge 23dp right of the anchor's centre. For example, at density 1
		// with a 48px anchor and a 340px popup: x=24-340+23=-293.
		emojiPopup.showAsDropDown(anchor, anchor.getWidth()/2-emojiPopup.getWidth()+Global.scale(23), 0);
	}

	/** LongPollService's news of this conversation: a new message, or a message read. */
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// Broadcasts about other conversations are ignored.
			if(intent.getIntExtra("peer_id", 0)!=peerID)
				return;
			if("com.syvitix.android.NEW_MESSAGE".equals(intent.getAction())){
				Message m=(Message)intent.getParcelableExtra("message");
				m.out=intent.getBooleanExtra("is_out", false);
				// a message of this screen's own sending is added when messages.send answers
				if(find(m.id)!=null || (m.out && sending>0))
					return;
				if(m.sender==0)
					m.sender=m.out ? Global.uid : peerID<2000000000 ? peerID : 0;
				if(intent.hasExtra("sender_photo") && m.sender!=0)
					photos.put(m.sender, intent.getStringExtra("sender_photo"));
				total++;
				addMessages(java.util.Collections.singletonList(m), messages.size());
				scrollToEnd();
				if(resumed)
					markAsRead(java.util.Collections.singletonList(m));
			}
			if("com.syvitix.android.MESSAGE_RSTATE_CHANGED".equals(intent.getAction())){
				// Only a message shown on this screen is updated.
				Message m=find(intent.getIntExtra("msg_id", 0));
				if(m!=null){
					m.readState=intent.getBooleanExtra("read_state", false);
					rebind(m);
				}
			}
		}
	};
}
