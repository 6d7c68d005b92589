/*
 * Edits the logged-in user's name, age and sex and saves them to the server. initView fills the
 * fields from the User held by LoginServiceManeger. Age and sex are picked from popup wheels built
 * in showPop, which share one list, mList, and one popup field. saveData validates the fields and
 * converts the shown values back to server form: age without its "岁" suffix, and sex as M or W. It
 * posts them together with the stored ID number. On response code 1 it writes the same values into
 * the cached User, stores it with setUser and goes back. Two other rows open the phone and
 * password screens.
 */
package com.example.doctorchat.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.doctorchat.R;
import com.example.doctorchat.comm.BaseFragmentActivity;
import com.example.doctorchat.entity.User;
import com.example.doctorchat.net.http.HttpRestClient;
import com.example.doctorchat.net.http.JsonHttpResponseHandler;
import com.example.doctorchat.net.http.RequestParams;
import com.example.doctorchat.socket.LoginServiceManeger;
import com.example.doctorchat.ui.views.WheelView;
import com.example.doctorchat.utils.HStringUtil;
import com.example.doctorchat.utils.SystemUtils;
import com.example.doctorchat.utils.ToastUtil;
import com.example.doctorchat.utils.WheelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人设置
 */
public class PersonSettingActivity extends BaseFragmentActivity implements View.OnClickListener{
    private EditText mName;
    private TextView mAge,mSex;
    /**
     * Rows of the wheel currently shown, each a map with one "name" entry. The list is rebuilt on
     * every showPop call and read by the wheel callbacks.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private PopupWindow mPopupWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_person_layout);
        this.initView();
    }

    private void initView() {
        this.initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("个人设置");
        this.setRight("保存", this);
        this.setNeedBackGesture();
        this.findViewById(R.id.change_number).setOnClickListener(this);
        this.findViewById(R.id.change_pswd).setOnClickListener(this);
        mName = (EditText) this.findViewById(R.id.name);
        mAge = (TextView) this.findViewById(R.id.age);
        mSex = (TextView) this.findViewById(R.id.sex);
        User user = LoginServiceManeger.instance().getLoginEntity();

        mAge.setOnClickListener(this);
        mSex.setOnClickListener(this);
        mName.setText(user.CUSTOMER_NAME);
        mName.setSelection(mName.getText().length());

        if(!HStringUtil.isEmpty(user.CUSTOMER_AGE)) {
            // Age is shown with a "岁" suffix; saveData strips the last character to get the number
            // back.
            mAge.setText(user.CUSTOMER_AGE + "岁");
        }
        String sex = user.CUSTOMER_SEX;
        if(!HStringUtil.isEmpty(sex)) {
            // "W" shows as "女", and any other non-empty value shows as "男".
            mSex.setText(sex.equals("W")? "女" : "男");
        }
    }

    @Override
    public void onClick(View v) {
    	SystemUtils.hideSoftBord(PersonSettingActivity.this, mName);
        switch (v.getId()) {
            case R.id.title_back:
                this.onBackPressed();
                break;
            case R.id.sex:
                showPop(2,mSex);
                break;
            case R.id.title_right2:
                saveData();
                break;
            case R.id.age:
                showPop(1,mAge);
                break;
            case R.id.change_number:
               startActivity(new Intent(this, UpdatePhoneActivity.class));
                break;
            case R.id.change_pswd:
                startActivity(new Intent(this, UpdatePswdActivity.class));
                break;
        }
    }

    /**
     * A choose value of 1 builds the age wheel; any other value builds the sex wheel. textView is
     * the field the picked value is written into, and its tag preselects the wheel.
     */
    private void showPop(int choose,final TextView textView){
        // mList is about to be cleared and refilled, and an open wheel's callback reads from it,
        // so any open popup is dismissed first.
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
        mPopupWindow = null;
        mList.clear();
        if(1 == choose){
            // Entry i holds the age i+1, giving ages 1 to 120 at positions 0 to 119.
            for(int i = 0; i< 120;i++){
                Map<String,String> map = new HashMap<String,String>();
                map.put("name",String.valueOf(i+1));
                mList.add(map);
            }
            mPopupWindow = WheelUtils.showSingleWheel(this,mList,textView,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked position comes from the clicked view's wheel_one tag and indexes
                    // mList, so position 34 gives "35", shown as "35岁".
                    int index = (Integer)v.getTag(R.id.wheel_one);
                    String age = mList.get(index).get("name");
                    textView.setText(age+"岁");
                    // The tag keeps the bare number for preselecting the wheel next time. In this
                    // file the tag is set only in these callbacks, so no position is preset on the
                    // first popup after the screen opens.
                    textView.setTag(age);
                }
            });
            if(textView.getTag()!= null){
                WheelView wheelView = (WheelView)mPopupWindow.getContentView().findViewById(R.id.wheel_one);
                // Reverses the mapping above: tag "35" selects position 34.
                wheelView.setCurrentItem(Integer.valueOf(textView.getTag().toString())-1);
            }
        }else{
            Map<String,String> map = new HashMap<String,String>();
            map.put("name","男");
            mList.add(map);
            map = new HashMap<String,String>();
            map.put("name","女");
            mList.add(map);
            mPopupWindow = WheelUtils.showSingleWheel(this,mList,textView,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag(R.id.wheel_one);
                    String sex = mList.get(index).get("name");
                    textView.setText(sex);
                    textView.setTag(sex);
                }
            });
            if(textView.getTag()!= null){
                WheelView wheelView = (WheelView)mPopupWindow.getContentView().findViewById(R.id.wheel_one);
                // "男" is position 0 and "女" is position 1, matching the order the two rows were
                // added.
                if("男".equals(textView.getTag().toString())) {
                    wheelView.setCurrentItem(0);
                }else{
                    wheelView.setCurrentItem(1);
                }
            }
        }
    }

    private void saveData() {
        final String  name = mName.getText().toString();
        if(HStringUtil.isEmpty(name)){
            ToastUtil.showShort(this, "姓名不能为空");
            return;
        }
        final String  age = mAge.getText().toString();
        if(HStringUtil.isEmpty(age)){
            ToastUtil.showShort(this, "请选择年龄");
            return;
        }
        final String sex = mSex.getText().toString();
        if(HStringUtil.isEmpty(sex)){
            ToastUtil.showShort(this, "请选择性别");
            return;
        }

        RequestParams params=new RequestParams();
        User user = LoginServiceManeger.instance().getLoginEntity();
        params.put("customerId",user.CUSTOMER_ID);
        params.put("customerName",name);
        // Drops the last character, the "岁" suffix, so "35岁" becomes "35". This relies on the text
        // coming from initView or the age wheel, which both append the suffix.
        params.put("customerAge",age.substring(0,age.length()-1));
        // Any sex text other than "男" is sent as W.
        if("男".equals(sex)) {
            params.put("customerSex", "M");
        }else{
            params.put("customerSex", "W");
        }
        // The ID number is not editable here, so the stored one is sent back unchanged.
        params.put("customerIdNumber",user.CUSTOMER_ID_NUMBER);
        HttpRestClient.doHttpUPDATECUSMESG(
                params,
                new JsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The server message is toasted for any code; only code 1 updates the
                        // cache and leaves.
                        ToastUtil.showShort(PersonSettingActivity.this,
                                response.optString("message"));
                        //请求成功
                        int code = response.optInt("code");
                        if(1 == code){
                            // The cached User is updated only after the server accepts, using the
                            // same conversions as the request, so later reads of it match what was
                            // saved.
                            User user = LoginServiceManeger.instance().getLoginEntity();
                            if("男".equals(sex)) {
                                user.CUSTOMER_SEX = "M";
                            }else{
                                user.CUSTOMER_SEX = "W";
                            }
                            user.CUSTOMER_AGE = age.substring(0,age.length()-1);
                            user.CUSTOMER_NAME = name;
                            LoginServiceManeger.instance().setUser(user);
                            onBackPressed();
                        }
                    }
                }
        );
    }
}
