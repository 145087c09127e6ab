package com.telrilia.camera.base;

import android.os.Bundle;

/**
 * Base of the presenters. Built in the activity's field initialisers, so the constructor only
 * keeps the view and the activity and registers with the activity, which then forwards its
 * lifecycle calls here.
 */
public class BasePresenter<V extends IBaseView, A extends BaseActivity> {

    protected V mView;
    protected A mActivity;

    public BasePresenter(V view, A activity) {
        mView = view;
        mActivity = activity;
        if (activity != null) {
            activity.addPresenter(this);
        }
    }

    public V getView() {
        return mView;
    }

    public A getActivity() {
        return mActivity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
