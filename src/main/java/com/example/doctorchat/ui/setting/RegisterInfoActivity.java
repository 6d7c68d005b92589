/*
 * Fills in registration details: name, age, sex, phone and ID number. Name, age and sex are
 * prefilled from the User held by LoginServiceManeger and are edited as on the personal settings
 * screen, with showPop wheels sharing mList and mPopupWindow. The confirm button runs onSendHttp,
 * which also checks the phone and the typed ID number; saveData sends the stored ID number
 * instead. Both build the same request and hand it to sendData. sendData posts it and, on response
 * code 1, copies the values into the cached User, stores it and goes back.
 */
package com.example.doctorchat.ui.setting;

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
import com.example.doctorchat.utils.ValidatorUtil;
import com.example.doctorchat.utils.WheelUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册信息填写
 */
public class RegisterInfoActivity extends BaseFragmentActivity implements View.OnClickListener{
    private EditText mName,mPersonNumber,mPhone;
    private TextView mAge,mSex;
    /**
     * Wheel rows, each a map with one "name" entry; the list is cleared and rebuilt by every
     * showPop call.
     */
    private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
    private PopupWindow mPopupWindow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registerinfo_person_layout);
        this.initView();
    }

    private void initView() {
        this.initTitle();
        titleLeftBtn.setOnClickListener(this);
        titleTextV.setText("资料填写");
        this.setNeedBackGesture();
        this.findViewById(R.id.sure).setOnClickListener(this);
        mName = (EditText) this.findViewById(R.id.name);
        mAge = (TextView) this.findViewById(R.id.age);
        mSex = (TextView) this.findViewById(R.id.sex);

        mAge.setOnClickListener(this);
        mSex.setOnClickListener(this);
        User user = LoginServiceManeger.instance().getLoginEntity();

        mName.setText(user.CUSTOMER_NAME);
        mName.setSelection(mName.getText().length());

        // The age is shown with a "岁" suffix, which onSendHttp and saveData later strip.
        mAge.setText(user.CUSTOMER_AGE + "岁");

        String sex = user.CUSTOMER_SEX;
        if (!HStringUtil.isEmpty(sex)) {
            // "W" maps to "女", and any other non-empty value to "男". The reverse mapping is in
            // onSendHttp and saveData.
            mSex.setText(sex.equals("W") ? "女" : "男");
        }
       // Phone and ID number fields are not prefilled; onSendHttp reads what was typed.
       mPhone=(EditText)findViewById(R.id.phone);
       mPersonNumber=(EditText)findViewById(R.id.number);
    }

    @Override
    public void onClick(View v) {
    	// The keyboard is hidden before every click action, back included.
    	SystemUtils.hideSoftBord(RegisterInfoActivity.this,mName);
        switch (v.getId()) {
            case R.id.title_back:
                this.onBackPressed();
                break;
            case R.id.sex:
                showPop(2,mSex);
                break;
            case R.id.sure:
            	onSendHttp();
                break;
            case R.id.title_right2:
                // saveData differs from onSendHttp only in skipping the phone and ID checks and
                // sending the stored ID number.
                saveData();
                break;
            case R.id.age:
                showPop(1,mAge);
                break;
        }
    }

    /**
     * Checks run in order: name, age, sex, phone format, then ID number length. The first failure
     * shows a toast and stops. The request is then filled and sent as in saveData, with the ID number typed.
     */
    private void onSendHttp() {
        final String name = mName.getText().toString();
        if (HStringUtil.isEmpty(name)) {
            ToastUtil.showShort(this, "姓名不能为空");
            return;
        }
        final String age = mAge.getText().toString();
        if (HStringUtil.isEmpty(age)) {
            ToastUtil.showShort(this, "请选择年龄");
            return;
        }
        final String sex = mSex.getText().toString();
        if (HStringUtil.isEmpty(sex)) {
            ToastUtil.showShort(this, "请选择性别");
            return;
        }
        if(!ValidatorUtil.checkMobile(mPhone.getText().toString())){
            ToastUtil.showShort(this, "请输入正确的手机号码");
            return;
        }
        final String pNumber=mPersonNumber.getText().toString();
        // Any length from 15 to 18 inclusive passes, so 16 or 17 characters are accepted too; 14
        // or 19 fail.
        if(HStringUtil.isEmpty(pNumber)||pNumber.length()<15||pNumber.length()>18){
            ToastUtil.showShort(this, "请输入正确的身份号码");//居民证是15或18位
            return;
        }

        RequestParams params=new RequestParams();
        User user = LoginServiceManeger.instance().getLoginEntity();
        params.put("customerId",user.CUSTOMER_ID);
        params.put("customerName",name);
        // Removes the one-character "岁" suffix, so "28岁" becomes "28".
        params.put("customerAge",age.substring(0,age.length()-1));
        // Only "男" becomes M; everything else, including "女", becomes W.
        if("男".equals(sex)) {
            params.put("customerSex", "M");
        }else{
            params.put("customerSex", "W");
        }
        params.put("customerIdNumber",pNumber);
        // The typed ID number is passed on so that the cached User gets it after a successful
        // save.
        sendData(params, name, age, sex, pNumber);
    }
    
    private void showPop(int choose,final TextView textView){
        // The open popup is dismissed first because its callback reads mList, which is cleared and
        // refilled below.
        if(mPopupWindow != null && mPopupWindow.isShowing()){
            mPopupWindow.dismiss();
        }
        mPopupWindow = null;
        mList.clear();
        if(1 == choose){
            // Position i holds the age i+1, so the wheel covers ages 1 to 120.
            for(int i = 0; i< 120;i++){
                Map<String,String> map = new HashMap<String,String>();
                map.put("name",String.valueOf(i+1));
                mList.add(map);
            }
            mPopupWindow = WheelUtils.showSingleWheel(this,mList,textView,
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected position is read from the clicked view's wheel_one tag and
                    // indexes mList: position 27 gives "28", shown as "28岁".
                    int index = (Integer)v.getTag(R.id.wheel_one);
                    String age = mList.get(index).get("name");
                    textView.setText(age+"岁");
                    // The tag stores the bare number so the next popup can preselect it. initView
                    // sets only the text, so the tag stays null until a wheel pick.
                    textView.setTag(age);
                }
            });
            if(textView.getTag()!= null){
                WheelView wheelView = (WheelView)mPopupWindow.getContentView().findViewById(R.id.wheel_one);
                // Tag "28" selects position 27, undoing the +1 used when the rows were built.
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
                // Rows were added as "男" then "女", so these are positions 0 and 1.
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
        params.put("customerAge",age.substring(0,age.length()-1));
        if("男".equals(sex)) {
            params.put("customerSex", "M");
        }else{
            params.put("customerSex", "W");
        }
        // No ID number is typed on this path. The one already stored on the User is sent and later
        // written back unchanged.
        params.put("customerIdNumber",user.CUSTOMER_ID_NUMBER);
        sendData(params, name, age, sex, user.CUSTOMER_ID_NUMBER);
    }

    /**
     * name, age and sex are the shown texts, not the converted request values, so the same
     * conversions are applied again before caching.
     */
    private void sendData(RequestParams params, final String name, final String age,
            final String sex, final String idNumber) {
        HttpRestClient.doHttpUPDATECUSMESG(
                params,
                new JsonHttpResponseHandler(this) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The server message is toasted for any response code; only code 1 changes
                        // the cached User and closes the screen.
                        ToastUtil.showShort(RegisterInfoActivity.this,
                                response.optString("message"));
                        //请求成功
                        int code = response.optInt("code");
                        if(1 == code){
                            User user = LoginServiceManeger.instance().getLoginEntity();
                            if("男".equals(sex)) {
                                user.CUSTOMER_SEX = "M";
                            }else{
                                user.CUSTOMER_SEX = "W";
                            }
                            // Same suffix removal as in the request, so the cached age matches
                            // what was sent.
                            user.CUSTOMER_AGE = age.substring(0,age.length()-1);
                            user.CUSTOMER_NAME = name;
                            user.CUSTOMER_ID_NUMBER = idNumber;
                            LoginServiceManeger.instance().setUser(user);
                            onBackPressed();
                        }
                    }
                }
        );
    }
}
