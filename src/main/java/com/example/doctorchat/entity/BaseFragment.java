package com.example.doctorchat.entity;

import android.support.v4.app.Fragment;

/**
 * <br> ClassName:   BaseFragment
 * <br> Description: fragment基类
 */
public class BaseFragment extends Fragment {

}
