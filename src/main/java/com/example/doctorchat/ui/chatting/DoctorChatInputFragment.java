/*
 * Doctor-side input panel: an EditText with send and switch buttons, plus a delete panel that
 * onChangeEditorMode swaps in for the input panel. Views are looked up by resource name through
 * MResource. CheckBoxes held in selectedList fill the edit box: in choice type "1" only one may be
 * selected, and otherwise the selected labels are joined with commas. Sending hands the box text
 * to the host activity, then clears the box and the selections.
 */
package com.example.doctorchat.ui.chatting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.example.doctorchat.R;
import com.example.doctorchat.utils.MResource;
import com.example.doctorchat.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生端-输入面板控制类
 */
public class DoctorChatInputFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listview;
    private View mView;
    private PopupWindow mPopupWindow;
    /**
     * Selected boxes in click order, shared by onNumberSoftClick and onSendMessage.
     */
    final List<CheckBox> selectedList = new ArrayList<CheckBox>();

    /**
     * "1" means single choice; any other value, including the default "2", means multiple choice.
     */
    public String mChoiceType = "2";

    Button mDeletBtn;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.chat_doctor_input_controller_layout, null);
        initView(mView);
        return mView;
    }

    DoctorInputControlListerner mControlListerner;

    @Override
    public void onAttach(Activity activity) {
        if (activity instanceof DoctorInputControlListerner) {
            // Set only when the activity implements the interface, so sending checks it for null.
            mControlListerner = (DoctorInputControlListerner) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Only the send and switch ids have cases; the delete buttons fall through to default.
        switch (v.getId()) {
            case R.id.chat_send_btn:
                onSendMessage();
                break;
            case R.id.chat_switch:
                onChatSwitch();
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the box's checked state has changed. In multiple-choice mode, membership is
     * toggled by list presence rather than by checked state. For example, clicking "A" then "B"
     * gives "A,B", and clicking "A" again gives "B".
     */
    private void onNumberSoftClick(CheckBox btn) {
        if ("1".equals(mChoiceType)) {
            if (!btn.isChecked()) {
                selectedList.clear();
                mEditText.setText(null);
            } else {
                for (int i = 0; i < selectedList.size(); i++) {
                    // The single-choice branch unchecks the earlier box so that only btn stays
                    // selected.
                    selectedList.get(i).setChecked(false);
                }
                selectedList.clear();
                selectedList.add(btn);
                mEditText.setText(btn.getText());
            }
        } else {
            if (selectedList.contains(btn)) {
                selectedList.remove(btn);
            } else {
                selectedList.add(btn);
            }
            String str = "";
            for (CheckBox cbb : selectedList) {
                str += cbb.getText() + ",";
            }
            // Drops the trailing comma; an empty list leaves the box empty.
            if (str.length() > 0) {
                str = str.substring(0, str.length() - 1);
            }
            mEditText.setText(str);
        }
    }

    public void onSoftBordChange(String selectdAnswer) {
        hideSoftBord();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public interface DoctorInputControlListerner {
        void onMessageSend(String msg);
    }

    public void hideSoftBord() {
        // Uses getActivity, so it works only while the fragment is attached.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        try {
            // After asking the keyboard to hide, the calling thread pauses for 300 ms before
            // returning.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    View mDeletePanelV;
    View mInputPanelV;

    /**
     * true hides the keyboard and shows the delete panel; false shows the input panel again.
     */
    public void onChangeEditorMode(boolean editMode) {
        if (editMode) {
            hideSoftBord();
            mDeletePanelV.setVisibility(View.VISIBLE);
            mInputPanelV.setVisibility(View.GONE);
        } else {
            mDeletePanelV.setVisibility(View.GONE);
            mInputPanelV.setVisibility(View.VISIBLE);
        }
    }

    public void onUpdateSelectedNumber(int setSize) {

    }

    /**
     * getActivity is already set here because onCreateView runs after onAttach.
     */
    private void initView(View view) {
        view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_delete_btn1")).setOnClickListener(this);
        view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_delete_btn2")).setOnClickListener(this);
        mDeletBtn = (Button) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_delete_btn3"));
        mDeletBtn.setOnClickListener(this);
        mEditText = (EditText) view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_edit"));
        mDeletePanelV = view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "delete_panel"));
        mInputPanelV = view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "input_layout"));
        view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_send_btn")).setOnClickListener(this);
        view.findViewById(MResource.getIdByName(getActivity().getApplicationContext(), "id", "chat_switch")).setOnClickListener(this);

    }

    private void onChatSwitch() {
        hideSoftBord();
    }

    public EditText mEditText;

    private void onSendMessage() {
        SystemUtils.hideSoftBord(getActivity(), mEditText);
        String str = mEditText.getEditableText().toString();
        // The box and every selected box are cleared before sending, so the next selection starts
        // empty.
        mEditText.setText(null);
        for (CheckBox cbb : selectedList) {
            cbb.setChecked(false);
        }
        selectedList.clear();
        if (mControlListerner != null) {
            // Unlike the patient-side fragment, an empty string is passed on as well.
            mControlListerner.onMessageSend(str);
        }
    }


    private void showSoftBord() {
        // The box takes focus before the keyboard is shown, so input goes to it.
        mEditText.setFocusable(true);
        mEditText.requestFocus();
        SystemUtils.showSoftMode(mEditText);
    }
}
