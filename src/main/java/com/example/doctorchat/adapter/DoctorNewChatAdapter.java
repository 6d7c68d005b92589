/*
 * Backs the chat ListView with an in-memory list of MessageEntity and picks one of two row layouts
 * from the sent flag. New messages come in through onDataChange (stored in ChatUserHelper first),
 * addData or addAll. These skip repeated ids and may read received text aloud through the shared
 * TextToSpeech. Older pages go to the front through onPullDataChange. getView builds each bubble's
 * text with getText, which uses getCard for order cards and getRetlist for robot replies, and adds
 * one button per retlist entry on received rows. A button either opens a form screen or feeds its
 * text back to the host through sendMsgToService.
 */
package com.example.doctorchat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.db.ChatUserHelper;
import com.example.doctorchat.entity.CardType;
import com.example.doctorchat.entity.MessageEntity;
import com.example.doctorchat.entity.ViewHolder;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.pay.demo.PayWebUtil;
import com.example.doctorchat.ui.chatting.ChatInputFragment;
import com.example.doctorchat.ui.chatting.DoctorChatMyinformation;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.SharePreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天列表：用户消息在右（头像 + 发送状态），医生/客服消息在左（文字、按钮、订单卡片）
 */
public class DoctorNewChatAdapter extends BaseAdapter {

	/** RoleActivity 保存的头像序号对应的图片 */
	private static final int[] HEADERS = { R.drawable.icon_header_default_selector,
			R.drawable.icon_header_man_selector, R.drawable.icon_header_wuman_selector };

	/**
	 * Button clicks need this to be the hosting Activity: the detailForm branch casts it to
	 * Activity, and sendMsgToService sends only if it implements DoctorInputControlListerner.
	 */
	private final Context mContext;
	private final List<MessageEntity> mList = new ArrayList<MessageEntity>();
	private final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
	/**
	 * Optional; when set, sendMsgToService switches it to always-scroll so the list follows the
	 * message being sent.
	 */
	private ListView mListView;
	/**
	 * Read when a button is clicked, not when buttons are built, so setBtnOnClick(false) also
	 * disables buttons already on screen.
	 */
	private boolean mBtnOnClick = true;
	/**
	 * Null after destorySpeed; every use checks for null, so speaking and stopping do nothing once
	 * the engine is released.
	 */
	private TextToSpeech mTts;
	/**
	 * false 表示问题来自语音，此后收到的回复用 TextToSpeech 朗读
	 */
	public boolean isSoftword = true;

	public DoctorNewChatAdapter(Context context) {
		mContext = context;
		mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				// mTts may still be null here if the engine reports before the constructor's
				// assignment or after destorySpeed, so the language is set only when the engine is
				// ready and present.
				if (status == TextToSpeech.SUCCESS && mTts != null) {
					mTts.setLanguage(Locale.CHINA);
				}
			}
		});
	}

	/**
	 * 追加一条消息并存库，返回存下的实体（发送回调更新的就是它）
	 */
	public MessageEntity onDataChange(MessageEntity entity) {
		// insert sets the row id on the same object, so the returned entity is the one whose send
		// state can later be updated by row. It is stored even when addData then skips it as a
		// duplicate id.
		MessageEntity stored = ChatUserHelper.getInstance(mContext).insert(entity);
		addData(stored);
		return stored;
	}

	/** 追加一条消息；已有同 id 的消息时忽略 */
	public void addData(MessageEntity entity) {
		// A null or empty id is never treated as a duplicate, so such messages are always
		// appended; doEquestoId scans the whole list each time.
		if (entity == null || (!HStringUtil.isEmpty(entity.getId()) && doEquestoId(entity.getId()))) {
			return;
		}
		mList.add(entity);
		String text = getText(entity);
		// Only received, non-card messages with text are read aloud, and only after isSoftword was
		// set false. QUEUE_ADD puts replies behind any speech in progress, and the list size after
		// adding serves as the utterance id.
		if (!isSoftword && !entity.isSendFlag() && getCard(entity) == null && mTts != null && text != null) {
			mTts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(mList.size()));
		}
		notifyDataSetChanged();
	}

	public void addAll(List<MessageEntity> list) {
		// Iterates a copy, so the loop is unaffected if list changes while entries are added; each
		// entry still goes through the duplicate check and speech in addData.
		for (MessageEntity entity : new ArrayList<MessageEntity>(list)) {
			addData(entity);
		}
	}

	public void removeAll() {
		// Clears only the displayed list; rows already stored through ChatUserHelper stay.
		mList.clear();
		notifyDataSetChanged();
	}

	/** 下拉加载的更早消息插到最前 */
	public void onPullDataChange(List<MessageEntity> list) {
		// Unlike addData, this does no duplicate check and no speech: the page goes in as given,
		// in its own order, ahead of every current message.
		mList.addAll(0, list);
		notifyDataSetChanged();
	}

	/** 是否已有该 id 的消息 */
	public boolean doEquestoId(String id) {
		for (MessageEntity entity : mList) {
			if (id != null && id.equals(entity.getId())) {
				return true;
			}
		}
		return false;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	/** 以用户身份发送一段文字（走宿主的输入回调） */
	public void sendMsgToService(String msg) {
		// Nothing is sent when the context does not implement the input listener.
		if (mContext instanceof ChatInputFragment.DoctorInputControlListerner) {
			if (mListView != null) {
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}
			((ChatInputFragment.DoctorInputControlListerner) mContext).onMessageSend(msg);
		}
	}

	/** 按钮是否响应点击 */
	public void setBtnOnClick(boolean onClick) {
		mBtnOnClick = onClick;
	}

	/** 停止朗读 */
	public void stopRecoard() {
		if (mTts != null) {
			mTts.stop();
		}
	}

	/** 释放朗读 */
	public void destorySpeed() {
		if (mTts != null) {
			// shutdown releases the engine, and nulling the field makes later speech and stop
			// calls skip it, so this adapter can no longer speak.
			mTts.shutdown();
			mTts = null;
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public MessageEntity getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types matching getItemViewType, so ListView recycles left rows only into left rows
		// and right rows only into right rows; getView relies on this when it reuses convertView
		// without checking its layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mList.get(position).isSendFlag() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageEntity entity = mList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// The layout is chosen only on first inflation; a recycled view already has the
			// matching layout because of getItemViewType.
			convertView = LayoutInflater.from(mContext).inflate(entity.isSendFlag()
					? R.layout.doctor_chat_item_right : R.layout.doctor_chat_item_left, parent, false);
			holder = new ViewHolder();
			holder.timeTextV = (TextView) convertView.findViewById(R.id.chat_time);
			holder.headerImageV = (ImageView) convertView.findViewById(R.id.chat_header);
			holder.contentTextV = (TextView) convertView.findViewById(R.id.chat_content);
			holder.playPbV = (ProgressBar) convertView.findViewById(R.id.chat_progress);
			holder.stateCheckbV = (CheckBox) convertView.findViewById(R.id.chat_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.entity = entity;
		Long date = entity.getDate();
		Long prev = position > 0 ? mList.get(position - 1).getDate() : null;
		// The time header shows on the first row and whenever more than 5 * 60 * 1000 = 300000 ms
		// passed since the previous row. A gap of 299999 ms hides it and 300001 ms shows it. A row
		// with a null date never shows one, and the row after a null-dated row always does if it
		// has a date.
		boolean showTime = date != null && (prev == null || date - prev > 5 * 60 * 1000);
		holder.timeTextV.setVisibility(showTime ? View.VISIBLE : View.GONE);
		if (showTime) {
			holder.timeTextV.setText(mFormat.format(new Date(date)));
		}
		LinearLayout btnLayout = (LinearLayout) convertView.findViewById(R.id.chat_btns);
		if (entity.isSendFlag()) {
			int header = SharePreUtils.getChatHeaderType(mContext);
			// Saved values out of range fall back to index 0: a stored 5 or -1 shows HEADERS[0].
			holder.headerImageV.setImageResource(HEADERS[header >= 0 && header < HEADERS.length ? header : 0]);
			// Send state 2 shows the progress spinner and 0 shows the state check box; state 1
			// hides both.
			holder.playPbV.setVisibility(2 == entity.getSendState() ? View.VISIBLE : View.GONE);
			holder.stateCheckbV.setVisibility(0 == entity.getSendState() ? View.VISIBLE : View.GONE);
		} else {
			holder.headerImageV.setImageResource(R.drawable.launcher_icon);
			// A recycled left row still holds the previous message's buttons, so they are cleared
			// and hidden before any are rebuilt below.
			btnLayout.removeAllViews();
			btnLayout.setVisibility(View.GONE);
		}
		holder.contentTextV.setText(getText(entity));
		// Clears a card listener that a recycled row may still carry from its earlier message.
		holder.contentTextV.setOnClickListener(null);
		// Card messages, sent or received, open the order detail page keyed by ORDER_ID and get no
		// buttons.
		final JSONObject card = getCard(entity);
		if (card != null) {
			holder.contentTextV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, PayWebUtil.class);
					intent.putExtra(PayWebUtil.TITLE_NAME, "订单详情");
					intent.putExtra(PayWebUtil.URL_PARAME, HttpRestClient.getmHttpUrls().CREATEORDER
							+ "?Type=returnOrderMesg&ORDER_ID=" + card.optString("ORDER_ID"));
					mContext.startActivity(intent);
				}
			});
		} else if (!entity.isSendFlag()) {
			// Only received messages whose first content element has redflag "1" get buttons; null
			// entries in btns are skipped.
			JSONObject retlist = getRetlist(entity);
			JSONArray btns = retlist == null ? null : retlist.optJSONArray("btns");
			for (int i = 0; btns != null && i < btns.length(); i++) {
				final JSONObject btn = btns.optJSONObject(i);
				if (btn == null) {
					continue;
				}
				TextView btnView = new TextView(mContext);
				btnView.setText(btn.optString("cont"));
				btnView.setTextColor(0xFF3D8BE8);
				btnView.setBackgroundResource(R.drawable.doctor_chat_item_btn_bg);
				// pad is 8 dp in pixels: at density 2.0 it is 16 px, giving 32 px left and right,
				// 16 px top and bottom, and a 16 px top margin.
				int pad = (int) (8 * mContext.getResources().getDisplayMetrics().density);
				btnView.setPadding(2 * pad, pad, 2 * pad, pad);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.topMargin = pad;
				btnLayout.addView(btnView, lp);
				btnView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mBtnOnClick) {
							return;
						}
						// A detailForm button opens the form screen with the whole button JSON;
						// any other button sends its cont text as if the user had typed it.
						if ("detailForm".equals(btn.optString("identifier"))) {
							Intent intent = new Intent(mContext, DoctorChatMyinformation.class);
							intent.putExtra("modify_Content", btn.toString());
							intent.putExtra("titleName", btn.optString("cont"));
							((Activity) mContext).startActivityForResult(intent, 200);
						} else {
							sendMsgToService(btn.optString("cont"));
						}
					}
				});
				// Shown once at least one button has been added; with an empty or missing btns
				// array the layout stays hidden.
				btnLayout.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/** CARDTYPE 22..25 的订单卡片内容，否则 null */
	private JSONObject getCard(MessageEntity entity) {
		try {
			// A null or non-numeric CARDTYPE throws here and, like malformed card JSON, ends in
			// null.
			int type = Integer.parseInt(entity.getCARDTYPE());
			// Types outside SHOP_CARD..COMPARE_CARD give null even when the content is valid JSON.
			if (type >= CardType.SHOP_CARD && type <= CardType.COMPARE_CARD) {
				return new JSONObject(entity.getContent());
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** 机器人消息的 retlist（redflag 为 "1" 时 smsTEXT 即 retlist），否则 null */
	private JSONObject getRetlist(MessageEntity entity) {
		// Only the first element of the content array is examined, and its smsTEXT must itself be
		// a JSON object string; otherwise the result is null.
		JSONArray array = entity.getContentJsonArray();
		JSONObject first = array == null ? null : array.optJSONObject(0);
		if (first != null && "1".equals(first.optString("redflag"))) {
			try {
				return new JSONObject(first.optString("smsTEXT"));
			} catch (Exception e) {
			}
		}
		return null;
	}

	/** 气泡里显示的文字 */
	private String getText(MessageEntity entity) {
		// Card text is four lines: order name, description, "价格：" plus price, and "状态：" plus
		// status title; missing keys give empty strings.
		JSONObject card = getCard(entity);
		if (card != null) {
			return card.optString("ORDER_NAME") + "\n" + card.optString("ORDER_DESC") + "\n价格："
					+ card.optString("PAY_PRICE") + "\n状态：" + card.optString("STATUS_TITLE");
		}
		JSONArray array = entity.getContentJsonArray();
		JSONObject first = array == null ? null : array.optJSONObject(0);
		// Sent messages, and received ones without a first JSON object, show content; smsTEXT
		// stands in only when content is null and a first object exists.
		if (entity.isSendFlag() || first == null) {
			return entity.getContent() != null || first == null ? entity.getContent()
					: first.optString("smsTEXT");
		}
		JSONObject retlist = getRetlist(entity);
		// Robot replies that have a retlist show its cont; other received messages show smsTEXT
		// from the first element.
		return retlist != null ? retlist.optString("cont") : first.optString("smsTEXT");
	}
}
