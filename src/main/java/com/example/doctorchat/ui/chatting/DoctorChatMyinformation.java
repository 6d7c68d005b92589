/*
 * Lets the user fill in name, age, sex, phone and ID number during a chat, and returns them as a
 * JSON string under the extra "json" with RESULT_OK. Each field is prefilled from the
 * modify_Content extra and falls back to the logged-in user. Age and sex come from a one-column
 * wheel popup, and their TextView tags hold the bare chosen value, so a null tag means nothing was
 * chosen. onSure checks every field before it builds the result.
 */
package com.example.doctorchat.ui.chatting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.entity.User;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.views.WheelView;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.ValidatorUtil;
import com.example.doctorchat.utils.WheelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天中填写个人信息：由 modify_Content（REGISTER_*）或登录用户预填，确认后返回 json
 */
public class DoctorChatMyinformation extends BaseFragmentActivity implements View.OnClickListener {

	private EditText mName, mPhone, mPersonNumber;
	private TextView mAge, mSex;
	private PopupWindow mPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerinfo_person_layout);
		initTitle();
		titleLeftBtn.setOnClickListener(this);
		String title = getIntent().getStringExtra("titleName");
		setTitle(HStringUtil.isEmpty(title) ? "资料填写" : title);
		findViewById(R.id.sure).setOnClickListener(this);
		mName = (EditText) findViewById(R.id.name);
		mAge = (TextView) findViewById(R.id.age);
		mSex = (TextView) findViewById(R.id.sex);
		mPhone = (EditText) findViewById(R.id.phone);
		mPersonNumber = (EditText) findViewById(R.id.number);
		mAge.setOnClickListener(this);
		mSex.setOnClickListener(this);

		JSONObject json;
		try {
			// A missing or malformed extra gives an empty object, so every field falls back to the
			// user.
			json = new JSONObject(getIntent().getStringExtra("modify_Content"));
		} catch (Exception e) {
			json = new JSONObject();
		}
		// 每项先取 modify_Content，空时取登录用户的资料
		User user = LoginServiceManeger.instance().getLoginEntity();
		if (user == null) {
			// An empty User is used when nobody is logged in, so the reads below need no null
			// checks.
			user = new User();
		}
		mName.setText(pick(json, "REGISTER_NAME", user.CUSTOMER_NAME));
		mName.setSelection(mName.getText().length());
		mPhone.setText(pick(json, "REGISTER_PHONE", user.PHONE_NUMBER));
		mPersonNumber.setText(pick(json, "REGISTER_NUMBER", user.CUSTOMER_ID_NUMBER));
		// Any "岁" suffix is stripped so the tag holds only the number: "35岁" gives tag "35" and
		// text "35岁".
		String age = pick(json, "REGISTER_AGE", user.CUSTOMER_AGE).replace("岁", "");
		if (age.length() > 0) {
			mAge.setText(age + "岁");
			mAge.setTag(age);
		}
		String sex = pick(json, "REGISTER_SEX", user.CUSTOMER_SEX);
		// Letter and Chinese codes are both accepted; any other value leaves sex unset, so the
		// user must pick it.
		if ("M".equals(sex) || "男".equals(sex) || "W".equals(sex) || "女".equals(sex)) {
			mSex.setText("M".equals(sex) || "男".equals(sex) ? "男" : "女");
			mSex.setTag(mSex.getText().toString());
		}
	}

	/**
	 * Prefers the JSON value and uses the default only when that value formats to empty.
	 */
	private String pick(JSONObject json, String key, String defValue) {
		String value = HStringUtil.stringFormat(json.optString(key));
		return value.length() > 0 ? value : HStringUtil.stringFormat(defValue);
	}

	@Override
	public void onClick(View v) {
		SystemUtils.hideSoftBord(this, mName);
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		case R.id.age:
			List<String> ages = new ArrayList<String>();
			// The wheel value at index i is i + 1.
			for (int i = 1; i <= 120; i++) {
				ages.add(String.valueOf(i));
			}
			showWheel(mAge, ages, "岁");
			break;
		case R.id.sex:
			List<String> sexs = new ArrayList<String>();
			sexs.add("男");
			sexs.add("女");
			showWheel(mSex, sexs, "");
			break;
		case R.id.sure:
			onSure();
			break;
		default:
			break;
		}
	}

	/**
	 * 单列滚轮；选中后文字 = 值 + suffix，tag = 值（下次打开时选中它）
	 */
	private void showWheel(final TextView textView, final List<String> values, final String suffix) {
		// Only one wheel popup is open at a time.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String value : values) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", value);
			list.add(map);
		}
		mPopupWindow = WheelUtils.showSingleWheel(this, list, textView, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked view carries the selected index as a tag keyed R.id.wheel_one, and
				// that index points into this same values list.
				String value = values.get((Integer) v.getTag(R.id.wheel_one));
				textView.setText(value + suffix);
				textView.setTag(value);
			}
		});
		// Preselects the earlier choice, so tag "35" matches index 34 of the age list; with no tag
		// or an unknown value, the wheel's default position stays.
		int index = textView.getTag() == null ? -1 : values.indexOf(textView.getTag().toString());
		if (mPopupWindow != null && index >= 0) {
			((WheelView) mPopupWindow.getContentView().findViewById(R.id.wheel_one)).setCurrentItem(index);
		}
	}

	/** 与 RegisterInfoActivity 相同的检查：姓名、年龄、性别、手机号、身份证号 */
	private void onSure() {
		String name = mName.getText().toString();
		if (HStringUtil.isEmpty(name)) {
			ToastUtil.showShort(this, "姓名不能为空");
			return;
		}
		if (mAge.getTag() == null) {
			ToastUtil.showShort(this, "请选择年龄");
			return;
		}
		if (mSex.getTag() == null) {
			ToastUtil.showShort(this, "请选择性别");
			return;
		}
		String phone = mPhone.getText().toString();
		if (!ValidatorUtil.checkMobile(phone)) {
			ToastUtil.showShort(this, "请输入正确的手机号码");
			return;
		}
		String number = mPersonNumber.getText().toString();
		// Only the length is checked, from 15 to 18 characters inclusive.
		if (HStringUtil.isEmpty(number) || number.length() < 15 || number.length() > 18) {
			ToastUtil.showShort(this, "请输入正确的身份号码");
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("REGISTER_NAME", name);
			json.put("REGISTER_AGE", mAge.getTag().toString());
			// The tag holds "男" or "女", whether it came from the prefill or the wheel, and is
			// mapped back to M or W.
			json.put("REGISTER_SEX", "男".equals(mSex.getTag()) ? "M" : "W");
			json.put("REGISTER_PHONE", phone);
			json.put("REGISTER_NUMBER", number);
			setResult(RESULT_OK, new Intent().putExtra("json", json.toString()));
			finish();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
