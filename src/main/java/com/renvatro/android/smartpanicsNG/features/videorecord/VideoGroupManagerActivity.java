/*
 * Runs a fragment flow for creating or editing a video group. Every screen is swapped into one
 * FrameLayout container, and a shared VideoGroupManagerViewModel holds the group being worked on.
 * Fragments call back through the listener interfaces this activity implements. Each callback
 * writes to the view model (name, view type, cameras, deletion) and then moves forward with
 * replaceFragment, back with onBackPressed, or out to HomeActivity. The view model's getNewGroup
 * decides both the first screen and whether a finishing step closes the activity or only goes back
 * one screen.
 */
package com.renvatro.android.smartpanicsNG.features.videorecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoItem;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import base.BaseActivity;

import app.videorecord.VideoGroupManagerViewModel;

import camera.ui.CameraSelectionFragment;
import camera.ui.ColumnLayoutFragment;
import ze.CameraSelectionListener;
import ze.EditGroupFragment;
import ze.GroupListFragment;
import ze.GroupNameListener;
import ze.GroupSelectionListener;
import ze.NewGroupFragment;
import ze.VideoGroupNavigationListener;
import ze.ViewTypeListener;

public final class VideoGroupManagerActivity extends BaseActivity implements VideoGroupNavigationListener, CameraSelectionListener, ViewTypeListener, GroupNameListener, GroupSelectionListener {

    public Map<Integer, View> viewCache;
    private static final String TAG = VideoGroupManagerActivity.class.getSimpleName();
    private FrameLayout containerView;
    /**
     * Created on first getValue and scoped to this activity's ViewModelStore, so all callbacks
     * share one instance.
     */
    private final Lazy viewModel;
    public static final Companion Companion = new Companion(null);

    private final VideoGroupManagerViewModel getViewModel() {
        return (VideoGroupManagerViewModel) viewModel.getValue();
    }

    /**
     * Seeds the fragment with the current group's name, or "" when there is no current group or
     * its name is null.
     */
    private final NewGroupFragment createGroupFragment() {
        VideoGroup videoGroup = getViewModel().getCurrentVideoGroup();
        String groupName;
        if (videoGroup != null) {
            groupName = videoGroup.getGroupName();
        } else {
            groupName = null;
        }
        return NewGroupFragment.Companion.newInstance(groupName == null ? "" : groupName);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing HomeActivity. This activity
     * then finishes as well.
     */
    private final void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private final void showInitialFragment() {
        // With getNewGroup true the group name screen is shown first; otherwise the saved group.
        replaceFragment(getViewModel().getNewGroup() ? GroupListFragment.Companion.newInstance(true) : createGroupFragment(), true);
    }

    /**
     * Called with true from onGroupCreated and with false from onViewTypeRequested.
     */
    private final void showColumnLayout(boolean isNewGroup) {
        replaceFragment(ColumnLayoutFragment.FACTORY.newInstance(isNewGroup), true);
    }

    /**
     * Both branches put the fragment into the container view; only the true branch adds it to the
     * back stack first, under the fragment's tag.
     */
    private final void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction;
        if (addToBackStack) {
            transaction = getSupportFragmentManager().beginTransaction().addToBackStack(fragment.getTag());
            // Throws UninitializedPropertyAccessException naming "container" if initViews has not
            // yet set containerView.
            if (containerView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("container");
            }
            transaction.replace(containerView.getId(), fragment).commit();
            return;
        }
        transaction = getSupportFragmentManager().beginTransaction();
        if (containerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("container");
        }
        transaction.replace(containerView.getId(), fragment).commit();
    }

    @Override
    public void onGroupCreated(String groupName) {
        Intrinsics.checkNotNullParameter(groupName, "groupName");
        getViewModel().editGroupName(groupName);
        showColumnLayout(true);
    }

    @Override
    public void onGroupRenamed(String groupName) {
        Intrinsics.checkNotNullParameter(groupName, "groupName");
        getViewModel().editGroupName(groupName);
        onBackPressed();
    }

    @Override
    public void onViewTypeRequested() {
        showColumnLayout(false);
    }

    @Override
    public void onDeleteGroup() {
        getViewModel().deleteGroup();
        openHome();
    }

    @Override
    public void onFinish() {
        if (getViewModel().getNewGroup()) {
            finish();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onClose() {
        if (getViewModel().getNewGroup()) {
            finish();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void showCameraSelection() {
        replaceFragment(CameraSelectionFragment.FACTORY.newInstance(getViewModel().getAllCamerasJson(), getViewModel().getCurrentGroupJson(), getViewModel().getNewGroup()), true);
    }

    @Override
    public int getViewType() {
        int viewType = 1;
        if (!getViewModel().getNewGroup()) {
            VideoGroup videoGroup = getViewModel().getCurrentVideoGroup();
            if (videoGroup != null) {
                viewType = videoGroup.getViewType();
            }
        }
        return viewType;
    }

    @Override
    public void onViewTypeSelected(int viewType) {
        getViewModel().setViewType(viewType);
        onBackPressed();
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onDone() {
        if (getViewModel().getNewGroup()) {
            finish();
        } else {
            onBackPressed();
        }
    }

    @Override
    public String getGroupName() {
        VideoGroup videoGroup = getViewModel().getCurrentVideoGroup();
        String groupName;
        if (videoGroup != null) {
            groupName = videoGroup.getGroupName();
        } else {
            groupName = null;
        }
        return groupName == null ? "" : groupName;
    }

    @Override
    public void onCamerasSelected(List<? extends VideoItem> selectedCameras) {
        Intrinsics.checkNotNullParameter(selectedCameras, "selectedCameras");
        getViewModel().assignCamerasToGroup(selectedCameras);
        if (getViewModel().getNewGroup()) {
            openHome();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onEditGroupName() {
        VideoGroup videoGroup = getViewModel().getCurrentVideoGroup();
        String groupName;
        if (videoGroup != null) {
            groupName = videoGroup.getGroupName();
        } else {
            groupName = null;
        }
        replaceFragment(EditGroupFragment.Companion.newInstance(groupName == null ? "" : groupName), true);
    }

    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onViewTypeConfirmed(int viewType) {
        getViewModel().setViewType(viewType);
        showCameraSelection();
    }

    @Override
    public void onGroupNameRequested() {
        // Opens the group list with false, while the initial screen opens it with true.
        replaceFragment(GroupListFragment.Companion.newInstance(false), true);
    }

    /**
     * The store, factory and extras lambdas call the activity's getters only when the view model
     * is first requested, not during construction.
     */
    public VideoGroupManagerActivity() {
        viewCache = new LinkedHashMap<>();
        Function0<ViewModelProvider.Factory> factoryProducer = () -> {
            ViewModelProvider.Factory factory = getDefaultViewModelProviderFactory();
            Intrinsics.checkNotNullExpressionValue(factory, "defaultViewModelProviderFactory");
            return factory;
        };
        viewModel = new ViewModelLazy<VideoGroupManagerViewModel>(Reflection.getOrCreateKotlinClass(VideoGroupManagerViewModel.class), () -> {
            ViewModelStore store = getViewModelStore();
            Intrinsics.checkNotNullExpressionValue(store, "viewModelStore");
            return store;
        }, factoryProducer, () -> {
            CreationExtras extras = getDefaultViewModelCreationExtras();
            Intrinsics.checkNotNullExpressionValue(extras, "this.defaultViewModelCreationExtras");
            return extras;
        });
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_group_manager_activity);
        // Must run before showInitialFragment, because replaceFragment needs containerView.
        initViews();
        setupToolbar();
        showInitialFragment();
    }

    protected void initViews() {
        View findViewById = findViewById(R.id.container);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.container)");
        containerView = (FrameLayout) findViewById;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Has no members. The marker constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}
