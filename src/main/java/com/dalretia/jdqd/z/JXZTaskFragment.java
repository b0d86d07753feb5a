/*
 * Task-centre tab whose three links open the one-click task, favourite goods and followed shops
 * screens. Access depends on the token SPUtil saves. onViewCreated starts the phone login when no
 * token exists. onResume shows or hides centerLayout every time the fragment resumes, so the
 * section appears after a login without the view being rebuilt.
 */
package com.dalretia.jdqd.z;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.components.ImmersionFragment;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.order.GoodsActivity;
import com.dalretia.jdqd.a_ui.order.ShopActivity;

import java.util.Objects;

/**
 * 任务中心: one-click tasks and the favourite goods / followed shops clean-up, for a user who is
 * logged in with a phone number.
 */
public class JXZTaskFragment extends ImmersionFragment {
    /**
     * Set in onCreateView and read in onResume, which always runs after it.
     */
    private View centerLayout;

    @Override
    public void initImmersionBar() {
        // Default immersive status bar setup, as ImmersionFragment requires through this override.
        ImmersionBar.with(this).init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        centerLayout = view.findViewById(R.id.center_layout);
        // Each link starts a new screen with the host activity as context and passes no extras.
        view.findViewById(R.id.yijian_task_tv).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), YiJianTaskActivity.class)));
        view.findViewById(R.id.goods_tv).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), GoodsActivity.class)));
        view.findViewById(R.id.shop_tv).setOnClickListener(view1 -> startActivity(new Intent(getActivity(), ShopActivity.class)));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a token the phone login is started through the activity with request code 1:
        // backing out of it answers 1 and HomeActivity returns to 首页.
        if (TextUtils.isEmpty(SPUtil.getInstance().getToken())) {
            // Only the activity's onActivityResult receives this result, since the fragment's own
            // startActivityForResult is not used. requireNonNull throws when the fragment has no
            // activity.
            Objects.requireNonNull(getActivity()).startActivityForResult(new Intent(getActivity(), TQGLoginActivity.class), 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the return from a successful login, which saved the token.
        centerLayout.setVisibility(TextUtils.isEmpty(SPUtil.getInstance().getToken()) ? View.GONE : View.VISIBLE);
    }
}
