/*
 * Gives every fragment a shared lifecycle skeleton. The subclass supplies a layout id, the base
 * inflates it in onCreateView, and onActivityCreated then calls initView and initData in that
 * order. The fragment registers with the BroadcastReceiverManager singleton in onCreate and
 * unregisters in onDestroy, and received events are routed to the onFragmentEventReceive hook. Rx
 * subscriptions added through addSubscribe are collected in one composite and cleared on destroy.
 * Back presses are forwarded to child fragments, and soft keyboard show and hide are wrapped in
 * helpers.
 */
package com.elrebex.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.elrebex.base.manager.BroadcastReceiverManager;

import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseFragment extends Fragment implements BroadcastReceiverManager.OnEventReceiveListener{
    /**
     * Set from getContext in onCreate; null before that.
     */
    protected Context mContext = null;
    /**
     * Root view inflated from layoutResID; subclasses look up their views in it during initView.
     */
    protected View mContentView = null;
    /**
     * Bundle handed in through setExtras, held apart from the Fragment arguments.
     */
    protected Bundle mBundle = null;
    protected CompositeSubscription mSubscription = null;
    /**
     * Becomes true once the content view is inflated and is not reset in this class.
     */
    protected boolean mIsPrepared = false;

    /**
     * 取消各种订阅
     */
    private void deatch() {
        // clear unsubscribes every held subscription but leaves the composite usable, so
        // addSubscribe can keep adding to it.
        if (this.mSubscription != null && mSubscription.hasSubscriptions()) {
            mSubscription.clear();
        }
    }
    /**
     * 添加订阅
     */
    protected void addSubscribe(Subscription subscription) {
        // Created lazily, so fragments that never subscribe never allocate a composite.
        if (this.mSubscription == null) {
            this.mSubscription = new CompositeSubscription();
        }
        this.mSubscription.add(subscription);
    }

    public void clearExtras() {
        if (mBundle != null) {
            mBundle.clear();
        }
    }

    public View getContentView() {
        return mContentView;
    }

    public Bundle getExtras() {
        return mBundle;
    }

    public String getFragmentTag() {
        // Uses the fully qualified class name, so two instances of the same class share one tag.
        return getClass().getName();
    }

    /**
     * 宿主Activity
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    protected void hideKeyboard(View view) {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // No hide flags are passed; the given view only supplies the window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 初始化
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initView runs before initData so that data loading can rely on the views and adapters it
        // set up, and both run after onCreateView has filled mContentView.
        initView();
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 将返回事件传递给子Fragment处理
     * @return true-已经处理返回事件/false-未处理返回事件
     */
    public boolean onBackPressed() {
        // Children are tried in the order the child manager lists them, and the first BaseFragment
        // returning true ends the loop. Each child asks its own children first, so the deepest
        // handler wins. Other fragment types are skipped, and with no children the result is
        // false.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                if (((BaseFragment) fragment).onBackPressed()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getContext();

        //注册广播监听
        BroadcastReceiverManager.getInstance().registerEventReceive(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.mContentView = inflater.inflate(layoutResID(), container, false);
        this.mIsPrepared = true;
        return this.mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //取消广播监听
        BroadcastReceiverManager.getInstance().unregisterEventReceive(this);
        // Releases every Rx subscription collected through addSubscribe.
        deatch();
    }

    @Override
    public void onEventReceive(int eventType, Intent intent) {
        // Entry point for the manager; subclasses override onFragmentEventReceive instead of this
        // method.
        onFragmentEventReceive(eventType, intent);
    }

    /**
     * Empty hook for subclasses that react to broadcast events.
     */
    protected void onFragmentEventReceive(int eventType, Intent intent) {
    }

    public void initData() {
    }

    public void initView() {
    }

    @LayoutRes
    public abstract int layoutResID();

    public void setExtras(Bundle bundle) {
        this.mBundle = bundle;
    }

    /**
     * 软键盘弹出和隐藏
     */
    protected void showKeyboard(boolean isShow) {
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        // When showing with nothing focused there is no view to target, so the keyboard is toggled
        // with SHOW_FORCED; otherwise it is shown for the focused view. Hiding needs a focused
        // view for its window token, so nothing happens without one.
        if(isShow){
            if(activity.getCurrentFocus() == null){
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }else{
                imm.showSoftInput(activity.getCurrentFocus(), 0);
            }
        }else if(activity.getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
