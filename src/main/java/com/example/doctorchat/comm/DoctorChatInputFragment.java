/*
 * Chat input panel that sends typed or dictated text to the hosting activity. onAttach stores the
 * activity, and initView then wires the buttons and builds the speech recognizer and its dialog
 * from it, so the attach step must come first. The switch button clears the text, applies
 * recognizer settings from shared preferences and opens the dictation dialog. Each result is
 * merged by its "sn" field into mIatResults and written back into the edit box. The send button
 * hands the box's text to the listener and resets the box and any checked boxes.
 */
package com.example.doctorchat.comm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.example.doctorchat.R;
import com.example.doctorchat.utils.JsonParser;
import com.example.doctorchat.utils.MResource;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorChatInputFragment extends Fragment implements View.OnClickListener {
	private Activity mActivity;
	private View mView;
	View mDeletePanelV, mInputPanelV;
	DoctorInputControlListerner mControlListerner;
	/**
	 * Checked boxes in the order they were picked, which is the order their labels are joined into
	 * the edit box.
	 */
	final List<CheckBox> selectedList = new ArrayList<CheckBox>();
	/**
	 * "1" makes onNumberSoftClick single-choice; any other value, including this default "2",
	 * makes it multi-choice.
	 */
	public String mChoiceType = "2";

	public EditText mEditText;
	Button mDeletBtn;
	
	/**
	 * 语音识别
	 */
	private SpeechRecognizer mIat;	
	private RecognizerDialog mIatDialog;
	private SharedPreferences mSharedPreferences;	
	//引擎类型
	private String mEngineType = "cloud";
	private final String PREFER_NAME = "com.iflytek.setting";
	
	/**
	 * 用HashMap存储听写结果
	 */	
	private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(
				R.layout.chat_doctor_input_controller_layout, null);
		initView(mView);
		return mView;
	}

	private void initView(View view) {
		view.findViewById(R.id.chat_delete_btn1).setOnClickListener(this);
		view.findViewById(R.id.chat_delete_btn2).setOnClickListener(this);
		mDeletBtn = ((Button) view.findViewById(R.id.chat_delete_btn3));
		mDeletBtn.setOnClickListener(this);
		mEditText = (EditText) view.findViewById(R.id.chat_edit);
		// This view id is resolved by name at runtime rather than through R.id.
		mDeletePanelV = view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "delete_panel"));
		mInputPanelV = view.findViewById(R.id.input_layout);

		view.findViewById(R.id.chat_send_btn).setOnClickListener(this);
		// onClick matches R.id.chat_switch, so this click reaches onChatSwitch only when the name
		// lookup returns that same id.
		view.findViewById(
				MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_switch"))
				.setOnClickListener(this);
		
		// Uses mActivity, which onAttach has set before onCreateView runs.
		initVoiceData();
	}
	
	/**
	 * 初始化语音数据
	 */
	private void initVoiceData(){
		// 初始化识别对象
		SpeechUtility.createUtility(mActivity, "appid=" + getString(R.string.app_id));
		// The recognizer and the dialog share mInitListener, which shows a toast whenever
		// initialisation reports a nonzero code.
		mIat = SpeechRecognizer.createRecognizer(mActivity, mInitListener);
		mIatDialog = new RecognizerDialog(mActivity, mInitListener);
		//使用SharedPreferences存储数据
		mSharedPreferences = mActivity.getSharedPreferences(PREFER_NAME,Activity.MODE_PRIVATE);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// initVoiceData made both for this view
		mIatDialog.dismiss();
		// Any session still running is cancelled before the recognizer is destroyed.
		mIat.cancel();
		mIat.destroy();
	}

	@Override
	public void onAttach(Activity activity) {
		// If the activity does not implement the interface, the listener stays null and
		// onSendMessage drops the message.
		if (activity instanceof DoctorInputControlListerner) {
			mControlListerner = (DoctorInputControlListerner) activity;
		}
		this.mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v) {
		// Clicks from the three delete buttons also land here and fall through to default.
		switch (v.getId()) {
		case R.id.chat_switch: {
			this.onChatSwitch();
			break;
		}
		case R.id.chat_send_btn: {
			this.onSendMessage();
			break;
		}

		default:
			break;
		}
	}
	
	/**
	 * 单选按钮点击事件
	 * @param checkBox
	 */
	 private void onNumberSoftClick(CheckBox checkBox){
		// In single-choice mode, unchecking clears the selection and the text. Checking a box
		// unchecks every other box and puts only its label in the box.
		if("1".equals(mChoiceType)){
			if(!checkBox.isChecked()){
				selectedList.clear();
				mEditText.setText(null);
			}else{
				for(int i = 0 ; i < selectedList.size(); i++){
					selectedList.get(i).setChecked(false);
				}
				selectedList.clear();
				selectedList.add(checkBox);
				mEditText.setText(checkBox.getText());
			}
		}else{
			// In multi-choice mode each click toggles the box in or out. The remaining labels are
			// then joined with commas: boxes "A" and "B" give "A,B," and the trailing comma is cut
			// to "A,B". An empty selection leaves "".
			if(selectedList.contains(checkBox)){
				selectedList.remove(checkBox);
			}else{
				selectedList.add(checkBox);
			}
			String selectedText = "";
			for(CheckBox box : selectedList){
				selectedText += box.getText()+",";
			}
			if(selectedText.length()>0){
				selectedText = selectedText.substring(0, selectedText.length()-1);
			}
			mEditText.setText(selectedText);
		}
	}

	public void onSoftBordChange(String type) {
		this.hideSoftBord();
	}

	public void hideSoftBord() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// After asking for the keyboard to hide, the calling thread waits 300 ms before returning.
		// Callers such as onChangeEditorMode therefore switch panels only after that pause.
		imm.hideSoftInputFromWindow(this.mEditText.getWindowToken(),
				0);
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void onUpdateSelectedNumber(int number) {
	}

	/**
	 * true shows the delete panel in place of the input panel; false restores the input panel.
	 */
	public void onChangeEditorMode(boolean select) {
		if (select) {
			this.hideSoftBord();
			this.mDeletePanelV.setVisibility(View.VISIBLE);
			this.mInputPanelV.setVisibility(View.GONE);
		} else {
			this.mDeletePanelV.setVisibility(View.GONE);
			this.mInputPanelV.setVisibility(View.VISIBLE);
		}
	}

	public interface DoctorInputControlListerner {
		void onMessageSend(String message);
	}
	
	private void onChatSwitch() {
		this.hideSoftBord();
		// Old text and stored segments are cleared, so a new dictation session does not append to
		// the previous one.
		this.mEditText.setText(null);
		mIatResults.clear();
		//设置参数
		setParam();
		// setParam has already run, so the dialog starts with the current preferences.
		mIatDialog.setListener(recognizerDialogListener);
		mIatDialog.show();
	}
	
	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener()
	{
		public void onResult(RecognizerResult results, boolean isLast) {
			// isLast is ignored; every partial result is merged at once.
			printResult(results);
		}

		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {
			ToastUtil.showShort(mActivity, error.getPlainDescription(true));
		}

	};
	
	/**
	 * Results are keyed by their "sn" value in a LinkedHashMap. A repeated sn replaces its earlier
	 * text in place, and the box always shows every segment in arrival order: sn 1 "hello" then sn
	 * 2 "world" shows "helloworld". If the JSON cannot be parsed, sn stays null and the text is
	 * stored under a null key.
	 */
	private void printResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		// 读取json结果中的sn字段
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());
			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mIatResults.put(sn, text);
		StringBuffer resultBuffer = new StringBuffer();
		for (String key : mIatResults.keySet()) {
			resultBuffer.append(mIatResults.get(key));
		}

		mEditText.setText(resultBuffer.toString());
		// Moves the cursor to the end of the rebuilt text.
		mEditText.setSelection(mEditText.length());
	}
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			if (code != 0) {
				ToastUtil.showShort(mActivity, "初始化失败，错误码：" + code);
			}
		}
	};
	
	/**
	 * 参数设置
	 */
	public void setParam() {
		// 清空参数
		mIat.setParameter("params", null);
		
		// 设置听写引擎
		mIat.setParameter("engine_type", mEngineType);
		// 设置返回结果格式
		mIat.setParameter("result_type", "json");

		// Preferences are re-read on each call, so changes apply at the next dictation. "en_us"
		// selects English with no accent. Any other value selects Chinese and is passed on as the
		// accent, with "mandarin" as the default.
		String lag = mSharedPreferences.getString("iat_language_preference",
				"mandarin");
		if (lag.equals("en_us")) {
			// 设置语言
			mIat.setParameter("language", "en_us");
		} else {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", lag);
		}

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "4000"));
		
		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
		mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "1000"));
		
		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "1"));
		
		// 设置音频保存路径
		mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/iflytek/wavaudio.pcm");
		
		// 设置听写结果是否结果动态修正，为“1”则在听写过程中动态递增地返回结果，否则只在听写结束之后返回最终结果
		mIat.setParameter("asr_dwa", mSharedPreferences.getString("iat_dwa_preference", "0"));
	}
	
	/**
	 * 发送信息
	 */
	private void onSendMessage(){
		SystemUtils.hideSoftBord(getActivity(), mEditText);
		String message = mEditText.getEditableText().toString();
		// The text was read on the line above, before the box is cleared here; reversing the two
		// lines would send an empty string.
		mEditText.setText(null);
		for(CheckBox box : selectedList){
			box.setChecked(false);
		}
		selectedList.clear();
		if(mControlListerner!=null){
			mControlListerner.onMessageSend(message);
		}
	}
	
	/**
	 * 显示软键盘
	 */
	private void showSoftBord() {
		// The box must be focusable and focused before the soft keyboard can attach to it.
		mEditText.setFocusable(true);
		mEditText.requestFocus();
		
		SystemUtils.showSoftMode(mEditText);
	}
}
